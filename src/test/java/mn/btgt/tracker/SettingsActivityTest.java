package mn.btgt.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import mn.btgt.tracker.database.LocationDB;
import mn.btgt.tracker.database.Setting;
import mn.btgt.tracker.library.StaticLib;

public class SettingsActivityTest extends TrackerTestBase {
    private final LocationDB db = new LocationDB(app);

    private SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void register(SettingsActivity activity) throws InterruptedException {
        String before = toast();
        click(activity, activity.getString(R.string.btn_register));
        waitFor(() -> toast() != null && !toast().equals(before));
    }

    @Test
    public void registrationStoresAndShowsTheServersSettingsAndSchedule() throws Exception {
        setDevice(IMEI, "1001");
        SettingsActivity activity = start();

        register(activity);

        assertEquals(activity.getString(R.string.registration_success), toast());
        assertEquals("Bat-Erdene", prefs().getString("username", ""));
        assertEquals("BTGT LLC", prefs().getString("company", ""));
        assertEquals("internet", prefs().getString("sendtype", ""));
        assertTrue(prefs().getBoolean("show_shops", false));
        assertEquals(60, prefs().getInt("max_delay", 0));
        assertEquals("17", db.getSettingByName("frieh"));
        assertEquals(" Bat-Erdene", text(activity, R.id.txt_registration_name));
        assertEquals("10:00-14:00", text(activity, R.id.txt_saturday));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.users_data).getVisibility());
    }

    @Test
    public void registrationErrorsGiveTheirMessages() throws Exception {
        setDevice("UNKNOWN00000000", "9");
        SettingsActivity activity = start();
        register(activity);
        assertEquals(activity.getString(R.string.registration_faild2), toast());

        setDevice(IMEI_NOAPP, "1002");
        register(activity = start());
        assertEquals(activity.getString(R.string.registration_faild_noapp), toast());

        setDevice(IMEI_ERROR, "1003");
        register(activity = start());
        assertEquals(activity.getString(R.string.registration_faild2), toast());
        assertEquals("", prefs().getString("username", ""));

        // a request that can't be sent (a line break in a header) fails as the network does
        setDevice("ABCDE012345678\n", "1001");
        register(activity = start());
        assertEquals(activity.getString(R.string.no_internet), toast());
    }

    @Test
    public void manualUploadDeliversTheQueuedFixesAndRefreshesTheCounts() throws Exception {
        setDevice(IMEI, "1001");
        addRow(db, 47.91, 106.91, System.currentTimeMillis());
        addRow(db, 47.92, 106.92, System.currentTimeMillis() + 10000);
        int stored = SERVER.stored(IMEI).size();
        SettingsActivity activity = start();

        activity.findViewById(R.id.btn_send_data).performClick();

        waitFor(() -> text(activity, R.id.txt_datasent).equals("2"));
        assertEquals(0, db.getRowLocationCount());
        assertEquals(stored + 2, SERVER.stored(IMEI).size());
        assertTrue(SERVER.stored(IMEI).get(stored).contains("\"lat\":47.91"));
        assertFalse(activity.findViewById(R.id.btn_send_data).isEnabled());
    }

}
