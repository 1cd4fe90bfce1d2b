package eu.cysanex.beacons.x_base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for fragments. onCreateView inflates the layout, then onActivityCreated runs linkUI, init,
 * setData and setActions in that order, with activityFragments already set.
 */
public abstract class BaseFragment extends Fragment
{
    protected View mainView;
    protected ViewHolder views;
    protected BaseActivityFragments activityFragments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainView = inflater.inflate(getLayoutResId(), container, false);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        activityFragments = (BaseActivityFragments) getActivity();
        linkUI();
        init();
        setData();
        setActions();
    }

    protected abstract int getLayoutResId();

    /**
     * The text newInstance stores under "msg", if any.
     */
    public String getTitle()
    {
        return getArguments() != null ? getArguments().getString("msg") : null;
    }

    protected void linkUI()
    {
        views = new ViewHolder(mainView);
    }

    protected void init()
    {
        //overrides here
    }

    protected void setData()
    {
        //overrides here
    }

    protected void setActions()
    {
        //overrides here
    }
}
