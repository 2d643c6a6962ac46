import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fixed-point maths the match moves on: angles, roots, line crossings, steering and commands. */
public class MathsTest {
    private static Method atan, isqrt, intersect, steer, apply;

    @BeforeClass
    public static void buildTables() throws Exception {
        Emulator.start("UNITYFORCELANGUAGE: en");
        Emulator.stopLoop();
        // step 5 builds sinTable from sin.bin and atanTable from atan.bin
        Emulator.call(GameCanvas.class, "loadGameStep", true, 5);
        atan = method("atanLookup", int.class, int.class);
        isqrt = method("isqrt", int.class);
        intersect = GameCanvas.class.getMethod("intersectLines", int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        steer = method("steerToward", int[].class, int.class, int.class, int.class);
        apply = method("applyCommand", int[].class, int[].class, int.class, int.class, int.class);
    }

    private static Method method(String name, Class<?>... types) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    private static int atan(int x, int y) throws Exception {
        return ((Integer) atan.invoke(null, x, y)).intValue();
    }

    private static int isqrt(int x) throws Exception {
        return ((Integer) isqrt.invoke(null, x)).intValue();
    }

    @Test
    public void atanLookupGivesTheAngleWithXAsTheSinePart() throws Exception {
        // 256 steps a turn: 0 = +y, 64 = +x, 128 = -y, 192 = -x
        int[][] exact = {{0, 5, 0}, {7, 7, 32}, {9, 0, 64}, {4, -4, 96}, {0, -3, 128}, {-6, -6, 160}, {-2, 0, 192}, {-8, 8, 224}};
        for (int[] c : exact) {
            assertEquals("(" + c[0] + "," + c[1] + ")", c[2], atan(c[0], c[1]));
        }
        // one per octant, hand-worked: atan(3/10) = 16.70 deg = 11.9 steps
        assertEquals(12, atan(3, 10));
        assertEquals(64 - 12, atan(10, 3));
        assertEquals(64 + 12, atan(10, -3));
        assertEquals(128 - 12, atan(3, -10));
        assertEquals(128 + 12, atan(-3, -10));
        assertEquals(192 - 12, atan(-10, -3));
        assertEquals(192 + 12, atan(-10, 3));
        assertEquals(256 - 12, atan(-3, 10));
        // and every point of a grid within one step of the true angle
        for (int x = -40; x <= 40; x++) {
            for (int y = -40; y <= 40; y++) {
                if (x == 0 && y == 0) continue;
                double want = Math.atan2(x, y) * 128 / Math.PI;
                double off = Math.abs(atan(x, y) - want) % 256;
                assertTrue("(" + x + "," + y + ") " + atan(x, y) + " vs " + want, Math.min(off, 256 - off) <= 1.1);
            }
        }
    }

    @Test
    public void isqrtFloorsTheRootAndAnswersOneForNoPositiveInput() throws Exception {
        assertEquals(1, isqrt(0));
        assertEquals(1, isqrt(-50));
        int[][] cases = {{1, 1}, {3, 1}, {4, 2}, {8, 2}, {10, 3}, {25, 5}, {26, 5}, {98, 9}, {99, 9}, {25600, 160}, {2147395600, 46340}};
        for (int[] c : cases) {
            assertEquals("isqrt(" + c[0] + ")", c[1], isqrt(c[0]));
        }
        for (int x = 1; x < 70000; x++) {
            assertEquals("isqrt(" + x + ")", (int) Math.sqrt(x), isqrt(x));
        }
    }

    private static boolean intersect(int... p) throws Exception {
        return ((Boolean) intersect.invoke(null, p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7])).booleanValue();
    }

    @Test
    public void intersectLinesCrossesTheInfiniteLinesAndLeavesTheResultOnParallels() throws Exception {
        assertTrue(intersect(0, 0, 10, 0, 5, -5, 5, 5));
        assertEquals(5, GameCanvas.keeperDiveX);
        assertEquals(0, GameCanvas.intersectY);
        assertTrue(intersect(0, 0, 100, 100, 0, 100, 100, 0));
        assertEquals(50, GameCanvas.keeperDiveX);
        assertEquals(50, GameCanvas.intersectY);
        // beyond the end of the first pair: the lines, not the segments
        assertTrue(intersect(0, 0, 10, 0, 20, -5, 20, 5));
        assertEquals(20, GameCanvas.keeperDiveX);
        assertEquals(0, GameCanvas.intersectY);
        assertFalse("parallel", intersect(0, 0, 10, 10, 0, 5, 10, 15));
        assertFalse("the same line", intersect(0, 0, 10, 0, 20, 0, 30, 0));
        assertEquals(20, GameCanvas.keeperDiveX);
        assertEquals(0, GameCanvas.intersectY);
    }

    private static int[] unit(int x, int y, int speed) {
        int[] unit = new int[37];
        unit[0] = x << 16;
        unit[1] = y << 16;
        unit[7] = 1 << 20;
        unit[34] = speed;
        unit[35] = 32768 / speed;
        return unit;
    }

    @Test
    public void steerTowardSetsStepsVelocityAndFacing() throws Exception {
        Emulator.set(GameCanvas.class, "activeMask", 0);
        // speed byte 64 = half a unit a frame (velocity << 7 / speed), 10 units away: 20 steps
        int[] unit = unit(10, 20, 64);
        steer.invoke(null, unit, 20 << 16, 20 << 16, 0);
        assertEquals(20, unit[6]);
        assertEquals(32768, unit[3]);
        assertEquals(0, unit[4]);
        assertEquals("facing +x, 64 >> 3", 8, unit[25]);
        assertEquals(1 << 20, Emulator.getInt(GameCanvas.class, "activeMask"));
        // down-left diagonal, 30 units each way: isqrt(1800) = 42 units, 84 steps, angle 160;
        // sinTable[160] = -46341, times 64 >> 7 = -23171
        unit = unit(40, 40, 64);
        steer.invoke(null, unit, 10 << 16, 10 << 16, 0);
        assertEquals(84, unit[6]);
        assertEquals(-23171, unit[3]);
        assertEquals(-23171, unit[4]);
        assertEquals(20, unit[25]);
        // facing is the nearest eighth of a turn: angle 52 (10 across, 3 up) faces +x
        unit = unit(0, 0, 64);
        steer.invoke(null, unit, 10 << 16, 3 << 16, 0);
        assertEquals(8, unit[25]);
        // a unit whose [32] state is above 4 is never re-aimed
        unit = unit(40, 40, 64);
        unit[32] = 5;
        steer.invoke(null, unit, 10 << 16, 10 << 16, 0);
        assertEquals(0, unit[6]);
    }

    /** Runs command 5 with these setup flags in a table that is otherwise the shipped one. */
    private static int[] command(int flags, int x, int side, int[] ctx) throws Exception {
        byte[] table = GameCanvas.loadBytes("/pstate.bin", 188);
        table[20] = (byte) 0x96;
        table[21] = 1;
        table[22] = -1;
        table[23] = (byte) flags;
        Emulator.set(GameCanvas.class, "actionTable", table);
        int[] unit = unit(x, 80, 64);
        unit[18] = side;
        unit[22] = 99;
        apply.invoke(null, unit, ctx, 70 << 16, 80 << 16, 5);
        return unit;
    }

    @Test
    public void applyCommandRunsTheSetupFlagsOfTheFourthTableByte() throws Exception {
        int[] ctx = new int[32];
        Emulator.set(GameCanvas.class, "activeMask", 0);
        int[] unit = command(0, 10, 0, ctx);
        assertEquals("unsigned anim base", 0x96, unit[17]);
        assertEquals(1, unit[16]);
        assertEquals("signed follow-up", -1, unit[11]);
        assertEquals(5, unit[10]);
        assertEquals("no timer", 0, unit[22]);
        assertEquals("no steering", 0, unit[6]);
        assertEquals(0, ctx[5]);

        // 1: steer to the destination, 60 units away at half a unit a frame
        unit = command(1, 10, 0, ctx);
        assertEquals(120, unit[6]);
        assertEquals(32768, unit[3]);
        assertEquals(1 << 20, Emulator.getInt(GameCanvas.class, "activeMask"));
        // 2: stop, the unit's bit leaves activeMask
        command(2, 10, 0, ctx);
        assertEquals(0, Emulator.getInt(GameCanvas.class, "activeMask"));
        // 4: the team's ready counter
        command(4, 10, 0, ctx);
        command(4, 10, 0, ctx);
        assertEquals(2, ctx[5]);
        // 8: face across, toward the middle (+x = 8 from the left half, -x = 24 from the right);
        // 16: face by the team's direction
        assertEquals(8, command(8, 47, 0, ctx)[25]);
        assertEquals(24, command(8, 48, 0, ctx)[25]);
        assertEquals(16, command(16, 10, 0, ctx)[25]);
        assertEquals(0, command(16, 10, 1, ctx)[25]);
        // 32: the timer, by difficulty
        int[] timers = {14, 18, 23};
        for (int level = 0; level < 3; level++) {
            GameState.difficulty = level;
            assertEquals("difficulty " + level, timers[level], command(32, 10, 0, ctx)[22]);
        }
        GameState.difficulty = 1;
    }
}
