/*
 * Shows shops, plan areas and today's travelled path on a Google map, with a search box to jump to
 * a shop. onCreate reads the show-distance setting, the stored position and the shop list, hands
 * the shops to the search adapter and asks the MapFragment for the map asynchronously. onMapReady
 * then restores the camera, draws plan polygons and shop markers through getPlaces, creates the
 * path overlays and calls updatePath. While resumed, a broadcast receiver redraws the path on each
 * location-changed broadcast, and onPause removes it. Every camera move is saved in
 * "tracker_preferences" and read back the next time the map is ready.
 */
package mn.btgt.tracker;

import android.Manifest.permission;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mn.btgt.tracker.database.LocationDB;
import mn.btgt.tracker.database.ManagerDB;
import mn.btgt.tracker.database.Shop;
import mn.btgt.tracker.database.ShopPlan;
import mn.btgt.tracker.library.StaticLib;

public class MapActivity extends Activity implements
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener,
		AdapterView.OnItemSelectedListener, OnMapReadyCallback {

	/**
	 * Null until onMapReady runs, so every drawing method and the search handler depend on that
	 * callback having happened.
	 */
	public GoogleMap map;
	/**
	 * Keyed by shop id rather than marker id; getPlaces fills it and the search box looks markers
	 * up in it.
	 */
	SparseArray<Marker> place_markers; // shop list
	/**
	 * Maps the Maps API marker id string to its Shop; getPlaces fills it alongside place_markers.
	 */
	private HashMap<String, Shop> shopMarkerMap;
	Context context;
	LocationDB db;
	TextView lbl_distance;
	/**
	 * Show distance in metres, from the "show_distance" setting; 0 when the setting is missing,
	 * empty or "0". getPlaces treats any value under 10 as no limit.
	 */
	Double MinDistance;
	/**
	 * Last stored fix from preferences; 0 when nothing is stored, which getPlaces reads as no
	 * position.
	 */
	double myLat;
	double myLng;
	Polyline line; // GPS
	private Polyline lineA;
	private Polyline lineB;
	ManagerDB mDb;
	/**
	 * Shop id to distance in metres from the stored fix, filled by getPlaces; 9999009 when no real
	 * distance could be computed.
	 */
	private HashMap<Integer, Double> DistanceMap;
	/**
	 * Plan id to the polygon drawn for it, rebuilt on each getPlaces call.
	 */
	private HashMap<Integer, Polygon> SQRlist;
	private AutoCompleteTextView searchBox;
	private MyFilterableAdapter search_adp;
	private ArrayList<Shop> shops;
	private SharedPreferences sharedPrefs;
	private BroadcastReceiver mReceiver;

	/**
	 * Outline around today's path; created only when StaticLib.app_mode is 1, and updatePath
	 * writes it only in that mode.
	 */
	Polygon sqr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		DistanceMap = new HashMap<Integer, Double>();
		mDb = new ManagerDB(this);
		searchBox = (AutoCompleteTextView) findViewById(R.id.MapSearchBox);
		// For example "500" gives a 500 m limit; Double.parseDouble throws NumberFormatException
		// on a value that is not a number.
		String md = mDb.getSetting("show_distance");
		if (md != null && !md.isEmpty() && !md.equals("0")) {

			MinDistance = Double.parseDouble(md);
		} else
			MinDistance = 0.0;

		// activity дээр дэлгэц асаар байна
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The application context outlives this activity and is what LocationDB and the search
		// adapter receive.
		this.context = getApplicationContext();
		db = new LocationDB(this.context);

		// initialize shop list
		shops = mDb.getAllShops("");
		Log.d("shops", "size : " + shops.size());

		// The adapter keeps this same list as its unfiltered source, so the search and getPlaces
		// work from one shop list.
		search_adp = new MyFilterableAdapter(this.context, shops);

		searchBox.setAdapter(search_adp);
		searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter returns items from its filtered list, so position refers to the
				// current search results, not to the full shop list.
				Shop s = (Shop) parent.getAdapter().getItem(position);
				searchBox.setText(s.get_name());

				View view2 = getWindow().getCurrentFocus();
				if (view2 != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
				}
				searchBox.clearFocus();
				// The map and place_markers exist only once the map is ready.
				if (map == null) return;

				double lat = s.get_lat();
				double lng = s.get_lng();
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(lat, lng)).zoom(16).bearing(0)
						.tilt(0).build();
				map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				// getPlaces filled place_markers, keyed by shop id, when the map became ready.
				place_markers.get(s.get_id()).showInfoWindow();

			}
		});
		lbl_distance = (TextView) findViewById(R.id.lbl_map_distance);
		/* Map settings */
		this.sharedPrefs = getSharedPreferences("tracker_preferences",
				Context.MODE_PRIVATE);
		// The defaults "0" leave myLat and myLng at 0, which getPlaces takes as no known position.
		myLat = Double.parseDouble(sharedPrefs.getString("lat", "0"));
		myLng = Double.parseDouble(sharedPrefs.getString("long", "0"));

		MapFragment mapFragment = null;
		// On older SDK levels the fragment is not looked up, mapFragment stays null and the check
		// below throws AssertionError.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mapFragment = (MapFragment) getFragmentManager().findFragmentById(
					R.id.map);

		}

		if (mapFragment == null) {
			throw new AssertionError();
		}
		// onMapReady is called later on the main thread; until then map, the overlays and
		// place_markers are unset.
		mapFragment.getMapAsync(this);

	}

	/**
	 * Starts a new MainActivity through an Intent rather than finishing this one.
	 */
	public void backMainActivity(View view) {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * unregisterReceiver throws if the receiver is not registered. The catch keeps onPause from
	 * failing in that case.
	 */
	private void exitBR() {
		try {
			unregisterReceiver(mReceiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The VALUE extra selects the event; a broadcast without it reads as 0 and falls to the
		// default branch.
		IntentFilter intentFilter = new IntentFilter("mn.btgt.tracker2.MAIN");
		this.mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				int value = intent.getIntExtra("VALUE", 0);

				switch (value) {
				case StaticLib.BROADCAST_LOCATION_CHANGED:
					// A broadcast can arrive before onMapReady, when the line overlays do not
					// exist yet.
					if (map != null)
						updatePath();
					break;

				default:
					break;
				}
			}
		};
		// A new receiver is registered on each resume and removed in onPause.
		registerReceiver(mReceiver, intentFilter);

		// Hides the soft keyboard if a view has focus when the screen comes back.
		View view = getWindow().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the registration in onResume so no receiver stays registered while paused.
		exitBR();
	}

	/**
	 * Adds a fixed point to today's path and builds, in pointsA, that point followed by ten
	 * offsets around it (i = 0 to 90 in steps of 10). line and lineA must already exist, so this
	 * can only run after onMapReady.
	 */
	private void updatePathCircle() {

		List<LatLng> points = db.getTodayPath();
		List<LatLng> pointsA = new ArrayList<LatLng>();
		double radius = 0.00014584591863476816;
		LatLng b = new LatLng(47.928814984358, 106.91455513271);
		points.add(b);
		pointsA.add(b);
		for (int i = 0; i <= 90; i += 10) {
			int angle = StaticLib.wrapAngle(i + 270) * -1;
			double alat = b.latitude + (Math.sin(angle * (Math.PI / 180)) * radius);
			double alon = b.longitude + (Math.cos(angle * (Math.PI / 180)) * radius);
			pointsA.add(new LatLng(alat, alon));

		}
		line.setPoints(points);
        lineA.setPoints(pointsA);
	}

	/**
	 * Writes today's distance into the label, then builds an outline polygon around the path. Each
	 * point is offset by radius degrees in the direction of its segment: the sine moves latitude
	 * and the cosine moves longitude. Walking forward covers one side, two points cap the last
	 * point, and walking back with each pair reversed covers the other side.
	 */
	private void updatePath() {

		double distance = db.getTodayDistance();
		double radius = 3.458459186347682E-4;
		lbl_distance.setText(getString(R.string.map_path_size)
				+ StaticLib.formatNumber(distance) + "км.");

		List<LatLng> points = db.getTodayPath();

		List<LatLng> pointsA = new ArrayList<LatLng>();

		// With two or fewer points the method stops here, so neither the red line nor the outline
		// is updated. The check also guarantees that the loop sets b before it is used below.
		if (points.size() <= 2) return;
		LatLng b = null;

		int angle = 0;
		for (int i = 1; i < points.size(); i++) {
			LatLng a = points.get(i - 1);
			b = points.get(i);

			// getAngle gives the heading of segment a to b in degrees; the wrapped, negated value
			// is the angle used for the sine and cosine offsets.
			angle = StaticLib.getAngle(a, b);
			angle = StaticLib.wrapAngle(angle) * -1;

			double alat = a.latitude
					+ (Math.sin(angle * (Math.PI / 180)) * radius);
			double alon = a.longitude
					+ (Math.cos(angle * (Math.PI / 180)) * radius);
			pointsA.add(new LatLng(alat, alon));

		}
		// The last point gets an offset at the final heading plus one at that heading plus 90
		// degrees; together they close the end of the band.
		double alat = b.latitude + (Math.sin(angle * (Math.PI / 180)) * radius);
		double alon = b.longitude + (Math.cos(angle * (Math.PI / 180)) * radius);
		pointsA.add(new LatLng(alat, alon));
		alat = b.latitude
				+ (Math.sin(StaticLib.wrapAngle(angle + 90) * (Math.PI / 180)) * radius);
		alon = b.longitude
				+ (Math.cos(StaticLib.wrapAngle(angle + 90) * (Math.PI / 180))
						* radius);
		pointsA.add(new LatLng(alat, alon));

		// Walks from the last point to the first with a and b swapped, so each heading is that of
		// the reversed segment.
		for (int i = points.size() - 1; i > 0; i--) {
			LatLng a = points.get(i);
			b = points.get(i - 1);

			angle = StaticLib.getAngle(a, b);
			Log.d("angle", i + " :A " + angle);
			angle = StaticLib.wrapAngle(angle) * -1;
			alat = a.latitude + (Math.sin(angle * (Math.PI / 180)) * radius);
			alon = a.longitude + (Math.cos(angle * (Math.PI / 180)) * radius);

			pointsA.add(new LatLng(alat, alon));

		}
		// Offsets the first point with the last reversed heading so the outline ends back at the
		// start of the path.
		alat = b.latitude + (Math.sin(angle * (Math.PI / 180)) * radius);
		alon = b.longitude + (Math.cos(angle * (Math.PI / 180)) * radius);
		pointsA.add(new LatLng(alat, alon));

		// The red path always gets the raw points; only mode 1 has the sqr polygon to receive the
		// outline.
		line.setPoints(points);

		if (StaticLib.app_mode == 1)
			sqr.setPoints(pointsA);
	}

	private void toast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map, menu);
		return true;
	}

	/**
	 * Path redraws are driven by the broadcast registered in onResume; this callback and the
	 * listener callbacks below do nothing.
	 */
	@Override
	public void onLocationChanged(
			Location location) {
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onConnectionFailed(
			ConnectionResult connectionResult) {

	}

	/**
	 * Opens SettingsActivity, passing the shop id and name as the "shop_id" and "shop_name"
	 * extras.
	 */
	private void openPlaceActivity(String shop_id, String shop_name) {
		Log.d("Setting activity", shop_id);
		Intent intent = new Intent(MapActivity.this, SettingsActivity.class);
		intent.putExtra("shop_id", shop_id);
		intent.putExtra("shop_name", shop_name);
		startActivity(intent);
	}

	/**
	 * Needs map to be set, so it runs from onMapReady. It draws one polygon per plan, then one
	 * marker per shop, green or red by distance.
	 */
	public void getPlaces() {

		// plan points are stored as 'lng,lat;lng,lat;...'
		List<ShopPlan> plan = mDb.getPlanList();
		place_markers = new SparseArray<Marker>();
		shopMarkerMap = new HashMap<String, Shop>();

		SQRlist = new HashMap<Integer, Polygon>();
		if (plan != null)
			if (plan.size() > 0) {
				for (ShopPlan p : plan) {
					Log.d("polygons", " point : " + p.get_points());
					List<LatLng> points = new ArrayList<LatLng>();
					// For example "10.5,20.25;11,21" gives LatLng(20.25,10.5) and LatLng(21,11). A
					// malformed or empty chunk throws inside the try and leaves its point at
					// (0,0).
					String pp[] = p.get_points().split(";");
					String a[];
					for (int i = 0; i < pp.length; i++) {
						a = pp[i].split(",");
						Double lat = 0.0, lng = 0.0;
						try {
							lat = Double.valueOf(a[1]);
							lng = Double.valueOf(a[0]);
						} catch (Exception e) {

						}
						points.add(new LatLng(lat, lng));
					}
					// 0x0F00FF00 is an ARGB fill: a nearly transparent green.
					Polygon pol = map.addPolygon(new PolygonOptions()
							.strokeColor(Color.BLUE).fillColor(0x0F00FF00)
							.addAll(points));
					SQRlist.put(p.get_id(), pol);
				}
			}
		if (shops != null)
			if (shops.size() > 0) {
				for (Shop p : shops) {
					int my_key = p.get_id();
					Log.d("address","" + p.get_address());
					double distance = 9999009.0;
					// A real distance is computed only when both positions have positive lat and
					// lng; myLat and myLng are 0 until a fix is stored. Otherwise 9999009 m keeps
					// the shop beyond any show distance.
					if (myLat > 0 && myLng > 0 && p.get_lat() > 0 && p.get_lng() > 0)
						distance = distance(myLat, myLng, p.get_lat(), p.get_lng(),
								"K") * 1000.0;
					// Every shop gets an entry, including those left at the 9999009 m default.
					DistanceMap.put(p.get_id(), distance);
					Marker temp_marker = null;

					// within the show distance, or the distance limit is off
					if (distance < MinDistance || MinDistance < 10) {
						temp_marker = newPlaceGreen(p.get_lat(), p.get_lng(),
								p.get_name(), p.get_address());
						// Both branches store the marker under the shop id, so the search box can
						// open either colour. A repeated shop id replaces the earlier map entry,
						// but the earlier marker stays on the map.
						place_markers.put(my_key, temp_marker);
						shopMarkerMap.put(temp_marker.getId(), p);
						Log.d("shops name ", "place Green :"
								+ p.get_name() + " key : " + temp_marker.getId() + "shop id :" + p.get_id());
					} else {
						temp_marker = newPlaceRed(p.get_lat(), p.get_lng(),
								p.get_name(), p.get_address());
						place_markers.put(my_key, temp_marker);
						shopMarkerMap.put(temp_marker.getId(), p);
						Log.d("shops name ", "place red :"
								+ p.get_name() + " key : " + temp_marker.getId() + "shop id :" + p.get_id());
					}

				}
			}

	}

	/**
	 * Serves shop rows to the search box: items holds the full list, and filteredItems starts as
	 * that same list. The filter swaps in a new list, while items itself is never changed.
	 */
	public class MyFilterableAdapter extends BaseAdapter implements Filterable {

		private Context context;
		private List<Shop> filteredItems;
		private List<Shop> items;
		private ItemFilter mFilter = new ItemFilter();

		public MyFilterableAdapter(Context context, List<Shop> shops) {
			this.context = context;
			this.items = shops;
			this.filteredItems = shops;
		}

		@Override
		public int getCount() {
			return this.filteredItems != null ? this.filteredItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return this.filteredItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions in the filtered list, not shop ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled: a new row is inflated only when there is no convertView, and its
			// child views are cached in a ViewHolder tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_item_shoplist,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.artist = (TextView) convertView
						.findViewById(R.id.artist);
				viewHolder.duration = (TextView) convertView
						.findViewById(R.id.duration);
				viewHolder.key_type = (TextView) convertView
						.findViewById(R.id.key_type);
				viewHolder.thumb_image = (ImageView) convertView
						.findViewById(R.id.list_image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Shop shop = this.filteredItems.get(position);

			if (shop != null || viewHolder != null) {
				// Setting all values in listview
				viewHolder.title.setText(shop.get_name());
				String atx = "#" + shop.get_id();
				// Code is appended only when longer than one character, phone and address only
				// when longer than three, so very short values are left out.
				if (shop.get_code().length() > 1)
					atx += " ,Код: " + shop.get_code();
				if (shop.get_phone().length() > 3)
					atx += " ,Утас: " + shop.get_phone();
				if (shop.get_address().length() > 3)
					atx += " ,Хаяг: "
							+ shop.get_address();
				viewHolder.artist.setText(atx);
				viewHolder.duration.setText(shop.get_type());
				if (shop.get_profile() != null && shop.get_profile().length() > 1)
					viewHolder.thumb_image.setVisibility(View.VISIBLE);
				else
					viewHolder.thumb_image.setVisibility(View.GONE);
				// The text is cleared as well as hidden, so a recycled row cannot keep the
				// key_type of the shop it showed before.
				if (shop.get_opt_key("key_type") != null) {
					if (!shop.get_opt_key("key_type").isEmpty()) {
						viewHolder.key_type.setText(shop.get_opt_key("key_type"));
						viewHolder.key_type.setVisibility(View.VISIBLE);
					}
					else {
						viewHolder.key_type.setText("");
						viewHolder.key_type.setVisibility(View.GONE);
					}
				} else {
					viewHolder.key_type.setText("");
					viewHolder.key_type.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		public class ViewHolder {
			TextView title;
			TextView artist;
			TextView duration;
			TextView key_type;
			ImageView thumb_image;
		}

		@Override
		public Filter getFilter() {
			return mFilter;
		}

		/**
		 * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
		 * thread, so only publishResults touches the adapter's state.
		 */
		private class ItemFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Name and address pass through the same unicodeStrLowerABC call as the query and
				// are matched anywhere. Phone and code are compared raw and must start with the
				// query; for example, "12" matches phone "1234".
				String filterString = StaticLib.unicodeStrLowerABC(constraint.toString());
				FilterResults results = new FilterResults();
				final int count = MyFilterableAdapter.this.items.size();
				final List<Shop> tempItems = new ArrayList<Shop>(count);

				for (int i = 0; i < count; i++) {
					if (StaticLib.unicodeStrLowerABC(MyFilterableAdapter.this.items.get(i)
							.get_name()).contains(filterString)
							|| StaticLib.unicodeStrLowerABC(MyFilterableAdapter.this.items.get(i)
									.get_address()).contains(
											filterString)
							|| MyFilterableAdapter.this.items.get(i)
									.get_phone().startsWith(
											filterString)
							|| MyFilterableAdapter.this.items.get(i)
									.get_code().startsWith(
											filterString))

						tempItems.add(MyFilterableAdapter.this.items.get(i));

				}

				results.values = tempItems;
				results.count = tempItems.size();

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The adapter gets a new list rather than a modified one, then redraws with the
				// results.
				MyFilterableAdapter.this.filteredItems = (ArrayList<Shop>) results.values;
				MyFilterableAdapter.this.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Clearing the text makes the search box filter again with an empty query.
	 */
	public void clearSearch(View v) {
		this.searchBox.setText("");
	}

	/**
	 * Uses the spherical law of cosines. acos gives the central angle, which is turned into
	 * degrees; ×60 gives nautical miles and ×1.1515 statute miles. "K" converts to km and "N" back
	 * to nautical miles. For example, two points one degree of latitude apart give
	 * 60×1.1515×1.609344 ≈ 111.2 km.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2,
			String unit) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		// For equal points, rounding can push the cosine just above 1, where Math.acos returns
		// NaN. Comparisons with NaN are false, so such a shop is green only when the limit is off.
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		if (unit == "K") {
			dist = dist * 1.609344;
		} else if (unit == "N") {
			dist = dist * 0.8684;
		}
		return (dist);
	}

	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	/**
	 * Draws a circle whose radius is the show distance in metres, around the given point.
	 */
	private void showMyLoc(Double lat, Double lng, String name) {
		map.addCircle(new CircleOptions().center(new LatLng(lat, lng))
				.radius(MinDistance).strokeColor(Color.RED)
				.fillColor(0x3300FF00).strokeWidth(5));
	}

	/**
	 * newPlaceGreen and newPlaceRed differ only in the icon; both centre the icon on the shop
	 * position.
	 */
	private Marker newPlaceGreen(Double lat, Double lng, String name,
			String address) {
		return map.addMarker(new MarkerOptions()
				.position(new LatLng(lat, lng)).title(name)
				.snippet("Хаяг:" + address).anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_locations)));
	}

	private Marker newPlaceRed(Double lat, Double lng, String name,
			String address) {
		return map.addMarker(new MarkerOptions()
				.position(new LatLng(lat, lng)).title(name)
				.snippet("Хаяг:" + address).anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_locations_red)));
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		String camera_lat = this.sharedPrefs.getString("LAST_LAT",
				"47.918643");
		String camera_lng = this.sharedPrefs.getString("LAST_LNG",
				"106.905212");
		Long gps_time = this.sharedPrefs.getLong("time", 0);
		Long currentTime = System.currentTimeMillis();

		String mlat = this.sharedPrefs.getString("lat", camera_lat);
		String mlong = this.sharedPrefs.getString("long", camera_lng);
		LatLng center;
		// The stored fix is used only if it is under 10 s old. For example, "time" 4000 ms ago
		// centres on "lat"/"long", while 20 s ago, or a "time" never stored (0), falls back to the
		// last saved camera.
		if (currentTime < (gps_time + (10 * 1000))) {
			center = new LatLng(Float.parseFloat(mlat),
					Float.parseFloat(mlong));
		} else {
			center = new LatLng(Float.parseFloat(camera_lat),
					Float.parseFloat(camera_lng));
		}

		float zoomS = this.sharedPrefs.getFloat("LAST_ZOOM", 15);
		float bearing = this.sharedPrefs.getFloat("LAST_BEARING", 0);
		float tiltS = this.sharedPrefs.getFloat("LAST_TILT", 0);

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(center).zoom(zoomS).bearing(bearing).tilt(tiltS)
				.build();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		// Saves target, zoom, tilt and bearing on every camera change with a synchronous commit;
		// the next onMapReady reads these back.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition pos) {

				SharedPreferences.Editor editor = getSharedPreferences(
						"tracker_preferences", MODE_PRIVATE).edit();
				editor.putString("LAST_LAT",
						Double.toString(map.getCameraPosition().target.latitude));
				editor.putString(
						"LAST_LNG",
						Double.toString(map.getCameraPosition().target.longitude));
				editor.putFloat("LAST_ZOOM",
						map.getCameraPosition().zoom);
				editor.putFloat("LAST_TILT",
						map.getCameraPosition().tilt);
				editor.putFloat("LAST_BEARING",
						map.getCameraPosition().bearing);
				Log.d("demo log",
						"MAP SETTING:" + map.getCameraPosition().bearing + " Tilt : " + map.getCameraPosition().tilt + " Zoom : " + map.getCameraPosition().zoom);
				editor.commit();

			}
		});
		// Runs after map is assigned, because getPlaces adds polygons and markers to it.
		getPlaces();

		// draw path
		PolylineOptions rectOptions = new PolylineOptions().width(10).color(
				Color.RED);

		// The overlays must exist before updatePath, which calls line.setPoints and, in mode 1,
		// sqr.setPoints.
		line = map.addPolyline(rectOptions);

		PolylineOptions rectOptionsA = new PolylineOptions().width(3).color(
				Color.GREEN);

		lineA = map.addPolyline(rectOptionsA);

		PolylineOptions rectOptionsB = new PolylineOptions().width(3).color(
				Color.YELLOW);

		lineB = map.addPolyline(rectOptionsB);
		if (StaticLib.app_mode == 1) {
			// Empty until updatePath has more than two points to outline.
			PolygonOptions rectOptions1 = new PolygonOptions()
					.fillColor(0x7F00FFFF).strokeWidth(1);

			// Get back the mutable Polygon
			sqr = map.addPolygon(rectOptions1);
		}

		updatePath();

		// Either fine or coarse location permission is enough; with neither granted the
		// my-location layer stays off.
		if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Enable my location button
		map.setMyLocationEnabled(true);

	}

}
