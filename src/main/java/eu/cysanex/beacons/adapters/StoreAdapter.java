/*
 * Lists stores by name and highlights the one saved as selected: that row gets white text on blue,
 * and all others get blue on white. The selected store is reread through Dao on every row bind, so
 * a newly saved choice shows as rows are rebound.
 */
package eu.cysanex.beacons.adapters;

import android.content.Context;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.holders.Store;
import eu.cysanex.beacons.x_base.BaseAdapter;
import eu.cysanex.beacons.x_base.ViewHolder;

import java.util.ArrayList;

public class StoreAdapter extends BaseAdapter<Store> {

    private Store selectedStore;
    private ArrayList<Store> dataSet;
    private Context context;
    public StoreAdapter(Context context, ArrayList<Store> dataSet) {
        super(context, R.layout.store_item, dataSet);
        this.dataSet = dataSet;
        this.context = context;
    }

    @Override
    protected void setData(ViewHolder views, Store item, int pos) {
        views.getTextView(R.id.txt_item).setText(item.getName());

        // Stores are matched by name, so two stores with the same name would both be highlighted.
        // Every branch sets both text and background color, so a recycled row never keeps an old
        // highlight.
        selectedStore= Dao.getInstance(context).readSelectedStore();
        if(selectedStore!=null){
            if (selectedStore.getName().equals(item.getName())) {
                views.getTextView(R.id.txt_item).setTextColor(context.getResources().getColor(R.color.white));
                views.getTextView(R.id.txt_item).setBackgroundColor(context.getResources().getColor(R.color.blue));
            } else {
                views.getTextView(R.id.txt_item).setTextColor(context.getResources().getColor(R.color.blue));
                views.getTextView(R.id.txt_item).setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }else{
            views.getTextView(R.id.txt_item).setTextColor(context.getResources().getColor(R.color.blue));
            views.getTextView(R.id.txt_item).setBackgroundColor(context.getResources().getColor(R.color.white));
        }
    }
}
