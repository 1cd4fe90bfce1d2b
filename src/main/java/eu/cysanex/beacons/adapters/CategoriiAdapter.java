/*
 * Feeds a list of Category items to an Android adapter view, inflating category_item rows that
 * show each category's name, a remote icon and a colored background. The caller marks one row with
 * setSelectedPosition. That row gets a flat fill of the category color, and every other row gets a
 * layered circle drawable tinted with the same color. selectedPosition starts at -1, so no row is
 * drawn as selected until it is set.
 */
package eu.cysanex.beacons.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.holders.Category;
import eu.cysanex.beacons.utils.PicassoUtils;

import java.util.ArrayList;

public class CategoriiAdapter extends BaseAdapter {
    private Activity mContext;
    private ArrayList<Category> categories;
    private int selectedPosition;


        public CategoriiAdapter(Activity context, ArrayList<Category> categories) {
            this.mContext = context;
            this.categories = categories;
            selectedPosition = -1;
        }
    /**
     * Only stores the index. A row shows the change the next time getView runs for it.
     */
    public void setSelectedPosition(int selectedPosition){
        this.selectedPosition=selectedPosition;

    }
        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            View view = null;
            // A position at or past the list size returns a null view instead of throwing.
            if(position < categories.size()) {
                Category category = categories.get(position);
                if (convertView == null) {

                        convertView = mContext.getLayoutInflater().inflate(R.layout.category_item, null);



                }



                ImageView img_icon;
                img_icon=(ImageView)convertView.findViewById(R.id.img_icon);
                ImageView img_bg=(ImageView)convertView.findViewById(R.id.img_bg);
                TextView txt_item=(TextView)convertView.findViewById(R.id.txt_item);
                // An empty color skips the background step. A non-empty one must be a form
                // Color.parseColor accepts, such as #RRGGBB, or it throws
                // IllegalArgumentException.
                if(!category.getColor().isEmpty()) {
                    if (selectedPosition != position)  {
                        // mutate() gives this row its own drawable state, so tinting the shape
                        // layer doesn't recolor other views using red_circle_bg. The casts require
                        // the resource to be a LayerDrawable whose layer with id shape is a
                        // GradientDrawable.
                        Drawable drawable = mContext.getResources().getDrawable(R.drawable.red_circle_bg).mutate();
                        GradientDrawable solidColor = (GradientDrawable) ((LayerDrawable) drawable).findDrawableByLayerId(R.id.shape);
                        solidColor.setColor(Color.parseColor(category.getColor()));
                        img_bg.setBackground(drawable);
                    }else{
                        img_bg.setBackgroundColor(Color.parseColor(category.getColor()));
                    }



                }
                PicassoUtils.load(mContext, categories.get(position).getFile_url(), img_icon);
                img_icon.setPadding(15, 15, 15, 15);
                txt_item.setText(categories.get(position).getName());

                view = convertView;

            }

            return view;
        }
    }
