/*
 * Shows the third tutorial page in the shared tutorial layout, with screen number 3, the third
 * tutorial text and its icon.
 */
package eu.cysanex.beacons.fragments;

import android.os.Bundle;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.x_base.BaseFragment;

public class TutorialThirdFragment extends BaseFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.tutorial_fragment;
    }

    /**
     * Stores the given text in the arguments under the key msg, so it survives the system
     * recreating the fragment.
     */
    public static TutorialThirdFragment newInstance(String text) {
        TutorialThirdFragment f = new TutorialThirdFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }

    @Override
    protected void setData() {
        super.setData();

        // The number, text and icon are the only things that set this page apart from the other
        // two tutorial pages.
        views.getTextView(R.id.tutorial_screen_number).setText("3");
        views.getTextView(R.id.txt_text).setText(getString(R.string.tutorial_third_text));
        views.getImageView(R.id.img_icon).setImageDrawable(getResources().getDrawable(R.drawable.ic_navigare));

    }
}
