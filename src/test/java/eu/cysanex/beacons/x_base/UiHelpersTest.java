/*
 * Tests the app's UI helpers under Robolectric: ChooseGeTakeFile's dialogs with the intents and
 * audio path they produce, a BasePopup subclass placed against an anchor that returns a result,
 * BaseAdapterPagerViews and RvAdapter binding item_rv rows, and the drawing of ImageViewTarget and
 * ObliqueSlashedTextView. Dialog buttons are pressed through click, which then idles the main
 * looper so posted work runs before the asserts. Each test builds its own activity and views.
 */
package eu.cysanex.beacons.x_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.adapters.RvAdapter;
import eu.cysanex.beacons.customViews.ImageViewTarget;
import eu.cysanex.beacons.customViews.ObliqueSlashedTextView;
import eu.cysanex.beacons.utils.ChooseGeTakeFile;

/** The media chooser, the popup, the adapters and the custom views. */
@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    /**
     * A minimal BaseActivity that hosts the chooser, returning -1 as its layout id.
     */
    public static class Host extends BaseActivity {
        @Override
        protected int getLayoutResId() {
            return -1;
        }
    }

    /**
     * Presses a dialog button, then runs what that posted to the main looper.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shows the chooser with the middle flag false and returns it as the latest dialog, so each
     * call gives a new one.
     */
    private static AlertDialog choose(Host host, boolean photo, boolean audio, ChooseGeTakeFile.PathCallback callback) {
        ChooseGeTakeFile.showCustomAlertDialog(host, photo, false, audio, callback);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void chooserStartsTheCameraOrTheGalleryAndRecordsAudio() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ShadowActivity activity = shadowOf(host);

        AlertDialog dialog = choose(host, true, false, null);
        assertEquals("Choose photo", shadowOf(dialog).getTitle().toString());
        // The photo chooser's negative button starts the camera with request code 10, writing to
        // temp_photo.jpg through the app's FileProvider URI.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult shot = activity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(10, shot.requestCode);
        assertEquals("content://eu.cysanex.beacons.fileprovider/temp/temp_photo.jpg",
                shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

        // A new chooser, whose positive button picks from the external images with request code
        // 11.
        click(choose(host, true, false, null), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(11, pick.requestCode);

        final List<String> recorded = new ArrayList<>();
        dialog = choose(host, false, true, recorded::add);
        assertEquals("Choose audio", shadowOf(dialog).getTitle().toString());
        assertEquals("Record audio", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Record audio opens a second dialog, which becomes the latest. Its positive button sends
        // exactly one path to the callback.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog recording = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(recording.isShowing());
        click(recording, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, recorded.size());
        // The path must be a file URI under App/Audios, named Audio__ with no colon after that and
        // ending in .wav. The path itself is the failure message.
        assertTrue(recorded.get(0), recorded.get(0).matches("file:/.*/App/Audios/Audio__[^:]*\\.wav"));
    }

    /**
     * A popup on item_rv, aligned left, with the vertical alignment each test chooses; the fourth
     * super argument is null.
     */
    static class NotePopup extends BasePopup {
        NotePopup(View anchor, VerticalAlignment vertical, OnResultListener listener) {
            super(anchor, HorizontalAlignment.AlignLeft, vertical, null, listener);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.item_rv;
        }

        @Override
        protected void setData() {
            views.getTextView(R.id.txt_item_rv).setText("note");
        }

        @Override
        protected void setActions() {
            // The button sets an OK result with the picked extra and then dismisses; the test
            // expects the result to reach the listener.
            views.get(R.id.btn_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_OK, new Intent().putExtra("picked", "note"));
                    dismiss();
                }
            });
        }
    }

    @Test
    public void popupShowsAtItsAnchorAndReturnsItsResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View anchor = new View(activity);
        // A 100 by 40 anchor placed 300 pixels down, laid out by idling before the popup reads its
        // place.
        root.addView(anchor, 100, 40);
        ((FrameLayout.LayoutParams) anchor.getLayoutParams()).topMargin = 300;
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        final Intent[] result = new Intent[1];
        NotePopup popup = new NotePopup(anchor, BasePopup.VerticalAlignment.Below, new OnResultListener() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // Only an OK result is kept.
                if (resultCode == Activity.RESULT_OK) result[0] = data;
            }
        });
        popup.show();
        assertTrue(popup.popupWindow.isShowing());
        assertEquals("note", ((TextView) popup.popupWindow.getContentView().findViewById(R.id.txt_item_rv)).getText().toString());
        popup.popupWindow.getContentView().findViewById(R.id.btn_item).performClick();
        assertFalse(popup.popupWindow.isShowing());
        assertEquals("note", result[0].getStringExtra("picked"));

        // No listener here: only placement is checked, after idling so the popup is laid out.
        NotePopup centred = new NotePopup(anchor, BasePopup.VerticalAlignment.Center, null);
        centred.show();
        shadowOf(Looper.getMainLooper()).idle();
        View content = centred.popupWindow.getContentView();
        int[] at = new int[2], popupAt = new int[2];
        anchor.getLocationOnScreen(at);
        content.getLocationOnScreen(popupAt);
        // The popup's and the anchor's centres must match in y within one pixel, since halving a
        // height rounds down. The anchor's centre is its top plus 20.
        assertEquals(at[1] + anchor.getHeight() / 2, popupAt[1] + content.getHeight() / 2, 1);
    }

    @Test
    public void pagerAndRecyclerAdaptersShowTheirItems() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        // Five pages of item_rv, each with its text set in setData.
        pager.setAdapter(new BaseAdapterPagerViews<String>(activity, R.layout.item_rv, new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e"))) {
            @Override
            protected void setData(ViewHolder views, String item, int pos) {
                views.getTextView(R.id.txt_item_rv).setText(item);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // At page 0 the pager holds pages 0 and 1; at page 3 it holds 2, 3 and 4, which is the
        // current page and one on each side.
        assertEquals(Arrays.asList("a", "b"), pageTexts(pager));
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("c", "d", "e"), pageTexts(pager));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        ArrayList<String> rows = new ArrayList<>(Arrays.asList("x", "y"));
        RvAdapter adapter = new RvAdapter(activity, R.layout.item_rv, rows);
        final List<Integer> clicked = new ArrayList<>();
        // The listener receives the clicked row's position.
        adapter.setOnItemClickListener(clicked::add);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("y", ((TextView) list.getChildAt(1).findViewById(R.id.txt_item_rv)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), clicked);

        // Inserting w at the front moves y to position 2. Clicking y must then report 2, its
        // position at click time and not at binding.
        rows.add(0, "w");
        adapter.notifyItemInserted(0);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.txt_item_rv)).getText().toString().equals("y"))
                list.getChildAt(i).performClick();
        assertEquals(Arrays.asList(1, 2), clicked);
    }

    /**
     * The texts of the pages the pager currently holds, sorted because child order need not follow
     * page order.
     */
    private static List<String> pageTexts(ViewPager pager) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++)
            texts.add(((TextView) pager.getChildAt(i).findViewById(R.id.txt_item_rv)).getText().toString());
        java.util.Collections.sort(texts);
        return texts;
    }

    @Test
    public void customViewsScaleThePictureAndSlashTheText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An 80 by 60 bitmap in a 100 by 50 view is scaled to fit the height: 50/60 of 80 is 66.7,
        // so it shows 67 wide by 50 high.
        ImageViewTarget target = new ImageViewTarget(activity, null);
        target.layout(0, 0, 100, 50);
        target.onBitmapLoaded(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
        Bitmap shown = ((BitmapDrawable) target.getDrawable()).getBitmap();
        assertEquals(67, shown.getWidth());
        assertEquals(50, shown.getHeight());
        // made in code, it saves the picture among the app's files
        ImageViewTarget made = new ImageViewTarget(activity);
        made.setImageURL("http://127.0.0.1/promo/photo.jpg");
        made.saveImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertTrue(made.getImageFile().length() > 0);

        ObliqueSlashedTextView price = new ObliqueSlashedTextView(activity);
        price.setText("10 LEI");
        price.layout(0, 0, 120, 30);
        final List<float[]> lines = new ArrayList<>();
        // A Canvas subclass records each drawLine's ends, stroke width and colour. The colour int
        // is stored in the float array, and both sides are formatted the same way, so they compare
        // equal.
        price.draw(new Canvas(Bitmap.createBitmap(120, 30, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(new float[]{startX, startY, stopX, stopY, paint.getStrokeWidth(), paint.getColor()});
            }
        });
        // Exactly one line must be drawn, from bottom-left (0,30) to top-right (120,0) across the
        // 120 by 30 view, with margin_2 width in black.
        assertEquals(1, lines.size());
        assertEquals(Arrays.toString(new float[]{0, 30, 120, 0, activity.getResources().getDimension(R.dimen.margin_2),
                activity.getResources().getColor(R.color.black)}), Arrays.toString(lines.get(0)));
    }
}
