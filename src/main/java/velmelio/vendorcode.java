/*
 * Stores two data words, four keys and two crokeys in int arrays; the six-argument constructor
 * delegates to the eight-argument one, passing zero for both crokeys.
 */
package velmelio;

public class vendorcode
		implements Cloneable
{
	
    static final String CVSId = "$Id";
	
    private static final short VENDORCODE_4 = 4;
    static final short type = VENDORCODE_4;
    
    static final short version = 7;
    static final short revision = 2;
	
    int[] data = new int[2];
    
    int[] keys;
    int[] crokeys;
	
	
    public vendorcode
	    (
	    int data0,
	    int data1,
	    int key0,
	    int key1,
	    int key2,
	    int key3
	    )
    {
	this
		(
		data0,
		data1,
		key0,
		key1,
		key2,
		key3,
		0,
		0
		);
    }
	
	
    public vendorcode
	    (
	    int data0,
	    int data1,
	    int key0,
	    int key1,
	    int key2,
	    int key3,
	    int crokey0,
	    int crokey1
	    )
    {
	// Each instance allocates its own keys and crokeys arrays here, while data is allocated by its
	// field initializer.
	data[0] = data0;
	data[1] = data1;
	keys = new int[4];
	keys[0] = key0;
	keys[1] = key1;
	keys[2] = key2;
	keys[3] = key3;
	
	crokeys = new int[2];
	crokeys[0] = crokey0;
	crokeys[1] = crokey1;
    }
	
}
