package ice.util.unit;

/**
 * A length in inches.
 */
public class InchUnit extends Unit {

    public InchUnit() {
        this(0);
    }

    public InchUnit(double units) {
        super(72, units);
    }
}
