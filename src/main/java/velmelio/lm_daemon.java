package velmelio;

import java.net.Socket;

/**
 * The connection to the vendor daemon that a job talks to.
 */
class lm_daemon
{
	
    static final String CVSId = "$Id";
	
    Socket socket;		/* null when not connected */
    /**
     * Raised by each granted or queued checkout in lm_ckout.
     */
    int    usecount;		/* licences held over this connection */
    int    serialno;		/* raised on each new connection */
    byte   ver;
    byte   rev;
    byte   patch;
    int    commtype;
    int    our_comm_version;
    int    our_comm_revision;
    int    comm_version;
    int    comm_revision;
    int    encryption;		/* traffic key, 0 for none */
    lm_server server;
    String daemon;		/* daemon name */
    int    tcp_timeout;
    
}
