/*
 * Collects X.509 certificates from one file, a zip (including nested zips) or a directory tree
 * into a map keyed by the SHA-256 of each encoded certificate, with a parallel map recording where
 * each came from. load builds the instance and throws if nothing was parsed. match then goes
 * through the given entries: it picks the best non-CA certificate whose public key fits each
 * entry, builds its intermediate chain by signature from the loaded CA certificates, and writes
 * the result, flags and a note back onto the entry. certs and origin share keys, so add writes
 * both together.
 */
package tw.com.welnotix.certupdater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Loads a cert file, a zip, or a directory of certs. Also matches new
 *  certs to the configured entries and builds the chain. */
final class CertSource {

    /**
     * Size cap for a single certificate file or zip entry, 2 MiB; larger ones are skipped, while
     * zip files use a separate 20 MiB cap.
     */
    private static final long MAX_FILE = 2L * 1024 * 1024;
    /**
     * Matched case-insensitively as name suffixes by isCertName.
     */
    private static final String[] CERT_EXT = {".cer", ".crt", ".pem", ".der", ".p7b", ".p7c", ".cert"};

    /**
     * Insertion order is kept, so iteration follows scan order; buildChain takes the first
     * matching issuer in this order.
     */
    final Map<String, X509Certificate> certs = new LinkedHashMap<>();
    /**
     * Values are a path relative to the selected directory, or a zip name with "!" before each
     * entry, e.g. "a.zip!inner.zip!x.crt".
     */
    final Map<String, String> origin = new LinkedHashMap<>();   // key -> where we got it

    /* load */

    static CertSource load(File selected, Log log) throws Exception {
        CertSource src = new CertSource();
        if (selected.isDirectory()) {
            src.scanDir(selected, selected, 0);
        } else if (selected.isFile()) {
            if (selected.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                src.scanZip(selected);
            } else {
                // A directly selected non-zip file is parsed whatever its extension or size; only
                // directory and zip scans filter by name and size.
                src.add(Files.readAllBytes(selected.toPath()), selected.getName());
            }
        } else {
            throw new IllegalArgumentException("找不到 " + selected);
        }

        int serverCount = 0;
        // Non-CA certificates are counted as server certificates; the rest are reported as CA
        // certificates.
        for (X509Certificate c : src.certs.values()) if (!CertUtil.isCA(c)) serverCount++;
        log.info("從 " + selected.getName() + " 讀到 " + src.certs.size() + " 張憑證"
                + "(伺服器憑證 " + serverCount + " 張，CA 憑證 " + (src.certs.size() - serverCount) + " 張)");
        // The emptiness check comes after the log line, so a zero count is still reported before
        // the exception.
        if (src.certs.isEmpty()) {
            throw new IllegalArgumentException("選擇的檔案或資料夾裡沒有任何憑證，"
                    + "請確認選對了從 TWCA 下載的 zip 檔。");
        }
        return src;
    }

    /**
     * depth starts at 0 and subdirectories are entered only while depth < 6, so at most seven
     * directory levels are read. listFiles gives null on an I/O error, which is treated as an
     * empty directory.
     */
    private void scanDir(File root, File dir, int depth) throws Exception {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            String rel = root.toPath().relativize(f.toPath()).toString();
            if (f.isDirectory()) {
                if (depth < 6) scanDir(root, f, depth + 1);
            } else if (f.length() <= 20 * 1024 * 1024
                    && f.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                // Zips found here are recorded under their bare file name, not the relative path,
                // because scanZip uses getName.
                scanZip(f);
            } else if (f.length() <= MAX_FILE && isCertName(f.getName())) {
                add(Files.readAllBytes(f.toPath()), rel);
            }
        }
    }

    /** Reads a zip file; entry names are decoded as UTF-8 first, and as
     *  MS950 if UTF-8 decoding fails. */
    private void scanZip(File zip) throws Exception {
        scanZipBytes(Files.readAllBytes(zip.toPath()), zip.getName(), 0);
    }

    /**
     * ZipInputStream throws IllegalArgumentException for an entry name it cannot decode in the
     * given charset; the whole archive is then rescanned as MS950. Certificates added before the
     * failure stay, and add's hash check keeps the rescan from duplicating them.
     */
    private void scanZipBytes(byte[] bytes, String prefix, int depth) throws Exception {
        try {
            scanZipBytes(bytes, prefix, depth, Charset.forName("UTF-8"));
        } catch (IllegalArgumentException bad) {
            scanZipBytes(bytes, prefix, depth, Charset.forName("MS950"));
        }
    }

    private void scanZipBytes(byte[] bytes, String prefix, int depth, Charset cs) throws Exception {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes), cs);
        try {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    // The nested zip is read before the depth test, so the entry is consumed
                    // either way. depth < 3 allows three levels of nesting below the outer
                    // archive; deeper or oversized zips are skipped silently.
                    byte[] inner = readLimited(in, 20 * 1024 * 1024);
                    if (inner != null && depth < 3) scanZipBytes(inner, prefix + "!" + name, depth + 1);
                    continue;
                }
                if (!isCertName(name)) continue;
                byte[] data = readLimited(in, MAX_FILE);
                if (data != null) add(data, prefix + "!" + name);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Reads the current zip entry until its end and returns null as soon as more than max bytes
     * are buffered. With max of 2 MiB, an entry of exactly 2 MiB is returned, and one byte more
     * gives null.
     */
    private static byte[] readLimited(InputStream in, long max) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
            if (bo.size() > max) return null;
        }
        return bo.toByteArray();
    }

    private static boolean isCertName(String name) {
        String low = name.toLowerCase(Locale.ROOT);
        for (String ext : CERT_EXT) if (low.endsWith(ext)) return true;
        return false;
    }

    /**
     * One blob may yield several certificates; a certificate already seen keeps its first origin.
     */
    private void add(byte[] blob, String origin) throws Exception {
        for (X509Certificate c : CertUtil.parseCerts(blob)) {
            String key = CertUtil.sha256(c.getEncoded());
            if (!certs.containsKey(key)) {
                certs.put(key, c);
                this.origin.put(key, origin);
            }
        }
    }

    String originOf(X509Certificate c) {
        // Gives "?" if encoding or hashing fails, and null for a certificate that was never
        // loaded.
        try { return origin.get(CertUtil.sha256(c.getEncoded())); } catch (Exception e) { return "?"; }
    }

    /* match */

    /**
     * Finds the matching new server cert for every entry by public key
     * (not by filename) and builds its intermediate chain from the loaded
     * CA certs by signature.
     */
    void match(List<ServerConfig.SslEntry> entries, Log log) {
        // Result fields are reset first so a repeated match leaves no stale values from an earlier
        // run.
        for (ServerConfig.SslEntry ent : entries) {
            ent.newEE = null;
            ent.newIntermediates = null;
            ent.upToDate = false;
            ent.rootFound = false;
            ent.matchNote = "";

            if (ent.error != null) { ent.matchNote = "無法處理"; continue; }

            List<X509Certificate> matches = new ArrayList<>();
            for (X509Certificate c : certs.values()) {
                if (CertUtil.isCA(c)) continue;
                // With a private key the candidate's public key is checked against it; otherwise
                // it is compared with the currently deployed server certificate's key.
                boolean k = ent.privateKey != null
                        ? CertUtil.keyMatches(ent.privateKey, c.getPublicKey())
                        : CertUtil.samePublicKey(c, ent.currentEE());
                if (k) matches.add(c);
            }

            if (matches.isEmpty()) {
                ent.matchNote = "找不到相符的新憑證";
                log.info(ent.label + "：選擇的檔案裡沒有與這組私鑰相符的伺服器憑證，略過。");
                continue;
            }

            X509Certificate chosen = pick(matches, System.currentTimeMillis());
            if (matches.size() > 1) logCandidates(ent.label, matches, chosen, System.currentTimeMillis(), log);

            List<X509Certificate> intermediates = buildChain(chosen, ent);

            // newIntermediates is set here and kept even when the expiry check below clears newEE.
            ent.newEE = chosen;
            ent.newIntermediates = intermediates;

            List<String> notes = new ArrayList<>();
            long now = System.currentTimeMillis();
            // Only an expired choice is rejected; a not-yet-valid one is accepted with a warning.
            // Since pick prefers valid and future certificates, this happens only when every match
            // has expired.
            if (chosen.getNotAfter().getTime() < now) {
                ent.newEE = null;
                ent.matchNote = "新憑證已過期";
                log.error(ent.label + "：相符的憑證 " + CertUtil.describe(chosen)
                        + " 已經過期，不予更新。");
                continue;
            }
            if (chosen.getNotBefore().getTime() > now) {
                notes.add("新憑證尚未生效(生效日 " + CertUtil.fmtDate(chosen.getNotBefore()) + ")");
            }
            for (X509Certificate ic : intermediates) {
                if (ic.getNotAfter().getTime() < now) {
                    notes.add("中繼憑證 " + CertUtil.cn(ic) + " 已過期");
                }
            }
            if (!ent.rootFound) {
                notes.add("檔案裡沒有根憑證，無法確認鏈是否完整");
            }

            // When nothing changed, the collected warnings are not logged.
            if (isSameAsCurrent(ent)) {
                ent.upToDate = true;
                ent.matchNote = "已是最新";
                log.info(ent.label + "：伺服器上的憑證與憑證鏈已經是最新的，不需要更新。");
                continue;
            }

            ent.matchNote = "公鑰相符(伺服器憑證 + " + intermediates.size() + " 張中繼憑證)";
            StringBuilder sb = new StringBuilder();
            sb.append(ent.label).append("：配對成功 ← ").append(originOf(chosen)).append("\n");
            sb.append("    新憑證：").append(CertUtil.describe(chosen)).append("\n");
            sb.append("    網域：").append(join(CertUtil.dnsNames(chosen))).append("\n");
            for (int i = 0; i < intermediates.size(); i++) {
                sb.append("    中繼憑證 ").append(i + 1).append("：")
                        .append(CertUtil.cn(intermediates.get(i)))
                        .append("(簽發者 ").append(CertUtil.issuerCn(intermediates.get(i))).append(")\n");
            }
            log.info(sb.toString().trim());
            for (String n : notes) log.warn(ent.label + "：" + n);
        }
    }

    /**
     * Pick the best candidate from a set of matches (same private key):
     *   1. among the ones valid right now (notBefore <= now <= notAfter),
     *      the latest expiry; ties go to the later notBefore;
     *   2. otherwise, among the not-yet-valid ones, the latest expiry;
     *   3. otherwise (all expired), the one with the latest expiry.
     */
    static X509Certificate pick(List<X509Certificate> candidates, long now) {
        // Example with now at day 100: A valid days 50–200, B days 90–200, C days 150–400. A and B
        // are both valid and tie on expiry, so B wins by later notBefore. C is never chosen
        // despite its later expiry, because a currently valid certificate exists.
        X509Certificate bestValid = null;
        X509Certificate bestFuture = null;
        X509Certificate bestAny = null;
        for (X509Certificate c : candidates) {
            bestAny = later(bestAny, c);
            long nb = c.getNotBefore().getTime();
            long na = c.getNotAfter().getTime();
            if (na < now) continue;             // expired
            if (nb <= now) {                    // currently valid
                bestValid = later(bestValid, c);
            } else {                            // not yet valid
                bestFuture = later(bestFuture, c);
            }
        }
        if (bestValid != null) return bestValid;
        if (bestFuture != null) return bestFuture;
        return bestAny;
    }

    /** Later expiry; breaks ties by later notBefore. */
    private static X509Certificate later(X509Certificate a, X509Certificate b) {
        if (a == null) return b;
        // If both dates are equal, a, the earlier candidate, is kept.
        int c = b.getNotAfter().compareTo(a.getNotAfter());
        if (c == 0) c = b.getNotBefore().compareTo(a.getNotBefore());
        return c > 0 ? b : a;
    }

    private void logCandidates(String label, List<X509Certificate> candidates,
                               X509Certificate chosen, long now, Log log) {
        // A copy is sorted so the caller's list keeps its order; the newest expiry is listed
        // first.
        List<X509Certificate> sorted = new ArrayList<>(candidates);
        Collections.sort(sorted, new Comparator<X509Certificate>() {
            public int compare(X509Certificate a, X509Certificate b) {
                return b.getNotAfter().compareTo(a.getNotAfter());
            }
        });
        StringBuilder sb = new StringBuilder(label + "：找到 " + candidates.size()
                + " 張與私鑰相符的憑證，挑選「已生效且到期日最晚」的一張：");
        for (X509Certificate c : sorted) {
            String status;
            // Identity comparison works because chosen is one of the objects in candidates.
            if (c == chosen) {
                status = "← 採用";
            } else if (c.getNotAfter().getTime() < now) {
                status = "(已過期)";
            } else if (c.getNotBefore().getTime() > now) {
                status = "(尚未生效，生效日 " + CertUtil.fmtDate(c.getNotBefore()) + ")";
            } else {
                status = "(到期日較早)";
            }
            // Only the first ten characters of each formatted date are shown.
            sb.append("\n    ").append(CertUtil.fmtDate(c.getNotBefore()).substring(0, 10))
                    .append(" ~ ").append(CertUtil.fmtDate(c.getNotAfter()).substring(0, 10))
                    .append("　序號 ").append(CertUtil.serialHex(c))
                    .append("　").append(originOf(c))
                    .append("　").append(status);
        }
        log.info(sb.toString());
    }

    /**
     * Walks up from the server cert by signature through the loaded CA
     * certs, up to 10 steps. Self-signed roots are not added to the chain;
     * finding one only sets rootFound.
     */
    private List<X509Certificate> buildChain(X509Certificate start, ServerConfig.SslEntry ent) {
        List<X509Certificate> chain = new ArrayList<>();
        X509Certificate cur = start;
        // Caps the chain at ten intermediates, which also bounds the walk.
        for (int i = 0; i < 10; i++) {
            X509Certificate next = null;
            X509Certificate selfSigned = null;
            // If several non-self-signed CAs verify the current certificate, the first in map
            // order is used and the rest are ignored.
            for (X509Certificate c : certs.values()) {
                if (c == cur) continue;
                if (!CertUtil.isCA(c)) continue;
                if (!CertUtil.signedBy(cur, c)) continue;
                // A self-signed issuer is remembered, and scanning continues in search of a
                // non-root issuer.
                if (CertUtil.isSelfSigned(c)) { selfSigned = c; continue; }
                if (next == null) next = c;
            }
            // The walk stops when no issuer remains or one repeats. rootFound is set only here, so
            // if all ten steps are used it keeps the false value set by match.
            if (next == null || chain.contains(next)) {
                ent.rootFound = (selfSigned != null);
                break;
            }
            chain.add(next);
            cur = next;
        }
        return chain;
    }

    /** Is the matched set the same as what's currently deployed? */
    private static boolean isSameAsCurrent(ServerConfig.SslEntry ent) {
        // Self-signed certificates in the deployed chain are ignored; the rest must equal the new
        // server certificate followed by its intermediates, position by position.
        List<X509Certificate> cur = new ArrayList<>();
        for (X509Certificate c : ent.currentChain) {
            if (!CertUtil.isSelfSigned(c)) cur.add(c);
        }
        List<X509Certificate> want = new ArrayList<>();
        want.add(ent.newEE);
        want.addAll(ent.newIntermediates);
        if (cur.size() != want.size()) return false;
        for (int i = 0; i < cur.size(); i++) if (!CertUtil.sameCert(cur.get(i), want.get(i))) return false;
        // For a PEM entry with no chain file and without the full chain in the certificate file,
        // any intermediates mean the result counts as not current.
        if (ent.kind == ServerConfig.SslEntry.Kind.PEM && ent.chainFile == null && !ent.fullchainInCert
                && !ent.newIntermediates.isEmpty()) return false;
        return true;
    }

    /**
     * Shows at most eight items, then the total: for ten names, the first eight are joined and the
     * loop at i = 8 appends the count suffix and stops. An empty list gives "(無)".
     */
    private static String join(List<String> items) {
        if (items.isEmpty()) return "(無)";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append("、");
            if (i >= 8) { sb.append("…共 ").append(items.size()).append(" 個"); break; }
            sb.append(items.get(i));
        }
        return sb.toString();
    }
}
