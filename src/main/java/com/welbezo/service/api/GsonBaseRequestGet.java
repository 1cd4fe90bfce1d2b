/*
 * The Volley GET counterpart of GsonBaseRequest. It sends no body of its own, parses into clazz
 * with Gson, and uses the same timeout and cache-expiry rules. Before calling the listener,
 * deliverResponse prints the parsed object as JSON to standard output. Its Gson is a separate
 * static field, so setGson here leaves the POST request classes alone.
 */
package com.welbezo.service.api;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syvibex.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class GsonBaseRequestGet<T> extends Request<T> {
    /**
     * 20 * 1000 = 20000 ms per try, with Volley's default retry count and backoff.
     */
    public static final int TIMEOUT_MS = 20*1000;

    public static final long CACHE_MAX_AGE = 1492154928L;

    public static final int CACHE_DEFAULT_EXP = 0; // Use header value

    public static final int CACHE_IGNORE_EXP = -1; // Ignore header value

    public static final boolean DEBUG = true;

    protected final Response.Listener<T> listener;

    protected final Type clazz;

    /**
     * The default 0 is CACHE_DEFAULT_EXP, which lets the response headers build the cache entry.
     */
    protected long mCacheExp = 0;

    protected static Gson mGson = new Gson();

    public GsonBaseRequestGet(String url, Type clazz,
                              Response.Listener<T> listener,
                              Response.ErrorListener errorListener) {
        // getCacheKey is not overridden, so Volley's default key for the request is used, with no
        // function suffix as in the POST class.
        super(Method.GET , url, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                 DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.clazz = clazz;
        this.listener = listener;
    }

    /**
     * Replaces the parser for every instance of this class, since mGson is static.
     */
    public static void setGson(Gson gson) {
        mGson = gson;
    }


    /**
     * Set Cache expiration time manually
     * <p/>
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
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            LogUtils.LOG("response :" + json);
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
     */
    @SuppressWarnings("deprecation")
    public static Cache.Entry parseCacheHeaders(NetworkResponse response, long cacheExp) {

        if (cacheExp == CACHE_DEFAULT_EXP) {
            return HttpHeaderParser.parseCacheHeaders(response);
        }

        long now = System.currentTimeMillis();

        if (cacheExp == CACHE_IGNORE_EXP) {
            cacheExp = CACHE_MAX_AGE;
        }

        long softExpire = now + cacheExp;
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
        // Serializes the response a second time just to print it. This runs before the listener
        // and also when the listener is null.
        System.out.println("Request response " + mGson.toJson(response));
        if (listener != null) {
            listener.onResponse(response);
        }
    }

}
