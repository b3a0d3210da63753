package tw.com.welnotix.certupdater;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Apache httpd 設定解析。
 * 幾點處理流程：
 *   1. 主設定檔會遞迴展開 Include / IncludeOptional(支援萬用字元、目錄、相對於 ServerRoot 的路徑)；
 *   2. 支援 Define 與 ${變數}；&lt;IfModule&gt; 之類的條件區塊一律當成條件成立往下讀；
 *   3. 每個 VirtualHost(以及 VirtualHost 以外的主伺服器)裡的每一個 SSLCertificateFile 各成一組設定，
 *      SSLCertificateKeyFile 依出現順序一對一配對，中繼憑證放在 SSLCertificateChainFile。
 */
final class ApacheParser {
    private final ServerConfig tc;
    private File serverRoot;
    private final Map<String, String> defines = new HashMap<String, String>();
    /** The main server comes first; each VirtualHost is appended as it opens. */
    private final List<Block> blocks = new ArrayList<Block>();
    private Block cur;

    /** One certificate path with the file and 0-based line that hold it. */
    private static final class CertRef {
        String raw, path;
        File file;
        int line;
    }

    /** The main server, or one VirtualHost. */
    private static final class Block {
        String port = "";
        String serverName;
        String chain;
        List<CertRef> certs = new ArrayList<CertRef>();
        List<String> keys = new ArrayList<String>();
    }

    private ApacheParser(ServerConfig tc) {
        this.tc = tc;
        this.serverRoot = tc.base;
        cur = new Block();
        blocks.add(cur);
    }

    static void parse(ServerConfig tc) throws Exception {
        ApacheParser p = new ApacheParser(tc);
        p.parseFile(tc.serverXml.getAbsoluteFile(), 0);
        for (Block b : p.blocks) p.addEntries(b);
    }

    /** The file's lines as Updater.insertLines splits them, so line indexes agree. */
    static List<String> readLines(File f) throws Exception {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        return Arrays.asList(text.split("\r?\n", -1));
    }

    /** Regular expression for a file-name wildcard: '*' and '?' match, every other character is literal. */
    static String glob(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (c == '*') sb.append(".*");
            else if (c == '?') sb.append('.');
            else if (Character.isLetterOrDigit(c)) sb.append(c);
            else sb.append('\\').append(c);
        }
        return sb.toString();
    }

    private void parseFile(File file, int depth) throws Exception {
        // The depth limit stops includes that refer to each other.
        if (depth > 20) throw new IllegalStateException("Include 層數過多(可能互相引用)：" + file);
        List<String> lines = readLines(file);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("</")) {
                if (line.regionMatches(true, 2, "VirtualHost", 0, 11)) cur = blocks.get(0);
                continue;
            }
            if (line.startsWith("<")) {
                // Only VirtualHost opens a new block; any other container is read through as if
                // its condition held.
                List<String> a = words(line.substring(1).replaceFirst(">\\s*$", ""));
                if (!a.isEmpty() && a.get(0).equalsIgnoreCase("VirtualHost")) {
                    cur = new Block();
                    Matcher m = Pattern.compile(":(\\d+)$").matcher(a.size() > 1 ? subst(a.get(1)) : "");
                    if (m.find()) cur.port = m.group(1);
                    blocks.add(cur);
                }
                continue;
            }
            List<String> a = words(line);
            String name = a.get(0).toLowerCase(Locale.ROOT);
            String raw = a.size() > 1 ? a.get(1) : null;
            if (raw == null) continue;
            String v = subst(raw);
            if (name.equals("define")) {
                defines.put(v, a.size() > 2 ? subst(a.get(2)) : "");
            } else if (name.equals("serverroot")) {
                serverRoot = resolve(v);
            } else if (name.equals("include") || name.equals("includeoptional")) {
                for (File f : expand(v)) include(f, depth + 1);
            } else if (name.equals("servername")) {
                // ServerName may be written as [scheme://]host[:port]; only the host is kept.
                if (cur.serverName == null) cur.serverName = v.replaceFirst("^\\w+://", "").replaceFirst(":\\d+$", "");
            } else if (name.equals("sslcertificatefile")) {
                CertRef c = new CertRef();
                c.raw = raw;
                c.path = v;
                c.file = file;
                c.line = i;
                cur.certs.add(c);
            } else if (name.equals("sslcertificatekeyfile")) {
                cur.keys.add(v);
            } else if (name.equals("sslcertificatechainfile")) {
                cur.chain = v;
            }
        }
    }

    /** A directory includes every file in it, in sorted order. */
    private void include(File f, int depth) throws Exception {
        if (f.isFile()) {
            parseFile(f, depth);
            return;
        }
        File[] kids = f.listFiles();
        if (kids == null) return;
        Arrays.sort(kids);
        for (File k : kids) include(k, depth + 1);
    }

    /**
     * Wildcards only work in the last path part, matched in sorted order. A plain include of a
     * missing file adds nothing.
     */
    private List<File> expand(String pattern) {
        File f = resolve(pattern);
        String name = f.getName();
        List<File> out = new ArrayList<File>();
        if (!name.contains("*") && !name.contains("?")) {
            if (f.exists()) out.add(f);
            return out;
        }
        File[] sibs = f.getParentFile() == null ? null : f.getParentFile().listFiles();
        if (sibs == null) return out;
        Arrays.sort(sibs);
        Pattern re = Pattern.compile(glob(name));
        for (File s : sibs) if (re.matcher(s.getName()).matches()) out.add(s);
        return out;
    }

    private void addEntries(Block b) {
        for (int i = 0; i < b.certs.size(); i++) {
            CertRef c = b.certs.get(i);
            // For example "VirtualHost www.example.com:443 #2".
            String label = "VirtualHost " + (b.serverName != null ? b.serverName : "(預設)")
                    + (b.port.isEmpty() ? "" : ":" + b.port)
                    + (b.certs.size() > 1 ? " #" + (i + 1) : "");
            if (c.path.contains("${")) {
                tc.notes.add(label + "：SSLCertificateFile 使用未定義的變數(" + c.raw + ")，本工具無法判斷是哪個檔案，略過");
                continue;
            }
            ServerConfig.SslEntry e = new ServerConfig.SslEntry();
            e.kind = ServerConfig.SslEntry.Kind.PEM;
            e.label = label;
            e.port = b.port;
            e.hostName = b.serverName == null ? "_default_" : b.serverName;
            e.certAttrRaw = c.raw;
            e.certFile = resolve(c.path);
            String key = i < b.keys.size() ? b.keys.get(i) : null;
            // Pairing is by position. A certificate with no key at the same index expects the key
            // to be in the certificate file.
            e.keyFile = key == null ? e.certFile : resolve(key);
            e.chainFile = b.chain == null ? null : resolve(b.chain);
            e.confFile = c.file;
            e.confLine = c.line;
            tc.entries.add(e);
        }
    }

    private File resolve(String p) {
        File f = new File(p);
        // A leading "/" also counts as absolute on Windows, where File.isAbsolute requires a drive
        // letter.
        return f.isAbsolute() || p.startsWith("/") ? f : new File(serverRoot, p);
    }

    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

    /** ${NAME} from Define, else from the environment; an unknown name stays as written. */
    private String subst(String value) {
        Matcher m = VAR.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = defines.get(m.group(1));
            if (v == null) v = System.getenv(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group(0) : v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Splits on white space; a quoted argument keeps its spaces and loses its quotes. */
    private static List<String> words(String line) {
        List<String> out = new ArrayList<String>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            StringBuilder sb = new StringBuilder();
            if (c == '"' || c == '\'') {
                i++;
                while (i < line.length() && line.charAt(i) != c) {
                    // \" inside a quoted argument is a literal quote; other backslashes stay.
                    if (line.charAt(i) == '\\' && i + 1 < line.length() && line.charAt(i + 1) == c) i++;
                    sb.append(line.charAt(i++));
                }
                i++;
            } else {
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) sb.append(line.charAt(i++));
            }
            out.add(sb.toString());
        }
        return out;
    }
}
