package eu.cysanex.beacons.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.cysanex.beacons.R;

/**
 * Tells whether the phone is offline; when it is, the user is told so in a dialog.
 */
public class ConnectionDetector {

    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    /**
     * Returns true when there is no connection, after showing the message; false when online.
     */
    public boolean checkInternetConnectionAndDisplayDialog() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return false;
        new AlertDialog.Builder(context)
                .setMessage(R.string.no_internet_connection)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
