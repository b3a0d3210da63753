/*
 * Turns certificate and private-key files into Java security objects and back into PEM text, and
 * offers the comparisons a chain builder needs. parseCerts is the single entry point for
 * certificate bytes: it scans PEM certificate blocks, then PEM PKCS#7 blocks, then falls back to
 * raw DER, and readCertFile feeds it. readPemPrivateKey turns the first PEM key block into PKCS#8
 * form, rewrapping PKCS#1 and SEC1 bodies with the small DER helpers, and pkcs8 then probes key
 * factories. The comparison and display helpers work on already-parsed objects and share no state
 * beyond the precompiled patterns.
 */
package tw.com.welnotix.certupdater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 憑證解析、私鑰讀取與比對工具。
 */
final class CertUtil {

    /** 不需要實體，全部都是工具函式。 */
    private CertUtil() {}

    /**
     * DOTALL lets the lazy group span line breaks; the optional X509 or TRUSTED label on each
     * marker is matched on its own, so mismatched labels still pair up.
     */
    private static final Pattern PEM_CERT  = Pattern.compile(
            "-----BEGIN (?:X509 |TRUSTED )?CERTIFICATE-----(.*?)-----END (?:X509 |TRUSTED )?CERTIFICATE-----",
            Pattern.DOTALL);
    private static final Pattern PEM_PKCS7 = Pattern.compile(
            "-----BEGIN PKCS7-----(.*?)-----END PKCS7-----", Pattern.DOTALL);
    /**
     * The backreference forces the END label to repeat the BEGIN label, so group 1 is the key-type
     * prefix with its trailing space and group 2 is the Base64 body, header lines included.
     */
    private static final Pattern PEM_KEY   = Pattern.compile(
            "-----BEGIN ([A-Z0-9 ]*)PRIVATE KEY-----(.*?)-----END \\1PRIVATE KEY-----"
                    , Pattern.DOTALL);

    /** 自由格式解析證書：PEM(s)、PEM 包裝的 PKCS7、DER 都吃得進來。 */
    static List<X509Certificate> parseCerts(byte[] raw) {
        List<X509Certificate> out = new ArrayList<>();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // ISO-8859-1 maps each byte to exactly one char, so binary DER survives the conversion
            // and the fallback below still sees the raw bytes.
            String text = new String(raw, StandardCharsets.ISO_8859_1);

            boolean found = false;
            Matcher m = PEM_CERT.matcher(text);
            while (m.find()) {
                found = true;
                byte[] der = base64(m.group(1));
                out.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
            }

            Matcher mp = PEM_PKCS7.matcher(text);
            while (mp.find()) {
                found = true;
                byte[] der = base64(mp.group(1));
                addAll(out, cf.generateCertificates(new ByteArrayInputStream(der)));
            }

            // Raw DER is tried only when no PEM block matched and the first byte is the SEQUENCE
            // tag 0x30; generateCertificates also accepts a PKCS#7 bundle here.
            if (!found && raw.length > 0 && (raw[0] & 0xFF) == 0x30) {
                addAll(out, cf.generateCertificates(new ByteArrayInputStream(raw)));
            }
        } catch (Exception ignore) {
        }
        // Any parse failure ends the scan silently, so the list holds whatever was decoded before
        // the error and may be empty.
        return out;
    }

    private static void addAll(List<X509Certificate> out, Collection<? extends Certificate> x) {
        // Non-X.509 entries from a PKCS#7 bundle are dropped.
        for (Certificate cc : x) if (cc instanceof X509Certificate) out.add((X509Certificate) cc);
    }

    /** 從檔案讀入並過 parseCerts。 */
    static List<X509Certificate> readCertFile(File file) throws Exception {
        return parseCerts(Files.readAllBytes(file.toPath()));
    }

    private static byte[] base64(String s) {
        // Every character outside the Base64 alphabet is stripped first, including line breaks and
        // spaces, so a wrapped PEM body decodes as one string.
        return Base64.getMimeDecoder().decode(s.replaceAll("[^A-Za-z0-9+/=]", ""));
    }

    /** 組成 PEM 文字（CRLF 行尾）。 */
    static String toPem(List<X509Certificate> certs) throws Exception {
        String n = "\r\n";
        StringBuilder sb = new StringBuilder();
        for (X509Certificate c : certs) {
            sb.append("-----BEGIN CERTIFICATE-----").append(n);
            String b = Base64.getEncoder().encodeToString(c.getEncoded());
            // Splits into 64-character lines; a 130-character encoding, for example, gives lines
            // of 64, 64 and 2.
            for (int i = 0; i < b.length(); i += 64)
                sb.append(b, i, Math.min(b.length(), i + 64)).append(n);
            sb.append("-----END CERTIFICATE-----").append(n);
        }
        return sb.toString();
    }

    // ---- 私鑰格式：支援 PKCS#8、PKCS#1 與 SEC1，加密 PKCS#8 需密碼 ----------

    /** 私鑰無法處理（無法解密或未知格式）時拋出。 */
    static final class UnsupportedKeyException extends Exception {
        private static final long serialVersionUID = 1L;
        UnsupportedKeyException(String m) { super(m); }
    }

    /** 從檔案取出所有 PEM 私鑰區塊（只擷取、不解析，保留原樣）。 */
    static String privateKeyBlocks(File f) throws Exception {
        // A null path or a non-regular file yields an empty string rather than an error.
        if (f == null || !f.isFile()) return "";
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        StringBuilder sb = new StringBuilder();
        Matcher m = PEM_KEY.matcher(text);
        while (m.find()) sb.append(m.group(0)).append("\r\n");
        return sb.toString();
    }

    /** 讀入 PEM 私鑰並轉為 PrivateKey；加密的 PKCS#8 以 password 解開。 */
    static PrivateKey readPemPrivateKey(File file, String password) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.ISO_8859_1);
        Matcher m = PEM_KEY.matcher(text);
        // Only the first private-key block in the file is used; any later blocks are ignored.
        if (!m.find()) throw new UnsupportedKeyException("找不到 PEM 私鑰區塊");
        String type = m.group(1).trim();                 // "", "RSA", "EC", "ENCRYPTED"
        String body = m.group(2);
        // These header lines mark the legacy PEM encryption, which this method cannot decrypt, so
        // the key is refused before decoding.
        if (body.contains("Proc-Type:") || body.contains("DEK-Info:"))
            throw new UnsupportedKeyException("私鑰為傳統加密格式(Proc-Type)");
        byte[] der = base64(body);

        if (type.isEmpty()) {                            // PKCS#8
            return pkcs8(der);
        }
        if (type.equals("RSA")) {                        // PKCS#1 → 包成 PKCS#8
            // The PKCS#1 body is placed, as a tagged element, inside a PKCS#8 sequence whose
            // algorithm identifier is built from OID_RSA and a fixed parameter element.
            byte[] algId = der(0x30, concat(OID_RSA, new byte[]{5, 0}));
            return pkcs8(der(0x30, concat(new byte[]{2, 1, 0}, algId, der(0x04, der))));
        }
        if (type.equals("EC")) {                         // SEC1 → 包成 PKCS#8
            // SEC1 keys carry the curve in their own optional field, but PKCS#8 needs it in the
            // algorithm identifier, so a key without it cannot be rewrapped.
            byte[] curve = ecCurveOid(der);
            if (curve == null) throw new UnsupportedKeyException("EC 私鑰未記載曲線參數");
            byte[] algId = der(0x30, concat(OID_EC, curve));
            return pkcs8(der(0x30, concat(new byte[]{2, 1, 0}, algId, der(0x04, der))));
        }
        if (type.equals("ENCRYPTED")) {                  // 加密 PKCS#8
            if (password == null || password.isEmpty())
                throw new UnsupportedKeyException("私鑰有加密，但 server.xml 未設定私鑰密碼");
            try {
                // Decryption uses the PBE algorithm named inside the structure; any failure, a
                // wrong password included, surfaces only as the exception's class name.
                EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(der);
                Cipher c = Cipher.getInstance(epki.getAlgName());
                c.init(Cipher.DECRYPT_MODE,
                        SecretKeyFactory.getInstance(epki.getAlgName())
                                .generateSecret(new PBEKeySpec(password.toCharArray())),
                        epki.getAlgParameters());
                // The decrypted key is passed back through pkcs8, so its algorithm is probed like
                // a plain key.
                return pkcs8(epki.getKeySpec(c).getEncoded());
            } catch (Exception e) {
                throw new UnsupportedKeyException("無法解開加密私鑰("
                        + e.getClass().getSimpleName() + ")");
            }
        }
        throw new UnsupportedKeyException("不支援的私鑰類型：" + type);
    }

    private static final byte[] OID_RSA = {6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1};   // 1.2.840.113549.1.1.1
    private static final byte[] OID_EC  = {6, 7, 42, -122, 72, -50, 61, 2, 1};           // 1.2.840.10045.2.1

    /** 依序嘗試 RSA→EC→DSA 將 PKCS#8 轉為私鑰物件；全部失敗則拒絕。 */
    private static PrivateKey pkcs8(byte[] der) throws Exception {
        for (String a : new String[]{"RSA", "EC", "DSA"}) {
            // The first factory that accepts the bytes wins; each failure is swallowed so the next
            // algorithm gets its turn.
            try { return KeyFactory.getInstance(a).generatePrivate(new PKCS8EncodedKeySpec(der)); }
            catch (Exception ignore) { }
        }
        throw new UnsupportedKeyException("無法辨識的 PKCS#8 私鑰演算法");
    }

    /** 從 SEC1 EC 私鑰抽出曲線 OID 位元組（tag a0 的內容）；沒標註就回 null。 */
    private static byte[] ecCurveOid(byte[] ec) {
        int[] p = {0};
        // p is a one-element array so that readLen can advance a shared cursor; null is returned
        // unless the key starts with a SEQUENCE.
        if (ec[p[0]++] != 0x30) return null;
        int seqLen = readLen(ec, p);
        int end = p[0] + seqLen;
        while (p[0] < end) {
            int tag = ec[p[0]++] & 0xFF;
            int len = readLen(ec, p);
            // Only top-level fields are walked; the first one tagged 0xA0 has its content
            // returned, which is a complete OID element, tag and length included, ready to
            // concatenate after OID_EC.
            if (tag == 0xA0) return Arrays.copyOfRange(ec, p[0], p[0] + len);
            p[0] += len;
        }
        return null;
    }

    private static int readLen(byte[] a, int[] p) {
        int b = a[p[0]++] & 0xFF;
        // Short form returns the byte itself; long form reads the low seven bits as a count of
        // following big-endian bytes, so 0x82 0x01 0x2C gives 300 and moves the cursor three
        // places.
        if (b < 0x80) return b;
        int n = b & 0x7F, v = 0;
        while (n-- > 0) v = (v << 8) | (a[p[0]++] & 0xFF);
        return v;
    }

    /** 把 content 包上 TLV 標頭（僅供組 PKCS#8/AlgorithmIdentifier 用）。 */
    private static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int l = content.length;
        // This mirrors readLen: a 300-byte content gets 0x82 0x01 0x2C after the tag, and
        // write(int) keeps only the low eight bits, so the shifts need no masking.
        if (l < 0x80) out.write(l);
        else if (l < 0x100) { out.write(0x81); out.write(l); }
        else if (l < 0x10000) { out.write(0x82); out.write(l >> 8); out.write(l); }
        else { out.write(0x83); out.write(l >> 16); out.write(l >> 8); out.write(l); }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** 私鑰與公鑰是否為同一組，以離線簽章驗證。 */
    static boolean keyMatches(PrivateKey pk, PublicKey pub) {
        // Keys of different algorithms never match, and algorithms other than the three listed
        // return false.
        if (!pk.getAlgorithm().equals(pub.getAlgorithm())) return false;
        String algo;
        if ("RSA".equals(pk.getAlgorithm())) algo = "SHA256withRSA";
        else if ("EC".equals(pk.getAlgorithm())) algo = "SHA256withECDSA";
        else if ("DSA".equals(pk.getAlgorithm())) algo = "SHA256withDSA";
        else return false;
        try {
            // Signing a fixed message with the private key and verifying it with the public key
            // proves the pair offline; any exception counts as a mismatch.
            byte[] msg = "TWCA offline key check".getBytes(StandardCharsets.US_ASCII);
            Signature s = Signature.getInstance(algo);
            s.initSign(pk); s.update(msg); byte[] sig = s.sign();
            Signature v = Signature.getInstance(algo);
            v.initVerify(pub); v.update(msg); return v.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- 證書鏈建構輔助 --------------------------------

    /** basicConstraints:僅 CA 證書 >= 0；-1 代表 葉/非 CA。 */
    static boolean isCA(X509Certificate c) {
        return c.getBasicConstraints() >= 0;
    }

    static boolean isSelfSigned(X509Certificate c) {
        // Equal names alone are not enough; the signature must also verify with the certificate's
        // own key.
        if (!c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) return false;
        try { c.verify(c.getPublicKey()); return true; } catch (Exception e) { return false; }
    }

    /** a 是否由 b 簽發（issuer==b.subject 且 a 以 b 公鑰驗章通過）。 */
    static boolean signedBy(X509Certificate a, X509Certificate b) {
        if (!a.getIssuerX500Principal().equals(b.getSubjectX500Principal())) return false;
        // Any verification failure, such as a bad signature or an incompatible key type, yields
        // false.
        try { a.verify(b.getPublicKey()); return true; } catch (Exception e) { return false; }
    }

    // ---- 記憶體內證書比對 ---------------------------------------------

    static boolean samePublicKey(X509Certificate a, X509Certificate b) {
        // Only the encoded keys are compared, so a renewed certificate holding the same key
        // matches even though its serial and dates differ.
        return Arrays.equals(a.getPublicKey().getEncoded(), b.getPublicKey().getEncoded());
    }

    static boolean sameCert(X509Certificate a, X509Certificate b) {
        // Compares the full DER encodings byte for byte.
        try { return Arrays.equals(a.getEncoded(), b.getEncoded()); }
        catch (Exception e) { return false; }
    }

    // ---- 顯示輔助 -------------------------------------------

    /** 序號十進位。 */
    static String serialDec(X509Certificate c) {
        return c.getSerialNumber().toString();
    }

    /** 序號大寫十六進位。 */
    static String serialHex(X509Certificate c) {
        // No leading zeros are kept: serial 255 gives "FF" and 4096 gives "1000".
        return c.getSerialNumber().toString(16).toUpperCase();
    }

    // ---- 主機名 / 證書顯示 --------------------------------------------

    static String cn(X509Certificate c) {
        // getName() returns the RFC 2253 form, whose backslash escapes cnOf undoes.
        return cnOf(c.getSubjectX500Principal().getName());
    }

    static String issuerCn(X509Certificate c) {
        return cnOf(c.getIssuerX500Principal().getName());
    }

    /** 依未跳脫之逗號或加號切 RDN，取第一個 CN；找不到則回傳整個 DN。 */
    private static String cnOf(String dn) {
        List<String> rdns = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < dn.length(); i++) {
            char ch = dn.charAt(i);
            // A backslash keeps the next character literally, so "CN=a\,b,O=x" splits into
            // "CN=a,b" and "O=x" and yields "a,b".
            if (ch == '\\' && i + 1 < dn.length()) { cur.append(dn.charAt(++i)); }
            else if (ch == ',' || ch == '+') { rdns.add(cur.toString()); cur.setLength(0); }
            else cur.append(ch);
        }
        rdns.add(cur.toString());
        for (String rdn : rdns) {
            // The prefix check ignores case, and the first matching RDN wins.
            if (rdn.regionMatches(true, 0, "CN=", 0, 3)) return rdn.substring(3);
        }
        return dn;
    }

    static List<String> dnsNames(X509Certificate c) {
        List<String> out = new ArrayList<>();
        try {
            Collection<List<?>> sans = c.getSubjectAlternativeNames();
            if (sans != null)
                for (List<?> s : sans)
                    if ((Integer) s.get(0) == 2)   // 2 = dNSName
                        out.add(String.valueOf(s.get(1)));
        } catch (Exception ignore) {
        }
        return out;
    }

    static String fmtDate(Date d) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // output uses the default time zone.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(d);
    }

    /** SHA-256 指紋（小寫十六進位）。 */
    static String sha256(byte[] data) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(data);
            // BigInteger(1, h) reads the digest as positive, and %064x restores leading zero
            // bytes, so the result is always 64 characters.
            return String.format("%064x", new BigInteger(1, h));
        } catch (Exception e) {
            throw new IllegalStateException(e);   // SHA-256 在 JRE 必定存在
        }
    }

    /** 一行概述。 */
    static String describe(X509Certificate c) {
        return cn(c) + "(序號 " + serialHex(c) + "，到期 " + fmtDate(c.getNotAfter()) + ")";
    }
}
