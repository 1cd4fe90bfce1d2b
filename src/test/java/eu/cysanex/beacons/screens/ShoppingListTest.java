/*
 * Drives the store's categories screen through a Shop helper: setUp gets the screen from
 * shop.pickStore and tearDown calls shop.stop, so each test starts on a new screen. Tests click
 * grid cells, chips, rows and buttons, then read the selection counter, toasts and dialogs.
 * shop.choose reads its numbers as pairs, a category position then a chip position, so the number
 * of pairs is the count the counter then shows. The last two tests follow the start button into
 * the in-store screen and read the stored beacon filter and the map.
 */
package eu.cysanex.beacons.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;
import com.jalralio.tileview.TileView;
import com.wefika.flowlayout.FlowLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.activities.BeaconActivity;
import eu.cysanex.beacons.activities.CategoriiActivity;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.holders.BeaconFilter;
import eu.cysanex.beacons.holders.Store;

/**
 * Building the shopping list: the categories grid with its chips, the chosen list, and the start
 * of the route with the server's filter.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest {

    private Shop shop;
    private CategoriiActivity screen;

    @Before
    public void setUp() throws Exception {
        shop = new Shop();
        screen = shop.pickStore();
    }

    @After
    public void tearDown() throws Exception {
        shop.stop();
    }

    /**
     * Clicks the grid cell at position, passing the position also as the item id, waits on the
     * shop, then returns the chip layout that the click fills with that category's entries.
     */
    private FlowLayout openCategory(int position) throws Exception {
        GridView grid = screen.findViewById(R.id.categorii_gridview);
        grid.performItemClick(grid.getChildAt(position), position, position);
        shop.idle(1000);
        return screen.findViewById(R.id.flow_layout);
    }

    /**
     * The selection counter as shown text. It rises when a chip is selected or a checked row is
     * unchecked, and falls when a chip is deselected or a row is checked.
     */
    private String counter() {
        return ((TextView) screen.findViewById(R.id.txt_nr_category)).getText().toString();
    }

    /**
     * The colour of one grid cell's circle: the img_bg background is a LayerDrawable whose layer
     * with id shape is a GradientDrawable, and its default colour is compared as an ARGB int.
     */
    private int circleColour(int position) {
        View cell = ((GridView) screen.findViewById(R.id.categorii_gridview)).getChildAt(position);
        LayerDrawable circle = (LayerDrawable) cell.findViewById(R.id.img_bg).getBackground();
        return ((GradientDrawable) circle.findDrawableByLayerId(R.id.shape)).getColor().getDefaultColor();
    }

    @Test
    public void categoriesGridChipsCounterAndToasts() throws Exception {
        GridView grid = screen.findViewById(R.id.categorii_gridview);
        // Six categories are expected, with Brutarie in the first cell.
        assertEquals(6, grid.getCount());
        assertEquals("Brutarie", ((TextView) grid.getChildAt(0).findViewById(R.id.txt_item)).getText().toString());
        // each circle keeps its own category's colour
        assertEquals(0xFFC0392B, circleColour(0));
        assertEquals(0xFF27AE60, circleColour(1));

        // Opening the first category makes the chip container visible with three chips.
        FlowLayout chips = openCategory(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.flow_layout_container).getVisibility());
        assertEquals(3, chips.getChildCount());
        assertEquals("Paine", ((TextView) chips.getChildAt(0)).getText().toString());
        // Each chip click toggles that chip. The first and third chips raise the counter to 2, and
        // a second click on the first chip deselects it, so the counter falls back to 1 and the
        // removal toast shows.
        chips.getChildAt(0).performClick();
        assertEquals("1", counter());
        assertEquals("Categoria a fost adaugata", ShadowToast.getTextOfLatestToast());
        chips.getChildAt(2).performClick();
        assertEquals("2", counter());
        chips.getChildAt(0).performClick();
        assertEquals("1", counter());
        assertEquals("Categoria a fost stearsa", ShadowToast.getTextOfLatestToast());
        // a selected chip and an unselected one are drawn apart
        assertNotEquals(((TextView) chips.getChildAt(0)).getCurrentTextColor(), ((TextView) chips.getChildAt(2)).getCurrentTextColor());

        // Back closes the chips first and stays on the screen
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.flow_layout_container).getVisibility());
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void startWithNothingSelectedIsRefused() throws Exception {
        // With no chip selected, the start button only shows a warning dialog, and the shop's top
        // activity is still this screen, so no route screen opens.
        screen.findViewById(R.id.btn_start).performClick();
        shop.idle(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Va rugam sa selectati cel putin o categorie!", shadowOf(dialog).getMessage().toString());
        assertSame(screen, shop.top());

        // The chosen-list button refuses too, with a toast instead of a dialog.
        screen.findViewById(R.id.categorii_section_button).performClick();
        assertEquals("Va rugam sa selectati cel putin o categorie", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenListChecksRowsAndBackReturnsToTheGrid() throws Exception {
        // Picks chip 1 of category 0 and chips 0 and 1 of category 1, three in all.
        shop.choose(0, 1, 1, 0, 1, 1);
        assertEquals("3", counter());

        screen.findViewById(R.id.categorii_section_button).performClick();
        shop.idle(500);
        assertEquals(screen.getString(R.string.return_to_categories), ((TextView) screen.findViewById(R.id.btn_start)).getText().toString());
        // The list is the HeaderListView's first child. Its five entries are two category headers
        // and three chosen items, in category order.
        ListView list = (ListView) ((HeaderListView) screen.findViewById(R.id.hd_lst_view)).getChildAt(0);
        assertEquals(5, list.getCount());
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
        }
        assertEquals("[Brutarie, Patiserie, Legume, Rosii, Cartofi]", texts.toString());

        // Row 3 is Rosii. Tapping its ln_main checks the box, strikes the name through and takes
        // one off the counter, and a second tap undoes all three.
        View row = list.getChildAt(3);
        row.findViewById(R.id.ln_main).performClick();
        TextView name = row.findViewById(R.id.txt_name);
        assertTrue(((CheckBox) row.findViewById(R.id.chosen_item_checkbox)).isChecked());
        assertTrue((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("2", counter());
        row.findViewById(R.id.ln_main).performClick();
        assertEquals(0, name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals("3", counter());

        // From the list, the same start button goes back to the grid. The list view is gone, the
        // label is start_route again, and the counter stays at 3 because the row was unchecked.
        screen.findViewById(R.id.btn_start).performClick();
        shop.idle(500);
        assertNull(screen.findViewById(R.id.hd_lst_view));
        assertEquals(screen.getString(R.string.start_route), ((TextView) screen.findViewById(R.id.btn_start)).getText().toString());
        assertEquals("3", counter());
    }

    @Test
    public void startSendsTheChosenSubcategoriesAndOpensTheInStoreScreen() throws Exception {
        // Patiserie, Rosii, Telemea, Cafea, Inghetata
        shop.choose(0, 1, 1, 0, 3, 0, 5, 2, 4, 0);

        // Waits until the shop reports a BeaconActivity on top, then reads the filter that the
        // start stored, through a new Dao on the screen.
        screen.findViewById(R.id.btn_start).performClick();
        assertTrue(shop.device.until(() -> shop.top() instanceof BeaconActivity, 10000));
        ArrayList<String> route = new ArrayList<>();
        for (BeaconFilter b : new Dao(screen).readBeaconsFilter()) route.add(b.getName() + " " + b.getPriority());
        // the beacons of this store at the chosen subcategories, by priority; none sells ice cream
        assertEquals("[B1 1, B2 2, B4 4, B5 5]", route.toString());
    }

    @Test
    public void aRouteOfOneBeaconShowsItsCardOnATap() throws Exception {
        // a store without a start position, and only Rosii (B2) chosen
        Store store = Dao.getInstance(screen).readSelectedStore();
        store.setStart_position_x(0);
        store.setStart_position_y(0);
        Dao.getInstance(screen).writeSelectedStore(store);
        // enterStore(1, 0) chooses only the first chip of category 1 and returns the in-store
        // screen. With the start position cleared, the map must hold exactly one child, which a
        // tap opens as the item's card dialog.
        TileView map = shop.enterStore(1, 0).findViewById(R.id.tileview);
        assertEquals(1, map.getChildCount());
        map.getChildAt(0).performClick();
        shop.idle(500);
        assertEquals("Tomatoes", ((TextView) shop.device.topDialog().findViewById(R.id.txt_name)).getText().toString());
    }
}
