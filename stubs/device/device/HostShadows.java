package device;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Robolectric shadows that make it behave as the phone does, named in robolectric.properties. */
public class HostShadows {

    /**
     * Robolectric's ShadowActivity makes Back finish the activity at once. On a phone Back first
     * pops the activity's (framework) fragment back stack, which the app's overlays rely on.
     */
    @Implements(Activity.class)
    public static class Back extends ShadowActivity {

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

    /**
     * Robolectric lists bindService intents among the started services; this keeps the intents of
     * startService calls alone, for Device to hand to the services.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Services extends ShadowContextImpl {

        static final Queue<Intent> STARTED = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            STARTED.add(service);
            return super.startService(service);
        }
    }
}
