/*
 * Shows a store button that asks the hosting WelcomeActivity to list the stores when tapped;
 * setStore puts the chosen store's name on that same button as its text.
 */
package eu.cysanex.beacons.fragments;

import android.view.View;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.activities.WelcomeActivity;
import eu.cysanex.beacons.x_base.BaseFragment;

public class ChooseStoreFragment extends BaseFragment {

	@Override
	protected int getLayoutResId() {
		return R.layout.choose_store_fragment;
	}

	@Override
	protected void setActions() {
		super.setActions();

		views.getButton(R.id.btn_choose_store).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((WelcomeActivity) activityFragments).showStores();
					}
				});
	}

	public void setStore(String store) {
		views.getButton(R.id.btn_choose_store).setText(store);
	}
}
