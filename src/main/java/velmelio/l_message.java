package velmelio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

////////////////////////////////////////////////////////////////////////////////////////
// A single protocol message exchanged with a vendor daemon
class l_message {

    static final String CVSId = "$Id";

    ///////////////////////////////////////////////////////////////////////////////
    // BYTES TO CHKSUM (start at 3rd char)
    ///////////////////////////////////////////////////////////////////////////////
    private byte type; /* Command (message type) */
    /**
     * On send this buffer is the whole wire message: sndmsg puts the command at [0] and the
     * checksum at [1], so fields go at their MSG_* offsets. After a receive it holds the bytes
     * from MSG_DATA on, so each field sits at its MSG_* offset minus MSG_DATA.
     */
    byte[] param = new byte[LM_MSG_LEN];

    // LM_MSG_LEN (147)
    static final int LM_MSG_LEN = 147;
    static final int COMM_NUMVER = 1; /* Current comm version */
    static final byte COMM_VERSION = 0x31; /* 1 */
    static final int COMM_NUMREV = 3; /* Current comm revision */

    // length per rev
    static final int LM_MSG_LEN_v1_0 = 88;
    static final int LM_MSG_LEN_v1_1 = 125;
    static final int LM_MSG_LEN_v1_2 = LM_MSG_LEN_v1_1; // constant from 1.1
    static final int LM_MSG_LEN_v1_3 = LM_MSG_LEN;
    static final int LM_MSG_LEN_MIN = LM_MSG_LEN_v1_0;

    ///////////////////////////////////////////////////////////////////////////////
    // Message byte offsets
    ///////////////////////////////////////////////////////////////////////////////
    static final int MSG_CMD = 0; /* Command (message type) */
    static final int MSG_CHECKSUM = 1; /* Checksum */
    static final int MSG_DATA = 2; /* Start of command specific data */


    ///////////////////////////////////////////////////////////////////////////////
    // Message delimiter constants
    ///////////////////////////////////////////////////////////////////////////////
    static final int MAX_XLONG_LEN = 8;

    /*
     * Checkout request
     */

    static final int MSG_CO_N = 2; /* Number of licenses requested */
    static final int MSG_CO_WAIT = 7; /* Wait period (short) */
    static final int MSG_CO_FEATURE = 8; /* Feature to checkout */
    static final int MSG_CO_VERSION = 39; /* Feature version */
    static final int MSG_CO_DUP_SEL = 50; /* dup selection information */
    static final int MSG_CO_LINGER = 61; /* Linger time (short) */
    static final int MSG_CO_CODE = 72; /* Authorization code */
    static final int MSG_CO_VENDOR_DEF = 93; /* Vendor defined information */
    static final int MSG_CO_HOSTID = 126; /* Hostid of checkout request. */

    /**
     * 126 + 5 + 8 = 139 bytes.
     */
    static final int _CO_LEN = MSG_CO_HOSTID + 5 + 8; /* All bytes of MSG_CO */

    static final byte LM_COMM_TCP = 'T'; /* TCP */

    /*
     * Hello
     */
    static final int MSG_HEL_VER = 2; /* App version number */
    static final int MSG_HEL_NAME = 4; /* App name */
    static final int MSG_HEL_HOST = 25; /* Hostname */
    static final int MSG_HEL_DAEMON = 58; /* Daemon name */
    static final int MSG_HEL_DISPLAY = 69; /* X display. */
    static final int MSG_HEL_REQ_COMM = 102; /* Requested comm ver,rev */
    static final int MSG_HEL_UDP_TIMEOUT = 104; /* UDP timeout */
    static final int MSG_HEL_PID = 115; /* Process ID */
    static final int MSG_HEL_PLATFORM = 126; /* Client platform, major,minor */
    static final int MSG_HEL_FLEX_VER = 139; /* Velmelio build version */
    static final int MSG_HEL_FLEX_REV = 140; /* Velmelio build revision */
    static final int MSG_HEL_TCP_TIMEOUT = 141; /* TCP timeout */

    /**
     * 141 + 3 = 144 bytes.
     */
    static final int _HEL_LEN = MSG_HEL_TCP_TIMEOUT + 3; /* All bytes of HEL */

    /*
     * Handshake
     */
    static final int MSG_HAND_CRYPT = 2; /* Options crypt seed */
    static final int MSG_HAND_DATA = 4;
    static final int MAX_HAND_DATA_LEN = 8;
    static final int MSG_HAND_TIME = 13; /* time data */
    static final int MSG_HAND_DATA2 = 22; /* Vendor dependent data */
    static final int MSG_HAND_DATA3 = 31;
    static final int MSG_HAND_DATA4 = 40;
    static final int MSG_HAND_GROUP_ID = 49; /* Group ID of vendor daemon */

    /*
     * Hostid
     */
    static final int MSG_HOSTID = 2;
    static final int MSG_HOSTID_TYPE = 44;

    /**
     * 44 + 11 = 55 bytes.
     */
    static final int _HOSTID_LEN = MSG_HOSTID_TYPE + 11; /* Bytes through
                                                     * _XLONG2 len field */

    /*
     * lmin/l_info messages.
     */
    static final int MSG_IN_FEATURE = 2;
    static final int MSG_IN_CODE = 33;
    static final int MSG_IN_USE_VENDOR = 54;
    static final int MSG_IN_VENDOR = 55; /* Include vendor compression */

    /**
     * 55 + 33 = 88 bytes, the same as LM_MSG_LEN_v1_0.
     */
    static final int _IN_LEN = MSG_IN_VENDOR + 33; /* All bytes */

    /*
     * Linger file data
     */
    static final int MSG_LF_REMAIN = 2;
    static final int MSG_LF_DATA = 13;
    static final int MAX_LF_DATA = 134; /* Max data per message */

    /*
     * Need hostid type
     */
    static final int MSG_NEED_HOSTID_TYPE = 2;
    /**
     * 2 + 11 = 13 bytes.
     */
    static final int _NEED_HOSTID_LEN = MSG_NEED_HOSTID_TYPE + 11; /* Bytes through
                                                              * _XLONG2 len
                                                              * field */

    /*
     * Ok
     */
    static final int MSG_OK_VER = 2; /* Software version no. */
    static final int MSG_OK_REV = 13; /* Revision version no. */
    static final int MSG_OK_PATCH = 24; /* patch level */
    static final int MSG_OK_COMM_VER = 25; /* comm */
    static final int MSG_OK_COMM_REV = 36;
    static final int MSG_OK_HOST = 47; /* Server hostname */
    static final int MSG_OK_DAEMON = 112; /* Server daemon name */

    /**
     * 112 + 11 = 123 bytes.
     */
    static final int _OK_LEN = MSG_OK_DAEMON + 11; /* All bytes */

    /*
     * Try another
     */
    static final int MSG_TRY_HOST = 2; /* Server hostname to try */
    static final int MSG_TRY_TCP_PORT = 35; /* TCP  port */
    static final int MSG_TRY_HOST2 = 46; /* Remaining hosts (2) */

    /*
     * vd_info specific values
     */

    static final int MSG_VD_INFO_PARAM = 2; /* vd_info parameter */
    static final int MSG_VD_INFO_FEATURE = 3; /* vd_info_feature */
    static final int MSG_VD_INFO_CODE = 34;   /* CODE for feature */


    ///////////////////////////////////////////////////////////////////////////////
    //// LM message values
    ///////////////////////////////////////////////////////////////////////////////
    // incoming
    static final byte LM_HANDSHAKE = 'a'; /* handshake from vendor
					      * daemon */
    static final byte LM_HEARTBEAT = 'g'; /* component --> vd heartbeat */
    static final byte LM_HELLO = 'h'; /* hello message to vd */
    static final byte LM_CHECKIN = 'i'; /* checkin from client --> vd */
    static final byte LM_CHECKOUT = 'o'; /* checkout from client --> vd */
    static final byte LM_VHELLO = '+'; /* hello to new port */
    static final byte LM_VENDOR_DAEMON_INFO = '='; /* communication info */
    static final byte LM_HOSTID = '~';/* hostid received as part of
					      * vendor daemon */
    static final byte LM_HELLO_THIS_VD = '`'; /* Hello to this vendor daemon
					      * only */

    // outgoing
    static final byte LM_SEND_SEEDS = '-'; /* send seeds */
    static final byte LM_TRY_ANOTHER = 'A'; /* try another port/host */
    static final byte LM_BUSY = 'B'; // client --> component, Server is busy
    static final byte LM_BUSY_NEW = 'D';
    static final byte LM_FEATURE_AVAILABLE = 'F'; /* checkout succeeded for
					      * some licenses, #returned in
					      * comm */
    static final byte LM_HEARTBEAT_RESP = 'G'; /* response to LM_HEARTBEAT */
    static final byte LM_LF_DATA = 'L'; /* linger file data */
    static final byte LM_NUSERS = 'N'; /* response to LM_HELLO */
    static final byte LM_OK = 'O'; /* vd --> client, license successfully
					      * checked out */
    static final byte LM_QUEUED = 'Q'; /* License queued behind */

    static final byte LM_NO_SUCH_FEATURE = '?';
    static final byte LM_NEED_HOSTID = 'T';
    static final byte LM_WHAT = 'W';

    ///////////////////////////////////////////////////////////////////////////
    // class constants
    ///////////////////////////////////////////////////////////////////////////
    private static final int size = LM_MSG_LEN + 1; /* Larger than this is bogus */
    /* verify vd without daemon */
    static final int LM_VD_VERIFY_KEY = 116;

    /**
     * find first
     *
     * @param lm
     * @param key
     * @return The message with the proper 'key', or end of queue
     */
    private static msgqueue find_msg(lm_handle lm, byte key) {
        // Only the command byte is compared. The result is null when nothing queued matches.
        msgqueue msg;

        /* Find first message with 'key', or end of queue */
        for (msg = lm.msgqueue; msg != null && msg.msg[0] != key; msg = msg.next)
            ;
        return msg;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // l_cksum_ok
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * Returns true if checksum is ok, or false if not ok.
     * <p/>
     * The checksum byte is the second byte of the message and the checksum
     * covers the first byte and the third byte forward.
     *
     * @param msg      The message buffer
     * @param msg_size How many bytes in 'msg'.
     * @return boolean
     */
    private static boolean l_cksum_ok(byte[] msg, int msg_size) {

        // real checksum
        byte cksum = l_get_cksum(msg, msg_size);

        // The checksum byte itself is outside the sum, so it can be compared directly against the
        // computed value.
        return (msg[MSG_CHECKSUM] == cksum);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // l_clr_rcv_queue
    ///////////////////////////////////////////////////////////////////////////////
    /** Clear receive queue
     * <p/>
     * Move all message queue elements to the free list, and zero the message
     * queue.
     *
     * @param lm
     */
    static void l_clr_rcv_queue(lm_handle lm) {
        msgqueue msg, next_msg;

        // Each node is pushed onto the head of the free list, and both branches link it to the
        // current head. The nodes are reused later by queue_msg.
        for (msg = lm.msgqueue; msg != null; msg = next_msg) {
            next_msg = msg.next;

            if ( lm.msgq_free==null ) {
                msg.next = null;
            } else {
                msg.next = lm.msgq_free;
            }

            lm.msgq_free = msg;
        }
        lm.msgqueue = null;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // l_get_cksum
    ///////////////////////////////////////////////////////////////////////////////
    /** Returns the value of the checksum for "msg": the first byte plus all bytes
     * from the 3rd char on.
     * <p/>
     * Note the [1] is not included in this, as that's were the checkum goes.
     *
     * @param msg      The message array
     * @param msg_size The number of charactes in msg_size
     * @return byte - 8 bit checksum returned in a byte
     */
    private static byte l_get_cksum(byte msg[], int msg_size) {
        int i;
        byte ret;

        // The sum wraps at 256. For example, 0x6F plus 0xA0 gives 0x10F, which is kept as 0x0F.
        ret = msg[0];

        for (i = 2; i < msg_size; i++) {
            ret = unsignedAddByte(ret, msg[i]);
        }

        return (ret);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //   * heartbeat responder
    ///////////////////////////////////////////////////////////////////////////////
    private static int l_heartbeat(lm_handle lm, byte[] msg_in, byte[] msg_out) {
        /* For now, just zero the buffer */
        for (int i = 0; i < msg_out.length; i++)
            msg_out[i] = 0;

        return (1);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //   * l_msg_cksum
    //
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * Generate the checksum for "msg" and place the 1-byte checksum in the
     * 2nd byte.
     *
     * @param msg
     */
    static void l_msg_cksum(byte[] msg) {
        int i;
        byte ret;

        ret = msg[0];
        // Byte += narrows back to 8 bits, so this wraps just like unsignedAddByte. Over param (147
        // bytes) it covers the same span the receiver checks.
        for (i = 2; i < msg.length; i++)
            ret += msg[i];

        msg[MSG_CHECKSUM] = ret;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //   * l_msg_size
    //
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * Return the expected message size for communications revision 'rev'
     * <p/>
     * Every revision uses LM_MSG_LEN.
     *
     * @param rev
     * @return msg_size
     */
    private static int l_msg_size(int rev) {
        // rev is ignored, so every message is framed as 147 bytes.
        return LM_MSG_LEN;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //   * l_msgrdy
    //		Returns 0 if there is not a matching 'key' msg available.
    //
    //
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * @param lm
     * @param key
     * @return int 0 if there is not a matching 'key' msg available, else returns 1
     */
    static int l_msgrdy(lm_handle lm, byte key) {
        int ret = 0;

        if (find_msg(lm, key) != null) {
            /* Anything with this key?? */
            ret = 1; /* Yes. */
        }
        // Every message that can be read is drained into the queue, matching ones included, so a
        // later rcvmsg_type finds them there. The loop stops on the first receive that returns 0:
        // a timeout, an error, a bad checksum or an incoming heartbeat.
        int status = rcvmsg_wrapper(lm, LM.L_RCVMSG_DEFAULT_TIMEOUT);
        while (status != 0) {
            if (lm.cur_msg.msg[0] == key) { /* Matching message -- set ret */
                ret = 1;
            }

            queue_msg(lm);
            status = rcvmsg_wrapper(lm, LM.L_RCVMSG_DEFAULT_TIMEOUT);
        }
        return (ret);
    }

    ///////////////////////////////////////////////////////////////////////////////
    //   * l_rcvheart
    //		Receive routine for LM_HEARTBEAT_RESP messages.  Returns 1
    //		if an LM_HEARTBEAT_RESP was received and answered with an LM_HEARTBEAT.
    //		Otherwise (including any error case) return 0.  Any other received
    //		messages are queued.
    ///////////////////////////////////////////////////////////////////////////////
    static int l_rcvheart(lm_handle lm) {
        l_message tmp_msg = new l_message();

        /* Look for a heartbeat response, queued or newly received */
        boolean heartbeat = false;
        // A queued LM_WHAT also satisfies this request and is taken off the queue. Its type is
        // 'W', not 'G', so it is dropped without a reply.
        if (tmp_msg.rcvmsg_type(lm, LM_HEARTBEAT_RESP) == LM_HEARTBEAT_RESP) {
            // param is zeroed before sending. sndmsg then writes the command and the checksum into
            // it.
            l_heartbeat(lm, null, tmp_msg.param);
            tmp_msg.sndmsg(lm, LM_HEARTBEAT);
            heartbeat = true;
        }

        return heartbeat ? 1 : 0;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //   * l_rcvmsg_real
    //		Receive routine for fixed-sized messages.  Returns 1 if a message
    // 		was read into lm.cur_msg, or 0 if not (error or heartbeat)
    ///////////////////////////////////////////////////////////////////////////////

    private static int l_rcvmsg_real(lm_handle lm, int timeout) {
        // One byte larger than the 147 that are read. The spare byte stays zero and is still
        // copied at the end, so cur_msg.msg must hold at least 148 bytes.
        byte msg[] = new byte[LM_MSG_LEN + 1];
        int ret = 0;
        int n;
        int got = 0;
        int msg_size;
        Socket s;

        msg_size = l_msg_size(lm.daemon.our_comm_revision);

        s = lm.daemon.socket;

        InputStream input = null;

        boolean error = false;

        n = 0;

        // This returns without disconnecting, since there is no socket to close.
        if (s == null) {
            lm.SET_ERRNO(-7, 85, 0);
            ret = 0;
            return (ret);
        }

        // The default is 7 seconds, or options.conn_timeout when that is positive.
        if (timeout == LM.L_RCVMSG_DEFAULT_TIMEOUT) {
            /* Flag use of local default */
            timeout = 7; /* 7 second default timeout */

            if (lm.options.conn_timeout > 0) {
                timeout = lm.options.conn_timeout;
            }
        }

        /* Mark that a receive is in progress. */
        lm.flags |= 1;

        // read first message
        {
            // Bit 1 of lm.flags was set just above. Every return from here on clears it again.
            try {
                input = s.getInputStream();
            } catch (IOException e) {
                // getInputStream failed
                lm.SET_ERRNO(-7, 402, 0);
                error = true;
            }

            // read more data if there's no existing error
            if ( ! error) {
                try {
                    // The timeout is given in milliseconds, so 7 seconds becomes 7000.
                    s.setSoTimeout(timeout * 1000);
                    /* A message may arrive in more than one segment. */
                    while (got < msg_size && (n = input.read(msg, got, msg_size - got)) != -1)
                        got += n;
                } catch (SocketTimeoutException e) {
                    // nothing came in time; the connection stays unless a message was cut off
                    lm.SET_ERRNO(-16, 86, 0);
                    // Nothing was read, so the stream is still on a message boundary. Once part of
                    // a message has been read, the rest of the stream is out of step with the
                    // 147-byte framing, so the connection is dropped.
                    if (got == 0) {
                        lm.flags &= ~1;
                        return (ret);
                    }
                    error = true;
                } catch (IOException e) {
                    // read failed
                    lm.SET_ERRNO(-16, 86, 0);
                    error = true;
                }

                // End of stream before a full message also counts as an error and leads to a
                // disconnect.
                if ( n==-1 ) {
                    // we've reached the end of the stream
                    error = true;
                }
            }
        }

        // handle stream errors
        if (error) {
            lm.flags &= ~1;
            l_connect.lc_disconn(lm, 1);
            return (ret);
        }

        // verify first message
        {
            /* We have encryption, so try to decrypt. */
            if (lm.daemon.encryption!=0) {
                // Decryption happens in place, and it must come before the checksum check because
                // the sender computes the checksum before encrypting.
                l_str_dcrypt(msg, msg_size, lm.daemon.encryption, 1);
            }

            if ( !l_cksum_ok(msg, msg_size) ) {
                // XOR is its own inverse, so this second pass restores the bytes exactly as they
                // arrived.
                if ( lm.daemon.encryption!=0 ) {
                    /* Decrypt again, in case we HAVE encryption on, but *
                    * didn't want it on this message.                   */
                    l_str_dcrypt(msg, msg_size, lm.daemon.encryption, 1);
                }

                if ( !l_cksum_ok(msg, msg_size) ) {
                    // bad checksum
                    lm.SET_ERRNO(-12, 88, 0);
                    lm.flags &= ~1;
                    return (ret);
                }
            }

            // heartbeats are not passed on
            if (msg[0] == LM_HEARTBEAT) {
                lm.flags &= ~1;
                return (ret);
            }

        }

        // success; mark as one
        ret = 1;

        // copy message
        for ( int i=0; i<msg.length; i++ ) {
            // All 148 bytes are copied, including the spare zero byte.
            lm.cur_msg.msg[i] = msg[i];
        }

        // done
        lm.flags &= ~1;
        return (ret);
    }

    ///////////////////////////////////////////////////////////////////////////////
    /* l_str_crypt
     * <p/>
     * String encryption routine: XORs the message with the 4 bytes of the seed.
     *
     * @param m    The message to encode
     * @param len  bytes to encode
     * @param seed The seed to use for encryption
     * @param dir  Direction; unused, as the XOR is its own inverse.
     * @return byte[] thre bytes with the 'dir'ed version of 'm' (same as m)
     */
    static byte[] l_str_crypt(byte[] m, int len, int seed, int dir) {
        byte[] key;
        int i, j;

        i = 0;
        j = 0;

        key = new byte[4];
        // The seed bytes are taken low byte first. For example, seed 0x11223344 gives the key
        // {0x44, 0x33, 0x22, 0x11}.
        key[0] = (byte) (seed & 0xff);
        key[1] = (byte) ((seed >> 8) & 0xff);
        key[2] = (byte) ((seed >> 16) & 0xff);
        key[3] = (byte) ((seed >> 24) & 0xff);

        while (len-- > 0) {
            // Byte i is XORed with key[i % 4], in place. len must not exceed m.length.
            m[i] ^= key[j];
            j++;
            if (j > 3)
                j = 0;
            i++;
        }
        return (m); /* not used */
    }

    ///////////////////////////////////////////////////////////////////////////
    //   * l_str_dcrypt
    //
    ///////////////////////////////////////////////////////////////////////////
    private static byte[] l_str_dcrypt(byte[] m, int len, int seed, int dir) {
        return (l_str_crypt(m, len, seed, dir));
    }

    ///////////////////////////////////////////////////////////////////////////////
    //   *lc_heartbeat
    //  * Runs the license timer.  If a reconnect failed and the timer succeeded,
    //  * down[0] is set to the number of recent reconnects within the last
    //  * num_minutes minutes.
    //
    ///////////////////////////////////////////////////////////////////////////////
    /**
     * @param lm
     * @param down
     * @param check_now
     * @return status
     */
    static int lc_heartbeat(lm_handle lm, int[] down, int check_now) {
        int now;

        int n_failed = 0;

        int status;
        // Current time in whole seconds since the epoch.
        now = (int) (new Date().getTime() / 1000);

        int n = 0;
        // Only the first call with a nonzero check_now sets num_minutes, narrowed to short. That
        // call also sizes recent_reconnects at no fewer than 10 entries. For example, check_now 5
        // gives 10 entries.
        if (lm.num_minutes == 0 && check_now != 0) {
            lm.num_minutes = (short) check_now;
            n = lm.num_minutes;

            n = (n >= 10) ? n : 10;

            lm.recent_reconnects = new int[n];

        } else {
            n = lm.num_minutes;
            n = (n >= 10) ? n : 10;
        }

        if (down != null) {
            down[0] = 0;
        }

        status = featdata.lc_timer(lm);
        if (down != null && (check_now != 0 || lm.num_minutes != 0)) {
            if (lm.last_failed_reconnect != 0 && status == 0) {
                for (int i = 0; i < n; i++) {
                    // This counts reconnect times within the last num_minutes * 60 seconds. For
                    // example, 5 minutes means times no older than now - 300.
                    if ((now - (lm.num_minutes * 60)) <= lm.recent_reconnects[i]) {
                        n_failed++;
                    }
                }
                down[0] = n_failed;
                // Clearing this means each failed reconnect is reported through down[0] only once.
                lm.last_failed_reconnect = 0;
            }
        }
        return (status);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Appends a copy of the current message to the end of the queue
    ///////////////////////////////////////////////////////////////////////////
    private static void queue_msg(lm_handle lm) {
        int j;
        msgqueue msg, new_msg, prev;

        // A node is reused from the free list when one is available.
        if (lm.msgq_free == null) {
            new_msg = new msgqueue();
        } else {
            new_msg = lm.msgq_free;
            lm.msgq_free = new_msg.next;
        }

        // 147 + 3 = 150 bytes are copied, so both msg arrays must hold at least 150.
        for (j = 0; j < LM_MSG_LEN + 3; j++) {
            new_msg.msg[j] = lm.cur_msg.msg[j];
        }

        new_msg.next = null;

        /* Put the new message onto the end of the queue */
        if (lm.msgqueue != null) {
            // The walk to the tail keeps arrival order, so scans always find the oldest match
            // first.
            prev = null;
            msg = lm.msgqueue;
            while (msg != null) {
                prev = msg;
                msg = msg.next;
            }
            prev.next = new_msg;
        } else {  /* Queue is empty -- start it */
            lm.msgqueue = new_msg;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // queue_remove
    //
    ///////////////////////////////////////////////////////////////////////////
    private static void queue_remove(lm_handle lm, msgqueue msg, msgqueue prev) {
        // This only unlinks the node. It does not return it to the free list and leaves msg.next
        // as it was.
        if (prev == null) {
            lm.msgqueue = msg.next;
        } else {
            prev.next = msg.next;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // rcvmsg
    //
    ///////////////////////////////////////////////////////////////////////////
    /**
     * receive routine with the default timeout
     *
     * @param lm
     * @return type
     */
    byte rcvmsg(lm_handle lm) {
        return (rcvmsg_timeout(lm, LM.L_RCVMSG_DEFAULT_TIMEOUT));
    }

    ///////////////////////////////////////////////////////////////////////////
    // rcvmsg_str
    //
    ///////////////////////////////////////////////////////////////////////////
    /*
     * routine to receive LM_LF_DATA messages
     * with the default timeout
     *
     * Returns null on error
     */
    /**
     *
     * @return String
     */
    String rcvmsg_str(lm_handle lm) {
        byte type;
        int totlen;
        int datalen;
        StringBuffer data_buffer = new StringBuffer();

        type = rcvmsg(lm);
        if (type != LM_LF_DATA) {
            return (null);
        }

        /* param starts at MSG_DATA, so the field offsets are shifted by it. */
        /* First message carries the remaining length. */
        totlen = l_encode.l_decode_int(param, MSG_LF_REMAIN - MSG_DATA);
        // A zero or negative total gives an empty string, not null.
        if (totlen <= 0) {
            return (data_buffer.toString());
        }
        // Each message carries at most 134 data bytes, which is offset 11 + 134 = 145 in param.
        // For example, a total of 300 arrives as 134, 134 and 32.
        datalen =  ((totlen > l_message.MAX_LF_DATA) ? l_message.MAX_LF_DATA : totlen);

        // The bytes are decoded with the platform default charset.
        String data_string = new String(param, MSG_LF_DATA - MSG_DATA, datalen);

        data_buffer.append(data_string);
        totlen -= datalen;

        /*
         * If there's more to come, keep receiving.
         */
        while (totlen > 0) {
            /* get another message */
            type = rcvmsg(lm);
            // Anything other than LM_LF_DATA, including 0 on a timeout, discards the text gathered
            // so far and returns null. The remaining-length field in later messages is not read.
            if (type != LM_LF_DATA) {
                return (null);
            }
            datalen = (totlen) < (MAX_LF_DATA) ? (totlen) : (MAX_LF_DATA);

            data_string = new String(param, MSG_LF_DATA - MSG_DATA, datalen);

            data_buffer.append(data_string);
            totlen -= datalen;
        }

        return (data_buffer.toString());
    }

    ///////////////////////////////////////////////////////////////////////////
    // rcvmsg_timeout
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Receive routine with timeout (L_RCVMSG_DEFAULT_TIMEOUT selects the default)
     *
     * @param lm      The lm_handle input
     * @param timeout The timeout to use
     * @return msg_type byte
     */
    byte rcvmsg_timeout(lm_handle lm, int timeout) {
        return (rcvmsg_type_timeout(lm, 0, timeout));
    }

    ///////////////////////////////////////////////////////////////////////////
    // rcvmsg_type
    //	Receive routine, with a particular message type wanted and the default
    //  timeout.  Will return any message except a heartbeat response if
    //  type_wanted == 0.  Will return a WHAT message if LM_HEARTBEAT_RESP is wanted.
    ///////////////////////////////////////////////////////////////////////////
    /**
     *
     * @param lm         The lm_handle input
     * @param msg_wanted The message type wanted
     * @return msg_type byte
     */
    private byte rcvmsg_type(lm_handle lm, byte msg_wanted) {
        return rcvmsg_type_timeout( lm, msg_wanted, LM.L_RCVMSG_DEFAULT_TIMEOUT );
    }

    ///////////////////////////////////////////////////////////////////////////
    // rcvmsg_type_timeout
    //
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Receive routine, with specific message type wanted, and timeout
     * <p/>
     * Same as rcvmsg(), but looks for a particular message type unless type_wanted
     * is 0 - then any message except a heartbeat response will be returned.
     * Non-matching received messages are queued.
     *
     * @param lm             The lm_handle input
     * @param type_wanted    The message type wanted
     * @param timeout
     * @return the message type, or 0 if none was received
     */
    private byte rcvmsg_type_timeout(lm_handle lm, int type_wanted, int timeout) {
        msgqueue msg, prev, ret;
        int status, i;

        // type is reset to 0, so 0 is returned when neither the queue nor the socket yields a
        // match.
        type = 0;
        ret = null;

        /* Scan msg list for match first */
        for (msg = lm.msgqueue, prev = null; msg != null; prev = msg, msg = msg.next) {
            if (type_wanted == 0) {
                if (msg.msg[0] == LM_HEARTBEAT_RESP) { /* Don't return heartbeat responses */
                    continue;
                }
            } else {
                // An LM_WHAT reply is accepted in place of LM_HEARTBEAT_RESP.
                if (!(type_wanted == msg.msg[0] || /* Must match */

                (type_wanted == LM_HEARTBEAT_RESP &&
                        msg.msg[0] == LM_WHAT))

                ) {
                    continue;
                }

            }

            /* MATCH */
            ret = msg;
            queue_remove(lm, ret, prev);
            break;

        }

        /* if we have a matching message in the msgqueue, then ret != null */
        if (ret == null) {
            do {
                // Messages that do not match are appended to the queue and receiving continues. A
                // receive returning 0 ends the wait.
                status = rcvmsg_wrapper(lm, timeout);
                if (status == 0) {
                    break;
                }
                if (type_wanted == 0) {
                    if (lm.cur_msg.msg[0] != LM_HEARTBEAT_RESP) { /* Queue heartbeat responses */
                        // This is cur_msg, not a queued node, so it is never put on the free list
                        // below.
                        ret = lm.cur_msg;
                        break;
                    }

                } else if (type_wanted == lm.cur_msg.msg[0] || /* Must match */
                        (type_wanted == LM_HEARTBEAT_RESP &&
                                lm.cur_msg.msg[0] == LM_WHAT)
                        ) {

                    ret = lm.cur_msg;
                    break;
                }
                queue_msg(lm);
            } while ( true );
        }

        if (ret != null) {
            type = ret.msg[MSG_CMD];
            // i runs from 1 to 145, so msg[2..146] lands in param[0..144]. param[145] and
            // param[146] keep their old values. param is filled before the node is freed, since
            // queue_msg may overwrite a freed node.
            for (i = 1; i < LM_MSG_LEN - 1; i++) { /* Skip command and checksum bytes */
                param[i - 1] = ret.msg[i + 1];
            }

            /* If the message came from the queue, move it to the free list */
            if (ret != lm.cur_msg) {
                msgqueue prev2 = null;
                msgqueue msg2 = lm.msgqueue;
                boolean done = false;
                while (msg2 != null && !done) {
                    if (ret == msg2) {
                        if (prev2 == null) {
                            lm.msgqueue = ret.next;
                        } else {
                            prev2.next = ret.next;
                        }
                        done = true;
                    } else {
                        prev2 = msg2;
                        msg2 = msg2.next;
                    }
                }

                if (lm.msgq_free == null) {
                    ret.next = null;
                } else {
                    ret.next = lm.msgq_free;
                }

                // The node now sits at the head of the free list, ready for queue_msg.
                lm.msgq_free = ret;

            }

        }

        return (type);
    }

    ///////////////////////////////////////////////////////////////////////////
    // rcvmsg_wrapper
    //
    ///////////////////////////////////////////////////////////////////////////
    private static int rcvmsg_wrapper(lm_handle lm, int timeout) {
        int ret;

        ret = l_rcvmsg_real(lm, timeout);
        // The WHAT is still returned as a message (1); only the error code is set.
        if (ret == 1 && lm.cur_msg.msg[0] == LM_WHAT) { /* Flag a WHAT reply as an error. */
            lm.SET_ERRNO(-12, 89, 0);
        }

        return (ret);
    }

    ///////////////////////////////////////////////////////////////////////////
    // l_sndmsg
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @param lm
     * @param type
     * @return 1 if the message was written, 0 on failure
     */
    int sndmsg(lm_handle lm, byte type) {

        Socket s = null;

        s = lm.daemon.socket;

        if (s == null) {
            lm.SET_ERRNO(-7, 96, 0);
            return (0);
        }

        // Sending always puts the command at param[0], which overwrites any byte left there by a
        // receive.
        this.param[l_message.MSG_CMD] = this.type = type;

        // The checksum is computed over the plaintext and then encrypted, which matches the
        // decrypt-then-check order in l_rcvmsg_real.
        l_msg_cksum(this.param);

        /* We have encryption, so encrypt. */
        if (lm.daemon.encryption != 0) {
            // Encryption happens in place, so after this call param holds the encrypted bytes.
            l_str_crypt(this.param, this.param.length, lm.daemon.encryption, 1);
        }

        OutputStream output = null;
        try {
            output = s.getOutputStream();
        } catch (IOException e) {
            // failed to get the stream
            lm.SET_ERRNO(-7, 401, 0);
            return (0);
        }

        try {
            // All 147 bytes go out in one write, which matches the receiver's fixed 147-byte
            // framing.
            output.write(this.param, 0, this.param.length);
        } catch (IOException e) {
            // failed to write
            lm.SET_ERRNO(-17, 97, 0);
            return (0);
        }

        return (1);
    }

    static byte unsignedAddByte(byte b1, byte b2) {
        // For example, 0xF0 + 0x20 = 0x110, which is kept as 0x10.
        return (byte)(((b1 & 0xFF) + (b2 & 0xFF)) & 0xFF);
    }
}
