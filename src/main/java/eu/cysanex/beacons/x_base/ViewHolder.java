/*
 * Caches the child views of one root by id in a SparseArray; the typed getters are just casts over
 * get.
 */
package eu.cysanex.beacons.x_base;

import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Looks views up under one root and keeps each found view, so a second lookup costs nothing.
 */
public class ViewHolder
{
    private View root;
    private SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View root)
    {
        this.root = root;
    }

    public View get(int id)
    {
        View view = views.get(id);
        // A miss stores whatever findViewById returned, even null, so an id absent from the layout
        // is searched again on every call.
        if (view == null)
        {
            view = root.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    /**
     * Each typed getter throws ClassCastException when the id names a view of another type.
     */
    public TextView getTextView(int id)
    {
        return (TextView) get(id);
    }

    public Button getButton(int id)
    {
        return (Button) get(id);
    }

    public ImageView getImageView(int id)
    {
        return (ImageView) get(id);
    }

    public ListView getListView(int id)
    {
        return (ListView) get(id);
    }

    public LinearLayout getlinearLayout(int id)
    {
        return (LinearLayout) get(id);
    }
}
