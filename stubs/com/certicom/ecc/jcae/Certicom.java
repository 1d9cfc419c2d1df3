/*
 * Stand-in for the Certicom JCA provider, which no registry serves.
 * It hands the ECDSA KeyFactory and Signature on to BouncyCastle.
 */
package com.certicom.ecc.jcae;

import java.security.Provider;

public class Certicom extends Provider {

    public Certicom() {
        super("Certicom", "1.0", "ECDSA through BouncyCastle (stand-in)");
        put("KeyFactory.ECDSA", "org.bouncycastle.jcajce.provider.asymmetric.ec.KeyFactorySpi$ECDSA");
        put("Signature.ECDSA", "org.bouncycastle.jcajce.provider.asymmetric.ec.SignatureSpi$ecDSA");
    }
}
