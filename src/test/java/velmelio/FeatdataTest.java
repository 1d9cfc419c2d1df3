package velmelio;

import static org.junit.jupiter.api.Assertions.*;
import static velmelio.TestVendor.CODE;
import static velmelio.TestVendor.license;

import org.junit.jupiter.api.Test;

class FeatdataTest {

    final lm_handle job = license(null, 0).job;
    final config conf = new config();

    FeatdataTest() {
        conf.code = CODE;
    }

    void check(String feature, String version, int count, int type) {
        featdata.l_check(job, feature, version, count, job.code, conf, LM.DUP_SITE, type);
    }

    @Test
    void countsOnlyGrowAndVersionsOnlyRise() {
        // A smaller count or older version for the same feature leaves the entry as it is; a
        // larger one raises it.
        check("draw", "1.5", 3, 0);
        check("draw", "1.0", 2, 0);
        featdata f = job.featdata;
        assertEquals(3, f.n);
        assertEquals("1.5", f.ver);
        check("draw", "2.0", 5, LM.FEATQUEUE);
        assertEquals(5, f.n);
        assertEquals("2.0", f.ver);
        assertEquals(featdata.STAT_INQUEUE, f.status);
        assertNull(f.next);
        // One feature keeps one entry and is counted once.
        assertEquals(1, job.feat_count);
    }

    @Test
    void freeEntriesAreReusedAndDeadOnesRefilled() {
        check("draw", "1.0", 1, 0);
        check("paint", "1.0", 1, 0);
        // checkoff gives the line's code, frees the entry and lowers feat_count.
        assertEquals(CODE, featdata.l_checkoff(job, "draw", null));
        assertEquals(1, job.feat_count);
        check("view", "1.0", 1, 0);
        // The freed entry is taken before a new one is added.
        assertEquals("view", job.featdata.f, "the free entry is taken");
        assertNull(job.featdata.next.next);

        featdata paint = job.featdata.next;
        paint.status = featdata.STAT_DIED;
        // A dead entry takes even an older version, and its status is cleared.
        check("paint", "0.5", 1, 0);
        assertEquals("0.5", paint.ver, "a dead entry is filled afresh");
        assertEquals(0, paint.status);

        // With no code the signature is given instead; a second checkoff finds nothing.
        conf.code = null;
        conf.lc_sign = "12AB 34CD";
        assertEquals("12AB 34CD", featdata.l_checkoff(job, "view", null));
        assertNull(featdata.l_checkoff(job, "view", null));
    }

    @Test
    void nodeLockedEntriesAreNotCounted() {
        // l_featon keeps the larger count and later version, marks the entry NODELOCKED and never
        // raises feat_count.
        featdata.l_featon(job, "draw", "1.0", 2, job.code, conf);
        featdata.l_featon(job, "draw", "1.5", 1, job.code, conf);
        featdata f = job.featdata;
        assertEquals(2, f.n);
        assertEquals("1.5", f.ver);
        assertEquals(featdata.STAT_NODELOCKED, f.status);
        featdata.l_featon(job, "view", "1.0", 0, job.code, conf);
        // A count of 0 is stored as -1.
        assertEquals(-1, f.next.n);
        assertEquals(0, job.feat_count);
        // Checking off a node-locked entry frees it but gives no code.
        assertNull(featdata.l_checkoff(job, "draw", null), "no code for a node-locked licence");
        assertNull(f.f);
        assertNull(featdata.l_checkoff(job, "view", null));
        assertEquals("view", f.next.f, "an uncounted entry is never found again");
    }
}
