/*
 * Tests CustomRequest without any network call, by passing it built responses directly. It checks
 * how reply bodies turn into a JSONArray or a ParseError, and which identity, time and signature
 * values it puts in both the headers and the post parameters.
 */
package mn.btgt.tracker.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import mn.btgt.tracker.TrackerTestBase;

public class CustomRequestTest extends TrackerTestBase {
    /**
     * A POST carrying the IMEI, device id and password, with listeners that do nothing, since no
     * request is sent.
     */
    private final CustomRequest request = new CustomRequest(Request.Method.POST, StaticLib.URL_GET_PASS,
            "ABCDE0123456789", "1001", "secret", new HashMap<>(), response -> { }, error -> { });

    @Test
    public void aBareNumberReplyBecomesAFailureRowAndBadJsonAParseError() throws Exception {
        // A bare number becomes a one-element array holding success 0 and that number as error.
        JSONObject row = request.parseNetworkResponse(new NetworkResponse("-11".getBytes())).result.getJSONObject(0);
        assertEquals(0, row.getInt("success"));
        assertEquals(-11, row.getInt("error"));

        Response<JSONArray> ok = request.parseNetworkResponse(new NetworkResponse("[{\"success\":1}]".getBytes()));
        assertEquals(1, ok.result.getJSONObject(0).getInt("success"));
        // A body that is neither a number nor JSON yields a ParseError instead of a result.
        assertTrue(request.parseNetworkResponse(new NetworkResponse("oops".getBytes())).error instanceof ParseError);
    }

    @Test
    public void theHeadersCarryTheIdentityAndASignatureOfTheImeiAndTime() throws Exception {
        Map<String, String> headers = request.getHeaders();
        Map<String, String> params = request.getParams();

        assertEquals("ABCDE0123456789", headers.get("Imei"));
        assertEquals("1001", headers.get("devId"));
        assertEquals("secret", headers.get("Code"));
        // nuuts must equal getSecretCode of the IMEI and the request's own Time header, so both
        // are taken from the same time value.
        assertEquals(StaticLib.getSecretCode("ABCDE0123456789", headers.get("Time")), headers.get("nuuts"));
        assertEquals(headers.get("Time"), params.get("time"));
        assertEquals("ABCDE0123456789", params.get("imei"));
    }
}
