/*
 * Exercises the app's network helpers against a stub server owned by a Device that each test
 * creates and then stops. The tests cover UploadUtils uploads and their retry, the three download
 * paths and the media scan, BaseRequest's param, JSON and multipart forms with the conversion of
 * answers, and the ImageLoader and PicassoUtils image paths. Asynchronous results are collected by
 * callbacks into local lists or arrays and waited for with await, which fails on timeout. Where a
 * result is read right after run(), the test expects it to be delivered before run returns. Bytes
 * sent or saved are checked by fetching the server's URL again and comparing.
 */
package eu.cysanex.beacons.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import device.Device;
import eu.cysanex.beacons.holders.FileResponse;
import eu.cysanex.beacons.x_base.BaseRequest;
import eu.cysanex.beacons.x_base.DownloadRequest;
import eu.cysanex.beacons.x_base.ImageLoader;
import eu.cysanex.beacons.x_base2.BaseDownloadFile;
import server.StubServer;

/** Upload, download, BaseRequest and image loading against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkHelpersTest {

    /**
     * The photo served by the stub server at /helpers/photo.png. Tests also read it locally to
     * compare bytes and send it in uploads.
     */
    private static final File PHOTO = new File(StubServer.DATA, "helpers/photo.png");
    private Device device;
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        device = new Device();
        server = device.server;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Fails the test with "timed out" unless device.until sees the condition become true within
     * its 10000 limit.
     */
    private void await(BooleanSupplier done) throws Exception {
        assertTrue("timed out", device.until(done, 10000));
    }

    /**
     * Writes content to a file in the app's cache dir, replacing any earlier file of that name, so
     * the uploads get a real file path.
     */
    private static File file(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Reads a URL's whole body; try-with-resources closes the stream even when reading fails.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1 at the end of the stream. With a 4096-byte buffer, a read
        // blocks for at least one byte and so never returns 0 here.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void uploadsAPhotoAVideoAndAnAudioFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<FileResponse> answers = new ArrayList<>();
        // All three uploads share one callback and may answer in any order, so their contents are
        // compared as sets.
        UploadUtils.uploadImage(context, PHOTO, 1, answers::add);
        UploadUtils.uploadVideo(context, file("clip.mp4", "video bytes".getBytes()), 1, answers::add);
        UploadUtils.uploadAudio(context, file("note.m4a", "audio bytes".getBytes()), 1, answers::add);
        await(() -> answers.size() == 3);

        Set<String> kept = new HashSet<>();
        for (FileResponse answer : answers) {
            assertEquals(1, answer.getSuccess());
            // ISO-8859-1 maps each byte to one char and back, so the binary photo survives as a
            // String for set equality.
            kept.add(new String(fetch(answer.getFile()), "ISO-8859-1"));
        }
        Set<String> sent = new HashSet<>();
        sent.add(new String(Files.readAllBytes(PHOTO.toPath()), "ISO-8859-1"));
        sent.add("video bytes");
        sent.add("audio bytes");
        assertEquals(sent, kept);
    }

    @Test
    public void aFailedUploadIsTriedOnceMoreAndTheRetryAnswersTheCaller() throws Exception {
        final File audio = file("empty.m4a", new byte[0]);
        final List<FileResponse> answers = new ArrayList<>();
        // Counts the earlier upload records first, so that only this upload's records are
        // examined.
        final int before = server.recorded("uploads").size();
        UploadUtils.uploadAudio(RuntimeEnvironment.getApplication(), audio, 1, answers::add);
        // the server refuses the empty file; the file has its content by the time of the retry
        for (int i = 0; i < 500 && server.recorded("uploads").size() == before; i++) Thread.sleep(10);
        // The file is written only after the first attempt is recorded, or after 500 polls 10 ms
        // apart. That attempt therefore sends the empty file, and the retry sends the new content.
        Files.write(audio.toPath(), "late audio".getBytes());
        await(() -> answers.size() == 1);

        List<String> uploads = server.recorded("uploads");
        // The first new record is the refused attempt, and exactly two new records mean a single
        // retry. The caller gets one answer, from the retry, carrying the late content.
        assertEquals("failed", uploads.get(before));
        assertEquals(before + 2, uploads.size());
        assertEquals(1, answers.get(0).getSuccess());
        assertArrayEquals("late audio".getBytes(), fetch(answers.get(0).getFile()));
    }

    @Test
    public void downloadsAFileToItsPath() throws Exception {
        // A plain Robolectric activity, used for its external files dir.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = server.url() + "/helpers/photo.png";
        byte[] expected = Files.readAllBytes(PHOTO.toPath());

        final String[] path = new String[1];
        File target = new File(activity.getExternalFilesDir(null), "copy.png");
        // DownloadRequest saves to the given path and answers with that path through the callback,
        // asynchronously, hence the await.
        new DownloadRequest(activity, url, target.getAbsolutePath(), new BaseRequest.Callback<String>() {
            @Override
            public void onResponse(String response) {
                path[0] = response;
            }
        }).run();
        await(() -> path[0] != null);
        assertEquals(target.getAbsolutePath(), path[0]);
        assertArrayEquals(expected, Files.readAllBytes(target.toPath()));

        path[0] = null;
        // BaseDownloadFile chooses its own path. Its answer is read right after run(), so the test
        // expects the callback to be delivered before run returns.
        new BaseDownloadFile(activity, url, new BaseRequest.Callback<String>() {
            @Override
            public void onResponse(String response) {
                path[0] = response;
            }
        }).run();
        assertArrayEquals(expected, Files.readAllBytes(new File(path[0]).toPath()));

        // DownloadUtils gets no callback; its only trace is a media scan, which is recorded once
        // the main looper idles.
        DownloadUtils.DownloadFile(activity, url, null);
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> scanned = ShadowMediaScannerConnection.getSavedPaths();
        // With the BaseDownloadFile copy removed, exactly one scanned path must remain: the
        // DownloadUtils copy, holding the photo's bytes.
        scanned.remove(path[0]);
        assertEquals(1, scanned.size());
        assertArrayEquals(expected, Files.readAllBytes(new File(scanned.iterator().next()).toPath()));
    }

    @Test
    public void aDownloadKeepsItsBytesWhateverItsUrlAndTellsAFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] path = new String[1];
        final Exception[] error = new Exception[1];
        // One callback serves all three downloads; onError records the failure for the last one.
        BaseRequest.Callback<String> toPath = new BaseRequest.Callback<String>() {
            @Override
            public void onResponse(String response) {
                path[0] = response;
            }

            @Override
            public void onError(Context context, Exception exception) {
                error[0] = exception;
            }
        };

        // a UTF-8 answer (a name with diacritics)
        String user = server.url() + "/api/get_user.php?user_id=1";
        new DownloadRequest(activity, user, new File(activity.getExternalFilesDir(null), "user.json").getAbsolutePath(), toPath).run();
        await(() -> path[0] != null);
        // Byte-for-byte equality with a new fetch also covers the multi-byte UTF-8 characters.
        assertArrayEquals(fetch(user), Files.readAllBytes(new File(path[0]).toPath()));

        // a url whose last segment has no dot
        String stores = server.url() + "/api/storeList";
        path[0] = null;
        // A last segment without a dot must still download and keep the bytes.
        new BaseDownloadFile(activity, stores, toPath).run();
        assertArrayEquals(fetch(stores), Files.readAllBytes(new File(path[0]).toPath()));

        path[0] = null;
        // A missing file gives no path, and onError gets a FileNotFoundException, both before run
        // returns.
        new BaseDownloadFile(activity, server.url() + "/helpers/missing.png", toPath).run();
        assertEquals(null, path[0]);
        assertTrue(error[0] instanceof java.io.FileNotFoundException);
    }

    /**
     * The shape the user API's answer is converted into: an error flag, a message and a user.
     */
    public static class Answer {
        boolean error;
        String message;
        User user;
    }

    /**
     * The user object inside an answer; the second request also sends one whole as its JSON body.
     */
    public static class User {
        int id;
        String name;
        String email;
    }

    @Test
    public void baseRequestSendsParamsJsonAndFilesAndConvertsTheAnswer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String users = server.url() + "/api/get_user.php";
        final List<Object> answers = new ArrayList<>();
        BaseRequest.Callback<Answer> toAnswers = new BaseRequest.Callback<Answer>() {
            @Override
            public void onResponse(Answer response) {
                answers.add(response);
            }
        };

        // Params are given as parallel arrays of names and values, and user_id 2 must return that
        // user's name. The trailing {} makes each request an anonymous subclass, so its generic
        // superclass carries the answer type.
        new BaseRequest<Answer>(context, users, new String[]{"user_id"}, new Object[]{2}, toAnswers) {}.run();
        await(() -> answers.size() == 1);
        assertEquals("Mihai Ionescu", ((Answer) answers.get(0)).user.name);

        User newUser = new User();
        newUser.name = "Ioana Radu";
        newUser.email = "ioana.radu@example.com";
        // Sending the object creates a user, and the answer must carry id 3.
        new BaseRequest<Answer>(context, users, newUser, toAnswers) {}.run();
        await(() -> answers.size() == 2);
        assertEquals(3, ((Answer) answers.get(1)).user.id);

        // The same endpoint, called by POST with an email param, must find user 1.
        new BaseRequest<Answer>(context, Request.Method.POST, users, new String[]{"email"}, new Object[]{"ana.pop@example.com"}, toAnswers) {}.run();
        await(() -> answers.size() == 3);
        assertEquals(1, ((Answer) answers.get(2)).user.id);

        BaseRequest.Callback<FileResponse> toFiles = new BaseRequest.Callback<FileResponse>() {
            @Override
            public void onResponse(FileResponse response) {
                answers.add(response);
            }
        };
        // A File value among the params goes as a file part, and the FileResponse URL must serve
        // the photo's exact bytes.
        new BaseRequest<FileResponse>(context, Request.Method.POST, server.url() + "/api/", new String[]{"file", "note"},
                new Object[]{PHOTO, "a note"}, toFiles) {}.run();
        await(() -> answers.size() == 4);
        assertArrayEquals(Files.readAllBytes(PHOTO.toPath()), fetch(((FileResponse) answers.get(3)).getFile()));

        // the server keeps the part named "file": here a text beside the photo
        new BaseRequest<FileResponse>(context, Request.Method.POST, server.url() + "/api/", new String[]{"photo", "file"},
                new Object[]{PHOTO, "Notă: pâine și brânză"}, toFiles) {}.run();
        await(() -> answers.size() == 5);
        // The text must come back as its UTF-8 bytes, diacritics included.
        assertArrayEquals("Notă: pâine și brânză".getBytes("UTF-8"), fetch(((FileResponse) answers.get(4)).getFile()));
    }

    /**
     * True once the view holds a decoded bitmap.
     */
    private static boolean shows(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDiskCacheKeepsToItsFileLimit() throws Exception {
        // Native graphics mode makes Robolectric decode real pixels, which shows() depends on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A disk cache limited to two files. The size is static, so the finally block puts back
        // 500 for later tests.
        ImageLoader loader = new ImageLoader(activity, ImageLoader.CacheMethod.Disk);
        ImageLoader.setDiskCacheSize(2);
        try {
            for (int i = 0; i < 5; i++) {
                NetworkImageView view = new NetworkImageView(activity);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The query n=i makes five distinct URLs, so each load is a new entry, and each is
                // awaited so the loads run one by one.
                loader.load(view, server.url() + "/helpers/photo.png?n=" + i);
                await(() -> shows(view));
            }
        } finally {
            ImageLoader.setDiskCacheSize(500);
        }
        // After five loads, the cache folder may hold at most two files.
        assertTrue(new File(activity.getExternalCacheDir(), "image_loader_cache").list().length <= 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesAreLoadedAndKeptInTheCaches() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = server.url() + "/helpers/photo.png";

        NetworkImageView first = new NetworkImageView(activity);
        first.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The disk loader is expected to store the image under its URL's file name in
        // image_loader_cache.
        new ImageLoader(activity, ImageLoader.CacheMethod.Disk).load(first, url);
        await(() -> shows(first));
        assertTrue(new File(activity.getExternalCacheDir(), "image_loader_cache/photo.png").isFile());
        // The server's count of file requests after the first load.
        int fetched = server.recorded("files").size();

        NetworkImageView second = new NetworkImageView(activity);
        second.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A newly made Heap loader must show the image at once, with no new request, so the bitmap
        // comes from a cache the first load filled and not from the server.
        new ImageLoader(activity, ImageLoader.CacheMethod.Heap).load(second, url);
        assertTrue(shows(second));
        assertEquals(fetched, server.recorded("files").size());

        ImageView picture = new ImageView(activity);
        PicassoUtils.loadAsset("photo.png", picture); // the process's first Picasso call
        PicassoUtils.load(activity, url, picture);
        await(() -> shows(picture));
        // The bitmap that Picasso shows must be 40 pixels wide.
        assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }
}
