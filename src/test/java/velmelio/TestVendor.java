package velmelio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * A vendor with made-up data and keys, which the vendor-key check refuses.
 */
class TestVendor extends VendorInfo {

    static final String CODE = "0A1B2C3D4E5F60718293";	/* made up */

    PublicKey key;

    public vendorcode getVendorCode() {
        // data[0] and data[1] are the words ServerTest.start() hands to the daemon as its seed.
        return new vendorcode(0x3e8a51c7, 0x6d02f94b, 0x71c3a9e5, 0x0b5d7f13,
                              0x2c4e6a81, 0x5f1d3b97, 0x48a6c2e0, 0x19f7d53b);
    }

    /**
     * The strength is ignored, and the result is null until a test sets key.
     */
    public PublicKey getPublicKey(int strength) {
        return key;
    }

    public String getVendorName() {
        return "acmesoft";
    }

    static License license(String path, int strength) {
        return new License(new TestVendor(), path, strength);
    }

    static String file(Path dir, String... lines) throws IOException {
        Path p = Files.createTempFile(dir, "license", ".dat");
        Files.write(p, Arrays.asList(lines));
        return p.toString();
    }

    /* The NUL-ended text at off */
    static String cstr(byte[] b, int off) {
        // A 0 byte must follow off, or the scan runs past the array and throws.
        int end = off;
        while (b[end] != 0)
            end++;
        return new String(b, off, end - off);
    }
}
