package velmelio;

import java.util.Date;

class l_get_date
{

	static final String CVSId = "$Id";


   /**
    * d is 1-31, m is 0-11 and y counts years since 1900. tvsec is epoch seconds cast to int.
    */
   int d, m, y;
   int tvsec;

    private static String[] mo = {"jan", "feb", "mar", "apr", "may", "jun",
                     "jul", "aug", "sep", "oct", "nov", "dec"};
    private static String hexl="0123456789abcdef";
    private   static String hexu="0123456789ABCDEF";

    l_get_date()
    {

        Date dt = new Date();

        d = dt.getDate();       /* note: returns day of month, 1 = 1st */
        m = dt.getMonth();      /* note: returns month, 0 = January */
        y = dt.getYear();       /* note: years since 1900    */

	tvsec = (int) (dt.getTime()/1000);
}

/**
 * Packed hex date: bits 0-4 hold the day, 5-8 the zero-based month and 9-15 the year. "FA4F" has
 * day 15, month 2 and year 125, giving "15-mar-2025". Years up to 99 are printed unchanged.
 */
static String l_asc_date(String dt)
/* Convert binary date into ascii (char []) and return. */
{
    int intdate;
    int day,month,year;

    if (!  l_get_date.l_good_bin_date(dt))
 	return ("1-jan-2025");

    try
    {
        intdate = Integer.parseInt(dt,16);
    }
    catch(NumberFormatException e)
    {
        return null;
    }
    day = intdate & 0x1f;
    month = (intdate >> 5) & 0xF;
    year = (intdate >> 9) & 0x7F;

    if (year > 99)
        year += 1900;

    return(new String(day + "-" + mo[month] + "-" + year));
}

/**
 * Returns 0 when the date is today or later, or when the year is 0. Otherwise it sets an error and
 * returns it. Unparsable parts keep day 1 and year 1.
 */
static int l_date(lm_handle job, String strptr)
	/* Checks a dd-mmm-[yy]yy date against today; 0 if not expired */
{
    int day = 1;
    int month;
    int year = 1;
    String[] strptrs = new String[3];

   config.lparse_string ( strptr , strptrs , 3 , '-' );
    try
    {
        year = Integer.parseInt(strptrs[2]);
        day = Integer.parseInt(strptrs[0]);
    }
    catch (NumberFormatException e)
    {
        /* keep the defaults */
    }

    if (year == 0)
    {
        return(0);      /* perm */
    }
    // Years below 1900 are taken as already relative to 1900, so "99" means 1999.
    if (year >= 1900) year -= 1900;

    l_get_date tmp = new l_get_date();
    /* cmp date */
    month = l_int_month(strptrs[1]);
    if ( month == -1)
        job.SET_ERRNO(-11, 31, 0);
    else
    {
        // year*372 + month*31 + day gives an ordering key, not a day count; it only preserves
        // order.
        if (tmp.y*372 + tmp.m*31 +
                tmp.d <= year*372 + month*31 + day)
        {
             return(0);
        }
        job.SET_ERRNO(-10, 32, 0);
    }

    return(job.lm_errno);
    }

    /**
     * Takes the characters at 1, 3, 5 and 7 of a 20-character string. Any other length or null
     * gets a fixed default.
     */
    static String l_extract_date(String str)
    {
	char[] ptr = new char[4];
	if (str == null || str.length() != 20)
	  return("8c21");

	ptr[0] = str.charAt(1);
	ptr[1] = str.charAt(3);
	ptr[2] = str.charAt(5);
	ptr[3] = str.charAt(7);
	return (new String(ptr));
    }

  
/**
 * Exactly four hex digits, either case.
 */
static boolean l_good_bin_date(String dt)
	/* Return true if it looks like a binary date */
{
    int i;
	int	pos;

    if (dt.length() != 4)
        return(false);
    for (i = 0; i < 4; i++)
    {
	String s = dt.substring(i,i+1);
	pos = hexu.indexOf(s);
	if (pos == -1) pos = hexl.indexOf(s);
	if (pos == -1)
	    return(false);
    }
    return(true);
} 

private static int l_int_month(String c)
{
    int i;
    for (i = 0; i < 12; i++)
    {
	if (c.equalsIgnoreCase(mo[i])) break;
    }
    if (i == 12) {
	/* Bad month string */
	return(-1);
    }
    return(i);
}

/**
 * Uses the same 372/31 key on the packed start date. Returns 0 once today has reached it.
 */
static int l_start_ok(lm_handle job, String start_date)
	/* 0 if current date is on or after start date, else error code */
{
    int intdate;

    if ( !l_good_bin_date(start_date) )
    {
        job.SET_ERRNO(-11, 244, 0);
	return(job.lm_errno);
    }
    try
    {
        intdate = Integer.parseInt(start_date, 16);
    }
    catch(NumberFormatException e)
    {
        return(-1);
    }

    l_get_date tm = new l_get_date();

    if (tm.m == -1)
    {
        job.SET_ERRNO(-11, 33, 0);
    }
    else if ((long)(tm.y*372+tm.m*31+
        tm.d) < (long)(((intdate >> 9) & 0x7f)*372 +
                        ((intdate >> 5) & 0x0f) * 31 +
                                (intdate & 0x1f)))
        {
                job.SET_ERRNO(-31, 34, 0);
        } else {
                return(0);
        }
    return(job.lm_errno);
}
}
