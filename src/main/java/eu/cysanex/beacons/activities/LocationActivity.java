/*
 * Screen showing the location_activity layout, leaving data and action setup to
 * BaseLocationActivity through the super calls.
 */
package eu.cysanex.beacons.activities;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.x_base.BaseLocationActivity;

public class LocationActivity extends BaseLocationActivity {

	
	@Override
	protected int getLayoutResId() {
		return R.layout.location_activity;
	}
	
	@Override
	protected void setData() {
		super.setData();
	}

	@Override
	protected void setActions() {
		super.setActions();
	}
	
}
