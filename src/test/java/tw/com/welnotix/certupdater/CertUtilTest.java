package tw.com.welnotix.certupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertUtilTest {
    @TempDir Path tmp;

    @Test
    void parsesSeveralPemCertificatesDerAndPkcs7() throws Exception {
        Fixture fx = Fixture.get();
        assertEquals(Arrays.asList(fx.newRsa, fx.newInt),
                CertUtil.parseCerts(Fixture.pem(fx.newRsa, fx.newInt).getBytes(StandardCharsets.US_ASCII)));
        assertEquals(Arrays.asList(fx.root), CertUtil.parseCerts(fx.root.getEncoded()));
        byte[] p7 = CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(fx.newRsa, fx.newInt)).getEncoded("PKCS7");
        assertEquals(2, CertUtil.parseCerts(p7).size());
        String p7Pem = "-----BEGIN PKCS7-----\n" + Base64.getMimeEncoder().encodeToString(p7) + "\n-----END PKCS7-----\n";
        assertEquals(2, CertUtil.parseCerts(p7Pem.getBytes(StandardCharsets.US_ASCII)).size());
    }

    private PrivateKey read(String pem, String password) throws Exception {
        return CertUtil.readPemPrivateKey(Fixture.write(tmp.resolve("key.pem"), pem).toFile(), password);
    }

    private static String traditional(KeyPair k) throws Exception {
        StringWriter w = new StringWriter();
        try (JcaPEMWriter p = new JcaPEMWriter(w)) {
            p.writeObject(k);
        }
        return w.toString();
    }

    @Test
    void readsPkcs8Pkcs1Sec1AndEncryptedKeys() throws Exception {
        Fixture fx = Fixture.get();
        assertTrue(CertUtil.keyMatches(read(Fixture.keyPem(fx.rsa.getPrivate()), null), fx.rsa.getPublic()));
        String pkcs1 = traditional(fx.rsa);
        assertTrue(pkcs1.startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        assertTrue(CertUtil.keyMatches(read(pkcs1, null), fx.rsa.getPublic()));
        // BouncyCastle's own EC key names its curve inside the SEC1 structure, as OpenSSL's does.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        g.initialize(256);
        KeyPair ec = g.generateKeyPair();
        String sec1 = traditional(ec);
        assertTrue(sec1.contains("-----BEGIN EC PRIVATE KEY-----"));
        assertTrue(CertUtil.keyMatches(read(sec1, null), ec.getPublic()));

        StringWriter w = new StringWriter();
        try (JcaPEMWriter p = new JcaPEMWriter(w)) {
            p.writeObject(new JcaPKCS8Generator(fx.rsa.getPrivate(),
                    new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.PBE_SHA1_3DES).setPassword("pw".toCharArray()).build()));
        }
        assertTrue(CertUtil.keyMatches(read(w.toString(), "pw"), fx.rsa.getPublic()));
        assertThrows(CertUtil.UnsupportedKeyException.class, () -> read(w.toString(), null));
        assertThrows(CertUtil.UnsupportedKeyException.class, () -> read(w.toString(), "wrong"));
    }

    @Test
    void refusesProcTypeKeyAndOtherKey() throws Exception {
        Fixture fx = Fixture.get();
        String legacy = "-----BEGIN RSA PRIVATE KEY-----\nProc-Type: 4,ENCRYPTED\nDEK-Info: AES-128-CBC,00112233445566778899AABBCCDDEEFF\n\n"
                + Base64.getMimeEncoder().encodeToString(fx.rsa.getPrivate().getEncoded()) + "\n-----END RSA PRIVATE KEY-----\n";
        assertThrows(CertUtil.UnsupportedKeyException.class, () -> read(legacy, "pw"));
        assertFalse(CertUtil.keyMatches(fx.rsa.getPrivate(), fx.rootKey.getPublic()));
        assertFalse(CertUtil.keyMatches(fx.rsa.getPrivate(), fx.oldEc.getPublicKey()));
    }
}
