/*
 * Runs a small HTTP server on the loopback interface that serves ad content. Each request path is
 * a URL-encoded target URL. The server decodes it, finds the matching AdController, and answers
 * from an in-memory cache, from the network, or from a local substitute file. HTML and JavaScript
 * bodies are rewritten so their links come back through this server. The run loop serves
 * connections on this thread with the HttpService built in the constructor, and one handler
 * registered for every path does the work. State shared across requests is the ad cache, the base
 * URL set after an HTML load succeeds, and the port that encodeUrl puts into every rewritten link.
 */
package com.pelmevex.android.service.proxy;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.AdController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * Extends Thread so that start() runs the accept loop in run; close() ends it from another thread.
 */
public class PelmeVexProxyServer extends Thread {

    /**
     * Only these two prefixes count as absolute in isRelative; fileExists strips the second one to
     * get a plain path.
     */
    private static final String SCHEME_HTTP = "http://";
    private static final String SCHEME_FILE = "file://";

    private static final String ORIGIN_SERVER = "PelmeVex proxy server/0.1";
    /**
     * Applied to each accepted connection, so a read from a client that has gone quiet gives up
     * after 5000 ms; accept itself has no timeout.
     */
    private static final int SOCKET_TIMEOUT = 5000;
    private static final int SOCKET_BUFFER_SIZE = 8192;
    private static final boolean TCP_NODELAY = true;
    private static final boolean STALE_CONNECTION_CHECK = false;

    /**
     * Query parameter that encodeUrl(url, adUrl) adds so later requests for page resources can
     * name the ad page they belong to.
     */
    private static final String AD_URL_PARAM = "adUrl";
    /**
     * The wildcard registers the single handler for every request path.
     */
    private static final String REQUEST_PATTERN = "*";

    /**
     * Positions in a substitution list: element 0 is the file or URL to fetch instead, element 1
     * is its MIME type.
     */
    private static final int MIME_TYPE_INDEX = 1;
    private static final int FILE_NAME_INDEX = 0;

    private String cachedAdMimeType;

    private final ServerSocket serverSocket;
    private final AtomicBoolean running;
    /**
     * Written by the handler after an HTML ad loads and read by prependBaseUrl to resolve relative
     * URLs; volatile because other threads may read it.
     */
    private volatile String baseUrl;
    private HttpService httpService;
    private HttpParams params;

    /**
     * Holds rewritten HTML and its MIME type, keyed by the decoded URL with its query removed.
     */
    private final AdCache adCache;

    private final PelmeVexService context;

    /**
     * The port and the encoded target URL fill the two placeholders; the whole target becomes one
     * path segment.
     */
    private static final String ENCODED_URL_PATTERN = "http://localhost:%d/%s";
    public static final String SHOW_AD_URL = "showAd";

    public PelmeVexProxyServer(final PelmeVexService context) throws IOException {
        this.context = context;
        // Port 0 lets the OS pick a free port, backlog 0 takes the default, and getByName(null)
        // gives the loopback address, so only local clients can connect.
        this.serverSocket = new ServerSocket(0, 0, InetAddress.getByName(null));
        // Must come before setupHttpService, which hands this.params to the HttpService; the
        // requestHandler field is already set because field initializers run before the
        // constructor body.
        this.setDefaultHttpParams();
        this.setupHttpService();
        this.adCache = new AdCache();
        // Starts false; run switches it on and close switches it off.
        running = new AtomicBoolean(false);
    }

    /**
     * The port here is the one the OS chose at construction, and every encoded URL embeds it.
     */
    public synchronized int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }

    /**
     * Closing the socket makes a blocked accept() throw; run catches that, and its loop ends once
     * the flag reads false.
     */
    public void close() {
        try {
            this.serverSocket.close();
            running.compareAndSet(true, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Marks the server running before the first accept so the while condition holds.
        running.compareAndSet(false, true);
        while (running.get()) {
            try {
                // Connections are served one after another on this thread, so a slow upstream
                // fetch in the handler delays the next client.
                final Socket socket = serverSocket.accept();
                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                conn.bind(socket, params);
                // A fresh context for each connection keeps attributes from leaking between
                // clients.
                final HttpContext context = new BasicHttpContext(null);
                try {
                    // Handles one request, then the finally block shuts the connection down, so
                    // each connection carries exactly one request even when the client asks for
                    // keep-alive.
                    httpService.handleRequest(conn, context);
                } catch (final ConnectionClosedException e) {
                    e.printStackTrace();
                } catch (final IOException e) {
                    e.printStackTrace();
                } catch (final HttpException ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        conn.shutdown();
                    } catch (IOException ignore) {
                    }
                }
            } catch (final InterruptedIOException ex) {
                // InterruptedIOException covers socket timeouts; the loop keeps accepting after
                // logging.
                ex.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These params are shared by every bound connection and by the HttpService.
     */
    private void setDefaultHttpParams() {
        final HttpParams params = new BasicHttpParams();
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, SOCKET_BUFFER_SIZE)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, STALE_CONNECTION_CHECK)
                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, TCP_NODELAY)
                .setParameter(CoreProtocolPNames.ORIGIN_SERVER, ORIGIN_SERVER);
        this.params = params;
    }

    /**
     * The interceptors add the Date, Server (ORIGIN_SERVER), Content-Length or Transfer-Encoding,
     * and Connection headers to each response.
     */
    private BasicHttpProcessor createHttpProtocolProcessor() {
		/* Set up the HTTP protocol processor
        */
        final BasicHttpProcessor httpproc = new BasicHttpProcessor();
        httpproc.addInterceptor(new ResponseDate());
        httpproc.addInterceptor(new ResponseServer());
        httpproc.addInterceptor(new ResponseContent());
        httpproc.addInterceptor(new ResponseConnControl());
        return httpproc;
    }

    private void setupHttpService() {
		/* Set up request handlers
		 */
        final HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
        // The handler answers every path; there is no routing by path.
        reqistry.register(REQUEST_PATTERN, requestHandler);
		/* Set up the HTTP service
		 */
        final HttpService httpService = new HttpService(createHttpProtocolProcessor(),
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory());
        httpService.setParams(this.params);
        httpService.setHandlerResolver(reqistry);
        this.httpService = httpService;
    }

    public String encodeUrl(String url) throws UnsupportedEncodingException {
        String enc = String.format(ENCODED_URL_PATTERN, getPort(), URLEncoder.encode(url, "UTF-8"));
        return enc;
    }

    /**
     * adUrl is encoded once for the parameter, and then the whole string is encoded again. The
     * handler's decodeUrl removes the outer layer, and extractAdUrl removes the inner one.
     */
    public String encodeUrl(String url, String adUrl) throws UnsupportedEncodingException {
        String encodedAdUrl = URLEncoder.encode(adUrl, "UTF-8");
        String enc = String.format(ENCODED_URL_PATTERN, getPort(),
                URLEncoder.encode(url + "?" + AD_URL_PARAM + "=" + encodedAdUrl, "UTF-8"),
                URLEncoder.encode(adUrl, "UTF-8"));
        return enc;
    }

    /**
     * Writes key=value& for each entry in HashMap iteration order, without encoding. Example:
     * {a=1} gives "a=1&", and an empty map gives "".
     */
    private static String hashMapToParams(final HashMap<String, String> targets) {
        StringBuffer params = new StringBuffer();
        Set<String> keySet = targets.keySet();
        for (String key : keySet) {
            params.append(key);
            params.append("=");
            params.append(targets.get(key));
            params.append("&");
        }
        return params.toString();
    }

    private static HashMap<String, String> paramsToHashMap(final String params) {
        HashMap<String, String> targets = new HashMap<String, String>();
        final String[] valuePairs = params.split("&");
        for (int i = 0; i < valuePairs.length; i++) {
            final String valuePair = valuePairs[i];
            final String[] keyValue = valuePair.split("=");
            if (keyValue.length == 2) {
                targets.put(keyValue[0], keyValue[1]);
            }
        }
        return targets;
    }

    private static HashMap<String, String> targetsFromUrl(String url) {
        final String[] params = url.split("\\?");
        if (params.length == 2) {
            return paramsToHashMap(params[1]);
        }
        return new HashMap<String, String>();
    }

    /**
     * Returns a path relative to the server root, such as "showAd?a=1&", with no host or port.
     */
    public String getAdShowUrl(final HashMap<String, String> targets) {
        String url = SHOW_AD_URL + "?" + hashMapToParams(targets);
        return url;
    }

    private boolean fileExists(final String fileUri) {
        String uri = fileUri;
        if (TextUtils.isEmpty(fileUri)) {
            return false;
        }
        if (fileUri.startsWith(SCHEME_FILE)) {
            uri = uri.substring(SCHEME_FILE.length());
        }
        Loggy.proxy("FileCheck: " + uri);
        File file = new File(uri);
        return file.exists();
    }
    /**
     * Removes exactly one layer of URL encoding.
     */
    private String decodeAdUrl(final String adUrl) throws UnsupportedEncodingException {
        String url = URLDecoder.decode(adUrl, "UTF-8");
        return url;
    }
    /**
     * Null gives null, and a '?' at index 0 leaves the string unchanged. Example: "a/b?x=1" gives
     * "a/b".
     */
    private String stripQuery(final String url) {
        String result = null;
        if (url != null) {
            result = url;
            int index = url.indexOf("?");
            if (index > 0) {
                result = url.substring(0, index);
            }
        }
        return result;
    }
    /**
     * Returns the text after the first '?', or null when there is none or the '?' is the first
     * character.
     */
    private String getQuery(final String url) {
        String result = null;
        if (url != null) {
            int index = url.indexOf("?");
            if (index > 0) {
                result = url.substring(index + 1);
            }
        }
        return result;
    }
    /**
     * Returns the decoded value when the query has exactly one '=', whatever the key. "adUrl=X"
     * gives X decoded, and "a=1&b=2" gives null. Because the adUrl value arrives still encoded
     * once, it holds no raw '=' to break this split.
     */
    private String extractAdUrl(final String url) throws MalformedURLException,
            UnsupportedEncodingException {
        String decodedAdUrl = null;
        String query = getQuery(url);
        if (query != null) {
            String[] valueParam = query.split("=");
            if (valueParam.length == 2) {
                decodedAdUrl = decodeAdUrl(valueParam[1]);
            }
        }
        return decodedAdUrl;
    }
    /*
     * Returns the substituted local file for the given proxy url, or null if
     * there is no substitution or the file does not exist.
     */
    public String getVideoUrl(HashMap<String, ArrayList<String>> substitutions, String url) {
        Loggy.proxy("getVideoUrl(" + url + ")");
        // The incoming url must start with this prefix for the current port, since its length is
        // cut off before decoding.
        String encodedUrl = "http://localhost:" + getPort() + "/";
        String strippedUrl = null;
        try {
            // Decoding and stripping the query recovers the original target URL, which is how
            // substitution keys are written.
            strippedUrl = stripQuery(URLDecoder.decode(url.substring(encodedUrl.length()), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        Loggy.proxy("videoUrl: " + strippedUrl);
        String videoFile = null;
        // A missing key or a missing file both give null, so callers fall back to the remote URL.
        if (substitutions.containsKey(strippedUrl)) {
            ArrayList<String> substitution = substitutions.get(strippedUrl);
            videoFile = substitution.get(FILE_NAME_INDEX);
            Loggy.proxy("videoFile: " + videoFile);
            if (!fileExists(videoFile)) {
                videoFile = null;
            }
        }
        return videoFile;
    }
    /**
     * The one handler for all paths. It decodes the target, chooses the controller, and then
     * serves cached, rewritten or streamed content.
     */
    private final HttpRequestHandler requestHandler = new HttpRequestHandler() {

        private static final String SLASH = "/";
        private static final String MBRIX_CLOSE = "mbrix://close";
        private static final String NO_CACHE = "no-cache";
        private static final String HEADER_CACHE_CONTROL = "Cache-Control";
        private static final String HEADER_CONTENT_TYPE = "Content-Type";
        private static final String MIME_TYPE_HTML = "text/html";

        // Each group 1 is the span that substituteHyperlinks replaces: a double-quoted http URL, a
        // double-quoted file URL, the single-quoted close link, or a single-quoted http URL.
        private static final String URL_MATCHER_PATTERN = "\"(http://[^\"]+)\"";
        private static final String FILE_MATCHER_PATTERN = "\"(file:///[^\"]+)\"";
        private static final String MBRIX_CLOSE_MATCHER_PATTERN = "'(mbrix://close)'";
        private static final String JS_URL_MATCHER_PATTERN = "'(http://[^\"']+)'";
        // Matches only when '>' follows the id's closing quote. Because .* is greedy, the capture
        // runs to the last quote before that '>'.
        private static final String AD_ID_MATCHER_PATTERN = "<html\\s*id=\"(.*)\"\\s*>";
        private static final int AD_ID_MATCHER_GROUP = 1;
        private static final int CONTENT_BUFFER_SIZE = 1024;
        private static final String MIME_TYPE_JS = "application/javascript";
        private static final String MIME_TYPE_XJS = "application/x-javascript";

        private String substituteHyperlinks(final String page, final String patternStr)
                throws UnsupportedEncodingException {
            StringBuffer result = new StringBuffer();
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(page);
            int startPreviousMatch = 0;
            while (matcher.find()) {
                int startMatch = matcher.start(1);
                int endMatch = matcher.end(1);
                Loggy.proxy("start: " + startMatch);
                Loggy.proxy("end: " + endMatch);
                // Adds the text between the end of the previous match and the start of this one.
                result.append(page.substring(startPreviousMatch, startMatch));
                final String substitute = encodeUrl(matcher.group(1));
                result.append(substitute);
                startPreviousMatch = endMatch;
            }
            // Adds the tail after the last match; with no matches the page comes back unchanged.
            result.append(page.substring(startPreviousMatch));
            return result.toString();
        }
        private boolean isRelative(final String url) {
            return !(url.startsWith(SCHEME_HTTP) || url.startsWith(SCHEME_FILE));
        }
        private String getBaseUrl(final String stringUrl) {
            String baseUrl = null;
            int index = stringUrl.lastIndexOf(SLASH);
            if (index > 0) {
                baseUrl = stringUrl.substring(0, index);
            }
            return baseUrl;
        }
        private String prependBaseUrl(final String relativeUrl) {
            String baseUrl = "";
            if (relativeUrl.startsWith(SLASH)) {
                baseUrl = PelmeVexProxyServer.this.baseUrl + relativeUrl;
            } else {
                baseUrl = PelmeVexProxyServer.this.baseUrl + SLASH + relativeUrl;
            }
            return baseUrl;
        }
        private String decodeUrl(final String encoded) throws UnsupportedEncodingException {
            String url = encoded;
            url = URLDecoder.decode(url, "UTF-8");
            // Remove leading '/'
            url = url.substring(1);
            return url;
        }
        // Reads to end of stream; reads that return 0 add nothing.
        private String readContent(final InputStreamReader reader) throws IOException {
            StringBuffer contentBuffer = new StringBuffer();
            char[] chars = new char[CONTENT_BUFFER_SIZE];
            int len;
            do {
                len = reader.read(chars);
                if (len > 0) {
                    contentBuffer.append(chars, 0, len);
                }
            } while (len != -1);
            return contentBuffer.toString();
        }

        private String getAdId(final String content) {
            Pattern pattern = Pattern.compile(AD_ID_MATCHER_PATTERN, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(content);
            String adId = null;
            if (matcher.find()) {
                adId = matcher.group(AD_ID_MATCHER_GROUP);
            }
            return adId;
        }

        // Returns the text from the last dot onward, including the dot. Example: "a/b.js" gives
        // ".js". A dot only at index 0, or no dot at all, gives null.
        private String getExtension(final String url) {
            String extension = null;
            int index = url.lastIndexOf(".");
            if (index > 0 && index < url.length()) {
                extension = url.substring(index);
            }
            return extension;
        }

        // Used only when neither the substitution nor the connection supplies a type. ".js" maps
        // to a type that the handler's JavaScript branch accepts.
        private String getMimeType(final String url) {
            String extension = getExtension(url);
            String mimeType = "content/unknown";
            if (!TextUtils.isEmpty(extension)) {
                if (extension.equals(".html") || extension.equals(".htm")) {
                    mimeType = "text/html";
                } else if (extension.equals(".js")) {
                    mimeType = "application/x-javascript";
                }
            }
            return mimeType;
        }

        // Sends 200 with no-cache and a UTF-8 body; the interceptors set the length header.
        private void returnString(final String result, final String mimeType, HttpResponse response)
                throws UnsupportedEncodingException {
            response.setStatusCode(HttpStatus.SC_OK);
            response.setHeader(HEADER_CACHE_CONTROL, NO_CACHE);
            response.setHeader(HEADER_CONTENT_TYPE, mimeType);
            HttpEntity entity = new StringEntity(result, "UTF-8");
            response.setEntity(entity);
        }

        // HTTP connections pass their upstream status and reason through; other schemes, such as
        // file, report 200. The body streams straight from the connection, with the length -1 when
        // it is unknown.
        private void returnStream(final URLConnection conn, final String mimeType,
                final HttpResponse response) throws IllegalStateException, IOException {
            if (conn instanceof HttpURLConnection) {
                final HttpURLConnection connection = (HttpURLConnection) conn;
                response.setStatusCode(connection.getResponseCode());
                response.setReasonPhrase(connection.getResponseMessage());
            } else {
                response.setStatusCode(HttpStatus.SC_OK);
            }
            response.setHeader(HEADER_CACHE_CONTROL, NO_CACHE);
            response.setHeader(HEADER_CONTENT_TYPE, mimeType);
            HttpEntity httpEntity = new InputStreamEntity(conn.getInputStream(),
                    conn.getContentLength());
            response.setEntity(httpEntity);
        }

        @Override
        public void handle(HttpRequest request, HttpResponse response, HttpContext context)
                throws HttpException, IOException {
            Loggy.proxy("new Request");
            String url;
            AdController adController;
            RequestLine requestLine = request.getRequestLine();
            url = requestLine.getUri().toString();
            Loggy.proxy(url);
            // The path is decoded back to the original target URL before any parsing.
            url = decodeUrl(url);
            Loggy.proxy(url);
            // The adUrl must be read before stripQuery, because it lives in the query.
            final String adUrl = extractAdUrl(url);
            if (adUrl != null) {
                Loggy.proxy(adUrl);
            }
            // Remove query string from url
            url = stripQuery(url);
            Loggy.proxy(url);
            // A close link, rewritten into the page by substituteHyperlinks, lands here. It tells
            // the service the ad closed and answers with an empty page.
            if (url.startsWith(MBRIX_CLOSE)) {
                Loggy.proxy("MBRIX_CLOSE");
                PelmeVexProxyServer.this.context.notify("ad-closed", new Bundle());
                returnString("", MIME_TYPE_HTML, response);
            } else {
                // When the page added an adUrl, that URL names the controller; otherwise the
                // requested URL is taken as the ad page itself.
                if (adUrl != null) {
                    adController = PelmeVexService.getByUrl(adUrl);
                } else {
                    adController = PelmeVexService.getByUrl(url);
                }
                if (adController == null) {
                    //TODO: How to handle?
                    Loggy.proxy("adController null");
                    return;
                }
                HashMap<String, ArrayList<String>> substitutions = adController.getSubstitutions();
                Loggy.proxy("substitutions: " + substitutions);
                // On a cache hit, each substitution key in the stored HTML becomes a local link
                // with this URL as its adUrl, so requests for those resources find the same
                // controller.
                if (adCache.isCached(url)) {
                    Loggy.proxy("ad cached: " + url);
                    ArrayList<String> contentsAndType = adCache.get(url);
                    String pageContent = contentsAndType.get(0);
                    String mimeType = contentsAndType.get(1);
                    final Set<String> keys = substitutions.keySet();
                    for (String key : keys) {
                        pageContent = pageContent.replace(key, encodeUrl(key, url));
                    }
                    Loggy.proxy("replacedContent: ");
                    Loggy.proxy(pageContent);
                    returnString(pageContent, mimeType, response);
                } else {
                    String urlToFetch;
                    String mimeType = null;
                    // A substituted URL is fetched from its replacement, and its stored MIME type
                    // takes priority.
                    if (substitutions.containsKey(url)) {
                        ArrayList<String> substitution = substitutions.get(url);
                        urlToFetch = substitution.get(FILE_NAME_INDEX);
                        mimeType = substitution.get(MIME_TYPE_INDEX);
                    } else {
                        urlToFetch = url;
                    }
                    // Relative targets are resolved against the base URL kept from the last
                    // successful HTML load.
                    if (isRelative(urlToFetch)) {
                        urlToFetch = prependBaseUrl(urlToFetch);
                    }
                    Loggy.proxy(urlToFetch);
                    URL urlObj = new URL(urlToFetch);
                    URLConnection conn;
                    // If opening the chosen URL throws, the unsubstituted URL is tried instead.
                    try {
                        conn = urlObj.openConnection(Proxy.NO_PROXY);
                    } catch (IOException e) {
                        e.printStackTrace();
                        URL urlObj2 = new URL(url);
                        conn = urlObj2.openConnection(Proxy.NO_PROXY);
                    }
                    InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                    // MIME type order: the substitution entry first, then the connection's
                    // Content-Type, then the URL extension when the type is missing or
                    // "content/unknown".
                    if (mimeType == null) {
                        mimeType = conn.getContentType();
                    }
                    if (mimeType == null || mimeType.equals("content/unknown")) {
                        mimeType = getMimeType(urlToFetch);
                    }
                    Loggy.proxy(mimeType);
                    // startsWith also accepts types with parameters, such as "text/html;
                    // charset=UTF-8".
                    if (mimeType.startsWith(MIME_TYPE_HTML)) {
                        /** Route mbrix://close links through the proxy **/
                        InputStreamReader reader = new InputStreamReader(inputStream);
                        String pageContent = readContent(reader);
                        reader.close();
                        // The id from the html tag is given to the controller as both the ad id
                        // and the local ad id.
                        String pageAdId = getAdId(pageContent);
                        adController.setAd(pageAdId);
                        adController.setLocalAdId(pageAdId);
                        // In HTML only the close links are rewritten; other links keep pointing at
                        // their original hosts.
                        pageContent = substituteHyperlinks(pageContent, MBRIX_CLOSE_MATCHER_PATTERN);
                        Loggy.proxy(pageContent);
                        // The response is set before loadDone is checked, so the page is still
                        // sent when loading is reported as failed.
                        returnString(pageContent, mimeType, response);
                        if (adController.loadDone()) {
                            // only cache if we've successfully loaded the ad
                            adCache.put(url, pageContent, mimeType);
                            baseUrl = getBaseUrl(urlToFetch);
                            // Without an SD card after a load, the controller is failed and
                            // removed, the engine stops, and error 10 is reported.
                            if (!Utils.isSdCardPresent()) {
                                adController.notifyFailed();
                                PelmeVexService.removeByUrl(adController.getLocalUrl());
                                PelmeVexProxyServer.this.context.engineStop();
                                PelmeVexProxyServer.this.context.notifyError(10,
                                        "SD card is not available");
                            }
                        } else {
                            Loggy.proxy("loadDone() failed");
                            PelmeVexProxyServer.this.context
                                    .notify("ad-did-fail", new Bundle());
                        }
                    } else if (mimeType.startsWith(MIME_TYPE_JS) || mimeType.startsWith(MIME_TYPE_XJS)) {
                        InputStreamReader reader = new InputStreamReader(inputStream);
                        String pageContent = readContent(reader);
                        reader.close();
                        // Runs three passes so that double-quoted file URLs, double-quoted http
                        // URLs and single-quoted http URLs in scripts are all routed through the
                        // server.
                        pageContent = substituteHyperlinks(pageContent, FILE_MATCHER_PATTERN);
                        pageContent = substituteHyperlinks(pageContent, URL_MATCHER_PATTERN);
                        pageContent = substituteHyperlinks(pageContent, JS_URL_MATCHER_PATTERN);
                        returnString(pageContent, mimeType, response);
                    } else {
                        // Any other content, such as images or video, is streamed through
                        // unchanged.
                        returnStream(conn, mimeType, response);
                    }
                }
            }
        }

    };
}
