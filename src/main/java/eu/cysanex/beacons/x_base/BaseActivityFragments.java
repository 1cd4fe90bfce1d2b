package eu.cysanex.beacons.x_base;

import android.app.Fragment;

/**
 * An activity showing its screens as fragments in one container: setFragment replaces the root
 * screen, addFragment lays one over it that Back takes off again.
 */
public abstract class BaseActivityFragments extends BaseActivity
{
    protected abstract int getFragmentContainerId();

    public void setFragment(Fragment fragment)
    {
        fragmentManager.beginTransaction().replace(getFragmentContainerId(), fragment).commit();
    }

    public void addFragment(Fragment fragment)
    {
        fragmentManager.beginTransaction().add(getFragmentContainerId(), fragment).addToBackStack(null).commit();
    }
}
