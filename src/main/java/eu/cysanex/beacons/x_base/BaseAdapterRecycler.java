package eu.cysanex.beacons.x_base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * This adapter is extended in order to be able to show a list of items. for example a list of bookmarks etc
 */
public abstract class BaseAdapterRecycler<T> extends RecyclerView.Adapter<ViewHolderRecycler>
{
    protected Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<T> items;
    private Integer layoutResId;

    /**
     * Use this constructor unless getItemView is overridden. The other constructor leaves
     * layoutResId null, and inflating with it then throws.
     */
    public BaseAdapterRecycler(Context context, int layoutResId, ArrayList<T> dataSet)
    {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.layoutResId = layoutResId;
        this.items = dataSet;
    }


    public BaseAdapterRecycler(Context context, ArrayList<T> items)
    {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public ViewHolderRecycler onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View v;
        // When overridden, getItemView is called twice and the second result is used. Each call
        // must return a new view, since RecyclerView cannot attach one view to several holders.
        if (getItemView() == null)
        {
            // attachToRoot is false because RecyclerView adds the view itself. The parent still
            // supplies layout parameters.
            v = layoutInflater.inflate(layoutResId, viewGroup, false);
        }
        else
            v = getItemView();


        ViewHolderRecycler view_holder = new ViewHolderRecycler(v);
        return view_holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolderRecycler viewHolderRecycler, final int pos)
    {


        setData(viewHolderRecycler, items.get(pos), pos);
        setActions(viewHolderRecycler, items.get(pos), pos);

        // The reported position is the holder's position at click time, which rows shifted by
        // range notifications keep up to date without a new bind.
        viewHolderRecycler.root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checked at click time, so a listener set after binding still receives clicks. A
                // row removed but still on screen has no position and reports nothing.
                if (mItemClickListener != null && viewHolderRecycler.getAdapterPosition() != RecyclerView.NO_POSITION)
                    mItemClickListener.onItemClick(viewHolderRecycler.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    protected View getItemView()
    {
        return null; //override me
    }

    protected abstract void setData(ViewHolderRecycler viewHolderRecycler, T itemT, int pos);

    protected void setActions(ViewHolderRecycler viewHolderRecycler, T itemT, int pos)
    {
        /* override me */
    }


    //IItemClickListener
    public OnItemClickListener mItemClickListener;

    public static interface OnItemClickListener
    {
        public void onItemClick(int pos);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener)
    {
        this.mItemClickListener = mItemClickListener;

    }
}
