/*
 * Exercises assorted utilities one test at a time: copy-on-change listener lists, the HashArray
 * map of int slots and object keys, HTTP date parsing, decimal rounding, property readers with
 * defaults, trimming, version checks, unit conversion, the low-memory check and a timed
 * event-thread executor.
 */
package ice.util;

import static org.junit.Assert.*;

import ice.util.alg.CharKit;
import ice.util.alg.HashArray;
import ice.util.alg.Listeners;
import ice.util.awt.TimedAWTExecutor;
import ice.util.memory.MemoryManager;
import ice.util.unit.InchUnit;
import ice.util.unit.MmUnit;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FoundationTest {

    @Test
    public void listenerListsAreCopiedOnChange() {
        PropertyChangeListener a = e -> {}, b = e -> {}, c = e -> {};
        Object one = Listeners.add(null, a);
        Object three = Listeners.add(Listeners.add(one, b), c);
        // Removing returns a new list and leaves three as it was, so b is still found at index 1
        // of three below.
        Object two = Listeners.remove(three, b);
        assertSame(c, Listeners.get(three, 2));
        assertNull(Listeners.get(three, 3));
        assertSame(a, Listeners.get(two, 0));
        assertSame(c, Listeners.get(two, 1));
        assertNull(Listeners.get(two, 2));
        assertSame(b, Listeners.get(three, 1));
        assertNull(Listeners.get(Listeners.remove(one, a), 0));
    }

    @Test
    public void hashArrayKeepsSlotsAndKeysApartInOrder() {
        HashArray map = new HashArray(Defs.NO_SYNCHRONIZATION);
        map.put(77, "slot");
        map.put("name", "key");
        // An int key already present has its value replaced rather than gaining a second entry, so
        // two entries remain.
        map.put(77, "again");
        assertEquals("again", map.get(77));
        assertEquals("key", map.get("name"));
        assertNull(map.get(78));
        HashArray.Entry[] entries = map.getEntries();
        assertEquals(2, entries.length);
        assertEquals(77, entries[0].index());
        assertEquals("name", entries[1].key());
        int n = 0;
        // The iterator hands out the same Entry objects that getEntries returned, in insertion
        // order.
        for (HashArray.Iterator i = map.newIterator(); !i.done(); i.next())
            assertSame(entries[n++], i.entry());
        assertEquals(2, n);
        map.sealObject();
        try {
            map.put("other", "x");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void parseDateReadsTheThreeHttpForms() {
        // All three strings name this one instant, in the RFC 1123, RFC 850 and asctime forms that
        // HTTP allows.
        long t = 784111777000L;
        assertEquals(t, ParseDate.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
        assertEquals(t, ParseDate.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
        assertEquals(t, ParseDate.parseDate("Sun Nov  6 08:49:37 1994").getTime());
        assertNull(ParseDate.parseDate("yesterday"));
    }

    @Test
    public void numbersPropertiesAndText() {
        // Rounding happens once at the given place: 1.2549 gives 1.25, not the 1.26 that rounding
        // digit by digit would give.
        assertEquals(2.3, Math.round(2.34, 1), 1e-9);
        assertEquals(1.25, Math.round(1.2549, 2), 1e-9);
        System.setProperty("ice.test.int", "x");
        // A value that is not a number falls back to the default.
        assertEquals(7, Defs.sysPropertyInt("ice.test.int", 7));
        assertTrue(Defs.sysPropertyBoolean("ice.test.unset", true));
        try {
            Defs.badArg();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // trimStart gives the index of the first non-blank character, 2; trimEnd gives one past
        // the last, 4.
        assertEquals(2, CharKit.trimStart("  ab  ", 0, 6));
        assertEquals(4, CharKit.trimEnd("  ab  ", 2, 6));
        // Both the single-number form and the older 1.x form are compared against 1.4.
        assertTrue(JavaVersion.isAtLeast("17", 1, 4));
        assertFalse(JavaVersion.isAtLeast("1.3", 1, 4));
    }

    @Test
    public void unitsConvertThroughPoints() {
        assertEquals(72, new MmUnit(25.4).getPoints(), 1e-9);
        InchUnit inches = new InchUnit();
        inches.setPoints(144);
        assertEquals(2, inches.getUnits(), 1e-9);
    }

    @Test
    public void memoryIsLowBelowTheThreshold() {
        try {
            // No free memory can reach Long.MAX_VALUE and any can reach 1, so the same instance
            // giving both answers means the property is read on each call.
            System.setProperty("ice.browser.minMemory", "" + Long.MAX_VALUE);
            assertTrue(MemoryManager.getInstance().isLowMemory());
            System.setProperty("ice.browser.minMemory", "1");
            assertFalse(MemoryManager.getInstance().isLowMemory());
        } finally {
            System.clearProperty("ice.browser.minMemory");
        }
    }

    @Test
    public void executorRunsOnTheEventThreadAndStopsWaiting() throws Exception {
        TimedAWTExecutor executor = new TimedAWTExecutor();
        CountDownLatch release = new CountDownLatch(1);
        long start = System.currentTimeMillis();
        // The task blocks for up to 5 seconds, yet invokeAndWait must give up after 200
        // milliseconds; 2000 is a loose bound for slow machines.
        executor.invokeAndWait(() -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }, 200);
        assertTrue(System.currentTimeMillis() - start < 2000);
        // Frees the still-running task so the event thread is not held up for the next call.
        release.countDown();

        try {
            // An exception thrown by the task reaches the caller wrapped in
            // InvocationTargetException.
            executor.invokeAndWait(() -> { throw new IllegalStateException(); }, 2000);
            fail();
        } catch (InvocationTargetException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }

        CountDownLatch ran = new CountDownLatch(1);
        // A one-element array lets the lambda report back, since captured locals must be
        // effectively final.
        boolean[] onEventThread = new boolean[1];
        start = System.currentTimeMillis();
        executor.invokeLater(() -> {
            onEventThread[0] = EventQueue.isDispatchThread();
            ran.countDown();
        }, 150);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The 150 millisecond delay is a minimum: the task may not run earlier.
        assertTrue(System.currentTimeMillis() - start >= 150);
        assertTrue(onEventThread[0]);
        executor.shutdown();
    }
}
