package velmelio;

import java.io.IOException;
import java.io.RandomAccessFile;

class lf_pointer
{
	lf_pointer next;
	int type;
	static int LF_NO_PTR = 0;	/* no next pointer (not a valid next file) */
	static int LF_FILE_PTR = 1;	/* next pointer is an open file */
	static int LF_PORT_HOST_PLUS = 3;	/* next pointer is a string port@host_plus */
	RandomAccessFile fhandle;
	String commspec;
	
	lf_pointer()
	{
		type = LF_NO_PTR;
	}
	
	void
	l_lfclose()
	{
		// Errors on close are ignored.
		try { fhandle.close(); } catch ( IOException e ) {}
		fhandle = null;
	}

	String
	l_lfgets()
	{
		StringBuffer alp = new StringBuffer();
		int code;
		int len;
		String ldata = null;
		
		while ( true )
		{
			String line;
			try 
			{ 
				line = fhandle.readLine();
				// End of file returns null, and any continuation text gathered so far is
				// discarded.
				if ( null == line ) return null;
			} 
			catch ( IOException e )
			{
				return null;
			}
			
			// Each line is trimmed before the trailing backslash is tested, so whitespace after
			// the backslash does not stop continuation. Blank lines are skipped, even in the
			// middle of a continuation.
			line = line.trim();
			len = line.length();
			if ( len > 0 )
			{
				code = line.charAt(len-1);
				if ( code != (int)'\\' )
				{
					alp.append(line);
					// Continued lines are joined and trimmed. For example, "abc \" followed by
					// "def" gives "abc def".
					return new String(alp).trim();
				} else
				{
					ldata = null;
					try
					{
						ldata = line.substring(0,len-1);
					} 
					catch ( StringIndexOutOfBoundsException e )
					{
						throw new RuntimeException(e.getMessage());
					}
					alp.append(ldata);
				}
			}
		}
	}
	
	void
	l_lfseek( int offset )
	{
		// Seek errors are ignored, so the position stays where it was.
		try { fhandle.seek(offset); } catch ( IOException e ) {}
	}
	
	int
	l_open_file( String commspec )
	{
		int ret = 0;

		// if it contains an @ then it's a port@host type, otherwise a file name
		if ( commspec.indexOf('@')==-1)
		{
			// open file
			try { fhandle = new RandomAccessFile(commspec, "r"); }
			catch ( IOException e ) { ret = 1; }
			catch ( SecurityException e ) { ret = 1; }
			
			// type is set to LF_FILE_PTR even when the open fails, so callers must check the
			// return value (1 on failure).
			type = LF_FILE_PTR;
		} else
		{
			this.commspec = commspec;

			// it's of the form port@host
			type = LF_PORT_HOST_PLUS;
		}
		
		return ret;
	}
}
