package tw.com.welnotix.certupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApacheParserTest {
    @TempDir Path tmp;

    @Test
    void includesDefinesContainersAndLines() throws Exception {
        Fixture.write(tmp.resolve("conf/httpd.conf"), "# Apache for Windows style\nDefine SRVROOT \"" + tmp + "\"\n"
                + "ServerRoot \"${SRVROOT}\"\n<IfModule ssl_module>\n    IncludeOptional conf.d/*.conf\n</IfModule>\n"
                + "IncludeOptional missing/*.conf\nInclude conf/none.conf\n");
        Fixture.write(tmp.resolve("conf.d/a.conf"), "<IfModule mod_ssl.c>\n  <VirtualHost *:443 [::1]:443>\n"
                + "    ServerName https://a.example.com:443\n    ServerName other.example.com\n"
                + "    SSLCertificateFile \"${SRVROOT}/certs/a.crt\"\n    SSLCertificateChainFile certs/chain.crt\n"
                + "  </VirtualHost>\n</IfModule>\n");
        Fixture.write(tmp.resolve("conf.d/b.conf"), "<VirtualHost _default_:8443>\n"
                + "    SSLCertificateFile ${TWCA_TEST_UNDEFINED}/b.crt\n</VirtualHost>\n"
                + "# SSLCertificateFile commented.crt\nsslcertificatefile main.crt\nSSLCertificateKeyFile main.key\n");
        String stray = "<VirtualHost *:443>\nSSLCertificateFile stray.crt\n</VirtualHost>\n";
        Fixture.write(tmp.resolve("conf.d/c.conf.orig"), stray);
        Fixture.write(tmp.resolve("conf.d/xconf"), stray);

        ServerConfig tc = ServerConfig.load(tmp.toFile(), new Fixture.Lines());
        assertEquals(2, tc.entries.size());
        ServerConfig.SslEntry main = tc.entries.get(0), a = tc.entries.get(1);
        assertEquals("VirtualHost (預設)", main.label);
        assertEquals(new File(tmp.toFile(), "main.crt"), main.certFile);
        assertEquals(new File(tmp.toFile(), "main.key"), main.keyFile);
        assertNull(main.chainFile);

        assertEquals("VirtualHost a.example.com:443", a.label);
        assertEquals("443", a.port);
        assertEquals(new File(tmp.toFile(), "certs/a.crt"), a.certFile);
        assertEquals(a.certFile, a.keyFile);
        assertEquals(new File(tmp.toFile(), "certs/chain.crt"), a.chainFile);
        assertEquals(tmp.resolve("conf.d/a.conf").toFile(), a.confFile);
        assertEquals(4, a.confLine);
        assertTrue(ApacheParser.readLines(a.confFile).get(a.confLine).contains("SSLCertificateFile"));
        assertTrue(tc.notes.get(0).startsWith("VirtualHost (預設):8443："), tc.notes.toString());
    }
}
