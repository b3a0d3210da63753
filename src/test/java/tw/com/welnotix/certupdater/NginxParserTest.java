/*
 * Builds an nginx tree whose http block sets default certificate directives and includes site
 * files. It loads that tree and checks which servers become TLS entries and how their certificate
 * and key paths are paired and resolved. It also checks that a certificate path built from a
 * variable is reported as a note.
 */
package tw.com.welnotix.certupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NginxParserTest {
    @TempDir Path tmp;

    @Test
    void includesInheritancePairingVariablesAndPlainServers() throws Exception {
        Path conf = tmp.resolve("conf");
        Fixture.write(conf.resolve("nginx.conf"), "events {}\nhttp {\n    ssl_certificate default.crt;\n"
                + "    ssl_certificate_key default.key;\n    include sites/*.conf;\n}\n");
        Fixture.write(conf.resolve("sites/a.conf"), "server {\n    listen 443 ssl;\n    server_name inherit.example.com;\n}\n"
                + "server {\n    listen 80;\n    server_name plain.example.com;\n}\n");
        Fixture.write(conf.resolve("sites/b.conf"), "server {\n    listen [::]:8443 ssl;\n    server_name two.example.com;\n"
                + "    ssl_certificate rsa.crt;\n    ssl_certificate ec.crt;\n"
                + "    ssl_certificate_key rsa.key;\n    ssl_certificate_key ec.key;\n}\n"
                + "server {\n    listen 443 ssl;\n    ssl_certificate /etc/ssl/$ssl_server_name.crt;\n}\n");
        Fixture.write(conf.resolve("sites/c.conf.bak"), "server {\n    listen 443 ssl;\n    ssl_certificate old.crt;\n}\n");

        ServerConfig tc = ServerConfig.load(tmp.toFile(), new Fixture.Lines());
        List<ServerConfig.SslEntry> es = tc.entries;
        // Three entries: the port-80 server has no ssl listen, and the server with a variable path
        // yields a note rather than an entry.
        assertEquals(3, es.size());
        // This server sets no directives of its own, so it takes the defaults from the http block.
        check(es.get(0), "server inherit.example.com:443", "default");
        // Repeated certificate and key directives pair by order and are numbered #1 and #2, and
        // the bracketed IPv6 listen still yields port 8443.
        check(es.get(1), "server two.example.com:8443 #1", "rsa");
        check(es.get(2), "server two.example.com:8443 #2", "ec");
        assertEquals(2, es.get(0).confLine);
        // The inherited entry points at nginx.conf, where its directives sit, not at the site file
        // that declares the server.
        assertEquals(conf.resolve("nginx.conf").toFile(), es.get(0).confFile);
        assertTrue(tc.notes.get(0).contains("$ssl_server_name"), tc.notes.toString());
    }

    private void check(ServerConfig.SslEntry e, String label, String name) {
        assertEquals(label, e.label);
        // Relative names resolve against the conf folder that holds nginx.conf.
        assertEquals(new File(tmp.toFile(), "conf/" + name + ".crt"), e.certFile);
        assertEquals(new File(tmp.toFile(), "conf/" + name + ".key"), e.keyFile);
        assertTrue(e.fullchainInCert);
    }
}
