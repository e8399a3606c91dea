/*
 * Checks that StormPageFormat turns margins given in inches, millimetres or points into points,
 * takes them off the paper to get the imageable area, keeps them with the page when the
 * orientation changes, and that a clone keeps its own margins and decorations.
 */
package ice.storm.print;

import static org.junit.Assert.*;

import ice.util.unit.InchUnit;
import ice.util.unit.MmUnit;
import ice.util.unit.PointUnit;

import org.junit.Test;

public class StormPageFormatTest {

    @Test
    public void marginsInAnyUnitAreKeptInPointsOnThePageAsItLies() {
        StormPageFormat f = new StormPageFormat();
        f.setPageSize(5); // A4
        f.setPageSize(-1); // none: the paper stays
        // One inch is 72 points and 12.7 mm is 36, so margins 2 and 4 together take 108 points off
        // the width.
        f.setMargin(new InchUnit(1), 2);
        f.setMargin(new MmUnit(12.7), 4);
        f.setMargin(new PointUnit(30), 1);
        assertEquals(595.28 - 108, f.getImageableWidth(), 1e-9);
        assertEquals(841.89 - 66, f.getImageableHeight(), 1e-9);
        f.setOrientation(0);
        assertEquals(841.89 - 108, f.getImageableWidth(), 1e-9);

        StormPageFormat copy = (StormPageFormat) f.clone();
        copy.setMargin(new PointUnit(5), 2);
        copy.addDecoration(new StringPageDecoration("Title", "T", AbstractPageDecoration.TOP, AbstractPageDecoration.LEFT));
        assertEquals(72, f.getMargin(2), 1e-9);
        assertEquals(0, f.getDecoration().size());
    }
}
