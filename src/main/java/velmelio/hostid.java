package velmelio;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Hostid class
 *
 */
class hostid {
	static final String CVSId = "$Id";


	short override;
	static final int NO_EXTENDED = 0x01;


/** Hostid type */
	short type;
/** Long integer hostid */
    static final short HOSTID_LONG = 1;
/** Ethernet address hostid */
    static final short HOSTID_ETHER = 2;
/** Wildcard hostid */
    static final short HOSTID_ANY = 3;
/** User name hostid */
    static final short HOSTID_USER = 4;
/** X window display hostid */
    static final short HOSTID_DISPLAY = 5;
/** Host name hostid */
    static final short HOSTID_HOSTNAME = 6;
/** ID MODULE hostid */
    static final short HOSTID_ID_MODULE = 8;
/** Generic String hostid */
    static final short HOSTID_STRING = 9;
/**  FLEXID1 key hostid */
    static final short HOSTID_FLEXID1_KEY = 10;
/** Disk serial number hostid */
    static final short HOSTID_DISK_SERIAL_NUM = 11;
/** Internet address hostid */
    static final short HOSTID_INTERNET = 12;
/** Demo hostid */
    static final short HOSTID_DEMO = 13;
/** FLEXID2 key hostid */
    static final short HOSTID_FLEXID2_KEY = 14;
/** FLEXID3 key hostid */
    static final short HOSTID_FLEXID3_KEY = 15;
/** FLEXID4 key hostid */
    static final short HOSTID_FLEXID4_KEY = 16;
/** FLEXID5 key hostid */
    static final short HOSTID_FLEXID5_KEY = 17;
/** Serial number or ID hostid */
    static final short HOSTID_SERNUM_ID = 18;
/** Domain hostid */
    static final short HOSTID_DOMAIN = 19;
/** FLEXlock hostid */
	static final short HOSTID_FLEXLOCK = 22;
/** FLEXID6 key hostid */
	static final short HOSTID_FLEXID6_KEY = 23;


/** Intel 32-bit hostid */
	static final short HOSTID_INTEL32 = 24;
	
/** Intel 64-bit hostid */
	static final short HOSTID_INTEL64 = 25;
/** Intel 96-bit hostid */
	static final short HOSTID_INTEL96 = 26;
	
/** PC CPU id hostid */
	static final short HOSTID_PC_CPU = 27;

/** Vendor defined hostid */
	static final short HOSTID_VENDOR = 1000;

	
/** Hostid representation */
	short representation;
/** Normal hostid representation */
    static final short HOSTID_REP_NORMAL = 0;
/** Decimal hostid representation */
    static final short HOSTID_REP_DECIMAL = 1;
	
/** Data for hostid (if used) */
	long data;
/** Name of user */
	String hostid_user;

/** Name of display */
	String hostid_display;

/** Name of host */
	String hostid_hostname;

/** Name of domain */
	String hostid_domain;
	
/** Internet address */
	short[] internet;

/** Serial number / ID string */
	String hostid_sernum_id;
	
/**  Ethernet address */
	byte[] hostid_eth;

/**  Value of integer id */
	int hostid_value;

/**  Value of string id */
	String hostid_string;

/**  Value of flexid 1 */
	long hostid_flexid1;

/**  Value of flexid 2 */
	String hostid_flexid2;
	
/**  Value of flexid 3 */
	String hostid_flexid3;

/**  Value of flexid 4 */
	String hostid_flexid4;

/**  Value of flexid 5 */
	String hostid_flexid5;

/**  Value of flexid 6 */
	String hostid_flexid6;

/** Intel 32-, 64-bit, 96-bit hostids/dongles */
	int[] intel_id;

/* Internal. Used with hostid lists */
	hostid next;

/** Vendor defined hostid type */
	int vendorDefinedId;

/** Strings representations of hostid types */
/** User string hostid representation */
	static final String HOSTID_USER_STRING  		= "USER=";
/** Hostname string hostid representation*/
	static final String HOSTID_HOSTNAME_STRING 	= "HOSTNAME=";
/** Display string hostid representation*/
	static final String HOSTID_DISPLAY_STRING 		= "DISPLAY=";
/** String string hostid representation*/
	static final String HOSTID_STRING_STRING 	= "ID_STRING=";
/** Serial number string hostid representation*/
	static final String HOSTID_SERNUM_ID_STRING	= "ID=";
/** Internet string hostid representation*/
	static final String HOSTID_INTERNET_STRING	= "INTERNET=";
/**  FLEXID6 key string hostid representation*/
	static final String HOSTID_FLEXID6_KEY_STRING	= "FLEXID=6-";	
/**  FLEXID1 key string hostid representation*/
	static final String HOSTID_FLEXID1_KEY_STRING	= "FLEXID=7-";
/**  FLEXID2 key string hostid representation*/
	static final String HOSTID_FLEXID2_KEY_STRING	= "FLEXID=8-";
/**  FLEXID3 key string hostid representation*/
	static final String HOSTID_FLEXID3_KEY_STRING	= "FLEXID=9-";
/**  FLEXID4 key string hostid representation*/
	static final String HOSTID_FLEXID4_KEY_STRING	= "FLEXID=A-";
/**  FLEXID file key string hostid representation*/
	static final String HOSTID_FLEXID_FILE_KEY_STRING="FLEXID=FILE-";
/**  Disk serial number string hostid representation*/
	static final String HOSTID_DISK_SERIAL_NUM_STRING = "DISK_SERIAL_NUM=";
/** Domain string hostid */
	static final String HOSTID_DOMAIN_STRING = "DOMAIN=";
/** SENTINEL key string hostid */
	static final String HOSTID_SENTINAL_KEY_STRING = "SENTINAL_KEY=";
	
/** Short id strings */
/** Short ids string */
	static final String SHORTHOSTID_STRING_STRING = "IDS=";
/** Short disk serial number string*/
	static final String SHORTHOSTID_DISK_SERIAL_NUM_STR = "VSN=";
/** Short string FLEXID1 key */
	static final String SHORTHOSTID_FLEXID1_KEY_STRING	= "FLX=";
/** Short string FLEXID6 key  */
	static final String SHORTHOSTID_FLEXID6_KEY_STRING	= "FL6=";
	
/** Ethernet address length */
	static final int ETHER_LEN = 6;

/**
 * Get hex value of a hex string
 * @param str A hex string, eg. "abcdef01"
 * @return Value of hex string
 * @exception NumberFormatException
 */
	static int getHexValue(String str) throws NumberFormatException {
		int val;
		// The hex value is parsed as a long and then cast, so only the low 32 bits are kept.
		// "ffffffff" comes back as -1, and anything longer than eight hex digits loses its high
		// bits. Values of 0x80000000 and above are negative here, so callers that print them mask
		// with 0xFFFFFFFFL.
		val = (int)Long.parseLong(str, 16) & 0xFFFFFFFF;
		return val;
	}

	public void hostid() {}
	
	/**
	 * Fills iparray with four octets parsed from a dotted address, where -1 marks a "*" wildcard
	 * part. Two or three parts are a shorthand in which the last part is spread over the remaining
	 * octets. A single part gives 0.0.0.0. More than four parts overflow addrs, and an empty part
	 * such as "1..2" fails at charAt, so both throw.
	 */
	private static void inet_to_addr(String internet, short iparray[]) throws NumberFormatException {
		int	found;
		int n = 0;
		int ntkns;
		int pidx;
		int addrs[] = new int [4];

		/* Split on '.', '*' marks a wildcard part */
		ntkns = 0;
		// 46 is '.'. Every part before the last dot is handled here, and the part after the last
		// dot is handled below.
		for (pidx = 0; (found = internet.indexOf(46, pidx)) != -1; pidx = found + 1)
		{
			String str = internet.substring(pidx, found);
			
			if (str.charAt(0) == '*')
				addrs[ntkns++] = -1;
			else 
				addrs[ntkns++] = Integer.parseInt(str);
		}
		String str = internet.substring(pidx);
		if (str.charAt(0) == '*')
			addrs[ntkns++] = -1;
		else addrs[ntkns++] = Integer.parseInt(str);

		// The first ntkns-1 parts map straight onto octets. The last part is placed by the switch
		// because its meaning depends on how many parts came before it.
		for (n = 0; n < ntkns - 1; n++)
		{
			iparray[n] = (short)addrs[n];
		}
		switch(ntkns)
		{
			case 2:
				if (addrs[1] == -1)
				{
					/* a.* */
					iparray[3] = iparray[2] = iparray[1] = -1;
				}
				else
				{
					// In "a.b" form the second number fills the last three octets, so 10.258
					// becomes 10.0.1.2.
					iparray[1] = (short) ((addrs[1] & 0x00ff0000) >> 16);
					iparray[2] = (short) ((addrs[1] & 0x0000ff00) >> 8);
					iparray[3] = (short) ((addrs[1] & 0x000000ff));
				}
				break;
			case 3:
				if (addrs[2] == -1)
				{
					iparray[3] = iparray[2] = -1;
				}
				else
				{
					// In "a.b.c" form the third number fills the last two octets, so 1.2.260
					// becomes 1.2.1.4.
					iparray[2] = (short) ((addrs[2] & 0x0000ff00) >> 8);
					iparray[3] = (short) ((addrs[2] & 0x000000ff));
				}
				break;
			case 4:
				/*  Easy cases */
				iparray[3] = (short)addrs[3];
				break;
			default:
				iparray[0] = iparray[1] = iparray[2] = iparray[3] = 0;
				break;
		}
	}

/**
 * 	Get a hostid object, or a linked list of them, from a hostid string.
 * @param handle A handle (may be fake handle without any data)
 * @param hostid_string Hostid string, optionally a quoted list
 * @param override Override flag
 * @return Hostid object
 * @exception NumberFormatException
 */
	static hostid l_get_id(lm_handle handle, String hostid_string, int override) throws NumberFormatException {
		return l_get_id_wrapped(handle, hostid_string, override, null);
	}


/**
 * 	Get a hostid object, or a linked list of them, from a hostid string.
 * @param handle A handle (may be fake handle without any data)
 * @param hostid_string Hostid string, optionally a quoted list
 * @param override Override flags
 * @param vendorHostidList List of vendor-defined names
 * @return Hostid object
 * @exception NumberFormatException
 */
	static hostid l_get_id(lm_handle handle, String hostid_string, int override, String [] vendorHostidList) throws NumberFormatException {
		return l_get_id_wrapped(handle, hostid_string, override, vendorHostidList);
	}

	/**
	 * Leading and trailing quotes are removed, then each space-separated token becomes one hostid,
	 * linked through next in input order. An empty or blank string yields null.
	 */
	static hostid l_get_id_wrapped(
		lm_handle handle, 
		String hostid_string, 
		int override, 
		String [] vendorHostidList) throws NumberFormatException {

		String tmp;
		hostid id = null;
		hostid curr = null;
		
		/*  If hostid string is quoted, then strip quotes */
		if (hostid_string.startsWith("\"")) 
			hostid_string = hostid_string.substring(1);
		if (hostid_string.endsWith("\"")) 
		{
			hostid_string = hostid_string.substring(0, hostid_string.length() - 1);
		}
		
		StringTokenizer st;		
		st = new StringTokenizer(hostid_string, " ");
		
		while (true)
		{
			try
			{
				tmp = st.nextToken();
			}
			catch(NoSuchElementException e)
			{	
				break;
			}
			
			hostid next = l_get_one_id(handle, tmp, override, vendorHostidList);
			if (id == null) 
			{
				id = next;
				curr = next;
			}
			else 
			{
				curr.next = next;
				curr = next;
			}				
		}
		
		return id;
	}
	
	
	
	/**
	 * Returns InetAddress.toString() of the local host, which has the form "hostname/ip". The
	 * hostname part may be empty. Returns null when the local host cannot be resolved.
	 */
	private static String l_get_local()
	{
		InetAddress inetaddr = null;
		String inetstr;
		
		try
		{
			inetaddr = InetAddress.getLocalHost();
		}
		catch(UnknownHostException e)
		{
			return null;
		}

		inetstr = inetaddr.toString();
		
		return(inetstr);
		
	}

	static String l_get_local_hostname()
	{
		String inetstr;

		inetstr = l_get_local();
		if (inetstr == null) return null;
		
		int slash_idx = inetstr.indexOf("/");
		
		if (slash_idx == -1) return null;
		else
		{
			// The text before the slash is the host name.
			inetstr = inetstr.substring(0, slash_idx);
			return(inetstr);
		}
	}
	
	static String l_get_local_ip()
	{
		String inetstr;
		
		inetstr = l_get_local();
		if (inetstr == null) return null;
		
		int slash_idx = inetstr.indexOf("/");
		
		if (slash_idx == -1) return null;
		else 
		{
			// The text after the slash is the literal IP address, which is what l_host parses.
			inetstr = inetstr.substring(slash_idx + 1);
			return(inetstr);
		}
	}

	
/**
 * Parse a single hostid string
 * @param handle A handle (may be fake handle without any data)
 * @param hostid_string Single hostid string
 * @param override Override flags
 * @param vendorHostidList Array of vendor defined hostid strings
 * @return Hostid object
 * @exception NumberFormatException
 */
	private static hostid l_get_one_id(lm_handle handle, String hostid_string, 
	                                   int override, String[] vendorHostidList) 
	                                   throws NumberFormatException {
		hostid id = new hostid();
		int len = hostid_string.length();
		boolean ishex = true;
		String hexstr = "0123456789abcdefABCDEF";

		// The hex flag covers the whole string and is used only to recognise a 12-digit Ethernet
		// address.
		for (int i = 0; i < hostid_string.length(); i++)
		{
			char ch =hostid_string.charAt(i);
			if (hexstr.indexOf(ch) == -1)
			{
				ishex = false;
				break;
			}
		}

		// Vendor names are checked first, so a vendor-defined name shadows every built-in keyword
		// and prefix below. The full string, prefix included, is kept so that toStringOne can
		// reproduce it.
		id.vendorDefinedId = matchesVendorDefinedList(hostid_string, vendorHostidList);
		
		if (id.vendorDefinedId != -1) {
			id.type = HOSTID_VENDOR;
			id.hostid_string = hostid_string;
		} else if (hostid_string.equalsIgnoreCase("DEMO")) {
			id.type = HOSTID_DEMO;
		} else if (hostid_string.equalsIgnoreCase("ANY")) {
			id.type = HOSTID_ANY;
		} else if (hostid_string.equalsIgnoreCase("FLEXLOCK")){
			id.type = HOSTID_FLEXLOCK;
		} else if (hostid_string.startsWith(HOSTID_USER_STRING)) { 
			id.type = HOSTID_USER;
			id.hostid_user = hostid_string.substring(HOSTID_USER_STRING.length());
		} else if (hostid_string.startsWith(HOSTID_DISPLAY_STRING)) {
			id.type = HOSTID_DISPLAY;
			id.hostid_display = hostid_string.substring(HOSTID_DISPLAY_STRING.length());
		} else if (hostid_string.startsWith(HOSTID_SERNUM_ID_STRING)) {
			id.type = HOSTID_SERNUM_ID;
			id.hostid_sernum_id = hostid_string.substring(HOSTID_SERNUM_ID_STRING.length());
		} else if (hostid_string.startsWith(HOSTID_HOSTNAME_STRING)) {
			id.type = HOSTID_HOSTNAME;
			id.hostid_hostname = hostid_string.substring(HOSTID_HOSTNAME_STRING.length());
		} else if (hostid_string.startsWith(HOSTID_DOMAIN_STRING)) {
			id.type = HOSTID_DOMAIN;
			// DOMAIN shares the hostid_hostname field, and toStringOne reads it from there for
			// DOMAIN.
			id.hostid_hostname = hostid_string.substring(HOSTID_DOMAIN_STRING.length());
		} else if (hostid_string.startsWith(HOSTID_INTERNET_STRING)){
			id.type = HOSTID_INTERNET;
			id.internet = new short [4];
			inet_to_addr(hostid_string.substring(HOSTID_INTERNET_STRING.length()), id.internet);
		} 
/*	Ethernet hostid has format: "12ABCDEF0123" */
		else if ((hostid_string.length() == 2 * 6)	&& (ishex == true)) {
			id.type = HOSTID_ETHER;
			id.hostid_eth = new byte [ETHER_LEN];
			for (int i = 0; i < ETHER_LEN; i++)
			{
				String tmp = hostid_string.substring(i * 2, i * 2 + 2);
				id.hostid_eth[i] = (byte) Integer.parseInt(tmp, 16);
			}
		}
		else if (((len >= 5) && (hostid_string.charAt(4) == '-')) 
		&& ((len == 9) || (len == 19) || (len == 29) )) {
			id.type = (short) parseIntelId(hostid_string, id);
/*	Disk serial number hostid has format "VSN=1A2B3C4D" */
		} else if (hostid_string.startsWith(HOSTID_DISK_SERIAL_NUM_STRING)) {
			id.hostid_value = getHexValue(hostid_string.substring(HOSTID_DISK_SERIAL_NUM_STRING.length()));
			id.type = HOSTID_DISK_SERIAL_NUM;
		} else if (hostid_string.startsWith(SHORTHOSTID_DISK_SERIAL_NUM_STR)) {
			id.hostid_value = getHexValue(hostid_string.substring(SHORTHOSTID_DISK_SERIAL_NUM_STR.length()));
			id.type = HOSTID_DISK_SERIAL_NUM;
		} else if (hostid_string.startsWith(HOSTID_STRING_STRING)){
			id.type = HOSTID_STRING;
			id.hostid_string = hostid_string.substring(HOSTID_STRING_STRING.length());
		} else if (hostid_string.startsWith(HOSTID_FLEXID1_KEY_STRING)) {
			id.type = HOSTID_FLEXID1_KEY;
			id.hostid_flexid1 =  Long.parseLong(hostid_string.substring(HOSTID_FLEXID1_KEY_STRING.length()), 16);
		} else if (hostid_string.startsWith(HOSTID_FLEXID2_KEY_STRING)) {
			id.type = HOSTID_FLEXID2_KEY;
			id.hostid_flexid2 = hostid_string.substring(HOSTID_FLEXID2_KEY_STRING.length());
		} else if (hostid_string.startsWith(HOSTID_FLEXID3_KEY_STRING)) {
			id.type = HOSTID_FLEXID3_KEY;
			id.hostid_flexid3 = hostid_string.substring(HOSTID_FLEXID3_KEY_STRING.length());
		} else if (hostid_string.startsWith(HOSTID_FLEXID4_KEY_STRING)) {
			id.type = HOSTID_FLEXID4_KEY;
			id.hostid_flexid4 = hostid_string.substring(HOSTID_FLEXID4_KEY_STRING.length());
		} else if (hostid_string.startsWith(HOSTID_SENTINAL_KEY_STRING)) {
			// SENTINAL_KEY= is stored as the FLEXID5 type and printed back with the same prefix.
			id.type = HOSTID_FLEXID5_KEY;
			id.hostid_flexid5 = hostid_string.substring(HOSTID_SENTINAL_KEY_STRING.length());
		} else if (hostid_string.startsWith(HOSTID_FLEXID6_KEY_STRING) ||
				   hostid_string.startsWith(SHORTHOSTID_FLEXID6_KEY_STRING)) {
			id.type = HOSTID_FLEXID6_KEY;
			if (hostid_string.startsWith(HOSTID_FLEXID6_KEY_STRING))
				id.hostid_flexid6 = hostid_string.substring(HOSTID_FLEXID6_KEY_STRING.length());
			else
				id.hostid_flexid6 = hostid_string.substring(SHORTHOSTID_FLEXID6_KEY_STRING.length());
		} else if (hostid_string.startsWith(SHORTHOSTID_FLEXID1_KEY_STRING)) {
			id.type = HOSTID_FLEXID1_KEY;
			id.hostid_flexid1 =  Long.parseLong(hostid_string.substring(SHORTHOSTID_FLEXID1_KEY_STRING.length()), 16);
		} else {
			// Anything unmatched is a plain number. A leading '#' means decimal, otherwise it is
			// hex. The result is cut to 32 bits, so "#4294967295" is stored as -1 and printed back
			// unsigned.
			id.type = HOSTID_LONG;
			if (hostid_string.startsWith("#")) {
				id.hostid_value = (int)Long.parseLong(hostid_string.substring(1));
				id.representation = HOSTID_REP_DECIMAL;
			} else {
				id.hostid_value = (int) Long.parseLong(hostid_string, 16);
				id.representation = HOSTID_REP_NORMAL;
			}
		}
		// A type of 0 means nothing was recognised; callers get null instead of an id.
		if(id.type == 0){
			return null;
		}else {
			return(id);
		}
	}
	
	
	/**
	 * Succeeds when any INTERNET entry in the my_hostid list matches the local IP, with wildcard
	 * octets matching anything. On success it returns lm_errno unchanged. Entries of every other
	 * type are ignored. ANY and DEMO, when they are the first entry, skip the check entirely.
	 */
	static int l_host(lm_handle handle, hostid my_hostid) {
		String iface_internet;
		hostid id;
		hostid p;
		/* Only internet hostids are checked against the local address */
		if ( ( my_hostid.type == HOSTID_ANY ) || ( my_hostid.type == HOSTID_DEMO ) )
		{
			/*  Wildcard hostid */
			return handle.lm_errno;
		}
		iface_internet = l_get_local_ip();	/* IP Address--to match IDs */
		if (iface_internet == null) {
			// The local IP could not be determined, so nothing could match.
			handle.SET_ERRNO(-9, 405, 0);
			return handle.lm_errno;
		}
		// Parses the local address with the same INTERNET= rules as license hostids, so both sides
		// can be compared octet by octet.
		id = l_get_one_id(handle, HOSTID_INTERNET_STRING + iface_internet, 0, null);
		for (p = my_hostid; p != null; p = p.next)
		{
			if ((p.type == HOSTID_INTERNET) &&
			(l_inet_cmp(id.internet, p.internet) == 0))
			{
				return handle.lm_errno;
			}
		}
		// No INTERNET entry in the list matched the local address.
		handle.SET_ERRNO(-9, 57, 0);
		return handle.lm_errno;
	}
	
	
	
	/**
 *	Only compare for non-wildcards 
 * @param ipa
 * @param ipb
 * @return Int of -1, 0 or 1 for standard comparisions
 */
	private static int l_inet_cmp(short ipa[], short ipb[])
	{
		int n;
		for (n = 0; n <= 3; n++)
		{
			/* right hand side of expression is license */
			if ((ipb[n] != -1) && (ipa[n] != -1))
			{
				/* B is license, B > A, OUT NOW */
				if (ipb[n] > ipa[n]) return 1;
				if (ipb[n] < ipa[n]) return -1;
			}
		}
		return(0);
	}
	
	
	
/**
 * Check if hostid string matches list of vendor hostid strings
 * @param hostid_string String representation of vendor hostid
 * @param vendorHostidList List of possible vendor hostids
 * @return Integer corresponding to vendor hostid type 
 */
	private static int matchesVendorDefinedList(String hostid_string, String vendorHostidList[]) {
		int idx;
		int equalOffset;
		
		// Quick sanity check.
		if((vendorHostidList == null) || (hostid_string == null)) return -1;
		
		// Pull the name part out of the hostid string 
		// (cut off at the '=' sign).
		equalOffset = hostid_string.indexOf("=");
		String hostidName;
		try{
			// indexOf gives -1 when there is no '=', and substring(0, -1) throws, which the catch
			// below turns into -1.
			hostidName = hostid_string.substring(0, equalOffset);
		}catch(IndexOutOfBoundsException e){
			return -1;
		}
		
		for(idx=0; idx<vendorHostidList.length; idx++)
		{
			if(hostidName.equals(vendorHostidList[idx])) return idx;
		}
		
		return -1;
	}
	
/**
 * 	Parse Intel hostid string
 * @param numstr String representation of intel hostid
 * @param id Returned hostid object
 * @return short
 */
	static short parseIntelId(String numstr, hostid id) {
		// Each '-' group is parsed as a decimal int. The token count picks the type: 2 gives
		// INTEL32, 4 gives INTEL64 and any other count gives INTEL96. A group that fails to parse
		// stops filling, and that slot and those after it stay 0.
		StringTokenizer st;
		String str;
		int i, ntoks;
		
		st = new StringTokenizer(numstr, "-");
		ntoks = st.countTokens();
		if ((ntoks == 2) || (ntoks == 4) || (ntoks == 6))
		{
			id.intel_id = new int[ntoks];
			for (i = 0; i < ntoks; i++)
			{
				try
				{
					str = st.nextToken();
					id.intel_id[i] = Integer.parseInt(str);
				}
				catch(NumberFormatException e)
				{
					break;
				}
			}
		}
		
		if (ntoks == 2) return HOSTID_INTEL32;
		else if (ntoks == 4) return HOSTID_INTEL64;
		else return HOSTID_INTEL96;
	}

	
	
	public String toString()
	{
		StringBuffer retstr = new StringBuffer();
		hostid curr;
		
		retstr.append("HOSTID=");
		
/* We need a more fail proof way of determining if there are more */		
/*	than one host id in the hostid union list */
		if (this.next != null) 
			retstr.append("\"");
		
		for (curr = this; curr != null; curr = curr.next)
		{
			if (curr != this)
				retstr.append(" ");

			curr.toStringOne(retstr);				
		}

		if (this.next != null) 
			retstr.append("\"");

		return retstr.toString();
	}
	
	
/**
 * Append String representation of this single hostid
 * @param retstr Buffer to append to
 */
	public void toStringOne(StringBuffer retstr) {
		
		if (this.type == HOSTID_LONG)
		{
			if (this.representation != HOSTID_REP_DECIMAL)
			{
				/* Must handle unsignedness */
				retstr.append(Long.toString((this.hostid_value) & 0xFFFFFFFFL, 16));
			}
			else
			{
				retstr.append("#" + Long.toString((this.hostid_value) & 0xFFFFFFFFL));
			}
		} else if (this.type == HOSTID_ETHER)
		{
			/* Ethernet address hostid */
			retstr.append("ETHER=");
			if ((this.hostid_eth == null) || (this.hostid_eth.length == 0))
				retstr.append("none");
			else
			for (int nidx = 0; nidx < this.hostid_eth.length; nidx++)
			{
				String stmp = Integer.toHexString(this.hostid_eth[nidx] & 0xFF);
				// Each byte is padded to two digits so that the output keeps its twelve-digit
				// form.
				if (stmp.length() < 2) stmp = "0" + stmp;
				retstr.append(stmp);
			}				
		} else if (this.type == HOSTID_ANY)
		{
			retstr.append("ANY");
		} else if (this.type == HOSTID_USER)
		{
			retstr.append(HOSTID_USER_STRING);
			retstr.append(this.hostid_user);
		}
		else if (this.type == HOSTID_DISPLAY)
		{
			retstr.append(HOSTID_DISPLAY_STRING);
			retstr.append(this.hostid_display);
		}
		else if (this.type == HOSTID_HOSTNAME)
		{
			retstr.append(HOSTID_HOSTNAME_STRING);
			retstr.append(this.hostid_hostname);	
		}
		else if (this.type == HOSTID_INTERNET)
		{
			retstr.append(HOSTID_INTERNET_STRING);
			if ((this.internet == null) || (this.internet.length == 0))
				retstr.append("none");
			else
			for (int nidx = 0; nidx < this.internet.length; nidx++)
			{
				// -1 octets print as "*", the same marker that inet_to_addr reads.
				if (this.internet[nidx] == -1) retstr.append("*");
				else
					retstr.append(this.internet[nidx]);
				if (nidx < this.internet.length - 1) retstr.append(".");
			}
		}
		else if (this.type == HOSTID_DEMO)
		{
			retstr.append("DEMO");					
		}
		else if (this.type == HOSTID_SERNUM_ID)
		{
			retstr.append(HOSTID_SERNUM_ID_STRING);
			retstr.append(this.hostid_sernum_id);	
		}
		else if(this.type == HOSTID_DOMAIN)
		{
			retstr.append(HOSTID_DOMAIN_STRING);
			retstr.append(this.hostid_hostname);
		}
		
		else if(this.type == HOSTID_FLEXLOCK)
		{
			retstr.append("FLEXLOCK");
		}

		else if ((this.type == HOSTID_INTEL32) || (this.type == HOSTID_INTEL64) ||
			  (this.type == HOSTID_INTEL96))
		{
			int idx;

			for (idx = 0; idx < this.intel_id.length; idx++) {
				if (idx != 0) retstr.append("-");
				retstr.append(this.intel_id[idx]);
			}
		} else if (this.type == HOSTID_DISK_SERIAL_NUM) {
			/* Disk serial number hostid */
			retstr.append(HOSTID_DISK_SERIAL_NUM_STRING);
			/* Must handle unsignedness */
			retstr.append(Long.toString((this.hostid_value) & 0xFFFFFFFFL, 16));
		}
		else if ( this.type == HOSTID_STRING) {
			/* Generic string ID */
			retstr.append(HOSTID_STRING_STRING);
			retstr.append(this.hostid_string);
		} else	if (this.type == HOSTID_FLEXID1_KEY)
		{
			/* ID_FLEXID1_KEY hostid type ID */
			retstr.append(HOSTID_FLEXID1_KEY_STRING);
			retstr.append(Long.toHexString(this.hostid_flexid1));
		} else if (this.type == HOSTID_FLEXID2_KEY)
		{
			/* ID_FLEXID2_KEY hostid */
			retstr.append(HOSTID_FLEXID2_KEY_STRING);
			retstr.append(this.hostid_flexid2);
		} else if (this.type == HOSTID_FLEXID3_KEY)
		{
			/* ID_FLEXID3_KEY hostid */
			retstr.append(HOSTID_FLEXID3_KEY_STRING);
			retstr.append(this.hostid_flexid3);
		} else if (this.type == HOSTID_FLEXID4_KEY)
		{
			/* ID_FLEXID4_KEY hostid */
			retstr.append(HOSTID_FLEXID4_KEY_STRING);
			retstr.append(this.hostid_flexid4);
		}
		else if (this.type == HOSTID_FLEXID5_KEY)
		{
			/* Sentinel key */
			retstr.append(HOSTID_SENTINAL_KEY_STRING);
			retstr.append(this.hostid_flexid5);
		}			
		else if (this.type == HOSTID_FLEXID6_KEY)
		{
			retstr.append(HOSTID_FLEXID6_KEY_STRING);
			retstr.append(this.hostid_flexid6);
		}
		else if (this.type==HOSTID_VENDOR)
		{
			// Vendor defined hostids keep their full original string
 			retstr.append(this.hostid_string);
		} else
			retstr.append("UNKNOWN="+this.type);
	}
	
}
