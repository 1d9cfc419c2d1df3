package velmelio;

import com.certicom.ecc.jcae.Certicom;
import com.certicom.ecc.system.SystemConfig;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class l_prikey
{
	static final String CVSId = "$Id";

	// our certicom module name
	protected static String certicomName;
	
	// we will be using Elliptic Curve signatures
	protected static final String signatureAlgorithmName = "ECDSA";

	protected static String initCerticom()
	{
		// The provider name is cached after the first successful registration, so the provider is
		// added at most once.
		if ( certicomName!=null )
			return certicomName;

		Provider cert = new Certicom();
		// Security.addProvider returns -1 when a provider of that name is already installed. That
		// case yields null here, and every verify then fails.
		if ( Security.addProvider(cert) < 0 )
			return null;
		certicomName = cert.getName();
		return certicomName;
	}

	/**
	 * Verifies an ECC signature with the vendor's public key.
	 * 
	 * @param data the data that was signed
	 * @param key the calculated signature of the data
	 * @param vendor the VendorInfo described by the signature
	 * @param strength the ECC strength desired
	 * 
	 * @return 0 for verified, -1 for failure
	 */
	public static int
	l_pubkey_verify( 
		byte[] data, 
		byte[] key, 
		VendorInfo vendor,
		int strength)
	{
		String certicomModule = initCerticom();
		if ( certicomModule==null )
		{
			System.out.println("No Certicom module available");
			return -1;
		}

		// select appropriate curve for strength
		String curveName;
		// Only strengths 2, 3 and 4 have a curve. Any other value fails.
		switch ( strength )
		{
			case 2:
				curveName = "sect113r1";
				break;

			case 3:
				curveName = "ec163a02";
				break;

			case 4:
				curveName = "ec239a03";
				break;

			default:
				System.out.println("No curve available for strength "+strength);
				return -1;
		}

		// select a curve
		SystemConfig config = SystemConfig.getConfig();
		// The curve and format settings are applied before the key is parsed and the signature
		// object is built below.
		config.setCurve(curveName);
		config.setConformance(16);
		config.setPtCompression(2);
		config.setFormat(10);
  
		// get the public key for the selected strength
		Key vendorKey = vendor.getPublicKey( strength );
		if ( vendorKey==null )
		{
			System.out.println("No public key availble for strength "+strength);
			return -1;
		}

		byte[] encodedVendorKey = vendorKey.getEncoded();

		KeyFactory keyFactory;
		X509EncodedKeySpec encodedKeySpec;
		// The vendor key is re-parsed from its encoded form so the ECDSA KeyFactory yields a
		// PublicKey.
		encodedKeySpec = new X509EncodedKeySpec(encodedVendorKey);

		try
		{
			// No provider is named here, so the first registered provider offering ECDSA is used.
			keyFactory = KeyFactory.getInstance( signatureAlgorithmName );
		}
		catch ( NoSuchAlgorithmException nsae )
		{
			System.out.println("KeyFactory NoSuchAlgorithmException");
			return -1;
		}

		PublicKey publicKey;
		try
		{
			publicKey = keyFactory.generatePublic(encodedKeySpec);
		}
		catch ( InvalidKeySpecException ikse )
		{
			System.out.println("KeyFactory InvalidKeySpecException");
			return -1;
		}

		// check the signature of the buffer
		try
		{
			Signature signature;
			signature = Signature.getInstance( signatureAlgorithmName, certicomModule );

			signature.initVerify( publicKey );
			
			signature.update( data );
			// key holds the signature bytes, not a key.
			boolean goodSignature = signature.verify( key );
			// A bad signature and every error path both give -1, so callers cannot tell them
			// apart.
			return goodSignature ? 0 : -1;
		}			
		catch ( NoSuchProviderException nspe )
		{
			System.out.println("NoSuchProviderException");
			return -1;
		}
		catch ( NoSuchAlgorithmException nsae )
		{
			System.out.println("NoSuchAlgorithmException");
			return -1;
		}
		catch ( InvalidKeyException ike )
		{
			System.out.println("InvalidKeyException");
			return -1;
		}
		catch ( SignatureException se )
		{
			System.out.println("SignatureException");
			return -1;
		}
	}
	
	public static void
	printBytes( String message, byte[] data )
	{
		System.out.print(message+" = { ");
		printBytes( data );
		System.out.println(" }");
	}

	public static void
	printBytes( byte[] data )
	{
		for ( int i=0; i<data.length; i++ )
		{
			// Hex without zero padding: 0x0A prints as "a" and 0xFF as "ff".
			System.out.print( Integer.toString(data[i]&0xFF,16) );
			System.out.print( " " );
		}
	}
}
