/*
 * Obtains OAuth access tokens from a remote endpoint over Volley, caches them as JSON in the
 * default SharedPreferences, and runs a caller's Callable once a usable token is at hand. The
 * authentication mode in effect decides which credentials are sent, which endpoint path is used
 * and which preference key holds the token. checkTokenAndExecuteRequest reads the cached token
 * through getAccessToken. It then either runs the Callable at once or hands off to
 * authenticateAndExecuteRequest. That method builds the request with buildAuthTokenRequest and
 * composeUrl, and stores the result in its response callback.
 */
package com.welbezo.service.api.oauth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welbezo.WelbeZoApplication;
import com.welbezo.model.oauth.AccessToken;
import com.welbezo.service.api.GsonBaseRequest;
import com.welbezo.utilities.Utilities;
import com.syvibex.utils.LogUtils;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class OAuthManager
{
    private static final String TAG = "OAuthManager";
    private static String GET_TOKEN_URL = "/oauth/client";
    private static String GET_TOKEN_DEMO_URL = "/oauth/demo";
    /**
     * Production base, which composeUrl lets the system property welbezo.oauth.url replace; the
     * staging base has no such override.
     */
    private static String BASE_URL = "https://connect.vendor.example";
    private static String BASE_STAGING_URL = "https://staging.vendor.example";

    /**
     * One cache key per mode and environment: client-secret tokens use the prod and staging keys,
     * PIN-mode tokens the two demo keys.
     */
    public static String OAUTH_TOKEN_PROD_SHARED_PREFERENCE = "OAuth_token_prod";
    public static String OAUTH_TOKEN_STAGING_SHARED_PREFERENCE = "OAuth_token_staging";
    public static String OAUTH_DEMO_TOKEN_SHARED_PREFERENCE = "OAuth_demo_token";
    public static String OAUTH_DEMO_TOKEN_STAGING_SHARED_PREFERENCE = "OAuth_demo_token_staging";


    /**
     * Default returned for a missing preference key; getAccessToken yields null when it comes
     * back.
     */
    private static String NO_TOKEN = "no token";

    private AuthenticationMode mAuthenticationMode;

    private String mClientId;
    private String mClientSecret;
    private String mSDKVersion;
    private String mAPIVersion;
    private String mIdentifier;
    /**
     * Set only by a PIN-mode setAuthenticationMode call and sent as demo_token.
     */
    private String mPin;
    private Logger mLog = Logger.getLogger(TAG);

    private boolean mIsProduction;
    /**
     * Static, so all instances share it and each constructor call replaces it.
     */
    private static Context mApplicationContext;
    private SharedPreferences mSharedPreferences;
    private RequestQueue mRequestQueue;

    private Gson gson = new Gson();

    public OAuthManager(String SDKVersion, String APIVersion, String identifier, Context applicationContext, RequestQueue requestQueue,
                        boolean isProduction) {
        // Client-secret mode is the default, with the manifest's credentials.
        mAuthenticationMode = AuthenticationMode.CLIENT_SECRET_BASED;
        LogUtils.LOG("OAuth manager instantiated");

        mSDKVersion = SDKVersion;
        mAPIVersion = APIVersion;
        mIdentifier = identifier;
        mApplicationContext = applicationContext;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        mRequestQueue = requestQueue;
        mIsProduction = isProduction;
        // Must come after mApplicationContext is assigned, because client-secret mode reads its
        // credentials from that context's manifest meta-data.
        setAuthenticationMode(mAuthenticationMode, null);
    }

    /**
     * Switching mode changes which cached token getAccessToken reads and which body and URL the
     * next token request uses. Client-secret mode rereads the credentials on each call and ignores
     * pin. PIN mode replaces only mPin, and earlier client credentials stay in their fields.
     */
    public void setAuthenticationMode(AuthenticationMode authenticationMode, String pin) {
        mAuthenticationMode = authenticationMode;
        if(authenticationMode == AuthenticationMode.CLIENT_SECRET_BASED) {
            mClientId = getAppMetaData(mApplicationContext, "clientid");
            mClientSecret = getAppMetaData(mApplicationContext, "secret");
        } else {
            mPin = pin;
        }
    }

    /**
     * Returns null when the package lookup fails, when the app has no meta-data bundle (the
     * NullPointerException case), or when the key is absent.
     */
    private String getAppMetaData(Context context, String key) {

        String value = null;
        try {

            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            value = bundle.getString(key);

        } catch (PackageManager.NameNotFoundException e) {

            Log.e("error", "Failed to load meta-data, NameNotFound: " + e.getMessage());
            mLog.error("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {

            Log.e("error", "Failed to load meta-data, NullPointer: " + e.getMessage());
            mLog.error("Failed to load meta-data, NullPointer: " + e.getMessage());

        }
        return value;
    }

    /**
     * Runs func synchronously only when a cached token exists, its getExpiresIn is above zero and
     * the caller has not flagged it as expired; otherwise func waits for a new token. For example,
     * a cached token with expiresIn 3600 and tokenExpired false runs func at once, while
     * tokenExpired true or expiresIn 0 requests a token first. Exceptions from func are logged and
     * swallowed, and its Integer result is discarded.
     */
    public void checkTokenAndExecuteRequest(Callable<Integer> func, boolean tokenExpired, boolean isProduction) {
        //Call to get Auth Token
        AccessToken accessToken = getAccessToken(isProduction);
        System.out.println("AUTH Token is " + (accessToken != null ? "present" : "absent"));
        if (accessToken == null || (accessToken!= null && accessToken.getExpiresIn() <= 0)) {
            authenticateAndExecuteRequest(func, isProduction);
        } else {
            if(!tokenExpired) {
                try {
                    func.call();
                } catch (Exception e) {
                    LogUtils.LOG("Failed to executing the delegate function");
                }
            } else {
                authenticateAndExecuteRequest(func, isProduction);
            }
        }
    }

    /**
     * Announces a rejected token with an implicit broadcast whose action is the package name plus
     * ".content", tagged as a web request with the unauthorized marker.
     */
    private void sendBroadcastRequestUnauthorized() {
        Intent intent = new Intent(mApplicationContext.getPackageName() + ".content");
        intent.putExtra(WelbeZoApplication.PAYLOAD_TYPE, WelbeZoApplication.WEB_REQUEST_TYPE);
        intent.putExtra(WelbeZoApplication.EXTRA_INFO, WelbeZoApplication.REQUEST_UNAUTHORIZED);
        mApplicationContext.sendBroadcast(intent);
    }

    /**
     * Asynchronous: func runs in the Volley response callback, after the token is stored. If the
     * token request fails, func runs all the same, so that its request fails to its own error
     * listener.
     */
    public void authenticateAndExecuteRequest(Callable<Integer> func, boolean isProduction) {
        LogUtils.LOG("Request new access token");
        System.out.println("Auth Request new access token");
        final Callable<Integer> passedFunc = func;
        // Captured now so the cache key in the callback matches the mode the request body and URL
        // were built with, even if setAuthenticationMode runs before the response.
        final AuthenticationMode mode = mAuthenticationMode;
        GsonBaseRequest<AccessToken> tokenRequest = buildAuthTokenRequest(new Response.Listener<AccessToken>() {
            @Override
            public void onResponse(AccessToken token) {
                System.out.println("Auth token obtinut " + (token != null ? "present" : "absent"));
                if(token != null) {
                    // A token with expiresIn 0 counts as a refusal: nothing is cached and func is
                    // not run.
                    if(token.getExpiresIn() == 0) {
                        sendBroadcastRequestUnauthorized();
                    } else {
                        Gson gson = new Gson();
                        String tokenAsJson = gson.toJson(token);

                        // This key must match the one getAccessToken reads; it is chosen from the
                        // mode the token was asked in and the environment, so production, staging
                        // and demo tokens never overwrite each other. apply() writes to disk later,
                        // but the in-memory value is visible to getAccessToken at once.
                        mSharedPreferences.edit().putString(mode == AuthenticationMode.CLIENT_SECRET_BASED ? (isProduction ? OAUTH_TOKEN_PROD_SHARED_PREFERENCE : OAUTH_TOKEN_STAGING_SHARED_PREFERENCE) : (isProduction ? OAUTH_DEMO_TOKEN_SHARED_PREFERENCE : OAUTH_DEMO_TOKEN_STAGING_SHARED_PREFERENCE), tokenAsJson).apply();
                        try {
                            passedFunc.call();
                        } catch (Exception e) {
                            LogUtils.LOG("Failed to executing the delegate function");
                        }
                    }
                } else {
                    // A null token leaves the cache unchanged and does not run func.
                    System.out.println("Auth token invalid " + token);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.LOG("Response failed");
                try {
                    passedFunc.call();
                } catch (Exception e) {
                    LogUtils.LOG("Failed to executing the delegate function");
                }
            }
        }, isProduction);
        mRequestQueue.add(tokenRequest);
    }

    /**
     * Body and URL both follow mAuthenticationMode at call time. Client-secret mode sends
     * client_id and client_secret to GET_TOKEN_URL, and PIN mode sends the pin to
     * GET_TOKEN_DEMO_URL.
     */
    public GsonBaseRequest<AccessToken> buildAuthTokenRequest(Response.Listener<AccessToken> successListener,
                                                              Response.ErrorListener errorListener, boolean isProduction) {
        final JsonObject object = mAuthenticationMode == AuthenticationMode.CLIENT_SECRET_BASED ? getClientSecretTokenJsonBody("OAUTH_CLIENT_SECRET_TOKEN") : getPinTokenJsonBody("OAUTH_PIN_TOKEN");

        GsonBaseRequest<AccessToken> tokenRequest = new GsonBaseRequest<>(composeUrl(isProduction), object,
                AccessToken.class,successListener,errorListener);
        return tokenRequest;
    }

    /**
     * Returns the cached token for the current mode and the given environment, or null if none was
     * stored. For example, PIN mode with isProduction false reads
     * OAUTH_DEMO_TOKEN_STAGING_SHARED_PREFERENCE.
     */
    public AccessToken getAccessToken(boolean isProduction) {
        Gson gson = new Gson();
        String tokenAsString = mSharedPreferences.getString(mAuthenticationMode == AuthenticationMode.CLIENT_SECRET_BASED ? (isProduction ? OAUTH_TOKEN_PROD_SHARED_PREFERENCE : OAUTH_TOKEN_STAGING_SHARED_PREFERENCE) : (isProduction ? OAUTH_DEMO_TOKEN_SHARED_PREFERENCE : OAUTH_DEMO_TOKEN_STAGING_SHARED_PREFERENCE), NO_TOKEN);
        AccessToken accessToken = null;
        if(tokenAsString != NO_TOKEN) {
            accessToken = gson.fromJson(tokenAsString, AccessToken.class);
        }
        System.out.println("Auth access token is " + (accessToken != null ? "present" : "absent"));
        return accessToken;
    }

    /**
     * Both bodies share an empty parameters object, the install id, SDK version, identifier and
     * grant_type client_credentials; only the function name and credential fields differ.
     */
    private JsonObject getClientSecretTokenJsonBody(String function) {
        Log.v(TAG, "Device Id is " + Utilities.getUniqueId(mApplicationContext));
        JsonObject jsonObject = new JsonObject();
        JsonObject jsonParams = new JsonObject();
        jsonObject.add("parameters", jsonParams);
        jsonObject.addProperty("function", function);
        jsonObject.addProperty("client_id", mClientId);
        jsonObject.addProperty("client_secret", mClientSecret);
        jsonObject.addProperty("installid", Utilities.getUniqueId(mApplicationContext));
        jsonObject.addProperty("version", mSDKVersion);
        jsonObject.addProperty("identifier", mIdentifier);
        jsonObject.addProperty("grant_type", "client_credentials");
        return jsonObject;
    }

    private JsonObject getPinTokenJsonBody(String function) {
        Log.v(TAG, "Device Id is " + Utilities.getUniqueId(mApplicationContext));
        JsonObject jsonObject = new JsonObject();
        JsonObject jsonParams = new JsonObject();
        jsonObject.add("parameters", jsonParams);
        jsonObject.addProperty("function", function);
        jsonObject.addProperty("demo_token", mPin);
        jsonObject.addProperty("installid", Utilities.getUniqueId(mApplicationContext));
        jsonObject.addProperty("version", mSDKVersion);
        jsonObject.addProperty("identifier", mIdentifier);
        jsonObject.addProperty("grant_type", "client_credentials");
        return jsonObject;
    }

    /**
     * For example, production in client-secret mode with no property set gives BASE_URL plus
     * "/oauth/client", and staging in PIN mode gives BASE_STAGING_URL plus "/oauth/demo".
     */
    private String composeUrl(boolean isProduction) {
        String baseUrl = System.getProperty("welbezo.oauth.url", BASE_URL);
        return isProduction ? (mAuthenticationMode == AuthenticationMode.CLIENT_SECRET_BASED ? baseUrl + GET_TOKEN_URL : baseUrl + GET_TOKEN_DEMO_URL) :
            (mAuthenticationMode == AuthenticationMode.CLIENT_SECRET_BASED ? BASE_STAGING_URL + GET_TOKEN_URL : BASE_STAGING_URL + GET_TOKEN_DEMO_URL);
    }
}
