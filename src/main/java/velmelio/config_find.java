package velmelio;

class config_find
{
    static final String CVSId =
	"$Id";

    private static final boolean RETURN_FIRST_FEATURE_MATCH = true;
    private static final int CONFIG_EOF = -1;
    private config pos;			/* postition in the linked list of feats */
    private int flag;		/*  set to CONFIG_EOF when the end of the
					list has been reached */

    config l_next_conf_or_marker(lm_handle job, String feature, int get_marker,
    							int got_comp)
        /*
	 * Returns the next config structure in the list, for feature.  If no more,
	 * returns NULL.
	 * If get_marker is set, returns stuff even if feature mismatches, if it's
	 * a marker.
	 */
    {
	config pos, ret=null;
	int done=0;
	String vers="XXX";

	if (job.line == null)
		config.l_init_file(job);
        
	if ((job.lm_errno == -1) ||
	    ((job.lm_errno == -2) && (job.lm_errno == -30)) ||
	    (job.lm_errno == -61))
	    return(null);

	// The error is set before the scan so that a call finding no match leaves it in place. It is
	// replaced below only when a matching entry was seen.
	job.SET_ERRNO(-5, 154, 0);	/* prime for next */

	if (this.pos == null)
	    this.pos = job.line;

	// Without this check, the null pos left at the end would be reset to the list head above and
	// the scan would restart.
	if (this.flag == CONFIG_EOF)
	    return(null);

	// The scan resumes from the saved position. this.pos moves only when an entry is returned, so
	// a miss leaves it unchanged.
	for (pos = this.pos; pos != null; )
	{
	    /*
	     *		Markers are returned regardless of feature when get_marker is set
	     */
	    if ((pos.type == config.CONFIG_PORT_HOST_PLUS) && (get_marker != 0))
	    {
		this.pos = pos.next;
		if (this.pos == null)
		    this.flag = CONFIG_EOF;
		return(pos);
	    }

           if (feature.equals(pos.feature) &&
		((pos.type == config.CONFIG_FEATURE) ||
                    (pos.type == config.CONFIG_INCREMENT)))
                {
		    vers = pos.version;
		    if (done == 0)
		    {
			ret = pos;
			this.pos = pos.next;
			if (this.pos == null)
			    this.flag = CONFIG_EOF;
		    }
		    break;	/* the first matching feature is returned */
		}
            pos = pos.next;
	}
	if (!vers.equals("XXX"))
	{
	    if (l_encode.l_compare_version(job, vers, "0") >= 0)
		job.SET_ERRNO(0, 155, 0);
	}
	return(ret);
    }

}
