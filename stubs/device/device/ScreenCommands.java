package device;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/** Commands on the app's screens: views are named by their id names, as in the layouts. */
class ScreenCommands {

    static void register(Map<String, Console.Command> commands) {
        commands.put("tap", (d, a) -> find(d, a[0]).performClick());
        commands.put("row", (d, a) -> {
            AdapterView<?> list = (AdapterView<?>) find(d, a[0]);
            int pos = Integer.parseInt(a[1]);
            View row = list.getChildAt(pos - list.getFirstVisiblePosition());
            if (row == null) row = list.getAdapter().getView(pos, null, list);
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        });
        commands.put("page", (d, a) -> ((ViewPager) find(d, a[0])).setCurrentItem(Integer.parseInt(a[1]), false));
        commands.put("type", (d, a) -> ((EditText) find(d, a[0])).setText(String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length))));
        // Back closes the top dialog first (a cancelable one; Dialog.onBackPressed), as on a phone.
        commands.put("back", (d, a) -> {
            Dialog dialog = d.topDialog();
            if (dialog != null) dialog.onBackPressed();
            else d.activity().onBackPressed();
        });
        commands.put("rotate", (d, a) -> {
            boolean land = d.activity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
            d.controller().configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration())).visible();
        });
        commands.put("wait", (d, a) -> d.waitMs(Long.parseLong(a[0])));
        // child <id> [<n> [<inner id>]]: taps the n-th child of the view with that id (a chip of
        // flow_layout, a marker of tileview) or of the list it holds (a row of hd_lst_view), or the
        // inner view of that child; with no n, lists the children.
        commands.put("child", (d, a) -> {
            View view = find(d, a[0]);
            if (!(view instanceof AdapterView) && ((ViewGroup) view).getChildAt(0) instanceof AdapterView)
                view = ((ViewGroup) view).getChildAt(0);
            ViewGroup group = (ViewGroup) view;
            int first = group instanceof AdapterView ? ((AdapterView<?>) group).getFirstVisiblePosition() : 0;
            if (a.length < 2) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    System.out.println("  " + (first + i) + ": " + (child instanceof TextView ? ((TextView) child).getText() : child.getTag()));
                }
                return;
            }
            View child = group.getChildAt(Integer.parseInt(a[1]) - first);
            if (a.length > 2) child = child.findViewById(id(d, a[2]));
            child.performClick();
        });
        commands.put("show", (d, a) -> show(d));
        commands.put("screenshot", (d, a) -> {
            View root = d.activity().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            for (View window : d.windows()) {
                int[] at = new int[2];
                window.getLocationOnScreen(at);
                Canvas canvas = new Canvas(bitmap);
                canvas.translate(at[0], at[1]);
                window.draw(canvas);
            }
            try (OutputStream out = new FileOutputStream(a[0])) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + a[0] + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        });
    }

    /** The id of that name in the app, else in the framework (a dialog's button1..3, message). */
    private static int id(Device d, String idName) {
        int id = d.app.getResources().getIdentifier(idName, "id", d.app.getPackageName());
        return id != 0 ? id : d.app.getResources().getIdentifier(idName, "id", "android");
    }

    /** The shown view with that id name, searched in every window, the top one first. */
    static View find(Device d, String idName) {
        int id = id(d, idName);
        List<View> windows = d.windows();
        for (int i = windows.size() - 1; i >= 0 && id != 0; i--) {
            View view = find(windows.get(i), id);
            if (view != null) return view;
        }
        throw new IllegalArgumentException("no view shown with id " + idName);
    }

    private static View find(View view, int id) {
        if (!visible(view)) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    /** Shown and on the screen (not, say, a pager's page beside the one shown). */
    private static boolean visible(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static int toasts;

    /** The top activity, then each shown text with its view's id name, window by window. */
    static void show(Device d) {
        System.out.println("== " + (d.activity() == null ? "no activity: the app is closed" : d.activity().getClass().getSimpleName()));
        for (View window : d.windows()) print(window, "  ");
        if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    private static void print(View view, String indent) {
        if (!visible(view)) return;
        String name = view.getId() > 0x00FFFFFF ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + (name != null ? name + ": " : "") + ((TextView) view).getText());
        else if (name != null && (view instanceof AdapterView || view.isClickable()))
            System.out.println(indent + "[" + name + "]" + (view instanceof AdapterView ? " " + ((AdapterView<?>) view).getCount() + " rows" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + (view instanceof AdapterView ? "  " : ""));
    }
}
