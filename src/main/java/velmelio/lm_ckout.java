package velmelio;

/**
 * Checks a feature out: the vendor keys, then each line of the licence
 * path, locally for an uncounted line, from the vendor daemon otherwise.
 */
class lm_ckout
{
    static final String CVSId = "$Id";

    /**
     * @return 0, or the error number, which is also left in job.lm_errno
     */
    static int lc_checkout(lm_handle job, String feature, String version, int nlic,
	int flag, vendorcode key, int dup_group)
    {
	/* Nothing is checked out with keys that are refused */
	if (l_crypt.l_getattr_init(job, key, job.vendor) != 0)
	    return(job.lm_errno);
	return(l_checkout_lines(job, feature, version, nlic, flag, key, dup_group));
    }

    /*
     * Walk the lines of the licence path for feature.  Returns 0 at the
     * first line that gives a licence, else the error of the last line
     * refused, or the error of the walk where no line was found.
     */
    static int l_checkout_lines(lm_handle job, String feature, String version,
	int nlic, int flag, vendorcode key, int dup_group)
    {
	config_find cf = new config_find();
	config conf;
	int err = 0;

	// With get_marker 1, the port@host entries of the path come back as CONFIG_PORT_HOST_PLUS
	// markers after the feature's lines.
	while ((conf = cf.l_next_conf_or_marker(job, feature, 1, 0)) != null)
	{
	    // A marker has no line to check locally, so it goes straight to its server.
	    if (conf.type != config.CONFIG_PORT_HOST_PLUS)
	    {
		if (!job.vendor.equals(conf.daemon))
		    continue;		/* another vendor's line */
		// A refused line keeps its error and the walk goes on; only the last error survives.
		if ((err = l_check_conf(job, conf, version, key)) != 0)
		    continue;
		if (conf.users == 0)
		{
		    /* uncounted: no server */
		    if (conf.idptr != null && hostid.l_host(job, conf.idptr) != 0)
		    {
			err = LM.NOTTHISHOST;
			continue;
		    }
		    // Held without a daemon; l_featon marks the entry node-locked, so checkin sends
		    // nothing for it.
		    featdata.l_featon(job, feature, version, nlic, key, conf);
		    return(0);
		}
	    }
	    // A queued licence returns FEATQUEUE, not 0, so the walk goes on to the next line.
	    if ((err = l_checkout_server(job, conf, feature, version, nlic, flag,
					 key, dup_group)) == 0)
		return(0);
	}
	// err is 0 when no line was found; lm_errno then keeps the walk's own error, such as NOFEATURE
	// or NOCONFFILE.
	if (err != 0)
	    job.SET_ERRNO(err, 600, 0);
	return(job.lm_errno);
    }

    /*
     * The local checks of one line: version, expiry, code, start date.
     */
    private static int l_check_conf(lm_handle job, config conf, String version,
	vendorcode key)
    {
	String c, s;
	int strength = job.getStrength();

	if (l_encode.l_compare_version(job, conf.version, version) < 0)
	    return(LM.OLDVER);
	if (l_get_date.l_date(job, conf.date) != 0)
	    return(job.lm_errno);
	// Strength 0 checks the code field, every other strength the SIGN field.
	c = (strength == 0) ? conf.code : conf.lc_sign;
	s = l_crypt.l_crypt_private(job, conf, l_get_date.l_extract_date(c), key);
	// Above strength 1 a good line answers "ok"; at 0 and 1 the computed value must equal c,
	// ignoring case.
	if (!s.equalsIgnoreCase((strength > 1) ? "ok" : c))
	    return((s.length() == 0 && job.lm_errno != 0) ? job.lm_errno : LM.BADCODE);
	// Only a 20-character value carries a start date to check.
	if (c != null && c.length() == 20 &&
	    l_get_date.l_start_ok(job, l_get_date.l_extract_date(c)) != 0)
	    return(job.lm_errno);
	return(0);
    }

    /*
     * Check a feature out of the daemon that serves conf.  A refusal
     * releases the connection.
     */
    static int l_checkout_server(lm_handle job, config conf, String feature,
	String version, int nlic, int flag, vendorcode key, int dup_group)
    {
	l_message msg = new l_message();
	int err;

	if (l_connect.l_connect(job, conf.server, conf.daemon, 1) == null)
	{
	    // A failed connect that set no error is reported as NOSERVER.
	    if (job.lm_errno == 0)
		job.SET_ERRNO(LM.NOSERVER, 601, 0);
	    return(job.lm_errno);
	}
	if (job.options.no_traffic_encrypt == 0 && !l_connect.l_handshake(job))
	    return(job.lm_errno);

	l_encode.l_encode_int(msg.param, l_message.MSG_CO_N, nlic);
	l_encode.l_encode_int(msg.param, l_message.MSG_CO_WAIT, flag);
	l_encode.Strtobyte(msg.param, l_message.MSG_CO_FEATURE, feature, LM.MAX_FEATURE_LEN);
	l_encode.Strtobyte(msg.param, l_message.MSG_CO_VERSION, version, LM.MAX_VER_LEN);
	l_encode.l_encode_int(msg.param, l_message.MSG_CO_DUP_SEL, dup_group);
	// A line with no code sends its signature instead.
	l_encode.Strtobyte(msg.param, l_message.MSG_CO_CODE,
			   (conf.code != null) ? conf.code : conf.lc_sign, LM.MAX_CRYPT_LEN);
	if (conf.lc_vendor_def != null)
	    l_encode.Strtobyte(msg.param, l_message.MSG_CO_VENDOR_DEF, conf.lc_vendor_def,
			       LM.MAX_VENDOR_CHECKOUT_DATA);
	msg.sndmsg(job, l_message.LM_CHECKOUT);

	switch (msg.rcvmsg(job))
	{
	    case l_message.LM_OK:
		// A granted or queued licence is recorded and counted on this connection.
		featdata.l_check(job, feature, version, nlic, key, conf, dup_group, 0);
		job.daemon.usecount++;
		job.SET_ERRNO(0, 602, 0);
		return(0);
	    case l_message.LM_QUEUED:
		featdata.l_check(job, feature, version, nlic, key, conf, dup_group,
				 LM.FEATQUEUE);
		job.daemon.usecount++;
		job.SET_ERRNO(LM.FEATQUEUE, 603, 0);
		return(job.lm_errno);
	    // LM_WHAT carries the daemon's error number as text at offset 0.
	    case l_message.LM_WHAT:
		err = l_encode.atoi(msg.param, 0);
		break;
	    case l_message.LM_NO_SUCH_FEATURE:
		err = LM.NOFEATURE;
		break;
	    case l_message.LM_BUSY:
		err = LM.SERVBUSY;
		break;
	    default:
		err = LM.BADCOMM;
		break;
	}
	// Every refusal drops the connection.
	job.SET_ERRNO(err, 604, 0);
	l_connect.lc_disconn(job, 0);
	return(err);
    }
}
