/*
 * A Volley POST request that sends a Gson JsonObject as its JSON body and parses the response text
 * into the given type with a shared static Gson. The cache entry comes either from the HTTP
 * headers or from an expiration set through setCacheExpirationTime. The cache key includes the
 * body's function member, so posts to one URL with different functions are cached apart. Parsed
 * results reach the listener through deliverResponse.
 */
package com.welbezo.service.api;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.syvibex.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class GsonBaseRequest <T> extends Request<T> {
    /**
     * Timeout per try: 20 * 1000 = 20000 ms, used with Volley's default retry count and backoff
     * multiplier.
     */
    public static final int TIMEOUT_MS = 20*1000;

    public static final long CACHE_MAX_AGE = 1492154928L;

    public static final int CACHE_DEFAULT_EXP = 0; // Use header value

    public static final int CACHE_IGNORE_EXP = -1; // Ignore header value

    public static final String TAG = "GsonBaseRequest";

    public static final boolean DEBUG = true;

    protected final Response.Listener<T> listener;

    protected final JsonObject body;

    protected final Type clazz;

    /**
     * 0 equals CACHE_DEFAULT_EXP, so by default the response headers decide caching.
     */
    protected long mCacheExp = 0;

    /**
     * Static, so setGson changes the parser for every request of this class, including requests
     * already queued, because parsing reads the field when it runs.
     */
    protected static Gson mGson = new Gson();

    public GsonBaseRequest(String url, JsonObject body, Type clazz,
                           Response.Listener<T> listener,
                           Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        Log.v(GsonBaseRequest.TAG,"LOC The post url is "+url);

        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        this.body = body;
        this.clazz = clazz;
        this.listener = listener;
    }

    public static void setGson(Gson gson) {
        mGson = gson;
    }

    @Override
    public String getCacheKey() {
        // Uses the JSON form of the element, quotes included. A body whose function is x gives a
        // key ending in /"x", and a body without function ends in /null.
        return super.getCacheKey() + "/" + body.get("function");
    }

    /**
     * Set Cache expiration time manually
     *
     * If not set, value in http header will be used
     */
    public void setCacheExpirationTime(long cacheExp) {
        mCacheExp = cacheExp;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        LogUtils.LOG("url :"+getUrl());
        LogUtils.LOG("body :"+body.toString());
        // getBytes() has no charset argument, so the platform default charset encodes the body.
        return body.toString().getBytes();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            LogUtils.LOG("response :"+json);
            result = Response.success(mGson.fromJson(json, clazz),
                    parseCacheHeaders(response, mCacheExp));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    /**
     * Extracts a {@link Cache.Entry} from a {@link NetworkResponse}.
     * Unless cacheExp is CACHE_DEFAULT_EXP, TTL and Soft-TTL are set from cacheExp
     * */
    @SuppressWarnings("deprecation")
    public static Cache.Entry parseCacheHeaders(NetworkResponse response, long cacheExp) {

        if(cacheExp==CACHE_DEFAULT_EXP){
            return HttpHeaderParser.parseCacheHeaders(response);
        }

        long now = System.currentTimeMillis();

        if(cacheExp==CACHE_IGNORE_EXP){
            cacheExp=CACHE_MAX_AGE;
        }

        long softExpire = now + cacheExp;
        // Soft and hard expiry are equal, so Volley sees the entry as needing a refresh and as
        // expired at the same moment.
        long ttl = now + cacheExp;


        Cache.Entry entry = new Cache.Entry();

        entry.data = response.data;
        entry.etag = null;
        entry.softTtl = softExpire;
        entry.ttl = ttl;
        entry.serverDate = now;
        entry.responseHeaders = response.headers;

        return entry;
    }


    @Override
    protected void deliverResponse(T response) {
        // A null listener is allowed; the parsed response is then dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

}
