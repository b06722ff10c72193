/*
 * The one shared OkHttp client that every backend call goes through. send issues a GET, with the
 * caller's token in the Authorization header when one is given; request POSTs a JSON string (an
 * empty body when it is null); postJson POSTs a JSON string with the caller's headers. Every call
 * is enqueued, so the callback runs on OkHttp's dispatcher thread.
 *
 * Setting: when the system property "touchone.backend.url" holds a base URL (for example
 * http://127.0.0.1:8080), requests to the vendor hosts named in the code are sent to that server
 * instead, with their path and query unchanged. Unset, every request goes to the URL as written.
 */
package codec;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class ApiClient {

    public static final String BACKEND_PROPERTY = "touchone.backend.url";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * The backend hosts the framework names; only these are redirected by the setting.
     */
    private static final Set<String> BACKEND_HOSTS = new HashSet<>(Arrays.asList(
            "api.vendor-cloud.example",
            "api.devicehub.example",
            "api-beta.devicehub.example",
            "api-dev.devicehub.example",
            "apiservice.devicehub.example",
            "api.device-service.example"));

    // The same 30-second timeouts that FenriTiaManager.initialize builds a client with.
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
            .build();

    private static final class Holder {
        static final ApiClient INSTANCE = new ApiClient();
    }

    public static ApiClient getInstance() {
        return Holder.INSTANCE;
    }

    private static Request redirect(Request request) {
        String base = System.getProperty(BACKEND_PROPERTY);
        HttpUrl target = base == null || base.isEmpty() ? null : HttpUrl.parse(base);
        HttpUrl url = request.url();
        if (target == null || !BACKEND_HOSTS.contains(url.host())) {
            return request;
        }
        HttpUrl moved = url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return request.newBuilder().url(moved).build();
    }

    /**
     * GET with the token in the Authorization header.
     */
    public void send(String token, String url, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url).get();
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        client.newCall(builder.build()).enqueue(callback);
    }

    /**
     * GET without a token.
     */
    public void send(String url, Callback callback) {
        send(null, url, callback);
    }

    /**
     * POST of a JSON string; null sends an empty body.
     */
    public void request(String url, String json, Callback callback) {
        RequestBody body = RequestBody.create(json == null ? "" : json, JSON);
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }

    /**
     * POST of a JSON string with the given headers.
     */
    public void postJson(String url, String json, Headers headers, Callback callback) {
        RequestBody body = RequestBody.create(json, JSON);
        client.newCall(new Request.Builder().url(url).headers(headers).post(body).build()).enqueue(callback);
    }
}
