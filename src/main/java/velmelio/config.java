/*
 * Loads license files into a doubly linked list of config entries that starts at handle.line.
 * l_init_file splits the configured file list, or a default path chosen by path separator, into
 * one lf_pointer per file. For each file that opens, l_master_list_lfp builds a chain of up to
 * five lm_server objects from SERVER lines or from a port@host list, and l_allfeat turns each
 * FEATURE or INCREMENT line into a config tagged with that server chain and the file's index. Most
 * parse errors are recorded through handle.SET_ERRNO, and l_init_file returns the final lm_errno.
 */
package velmelio;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
* The class defines a single feature line.  It can hold a
* FEATURE or INCREMENT line, or a PORT_AT_HOST_PLUS marker.
*/

public class config
{
    final static String CVSId = "$Id";

    /** The type of this line: feature, increment or port at host plus. */
    short type;

    /**
     * Feature.
     * @see velmelio.config#type
     */
    final static short CONFIG_FEATURE        = 0;

    /**
     * Increment.
     * @see velmelio.config#type
     */
    final static short CONFIG_INCREMENT      = 1;

    /**
     * Port at host plus.
     * @see velmelio.config#type
     */
    final static short CONFIG_PORT_HOST_PLUS = 100;

    /**
     * Unknown.
     * @see velmelio.config#type
     */
    final static short CONFIG_UNKNOWN        = 9999;

    /** The feature name. */
    String feature;

    /** The version number. */
    String version;

    /** The server's daemon name. */
    String daemon;

    /** the expiration date. */
    String date;

    /** The start date. */
    String startDate;

    /** The number of available licenses. */
    int users;

    /** The code value. */
    String code;

    /** The port at host plus code string. */
    static final String CONFIG_PORT_HOST_PLUS_CODE = "PORT_AT_HOST_PLUS   ";

    /** The server information for this line. */
    lm_server server;

    /** The index of the license file on which this line lives. */
    int lf;

    String lc_vendor_def;
    hostid idptr;

    /**
     * Bit flags set while parsing attributes: 2 for DUP_GROUP, 0x200 for SUITE_DUP_GROUP, 0x100
     * for USER_BASED, HOST_BASED, MINIMUM or PLATFORMS, 0x20 for OVERDRAFT and 0x80 for SUPERSEDE.
     */
    int lc_got_options;
    /**
     * Holds 16384 when DUP_GROUP is absent or NONE and 0 for SITE. Otherwise it ORs U=1, H=2, D=4
     * and V=8, so "UH" gives 3.
     */
    int lc_dup_group;
    int lc_overdraft;
    int lc_cksum;
    int lc_options_mask;
    /**
     * Bits set from attributes: 1 for CAPACITY, 8 for USER_BASED, 4 for HOST_BASED, 0x10 for
     * MINIMUM and 0x20 for PLATFORMS.
     */
    int lc_type_mask;

    String[] lc_supersede_list;
    int lc_suite_dup;

    String lc_vendor_info;
    String lc_dist_info;
    String lc_user_info;
    String lc_asset_info;

    String lc_issuer;
    String lc_notice;
    String lc_serial;
    String lc_issued;

    int lc_user_based;
    int lc_minimum;
    int lc_host_based;
    String[] lc_platforms;

    byte php_next_conf_pos;

    /** The conf state for this line. */
    byte conf_state;
    /**
     * Parsed feature lines get LM_CONF_COMPLETE and port-at-host-plus entries get LM_CONF_MARKER.
     */
    final static byte LM_CONF_COMPLETE = 0;
    final static byte LM_CONF_MARKER   = 1;
    final static byte LM_CONF_CODE     = 2;
    final static byte LM_CONF_BASIC    = 3;
    final static byte LM_CONF_OPTIONS  = 4;

    byte conf_featdata;

    String lc_sign;
    /**
     * Forward and backward links of the list rooted at handle.line. Entries from every file are
     * appended to the one list.
     */
    config next;
    config last;

    /**
     * Attribute names recognized by reformat. Matching is exact and case-sensitive against the
     * text before the first '='.
     */
    static String[] keyWords =
    {
	"VENDOR_STRING",
	"HOSTID",
	"CAPACITY",
	"DUP_GROUP",
	"HOST_BASED",
	"ISSUED",
	"ISSUER",
	"MINIMUM",
	"NOTICE",
	"OVERDRAFT",
	"PLATFORMS",
	"SN",
	"SUITE_DUP_GROUP",
	"SUPERSEDE",
	"USER_BASED",
	"asset_info",
	"ck",
	"dist_info",
	"user_info",
	"vendor_info",
	"START",
	"SIGN"
    };

    /**
     * Returns the keyword whose name equals the token's text before its first '=', or the whole
     * token if it has none. For example "SN=42" gives "SN" and "SNX=42" gives null.
     */
    static String getKeyword(String s)
    {
        for (int i = 0; i < keyWords.length; i++)
        {
	    int equals = s.indexOf('=');
	    if (equals == -1)
	        equals = s.length();

	    if(s.substring(0,equals).equals(keyWords[i]))
	    {
	        return keyWords[i];
	    }
	}
	return null;
    }

    /**
     * Accepts only the ASCII digits 0 to 9.
     */
    static boolean isdigit(char c)
    {
        final String filter = "0123456789";
	if(filter.indexOf(c) == -1)
	{
	    return false;
	}
	return true;
    }

    /**
     * Gets all of the licenses from a single license file.
     */
    static int
    l_allfeat(lm_handle handle, lf_pointer lf_ptr, lm_server server, int lfptr)
    {
	int n;
	String line;
	config conf;
        config last;	//conf items

	n = 0;

	// Walks to the current tail so this file's entries follow those already loaded from earlier
	// files.
	if (handle.line != null)
	{
	    last = handle.line;
	    while (last.next != null)
		last = last.next;
	}
	else
	    last = null;

	// A port-at-host-plus pointer has no lines to parse and contributes one marker entry.
	if (lf_ptr.type == lf_pointer.LF_PORT_HOST_PLUS)
	{
	    return portathost_plus(handle, last, server, lfptr);
	}
	else
	{
	    // Rewinds the file because l_master_list_lfp has already read through it looking for
	    // SERVER lines.
	    lf_ptr.l_lfseek(0);
	    while ((line = lf_ptr.l_lfgets()) != null)
	    {
		if (line.length() == 0)
		    continue;
		char ch = '\0';
		try
		{
		    ch = line.charAt(0);
		}
		catch(StringIndexOutOfBoundsException e)
		{
		}

		if (ch == '\r')
		    continue;

		// with option flag 2 set, a '+' line or USE_SERVER ends the
		// scan and a single PORT_AT_HOST_PLUS entry is added instead
		if ((handle.options.flags & 2) != 0 &&
		    (ch == '+' || (line.equals("USE_SERVER"))))

		{
		    // Ends the scan early. Features already appended stay in the list, but the return
		    // value is 1 rather than their count.
		    return portathost_plus(handle, last, server, lfptr);
		}
		else
		{
		        // Each line gets a fresh config. Lines that fail to parse, including SERVER and
		        // comment lines, are dropped, though the parse may already have set an error.
		        conf = new config();
			if (l_parse_feature_line(handle, line, conf, lf_ptr))
			{
			    conf.conf_state = LM_CONF_COMPLETE;
			    conf.server = server;
			    conf.lf = lfptr;
			    n++;

			    conf.last = last;
			    if (last != null)
				last.next = conf;
			    else
			        handle.line = conf;
			    last = conf;

			}
		}
	    }

	}
	// Counts only the lines accepted as FEATURE or INCREMENT.
	return n;
    }


    static int l_init_file(lm_handle handle)
    {
        int n = 0;
	String files = null;
	char path_separater = ':';

	// Clears any earlier error before loading starts.
	handle.SET_ERRNO(0, 59, 0);

	try
	{
	    String ps;
	    // Falls back to ':' when the property is missing or a SecurityManager refuses access.
	    ps = System.getProperty("path.separator");
	    if(ps != null)
	        path_separater = ps.charAt(0);
	}
	catch (SecurityException e)
	{
	    //ignore
	}

        // An explicitly configured file list takes precedence over the built-in default path.
        if (files == null && handle.options.got_config_file != 0)
	{
	    files = handle.options.config_file;
   	}

        if (files == null)
	{
	    String filename;
            // A ':' separator selects the Unix-style default path, and any other separator selects
            // the drive-letter path.
            if (path_separater == ':')
	    {
	        String slash = File.separator;
		filename = new StringBuffer(slash).append("usr").append(slash).append("local").append(slash).append("velmelio").append(slash).append("licenses").append(slash).append("license.dat").toString();
            } 
	    else 
	    {
		filename = new StringBuffer("C:").append(File.separator).append("VELMELIO").append(File.separator).append("LICENSE.DAT").toString();
	    }

            files = filename;
	}

	// Drops the previous job's licenses before the file tables are rebuilt.
	handle.l_free_job_license();
	// Counts files as separators plus one, so "a.dat:b.dat" gives 2 and "a::b" gives 3, with an
	// empty middle name.
	handle.lm_numlf = 1;
	for (int index = 0; index < files.length(); index++)
	{
	    if (files.charAt(index) == path_separater)
	    {
		handle.lm_numlf++;
	    }
	}

	handle.lic_files = new String[handle.lm_numlf];
	handle.license_file_pointers = new lf_pointer[handle.lm_numlf];

	int begin = 0;
	if (handle.lm_numlf != 1)
	{
	    for (int lp = 0; lp < handle.lm_numlf; lp++)
	    {
	        try
		{
		    handle.license_file_pointers[lp] = new lf_pointer();
		    if (lp != 0)
		    {
			handle.license_file_pointers[lp - 1].next = handle.license_file_pointers[lp];
		    }

		    // The last segment has no separator after it, so indexOf returns -1 and the rest of
		    // the string is taken.
		    int index = files.indexOf(path_separater, begin);
		    if (index == -1)
		    {
			handle.lic_files[lp] = files.substring(begin);
		    }
		    else
		    {
			handle.lic_files[lp] = files.substring(begin, index);
		    }

		    begin = index + 1;
		}
		catch(StringIndexOutOfBoundsException e)
		{
		    //ignore
		}
	    }
	}
	else
	{
	    handle.lic_files[0] = files;
	    handle.license_file_pointers[0] = new lf_pointer();
	}

	handle.lfptr = 0;

	// Each file gets its own five server slots, so server chains are never shared between files.
	for (int index = 0; index < handle.lm_numlf; index++)
	{
	    lm_server servers[] = new lm_server[5];
	    for (int i = 0; i < servers.length; i++)
	    {
		servers[i] = new lm_server();
	    }

	    lf_pointer lf_ptr;
	    lf_ptr = handle.license_file_pointers[index];
	    // A return of 0 from l_open_file means the file opened. Only opened files are scanned.
	    if(lf_ptr.l_open_file(handle.lic_files[index]) == 0)
	    {
	        n++;
	    	lm_server server = l_master_list_lfp(handle, lf_ptr, servers);
	    	// The no-server error (-13) raised by l_master_list_lfp is overwritten, and the
	    	// feature lines are still read with a null server.
	    	if (handle.lm_errno == -13)
		    handle.SET_ERRNO(0, 61, 0);

	    	// handle.lfptr is the index of the current file and is stored in each config's lf
	    	// field.
	    	l_allfeat(handle, lf_ptr, server, handle.lfptr);

		// Only plain file pointers are closed here.
		if (lf_ptr.type == lf_pointer.LF_FILE_PTR)
		{
		    lf_ptr.l_lfclose();
		}
	    }
	    else if (handle.lm_errno == 0)
	    {
	    	// An open failure that set no error of its own is recorded as -1.
	    	handle.SET_ERRNO(-1, 62, 0);
	    }

	    // The index advances even for files that failed to open, so it stays aligned with
	    // lic_files.
	    handle.lfptr++;
	}
	handle.lfptr = 0;

	// If at least one file opened, a leftover -1 or -61 error is replaced.
	if ((n != 0) &&
	    ((handle.lm_errno == -1) ||
	    (handle.lm_errno == -61)))
	{
	    handle.SET_ERRNO(0, 63, 0);
	}
	return handle.lm_errno;
    }

    private static lm_server l_master_list_lfp(lm_handle handle, lf_pointer lf_ptr, lm_server servers[])
    {
        String line;
	// x is the index of the last filled server slot. It starts at -1, meaning none.
	int x = -1;

	if (lf_ptr.type != lf_pointer.LF_PORT_HOST_PLUS)
	{
	    while ((line = lf_ptr.l_lfgets()) != null)
	    {
	        if (line.length() == 0)
		    continue;

		// A rejected line leaves slot x+1 to be filled by the next SERVER line. Each accepted line
		// is linked to the one before it.
		if (l_parse_server_line(handle, line, servers[x+1]) != 0)
		{
	    	    if (++x > 0)
		    	servers[x-1].next = servers[x];

		    // Stops after the fifth server because the array holds five slots.
		    if (x == 4)
		    	break;
		}
	    }
	}
	else
	{
	    // The commspec is a comma separated list of port@host entries,
	    // each optionally preceded by a '+'.

	    String comspec = lf_ptr.commspec;

	    int begin = 0;
	    boolean done = false;
	    for(;;)
	    {
		char ch = '\0';
		try
		{
		    ch = comspec.charAt(begin);
		}
		catch(StringIndexOutOfBoundsException e)
		{
		    //ignore
		}

		// A leading '+' on an entry is skipped. The entry's text starts after it.
		if(ch == '+')
		{
		    begin++;
		}

		line = null;
		int index = 0;

		while (true)
		{
		    // The entry runs to the next comma. The final entry has no comma, so it takes the rest
		    // of the string and sets done.
		    if ((index = comspec.indexOf(',', begin)) == -1)
		    {
			line = new String(comspec.substring(begin));
			done = true;
			break;
		    }
		    else
		    {
			try
			{
			    line = new String(comspec.substring(begin, index));
			}
			catch(StringIndexOutOfBoundsException e)
			{
			    //ignore
			}
			break;
		    }
		}

		// Each entry fills the next slot in order.
		l_parse_commtype(handle, line, servers[++x]);

		if (done == false)
		{
		    begin = index + 1;
		    // Links to the following slot before that slot is filled, so that the chain ends at
		    // the last parsed entry.
		    servers[x].next = servers[x + 1];
		}
		else
		    servers[x].next = null;

		if (done)
		    break;
	    }
	}

	// Returns the chain head only if some server was parsed and no -2 parse error is pending. If
	// none was found, it records -13.
	if (x >= 0 && handle.lm_errno != -2)
	   return servers[0];
	else if ((x == -1) && (handle.lm_errno != -2))
	   handle.SET_ERRNO(-13, 66, 0);

	return null;
    }

    /**
     * Parses a "port@host" entry, for example "1234@alpha" gives port 1234 and name "alpha".
     * Without an '@', only commtype is set. A non-numeric port leaves -1.
     */
    private static void l_parse_commtype(lm_handle handle, String str, lm_server server)
    {
	String str1 = null;
	String str2 = null;

	int port = -1;

	server.commtype = 1;
	int pos = str.indexOf('@');
	if (pos == -1)
	  return;

	try
	{
	    str1 = new String(str.substring(0,pos));
	}
	catch(StringIndexOutOfBoundsException e)
	{
	    //ignore
	}
	try
	{
	    port = Integer.parseInt(str1);
	}
	catch(NumberFormatException e)
	{
	    //ignore
	}
	str2 = new String(str.substring(pos+1));

	server.port = port;
	server.name = str2;
    }

    static boolean l_parse_feature_line(lm_handle handle, String line, config conf, lf_pointer lfptr)
    {
	boolean retval = false;

	final int TYPE_IDX        = 0;
	final int FEATURE_IDX     = 1;
	final int DAEMON_IDX      = 2;
	final int VERSION_IDX     = 3;
	final int EXP_DATE_IDX    = 4;
	final int USERS_IDX       = 5;
	final int KEY_IDX         = 6;
	final int STRING_IDX      = 7;
	final int HOST_IDX        = 8;
	// Positional field indices for a line such as "FEATURE f1 vd 1.0 permanent 4 ABCDEF123456
	// VENDOR_STRING=x".
	final int MAX_PARSED_LINE = 100;

	String[] str_array = new String[MAX_PARSED_LINE];
	int i;

	// i is the number of tokens, where a quoted run counts as one token.
	i = lparse_string(line, str_array, MAX_PARSED_LINE, ' ');
	if (i == 0)
	    return false;

	boolean type_set = false;
        if(str_array[TYPE_IDX].equals("FEATURE"))
	{
	    conf.type = CONFIG_FEATURE;
	    type_set = true;
	}
        else if(str_array[TYPE_IDX].equals("INCREMENT"))
	{
	    conf.type = CONFIG_INCREMENT;
	    type_set = true;
	}

	if (type_set)
	{
	    Hashtable h = null;
	    // Handles a quoted vendor string at position 7: code is taken from position 6, hostid from
	    // position 8, and the field count is forced to 6.
	    if ((i > STRING_IDX) && str_array[STRING_IDX].startsWith("\""))
	    {
		h = new Hashtable();
		h.put("code", str_array[KEY_IDX]);

		String tmp =  str_array[STRING_IDX].substring(1);
		if(tmp.endsWith("\""))
		   tmp = tmp.substring(0,tmp.length() - 1);
		h.put("VENDOR_STRING", tmp);
		if(i > HOST_IDX)
		    h.put("HOSTID", str_array[HOST_IDX]);
		i = USERS_IDX + 1;
		h.put("nflds",new Integer(i));
	    }
	    else
		h = reformat(str_array);

	    i = ((Integer)h.get("nflds")).intValue();

	    // With 7 fields, the 12-character token at position 6 becomes the code and the count drops
	    // to 6. A line with only 6 fields keeps code null, which is accepted.
	    if ((i > KEY_IDX) && (str_array[KEY_IDX].length() <= 21))
	    {
		h.put("code", str_array[KEY_IDX]);
		i--;
	    }

	    // too few positional fields
	    if (i <= USERS_IDX)
		return false;

	    conf.next = null;
	    String tmp = str_array[VERSION_IDX];
	    if (l_valid_version(tmp) == true)
	    {
		conf.version = str_array[VERSION_IDX];

		if (str_array[FEATURE_IDX].length() <= 30)
		{
		    conf.feature = str_array[FEATURE_IDX];
		    conf.daemon = str_array[DAEMON_IDX];

		    // "permanent" is stored as a fixed date string. Other dates longer than 11 characters
		    // are rejected.
		    if (str_array[EXP_DATE_IDX].equalsIgnoreCase("permanent"))
		    {
			conf.date = "01-jan-0000";
		    }
		    else if (str_array[EXP_DATE_IDX].length() > 11)
		    {
			handle.SET_ERRNO(-2, 6, 0);
			return false;
		    }
		    else
		    {
			conf.date = str_array[EXP_DATE_IDX];
		    }

		    // "uncounted" means 0 users. A non-numeric count fails the line with error 411.
		    if (str_array[USERS_IDX].equalsIgnoreCase("uncounted"))
		    {
			conf.users = 0;
		    }
		    else
		    {
			try
			{
			    conf.users = Integer.parseInt(str_array[USERS_IDX]);
			}
			catch(NumberFormatException e)
			{
			    handle.SET_ERRNO(-2, 411, 0);
			    return false;
			}
		    }

		    conf.code = (String) h.get("code");
		    // A code shorter than 12 characters fails the line. A missing code skips this check.
		    if (conf.code != null && conf.code.length() < 12)
		    {
			handle.SET_ERRNO(-2, 410, 0);
			retval = false;
		    }
		    else
		    {
			String str;
			str = (String) h.get("VENDOR_STRING");
			if (str != null)
			    conf.lc_vendor_def = str;

			// Both group fields use the same encoding: 16384 by default or NONE, 0 for SITE, and
			// letter bits otherwise.
			conf.lc_dup_group = 16384;
			if ((str = (String) h.get("DUP_GROUP")) != null)
			{
			    conf.lc_dup_group = 0;
			    conf.lc_got_options |= 2;
			    if (str.equals("SITE"))
				conf.lc_dup_group = 0;
			    else if (str.equals("NONE"))
				conf.lc_dup_group = 16384;
			    else
			    {
				if (str.indexOf('U') > -1)
				    conf.lc_dup_group |= 1;
				if (str.indexOf('D') > -1)
				    conf.lc_dup_group |= 4;
				if (str.indexOf('H') > -1)
				    conf.lc_dup_group |= 2;
				if (str.indexOf('V') > -1)
				    conf.lc_dup_group |= 8;
			    }
			}

			conf.lc_suite_dup = 16384;
			if ((str = (String) h.get("SUITE_DUP_GROUP")) != null)
			{
			    conf.lc_suite_dup = 0;
			    conf.lc_got_options |= 0x200;
			    if (str.equals("SITE"))
				conf.lc_suite_dup = 0;
			    else if (str.equals("NONE"))
				conf.lc_suite_dup = 16384;
			    else
			    {
				if (str.indexOf('U') > -1)
				    conf.lc_suite_dup |= 1;
				if (str.indexOf('D') > -1)
				    conf.lc_suite_dup |= 4;
				if (str.indexOf('H') > -1)
				    conf.lc_suite_dup |= 2;
				if (str.indexOf('V') > -1)
				    conf.lc_suite_dup |= 8;
			    }
			}

			if ((str = (String) h.get("HOSTID")) != null)
			{
			    // The raw HOSTID value is passed unquoted. l_parse_server_line instead wraps its
			    // hostid in quotes.
			    conf.idptr = hostid.l_get_id(handle, str, 0);
			}

			if ((str = (String) h.get("SIGN")) != null)
			{
			    conf.lc_sign = str;
			}

			if ((str = (String) h.get("NOTICE")) != null)
			{
			    conf.lc_notice = str;
			}

			if ((str = (String) h.get("CAPACITY")) != null)
			{
			    conf.lc_type_mask |= 1;
			}

			// An empty value defaults to the line's user count. Unlike USERS, these numeric values
			// are parsed without a catch, so a NumberFormatException leaves the method.
			if ((str = (String) h.get("USER_BASED")) != null)
			{
			    conf.lc_got_options |= 0x100;
			    conf.lc_type_mask |= 8;
			    if (str.length() == 0)
				conf.lc_user_based = conf.users;
			    else
				conf.lc_user_based = Integer.parseInt(str);
			}

			if ((str = (String) h.get("HOST_BASED")) != null)
			{
			    conf.lc_got_options |= 0x100;
			    conf.lc_type_mask |= 4;
			    if (str.length() == 0)
				conf.lc_host_based = conf.users;
			    else
				conf.lc_host_based = Integer.parseInt(str);
			}

			if ((str = (String) h.get("MINIMUM")) != null)
			{
			    conf.lc_got_options |= 0x100;
			    conf.lc_type_mask |= 0x10;
			    conf.lc_minimum = Integer.parseInt(str);
			}

			if ((str = (String) h.get("OVERDRAFT")) != null)
			{
			    conf.lc_got_options |= 0x20;
			    conf.lc_overdraft = Integer.parseInt(str);
			}

			if ((str = (String) h.get("PLATFORMS")) != null)
			{
			    conf.lc_got_options |= 0x100;
			    conf.lc_type_mask |= 0x20;
			    conf.lc_platforms = toStringArray(str);
			}

			if ((str = (String) h.get("SUPERSEDE")) != null)
			{
			    conf.lc_got_options |= 0x80;
			    conf.lc_supersede_list = toStringArray(str);
			    conf.lc_options_mask |= 2;
			}

			if ((str = (String) h.get("ISSUER")) != null)
			{
			    conf.lc_issuer = str;
			}

			if ((str = (String) h.get("ISSUED")) != null)
			{
			    conf.lc_issued = str;
			}

			if ((str = (String) h.get("SN")) != null)
			{
			    conf.lc_serial = str;
			}

			if ((str = (String) h.get("START")) != null)
			{
			    conf.startDate = str;
			}

			if ((str = (String) h.get("ck")) != null)
			{
			    conf.lc_cksum = Integer.parseInt(str);
			}

			if ((str = (String) h.get("vendor_info")) != null)
			{
			    conf.lc_vendor_info = str;
			}

			if ((str = (String) h.get("asset_info")) != null)
			{
			    conf.lc_asset_info = str;
			}

			if ((str = (String) h.get("user_info")) != null)
			{
			    conf.lc_user_info = str;
			}

			if ((str = (String) h.get("dist_info")) != null)
			{
			    conf.lc_dist_info = str;
			}
			retval = true;
		    }
		}
		else
		{
		    // feature name is too long
		    handle.SET_ERRNO(-2, 5, 0);
		    retval = false;
		}
	    }
	    else
	    {
		// invalid version number
		handle.SET_ERRNO(-77, 4, 0);
		retval = false;
	    }
	}
	else
	{
	    retval = false;
	}

	return retval;
    }

    /**
     * Expects "SERVER name hostid [port]". Extra tokens beyond five are ignored, and lines with
     * fewer than three tokens or another first word are rejected with 0.
     */
    private static int l_parse_server_line(lm_handle handle, String line, lm_server server)
    {
	String[] str_array = new String[5];
	int i;
	final int SERVER_IDX      = 0;
        final int NAME_IDX        = 1;
        final int ID_IDX          = 2;
	final int PORT_IDX        = 3;

	i = lparse_string(line, str_array, str_array.length, ' ');

	if (i < 3 || !(str_array[SERVER_IDX].equals("SERVER")))
	    return 0;

	if (str_array[NAME_IDX].length() <= 64)
	{
	    server.name = str_array[NAME_IDX];
	    // "this_host" is replaced by the local host name. A lookup failure is rethrown as an
	    // unchecked RuntimeException.
	    if(server.name.equalsIgnoreCase("this_host"))
	    {
		try
		{
		    server.name = InetAddress.getLocalHost().getHostName();
		}
		catch(UnknownHostException e)
		{
		    throw new RuntimeException(e.getMessage());
		}
	    }
	}
	else
	{
	    // server name longer than 64 characters
	    handle.SET_ERRNO(-2, 68, 0);
	    return 0;
	}

	// A hostid that l_get_id cannot resolve rejects the whole SERVER line.
	server.idptr = hostid.l_get_id(handle, "\"" + str_array[ID_IDX] +"\"", 0);
	if (server.idptr == null)
	    return 0;

	// Port stays -1 when absent or non-numeric. commtype 0 distinguishes SERVER lines from
	// port@host entries, which use 1.
	server.port = -1;
	server.commtype = 0;
	if (i > PORT_IDX)
	{
	    try
	    {
		server.port = Integer.parseInt(str_array[PORT_IDX]);
	    }
	    catch(NumberFormatException e)
	    {
	        System.out.println(e);
	    }
	}
	server.next = null;

	return 1;
    }

    /**
     * Accepts at most 10 characters of digits with at most one '.'. "1.0" passes, "1.0.1" fails,
     * and an empty string passes.
     */
    static boolean l_valid_version(String s)
    {
	boolean dot_seen = false;

	if (s == null)
	    return false;

	if (s.length() > 10)
	   return false;

	for (int index = 0; index < s.length(); index++)
	{
	    char p = s.charAt(index);
	    if (isdigit(p) == false)
	    {
		if ((p != '.') || dot_seen)
		{
		    return false;
		}
		else
		{
		    dot_seen = true;
		}
	    }
	}

	return true;
    }

    static int lparse_string(String line, String[] str_array, int max_fields, char delim)
    {
        int i;

	char[] ca = new char[1];
	ca[0] = delim;
        // StringTokenizer skips empty tokens, so runs of delimiters collapse and never yield empty
        // fields.
        StringTokenizer st = new StringTokenizer(line, new String(ca));

	int rc = 0;

	for (i = 0; i < str_array.length; i++)
	{
	   String tok = null;

	   try
	   {
	       tok = st.nextToken();
	   }
	   catch (NoSuchElementException nse)
	   {
	       return (rc);
   	   }

	   str_array[i] = tok;
	   rc += 1;

	   // A token containing a quote absorbs the following tokens until one ends with a quote,
	   // joined by single spaces. For example, '"a' and 'b"' become '"a b"'.
	   if(tok.indexOf("\"") < 0)
	   {
		continue;
	   }
	   else
	   {
	       while(tok.endsWith("\"") != true)
	       {
		   try
		   {
		       tok = st.nextToken();
		   }
		   catch(NoSuchElementException e)
		   {
		       break;
		   }

		   str_array[i] = new StringBuffer(str_array[i]).append(" ").append(tok).toString();
	       }
	   }
	}

	// The count never exceeds str_array.length. Tokens left over after that are ignored.
	return rc;
    }

    private static int portathost_plus(lm_handle handle, config conf, lm_server server, int lfptr)
    {
        // Builds a marker entry with a fixed code and the handle's vendor as its daemon, appended
        // after conf. It always returns 1.
        config item = new config();

	item.type = CONFIG_PORT_HOST_PLUS;

	item.conf_state = LM_CONF_MARKER;
	item.server = server;
	item.lf = lfptr;
	item.code = CONFIG_PORT_HOST_PLUS_CODE;
	item.daemon = handle.vendor;

	item.last = conf;
	if (conf != null)
	  conf.next = item;
	else
	  handle.line = item;
	conf = item;

	return 1;
    }

    /**
    * Collects the keyword=value attributes of a parsed line into a table and
    * stores the number of positional (non-keyword) fields under "nflds".
    */

    static Hashtable reformat(String[] str_array)
    {
        Hashtable h = new Hashtable();
	int nflds = 0;
	for(int i = 0; i < str_array.length; i++)
	{
	    // Stops at the first empty slot, which follows the last token lparse_string filled.
	    if(str_array[i] == null)
	    {
		break;
	    }
	    String keyword = getKeyword(str_array[i]);
	    if(keyword == null)
	    {
		nflds++;
	    }
	    else
	    {
  	        String rhs = "";
		int equals = str_array[i].indexOf("=");
		// A keyword with no value, or ending in '=', maps to "". Surrounding quotes are stripped,
		// and '""' becomes "". A repeated keyword overwrites the earlier value.
		if(equals > -1 && equals < str_array[i].length() -1)
		{
			  rhs = str_array[i].substring(equals + 1).trim();
			  if(rhs.startsWith("\"") && rhs.endsWith("\""))
			  {
			      if(rhs.length() > 2)
			      {
				  rhs = rhs.substring(1,rhs.length() -1);
			      }
			      else
			      {
				  rhs = "";
			      }
			  }
		}
	        h.put(keyword,rhs);
	    }
	}

        h.put("nflds",new Integer(nflds));
	return h;
    }

    /**
     * String representation of the config object.
     */
    public String toString()
    {

	// Writes the fields in feature-line order. Unset string fields print as "null". Hostid,
	// VENDOR_STRING and SIGN are added only when set.
	StringBuffer buffer = new StringBuffer();

	switch (type) {
	    case CONFIG_FEATURE:
		    buffer.append("FEATURE");
		    break;

	    case CONFIG_INCREMENT:
		    buffer.append("INCREMENT");
		    break;

	    case CONFIG_PORT_HOST_PLUS:
		    buffer.append("PORT_HOST_PLUS");
		    break;

	    default:
		    buffer.append("UNKNOWN");
		    break;
	}

	buffer.append(" ");
	buffer.append(feature);
	buffer.append(" ");
	buffer.append(daemon);
	buffer.append(" ");
	buffer.append(version);
	buffer.append(" ");
	buffer.append(date);
	buffer.append(" ");
	buffer.append(users);
	buffer.append(" ");
	buffer.append(code);

	if (idptr != null) {
		buffer.append(" ");
		buffer.append(idptr.toString());
	}

	if (lc_vendor_def != null) {
		buffer.append(" VENDOR_STRING=");
		buffer.append(lc_vendor_def);
	}

	if (lc_sign != null) {
		buffer.append(" SIGN=");
		buffer.append(lc_sign);
	}

	return buffer.toString();
    }

    public static String[] toStringArray(String str)
    {
        String[] retval = null;

        // Splits on default whitespace, so "a b" gives {"a", "b"}. A string with no tokens returns
        // null rather than an empty array.
        StringTokenizer st = new StringTokenizer(str);

        int tokencount = st.countTokens();
        if (tokencount > 0)
        {
	    retval = new String[tokencount];
	    int i = 0;
	    while (true)
	    {
		if(i < tokencount)
		{
	            try
		    {
                        retval[i++] = st.nextToken();
		    }
		    catch(NoSuchElementException e)
		    {
			break;
		    }
		}
		else
			break;
    	    }
        }
	return retval;
    }
}
