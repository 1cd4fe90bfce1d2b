/*
 * Pages plain views for a ViewPager from a data list and reuses views from destroyed pages.
 * destroyItem puts each removed view in a pool, and instantiateItem takes a view from the pool
 * before it inflates a new one. Each inflated view carries a ViewHolder as its tag, and subclasses
 * fill the page through setData and then setActions.
 */
package eu.cysanex.beacons.x_base;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class BaseAdapterPagerViews<T> extends PagerAdapter
{
    protected Context context;
    private LayoutInflater layoutInflater;
    private ArrayList<T> pageViewsDataSet;
    /**
     * A pool of views that destroyItem detached; they all come from layoutResId, so any of them
     * fits any page.
     */
    private ArrayList<View> convertableViews;
    private int layoutResId;

    public BaseAdapterPagerViews(Context context, int layoutResId, ArrayList<T> dataSet)
    {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertableViews = new ArrayList<>();
        this.layoutResId = layoutResId;
        this.pageViewsDataSet = dataSet;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pos)
    {
        View pageView;
        if (convertableViews.isEmpty())
        {
            // Inflated with a null root, so the layout params of the layout's root element are not
            // applied. The holder is attached once here and stays with the view through reuse.
            pageView = layoutInflater.inflate(layoutResId, null);
            pageView.setTag(new ViewHolder(pageView));
        }
        else
            pageView = convertableViews.remove(0);
        // Valid for both branches, because pooled views were inflated above and kept their tag.
        ViewHolder views = (ViewHolder) pageView.getTag();

        // A reused view still shows the previous page's content, so setData must set every field
        // it uses.
        setData(views, pageViewsDataSet.get(pos), pos);
        setActions(views, pageViewsDataSet.get(pos), pos);

        container.addView(pageView);
        return pageView;
    }

    protected void setData(ViewHolder views, T item, int pos)
    {
        //override me
    }

    protected void setActions(ViewHolder views, T item, int pos)
    {
        //override me
    }


    @Override
    public void destroyItem(ViewGroup container, int pos, Object object)
    {
        container.removeView((View) object);
        // object is the view returned by instantiateItem, so it can be put back in the pool as-is.
        convertableViews.add((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the page view itself as its key, so a plain identity check
        // matches them.
        return view == object;
    }

    @Override
    public int getCount()
    {
        return pageViewsDataSet.size();
    }
}
