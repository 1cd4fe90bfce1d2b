package com.welbezo.model.oauth;

import com.google.gson.annotations.SerializedName;

/**
 * The OAuth token reply. An expires value of 0 means the credentials were refused.
 */
public class AccessToken {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
