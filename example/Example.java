import java.lang.reflect.Field;
import java.security.PublicKey;

import velmelio.LM;
import velmelio.License;
import velmelio.VendorInfo;
import velmelio.vendorcode;

/**
 * A vendor's program: java Example <licence path> <feature>...
 * The vendor data and keys below are made up, so every checkout is refused.
 */
public class Example {

    static class AcmeVendor extends VendorInfo {
        public vendorcode getVendorCode() {
            return new vendorcode(0x5a3c9e17, 0x2b7d4f61, 0x13572468, 0x24681357,
                                  0x0a1b2c3d, 0x4e5f6071, 0x1f2e3d4c, 0x5b6a7988);
        }
        public PublicKey getPublicKey(int strength) {
            return null;
        }
        public String getVendorName() {
            return "acmesoft";
        }
    }

    /**
     * Returns the name of the public int constant of LM that equals err, and "" for zero, positive
     * or unknown numbers.
     */
    static String errorName(int err) throws IllegalAccessException {
        for (Field f : LM.class.getFields())
            if (err < 0 && f.getType() == int.class && f.getInt(null) == err)
                return f.getName();
        return "";
    }

    public static void main(String[] args) throws Exception {
        // Needs at least the licence path in args[0]; each further argument is a feature to check
        // out at version 1.0.
        License license = new License(new AcmeVendor(), args[0], LM.LM_STRENGTH_LICENSE_KEY);
        for (int i = 1; i < args.length; i++) {
            int err = license.checkout(args[i], "1.0", 1);
            System.out.println(args[i] + ": " + err + " " + errorName(err));
            // Checked in at once, whether or not the checkout succeeded.
            license.checkin(args[i]);
        }
        System.out.println("heartbeat: " + license.heartbeat());
    }
}
