package tw.com.welnotix.certupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertSourceTest {
    @TempDir Path tmp;

    private final Fixture fx;

    CertSourceTest() throws Exception {
        fx = Fixture.get();
    }

    private ServerConfig.SslEntry entry(X509Certificate... current) {
        ServerConfig.SslEntry e = new ServerConfig.SslEntry();
        e.kind = ServerConfig.SslEntry.Kind.PEM;
        e.label = "test";
        e.privateKey = fx.rsa.getPrivate();
        e.currentChain.addAll(Arrays.asList(current));
        return e;
    }

    private CertSource source(X509Certificate... certs) throws Exception {
        return CertSource.load(fx.zip(tmp.resolve("src.zip"), certs).toFile(), new Fixture.Lines());
    }

    @Test
    void folderWithNestedZipKeepsEachCertificateOnce() throws Exception {
        Path dir = tmp.resolve("download");
        Fixture.write(dir.resolve("sub/server.crt"), Fixture.pem(fx.newRsa));
        Path inner = fx.zip(tmp.resolve("inner.zip"));
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(dir.resolve("twca.zip")))) {
            z.putNextEntry(new ZipEntry("inner.zip"));
            z.write(Files.readAllBytes(inner));
        }
        CertSource src = CertSource.load(dir.toFile(), new Fixture.Lines());
        assertEquals(3, src.certs.size());
        assertEquals("twca.zip!inner.zip!3_Test_Root_CA.cer", src.originOf(fx.root));
    }

    @Test
    void pickPrefersValidThenNotYetValidThenLatestExpired() throws Exception {
        X509Certificate expired = fx.ee(fx.rsa, -400, -30), expiredLater = fx.ee(fx.rsa, -300, -1),
                valid = fx.ee(fx.rsa, -10, 100), validLonger = fx.ee(fx.rsa, -5, 200),
                future = fx.ee(fx.rsa, 5, 400);
        long now = System.currentTimeMillis();
        assertSame(validLonger, CertSource.pick(Arrays.asList(expired, valid, future, validLonger), now));
        assertSame(future, CertSource.pick(Arrays.asList(expired, future, expiredLater), now));
        assertSame(expiredLater, CertSource.pick(Arrays.asList(expiredLater, expired), now));
    }

    @Test
    void onlyAnExpiredMatchIsNotReady() throws Exception {
        ServerConfig.SslEntry e = entry(fx.oldRsa, fx.oldInt);
        source(fx.ee(fx.rsa, -400, -1), fx.newInt).match(Collections.singletonList(e), new Fixture.Lines());
        assertFalse(e.ready());
        assertEquals("新憑證已過期", e.matchNote);
    }

    @Test
    void chainStopsAtTheRootWhichIsNotWritten() throws Exception {
        ServerConfig.SslEntry e = entry(fx.oldRsa, fx.oldInt);
        source(fx.newRsa, fx.newInt, fx.root, fx.oldInt, fx.newEc).match(Collections.singletonList(e), new Fixture.Lines());
        assertTrue(e.ready());
        assertEquals(fx.newRsa, e.newEE);
        assertEquals(Arrays.asList(fx.newInt), e.newIntermediates);
        assertTrue(e.rootFound);
    }

    @Test
    void currentChainIsUpToDate() throws Exception {
        ServerConfig.SslEntry e = entry(fx.newRsa, fx.newInt);
        e.fullchainInCert = true;
        source(fx.newRsa, fx.newInt, fx.root).match(Collections.singletonList(e), new Fixture.Lines());
        assertTrue(e.upToDate);
        assertFalse(e.ready());
        assertNull(e.error);
    }
}
