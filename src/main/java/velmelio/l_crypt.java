package velmelio;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Encryption and checksum routines.
 */
 
class l_crypt
{
    static final String CVSId = "$Id";
 
    private static final int BLOCKSIZE = 8;
    private static final String TYPESTR = "TYPE";
    private static final int MAXINPUTLEN = 4096;
    
    /* field types for the crypt input string */
    private static final int ANY_CODE = -1422454830;
    private static final int USER_CODE = -1172994910;
    private static final int DISPLAY_CODE = -1417329716;
    private static final int HOSTNAME_CODE = -1160057087;
    private static final int NO_EXTENDED_CODE = 7646105;
    private static final int DEMO_CODE = 19018842;
    private static final int ID_STRING_CODE = -1430585220;
    private static final int DISK_SERIAL_NUM_CODE = 2014517884;
    private static final int INTERNET_CODE = 2088566432;
    private static final int INCREMENT_FLAG = -805230353;
    private static final int NO_START_DATE_FLAG = 1943061895;
    
    private static final int R1 = 32363;
    private static final int R2 = 31727;
    private static final int R3 = 31657;
    private static final int SIGSIZE = 4;
    private static final int PLAT_java = 2048;
    private static final int JUNK = -1544617984;
    private static final int NO_EXPIRE = 20;

    /**
     * Moves a string into the input crypt buffer.
     * @param str        the String to add to the crypt string
     * @param buf        buffer into which to stick the string
     * @param buf_offset offset into the buffer to stick the string
     * @param tag        Tag for the string, or null if no tag.
     * @return the advanced offset
     */
    private static int add(lm_handle h, String str, String tag, byte[] buf, int buf_offset)
    {
        if (str != null  && str.length() > 0)
        {
            if (tag != null && tag.length() > 0)
                str = tag + "=" + str;
            /* always remove spaces to avoid user mistakes */
            str = removeSpaces(str);
            /*
             * Unless option flag 0x1000 is set, uppercase the string.
             */
            if ((h.options.flags & 0x1000) == 0)
                str = str.toUpperCase();
            str.getBytes(0, str.length(), buf, buf_offset);
            buf_offset += str.length();
        }
        return buf_offset;
    }

    /**
     * Move a tagged integer into a buffer; nothing is moved without a tag.
     * @param i    integer to convert to string and move
     * @param tag  tag for the integer, or null if none
     */
    private static int addi(int i, String tag, byte[] buf, int buf_offset)
    {
        if (tag != null  && tag.length() > 0)
        {
            String new_str = tag + "=" + (Integer.toString(i));
            new_str.getBytes(0, new_str.length(), buf, buf_offset);
            buf_offset += new_str.length();
        }
        return buf_offset;
    }
    /*
     * Convert eight bytes into a hex string, cut to 12 characters
     * unless fullbits is set.
     */
    private static String atox(byte[] data, boolean fullbits)
    {
        int i, j = 0;
        String hextab = "0123456789ABCDEF";
        char[] cp = new char[16];
        for (i = 0; i < 8; i++)
        {
            cp[j++] = hextab.charAt((data[i] >> 4) & 0x0F);
            cp[j++] = hextab.charAt(data[i] & 0x0F);
        }
        String s = new String(cp);
        if (!fullbits) s = s.substring(0, 12);
        return s;
    }

    private static void get_ver(String ver, int[]fv)
    {
        String[] v = new String[2];
        int num_ver, n;
        String strval;

        v[1] = null;

        StringTokenizer st = new StringTokenizer(ver, ".");
        num_ver = 0;
        try
        {
            while(num_ver < 2)
            {
                v[num_ver] = st.nextToken();
                num_ver++;
            }
        }
        catch(NoSuchElementException e) {  }

        /*
         * The major part is taken as is.  The minor part has its
         * trailing zeros removed and is scaled up to four digits,
         * so n.m and n.m0 give the same value.
         */
        fv[0] = Integer.parseInt(v[0]);

        if ((v[1] != null) && (Integer.parseInt(v[1]) != 0))
        {
            strval = v[1];
            while(strval.endsWith("0"))
            {
                try
                {
                    strval = strval.substring(0, strval.length()-1);
                }
                catch (StringIndexOutOfBoundsException e) {break;}
            }

            fv[1] = Integer.parseInt(strval);
            fv[1] *= 10;

            for (n = 0; n < 3 - strval.length(); n++)
            fv[1] = fv[1] * 10;
        }
    }

    static int getattr_init(lm_handle h, int[] vptr, String prod)
    {
        boolean new_server_croinfo = false;
        int key[];
        int cvalue, vvalue;

        if (vptr[0] == 0) new_server_croinfo = true;
        /*
         * compute the key for the product
         */
        key = l_key(prod, vptr);
        if (new_server_croinfo)
        {
            if (prod.equals("demo"))
            {
                h.croEnabled = true;
                return (0);
            }
            if ((vptr[1] == 0) || (vptr[2] == 0)) return(0);
            vvalue = 0;
            for (int n = 1; n < 4; n++)
                vvalue ^= (key[1] >> (n*8));
            for (int n = 0; n < 4; n++)
                vvalue ^= key[2] >> (n*8);
            vvalue &= 0x7F;
            if (vvalue != (key[1] & 0x7F))
            {
                h.SET_ERRNO(-44, 541, 0);
                return (-1);
            }
            else
            {
                h.croEnabled = true;
                return (0);
            }
        }

        /*
         * See if checksum bytes match and that the date is kosher
         */
        cvalue = vvalue = 0;
        if (key != null)
        {
            cvalue = (key[3] ^ 0xa3ef0000) >> 16;
            cvalue &= 0xFFFF;
            cvalue = cvalue - (key[3] & 0xFFFF);
            vvalue = key[1] & 0x7F;
            key[1] = key[1] & (~0x7F);
        }
        if ((key == null) || (cvalue != 0) || (vvalue != l_c(key)))
        {
            h.SET_ERRNO(-44, 49, 0);
            return (-1);
        }

        /*
         * Skip expiration date check if NO_EXPIRE
         */
        if ((key[0] & 0x100000) == 0)
        {
            String asc = Integer.toString(key[3] & 0xFFFF, 16);
            if (l_get_date.l_date(h, l_get_date.l_asc_date(asc)) != 0)
            {
                h.SET_ERRNO(-50, 51, 0);
                return (-1);
            }
        }
        /*
         * System-specific checksum: bit 11 (0x800) must be set here.
         */
        if ((key[2] & 0x800) == 0)
        {
            h.SET_ERRNO(-48, 52, 0);
            return (-1);
        }
        return (0);
    }

    /**
     * Convert a string of hex digit pairs to bytes.
     * Spaces and double quotes in the input string are ignored.
     * @param hex    the hex string
     * @return array of bytes
     */
    static byte[] hexToBinBytes(String hex)
    {
        byte temp[]= new byte[2];
        byte result[];
        int len = hex.length();
        result = new byte[((len/2) + 1)];
        int result_ptr = 0, temp_ptr = 0;
        char cp;

        for (int n = 0; n < len; n++)
        {
            cp = hex.charAt(n);
            if (cp != ' ' && cp != '\"')
            {
                temp[temp_ptr++] = (byte) cp;
                if (temp_ptr == 2)
                {
                    temp_ptr = 0;
                    int rint = Integer.parseInt(new String(temp), 16);
                    result[result_ptr++] = (byte) rint;
                }
            }
        }
        if (result_ptr < result.length)
        {
            byte[] smaller_result = new byte[result_ptr];
            System.arraycopy(result, 0, smaller_result, 0, result_ptr);
            result = smaller_result;
        }
        return(result);
    }

    /* Bit reversal routine */
    private static int l_br(int code)
    {
        return( ((code & 0x80) != 0 ? 1 : 0) | ((code & 0x40) != 0 ? 2 : 0) |
            ((code & 0x20) != 0 ? 4 : 0) | ((code & 0x10) != 0 ? 8 : 0) |
            ((code & 8) != 0 ? 16 : 0) | ((code & 4) != 0 ? 32 : 0) |
            ((code & 2) != 0 ? 64 : 0) | ((code & 1) != 0 ? 128 : 0) );
    }

    /**
     * Counts the set bits in the four words of the key; used as a
     * checksum for the key.
     */
    private static int l_c(int[] key)
    {
        int i = 4;
        int x = 0;
        long my_key;
        int j = 0;
        my_key = key[j];
        while (i > 0)
        {
            long my_key_elem = key[j++];
            int k = 93;
            while (k >= 31)
            {
                if ((my_key_elem & 1) != 0) x++;
                my_key_elem >>= 1;
                k -= 2;
            }
            i--;
        }
        return(x);
    }

    /**
     * Build the crypt input string from the configuration and produce
     * the authorization code for it.
     * @param input_p The binary date string.  Its first four characters
     * are mixed into the result when 20-character signatures are used.
     * @param vendor_p The vendor's secret key data.
     */
    static String l_crypt_private(lm_handle h, config conf,
            String input_p, vendorcode vendor_p)
    {
        byte[] p = new byte[MAXINPUTLEN+1];
        String cp;
        int rc, p_offset = 0;
        int verparts[] = new int[2];
        int ver_long[] = new int[2];
        int bits = conf.users;
        int total = bits;
        VendorInfo vi;
        String orig_input = input_p;
        String sign;
        boolean supports12 = false, ecc;
        /*
         * Pick the signature that goes with the crypt strength.
         * Long signatures use the full-length code.
         */
        if (h.getStrength() > 1) sign = null;
        else if (h.getStrength() == 1)
        sign = conf.lc_sign;
        else sign = conf.code;
        if ((h.options.flags & 0x800) != 0 || (sign != null && sign.length() > 12))
        {
            supports12 = true;
        }
        if ((h.options.flags & 0x100) != 0 || (sign != null && sign.length() == 20))
        ecc = true;
        else ecc = false;

        get_ver(conf.version, verparts);

        if (!l_get_date.l_good_bin_date(input_p))
        {
            h.SET_ERRNO(-11, 239, 0);
            return("");
        }

        /*
         * Put the binary data into the p string
         */
        p_offset = move_in_hostid(conf.idptr, p, 0);
        if (conf.type == 1)
        {
            p_offset = l_movelong(INCREMENT_FLAG, p, p_offset);
        }
        p_offset = l_movelong(total, p, p_offset);

        if (bits > 0) p_offset = move_in_hostid(conf.server.idptr, p, p_offset);
        {
            p_offset = add(h, conf.feature, null, p, p_offset);
        }

        /* Now do major and minor version into the 'p' string */
        p_offset = l_movelong(verparts[0], p, p_offset);
        p_offset = l_movelong(verparts[1], p, p_offset);

        /* Put vendor defined into 'p' string */
        if (conf.lc_vendor_def != null)
        {
            p_offset = add(h, conf.lc_vendor_def, null, p, p_offset);
        }

        p_offset = movein_date(conf.date, p, p_offset);
        if (ecc)
        {
            /*
             * Use the first four characters of the input string,
             * or "FFFF" if it is shorter
             */
            if (input_p.length() < 4)
            {
                input_p = "FFFF";
                orig_input = "FFFF";
            }
            input_p.getBytes(0, 4, p, p_offset);
            p_offset += 4;
        }
        else
        {
            /* Otherwise put in the no-start-date marker */
            p_offset = l_movelong(NO_START_DATE_FLAG, p, p_offset);
        }

        /*
         * Do all the tagged fields
         */
        if ((conf.lc_got_options & 0x2) != 0)
        {
            p_offset = addi(conf.lc_dup_group, "DUP_GROUP", p, p_offset);
        }
        if ((conf.lc_got_options & 0x200) != 0)
        {
            p_offset = addi(conf.lc_suite_dup, "SUITE_DUP_GROUP", p, p_offset);
        }
        if ((conf.lc_got_options & 0x20) != 0)
        {
            p_offset = addi(conf.lc_overdraft, "OVERDRAFT", p, p_offset);
        }
        if ((conf.lc_got_options & 0x100) != 0)
        {
            p_offset = addi(conf.lc_type_mask, "TYPE", p, p_offset);
            if ((conf.lc_type_mask & 0x8) != 0)
            p_offset = addi(conf.lc_user_based, "USER_BASED", p, p_offset);
            if ((conf.lc_type_mask & 0x4) != 0)
            p_offset = addi(conf.lc_host_based, "HOST_BASED", p, p_offset);
            if ((conf.lc_type_mask & 0x10) != 0)
            p_offset = addi(conf.lc_minimum, "MINIMUM", p, p_offset);
            if (((conf.lc_type_mask & 0x20) != 0) && conf.lc_platforms != null)
            {
                for (int i = 0; i < conf.lc_platforms.length; i++)
                    p_offset = add(h, conf.lc_platforms[i], "PLATFORMS", p, p_offset);
            }
        }
        if ((conf.lc_got_options & 0x80) != 0)
        {
            p_offset = addi(conf.lc_options_mask, "PKGOPT", p, p_offset);
            if (((conf.lc_options_mask & 0x2) != 0) && conf.lc_supersede_list != null)
            {
                for (int i = 0; i < conf.lc_supersede_list.length; i++)
                    p_offset = add(h, conf.lc_supersede_list[i], "SUPERSEDE", p, p_offset);
            }
        }

        if (conf.lc_issuer != null)
            p_offset = add(h, conf.lc_issuer, "ISSUER", p, p_offset);
        if (conf.lc_issued != null)
            p_offset = movein_date(conf.lc_issued, p, p_offset);
        if (conf.lc_notice != null)
            p_offset = add(h, conf.lc_notice, "NOTICE", p, p_offset);
        if (conf.lc_serial != null)
            p_offset = add(h, conf.lc_serial, "SN", p, p_offset);

        /* START followed by the start date */
        if (conf.startDate != null)
        {
            cp = "START";
            p_offset = add(h, cp, null, p, p_offset);
            p_offset = movein_date(conf.startDate, p, p_offset);
        }

        /*
         * For debug, output the complete lc_crypt string
         */
        {
            StringBuffer sb1 = new StringBuffer();
            LM.debug("CRYPTDEBUG", "crypt input string:\n");

            for(int i = 0; i < p_offset; i++)
            {
                sb1.append(p[i]&0xff);
                char x = (char) p[i];
                sb1.append("("+x+") ");
                if (i % 10 == 0 && i != 0 )
                {
                    LM.debug("CRYPTDEBUG", new String(sb1)+"\n");
                    sb1 = new StringBuffer();
                }
            }
            LM.debug("CRYPTDEBUG", new String(sb1)+"\n");
        }

        byte bstring[] = p;
        String pstring = new String(p);
        /*
         * Compute the code according to the crypt strength
         */
        String s = "";
        int strength = h.getStrength();
        // get the vendor info from the handle
        vi = h.getVendorInfo();
        boolean daemon_demo = conf.daemon.equals("demo");

        LM.debug("CRYPTDEBUG", "Crypt Strength: " + strength + "\n");

        switch(strength)
        {
            case 0:
                s = l_string_key(bstring, p_offset, vendor_p, supports12,
                                    false, daemon_demo);
                break;
            case 1:
                s = l_string_key(bstring, p_offset, vendor_p,
                                supports12, true, daemon_demo);
                break;
            default:
                if (conf.lc_sign == null)
                {
                    h.SET_ERRNO(-114, 240, 0);
                    return("");
                }
                /*
                    * Verify the signature with the vendor's public key
                    */
                if (vi == null)
                {
                    h.SET_ERRNO(-116, 241, 0);
                    return("");
                }
                if (!h.croEnabled)   /* client cro enabled? */
                {
                    h.SET_ERRNO(-116, 242, 0);
                    return("");
                }
                byte[] signature = hexToBinBytes(conf.lc_sign);
                byte[] data = new byte[p_offset];
                System.arraycopy(p, 0, data, 0, p_offset);
                rc = l_prikey.l_pubkey_verify(data, signature, vi, strength);
                if (rc == 0) s = "ok";
                else s = "";
                break;
        }

        /*
         * Interleave the result with the user's input
         */
        if (s != null && ecc)
            s = shuffle(s, orig_input);

        return(s);
    }

    /*
     * Initializes from the vendor keys, then from the CRO keys.
     *
     * returns the result of the vendor key check: 0 on success,
     * -1 on error, as indicated on lc_errno.
     */
    static int l_getattr_init(lm_handle h, vendorcode vpd, String feat)
    {
        int err1;
        int[] croinfo = new int[4];
        croinfo[1] = vpd.crokeys[0];
        croinfo[2] = vpd.crokeys[1];

        err1 = getattr_init(h, vpd.keys, feat);
        getattr_init(h, croinfo, feat);

        return( err1 );
    }

    /* swap the high nibble with the low nibble */
    private static int l_hbs(int val)
    {
        return( ( (val & 15) << 4) | ( (val & 240) >> 4) );
    }


    /* Scramble the four bytes of a key word */
    private static int l_icf(int key)
    {
        int k1, k2, k3, k4;
        int k3x, k4x, k1x;

        k1 = key & 255;
        k2 = (key & 65280) >> 8;
        k3 = (key & 16711680) >> 16;
        k4 = (key & 0xFF000000) >> 24;


        k1x = l_hbs(k1);
        k3 = l_br(k3);
        k3x = l_hbs(k3);
        k4 = l_hbs(k4);
        k2 = l_br(k2);

        k4x = k3x ^ k4;
        k3  = k3x ^ k2;
        k1  = k3  ^ l_br(k1x);
        k2  = k3;


        return(k1 | (k2 << 8) | (k4x << 16) | (k3x << 24) );
    }

    /**
     * Return the binary encryption key computed from the passed parameter
     */
    private static int[] l_key(String prd, int[] verptr)
    {
        int[] k = new int[4];
        int i1, i2, i3, i4;

        i1 = l_zinit(prd, verptr[0] == 0);
        i1 = l_icf(verptr[0]) ^ i1;
        i2 = l_icf(verptr[1]) ^ verptr[0] ^ i1;
        i3 = l_icf(verptr[2]) ^ verptr[1] ^ i2;
        i4 = l_icf(verptr[3]) ^ verptr[2] ^ i3;
        k[0] = i1;
        k[1] = i2;
        k[2] = i3;
        k[3] = i4;
        return(k);
    }

    /*
    ** Moves bytes from an int, low order first.
    ** Higher bytes are only moved for values large enough to need them.
    */
    private static int l_movelong(int i, byte[] ptr, int offset)
    {
        ptr[offset++] = (byte)(i & 0xFF);
        if (i > 0xFF || i < -256 )
        ptr[offset++] = (byte)((i >> 8) & 0xFF);
        if (i > 32000 || i < -32000)
            ptr[offset++] = (byte)((i >> 16) & 0xFF);
        if (i > 16000000 || i < -16000000)
            ptr[offset++] = (byte)((i >> 24) & 0xFF);
        return offset;
    }

    /*
     * Convert the first "len" bytes of key to an authorization code.
     */
    static String l_string_key(byte[] key, int len, vendorcode vpd, boolean crypt_supported, boolean strength_set, boolean demo)
    {
        int i, numblocks = len/BLOCKSIZE;
        byte[] cp;
        byte temp[];
        int j1, j2;
        int temp_ptr = 0;

        cp = new byte[MAXINPUTLEN+8];   /* add 8 for BLOCKSIZE roundup */
        temp = new byte[BLOCKSIZE];

        /*
         * Round length up to BLOCKSIZE boundary
         */
        if ((len%BLOCKSIZE )!= 0)
        {
            numblocks++;
            /*
             * copy len bytes to "cp" to get any extra BLOCKSIZE bytes at the end
             */
            temp_ptr = 0;
            if (cp.length < (len+BLOCKSIZE))
            cp = new byte[len+BLOCKSIZE];

            for(i = 0; i < len; i++) cp[i] = key[i];
        }
        else
        {
            cp = key; /* Just use the input buffer for the key */
        }

        temp_ptr = 0;
        if (strength_set)
        {
            temp[temp_ptr++] = (byte)(vpd.data[0] & 0xFF);
            temp[temp_ptr++] = (byte)((vpd.data[0] >> 8) & 0xFF);
            temp[temp_ptr++] = (byte)((vpd.data[0] >> 16) & 0xFF);
            temp[temp_ptr++] = (byte)((vpd.data[0] >> 24) & 0xFF);
            temp[temp_ptr++] = (byte)(vpd.data[1] & 0xFF);
            temp[temp_ptr++] = (byte)((vpd.data[1] >> 8) & 0xFF);
            temp[temp_ptr++] = (byte)((vpd.data[1] >> 16) & 0xFF);
            temp[temp_ptr++] = (byte)((vpd.data[1] >> 24) & 0xFF);
        }
        else
        {
            temp_ptr = l_movelong(vpd.data[0], temp, 0);
            temp_ptr = l_movelong(vpd.data[1], temp, temp_ptr);
        }

        int xor_buf_ptr = 0;
        int bytes_encrypted;
        for (bytes_encrypted = 0; bytes_encrypted < numblocks; bytes_encrypted++)
        {
            /* Xor the next block of the buffer into temp */
            for (j1 = 0; j1 < BLOCKSIZE; j1++)
            temp[j1] ^= cp[j1+xor_buf_ptr];



            if(bytes_encrypted == 0)
            {
                /* Reverse the bits of the first block */
                if( strength_set )
                for (j1 = 0; j1 < BLOCKSIZE; j1++)
                temp[j1] = (byte)reverse_bits(temp[j1]);
            }

            if( strength_set && !demo )
                our_encrypt2(temp);
            else
                our_encrypt(temp);

            xor_buf_ptr += BLOCKSIZE;
        }

        /*
         * On short codes, add the reversed last two bytes to the first
         * two and set them to 0.
         */
        if (!crypt_supported)
        {
            temp[7] = (byte)(reverse_bits(temp[7]) & 0xFF);
            temp[6] = (byte)(reverse_bits(temp[6]) & 0xFF);
            temp[0] = (byte)((temp[7] + temp[0]) & 0xFF);
            temp[1] = (byte)((temp[6] + temp[1]) & 0xFF);
            temp[7] = 0;
            temp[6] = 0;
        }

        /*
         * Convert the authorization code to a hex string
         */
        return( atox(temp, crypt_supported) );
    }

    /**
     * Return an integer version of the key computed from the passed parameters
     */
    static int l_svk(String prd, vendorcode vpd)
    {
        int i;

        int i1;
        int cp1;
        byte[] cp = new byte[4];

        /* Compute key */
        int[] key = l_key(prd, vpd.keys);

        if (key == null)
            return(0);

        int elem = 3;
        for(i = 0; i < prd.length(); i++)
        {
            /* Exclusive or with the data in the array  */
            byte x = (byte) prd.charAt(i);
            cp[elem] ^= x;
            elem--;
            /* Step back through the array, wrapping to 3 below 0  */
            if ( elem < 0 ) elem = 3;
        }

        cp1 = (cp[0]) | (cp[1] << 8) | (cp[2] << 16) | (cp[3] << 24);
        int junk = 1984477582;
        i1 = cp1 ^ junk ^ key[1] ^ key[2];

        if (i1 == 0)
        {
            i1 = junk;
        }
        return(i1);
    }

    /**
     * Seeds a value from the product name by xoring its characters in,
     * rotating through the four bytes of the value.
     */
    private static int l_zinit(String prd, boolean use_new_alg)
    {
        int i;
        int end = use_new_alg ? 1232579882 : 2022666706;
        int retval = end;
        i = 0;

        for(int m = 0; m < prd.length(); m++)
        {
            int temp = (int) prd.charAt(m);
            retval = (retval ^ (temp << (8*i)) ) & 0xffffffff;
            i++;
            if (i >= 4) i = 0;
        }
        return(retval);
    }

    /**
     * modmult -- multiplication modulo m without overflow:
     * computes b * (x mod a) - c * (x / a), adding m if negative.
     */
    private static int modmult(int a, int b, int c, int m, int x)
    {
        int retval, q;

        q = x/a;
        retval = b * (x - a * q) - c * q;
        if (retval < 0)
            retval += m;
        return(retval);
    }

    private static int move_in_hostid(hostid idptr, byte[] st2_ptr, int st2_offset)
    {
        /*
         * There can be more than one host id.  We move in all of them.
         */
        while (idptr != null)
        {
            st2_offset = move_in_one_hostid(idptr, st2_ptr, st2_offset);
            idptr = idptr.next;
        }
        return st2_offset;
    }

    private static int move_in_one_hostid(hostid idptr, byte[] st2_ptr, int st2_offset)
    {
        if (idptr != null)
        {
            if (idptr.type == 3)
            {
                st2_offset = l_movelong(ANY_CODE, st2_ptr, st2_offset);
            }
            else if (idptr.type == 13)
            {
                st2_offset = l_movelong(DEMO_CODE, st2_ptr, st2_offset);
            }
            else if (idptr.type == 1)
            {
                st2_offset = l_movelong(idptr.hostid_value, st2_ptr, st2_offset);
            }
            else if (idptr.type == 4 || idptr.type == 5 ||
                     idptr.type == 6)
            {
                /* nothing is added for these types */
            }
            else if (idptr.type == 2)
            {

                for ( int k = 0; k < 6; k++)
                    st2_ptr[st2_offset++] = idptr.hostid_eth[k];
            }
            else if (idptr.type == 12) /* Internet address  */

            {
                st2_offset = l_movelong(INTERNET_CODE, st2_ptr, st2_offset);/* Magic to show ID is internet address */
                for (int k = 0; k < 4; k++)
                    st2_offset = l_movelong(idptr.internet[k], st2_ptr, st2_offset);
            }
            else if (idptr.type == 11) /* disk serial_num */
            {
                /*
                 * put in the magic number, then the serial number
                 */
                int temp = l_movelong(DISK_SERIAL_NUM_CODE, st2_ptr, st2_offset);
                st2_offset = l_movelong(idptr.hostid_value, st2_ptr, temp);
            }

            if (idptr.override == 1)
            st2_offset = l_movelong(NO_EXTENDED_CODE, st2_ptr, st2_offset);
        }
        return st2_offset;
    }

    /**
     * Moves a date into the buffer: the day, the year, then the first
     * three letters of the month in lowercase.
     * string is in the form dd-mmm-yyyy
     * returns advanced string position
     */
    private static int movein_date(String asc, byte[] cp, int offset)
    {
        int d = 1, y = 1;
        char c1, c2, c3;

        String[] pp = new String[3];
        /* parse the arguments, get them back in pp */
        config.lparse_string(asc, pp, 3, '-');
        try
        {
            y = Integer.parseInt(pp[2]);
            d = Integer.parseInt(pp[0]);
        }
        catch(NumberFormatException e) { }

        if (y > 1900) y = y - 1900;

        pp[1] = pp[1].toLowerCase();
        c1 =  pp[1].charAt(0);
        c2 =  pp[1].charAt(1);
        c3 =  pp[1].charAt(2);

        offset = l_movelong(d, cp, offset);
        offset = l_movelong(y, cp, offset);
        cp[offset++] = (byte)c1;
        cp[offset++] = (byte)c2;
        cp[offset++] = (byte)c3;
        return(offset);
    }

    /*
     * Mixes the eight bytes of the block in place.
     */
    static void our_encrypt(byte[] key)
    {
        byte c1, c2, c3, c4;
        c1 = key[0]; c2 = key[1]; c3 = key[2]; c4 = key[3];
        key[0] = (byte)((byte)(key[7] + key[4]) & 0xFF);
        key[1] = (byte)((byte)(key[5]+c4) & 0xFF);
        key[2] = (byte)((byte)( (~(key[4] + c3) & 0xFF) ) & 0xFF);
        key[3] = (byte)(((byte)(c1 + key[5])) & 0xFF);
        key[4] = (byte)(((byte)(key[6] + c4)) & 0xFF);
        key[5] = (byte)((byte)(~(c2 + key[6]) & 0xFF) & 0xFF);
        key[6] = (byte)(((byte)(c1 + key[7])) & 0xFF);
        key[7] = (byte)(((byte)(c2 + c3)) & 0xFF);
    }

    /**
     * Replaces the block with values drawn from the rand16 generator,
     * seeded from the block's own bytes.
     */
    static void our_encrypt2(byte[] key)
    {
        int k1, k2, k3, i;
        int my_rand[] = new int[3];

        my_rand[2] = 0;
        my_rand[1] = 0;
        my_rand[0] = 0;

        srand16( (key[0] & 0xFF) + ((key[1] << 8) & 0xFF00),
        (key[2] & 0xFF) + ((key[3] << 8) & 0xFF00),
        (key[4] & 0xFF) + ((key[5] << 8) & 0xFF00), my_rand);

        srand16(rand16(my_rand), rand16(my_rand), ((key[6] & 0xFF) + ((key[7] << 8) & 0xFF00) ), my_rand);
        k1 = rand16(my_rand);

        srand16(k1, rand16(my_rand), rand16(my_rand), my_rand);
        k3 = rand16(my_rand);
        k2 = k1 + (k3 << 16);
        srand16(k3, rand16(my_rand), rand16(my_rand), my_rand);
        k1 = rand16(my_rand) + (rand16(my_rand) << 16);

        for(i = 0; i < 4; i++)
        {
            key[i] = (byte)reverse_bits( (k2 >> i*8) & 0xFF );
        }
        for( i = 0; i < 4; i++)
        {
            key[i+4] = (byte)reverse_bits ( (k1 >> i*8) & 0xFF );
        }

    }

    /**
     * Advances the three-part generator state in in_rand and returns
     * its next value.
     */
    private static int rand16(int[] in_rand) /* 16 bits of apparent randomness */
    {
        in_rand[0] = modmult(206, 157, 21, R1, in_rand[0]);
        in_rand[1] = modmult(217, 146, 45, R2, in_rand[1]);
        in_rand[2] = modmult(222, 142, 133, R3, in_rand[2]);
        /* note lack of % operators! */
        int retval = in_rand[0] - in_rand[1];
        if (retval > 706)
            retval -= (R1-1);
        retval += in_rand[2];
        if (retval < 1)         /* keep the result at least 1 */
            retval += (R1-1);
        return(retval);
    }

  /*
   * This routine is called to remove all spaces from the string.
   */
    private static String removeSpaces(String toRemove)
    {
        StringBuffer sb = new StringBuffer();
        int i;
        for (i = 0; i < toRemove.length(); i++)
        {
            char c = 0;
            try
            {
                c = toRemove.charAt(i);
            }
            catch (StringIndexOutOfBoundsException e) {}
            if (!Character.isSpace(c))
                sb.append(c);
        }
        toRemove = new String(sb);
        return(toRemove);
    }

    /* Reverse the low 8 bits of the input */
    private static int reverse_bits(int in_val)
    {
        int retval = 0;
        int i;
        int ii = 7;
        for (i= 0; i<8; i++)
        {
            if ( (in_val & (1 << i)) != 0) retval |= (1 << ii);
            ii--;
        }
        return(retval);
    }

    private static String shuffle (String add, String with)
    {
        char[]buf2 = new char[100];
        int ptr = 0, i;
        if (add.length() != 0 && with.length() != 0)
        {
            for(i = 0; i < 4; i++)
            {
                buf2[ptr++] = add.charAt(i);
                buf2[ptr++] = with.charAt(i);
            }
            for(i = 4; i < add.length(); i++)
            {
                buf2[ptr++] = add.charAt(i);
            }
        }
        String for_ret = new String(buf2, 0, add.length() + with.length());
        return for_ret;
    }

    /**
     * Seed the random number generator function.  Ensures
     * new seeds are non-0 values.
     */
    private static void srand16(int m1, int m2, int m3, int[] out_rand)
    {
        out_rand[0] = (m1 % R1);
        out_rand[1] = (m2 % R2);
        out_rand[2] = (m3 % R3);
        if (out_rand[0] <= 0)
            out_rand[0] = out_rand[0] + R1 - 1;  /* Catch 0 cases... */
        if (out_rand[1] <= 0)
            out_rand[1] = out_rand[1] + R2 - 1;
        if (out_rand[2] <= 0)
            out_rand[2] = out_rand[2] + R3 - 1;
    }
}
