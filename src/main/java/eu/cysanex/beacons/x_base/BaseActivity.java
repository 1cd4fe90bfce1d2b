package eu.cysanex.beacons.x_base;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.cysanex.beacons.BaseApplication;
import eu.cysanex.beacons.R;

 /**
  * Base for activities. Subclasses supply a layout, and onCreate calls the linkUI, init, setData
  * and setActions hooks in that order.
  */
 public abstract class BaseActivity extends FragmentActivity
{
    public static final String TAG = "debug";




    public static final String API_KEY = "API_KEY_PLACEHOLDER";


    protected FragmentManager fragmentManager;

    protected ViewHolder views;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        fragmentManager = getFragmentManager();

        // -1 means the subclass sets its content itself. views then wraps whatever
        // android.R.id.content holds at this point.
        if (getLayoutResId() != -1)
            setContentView(getLayoutResId());


        // Must run after setContentView so the holder wraps the inflated layout, which init,
        // setData and setActions then use.
        linkUI();

        init();
        setData();

        setActions();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Report the activity start to Google Analytics
        getBaseApplication().analytics().reportActivityStart(this);

        //send a screenview action in order to track an activity
        try
        {
            if (getClass() != null)
            {
                getBaseApplication().tracker().setScreenName(getClass().getSimpleName());
                getBaseApplication().tracker().send(new HitBuilders.ScreenViewBuilder().setNewSession().build());

                //event send
                getBaseApplication().tracker().send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("submit").build());
                System.out.println("event google analytics");

                //initialize uncaught exceptionhandler
                Tracker tracker = getBaseApplication().tracker();
                // Wraps the current default handler, so a crash is reported and then passed on to
                // the previous handler; once only, as every start comes here.
                Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
                        tracker,    // Currently used Tracker.
                        defaultUncaughtExceptionHandler,  // Current default uncaught exception handler.
                        this); // Current context.
                if (!(defaultUncaughtExceptionHandler instanceof ExceptionReporter))
                    Thread.setDefaultUncaughtExceptionHandler(myHandler);

            }
        }
        catch (ClassCastException ex)
        {
            // Only a failed cast to BaseApplication is caught here. Any other exception from
            // analytics propagates out of onStart.
            ex.printStackTrace();
        }
    }

    public BaseApplication getBaseApplication()
    {
        // Throws ClassCastException unless the application class is BaseApplication.
        return (BaseApplication) super.getApplication();
    }

    protected abstract int getLayoutResId();

    protected void linkUI()
    {
        views = new ViewHolder(findViewById(android.R.id.content));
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


    /**
     * Re-links views whenever content is replaced by a View, so the holder never points into the
     * old hierarchy.
     */
    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);

        linkUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean optionSelected;

        // The settings item is only tracked and consumed here. Other items go to the platform
        // handler.
        if (item.getItemId() == R.id.action_settings)
        {
            getBaseApplication().tracker().send(new HitBuilders.EventBuilder("ui", "open").setLabel("settings").build());
            optionSelected = true;
        }
        else
            optionSelected = super.onOptionsItemSelected(item);
        return optionSelected;
    }

}
