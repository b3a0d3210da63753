/*
 * Chooses between the Swing window and a command-line run, and in command-line mode runs the whole
 * flow: load the server config, obtain any missing keystore passwords, then either roll back to
 * the latest backup or match certificates from the source and write them. Every message goes
 * through the PrintStream from console(), which the anonymous Log also uses. The value cli returns
 * becomes the exit status: 1 for bad usage or a failure, 2 when no entry is ready to update, 0
 * otherwise.
 */
package tw.com.welnotix.certupdater;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * 程式進入點。
 * 雙擊執行(或沒帶參數)開啟圖形介面；帶 --cli 切換成命令列模式。
 * 沒有圖形介面(例如 Linux 伺服器)時會印出「請改用命令列模式」的提示。
 */
public final class Main {

    private Main() {}

    /**
     * Help flags are checked in the same pass as --cli but return at once, so "--cli --help" still
     * only prints the help text.
     */
    public static void main(String[] args) throws Exception {
        // --help 一律走 stdout 編碼偵測
        boolean cli = false;
        for (String a : args) {
            if ("--cli".equals(a)) cli = true;
            else if ("--help".equals(a) || "-h".equals(a) || "/?".equals(a)) {
                console().print(help());
                return;
            }
        }
        // A headless JVM cannot open the window, so without --cli it prints short usage and exits
        // with status 1 instead of reaching Swing.
        if (!cli && GraphicsEnvironment.isHeadless()) {
            // 無畫面環境又沒帶 --cli：只印用法後結束
            PrintStream out = console();
            out.println("== TWCA SSL 憑證鏈離線更新工具(Tomcat / Apache / Nginx) ==");
            out.println("偵測到沒有圖形介面(例如 Linux 伺服器)，請改用命令列模式：");
            out.println();
            out.println("  java -jar twca-cert-updater.jar --cli --tomcat <伺服器目錄> --source <zip 檔或資料夾>          (試跑)");
            out.println("  java -jar twca-cert-updater.jar --cli --tomcat <伺服器目錄> --source <zip 檔或資料夾> --apply  (更新)");
            out.println("  java -jar twca-cert-updater.jar --cli --tomcat <伺服器目錄> --rollback                         (還原)");
            out.println();
            out.println("完整說明：java -jar twca-cert-updater.jar --help");
            System.exit(1);
        }
        if (!cli) {
            // --tomcat / --source 可以在這裡帶入，交給圖形介面預先載入
            File dir = null, src = null;
            // The bound i + 1 < length makes sure each flag has a value. A later occurrence
            // overwrites an earlier one, and --server is treated the same as --tomcat.
            for (int i = 0; i + 1 < args.length; i++) {
                if ("--tomcat".equals(args[i]) || "--server".equals(args[i])) dir = new File(args[i + 1]);
                else if ("--source".equals(args[i])) src = new File(args[i + 1]);
            }
            final File fdir = dir, fsrc = src;
            // The frame is built on the event dispatch thread. preload runs only when at least one
            // path was given, and either path may be null.
            SwingUtilities.invokeLater(() -> {
                MainFrame.setupLookAndFeel();
                MainFrame frame = new MainFrame();
                frame.setVisible(true);
                if (fdir != null || fsrc != null) frame.preload(fdir, fsrc);
            });
        } else {
            System.exit(cli(args));
        }
    }

    // ===================== --help =====================

    /** 主控台輸出：有指定或偵測到輸出編碼時走該編碼，否則用 System.out */
    static PrintStream console() {
        // Encoding precedence is cli.encoding, then stdout.encoding, then sun.stdout.encoding,
        // then UTF-8 on any OS whose name lacks "win". On Windows with none of these set, the
        // plain System.out is returned.
        String forced = System.getProperty("cli.encoding");
        if (forced == null) forced = System.getProperty("stdout.encoding");
        if (forced == null) forced = System.getProperty("sun.stdout.encoding");
        // 非 Windows 環境預設用 UTF-8
        if (forced == null && !System.getProperty("os.name", "").toLowerCase().contains("win")) {
            forced = "UTF-8";
        }
        if (forced == null) return System.out;
        // An unknown encoding name makes the PrintStream constructor throw, and that falls back to
        // System.out. Autoflush is on so prompts appear immediately.
        try {
            return new PrintStream(System.out, true, forced);
        } catch (Exception e) {
            return System.out;
        }
    }

    /** 從 jar 裡的 help.txt 讀取說明 */
    static String help() {
        // The resource is looked up relative to Main's package. If it is missing or cannot be
        // read, help() returns an empty string, so --help prints nothing.
        InputStream is = Main.class.getResourceAsStream("help.txt");
        if (is == null) return "";
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
            // The bytes are decoded as UTF-8 and carriage returns are removed, so CRLF line
            // endings in the file print as plain newlines.
            return new String(buf.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
        } catch (Exception e) {
            return "";
        } finally {
            ServerConfig.closeQuietly(is);
        }
    }

    // ===================== --cli =====================

    /** CLI 輪詢 keystore 密碼：先試 --keystore-pass/--key-pass 參數提供的密碼，不夠再互動詢問 */
    private static void askPasswordsCli(ServerConfig tc, String keystorePass, String keyPass, PrintStream out, Log log) {
        Console con = System.console(); // 沒有互動終端(從檔案重導向)時為 null，不詢問，只靠參數密碼
        for (ServerConfig.SslEntry e : tc.entries) {
            // Entries that opened without a password are left alone.
            if (!e.needStorePass && !e.needKeyPass) continue;
            boolean ok = false;
            // The supplied keystore password is tried first, together with the key password. If
            // the entry still needs only a key password, the keystore password already on the
            // entry is kept and only --key-pass is tried.
            if (e.needStorePass && keystorePass != null) ok = tc.retryWithPassword(e, keystorePass, keyPass);
            if (!ok && e.needKeyPass && keyPass != null) ok = tc.retryWithPassword(e, e.keystorePass, keyPass);
            if (ok) { log.info(e.label + "：已用參數提供的密碼開啟 keystore"); continue; }
            // 每組最多詢問三次，仍缺密碼(例如 keystore 密碼對了但還需私鑰密碼)就繼續問
            for (int i = 1; (e.needStorePass || e.needKeyPass) && con != null && i <= 3; i++) {
                boolean forKey = e.needKeyPass;
                char[] pw = con.readPassword("%s", e.label + " 的 keystore「" + e.keystoreFile.getName()
                        + "」需要" + (forKey ? "私鑰密碼" : "keystore 密碼") + (i > 1 ? "(密碼不正確，請再試一次)" : "") + "，直接按 Enter 略過：");
                if (pw == null || pw.length == 0) break;
                String s = new String(pw);
                // Only the char array is wiped; the String s built from it still holds the
                // password.
                Arrays.fill(pw, '\0');
                boolean r = forKey ? tc.retryWithPassword(e, e.keystorePass, s) : tc.retryWithPassword(e, s, null);
                if (r) { log.info(e.label + "：已用輸入的密碼開啟 keystore"); }
            }
            if (e.needStorePass || e.needKeyPass) log.warn(e.label + "：" + e.error + "，略過這組設定(可加上 --keystore-pass / --key-pass 提供密碼)");
        }
    }

    /**
     * Value flags take the next argument only when one exists, so a trailing "--source" is
     * ignored. Flags it does not recognise are skipped silently.
     */
    private static int cli(String[] args) throws Exception {
        PrintStream out = console();
        String tomcatPath = null, srcPath = null;
        boolean apply = false, rollback = false;
        String kspass = null, keypass = null; // 預先提供 keystore / 私鑰密碼，對的話就不必互動詢問
        for (int i = 0; i < args.length; i++) {
            if (("--tomcat".equals(args[i]) || "--server".equals(args[i])) && i + 1 < args.length) tomcatPath = args[++i];
            else if ("--source".equals(args[i]) && i + 1 < args.length) srcPath = args[++i];
            else if ("--apply".equals(args[i])) apply = true;
            else if ("--rollback".equals(args[i])) rollback = true;
            else if ("--keystore-pass".equals(args[i]) && i + 1 < args.length) kspass = args[++i];
            else if ("--key-pass".equals(args[i]) && i + 1 < args.length) keypass = args[++i];
        }
        // Warnings and errors go to the same stream as info, with a prefix.
        Log log = new Log() {
            @Override
            public void info(String m) { out.println(m); }
            @Override
            public void warn(String m) { out.println("警告：" + m); }
            @Override
            public void error(String m) { out.println("錯誤：" + m); }
        };
        out.println("== TWCA SSL 憑證鏈離線更新工具(Tomcat / Apache / Nginx) ==");
        out.println("本工具程式無連網功能，所有處理都在本機完成，無須擔心金鑰外洩。");
        // Without a server directory nothing can run, so usage is printed and the result is 1.
        if (tomcatPath == null) {
            out.println("用法：--cli --tomcat <伺服器目錄> --source <zip 檔或資料夾> [--apply]　(伺服器目錄可為 Tomcat / Apache / Nginx)");
            out.println("      --cli --tomcat <伺服器目錄> --rollback");
            out.println("      keystore 密碼讀不到時可加 --keystore-pass <密碼> [--key-pass <私鑰密碼>]，或在主控台依提示輸入");
            return 1;
        }

        ServerConfig tc;
        try {
            tc = ServerConfig.load(new File(tomcatPath), log);
        } catch (Exception e) {
            log.error(e.getMessage());
            return 1;
        }
        // 設定檔解析完先把需要的 keystore 密碼取得，缺密碼的項目會被略過
        askPasswordsCli(tc, kspass, keypass, out, log);

        // Rollback returns before the source is read, so --source and --apply are ignored when
        // --rollback is given.
        if (rollback) {
            File bk = Updater.latestBackup(tc);
            if (bk == null) { log.error("沒有可還原的備份"); return 1; }
            Updater.restore(bk, log);
            out.println(tc.type.restartHint + "，還原的憑證才會生效。");
            return 0;
        }

        // 印出各組目前憑證的下載網址
        for (ServerConfig.SslEntry e : tc.entries) {
            // Only entries whose current end-entity certificate was read get a download line,
            // filled in from its decimal serial.
            if (e.currentEE() != null)
                out.println(e.label + " 下載網址：" + String.format(MainFrame.DOWNLOAD_URL, CertUtil.serialDec(e.currentEE())));
        }
        // Without --source, the run stops after listing the entries and returns 0.
        if (srcPath == null) return 0;

        CertSource src;
        try {
            src = CertSource.load(new File(srcPath), log);
        } catch (Exception e) {
            log.error(e.getMessage());
            return 1;
        }
        // match decides which entries become ready; the check below reads that result through
        // ready().
        src.match(tc.entries, log);

        boolean any = false;
        // The |= operator visits every entry, so one ready entry is enough to go on; if none is
        // ready the result is 2.
        for (ServerConfig.SslEntry e : tc.entries) any |= e.ready();
        if (!any) { out.println("沒有需要更新的項目。"); return 2; }
        if (!apply) { out.println("(試跑模式，未修改任何檔案；加上 --apply 才會實際更新)"); return 0; }

        // A failure here returns 1 without printing the exception; any message has to come from
        // Updater through the log.
        try {
            new Updater(tc, log).apply(tc.entries);
        } catch (Exception e) {
            return 1;
        }
        out.println("檔案已更新。" + tc.type.restartHint + "，才會生效(本工具不會自動重新啟動或重新載入)。");
        return 0;
    }
}
