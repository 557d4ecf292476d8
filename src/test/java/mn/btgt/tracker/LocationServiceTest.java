/*
 * Robolectric tests for the getLocationOnce tracking service. Each test stores a tracking status,
 * starts the service and feeds it fixes through the base class's helpers. It then checks the rows
 * in the location table, the fix broadcast and the prefs. One test calls isBetterLocation
 * directly, and the last one checks the foreground notification that NotificationService builds
 * from its extras.
 */
package mn.btgt.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import mn.btgt.tracker.database.LocationDB;
import mn.btgt.tracker.database.Setting;

public class LocationServiceTest extends TrackerTestBase {
    private final LocationDB db = new LocationDB(app);
    /**
     * One minute before now; later fixes are offsets from it, e.g. t0 + 20000 is 20 s later.
     */
    private final long t0 = System.currentTimeMillis() - 60000;

    /** Stores the tracking status as the toggle does, then starts the service as MainActivity does. */
    @SuppressWarnings("rawtypes")
    private getLocationOnce startService(String tracking) {
        // Stored before the service starts, so the very first fed fix is judged against this
        // status.
        db.addOrUpdateSetting(new Setting("status_tracking", tracking));
        getLocationOnce service = Robolectric.buildService(getLocationOnce.class).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    @Test
    @SuppressWarnings("rawtypes")
    public void whileTrackingFixesAreSavedAndBroadcastAsARowUntilTheServiceStops() {
        getLocationOnce service = startService("start");

        feed(fix(47.9185, 106.9177, t0));

        assertEquals(1, db.getRowLocationCount());
        // Only one fix was fed, so the first recorded broadcast is that fix's.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("mn.btgt.tracker2.MAIN", broadcast.getAction());
        assertEquals(10001, broadcast.getIntExtra("VALUE", 0));
        assertEquals("0", broadcast.getStringExtra("FAKE"));
        // LASTSTR is a pipe-separated row. split takes a regex, so the bar is escaped; a bare "|"
        // would split between every character.
        String[] row = broadcast.getStringExtra("LASTSTR").split("\\|");
        // Latitude and longitude come back with six decimals, and field 7 holds the fix time in
        // milliseconds.
        assertEquals("47.918500", row[0]);
        assertEquals("106.917700", row[1]);
        assertEquals(String.valueOf(t0), row[7]);

        service.onDestroy();
        // After onDestroy the looper is advanced 5 s, and a fix 20 s later must add no row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        feed(fix(47.93, 106.93, t0 + 20000));
        assertEquals(1, db.getRowLocationCount());
    }

    @Test
    public void fixesWithin10sOrAtTheSameSpotAreNotSaved() {
        startService("start");

        feed(fix(47.9185, 106.9177, t0));
        // 9899 ms after the saved fix is under 10 s, so this fix is dropped.
        feed(fix(47.9190, 106.9180, t0 + 9899));
        assertEquals(1, db.getRowLocationCount());
        // 20 s later but at exactly the last saved spot, so it is dropped too.
        feed(fix(47.9185, 106.9177, t0 + 20000));
        assertEquals(1, db.getRowLocationCount());
        // 19950 ms after the saved fix and at a different spot, so it becomes the second row.
        feed(fix(47.9190, 106.9180, t0 + 9950 + 10000));
        assertEquals(2, db.getRowLocationCount());
    }

    @Test
    public void aMockFixIsFlaggedAndStoredInThePrefs() {
        startService("start");
        Location mock = fix(47.95, 106.95, t0);
        // A fix marked as mock turns the FAKE extra from "0" into "1".
        mock.setMock(true);

        feed(mock);

        assertEquals("1", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("FAKE"));
        // The mock fix is also kept in prefs: latitude as a six-decimal string, time as a long.
        assertEquals("47.950000", prefs().getString("lat", ""));
        assertEquals(t0, prefs().getLong("time", 0));
    }

    @Test
    public void trackingSwitchedOnLaterIsPickedUpWithin5s() {
        startService("stop");
        feed(fix(47.9185, 106.9177, t0));
        // With status "stop" a fix is not stored.
        assertEquals(0, db.getRowLocationCount());

        db.addOrUpdateSetting(new Setting("status_tracking", "start"));
        // The setting changes while the service runs; 5 s of looper time lets the service notice
        // it before the next fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        feed(fix(47.9185, 106.9177, t0 + 20000));

        assertEquals(1, db.getRowLocationCount());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void isBetterLocationWeighsAgeAccuracyAndProvider() {
        // MyLocationListener is an inner class, so it needs a service instance. Status "stop"
        // keeps the service from storing anything.
        getLocationOnce.MyLocationListener listener = startService("stop").new MyLocationListener();
        Location best = fix(47.9, 106.9, t0);
        best.setAccuracy(20);
        Location newer = fix(47.9, 106.9, t0 + 1000);

        // With no current best, any fix wins.
        assertTrue(listener.isBetterLocation(best, null));
        // 121 s newer wins whatever its accuracy; 121 s older loses.
        assertTrue(listener.isBetterLocation(fix(47.9, 106.9, t0 + 121000), best));
        assertFalse(listener.isBetterLocation(fix(47.9, 106.9, t0 - 121000), best));
        newer.setAccuracy(150);
        // 1 s newer: accuracy 150 against 20 still wins, but 250 loses. The cut-off lies between
        // 130 and 230 m worse.
        assertTrue(listener.isBetterLocation(newer, best));
        newer.setAccuracy(250);
        assertFalse(listener.isBetterLocation(newer, best));
        newer.setProvider("network");
        newer.setAccuracy(150);
        // The same 150 m fix loses once its provider differs from the best fix's provider.
        assertFalse(listener.isBetterLocation(newer, best));
        Location older = fix(47.9, 106.9, t0 - 1000);
        older.setAccuracy(5);
        // An older fix still wins when it is more accurate, 5 against 20.
        assertTrue(listener.isBetterLocation(older, best));
    }

    @Test
    public void theNotificationServiceShowsTheTrackingNotificationInTheForeground() {
        // Extras named as MainActivity sends them for the tracking notification.
        Intent intent = new Intent(app, NotificationService.class).putExtra("inputTitle", "Tracking is on")
                .putExtra("inputExtra", "47.9/106.9 Speed: 12km/h").putExtra("inputTime", "Today: 3.4km");
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);

        // A foreground notification exists only if startForeground was called.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Tracking is on", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("47.9/106.9 Speed: 12km/h", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Today: 3.4km", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // The tap intent must target MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
