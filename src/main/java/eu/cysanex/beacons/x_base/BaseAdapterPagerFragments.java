/*
 * Supplies pages to a state-saving fragment ViewPager in one of two modes: a fixed array of
 * fragments, or one new fragment per data item. In data mode each page is a new instance of the
 * given fragment class, with its item stored in the fragment's arguments under dataKey. A non-null
 * givenFragments selects array mode in both getItem and getCount.
 */
package eu.cysanex.beacons.x_base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;

public class BaseAdapterPagerFragments extends FragmentStatePagerAdapter
{
    private Class<? extends Fragment> fragmentType;
    private ArrayList<? extends Serializable> fragmentsDataSet;
    private String dataKey;
    /**
     * Set only by the array constructor; it stays null in data mode, and getItem and getCount test
     * it to pick the mode.
     */
    private ArrayList<Fragment> givenFragments;

    public BaseAdapterPagerFragments(FragmentManager fm, Fragment[] fragments)
    {
        super(fm);
        givenFragments = new ArrayList<Fragment>();
        for (Fragment f : fragments)
            givenFragments.add(f);
    }


    public BaseAdapterPagerFragments(FragmentManager fm, Class<? extends Fragment> fragmentType, ArrayList<? extends BaseSerializable> dataSet)
    {
        // dataSet must not be empty, because the key is read from the first item's getKey() and
        // get(0) throws on an empty list.
        this(fm, fragmentType, dataSet, dataSet.get(0).getKey());
    }


    public BaseAdapterPagerFragments(FragmentManager fm, Class<? extends Fragment> fragmentType, ArrayList<? extends Serializable> dataSet, String dataKey)
    {
        super(fm);
        this.fragmentType = fragmentType;
        this.dataKey = dataKey;
        this.fragmentsDataSet = dataSet;
    }

    @Override
    public Fragment getItem(int pos)
    {
        Fragment f = null;
        if (givenFragments != null)
            f = givenFragments.get(pos);
        else
        {
            try
            {
                // The fragment class needs an accessible no-argument constructor. If creating it
                // or setting its arguments fails, that failure is thrown.
                f = fragmentType.newInstance();

                Bundle b = new Bundle();
                // The item is stored as a Serializable under dataKey, so the fragment reads it
                // back with that key.
                b.putSerializable(dataKey, fragmentsDataSet.get(pos));
                f.setArguments(b);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }

        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int pos)
    {
        // In data mode each getItem call builds a new fragment, so the title comes from a fresh
        // instance made from that position's item.
        return getItem(pos) instanceof BaseFragment ? ((BaseFragment) getItem(pos)).getTitle() : super.getPageTitle(pos);
    }

    @Override
    public int getCount()
    {
        // Array mode counts the given fragments; data mode has one page per item in the data set.
        return givenFragments != null ? givenFragments.size() : fragmentsDataSet.size();
    }
}
