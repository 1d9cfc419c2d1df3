/*
 * Holds constants shared across the package, plus one debug helper. The constants are negative
 * error codes, checkout modes and duplicate-grouping bits, queueing policies and heartbeat flags,
 * key-strength levels, field length limits, reserved license-file keywords and license type and
 * presence bits. debug() appends a given string to a file whose path comes from a system property,
 * doing nothing when that property is unset.
 */
package velmelio;

import java.io.FileWriter;
import java.io.IOException;

public class LM {
    static final String CVSId = "$Id";
    /**
     * Error codes are all negative and not contiguous (for example -6 and -19 are absent), so
     * callers should test for specific values rather than a range.
     */
    public static final int	NOCONFFILE	=		-1;
    public static final int	BADFILE	=			-2;
    public static final int	NOSERVER =			-3;
    public static final int	MAXUSERS =			-4;
    public static final int	NOFEATURE=			-5;
    public static final int	NOSOCKET =			-7;
    public static final int	BADCODE	 =			-8;
    public static final int	NOTTHISHOST	 =		-9;
    public static final int	LONGGONE =			-10;
    public static final int	BADDATE	 =			-11;
    public static final int	BADCOMM	 =			-12;
    public static final int	NO_SERVER_IN_FILE	 =	-13;
    public static final int	BADHOST	 =			-14;
    public static final int	CANTCONNECT	 =		-15;
    public static final int	CANTREAD=			-16;
    public static final int	CANTWRITE=			-17;
    public static final int	NOSERVSUPP=			-18;
    public static final int	SERVBUSY=			-20;
    public static final int	OLDVER	 =			-21;
    public static final int	CHECKINBAD=			-22;
    public static final int	BUSYNEWSERV=			-23;
    public static final int	USERSQUEUED=			-24;
    public static final int	SERVLONGGONE=			-25;
    public static final int	NOREADLIC=			-30;
    public static final int	TOOEARLY =			-31;
    public static final int	BADHANDSHAKE=			-33;
    public static final int	FEATQUEUE	 =		-35;
    public static final int	BADPARAM=			-42;
    public static final int	BADKEYDATA=			-44;
    public static final int	NOCLOCKCHECK=		-47;
    public static final int	BADPLATFORM=		-48;
    public static final int	EXPIREDKEYS=		-50;
    public static final int	NOSERVRESP =		-52;
    public static final int	SOCKETFAIL=			-57;
    public static final int	SETSOCKFAIL=		-58;
    public static final int	BADCHECKSUM=		-59;
    public static final int	SERVBADCHECKSUM=	-60;
    public static final int	SERVNOREADLIC=		-61;
    public static final int	BAD_TZ=			-71;
    public static final int	BAD_VERSION=		-77;
    public static final int	SERVOLDVER=			-83;
    public static final int	OBJECTUSED	 =		-86;
    public static final int	MAXLIMIT	 =		-87;
    public static final int	BADSYSDATE	 =		-88;
    public static final int	PLATNOTLIC=			-89;
    public static final int	LM_SIGN_REQ=		-114;
    public static final int	LM_PUBKEY_ERR=		-115;
    public static final int	LM_NOCROSUPPORT=	-116;

	/* attributes for checkout */
	static final int CO_NOWAIT = 0;
	static final int CO_WAIT = 1;
	static final int CO_QUEUE = 2;
	static final int CO_LOCALTEST = 3;
	static final int CO_TEST = 4;
	/**
	 * DUP_SITE is zero, so site grouping is simply the absence of the other bits;
	 * DUP_USER|DUP_HOST gives 0x0003, and DUP_NONE sits far above the grouping bits.
	 */
	static final int DUP_NONE = 0x4000;	/* don't allow duplicates */
	static final int DUP_SITE = 0;		/* this is the default */
	static final int DUP_USER = 0x0001; /* allow duplicates by user */
	static final int DUP_HOST = 0x0002;
	static final int DUP_DISP = 0x0004;
	static final int DUP_VENDOR = 0x0008; /* Vendor uses this bit */

    /**
     * Treats str as the name of a system property, not as the message; when that property holds a
     * file path, prefix is appended there and the file is closed again, and I/O errors go to
     * standard error instead of being thrown.
     */
    static void debug(String str, String prefix) {
        // Left null so the close step can tell whether opening the file succeeded.
        FileWriter fd = null;

        String t = System.getProperty(str);
        if (t != null) {
            try {
                fd = new FileWriter(t, true /* append */);
                fd.write(prefix);
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
            // fd is non-null once the file opened, so it is closed even when the write itself
            // failed.
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            }

        }


    }

	/**
	 * Policies are exclusive values 1 to 4; the heartbeat flags below start at 0x0100, above every
	 * policy value, so one can be added, e.g. RESTRICTIVE|RETRY_RESTRICTIVE is 0x0201.
	 */
	public static final int RESTRICTIVE =   1;
	public static final int QUEUE =	        2;
	public static final int FAILSAFE =      3;
	public static final int LENIENT =       4;

	/*
	 *	The HEARTBEAT problem flags. Or them together.
	 */
	public static final int MANUAL_HEARTBEAT =      0x0100;
	public static final int RETRY_RESTRICTIVE =     0x0200;
	public static final int ALLOW_FLEXLMD =		    0x0400;

    /**
     * The aliases share values with the bit-length levels (PUBKEY is 2, VERYHIGH is 4), so a
     * switch cannot list both an alias and its target.
     */
    public static final int LM_STRENGTH_LICENSE_KEY = 0;
    public static final int LM_STRENGTH_DEFAULT = 1;
    public static final int LM_STRENGTH_113BIT = 2;
    public static final int LM_STRENGTH_163BIT = 3;
    public static final int LM_STRENGTH_239BIT = 4;
    public static final int LM_STRENGTH_PUBKEY = LM_STRENGTH_113BIT;
    public static final int LM_STRENGTH_VERYHIGH = LM_STRENGTH_239BIT;

    static final int BAD_SOCKET = -1;

	/**
	 * Limits on the lengths of license fields and buffers.
	 */
	static final int MAX_FEATURE_LEN = 30;
	static final int DATE_LEN = 11;
	static final int MAX_VER_LEN = 10;
	static final String RESERVED_FEATURE = "FEATURE";
	static final String RESERVED_INCREMENT = "INCREMENT";
	static final String RESERVED_SERVER = "SERVER";
	static final String RESERVED_USE_SERVER = "USE_SERVER";
	static final int MAX_CONFIG_LINE = 2048;
	static final int MAX_SERVERS = 5;
	static final int NO_TRANSPORT_SPECIFIED = 0;
	static final int MAX_HOSTNAME = 64;
	static final int MAX_SERVER_NAME = 32;
	static final int MAX_HOSTID_LEN = 41;
	static final int MAX_LONG_LEN = 10;	/* strlen("2147483647") */
	static final int MAX_CRYPT_LEN = 20;

	static final int MAX_VENDOR_CHECKOUT_DATA = 32;
	static final int ETHER_LEN = 6;

	static final int MAX_USER_NAME = 20;
	static final int MAX_DAEMON_NAME = 10;
	static final int MAX_DISPLAY_NAME = 32;
	static final int MAX_PLATFORM_NAME = 12;
	static final int MAX_FINDER_TYPE = 20;

	static final int TCP = 1;
	static final int FLAG_GENERIC_SERVER = 8;

	/**
	 * Both timeout sentinels are negative so they cannot be confused with a real timeout value.
	 */
	static final int L_RCVMSG_DEFAULT_TIMEOUT = -9999;
	static final int L_RCVMSG_BLOCK = -999;
	static final String DEFAULT_ENV_SPEC = "LM_LICENSE_FILE";
	static final char PORT_HOST_PLUS_SIGN = '+';

	/**
	 * Presence flags are distinct bits and may be combined in one mask.
	 */
	static final int LM_LICENSE_DUP_PRESENT             = 0x02;
	static final int LM_LICENSE_OVERDRAFT_PRESENT       = 0x20;
	static final int LM_LICENSE_OPTIONS_PRESENT         = 0x80;
	static final int LM_LICENSE_TYPE_PRESENT            = 0x100;
	static final int LM_LICENSE_SUITE_DUP_PRESENT       = 0x200;

	/**
	 * Type values are powers of two, so several types can be held in one bit mask.
	 */
	static final int LM_TYPE_CAPACITY        = 1;
	static final int LM_TYPE_HOST_BASED      = 4;
	static final int LM_TYPE_USER_BASED      = 8;
	static final int LM_TYPE_MINIMUM         = 16;
	static final int LM_TYPE_PLATFORMS      = 32;

	static final int LM_OPT_SUPERSEDE = 0x02; /* Supersede this vendor's
					  * licenses for this feature. */

}
