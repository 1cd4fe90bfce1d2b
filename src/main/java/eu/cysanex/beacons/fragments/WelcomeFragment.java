/*
 * Shows the welcome screen, whose go button asks the host WelcomeActivity to switch to the
 * fragment returned by getChooseStoreFragment.
 */
package eu.cysanex.beacons.fragments;

import android.view.View;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.activities.WelcomeActivity;
import eu.cysanex.beacons.x_base.BaseFragment;

public class WelcomeFragment extends BaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.welcome_fragment;
    }

    @Override
    protected void setActions() {
        super.setActions();

        // Both casts assume the host is a WelcomeActivity; any other host makes a tap on the
        // button throw a ClassCastException.
        views.getButton(R.id.btn_go).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((WelcomeActivity) activityFragments).setFragment(((WelcomeActivity) activityFragments).getChooseStoreFragment());
            }
        });
    }

}
