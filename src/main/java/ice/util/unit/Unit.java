package ice.util.unit;

/**
 * A length kept in points (72 to the inch) and read in the unit of the subclass.
 */
public abstract class Unit {

    private final double pointsPerUnit;
    private double points;

    Unit(double pointsPerUnit, double units) {
        this.pointsPerUnit = pointsPerUnit;
        this.points = units * pointsPerUnit;
    }

    public double getPoints() {
        return points;
    }

    public void setPoints(double points) {
        this.points = points;
    }

    public double getUnits() {
        return points / pointsPerUnit;
    }
}
