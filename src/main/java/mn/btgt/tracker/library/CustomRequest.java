/*
 * Sends a form-encoded request to the tracker server and hands the reply to a listener as a
 * JSONArray. The constructor fixes one timestamp. getHeaders puts it in the Time header and signs
 * it together with the IMEI through StaticLib.getSecretCode, and getParams adds it to the body.
 * Volley then calls parseNetworkResponse, which turns a bare numeric reply into a one-element
 * error array, and deliverResponse passes the resulting array to the listener.
 */
package mn.btgt.tracker.library;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomRequest extends Request<JSONArray> {
    private final String mMimeType;
    private byte[] mMultipartBody;

    private Response.Listener<JSONArray> listener;
    /**
     * time is taken once, in milliseconds since the epoch, so the headers, the body fields and the
     * signature of this request all carry the same value, even when Volley asks for them more than
     * once.
     */
    private String imei, time, devId, Password;

    /**
     * Map supplied by the caller; getParams writes into this same map, so its imei and time
     * entries stay in it afterwards.
     */
    private Map<String, String> params;

    /**
     * @param method        HTTP method
     * @param url           request URL
     * @param params        request params
     * @param responseListener listener
     * @param errorListener error
     */
    public CustomRequest(int method,
                                   String url,
                                   String imei,
                                   String devId,
                                   String Password,
                                   Map<String, String> params,
                                   Response.Listener<JSONArray> responseListener,
                                   Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = responseListener;
        this.params = params;
        this.time = String.valueOf(System.currentTimeMillis());
        this.mMimeType = "application/json; charset=utf-8";
        this.mMultipartBody = new byte[0];
        this.imei = imei;
        this.devId = devId;
        this.Password = Password;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> mHeaders = new HashMap<>();
        mHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        mHeaders.put("app", StaticLib.APP_NAME);
        mHeaders.put("appV", StaticLib.appV);
        mHeaders.put("Imei", imei);
        mHeaders.put("devId", devId);
        mHeaders.put("Code", Password);
        mHeaders.put("Time", time);
        mHeaders.put("nuuts", StaticLib.getSecretCode(imei,time));
        // credentials are left out of the log
        HashMap<String, String> logHeaders = new HashMap<>(mHeaders);
        logHeaders.remove("Code");
        logHeaders.remove("nuuts");
        Log.d("request Get getHeaders",logHeaders.toString());
        return mHeaders;
    }
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("imei", imei);
        params.put("time", time);
        Log.d("request Get getParams",params.toString());
        return params;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONArray a;

            // A reply made only of a number is treated as an error code: body "3" becomes
            // [{"success":0,"error":3}], so the listener receives an array for both error codes
            // and normal data.
            if (StaticLib.isNumeric(jsonString)) {
                a = new JSONArray();
                JSONObject b = new JSONObject();
                b.put("success", 0);
                b.put("error", Integer.parseInt(jsonString));
                a.put(b);
                Log.e("resonse is JSONobject", "response : "+a.toString());

            } else a = new JSONArray(jsonString);

            // The cache entry is built from the response headers, so Volley's cache follows the
            // server's cache directives for this reply.
            return Response.success(a, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Charset and JSON failures reach the error listener as a ParseError instead of
            // reaching the response listener.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        Log.d("deliverResponse",response.toString());
        listener.onResponse(response);
    }
}
