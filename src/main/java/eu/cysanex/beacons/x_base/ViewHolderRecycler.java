package eu.cysanex.beacons.x_base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * RecyclerView holder with the same lookups as ViewHolder, which it hands them to.
 */
public class ViewHolderRecycler extends RecyclerView.ViewHolder
{
    View root;
    private final ViewHolder views;

    public ViewHolderRecycler(View root)
    {
        super(root);
        this.root = root;
        views = new ViewHolder(root);
    }

    public View get(int id)
    {
        return views.get(id);
    }

    public TextView getTextView(int id)
    {
        return views.getTextView(id);
    }
}
