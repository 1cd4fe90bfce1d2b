/*
 * Stand-in for support-v13's android.support.v13.app.FragmentStatePagerAdapter (not served in any
 * Maven repository here): pages of framework fragments in a support ViewPager. Each page's
 * fragment is added to the pager when it comes into range and removed when it leaves it.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private FragmentTransaction transaction;
    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    private FragmentTransaction transaction() {
        if (transaction == null) transaction = fragmentManager.beginTransaction();
        return transaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        while (fragments.size() <= position) fragments.add(null);
        Fragment fragment = fragments.get(position);
        if (fragment == null) {
            fragment = getItem(position);
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
            fragments.set(position, fragment);
            transaction().add(container.getId(), fragment);
        }
        return fragment;
    }

    /**
     * Unlike support-v13, which saves the leaving fragment's instance state and restores it when
     * the page is rebuilt, this stub keeps no state, so a page that leaves range and comes back
     * gets a fresh fragment from getItem.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.set(position, null);
        transaction().remove((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
                primary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
