/*
 * Lazily builds a single RestAdapter and ApiService and caches both in static fields, so every
 * caller of getUserApi shares one instance. The path constants are compile-time strings because
 * ApiService's annotations reference them.
 */
package eu.cysanex.beacons.retrofit;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class RestClient {

    public static final String BASE_URL = "http://203.0.113.10/api";
    public static final String PHOTO_API = "/";
    public static final String VIDEO_API = "/";
    public static final String AUDIO_API = "/";
    public static final String ENDPOINT = "/get_user.php";
    public static final String BEACONS_API = "/beacon/all";
    public static final String BEACONS_FILTER_API = "/beacon/filter";
    public static final String CATEGORY_API = "/categoryList";
    public static final String STORE_API = "/storeList";
    public static final String API_SECURITY_KEY = "";
    private static ApiService apiService;
    private static RestAdapter restAdapter;

    /**
     * Builds the adapter only on the first call and returns the cached one afterwards. The context
     * argument is not read here.
     */
    private static RestAdapter getRestAdapter(Context context) {
        if (restAdapter == null) {
            // The date pattern quotes the literal T, Z and separators so they are not read as
            // pattern letters. Dates must therefore carry milliseconds and end in a literal Z.
            final Gson gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new ItemTypeAdapterFactory())
                    .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                    .create();

            OkHttpClient client = new OkHttpClient();

            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("beacons.api.url", BASE_URL))
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setClient(new OkClient(client))
                    .setConverter(new GsonConverter(gson))
                    .build();
        }

        return restAdapter;
    }

    public static ApiService getUserApi(Context context) {
        if (apiService == null) {
            // Passes the application context rather than the caller's. The service is created
            // once, and every later call returns that same object.
            apiService = getRestAdapter(context.getApplicationContext()).create(ApiService.class);
        }
        return apiService;
    }
}
