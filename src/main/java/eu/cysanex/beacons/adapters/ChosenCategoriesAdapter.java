/*
 * Shows the chosen categories as sections of a header list, with a category header followed by one
 * row per subcategory. Each row mirrors its subcategory's isCheck flag. Checked rows get a
 * translucent tint of the category color, white struck-through text and a ticked box. Unchecked
 * rows are white with black text. Tapping a row flips the flag, restyles the row at once, and
 * moves the number in CategoriiActivity.txt_nr_categories down by one on check and up by one on
 * uncheck.
 */
package eu.cysanex.beacons.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.headerlistview.SectionAdapter;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.activities.CategoriiActivity;
import eu.cysanex.beacons.holders.Category;
import eu.cysanex.beacons.holders.SubCategory;
import eu.cysanex.beacons.utils.PicassoUtils;

import java.util.ArrayList;

public class ChosenCategoriesAdapter extends SectionAdapter {
    private static final String LOG_TAG = "ChosenCategoriesAdapter";
    /**
     * Holds the caller's own list reference, so the isCheck changes made on tap land in the
     * caller's SubCategory objects.
     */
    ArrayList<Category> chosenCategories;
    Activity context;

    public ChosenCategoriesAdapter(ArrayList<Category> categories, Activity context) {

        this.chosenCategories = categories;
        this.context = context;
    }

    @Override
    public int numberOfSections() {
        return chosenCategories.size();
    }

    @Override
    public int numberOfRows(int i) {
        // A section index of -1 yields -1 rows. Any other index is looked up directly and must be
        // in range.
        int rows = -1;
        if (i != -1) {
            rows = chosenCategories.get(i).getSubcategories().size();
        }
        return rows;
    }

    private int darkerColor(String sColor, float degree) {
        float[] hsv = new float[3];
        int color = Color.parseColor(sColor);
        Color.colorToHSV(color, hsv);
        hsv[2] *= degree;
        return Color.HSVToColor(hsv);
    }

    @Override
    public View getRowView(final int section, final int row, View convertView, ViewGroup viewGroup) {

        // A recycled view may arrive here, so both check branches below set every style the other
        // branch changes.
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.chosen_item, null);
        }

        final SubCategory subCat = chosenCategories.get(section).getSubcategories().get(row);
        final CheckBox chosen_item_checkbox;

        final LinearLayout ln_main;

        final TextView txt_name;
        ln_main = (LinearLayout) convertView.findViewById(R.id.ln_main);

        txt_name = (TextView) convertView.findViewById(R.id.txt_name);


        chosen_item_checkbox = (CheckBox) convertView.findViewById(R.id.chosen_item_checkbox);

        System.out.println(section+"/"+row+"- "+subCat.isCheck());

        chosen_item_checkbox.setChecked(subCat.isCheck());
        if (subCat.isCheck()) {
            // category color with a translucent alpha prefix
            String cc = chosenCategories.get(section).getColor();
            // For example, "#3366CC" becomes "#593366CC", the same color with an alpha byte in
            // front. The stored color must be six hex digits, since an eight-digit one would
            // become ten and make Color.parseColor throw.
            cc = "#59" + cc.replace("#", "");
            txt_name.setBackgroundColor(Color.parseColor(cc));
            chosen_item_checkbox.setBackgroundColor(Color.parseColor(cc));
            txt_name.setTextColor(context.getResources().getColor(R.color.white));
            txt_name.setPaintFlags(txt_name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else{
            txt_name.setBackgroundColor(context.getResources().getColor(R.color.white));
            chosen_item_checkbox.setBackgroundColor(context.getResources().getColor(R.color.white));
            txt_name.setTextColor(context.getResources().getColor(R.color.black));
            // Setting flags to 0 removes the strike-through along with any other paint flag the
            // view had.
            txt_name.setPaintFlags(0);
        }

        // A fresh listener is set on each bind and replaces the previous one, so the captured
        // subCat, section and row match what the view now shows.
        ln_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle is decided by the checkbox state, and each branch then sets the
                // checkbox and subCat together so they stay equal.
                if (chosen_item_checkbox.isChecked()) {
                    chosen_item_checkbox.setChecked(false);
                    // The counter text must parse as a plain integer, or parseInt throws
                    // NumberFormatException. Unchecking adds one, so 3 becomes 4.
                    new CategoriiActivity().setNrCategories(Integer.parseInt(CategoriiActivity.txt_nr_categories.getText().toString()) + 1);
                    chosen_item_checkbox.setBackgroundColor(context.getResources().getColor(R.color.white));
                    subCat.setIsCheck(false);
                    txt_name.setBackgroundColor(context.getResources().getColor(R.color.white));
                    txt_name.setTextColor(context.getResources().getColor(R.color.black));
                    txt_name.setPaintFlags(0);
                    Log.d(LOG_TAG," selecting category " + section + " subcategory: "+row);

                } else {
                    chosen_item_checkbox.setChecked(true);
                    subCat.setIsCheck(true);

                    // Checking subtracts one, so 4 becomes 3.
                    new CategoriiActivity().setNrCategories(Integer.parseInt(CategoriiActivity.txt_nr_categories.getText().toString()) - 1);

                    Category category = chosenCategories.get(section);
                    String cc = chosenCategories.get(section).getColor();
                    cc = "#59" + cc.replace("#", "");
                    chosen_item_checkbox.setBackgroundColor(Color.parseColor(cc));

                    txt_name.setBackgroundColor(Color.parseColor(cc));
                    txt_name.setTextColor(context.getResources().getColor(R.color.white));

                    txt_name.setPaintFlags(txt_name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    Log.d(LOG_TAG, " deselecting category " + section + " subcategory: " + row);

                }
            }
        });

        txt_name.setText(subCat.getName());
        Log.d(LOG_TAG, "Requested row: " + row + " *** " + subCat.getName() + "  from section: " + section + " *** " + chosenCategories.get(section).getName());
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.chosen_header_item, null);
        }

        Category category = chosenCategories.get(section);

        final TextView txt_name;
        LinearLayout ln_main;
        ImageView img_icon;

        txt_name = (TextView) convertView.findViewById(R.id.txt_name);
        ln_main = (LinearLayout) convertView.findViewById(R.id.ln_main);
        img_icon = (ImageView) convertView.findViewById(R.id.img_icon);

        txt_name.setText(category.getName());

        // An empty color or file_url skips that step, leaving the header's existing background or
        // image as it was.
        if (!category.getColor().isEmpty()) {
            ln_main.setBackgroundColor(Color.parseColor(category.getColor()));

        }

        if (!category.getFile_url().isEmpty()) {
            PicassoUtils.load(context, category.getFile_url(), img_icon);
        }

        Log.d(LOG_TAG, "Requested  section: " + section + " *** " + category.getName());
        return convertView;
    }



    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
        super.onRowItemClick(parent, view, section, row, id);
    }

    @Override
    public Object getRowItem(int section, int row) {
        // Returns the same SubCategory object that getRowView binds for that position.
        return chosenCategories.get(section).getSubcategories().get(row);
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        // Every section gets a header, even one with no subcategories.
        return true;
    }

    @Override
    protected int getSection(int position) {
        return super.getSection(position);
    }

    @Override
    protected int getRowInSection(int position) {
        return super.getRowInSection(position);
    }


}
