/*
 * Shows a store map made of image tiles read from a zip archive and draws a route through the
 * points chosen for it. init picks the archive and graph file names from the selected store, falls
 * back to a default store when that store's zip is missing, and loads the graph. setData orders
 * the start position and the filters read from Dao, asks GraphHandler for a path between each
 * consecutive pair through makeRoadSrcToDst, collects every path point in beaconPoints and draws
 * them as one path. Graph vertices are scaled by 10 into map coordinates, and tapping a route
 * marker opens a SmallBeaconDialog for the matching filter and moves the user marker there.
 */
package eu.cysanex.beacons.fragments;

import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalralio.tileview.TileView;
import com.jalralio.tileview.graphics.BitmapDecoderZip;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.activities.BeaconActivity;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.dialogs.LargeBeaconDialog;
import eu.cysanex.beacons.dialogs.SmallBeaconDialog;
import eu.cysanex.beacons.graph.GraphHandler;
import eu.cysanex.beacons.graph.Vertex;
import eu.cysanex.beacons.holders.AllBeaconsFile;
import eu.cysanex.beacons.holders.Beacon;
import eu.cysanex.beacons.holders.BeaconFilter;
import eu.cysanex.beacons.holders.Store;
import eu.cysanex.beacons.utils.Utils;
import eu.cysanex.beacons.x_base.BaseFragment;

import java.io.File;
import java.util.ArrayList;

public class RouteFragment extends BaseFragment {

    /**
     * Tile paths follow baseTilesPath/level/%col%_%row%.png, with %col% and %row% filled in by the
     * tile view, so the 500 level reads tiles/500/%col%_%row%.png.
     */
    private static final String baseTilesPath = "tiles";
    private static final String defaultTilesName = "%col%_%row%.png";

    private LargeBeaconDialog largeBeaconDialog;
    /**
     * Created once, by the first makeRoadSrcToDst call, and only when the store has a nonzero
     * start position; while it stays null, updateUserLocation does nothing.
     */
    public ImageView userMarker;
    private TileView tileView;
    /**
     * Default store name, replaced by makePathDependingStore with the selected store's name after
     * any spaces are handled by Utils.concatSeparateWords.
     */
    private String shopName = "Iasi_Era";
    /**
     * Default sizes, used when no store is selected; init replaces them with the store's sizes.
     * The png sizes set the tile view's pixel size and the svg sizes its relative bounds.
     */
    private int svgWidth = 690;
    private int svgHeight = 1600;
    private int pngWidth = 2070;
    private int pngHeight = 4800;
    private ArrayList<Beacon> beacons;
    /**
     * Path points of every leg, already multiplied by 10, appended in leg order and drawn as one
     * path at the end of setData.
     */
    private ArrayList<double[]> beaconPoints;
    private ArrayList<BeaconFilter> beaconFilters;
    private ArrayList<ImageView> markers;
    private View.OnClickListener beaconClickListener;

    /**
     * Set to true once a SmallBeaconDialog has been shown from a marker tap.
     */
    private boolean adShown = false;
    private TextView txt_title;
    /**
     * Replaced in init by a path under the app's own external Downloads folder, and again by
     * makePathDependingStore.
     */
    private String zipFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + shopName + ".zip";
    private String sampleFile = "samples/" + shopName + ".png";
    private String graphInputFile = shopName + ".txt";
    private String graphInputFilePointsConfig = shopName + "Config.txt";

    private GraphHandler graphHandler;
    private AllBeaconsFile allBeaconsFile;
    /**
     * Copied from BeaconActivity in init; when true, setData still sets up the tiles but draws no
     * route and places no markers.
     */
    private boolean emptyMaps = false;
    private Store selectedStore;
    /**
     * Number of legs in the route, one less than the number of points. setData sets it before any
     * leg is built, because makeRoadSrcToDst passes it to the path manager.
     */
    private int sizeBeacons = 0;
    public SmallBeaconDialog smallBeaconDialog;

    @Override
    protected int getLayoutResId() {
        return R.layout.route_fragment;
    }

    @Override
    protected void linkUI() {
        super.linkUI();
        tileView = (TileView) views.get(R.id.tileview);
        txt_title = views.getTextView(R.id.txt_title);
    }

    @Override
    protected void init() {
        super.init();
        largeBeaconDialog = new LargeBeaconDialog();

        zipFilePath = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + shopName + ".zip";
        System.out.println("zipFilePath.=" + zipFilePath);

        // Only a BeaconActivity host can switch maps off; under any other host emptyMaps stays
        // false.
        if (getActivity() instanceof BeaconActivity) {
            BeaconActivity beaconActivity = (BeaconActivity) getActivity();
            emptyMaps = beaconActivity.emptyMaps;
        }

        selectedStore = Dao.getInstance(getActivity()).readSelectedStore();

        // The store's svg and png sizes replace the defaults, and its name decides the zip and
        // graph file names.
        if (selectedStore != null) {
            svgWidth = selectedStore.getWidth_svg();
            svgHeight = selectedStore.getHeight_svg();
            pngWidth = selectedStore.getWidth_png();
            pngHeight = selectedStore.getHeight_png();
            makePathDependingStore(selectedStore);
        } else {
            // No store selected: an empty one, without a start position.
            selectedStore = new Store();
        }

        // When the archive for the chosen store is missing, the user is warned and the file names
        // switch to the default store's archive, so the loaders below read that archive instead.
        File mapsZip = new File(zipFilePath);
        if (!mapsZip.exists()) {
            // daca nu exista fisierul zip => LOAD IASI store
            Toast.makeText(getActivity(), getResources().getString(R.string.problem_load_maps), Toast.LENGTH_LONG).show();
            System.out.println("LOAD DEFAULT STORE in loc de " + selectedStore.getName());
            Store defaultStore = new Store();
            defaultStore.setName("Iasi_Era");
            makePathDependingStore(defaultStore);
        }

        beaconPoints = new ArrayList<>();
        // The graph and its config come from the same zip and have to be loaded before setData
        // runs, because makeRoadSrcToDst asks graphHandler for every leg.
        graphHandler = new GraphHandler();
        graphHandler.loadFromZip(zipFilePath, graphInputFile);
        allBeaconsFile = graphHandler.loadConfigFromZip(zipFilePath, graphInputFilePointsConfig);
        markers = new ArrayList<>();

        // Marker tags hold coordinates multiplied by 10, so dividing by 10 finds the filter at the
        // original vertex: a tag at 340/1200 matches a filter at 34/120. The loop does not stop at
        // the first hit, so with duplicates the last matching filter wins. With no match nothing
        // happens, and any exception is only printed.
        beaconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Beacon b = (Beacon) v.getTag();
                    BeaconFilter myBeacon = null;
                    for (BeaconFilter fB : beaconFilters) {
                        if ((fB.getCoords_x() == b.getCoords_x() / 10) && (fB.getCoords_y() == b.getCoords_y() / 10))
                            myBeacon = fB;
                    }
                    if (myBeacon != null) {
                        smallBeaconDialog = new SmallBeaconDialog(myBeacon);
                        smallBeaconDialog.show(getFragmentManager(), "");
                        adShown = true;
                        updateUserLocation(b.getCoords_x(), b.getCoords_y());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    /**
     * Does nothing until the tile view exists and makeRoadSrcToDst has created a user marker.
     */
    public void updateUserLocation(double x, double y) {
        // x and y are map coordinates that are already scaled, as the click listener passes them
        // from a marker's Beacon tag.
        if (tileView != null && userMarker != null) {
            System.out.println("update pozitie user");
            tileView.moveMarker(userMarker, x, y);
        }
    }

    @Override
    protected void setData() {
        super.setData();
        beaconFilters = Dao.getInstance(getActivity()).readBeaconsFilter();
        System.out.println("beaconFilters.size()=" + beaconFilters.size() + "; " + beaconFilters.toString());

        // Route points in visiting order: the store's start position comes first, but only when
        // both its coordinates are nonzero, then each filter in the order Dao returns them,
        // keeping its category for the marker icon.
        ArrayList<Vertex> beacons = new ArrayList<>();
        if (selectedStore.getStart_position_x() != 0 && selectedStore.getStart_position_y() != 0) {
            Vertex beaconLocatie = new Vertex(selectedStore.getStart_position_x(), selectedStore.getStart_position_y());
            beacons.add(beaconLocatie);
        }

        if (beaconFilters != null) {
            for (int i = 0; i < beaconFilters.size(); i++) {
                Vertex beacon = new Vertex(beaconFilters.get(i).getCoords_x(), beaconFilters.get(i).getCoords_y(), beaconFilters.get(i).getCategory_id());
                beacons.add(beacon);
            }
        }

        // log svg and png dimensions
        if (allBeaconsFile != null) {
            System.out.println("svgWidth= " + svgWidth + ", svgHeight= " + svgHeight);
            System.out.println("pngWidth= " + pngWidth + ", pngHeight= " + pngHeight);
        }

        // Pixel size of the whole map at scale 1, taken from the png sizes.
        tileView.setSize(pngWidth, pngHeight);

        // limit maximum scale level
        tileView.setScaleLimits(0, 2);

        // decode every tile from the zip
        tileView.setDecoder(new BitmapDecoderZip(zipFilePath));


        // Four detail levels, from full size down to one eighth. Each reads its tiles from its own
        // folder in the zip, so scale 0.25 reads from tiles/250/, and all four share the same
        // sample image.
        tileView.addDetailLevel(1f, baseTilesPath + "/1000/" + defaultTilesName, sampleFile);

        tileView.addDetailLevel(0.5f, baseTilesPath + "/500/" + defaultTilesName, sampleFile);

        tileView.addDetailLevel(0.25f, baseTilesPath + "/250/" + defaultTilesName, sampleFile);

        tileView.addDetailLevel(0.125f, baseTilesPath + "/125/" + defaultTilesName, sampleFile);

        // offset markers by half their dimension so they appear in the correct position
        tileView.setMarkerAnchorPoints(-0.5f, -0.5f);

        // add scaled boundaries to make the extents work at different scales
        tileView.defineRelativeBounds(0, 0, svgWidth, svgHeight);

        if (!emptyMaps) {
            // The shared path paint gets a 40% black shadow (alpha 0x66), offset 2 px right and
            // down with blur radius 4, and its corners are rounded with radius 5.
            Paint paint = tileView.getPathPaint();
            paint.setShadowLayer(4f, 2f, 2f, 0x66000000);
            paint.setPathEffect(new CornerPathEffect(5));

            // With 4 points there are 3 legs: 0-1, 1-2 and 2-3. With 0 or 1 point the count is -1
            // or 0, and the loop is skipped.
            sizeBeacons = beacons.size() - 1;
            for (int i = 0; i < sizeBeacons; i++) {
                int next = i + 1;
                System.out.println("beacon= " + i + "-" + next + "=> " + beacons.get(i).getX() + "/" + beacons.get(i).getY() + " - " + beacons.get(next).getX() + "/" + beacons.get(next).getY());
                makeRoadSrcToDst(beacons.get(i), beacons.get(next));
            }


            // add line points

            if (beaconPoints.size() > 0) tileView.drawPath(beaconPoints);

            // A single point gives no leg, so its marker is placed here directly. It gets the blue
            // icon unless it is the start.
            if (beacons.size() == 1) {
                ImageView beaconMarker = new ImageView(getActivity());
                beaconMarker.setTag(convertToBeacons(beacons).get(0));
                // The vertex is unscaled here, so it is compared with the unscaled start position;
                // only the marker's position is multiplied by 10.
                if (selectedStore.getStart_position_x() != beacons.get(0).getX() || selectedStore.getStart_position_y() != beacons.get(0).getY()) {
                    beaconMarker.setImageResource(R.drawable.maps_marker_blue);
                } else {
                    beaconMarker.setImageResource(R.drawable.ic_me);
                }
                beaconMarker.setOnClickListener(beaconClickListener);
                markers.add(beaconMarker);
                tileView.addMarker(beaconMarker, beacons.get(0).getX() * 10, beacons.get(0).getY() * 10);
            }
        }

    }

    @Override
    protected void setActions() {
        super.setActions();
        views.get(R.id.tileview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adShown) {
                }
            }
        });
    }

    /**
     * Builds one leg. It asks graphHandler for the vertex path from src to dest, scales it by 10,
     * appends every point to beaconPoints and places markers only at the leg's first and last
     * point. A one-point path gets a single marker and an empty path gets none. setData calls it
     * once per leg, in order, and draws the path afterwards.
     */
    private void makeRoadSrcToDst(Vertex src, Vertex dest) {

        ArrayList<Beacon> pathBeacons = convertToBeacons(graphHandler.getPath(src.getX(), src.getY(), dest.getX(), dest.getY()));

        System.out.println("pathBeacons=" + pathBeacons);
        System.out.println("pathBeacons.size()=" + pathBeacons.size());
        Log.d("Debug", "Result size: " + pathBeacons.size());

        // add markers from beacons; the user marker once, with the first leg
        if (userMarker == null && selectedStore.getStart_position_x() != 0 && selectedStore.getStart_position_y() != 0) {
            // Placed at the start position times 10, so a start of 20/30 puts the user marker at
            // 200/300.
            userMarker = new ImageView(getActivity());
            userMarker.setImageResource(R.drawable.ic_me);
            tileView.addMarker(userMarker, selectedStore.getStart_position_x() * 10, selectedStore.getStart_position_y() * 10);
        }
        for (int i = 0; i < pathBeacons.size(); i++) {
            Beacon beacon = pathBeacons.get(i);
            beaconPoints.add(new double[]{beacon.getCoords_x(), beacon.getCoords_y()});

            // add markers
            if (i == 0 || i == pathBeacons.size() - 1) {
                ImageView beaconMarker = new ImageView(getActivity());
                beaconMarker.setTag(beacon);
                // The marker stays blue when the end point matches neither src nor dest; a
                // category outside 1 to 27 also maps to blue.
                int icon = R.drawable.maps_marker_blue;

                // Beacon coordinates are already scaled, so the vertex and start values are
                // multiplied by 10 before comparing. Only the start itself gets ic_me.
                if (beacon.getCoords_x() != selectedStore.getStart_position_x() * 10 || beacon.getCoords_y() != selectedStore.getStart_position_y() * 10) {
                    if (src.getX() * 10 == beacon.getCoords_x() && src.getY() * 10 == beacon.getCoords_y()) {
                        icon = getIconDependingCategory(src.getCategory_id());
                    } else if (dest.getX() * 10 == beacon.getCoords_x() && dest.getY() * 10 == beacon.getCoords_y()) {
                        icon = getIconDependingCategory(dest.getCategory_id());
                    }
                    beaconMarker.setImageResource(icon);
                } else {
                    beaconMarker.setImageResource(R.drawable.ic_me);
                }

                beaconMarker.setOnClickListener(beaconClickListener);
                markers.add(beaconMarker);
                tileView.addMarker(beaconMarker, beacon.getCoords_x(), beacon.getCoords_y());
            }

        }

        // Passes the total number of legs, which is the same on every call, not the number of
        // points in this leg.
        tileView.getPathManager().setTotalPoints(sizeBeacons);
    }

    /**
     * Keeps only the coordinates, each multiplied by 10, so vertex 34/120 becomes beacon 340/1200.
     * Categories are dropped, and an empty list gives an empty list.
     */
    private ArrayList<Beacon> convertToBeacons(ArrayList<Vertex> nodes) {
        ArrayList<Beacon> beacons = new ArrayList<>();
        for (Vertex vertex : nodes) {
            Beacon b = new Beacon();
            b.setCoords_x(vertex.getX() * 10);
            b.setCoords_y(vertex.getY() * 10);
            beacons.add(b);
        }

        return beacons;
    }

    /**
     * Derives all four file names from the store name, so a store named Foo gives Foo.zip in the
     * app's external Downloads folder, samples/Foo.png, Foo.txt and FooConfig.txt. It also sets
     * the title, so linkUI must have run first. The parameter shadows the field of the same name.
     */
    private void makePathDependingStore(Store selectedStore) {
        if (selectedStore != null) {
            shopName = selectedStore.getName();
            if (shopName.contains(" ")) {
                shopName = Utils.concatSeparateWords(shopName);
                System.out.println("shopNameConcat= " + shopName);
            }
            txt_title.setText(getResources().getString(R.string.your_route) + " " + shopName);
            zipFilePath = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + shopName + ".zip";
            sampleFile = "samples/" + shopName + ".png";
            graphInputFile = shopName + ".txt";
            graphInputFilePointsConfig = shopName + "Config.txt";
        }
    }

    /**
     * Ids 1 to 27 each pick their own category drawable; any other id, including 0 or a negative
     * one, keeps the blue marker.
     */
    private int getIconDependingCategory(int category_id) {
        System.out.println("category_id=" + category_id);
        int icon = R.drawable.maps_marker_blue;
        switch (category_id) {
            case 1:
                icon = R.drawable.cat_1_brutarie;
                break;
            case 2:
                icon = R.drawable.cat_2_legume;
                break;
            case 3:
                icon = R.drawable.cat_3_macelarie;
                break;
            case 4:
                icon = R.drawable.cat_4_branzeturi;
                break;
            case 5:
                icon = R.drawable.cat_5_congelate;
                break;
            case 6:
                icon = R.drawable.cat_6_mic_dejun;
                break;
            case 7:
                icon = R.drawable.cat_7_dulciuri;
                break;
            case 8:
                icon = R.drawable.cat_8_snacks;
                break;
            case 9:
                icon = R.drawable.cat_9_produse_de_baza;
                break;
            case 10:
                icon = R.drawable.cat_10_sosuri;
                break;
            case 11:
                icon = R.drawable.cat_11_conserve;
                break;
            case 12:
                icon = R.drawable.cat_12_specialitati;
                break;
            case 13:
                icon = R.drawable.cat_13_produse_pentru_animale;
                break;
            case 14:
                icon = R.drawable.cat_14_bauturi;
                break;
            case 15:
                icon = R.drawable.cat_15_detergenti;
                break;
            case 16:
                icon = R.drawable.cat_16_cosmetice;
                break;
            case 17:
                icon = R.drawable.cat_17_univers_bebe;
                break;
            case 18:
                icon = R.drawable.cat_18_textile_copii;
                break;
            case 19:
                icon = R.drawable.cat_19_textile_adulti;
                break;
            case 20:
                icon = R.drawable.cat_20_jucarii;
                break;
            case 21:
                icon = R.drawable.cat_21_papetarie;
                break;
            case 22:
                icon = R.drawable.cat_22_sport;
                break;
            case 23:
                icon = R.drawable.cat_23_univers_casa;
                break;
            case 24:
                icon = R.drawable.cat_24_auto;
                break;
            case 25:
                icon = R.drawable.cat_25_it_foto;
                break;
            case 26:
                icon = R.drawable.cat_26_video;
                break;
            case 27:
                icon = R.drawable.cat_27_electrocasnic;
                break;
        }
        return icon;
    }

    // return absolute position of value relative to the min..max range
    public double normalize(double value, double min, double max) {
        // Divides the distance from min by the width of the range and drops the sign. Value 5 in
        // 0..10 gives 0.5, and value -5 gives 0.5 as well. When max equals min, the double
        // division gives infinity or NaN.
        return Math.abs((value - min) / (max - min));
    }

    public void frameTo(double x, double y) {
        // Posts the move to the view's message queue, so it runs on the UI thread after work
        // already queued there, such as a pending layout; the runnable captures x and y.
        tileView.post(new Runnable() {
            @Override
            public void run() {
                tileView.moveToAndCenter(x, y);
            }
        });
    }
}
