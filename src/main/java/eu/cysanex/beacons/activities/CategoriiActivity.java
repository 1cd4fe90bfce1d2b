/*
 * Lets the user pick product categories for the store saved in Dao and then starts BeaconActivity
 * with the beacons that match them. setData shows CategoriesFragment and fetches all beacons of
 * the selected store into Dao. goToNextActivity saves the selection and, if it is not empty,
 * filtrareBeacons asks the server for matching beacons, stores them and opens BeaconActivity.
 * isOnCategories tells whether the chosen-categories overlay is showing; the start button and the
 * back key either go forward or return from it, and onBackPressed undoes the label changes made in
 * startChosenCategoryFragment.
 */
package eu.cysanex.beacons.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.fragments.CategoriesFragment;
import eu.cysanex.beacons.fragments.ChosenCategoriesFragment;
import eu.cysanex.beacons.holders.AllBeacons;
import eu.cysanex.beacons.holders.BeaconFilter;
import eu.cysanex.beacons.holders.Category;
import eu.cysanex.beacons.holders.FilterBeacons;
import eu.cysanex.beacons.holders.Store;
import eu.cysanex.beacons.retrofit.RestClient;
import eu.cysanex.beacons.x_base.BaseActivityFragments;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CategoriiActivity extends BaseActivityFragments {

	/*VIEWS*/

	public static TextView txt_nr_categories;
	/**
	 * True while the category list shows, false while the chosen-categories overlay is added on
	 * top of it.
	 */
	private boolean isOnCategories;
	
	Toast myToast;
	CategoriesFragment categoriesFragment;
	ChosenCategoriesFragment chosenCategoriesFragment;
	public static final String EMPTY_MAPS = "empty_maps";
	
	private AllBeacons allBeaconsForStoreSelected;


	@Override
	protected int getLayoutResId() {
		return R.layout.categorii_activity;
	}
	
	@Override
	protected void init() {
		super.init();
		isOnCategories = true;
		categoriesFragment = new CategoriesFragment();
		chosenCategoriesFragment = new ChosenCategoriesFragment();
	}
	
	@Override
	protected void linkUI() {
		super.linkUI();
		txt_nr_categories = views.getTextView(R.id.txt_nr_category);
	}
	public void setNrCategories(int nr) {
		txt_nr_categories.setText(nr + "");
	}
	
	/**
	 * Reuses one Toast, so repeated calls replace the message instead of queueing new ones.
	 */
	public void showToast(String text) {
		if (myToast == null) {
			myToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		} else {
			myToast.setText(text);
			myToast.setDuration(Toast.LENGTH_SHORT);
		}

		myToast.show();
	}
	private void cancelAllToasts(){
		if(myToast!=null)
			myToast.cancel();
	}

	@Override
	protected void setData() {
		super.setData();
		// Replaces the fragment made in init with a new one as the base layer.
		categoriesFragment = new CategoriesFragment();
		setFragment(categoriesFragment);	
		
		// Needs a selected store saved in Dao; its id picks which beacons to fetch.
		Store storeSelected = Dao.getInstance(this).readSelectedStore();
		int store_id = storeSelected.getId();
		System.out.println("store_id="+store_id);
		RestClient.getUserApi(this).getBeacons("YOUR_API_TOKEN", store_id, new Callback<AllBeacons>() {
			@Override
			public void success(AllBeacons beacons, Response response) {
				// Only a non-error response is kept and written to Dao; a failed call is only
				// logged and writes nothing.
				if(beacons!=null && !beacons.isError()){
					System.out.println("SUCCES getBeacons");
					if(beacons!=null){
						allBeaconsForStoreSelected  = beacons;
					}
					Dao.getInstance(CategoriiActivity.this).writeBeacons(beacons.getItems());
				}
			}
			@Override
			public void failure(RetrofitError error) {
				System.out.println("failure getBeacons");
				
			}
		});
	}

	@Override
	protected void setActions() {
		super.setActions();
		views.get(R.id.btn_start).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The same button goes forward from the category list but acts as back
						// while the overlay is showing.
						if(isOnCategories){
							goToNextActivity();
						}else{
							onBackPressed();
						}
					}
		});
		views.get(R.id.categorii_section_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if(isOnCategories){
							startChosenCategoryFragment();
						}
					}
		});
		views.get(R.id.harta_section_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						goToNextActivity();
					}
		});
		
	}
	
	
	private void goToNextActivity() {
		
		sortBeaconsDependingCategory();
		
		Dao dao = new Dao(this);
		// The selection is saved before the empty check, so an empty list is stored as well.
		dao.writeSelectedCategoryList(categoriesFragment.getSelectedCategories());
		
		if(categoriesFragment.getSelectedCategories().isEmpty()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setPositiveButton("ok", null);
			// The alert cannot be dismissed with back; only its ok button closes it.
			builder.setCancelable(false);
			builder.setMessage("Va rugam sa selectati cel putin o categorie!");
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}else{
			filtrareBeacons();
		}
		
	}

	
	private void  filtrareBeacons() {
		// Reads back the selection that goToNextActivity has just saved, so the request uses what
		// is in Dao.
		ArrayList<Category> categoriesSelected = Dao.getInstance(this).readSelectedCategoryList();
		System.out.println("categoriesSelected.size()="+categoriesSelected.size());
		// Builds the subcategory id list, e.g. ids 4 and 9 give "[4,9]", and no ids give "[]".
		String categories = "[";
		for(int i=0; i<categoriesSelected.size(); i++){
			for(int j=0; j<categoriesSelected.get(i).getSubcategories().size(); j++){
				categories +=categoriesSelected.get(i).getSubcategories().get(j).getId()+",";
			}
		}
		if(categories.endsWith(",")){
			categories = categories.substring(0, categories.length()-1)+"]";
		}else{
			categories += "]";
		}
		System.out.println("categories="+categories);
		Store storeSelected = Dao.getInstance(this).readSelectedStore();
		int store_id = storeSelected.getId();
		RestClient.getUserApi(this).getBeaconsFilter("YOUR_API_TOKEN", store_id, categories, new Callback<FilterBeacons>() {
			@Override
			public void success(FilterBeacons filterBeacons, Response response) {
				// Nothing happens on an error flag or a failed request, and the user stays on this
				// screen.
				if(filterBeacons!=null&&!filterBeacons.isError()){
					System.out.println("SUCCES getBeaconsFilter");
					// An empty result is stored as an empty list that replaces any earlier filter
					// list, so BeaconActivity finds no match for any beacon.
					if (filterBeacons.getItems().size() > 0) {
						Dao.getInstance(CategoriiActivity.this).writeBeaconsFilter(filterBeacons.getItems());
					}else{
						Dao.getInstance(CategoriiActivity.this).writeBeaconsFilter( new ArrayList<BeaconFilter>() );

					}
					cancelAllToasts();
					Intent newIntent = new Intent(CategoriiActivity.this, BeaconActivity.class);
					// With CLEAR_TOP and SINGLE_TOP, a BeaconActivity already in the task comes to
					// the front with the activities above it closed, and it receives this intent
					// instead of being recreated.
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(newIntent);
					
					if(filterBeacons!=null&&filterBeacons.getItems()!=null){
						for(int i=0; i<filterBeacons.getItems().size(); i++){
							System.out.println("Beacon "+i+"= "+filterBeacons.getItems().get(i).getName());
						}
					}
				}
			}
			@Override
			public void failure(RetrofitError error) {
				System.out.println("failure getBeacons");
				
			}
		});
	}
	
	private void sortBeaconsDependingCategory() {
		if(allBeaconsForStoreSelected!=null){
			
		}
		
	}

	@Override
	public void onBackPressed() {
		// Closing the overlay restores the labels set in startChosenCategoryFragment and passes
		// the shown count back to categoriesFragment before the fragment is popped.
		if(!isOnCategories){
			isOnCategories = true;
			views.getButton(R.id.btn_start).setText(getResources().getString(R.string.start_route));
			views.getTextView(R.id.txt_nr_cateogries).setBackgroundResource(R.drawable.ic_launcher);
			views.getTextView(R.id.txt_nr_cateogries).setText("  ");
			views.getTextView(R.id.categorii_alege_cat_tv).setText(getResources().getString(R.string.choose_category));
			categoriesFragment.setNrCategories(Integer.parseInt(txt_nr_categories.getText().toString()));
			super.onBackPressed();
		}else{
			// On the category list the fragment handles back first; the activity's own back runs
			// only when it returns true.
			if(categoriesFragment.onBackPressed()){
				super.onBackPressed();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void startChosenCategoryFragment(){
		
		Dao dao = new Dao(this);
		dao.writeSelectedCategoryList(categoriesFragment.getSelectedCategories());
		
		
		// An empty selection gets a toast and no overlay, and isOnCategories stays true.
		if(categoriesFragment.getSelectedCategories().isEmpty()){
			Toast.makeText(this, "Va rugam sa selectati cel putin o categorie", Toast.LENGTH_LONG).show();
		}else {
			chosenCategoriesFragment = new ChosenCategoriesFragment();
			addFragment(chosenCategoriesFragment);
			isOnCategories = false;
			views.getButton(R.id.btn_start).setText(getResources().getString(R.string.return_to_categories));
			views.getTextView(R.id.txt_nr_cateogries).setBackgroundResource(R.drawable.red_circle_bg);
			// The badge shows how many categories are selected, for example 3 for three.
			views.getTextView(R.id.txt_nr_cateogries).setText(categoriesFragment.getSelectedCategories().size() + "");
			views.getTextView(R.id.categorii_alege_cat_tv).setText(getResources().getString(R.string.chosen_categories));
		}
		
	}

	@Override
	protected int getFragmentContainerId() {
		return R.id.fragment_container;
	}

}
