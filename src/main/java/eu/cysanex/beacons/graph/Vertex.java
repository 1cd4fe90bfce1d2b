package eu.cysanex.beacons.graph;

/**
 * A point of the store graph. Two vertices are equal when their x and y are equal; the category
 * only tells the route which marker to show.
 */
public class Vertex {
    private final double x;
    private final double y;
    private int category_id;

    public Vertex(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vertex(double x, double y, int category_id) {
        this(x, y);
        this.category_id = category_id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getCategory_id() {
        return category_id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vertex)) return false;
        Vertex v = (Vertex) o;
        return Double.compare(x, v.x) == 0 && Double.compare(y, v.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(x).hashCode() + Double.valueOf(y).hashCode();
    }

    @Override
    public String toString() {
        return x + "/" + y;
    }
}
