package tw.com.welnotix.certupdater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificates made at test time: a root, an old and a new intermediate, and an RSA and an EC
 * server key, each with an old certificate under the old intermediate and a new one under the
 * new; plus the server folders, zip and keystore the tests read.
 */
final class Fixture {
    private static Fixture shared;
    private static long serial = System.currentTimeMillis();

    final KeyPair rootKey = pair("RSA"), oldCaKey = pair("RSA"), newCaKey = pair("RSA"),
            rsa = pair("RSA"), ec = pair("EC");
    final X509Certificate root, oldInt, newInt, oldRsa, newRsa, oldEc, newEc;

    private Fixture() throws Exception {
        root = cert("Test Root CA", rootKey.getPublic(), null, rootKey.getPrivate(), true, -400, 3650);
        oldInt = cert("Test CA G1", oldCaKey.getPublic(), root, rootKey.getPrivate(), true, -400, 800);
        newInt = cert("Test CA G2", newCaKey.getPublic(), root, rootKey.getPrivate(), true, -10, 1800);
        oldRsa = oldEe(rsa);
        newRsa = ee(rsa, -1, 395);
        oldEc = oldEe(ec);
        newEc = ee(ec, -1, 395);
    }

    static synchronized Fixture get() throws Exception {
        if (shared == null) shared = new Fixture();
        return shared;
    }

    private static KeyPair pair(String alg) {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
            g.initialize(alg.equals("EC") ? 256 : 2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** issuer null makes a self-signed certificate; dates are days from now. */
    static X509Certificate cert(String cn, PublicKey pub, X509Certificate issuer, PrivateKey signer,
                                boolean ca, int fromDays, int toDays) throws Exception {
        long now = System.currentTimeMillis(), day = 86400000L;
        X500Name subject = new X500Name("CN=" + cn + ",O=Test");
        X500Name iss = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(iss, BigInteger.valueOf(serial++),
                new Date(now + fromDays * day), new Date(now + toDays * day), subject, pub);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (!ca) b.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, cn)));
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /** A server certificate for www.example.com under the new intermediate. */
    X509Certificate ee(KeyPair k, int fromDays, int toDays) throws Exception {
        return cert("www.example.com", k.getPublic(), newInt, newCaKey.getPrivate(), false, fromDays, toDays);
    }

    private X509Certificate oldEe(KeyPair k) throws Exception {
        return cert("www.example.com", k.getPublic(), oldInt, oldCaKey.getPrivate(), false, -335, 30);
    }

    static String pem(X509Certificate... certs) throws Exception {
        return CertUtil.toPem(Arrays.asList(certs));
    }

    static String keyPem(PrivateKey k) {
        return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(k.getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
    }

    static Path write(Path p, String text) throws Exception {
        return write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    static Path write(Path p, byte[] data) throws Exception {
        Files.createDirectories(p.getParent());
        return Files.write(p, data);
    }

    static List<X509Certificate> certs(Path p) throws Exception {
        return CertUtil.readCertFile(p.toFile());
    }

    /** A zip laid out like a CA's download: server certificate, intermediate, root. */
    Path zip(Path p, X509Certificate... certs) throws Exception {
        Files.createDirectories(p.getParent());
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(p.toFile()))) {
            for (int i = 0; i < certs.length; i++) {
                z.putNextEntry(new ZipEntry((i + 1) + "_" + CertUtil.cn(certs[i]).replace(' ', '_') + ".cer"));
                z.write(pem(certs[i]).getBytes(StandardCharsets.US_ASCII));
            }
        }
        return p;
    }

    Path zip(Path p) throws Exception {
        return zip(p, newRsa, newInt, root);
    }

    /** PKCS12 keystore "ks.p12" (password "secret") holding the RSA key with its old chain. */
    Path p12(Path p) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("tomcat", rsa.getPrivate(), "secret".toCharArray(), new Certificate[]{oldRsa, oldInt});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, "secret".toCharArray());
        return write(p, out.toByteArray());
    }

    /** Tomcat root with conf/cert.pem (old server certificate alone), conf/key.pem and conf/ks.p12. */
    Path tomcat(Path dir, String certificateAttributes) throws Exception {
        write(dir.resolve("conf/cert.pem"), pem(oldRsa));
        write(dir.resolve("conf/key.pem"), keyPem(rsa.getPrivate()));
        p12(dir.resolve("conf/ks.p12"));
        write(dir.resolve("conf/server.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Server port=\"8005\">\n"
                + "  <Service name=\"Catalina\">\n"
                + "    <Connector port=\"8443\" SSLEnabled=\"true\">\n      <SSLHostConfig>\n"
                + "        <Certificate " + certificateAttributes + " type=\"RSA\"/>\n"
                + "      </SSLHostConfig>\n    </Connector>\n  </Service>\n</Server>\n");
        return dir;
    }

    /** Apache: conf/httpd.conf includes vhostFile, a VirtualHost with ssl/server.crt and ssl/server.key. */
    Path apache(Path dir, String vhostFile) throws Exception {
        Path ssl = dir.resolve("ssl");
        write(ssl.resolve("server.crt"), pem(oldRsa));
        write(ssl.resolve("server.key"), keyPem(rsa.getPrivate()));
        write(dir.resolve("conf/httpd.conf"), "ServerRoot \"" + dir + "\"\nListen 80\n<IfModule ssl_module>\n"
                + "    Include " + vhostFile + "\n</IfModule>\n");
        write(dir.resolve(vhostFile), "<VirtualHost *:443>\n    ServerName www.example.com\n    SSLEngine on\n"
                + "    SSLCertificateFile \"" + ssl.resolve("server.crt") + "\"\n"
                + "    SSLCertificateKeyFile " + ssl.resolve("server.key") + "\n</VirtualHost>\n");
        return dir.resolve(vhostFile);
    }

    /** Nginx: conf/nginx.conf includes sites/*.conf, one server whose ssl/site.crt holds chain. */
    Path nginx(Path dir, X509Certificate... chain) throws Exception {
        write(dir.resolve("ssl/site.crt"), pem(chain));
        write(dir.resolve("ssl/site.key"), keyPem(rsa.getPrivate()));
        write(dir.resolve("conf/nginx.conf"), "events {}\nhttp {\n    include sites/*.conf;\n}\n");
        write(dir.resolve("conf/sites/site.conf"), "server {\n    listen 443 ssl;\n    server_name www.example.com;\n"
                + "    ssl_certificate " + dir.resolve("ssl/site.crt") + ";\n"
                + "    ssl_certificate_key " + dir.resolve("ssl/site.key") + ";\n}\n");
        return dir;
    }

    /** Every file under dir and its bytes, leaving out the backup folder. */
    static Map<String, String> tree(Path dir) throws Exception {
        Map<String, String> m = new TreeMap<String, String>();
        List<Path> files = new ArrayList<Path>();
        Files.walk(dir).filter(Files::isRegularFile).forEach(files::add);
        for (Path f : files) {
            if (f.toString().contains(Updater.BACKUP_DIR)) continue;
            m.put(dir.relativize(f).toString(), new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1));
        }
        return m;
    }

    /** Runs Main in a child JVM without a display; returns the exit code and the output. */
    static Object[] run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new Object[]{p.waitFor(), new String(out.toByteArray(), StandardCharsets.UTF_8)};
    }

    /** A Log that keeps every line, for tests that read what was logged. */
    static final class Lines implements Log {
        final StringBuilder text = new StringBuilder();
        public void info(String m) { text.append(m).append('\n'); }
        public void warn(String m) { text.append("警告：").append(m).append('\n'); }
        public void error(String m) { text.append("錯誤：").append(m).append('\n'); }
    }
}
