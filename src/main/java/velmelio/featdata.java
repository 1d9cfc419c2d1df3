/*
 * Tracks the features a job holds in a singly linked list of entries headed at job.featdata, each
 * with name, version, count, key, config and status bits. l_check and l_featon add or update
 * entries, reusing slots whose name was cleared or appending new ones, while l_checkoff clears an
 * entry. lc_check, reached through lc_timer, sends at most one heartbeat per 20 seconds; on a lost
 * heartbeat or a changed daemon serial it marks floating entries dead and sets job.flags bit 2. It
 * then retries checkout through l_reconnect until retry_count is reached, after which dead entries
 * are cleared and the process exits. job.feat_count, job.flags and job.num_retries are shared
 * across these calls.
 */
package velmelio;

import java.util.Date;

class featdata
{
    static final String CVSId = " $Id: featdata.java,v 1.4 2002/06/12 00:21:30 devuser Exp $ ";
    featdata    next;
    String      f;
    String	ver;
    int		n;
    int    	serialno;
    vendorcode key;
    short 	status;
    short       dup_select;
    config      conf;
    String     	vendor_checkout_data;
    /**
     * These bits are combined in status, but l_check tests STAT_INQUEUE by equality, so a queued
     * nodelocked entry does not count as queued there.
     */
    static final short STAT_DIED 	= 0x1;	/* Heartbeat missed */
    static final short STAT_NODELOCKED 	= 0x2;	/* Nodelocked lic */
    static final short STAT_INQUEUE  	= 0x4;	/* License queued */


    private static void featdump(featdata first)
    {
	featdata p;
	
	System.out.println("feat dump:");
	for (p = first; p != null; p = p.next)
	{
	    System.out.println(p.f + " " + p.ver + " " +
			       p.n + " " + p.conf.code);
	}
    }
    
    /**
     * A live entry that is not dead or queued is merged: n rises to count if larger and the
     * version rises if newer. Otherwise the found entry or an empty slot is overwritten. Example:
     * an entry with n=3 and version 1.0, checked with count 5 and version 2.0, becomes n=5 and
     * version 2.0; a later count of 2 leaves n at 5.
     */
    static void l_check(lm_handle job, String feature, String version, int count,
    	vendorcode key, config conf, int dup_group, int type)
	/* Routine to check in/out features from list */
    {
	featdata feat;
	int done;
	
	feat = l_feat_find(job, feature);
	done = 0;
	if (feat != null && (feat.status & STAT_DIED) == 0 && feat.status !=
	    STAT_INQUEUE)
	{
	    /*
	     * Feature is there and on.  Just update count, & version if
	     * necessary.
	     */
	    if (type == -35)
		feat.status = STAT_INQUEUE;
	    else
		feat.status &= STAT_NODELOCKED;
	    
	    if (feat.n < count)
		feat.n = count;
	    if (l_encode.l_compare_version(job, feat.ver, version) < 0)
	    {
		feat.ver = version;
	    }
	    ++done;
	}
	if (done == 0)
	{
	    if (feat == null)
		feat = l_feat_find_first_empty(job);
	    if (feat == null) 
	    {
		return;
	    }
	    // Incremented for every newly filled entry; only l_checkoff of a floating entry and the
	    // heartbeat code decrement it, each clamping at zero.
	    job.feat_count++;
	    feat.f = feature;
	    feat.ver = version;
	    feat.n = count;
	    if (type == -35)
		feat.status = STAT_INQUEUE;
	    else
		feat.status = 0;
	    feat.key = key;
	    // lc_check later compares this with the daemon's current serial to spot floating entries
	    // taken from a different daemon.
	    feat.serialno = job.daemon.serialno;
	    feat.dup_select = (short)dup_group;
	    feat.conf = conf;
	}
    }
    
    /**
     * Only entries with positive n are found. Clearing the name frees the slot for reuse, but
     * status is left untouched. Floating entries return conf.code, or lc_sign when code is null,
     * so conf must be set for them; nodelocked entries return null.
     */
    static String l_checkoff(lm_handle job, String feature, String version)
	/*
	 * Remove a feature from the features[] list.  
	 * Return last checked out hex string.
	 */
    {
	String lc = null;
	featdata feat;
	
	feat = l_feat_find(job, feature);
	if (feat != null)
	{
	    
	    feat.n = 0;
	    feat.f = null;
	    feat.vendor_checkout_data = null;
	    if ((feat.status & STAT_NODELOCKED) == 0)
	    {
		job.feat_count--;
		if (job.feat_count < 0)
		    job.feat_count = 0;
		lc= ((feat.conf.code!=null)? feat.conf.code:feat.conf.lc_sign);
	    }
	    feat.conf = null;
	}
	return(lc);
    }
    
    private static void l_exitcall(lm_handle job, String feature)
	/*
	 * User's callback when exiting.  In reality this should solicit
	 * user input.  In this case, I just tell them to connect and restart
	 * the program.
	 */
    {
	// The first call exits the JVM, so lc_check never clears dead entries after the first one.
	System.err.println("Lost license, cannot re-connect");
	System.exit(1);
    }

    /**
     * Entries with n of 0 or -1 are skipped, so a feature turned on with count 0 is never found
     * again. feature must not be null.
     */
    private static featdata l_feat_find(lm_handle job, String feature)
    {
	featdata feat;
	for (feat = job.featdata; feat != null; feat = feat.next)
	{
            if (feature.equals(feat.f))
	    {
		if (feat.n > 0)
		    return(feat);
	    }
	}
	return(null);
    }

    /**
     * When no entry has a cleared name, a new one is appended after the last entry, or becomes the
     * head of an empty list.
     */
    private static featdata l_feat_find_first_empty(lm_handle job)
    {
	featdata feat, lastfeat=null;
	
	for (feat = job.featdata; feat != null; )
	{
	    if (feat.f != null) 
	    {
		lastfeat = feat;
		feat = feat.next;
	    }
	    else
		break;
	}
	if (feat == null)
	    feat = l_more_featdata(job, lastfeat);
	return(feat);
    }
    
    /**
     * Leaves feat_count unchanged. A count of 0 is stored as -1, so repeated calls for such a
     * feature keep adding new entries.
     */
    static void l_featon(lm_handle job, String feature, String version, int count,
    	vendorcode key, config conf)
	/*
	 * Turn a feature entry on.  If it's not there, it becomes a
	 * nodelocked entry.
	 */
    {
	featdata feat;
	int done=0;
	
	feat = l_feat_find(job, feature);
	if (feat != null)
	{
	    if (feat.n < count && count != 0)
		feat.n = count;
	    if (l_encode.l_compare_version(job, feat.ver, version) < 0)
	    {
		feat.ver = version;
	    }
	    feat.status = STAT_NODELOCKED;
	    ++done;
	}
	if (done == 0)
	{
	    if (feat == null)
		feat = l_feat_find_first_empty(job);
	    feat.f = feature;
	    feat.ver = version;
	    feat.n = count;
	    if (count == 0)
		feat.n = -1;
	    feat.status = STAT_NODELOCKED;
	    feat.key = key;
	    feat.conf = conf;
	}
    }
    
    /**
     * Cleared entries also count, because l_checkoff leaves status as it was.
     */
    private static boolean l_has_floating_lic(lm_handle job)
    {
	featdata feat;
	
	for (feat = job.featdata; feat != null; feat = feat.next)
	{
	    if ((feat.status & STAT_NODELOCKED) == 0)
		return(true);
	}
	return(false);
    }

    
    private static boolean l_has_nodelock_lic(lm_handle job)
    {
	featdata feat;
	
	for (feat = job.featdata; feat != null; feat = feat.next)
	{
	    if ((feat.status & STAT_NODELOCKED) != 0)
		return(true);
	}
	return(false);
    }
    
    /**
     * The new entry is linked directly after feat, so callers pass the last entry of the list.
     */
    static featdata l_more_featdata(lm_handle job, featdata feat)
    {
	featdata newfeat = new featdata();	   	
	
	if (feat != null)
	{
	    feat.next = newfeat;
	}
	else
	    job.featdata = newfeat;
	return(newfeat);
    }

    private static int l_reconnect(lm_handle job)
	/*
	 * Try to reconnect all dead or nodelocked features.
	 * Return 0 upon success, or the error of the last failure.
	 */
    {
	featdata feat;
	int failed=0;
	
	for (feat = job.featdata; feat != null; feat = feat.next)
	{

	    // Java precedence reads this as: name null, or neither dead nor nodelocked.
	    if ((feat.f == null) ||
	    	((feat.status & STAT_DIED) == 0) &&
	     	((feat.status & STAT_NODELOCKED) == 0))
		continue;
	    int type=0;
	    if ((feat.status & STAT_INQUEUE) != 0)
		type = 2;
	    // Only on exactly the second retry is the shared config rewritten in place for floating
	    // entries.
	    if (job.num_retries == 2)
	    {
		if ((feat.status & STAT_NODELOCKED) == 0)
		{
		    /*
		     * On the second retry a floating license is retried
		     * with a PORT_AT_HOST_PLUS code.
		     */
		    feat.conf.code = "PORT_AT_HOST_PLUS   ";
		    feat.conf.type = 100;
		}
	    }
	    int errret= lm_ckout.lc_checkout(job, feat.f, feat.ver, feat.n, type,
		    		feat.key, feat.dup_select);
	    // For queued entries, only return codes -4 and -35 leave the died bit clear.
	    if (((type == 0) && (errret != 0)) ||
		 ((type == 2) && (errret != -4) && (errret != -35)))
	    {
		// Records job.lm_errno, not errret, for the last entry that failed.
		failed = job.lm_errno;
		/*
		 * We failed to regain a license.
		 */
		feat.status |= STAT_DIED;
	    }
	    else
		feat.status &= ~STAT_DIED;
	}
	return(failed);
    }

    
    static void lc_check(lm_handle job)
	/* Heartbeat check and reconnection of lost licenses. */
    {
	featdata feat;
	int heartbeat;
	
	if(true)
	{
		int timenow = (int)(new Date().getTime()/1000);
		LM.debug("HEARTBEATDEBUG", "lc_heartbeat: job=" + job + " now=" + timenow + " last=" + job.lastHeartbeat + "\n");
		// With last=1000, a call at 1015 returns early; a call at 1020 proceeds and stores 1020.
		if ( ( timenow - job.lastHeartbeat ) < 20)
		{
		    // don't heartbeat too often regardless
		    LM.debug("HEARTBEATDEBUG", "lc_heartbeat: job=" + job + " returning without sending a heartbeat" + "\n");
		    return;
		}
		
		job.lastHeartbeat = timenow;
	}
		
	if ((job.idle < 2) &&  
	    (job.flags & 1) == 0) {
		if ((job.flags & 2) == 0) {
		    heartbeat = 0;
		    // heartbeat stays 0 without a socket or uses, which counts as a lost heartbeat when
		    // any floating entry exists.
		    if (job.daemon.socket != null && job.daemon.usecount > 0)
			heartbeat = l_message.l_rcvheart( job);
		    if ((heartbeat == 0) && l_has_floating_lic( job)) {
			/* Heartbeat lost: mark floating licenses dead and disconnect */
			job.flags |= 2;
			for (feat = job.featdata; feat != null; feat = feat.next) {
			    if ((feat.f != null) &&
				(feat.status & STAT_NODELOCKED) == 0) {
				feat.status |= STAT_DIED;
				job.feat_count--;
				if (job.feat_count < 0)
				    job.feat_count = 0;
				// Disconnects with 0 once for each dead floating entry, then with 1 once after the
				// loop.
				l_connect.lc_disconn(job, 0);
			    }
			}
			l_connect.lc_disconn(job, 1);
		    } else {
			for (feat = job.featdata; feat != null; feat = feat.next) {
			    if ((feat.f != null) &&	
				(feat.status & STAT_NODELOCKED) == 0 &&
				 (feat.serialno != job.daemon.serialno) ) {	
				if ((feat.status & STAT_DIED) == 0) {
				    feat.status |= STAT_DIED;
				    job.feat_count--;
				    if (job.feat_count < 0)
					job.feat_count = 0;
				}
				job.flags |= 2;
			    }
			}
		    }
		}
		if (((job.flags & 2) != 0)
		    || l_has_nodelock_lic(job)) {
		    int j;
		    int timenow =(int)(new Date().getTime() / 1000);

		    // j keeps this code as the error when no retry is allowed.
		    if ((job.flags & 2) != 0)
			j = -15;
		    else
			j = -9;
		    // A negative retry_count allows unlimited retries.
		    if (job.options.retry_count < 0 || job.num_retries < job.options.retry_count) {
			++job.num_retries;
			job.last_failed_reconnect = timenow;
			if ((j = l_reconnect( job)) == 0) {
			    if ((job.flags & 2) != 0) {
				job.flags &= ~2;
				if (job.recent_reconnects != null) {
				    short pos=0;
				    long lastval=0;
				    // Scans at least 10 slots for the first zero or the first value smaller than
				    // the one before it. Example: 100, 200, 50 stops at slot 2, because 200 is
				    // greater than 50.
				    short num =
					(job.num_minutes < 10) ? (short)10 :
						    job.num_minutes;
				    /* Look for the first empty spot. */
				    for (pos = 0; pos < num; ++pos) {
					if (job.recent_reconnects[pos] == 0 ||
					    lastval > job.recent_reconnects[pos])
					    break;
					lastval = job.recent_reconnects[pos];
				    }
				    if (pos < num)
					job.recent_reconnects[pos] = timenow;
				    else
					/*
					 * All are used.  Overwrite the
					 * first one.
					 */
					job.recent_reconnects[ 0] = timenow;
				}
			    }
			    job.num_retries = 0;
			}
		    }
		    // Once retries are exhausted and the last result is nonzero, each dead entry is
		    // cleared and l_exitcall is invoked.
		    if ((job.options.retry_count > -1) && (job.num_retries >= job.options.retry_count) &&
			(j != 0)) {
			job.num_retries = 0;
			job.flags &= ~2;
			for (feat = job.featdata; feat != null; feat = feat.next) {
			    if (((feat.f != null) &&
				    (feat.status & STAT_DIED) != 0)) {
				feat.n = 0;
				String s=feat.f;
				feat.f = null;
				feat.vendor_checkout_data = null;
				job.SET_ERRNO( j, 23, 0);
				l_exitcall( job, s);
			    }
			}
		    }
		}
	    }
	// Once idle is nonzero it grows on each call, so from 2 onward the heartbeat block is skipped.
	if (job.idle != 0)
	    ++job.idle;
    }
    
    static int lc_timer(lm_handle job)
    {
	lc_check( job);
	// Returns 0 after a successful reconnect or once the retry count has been reset.
	return(job.num_retries);
    }

}
