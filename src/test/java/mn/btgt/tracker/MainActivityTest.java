/*
 * Robolectric tests for MainActivity. They cover start-up restore of the device identity and
 * refusal of a bad config file, the tracking toggle and its work-hours rule, and handling of the
 * fix broadcast. They also cover periodic upload to the test server, the navigation buttons and
 * the language buttons. Helpers build the activity through setup(), read label text, search the
 * started-service queue for one class, and write today's work hours in the settings key format.
 * Prefs, database rows, toasts, dialogs and the test server come from the inherited
 * TrackerTestBase.
 */
package mn.btgt.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import mn.btgt.tracker.database.LocationDB;
import mn.btgt.tracker.database.Setting;
import mn.btgt.tracker.library.StaticLib;

public class MainActivityTest extends TrackerTestBase {

    /**
     * setup() drives the activity through create, start and resume, so its views and start-up work
     * are ready.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Drains the started-service queue until it finds the class. Intents of other services are
     * discarded on the way, and null means none was found.
     */
    private Intent nextStartedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /** Stores today's work hours as SettingsActivity.updateSettings does, from and to minutes of the day. */
    private void storeTodaysHours(int from, int to) {
        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes this array; Monday (2) gives "mon"
        // and keys such as "monsh".
        String day = new String[]{"sun", "mon", "tue", "wed", "thu", "fri", "sat"}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        LocationDB db = new LocationDB(app);
        // Minutes are split into hour and minute settings, e.g. from = 545 stores sh "9" and sm
        // "5", without a leading zero.
        db.addOrUpdateSetting(new Setting(day + "sh", String.valueOf(from / 60)));
        db.addOrUpdateSetting(new Setting(day + "sm", String.valueOf(from % 60)));
        db.addOrUpdateSetting(new Setting(day + "eh", String.valueOf(to / 60)));
        db.addOrUpdateSetting(new Setting(day + "em", String.valueOf(to % 60)));
    }

    private static int minuteOfDay() {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, e.g. 14:30 gives 870.
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    @Test
    public void startRestoresTheIdentityThatTheSettingsDialogSavedAndShowsTheLastFix() {
        // The settings dialog writes the config file that MainActivity restores the identity from
        // on start.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().showSettings(null);
        List<EditText> inputs = dialogInputs();
        inputs.get(0).setText(IMEI);
        inputs.get(1).setText("1001");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Clearing prefs means the serial and id checked below can only come back from the
        // restored config. The last_row field 4 is the speed, 12.
        prefs().edit().clear().putString("last_row", "47.918600|106.917700|2026/12/17 10:00:00|80|12|5|1300|"
                + System.currentTimeMillis() + "|gps").commit();

        MainActivity activity = start();

        assertTrue(activity.getTitle().toString().endsWith(StaticLib.myAppVersion(activity)));
        assertEquals(IMEI, prefs().getString("device_imei", ""));
        assertEquals("1001", prefs().getString("device_android_id", ""));
        // Start-up asks for at least one permission.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
        assertTrue(nextStartedService(getLocationOnce.class) != null);
        assertEquals("47.918600", text(activity, R.id.lbl_lat));
        // The speed label is row field 4 plus the unit text.
        assertEquals("12 " + activity.getString(R.string.label_unit_speed), text(activity, R.id.lbl_speed));
    }

    @Test
    public void aTamperedConfigFileIsRefused() {
        // The third field is the plain MD5 of the serial, which start-up must refuse without
        // filling device_imei.
        StaticLib.writeToFile(app, "1001|" + IMEI + "|" + StaticLib.MD5_Hash(IMEI));

        start();

        assertTrue(toast().startsWith("imei str wrong"));
        assertEquals("", prefs().getString("device_imei", ""));
    }

    @Test
    public void trackingToggleNeedsARegisteredUserAndStoresStartAndStop() {
        // With no username stored, the toggle is disabled.
        assertFalse(start().findViewById(R.id.btn_power).isEnabled());
        prefs().edit().putString("username", "Bat-Erdene").commit();
        int now = minuteOfDay();
        // The window starts 10 minutes from now, so now is outside today's work hours and
        // switching off is allowed.
        storeTodaysHours(now + 10, now + 20);
        MainActivity activity = start();
        ToggleButton power = activity.findViewById(R.id.btn_power);
        LocationDB db = new LocationDB(app);

        power.performClick();
        assertEquals("start", db.getSettingByName("status_tracking"));
        power.performClick();
        assertEquals("stop", db.getSettingByName("status_tracking"));
        // Switching off also stops NotificationService.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void switchingTrackingOffInsideTodaysWorkHoursIsRefused() {
        prefs().edit().putString("username", "Bat-Erdene").commit();
        int now = minuteOfDay();
        // The window spans now ± 5 minutes, so now is inside work hours.
        storeTodaysHours(now - 5, now + 5);
        LocationDB db = new LocationDB(app);
        db.addOrUpdateSetting(new Setting("status_tracking", "start"));
        MainActivity activity = start();
        ToggleButton power = activity.findViewById(R.id.btn_power);

        power.performClick();

        // The refused click leaves the toggle checked and the stored status at start.
        assertTrue(power.isChecked());
        assertEquals("start", db.getSettingByName("status_tracking"));
        assertTrue(toast().startsWith(activity.getString(R.string.notstopwork)));
    }

    @Test
    public void aFixBroadcastFillsThePanelWarnsOfAMockFixAndUpdatesTheNotification() {
        prefs().edit().putString("username", "Bat-Erdene").commit();
        new LocationDB(app).addOrUpdateSetting(new Setting("status_tracking", "start"));
        MainActivity activity = start();

        // Sent as the tracking service does. FAKE "1" marks a mock fix, LASTSTR field 3 is the
        // battery (75) and field 4 the speed (64).
        app.sendBroadcast(new Intent("mn.btgt.tracker2.MAIN").putExtra("VALUE", 10001).putExtra("FAKE", "1")
                .putExtra("LASTSTR", "47.920000|106.930000|2026/12/17 10:00:00|75|64|8|1290|" + System.currentTimeMillis() + "|gps"));
        idle();

        assertEquals("47.920000", text(activity, R.id.lbl_lat));
        assertEquals("106.930000", text(activity, R.id.lbl_long));
        assertEquals("75%", text(activity, R.id.lbl_battery));
        // A speed of 64 is shown in dark red.
        assertEquals(activity.getColor(R.color.DarkRed), ((TextView) activity.findViewById(R.id.lbl_speed)).getCurrentTextColor());
        assertEquals(activity.getString(R.string.gps_working_normaly), text(activity, R.id.lbl_info));
        assertEquals(activity.getString(R.string.yes), text(activity, R.id.lbl_internet_connection));
        assertEquals("FAKE GPS SOURCE DETECTED!!!", toast());
        // Each fix restarts NotificationService with text that begins with lat/lng.
        Intent notification = nextStartedService(NotificationService.class);
        assertTrue(notification.getStringExtra("inputExtra").startsWith("47.920000/106.930000"));
    }

    @Test
    public void unsentRowsAreUploadedOnceMaxDelayPassedAndMarkedSentUntilTheScreenCloses() throws Exception {
        setDevice(IMEI, "1001");
        LocationDB db = new LocationDB(app);
        addRow(db, 47.91, 106.91, System.currentTimeMillis());
        // Two unsent rows 10 s apart.
        addRow(db, 47.92, 106.92, System.currentTimeMillis() + 10000);
        // A last upload of just now keeps the first pass from uploading, so both rows stay.
        prefs().edit().putLong("last_upload", System.currentTimeMillis()).commit();
        int stored = SERVER.stored(IMEI).size();

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(300);
        idle();
        assertEquals(2, db.getRowLocationCount());

        // A last upload near the epoch makes the delay long overdue. Advancing the looper 5 s lets
        // the periodic check start an upload.
        prefs().edit().putLong("last_upload", 100).commit();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The upload finishes off the main looper, so the test polls until the table is empty.
        waitFor(() -> db.getRowLocationCount() == 0);
        assertEquals(stored + 2, SERVER.stored(IMEI).size());
        // The two rows are now counted as sent.
        assertEquals(2, db.getRowLocationCountSent());

        screen.pause().stop().destroy();
        // notif_counter is static and grows with each periodic run. An unchanged value over 10 s
        // after destroy shows the repeating task was removed.
        int runs = MainActivity.notif_counter;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(runs, MainActivity.notif_counter);
    }

    @Test
    public void anUploadFromAnUnknownDeviceStopsUploadsForADay() throws Exception {
        // The test server refuses this serial.
        setDevice("UNKNOWN00000000", "9");
        addRow(new LocationDB(app), 47.91, 106.91, System.currentTimeMillis());

        MainActivity activity = start();

        // The refusal raises max_delay from its default 60 to 86400, one day in seconds.
        waitFor(() -> prefs().getInt("max_delay", 60) == 86400);
        assertEquals(activity.getString(R.string.not_registerd_device), toast());
    }

    @Test
    public void settingsAndMapOpenFromTheirButtonsAndTheMenu() {
        MainActivity activity = start();
        click(activity, activity.getString(R.string.btn_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, activity.getString(R.string.btn_map));
        assertEquals(MapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // PopupMenu is only a way to get an empty Menu to inflate into.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageButtonsStoreTheLanguageAndReopenTheScreen() {
        MainActivity activity = start();
        // With no stored language, the screen is in Mongolian.
        assertEquals("Хяналт унтраалттай", ((ToggleButton) activity.findViewById(R.id.btn_power)).getText().toString());

        click(activity, "EN");

        // EN stores an empty string; the "mn" default in the getString call shows the key was
        // written. The screen then finishes and relaunches MainActivity.
        assertEquals("", prefs().getString("lang_view", "mn"));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        MainActivity english = start();
        assertEquals("Tracking off", ((ToggleButton) english.findViewById(R.id.btn_power)).getText().toString());
        // RU changes nothing and only shows a toast.
        click(english, "RU");
        assertEquals("Скоро будет...", toast());

        click(english, "CN");
        // CN stores "cn", and the next start is in Chinese.
        assertEquals("cn", prefs().getString("lang_view", "mn"));
        MainActivity chinese = start();
        assertTrue(chinese.getTitle().toString().startsWith("GPS 追踪器 "));
        assertEquals("追踪已关闭", ((ToggleButton) chinese.findViewById(R.id.btn_power)).getText().toString());
    }
}
