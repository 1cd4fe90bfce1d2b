package eu.cysanex.beacons.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.fragments.ChooseStoreFragment;
import eu.cysanex.beacons.fragments.StoreListFragment;
import eu.cysanex.beacons.fragments.TutorialFirstFragment;
import eu.cysanex.beacons.fragments.TutorialSecondFragment;
import eu.cysanex.beacons.fragments.TutorialThirdFragment;
import eu.cysanex.beacons.fragments.WelcomeFragment;
import eu.cysanex.beacons.holders.CategoryList;
import eu.cysanex.beacons.holders.Store;
import eu.cysanex.beacons.holders.StoreList;
import eu.cysanex.beacons.retrofit.RestClient;
import eu.cysanex.beacons.utils.Utils;
import eu.cysanex.beacons.x_base.BaseActivityFragments;
import eu.cysanex.beacons.x_base.BaseAdapterPagerFragments;
import eu.cysanex.beacons.x_base.BaseRequest;
import eu.cysanex.beacons.x_base.DownloadRequest;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The app's start: loads the store and category lists, shows the tutorial pages and the welcome
 * screen, then the store chooser. A picked store is saved and its map archive downloaded to where
 * RouteFragment reads it; the categories screen follows.
 */
public class WelcomeActivity extends BaseActivityFragments {

    private ChooseStoreFragment chooseStoreFragment;

    @Override
    protected int getLayoutResId() {
        return R.layout.welcome_activity;
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.fragment_container;
    }

    @Override
    protected void init() {
        super.init();
        // The store list and the categories screens only read these lists from the Dao. A failure
        // is only logged.
        RestClient.getUserApi(this).getStoreList(RestClient.API_SECURITY_KEY, new Callback<StoreList>() {
            @Override
            public void success(StoreList storeList, Response response) {
                if (storeList != null && !storeList.isError())
                    Dao.getInstance(WelcomeActivity.this).writeStoreList(storeList.getItems());
            }

            @Override
            public void failure(RetrofitError error) {
                System.out.println("failure getStoreList");
            }
        });
        RestClient.getUserApi(this).getCategoryList(RestClient.API_SECURITY_KEY, new Callback<CategoryList>() {
            @Override
            public void success(CategoryList categoryList, Response response) {
                if (categoryList != null && !categoryList.isError())
                    Dao.getInstance(WelcomeActivity.this).writeCategoryList(categoryList.getItems());
            }

            @Override
            public void failure(RetrofitError error) {
                System.out.println("failure getCategoryList");
            }
        });
    }

    @Override
    protected void setData() {
        super.setData();
        ((ViewPager) views.get(R.id.pager_tutorial)).setAdapter(new BaseAdapterPagerFragments(fragmentManager, new Fragment[]{
                TutorialFirstFragment.newInstance(getString(R.string.tutorial_first_text)),
                TutorialSecondFragment.newInstance(getString(R.string.tutorial_second_text)),
                TutorialThirdFragment.newInstance(getString(R.string.tutorial_third_text))}));
        setFragment(new WelcomeFragment());
    }

    /**
     * One instance, so a store picked later labels the button on screen.
     */
    public ChooseStoreFragment getChooseStoreFragment() {
        if (chooseStoreFragment == null) chooseStoreFragment = new ChooseStoreFragment();
        return chooseStoreFragment;
    }

    public void showStores() {
        addFragment(new StoreListFragment());
    }

    /**
     * Called with the picked store, or with null when the list is closed before any pick; either
     * way the list is closed.
     */
    public void setStore(Store store) {
        if (store != null) {
            Dao.getInstance(this).writeSelectedStore(store);
            getChooseStoreFragment().setStore(store.getName());
            downloadArchive(store);
            startActivity(new Intent(this, CategoriiActivity.class));
        }
        fragmentManager.popBackStack();
    }

    /**
     * Saves the store's map archive as Download/<name with spaces as '_'>.zip in the app's external
     * files, the file RouteFragment opens.
     */
    private void downloadArchive(Store store) {
        String path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + Utils.concatSeparateWords(store.getName()) + ".zip";
        new DownloadRequest(this, store.getMap(), path, new BaseRequest.Callback<String>() {
            @Override
            public void onResponse(String filePath) {
                System.out.println("map archive saved: " + filePath);
            }
        }).run();
    }
}
