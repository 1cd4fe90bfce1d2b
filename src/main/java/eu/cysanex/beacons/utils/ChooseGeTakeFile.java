/*
 * Offers one dialog to either capture new media or pick existing media, for photo, video or audio.
 * The flags are checked in that order and the first true one decides. Captures and picks go
 * through the BaseActivity's onActivityResult with distinct request codes. A microphone recording
 * is instead reported straight to the PathCallback as a file URI string. The context passed in
 * must be a BaseActivity, because every launch casts it.
 */
package eu.cysanex.beacons.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.x_base.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChooseGeTakeFile {
    /**
     * The field is static, so setCallback on any instance replaces it for all of them.
     * showCustomAlertDialog takes its listener as a parameter rather than reading this field.
     */
    public static PathCallback callback;

    public ChooseGeTakeFile setCallback(PathCallback callback) {
        ChooseGeTakeFile.callback = callback;
        return this;
    }

    public static void showCustomAlertDialog(final Context context, final boolean photo, final boolean video, final boolean audio, final PathCallback mListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // An empty vertical layout is used as the dialog's custom view. No children are added
        // here.
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CLIP_VERTICAL);
        layout.setPadding(2, 2, 2, 2);
        alertDialogBuilder.setView(layout);
        // The title is the choose string, a space, then the media word. With photo and audio both
        // true it shows the photo word, because the else-if chain stops at the first true flag.
        String title = context.getResources().getString(R.string.choose) + " ";
        String shoot = context.getResources().getString(R.string.shoot);
        if (photo)
            title += context.getResources().getString(R.string.photo);
        else if (video)
            title += context.getResources().getString(R.string.video);
        else if (audio) {
            title += context.getResources().getString(R.string.audio);
            // Only audio relabels the negative button, to the record_audio text. Photo and video
            // keep the shoot text.
            shoot = context.getResources().getString(R.string.record_audio);
        }

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setCancelable(true);
        // The negative button captures new media and the positive one browses existing media. The
        // dialog is cancelled after either action is started.
        alertDialogBuilder.setNegativeButton(shoot, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                shoot(context, photo, video, audio, mListener);
                dialog.cancel();
            }
        });

        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.browse), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                browse(context, photo, video, audio);
                dialog.cancel();
            }
        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        // Any exception from show() is printed and swallowed, so the caller gets no sign that the
        // dialog did not appear.
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Request codes are 11 for a photo pick, 101 for a video pick and 100 for an audio pick; the
     * activity's result handler must tell them apart by these numbers. With every flag false,
     * nothing is launched.
     */
    private static void browse(Context context, boolean photo, boolean video, boolean audio) {
        if (photo) {
            ((BaseActivity) context).startActivityForResult(new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 11);
        } else if (video) {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            ((BaseActivity) context).startActivityForResult(i, 101);
        } else if (audio) {
            Intent intent = new Intent();
            intent.setType("audio/*");
            // Below KitKat it uses ACTION_GET_CONTENT. From KitKat on it uses
            // ACTION_OPEN_DOCUMENT, the system document picker.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
            } else {
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            }
            ((BaseActivity) context).startActivityForResult(Intent.createChooser(intent, "Select Audio "), 100);
        }
    }

    /**
     * Capture codes are 10 for photo and 102 for video. For a photo, EXTRA_OUTPUT tells the camera
     * to write the image to PhotoUtils.getTempUri.
     */
    private static void shoot(final Context context, boolean photo, boolean video, boolean audio, PathCallback pathCallback) {
        if (photo)
            ((BaseActivity) context).startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, PhotoUtils.getTempUri(context)), 10);
        else if (video) {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Video capture starts only if some app can handle the intent. Otherwise nothing
            // happens and no result arrives.
            if (takeVideoIntent.resolveActivity(context.getPackageManager()) != null)
                ((BaseActivity) context).startActivityForResult(takeVideoIntent, 102);
        } else if (audio)
            recordAudio(context, pathCallback);
    }

    public interface PathCallback {
        void filePath(String path);
    }

    /**
     * Records from the microphone into a timestamped file under App/Audios on external storage and
     * shows a spinner dialog while recording. When Stop is pressed it passes the file's URI string
     * to pathCallback.
     */
    public static void recordAudio(final Context context, final PathCallback pathCallback) {
        final String state = android.os.Environment.getExternalStorageState();
        // An unmounted storage state only prints a stack trace. Execution still goes on to the
        // directory and file steps.
        if (!state.equals(android.os.Environment.MEDIA_MOUNTED))
            try {
                throw new IOException("SD Card is not mounted.  It is " + state + ".");
            } catch (IOException e) {
                e.printStackTrace();
            }
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/App/Audios");
        if (!directory.exists())
            directory.mkdirs();
        // The name has minute resolution, so a second recording in the same minute reuses the
        // name, and the existing file is deleted below.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy_HH-mm");
        Date resultdate = new Date(System.currentTimeMillis());
        String name = "Audio__" + sdf.format(resultdate);
        File audioFile = new File(directory, name + ".wav");
        File parent = audioFile.getParentFile();
        if (parent != null)
            parent.mkdirs();
        // Deleting and re-creating leaves an empty file at path before recording begins. A failed
        // createNewFile is only printed.
        if (audioFile.exists())
            audioFile.delete();
        try {
            audioFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final URI uri = audioFile.toURI();
        final String path = audioFile.getAbsolutePath();
        final BaseActivity activity = ((BaseActivity) context);
        Log.d("debug", "path= " + path);
        final MediaRecorder recorder = new MediaRecorder();
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.MediaColumns.TITLE, name);
        // MediaRecorder needs the source, then the output format, then the encoder, then the
        // output file, all before prepare(). Calling them out of this order throws
        // IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(path);
        // If prepare fails, the recorder is released and the method returns without showing the
        // dialog or calling pathCallback.
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            return;
        }
        final ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setTitle(context.getResources().getString(R.string.record_audio));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Stop halts and releases the recorder, then reports the file's URI text, built by
        // URI.toString and parsed back through Uri.
        mProgressDialog.setButton(context.getResources().getString(R.string.stop_recording), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mProgressDialog.dismiss();
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                    Uri u = Uri.parse(uri.toString());
                    pathCallback.filePath(u.toString());
                }
            }
        });
        // Cancelling the dialog, for example with the back key, stops and releases the recorder
        // without calling pathCallback. The file stays on disk but no one is told.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                recorder.stop();
                recorder.release();
            }
        });
        // Recording starts before the dialog is shown, so the stop button always finds a running
        // recorder.
        recorder.start();
        mProgressDialog.show();
    }
}
