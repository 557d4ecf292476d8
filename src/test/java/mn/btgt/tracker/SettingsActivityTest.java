/*
 * Robolectric tests for SettingsActivity. They cover the registration, count and schedule labels,
 * the device settings dialog and the config file it writes, registration against the test server
 * with each of its answers, manual upload, and the clear and shops buttons. register clicks the
 * button and waits for a toast that differs from the one before, because the request finishes off
 * the main thread.
 */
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
import org.robolectric.shadows.ShadowDialog;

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
        // The earlier toast is compared so that a leftover message does not end the wait.
        waitFor(() -> toast() != null && !toast().equals(before));
    }

    @Test
    public void theScreenShowsRegistrationSendTypeCountsAndSchedule() {
        SettingsActivity activity = start();
        // An unregistered device shows a leading space plus the not-registered text.
        assertEquals(" " + activity.getString(R.string.not_registerd_device), text(activity, R.id.txt_registration_name));
        // The SMS centre row is hidden with no send type and shown once it is "both".
        assertEquals(View.GONE, activity.findViewById(R.id.lay_smscenter).getVisibility());

        prefs().edit().putString("username", "Bat-Erdene").putString("sendtype", "both").putString("device_imei", IMEI).commit();
        addRow(db, 47.91, 106.91, System.currentTimeMillis());
        addRow(db, 47.92, 106.92, System.currentTimeMillis() + 10000);
        // Of the three rows, one now counts as sent, so the screen shows 1 sent and 2 unsent.
        db.update100("locations", 1);
        addRow(db, 47.93, 106.93, System.currentTimeMillis() + 20000);
        // Hours are stored as given and joined as sh:sm-eh:em, e.g. "08:30-18:00".
        db.addOrUpdateSetting(new Setting("monsh", "08"));
        db.addOrUpdateSetting(new Setting("monsm", "30"));
        db.addOrUpdateSetting(new Setting("moneh", "18"));
        db.addOrUpdateSetting(new Setting("monem", "00"));
        // A fresh activity is needed to read the new prefs and settings.
        activity = start();

        assertEquals(" Bat-Erdene", text(activity, R.id.txt_registration_name));
        assertEquals(" " + IMEI, text(activity, R.id.txt_imei));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_smscenter).getVisibility());
        assertEquals("1", text(activity, R.id.txt_datasent));
        assertEquals(activity.getString(R.string.notsent_data_count) + "2", text(activity, R.id.btn_send_data));
        assertEquals("08:30-18:00", text(activity, R.id.txt_monday));
    }

    @Test
    public void theDeviceSettingsDialogSavesA15CharacterSerialAndRefusesOthers() {
        SettingsActivity activity = start();
        activity.showSettings(null);
        List<EditText> inputs = dialogInputs();
        // The serial field opens prefilled with 15 characters.
        assertEquals(15, inputs.get(0).getText().length());
        // Anything but 15 characters is refused and nothing is stored.
        inputs.get(0).setText("short");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.app_setting_saved_not15), toast());
        assertEquals("", prefs().getString("device_imei", ""));

        activity.showSettings(null);
        inputs = dialogInputs();
        // The surrounding spaces are trimmed before the length check, and the stored serial equals
        // IMEI.
        inputs.get(0).setText(" abcde0123456789 ");
        inputs.get(1).setText("1001");
        inputs.get(2).setText("secret");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.app_setting_saved), toast());
        assertEquals(IMEI, prefs().getString("device_imei", ""));
        assertEquals("1001", prefs().getString("device_android_id", ""));
        assertEquals("secret", prefs().getString("password", ""));
        // The config file begins id|serial|.
        assertTrue(StaticLib.readFromFile(app).startsWith("1001|" + IMEI + "|"));
    }

    @Test
    public void registrationStoresAndShowsTheServersSettingsAndSchedule() throws Exception {
        // For this serial the test server answers with a full settings set.
        setDevice(IMEI_BOTH, "1004");
        SettingsActivity activity = start();

        register(activity);

        assertEquals(activity.getString(R.string.registration_success), toast());
        assertEquals("Gerel", prefs().getString("username", ""));
        assertEquals("BTGT LLC", prefs().getString("company", ""));
        assertEquals("both", prefs().getString("sendtype", ""));
        assertTrue(prefs().getBoolean("show_shops", false));
        // A delay of 60 comes back as the upload delay.
        assertEquals(60, prefs().getInt("max_delay", 0));
        assertEquals("17", db.getSettingByName("frieh"));
        assertEquals(" Gerel", text(activity, R.id.txt_registration_name));
        assertEquals(" +97611112222", text(activity, R.id.txt_smscenter));
        // The frequency label joins the GPRS seconds and the SMS minutes.
        assertEquals("Gprs: 20сек, Sms: 5 мин.", text(activity, R.id.txt_frequency));
        assertEquals("10:00-14:00", text(activity, R.id.txt_saturday));
        // A day without hours shows only the separators.
        assertEquals(":-:", text(activity, R.id.txt_sunday));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.users_data).getVisibility());
    }

    @Test
    public void registrationErrorsGiveTheirMessages() throws Exception {
        // An unknown serial and a server error both give the same failure text, and nothing is
        // stored.
        setDevice("UNKNOWN00000000", "9");
        SettingsActivity activity = start();
        register(activity);
        assertEquals(activity.getString(R.string.registration_faild2), toast());

        setDevice(IMEI_NOAPP, "1002");
        // An unregistered app has its own message.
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
    public void registrationIsRefusedWithoutInternetOrWithoutTheDeviceSettings() {
        SettingsActivity activity = start();
        click(activity, activity.getString(R.string.btn_register));
        // Without device settings, registration is refused before any network check.
        assertEquals(activity.getString(R.string.not_config_set), toast());

        setDevice(IMEI, "1001");
        // No active network makes ConnectionDetector return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = start();
        click(activity, activity.getString(R.string.btn_register));
        assertEquals(activity.getString(R.string.not_connected_to_internet), toast());
    }

    @Test
    public void manualUploadDeliversTheQueuedFixesAndRefreshesTheCounts() throws Exception {
        setDevice(IMEI, "1001");
        addRow(db, 47.91, 106.91, System.currentTimeMillis());
        addRow(db, 47.92, 106.92, System.currentTimeMillis() + 10000);
        int stored = SERVER.stored(IMEI).size();
        SettingsActivity activity = start();

        activity.findViewById(R.id.btn_send_data).performClick();

        // Upload ends when the sent count reaches 2. After that the queue is empty and the button
        // disabled.
        waitFor(() -> text(activity, R.id.txt_datasent).equals("2"));
        assertEquals(0, db.getRowLocationCount());
        assertEquals(stored + 2, SERVER.stored(IMEI).size());
        // The server keeps rows in the order they were queued, the first as JSON with lat 47.91.
        assertTrue(SERVER.stored(IMEI).get(stored).contains("\"lat\":47.91"));
        assertFalse(activity.findViewById(R.id.btn_send_data).isEnabled());

        // rows that the main screen uploaded meanwhile leave nothing to send
        addRow(db, 47.93, 106.93, System.currentTimeMillis() + 20000);
        SettingsActivity again = start();
        // The row is marked sent after the screen opened, so the click finds nothing to send and
        // the latest dialog is not showing.
        db.update100("locations", 300);
        again.findViewById(R.id.btn_send_data).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void clearTodayRemovesTheFixes() {
        addRow(db, 47.91, 106.91, System.currentTimeMillis());
        SettingsActivity activity = start();

        click(activity, activity.getString(R.string.btn_clear_today));

        // Clear today empties the locations table.
        assertEquals(0, db.getRowCount("locations"));
        assertEquals(activity.getString(R.string.all_db_cleared), toast());
    }

    @Test
    public void clearAllNeedsTheAdminPasswordThenClearsPrefsAndDatabases() {
        prefs().edit().putString("username", "Bat-Erdene").commit();
        db.addOrUpdateSetting(new Setting("status_tracking", "start"));
        SettingsActivity activity = start();

        click(activity, activity.getString(R.string.btn_clear_all));
        // A wrong password is refused and prefs are kept.
        dialogInputs().get(0).setText("guess");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.login_clearDB_error), toast());
        assertEquals("Bat-Erdene", prefs().getString("username", ""));

        click(activity, activity.getString(R.string.btn_clear_all));
        // The right password clears the prefs and the settings table, then reopens
        // SettingsActivity.
        dialogInputs().get(0).setText("ADMIN_PASSWORD");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.myall_db_cleated), toast());
        assertEquals("", prefs().getString("username", ""));
        // A missing setting reads back as an empty string.
        assertEquals("", db.getSettingByName("status_tracking"));
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShopsButtonShowsOnlyWhenTheServerAllowsAndOpensTheShops() {
        // The shops button area stays hidden until show_shops is true.
        assertEquals(View.GONE, start().findViewById(R.id.users_data).getVisibility());
        prefs().edit().putBoolean("show_shops", true).commit();
        SettingsActivity activity = start();

        click(activity, activity.getString(R.string.btn_shops));
        assertEquals(ShopsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, activity.getString(R.string.btn_back));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
