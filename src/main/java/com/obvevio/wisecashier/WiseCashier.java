/*
 * Signs form-style requests to a payment HTTP API, sends them over HTTPS and returns the response
 * bodies, most of them parsed from JSON into maps. The constructor loads a PEM private key and
 * picks a production or test base URL. Each endpoint method appends a path to that URL and calls
 * request or requestV2, which pick a GET or POST connection builder. Each builder sorts the params
 * by key, URL-encodes them, signs that string with a Unix-seconds timestamp appended, and sends
 * the merchant number, signature, version and timestamp as headers. verify checks a signature
 * against a public key with SHA256withRSA over the same "params,timestamp" shape.
 */
package com.obvevio.wisecashier;

import com.google.gson.Gson;
import com.obvevio.wisecashier.error.APIConnectionException;
import com.obvevio.wisecashier.util.WiseCashierSignature;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Signature;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;

public class WiseCashier {
	/**
	 * Used for URL encoding, POST body bytes, the Content-Type header and decoding the response,
	 * so all four agree.
	 */
	public static final String CHARSET = "UTF-8";

	public enum RequestMethod {
        GET, POST
    }
    
    public static int CONNECT_TIMEOUT = 30;
    public static int READ_TIMEOUT = 80;
    /**
     * Only an initial value; the constructor overwrites it in both branches.
     */
    private String ROOT_URL = "https://api.wisecashier.com";
    /**
     * Sent as the Version header by request(); requestV2 takes the version from its caller
     * instead.
     */
    private static String VERSION = "1.0";
    /**
     * After construction this always holds PEM text, never a file path, because the constructor
     * reads any path it is given.
     */
    private String privateKey = null;
    private String merchantNo = null;
    
    /**
     * A null privateKey throws NullPointerException at startsWith before anything is stored.
     */
    public WiseCashier(String merchantNo, String privateKey, boolean debug) throws IOException {
    	// The key is given either as PEM text or as a path to a PEM file
    	if (privateKey.startsWith("-----BEGIN")) {
        	this.privateKey = privateKey;
        } else {
        	FileInputStream inputStream = new FileInputStream(privateKey);
	        byte[] keyBytes = new byte[inputStream.available()];
	        inputStream.read(keyBytes);
	        inputStream.close();
        	// The file bytes are decoded as UTF-8 so the field has the same form as inline PEM
        	// text.
        	this.privateKey = new String(keyBytes, "UTF-8");
        }
    	this.merchantNo = merchantNo;
    	// debug selects the test host; otherwise the production host is set again explicitly.
    	if (debug) {
    		this.ROOT_URL = "https://testapi.wisecashier.com";
    	} else {
    		this.ROOT_URL = "https://api.wisecashier.com";
    	}
    }
    
    public static String currentTimeString() {
    	// Milliseconds are divided down to whole seconds and truncated, e.g. 12345678 ms gives
    	// "12345".
    	Integer requestTime = (int) (System.currentTimeMillis()/1000);
    	return requestTime.toString();
	}
    
    protected static String urlEncode(String str) throws UnsupportedEncodingException {
        if (str == null) {
            return null;
        }
        // URLEncoder uses form encoding, where a space becomes "+"; a literal "+" in the input is
        // already "%2B", so only spaces turn into "%20", e.g. "a b+c" gives "a%20b%2Bc".
        return URLEncoder.encode(str, CHARSET).replaceAll("\\+", "%20");
    }
    
    /**
     * Relies on the TreeMap's natural String order for keys, e.g. {b=2, a="x y"} gives
     * "a=x%20y&b=2", with the trailing "&" removed.
     */
    private static String map2String(TreeMap<String, Object> sortedParams) throws UnsupportedEncodingException {
    	String result = "";
    	Set<String> keys = sortedParams.keySet();
    	for (String key : keys) {
    		result += urlEncode(key) + "=" + urlEncode(sortedParams.get(key).toString()) + "&";
    	}
        // An empty map gives "". A null value throws NullPointerException in toString above, so
        // every value must be non-null.
        return result.isEmpty() ? result : result.substring(0, result.length()-1);
    }
    
    private static String mapToPostBody(Map<String, Object> params) throws UnsupportedEncodingException {
    	String result = "";
    	Set<String> keys = params.keySet();
    	for (String key : keys) {
    		// Keys and values are URL-encoded as in the signed string, but go in the map's own
    		// iteration order.
    		result += urlEncode(key) + "=" + urlEncode(params.get(key).toString()) + "&";
    	}
        return result.isEmpty() ? result : result.substring(0, result.length()-1);
    }
    
    /**
     * Builds the verify string from raw, unencoded keys and values in key order, e.g. {b=1, a="x
     * y"} gives "a=x y&b=1". A null value throws NullPointerException.
     */
    private static String map2String4verify(Map<String, Object> params) throws UnsupportedEncodingException {
    	TreeMap<String, Object> sortedParams = new TreeMap<String, Object>();
    	sortedParams.putAll(params);
    	Set<String> keys = sortedParams.keySet();
    	String result = "";
    	for (String key : keys) {
    		result += key + "=" + sortedParams.get(key).toString() + "&";
    	}
        return result.isEmpty() ? result : result.substring(0, result.length()-1);
    }

    /**
     * The raw map is copied into a TreeMap, so every key must be a String; another key type fails
     * with ClassCastException, and a null key throws NullPointerException.
     */
    private static String sortedStrParams(Map params) throws UnsupportedEncodingException {
        TreeMap<String, Object> sortedParams = new TreeMap<String, Object>();
        sortedParams.putAll(params);
        return map2String(sortedParams);
    }
    
    // Signs "<sorted params>,<request time>" with the merchant's private key
    private String generateSign(String strParams, String requestTime) throws IOException {
    	// E.g. params "a=1&b=2" and time "12345" are signed as "a=1&b=2,12345".
    	strParams += "," + requestTime;
    	return WiseCashierSignature.sign(strParams, this.privateKey, "UTF-8");
    }
    
    private static String getResponseBody(InputStream responseStream) throws IOException {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // stream as one token; an empty body makes next() throw NoSuchElementException.
        String rBody = new Scanner(responseStream, CHARSET).useDelimiter("\\A").next();
        responseStream.close();
        return rBody;
    }
    
    private HttpsURLConnection createGetConnectionV2(String url, Map<String, Object> params, String version) throws IOException, APIConnectionException {
        // One timestamp value goes into both the signature and the Timestamp header, so the two
        // always match.
        String requestTime = currentTimeString();
        String strParams = sortedStrParams(params);
        String signature = generateSign(strParams, requestTime);
        // The query string is the exact string that was signed, so the server can rebuild the
        // signed text from the URL plus the timestamp.
        String fullUrl = url + "?" + strParams;
        URL wisecashierUrl = new URL(fullUrl);
        HttpsURLConnection conn = (HttpsURLConnection) wisecashierUrl.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("MerchantNo", merchantNo);
        conn.setRequestProperty("Signature", signature);
        conn.setRequestProperty("Version", version);
        conn.setRequestProperty("Timestamp", requestTime);
        return conn;
    }

    private HttpsURLConnection createPostConnectionV2(String url, Map<String, Object> params, String version) throws IOException, APIConnectionException {
        String requestTime = currentTimeString();
        String strParams = sortedStrParams(params);
        String signature = generateSign(strParams, requestTime);
        URL wisecashierUrl = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) wisecashierUrl.openConnection();
        // Output must be enabled before getOutputStream is called, or that call throws.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", String.format("application/x-www-form-urlencoded;charset=%s", CHARSET));
        conn.setRequestProperty("MerchantNo", merchantNo);
        conn.setRequestProperty("Signature", signature);
        conn.setRequestProperty("Version", version);
        conn.setRequestProperty("Timestamp", requestTime);
        OutputStream output = null;
        try {
            output = conn.getOutputStream();
            // The body follows the map's own order while the signature uses sorted order, so the
            // receiver has to sort the pairs before it checks the signature.
            output.write(mapToPostBody(params).getBytes(CHARSET));
        } finally {
            if (output != null) output.close();
        }
        conn.disconnect();
        return conn;
    }
    
    /**
     * Same flow as request() except that the Version header comes from the version argument.
     */
    public String requestV2(RequestMethod method, String url, Map<String, Object> params, String version) throws APIConnectionException, IOException {
        HttpsURLConnection conn = null;
        switch (method) {
            case GET:
                conn = createGetConnectionV2(url, params, version);
                break;
            case POST:
                conn = createPostConnectionV2(url, params, version);
                break;
            default:
                // Not reachable with the two enum values; it covers any value added to
                // RequestMethod later.
                throw new APIConnectionException(String.format("Unrecognized HTTP method %s. ", method));
        }

        // Triggers sending the request and reading the status line; the status is not checked
        // here, and for an error status getInputStream throws IOException instead of returning a
        // body.
        conn.getResponseCode();
        
        String rMsg = getResponseBody(conn.getInputStream());

        return rMsg;
    }
    
    private HttpsURLConnection createGetConnection(String url, Map<String, Object> params) throws IOException, APIConnectionException {
        String requestTime = currentTimeString();
        String strParams = sortedStrParams(params);
        String signature = generateSign(strParams, requestTime);
        String fullUrl = url + "?" + strParams;
        URL wisecashierUrl = new URL(fullUrl);
        HttpsURLConnection conn = (HttpsURLConnection) wisecashierUrl.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("MerchantNo", merchantNo);
        conn.setRequestProperty("Signature", signature);
        conn.setRequestProperty("Version", VERSION);
        conn.setRequestProperty("Timestamp", requestTime);
        return conn;
    }

    private HttpsURLConnection createPostConnection(String url, Map<String, Object> params) throws IOException, APIConnectionException {
        String requestTime = currentTimeString();
        String strParams = sortedStrParams(params);
        String signature = generateSign(strParams, requestTime);
        URL wisecashierUrl = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) wisecashierUrl.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", String.format("application/x-www-form-urlencoded;charset=%s", CHARSET));
        conn.setRequestProperty("MerchantNo", merchantNo);
        conn.setRequestProperty("Signature", signature);
        conn.setRequestProperty("Version", VERSION);
        conn.setRequestProperty("Timestamp", requestTime);
        OutputStream output = null;
        try {
            output = conn.getOutputStream();
            output.write(mapToPostBody(params).getBytes(CHARSET));
        } finally {
            if (output != null) output.close();
        }
        conn.disconnect();
        return conn;
    }
    
    /**
     * Sends a signed GET or POST with Version "1.0" and returns the response body as text.
     */
    public String request(RequestMethod method, String url, Map<String, Object> params) throws APIConnectionException, IOException {
        HttpsURLConnection conn = null;
        switch (method) {
            case GET:
                conn = createGetConnection(url, params);
                break;
            case POST:
                conn = createPostConnection(url, params);
                break;
            default:
                throw new APIConnectionException(String.format("Unrecognized HTTP method %s. ", method));
        }

        conn.getResponseCode();
        
        String rMsg = getResponseBody(conn.getInputStream());

        return rMsg;
    }

    /**
     * Each endpoint method below builds the full URL from the chosen base URL and parses the JSON
     * reply with Gson into a map, where JSON numbers come back as Double.
     */
    public Map wxJsPay(Map params) throws Exception {
        String url = this.ROOT_URL + "/order/js_pay";
        Gson gson = new Gson();
        // The raw Map is passed where Map<String, Object> is expected, so wrong key types show up
        // only at run time when the params are sorted.
        Map map = gson.fromJson(request(RequestMethod.POST, url, params), Map.class);
        return map;
    }

    public Map wxScanPay(Map params) throws Exception {
        String url = this.ROOT_URL + "/order/scan_pay";
        Gson gson = new Gson();
        Map map = gson.fromJson(request(RequestMethod.POST, url, params), Map.class);
        return map;
    }

    public Map wxScanndepay(Map params) throws Exception {
        String url = this.ROOT_URL + "/order/scanned_pay";
        Gson gson = new Gson();
        Map map = gson.fromJson(request(RequestMethod.POST, url, params), Map.class);
        return map;
    }

    public Map wxRefund(Map params) throws Exception {
        String url = this.ROOT_URL + "/refund";
        Gson gson = new Gson();
        Map map = gson.fromJson(request(RequestMethod.POST, url, params), Map.class);
        return map;
    }

    public Map wxQueryOrder(Map params) throws Exception {
        String url = this.ROOT_URL + "/order";
        Gson gson = new Gson();
        // Query endpoints send their params in the signed query string of a GET rather than in a
        // body.
        Map map = gson.fromJson(request(RequestMethod.GET, url, params), Map.class);
        return map;
    }

    public Map wxQueryRate(Map params) throws Exception {
        String url = this.ROOT_URL + "/rate";
        Gson gson = new Gson();
        Map map = gson.fromJson(request(RequestMethod.GET, url, params), Map.class);
        return map;
    }

    public Map aliScannedPay(Map params) throws Exception {
        String url = this.ROOT_URL + "/alipay/scanned_pay";
        Gson gson = new Gson();
        Map map = gson.fromJson(request(RequestMethod.POST, url, params), Map.class);
        return map;
    }

    public Map aliWapPay(Map params) throws Exception {
        String url = this.ROOT_URL + "/alipay/wap_pay";
        Gson gson = new Gson();
        Map map = gson.fromJson(request(RequestMethod.POST, url, params), Map.class);
        return map;
    }

    public Map aliQueryOrder(Map params) throws Exception {
        String url = this.ROOT_URL + "/alipay/order";
        Gson gson = new Gson();
        Map map = gson.fromJson(request(RequestMethod.GET, url, params), Map.class);
        return map;
    }

    public Map aliRefund(Map params) throws Exception {
        String url = this.ROOT_URL + "/alipay/refund";
        Gson gson = new Gson();
        Map map = gson.fromJson(request(RequestMethod.POST, url, params), Map.class);
        return map;
    }
    
    /**
     * Bill downloads return the raw body text without JSON parsing; this one sends Version "1.0"
     * through request().
     */
    public String downloadBillV1(Map params) throws Exception {
        String url = this.ROOT_URL + "/download_bill";
        return request(RequestMethod.GET, url, params);
    }

    public String downloadBillV2(Map params) throws Exception {
        String url = this.ROOT_URL + "/download_bill";
        // Same endpoint as V1 but with Version "2.0" through requestV2.
        return requestV2(RequestMethod.GET, url, params, "2.0");
    }

    public String downloadBillV3(Map params) throws Exception {
        String url = this.ROOT_URL + "/download_bill";
        // Prints the base URL to standard output before the request is sent.
        System.out.println(this.ROOT_URL);
        return requestV2(RequestMethod.GET, url, params, "3.0");
    }

    /**
     * Returns true only if sign, decoded from Base64, is a valid SHA256withRSA signature over
     * "params,timestamp" for the given public key.
     */
    public Boolean verify(Map params, String sign, String timestamp, String publicKey) throws Exception {
        // Unlike request signing, the params here are not URL-encoded, so values with spaces or
        // symbols are signed as the raw text.
        String strParams = map2String4verify(params) + ',' + timestamp;
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(WiseCashierSignature.getPublicKey(publicKey));
        signature.update(strParams.getBytes("UTF-8"));
        // A mismatch returns false, while a malformed key or algorithm problem throws from the
        // calls above.
        return signature.verify(Base64.decodeBase64(sign));
    }
}
