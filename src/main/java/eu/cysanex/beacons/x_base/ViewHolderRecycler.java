package eu.cysanex.beacons.x_base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * RecyclerView holder with the same lookups as ViewHolder: views are found under root by id and
 * kept.
 */
public class ViewHolderRecycler extends RecyclerView.ViewHolder
{
    View root;
    private SparseArray<View> views = new SparseArray<>();

    public ViewHolderRecycler(View root)
    {
        super(root);
        this.root = root;
    }

    public View get(int id)
    {
        View view = views.get(id);
        if (view == null)
        {
            view = root.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public TextView getTextView(int id)
    {
        return (TextView) get(id);
    }
}
