package velmelio;

import static org.junit.jupiter.api.Assertions.*;
import static velmelio.TestVendor.license;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class HostidTest {

    /**
     * Parsing needs no job, so null is passed.
     */
    static String print(String id) {
        return hostid.l_get_id(null, id, 0).toString();
    }

    @Test
    void everyKindParsesAndPrintsBack() {
        // Each id prints back in the same form.
        String[] ids = { "ANY", "DEMO", "FLEXLOCK", "USER=bob", "DISPLAY=:0", "HOSTNAME=h1",
                         "DOMAIN=example.org", "ID=1234-5678-9", "INTERNET=10.1.*.*", "ID_STRING=abc",
                         "DISK_SERIAL_NUM=1a2b3c4d", "FLEXID=7-1a2b", "FLEXID=8-x1", "FLEXID=9-x2",
                         "FLEXID=A-x3", "SENTINAL_KEY=x4", "FLEXID=6-x5", "1234-5678",
                         "1234-5678-9012-3456", "#4294967295", "fedcba98" };
        for (String id : ids)
            assertEquals("HOSTID=" + id, print(id));
        // Twelve hex digits are read as ETHER and printed in lower case.
        assertEquals("HOSTID=ETHER=0a1b2c3d4e5f", print("0A1B2C3D4E5F"));
        assertEquals(hostid.HOSTID_ETHER, hostid.l_get_id(null, "0A1B2C3D4E5F", 0).type);
    }

    @Test
    void shortFormsAndInternetShorthands() {
        // VSN, FLX and FL6 are short forms of DISK_SERIAL_NUM, FLEXID=7- and FLEXID=6-.
        assertEquals("HOSTID=DISK_SERIAL_NUM=1a2b", print("VSN=1A2B"));
        assertEquals("HOSTID=FLEXID=7-1a", print("FLX=1a"));
        assertEquals("HOSTID=FLEXID=6-x5", print("FL6=x5"));
        assertEquals("HOSTID=INTERNET=10.0.1.2", print("INTERNET=10.258"));
        assertEquals("HOSTID=INTERNET=1.2.1.4", print("INTERNET=1.2.260"));
        assertEquals("HOSTID=INTERNET=10.*.*.*", print("INTERNET=10.*"));
        assertEquals("HOSTID=INTERNET=1.2.*.*", print("INTERNET=1.2.*"));
        // A single number gives 0.0.0.0.
        assertEquals("HOSTID=INTERNET=0.0.0.0", print("INTERNET=7"));
    }

    @Test
    void aQuotedListIsLinkedInOrder() {
        // A quoted list splits on runs of spaces and links in order; printing joins with one
        // space, and an empty list is null.
        hostid id = hostid.l_get_id(null, "\"USER=bob  ANY\"", 0);
        assertEquals(hostid.HOSTID_USER, id.type);
        assertEquals(hostid.HOSTID_ANY, id.next.type);
        assertNull(id.next.next);
        assertEquals("HOSTID=\"USER=bob ANY\"", id.toString());
        assertNull(hostid.l_get_id(null, "\"\"", 0));
    }

    @Test
    void hostMatchesThisMachinesAddress() throws Exception {
        lm_handle job = license(null, 0).job;
        String local = InetAddress.getLocalHost().getHostAddress();
        String[] o = local.split("\\.");
        // Differs from this host only in the first part, wrapping 255 to 0.
        String other = ((Integer.parseInt(o[0]) + 1) % 256) + "." + o[1] + "." + o[2] + "." + o[3];

        assertEquals(0, hostid.l_host(job, hostid.l_get_id(job, "INTERNET=" + local, 0)));
        assertEquals(0, hostid.l_host(job, hostid.l_get_id(job, "INTERNET=" + o[0] + ".*.*.*", 0)));
        // A list matches when any entry matches.
        assertEquals(0, hostid.l_host(job, hostid.l_get_id(job, "\"USER=bob INTERNET=" + other
                                                               + " INTERNET=" + local + "\"", 0)));
        // ANY and DEMO match every host.
        assertEquals(0, hostid.l_host(job, hostid.l_get_id(job, "ANY", 0)));
        assertEquals(0, hostid.l_host(job, hostid.l_get_id(job, "DEMO", 0)));
        assertEquals(LM.NOTTHISHOST, hostid.l_host(job, hostid.l_get_id(job, "INTERNET=" + other, 0)));
        job.lm_errno = 0;
        assertEquals(LM.NOTTHISHOST, hostid.l_host(job, hostid.l_get_id(job, "USER=bob", 0)),
                     "only INTERNET ids are matched");
    }
}
