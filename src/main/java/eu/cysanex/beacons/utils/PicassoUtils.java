/*
 * Loads images into ImageViews through one lazily built Picasso instance that every public method
 * shares. Each method first calls initIfNecessary, which builds that instance from the application
 * context with a listener that logs the failing URI and the exception message. load shows a remote
 * link, using a transparent colour as both placeholder and error image, or shows only that colour
 * when the link is empty. The loadAsset overloads resolve a path inside the app's asset folder.
 * cancel stops a pending request for a view.
 */
package eu.cysanex.beacons.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import eu.cysanex.beacons.R;

public class PicassoUtils
{
    public static final String ASSET_BASE_PATH = "file:///android_asset/";

    /**
     * Null until the first public call; after that the same instance serves every later load and
     * cancel.
     */
    private static Picasso picasso;
    private static Picasso.Listener picassoListener;

    private static void initIfNecessary(Context context)
    {
        if (picasso == null)
        {
            if (picassoListener == null)
            {
                picassoListener = new Picasso.Listener()
                {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e)
                    {
                        Log.d("Picasso", "------------------------------------------");
                        Log.e("Picasso", "Image Load Failed for " + uri.toString());
                        Log.e("Picasso", "Message:" + e.getMessage());
                        Log.d("Picasso", "------------------------------------------");
                    }
                };
            }
            // Building from the application context keeps this long-lived static instance from
            // holding on to an Activity that may be destroyed.
            picasso = new Picasso.Builder(context.getApplicationContext())
                    .listener(picassoListener)
                    .build();
        }
    }

    public static void load(Context context, String link, ImageView imageView)
    {
        // The same colour serves as placeholder while loading and as error image, so the view
        // shows transparency in both cases rather than an older image.
        int res = R.color.transparent;
        initIfNecessary(context);
        // link must not be null, because equals is called on it; only the exact empty string takes
        // the colour-only branch.
        if (!link.equals(""))
            picasso.load(link).placeholder(res).error(res).into(imageView, new Callback()
            {
                @Override
                public void onSuccess()
                {
                }

                @Override
                public void onError()
                {
                    // The shared listener has already logged the URI and cause; this adds only a
                    // marker line.
                    Log.e("Picasso", "Error ()");
                }
            });
        else
            picasso.load(res).placeholder(res).error(res).into(imageView, new Callback()
            {
                @Override
                public void onSuccess()
                {
                }

                @Override
                public void onError()
                {
                }
            });
    }

    public static void loadAsset(String portalPath, ImageView imageView)
    {
        initIfNecessary(imageView.getContext());
        String path = ASSET_BASE_PATH + portalPath;
        // fit() defers the load until the view has been measured, then resizes to its bounds;
        // centerInside keeps the whole image visible.
        picasso.load(path).fit().centerInside().into(imageView);
    }

    public static void loadAsset(String portalPath, ImageView imageView, Callback callback)
    {
        initIfNecessary(imageView.getContext());
        String path = ASSET_BASE_PATH + portalPath;
        // Unlike the two-argument overload, no centerInside is applied, and callback is told
        // whether the load succeeded or failed.
        picasso.load(path).fit().into(imageView, callback);
    }

    public static void cancel(Context context, ImageView imageView)
    {
        // Builds the shared instance if nothing has been loaded yet, because cancelRequest needs
        // it.
        initIfNecessary(context);
        picasso.cancelRequest(imageView);
    }
}
