package eu.cysanex.beacons.graph;

/**
 * A directed edge between two vertices; its weight is the distance between them.
 */
public class Edge {
    private final Vertex source;
    private final Vertex destination;
    private final double weight;

    public Edge(Vertex source, Vertex destination) {
        this.source = source;
        this.destination = destination;
        this.weight = Math.hypot(destination.getX() - source.getX(), destination.getY() - source.getY());
    }

    public Vertex getSource() {
        return source;
    }

    public Vertex getDestination() {
        return destination;
    }

    public double getWeight() {
        return weight;
    }
}
