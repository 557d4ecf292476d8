/*
 * Shows the shops stored in the local database as a filterable list, narrowed to the plan chosen
 * in a spinner, and can replace them with a list fetched from the server. Choosing a plan saves
 * its id to preferences and loads that plan's shops into myData. Filter text, after a half-second
 * pause, reruns populateListSpinner, which filters myData, sets each kept shop's distance and
 * state, sorts, and hands the result to LazyAdapter. The adapter records each drawn shop's row in
 * shop_index, which onResume uses to swap in a reloaded shop. A server fetch rewrites shops and
 * plans and rebuilds the spinner.
 */
package mn.btgt.tracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mn.btgt.tracker.database.ManagerDB;
import mn.btgt.tracker.database.Shop;
import mn.btgt.tracker.database.ShopPlan;
import mn.btgt.tracker.library.CustomRequest;
import mn.btgt.tracker.library.StaticLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsActivity extends Activity{
    /**
     * Unfiltered shops of the current plan; replaced on each plan selection and read by every
     * filter pass.
     */
    private List<Shop> myData;
    private ProgressDialog pDialog;
    ManagerDB db;
    private String myIMEI, myDevId, myPass;
	ListView item_list;
	LazyAdapter adapter;
    Context myContext;
	double myLat, myLng;
	Map <String, String> carlist;
	private EditText txt_shopFilter;
    private Integer last_open_shop_id;
    String add_label			= "";
	
	/**
	 * Distance threshold in metres taken from the show_distance setting; 0.0 when the setting is
	 * missing, empty or "0".
	 */
	Double MinDistance;
    int PlanID = 0;
    /**
     * Maps a shop id to the list row it was last drawn in; filled by LazyAdapter.getView and
     * cleared before each new filter pass.
     */
    HashMap<Integer,Integer> shop_index;
    String[] planList;
    int current_selected_plan_position = 0;
    private int scroll_index            =0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shops);

        shop_index = new HashMap<Integer,Integer>();

        myContext = getApplicationContext();

        item_list = (ListView) findViewById(R.id.points_exlist);

        // myData is still unset here; the adapter gets its real list through setData once a plan
        // selection triggers a filter pass.
        adapter = new LazyAdapter(this, myData);

        db = new ManagerDB(this);

        SharedPreferences sharedPrefs = this.getSharedPreferences("tracker_preferences", MODE_PRIVATE);
        // Position saved as strings in preferences; a missing value gives 0, and a non-numeric one
        // makes parseDouble throw.
        myLat   = Double.parseDouble(sharedPrefs.getString("lat", "0"));
        myLng   = Double.parseDouble(sharedPrefs.getString("long", "0"));
        myIMEI   = sharedPrefs.getString("device_imei", "");
        myDevId   = sharedPrefs.getString("device_android_id", "");
        myPass   = sharedPrefs.getString("password", "");
        PlanID   = sharedPrefs.getInt("last_plan_shop", 0);

        Spinner plan_spinner = (Spinner)findViewById(R.id.plan_spinner);

        String md       = db.getSetting("show_distance");
		add_label       = db.getSetting("add_contact_label");

        // A non-numeric show_distance value makes parseDouble throw here.
        if(md != null && !md.isEmpty() && !md.equals("0")){
        	MinDistance = Double.parseDouble(md); 
        }else{
        	MinDistance = 0.0;
        }
		        
        item_list.setClickable(true);
        item_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // This anonymous class is declared before the local ArrayAdapter below, so adapter
                // here is the LazyAdapter field.
                Shop ss = adapter.data.get(position);
                if (ss != null) {
                    // The first visible row is kept so onResume can scroll back to it.
                    scroll_index    = item_list.getFirstVisiblePosition();
                    if (ss.get_state()==1 || ss.get_updatedlist().size() > 0) {
                        ss.get_name();
                    }
                }
            }
        });

		txt_shopFilter      = (EditText) findViewById(R.id.txt_ShopFilter);
		txt_shopFilter.addTextChangedListener(filterTextWatcher);
        txt_shopFilter.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every hardware key event is passed on to the field by returning false.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_SPACE)  || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)|| (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    return false;
                }
                return false;
            }
        });

        planList = db.getPlanNames();
        // From here to the end of onCreate, adapter names this spinner adapter and hides the
        // LazyAdapter field.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, planList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        plan_spinner.setAdapter(adapter);

        // getPosition returns -1 for an unknown name, and position 0 stands for PlanID 0, so only
        // a found name past the first entry is reselected.
        if(PlanID > 0 ){
            String pcatname = db.getPlanNamebyID( PlanID );
            int INDEX_OF_CATEGORY = adapter.getPosition(pcatname);
            if(INDEX_OF_CATEGORY > 0)
                plan_spinner.setSelection(INDEX_OF_CATEGORY);
        }

        plan_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) {
                current_selected_plan_position  = position;

                // Position 0 means no plan: PlanID 0 is stored, and getPlanShopIDS receives 0.
                if(position > 0) {
                    PlanID = db.getPlanIdByName( planList[position] );
                }else
                    PlanID  = 0;



                SharedPreferences sharedPrefs = getSharedPreferences("tracker_preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Saved so the next onCreate can reselect the same plan.
                editor.putInt("last_plan_shop", PlanID);
                editor.commit();

                // Reloads myData for the new plan and runs an unfiltered pass.
                populateListSpinnerDatabase();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        ImageButton btn_clear     = (ImageButton)findViewById(R.id.btn_shopfilterClear);
        btn_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                txt_shopFilter.setText("");
            }
        });

        ImageButton btn_actFilter     = (ImageButton)findViewById(R.id.btn_filterActive);
        btn_actFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Toggles between the two activity filters; any other text switches to activity=1,
                // and the text watcher then reruns filtering.
                if( txt_shopFilter.getText().toString().equals("activity=1")){
                    txt_shopFilter.setText("activity=0");
                }else{
                    txt_shopFilter.setText("activity=1");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Returns to the row that was first visible when a shop was last tapped.
        item_list.smoothScrollToPosition( scroll_index );

		Log.d("last open","id: "+ last_open_shop_id);
        // When an id is set, the reloaded shop replaces its row, but only if that id was drawn
        // since the last filter pass.
        if( last_open_shop_id != null ){
            Shop up     = db.getShopById( last_open_shop_id );
			if(shop_index.containsKey( up.get_id() ) ) {
				int loc = shop_index.get(up.get_id());
				adapter.setItem(loc, up);
			}
        }
		super.onResume();
    }

	/**
	 * Rebuilds the plan spinner from the database after a server fetch and restores the current
	 * plan's entry by name, with the same index rule as onCreate.
	 */
	private void populateListSpinnerUpdate(){
		
		Spinner plan_spinner = (Spinner)findViewById(R.id.plan_spinner);
		
		planList = db.getPlanNames();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, planList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        plan_spinner.setAdapter(adapter);

        if( PlanID > 0 ){
            String pcatname = db.getPlanNamebyID( PlanID );
            int INDEX_OF_CATEGORY = adapter.getPosition(pcatname);
            if( INDEX_OF_CATEGORY > 0 )
                plan_spinner.setSelection(INDEX_OF_CATEGORY);
        }		
	}	

	private void populateListSpinnerDatabase(){
        shop_index.clear();
		// The plan's shop-id filter from getPlanShopIDS is passed on to getAllShops.
		String shopsFilter  = db.getPlanShopIDS( PlanID );
		
        myData = db.getAllShops(shopsFilter);		
        populateListSpinner("");		
	}	

    /**
     * Orders shops by name for type 1 and by descending distance for type 2; any other type
     * compares all shops as equal, so Collections.sort keeps their order.
     */
    public class MyComparatorB implements Comparator<Shop> {

        private int orderType=1;
        public MyComparatorB(int iType) {
            orderType = iType;
        }
        @Override
        public int compare(Shop o1, Shop o2) {
            int iLast = 0;
            if(orderType==1) {
                iLast= o1.get_name().compareTo(o2.get_name());
            }else if(orderType==2){
                // Arguments are swapped, so the farther shop sorts first: distances 50 and 200
                // give 200 then 50.
                iLast=(Double.compare(o2.get_distance(), o1.get_distance()));
            }
            return iLast;
        }
    }

	/**
	 * Filter rules: "activity=1" keeps shops with updates, "activity=0" keeps those without, an
	 * empty string keeps all, and other text keeps a shop whose lower-cased name contains it or
	 * whose phone or code starts with it, e.g. "99" keeps phone "99112233".
	 */
	private void populateListSpinner(String filter){
        Log.d("Filter log", "populateListSpinner : "+filter);
		ArrayList<Shop> lis 	= new ArrayList<Shop>();
        shop_index.clear();


        // Throws if no plan selection has filled myData yet.
        if(!myData.isEmpty() ){
            for(Shop item:myData){

                boolean addOk 	   = true;

                if(filter.equals("activity=1")){
                    addOk   = item.get_updatedlist().size()>0?true:false;
                }else if(filter.equals("activity=0")){
                    addOk   = item.get_updatedlist().size()==0?true:false;
                }else if( (filter.length()>0) &&
                        (!StaticLib.unicodeStrLowerABC( item.get_name() ).contains( StaticLib.unicodeStrLowerABC(filter)  ) )
                        && !(item.get_phone().startsWith(filter)) && !(item.get_code().startsWith(filter)) && addOk ){
                    addOk = false;
                }

                if(addOk){
                    // Kilometres from distance are turned into metres to match MinDistance.
                    double distance   = distance(myLat, myLng, item.get_lat(), item.get_lng(), "K") * 1000 ;
                    item.set_distance(distance);

                    // Below 10 m every listed shop is marked state 1. Otherwise only shops with
                    // positive coordinates farther than the threshold drop to 0, and the rest keep
                    // the state they had, since myData's objects persist between passes.
                    if ( MinDistance < 10){
                        item.set_state(1);
                    }else if(item.get_lat() > 0 && item.get_lng() > 0){
                        Log.d("disance", item.get_name()+" d:"+distance);
                        if(distance > MinDistance ){
                            item.set_state(0);
                        }
                    }
                    lis.add(item);
                }
            }
        }

        // A threshold of exactly 10 falls to name order here but still gets the distance check
        // above.
        if ( MinDistance > 10){
            Collections.sort(lis, new MyComparatorB(2));
        }else{
            Collections.sort(lis, new MyComparatorB(1));
        }

        adapter.setData(lis);
		// Reassigning the adapter redraws the list from its first row.
		item_list.setAdapter(adapter);

	}
    /**
     * Created with the activity, so TaskFilter runs on the UI thread.
     */
    final Handler handler = new Handler();

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d("Filter log", "beforeTextChanged : "+s);
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d("Filter log", "onTextChanged : "+s);
        }

        public void afterTextChanged(Editable s) {
            // debounce filtering until typing pauses
            handler.removeCallbacks(TaskFilter);
            // Each edit cancels the pending pass and restarts the 500 ms wait, so typing "abc"
            // quickly filters once with "abc".
            handler.postDelayed(TaskFilter, 500);
        }
    };

    Runnable TaskFilter = new Runnable() {
        @Override
        public void run() {
            // Reads the field when the pass runs, not the text from the edit that scheduled it.
            String str            = txt_shopFilter.getText().toString();
            populateListSpinner( str );
        }
    };

	public void getContactList() {
		if(StaticLib.isConnectedToInternet(myContext)){
			// Local shops are replaced only when the server answers.
			getShops_fromServer();	
		}else{
			Toast.makeText(this, getString(R.string.not_internet), Toast.LENGTH_LONG).show();
		}
	}  

	/**
	 * Spherical law of cosines: the central angle in degrees is times 60 nautical miles and 1.1515
	 * for statute miles, then 1.609344 for "K" or 0.8684 for "N". One degree of latitude on a
	 * meridian gives 69.09 miles, 111.19 km.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2, String unit) {

        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
                * Math.cos(deg2rad(theta));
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
    
    /*:::	This function converts decimal degrees to radians						:::*/
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }
    
    /*:::	This function converts radians to decimal degrees						:::*/
    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
      }	

	private void startPD(){
		String Text		= getString(R.string.get_shop_list_data);

	    // Non-cancelable, so it stays until stopPD runs from either response listener.
	    pDialog = new ProgressDialog(this);
	    pDialog.setMessage( Text );
	    pDialog.setIndeterminate(false);
	    pDialog.setCancelable(false);
	    pDialog.show();			
	}

	private void stopPD(){
		// Clearing the field makes a second call do nothing; a dismiss failure is swallowed.
		if (pDialog != null) {
			try{
		        pDialog.dismiss();
		        pDialog = null;
			}catch(Exception e){
				
			}			
		} 
	}	

	private void getShops_fromServer() {
        String url = StaticLib.URL_GET_SHOPS;		
				
		Log.d("get requist", url);
		// A new queue per fetch; both listeners stop it once the request finishes.
		RequestQueue queue 								= Volley.newRequestQueue(this);
		
		HashMap<String, String> mRequestParams = new HashMap<String, String>();
		startPD();
		// POST carrying the saved IMEI, Android id and password with an empty parameter map; the
		// reply is parsed as a JSON array.
		CustomRequest jsObjRequest 						= new CustomRequest(Request.Method.POST, url,myIMEI,myDevId,myPass,mRequestParams,
				new Response.Listener<JSONArray>(){
			@Override
			public void onResponse(JSONArray response) {
				stopPD();
				queue.stop();
				// A reply replaces the local shops; on an error they are kept.
				db.removeShopsExceptOthers();

                List<Shop> shopArray	= new ArrayList<Shop>();
                List<ShopPlan> planArray    = new ArrayList<ShopPlan>();

				Log.d("Data", response.toString());
				
	        	carlist 			= new HashMap<String, String>();	        		
				
				// Each row is a shop or a plan by data_type; other types are ignored, and a row
				// missing a key is logged and skipped without stopping the loop.
				for(int i=0; i<response.length(); i++){
					try {
						JSONObject row 		= response.getJSONObject(i);
						if(row.getString("data_type").equals("shop")){
                            int my_id           = row.getInt("id");
                            Shop new_item       = new Shop();

                            new_item.set_id(my_id);
                            new_item.set_name(row.getString("name"));
                            new_item.set_lat(row.getDouble("lat"));
                            new_item.set_lng(row.getDouble("lng"));
                            new_item.set_discount(row.getDouble("discount"));
                            new_item.set_price_id(row.getInt("priceID"));
                            new_item.setLongstr(row.getString("longstr"));
                            new_item.set_order_seq(row.getInt("order"));
                            // Every shop from the server is stored with status 1.
                            new_item.set_status(1);

                            shopArray.add(new_item);
                        }else if(row.getString("data_type").equals("plan")) {
                            ShopPlan p   = new ShopPlan();
                            p.set_id(row.getInt("id"));
                            p.set_name(row.getString("name"));
                            p.set_shops(row.getString("shops"));
                            p.set_points(row.getString("points"));
                            planArray.add(p);
                        }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
                // The stored shops were already removed above, so an empty reply leaves only what
                // removeShopsExceptOthers kept.
                if (response.length()>0){
                    db.addShopMulti(shopArray);
                    db.addPlanMulti(planArray);
					populateListSpinnerUpdate();
					// The count shown covers shop rows only, not plans.
					Toast.makeText(myContext, getString(R.string.get_shops_result_list)+shopArray.size(), Toast.LENGTH_SHORT).show();
				}else{
                    Toast.makeText(myContext, getString(R.string.get_shops_result_zero), Toast.LENGTH_SHORT).show();
					populateListSpinnerUpdate();
				}
				
			}	
		}, new Response.ErrorListener() {		
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("volley Error", error.toString());
				stopPD();
				queue.stop();
			}
		});

		queue.add(jsObjRequest);
		
	}

	/**
	 * Button entry points taking a View, the signature used by layout onClick handlers.
	 */
	public void refreshContacts(View view) {
		getContactList();		
	}

	public void goBack(View view) {
		finish();
	}   
	
	
	/**
	 * Draws shops into row_item_shoplist rows, reusing recycled views, and records each drawn
	 * shop's row in shop_index.
	 */
	public class LazyAdapter extends BaseAdapter {
	    private Activity activity;
	    private List<Shop> data;
	    private LayoutInflater inflater=null;

	    public LazyAdapter(Activity a, List<Shop> items ) {
	        activity = a;
	        data     = items;
	        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    public int getCount() {
	        return data.size();
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    /**
	     * Replaces the list by reference, not by copy, and redraws.
	     */
	    public void setData( List<Shop> items ){
	    	data = items;
	    	this.notifyDataSetChanged();
	    }

        /**
         * index comes from shop_index, so it must be a row of the current list.
         */
        public void setItem( int index,Shop s ){
            data.set(index,s);
            this.notifyDataSetChanged();
        }
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View vi=convertView;
	        if(convertView==null)
	            vi = inflater.inflate(R.layout.row_item_shoplist, null);

	        TextView title              = (TextView)vi.findViewById(R.id.title); // title
	        TextView artist             = (TextView)vi.findViewById(R.id.artist); // artist name
	        TextView duration           = (TextView)vi.findViewById(R.id.duration); // duration
	        TextView key_type          = (TextView)vi.findViewById(R.id.key_type);
			ImageView view				= (ImageView)vi.findViewById(R.id.list_image);
	        
	        Shop shop               = data.get(position);
	        // Setting all values in listview
	        title.setText(position+". "+shop.get_name());
	        // Builds the detail line from the id plus fragments kept above length thresholds: code
	        // over 1 character, second code over 1, register code over 2, phone over 3, address
	        // over 3. Id 42, code "A7" and phone "9911" give "#42 ,Код: A7 ,Утас: 9911".
	        String atx  			= "#"+shop.get_id();
            shop_index.put(shop.get_id(),position);

            // add code
                if( shop.get_code().length() > 1)
                    atx += " ,Код: "+shop.get_code();

                // add second code
                if( shop.get_inf_id()!= null && shop.get_inf_id().length() > 1)
                    atx += " ,Код2: "+shop.get_inf_id();

                // add register code
                if( shop.get_noatus_rd()!= null && shop.get_noatus_rd().length() > 2)
                    atx += " ,РД: "+shop.get_noatus_rd();

				if( shop.get_company()!= null && shop.get_company().length() < 3){
				}

				// add phone
				if( shop.get_phone()!= null && shop.get_phone().length() > 3)
					atx += " ,Утас: "+shop.get_phone();
				
				
				
				
				// Without a key_type value the label is cleared and set GONE, so a recycled row
				// does not show the previous shop's value or leave empty space.
				if( shop.get_opt_key("key_type")!= null && (!shop.get_opt_key("key_type").isEmpty())){
					key_type.setText( shop.get_opt_key("key_type") );

                    key_type.setVisibility(View.VISIBLE);
				}else{
                    key_type.setText("");

                    key_type.setVisibility(View.GONE);
                }

                // State 0 is set by the distance check in populateListSpinner for shops beyond
                // MinDistance.
                if(shop.get_state()==0){
                    title.setTextColor(Color.BLACK);
                }else{
                    // a recycled row gets back the row's own text colour
                    title.setTextColor(artist.getTextColors());
                }

	            if( shop.get_address().length() > 3){
		            atx += " ,Хаяг, "+shop.get_address();
	            }
				
	            artist.setText( atx );
	            duration.setText( shop.get_type()  );
	        return vi;
	    }
	}
}
