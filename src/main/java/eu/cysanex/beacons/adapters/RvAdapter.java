/*
 * Binds strings to RecyclerView rows. Each row's txt_item_rv shows the string, and its btn_item
 * gets a listener that prints the row's position.
 */
package eu.cysanex.beacons.adapters;

import android.content.Context;
import android.view.View;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.x_base.BaseAdapterRecycler;
import eu.cysanex.beacons.x_base.ViewHolderRecycler;

import java.util.ArrayList;

public class RvAdapter extends BaseAdapterRecycler<String> {
    private ArrayList<String> dataSet;
    private Context context;
    private int layoutResId;
    public RvAdapter(Context context, int layoutResId, ArrayList<String> dataSet) {
        super(context, layoutResId, dataSet);
        this.dataSet = dataSet;
        this.context = context;
        this.layoutResId = layoutResId;
    }

    /**
     * This constructor passes no layout id, and layoutResId keeps its default of 0.
     */
    public RvAdapter(Context context, ArrayList<String> items) {
        super(context, items);
        this.dataSet = items;
        this.context = context;
    }
    @Override
    protected void setData(ViewHolderRecycler views, String item, int pos) {
        views.getTextView(R.id.txt_item_rv).setText(item);
    }


    @Override
    protected void setActions(ViewHolderRecycler views, String item, int pos) {
        // The superclass actions run first, then btn_item's listener is set, replacing any earlier
        // one on that view. The printed pos is the value captured at bind time.
        super.setActions(views, item, pos);
        views.get(R.id.btn_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("click btn -" + pos+" - din Adapter");
            }
        });
    }

    @Override
    protected View getItemView() {
        return super.getItemView();
    }
}
