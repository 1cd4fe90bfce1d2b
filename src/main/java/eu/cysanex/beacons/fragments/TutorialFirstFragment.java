/*
 * Shows the first tutorial page in the shared tutorial layout, with screen number 1, the first
 * tutorial text and its icon.
 */
package eu.cysanex.beacons.fragments;

import android.os.Bundle;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.x_base.BaseFragment;

public class TutorialFirstFragment extends BaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.tutorial_fragment;
    }

    /**
     * Stores the given text in the arguments under the key msg, so it survives the system
     * recreating the fragment.
     */
    public static TutorialFirstFragment newInstance(String text) {
        TutorialFirstFragment f = new TutorialFirstFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }

    @Override
    protected void setData() {
        super.setData();

        // All three tutorial pages share tutorial_fragment, so each fills the same three views
        // with its own number, text and icon.
        views.getTextView(R.id.tutorial_screen_number).setText("1");
        views.getTextView(R.id.txt_text).setText(getString(R.string.tutorial_first_text));
        views.getImageView(R.id.img_icon).setImageDrawable(getResources().getDrawable(R.drawable.ic_raioane));
    }

}
