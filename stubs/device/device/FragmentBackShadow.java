package device;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as a phone does it. Robolectric's Activity.onBackPressed only finishes the activity; the
 * platform's first pops the activity's fragment back stack (an overlay added with addFragment),
 * and finishes only when there is none. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class FragmentBackShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = activity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) return;
        super.onBackPressed();
    }
}
