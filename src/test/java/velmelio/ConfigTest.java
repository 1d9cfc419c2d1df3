package velmelio;

import static org.junit.jupiter.api.Assertions.*;
import static velmelio.TestVendor.CODE;
import static velmelio.TestVendor.file;
import static velmelio.TestVendor.license;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    Path dir;

    /**
     * Makes a job for a file of the given lines and requires it to be read without error.
     */
    lm_handle read(String... lines) throws IOException {
        lm_handle job = license(file(dir, lines), 0).job;
        assertEquals(0, config.l_init_file(job));
        return job;
    }

    /**
     * Counts the servers linked through next.
     */
    static int count(lm_server s) {
        int n = 0;
        for (; s != null; s = s.next)
            n++;
        return n;
    }

    @Test
    void pathSplitsIntoFilesAndPortAtHostEntries() throws IOException {
        // One file, then a port@host list; the "+" keeps backup in the same marker as a second
        // server.
        String path = file(dir, "SERVER licserver ANY 27000", "FEATURE draw acmesoft 1.0 permanent 5 " + CODE)
                      + File.pathSeparator + "27001@licserver,+27002@backup";
        lm_handle job = license(path, 0).job;
        assertEquals(0, config.l_init_file(job));
        // Two entries of the path: the file and the port@host list.
        assertEquals(2, job.lm_numlf);
        config draw = job.line;
        assertEquals("draw", draw.feature);
        assertEquals(27000, draw.server.port);
        // The marker follows the file's lines and ends the list.
        config marker = draw.next;
        assertEquals(config.CONFIG_PORT_HOST_PLUS, marker.type);
        // A marker takes the job's vendor name as its daemon.
        assertEquals("acmesoft", marker.daemon);
        assertEquals(27001, marker.server.port);
        assertEquals("licserver", marker.server.name);
        assertEquals("backup", marker.server.next.name);
        // The marker belongs to the second entry of the path, numbered from 0.
        assertEquals(1, marker.lf);
        assertNull(marker.next);
    }

    @Test
    void missingFileIsNoConfFile() {
        lm_handle job = license(dir.resolve("none").toString(), 0).job;
        assertEquals(LM.NOCONFFILE, config.l_init_file(job));
        assertNull(job.line);
    }

    @Test
    void atMostFiveServersAndThisHost() throws Exception {
        // Six SERVER lines: only the first five are kept, and this_host becomes the local host
        // name.
        lm_handle job = read("SERVER this_host ANY 27000", "SERVER s2 ANY", "SERVER s3 ANY",
                             "SERVER s4 ANY", "SERVER s5 ANY", "SERVER s6 ANY",
                             "FEATURE draw acmesoft 1.0 permanent 5 " + CODE);
        lm_server s = job.line.server;
        assertEquals(5, count(s));
        assertEquals(InetAddress.getLocalHost().getHostName(), s.name);
        assertEquals(27000, s.port);
        // A SERVER with no port gets -1.
        assertEquals(-1, s.next.port);
        assertEquals(hostid.HOSTID_ANY, s.idptr.type);
    }

    @Test
    void featureLinesAndTheirAttributes() throws IOException {
        // A trailing backslash joins the next line; DUP_GROUP=UH gives DUP_USER | DUP_HOST.
        lm_handle job = read("INCREMENT paint acmesoft 2.5 31-dec-2030 10 " + CODE + " DUP_GROUP=UH \\",
                             "  HOSTID=\"ANY USER=bob\" SIGN=\"12AB 34CD\" USER_BASED VENDOR_STRING=\"made up\"",
                             "FEATURE draw acmesoft 1.0 permanent uncounted " + CODE + " SUITE_DUP_GROUP=NONE");
        config c = job.line;
        assertEquals(config.CONFIG_INCREMENT, c.type);
        assertEquals("2.5", c.version);
        assertEquals("31-dec-2030", c.date);
        assertEquals(10, c.users);
        assertEquals(CODE, c.code);
        assertEquals(LM.DUP_USER | LM.DUP_HOST, c.lc_dup_group);
        assertEquals(LM.LM_LICENSE_DUP_PRESENT | LM.LM_LICENSE_TYPE_PRESENT, c.lc_got_options);
        assertEquals(LM.LM_TYPE_USER_BASED, c.lc_type_mask);
        assertEquals(10, c.lc_user_based, "a bare USER_BASED takes the users count");
        assertEquals("HOSTID=\"ANY USER=bob\"", c.idptr.toString());
        assertEquals("12AB 34CD", c.lc_sign);
        assertEquals("made up", c.lc_vendor_def);
        config d = c.next;
        assertEquals(config.CONFIG_FEATURE, d.type);
        // permanent is stored as 01-jan-0000, and uncounted as 0 users.
        assertEquals("01-jan-0000", d.date);
        assertEquals(0, d.users);
        assertEquals(LM.DUP_NONE, d.lc_dup_group);
        assertEquals(LM.DUP_NONE, d.lc_suite_dup);
        assertEquals(LM.LM_LICENSE_SUITE_DUP_PRESENT, d.lc_got_options);
        // Printing gives the stored values, so the date and 0 come back in place of permanent and
        // uncounted.
        assertEquals("FEATURE draw acmesoft 1.0 01-jan-0000 0 " + CODE, d.toString());
        // Options print as HOSTID, VENDOR_STRING, SIGN, the last two unquoted; USER_BASED and the
        // DUP groups are left out.
        assertEquals("INCREMENT paint acmesoft 2.5 31-dec-2030 10 " + CODE
                     + " HOSTID=\"ANY USER=bob\" VENDOR_STRING=made up SIGN=12AB 34CD", c.toString());
    }

    @Test
    void badLinesAreRefused() {
        // No file is read; l_parse_feature_line works on single lines.
        lm_handle job = license(null, 0).job;
        // Each case gives the lm_errno expected, as text, then the refused line.
        String[][] cases = {
            { "-77", "FEATURE draw acmesoft 1.2.3 permanent 5 " + CODE },
            { "-2", "FEATURE " + "x".repeat(31) + " acmesoft 1.0 permanent 5 " + CODE },
            { "-2", "FEATURE draw acmesoft 1.0 permanent 5 12AB34CD" },
            { "-2", "FEATURE draw acmesoft 1.0 permanent many " + CODE },
            { "-2", "FEATURE draw acmesoft 1.0 1-january-2030 5 " + CODE },
        };
        for (String[] c : cases) {
            job.lm_errno = 0;
            assertFalse(config.l_parse_feature_line(job, c[1], new config(), null), c[1]);
            assertEquals(Integer.parseInt(c[0]), job.lm_errno, c[1]);
        }
        // A line that is not a feature, or one too short, is refused without setting an error.
        job.lm_errno = 0;
        assertFalse(config.l_parse_feature_line(job, "VENDOR acmesoft", new config(), null));
        assertFalse(config.l_parse_feature_line(job, "FEATURE draw acmesoft 1.0 permanent", new config(), null));
        assertEquals(0, job.lm_errno);
    }

    @Test
    void findGivesTheFeatureInOrderThenMarkers() throws IOException {
        // The file has draw twice around a paint line, then a port@host entry.
        String path = file(dir, "FEATURE draw acmesoft 1.0 permanent 5 " + CODE,
                           "FEATURE paint acmesoft 1.0 permanent 5 " + CODE,
                           "INCREMENT draw acmesoft 2.0 permanent 5 " + CODE)
                      + File.pathSeparator + "27001@licserver";
        lm_handle job = license(path, 0).job;
        config_find cf = new config_find();
        config c = cf.l_next_conf_or_marker(job, "draw", 1, 0);
        assertEquals("1.0", c.version);
        assertEquals(0, job.lm_errno);
        // Lines come in file order, skipping other features.
        assertEquals("2.0", cf.l_next_conf_or_marker(job, "draw", 1, 0).version);
        assertEquals(config.CONFIG_PORT_HOST_PLUS, cf.l_next_conf_or_marker(job, "draw", 1, 0).type);
        // After the marker the walk ends and leaves NOFEATURE.
        assertNull(cf.l_next_conf_or_marker(job, "draw", 1, 0));
        assertEquals(LM.NOFEATURE, job.lm_errno);

        cf = new config_find();
        assertEquals("paint", cf.l_next_conf_or_marker(job, "paint", 0, 0).feature);
        // With get_marker 0 the marker is skipped.
        assertNull(cf.l_next_conf_or_marker(job, "paint", 0, 0), "no marker without get_marker");
        // A feature on no line gives null and NOFEATURE.
        assertNull(new config_find().l_next_conf_or_marker(job, "view", 0, 0));
        assertEquals(LM.NOFEATURE, job.lm_errno);
    }
}
