/*
 * Tests StaticLib's helpers: number formatting under the default locale, the MD5 hex digest, the
 * numeric check, bearing and angle wrapping, and lowercase Latin transliteration of Mongolian
 * Cyrillic.
 */
package mn.btgt.tracker.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Locale;

import mn.btgt.tracker.TrackerTestBase;

public class StaticLibTest extends TrackerTestBase {

    @Test
    public void formatNumberGroupsThousandsAndPassesTextThrough() {
        // Null and empty give an empty string, text passes through unchanged, and numbers get
        // grouping with two decimals at most: 1234567.891 becomes 1,234,567.89.
        assertEquals("", StaticLib.formatNumber(null));
        assertEquals("", StaticLib.formatNumber(""));
        assertEquals("abc", StaticLib.formatNumber("abc"));
        assertEquals("1,234,567.89", StaticLib.formatNumber(1234567.891));
        assertEquals("-1,234.5", StaticLib.formatNumber(-1234.5));
        assertEquals("1,234", StaticLib.formatNumber(1234));
        Locale locale = Locale.getDefault();
        try {
            // Separators follow the default locale; the finally block restores it so later tests
            // format as before.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("1.234,5", StaticLib.formatNumber(1234.5));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void md5HashGivesAll32HexDigits() {
        // The expected digest starts with a zero digit, so leading zeros of the hash must be kept
        // to make 32 characters.
        assertEquals("0c97316fe0a6f76408f1bc88555bcf07", StaticLib.MD5_Hash("ABCDE0000000038"));
    }

    @Test
    public void isNumericTakesSignedDecimalsOnly() {
        assertTrue(StaticLib.isNumeric("-11"));
        assertTrue(StaticLib.isNumeric("3.5"));
        // Only an optional minus sign, digits and a decimal point pass; exponents and JSON text
        // fail.
        assertFalse(StaticLib.isNumeric("1e5"));
        assertFalse(StaticLib.isNumeric("[{\"success\":1}]"));
    }

    @Test
    public void getAngleGivesTheBearingWrappedInto0To359() {
        LatLng from = new LatLng(0, 0);
        assertEquals(0, StaticLib.getAngle(from, new LatLng(1, 0)));
        assertEquals(90, StaticLib.getAngle(from, new LatLng(0, 1)));
        assertEquals(180, StaticLib.getAngle(from, new LatLng(-1, 0)));
        // Bearings run clockwise from north: north is 0, east 90, south 180, and west wraps from
        // -90 to 270; 370 wraps to 10.
        assertEquals(270, StaticLib.getAngle(from, new LatLng(0, -1)));
        assertEquals(10, StaticLib.wrapAngle(370));
    }

    @Test
    public void unicodeStrLowerABCTransliteratesMongolianCyrillic() {
        // Letters are lowercased and mapped to Latin, so Ө becomes u, Х becomes h and Ц becomes
        // ts.
        assertEquals("unur huns", StaticLib.unicodeStrLowerABC("Өнөр Хүнс"));
        assertEquals("tsetseg", StaticLib.unicodeStrLowerABC("ЦЭЦЭГ"));
    }
}
