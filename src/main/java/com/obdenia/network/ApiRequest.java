/*
 * Builds one POST request to an API endpoint, sends it and returns the parsed JSON reply. A caller
 * creates an instance with a method path, adds values through the setParameter overloads, then
 * calls execute, which merges device, time zone and version defaults into the same map, joins
 * server and method into the URI, encodes the map as URL-encoded or multipart form data and posts
 * it with 60-second timeouts. Static state shared by every instance holds the default server and
 * access key, keys, device id, package name and registered spies. After a 200 response, each
 * registered spy receives the request and the parsed JSON, which may be null.
 */
package com.obdenia.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.obdenia.luckybingo.R;
import com.obdenia.util.LLLog;
import com.obdenia.util.SimpleMD5;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences warnings for the deprecated Apache HTTP client classes, Build.VERSION.SDK and the
 * one-argument URLEncoder.encode used below.
 */
@SuppressWarnings( "deprecation" )
public class ApiRequest
{
    /**
     * Selects the body format in execute; WWW_FORM_URLENCODED is the default.
     */
    public enum ContentType
    {
        MULTIPART_FORM_DATA, WWW_FORM_URLENCODED
    }

    private final static String TAG = "ApiRequest";

    // API SOCKET TIMEOUT
    private static int API_SOCKET_TIMEOUT = 60000; // milliseconds
    // API CONNETION TIMEOUT
    private static int API_CONNECTION_TIMEOUT = 60000; // milliseconds
    /**
     * Stored statically by setKeys and read by signRequest, which adds api_key and an api_sig
     * computed over the sorted parameters.
     */
    private static String m_publicKey;
    private static String m_privateKey;
    private static String m_deviceId;
    private static String m_packageName;
    /**
     * Listeners notified at the end of each execute that gets a 200 status; being a HashSet,
     * adding the same spy twice registers it once.
     */
    private static HashSet<ApiRequestSpy> m_apiRequestSpies = new HashSet<ApiRequestSpy>();

    /**
     * Copied into each instance by the one-argument constructor, so changing them later does not
     * affect requests already built.
     */
    private static String m_defaultServer;
    private static String m_defaultAccessKey;

    /**
     * Parameter map sent as the body; setParameter overwrites an existing name, and execute adds
     * the defaults last, so a caller's value for a default key such as client_time is replaced.
     */
    private final HashMap<String, String> m_params = new HashMap<String, String>();
    private String m_method = null;
    private String m_server = null;

    /**
     * Routing path. If it's set the request is posted to server + restPath + method, otherwise to server + method.
     */
    private final String m_restPath = null;

    /**
     * Recreated on each execute; the client's connection manager is shut down once the response is
     * read or an exception escapes.
     */
    private HttpClient m_client = null;
    private HttpPost m_post = null;
    private boolean m_log = false;
    private final boolean m_signRequest = false;
    private ContentType m_contentType = ContentType.WWW_FORM_URLENCODED;
    private String m_accessKey;

    /**
     * Reads the static defaults at construction time, so setDefaultServer and setDefaultAccessKey
     * must run first or both fields stay null.
     */
    public ApiRequest(String method)
    {
        m_method = method;
        m_server = m_defaultServer;
        m_accessKey = m_defaultAccessKey;
    }

    /*
     * Api Spy
     *
     * This allows listeners to get notified of completion of Api requests
     */

    public static void addApiRequestSpy(ApiRequestSpy spy)
    {
        // Registration is static and applies to later requests from every instance.
        m_apiRequestSpies.add(spy);
    }

    public static void removeApiRequestSpy(ApiRequestSpy spy)
    {
        m_apiRequestSpies.remove(spy);
    }

    /**
     * Bypasses the static defaults; server must end with whatever separator the method path needs,
     * since execute joins them directly.
     */
    public ApiRequest(String method, String server, String accessKey)
    {
        m_method = method;
        m_server = server;
        m_accessKey = accessKey;
    }

    public String getMethod()
    {
        return m_method;
    }

    public void setServer(String server)
    {
        m_server = server;
    }

    public void setLog(boolean val)
    {
        m_log = val;
    }

    public boolean getLog()
    {
        return m_log;
    }

    public static void setPackageName(String packageName)
    {
        m_packageName = packageName;
    }

    public static void setKeys(String publicKey, String privateKey)
    {
        ApiRequest.m_publicKey = publicKey;
        ApiRequest.m_privateKey = privateKey;
    }

    public static String getPublicKey()
    {
        return m_publicKey;
    }

    public static void setDeviceId(String deviceId)
    {
        m_deviceId = deviceId;
    }

    public static String getDeviceId()
    {
        return m_deviceId;
    }

    /**
     * Called by execute, so calling it beforehand only rewrites the same keys. Needs a non-null
     * context for the app_name resource; package_name is added only when setPackageName stored a
     * non-null value.
     */
    public void addDefaultParameters(Context context)
    {
        setParameter("access_key", getAccessKey());
        setParameter("client_version", "5.7-67-8-14-0");
        setParameter("app_name", context.getString(R.string.app_name));

        String deviceModel = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String osVersion = Build.VERSION.SDK;

        // Placeholder text keeps these values non-null; a null value would be dropped when the
        // body is built.
        if(deviceModel == null)
            deviceModel = "unknownDeviceModel";
        if(manufacturer == null)
            manufacturer = "unknownManufacturer";
        if(osVersion == null)
            osVersion = "unknownOsVersion";

        setParameter("device_model", deviceModel);
        setParameter("manufacturer", manufacturer);
        setParameter("os_version", osVersion);

        Date clientNow = new Date();
        // Seconds since the epoch, with the remainder truncated; for example 5,999 ms becomes 5.
        String unixTime = String.valueOf(clientNow.getTime() / 1000L);

        TimeZone timeZone = TimeZone.getDefault();
        // Raw offset in minutes, plus 60 during daylight time; for example a raw offset of
        // -18,000,000 ms gives -300, then -240 in daylight time.
        int timeZoneOffsetMins = (int) (timeZone.getRawOffset() / 60000L);
        if(timeZone.inDaylightTime(clientNow))
            timeZoneOffsetMins += 60;
        // The short name follows the same daylight state, so it and client_tz describe the same
        // moment.
        String timeZoneString = timeZone.getDisplayName(timeZone.inDaylightTime(clientNow), TimeZone.SHORT);
        String timeZoneDst = String.valueOf(timeZone.inDaylightTime(clientNow));

        setParameter("client_time", unixTime);
        setParameter("client_tz", String.valueOf(timeZoneOffsetMins));
        setParameter("time_zone", timeZoneString);
        setParameter("time_zone_dst", timeZoneDst);

        if(m_packageName != null)
            setParameter("package_name", m_packageName);
    }

    /**
     * Every overload stores a string; int, long and boolean go through their toString forms, so
     * true becomes "true".
     */
    public void setParameter(String name, String value)
    {
        m_params.put(name, value);
    }

    public void setParameter(String name, int value)
    {
        m_params.put(name, Integer.toString(value));
    }

    public void setParameter(String name, long value)
    {
        m_params.put(name, Long.toString(value));
    }

    public void setParameter(String name, boolean value)
    {
        m_params.put(name, Boolean.toString(value));
    }

    public String getParameter(String name)
    {
        return m_params.get(name);
    }

    /**
     * Stored as the compact JSON text produced by toString.
     */
    public void setParameter(String key, JSONObject json) throws JSONException
    {
        setParameter(key, json.toString());
    }

    public void setParameter(String key, JSONArray json) throws JSONException
    {
        setParameter(key, json.toString());
    }

    /**
     * Adds api_key first, then hashes the private key followed by the sorted key/value string,
     * which therefore includes api_key, and stores the result as api_sig; any exception is logged
     * and reported as false.
     */
    private boolean signRequest()
    {
        boolean result = false;
        try
        {
            m_params.put("api_key", m_publicKey);
            String sortedParamString = sortedParameters(m_params);
            String sig = SimpleMD5.MD5(m_privateKey + sortedParamString);
            m_params.put("api_sig", sig);
            result = true;
        } catch(Exception e)
        {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

    public JSONObject execute(Context context) throws ClientProtocolException, IOException, ApiException
    {
        // Defaults go in first so they appear in the logged map and in the encoded body.
        addDefaultParameters(context);

        // Plain concatenation: server "S/" and method "user/refresh" give "S/user/refresh".
        String uri = m_server;
        if(m_restPath != null)
        {
            uri += m_restPath;
        }

        uri += m_method;

        if(m_log)
            LLLog.d(TAG, "Issuing request to " + uri + " with params " + m_params.toString());

        m_post = new HttpPost(uri);
        m_post.setHeader("Accept", "application/json");
        m_post.setHeader("Accept-Charset", "UTF-8");

        String params = "";
        if(m_contentType == ContentType.MULTIPART_FORM_DATA)
        {
            String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.
            m_post.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Each non-null parameter becomes its own text/plain part with CRLF line endings, and
            // the closing delimiter ends in "--"; the body is then turned back into a String so
            // both branches hand StringEntity the same kind of value.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            OutputStreamWriter osWriter = new OutputStreamWriter(byteStream, "UTF-8");
            for(Iterator<String> ittr = m_params.keySet().iterator(); ittr.hasNext();)
            {
                String k = ittr.next();
                String v = m_params.get(k);
                // Null values are logged with a stack trace and left out rather than sent as empty
                // parts.
                if(v == null)
                {
                    Exception ex = new Exception("Value of parameter " + k + " on method " + m_method + " is null");
                    Log.e(TAG, "Null parameter", ex);
                    continue;
                }
                osWriter.append("--" + boundary).append("\r\n");
                osWriter.append("Content-Disposition: form-data; name=\"" + k + "\"").append("\r\n");
                osWriter.append("Content-Type: text/plain; charset=UTF-8").append("\r\n");
                osWriter.append("\r\n");
                osWriter.append(v).append("\r\n");
            }

            osWriter.append("--" + boundary + "--").append("\r\n");
            osWriter.flush();
            params = byteStream.toString("UTF-8");

            if(m_log)
                LLLog.d(TAG, "params for post to " + m_method + " being sent via multipart/form-data");
        }
        else
        {
            // Joins k=v pairs with "&" in HashMap iteration order, encoding only the values; for
            // example {a="x y", b="1"} gives a=x+y&b=1 or b=1&a=x+y.
            for(Iterator<String> ittr = m_params.keySet().iterator(); ittr.hasNext();)
            {
                String k = ittr.next();
                String v = m_params.get(k);
                if(v == null)
                {
                    Log.e(TAG, "Value of parameter " + k + " on method " + m_method + " is null");
                    continue;
                }
                if(params.length() > 0)
                {
                    params += "&";
                }

                params += k + "=" + URLEncoder.encode(v);
            }
            if(m_log)
                LLLog.d(TAG, "param string for post to " + m_method + " is " + params);
            m_post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        }

        // Both branches send a UTF-8 string entity; the Content-Type header set above tells the
        // server how to split it.
        m_post.setEntity(new StringEntity(params, "UTF-8"));

        // Connection and socket read timeouts both come from the static 60,000 ms values.
        HttpParams httpParameters = new BasicHttpParams();

        int timeoutConnection = API_CONNECTION_TIMEOUT;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        int timeoutSocket = API_SOCKET_TIMEOUT;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        m_client = new DefaultHttpClient(httpParameters);
        String responseString;
        try
        {
        HttpResponse response = m_client.execute(m_post);

        if(response == null)
        {
            throw new ApiException(ApiException.Code.HTTP_REQUEST_FAILED, "HTTP Request timed out");
        }

        // Any status other than 200, including other 2xx codes, becomes an ApiException carrying
        // the reason phrase, and spies are not notified.
        if(response.getStatusLine().getStatusCode() != 200)
        {
            throw new ApiException(ApiException.Code.HTTP_REQUEST_FAILED, response.getStatusLine().getReasonPhrase());
        }

        InputStream is = response.getEntity().getContent();
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Copies the body into memory one byte at a time; toString then decodes it with the
        // platform default charset.
        int result = bis.read();
        while(result != -1)
        {
            byte b = (byte) result;
            buf.write(b);
            result = bis.read();
        }

        responseString = buf.toString();
        }
        finally
        {
            m_client.getConnectionManager().shutdown();
        }

        // Invalid JSON is logged and yields null instead of an exception, so callers and spies
        // must handle a null result.
        JSONObject jsonObject = null;
        if(responseString == null)
        {
            LLLog.e(TAG, m_method + " returned null string");
        }
        else
        {
            try
            {
                jsonObject = new JSONObject(responseString);
                if(m_log)
                    LLLog.d(TAG, m_method + " returned:\n" + jsonObject.toString(4));

            } catch(JSONException e)
            {
                LLLog.e(TAG, m_method + " returned invalid JSON:\n" + responseString);
            }
        }

        // Spies run on the calling thread after parsing and receive the same JSONObject that is
        // returned.
        Iterator<ApiRequestSpy> iter = m_apiRequestSpies.iterator();
        while(iter.hasNext())
        {
            iter.next().requstCompleted(this, jsonObject);
        }

        return jsonObject;
    }

    /**
     * This function takes all of the key value pairs out of the given hash map. The keys are sorted alphabetically
     * and for each key, in alphabetical order, the key followed by its value is appended to form a string.
     *
     * @ex: parameters: "abc" -> "123", "def" -> "456", "a12" -> "344"
     *      Return : a12344abc123def456
     * @param paramsIn Parameters to process
     * @return String which has concatenated the parameters as stated above
     */
    public static String sortedParameters(HashMap<String, String> paramsIn)
    {
        // TreeSet sorts keys in case-sensitive String order, so uppercase keys come before
        // lowercase ones; a null value is appended as the text "null".
        String sortedParamString = "";

        TreeSet<String> treeSet = new TreeSet<String>(paramsIn.keySet());

        Iterator<String> iter = treeSet.iterator();

        while(iter.hasNext())
        {
            String k = iter.next();
            sortedParamString += k;
            sortedParamString += paramsIn.get(k);
        }

        return sortedParamString;
    }

    public ContentType getContentType()
    {
        return m_contentType;
    }

    public void setContentType(ContentType contentType)
    {
        this.m_contentType = contentType;
    }

    /**
     * True only when an active network exists and reports itself available; the server itself is
     * not contacted.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        boolean value = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        if(info != null && info.isAvailable())
        {
            value = true;
        }

        return value;
    }

    public static void setDefaultServer(String defaultServer)
    {
        m_defaultServer = defaultServer;
    }

    public static void setDefaultAccessKey(String defaultAccessKey)
    {
        m_defaultAccessKey = defaultAccessKey;
    }

    public void setAccessKey(String accessKey)
    {
        m_accessKey = accessKey;
    }

    public String getAccessKey()
    {
        return m_accessKey;
    }
}
