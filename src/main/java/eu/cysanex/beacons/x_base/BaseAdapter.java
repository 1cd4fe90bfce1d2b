package eu.cysanex.beacons.x_base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * List adapter over the caller's own list: each row is inflated once with a ViewHolder as its tag,
 * then filled by setData and setActions.
 */
public abstract class BaseAdapter<T> extends ArrayAdapter<T>
{
    protected Context context;
    private int layoutResId;

    public BaseAdapter(Context context, int layoutResId, ArrayList<T> dataSet)
    {
        super(context, layoutResId, dataSet);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder views = (ViewHolder) convertView.getTag();

        setData(views, getItem(pos), pos);
        setActions(views, getItem(pos), pos);
        return convertView;
    }

    protected abstract void setData(ViewHolder views, T item, int pos);

    protected void setActions(ViewHolder views, T item, int pos)
    {
        //override me
    }
}
