package eu.cysanex.beacons.adapters;

import android.content.Context;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.holders.BeaconFilter;
import eu.cysanex.beacons.utils.PicassoUtils;
import eu.cysanex.beacons.x_base.BaseAdapter;
import eu.cysanex.beacons.x_base.ViewHolder;

import java.util.ArrayList;

public class PromotionAdapter extends BaseAdapter<BeaconFilter> {

    public PromotionAdapter(Context context, ArrayList<BeaconFilter> dataSet) {
        super(context, R.layout.item_promotion, dataSet);
    }

    @Override
    protected void setData(ViewHolder views, BeaconFilter item, int pos) {
        views.getTextView(R.id.txt_name).setText(item.getPromo_title());
        // The image loads only for a non-null, non-empty value that starts with "http". Otherwise
        // img_icon is reset, so a recycled row doesn't keep another promotion's photo.
        if(item.getPromo_photo()!=null&&!item.getPromo_photo().isEmpty()&&item.getPromo_photo().startsWith("http")) PicassoUtils.load(getContext(), item.getPromo_photo(), views.getImageView(R.id.img_icon));
        else PicassoUtils.load(getContext(), "", views.getImageView(R.id.img_icon));
        // The price is shown as stored, followed by the currency suffix " LEI".
        views.getTextView(R.id.txt_price).setText(item.getPromo_new_price() + " LEI");
    }
}
