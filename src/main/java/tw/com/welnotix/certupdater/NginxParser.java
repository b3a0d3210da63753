/*
 * Reads an nginx config and turns each ssl_certificate it finds into a PEM SslEntry added to
 * tc.entries, with relative paths resolved against the directory of the main config file. next()
 * splits the text into tokens, parseBlock() builds a tree of Node directives and splices included
 * files in place, and walk() goes down from http/stream into server blocks, passing certificate
 * and key lists set at the outer level down to servers that declare none. addEntries() then builds
 * one entry per certificate path, using the first server_name and a chosen listen port for the
 * label.
 */
package tw.com.welnotix.certupdater;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Nginx 設定解析。
 * 幾點處理流程：
 *   1. nginx.conf 會遞迴展開 include(支援 glob、相對路徑)；
 *   2. 支援 server{} 裡直接宣告的 ssl_certificate、http{}/stream{} 下的預設值
 *      (其下的 server 會繼承)、多組憑證；ssl_certificate 與 ssl_certificate_key 依出現順序一對一配對；
 *   3. ssl_certificate 檔案會寫成「伺服器憑證 + 中繼憑證」的完整鏈。
 */
final class NginxParser {
    private final ServerConfig tc;
    private final File confDir;

    /**
     * A directive ended by ";" has children null; one followed by a block has a children list.
     * file and line record where the directive name was read.
     */
    private static final class Node {
        String name;
        List<String> args = new ArrayList<String>();
        List<Node> children;
        File file;
        int line;
        String arg(int i) { return i < args.size() ? args.get(i) : null; }
    }

    private NginxParser(ServerConfig tc) {
        this.tc = tc;
        this.confDir = tc.serverXml.getAbsoluteFile().getParentFile();
    }

    static void parse(ServerConfig tc) throws Exception {
        NginxParser p = new NginxParser(tc);
        List<Node> all = p.parseFile(tc.serverXml, 0);
        // Walking starts with no defaults and a null context, so only http and stream are entered
        // at the top level. A server block outside them is never visited.
        p.walk(all, new ArrayList<String>(), new ArrayList<String>(), null, null);
        tc.notes.add("Nginx 設定目錄：" + p.confDir + "(ssl_certificate 檔案會寫成「伺服器憑證 + 中繼憑證」的完整鏈)");
    }

    /**
     * Only ssl_certificate and ssl_certificate_key directives directly at this level are
     * collected. For example, "http { ssl_certificate a.pem; server { listen 443 ssl; } }" gives
     * the server a.pem through defCert, and the http-level directive becomes its anchor.
     */
    private void walk(List<Node> nodes, List<String> defCert, List<String> defKey, Node defNode, String ctx) {
        List<String> cert = new ArrayList<String>();
        List<String> key = new ArrayList<String>();
        Node firstCertNode = null;
        for (Node n : nodes) {
            if (n.children == null && n.name.equals("ssl_certificate") && n.arg(0) != null) {
                cert.add(n.arg(0));
                if (firstCertNode == null) firstCertNode = n;
            } else if (n.children == null && n.name.equals("ssl_certificate_key") && n.arg(0) != null) {
                key.add(n.arg(0));
            }
        }
        if ("server".equals(ctx)) {
            // A server with no certificate of its own and no ssl listen or "ssl on" is skipped,
            // even when an outer default certificate exists.
            if (cert.isEmpty() && !sslEnabled(nodes)) return; // 非 SSL 的 vhost
            List<String> certs = cert.isEmpty() ? defCert : cert; // 沒就地宣告就繼承外層預設
            List<String> keys = key.isEmpty() ? defKey : key;
            Node anchor = !cert.isEmpty() ? firstCertNode : defNode;
            if (!certs.isEmpty()) addEntries(nodes, certs, keys, anchor);
            return;
        }
        for (Node n : nodes) {
            if (n.children == null) continue;
            if (n.name.equals("http") || n.name.equals("stream")) {
                walk(n.children, cert, key, firstCertNode, n.name);
            } else if (n.name.equals("server") && ("http".equals(ctx) || "stream".equals(ctx))) {
                walk(n.children, cert.isEmpty() ? defCert : cert, key.isEmpty() ? defKey : key,
                        firstCertNode != null ? firstCertNode : defNode, "server");
            }
        }
    }

    /** 該 vhost 是否有 ssl(listen ... ssl / ssl on) */
    private static boolean sslEnabled(List<Node> nodes) {
        for (Node n : nodes) {
            // The test looks for a separate argument equal to "ssl", such as "listen 443 ssl", not
            // for text inside a port argument.
            if (n.children == null && n.name.equals("listen") && n.args.contains("ssl")) return true;
            if (n.children == null && n.name.equals("ssl") && "on".equals(n.arg(0))) return true;
        }
        return false;
    }

    private void addEntries(List<Node> nodes, List<String> certPaths, List<String> keyPaths, Node anchor) {
        String host = null, port = "";
        boolean sslPort = false;
        // The host is taken from the first argument of the first server_name directive.
        for (Node n : nodes) {
            if (n.children == null && n.name.equals("server_name") && host == null) host = n.arg(0);
            // The first ssl listen gives the port; without one, the first listen does.
            if (n.children == null && n.name.equals("listen") && n.arg(0) != null
                    && (port.isEmpty() || !sslPort && n.args.contains("ssl"))) {
                Matcher m = Pattern.compile("(\\d+)$").matcher(n.arg(0));
                // Example: "listen 80; listen [::]:443 ssl;" first sets the port to 80 with
                // sslPort false. The ssl listen then replaces it with 443, taken from the trailing
                // digits, and later listens are ignored. A listen with no trailing digits leaves
                // the port unchanged.
                if (m.find()) { port = m.group(1); sslPort = n.args.contains("ssl"); }
            }
        }
        for (int i = 0; i < certPaths.size(); i++) {
            String cp = certPaths.get(i);
            // The label reads, for example, "server example.com:443 #2". The "#n" suffix appears
            // only when the server has more than one certificate, and a server_name of "_" is
            // shown as the default.
            String label = "server " + (host != null && !host.equals("_") ? host : "(預設)")
                    + (port.isEmpty() ? "" : ":" + port)
                    + (certPaths.size() > 1 ? " #" + (i + 1) : "");
            if (cp.contains("$") || cp.startsWith("data:") || cp.startsWith("engine:")) {
                tc.notes.add(label + "：ssl_certificate 使用變數或特殊來源(" + cp + ")，本工具無法判斷是哪個檔案，略過");
                continue;
            }
            ServerConfig.SslEntry e = new ServerConfig.SslEntry();
            e.kind = ServerConfig.SslEntry.Kind.PEM;
            e.label = label;
            e.port = port;
            e.hostName = host == null ? "_default_" : host;
            e.certAttrRaw = cp;
            e.certFile = resolve(cp);
            // Certificates and keys are paired by position. A certificate with no matching key is
            // assumed to hold its key in the same file.
            String key = i < keyPaths.size() ? keyPaths.get(i) : null;
            e.keyFile = key == null ? e.certFile : resolve(key);
            e.fullchainInCert = true; // 瀏覽器是看 ssl_certificate,那邊務必給完整鏈
            if (anchor != null) {
                e.confFile = anchor.file;
                e.confLine = anchor.line;
            }
            tc.entries.add(e);
        }
    }

    private File resolve(String p) {
        File f = new File(p);
        // A path starting with "/" is kept as it is even on Windows, where File does not count it
        // as absolute.
        return f.isAbsolute() || p.startsWith("/") ? f : new File(confDir, p);
    }

    // ==================== Nginx 設定解析 ====================

    private List<Node> parseFile(File file, int depth) throws Exception {
        // depth rises only through include, so this limit catches files that include each other.
        if (depth > 20) throw new IllegalStateException("include 層數過多(可能互相引用)：" + file);
        String text = String.join("\n", ApacheParser.readLines(file));
        // pos and line are single-element arrays, so nested parseBlock calls move the same cursor
        // and line count forward.
        return parseBlock(text, new int[]{0}, new int[]{0}, file, depth);
    }

    /**
     * Parsing ends at "}" or at end of text, so an unmatched brace does not raise an error. A
     * directive still open at end of text is dropped.
     */
    private List<Node> parseBlock(String text, int[] pos, int[] line, File file, int depth) throws Exception {
        List<Node> out = new ArrayList<Node>();
        Node cur = null;
        while (true) {
            String w = next(text, pos, line);
            if (w == null || w.equals("}")) break;
            if (cur == null) {
                cur = new Node();
                cur.name = w;
                cur.file = file;
                cur.line = line[0];
                continue;
            }
            if (w.equals(";")) {
                if (cur.name.equals("include") && cur.arg(0) != null) {
                    // An include is replaced by the top-level nodes of every file it matches. Its
                    // pattern is resolved against confDir, not against the directory of the
                    // including file.
                    for (File f : expand(cur.arg(0))) out.addAll(parseFile(f, depth + 1));
                } else out.add(cur);
                cur = null;
            } else if (w.equals("{")) {
                cur.children = parseBlock(text, pos, line, file, depth);
                out.add(cur);
                cur = null;
            } else {
                cur.args.add(w);
            }
        }
        return out;
    }

    /**
     * Returns null at end of text, returns ";", "{" or "}" as single tokens, and otherwise returns
     * a bare word or the content of a quoted string. line counts the newlines passed before the
     * token, so text on the first line gets 0.
     */
    private static String next(String t, int[] pos, int[] line) {
        int i = pos[0];
        while (i < t.length()) {
            char c = t.charAt(i);
            if (c == '\n') { line[0]++; i++; }
            else if (Character.isWhitespace(c)) i++;
            else if (c == '#') while (i < t.length() && t.charAt(i) != '\n') i++;
            else break;
        }
        if (i >= t.length()) { pos[0] = i; return null; }
        char c = t.charAt(i);
        if (c == ';' || c == '{' || c == '}') { pos[0] = i + 1; return String.valueOf(c); }
        StringBuilder sb = new StringBuilder();
        if (c == '"' || c == '\'') {
            i++;
            while (i < t.length() && t.charAt(i) != c) {
                if (t.charAt(i) == '\\' && i + 1 < t.length()) i++; // nginx 字串裡 \" \\ 之類當字面字元
                if (t.charAt(i) == '\n') line[0]++;
                sb.append(t.charAt(i++));
            }
            // The cursor moves past the closing quote. An unclosed quote takes the rest of the
            // text.
            pos[0] = i + 1;
            return sb.toString();
        }
        while (i < t.length()) {
            c = t.charAt(i);
            if (Character.isWhitespace(c) || c == ';' || c == '{' || c == '}') break;
            sb.append(c);
            i++;
        }
        pos[0] = i;
        return sb.toString();
    }

    /**
     * Wildcards are honoured only in the last path part; a directory part is never expanded. A
     * plain path that is not an existing file yields an empty list without an error.
     */
    private List<File> expand(String pattern) {
        File f = resolve(pattern);
        String name = f.getName();
        List<File> out = new ArrayList<File>();
        if (!name.contains("*") && !name.contains("?")) {
            if (f.isFile()) out.add(f);
            return out;
        }
        File[] sibs = f.getParentFile() == null ? null : f.getParentFile().listFiles();
        if (sibs == null) return out;
        // Files are sorted so that included files are parsed in a fixed order, and the name is
        // then matched against a regex built by ApacheParser.glob.
        Arrays.sort(sibs);
        Pattern re = Pattern.compile(ApacheParser.glob(name));
        for (File s : sibs) if (s.isFile() && re.matcher(s.getName()).matches()) out.add(s);
        return out;
    }
}
