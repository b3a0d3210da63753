package tw.com.welnotix.certupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job run as a user runs it: Main in its own JVM, read by its output and exit code. */
class CliTest {
    @TempDir Path tmp;

    private final Fixture fx;

    CliTest() throws Exception {
        fx = Fixture.get();
    }

    private static String ok(Object[] r) {
        assertEquals(0, r[0], (String) r[1]);
        return (String) r[1];
    }

    @Test
    void helpPrintsTheHelpText() throws Exception {
        assertTrue(ok(Fixture.run("--help")).contains("--apply"));
    }

    @Test
    void withoutDisplayOrServerItPrintsUsage() throws Exception {
        Object[] noCli = Fixture.run();
        assertEquals(1, noCli[0]);
        assertTrue(((String) noCli[1]).contains("--cli --tomcat"));
        Object[] noServer = Fixture.run("--cli");
        assertEquals(1, noServer[0]);
        assertTrue(((String) noServer[1]).contains("用法"));
    }

    @Test
    void tomcatPemScanDryRunApplyAndRollback() throws Exception {
        Path dir = fx.tomcat(tmp.resolve("tomcat"), "certificateFile=\"conf/cert.pem\" certificateKeyFile=\"conf/key.pem\"");
        Path zip = fx.zip(tmp.resolve("twca.zip"));
        Map<String, String> before = Fixture.tree(dir);

        String scan = ok(Fixture.run("--cli", "--tomcat", dir.toString()));
        assertTrue(scan.contains("埠號 8443 下載網址：" + String.format(MainFrame.DOWNLOAD_URL, fx.oldRsa.getSerialNumber())), scan);

        assertTrue(ok(Fixture.run("--cli", "--tomcat", dir.toString(), "--source", zip.toString())).contains("埠號 8443：配對成功"));
        assertEquals(before, Fixture.tree(dir));

        ok(Fixture.run("--cli", "--tomcat", dir.toString(), "--source", zip.toString(), "--apply"));
        assertEquals(Arrays.asList(fx.newRsa), Fixture.certs(dir.resolve("conf/cert.pem")));
        assertEquals(Arrays.asList(fx.newInt), Fixture.certs(dir.resolve("conf/cert-chain.pem")));
        assertTrue(new String(Files.readAllBytes(dir.resolve("conf/server.xml")), "UTF-8")
                .contains("certificateFile=\"conf/cert.pem\" certificateChainFile=\"conf/cert-chain.pem\""));
        assertEquals(before.get("conf/key.pem"), Fixture.tree(dir).get("conf/key.pem"));

        ok(Fixture.run("--cli", "--tomcat", dir.toString(), "--rollback"));
        assertEquals(before, Fixture.tree(dir));
    }

    @Test
    void keystoreWithWrongPasswordInServerXmlOpensWithKeystorePass() throws Exception {
        Path dir = fx.tomcat(tmp.resolve("tomcat"), "certificateKeystoreFile=\"conf/ks.p12\" certificateKeystorePassword=\"wrong\"");
        ok(Fixture.run("--cli", "--tomcat", dir.toString(), "--source", fx.zip(tmp.resolve("twca.zip")).toString(),
                "--keystore-pass", "secret", "--apply"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(Files.newInputStream(dir.resolve("conf/ks.p12")), "secret".toCharArray());
        assertEquals(Arrays.asList(fx.newRsa, fx.newInt), Arrays.asList(ks.getCertificateChain("tomcat")));
    }

    @Test
    void apacheGetsChainFileAndDirectiveThroughIncludeAndThroughPickedFragment() throws Exception {
        Path zip = fx.zip(tmp.resolve("twca.zip"));
        for (String[] c : new String[][]{{"httpd", "conf/extra/httpd-ssl.conf", ""},
                {"debian", "sites-available/default-ssl.conf", "sites-available/default-ssl.conf"}}) {
            Path dir = tmp.resolve(c[0]);
            Path vhost = fx.apache(dir, c[1]);
            ok(Fixture.run("--cli", "--tomcat", dir.resolve(c[2]).toString(), "--source", zip.toString(), "--apply"));
            assertEquals(Arrays.asList(fx.newRsa), Fixture.certs(dir.resolve("ssl/server.crt")));
            assertEquals(Arrays.asList(fx.newInt), Fixture.certs(dir.resolve("ssl/server-chain.crt")));
            List<String> lines = ApacheParser.readLines(vhost.toFile());
            assertTrue(lines.get(3).startsWith("    SSLCertificateFile "), c[0]);
            assertEquals("    SSLCertificateChainFile \"" + dir.resolve("ssl/server-chain.crt") + "\"", lines.get(4));
        }
    }

    @Test
    void nginxCertificateFileGetsTheFullChain() throws Exception {
        Path dir = fx.nginx(tmp.resolve("nginx"), fx.oldRsa, fx.oldInt);
        ok(Fixture.run("--cli", "--tomcat", dir.toString(), "--source", fx.zip(tmp.resolve("twca.zip")).toString(), "--apply"));
        assertEquals(Arrays.asList(fx.newRsa, fx.newInt), Fixture.certs(dir.resolve("ssl/site.crt")));
    }

    @Test
    void currentCertificatesLeaveNothingToUpdate() throws Exception {
        Path dir = fx.nginx(tmp.resolve("nginx"), fx.newRsa, fx.newInt);
        Object[] r = Fixture.run("--cli", "--tomcat", dir.toString(), "--source", fx.zip(tmp.resolve("twca.zip")).toString(), "--apply");
        assertEquals(2, r[0], (String) r[1]);
        assertTrue(((String) r[1]).contains("沒有需要更新的項目"));
        assertFalse(Files.exists(dir.resolve("conf").resolve(Updater.BACKUP_DIR)));
    }
}
