/*
 * Tests Shop's parsing of the '^'-separated key:value string into its fields and optional keys,
 * the display strings built from those fields, and the merging of the list of changed fields.
 */
package mn.btgt.tracker.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mn.btgt.tracker.TrackerTestBase;

public class ShopTest extends TrackerTestBase {

    @Test
    public void setLongstrFillsKnownFieldsAndKeepsEveryKey() {
        Shop shop = new Shop();
        // An empty score reads as 0, and for the pair a:b:c the key a reads as an empty string.
        shop.setLongstr("anketno:A1^phone:^address:Main 1^state:1^score:^color:red^a:b:c");

        assertEquals("A1", shop.get_code());
        assertEquals("", shop.get_phone());
        assertEquals("Main 1", shop.get_address());
        assertEquals(1, shop.get_state());
        assertEquals(0, shop.get_score());
        assertEquals("red", shop.get_opt_key("color"));
        assertEquals("", shop.get_opt_key("a"));

        // A later string sets only the keys it carries: an empty state resets state to 0, and the
        // non-numeric parkdistance must not throw.
        shop.setLongstr("state:^parkdistance:x^phone:99");
        assertEquals(0, shop.get_state());
        assertEquals("99", shop.get_phone());

        // A null string resets code and address to empty strings.
        shop.setLongstr(null);
        assertEquals("", shop.get_code());
        assertEquals("", shop.get_address());
    }

    @Test
    public void paymentInfoAndPhoneAddressShowOnlyTheFilledParts() {
        Shop shop = new Shop();
        // With no fields set, the text still holds the noat_rd label with its placeholder
        // "--хоосон--".
        assertEquals("РД: --хоосон--, ", shop.get_phoneAddress());

        shop.setLongstr("start_bal:100^aldangi:5^noat_rd:123^phone:99");
        shop.set_balance(1234.5);
        shop.set_zahialga(0.0);

        assertEquals("РД: 123, Утас : 99, ", shop.get_phoneAddress());
        // The expected text holds only the start balance and the balance, with thousands grouped;
        // aldangi 5 and the zero zahialga leave no trace.
        assertEquals(" \nЭхний : 100 \nҮлдэгдэл  : 1,234.5", shop.get_payment_info());
    }

    @Test
    public void theUpdatedListTakesNamesLongerThan3AndKeepsEarlierValues() {
        Shop shop = new Shop();
        shop.get_updatedlist().put("address", false);

        // The three-letter lat is skipped, phone is added as true, and address keeps its earlier
        // false.
        shop.set_updatedlist_string("lat,phone,address");

        assertTrue(shop.get_updatedlist().get("phone"));
        assertFalse(shop.get_updatedlist().containsKey("lat"));
        // Holds phone only, not address, whose value stayed false.
        assertEquals("phone", shop.get_updatedlist_str());
    }
}
