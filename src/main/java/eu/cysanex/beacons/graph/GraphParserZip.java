/*
 * Reads two kinds of text entry from a zip archive that the constructor opens once. One kind
 * becomes an AllBeaconsFile of image sizes and beacons, and the other, a list of polylines,
 * becomes an undirected Graph. If the archive fails to open, zipResourceFile stays null, so
 * parseConfig returns null and parse returns an empty graph. parseConfig turns any exception into
 * a null result. parse catches only IOException, so a bad number escapes it.
 */
package eu.cysanex.beacons.graph;

import android.util.Log;

import com.jalralio.utils.ZipResourceFile;

import eu.cysanex.beacons.holders.AllBeaconsFile;
import eu.cysanex.beacons.holders.BeaconFile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Parses the graph of an SVG map
 */
public class GraphParserZip implements GraphParser{
    private final static String TAG = "FileUtil";
    private ZipResourceFile zipResourceFile;
    /**
     * An IOException here is printed and swallowed rather than thrown, which leaves
     * zipResourceFile null.
     */
    public GraphParserZip(String path){
        try {
            zipResourceFile = new ZipResourceFile(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
     /**
      * The first two lines end in "- WxH", the third is skipped, and every later line describes
      * one beacon. If any line fails to parse, the method returns null, because file is assigned
      * only after the whole loop completes.
      */
     public AllBeaconsFile parseConfig(String filename){
        AllBeaconsFile file = null;
        if (zipResourceFile != null) {
            BufferedReader reader = null;
            try {
                InputStream is = zipResourceFile.getInputStream(filename);
                reader = new BufferedReader(new InputStreamReader((FileInputStream) is));
                String line = reader.readLine();
                // lastIndexOf keeps the last "- ". For a line ending "- 800x600", this yields "-
                // 800x600", so the width is "800" (after the two prefix characters, before 'x')
                // and the height is "600".
                line = line.substring(line.lastIndexOf("- "));
                int svgWidth = Integer.parseInt(line.substring(2, line.indexOf('x')));
                int svgHeight = Integer.parseInt(line.substring(line.indexOf("x") + 1, line.length()));

                line = reader.readLine();
                line = line.substring(line.lastIndexOf("- "));
                int pngWidth = Integer.parseInt(line.substring(2, line.indexOf('x')));
                int pngHeight = Integer.parseInt(line.substring(line.indexOf("x") + 1, line.length()));

                // The third line is read and discarded.
                reader.readLine();
                ArrayList<BeaconFile> allBeaconsFile=new ArrayList<>();
                while((line = reader.readLine()) != null) {
                    Log.d(TAG, line);
                    // The name is the text before the first " - ". replace then removes every
                    // occurrence of name plus " - ", not just the first.
                    String name = line.substring(0, line.indexOf(" - "));
                    line = line.replace(name+" - ", "");
                    // The +4 skips `cx="` and the -1 drops the closing quote before " cy". For
                    // `cx="12.5" cy="30" A B`, x is 12.5.
                    double x = Double.parseDouble(line.substring(line.indexOf("cx=") + 4, line.indexOf(" cy") - 1));
                    // The end index is the first space after "cy=", minus one for the closing
                    // quote, so y is 30 in the same example. If no space follows the cy value, the
                    // index goes negative and the method ends in null.
                    double y = Double.parseDouble(line.substring(line.indexOf("cy=") + 4, line.indexOf("cy=")+line.substring(line.indexOf("cy=")).indexOf(" ") - 1));
                    line = line.substring(line.indexOf("cy="));
                    // Every space-separated token after the cy value becomes a location, so "A B"
                    // gives two locations.
                    String[] locations = line.substring(line.indexOf(" ") + 1).split(" ");
                    allBeaconsFile.add(new BeaconFile(name, x, y, locations));
                }

                reader.close();
                file = new AllBeaconsFile(svgWidth, svgHeight, pngWidth, pngHeight, allBeaconsFile);
                Log.d(TAG, file.toString());
            }catch (Exception e) {
                e.printStackTrace();
                // a malformed line skips the close above, so the reader is closed here
                if (reader != null) try { reader.close(); } catch (IOException ignored) { }
            }
        }
        return file;
    }

    /**
     * Each line is split on "L" into points, and each point's tokens 1 and 2 are x and y. For "M 1
     * 2 L 3 4" the pieces are "M 1 2 " and " 3 4". The leading space of the second piece makes its
     * split start with an empty token, so indexes 1 and 2 still hold the coordinates.
     */
    public Graph parse(String filename) {
        ArrayList<Vertex> vertices = new ArrayList<Vertex>();
        // The map serves only as a set of vertices already seen; its value is never read. It
        // depends on Vertex equals and hashCode, and it keeps the vertices list free of duplicates
        // in first-seen order.
        HashMap<Vertex, String> map = new HashMap<>();
        ArrayList<Edge> edges = new ArrayList<Edge>();

        if (zipResourceFile != null) {
            Scanner sc = null;
            try {
                sc = new Scanner(zipResourceFile.getInputStream(filename));
                while(sc.hasNextLine()) {
                    String line = sc.nextLine();
                    String [] polyLineVertices = line.split("L");

                    String first = polyLineVertices[0];
                    String [] firstVertex = first.split(" ");
                    double firstx = Double.valueOf(firstVertex[1]);
                    double firsty = Double.valueOf(firstVertex[2]);
                    Vertex vertex = new Vertex(firstx, firsty);
                    // The first point is added even when the line has no "L", so a single point
                    // becomes a vertex with no edges.
                    if(!map.containsKey(vertex)) {
                        map.put(vertex, "asfsaf");
                        vertices.add(vertex);
                    }

                    for(int i = 0; i < polyLineVertices.length - 1; i++) {
                        String start = polyLineVertices[i];
                        String end = polyLineVertices[i + 1];

                        String [] startSplit = start.split(" ");
                        String [] endSplit = end.split(" ");

                        // sx is not added to the list, since it is either the first point or the
                        // previous segment's end, and both were already added.
                        Vertex sx = new Vertex(Double.valueOf(startSplit[1]), Double.valueOf(startSplit[2]));
                        Vertex ex = new Vertex(Double.valueOf(endSplit[1]), Double.valueOf(endSplit[2]));
                        if(!map.containsKey(ex)) {
                            map.put(ex, "asfsaf");
                            vertices.add(ex);
                        }

                        // Each segment gives two directed edges. A segment drawn again on another
                        // line adds its edges again.
                        edges.add(new Edge(sx, ex));
                        edges.add(new Edge(ex, sx)); // code edges as not directed
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The scanner is closed in finally, so it is also released when a
                // NumberFormatException leaves the method.
                if (sc != null)
                    sc.close();
            }
        }

        return new Graph(vertices, edges);
    }
}
