package velmelio;

import static org.junit.jupiter.api.Assertions.*;
import static velmelio.TestVendor.CODE;
import static velmelio.TestVendor.license;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class CryptTest {

    /**
     * A draw line of the test vendor; users is given as text.
     */
    static config line(String users) {
        config conf = new config();
        conf.feature = "draw";
        conf.daemon = "acmesoft";
        conf.version = "1.0";
        conf.date = "01-jan-0000";
        conf.users = Integer.parseInt(users);
        conf.code = CODE;
        return conf;
    }

    @Test
    void madeUpVendorKeysAreRefused() {
        lm_handle job = license(null, 0).job;
        // The made-up keys are refused with -1 and BADKEYDATA.
        assertEquals(-1, l_crypt.l_getattr_init(job, job.code, job.vendor));
        assertEquals(LM.BADKEYDATA, job.lm_errno);
        job.lm_errno = 0;
        // A shorter key set is refused the same way.
        vendorcode lowKeys = new vendorcode(1, 2, 0, 0x1234, 0x5678, 0x9abc);
        assertEquals(-1, l_crypt.l_getattr_init(job, lowKeys, job.vendor));
        assertEquals(LM.BADKEYDATA, job.lm_errno);
    }

    @Test
    void codesAreRefusedBeforeAnyAreMade() {
        lm_handle job = license(null, 0).job;
        // At strength 0 a date with a non-hex digit gives BADDATE and an empty result.
        assertEquals("", l_crypt.l_crypt_private(job, line("0"), "8g21", job.code));
        assertEquals(LM.BADDATE, job.lm_errno);

        // Strengths 2 to 4 need SIGN: without one LM_SIGN_REQ, with one LM_NOCROSUPPORT, and
        // always an empty result.
        for (int strength = 2; strength <= 4; strength++) {
            job = license(null, strength).job;
            config conf = line("0");
            assertEquals("", l_crypt.l_crypt_private(job, conf, "8c21", job.code));
            assertEquals(LM.LM_SIGN_REQ, job.lm_errno);
            conf.lc_sign = "12AB 34CD";
            assertEquals("", l_crypt.l_crypt_private(job, conf, "8c21", job.code));
            assertEquals(LM.LM_NOCROSUPPORT, job.lm_errno);
        }
    }

    @Test
    void keyorDecodesTheVendorKey() {
        // Decoding repeats the keyor: even positions subtract its byte, odd positions divisible by
        // 3 XOR it, the rest add it; 0x01 - 'A' is -64.
        byte[] k = new VelmelioPublicKey("AB", "0102030405").getEncoded();
        assertArrayEquals(new byte[] { 1 - 'A', 2 + 'B', 3 - 'A', 4 ^ 'B', 5 - 'A' }, k);
        k = new VelmelioPublicKey("AB", "80").getEncoded();
        // "80" decodes as two bytes, a leading 0 sign byte and 0x80, and both are changed.
        assertArrayEquals(new byte[] { -'A', (byte) (0x80 + 'B') }, k, "the sign byte is decoded too");
    }

    /* The inverse of VelmelioPublicKey.L_G, as a vendor stores its public key */
    static String keyorEncode(byte[] raw, String keyor) {
        byte[] k = keyor.getBytes();
        byte[] e = raw.clone();
        for (int i = 0; i < e.length; i++) {
            byte s = k[i % k.length];
            // Each step is the reverse of the decoder's at the same position.
            e[i] = (byte) ((i % 2 == 0) ? e[i] + s : (i % 3 == 0) ? e[i] ^ s : e[i] - s);
        }
        // Signum 1 keeps the bytes unsigned in the hex.
        return new BigInteger(1, e).toString(16);
    }

    @Test
    void aSignatureThatDoesNotMatchIsRefusedByTheCheck() throws Exception {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", bc);
        // A 113-bit curve, to match LM_STRENGTH_113BIT.
        gen.initialize(new ECGenParameterSpec("sect113r1"));
        TestVendor vendor = new TestVendor();
        // The vendor holds the public key of one pair while the data is signed with the other, so
        // verification must fail.
        vendor.key = new VelmelioPublicKey("Keyor", keyorEncode(gen.generateKeyPair().getPublic().getEncoded(), "Keyor"));
        KeyPair other = gen.generateKeyPair();
        byte[] data = "draw acmesoft 1.0".getBytes();
        Signature s = Signature.getInstance("SHA1withECDSA", bc);
        s.initSign(other.getPrivate());
        s.update(data);
        byte[] sig = s.sign();

        // l_pubkey_verify reports its trouble on System.out, so that is captured.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            assertEquals(-1, l_prikey.l_pubkey_verify(data, sig, vendor, LM.LM_STRENGTH_113BIT));
            assertEquals("", buf.toString(), "the key decoded and the signature was checked");
            // Strength 5 has no curve; a vendor with no key gives "No public key".
            assertEquals(-1, l_prikey.l_pubkey_verify(data, sig, vendor, 5));
            assertEquals(-1, l_prikey.l_pubkey_verify(data, sig, new TestVendor(), LM.LM_STRENGTH_113BIT));
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("No curve available for strength 5"));
        assertTrue(buf.toString().contains("No public key"));
    }
}
