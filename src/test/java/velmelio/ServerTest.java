package velmelio;

import static org.junit.jupiter.api.Assertions.*;
import static velmelio.TestVendor.license;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import vendord.VendorDaemon;

/* The conversation with the vendor daemon stand-in, which refuses every checkout */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ServerTest {

    /**
     * Closing it after each test makes the serving thread's accept throw, which ends its loop
     * through the empty catch below.
     */
    ServerSocket ss;

    /* A stand-in on a free loopback port; returns the job of a licence path "port@localhost" */
    lm_handle start(int data0, int data1) throws IOException {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the daemon off
        // other interfaces.
        ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                VendorDaemon.serve(ss, data0, data1);
            } catch (IOException e) {
            }
        });
        // As a daemon thread, a blocked accept can't hold the JVM open.
        t.setDaemon(true);
        t.start();
        lm_handle job = license(ss.getLocalPort() + "@localhost", 0).job;
        assertEquals(0, config.l_init_file(job));
        return job;
    }

    lm_handle start() throws IOException {
        vendorcode code = new TestVendor().getVendorCode();
        // The daemon XORs these two words into its seed, so only the vendor's own words let the
        // handshake succeed.
        return start(code.data[0], code.data[1]);
    }

    @AfterEach
    void stop() throws IOException {
        if (ss != null)
            ss.close();
    }

    @Test
    void serverCheckoutIsRefused() throws IOException {
        lm_handle job = start();
        config marker = job.line;
        assertEquals(config.CONFIG_PORT_HOST_PLUS, marker.type);
        Socket s = l_connect.l_connect(job, marker.server, marker.daemon, 1);
        assertNotNull(s, "the welcome is taken");
        // The daemon's hello reply carries the version 11 and comm revision 3 text checked here.
        assertEquals(11, job.daemon.ver);
        assertEquals(3, job.daemon.comm_revision);
        assertTrue(l_connect.l_handshake(job));
        assertNotEquals(0, job.daemon.encryption);
        // The daemon answers every checkout with MAXUSERS, after which the job drops the socket
        // and its traffic key.
        assertEquals(LM.MAXUSERS, lm_ckout.l_checkout_server(job, marker, "draw", "1.0", 1,
                                                             LM.CO_NOWAIT, job.code, LM.DUP_SITE));
        assertEquals(LM.MAXUSERS, job.lm_errno);
        assertTrue(s.isClosed(), "the connection is released");
        assertNull(job.daemon.socket);
        assertEquals(0, job.daemon.encryption);

        assertEquals(LM.MAXUSERS, lm_ckout.l_checkout_lines(job, "draw", "1.0", 1, LM.CO_NOWAIT,
                                                            job.code, LM.DUP_SITE),
                     "the walk takes the marker to the server");
        assertEquals(2, job.daemon.serialno);
        assertNull(job.featdata);
    }

    @Test
    void otherVendorDataFailTheHandshake() throws IOException {
        // Different data words give the daemon another seed, so the handshake fields it decodes no
        // longer match and the handshake fails with BADHANDSHAKE.
        lm_handle job = start(0x11223344, 0x55667788);
        Socket s = l_connect.l_connect(job, job.line.server, job.line.daemon, 1);
        assertNotNull(s);
        assertFalse(l_connect.l_handshake(job));
        assertEquals(LM.BADHANDSHAKE, job.lm_errno);
        assertTrue(s.isClosed());
        assertNull(job.daemon.socket);
    }

    @Test
    void heartbeatsAreAnsweredAndOtherMessagesQueued() throws IOException {
        lm_handle job = start();
        assertNotNull(l_connect.l_connect(job, job.line.server, job.line.daemon, 1));
        assertTrue(l_connect.l_handshake(job));
        assertEquals(l_message.LM_HEARTBEAT_RESP, job.msgqueue.msg[0],
                     "the answer to the heartbeat sent on connecting waits in the queue");
        // Taking the queued heartbeat answer empties the queue and moves its entry to the free
        // list.
        assertEquals(1, l_message.l_rcvheart(job));
        assertNull(job.msgqueue);
        assertNotNull(job.msgq_free);
        assertEquals(1, l_message.l_rcvheart(job), "the heartbeat it sent back is answered");
    }

    @Test
    void readyCheckTakesAMessageInTwoSegmentsAndTimesOut() throws Exception {
        // No daemon here; a plain socket pair decides when each byte arrives.
        lm_handle job = license("acmesoft.dat", 0).job;
        job.options.conn_timeout = 1;
        ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try (Socket c = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
             Socket d = ss.accept()) {
            job.daemon.socket = c;
            byte[] m = new byte[l_message.LM_MSG_LEN];
            m[0] = l_message.LM_OK;
            // One nonzero byte beyond the header gives the checksum some content to cover.
            m[100] = 42;
            l_message.l_msg_cksum(m);
            OutputStream out = d.getOutputStream();
            // Only 10 bytes go out now and the rest 300 ms later, so l_msgrdy must keep reading
            // until the whole message is in.
            out.write(m, 0, 10);
            out.flush();
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                    out.write(m, 10, m.length - 10);
                } catch (Exception e) {
                }
            }).start();
            assertEquals(1, l_message.l_msgrdy(job, l_message.LM_OK));
            assertEquals(l_message.LM_OK, job.msgqueue.msg[0]);
            assertSame(c, job.daemon.socket, "no message within the timeout keeps the connection");
            assertFalse(c.isClosed());
        }
    }

    @Test
    void nothingListeningIsCantConnect() throws IOException {
        lm_handle job = start();
        // With the listener closed, nothing answers on the port and the checkout walk ends in
        // CANTCONNECT.
        ss.close();
        assertEquals(LM.CANTCONNECT, lm_ckout.l_checkout_lines(job, "draw", "1.0", 1, LM.CO_NOWAIT,
                                                               job.code, LM.DUP_SITE));
        assertNull(job.daemon.socket);
    }

    @Test
    void trafficCryptIsAnXorWithTheSeedLowByteFirst() {
        // The seed 0x04030201 gives key bytes 1, 2, 3, 4, 1, ..., so the zeros become 1 to 4 and 9
        // becomes 9 ^ 1 = 8.
        byte[] m = { 0, 0, 0, 0, 9 };
        l_message.l_str_crypt(m, 5, 0x04030201, 1);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 8 }, m);
        // Crypting the first four bytes again undoes them, while byte 4, outside the length, keeps
        // its 8.
        l_message.l_str_crypt(m, 4, 0x04030201, 1);
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 8 }, m);
    }
}
