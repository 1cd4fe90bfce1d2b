/*
 * Declares the HTTP calls the app makes, which Retrofit's RestAdapter in RestClient turns into
 * requests against the path constants defined there. Each method returns void and hands the parsed
 * response, or a failure, to the Callback passed as its last argument. Request bodies are
 * serialized and responses parsed by the Gson converter that RestClient installs.
 */
package eu.cysanex.beacons.retrofit;

import eu.cysanex.beacons.holders.AllBeacons;
import eu.cysanex.beacons.holders.CategoryList;
import eu.cysanex.beacons.holders.FileResponse;
import eu.cysanex.beacons.holders.FilterBeacons;
import eu.cysanex.beacons.holders.ResponseWebService;
import eu.cysanex.beacons.holders.StoreList;
import eu.cysanex.beacons.holders.User;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface ApiService {
    /**
     * Both getUserID overloads use the same ENDPOINT path. This one POSTs the User as the request
     * body. The overload below sends only a user_id query parameter with GET.
     */
    @POST(RestClient.ENDPOINT)
    void getUserID(@Body User user, Callback<ResponseWebService> callback);
    @GET(RestClient.ENDPOINT)
    void getUserID(@Query("user_id") String user_id, Callback<ResponseWebService> callback);

    /**
     * Each upload sends a single multipart part named file. PHOTO_API, VIDEO_API and AUDIO_API are
     * all "/" in RestClient, so the three uploads post to the same URL.
     */
    @Multipart
    @POST(RestClient.PHOTO_API)
    void uploadPhoto(
            @Part("file") TypedFile file,
            Callback<FileResponse> callback
    );

    @Multipart
    @POST(RestClient.VIDEO_API)
    void uploadVideo(
            @Part("file") TypedFile file,
            Callback<FileResponse> callback
    );

    @Multipart
    @POST(RestClient.AUDIO_API)
    void uploadAudio(
            @Part("file") TypedFile file,
            Callback<FileResponse> callback
    );

    /**
     * Arguments travel as URL query parameters even though the method is POST. store_id is
     * appended as its decimal text.
     */
    @POST(RestClient.BEACONS_API)
    void getBeacons(
            @Query("api_key") String key,
            @Query("store_id") int store_id,
            Callback<AllBeacons> callback
    );

    /**
     * categories is sent as one query string exactly as the caller formats it.
     */
    @POST(RestClient.BEACONS_FILTER_API)
    void getBeaconsFilter(
            @Query("api_key") String key,
            @Query("store_id") int store_id,
            @Query("categories") String categories,
            Callback<FilterBeacons> callback
    );

    @POST(RestClient.CATEGORY_API)
    void getCategoryList(
            @Query("api_key") String key,
            Callback<CategoryList> callback
    );

    @POST(RestClient.STORE_API)
    void getStoreList(
            @Query("api_key") String key,
            Callback<StoreList> callback
    );
}
