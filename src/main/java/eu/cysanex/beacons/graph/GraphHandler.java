/*
 * Loads a routing graph or a beacon configuration from a zip archive through a GraphParser, and
 * answers shortest-path queries between two coordinates. The parser is created on the first load
 * call and then reused, so a later call with a different zip path still reads the first archive
 * unless setGraphParser replaces the parser. loadFromZip must run before getPath, because getPath
 * uses the graph and the DijkstraAlgorithm built from it.
 */
package eu.cysanex.beacons.graph;

import android.util.Log;

import eu.cysanex.beacons.holders.AllBeaconsFile;

import java.util.ArrayList;
import java.util.LinkedList;

public class GraphHandler {
    private Graph graph;
    private DijkstraAlgorithm da;
    private GraphParser graphParser;

    public void loadFromZip(String pathToZip, String filename) {
        if(graphParser == null)  graphParser = new GraphParserZip(pathToZip);
        graph = graphParser.parse(filename);
        da = new DijkstraAlgorithm(graph);
    }
    public AllBeaconsFile loadConfigFromZip(String pathToZip, String filename) {
        if(graphParser == null)  graphParser = new GraphParserZip(pathToZip);
        AllBeaconsFile allBeaconsFile = graphParser.parseConfig(filename);
        return allBeaconsFile;
    }

    /**
     * The endpoints are rebuilt as new Vertex objects, so a lookup succeeds only when Vertex
     * equality matches a parsed vertex. A missing endpoint or a null path gives an empty list,
     * never null.
     */
    public ArrayList<Vertex> getPath(double x_start, double y_start, double x_finish, double y_finish) {
        Vertex start = new Vertex(x_start, y_start);
        Vertex finish = new Vertex(x_finish, y_finish);
        ArrayList<Vertex> pathVertices;
        if(graph.getVertexes().contains(start)) {
            // The search runs from the start before the destination is checked, so a missing
            // destination still costs one full run.
            da.execute(start);
            if(graph.getVertexes().contains(finish)) {
                LinkedList<Vertex> path = da.getPath(finish);
                if(path == null) {
                    pathVertices = new ArrayList<>();
                } else {
                    pathVertices = new ArrayList<>(path);
                }
            } else {
                Log.e("Debug", "Graph does not contain the destination vertex");
                pathVertices = new ArrayList<>();
            }
        } else {
            Log.e("Debug", "Graph does not contain the source vertex");
            pathVertices = new ArrayList<>();
        }

        return pathVertices;
    }

    public GraphParser getGraphParser() {
        return graphParser;
    }

    public void setGraphParser(GraphParser graphParser) {
        this.graphParser = graphParser;
    }
}
