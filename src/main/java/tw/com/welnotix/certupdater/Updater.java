package tw.com.welnotix.certupdater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import tw.com.welnotix.certupdater.ServerConfig.SslEntry;
import tw.com.welnotix.certupdater.ServerConfig.SslEntry.Kind;
import tw.com.welnotix.certupdater.ServerConfig.Type;

/**
 * Writes the selected, ready entries back to disk.
 *
 *  - Every file that may be touched is backed up first (same permissions
 *    as the original), together with a backup.properties manifest that
 *    makes the backup restorable.
 *  - If anything fails, everything written so far is restored from the
 *    backup.
 *  - Private key content is never written to the log.
 *  - After writing, the configuration is re-read and the new chain and
 *    private key are verified.
 */
final class Updater {
    static final String BACKUP_DIR = "twca-cert-backup";

    private final ServerConfig tc;
    private final Log log;
    /** absOriginal -> backup file name inside backupDir (null = file did not exist) */
    private final Map<File, String> backedUp = new LinkedHashMap<>();
    /** absKeyFile -> private key blocks snapshot (must never change) */
    private final Map<File, String> keySnapshot = new LinkedHashMap<>();
    private File backupDir;

    Updater(ServerConfig tc, Log log) {
        this.tc = tc;
        this.log = log;
    }

    /** @return the backup directory used */
    File apply(List<SslEntry> selected) throws Exception {
        List<SslEntry> ready = new ArrayList<>();
        for (SslEntry e : selected) {
            if (e.selected && e.ready()) ready.add(e);
        }
        if (ready.isEmpty()) {
            throw new IllegalStateException("沒有需要更新的項目。");
        }
        String ts = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        backupDir = new File(tc.backupParent(), BACKUP_DIR + File.separator + ts);
        // mkdirs() also returns false when the directory already exists, so a second apply within
        // the same second stops here.
        if (!backupDir.mkdirs()) {
            throw new IllegalStateException("無法建立備份目錄 " + backupDir
                    + "，請確認是否有寫入權限(以系統管理員身分執行)。");
        }
        log.info("備份目錄：" + backupDir);
        try {
            // 1) back up everything we might touch (before touching anything)
            backup(tc.serverXml);
            backupKeysAndConfigs(ready);
            // The snapshot covers every PEM entry, not only the ready ones, because any key file
            // could share a path with a file being rewritten. verify() compares against it after
            // all writes.
            keySnapshot.clear();
            for (SslEntry s : tc.entries) {
                if (s.kind == Kind.PEM && s.keyFile != null) {
                    keySnapshot.put(s.keyFile.getAbsoluteFile(), CertUtil.privateKeyBlocks(s.keyFile));
                }
            }

            // 2) write the new certificates; collect server.xml and .conf edits
            String newServerXml = null;            // rewritten server.xml content
            Charset xmlCs = StandardCharsets.UTF_8;
            byte[] origXmlBytes = Files.readAllBytes(tc.serverXml.toPath());
            // Per-file .conf line insertions we collected:
            // confFile -> list of {lineIndex, newLineText}
            Map<File, List<String[]>> confInserts = new LinkedHashMap<>();
            for (SslEntry s : ready) {
                List<X509Certificate> inter = s.newIntermediates;
                if (s.kind == Kind.PEM) {
                    List<X509Certificate> eeOnly = new ArrayList<>();
                    eeOnly.add(s.newEE);
                    boolean sameFile = s.chainFile != null && s.chainFile.getAbsoluteFile()
                            .equals(s.certFile.getAbsoluteFile());
                    if (sameFile || (s.chainFile == null && s.fullchainInCert)) {
                        // single file (chain config or EE + chain mixed): bundle everything
                        List<X509Certificate> all = new ArrayList<>(eeOnly);
                        all.addAll(inter);
                        writePem(s.certFile, all, s.certFile);
                    } else {
                        // EE only in file, intermediates in the chain file
                        writePem(s.certFile, eeOnly, s.certFile);
                        if (!inter.isEmpty()) {
                            if (s.chainFile == null) {
                                if (tc.type == Type.APACHE) {
                                    // Apache: write a sibling -chain file and add an
                                    // SSLCertificateChainFile line to the .conf file
                                    File chain = new File(s.certFile.getParentFile(),
                                            new File(chainRawName(s.certFile.getName())).getName());
                                    // Backslashes become forward slashes in the value written to
                                    // the .conf file.
                                    String chainVal = chain.getAbsolutePath().replace('\\', '/');
                                    List<String[]> list = confInserts.get(s.confFile);
                                    if (list == null) { list = new ArrayList<>(); confInserts.put(s.confFile, list); }
                                    list.add(new String[]{ String.valueOf(s.confLine),
                                            "SSLCertificateChainFile \"" + chainVal + "\"" });
                                    // Setting chainFile on the entry makes the writePem below and
                                    // the log line target the new file.
                                    s.chainFile = chain;
                                    log.info(s.label + "：" + s.confFile.getName()
                                            + " 補上 SSLCertificateChainFile \"" + chainVal + "\"");
                                } else {
                                    // other servers: add a chain attribute next to the
                                    // certificate attribute in server.xml
                                    String chainRaw = chainRawName(s.certAttrRaw);
                                    File chain = new File(s.certFile.getParentFile(),
                                            new File(chainRaw).getName());
                                    // server.xml is decoded once. The edits for all entries
                                    // accumulate on the same string and are written once after the
                                    // loop.
                                    if (newServerXml == null) {
                                        xmlCs = detectCharset(origXmlBytes);
                                        newServerXml = new String(origXmlBytes, xmlCs);
                                    }
                                    newServerXml = addChainAttribute(newServerXml, s, chainRaw);
                                    s.chainFile = chain;
                                    log.info(s.label + "：server.xml 補上 "
                                            + (s.legacy ? "SSLCertificateChainFile" : "certificateChainFile")
                                            + "=\"" + chainRaw + "\"");
                                }
                            }
                            // A chain file created here takes the certificate file's permissions.
                            // writeFile backs it up first, and a file that did not exist is
                            // recorded with a null backup, so a restore deletes it.
                            writePem(s.chainFile, inter, s.certFile);
                        }
                    }
                    log.info(s.label + "：已寫入 " + s.certFile.getName()
                            + (s.chainFile != null && !inter.isEmpty() ? "、" + s.chainFile.getName() : ""));
                } else {
                    writeKeystore(s, inter);
                    log.info(s.label + "：已更新 keystore " + s.keystoreFile.getName()
                            + "(alias=" + s.keyAlias + ")");
                }
            }
            // apply collected .conf insertions (bottom-up per file)
            for (Map.Entry<File, List<String[]>> e : confInserts.entrySet()) {
                // Each .conf file is rewritten once, with all of its insertions. s.confLine is
                // used as a 0-based index into the file's lines as read here.
                byte[] conf = Files.readAllBytes(e.getKey().toPath());
                writeFile(e.getKey(), insertLines(conf, e.getValue()));
            }
            if (newServerXml != null) {
                byte[] out = newServerXml.getBytes(xmlCs);
                // keep the original's UTF-8 BOM if the new bytes lack one
                boolean wantBom = origXmlBytes.length >= 3
                        && (origXmlBytes[0] & 0xff) == 0xef && (origXmlBytes[1] & 0xff) == 0xbb;
                if (wantBom && (out.length < 3 || (out[0] & 0xff) != 0xef)) {
                    byte[] withBom = new byte[out.length + 3];
                    System.arraycopy(origXmlBytes, 0, withBom, 0, 3);
                    System.arraycopy(out, 0, withBom, 3, out.length);
                    out = withBom;
                }
                // A parse failure throws into the catch below, so server.xml is restored instead
                // of being left broken.
                checkWellFormed(out); // abort before writing a broken file
                writeFile(tc.serverXml, out);
            }

            // 3) re-read and verify what was written
            verify(ready);

            // 4) commit: write the restore manifest into the backup dir
            writeManifest();
            log.info("檔案更新完成。若要還原，可按「還原上次備份」，或手動從 "+backupDir+" 複製回去。");
            return backupDir;
        } catch (Exception e) {
            log.error("更新失敗："+explain(e)+"。正在還原…");
            try {
                // restore() reads the manifest from disk, so it must be written before restoring,
                // even on failure.
                writeManifest(); // record whatever was backed up so far
                restore(backupDir, log);
            } catch (Exception re) {
                log.error("自動還原也失敗了："+re.getMessage()+"。請手動從 "+backupDir+" 複製回去。");
            }
            // The original exception is rethrown even when the restore also failed.
            throw e;
        }
    }

    static byte[] insertLines(byte[] conf, List<String[]> inserts) throws Exception {
        // decode as Latin-1 so any non-ASCII bytes round-trip unchanged;
        // keep the file's own line terminator
        String text = new String(conf, StandardCharsets.ISO_8859_1);
        String sep = text.contains("\r\n") ? "\r\n" : "\n";
        // The -1 limit keeps trailing empty strings, so "a\nb\n" splits into ["a","b",""] and
        // joins back with its final newline. If any "\r\n" exists, every line is rejoined with
        // "\r\n", including lines that had a lone "\n".
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\r?\n", -1)));
        // sort bottom-up so indices stay valid while inserting
        List<String[]> sorted = new ArrayList<>(inserts);
        Collections.sort(sorted, new Comparator<String[]>() {
            @Override public int compare(String[] a, String[] b) {
                // Sorts by line index, highest first, so inserting below a higher line never
                // shifts a lower index that is still pending. For equal indices the sort is stable
                // and each one goes directly under the reference line, so they end up in reverse
                // list order.
                return Integer.parseInt(b[0]) - Integer.parseInt(a[0]);
            }
        });
        for (String[] ins : sorted) {
            int idx = Integer.parseInt(ins[0]);
            if (idx < 0 || idx >= lines.size()) {
                throw new IllegalStateException("設定檔行號不符，無法補上 " + ins[1]);
            }
            // match the surrounding directive's indentation
            String ref = lines.get(idx);
            // The indent is the reference line's leading whitespace. "    SSLCertificateFile x"
            // gives four spaces.
            String indent = ref.substring(0, ref.length() - ref.replaceAll("^\\s+", "").length());
            String newLine = indent + ins[1];
            // The inserted text is turned into UTF-8 bytes and carried as Latin-1 chars, so the
            // Latin-1 encode at the end writes it as UTF-8 while existing lines keep their
            // original bytes. For example, "é" becomes two chars here and then two bytes on disk.
            lines.add(idx + 1, new String(newLine.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) sb.append(sep);
            sb.append(lines.get(i));
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private void backupKeysAndConfigs(List<SslEntry> sel) throws Exception {
        Set<File> files = new LinkedHashSet<>();
        // Tomcat: catalina.properties is backed up as well, though it is not modified
        if (tc.type == Type.TOMCAT) {
            files.add(new File(tc.serverXml.getParentFile(), "catalina.properties"));
        }
        for (SslEntry s : sel) {
            if (s.kind == Kind.PEM) {
                files.add(s.keyFile);
                files.add(s.chainFile); // existing chain file may be missing -> skipped below
            } else {
                files.add(s.keystoreFile);
            }
            files.add(s.confFile);
        }
        List<String> key = new ArrayList<>(), ks = new ArrayList<>(),
                chain = new ArrayList<>(), conf = new ArrayList<>();
        for (File f : files) {
            // Missing files, including an absent catalina.properties or chain file, are skipped
            // and never enter the manifest.
            if (f == null || !f.isFile()) continue;
            if (backedUp.containsKey(f.getAbsoluteFile())) continue;
            backup(f);
            List<String> bucket = conf;
            for (SslEntry s : sel) {
                if (same(f, s.keyFile)) bucket = key;
                else if (same(f, s.keystoreFile)) bucket = ks;
                else if (same(f, s.chainFile) && bucket == conf) bucket = chain;
            }
            bucket.add(f.getName());
        }
        // Only file names are logged, never key content.
        if (!key.isEmpty()) log.info("已備份私鑰檔(保留原檔權限，私鑰不會被修改)："+join(key));
        if (!ks.isEmpty()) log.info("已備份 keystore(含私鑰，保留原檔權限)："+join(ks));
        if (!chain.isEmpty()) log.info("已備份現有的憑證鏈檔："+join(chain));
        if (!conf.isEmpty()) log.info("已備份設定檔："+join(conf));
    }

    private static boolean same(File a, File b) {
        return a != null && b != null && a.getAbsoluteFile().equals(b.getAbsoluteFile());
    }

    private static String join(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (sb.length() > 0) sb.append("、");
            sb.append(n);
        }
        return sb.toString();
    }

    /** Human-readable reason for a failed write or backup. */
    static String explain(Exception e) {
        if (e instanceof AccessDeniedException) {
            return "沒有權限寫入 " + e.getMessage() + "(請以系統管理員身分執行，並確認檔案不是唯讀)";
        }
        if (e instanceof FileSystemException) {
            FileSystemException fse = (FileSystemException) e;
            return "無法寫入 " + fse.getFile()
                    + "(檔案可能被其他程式鎖定：" + fse.getReason() + ")";
        }
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /**
     * The name of a sibling chain file for a given certificate reference:
     * "-chain" inserted before the extension, defaulting to ".crt" when there
     * is no extension. The directory prefix is kept verbatim, including its
     * separator style.
     */
    static String chainRawName(String raw) {
        // last separator, forward or back slash
        int slash = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\'));
        // slash is -1 when there is no separator, giving an empty prefix. Examples:
        // "conf/ssl/a.pem" becomes "conf/ssl/a-chain.pem", "cert" becomes "cert-chain.crt", and
        // ".pem" (dot at 0) becomes ".pem-chain.crt".
        String prefix = raw.substring(0, slash + 1);
        String name = raw.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext  = dot > 0 ? name.substring(dot) : ".crt";
        return prefix + base + "-chain" + ext;
    }

    /**
     * Adds the chain attribute right after every active certificate
     * attribute whose value equals the entry's raw path. The text is edited
     * directly, so the rest of server.xml stays unchanged. Tags that already
     * carry a chain attribute are skipped.
     */
    static String addChainAttribute(String xml, SslEntry s, String chainRaw) {
        // certificate attributes inside XML comments are ignored
        List<int[]> comments = new ArrayList<>();
        Matcher cm = COMMENT.matcher(xml);
        while (cm.find()) comments.add(new int[]{cm.start(), cm.end()});
        String certAttr  = s.legacy ? "SSLCertificateFile" : "certificateFile";
        String chainAttr = s.legacy ? "SSLCertificateChainFile" : "certificateChainFile";
        // The match is case-insensitive, needs whitespace before the name, and requires the same
        // quote on both sides (group 2). Group 3 is the raw value, unescaped before comparing.
        Matcher m = Pattern.compile("(?i)(\\s" + certAttr + "\\s*=\\s*)([\"'])(.*?)\\2")
                .matcher(xml);
        StringBuilder sb = new StringBuilder();
        int last = 0, n = 0;
        while (m.find()) {
            if (inComment(comments, m.start())) continue;
            String val = unescapeXml(m.group(3));
            if (!val.equals(s.certAttrRaw)) continue;
            n++;
            // don't blindly add a duplicate attribute if the SAME opening tag
            // already has one (e.g. admin added it manually themselves)
            int tagStart = xml.lastIndexOf('<', m.start());
            int tagEnd   = xml.indexOf('>', m.end());
            String tag   = xml.substring(tagStart, tagEnd < 0 ? xml.length() : tagEnd);
            if (tag.toLowerCase().contains(chainAttr.toLowerCase())) continue;
            // The copy stops just past the closing quote, so the new attribute lands directly
            // after the certificate attribute.
            sb.append(xml, last, m.end());
            sb.append(' ').append(chainAttr).append("=\"").append(escapeXml(chainRaw)).append('"');
            last = m.end();
        }
        // Zero matches means the reference was not found, and throwing here triggers the restore.
        // A tag that already carries the chain attribute counts, such as one patched for an
        // earlier entry with the same path.
        if (n == 0) {
            throw new IllegalStateException("在 server.xml 裡找不到 " + certAttr + "=\"" + s.certAttrRaw
                    + "\"，無法補上 chain 設定");
        }
        sb.append(xml.substring(last));
        return sb.toString();
    }

    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

    private static boolean inComment(List<int[]> comments, int pos) {
        for (int[] c : comments) if (pos >= c[0] && pos < c[1]) return true;
        return false;
    }

    private static String unescapeXml(String v) {
        // "&amp;" is decoded last, so "&amp;lt;" yields "&lt;" rather than "<".
        return v.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    private static String escapeXml(String v) {
        // "&" is escaped first so the entities added afterwards are not escaped again. Apostrophes
        // stay, because the value is always written inside double quotes.
        return v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /** Read charset from the XML declaration (default UTF-8). */
    private static Charset detectCharset(byte[] xml) {
        // Only the first 200 bytes are searched. An unknown or unsupported encoding name falls
        // back to UTF-8.
        String head = new String(xml, 0, Math.min(200, xml.length), StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("encoding\\s*=\\s*[\"']([A-Za-z0-9_\\-]+)[\"']").matcher(head);
        if (m.find()) {
            try {
                return Charset.forName(m.group(1));
            } catch (Exception ignore) {
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** Throws if the bytes are not well-formed XML. External DTDs and
     *  entities are never loaded. */
    private static void checkWellFormed(byte[] xml) throws Exception {
        DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
        // With external DTDs and entities off, the parse reads only the given bytes.
        df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        df.setFeature("http://xml.org/sax/features/external-general-entities", false);
        df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        df.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private void writeKeystore(SslEntry s, List<X509Certificate> inter) throws Exception {
        // This is a system property, so it stays set for the whole JVM from the first keystore
        // write on.
        System.setProperty("keystore.pkcs12.legacy", "true");
        KeyStore ks = KeyStore.getInstance(s.loadedKeystoreType);
        InputStream in = new FileInputStream(s.keystoreFile);
        try {
            ks.load(in, s.keystorePass.toCharArray());
        } finally {
            in.close();
        }
        // The key is read and stored again under the same alias and password, so only the
        // certificate chain changes.
        Key key = ks.getKey(s.keyAlias, s.keyPass.toCharArray());
        // The chain order is EE first, then the intermediates, which is the order verify()
        // expects.
        Certificate[] newChain = new Certificate[1 + inter.size()];
        newChain[0] = s.newEE;
        for (int i = 0; i < inter.size(); i++) newChain[i + 1] = inter.get(i);
        ks.setKeyEntry(s.keyAlias, key, s.keyPass.toCharArray(), newChain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The keystore is serialized to memory first so writeFile can replace the file through its
        // temp file.
        ks.store(out, s.keystorePass.toCharArray());
        writeFile(s.keystoreFile, out.toByteArray());
    }

    private void verify(List<SslEntry> sel) throws Exception {
        // private key blocks must be unchanged
        for (Map.Entry<File, String> e : keySnapshot.entrySet()) {
            if (!CertUtil.privateKeyBlocks(e.getKey()).equals(e.getValue())) {
                throw new IllegalStateException("寫入後私鑰檔 "+e.getKey().getName()+" 的私鑰內容有變動");
            }
        }
        // re-read every touched config and check the new chain end-to-end
        ServerConfig re = ServerConfig.load(tc.serverXml, new Log() {
            @Override public void info(String m) {}
            @Override public void warn(String m) {}
            @Override public void error(String m) {}
        }, tc.userPasswords);
        // Entries are matched by position below, so the counts must agree.
        if (re.entries.size() != tc.entries.size()) {
            throw new IllegalStateException("寫入後重新讀取 server.xml，SSL 設定數量不一致");
        }
        for (SslEntry s : sel) {
            SslEntry after = re.entries.get(tc.entries.indexOf(s));
            if (after == null || after.error != null) {
                throw new IllegalStateException(s.label
                        + " 寫入後重新讀取失敗"+(after != null ? "："+after.error : ""));
            }
            List<X509Certificate> expected = new ArrayList<>();
            expected.add(s.newEE);
            expected.addAll(s.newIntermediates);
            if (after.currentChain.size() != expected.size()) {
                throw new IllegalStateException(s.label + " 寫入後的憑證鏈張數不符("
                        + after.currentChain.size() + " / " + expected.size() + ")");
            }
            for (int i = 0; i < expected.size(); i++) {
                if (!CertUtil.sameCert(after.currentChain.get(i), expected.get(i))) {
                    throw new IllegalStateException(s.label + " 寫入後的憑證鏈內容不符");
                }
            }
            // A key that was readable before must still be readable, and it must match the new
            // server certificate's public key.
            if (s.privateKey != null && after.privateKey == null) {
                throw new IllegalStateException(s.label + " 寫入後讀不到私鑰");
            }
            if (after.privateKey != null
                    && !CertUtil.keyMatches(after.privateKey, after.currentEE().getPublicKey())) {
                throw new IllegalStateException(s.label + " 寫入後私鑰與憑證不相符");
            }
            log.info(s.label + "：寫入後驗證通過(伺服器憑證 + "
                    + s.newIntermediates.size() + " 張中繼憑證，私鑰相符)");
        }
    }

    private void backup(File f) throws Exception {
        File abs = f.getAbsoluteFile();
        if (backedUp.containsKey(abs)) return;
        if (!abs.isFile()) {
            // A null marks a file that did not exist. The manifest stores it as "", and restore
            // deletes it.
            backedUp.put(abs, null);
            return;
        }
        String name = abs.getName() + ".bak";
        int n = 1;
        while (new File(backupDir, name).exists()) name = (n++) + "_" + abs.getName() + ".bak";
        copyWithPerms(abs, new File(backupDir, name), abs);
        backedUp.put(abs, name);
    }

    private void writePem(File target, List<X509Certificate> certs, File permSource) throws Exception {
        // Existing private key blocks in the target are read before it is overwritten and appended
        // after the new certificates, so a file holding both certificate and key keeps the key.
        String keyBlocks = CertUtil.privateKeyBlocks(target);
        byte[] data = (CertUtil.toPem(certs) + keyBlocks).getBytes(StandardCharsets.ISO_8859_1);
        writeFile(target, data, permSource);
    }

    private void writeFile(File target, byte[] data) throws Exception {
        writeFile(target, data, target);
    }

    /**
     * Replaces {@code target} through a temp file in the same directory.
     * The temp file gets the permissions of {@code target}, or of
     * {@code permSource} when {@code target} does not exist yet, and is then
     * moved over {@code target} (atomically where possible).
     */
    private void writeFile(File target, byte[] data, File permSource) throws Exception {
        backup(target);
        File tmp = new File(target.getAbsolutePath() + ".twca-tmp");
        Files.deleteIfExists(tmp.toPath());
        // create the temp file empty and copy permissions before writing the content
        Files.createFile(tmp.toPath());
        File ref = target.isFile() ? target : permSource;
        if (ref != null && ref.isFile()) FilePerms.copy(ref.toPath(), tmp.toPath());
        OutputStream os = new FileOutputStream(tmp);
        try {
            os.write(data);
        } finally {
            os.close();
        }
        try {
            Files.move(tmp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicFailed) { // e.g. cross-device
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void copyWithPerms(File from, File to, File permSource) throws Exception {
        byte[] data = Files.readAllBytes(from.toPath());
        File tmp = new File(to.getAbsolutePath() + ".twca-tmp");
        Files.deleteIfExists(tmp.toPath());
        // empty file first, then permissions, then content
        Files.createFile(tmp.toPath());
        try {
            FilePerms.copy(permSource.toPath(), tmp.toPath());
            Files.write(tmp.toPath(), data);
            try {
                Files.move(tmp.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicFailed) {
                Files.move(tmp.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The modification time comes from the source. On restore that is the backup, which
            // carries the original's time.
            to.setLastModified(from.lastModified());
        } finally {
            // After a successful move the temp no longer exists, so this only cleans up after a
            // failure.
            Files.deleteIfExists(tmp.toPath());
        }
    }

    // --- restore --------------------------------------------------------

    private void writeManifest() throws Exception {
        Properties p = new Properties();
        int i = 0;
        for (Map.Entry<File, String> e : backedUp.entrySet()) {
            p.setProperty("file." + i + ".original", e.getKey().getPath());
            p.setProperty("file." + i + ".backup", e.getValue() == null ? "" : e.getValue());
            i++;
        }
        p.setProperty("count", String.valueOf(i));
        OutputStream out = new FileOutputStream(new File(backupDir, "backup.properties"));
        try {
            p.store(out, "TWCA cert updater backup");
        } finally {
            out.close();
        }
    }

    /** Most recent backup directory that has a manifest, or null. */
    static File latestBackup(ServerConfig tc) {
        File root = new File(tc.backupParent(), BACKUP_DIR);
        File[] dirs = root.listFiles();
        if (dirs == null) return null;
        // Directory names are yyyyMMdd-HHmmss, so name order is time order. Directories without a
        // manifest are skipped.
        Arrays.sort(dirs);
        for (int i = dirs.length - 1; i >= 0; i--) {
            if (new File(dirs[i], "backup.properties").isFile()) return dirs[i];
        }
        return null;
    }

    /**
     * Copies every file listed in the backup manifest back to its original
     * location, skipping files whose content already matches, and deletes
     * files that did not exist before the update. Used by the manual
     * "還原上次備份" flow and by the automatic restore after a failed apply.
     */
    static void restore(File backupDir, Log log) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(new File(backupDir, "backup.properties"));
        try {
            p.load(in);
        } finally {
            in.close();
        }
        int count = Integer.parseInt(p.getProperty("count", "0"));
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File orig = new File(p.getProperty("file." + i + ".original"));
            String bak = p.getProperty("file." + i + ".backup", "");
            // clean a possibly-leftover temp from an interrupted earlier write
            new File(orig.getPath() + ".twca-tmp").delete();
            try {
                if (bak.isEmpty()) {
                    if (orig.isFile()) {
                        Files.delete(orig.toPath());
                        log.info("還原：刪除本次新增的 " + orig.getName());
                    }
                } else {
                    File backupFile = new File(backupDir, bak);
                    // Files whose content already matches the backup are not rewritten.
                    boolean same = orig.isFile() && Arrays.equals(Files.readAllBytes(orig.toPath()),
                            Files.readAllBytes(backupFile.toPath()));
                    if (!same) {
                        // The backup file carries the original's permissions, so it is used as the
                        // permission source.
                        copyWithPerms(backupFile, orig, backupFile);
                        log.info("還原：" + orig.getName());
                    }
                }
            } catch (Exception e) {
                failed.add(orig.getPath());
                log.error("還原 " + orig.getName() + " 失敗：" + e);
            }
        }
        if (!failed.isEmpty()) {
            throw new IllegalStateException("有 " + failed.size()
                    + " 個檔案無法還原，請手動從 " + backupDir + " 複製回去：" + failed);
        }
        log.info("已從 " + backupDir.getName() + " 還原完成。");
    }
}
