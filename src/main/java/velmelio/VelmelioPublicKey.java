/*
 * Builds a public key from a hex string: the hex is parsed into bytes, then each byte is reversed
 * in place using the cycling bytes of the keyor string, and the result is reported as raw ECDSA
 * data.
 */
package velmelio;

import java.math.BigInteger;
import java.security.PublicKey;

public class VelmelioPublicKey implements PublicKey {
    static final String CVSId = "$Id";
    protected byte rawKey[];
    public VelmelioPublicKey(String keyor, String encoded) {
	// BigInteger bytes are two's complement, so a leading zero byte appears when the top bit is
	// set.
	rawKey = (new BigInteger(encoded, 16)).toByteArray();
	/* Need to "decode" the public key using the keyor string */
	L_G(rawKey, keyor);
    }
    /**
     * For index i, with keyor bytes reused cyclically: even i subtracts, odd multiples of three
     * XOR, other odd i add; so i=3 XORs, i=5 adds.
     */
    protected void L_G(byte encoded[], String keyor) {
	byte keyor_seeds[] = keyor.getBytes();
	int j;
	for (int i = j = 0; i < encoded.length; i++) {
	    if ((i % 2) == 0) {		/* Even # */
		encoded[i] -= keyor_seeds[j];
	    } else {
		if ((i % 3) == 0)	/* Odd, but % 3 too */
		    encoded[i] ^= keyor_seeds[j];
		else
		    encoded[i] += keyor_seeds[j];
	    }
	    j++;
	    if (j >= keyor_seeds.length)
		j = 0;
	}
    }
    public String getAlgorithm() {
	return "ECDSA";
    }
    public byte[] getEncoded() {
	return rawKey;
    }
    public String getFormat() {
	return "RAW";
    }
}
