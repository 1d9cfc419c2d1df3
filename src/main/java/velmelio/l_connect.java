package velmelio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

class l_connect
{
	static final String CVSId = "$Id";


    /**
     * Checks one 8-byte slot of the server's handshake reply by rebuilding the expected bytes from
     * key and challenge and comparing them with in[inbase..inbase+7]. On a mismatch it sets an
     * error and returns false. stdbuf is overwritten.
     */
    private static boolean decode(lm_handle job, int key, byte[]in, int inbase ,
	    int challenge, byte[] stdbuf, int type)
{
	int sv;
	int	i;

	// Server version folded into one number, e.g. ver 5 and rev 79 give 579.
	sv = job.daemon.ver * 100 + job.daemon.rev;
	for (i = 0; i < stdbuf.length; i++)
	{
	    stdbuf[i] = (byte)0;
	}
// encode the response
	l_encode.l_encode_int_hex(stdbuf, 0, l_connect.l_modify(key));
	// Calls made with type -1 pass unchecked when the server is older than 579.
	if (type == -1 && sv < 579)
	{
	    return true;
	}
	// Only a reply of type 97, or a -1 call, is compared; any other reply type fails here.
	if (type != 97 && type != -1)
	{
	    job.SET_ERRNO(-33, 375, 0);
	    return false;
	}
// encrypt the response
	l_message.l_str_crypt(stdbuf, 8, challenge, 1);
	// Only the 8 bytes that encode writes are compared.
	for (i = 0; i < 8; i++)
	{
	    if ( stdbuf[i] != in[i + inbase] )
	    {
		if (type == -1)
		{
		    job.SET_ERRNO(-33, 376, 0);
		} else {
		    job.SET_ERRNO(-33, 377, 0);
		}
		return false;
	    }
	}
	return true;
    }

    /**
     * Writes key as lowercase hex, encrypts the first 8 bytes with challenge, and copies exactly 8
     * bytes to outptr at outbase. stdbuf needs at least 9 bytes, because up to 8 hex digits are
     * followed by a terminating zero.
     */
    private static void encode(int key, byte[] outptr, int outbase,
	int challenge, byte[] stdbuf)
{
	int	i;

	for (i = 0; i < stdbuf.length; i++)
	{
	    stdbuf[i] = (byte)0;
	}
	l_encode.l_encode_int_hex(stdbuf, 0, key);
	stdbuf = l_message.l_str_crypt(stdbuf, 8, challenge, 1);
	for (i = 0; i < 8; i++)
	{
            outptr[i+outbase] = (byte)stdbuf[i];
	}
}

/**
 * Opens the TCP connection, sends message and reads a reply of qid.length bytes into qid. The
 * socket is returned only when the reply starts with LM_OK; on every other path it is closed, null
 * is returned and an error is set.
 */
protected  static Socket l_basic_conn(lm_handle job, byte[] message, int port, String host, byte[] qid)
{
    Socket tk_socket=null;
InputStream 	in;
OutputStream out;
try
{
            tk_socket = new Socket(host, port);
}
    catch (UnknownHostException e) {
            job.SET_ERRNO(-14, 400, 0);
              return(tk_socket);
          }

          catch  (IOException e) {
             job.SET_ERRNO(-15, 408, 0);
                 if (tk_socket != null) {
                    try  {
                        tk_socket.close();
                    }
                    catch  (IOException e2) {
                    }
                    tk_socket = null;
		}
		return(tk_socket);
	}
            catch (SecurityException e) {
                 job.SET_ERRNO(-15, 12, 0);
                 if (tk_socket != null) {
                    try  {
                        tk_socket.close();
                    }
                    catch  (IOException e2) {
                    }
                    tk_socket = null;
		}
		return(tk_socket);
          }
	// Set before the streams are obtained, so it stays 1 even if a later step fails.
	job.daemon.commtype = 1;
try
{
    in=tk_socket.getInputStream();
}
catch (IOException e)
{
            job.SET_ERRNO(-7, 403, 0);
            try{ tk_socket.close();} catch(IOException ex){;}
            return(null);
}

try
{
          out = tk_socket.getOutputStream();
}
catch (IOException e)
{
            job.SET_ERRNO(-7, 404, 0);
            try{ tk_socket.close();} catch(IOException ex){;}
            return(null);
}
try
{
                out.write(message, 0, message.length);

}
catch (IOException e)
{
                System.out.println(e);
                job.SET_ERRNO(-17, 13, 0);
                try{ tk_socket.close();} catch(IOException ex){;}
                tk_socket = null;
    // Only a failed write also forces the job's daemon connection state to be dropped.
    l_connect.lc_disconn(job, 1);
            return(tk_socket);
}

try
{
	 // Blocks until qid is full or the stream ends. A short reply leaves the rest of qid
	 // unchanged.
	 in.readNBytes(qid,0,qid.length);
}
catch (IOException e)
{
                System.out.println(e);
		job.SET_ERRNO(-16, 289, 0);
   		try{ tk_socket.close();} catch(IOException ex){;}
		tk_socket = null;
		return(null);
}

    if (qid[0] == l_message.LM_OK)
    {
        // the daemon name is a zero-terminated string starting at MSG_OK_DAEMON
        int stop = l_message.MSG_OK_DAEMON;
        while (qid[stop] != '\0')
            stop++;
        // The String(byte[], hibyte, offset, count) constructor with hibyte 0 maps each byte to
        // the char 0-255.
        if ((new String(qid,0,l_message.MSG_OK_DAEMON, stop - l_message.MSG_OK_DAEMON)).equals("flexlmd"))
            job.flags |= LM.FLAG_GENERIC_SERVER;

	return(tk_socket);
    }

    if (qid[0] == l_message.LM_WHAT)
    {
	// The number at offset 2 of the rejection tells -83 apart from every other refusal.
	if (l_encode.atoi(qid, 2) == -83)
	{
	    job.SET_ERRNO(-83, 274, 0);
	} else {
	    job.SET_ERRNO(-12, 16, 0);
	}
    }

    if (tk_socket != null)
    {
            try {
                tk_socket.close();
            }
            catch(IOException ex)
              {;}
            tk_socket = null;
    }
    return(tk_socket);
}

/**
 * Builds the hello message in buf. The checksum is computed last, so every field has to be written
 * before l_msg_cksum.
 */
static private void l_conn_msg(lm_handle job, String daemon, byte[] buf, int encrypted)
{
    int comm = job.daemon.our_comm_revision;
    String hostname = job.licenseObject.getHostname();
    String username = job.licenseObject.getUsername();
    String display = job.licenseObject.getDisplay();

    // l_connect always passes 1, which selects LM_HELLO.
    if (encrypted != 0)
        buf[0] = l_message.LM_HELLO;
    else
        buf[0] = l_message.LM_HELLO_THIS_VD;
    // Version digits are sent as ASCII, so version 1 becomes '1'.
    buf[l_message.MSG_HEL_VER] = (byte)('0' + job.daemon.our_comm_version);
    buf[3] = (byte)('0' + job.daemon.our_comm_revision);
    l_encode.Strtobyte(buf, l_message.MSG_HEL_NAME, username, LM.MAX_USER_NAME);
    // These explicit zeros end the user, host, daemon and display fields.
    buf[24] = '\0';
    l_encode.Strtobyte(buf, l_message.MSG_HEL_HOST, hostname, 32);
    buf[57] = '\0';
    l_encode.Strtobyte(buf, l_message.MSG_HEL_DAEMON, daemon, LM.MAX_DAEMON_NAME);
    buf[68] = '\0';

    l_encode.Strtobyte(buf,l_message.MSG_HEL_PID,"54321",5);	
    l_encode.Strtobyte(buf,l_message.MSG_HEL_PLATFORM,"java_01",LM.MAX_PLATFORM_NAME);

    // The display is sent from comm revision 1 and the TCP request from 3. tryConnect sets
    // revision 3, so both are sent.
    if (comm >= 1)
    {
        l_encode.Strtobyte(buf, l_message.MSG_HEL_DISPLAY, display, LM.MAX_DISPLAY_NAME);
        buf[101] = '\0';

	if (comm >= 3)
	{
	    buf[l_message.MSG_HEL_REQ_COMM] = l_message.LM_COMM_TCP;
	}
    }
    buf[l_message.MSG_HEL_FLEX_VER] = 7;
    buf[l_message.MSG_HEL_FLEX_REV] = 2;
    // The timeout is sent in minutes, cut to one byte. For example, 600 seconds gives 10, which is
    // written as "a".
    l_encode.l_encode_int_hex(buf, l_message.MSG_HEL_TCP_TIMEOUT, (job.daemon.tcp_timeout/60) & 0xff);
    l_message.l_msg_cksum(buf);
}


/**
 * Returns null when daemon or server is null. An open socket is reused when the server list and
 * the daemon name match the last connection.
 */
static Socket l_connect(lm_handle job, lm_server server, String daemon, int tries)
{
    int port ;
    
    if (daemon == null || server == null)
    {
	return(null);
    }

    port = l_get_endpoint(job, server);

    if (job.daemon.socket != null &&
	l_connect.same_servers(server, job.daemon.server) &&
        daemon.equals(job.daemon.daemon))
    {	/* same provider as last time */
	return job.daemon.socket ;
    }

    return l_connect_host_or_list(job, port, null, server, daemon, 1);

}

private static Socket l_connect_host_or_list(lm_handle job, int  port,
	String hostname, lm_server server, String daemon, int encrypted)
{
	int	i;
    Socket socket = null;
	// When all low 16 bits are set, ports 27000 to 27009 are tried in order, stopping at the first
	// socket.
	if ((port &0x0000ffff)== (0x0000ffff))
	{
	    /*
	     * change default port number from 65535 to reg. ft. port
	     */

	    for (i = 27000; i < 27010 && socket == null; i++)
	    {
		socket = l_connect.tryConnect(job, i, hostname, server, daemon, encrypted);
	    }
	}
	else
	{
            socket = l_connect.tryConnect(job, port, hostname, server, daemon, encrypted);
	}
        return socket;

}

private static int l_get_endpoint(lm_handle job, lm_server server)
{

    if (server.port == 0)
	return 744;
    else
        return server.port;
}

/**
 * Sends three encrypted keys, the master key, a timestamp and the challenge in message 97. The
 * reply must carry each key passed through l_modify. On success key[0] becomes the traffic
 * encryption value; on failure the connection is released without forcing.
 */
static boolean l_handshake(lm_handle job)
{
    l_message send = new l_message();
    l_message rcv = new l_message();
    byte [] stdovr_data = new byte[9];
    byte [] inbuf = new byte[9];
    boolean   success = false;
    byte type;
    vendorcode code = job.code;
    int challenge = 77227722;
    int[] key = new int[4];
    int sc;
    int svk;

    svk = l_crypt.l_svk(job.vendor, job.code);
    // svk cancels out, since (a^s)^(b^s) = a^b, so sc equals data[0] ^ data[1].
    sc = code.data[0] ^ svk ^ (code.data[1] ^ svk);

    // Cleared first, so a disabled or failed handshake leaves encryption off.
    job.daemon.encryption = 0;

    if (job.options.no_traffic_encrypt != 0)
    {
	return false;	        /* disabled by user */
    }

    send.param[2] = 0x31;
    l_get_date ltmp = new l_get_date();
    l_encode.l_encode_int_hex(send.param, 13, ltmp.tvsec);

    setup_keys(key);

    // Request slots start at 22, 31, 40 and 4. The matching reply slots are 20, 29, 38 and 2, each
    // 8 bytes wide.
    encode(key[1], send.param,22, sc, stdovr_data);
    encode(key[2], send.param,31, sc, stdovr_data);
    encode(key[3], send.param,40, sc, stdovr_data);
    encode(key[0], send.param,4, sc, stdovr_data);

    l_encode.l_encode_32bit_packed(send.param,49, challenge & 0xffffffff);
	
    send.sndmsg(job, (byte) 97);

    type = rcv.rcvmsg(job);

    // Runs at most once; the first mismatch breaks out.
    while (success != true)
      {
        if(l_connect.decode(job, key[1], rcv.param, 20, sc, inbuf, -1) != true)
          break;
        if(l_connect.decode(job, key[2], rcv.param, 29, sc, inbuf, -1) != true)
          break;
        if(l_connect.decode(job, key[3], rcv.param, 38, sc, inbuf, -1) != true)
          break;
        // The master key is checked last and against the actual reply type.
        if(l_connect.decode(job, key[0], rcv.param, 2, sc, inbuf, type) != true)
          break;
        success = true;
      }

    if(success)
	job.daemon.encryption = key[0];
    else
        l_connect.lc_disconn(job, 0);
    return success;
}

/**
 * The reply is expected to hold each key XORed with this constant.
 */
private static int l_modify(int mk)
{
        return (mk ^ 0x012ff210);
}

/**
 * Reference-counted release. With force set, or usecount at most 1, the socket is closed and state
 * reset; otherwise the count drops by one. Returns the remaining count, which is 0 after a close.
 */
static int lc_disconn(lm_handle job, int force)
{

    if (force != 0 || (job.daemon.usecount <= 1))
    {
	job.daemon.usecount = 0;
	if (job.daemon.socket != null) {
            try
              {
                job.daemon.socket.close();
              }
            catch(IOException ex)
              {;}
          }
	job.flags &= ~LM.FLAG_GENERIC_SERVER;
	job.daemon.socket = null;
	job.daemon.encryption = 0;
    }
    else
    {
	job.daemon.usecount--;
    }
    return job.daemon.usecount;
}

/**
 * True only when both lists have the same length and match pairwise in name and port. Two null
 * lists are equal.
 */
private static boolean same_servers(lm_server list1, lm_server list2)
{
        while ((list1 != null) && (list2 != null))
        {
            if (!list1.name.equals(list2.name) ||
                list1.port != list2.port)
                return false;
            list1 = list1.next;
            list2 = list2.next;
        }
        if ((list1 != null) || (list2 != null))
          return false;
          else
          return true;
}

/**
 * keys[1..3] each XOR four random ints shifted by 0, 8, 16 and 24 bits. keys[0] then absorbs
 * keys[3].
 */
private static void setup_keys(int[] keys)
{


    Random rnd = new SecureRandom();
    keys[0] = rnd.nextInt();
    keys[1] = rnd.nextInt() ^ (rnd.nextInt()<<8) ^
		        (rnd.nextInt()<<16) ^ (rnd.nextInt()<<24);
    keys[2] = rnd.nextInt() ^ (rnd.nextInt()<<8) ^
		        (rnd.nextInt()<<16) ^ (rnd.nextInt()<<24);
    keys[3] = rnd.nextInt() ^ (rnd.nextInt()<<8) ^
		        (rnd.nextInt()<<16) ^ (rnd.nextInt()<<24);
    keys[0] ^= keys[3];		/* key[0] == master key */
}

private static int setup_transport(byte[] buf, int transport_reset, int commtype)
{
        /* new port number sent by the server at MSG_TRY_TCP_PORT */
         int port = l_encode.atoi(buf,l_message.MSG_TRY_TCP_PORT);
	 return(port);
}

static private Socket tryConnect(lm_handle job, int port, String hostname,
	lm_server server, String daemon, int encrypted)
{
        int flags = 0;
	l_message send = new l_message();
        byte[] message = new byte[l_message.LM_MSG_LEN];
        byte[] qid = new byte[l_message.LM_MSG_LEN];
	Socket sock = null;
        int comm_version;
        int comm_revision;

    if (job.daemon.socket != null)
    {
	// A socket still in use blocks a new connection. An unused one is closed first.
	if (job.daemon.usecount > 0 || lc_disconn(job, 0) > 0)
	{
	    return null;
	}
    }

    // Cleared so that a failed attempt leaves nothing for same_servers to match.
    job.daemon.server = null;

    job.daemon.our_comm_revision = 3;
    job.daemon.our_comm_version = 1;

    if (hostname == null)
    {
        hostname = server.name;
    }

    // Each pass rebuilds the hello and connects. Error -15 moves on to the next server;
    // LM_TRY_ANOTHER follows the new port or the next server.
    while (flags == 0)
    {
        qid[0] = 0;		/* I.e, guilty until proven innocent */
        job.SET_ERRNO(0, 27, 0);
        l_conn_msg(job, daemon, message, encrypted);
        Connector cnct = new Connector(job, message,port, hostname, qid);
        cnct.run();
        sock = cnct.getSocket(10);
        if(sock != null)
         flags = 1;
        else
        {
	    if (job.lm_errno == -15 && server != null && server.next != null)
	    {
		server = server.next;
		port = l_get_endpoint(job, server);
		continue; /* try this one */
	    }
	    if (qid[0] == l_message.LM_TRY_ANOTHER && server != null)
	    {	/* requested new port # */

		port = l_connect.setup_transport(qid,
		    job.options.transport_reset, job.options.commtype);

		if (port != -1)
		{
		    continue; /* with new port */

		}
		/*
		 * Try the next host in a redundant triad/pair, if we can.
		 * If there is none, return an error.
		 */
		if ((server = server.next) == null)
		{
		    job.SET_ERRNO(-15, 28, 0);
		    break;

		}
		port = l_get_endpoint(job, server);
		if (port == -1) return null;
		continue;
	    }
	    break;	/* with failure!!! */

        }
    }

    if (qid[0] == l_message.LM_OK)    /* When "WELCOME" is received */
    {
	job.SET_ERRNO(0, 29, 0);

	job.daemon.socket = sock;
	l_message.l_clr_rcv_queue(job);
	// Counts successful connections.
	job.daemon.serialno++;
	// A zero version byte keeps our own comm version; otherwise the server's values are adopted.
	if (qid[l_message.MSG_OK_VER] == 0)    // no new daemon features negotiated
	{
	    job.daemon.comm_version = job.daemon.our_comm_version;
	    job.daemon.comm_revision = job.daemon.our_comm_revision;
	}
	else
	{
	    job.daemon.comm_version = l_encode.l_decode_int(qid, l_message.MSG_OK_COMM_VER);
	    job.daemon.comm_revision = l_encode.l_decode_int(qid, l_message.MSG_OK_COMM_REV);

	    comm_version = l_encode.l_decode_int(qid, l_message.MSG_OK_VER);
	    job.daemon.ver = (byte)comm_version;
	    comm_revision = l_encode.l_decode_int(qid, l_message.MSG_OK_REV);
	    job.daemon.rev = (byte)comm_revision;
	    job.daemon.patch = qid[l_message.MSG_OK_PATCH]; /* Patch number */

	}
	job.daemon.server = server;
	job.daemon.daemon = daemon;
	send.sndmsg(job, l_message.LM_HEARTBEAT);
	// An error -47 from the heartbeat is kept; anything else is reset.
	if (job.lm_errno != -47)
	    job.SET_ERRNO(0, 120, 0);
	job.u_errno = 0;
	return job.daemon.socket;
    }

    if (qid[0] == l_message.LM_NO_SUCH_FEATURE)
    {
	job.SET_ERRNO(-3, 121, 0);
    }
    else if (job.lm_errno == 0 && qid[0] != l_message.LM_OK)
    {	/* 'O' failure was treated special */
	job.SET_ERRNO(-12, 122, 0);
    }
    return null;
}

}
