package ice.storm.print;

import static org.junit.Assert.*;

import ice.util.unit.InchUnit;
import ice.util.unit.MmUnit;
import ice.util.unit.PointUnit;

import java.awt.Dimension;

import org.junit.Test;

public class StormPageFormatTest {

    @Test
    public void marginsInAnyUnitAreKeptInPointsAndLeaveTheImageableArea() {
        StormPageFormat f = new StormPageFormat();
        f.setPageSize(5); // A4
        f.setMargin(new InchUnit(1), 2);
        f.setMargin(new MmUnit(12.7), 4);
        f.setMargin(new PointUnit(30), 1);
        f.setMargin(new PointUnit(40), 3);
        assertEquals(72, f.getMargin(2), 1e-9);
        assertEquals(36, f.getMargin(4), 1e-9);
        assertEquals(595.28 - 108, f.getImageableWidth(), 1e-9);
        assertEquals(841.89 - 70, f.getImageableHeight(), 1e-9);

        // Landscape turns the page; the sides stay those of the page as it lies.
        f.setOrientation(0);
        assertEquals(841.89 - 108, f.getImageableWidth(), 1e-9);
        assertEquals(595.28 - 70, f.getImageableHeight(), 1e-9);
    }

    @Test
    public void paperSizesAreFoundEitherWayUpAndAnUnknownOneIsKept() {
        assertEquals(5, StormPageFormat.findPageSize(new Dimension(595, 841)));
        assertEquals(5, StormPageFormat.findPageSize(new Dimension(841, 595)));
        assertEquals(0, StormPageFormat.findPageSize(new Dimension(792, 612)));
        assertEquals(-1, StormPageFormat.findPageSize(new Dimension(600, 800)));

        StormPageFormat f = new StormPageFormat();
        f.setPageSize(1);
        f.setPageSize(-1);
        assertEquals(1008, f.getPageHeight(), 0);
    }

    @Test
    public void aCloneHasItsOwnMarginsAndDecorations() {
        StormPageFormat f = new StormPageFormat();
        f.addDecoration(new StringPageDecoration("Title", "T", AbstractPageDecoration.TOP, AbstractPageDecoration.LEFT));
        StormPageFormat copy = (StormPageFormat) f.clone();
        copy.setMargin(new PointUnit(5), 1);
        copy.getDecoration().clear();
        assertEquals(36, f.getMargin(1), 0);
        assertEquals(1, f.getDecoration().size());
    }
}
