/*
 * Fills a ListView with a PromotionAdapter over the beacon list returned by the shared Dao's
 * readBeaconsFilterPromo; the list is read each time setData runs, after linkUI has found the
 * view.
 */
package eu.cysanex.beacons.fragments;

import android.widget.ListView;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.adapters.PromotionAdapter;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.x_base.BaseFragment;

public class PromotionsFragment extends BaseFragment {

	ListView lstView;

	@Override
	protected int getLayoutResId() {
		return R.layout.promotions_fragment;
	}

	@Override
	protected void linkUI() {
		super.linkUI();

		lstView = views.getListView(R.id.lst_view);
	}

	@Override
	protected void setData() {
		super.setData();

		lstView.setAdapter(new PromotionAdapter(getActivity(), Dao
				.getInstance(getActivity()).readBeaconsFilterPromo()));
	}
}
