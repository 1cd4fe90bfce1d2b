/*
 * Lists the stores read from Dao and reports the chosen one to the host WelcomeActivity. Tapping a
 * row records its position and store, redraws the visible rows and hands the store to setStore.
 * The close button hands over the last store tapped, which is null if none was tapped.
 * downloadArchive queues a file download through the system DownloadManager.
 */
package eu.cysanex.beacons.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.activities.WelcomeActivity;
import eu.cysanex.beacons.adapters.StoreAdapter;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.holders.Store;
import eu.cysanex.beacons.x_base.BaseFragment;

import java.util.ArrayList;

public class StoreListFragment extends BaseFragment {

    /**
     * Marks that no row has been tapped yet.
     */
    private static final int NO_POSITION = -1;
    public static String API_KEY = "YOUR_API_KEY";
    ListView lst_stores;
    ImageView img_close;
    private StoreAdapter adapter;
    private int lastSelectedPosition = NO_POSITION;
    private Store lastSelectedStore;
    private WelcomeActivity parentActivity;
    private ArrayList<Store> storeList;

    @Override
    protected int getLayoutResId() {
        return R.layout.store_list_fragment;
    }

    @Override
    protected void init() {
        super.init();
        // The host must be a WelcomeActivity; any other host makes this cast throw a
        // ClassCastException.
        parentActivity = (WelcomeActivity) activityFragments;
    }

    @Override
    protected void linkUI() {
        super.linkUI();
        lst_stores = views.getListView(R.id.lst_stores);
        img_close = views.getImageView(R.id.img_close);
    }

    @Override
    protected void setData() {
        super.setData();

        storeList = Dao.getInstance(getActivity()).readStoreList();

        adapter = new StoreAdapter(getActivity(), storeList);
        lst_stores.setAdapter(adapter);
    }

    @Override
    protected void setActions() {
        super.setActions();

        lst_stores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes storeList directly, because the adapter is built from the same
                // list.
                lastSelectedPosition = position;
                lastSelectedStore = storeList.get(position);
                lst_stores.invalidateViews();
                parentActivity.setStore(lastSelectedStore);
            }
        });

        img_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                parentActivity.setStore(lastSelectedStore);
            }
        });
    }

    private void downloadArchive(String url) {
        // The download manager fetches the URL in the background, shows a notification while it
        // runs and lets the media scanner index the finished file.
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));

        r.allowScanningByMediaScanner();
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // get download service and enqueue file
        DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(r);
    }

}
