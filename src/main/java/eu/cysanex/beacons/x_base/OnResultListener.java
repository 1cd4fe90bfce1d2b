/*
 * Callback for a result code and Intent; the constants equal Activity.RESULT_OK and
 * RESULT_CANCELED.
 */
package eu.cysanex.beacons.x_base;

import android.content.Intent;

public interface OnResultListener {
    final int RESULT_OK = -1;
    final int RESULT_CANCELED = 0;
    void onResult(int resultCode, Intent data);
}
