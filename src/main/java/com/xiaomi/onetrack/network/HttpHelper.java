/*
 * Sends HTTP requests through HttpURLConnection and returns response bodies as strings. postBytes
 * uploads a raw byte body with token, timestamp, device and app headers. get and post both go
 * through request, which builds a query with buildQuery and, when asked, adds a signature computed
 * by sign. checkUrl probes a URL by following a bounded number of redirects by hand and then
 * classifies the final status. All methods are static and share only constants; caught errors are
 * logged and usually become a null or false result.
 */
package com.xiaomi.onetrack.network;

import android.text.TextUtils;

import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.crypto.DigestUtil;
import com.xiaomi.onetrack.crypto.KeyManager;
import com.xiaomi.onetrack.util.IoUtil;
import com.xiaomi.onetrack.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import mimo_1011.s.s.s;

public class HttpHelper {

    private static String TAG = s.d(new byte[]{}, "");
    /**
     * Caps how many redirects checkUrl follows: with 3, a URL that keeps redirecting is requested
     * four times before checkUrl stops and returns true.
     */
    private static final int MAX_REDIRECTS = 3;
    private static final String METHOD_GET = s.d(new byte[]{}, "");
    private static final String METHOD_POST = s.d(new byte[]{}, "");
    private static final String PARAM_SEPARATOR = s.d(new byte[]{}, "");
    private static final String KEY_VALUE_SEPARATOR = s.d(new byte[]{}, "");
    private static final String CHARSET = s.d(new byte[]{}, "");
    private static final String SIGN_SUFFIX = s.d(new byte[]{}, "");

    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects: 10 s to connect and 15 s
     * between reads.
     */
    public static final int CONNECT_TIMEOUT = 10 * 1000;
    public static final int READ_TIMEOUT = 15 * 1000;

    public static final String HEADER_TOKEN = s.d(new byte[]{}, "");
    public static final String HEADER_TIMESTAMP = s.d(new byte[]{}, "");
    public static final String HEADER_DEVICE = s.d(new byte[]{}, "");
    public static final String HEADER_APP_INFO = s.d(new byte[]{}, "");
    public static final String HEADER_ENCODING = s.d(new byte[]{}, "");

    /**
     * Never instantiated, since every member is static.
     */
    private HttpHelper() {
    }

    /**
     * Returns the response body decoded with CHARSET, or null when connecting, uploading or
     * reading throws an IOException. HttpURLConnection's getInputStream throws for 4xx and 5xx
     * statuses, so those also give null. bytes must be non-null, because its length is read for
     * the log before the try block.
     */
    public static String postBytes(String url, byte[] bytes) throws IOException {
        Logger.debug(TAG, s.d(new byte[]{}, "") + url + s.d(new byte[]{}, "") + bytes.length);
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod(METHOD_POST);

            conn.setRequestProperty(s.d(new byte[]{}, ""), s.d(new byte[]{}, ""));
            // The token header carries the second entry of KeyManager's key array.
            String token = KeyManager.getInstance().getKeys()[1];
            conn.setRequestProperty(HEADER_TOKEN, token);
            // Client clock in epoch milliseconds at send time.
            conn.setRequestProperty(HEADER_TIMESTAMP, Long.toString(System.currentTimeMillis()));
            conn.setRequestProperty(HEADER_DEVICE, DeviceInfo.create(AppContext.getContext()).toString());
            conn.setRequestProperty(HEADER_APP_INFO, AppContext.getAppInfo());

            conn.setRequestProperty(HEADER_ENCODING, s.d(new byte[]{}, ""));
            Logger.debug(TAG, s.d(new byte[]{}, "") + token);
            out = conn.getOutputStream();
            out.write(bytes, 0, bytes.length);
            out.flush();

            // Reading the status sends the request, and the code is kept for the success log.
            final int responseCode = conn.getResponseCode();
            in = conn.getInputStream();
            final byte[] response = IoUtil.toByteArray(in);
            Logger.debug(TAG, String.format(s.d(new byte[]{}, ""), url, responseCode));
            return new String(response, CHARSET);

        } catch (final IOException e) {
            Logger.error(TAG, String.format(s.d(new byte[]{}, ""), url, e.getMessage()));
        } finally {
            // Runs on success and failure alike, closing the streams before the connection.
            IoUtil.closeQuietly(in);
            IoUtil.closeQuietly(out);
            IoUtil.closeQuietly(conn);
        }
        return null;
    }

    /**
     * useToken defaults to true, so a non-null params map gets a signature pair appended.
     */
    public static String post(String url, Map<String, String> params) throws IOException {
        return post(url, params, true);
    }

    public static String post(String url, Map<String, String> params, boolean useToken) throws IOException {
        return request(METHOD_POST, url, params, useToken);
    }

    /**
     * Empty url returns true with no request. Otherwise 200 or 404 returns true at once, 503
     * returns false, and 302 loops and requests the redirect target.
     */
    public static boolean checkUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            Logger.debug(TAG, s.d(new byte[]{}, ""));
            return true;
        }

        HttpURLConnection conn = null;
        int redirects = 0;
        int responseCode = 0;
        try {
            // responseCode starts at 0, so the first pass skips the redirect branch while conn is
            // still null.
            while (redirects < MAX_REDIRECTS) {
                // 请求重定向
                if (responseCode / 100 == 3) {
                    redirects++;
                    // The next URL is read from a header of the previous response, and that
                    // connection is closed before the new one opens.
                    url = conn.getHeaderField(s.d(new byte[]{}, ""));
                    IoUtil.closeQuietly(conn);
                    Logger.debug(TAG, s.d(new byte[]{}, "") + url);
                }

                conn = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed by hand so that each hop counts against MAX_REDIRECTS and
                // is logged.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod(METHOD_GET);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                responseCode = conn.getResponseCode();

                Logger.debug(TAG, s.d(new byte[]{}, "") + url + s.d(new byte[]{}, "") + responseCode);
                // Only 5xx returns false and only 3xx keeps looping; every other status, 4xx
                // included, counts as reachable.
                if (responseCode / 100 == 5 || responseCode / 100 == 3) {
                    if (responseCode / 100 != 3) {
                        return false;
                    }
                } else {
                    return true;
                }
            }
            // Reached after MAX_REDIRECTS hops that all answered 3xx; the URL is still treated as
            // usable.
            Logger.debug(TAG, s.d(new byte[]{}, ""));
            return true;
        } catch (final ProtocolException e) {
            // A ProtocolException whose message contains a fixed marker counts as success; any
            // other one falls through to the false at the end.
            if (!TextUtils.isEmpty(e.getMessage())
                && e.getMessage().contains(s.d(new byte[]{}, ""))) {
                // It's a successful request
                Logger.debug(TAG, s.d(new byte[]{}, ""));
                return true;
            }
        } catch (final Exception e) {
            Logger.error(TAG, s.d(new byte[]{}, "") + e.getMessage());
            return false;
        } finally {
            try {
                IoUtil.closeQuietly(conn);
            } catch (Exception e) {
                // ignored
            }
        }
        return false;
    }

    public static String get(String url) throws IOException {
        return get(url, null, false);
    }

    public static String get(String url, Map<String, String> params) throws IOException {
        return get(url, params, true);
    }

    public static String get(String url, Map<String, String> params, boolean useToken) throws IOException {
        return request(METHOD_GET, url, params, useToken);
    }

    /**
     * For GET the query goes on the URL. For POST it becomes the body under a fixed content
     * header, and the body is empty when params is null. Any other method string matches neither
     * branch, so the connection's default GET is sent. Every exception, including an error status
     * thrown by getInputStream, is logged and returns null.
     */
    private static String request(String method, String url, Map<String, String> params, boolean useToken) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // A null params map skips buildQuery, so useToken has no effect and no signature is
            // sent.
            String queryString = params == null ? null : buildQuery(params, useToken);

            String requestUrl = url;
            if (METHOD_GET.equals(method) && null != queryString) {
                // Joins url and the query with a fixed separator.
                requestUrl = url + s.d(new byte[]{10, 65}, "") + queryString;
            }

            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            if (METHOD_GET.equals(method)) {
                conn.setRequestMethod(METHOD_GET);
            } else if (METHOD_POST.equals(method)) {
                conn.setRequestMethod(METHOD_POST);
                conn.setRequestProperty(s.d(new byte[]{114, 89, 88, 64, 6, 10, 66, 20, 97, 28, 19, 93}, ""),
                        s.d(new byte[]{7, 72, 21, 91, 89, 1, 87, 77, 92, 10, 13, 23, 30, 21, 18, 64, 71, 79, 80, 86,
                                71, 8, 78, 77, 20, 84, 0, 89, 83, 13, 82, 92, 81}, ""));
                conn.setDoOutput(true);
                // The body is encoded with the same CHARSET used to decode the response.
                byte[] entityBytes = queryString == null ? new byte[0] : queryString.getBytes(CHARSET);
                out = conn.getOutputStream();
                out.write(entityBytes, 0, entityBytes.length);
                out.flush();
            }

            final int responseCode = conn.getResponseCode();
            in = conn.getInputStream();
            final byte[] response = IoUtil.toByteArray(in);
            Logger.debug(TAG, String.format(s.d(new byte[]{}, ""), url, responseCode));
            return new String(response, CHARSET);
        } catch (final Exception e) {
            Logger.error(TAG, s.d(new byte[]{127, 66, 71, 21, 109, 66, 95, 85, 70, 69, 51, 119, 100, 98, 19, -127,
                    -128, -68, -46, -123, -107, -128, -33, -70, -46, -114, -117}, ""), e);
        } finally {
            IoUtil.closeQuietly(in);
            IoUtil.closeQuietly(out);
            IoUtil.closeQuietly(conn);
        }
        return null;
    }

    /**
     * Writes URL-encoded key and value pairs, joined by PARAM_SEPARATOR, in the map's iteration
     * order. Example: for {a=1, ""=x} only a's pair is written, because empty keys are skipped. If
     * encoding fails, the partial query built so far is returned.
     */
    private static String buildQuery(Map<String, String> params, boolean useToken) {
        final StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (TextUtils.isEmpty(param.getKey())) {
                    continue;
                }

                // The separator goes only between pairs, never before the first one.
                if (query.length() > 0) {
                    query.append(PARAM_SEPARATOR);
                }
                query.append(URLEncoder.encode(param.getKey(), CHARSET));
                query.append(KEY_VALUE_SEPARATOR);
                // A null value is replaced by a fixed string before encoding, whereas sign appends
                // it as the text null.
                query.append(URLEncoder.encode(param.getValue() == null ? s.d(new byte[]{}, "") : param.getValue(), CHARSET));
            }

            if (useToken) {
                // The signature covers the raw map rather than this encoded query, so the order of
                // pairs here does not change it.
                String sign = sign(params);
                if (query.length() > 0) {
                    query.append(PARAM_SEPARATOR);
                }

                query.append(URLEncoder.encode(s.d(new byte[]{}, ""), CHARSET));
                query.append(KEY_VALUE_SEPARATOR);
                query.append(URLEncoder.encode(sign, CHARSET));
            }
        } catch (final UnsupportedEncodingException e) {
            Logger.error(TAG, s.d(new byte[]{}, ""));
        }

        return query.toString();
    }

    /**
     * Keys are concatenated with their values in String natural order, skipping empty keys, then
     * SIGN_SUFFIX is appended and DigestUtil.hash is applied. Example: {b=2, a=1} hashes "a1b2"
     * followed by SIGN_SUFFIX, and a null map hashes SIGN_SUFFIX alone.
     */
    public static String sign(Map<String, String> paramsMap) {
        StringBuilder sb = new StringBuilder();

        if (paramsMap != null) {
            ArrayList<String> keys = new ArrayList<>(paramsMap.keySet());
            // Sorting makes the signature independent of map order. A null key among two or more
            // keys makes this sort throw a NullPointerException.
            Collections.sort(keys);
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                sb.append(key);
                // StringBuilder appends a null value as the four characters null.
                sb.append(paramsMap.get(key));
            }

        }

        return DigestUtil.hash(sb.append(SIGN_SUFFIX).toString());
    }

}
