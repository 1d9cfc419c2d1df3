package velmelio;

class l_encode
{

	static final String CVSId = "$Id";


  /**
   * Copies each char's low 8 bits into buf from start. An empty source leaves buf untouched, and
   * no terminator is written.
   */
  static void Strtobyte(byte[] buf, int start, String source, int len)
  {
     int i = 0;

     if ( (i =source.length()) < 1)
        return;

     for ( i = 0; i < source.length(); i++ )
	{
        if(i > len)
            break;
        buf[start + i] =(byte)source.charAt(i);
	}
  }

  /**
   * Parses an optional '-' and decimal digits from start, stopping at the first non-digit, so
   * "-83x" gives -83. No digits, or a value too big for an int, gives Integer.MIN_VALUE.
   */
  static int atoi ( byte[] strbuf, int start )
  {
      String NUM_LIST = "0123456789" ;
      Integer num ;
      boolean neg = false;
      int end1 = start;

      if (strbuf[start] == '-')
        {
            neg = true;
            start++;
            end1++;
        }
      while (NUM_LIST.indexOf((char)strbuf[end1]) != -1)
          end1++;
      String tmp = null;
      try
      {
          tmp = new String(strbuf, 0, start, end1 - start);
      }
      catch(StringIndexOutOfBoundsException e)
      {
      return 0x80000000;// MIN value
      }
      try
      {
         num = Integer.parseInt(tmp);
      }
      catch (NumberFormatException e)
      {
         return 0x80000000;// MIN value
      }
      if (neg)
         return  num * -1;
      else
         return num;
  }

        /**
         * Compares the integer part numerically and the fraction as a string after stripping
         * trailing zeros. "5.10" equals "5.1"; "5.2" against "5.10" compares "2" with "1" and is
         * positive. An unparsable integer part yields 1.
         */
        static int l_compare_version(lm_handle job, String ver1, String ver2)
{
        int res = 1;
	int ind,i,j;

	if (ver1.equals(ver2))
	{
	    res = 0;
	}
	else
	{
	    try
	    {
	        ind = ver1.indexOf('.');
	        String c1 = "";
	        if(ind == -1)
	    	{
	            i = Integer.parseInt(ver1);
		}
		else
		{
	            c1 = ver1.substring(ind+1);
	            ver1 = ver1.substring(0, ind);
	            i = Integer.parseInt(ver1);
		}
	        String c2 = "";
	        ind = ver2.indexOf('.');
	        if(ind == -1)
		{
		    j = Integer.parseInt(ver2);
		}
		else
		{
	            c2 = ver2.substring(ind+1);
	            ver2 = ver2.substring(0, ind);
	            j = Integer.parseInt(ver2);
	        }
	        res = i - j;
		if (res == 0)
		{
		    while (c1.endsWith("0"))
		    {
			c1 = c1.substring(0, c1.length()-1);
		    }
		    while (c2.endsWith("0"))
		    {
			c2 = c2.substring(0, c2.length()-1);
		    }
		    return c1.compareTo(c2);
		}
	    }
	    catch(NumberFormatException e) 
	    {
		System.out.println(e);
	    }
	    catch (StringIndexOutOfBoundsException e)
	    {
		System.out.println(e);
	    }
	}
        return res;
}


static int l_decode_int(byte[] buf, int start)
{
        return atoi(buf, start);
}

        /**
         * Little-endian: 0x01020304 is stored as 04 03 02 01.
         */
        static void l_encode_32bit_packed(byte[] buf, int start, int value)
{
    int i;

    for (i = 0; i < 4; i++)
    {
	buf[i+start] = (byte)(value & 0xff);
	value >>= 8;
    }
}

 static void l_encode_int(byte[] buf, int start, int value)
  {
     String num = null;
    num = String.valueOf(value);
    int i =0;
    for ( i = 0; i < num.length(); i++ )
      {
        try {
            buf[i + start] = (byte)num.charAt(i);
        }
        catch(StringIndexOutOfBoundsException e) {}
      }
    buf[i + start] = 0;
  }

  /**
   * Lowercase hex without leading zeros, followed by a zero byte, so up to 9 bytes. For example,
   * -1 gives "ffffffff".
   */
  static void l_encode_int_hex(byte[] buf, int start, int value)
  {
    String num = null;
    num = Integer.toHexString(value);
    int i =0;
    for ( i = 0; i < num.length(); i++ )
      {
        try {
            buf[i + start] = (byte)num.charAt(i);
        }
        catch(StringIndexOutOfBoundsException e) {}
      }
    buf[i + start] = 0;
  }
}
