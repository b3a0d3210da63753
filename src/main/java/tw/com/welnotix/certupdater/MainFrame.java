/*
 * Builds the Swing main window that walks the user through an offline certificate update in three
 * steps: pick a server directory, which scanTomcat reads into a ServerConfig whose SSL entries
 * fill the table; pick a new certificate source, which CertSource.load reads and matches against
 * those entries; then apply the selected entries through Updater, or restore the latest backup.
 * Blocking work runs on a single worker thread started by background(), guarded by the busy flag,
 * while every component change is routed through ui() to the event dispatch thread. The worker
 * writes config, source, knownPasswords and knownBase, and the button handlers read them, so
 * doApply needs both config and source set, and doRollback needs config.
 */
package tw.com.welnotix.certupdater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.AbstractTableModel;

/**
 * 圖形介面主視窗，照著實際操作順序排列。
 */
final class MainFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    static final String TITLE = "TWCA SSL 憑證鏈離線更新工具(Tomcat / Apache / Nginx)";
    /** 不連線：這個網址只顯示給使用者自己複製到可上網的電腦開啟，本工具不會去讀。 */
    static final String DOWNLOAD_URL =
            "https://ssl2.welnotix.com.tw/NCWebSSL/cert.htm?sn=%s&type=zip";

    /**
     * Replaces every font default in UIManager, so it has to run before any component is created;
     * components built earlier keep their old fonts. The first installed family in the preference
     * list wins; if none is installed, the logical "Dialog" font is used at size 19.
     */
    static void setupLookAndFeel() {
        try {
            // If the system look and feel can't be set, the exception is swallowed and Swing's
            // default look and feel stays in effect.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignore) { /* fall back to default L&F */ }

        // 把所有預設字型換成找得到的中文介面字型，並放大字級。
        String fontName = "Dialog"; // 找不到偏好字型時使用的邏輯字型
        // The family names are compared as exact strings, so a name in the preference list must
        // match the installed family name character for character.
        List<String> families = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames());
        String[] preference = {"Microsoft JhengHei UI", "Microsoft JhengHei", "微軟正黑體",
                "PMingLiU", "Noto Sans CJK TC"};
        // The list is scanned in order and stops at the first hit, so earlier names take priority
        // over later ones.
        for (String candidate : preference) {
            if (families.contains(candidate)) { fontName = candidate; break; }
        }
        FontUIResource font = new FontUIResource(fontName, Font.PLAIN, 19);
        Enumeration<Object> keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // Only values that are FontUIResource are swapped; other keys, and fonts that are not
            // UI resources, stay untouched.
            if (UIManager.get(key) instanceof FontUIResource) {
                UIManager.put(key, font);
            }
        }
    }

    // --- 共用狀態 ---
    private final JTextField tomcatField = new JTextField();
    /**
     * A single space instead of an empty string keeps the label's preferred height non-zero, so
     * the form does not shift when the first status text arrives.
     */
    private final JLabel tomcatStatus = new JLabel(" ");
    private final JTextField sourceField = new JTextField();
    private final JLabel urlLabel = new JLabel(" ");
    private final JButton copyUrlBtn = new JButton("複製下載網址");
    private final JButton applyBtn = new JButton("開始更新");
    private final JButton rollbackBtn = new JButton("還原上次備份");
    private final JButton helpBtn = new JButton("使用說明");
    private final JButton tomcatBrowse = new JButton("瀏覽…");
    private final JButton sourceBrowse = new JButton("瀏覽…");
    /**
     * Ten rows by eighty columns is only the preferred size; the log's scroll pane receives all
     * the extra vertical space in form().
     */
    private final JTextArea logArea = new JTextArea(10, 80);

    /**
     * The model is an inner class that calls table.setRowSelectionInterval in set(), so set() must
     * not run before the table field below has been assigned.
     */
    private final EntryModel model = new EntryModel();
    private final JTable table = new JTable(model);

    // --- 資料 ---
    private ServerConfig config;
    /**
     * The cache is handed to ServerConfig.load and then extended with the passwords the user
     * typed. It lives only in memory and is cleared whenever a different directory is scanned.
     */
    private final Map<String, String[]> knownPasswords =
            new HashMap<String, String[]>();
    /**
     * Absolute path of the directory scanned last. doApply and doRollback rescan this directory
     * after they finish.
     */
    private File knownBase;
    private CertSource source;            // 使用者選的新憑證來源，與伺服器目錄無關
    /**
     * True while a worker thread runs. It is set on the event thread in background() and cleared
     * in the worker's finally block, and background() ignores new tasks while it is set.
     */
    private boolean busy;

    /**
     * Each level adds its own prefix before append; append can be called from any thread because
     * it hands the text to ui().
     */
    private final Log log = new Log() {
        public void info(String m) { append("", m); }
        public void warn(String m) { append("警告：", m); }
        public void error(String m) { append("錯誤：", m); }
    };

    /**
     * Builds the layout, attaches the listeners and sets the initial button state before sizing
     * the window.
     */
    MainFrame() {
        super(TITLE + " — 本工具無連網功能");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        root.add(banner(), BorderLayout.NORTH);
        root.add(form(), BorderLayout.CENTER);
        setContentPane(root);

        // Listeners are attached before refreshButtons, which also calls updateUrl to fill the URL
        // hint from the still-empty model.
        wire();
        refreshButtons();
        log.info("本工具程式無連網功能：不會連線到任何網站或伺服器，私鑰只在本機讀取，不會外流。");
        log.info("步驟：① 選擇伺服器目錄(Tomcat / Apache / Nginx，自動判斷) → ② 選擇從 TWCA 網站下載的憑證 zip 檔 → ③ 按「開始更新」。");

        // pack makes the frame displayable and lays out its components; the explicit setSize below
        // then replaces the packed size.
        pack();
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // 視窗尺寸不超過螢幕可用範圍；螢幕較小時直接最大化。
        setMinimumSize(new Dimension(Math.min(900, screen.width), Math.min(650, screen.height)));
        // On a screen whose usable area is 1920×1040 the window becomes 1450×1000; on 1366×728 it
        // becomes 1366×728, and the check below then maximizes it.
        setSize(Math.min(1450, screen.width), Math.min(1000, screen.height));
        setLocationRelativeTo(null);
        // Maximizes whenever either dimension is smaller than the preferred 1450×1000 window.
        if (screen.width < 1450 || screen.height < 1000) {
            setExtendedState(JFrame.MAXIMIZED_BOTH);
        }
    }

    /**
     * The heading and subtext are stacked in one column: gridx stays 0 and gridy keeps its default
     * RELATIVE value, so each label goes below the one before it.
     */
    private JPanel banner() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(new Color(0x0B6E4F));
        p.setBorder(BorderFactory.createEmptyBorder(14, 20, 14, 20));
        JLabel big = new JLabel("本工具程式無連網功能，無須擔心金鑰外洩");
        big.setForeground(Color.WHITE);
        big.setFont(big.getFont().deriveFont(Font.BOLD, 32f));
        JLabel small = new JLabel("所有處理都在這台電腦上完成：不會連線到任何網站或伺服器，"
                + "私鑰只在本機讀取、不會被傳送或複製到其他地方。");
        small.setForeground(new Color(0xE6F4EC));
        small.setFont(small.getFont().deriveFont(20f));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.anchor = GridBagConstraints.WEST; c.weightx = 1.0;
        p.add(big, c);
        // The insets are set after the first add, so only the second label gets the 6-pixel gap
        // above it.
        c.insets = new Insets(6, 0, 0, 0);
        p.add(small, c);
        return p;
    }

    /**
     * A single GridBagConstraints object is reused for all rows, so every section that changes
     * gridwidth, weightx, weighty or fill has to reset it, or the change carries over into the
     * next row.
     */
    private JPanel form() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(4, 16, 0, 16));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.fill = GridBagConstraints.HORIZONTAL;
        int row = 0;

        // 伺服器目錄
        c.gridx = 0; c.gridy = row; c.weightx = 0;
        p.add(bold("① 伺服器目錄"), c);
        c.gridx = 1; c.weightx = 1;
        tomcatField.setEditable(false);
        p.add(tomcatField, c);
        c.gridx = 2; c.weightx = 0;
        p.add(tomcatBrowse, c);
        row++;
        // gridwidth 2 makes the status label span both the text field column and the browse button
        // column.
        c.gridx = 1; c.gridy = row; c.gridwidth = 2;
        tomcatStatus.setForeground(new Color(0x555555));
        p.add(tomcatStatus, c);
        c.gridwidth = 1;
        row++;

        // 設定檔對應表：每一組 SSL 設定一行，告知目前的憑證狀態
        c.gridx = 0; c.gridy = row; c.gridwidth = 3; c.weighty = 0; c.fill = GridBagConstraints.BOTH;
        // The column indexes below follow the order of EntryModel.cols, so adding or reordering
        // model columns means changing these indexes too.
        table.setRowHeight(36);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column 0 is the Boolean check box column, so it is capped narrow.
        table.getColumnModel().getColumn(0).setMaxWidth(70);
        table.getColumnModel().getColumn(1).setPreferredWidth(150);
        table.getColumnModel().getColumn(2).setPreferredWidth(260);
        table.getColumnModel().getColumn(3).setPreferredWidth(170);
        table.getColumnModel().getColumn(4).setPreferredWidth(600);
        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setPreferredSize(new Dimension(1300, 220));
        tableScroll.setMinimumSize(new Dimension(600, 220));
        tableScroll.setBorder(BorderFactory.createTitledBorder("偵測到的 SSL 憑證設定"));
        p.add(tableScroll, c);
        c.weighty = 0; c.fill = GridBagConstraints.HORIZONTAL;
        row++;

        // 點選表格中的對應項目後，顯示並可複製下載網址，到可上網的電腦下載
        JPanel downloadRow = new JPanel(new BorderLayout(8, 0));
        urlLabel.setForeground(new Color(0x555555));
        downloadRow.add(copyUrlBtn, BorderLayout.WEST);
        downloadRow.add(urlLabel, BorderLayout.CENTER);
        // gridx is still 0 and gridwidth is still 3 from the table row, so the download row spans
        // the full width; gridwidth is reset to 1 only after the add.
        c.gridy = row; p.add(downloadRow, c); c.gridwidth = 1;
        row++;

        // 選取新憑證 zip 檔（手動選檔或整個資料夾載入）
        c.gridx = 0; c.gridy = row; p.add(bold("② 新憑證 zip 檔"), c);
        // The second step reuses the field / browse button layout of the first step, with column 1
        // taking the horizontal slack.
        c.gridx = 1; c.weightx = 1;
        sourceField.setEditable(false);
        p.add(sourceField, c);
        c.gridx = 2; c.weightx = 0;
        p.add(sourceBrowse, c);
        row++;
        c.gridx = 1; c.gridy = row; c.gridwidth = 2;
        JLabel srcTip = new JLabel("可選擇從 TWCA 網站下載的 zip 檔，或放了 zip / 憑證檔的資料夾(多個網域可放在同一個資料夾)。");
        srcTip.setForeground(new Color(0x555555));
        p.add(srcTip, c);
        c.gridwidth = 1;
        row++;

        // 執行與說明：開始更新(表格中打勾的項目) / 還原上次備份 / 使用說明(跳成視窗)
        c.gridx = 0; c.gridy = row; p.add(bold("③ 更新"), c);
        c.gridx = 1; c.gridwidth = 2;
        // The layout has no gaps, so the two-space labels between the buttons supply the spacing.
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        applyBtn.setFont(applyBtn.getFont().deriveFont(Font.BOLD));
        actions.add(applyBtn);
        actions.add(new JLabel("  "));
        actions.add(rollbackBtn);
        actions.add(new JLabel("  "));
        actions.add(helpBtn);
        p.add(actions, c);
        c.gridwidth = 1;
        row++;

        // 日誌(只顯示、不儲存，也不會寫到磁碟)
        c.gridx = 0; c.gridy = row; c.gridwidth = 3; c.weighty = 1; c.fill = GridBagConstraints.BOTH;
        logArea.setEditable(false);
        logArea.setLineWrap(true);
        // Wrapping at characters rather than words lets long file paths break anywhere instead of
        // overflowing.
        logArea.setWrapStyleWord(false);
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setBorder(BorderFactory.createTitledBorder("執行紀錄"));
        p.add(logScroll, c);
        return p;
    }

    private static JLabel bold(String s) {
        JLabel l = new JLabel(s);
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        return l;
    }

    /**
     * All listeners run on the event dispatch thread; the ones that do blocking work go through
     * background().
     */
    private void wire() {
        tomcatBrowse.addActionListener(e -> chooseTomcat());
        sourceBrowse.addActionListener(e -> chooseSource());
        applyBtn.addActionListener(e -> doApply());
        rollbackBtn.addActionListener(e -> doRollback());
        helpBtn.addActionListener(e -> showHelp());
        copyUrlBtn.addActionListener(e -> copyUrl());
        table.getSelectionModel().addListSelectionListener(e -> updateUrl());
    }

    // ===================== 步驟 ① 伺服器目錄 =====================

    private void chooseTomcat() {
        // The chooser opens at the path already shown in the field; with an empty field it opens
        // at the chooser's default directory.
        JFileChooser fc = new JFileChooser(tomcatField.getText().isEmpty()
                ? null : new File(tomcatField.getText()));
        fc.setDialogTitle("請選擇伺服器目錄：Tomcat 根目錄、Apache 或 Nginx 的安裝 / 設定目錄(也可以直接選 httpd.conf、nginx.conf)");
        // Files are selectable as well as directories, because a configuration file can be chosen
        // directly.
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File chosen = fc.getSelectedFile();
        // 使用者直接選到 conf 目錄時，自動往上一層(有認得的設定檔才往上)。
        if (ServerConfig.detect(chosen) == null && chosen.getParentFile() != null
                && ServerConfig.detect(chosen.getParentFile()) != null) {
            // Only one level up is tried, and only when the chosen item itself is not recognized
            // while its parent is.
            chosen = chosen.getParentFile();
        }
        tomcatField.setText(chosen.getAbsolutePath());
        // The effectively final copy lets the lambda capture the possibly adjusted directory.
        final File dir = chosen;
        background(() -> scanTomcat(dir));
    }

    /** 啟動參數可直接指定兩個路徑，免去手動選目錄。 */
    void preload(File tomcat, File source) {
        if (tomcat != null) tomcatField.setText(tomcat.getAbsolutePath());
        if (source != null) sourceField.setText(source.getAbsolutePath());
        // Loading the source and scanning share one task, so the busy guard can't drop the second
        // step. Because the source is loaded first, scanTomcat's final step can match against it.
        background(() -> {
            if (source != null) this.source = CertSource.load(source, log);
            if (tomcat != null) scanTomcat(tomcat);
        });
    }

    /** 設定檔裡的密碼讀不到時，跳出對話框請使用者輸入(每組設定最多三次)。 */
    private void askPasswords(ServerConfig cfg) throws Exception {
        // Runs on the worker thread. The loop condition reads the need flags again on every
        // attempt, because retryWithPassword may clear them; each entry gets at most three
        // attempts.
        for (ServerConfig.SslEntry e : cfg.entries) {
            for (int attempt = 1; (e.needStorePass || e.needKeyPass) && attempt <= 3; attempt++) {
                // Read on each attempt: after the keystore password succeeds but the private key
                // still has its own password, the next prompt asks for the key password instead.
                final boolean askKey = e.needKeyPass;
                final boolean retry = attempt > 1;
                String[] input = new String[1];
                // invokeAndWait blocks the worker until the dialog closes, and the one-element
                // array carries the answer out of the lambda.
                SwingUtilities.invokeAndWait(() -> input[0] = promptPassword(e, askKey, retry));
                // Null means the user cancelled, so prompting for this entry stops at once and the
                // remaining attempts are skipped.
                if (input[0] == null) {
                    log.warn(e.label + "：未輸入密碼，略過這組設定");
                    break;
                }
                boolean opened;
                if (askKey) {
                    // 只問私鑰密碼時，storePass 維持原值。
                    opened = cfg.retryWithPassword(e, e.keystorePass, input[0]);
                } else {
                    opened = cfg.retryWithPassword(e, input[0], null);
                }
                if (opened) {
                    log.info(e.label + "：已用輸入的密碼開啟 keystore，目前憑證 "
                            + CertUtil.describe(e.currentEE()));
                } else if (!e.needStorePass && !e.needKeyPass) {
                    log.warn(e.label + "：" + e.error);
                }
            }
            // Reached after a cancel or after three failed attempts; the entry keeps its error and
            // stays unable to be updated.
            if (e.needStorePass || e.needKeyPass) {
                log.warn(e.label + "：" + e.error);
            }
        }
    }

    /**
     * Runs on the event thread and returns the typed text, or null when the dialog is cancelled or
     * closed. With retry set, a red line saying the previous password was wrong is added above the
     * prompt.
     */
    private String promptPassword(ServerConfig.SslEntry e, boolean isKeyPass, boolean retry) {
        JPasswordField pf = new JPasswordField(24);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        String kind = isKeyPass ? "私鑰密碼(keyPass)" : "keystore 密碼";
        panel.add(new JLabel("<html>"
                + (retry ? "<b style='color:#C62828'>密碼不正確，請再試一次。</b><br><br>" : "")
                + e.label + " 使用的 keystore「" + e.keystoreFile.getName() + "」"
                + "需要" + kind + "，<br>"
                + (isKeyPass
                ? "keystore 已開啟，但私鑰另外設了密碼。"
                : "server.xml 裡讀不到正確的密碼(可能寫在啟動參數或其他地方)。")
                + "<br><br>請輸入" + kind + "：<br>"
                + "<span style='color:#555555'>只用來開啟檔案，不會儲存，也不會寫進執行紀錄。</span></html>"), BorderLayout.NORTH);
        panel.add(pf, BorderLayout.CENTER);
        // 游標直接進密碼欄，打字不必先點一下。
        pf.addAncestorListener(new javax.swing.event.AncestorListener() {
            public void ancestorAdded(javax.swing.event.AncestorEvent ev) {
                pf.requestFocusInWindow();
            }
            public void ancestorRemoved(javax.swing.event.AncestorEvent ev) { }
            public void ancestorMoved(javax.swing.event.AncestorEvent ev) { }
        });
        int ok = JOptionPane.showConfirmDialog(this, panel, "需要 " + kind,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        char[] pw = pf.getPassword();
        String s = ok == JOptionPane.OK_OPTION ? new String(pw) : null;
        // The char array from getPassword is zeroed once the String has been built.
        Arrays.fill(pw, '\0');
        return s;
    }

    // ===================== 步驟 ② 新憑證來源 =====================

    private void chooseSource() {
        JFileChooser fc = new JFileChooser(sourceField.getText().isEmpty()
                ? null : new File(sourceField.getText()));
        fc.setDialogTitle("請選擇從 TWCA 網站下載的憑證 zip 檔(或資料夾)");
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        // The filter only limits what the chooser lists. Directories always pass so the user can
        // navigate, and names are lower-cased with Locale.ROOT so the extension check does not
        // depend on the system locale.
        fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
            public boolean accept(File f) {
                String n = f.getName().toLowerCase(Locale.ROOT);
                return f.isDirectory() || n.endsWith(".zip") || n.endsWith(".cer")
                        || n.endsWith(".crt") || n.endsWith(".pem") || n.endsWith(".p7b");
            }
            public String getDescription() { return "憑證 zip 檔或憑證檔(*.zip, *.cer, *.crt, *.pem, *.p7b)"; }
        });
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File chosen = fc.getSelectedFile();
        sourceField.setText(chosen.getAbsolutePath());
        // The new source replaces the old one even when no server directory has been scanned yet;
        // matchNow then simply returns until a config exists.
        background(() -> {
            source = CertSource.load(chosen, log);
            matchNow();
        });
    }

    // ===================== 核對 =====================

    /** 讀取伺服器目錄的 server.xml、建立對應表，有新憑證來源時順便比對。 */
    private void scanTomcat(File dir) throws Exception {
        // Clearing config and the table first means that if loading fails, config stays null and
        // doApply and doRollback refuse to run.
        config = null;
        ui(() -> model.set(new ArrayList<ServerConfig.SslEntry>()));
        // The log line always names conf/server.xml under the chosen directory, whatever kind of
        // server is detected.
        log.info("讀取 " + new File(new File(dir, "conf"), "server.xml"));

        // 曾經輸入過正確密碼的設定檔，下次選到同一個伺服器目錄時沿用(只留在記憶體中)。
        if (!dir.getAbsoluteFile().equals(knownBase)) {
            // A different directory drops the cached passwords; rescanning the same directory, for
            // example after an update, keeps them.
            knownPasswords.clear();
            knownBase = dir.getAbsoluteFile();
        }
        try {
            // Existing passwords are passed in so entries opened earlier don't prompt again.
            config = ServerConfig.load(dir, log, knownPasswords);
            askPasswords(config);      // 密碼讀不到時，跳出輸入框請使用者輸入
            // Adds the passwords entered in this scan so the next rescan of the same directory can
            // reuse them.
            knownPasswords.putAll(config.userPasswords);
        } catch (Exception e) {
            // Shows the failure in red next to the directory field, then rethrows so background()
            // also logs it and shows an error dialog.
            ui(() -> {
                tomcatStatus.setForeground(new Color(0xC62828));
                tomcatStatus.setFont(tomcatStatus.getFont().deriveFont(Font.BOLD));
                tomcatStatus.setText("× " + e.getMessage());
            });
            throw e;
        }

        // Copied into locals so the UI lambda does not read config, which a later scan could
        // replace.
        final int n = config.entries.size();
        final List<String> lockedPaths = config.unwritable();
        ui(() -> {
            // With two entries and no locked paths the status is green with the count; with zero
            // entries, or any path that can't be written, it turns red and bold.
            boolean issue = n == 0 || !lockedPaths.isEmpty();
            tomcatStatus.setForeground(issue ? new Color(0xC62828) : new Color(0x2E7D32));
            tomcatStatus.setFont(tomcatStatus.getFont().deriveFont(issue ? Font.BOLD : Font.PLAIN));
            tomcatStatus.setText(n == 0
                    ? "× server.xml 裡沒有啟用中的 SSL 設定"
                    : !lockedPaths.isEmpty()
                    ? "× 有檔案無法寫入：請以系統管理員身分執行，並確認檔案不是唯讀(清單見下方執行紀錄)"
                    : "√ 找到 conf" + File.separator + "server.xml，偵測到 " + n + " 組 SSL 設定");
        });

        if (!lockedPaths.isEmpty()) {
            log.error("目前的帳號無法寫入以下位置，更新會失敗：");
            for (String path : lockedPaths) {
                log.error("    " + path);
            }
            log.error("請以系統管理員身分開啟「命令提示字元」，執行：java -jar \""
                    + jarPath() + "\"");
        }

        // Running the match again lets freshly loaded entries show their status against the
        // current source.
        if (source != null) matchNow();
        else ui(() -> model.set(config.entries));
    }

    /** 目前執行的 jar 檔路徑(供提示訊息給使用者照抄到「命令提示字元」執行)。 */
    private static String jarPath() {
        // Returns an absolute path only when the class path is a single jar, such as when the
        // program is started with java -jar; any other class path falls back to the plain jar
        // name.
        String cp = System.getProperty("java.class.path", "");
        if (cp.toLowerCase(Locale.ROOT).endsWith(".jar")
                && !cp.contains(File.pathSeparator)) {
            return new File(cp).getAbsolutePath();
        }
        return "twca-cert-updater.jar";
    }

    private void showHelp() {
        // The help text comes from Main.help() and is shown read-only, scrolled to the top.
        JTextArea help = new JTextArea(Main.help(), 30, 90);
        help.setEditable(false);
        help.setCaretPosition(0);
        JOptionPane.showMessageDialog(this, new JScrollPane(help),
                "使用說明", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * The caller must have set source; both callers load it before calling. match updates the
     * shared entries on the worker, and the table is then refreshed on the event thread.
     */
    private void matchNow() {
        if (config == null) return;
        source.match(config.entries, log);
        ui(() -> model.set(config.entries));
    }

    // ===================== 執行 =====================

    private void doApply() {
        // Both steps must be done, since the update needs the scanned entries and the loaded
        // source.
        if (config == null || source == null) {
            JOptionPane.showMessageDialog(this, "請先完成 ① 選擇伺服器目錄 與 ② 選擇新憑證 zip 檔。");
            return;
        }
        List<ServerConfig.SslEntry> todo = new ArrayList<ServerConfig.SslEntry>();
        StringBuilder confirm = new StringBuilder("即將更新以下憑證：\n\n");
        for (ServerConfig.SslEntry e : config.entries) {
            // Only entries the user has ticked and that report ready() are updated; the
            // confirmation lists the CN, old and new serial, and old and new expiry for each.
            if (!e.selected || !e.ready()) continue;
            todo.add(e);
            confirm.append("・").append(e.label).append("：")
                   .append(CertUtil.cn(e.newEE)).append("\n")
                   .append("    序號 ").append(CertUtil.serialHex(e.currentEE()))
                   .append(" → ").append(CertUtil.serialHex(e.newEE))
                   .append("\n")
                   .append("    到期 ").append(CertUtil.fmtDate(e.currentEE().getNotAfter()))
                   .append(" → ").append(CertUtil.fmtDate(e.newEE.getNotAfter()))
                   .append("\n");
        }
        if (todo.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "沒有需要更新的項目(請確認表格中「新憑證狀態」欄位)。");
            return;
        }
        confirm.append("\n原本的檔案會先備份到 conf").append(File.separator)
               .append(Updater.BACKUP_DIR).append("。\n");
        confirm.append("本工具不會重新啟動或重新載入 ").append(config.type.label)
               .append("，更新完成後").append(config.type.restartHint)
               .append("，才會生效。\n");
        confirm.append("\n是否繼續？");
        // Any answer other than Yes, including closing the dialog, cancels the update.
        if (JOptionPane.showConfirmDialog(this, confirm.toString(),
                "確認更新", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                != JOptionPane.YES_OPTION) {
            return;
        }

        background(() -> {
            File backup;
            try {
                // Updater receives the full entry list and returns the backup directory it
                // created.
                backup = new Updater(config, log).apply(config.entries);
            } catch (Exception e) {
                // apply() 失敗時已還原原本的憑證；這裡重新讀一次目錄回到初始畫面。
                scanTomcat(knownBase);
                // The rescan happens before the exception is thrown, so the table shows the
                // current files again and background() shows this combined message.
                throw new Exception("更新失敗，已還原為原本的憑證。\n" + Updater.explain(e));
            }

            log.info(config.type.restartHint + "，新的憑證鏈才會生效。");
            // The message is built before the rescan below replaces config.
            String msg = "憑證檔案已更新完成。\n\n"
                    + config.type.restartHint + "，新的憑證鏈才會生效。\n"
                    + "之後若網站無法連線，請按「還原上次備份」，再重新載入一次 "
                    + config.type.label + "。\n\n"
                    + "備份位置：" + backup;
            // The rescan reads the updated files, so the table shows the new certificates before
            // the success dialog appears.
            scanTomcat(knownBase);   // 重新讀取目錄，讓表格顯示更新後的憑證
            ui(() -> JOptionPane.showMessageDialog(this, msg));
        });
    }

    private void doRollback() {
        if (config == null) {
            JOptionPane.showMessageDialog(this, "請先選擇伺服器目錄。");
            return;
        }
        // A null result means no backup made by this tool exists for this directory.
        File backup = Updater.latestBackup(config);
        if (backup == null) {
            JOptionPane.showMessageDialog(this, "這個伺服器目錄沒有本工具建立的備份。");
            return;
        }
        if (JOptionPane.showConfirmDialog(this,
                "要將憑證還原為備份 " + backup.getName() + " 的內容嗎？\n"
                + "還原後" + config.type.restartHint + "。",
                "確認還原", JOptionPane.YES_NO_OPTION)
                != JOptionPane.YES_OPTION) {
            return;
        }
        // Restores the backup, then rescans so the table shows the restored certificates; if
        // restoring throws, the rescan and the success dialog are skipped.
        background(() -> {
            Updater.restore(backup, log);
            log.info(config.type.restartHint + "，還原的憑證才會生效。");
            scanTomcat(knownBase);
            ui(() -> JOptionPane.showMessageDialog(this,
                    "已還原完成。\n" + config.type.restartHint + "。"));
        });
    }

    // ===================== 點選表格後顯示下載網址 =====================

    /** 點一列就顯示下載網址(只有一列時自動套用，不用再點一次)。 */
    private void updateUrl() {
        // With no selection and exactly one row, that row is used, matching the automatic
        // selection in EntryModel.set.
        int row = table.getSelectedRow();
        if (row < 0 && model.rows.size() == 1) row = 0;
        // Out-of-range rows and entries without a current certificate get the hint text instead of
        // a URL.
        if (row < 0 || row >= model.rows.size()
                || model.rows.get(row).currentEE() == null) {
            urlLabel.setText("選取上方的憑證後，可複製該憑證的下載網址，"
                    + "到可上網的電腦下載 zip 檔。");
            return;
        }
        urlLabel.setText("下載網址(請在可上網的電腦開啟)：" + url(model.rows.get(row)));
    }

    /**
     * The current certificate's serial number, in decimal, fills the single %s in DOWNLOAD_URL.
     */
    private static String url(ServerConfig.SslEntry e) {
        return String.format(DOWNLOAD_URL, CertUtil.serialDec(e.currentEE()));
    }

    private void copyUrl() {
        // Row choice follows the same rule as updateUrl.
        int row = table.getSelectedRow();
        if (row < 0 && model.rows.size() == 1) row = 0;
        if (row < 0 || model.rows.get(row).currentEE() == null) {
            JOptionPane.showMessageDialog(this, "請先在表格中選取一組憑證。");
            return;
        }
        // The URL is placed on the system clipboard with no owner callback, then logged so the
        // user can see what was copied.
        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new java.awt.datatransfer.StringSelection(
                        url(model.rows.get(row))), null);
        log.info("已複製下載網址到剪貼簿：" + url(model.rows.get(row)));
    }

    // ===================== 執行緒與日誌 =====================

    /** 在背景執行阻塞工作，避免卡住介面；錯誤以訊息框呈現。 */
    private void background(Task task) {
        // Only one worker runs at a time; a request made while busy is dropped silently.
        if (busy) return;
        busy = true;
        refreshButtons();
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // Some exceptions have no message, so toString() supplies at least the exception
                // class name.
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                log.error(msg);
                ui(() -> JOptionPane.showMessageDialog(this, msg, "錯誤", JOptionPane.ERROR_MESSAGE));
            } finally {
                // Runs after success or failure, so the buttons are always re-enabled once the
                // worker ends.
                busy = false;
                ui(this::refreshButtons);
            }
        }, "worker");
        // A daemon thread does not keep the JVM running on its own.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The help button is not toggled, so the help stays available while a task runs.
     */
    private void refreshButtons() {
        tomcatBrowse.setEnabled(!busy);
        sourceBrowse.setEnabled(!busy);
        applyBtn.setEnabled(!busy);
        rollbackBtn.setEnabled(!busy);
        copyUrlBtn.setEnabled(!busy);
        updateUrl();
    }

    /**
     * The timestamp is taken on the calling thread, not when the event thread runs the append. A
     * message "a\nb" with prefix "警告：" becomes two lines, each with the same time and prefix.
     */
    private void append(String prefix, String msg) {
        String ts = new SimpleDateFormat("HH:mm:ss").format(new Date());
        ui(() -> {
            for (String line : msg.split("\n")) {
                logArea.append("[" + ts + "] " + prefix + line + "\n");
            }
            // Moving the caret to the end keeps the newest line in view.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * On the event thread the action runs at once; from any other thread it is queued, and queued
     * actions run in the order they were posted.
     */
    private static void ui(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }

    /**
     * Unlike Runnable, run() may throw checked exceptions, which background() catches and reports.
     */
    interface Task { void run() throws Exception; }

    // ===================== 對應表資料模型 =====================

    /** 對應表：每組 SSL 設定一行，狀態與備註隨流程更新，就在設定旁邊告知。 */
    private final class EntryModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        /**
         * Column order is fixed: getValueAt, getColumnClass, isCellEditable and the widths set in
         * form() all use these positions.
         */
        private final String[] cols = {"更新", "設定", "網域(CN)", "目前到期日", "新憑證狀態"};
        /**
         * Replaced wholesale by set(); the SslEntry objects themselves are shared with
         * config.entries.
         */
        List<ServerConfig.SslEntry> rows = new ArrayList<ServerConfig.SslEntry>();

        /**
         * The list is copied, but the entries are not, so ticking a box changes the same objects
         * doApply later reads.
         */
        void set(List<ServerConfig.SslEntry> entries) {
            rows = new ArrayList<ServerConfig.SslEntry>(entries);
            fireTableDataChanged();
            // 只有一組設定時自動選取，直接顯示下載網址；多組仍由使用者逐一點選。
            if (rows.size() == 1) {
                // Selecting the row fires the selection listener, which updates the URL; the
                // direct call below covers zero or several rows, when no selection is made.
                table.setRowSelectionInterval(0, 0);
            }
            updateUrl();
        }

        public int getRowCount() { return rows.size(); }
        public int getColumnCount() { return cols.length; }
        public String getColumnName(int i) { return cols[i]; }
        /**
         * A Boolean class makes JTable draw column 0 as a check box.
         */
        public Class<?> getColumnClass(int i) { return i == 0 ? Boolean.class : String.class; }
        /**
         * Only the check box of a ready entry can be edited; every other cell is read-only.
         */
        public boolean isCellEditable(int row, int col) { return col == 0 && rows.get(row).ready(); }
        public void setValueAt(Object value, int row, int col) {
            // Writes into the shared entry, which is how doApply learns which entries were ticked.
            rows.get(row).selected = Boolean.TRUE.equals(value);
        }

        public Object getValueAt(int row, int col) {
            ServerConfig.SslEntry e = rows.get(row);
            X509CertHolder cur = new X509CertHolder(e);
            switch (col) {
                // An entry that is not ready shows unchecked even if its selected flag is set.
                case 0: return e.ready() && e.selected;
                case 1: return e.label;
                case 2: return cur.cn;
                case 3: return cur.notAfter;
                // Status precedence: error first, then no source, then already up to date, then no
                // match found, and only then a ready entry with its new expiry date (the first ten
                // characters of the formatted date).
                default:
                    if (e.error != null) return "× " + e.error;
                    if (source == null) return "等待選擇新憑證 zip 檔";
                    if (e.upToDate) return "√ 已是最新，不需更新";
                    if (e.newEE == null) return "— " + e.matchNote;
                    return "√ " + e.matchNote + "，新到期日 "
                            + CertUtil.fmtDate(e.newEE.getNotAfter()).substring(0, 10);
            }
        }
    }

    /** 把目前憑證整理成表格要顯示的簡短欄位(沒有目前憑證就顯示空白)。 */
    private static final class X509CertHolder {
        /**
         * Built for every getValueAt call and holds only the two display strings.
         */
        final String cn;
        final String notAfter;
        X509CertHolder(ServerConfig.SslEntry e) {
            // With no current certificate, both CN and expiry show as empty strings instead of
            // failing.
            if (e.currentEE() == null) {
                this.cn = "";
                this.notAfter = "";
            } else {
                this.cn = CertUtil.cn(e.currentEE());
                this.notAfter = CertUtil.fmtDate(e.currentEE().getNotAfter()).substring(0, 10);
            }
        }
    }
}
