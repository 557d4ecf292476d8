/*
 * Robolectric tests for MapActivity. Each start seeds the shop tables through
 * ShopsActivityTest.seed and three fixes 10 s apart. The tests then read the activity's line, map
 * and place_markers fields to check the drawn path, shop markers, plan polygon and camera. A
 * second test checks that the search box narrows to one shop and that picking it moves the camera
 * and opens its marker.
 */
package mn.btgt.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

import mn.btgt.tracker.database.LocationDB;
import mn.btgt.tracker.database.ManagerDB;
import mn.btgt.tracker.database.Shop;

public class MapActivityTest extends TrackerTestBase {
    private final LocationDB locations = new LocationDB(app);
    /**
     * Fixed once per test, so the seeded fixes sit 30, 20 and 10 s before it.
     */
    private final long now = System.currentTimeMillis();

    private MapActivity start() {
        ShopsActivityTest.seed(new ManagerDB(app));
        addRow(locations, 47.910, 106.910, now - 30000);
        addRow(locations, 47.915, 106.910, now - 20000);
        addRow(locations, 47.920, 106.915, now - 10000);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Types into the search box; the only shop it then offers. */
    private static String firstResult(AutoCompleteTextView search, String text) {
        search.setText(text);
        idle();
        // Each query must leave exactly one match, so the returned name identifies which shop it
        // hit.
        assertEquals(1, search.getAdapter().getCount());
        return ((Shop) search.getAdapter().getItem(0)).get_name();
    }

    @Test
    public void theMapShowsTodaysPathShopsAndPlansAndKeepsItsCamera() {
        // The stored camera is read on start: lat/lng as strings, zoom as a float.
        prefs().edit().putString("LAST_LAT", "47.92").putString("LAST_LNG", "106.92").putFloat("LAST_ZOOM", 12).commit();
        MapActivity activity = start();

        // One path point per stored fix.
        assertEquals(3, activity.line.getPoints().size());
        // The legs 47.910→47.915 and 47.915/106.910→47.920/106.915 measure about 0.56 and 0.67 km,
        // about 1.22 in total.
        assertTrue(((TextView) activity.findViewById(R.id.lbl_map_distance)).getText().toString()
                .startsWith(activity.getString(R.string.map_path_size) + "1.2"));
        Set<String> titles = new HashSet<>();
        for (Marker marker : activity.map.markers) titles.add(marker.getTitle());
        assertEquals(Set.of("Central Market", "Sansar Store", "Zaisan Shop"), titles);
        assertEquals(3, activity.map.markers.size());
        // Outline points are stored lng,lat, so this latitude is the second number of the seeded
        // first pair.
        assertEquals(47.915, activity.map.polygons.get(0).getPoints().get(0).latitude, 1e-9);
        assertEquals(47.92, activity.map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(12, activity.map.getCameraPosition().zoom, 0);

        // Moving the camera writes the new target and zoom back to the prefs.
        activity.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(47.5, 106.5), 14, 0, 0)));
        assertEquals("47.5", prefs().getString("LAST_LAT", ""));
        assertEquals(14, prefs().getFloat("LAST_ZOOM", 0), 0);

        addRow(locations, 47.925, 106.920, now);
        // The fix broadcast makes the screen reload the path from the table, now four rows.
        app.sendBroadcast(new Intent("mn.btgt.tracker2.MAIN").putExtra("VALUE", 10001));
        idle();
        assertEquals(4, activity.line.getPoints().size());
    }

    @Test
    public void pickingASearchResultMovesTheCameraToTheShopAndOpensItsMarker() {
        MapActivity activity = start();
        AutoCompleteTextView search = activity.findViewById(R.id.MapSearchBox);

        // A word, a digit string and a Cyrillic prefix each narrow the list to a single shop.
        assertEquals("Central Market", firstResult(search, "peace"));
        assertEquals("Sansar Store", firstResult(search, "8800"));
        assertEquals("Zaisan Shop", firstResult(search, "заи"));
        // The listener is called with a list holding the search adapter, as the dropdown would
        // pass it.
        ListView results = new ListView(activity);
        results.setAdapter(search.getAdapter());
        search.getOnItemClickListener().onItemClick(results, null, 0, 0);

        assertEquals("Zaisan Shop", search.getText().toString());
        // The camera centres on the picked shop.
        assertEquals(47.8890, activity.map.getCameraPosition().target.latitude, 1e-6);
        assertTrue(activity.place_markers.get(3).isInfoWindowShown());

        // Clear empties the search box, and Back opens MainActivity.
        click(activity, activity.getString(R.string.btn_clear));
        assertEquals("", search.getText().toString());
        click(activity, activity.getString(R.string.btn_back));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
