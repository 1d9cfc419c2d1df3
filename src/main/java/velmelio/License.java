package velmelio;

/**
 * The one entry a vendor's program uses: its VendorInfo, a licence path
 * and the crypt strength (an LM.LM_STRENGTH_* value).
 */
public class License
{

    static final String CVSId = "$Id";

    lm_handle job;

    /**
     * @param licensePath files and port@host entries split on the path
     * separator, or null for the default path
     */
    public License(VendorInfo vendor, String licensePath, int strength)
    {
	job = new lm_handle(vendor, strength);
	// A null path leaves got_config_file unset, so the default path is used.
	if (licensePath != null)
	{
	    job.options.config_file = licensePath;
	    job.options.got_config_file = 1;
	}
	job.licenseObject = this;
    }

    /**
     * @return 0, or the LM error number
     */
    public int checkout(String feature, String version, int count)
    {
	// Never waits for a licence; the job's vendor code is the key and duplicates are grouped by
	// site.
	return lm_ckout.lc_checkout(job, feature, version, count, LM.CO_NOWAIT,
				    job.code, LM.DUP_SITE);
    }

    public void checkin(String feature)
    {
	// Gives the code, or the signature, of the entry it frees, and null when nothing was held or
	// the licence is node-locked.
	String code = featdata.l_checkoff(job, feature, null);

	/* Only a floating licence is handed back to the daemon */
	if (code != null && job.daemon.socket != null)
	{
	    l_message msg = new l_message();
	    l_encode.Strtobyte(msg.param, l_message.MSG_IN_FEATURE, feature, LM.MAX_FEATURE_LEN);
	    l_encode.Strtobyte(msg.param, l_message.MSG_IN_CODE, code, LM.MAX_CRYPT_LEN);
	    l_encode.Strtobyte(msg.param, l_message.MSG_IN_VENDOR, job.vendor, LM.MAX_DAEMON_NAME);
	    msg.sndmsg(job, l_message.LM_CHECKIN);
	    // Leaves daemon.socket null; the next checkout connects again in l_checkout_server.
	    l_connect.lc_disconn(job, 0);
	}
    }

    public int heartbeat()
    {
	return l_message.lc_heartbeat(job, null, 0);
    }

    public String getHostname()
    {
	String hostname = hostid.l_get_local_hostname();
	return (hostname != null) ? hostname : "";
    }

    public String getUsername()
    {
	return System.getProperty("user.name", "");
    }

    public String getDisplay()
    {
	String display = System.getenv("DISPLAY");
	// Without DISPLAY the host name is used, and "" when that is unknown too.
	return (display != null) ? display : getHostname();
    }
}
