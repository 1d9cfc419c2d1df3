/*
 * Singly linked node of name, port and comm type, chained through next.
 */
package velmelio;

class lm_server
{
	
    static final String CVSId = "$Id";
	
    String name;
    hostid idptr;
    lm_server next;
    int    commtype;
    
    int    port;
    
}
