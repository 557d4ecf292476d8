/*
 * Shows and edits a tracker device's registration, upload settings and weekly working hours.
 * Values live in the "tracker_preferences" SharedPreferences and in a LocationDB. onResume reloads
 * the preferences through getSharedPrefs and redraws the labels, the row counts and the per-day
 * hours. The layout-bound handlers start network work: getPassword fetches the registration row
 * that updateSettings stores, and sendDataManually uploads stored locations. Both open a progress
 * dialog with startPD, which the Volley callbacks close with stopPD before calling onResume again
 * to refresh the screen.
 */
package mn.btgt.tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mn.btgt.tracker.database.LocationDB;
import mn.btgt.tracker.database.LocationRow;
import mn.btgt.tracker.database.Setting;
import mn.btgt.tracker.library.CustomRequest;
import mn.btgt.tracker.library.StaticLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity{
	LocationDB db;
	Context context;
	SharedPreferences sharedPrefs;
	String username,smscenter,password,company;
	int gprs_frequency,sms_frequency;
	String sendtype;
	TextView txt_send_type,txt_frequency,txt_smscenter,txt_smssent,txt_datasent, txt_registration_name,txt_imei;
	LinearLayout lay_smscenter,lay_frequency;
	Button btn_register,btn_send_data;
	ProgressDialog pd;
	/**
	 * These are the device credentials passed to every CustomRequest. getSharedPrefs loads them,
	 * and showSettings replaces them when the user saves new values.
	 */
	private String myIMEI,myDevId,myPass;
	 /**
	  * The locale is applied before setContentView so the inflated layout resolves its strings in
	  * the stored language, which defaults to "mn". initViews must run after setContentView,
	  * because findViewById returns null until the layout exists.
	  */
	 @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);       
	        sharedPrefs = getSharedPreferences("tracker_preferences", Context.MODE_PRIVATE);
	       
	        String lang = sharedPrefs.getString("lang_view", "mn");
	        changeLangView(lang, false);
	        setContentView(R.layout.activity_settings);
	        // Later toasts, colour lookups and system-service calls use this application context
	        // rather than the activity.
	        context = getApplicationContext();
	        db = new LocationDB(context);
	        initViews();
	}

	
	/**
	 * Layout click handler. It starts a new MainActivity on top of the stack without finishing
	 * this one.
	 */
	public void backMainActivity(View view){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}





	/**
	 * Caches the views that onResume and the upload code update. The fields stay null until this
	 * runs.
	 */
	private void initViews(){
        txt_registration_name = (TextView) findViewById(R.id.txt_registration_name);
        txt_imei = (TextView) findViewById(R.id.txt_imei);
        txt_send_type = (TextView) findViewById(R.id.txt_send_type);
        txt_smscenter = (TextView) findViewById(R.id.txt_smscenter);
        txt_frequency = (TextView) findViewById(R.id.txt_frequency);
        txt_datasent = (TextView) findViewById(R.id.txt_datasent);
        txt_smssent = (TextView) findViewById(R.id.txt_smssent);
        lay_smscenter = (LinearLayout) findViewById(R.id.lay_smscenter);
        lay_frequency = (LinearLayout) findViewById(R.id.lay_frequency);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_send_data = (Button) findViewById(R.id.btn_send_data);
         
         txt_imei.setOnClickListener(new View.OnClickListener() {
   		   @Override
   		   public void onClick(View v) {
   		   }
         });
	}
    /**
     * getSharedPrefs must run first: username, sendtype and the credentials are null until it
     * fills them, and the length and equals calls below would throw.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getSharedPrefs();
        txt_imei.setText(String.format(" %s",myIMEI));
        String registration;
        // An empty username, which is also the preference default, means the device has no
        // registration yet.
        if(username.length()==0) registration = getString(R.string.not_registerd_device);
        else registration = username;
        txt_registration_name.setText(String.format(" %s",registration));
        txt_send_type.setText(String.format(" %s",sendtype));
        
        // The SMS centre and frequency rows appear only for "sms" or "both". Any other value,
        // including the default "internet", hides them. For example, gprs 30 and sms 5 produce
        // "Gprs: 30сек, Sms: 5 мин.".
        if (sendtype.equals("sms") || sendtype.equals("both")) {
        	lay_smscenter.setVisibility(View.VISIBLE);
			lay_frequency.setVisibility(View.VISIBLE);
			txt_smscenter.setText(String.format(" %s",smscenter));
			txt_frequency.setText("Gprs: " + gprs_frequency+ "сек" + ", Sms: "+sms_frequency+ " мин.");
		} else {
			lay_smscenter.setVisibility(View.GONE);
			lay_frequency.setVisibility(View.GONE);
		}
        
		updateLblRowCount();
        // Each day's text joins four settings that updateSettings wrote: start hour, start minute,
        // end hour and end minute. For example, monsh "08", monsm "30", moneh "17" and monem "00"
        // give "08:30-17:00".
        TextView txt_monday = (TextView) findViewById(R.id.txt_monday);
        txt_monday.setText(String.format("%s:%s-%s:%s", db.getSettingByName("monsh"),db.getSettingByName("monsm"),db.getSettingByName("moneh"),db.getSettingByName("monem")));
        
        TextView txt_tuesday = (TextView) findViewById(R.id.txt_tuesday);
        txt_tuesday.setText(String.format("%s:%s-%s:%s", db.getSettingByName("tuesh"),db.getSettingByName("tuesm"),db.getSettingByName("tueeh"),db.getSettingByName("tueem")));
        
        TextView txt_wednesday = (TextView) findViewById(R.id.txt_wednesday);
        txt_wednesday.setText(String.format("%s:%s-%s:%s", db.getSettingByName("wedsh"),db.getSettingByName("wedsm"),db.getSettingByName("wedeh"),db.getSettingByName("wedem")));
        
        TextView txt_thursday = (TextView) findViewById(R.id.txt_thursday);
        txt_thursday.setText(String.format("%s:%s-%s:%s", db.getSettingByName("thush"),db.getSettingByName("thusm"),db.getSettingByName("thueh"),db.getSettingByName("thuem")));
        
        TextView txt_friday = (TextView) findViewById(R.id.txt_friday);
        txt_friday.setText(String.format("%s:%s-%s:%s", db.getSettingByName("frish"),db.getSettingByName("frism"),db.getSettingByName("frieh"),db.getSettingByName("friem")));
        
        TextView txt_saturday = (TextView) findViewById(R.id.txt_saturday);
        txt_saturday.setText(String.format("%s:%s-%s:%s", db.getSettingByName("satsh"),db.getSettingByName("satsm"),db.getSettingByName("sateh"),db.getSettingByName("satem")));
        
        TextView txt_sunday = (TextView) findViewById(R.id.txt_sunday);
        txt_sunday.setText(String.format("%s:%s-%s:%s", db.getSettingByName("sunsh"),db.getSettingByName("sunsm"),db.getSettingByName("suneh"),db.getSettingByName("sunem")));
    }
    
   

	@Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Reads three counts from LocationDB. The button text is the label string concatenated with
     * the unsent count. The button is enabled only when that count is above zero, so an upload
     * cannot be started with nothing to send.
     */
    private void updateLblRowCount() {
        long data_count = db.getRowLocationCount();    
        long data_count_sent = db.getRowLocationCountSent();
        long data_count_sms = db.getRowLocationCountSms();
        
        btn_send_data.setText(getString(R.string.notsent_data_count).concat(String.valueOf(data_count)));
        txt_datasent.setText(String.valueOf(data_count_sent));
        txt_smssent.setText(String.valueOf(data_count_sms));
        if(data_count>0) {
			btn_send_data.setEnabled(true);
		} else {
			btn_send_data.setEnabled(false);
		}
    }
	
	
	
    /**
     * The local sharedPrefs hides the field but reads the same file. Missing keys fall back to
     * empty strings, "internet", 0 frequencies and show_shops false. The users_data button is
     * visible only when show_shops is true.
     */
    private void getSharedPrefs() {
    	SharedPreferences sharedPrefs = getSharedPreferences("tracker_preferences", Context.MODE_PRIVATE);
    	Button btn_data = (Button) findViewById(R.id.users_data);
        username = sharedPrefs.getString("username", "");
        password = sharedPrefs.getString("password", "");
        sendtype = sharedPrefs.getString("sendtype", "internet");
        myIMEI = sharedPrefs.getString("device_imei", "");
        myDevId = sharedPrefs.getString("device_android_id", "");
        // myPass and password read the same "password" key, so they start equal.
        myPass = sharedPrefs.getString("password", "");
        smscenter = sharedPrefs.getString("smscenter", "");
        gprs_frequency = sharedPrefs.getInt("gprs_frequency", 0);
        sms_frequency = sharedPrefs.getInt("sms_frequency", 0);
        if(sharedPrefs.getBoolean("show_shops", false)) {
        	btn_data.setVisibility(View.VISIBLE);
        }else {
        	btn_data.setVisibility(View.GONE);
        }
        
    }
    
    
    
    /**
     * Posts to URL_GET_PASS, passing the device credentials to CustomRequest along with the body
     * parameters. A new Volley queue is made for each call, and both callbacks stop it once the
     * reply or error arrives.
     */
    private void getPassword_fromServer() {
    	String URL = StaticLib.URL_GET_PASS;
    	Log.d("get password requist", URL);
        RequestQueue queue = Volley.newRequestQueue(this);
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("username", "abcd");
        mRequestParams.put("password", "123456");
        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, URL, myIMEI,myDevId,myPass,mRequestParams,
                new Response.Listener<JSONArray>() {
				public void onPreExecute() {
				}

				@Override
				public void onResponse(JSONArray response) {
					// The dialog is closed and the queue stopped before any parsing, so every
					// return path below leaves the screen usable.
					stopPD();
					queue.stop();
									    
				    // success got password
					Log.d("response", "rows: " + response.length());
				    // only the first row is used
				    if (response.length() > 0) {
				    	
				    	// An empty reply array skips this block entirely, so the dialog closes
				    	// with no toast and no change to the settings.
				    	HashMap<String, String> map = new HashMap<String, String>();
				    	
						try {							
							JSONObject row = response.getJSONObject(0);
							// Error -11 and any positive error show registration_faild2, and -12
							// shows registration_faild_noapp. Zero and other negative values go on
							// to parsing.
							if(row.getInt("error")== -11) {
								toast(getString(R.string.registration_faild2));
								return;
							}
							if(row.getInt("error")== -12) {
								toast(getString(R.string.registration_faild_noapp));
								return;
							}
							
						    if (row.getInt("error")>0) {
						    	toast(getString(R.string.registration_faild2));
						    	return;
					        }
							// All keys are read before updateSettings runs. A missing key throws
							// JSONException, which shows registration_faild and leaves the stored
							// settings untouched.
							map.put("user", row.getString("display_name"));
							map.put("pass", row.getString("pass"));
							map.put("comp", row.getString("comp"));
							map.put("sendtype", row.getString("sendtype"));
							map.put("gprs_interval", row.getString("gprs_interval"));
							map.put("sms_interval", row.getString("sms_interval"));
							map.put("show_shops", row.getString("show_shops"));
							map.put("smscenter", row.getString("smscenter"));
							map.put("max_delay", row.getString("max_delay"));

							map.put("mon1", row.getString("mon1"));
							map.put("mon2", row.getString("mon2"));

							map.put("tue1", row.getString("tue1"));
							map.put("tue2", row.getString("tue2"));

							map.put("wed1", row.getString("wed1"));
							map.put("wed2", row.getString("wed2"));

							map.put("thu1", row.getString("thu1"));
							map.put("thu2", row.getString("thu2"));

							map.put("fri1", row.getString("fri1"));
							map.put("fri2", row.getString("fri2"));

							map.put("sat1", row.getString("sat1"));
							map.put("sat2", row.getString("sat2"));

							map.put("sun1", row.getString("sun1"));
							map.put("sun2", row.getString("sun2"));

							Log.v("SEND TYPE", String.valueOf(map.get("sendtype")));
							// onResume is called directly so the labels and hours reflect the
							// values just stored.
							updateSettings(map);
							onResume();
							toast(getString(R.string.registration_success));
						} catch (JSONException e) {
							e.printStackTrace();
							toast(getString(R.string.registration_faild));
						}
				     
				    }
				}
            }, 
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                	// Network or server errors show no_internet and close the dialog and queue as
                	// the success path does.
                	Log.d("volley Error", error.toString());
					toast(getString(R.string.no_internet));
					stopPD();
					queue.stop();
                }
            });

        queue.add(jsObjRequest);
    }
    
    /**
     * Opens a dialog with a masked input. Only when the input matches the fixed string compared
     * below does it clear every preference, call LocationDB.clearAllDB and restart this activity.
     * Any other input shows login_clearDB_error.
     */
    public void showClearDB(View v) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		final TextView txt_number = new TextView(this);

		txt_number.setText(getString(R.string.admin_password));

		final EditText inp_number = new EditText(this);

		inp_number.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));

		final LinearLayout layout = new LinearLayout(this);
		inp_number.setTransformationMethod(PasswordTransformationMethod.getInstance());
		txt_number.setTextColor(context.getResources().getColor(R.color.White));
		layout.setPadding(20, 10, 20, 20);
		layout.addView(txt_number);
		layout.addView(inp_number);

		alertDialogBuilder.setView(layout);

		alertDialogBuilder
				.setMessage(R.string.clear_db_msg)
				.setCancelable(true)
				.setPositiveButton(R.string.clear_db_btn,
						new DialogInterface.OnClickListener() {
							@SuppressLint("NewApi")
							public void onClick(DialogInterface dialog, int id) {
								if (inp_number.getText().toString().equals("ADMIN_PASSWORD")) {
									Toast.makeText(context,
											getString(R.string.myall_db_cleated), Toast.LENGTH_LONG)
											.show();
									SharedPreferences.Editor editor = getSharedPreferences("tracker_preferences", Context.MODE_PRIVATE).edit();
									editor.clear().commit();
									db.clearAllDB();
									// ActivityManager.clearApplicationUserData exists only from
									// KitKat (API 19), so older devices skip that call.
									if(Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
										((ActivityManager)context.getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
									}
									// finish followed by startActivity(getIntent()) relaunches the
									// same screen after the data is cleared.
									finish();
									startActivity(getIntent());
								}else{
									Toast.makeText(context,
											getString(R.string.login_clearDB_error),Toast.LENGTH_LONG)
											.show();
								}

								// Both branches reach this cancel, so the dialog closes whether or
								// not the input matched.
								dialog.cancel();
							}
						})
				.setNegativeButton(R.string.cancel_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}
				);

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Each day's "<day>1" is the start and "<day>2" the end, both as "H:M" text split on ':'. For
	 * example, mon1 = "08:30" becomes monsh = "08" and monsm = "30". A part that is missing, as in
	 * "" or "8", is stored as "".
	 */
	private void updateSettings(HashMap<String, String> map) {
    	// These three-letter prefixes build the keys read from the map ("mon1", "mon2") and the
    	// setting names written ("monsh", "monsm", "moneh", "monem") that onResume reads.
    	String[] days = new String[]{"mon","tue","wed","thu","fri","sat","sun"};
    	SharedPreferences.Editor editor = getSharedPreferences("tracker_preferences", Context.MODE_PRIVATE).edit();
    	editor.putString("company", map.get("comp"));
    	editor.putString("username", map.get("user"));
    	editor.putString("password", map.get("pass"));
    	editor.putString("sendtype", map.get("sendtype"));
    	// gprs_interval, sms_interval and max_delay must be integer strings. Anything else throws
    	// NumberFormatException, which the caller's JSONException handler does not catch.
    	editor.putInt("gprs_frequency", Integer.parseInt(map.get("gprs_interval")));
    	editor.putInt("sms_frequency", Integer.parseInt(map.get("sms_interval")));
    	editor.putString("smscenter", map.get("smscenter"));
    	editor.putInt("max_delay", Integer.parseInt(map.get("max_delay")));
    	// The device IMEI and Android id are written back from the fields, so a reply cannot
    	// change them.
    	editor.putString("device_imei",myIMEI);
    	editor.putString("device_android_id",myDevId);
    	// Only the exact string "1" enables show_shops; "true" or "0" both store false.
    	editor.putBoolean("show_shops", map.get("show_shops").equals("1")?true:false);
    	// "password" was already set from the server's pass above. This second put replaces it
    	// with myPass, so the stored password stays the locally configured one.
    	editor.putString("password", myPass);
    	editor.commit();    			    	
    	editor.apply();
    	
    	for(String day:days) {
    		// Appending ":" and splitting with limit -1 always yields at least two elements, so
    		// t[1] exists. For example, "08:30:" splits to ["08","30",""] and "8:" splits to
    		// ["8",""].
    		String t[] = (map.get(day+"1") + ":").split(":", -1);
    		Setting setting = new Setting(day+"sh", t[0]); 
    		db.addOrUpdateSetting(setting);
    		setting = new Setting(day+"sm", t[1]); 
    		db.addOrUpdateSetting(setting);
    		Log.v("tims", t[0] + " : "+t[1]);
    		t = (map.get(day+"2") + ":").split(":", -1);
    		setting = new Setting(day+"eh", t[0]); 
    		db.addOrUpdateSetting(setting);
    		setting = new Setting(day+"em", t[1]); 
    		db.addOrUpdateSetting(setting);
    		Log.v("timm", t[0] + " : "+t[1]);
    	}
	}
    


	
	/**
	 * Layout handler. It calls LocationDB.ClearToday and then confirms with a short toast.
	 */
	public void clearDB(View view) { 
        db.ClearToday();
		Toast.makeText(context, R.string.all_db_cleared, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Requires a connection, an IMEI of exactly 15 characters, and a non-empty device id and
	 * password. The null checks come first, so the short-circuit stops before any length call on
	 * null. A 14-character IMEI, for example, shows not_config_set instead of sending a request.
	 */
	public void getPassword(View view) {
		if(StaticLib.isConnectedToInternet(context)) {
			if(myIMEI==null || myDevId==null || myPass== null || myIMEI.length()!=15 || myDevId.length()<1 || myPass.length()<1) {
				Toast.makeText(this, R.string.not_config_set, Toast.LENGTH_LONG).show();
			}else {
			startPD(getString(R.string.getpassword));
			getPassword_fromServer();
			}
		}else{
			Toast.makeText(context, R.string.not_connected_to_internet, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Stores the given epoch-millisecond time under "last_upload". commit writes it synchronously.
	 */
	private void updateLastUload(Long d) {
		SharedPreferences.Editor editor = getSharedPreferences("tracker_preferences", Context.MODE_PRIVATE).edit();
    	editor.putLong("last_upload", d);    			    	
    	editor.commit(); 
	}
	
	/**
	 * Serialises up to UPLOAD_DATA_LIMIT stored rows into a JSON array of tme, lat, lng, spd, acc,
	 * ext and bat objects. It posts the array as jsonStr, with rowcount set to the number of rows
	 * fetched.
	 */
	private void uploadLocation() {
		String URL = StaticLib.URL_SEND_LOCATION;
    	Log.d("upload Location:", URL);
        HashMap<String, String> mRequestParams = new HashMap<String, String>();
       
        // At most UPLOAD_DATA_LIMIT rows go in one upload. The same limit is passed to update100
        // after a successful reply.
        List<LocationRow> locations_n = db.getAllLocations(StaticLib.UPLOAD_DATA_LIMIT);
        JSONArray list = new JSONArray();
        if(locations_n.size()>0) {
        	for (LocationRow loc : locations_n) {
        		JSONObject jrow = new JSONObject();
        		try {
        			jrow.put("tme", loc.get_time());
        			jrow.put("lat", loc.get_latitude());
        			jrow.put("lng", loc.get_longitude());
        			jrow.put("spd", loc.get_speed());
        			jrow.put("acc", loc.get_accuracy());
        			jrow.put("ext", loc.get_extra());
        			jrow.put("bat", loc.get_battery());
        			list.put(jrow);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
        	}
        	
        	mRequestParams.put("jsonStr", list.toString());
        	mRequestParams.put("rowcount", String.valueOf(locations_n.size()));
        	// last_upload is recorded when the request is built, before any reply, so it changes
        	// even if the upload then fails.
        	updateLastUload(System.currentTimeMillis());
        	RequestQueue queue = Volley.newRequestQueue(this);
        	CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, URL, myIMEI,myDevId,myPass,mRequestParams,
                new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
					    Log.d("upload result:", response.toString());					    
						stopPD();
						queue.stop();
						try {
							// Only a first reply object with success equal to 1 leads to update100
							// and a refresh. An empty reply throws JSONException at
							// getJSONObject(0), which is caught, and the rows are left as they
							// were.
							JSONObject a = response.getJSONObject(0);
							Log.d("dev log", "success : "+a.getInt("success"));
							if(a.getInt("success")==1) {
								db.update100("locations",StaticLib.UPLOAD_DATA_LIMIT);
								 // reset row counts
								onResume();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
            }, 
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {                    
                	// On failure the dialog and queue are closed, and onResume redraws the counts,
                	// which are unchanged.
                	Log.d("upload error", error.toString());
                	stopPD();
                	queue.stop();
                	onResume();                  
                }
            });

        	queue.add(jsObjRequest);
        } else stopPD();
    }
	
	/**
	 * Layout handler. It opens the upload dialog only when connected; otherwise it shows
	 * not_connected_to_internet.
	 */
	public void sendDataManually(View view) {
		if(StaticLib.isConnectedToInternet(context)){
			startPD(getString(R.string.uploading_data));
			uploadLocation();
		} else {
			toast(getString(R.string.not_connected_to_internet));
		}
	}
	
	private void toast(String message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	    
	}
	
	/**
	 * An empty text falls back to the loading string. The dialog cannot be cancelled, so it stays
	 * until stopPD runs from a callback or the empty-upload path.
	 */
	private void startPD(String Text) {
		if(Text.equals("")) Text = getString(R.string.loading);
		pd = new ProgressDialog(this);
		pd.setMessage(Text);
		pd.setIndeterminate(false);
		pd.setCancelable(false);
		pd.show();
	}

	/**
	 * The null check and the reset of pd make repeated calls harmless. Any exception from dismiss
	 * is only printed.
	 */
	private void stopPD() {
		if(pd!=null){
			try {
				pd.dismiss();
				pd = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Inflates the settings menu and returns true so the menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        
	    }
	    	return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Layout handler. It opens ShopsActivity on top of this one.
	 */
	public void shopActivityshow(View view){
		Intent intent = new Intent(this, ShopsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Builds a dialog with the IMEI, device id and masked password fields, prefilled from
	 * preferences. The device id defaults to "0". A stored IMEI shorter than 15 characters is
	 * replaced in the field by a random 15-character value from StaticLib.
	 */
	public void showSettings(View v) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		final TextView txt_Imei = new TextView(this);
		final TextView txt_DeviceId = new TextView(this);
		final TextView txt_pass = new TextView(this);
		
		txt_DeviceId.setText("Device Id: ");
		txt_pass.setText("Password: ");

		txt_Imei.setTextColor(context.getResources().getColor(R.color.White));
		txt_DeviceId.setTextColor(context.getResources().getColor(R.color.White));
		txt_pass.setTextColor(context.getResources().getColor(R.color.White));
		
		final EditText inp_devId = new EditText(this);
		final EditText inp_Imei = new EditText(this);
		final EditText inp_pass = new EditText(this);

		inp_devId.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
		inp_Imei.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
		inp_pass.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
		inp_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 10, 20, 20);
		layout.addView(txt_Imei);
		layout.addView(inp_Imei);
		layout.addView(txt_DeviceId);
		layout.addView(inp_devId);
		layout.addView(txt_pass);
		layout.addView(inp_pass);

		alertDialogBuilder.setView(layout);

		String imei = sharedPrefs.getString("device_imei", "");
		String id = sharedPrefs.getString("device_android_id", "0");
		String pass = sharedPrefs.getString("password", ""); 
		
		if (imei.length() < 15) {
			imei = StaticLib.getRandomStringIMEI(15);
		}
		
		txt_Imei.setText("SerialNo: ");
		inp_devId.setText(id);
		inp_pass.setText(pass);
		inp_Imei.setText(imei);

		alertDialogBuilder.setMessage(getString(R.string.setting_msg)).setCancelable(true)
						.setPositiveButton(getString(R.string.btn_save),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// The input is trimmed and upper-cased, and values are saved only
								// when it is exactly 15 characters. The fields are updated too, so
								// later requests use the new values without waiting for onResume.
								String imeiVal = inp_Imei.getText().toString().trim().toUpperCase();
								String devId = inp_devId.getText().toString().trim();
								String pass = inp_pass.getText().toString().trim();
								if (imeiVal.length()==15) {
									SharedPreferences.Editor editor = getSharedPreferences("tracker_preferences", Context.MODE_PRIVATE).edit();
									editor.putString("device_imei", imeiVal);
									editor.putString("device_android_id", devId);
									editor.putString("password", pass);
									myIMEI = imeiVal;
									myDevId = devId;
									myPass = pass;
									txt_imei.setText(imeiVal);
									editor.commit();
									Toast.makeText(context, R.string.app_setting_saved, Toast.LENGTH_LONG).show();
									// Writes a pipe-separated line through StaticLib.writeToFile.
									// It holds the device id, the IMEI, and StaticLib.MD5_Hash of
									// the IMEI joined with a fixed suffix.
									StaticLib.writeToFile(context,myDevId+"|"+imeiVal+"|"+StaticLib.MD5_Hash(imeiVal+"SALT_PLACEHOLDER")); 
								} else {
									Toast.makeText(context,
											R.string.app_setting_saved_not15,
											Toast.LENGTH_LONG).show();
								}
								dialog.cancel();
							}
						})
				.setNegativeButton(getString(R.string.cancel_btn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
    
	/**
	 * Sets the process default locale and updates the base context's resources with a
	 * configuration carrying only that locale. Resources loaded afterwards use the new language.
	 */
	private void changeLangView(String lang, boolean save) {
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
	
	
	
}
