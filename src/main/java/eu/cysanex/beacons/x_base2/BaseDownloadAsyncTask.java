/*
 * Keeps one shared instance holding the application context, and for each download call starts a
 * new AsyncTask whose background thread builds a BaseDownloadFile for the URL and runs it. On
 * success, the response string is logged. Every task uses the same static context.
 */
package eu.cysanex.beacons.x_base2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import eu.cysanex.beacons.x_base.BaseRequest;

public class BaseDownloadAsyncTask {

    private static BaseDownloadAsyncTask baseDownloadAsyncTask;
    private static Context context;

    private BaseDownloadAsyncTask(Context context) {
        BaseDownloadAsyncTask.context = context;
    }

    /**
     * The first caller's context is stored as its application context; later calls return the same
     * instance and ignore their argument.
     */
    public static BaseDownloadAsyncTask getInstance(Context context) {
        if(baseDownloadAsyncTask == null)
            baseDownloadAsyncTask =  new BaseDownloadAsyncTask(context.getApplicationContext());

            return baseDownloadAsyncTask;
    }

    public void download(String url) {
        final ProgressBack progressBack = new ProgressBack();
        progressBack.execute(url);
    }

    // Runs the download off the main thread
    class ProgressBack extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {
            String link = args[0];

            // The transfer happens inside the BaseDownloadFile constructor, so it runs on this
            // background thread; run only reports the outcome.
            new BaseDownloadFile(context, link, new BaseRequest.Callback<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("DownloadRequest", "Succes download file, response= " + response);
                }
            }).run();
            return null;
        }
        protected void onPostExecute(Boolean result) {

        }
    }
}
