package velmelio;

/**
 * The job: everything one License knows of its licence path, its features
 * and its vendor daemon.
 */
class lm_handle
{
	
    static final String CVSId = "$Id";
	
    config line;			/* lines read from the licence path */
    lm_options options = new lm_options();
    int lm_errno;
    int u_errno;
    int lm_numlf;			/* number of licence files */
    String[] lic_files;
    lf_pointer[] license_file_pointers;
    int lfptr;
    String vendor;			/* vendor daemon name */
    featdata featdata;			/* features checked out */
    int feat_count;
    lm_daemon daemon = new lm_daemon();
    /**
     * In seconds: lc_check runs again only once this lies 20 behind.
     */
    int lastHeartbeat;
    /**
     * Raised by each lc_check that runs.
     */
    int idle;
    int flags;
    int num_retries;
    int last_failed_reconnect;
    int[] recent_reconnects;
    short num_minutes;
    msgqueue msgqueue;			/* messages received, not yet read */
    msgqueue msgq_free;
    msgqueue cur_msg = new msgqueue();
    vendorcode code;
    License licenseObject;
    boolean croEnabled;

    private VendorInfo vendorInfo;
    private int strength;
    
    lm_handle(VendorInfo vendorInfo, int strength)
    {
	this.vendorInfo = vendorInfo;
	this.strength = strength;
	vendor = vendorInfo.getVendorName();
	// The vendor name and keys are fetched once, here.
	code = vendorInfo.getVendorCode();
    }

    /**
     * Only err is kept; minor and sys are dropped.
     */
    void SET_ERRNO(int err, int minor, int sys)
    {
	lm_errno = err;
    }

    /**
     * Drops the lines and the file list read from the licence path.
     */
    void l_free_job_license()
    {
	line = null;
	lm_numlf = 0;
	lic_files = null;
	license_file_pointers = null;
    }

    int getStrength()
    {
	return strength;
    }

    VendorInfo getVendorInfo()
    {
	return vendorInfo;
    }
    
}
