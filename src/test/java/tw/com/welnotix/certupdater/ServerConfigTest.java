/*
 * Tests ServerConfig in three areas. First, detect maps a folder or a config file to a triple of
 * server type, base folder and main config file, and returns null when nothing fits. Second, load
 * resolves ${catalina.base} in a Tomcat certificate path. Third, a keystore whose password fails
 * on load can be opened later through retryWithPassword.
 */
package tw.com.welnotix.certupdater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.com.welnotix.certupdater.ServerConfig.Type;

class ServerConfigTest {
    @TempDir Path tmp;

    /**
     * Same shape as detect's result: type, base folder, config file.
     */
    private static Object[] expect(Type t, Path base, Path file) {
        return new Object[]{t, base.toFile(), file.toFile()};
    }

    @Test
    void detectsEachKindFromFolderOrConfigFile() throws Exception {
        Path tomcat = Fixture.write(tmp.resolve("tomcat/conf/server.xml"), "<Server/>");
        // Each kind is detected both from its folder and from the config file itself, and both
        // give the same triple.
        assertArrayEquals(expect(Type.TOMCAT, tmp.resolve("tomcat"), tomcat), ServerConfig.detect(tmp.resolve("tomcat").toFile()));
        assertArrayEquals(expect(Type.TOMCAT, tmp.resolve("tomcat"), tomcat), ServerConfig.detect(tomcat.toFile()));
        Path httpd = Fixture.write(tmp.resolve("httpd/conf/httpd.conf"), "");
        assertArrayEquals(expect(Type.APACHE, tmp.resolve("httpd"), httpd), ServerConfig.detect(tmp.resolve("httpd").toFile()));
        assertArrayEquals(expect(Type.APACHE, tmp.resolve("httpd"), httpd), ServerConfig.detect(httpd.toFile()));
        Path apache2 = Fixture.write(tmp.resolve("apache2/apache2.conf"), "");
        assertArrayEquals(expect(Type.APACHE, tmp.resolve("apache2"), apache2), ServerConfig.detect(tmp.resolve("apache2").toFile()));
        Path site = Fixture.write(tmp.resolve("apache2/sites-available/default-ssl.conf"), "");
        // A site file given directly takes its own folder, sites-available, as base rather than
        // the apache2 folder above it.
        assertArrayEquals(expect(Type.APACHE, site.getParent(), site), ServerConfig.detect(site.toFile()));
        Path nginx = Fixture.write(tmp.resolve("nginx/conf/nginx.conf"), "");
        // For nginx the base is the conf folder holding nginx.conf, not the folder passed in,
        // unlike Tomcat and httpd above.
        assertArrayEquals(expect(Type.NGINX, nginx.getParent(), nginx), ServerConfig.detect(tmp.resolve("nginx").toFile()));
        // A folder under conf that does not exist is not detected.
        assertNull(ServerConfig.detect(tmp.resolve("nginx/conf/sub").toFile()));
        assertNull(ServerConfig.detect(Fixture.write(tmp.resolve("notes.txt"), "").toFile()));
    }

    @Test
    void catalinaBaseInPathResolvesToTheServerFolder() throws Exception {
        Fixture fx = Fixture.get();
        // ${catalina.base} is replaced by the server folder, so the path resolves to conf/cert.pem
        // inside it.
        Path dir = fx.tomcat(tmp.resolve("tomcat"), "certificateFile=\"${catalina.base}/conf/cert.pem\" certificateKeyFile=\"conf/key.pem\"");
        ServerConfig.SslEntry e = ServerConfig.load(dir.toFile(), new Fixture.Lines()).entries.get(0);
        assertEquals(new File(dir.toFile(), "conf/cert.pem"), e.certFile);
        assertNull(e.error);
        assertEquals(fx.oldRsa, e.currentEE());
    }

    @Test
    void wrongKeystorePasswordAsksForOneAndRetryClearsIt() throws Exception {
        Fixture fx = Fixture.get();
        Path dir = fx.tomcat(tmp.resolve("tomcat"), "certificateKeystoreFile=\"conf/ks.p12\" certificateKeystorePassword=\"wrong\"");
        ServerConfig tc = ServerConfig.load(dir.toFile(), new Fixture.Lines());
        ServerConfig.SslEntry e = tc.entries.get(0);
        // A rejected keystore password sets needStorePass on the entry instead of failing the
        // load.
        assertTrue(e.needStorePass);
        // A wrong retry returns false and keeps the flag; the right one clears both the flag and
        // the error and loads the certificate.
        assertFalse(tc.retryWithPassword(e, "still wrong", null));
        assertTrue(e.needStorePass);
        assertTrue(tc.retryWithPassword(e, "secret", null));
        assertFalse(e.needStorePass);
        assertNull(e.error);
        assertEquals(fx.oldRsa, e.currentEE());
        // One stored password after one rejected and one accepted attempt.
        assertEquals(1, tc.userPasswords.size());
    }
}
