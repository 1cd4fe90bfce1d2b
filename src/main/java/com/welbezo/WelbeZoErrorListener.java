package com.welbezo;

/**
 * Receives the SDK's errors. The codes are the WelbeZoApplication constants (-1 to -6).
 */
public interface WelbeZoErrorListener {

    public void onError(int errorCode, Exception e);
}
