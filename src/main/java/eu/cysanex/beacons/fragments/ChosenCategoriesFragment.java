/*
 * Shows the selected categories read from the Dao in a sectioned HeaderListView. init reads the
 * selection and builds the ChosenCategoriesAdapter around it, linkUI looks up the list view, and
 * setData joins the two. setData therefore needs both init and linkUI to have run before it, or it
 * meets a null field. The selection is read once per init call.
 */
package eu.cysanex.beacons.fragments;

import android.util.Log;

import com.applidium.headerlistview.HeaderListView;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.activities.CategoriiActivity;
import eu.cysanex.beacons.adapters.ChosenCategoriesAdapter;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.holders.Category;
import eu.cysanex.beacons.holders.ChosenCategory;
import eu.cysanex.beacons.x_base.BaseFragment;

import java.util.ArrayList;

public class ChosenCategoriesFragment extends BaseFragment {

    private static final String TAG = "ChosenCategFragment";
    HeaderListView hd_lst_view;
    ArrayList<ChosenCategory> categories;
    CategoriiActivity categoriiActivity;
    ChosenCategoriesAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.chosen_categories_fragment;
    }

    @Override
    protected void init() {
        super.init();

        categories = new ArrayList<ChosenCategory>();
        ArrayList<Category> selectedCat = new Dao(getActivity()).readSelectedCategoryList();

        // Logs the selection's toString output for debugging.
        Log.d(TAG, "Selected: " + selectedCat.toString());
        adapter = new ChosenCategoriesAdapter(selectedCat,
                activityFragments);
    }

    @Override
    protected void linkUI() {
        super.linkUI();

        // Looked up through mainView.findViewById and cast to the library's HeaderListView type.
        hd_lst_view = (HeaderListView) mainView.findViewById(R.id.hd_lst_view);
    }

    @Override
    protected void setData() {
        super.setData();

        hd_lst_view.setAdapter(adapter);
    }

    @Override
    protected void setActions() {
        super.setActions();
    }
}
