/*
 * Checks two frameset rules directly, with no window: how CoordsList parses a rows or cols list
 * into values and types, and how FramesetData.sizes divides a length among the entries.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FramesRulesTest {

    @Test
    public void coordsListGivesValuesAndTypes() {
        CoordsList list = new CoordsList("100, 30% ,*,2*,33.5%,x,0*");
        // Per cents drop their fraction, and a bare star or an entry with no number, such as x,
        // counts as 1. In the types, 0 goes with plain numbers, 1 with per cents and 2 with star
        // entries.
        assertArrayEquals(new int[] {100, 30, 1, 2, 33, 1, 0}, list.getListOfValues());
        assertArrayEquals(new int[] {0, 1, 2, 2, 1, 2, 2}, list.getListOfTypes());
        // An empty list still gives one entry.
        assertArrayEquals(new int[] {1}, new CoordsList("").getListOfValues());
    }

    @Test
    public void relativeEntriesShareWhatPixelsAndPerCentsLeave() {
        // Of 1000, 100 is fixed and 30% is 300; the 600 left goes 1:2 to the star entries, giving
        // 200 and 400.
        assertArrayEquals(new int[] {100, 300, 200, 400},
            FramesetData.sizes(new int[] {100, 30, 1, 2}, new int[] {0, 1, 2, 2}, 1000));
        // 100 split three ways leaves 1 over, which the last entry takes.
        assertArrayEquals(new int[] {33, 33, 34},
            FramesetData.sizes(new int[] {1, 1, 1}, new int[] {2, 2, 2}, 100));
    }

    @Test
    public void fixedEntriesAreScaledToFillTheLength() {
        // Too little: the relative entry gets nothing and the others shrink in proportion.
        assertArrayEquals(new int[] {200, 0, 200},
            FramesetData.sizes(new int[] {300, 1, 300}, new int[] {0, 2, 0}, 400));
        // Too much room and no relative entry: they grow in proportion.
        assertArrayEquals(new int[] {100, 300},
            FramesetData.sizes(new int[] {50, 150}, new int[] {0, 0}, 400));
        // With nothing to scale, the last entry takes the whole length; a negative length gives
        // zeros.
        assertArrayEquals(new int[] {0, 50},
            FramesetData.sizes(new int[] {0, 0}, new int[] {0, 0}, 50));
        assertArrayEquals(new int[] {0, 0},
            FramesetData.sizes(new int[] {10, 1}, new int[] {0, 2}, -20));
    }
}
