/*
 * Tests Updater in three ways. When apply fails midway, every file it wrote must be put back and
 * each restore logged. insertLines must keep a file's CRLF endings and tab indentation.
 * addChainAttribute must patch only the live Certificate tag and leave an already patched one as
 * it is.
 */
package tw.com.welnotix.certupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {
    @TempDir Path tmp;

    @Test
    void failureAfterWritesRestoresEveryFile() throws Exception {
        Fixture fx = Fixture.get();
        Path dir = fx.tomcat(tmp.resolve("tomcat"), "");
        // The DOM reads conf&#47;cert.pem as conf/cert.pem, but the chain attribute is inserted by
        // matching the text, which does not decode character references: the insert fails after
        // the keystore and cert.pem have been written.
        Fixture.write(dir.resolve("conf/server.xml"), "<Server><Service name=\"Catalina\">\n"
                + "<Connector port=\"9443\" SSLEnabled=\"true\"><SSLHostConfig><Certificate certificateKeystoreFile=\"conf/ks.p12\""
                + " certificateKeystorePassword=\"secret\"/></SSLHostConfig></Connector>\n"
                + "<Connector port=\"8443\" SSLEnabled=\"true\"><SSLHostConfig><Certificate certificateFile=\"conf&#47;cert.pem\""
                + " certificateKeyFile=\"conf/key.pem\"/></SSLHostConfig></Connector>\n</Service></Server>\n");
        // Snapshot of the files under the server folder, compared with the folder again after the
        // failed apply.
        Map<String, String> before = Fixture.tree(dir);
        Fixture.Lines log = new Fixture.Lines();
        ServerConfig tc = ServerConfig.load(dir.toFile(), log);
        // Matches the zip's certificates to the loaded entries so that apply has new certificates
        // to write.
        CertSource.load(fx.zip(tmp.resolve("twca.zip")).toFile(), log).match(tc.entries, log);

        // The failure surfaces as IllegalStateException, and the assertions below show both
        // written files were put back.
        assertThrows(IllegalStateException.class, () -> new Updater(tc, log).apply(tc.entries));
        assertEquals(before, Fixture.tree(dir));
        String logged = log.text.toString();
        assertTrue(logged.contains("還原：ks.p12") && logged.contains("還原：cert.pem"), logged);
    }

    @Test
    void insertKeepsCrlfAndIndentation() throws Exception {
        byte[] conf = "<VirtualHost *:443>\r\n\tSSLCertificateFile a.crt\r\n</VirtualHost>\r\n".getBytes(StandardCharsets.US_ASCII);
        // Each pair is a zero-based line index and the text to insert after that line. Index 1 is
        // the SSLCertificateFile line, and the new line copies its tab and CRLF.
        byte[] out = Updater.insertLines(conf, Arrays.asList(new String[][]{{"1", "SSLCertificateChainFile \"b.crt\""}}));
        assertEquals("<VirtualHost *:443>\r\n\tSSLCertificateFile a.crt\r\n\tSSLCertificateChainFile \"b.crt\"\r\n</VirtualHost>\r\n",
                new String(out, StandardCharsets.US_ASCII));
    }

    @Test
    void chainAttributeSkipsCommentedConnectorsAndTagsPatchedForAnEarlierEntry() throws Exception {
        // Only certAttrRaw is set, because the tag is located by matching this raw attribute text.
        ServerConfig.SslEntry e = new ServerConfig.SslEntry();
        e.certAttrRaw = "conf/cert.pem";
        String commented = "<!-- <Certificate certificateFile=\"conf/cert.pem\"/> -->";
        String xml = commented + "\n<Certificate certificateFile=\"conf/cert.pem\"/>";
        // The same tag text inside an XML comment is skipped, and the attribute is added after
        // certificateFile in the live tag.
        String patched = Updater.addChainAttribute(xml, e, "conf/cert-chain.pem");
        assertEquals(commented + "\n<Certificate certificateFile=\"conf/cert.pem\" certificateChainFile=\"conf/cert-chain.pem\"/>",
                patched);
        // A second connector with the same certificate path: its tag was patched by the first call.
        assertEquals(patched, Updater.addChainAttribute(patched, e, "conf/cert-chain.pem"));
    }
}
