package device;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's ShadowActivity makes Back finish the activity at once. On a phone Back first pops
 * the activity's (framework) fragment back stack, which the app's overlays rely on; this shadow,
 * named in robolectric.properties, does that, then finishes.
 */
@Implements(Activity.class)
public class BackShadowActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = activity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) return;
        activity.finish();
    }
}
