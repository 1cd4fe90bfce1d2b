/*
 * Uploads audio, video and image files through the REST client's user API and passes a
 * FileResponse to the caller's callback. The server's success flag must equal 1 for the callback
 * to run. Each method takes a retry counter. When the server answers with another success value,
 * or when Retrofit reports a failure, a counter of exactly 1 starts one more attempt with counter
 * 0, and that attempt's result is forwarded to the original callback. With any other counter value
 * the attempt ends without calling the callback. The video path also shows a toast on each
 * failure, and the audio and image paths retry only when the file is not null.
 */
package eu.cysanex.beacons.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import eu.cysanex.beacons.holders.FileResponse;
import eu.cysanex.beacons.holders.StreamTypedFile;
import eu.cysanex.beacons.retrofit.RestClient;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UploadUtils
{
    /**
     * Used in log calls by uploadImage; the audio and video paths log under "Debug".
     */
    public static String TAG = "DEBUD-UPLOAD";

    private static String photoLink;
    private static String photoBigLink;


    /**
     * Static, so every instance and every caller see whichever callback setCallback stored last.
     */
    public static UploadCallback callback;

    /**
     * Receives the server's response once an upload is reported successful.
     */
    public static interface UploadCallback
    {
        void fileResponse(FileResponse response);
    }

    /**
     * An instance method that writes the class-wide static field; it returns this so calls can be
     * chained.
     */
    public UploadUtils setCallback(UploadCallback callback)
    {
        UploadUtils.callback = callback;
        return this;
    }

    /**
     * uploadCallback is called only when the server reports success 1, on the first try or on its
     * one retry.
     */
    public static void uploadAudio(final Context context, final File file, final int countMakeUploadAudio, final UploadUtils.UploadCallback uploadCallback)
    {
        Log.d("Debug", "Uploading audio...");
        // The request runs asynchronously; the anonymous Callback receives the outcome later, so
        // this method returns before the upload finishes.
        RestClient.getUserApi(context).uploadAudio(new StreamTypedFile(file), new Callback<FileResponse>()
        {
            @Override
            public void success(FileResponse fileResponse, Response response)
            {
                // An HTTP success only means the call completed; the body's success value decides,
                // and only 1 counts as done.
                if (fileResponse.getSuccess() == 1)
                {
                    Log.d("Debug", "Upload audio completed");
                    uploadCallback.fileResponse(fileResponse);
                }
                else
                {
                    Log.d("Debug", "Uploading failed (server error)");
                    // Trace: a caller passes 1, the first failure retries with 0, and a second
                    // failure sees 0 and stops. That makes at most two requests, and
                    // uploadCallback is not called if both fail.
                    if (countMakeUploadAudio == 1)
                    {
                        if (file != null)
                        {
                            // The wrapper forwards the retry's response to the original
                            // uploadCallback, so the caller receives a result from either attempt.
                            uploadAudio(context, file, 0, new UploadCallback()
                            {
                                @Override
                                public void fileResponse(FileResponse response)
                                {
                                    uploadCallback.fileResponse(response);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                Log.d("Debug", "Upload failed (retrofit error):" + error.getMessage());
                // Network and HTTP errors follow the same single-retry rule as a server-reported
                // failure.
                if (countMakeUploadAudio == 1)
                {
                    if (file != null)
                    {
                        uploadAudio(context, file, 0, new UploadCallback()
                        {
                            @Override
                            public void fileResponse(FileResponse response)
                            {
                                uploadCallback.fileResponse(response);
                            }
                        });
                    }
                }
            }
        });
    }

    public static void uploadVideo(final Context context, final File file, final int countMakeUploadVideo, final UploadUtils.UploadCallback uploadCallback)
    {
        Log.d("Debug", "Uploading video...");
        RestClient.getUserApi(context).uploadVideo(new StreamTypedFile(file), new Callback<FileResponse>()
        {
            @Override
            public void success(FileResponse fileResponse, Response response)
            {
                if (fileResponse.getSuccess() == 1)
                {
                    Log.d("Debug", "Upload video completed");
                    uploadCallback.fileResponse(fileResponse);
                }
                else
                {
                    Log.d("Debug", "Upload failed (server error)");

                    // Unlike audio and image, the video retry has no null check on file and shows
                    // a toast before retrying.
                    if (countMakeUploadVideo == 1)
                    {
                        System.out.println("retray upload video");
                        Toast.makeText(context, "Upload failed. Retry", Toast.LENGTH_SHORT).show();
                        uploadVideo(context, file, 0, new UploadCallback()
                        {
                            @Override
                            public void fileResponse(FileResponse response)
                            {
                                uploadCallback.fileResponse(response);
                            }
                        });
                    }
                    else
                    {
                        // After the last failed attempt only a toast appears; uploadCallback is
                        // not called, so a caller waiting on it gets no signal.
                        Toast.makeText(context, "Upload failed", Toast.LENGTH_SHORT).show();
                    }


                }

            }

            @Override
            public void failure(RetrofitError error)
            {
                Log.d("Debug", "Upload failed (retrofit error):" + error.getMessage());
                // Retrofit-level failures use the same counter rule as server errors, with a toast
                // on both the retry and the final failure.
                if (countMakeUploadVideo == 1)
                {
                    System.out.println("retray upload video");
                    Toast.makeText(context, "Upload failed. Retray", Toast.LENGTH_SHORT).show();
                    uploadVideo(context, file, 0, new UploadCallback()
                    {
                        @Override
                        public void fileResponse(FileResponse response)
                        {
                            uploadCallback.fileResponse(response);
                        }
                    });
                }
                else
                {
                    Toast.makeText(context, "Upload failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void uploadImage(final Context context, final File file, final int countMakeUploadPhoto, final UploadUtils.UploadCallback uploadCallback)
    {
        Log.d(TAG, "Uploading image...");
        RestClient.getUserApi(context).uploadPhoto(new StreamTypedFile(file), new Callback<FileResponse>()
        {
            // @TargetApi only tells lint to check this method against API 16; it has no effect at
            // runtime.
            @Override
            @TargetApi(16)
            public void success(FileResponse fileResponse, Response response)
            {
                if (fileResponse.getSuccess() == 1)
                {
                    // Here the callback runs before the completion log, whereas the audio and
                    // video paths log first.
                    uploadCallback.fileResponse(fileResponse);
                    Log.d(TAG, "Upload image completed");
                }
                else
                {
                    Log.d(TAG, "Upload failed (server error)");

                    // The same rule applies: only an incoming counter of 1 leads to one retry with
                    // 0.
                    if (countMakeUploadPhoto == 1)
                    {
                        if (file != null)
                        {
                            uploadImage(context, file, 0, new UploadCallback()
                                    {
                                        @Override
                                        public void fileResponse(FileResponse response)
                                        {
                                            uploadCallback.fileResponse(response);
                                        }
                                    }
                            );
                        }

                    }
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                Log.d(TAG, "Upload failed (retrofit error):" + error.getMessage());
                if (countMakeUploadPhoto == 1)
                {
                    if (file != null)
                    {
                        uploadImage(context, file, 0, new UploadCallback()
                                {
                                    @Override
                                    public void fileResponse(FileResponse response)
                                    {
                                        uploadCallback.fileResponse(response);
                                    }
                                }
                        );
                    }
                }
            }
        });
    }


}
