/*
 * Parses a text file named after the shop in the public Downloads folder into an AllBeaconsFile.
 * Line one gives the SVG size, line two the PNG size, line three is skipped, and each later line
 * describes one beacon. Any missing file or malformed line makes the method return null.
 */
package eu.cysanex.beacons.utils;

import android.os.Environment;
import android.util.Log;

import eu.cysanex.beacons.holders.AllBeaconsFile;
import eu.cysanex.beacons.holders.BeaconFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileUtil {

    private static final String TAG = "FileUtil";

    public AllBeaconsFile convertFileToBeacons(String shopName) {
        AllBeaconsFile allBeaconsFile=null;

        try {
            String file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + shopName + ".txt";

            File myFile = new File(file);
            FileInputStream stream = new FileInputStream(myFile);

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            String row = reader.readLine();
            // Keeps the text from the last "- " onward. For example, "... - 800x600" gives "-
            // 800x600", so substring(2, index of x) is 800 and the part after x is 600.
            String svg = row.substring(row.lastIndexOf("- "));

            int svgWidth = Integer.parseInt(svg.substring(2, svg.indexOf('x')));
            int svgHeight = Integer.parseInt(svg.substring(svg.indexOf("x") + 1, svg.length()));

            row = reader.readLine();
            String png = row.substring(row.lastIndexOf("- "));

            int pngWidth = Integer.parseInt(png.substring(2, png.indexOf('x')));
            int pngHeight = Integer.parseInt(png.substring(png.indexOf("x") + 1, png.length()));

            // skip the line before the beacon entries
            row = reader.readLine();

            ArrayList<BeaconFile> beaconFiles = new ArrayList<>();
            while ((row = reader.readLine()) != null) {
                Log.d(TAG, row);
                // The title is everything before the first " - ". A beacon line without that
                // marker throws, so the method returns null.
                String title = row.substring(0, row.indexOf(" - "));
                // replace removes every occurrence of the title followed by " - ", not only the
                // first.
                row = row.replace(title + " - ", "");
                // The +4 skips the three characters cx= plus one more, and the -1 drops the
                // character before " cy". For example, cx="12.5" cy="7" gives 12.5.
                double cx = Double.parseDouble(row.substring(row.indexOf("cx=") + 4, row.indexOf(" cy") - 1));
                // cy's value ends one character before the first space after cy=, so cy must be
                // followed by a space. For example, cy="7" A B gives 7.
                double cy = Double.parseDouble(row.substring(row.indexOf("cy=") + 4, row.indexOf("cy=") + row.substring(row.indexOf("cy=")).indexOf(" ") - 1));
                row = row.substring(row.indexOf("cy="));
                // Everything after the space that follows cy's value is split on single spaces to
                // form the locations. Consecutive spaces yield empty strings.
                String[] locations=row.substring(row.indexOf(" ") + 1).split(" ");
                beaconFiles.add(new BeaconFile(title, cx, cy,locations));
            }
            reader.close();
            allBeaconsFile= new AllBeaconsFile(svgWidth, svgHeight, pngWidth, pngHeight, beaconFiles);
            Log.d(TAG, allBeaconsFile.toString());
            return allBeaconsFile;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
