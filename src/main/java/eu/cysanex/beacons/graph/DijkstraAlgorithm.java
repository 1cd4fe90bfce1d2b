/*
 * Runs Dijkstra's algorithm over directed edges. execute fills the distance and predecessor maps
 * for one source, and getPath reads them back. Picking the next vertex scans the whole unsettled
 * set, and each settled vertex scans every edge. Vertices match by coordinates.
 */
package eu.cysanex.beacons.graph;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Shortest paths from one source over the graph's edges. execute(source) must run before
 * getPath(target).
 */
public class DijkstraAlgorithm {
    private final Graph graph;
    private Map<Vertex, Double> distance;
    private Map<Vertex, Vertex> predecessors;

    public DijkstraAlgorithm(Graph graph) {
        this.graph = graph;
    }

    public void execute(Vertex source) {
        distance = new HashMap<>();
        predecessors = new HashMap<>();
        Set<Vertex> settled = new HashSet<>();
        Set<Vertex> unsettled = new HashSet<>();
        // The source has no predecessor, which is what stops getPath's walk back.
        distance.put(source, 0d);
        unsettled.add(source);
        while (!unsettled.isEmpty()) {
            Vertex node = null;
            for (Vertex v : unsettled) {
                // Linear search for the smallest known distance; on ties, the hash set's iteration
                // order decides.
                if (node == null || distance.get(v) < distance.get(node)) node = v;
            }
            unsettled.remove(node);
            settled.add(node);
            for (Edge edge : graph.getEdges()) {
                Vertex target = edge.getDestination();
                // Only edges leaving node count, so a two-way aisle needs an edge each way.
                // Settled targets are final, because hypot weights are never negative.
                if (!edge.getSource().equals(node) || settled.contains(target)) continue;
                // A node at distance 3 with an edge from (0,0) to (3,4) gives 3 + 5 = 8.
                double d = distance.get(node) + edge.getWeight();
                Double known = distance.get(target);
                if (known == null || d < known) {
                    distance.put(target, d);
                    predecessors.put(target, node);
                    unsettled.add(target);
                }
            }
        }
    }

    /**
     * The path from the source to target, both included, or null when target can't be reached.
     */
    public LinkedList<Vertex> getPath(Vertex target) {
        if (!distance.containsKey(target)) return null;
        LinkedList<Vertex> path = new LinkedList<>();
        Vertex step = target;
        path.add(step);
        // With predecessors C→B and B→A, the path from target C builds [C], then [B,C], then
        // [A,B,C].
        while (predecessors.get(step) != null) {
            step = predecessors.get(step);
            path.addFirst(step);
        }
        return path;
    }
}
