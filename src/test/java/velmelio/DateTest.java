package velmelio;

import static org.junit.jupiter.api.Assertions.*;
import static velmelio.TestVendor.license;

import org.junit.jupiter.api.Test;

class DateTest {

    final lm_handle job = license(null, 0).job;

    @Test
    void expiryDates() {
        // 01-jan-0000 is the permanent date and never expires.
        assertEquals(0, l_get_date.l_date(job, "01-jan-0000"), "permanent");
        assertEquals(0, l_get_date.l_date(job, "31-dec-2999"));
        assertEquals(0, job.lm_errno);
        assertEquals(LM.LONGGONE, l_get_date.l_date(job, "01-jan-2001"));
        // Month names ignore case.
        assertEquals(LM.LONGGONE, l_get_date.l_date(job, "1-JAN-99"), "a two-digit year is 19yy");
        assertEquals(LM.BADDATE, l_get_date.l_date(job, "01-foo-2030"));
    }

    @Test
    void startDates() {
        // A start date is four hex digits; three digits, or a non-hex digit, is BADDATE.
        assertEquals(0, l_get_date.l_start_ok(job, "0021"));
        assertEquals(LM.TOOEARLY, l_get_date.l_start_ok(job, "ffff"));
        assertEquals(LM.BADDATE, l_get_date.l_start_ok(job, "8c2"));
        assertEquals(LM.BADDATE, l_get_date.l_start_ok(job, "8g21"));
    }

    @Test
    void binaryDates() {
        assertEquals("1-jan-2027", l_get_date.l_asc_date("fe01"));
        assertEquals("2-feb-12", l_get_date.l_asc_date("1822"));
        // Text that is not a date still gives a date, not an error.
        assertEquals("1-jan-2025", l_get_date.l_asc_date("xyz"));
        // A 20-character code yields four of its characters; a shorter code or null gives the
        // fixed "8c21".
        assertEquals("1357", l_get_date.l_extract_date("01234567890123456789"));
        assertEquals("8c21", l_get_date.l_extract_date("0123456789"));
        assertEquals("8c21", l_get_date.l_extract_date(null));
    }

    @Test
    void versions() {
        assertTrue(l_encode.l_compare_version(job, "2.0", "1.5") > 0);
        assertTrue(l_encode.l_compare_version(job, "1", "1.5") < 0);
        // Parts after the dot compare as decimal fractions: 1.05 < 1.5 and 1.9 > 1.10, and
        // trailing zeros count for nothing.
        assertTrue(l_encode.l_compare_version(job, "1.05", "1.5") < 0);
        assertTrue(l_encode.l_compare_version(job, "1.9", "1.10") > 0);
        assertEquals(0, l_encode.l_compare_version(job, "1.50", "1.5"));
        assertEquals(0, l_encode.l_compare_version(job, "3", "3.0"));
    }
}
