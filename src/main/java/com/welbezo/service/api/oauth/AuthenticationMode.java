/*
 * Selects whether OAuthManager authenticates with a PIN or with client credentials.
 */
package com.welbezo.service.api.oauth;

public enum AuthenticationMode
{
    PIN_BASED,
    CLIENT_SECRET_BASED
}
