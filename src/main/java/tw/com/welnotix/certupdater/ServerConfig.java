/*
 * Finds a server's main configuration file (Tomcat server.xml, Nginx nginx.conf or an Apache conf)
 * from either a directory or the file itself, and builds one SslEntry per certificate setting it
 * declares. load runs detect first. For Tomcat it then runs loadProperties before parse, because
 * parse resolves ${...} values through props; Apache and Nginx are handed to ApacheParser and
 * NginxParser, which fill the same entries and notes lists. Each entry then gets any remembered
 * passwords and is loaded by loadCurrent from PEM files or a keystore; failures end up as the
 * entry's error text rather than as thrown exceptions. retryWithPassword reloads one entry with
 * passwords the user typed and records them in userPasswords.
 */
package tw.com.welnotix.certupdater;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Parsed Tomcat / Apache / Nginx install + discovered SSL entries. */
final class ServerConfig {

    /**
     * label names the server kind in log lines such as the one in load; restartHint holds the
     * reload or restart instructions for that kind.
     */
    enum Type {
        TOMCAT("Tomcat", "請重新啟動 Tomcat(Windows 服務或 startup.bat / systemctl restart tomcat)"),
        APACHE("Apache", "請重新載入 Apache(httpd -k graceful、apachectl graceful 或重新啟動 Apache 服務)"),
        NGINX("Nginx", "請重新載入 Nginx(nginx -s reload 或 systemctl reload nginx)");

        final String label;
        final String restartHint;

        Type(String l, String h) {
            label = l;
            restartHint = h;
        }
    }

    final Type type;
    /** Server root directory (Tomcat / Apache); for Nginx, the directory holding nginx.conf. */
    final File base;
    /**
     * Holds the main configuration file for every type, not only Tomcat's server.xml; backupParent
     * and unwritable both start from it.
     */
    final File serverXml;

    /**
     * One certificate setting of one listener, grouped as listener identity, where the config came
     * from, what was loaded, and the pending update decision.
     */
    static final class SslEntry {
        enum Kind {PEM, KEYSTORE}

        // --- which listener this belongs to
        String port = "";
        /**
         * The marker value "_default_" means no hostname was given; addEntry leaves it out of the
         * label.
         */
        String hostName = "_default_";
        String label;

        // --- config source
        Kind kind;
        boolean legacy; // true = attributes on the Connector itself
        File certFile, keyFile, chainFile;
        String certAttrRaw;      // raw attribute value as written in server.xml
        String keyPassword;
        /** Apache / Nginx config file that holds this entry's certificate path. */
        File confFile;
        /**
         * -1 means no line is known; nothing in this class sets it.
         */
        int confLine = -1;
        /** Nginx: ssl_certificate already contains the full fullchain.pem. */
        boolean fullchainInCert;
        File keystoreFile;
        String keystoreType;
        String keystorePass;
        String keyAlias;
        String keyPass;
        /**
         * Records which of the types tried by loadKeystore actually opened the file, which can
         * differ from keystoreType.
         */
        String loadedKeystoreType;
        /** needStorePass / needKeyPass: the user must supply the keystore / key password; passFromUser: passwords came from the user. */
        boolean needStorePass, needKeyPass, passFromUser;

        // --- current state, filled in by loadCurrent()
        List<X509Certificate> currentChain = new ArrayList<X509Certificate>();
        PrivateKey privateKey;       // for PEM, null if unsupported format
        String keyNote = "";
        /**
         * Once set, loadCurrent skips the entry and ready() returns false.
         */
        String error;                // set when the entry cannot be updated

        // --- decision about the update
        X509Certificate newEE;
        List<X509Certificate> newIntermediates;
        boolean rootFound;
        boolean upToDate;
        String matchNote = "";
        boolean selected = true;

        /**
         * Position 0 is the end-entity certificate: the first certificate in the PEM cert file, or
         * the first element of the keystore chain.
         */
        X509Certificate currentEE() {
            return currentChain.isEmpty() ? null : currentChain.get(0);
        }

        /**
         * An entry can be updated only if it loaded without error, a replacement end-entity
         * certificate has been chosen, and it is not already current.
         */
        boolean ready() {
            return error == null && newEE != null && !upToDate;
        }
    }

    /**
     * Filled in discovery order: document order of Connector elements for Tomcat, or whatever
     * order the Apache and Nginx parsers add them.
     */
    final List<SslEntry> entries = new ArrayList<SslEntry>();
    /**
     * Messages collected during parsing; load logs them all before any entry is loaded.
     */
    final List<String> notes = new ArrayList<String>();

    // Tomcat substitution properties
    private final Map<String, String> props = new HashMap<String, String>();

    /**
     * Instances are created only through load, after detect has chosen the type and the paths.
     */
    private ServerConfig(Type type, File base, File serverXml) {
        this.type = type;
        this.base = base;
        this.serverXml = serverXml;
    }

    /** 備份放在主設定檔所在的目錄。 */
    File backupParent() {
        // Uses the absolute path so that a relative main config file still yields a parent
        // directory.
        return serverXml.getAbsoluteFile().getParentFile();
    }

    /**
     * Accepts the installation directory OR the server.xml / nginx.conf / Apache .conf
     * file itself, and decides which kind of server it is. Returns
     * {type, base, serverXml} or null.
     */
    static Object[] detect(File in) {
        in = in.getAbsoluteFile();
        // A file argument is classified by its name alone, and nginx.conf is checked before the
        // general .conf rule, so it is never taken for Apache.
        if (in.isFile()) {
            String n = in.getName().toLowerCase(Locale.ROOT);
            File dir = in.getParentFile();
            if (n.equals("server.xml")) {
                // server.xml is expected inside conf, so the base is two levels up:
                // /opt/tomcat/conf/server.xml gives base /opt/tomcat.
                return new Object[]{Type.TOMCAT, dir.getParentFile(), in};
            }
            if (n.equals("nginx.conf")) {
                return new Object[]{Type.NGINX, dir, in};
            }
            if (n.endsWith(".conf")) {
                // 使用者直接指定某一個 Apache conf 片段，例如 ssl.conf / default-ssl.conf。
                // 若它位於 conf 目錄內，根目錄取其上層；否則就用自己所在目錄。
                File root = dir.getName().equalsIgnoreCase("conf") ? dir.getParentFile() : dir;
                return new Object[]{Type.APACHE, root, in};
            }
            return null;
        }
        File f;
        // Tomcat
        if (new File(in, "conf/server.xml").isFile()) {
            return new Object[]{Type.TOMCAT, in, new File(new File(in, "conf"), "server.xml")};
        }
        // Nginx
        for (String c : new String[]{"conf/nginx.conf", "nginx.conf"}) {
            if (new File(in, c).isFile()) {
                f = new File(in, c);
                return new Object[]{Type.NGINX, f.getParentFile(), f};
            }
        }
        // Apache
        for (String c : new String[]{"conf/httpd.conf", "httpd.conf", "apache2.conf", "conf/apache2.conf"}) {
            if (new File(in, c).isFile()) {
                return new Object[]{Type.APACHE, in, new File(in, c)};
            }
        }
        return null;
    }

    /** keystore 檔路徑(小寫絕對路徑) -> {keystore 密碼, 私鑰密碼}，由使用者提供。 */
    final Map<String, String[]> userPasswords = new HashMap<String, String[]>();

    /**
     * Same as the three-argument load with no prefilled passwords.
     */
    static ServerConfig load(File in, Log log) throws Exception {
        return load(in, log, null);
    }

    /** prefill：預先提供的 keystore 密碼，可為 null。 */
    static ServerConfig load(File in, Log log, Map<String, String[]> prefill) throws Exception {
        Object[] t = detect(in);
        if (t == null) {
            throw new IllegalArgumentException("這個位置找不到 Tomcat(conf" + File.separator + "server.xml)、"
                    + "Apache(httpd.conf / apache2.conf)或 Nginx(nginx.conf)的設定檔，請選擇伺服器的安裝目錄或設定檔目錄。");
        }
        ServerConfig cfg = new ServerConfig((Type) t[0], (File) t[1], (File) t[2]);
        // The entries are copied into this config's own map, so retryWithPassword adds to that map
        // and not to the caller's.
        if (prefill != null) {
            cfg.userPasswords.putAll(prefill);
        }
        log.info("伺服器類型：" + cfg.type.label + "，設定檔 " + cfg.serverXml);
        // loadProperties must run before parse, since parse substitutes ${...} values from props.
        if (cfg.type == Type.TOMCAT) {
            cfg.loadProperties();
            cfg.parse();
        } else if (cfg.type == Type.APACHE) {
            ApacheParser.parse(cfg);
        } else {
            NginxParser.parse(cfg);
        }
        for (String n : cfg.notes) {
            log.info(n);
        }
        for (SslEntry e : cfg.entries) {
            // 若已有使用者提供的 keystore 密碼，改用之
            String[] pw = e.keystoreFile == null ? null : cfg.userPasswords.get(pwKey(e.keystoreFile));
            if (pw != null) {
                e.keystorePass = pw[0];
                e.keyPass = pw[1];
                e.passFromUser = true;
            }
            // Returns at once for entries that addEntry already marked with an error, such as a
            // keystore with no file given.
            cfg.loadCurrent(e);
            if (e.error != null) {
                log.warn(e.label + "：" + e.error);
            } else {
                log.info(e.label + "：目前憑證 " + CertUtil.describe(e.currentEE()) + "，" + e.keyNote);
            }
        }
        return cfg;
    }

    /**
     * Later puts win: system properties are loaded first, then catalina.properties overrides them,
     * and catalina.base is always forced to base.
     */
    private void loadProperties() {
        // System properties first; catalina.properties overrides them
        for (Map.Entry<Object, Object> en : System.getProperties().entrySet()) {
            props.put(String.valueOf(en.getKey()), String.valueOf(en.getValue()));
        }
        File cp = new File(new File(base, "conf"), "catalina.properties");
        if (cp.isFile()) {
            Properties pp = new Properties();
            FileInputStream in = null;
            try {
                in = new FileInputStream(cp);
                pp.load(in);
                for (String k : pp.stringPropertyNames()) {
                    props.put(k, pp.getProperty(k));
                }
            } catch (Exception e) {
                // ignore, defaults still work
            } finally {
                // Closes the stream even when load fails; a read error just leaves the
                // system-property values in place.
                closeQuietly(in);
            }
        }
        props.put("catalina.base", base.getPath());
        // catalina.home is kept only if it names an existing directory; otherwise it falls back to
        // base.
        if (!props.containsKey("catalina.home") || !new File(props.get("catalina.home")).isDirectory()) {
            props.put("catalina.home", base.getPath());
        }
    }

    /**
     * Matches ${name}, where group 1 is everything up to the first closing brace.
     */
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

    private String subst(String value) {
        if (value == null) {
            return null;
        }
        // Up to five passes allow nested references: with a=${b} and b=/x, "${a}/k" becomes
        // "${b}/k" and then "/x/k". Unknown names are left in the text as written, so the pass
        // limit is what ends the loop for them.
        for (int i = 0; i < 5 && value.contains("${"); i++) {
            Matcher m = VAR.matcher(value);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String k = m.group(1);
                String v = props.get(k);
                // A name with the env. prefix is read from the process environment when no
                // property of that name exists.
                if (v == null && k.startsWith("env.")) {
                    v = System.getenv(k.substring(4));
                }
                if (v == null) {
                    v = m.group(0);
                }
                // quoteReplacement keeps $ and backslash in values literal, which matters for
                // Windows paths.
                m.appendReplacement(sb, Matcher.quoteReplacement(v));
            }
            m.appendTail(sb);
            value = sb.toString();
        }
        return value;
    }

    /** Resolves a configured path the way Tomcat does (relative to catalina.base). */
    private File resolve(String path) {
        path = subst(path);
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        path = path.trim();
        if (path.regionMatches(true, 0, "file:", 0, 5)) {
            path = path.substring(5).replaceFirst("^/+(?=[A-Za-z]:)", "");
        }
        File f = new File(path);
        // Relative paths are taken against base, for example "conf/ks.jks" becomes
        // base/conf/ks.jks.
        return f.isAbsolute() ? f : new File(base, path);
    }

    private void parse() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // 封鎖外部實體／DTD 帶來的 XXE 與 SSRF(server.xml 不需外部 DTD)
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        try {
            dbf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            dbf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
        } catch (IllegalArgumentException ignore) {
            // 部分 JAXP 實作不認識這些屬性，略過即可
        }
        // getElementsByTagName finds Connector elements at any depth, in document order.
        NodeList connectors = dbf.newDocumentBuilder().parse(serverXml).getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++) {
            Element c = (Element) connectors.item(i);
            // Attribute names are lowercased, so every later lookup through first uses lowercase
            // names.
            Map<String, String> ca = attrs(c);
            String port = subst(ca.get("port"));

            List<Element> hosts = children(c, "SSLHostConfig");
            // When SSLHostConfig children exist, any certificate attributes on the Connector
            // itself are ignored.
            if (!hosts.isEmpty()) {
                // SSLHostConfig style
                for (Element h : hosts) {
                    Map<String, String> ha = attrs(h);
                    String host = ha.containsKey("hostname") ? subst(ha.get("hostname")) : "_default_";
                    List<Element> certs = children(h, "Certificate");
                    // With no Certificate child, the certificate attributes are read from the
                    // SSLHostConfig element itself.
                    if (certs.isEmpty()) {
                        addEntry(port, host, ha, false);
                        continue;
                    }
                    for (Element cert : certs) {
                        addEntry(port, host, attrs(cert), false);
                    }
                }
            } else if ("true".equalsIgnoreCase(subst(ca.get("sslenabled")))) {
                // legacy single-port style
                addEntry(port, "_default_", ca, true);
            }
        }
    }

    private void addEntry(String port, String host, Map<String, String> a, boolean legacy) {
        SslEntry e = new SslEntry();
        e.port = port == null ? "" : port;
        e.hostName = host;
        e.legacy = legacy;
        e.label = "埠號 " + e.port + (host.equals("_default_") ? "" : "(" + host + ")");

        // The presence of a certificate file attribute selects PEM; for each setting, the
        // first-listed attribute name wins when both names are present.
        String certRaw = first(a, "certificatefile", "sslcertificatefile");
        if (certRaw != null) {
            e.kind = SslEntry.Kind.PEM;
            e.certAttrRaw = certRaw;
            // The raw attribute value is kept before substitution, while certFile is the resolved
            // location.
            e.certFile = resolve(certRaw);
            e.keyFile = resolve(first(a, "certificatekeyfile", "sslcertificatekeyfile"));
            e.chainFile = resolve(first(a, "certificatechainfile", "sslcertificatechainfile"));
            e.keyPassword = subst(first(a, "certificatekeypassword", "sslpassword"));
            // When no key file is given, the private key is read from the certificate file itself.
            if (e.keyFile == null) {
                e.keyFile = e.certFile;
            }
        } else {
            e.kind = SslEntry.Kind.KEYSTORE;
            String ks = first(a, "certificatekeystorefile", "keystorefile");
            // The entry is still added with its error, so it shows up as unprocessable instead of
            // disappearing.
            if (ks == null) {
                e.error = "未指定憑證檔(會使用預設的 .keystore)，本工具不處理這種設定";
            }
            e.keystoreFile = resolve(ks);
            e.keystoreType = subst(first(a, "certificatekeystoretype", "keystoretype"));
            e.keystorePass = subst(first(a, "certificatekeystorepassword", "keystorepass"));
            // Falls back to a fixed default store password when none is configured.
            if (e.keystorePass == null) {
                e.keystorePass = "changeit";
            }
            e.keyAlias = subst(first(a, "certificatekeyalias", "keyalias"));
            e.keyPass = subst(first(a, "certificatekeypassword", "keypass"));
            // When no key password is given, the store password is used for the key as well.
            if (e.keyPass == null) {
                e.keyPass = e.keystorePass;
            }
        }
        entries.add(e);
    }

    private void loadCurrent(SslEntry e) {
        if (e.error != null) {
            return;
        }
        try {
            if (e.kind == SslEntry.Kind.PEM) {
                loadPem(e);
            } else {
                loadKeystore(e);
            }
        } catch (Exception ex) {
            // Any exception from the loaders is turned into this entry error, so one bad entry
            // does not stop load.
            e.error = "無法讀取目前的憑證：" + ex.getMessage();
        }
    }

    private void loadPem(SslEntry e) throws Exception {
        if (!e.certFile.isFile()) {
            e.error = "找不到憑證檔 " + e.certFile;
            return;
        }
        List<X509Certificate> certs = CertUtil.readCertFile(e.certFile);
        if (certs.isEmpty()) {
            e.error = "憑證檔 " + e.certFile.getName() + " 裡沒有可解析的憑證";
            return;
        }
        // The cert file comes first so that currentEE() sees its leading certificate; the chain
        // file is skipped when it is the same file, which would otherwise add every certificate
        // twice.
        e.currentChain.addAll(certs);
        if (e.chainFile != null && e.chainFile.isFile() && !e.chainFile.equals(e.certFile)) {
            e.currentChain.addAll(CertUtil.readCertFile(e.chainFile));
        }
        // This check runs after the chain is read, so an entry missing its key file still carries
        // its current certificates.
        if (e.keyFile == null || !e.keyFile.isFile()) {
            e.error = "找不到私鑰檔 " + e.keyFile;
            return;
        }
        try {
            e.privateKey = CertUtil.readPemPrivateKey(e.keyFile, e.keyPassword);
            if (!CertUtil.keyMatches(e.privateKey, e.currentEE().getPublicKey())) {
                // 私鑰與目前憑證的公鑰不符，代表設定可能寫錯了、或私鑰與憑證不是同一組。
                // 為安全起見直接跳過這一筆。
                e.error = "私鑰 " + e.keyFile.getName() + " 與目前的憑證 " + e.certFile.getName()
                        + " 不相符，設定可能有誤，為安全起見不處理這組設定";
                return;
            }
            e.keyNote = "私鑰 " + e.keyFile.getName() + " 與目前憑證相符";
            return;
        } catch (CertUtil.UnsupportedKeyException ex) {
            // 不支援的私鑰格式：改以目前憑證的公鑰來配對，流程仍繼續
            e.privateKey = null;
            e.keyNote = ex.getMessage() + "，改用目前憑證的公鑰配對";
            return;
        }
    }

    private void loadKeystore(SslEntry e) throws Exception {
        if (e.keystoreFile == null || !e.keystoreFile.isFile()) {
            e.error = "找不到 keystore 檔 " + e.keystoreFile;
            return;
        }
        // Build the order of keystore types to try. For "store.p12" with keystoreType "jks", the
        // order is JKS, PKCS12, JKS, PKCS12; repeated types are simply tried again.
        List<String> tries = new ArrayList<String>();
        if (e.keystoreType != null && !e.keystoreType.isEmpty()) {
            tries.add(e.keystoreType.toUpperCase(Locale.ROOT));
        }
        String n = e.keystoreFile.getName().toLowerCase(Locale.ROOT);
        if (n.endsWith(".pfx") || n.endsWith(".p12")) {
            tries.add("PKCS12");
        }
        tries.add("JKS");
        tries.add("PKCS12");

        KeyStore ks = null;
        Exception lastErr = null;
        // Stays true once any attempt fails on a password, so the final message reports a wrong
        // password rather than the last format error.
        boolean passError = false;
        for (String type : tries) {
            FileInputStream in = null;
            try {
                KeyStore k = KeyStore.getInstance(type);
                in = new FileInputStream(e.keystoreFile);
                k.load(in, e.keystorePass.toCharArray());
                ks = k;
                e.loadedKeystoreType = type;
                break;
            } catch (Exception ex) {
                lastErr = ex;
                if (isPasswordError(ex)) {
                    passError = true;
                }
            } finally {
                closeQuietly(in);
            }
        }
        if (ks == null) {
            if (passError) {
                e.needStorePass = true;
                e.error = "keystore " + e.keystoreFile.getName() + " 的密碼不正確"
                        + (e.passFromUser ? "" : "(server.xml 裡讀不到正確的密碼)");
            } else {
                e.error = "無法開啟 keystore " + e.keystoreFile.getName() + "(格式不支援："
                        + (lastErr == null ? "" : lastErr.getMessage()) + ")";
            }
            return;
        }
        String alias = e.keyAlias;
        // With no alias configured, the first key entry in the keystore's enumeration order is
        // used.
        if (alias == null) {
            for (Enumeration<String> en = ks.aliases(); en.hasMoreElements(); ) {
                String a = en.nextElement();
                if (ks.isKeyEntry(a)) {
                    alias = a;
                    break;
                }
            }
        }
        if (alias == null || !ks.isKeyEntry(alias)) {
            e.error = "keystore 裡找不到私鑰項目" + (e.keyAlias != null ? "(alias=" + e.keyAlias + ")" : "");
            return;
        }
        e.keyAlias = alias;
        Key k;
        try {
            // The key password is tried first, then the store password; if the second one works,
            // keyPass is overwritten so the pair stored later is the one that worked.
            k = ks.getKey(alias, e.keyPass.toCharArray());
        } catch (Exception ex) {
            try {
                k = ks.getKey(alias, e.keystorePass.toCharArray());
                e.keyPass = e.keystorePass;
            } catch (Exception ex2) {
                e.needKeyPass = true;
                e.error = "keystore " + e.keystoreFile.getName() + " 裡私鑰(alias=" + alias + ")的密碼不正確";
                return;
            }
        }
        if (!(k instanceof PrivateKey)) {
            e.error = "keystore 項目 " + alias + " 不是私鑰";
            return;
        }
        e.privateKey = (PrivateKey) k;
        // A missing chain leaves currentChain empty, which is then reported as an error below.
        Certificate[] chain = ks.getCertificateChain(alias);
        if (chain != null) {
            for (Certificate c : chain) {
                e.currentChain.add((X509Certificate) c);
            }
        }
        if (e.currentChain.isEmpty()) {
            e.error = "keystore 項目 " + alias + " 沒有憑證";
            return;
        }
        e.keyNote = "keystore " + e.keystoreFile.getName() + "(" + e.loadedKeystoreType + "，alias=" + alias + ")";
    }

    /**
     * 回傳無法寫入的檔案或目錄路徑；空清單代表全部都可寫。
     * 檢查主設定檔、PEM 憑證檔與鏈檔、keystore 檔，以及它們所在的目錄(在目錄中試建暫存檔)。
     */
    List<String> unwritable() {
        List<File> cand = new ArrayList<File>();
        cand.add(serverXml);
        for (SslEntry e : entries) {
            // Keystore entries contribute the keystore file, and PEM entries contribute the
            // certificate and chain files; PEM key files are not checked.
            if (e.kind != SslEntry.Kind.PEM) {
                cand.add(e.keystoreFile);
                continue;
            }
            cand.add(e.certFile);
            cand.add(e.chainFile);
        }
        List<String> bad = new ArrayList<String>();
        // Each directory is tested only once, by creating and then deleting a temporary file in
        // it; any failure lists the directory.
        List<File> dirsChecked = new ArrayList<File>();
        for (File f : cand) {
            if (f == null) {
                continue;
            }
            File dir = f.getAbsoluteFile().getParentFile();
            if (dir != null && !dirsChecked.contains(dir)) {
                dirsChecked.add(dir);
                try {
                    Files.delete(Files.createTempFile(dir.toPath(), ".twca-check", ".tmp"));
                } catch (Exception ex) {
                    bad.add(dir.getPath()); // 整個目錄無法建立檔案
                }
            }
            // Existing files that are not writable are listed once, in addition to their directory
            // if that also failed.
            if (f.isFile() && !Files.isWritable(f.toPath()) && !bad.contains(f.getPath())) {
                bad.add(f.getPath());
            }
        }
        return bad;
    }

    /**
     * Gives the same key format that load uses to look up userPasswords.
     */
    private static String pwKey(File f) {
        return f.getAbsolutePath().toLowerCase(Locale.ROOT);
    }

    /**
     * Walks the whole cause chain; besides the two exception types, any message containing
     * "password" or "tampered" counts as a password failure.
     */
    private static boolean isPasswordError(Throwable e) {
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (c instanceof UnrecoverableKeyException || c instanceof BadPaddingException) {
                return true;
            }
            String m = c.getMessage() == null ? "" : c.getMessage().toLowerCase(Locale.ROOT);
            if (m.contains("password") || m.contains("tampered")) {
                return true;
            }
        }
        return false;
    }

    /** 以使用者輸入的密碼寫回項目、重新讀取私鑰與目前憑證；成功時回傳 true 並記下密碼。 */
    boolean retryWithPassword(SslEntry e, String storePass, String keyPass) {
        e.keystorePass = storePass;
        // A null key password means the key uses the store password.
        e.keyPass = keyPass != null ? keyPass : storePass;
        e.passFromUser = true;
        e.error = null;
        e.needStorePass = false;
        e.needKeyPass = false;
        e.privateKey = null;
        // Clearing the old state first keeps loadCurrent from appending the chain a second time or
        // keeping stale flags.
        e.currentChain.clear();
        loadCurrent(e);
        if (e.error == null) {
            // Stored under the keystore path, so a later load given this map as prefill applies
            // the same pair to every entry that uses that keystore file.
            userPasswords.put(pwKey(e.keystoreFile), new String[]{e.keystorePass, e.keyPass});
            return true;
        }
        return false;
    }

    private static Map<String, String> attrs(Element e) {
        // LinkedHashMap keeps attribute order; if two names differ only in case, the later one
        // wins after lowercasing.
        Map<String, String> m = new LinkedHashMap<String, String>();
        NamedNodeMap nm = e.getAttributes();
        for (int i = 0; i < nm.getLength(); i++) {
            Node n = nm.item(i);
            m.put(n.getNodeName().toLowerCase(Locale.ROOT), n.getNodeValue());
        }
        return m;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children with an exact, case-sensitive tag name match; deeper
            // descendants are not included.
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String first(Map<String, String> m, String... keys) {
        for (String k : keys) {
            // A key that is present returns its value even when it is empty, so a later
            // alternative name is never consulted.
            if (m.containsKey(k)) {
                return m.get(k);
            }
        }
        return null;
    }

    /**
     * Accepts null, so it can be called from finally blocks where the stream was never opened.
     */
    static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignore) {
                // close 失敗無從處理，忽略即可
            }
        }
    }
}
