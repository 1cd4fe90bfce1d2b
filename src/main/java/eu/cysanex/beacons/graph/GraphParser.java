package eu.cysanex.beacons.graph;

import eu.cysanex.beacons.holders.AllBeaconsFile;

/**
 * This interface should be implemented by parsers that can parse a Graph (list of vertices and edges) from some source
 */
public interface GraphParser {
    public Graph parse(String filename);
    public AllBeaconsFile parseConfig(String filename);
}
