package com.welbezo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows why the location service can't be used (the "ERROR_CODE" extra, a ConnectionResult code)
 * and finishes when the message is dismissed.
 */
public class LocationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int errorCode = getIntent().getIntExtra("ERROR_CODE", 0);
        new AlertDialog.Builder(this)
                .setMessage("Location service unavailable (error " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
