/*
 * Plain holder of option settings in package-visible fields; the empty constructor leaves every
 * field zero or null until callers assign them.
 */
package velmelio;

class lm_options
{
	
    static final String CVSId = "$Id";
	
    short disable_env;
    
    String config_file;
    
    short crypt_case_sensitive;
    
    short got_config_file;
    int check_interval;
    
    int retry_interval;
    
    int retry_count;
    
    int conn_timeout;
    
    String display_override;
    
    short no_traffic_encrypt;
    
    int commtype;
    int transport_reset;
    
    // a set of bit flags (LM_OPTFLAG_*) in one int instead of several shorts
    int flags;
    /**
     * Distinct powers of two, so they combine in flags by OR: 1 | 4 gives 5, generic server plus
     * diagnostics.
     */
    static final int LM_OPTFLAG_GENERIC_SERVER = 1;
    static final int LM_OPTFLAG_PORT_HOST_PLUS = 2;
    static final int LM_OPTFLAG_DIAGS_ENABLED = 4;
    static final int LM_OPTFLAG_LKEY_START_DATE = 256;
    static final int LM_OPTFLAG_LKEY_LONG = 2048;
    static final int LM_OPTFLAG_STRINGS_CASE_SENSITIVE = 4096;
    
    
    public lm_options() { }
    
}
