package velmelio;

class msgqueue
{
	
    static final String CVSId = "$Id";
	
    msgqueue next;    /* next msg on queue */
    
    /**
     * Each node gets its own fixed 150-byte buffer, so a message longer than MSGSIZE cannot be
     * stored whole.
     */
    byte[] msg = new byte[MSGSIZE];
    static final int MSGSIZE = 150;
    
}
