/*
 * Drives ShopsActivity under Robolectric and checks its shop list, plan spinner, filter box and
 * refresh button. Each test puts shops and plans into ManagerDB, or has the refresh fetch them
 * from the local test server, then builds the activity with setup(). It reads the list back by
 * rendering every adapter row and taking its title. Filter and toggle clicks are settled by
 * advancing the main looper's clock, while refreshes, answered on Volley's threads, are awaited
 * through a toast or the progress dialog. The assertions fix display order, the plan remembered in
 * preferences, and how a refresh merges server rows with local edits.
 */
package mn.btgt.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mn.btgt.tracker.database.ManagerDB;
import mn.btgt.tracker.database.Shop;
import mn.btgt.tracker.database.ShopPlan;

public class ShopsActivityTest extends TrackerTestBase {
    /**
     * Opened on the same application as the activity, so rows written through it are what each
     * started activity is expected to list.
     */
    private final ManagerDB db = new ManagerDB(app);

    /**
     * longstr is a '^'-separated list of key:value pairs; setLongstr turns anketno, phone, address
     * and the other keys into the shop's fields.
     */
    static Shop shop(int id, String name, double lat, double lng, String longstr) {
        Shop shop = new Shop();
        shop.set_id(id);
        shop.set_name(name);
        shop.set_lat(lat);
        shop.set_lng(lng);
        shop.setLongstr(longstr);
        return shop;
    }

    /**
     * shops is a comma-separated list of shop ids; the seed passes points as ';'-separated pairs
     * with longitude first.
     */
    static ShopPlan plan(int id, String name, String shops, String points) {
        ShopPlan plan = new ShopPlan();
        plan.set_id(id);
        plan.set_name(name);
        plan.set_shops(shops);
        plan.set_points(points);
        return plan;
    }

    /** The shops and plans of stubs/server, stored as a refresh stores them. */
    static void seed(ManagerDB db) {
        // Inserted out of id order (3, 1, 2), so the ordered lists the tests expect come from
        // sorting, not from insertion order.
        db.addShopMulti(Arrays.asList(
                shop(3, "Zaisan Shop", 47.8890, 106.9150, "anketno:C003^phone:95005566^address:Zaisan 7^type:Shop"),
                shop(1, "Central Market", 47.9185, 106.9177, "anketno:A001^phone:99112233^address:Peace Avenue 10^type:Market^key_type:VIP^noat_rd:1234567"),
                shop(2, "Sansar Store", 47.9253, 106.9320, "anketno:B002^phone:88001122^address:Sansar 3^type:Shop")));
        // Centre holds shops 1 and 2 and South holds shop 3, so the spinner shows three entries
        // with "-Бүгд-" first.
        db.addPlanMulti(Arrays.asList(plan(1, "Centre", "1,2", "106.910,47.915;106.935,47.915;106.935,47.930"),
                plan(2, "South", "3", "106.905,47.880;106.925,47.880;106.925,47.895")));
    }

    private ShopsActivity start() {
        return Robolectric.buildActivity(ShopsActivity.class).setup().get();
    }

    /**
     * getView with a null convertView inflates a new row for each position; each title carries its
     * 0-based position, as in "0. Central Market".
     */
    private static List<String> names(ShopsActivity activity) {
        ListView list = activity.findViewById(R.id.points_exlist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    private static void filter(ShopsActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.txt_ShopFilter)).setText(text);
        // Advancing the clock by 500 ms runs the work that setText posts to the main looper within
        // that window, so the list is filtered before names() reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void shopsOfThePickedPlanAreListedByNameAndThePlanIsRemembered() {
        seed(db);
        ShopsActivity activity = start();
        ListView list = activity.findViewById(R.id.points_exlist);
        View row = list.getAdapter().getView(0, null, list);

        // Sorted by name; every title is prefixed with its position and a dot.
        assertEquals(Arrays.asList("0. Central Market", "1. Sansar Store", "2. Zaisan Shop"), names(activity));
        // The second line joins the id with the anketno, noat_rd, phone and address values taken
        // from the seeded longstr of shop 1.
        assertEquals("#1 ,Код: A001 ,РД: 1234567 ,Утас: 99112233 ,Хаяг, Peace Avenue 10", ((TextView) row.findViewById(R.id.artist)).getText().toString());
        assertEquals("VIP", ((TextView) row.findViewById(R.id.key_type)).getText().toString());
        Spinner plans = activity.findViewById(R.id.plan_spinner);
        assertEquals("-Бүгд-", plans.getItemAtPosition(0));

        // Position 1 is Centre; its id is also 1, so the stored 1 holds for either the position or
        // the id.
        plans.setSelection(1);
        // The spinner's selection callback runs from the main looper, so the list changes only
        // after idling.
        idle();
        assertEquals(Arrays.asList("0. Central Market", "1. Sansar Store"), names(activity));
        assertEquals(1, prefs().getInt("last_plan_shop", 0));
        // A fresh activity opens on Centre again, read back from last_plan_shop.
        assertEquals(Arrays.asList("0. Central Market", "1. Sansar Store"), names(start()));
    }

    @Test
    public void withAShowDistanceOver10ShopsAreSortedByDistance() {
        seed(db);
        // show_distance goes straight into the settings table as raw SQL, and the position into
        // the lat and long preference strings.
        db.getWritableDatabase().execSQL("INSERT INTO settings (_id, value) VALUES (?, ?)", new Object[]{"show_distance", "500"});
        prefs().edit().putString("lat", "47.9253").putString("long", "106.9320").commit();

        // From Sansar Store's own coordinates, Zaisan Shop is about 4.2 km away, Central Market
        // about 1.3 km and Sansar Store 0 km; the expected order runs from farthest to nearest.
        assertEquals(Arrays.asList("0. Zaisan Shop", "1. Central Market", "2. Sansar Store"), names(start()));
    }

    @Test
    public void theFilterMatchesNamePhoneAndCodeAndTogglesActiveShops() {
        seed(db);
        // Gives shop 2 a locally changed field, which the active toggle later singles out.
        db.getWritableDatabase().execSQL("UPDATE shops SET updated_flds = ? WHERE _id = ?", new Object[]{"phone", 2});
        ShopsActivity activity = start();

        // A Cyrillic query is expected to match the Latin name Central Market.
        filter(activity, "маркет");
        assertEquals(Arrays.asList("0. Central Market"), names(activity));
        // Matches Sansar Store's phone 88001122; "C00" below matches Zaisan Shop's code C003.
        filter(activity, "8800");
        assertEquals(Arrays.asList("0. Sansar Store"), names(activity));
        filter(activity, "C00");
        assertEquals(Arrays.asList("0. Zaisan Shop"), names(activity));
        EditText box = activity.findViewById(R.id.txt_ShopFilter);
        box.setText("");
        // A key press typed into the emptied box leaves "z" in it; the clear button must then
        // empty the box and bring back all three shops.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z));
        assertEquals("z", box.getText().toString());
        activity.findViewById(R.id.btn_shopfilterClear).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, names(activity).size());

        // The first click keeps only shop 2, the one with updated_flds; the second shows just the
        // other two, not all three.
        activity.findViewById(R.id.btn_filterActive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("0. Sansar Store"), names(activity));
        activity.findViewById(R.id.btn_filterActive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("0. Central Market", "1. Zaisan Shop"), names(activity));
    }

    @Test
    public void refreshDownloadsShopsAndPlansKeepingLocalChanges() throws Exception {
        // Device 1001 with this IMEI is the one the test server answers with shops.
        setDevice(IMEI, "1001");
        // Shop 2 carries a local phone edit that must survive, and shop 9 is absent from the
        // server's reply.
        db.addShopMulti(Arrays.asList(shop(2, "Old name", 47.9, 106.9, ""), shop(9, "Closed shop", 47.9, 106.9, "")));
        db.getWritableDatabase().execSQL("UPDATE shops SET updated_flds = ? WHERE _id = ?", new Object[]{"phone", 2});
        ShopsActivity activity = start();

        click(activity, activity.getString(R.string.btn_refresh));
        // Volley hands the reply to the main looper from its own threads, so the test polls until
        // the result toast appears.
        waitFor(() -> toast() != null);

        // The toast is the result text followed by the count of shops received, 3.
        assertEquals(activity.getString(R.string.get_shops_result_list) + "3", toast());
        assertEquals(Arrays.asList("0. Central Market", "1. Sansar Store", "2. Zaisan Shop"), names(activity));
        // After the refresh, shop 2 still marks only phone as changed, so the local edit is kept.
        assertEquals("[phone]", db.getShopById(2).get_updatedlist().keySet().toString());
        // Shop 9 is not in the reply and is gone after the refresh.
        assertEquals(null, db.getShopById(9));
        // Three entries: "-Бүгд-" plus the plans Centre and South.
        assertEquals(3, ((Spinner) activity.findViewById(R.id.plan_spinner)).getCount());
        assertEquals("1,2", db.getPlanShopIDS(db.getPlanIdByName("Centre")));
    }

    @Test
    public void refreshKeepsTheShopsOnAFailureAndReportsAnEmptyReplyAndNoInternet() throws Exception {
        seed(db);
        // a request that can't be sent (a line break in a header) fails as the network does
        setDevice("ABCDE012345678\n", "1001");
        ShopsActivity activity = start();
        click(activity, activity.getString(R.string.btn_refresh));
        // Waits for the progress dialog to close; the failed request leaves all three seeded shops
        // in place.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, db.getAllShops("").size());

        // This device gets an empty answer from the server, which the activity reports with the
        // get_shops_result_zero toast.
        setDevice(IMEI_NOAPP, "1002");
        activity = start();
        click(activity, activity.getString(R.string.btn_refresh));
        waitFor(() -> toast() != null);
        assertEquals(activity.getString(R.string.get_shops_result_zero), toast());

        // With no active network, the not_internet toast appears straight from the click, so no
        // waiting is needed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(activity, activity.getString(R.string.btn_refresh));
        assertEquals(activity.getString(R.string.not_internet), toast());

        click(activity, activity.getString(R.string.btn_back));
        assertTrue(activity.isFinishing());
    }
}
