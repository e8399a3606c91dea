package ice.util.unit;

/**
 * A length in points.
 */
public class PointUnit extends Unit {

    public PointUnit() {
        this(0);
    }

    public PointUnit(double units) {
        super(1, units);
    }
}
