package tw.com.welnotix.certupdater;

/**
 * 更新過程的訊息輸出介面。
 */
interface Log {
    /** 一般進度訊息。 */
    void info(String m);
    /** 需注意但未阻擋的狀況。 */
    void warn(String m);
    /** 錯誤訊息。 */
    void error(String m);
}
