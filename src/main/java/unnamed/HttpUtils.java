/*
 * Sends blocking HTTP requests through one shared OkHttp client and returns the response body as
 * text. httpGet appends params to the URI as a query string, and httpPost sends them as a UTF-8
 * form body; both add the given headers. Any failure, from a bad URI to a timeout, is caught,
 * logged only when debug logging is on, and turned into a null result.
 */
package unnamed;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

    /**
     * Shared by both methods; the static block below gives it a 3-second connect timeout and
     * 5-second read and write timeouts before first use.
     */
    private static final OkHttpClient client = new OkHttpClient();

    static {
        client.setConnectTimeout(3L, TimeUnit.SECONDS);
        client.setReadTimeout(5L, TimeUnit.SECONDS);
        client.setWriteTimeout(5L, TimeUnit.SECONDS);
    }

    public static String httpGet(String uri, Map<String, String> params, Map<String, String> headers) {
        try {
            // Null or empty params leave the URI unchanged.
            if (params != null && !params.isEmpty()) {
                final StringBuilder str = new StringBuilder(uri);

                // Joins an existing query with & or starts one with ?: with uri /p?q=1 and params
                // {a: "x y"} the result is /p?q=1&a=x+y.
                if (uri.contains("?"))
                    str.append('&');
                else
                    str.append('?');

                // Append the rest
                Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                // The first entry goes in without a leading & and the rest with one. Only values
                // are URL-encoded, and a null value throws inside the try, so the method returns
                // null.
                Map.Entry<String, String> entry = iterator.next();
                str.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));

                while (iterator.hasNext()) {
                    entry = iterator.next();
                    str.append('&').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }

                uri = str.toString();
            }

            Request.Builder builder = new Request.Builder().url(uri);

            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }

            // The status code isn't checked, so the body of any response comes back as the result.
            return client.newCall(builder.build()).execute().body().string();

        } catch (Throwable t) {
            if (AppLog.debugEnabled) {
                AppLog.errorWithoutThrowable("Error when execute get method on uri {0}: {1}", uri, t.getMessage());
            }
        }

        return null;
    }


    public static String httpPost(String uri, Map<String, String> params, Map<String, String> headers) {
        try {
            Request.Builder builder = new Request.Builder().url(uri);

            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }

            // Without params no body is attached, so the request goes out with the builder's
            // default GET method.
            if (params != null && !params.isEmpty()) {
                StringBuilder str = new StringBuilder();
                for (String key : params.keySet()) {
                    // As in httpGet, only values are URL-encoded; keys are appended as given.
                    str.append(str.length() == 0 ? "" : "&").append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
                }
                builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), str.toString().getBytes("UTF-8")));
            }

            return client.newCall(builder.build()).execute().body().string();

        } catch (Throwable t) {
            if (AppLog.debugEnabled) {
                AppLog.errorWithoutThrowable("Error when execute post method on uri {0}: {1}", uri, t.getMessage());
            }
        }

        return null;
    }
}
