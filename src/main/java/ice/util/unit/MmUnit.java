package ice.util.unit;

/**
 * A length in millimetres.
 */
public class MmUnit extends Unit {

    public MmUnit() {
        this(0);
    }

    public MmUnit(double units) {
        super(72 / 25.4, units);
    }
}
