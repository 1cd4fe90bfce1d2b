/*
 * Builds a multipart entity at construction from a file in a folder plus a sender name, and posts
 * it with Volley. The entity's own Content-Type, boundary included, is reported as the body type,
 * and getBody writes the whole entity into memory on each call. Response parsing, cache-expiry
 * rules, timeout and listener delivery follow GsonBaseRequest, with a static Gson of its own.
 */
package com.welbezo.service.api;

import android.util.Log;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Request that posts a log file and its reporter as a multipart body */
public class GsonBaseRequestMultipart <T> extends Request<T> {
    /**
     * 20 * 1000 = 20000 ms per try, with Volley's default retry count and backoff.
     */
    public static final int TIMEOUT_MS = 20*1000;

    public static final long CACHE_MAX_AGE = 1492154928L;

    public static final int CACHE_DEFAULT_EXP = 0; // Use header value

    public static final int CACHE_IGNORE_EXP = -1; // Ignore header value

    public static final String TAG = "MultipartRequest";

    public static final boolean DEBUG = true;

    protected final Response.Listener<T> listener;

    protected final Type clazz;

    protected long mCacheExp = 0;

    protected static Gson mGson = new Gson();

    // html key name
    private static final String FILE_PART_NAME = "logFile";

    /**
     * Form field that carries senderName as a text part.
     */
    private static final String REPORTER_NAME = "reporter";


    /**
     * Built once in the constructor. getBodyContentType and getBody both read it, so the boundary
     * in the header matches the one in the body.
     */
    private HttpEntity mHttpEntity;

    /**
     * Field initialisers run before the constructor body, so this builder exists when the
     * constructor calls buildMultipartEntity.
     */
    MultipartEntityBuilder entity = MultipartEntityBuilder.create();

    public GsonBaseRequestMultipart(final String logAbsolutePath, final String fileName,final String senderName,
                           String url, Type clazz,
                           Response.Listener<T> listener,
                           Response.ErrorListener errorListener){
        super(Method.POST, url, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.clazz = clazz;
        this.listener = listener;
        mHttpEntity = buildMultipartEntity(logAbsolutePath, fileName, senderName);
    }

    public static void setGson(Gson gson) {
        mGson = gson;
    }


    private HttpEntity buildMultipartEntity(String logAbsolutePath, String fileName,String senderName) {
        Log.v(TAG,"BUILD MULTIPART");
        // The file is only wrapped here. FileBody reads it when the entity is written in getBody,
        // so a missing file shows up there, not at construction.
        File logFile = new File(new File(logAbsolutePath),fileName);

        Log.v(TAG,"FILE found "+logFile.canRead());

        // set the file part
        entity.addPart(FILE_PART_NAME, new FileBody(logFile));
        // Set the other parts
        try {
		    // StringBody(String) declares UnsupportedEncodingException. If it is thrown, the
		    // reporter part is left out and the request carries only the file part.
		    entity.addPart(REPORTER_NAME,new StringBody(senderName));
        } catch (UnsupportedEncodingException e) {
	    }
        return entity.build();
    }

    public void setCacheExpirationTime(long cacheExp) {
        mCacheExp = cacheExp;
    }

    @Override
    public String getBodyContentType() {
        // Returns the entity's multipart Content-Type, with the boundary the server needs to split
        // the parts.
        return mHttpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            mHttpEntity.writeTo(bos);
        } catch (IOException e) {
            Log.v(TAG,"IOException");
        }
        return bos.toByteArray();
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
        // A null listener means the parsed response is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
