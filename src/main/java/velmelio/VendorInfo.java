package velmelio;

import java.security.PublicKey;

/**
 * Abstract supplier of a vendor's name, vendorcode and strength-selected public key.
 */
public abstract class VendorInfo {

	static final String CVSId = "$Id";

	public abstract vendorcode getVendorCode();
	public abstract PublicKey getPublicKey(int strength);
	public abstract String getVendorName();
}
