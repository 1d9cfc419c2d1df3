package velmelio;

import static org.junit.jupiter.api.Assertions.*;
import static velmelio.TestVendor.CODE;
import static velmelio.TestVendor.cstr;
import static velmelio.TestVendor.file;
import static velmelio.TestVendor.license;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A separate thread lets a blocked socket read fail the test after 20 s instead of hanging.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LicenseTest {

    @TempDir
    Path dir;

    static final String DRAW = "FEATURE draw acmesoft ";

    /**
     * Walks the lines for draw 1.0, and requires that nothing was checked out and the error is
     * left in lm_errno.
     */
    int walk(int strength, String... lines) throws IOException {
        License lic = license(file(dir, lines), strength);
        lm_handle job = lic.job;
        int err = lm_ckout.l_checkout_lines(job, "draw", "1.0", 1, LM.CO_NOWAIT, job.code, LM.DUP_SITE);
        assertEquals(err, job.lm_errno);
        assertNull(job.featdata);
        return err;
    }

    @Test
    void checkoutIsRefusedAtTheVendorKeys() throws IOException {
        // Refused keys stop checkout before the licence path is read.
        License lic = license(file(dir, DRAW + "1.0 permanent uncounted " + CODE), 0);
        assertEquals(LM.BADKEYDATA, lic.checkout("draw", "1.0", 1));
        assertEquals(LM.BADKEYDATA, lic.job.lm_errno);
        assertNull(lic.job.line, "the licence path is not read for refused keys");
        assertNull(lic.job.featdata);
    }

    @Test
    void walkRefusesEachLineWithItsOwnError() throws IOException {
        // A missing file gives NOCONFFILE even with a null key.
        assertEquals(LM.NOCONFFILE, lm_ckout.l_checkout_lines(license(dir.resolve("none").toString(), 0).job,
                                                              "draw", "1.0", 1, 0, null, 0));
        assertEquals(LM.NOFEATURE, walk(0, "FEATURE paint acmesoft 1.0 permanent uncounted " + CODE));
        // Another vendor's line is skipped, so the walk ends with NOFEATURE.
        assertEquals(LM.NOFEATURE, walk(0, "FEATURE draw othersoft 1.0 permanent uncounted " + CODE));
        assertEquals(LM.OLDVER, walk(0, DRAW + "0.9 permanent uncounted " + CODE));
        assertEquals(LM.LONGGONE, walk(0, DRAW + "1.0 01-jan-2001 uncounted " + CODE));
        // A well-formed line with the made-up code fails the code check.
        assertEquals(LM.BADCODE, walk(0, DRAW + "1.0 permanent uncounted " + CODE));
        // Strength 1 checks SIGN, but against the computed value, not "ok".
        assertEquals(LM.BADCODE, walk(1, DRAW + "1.0 permanent uncounted " + CODE + " SIGN=" + CODE));
        assertEquals(LM.LM_SIGN_REQ, walk(2, DRAW + "1.0 permanent uncounted " + CODE));
        assertEquals(LM.LM_NOCROSUPPORT, walk(2, DRAW + "1.0 permanent uncounted " + CODE + " SIGN=\"12 34\""));
        // The first line fails on its date and the second on its version; the later error wins.
        assertEquals(LM.OLDVER, walk(0, DRAW + "1.0 01-jan-2001 uncounted " + CODE,
                                        DRAW + "0.5 permanent uncounted " + CODE),
                     "the last line refused gives the error");
    }

    @Test
    void checkinHandsAFloatingCodeBackToTheDaemon() throws IOException {
        License lic = license(null, 0);
        config conf = new config();
        conf.code = CODE;
        // A floating licence is recorded directly and a local socket is connected, so checkin has
        // a daemon to tell.
        featdata.l_check(lic.job, "draw", "1.0", 1, lic.job.code, conf, LM.DUP_SITE, 0);
        try (ServerSocket ss = new ServerSocket(0)) {
            lic.job.daemon.socket = new Socket("localhost", ss.getLocalPort());
            try (Socket peer = ss.accept()) {
                lic.checkin("draw");
                // A checkin is one fixed-length message with its type in byte 0.
                byte[] m = new byte[l_message.LM_MSG_LEN];
                new DataInputStream(peer.getInputStream()).readFully(m);
                assertEquals(l_message.LM_CHECKIN, m[0]);
                assertEquals("draw", cstr(m, l_message.MSG_IN_FEATURE));
                assertEquals(CODE, cstr(m, l_message.MSG_IN_CODE));
                assertEquals("acmesoft", cstr(m, l_message.MSG_IN_VENDOR));
            }
        }
        assertNull(lic.job.daemon.socket, "the connection is released");
        assertEquals(0, lic.job.feat_count);
    }

    @Test
    void heartbeatWithNoLicenceDoesNothing() {
        License lic = license(dir.resolve("none").toString(), 0);
        // With no file there is nothing to check: 0, no connection, no lines, no flags.
        assertEquals(0, lic.heartbeat());
        assertNull(lic.job.daemon.socket);
        assertNull(lic.job.line);
        assertEquals(0, lic.job.flags);
    }

    @Test
    void checksRunAtMostOnceIn20SecondsAndIdleCountsUp() {
        lm_handle job = license(null, 0).job;
        job.idle = 1;
        featdata.lc_check(job);
        assertEquals(2, job.idle);
        featdata.lc_check(job);
        assertEquals(2, job.idle, "a second check within 20 s does nothing");
        // Moving lastHeartbeat back 20 lets the next check run.
        job.lastHeartbeat -= 20;
        featdata.lc_check(job);
        assertEquals(3, job.idle);
    }

    @Test
    void lostHeartbeatMarksFloatingLicencesDeadAndTheReconnectIsRefused() {
        License lic = license(null, 0);
        // With no daemon, the one reconnect tried fails on the made-up keys and leaves BADKEYDATA.
        lic.job.options.retry_count = -1;
        config conf = new config();
        conf.code = CODE;
        featdata.l_check(lic.job, "draw", "1.0", 1, lic.job.code, conf, LM.DUP_SITE, 0);
        assertEquals(1, lic.heartbeat(), "one reconnect tried");
        // A floating licence whose daemon is gone is marked dead and no longer counted.
        assertNotEquals(0, lic.job.featdata.status & featdata.STAT_DIED);
        assertEquals(0, lic.job.feat_count);
        assertEquals(LM.BADKEYDATA, lic.job.lm_errno);
    }

    @Test
    void helloCarriesWhoAsks() throws Exception {
        License lic = license(null, 0);
        byte[] hello = new byte[l_message.LM_MSG_LEN];
        try (ServerSocket ss = new ServerSocket(0)) {
            // The peer reads one hello and closes without answering.
            Thread peer = new Thread(() -> {
                try (Socket s = ss.accept()) {
                    new DataInputStream(s.getInputStream()).readFully(hello);
                } catch (IOException e) {
                }
            });
            peer.start();
            lm_server server = new lm_server();
            server.name = "localhost";
            server.port = ss.getLocalPort();
            // l_connect returns null when no welcome comes back.
            assertNull(l_connect.l_connect(lic.job, server, "acmesoft", 1));
            peer.join();
        }
        assertEquals(LM.BADCOMM, lic.job.lm_errno, "no welcome");
        assertEquals(l_message.LM_HELLO, hello[0]);
        // Byte 1 is a checksum: byte 0 plus bytes 2 to the end, wrapping as a byte.
        byte sum = hello[0];
        for (int i = 2; i < hello.length; i++)
            sum += hello[i];
        assertEquals(sum, hello[1]);
        assertEquals('1', hello[2]);
        assertEquals('3', hello[3]);
        // The name is cut to 20 characters, host and display to 32.
        assertEquals(cut(lic.getUsername(), 20), cstr(hello, l_message.MSG_HEL_NAME));
        assertEquals(cut(lic.getHostname(), 32), cstr(hello, l_message.MSG_HEL_HOST));
        assertEquals("acmesoft", cstr(hello, l_message.MSG_HEL_DAEMON));
        assertEquals(cut(lic.getDisplay(), 32), cstr(hello, l_message.MSG_HEL_DISPLAY));
        assertEquals('T', hello[l_message.MSG_HEL_REQ_COMM]);
    }

    static String cut(String s, int len) {
        return s.length() > len ? s.substring(0, len) : s;
    }

    @Test
    void debugAppendsToTheFileItsPropertyNames() throws IOException {
        Path trace = dir.resolve("trace");
        // Without the property LM.debug writes nothing.
        LM.debug("HEARTBEATDEBUG", "before\n");
        assertFalse(Files.exists(trace), "nothing when the property is unset");
        System.setProperty("HEARTBEATDEBUG", trace.toString());
        try {
            // With it set, each call appends to the file it names; heartbeat then adds its own
            // line.
            LM.debug("HEARTBEATDEBUG", "before\n");
            license(null, 0).heartbeat();
        } finally {
            System.clearProperty("HEARTBEATDEBUG");
        }
        String text = Files.readString(trace);
        assertTrue(text.startsWith("before\nlc_heartbeat: "), text);
    }

    @Test
    void smallPublicCalls() {
        // Splits on runs of spaces; only spaces gives null.
        assertArrayEquals(new String[] { "a", "b" }, config.toStringArray(" a  b "));
        assertNull(config.toStringArray("  "));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            l_prikey.printBytes("m", new byte[] { 0x0f, (byte) 0xff });
        } finally {
            System.setOut(out);
        }
        // Hex without leading zeros, each byte followed by a space, then one more space before the
        // brace.
        assertEquals("m = { f ff  }" + System.lineSeparator(), buf.toString());
    }
}
