import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match's rules, driven by reflection in a friendly match whose game loop is stopped: goals
 * and restarts, the shoot-out's early end, the replay buffer, the score line, the AI's placing,
 * targeting and deflection, the confirm key and the 3D frame.
 */
public class MatchTest {
    private static Graphics graphics;

    @BeforeClass
    public static void startAFriendly() throws Exception {
        Emulator.start("UNITYFORCELANGUAGE: en");
        Emulator.press(Emulator.FIRE, Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the match", 20000, new Emulator.Condition() { public boolean met() { return GameCanvas.gameState == 5; } });
        Emulator.stopLoop();
        graphics = Image.createImage(240, 320).getGraphics();
    }

    private static int get(String name) throws Exception {
        return ((Number) Emulator.get(GameCanvas.class, name)).intValue();
    }

    private static void set(String name, Object value) throws Exception {
        Emulator.set(GameCanvas.class, name, value);
    }

    private static int[] ball() throws Exception {
        return (int[]) Emulator.get(GameCanvas.class, "ballPosition");
    }

    /**
     * Open play with team 0 on side 1 (keeper at y 5, attacking the y 160 end) and team 1 on side
     * 0; lastSide had the ball last. Sends the ball off at (x, y, z) to handleBallOut.
     */
    private static void out(int lastSide, int x, int y, int z, int outcome) throws Exception {
        set("penaltyMode", false);
        set("lastKind", (byte) 1);
        set("currentSide", lastSide);
        set("matchPhase", 4096);
        GameCanvas.teams[0][6] = 1;
        GameCanvas.teams[1][6] = 0;
        GameCanvas.teams[0][8] = 0;
        GameCanvas.teams[1][8] = 0;
        java.util.Arrays.fill(GameState.matchStats, 0);
        int[] ball = ball();
        ball[0] = x << 16;
        ball[1] = y << 16;
        ball[2] = z << 16;
        Emulator.call(GameCanvas.class, "handleBallOut", outcome);
    }

    /** After a ball out of play, the wait of 30 frames, then the restart that startRestart sets up. */
    private static void restart() throws Exception {
        assertEquals("no goal: the wait before the restart", 32, get("matchPhase"));
        assertEquals(30, get("stateTimer"));
        Emulator.call(GameCanvas.class, "startRestart", get("pendingState"));
    }

    @Test
    public void aGoalBetweenThePostsCreditsTheScorer() throws Exception {
        // past the y 160 end line (outcome 3) in the middle of the goal, team 0 last on the ball
        out(0, 48, 161, 0, 3);
        assertEquals(1, GameState.matchStats[0]);
        assertEquals(0, GameState.matchStats[1]);
        assertEquals(1, GameCanvas.teams[0][8]);
        assertEquals(0, GameCanvas.teams[1][8]);
        assertEquals("on target", 1, GameState.matchStats[4]);
        assertEquals("shots", 1, GameState.matchStats[2]);
        assertEquals("the other side kicks off", 1, get("currentSide"));
        assertEquals(64, get("matchPhase"));
        assertEquals("into the net", (161 << 16) + 147456, ball()[1]);
    }

    @Test
    public void overTheEndLineOffADefenderIsACorner() throws Exception {
        out(1, 30, 161, 0, 3);
        assertEquals(0, GameState.matchStats[0]);
        restart();
        assertEquals(0, get("currentSide"));
        // the corner on the ball's half of that end
        assertEquals(0, ball()[0]);
        assertEquals(159 << 16, ball()[1]);
        assertEquals(12, ball()[9]);
        assertEquals(28, ball()[10]);
        assertEquals("corners", 1, GameState.matchStats[6]);
        assertEquals(65536, get("matchPhase"));
        assertEquals(9, GameCanvas.teams[0][4]);
    }

    @Test
    public void overTheEndLineOffAnAttackerIsAGoalKick() throws Exception {
        // team 1 shoots wide over the y 0 end (outcome 2): the restart mirrors to that end
        out(1, 60, -1, 0, 2);
        restart();
        assertEquals(0, get("currentSide"));
        assertEquals(48 << 16, ball()[0]);
        assertEquals(7 << 16, ball()[1]);
        assertEquals(16, ball()[10]);
        assertEquals(0, GameState.matchStats[6] + GameState.matchStats[7]);
        assertEquals(32768, get("matchPhase"));
        assertEquals(8, GameCanvas.teams[0][4]);
    }

    @Test
    public void overTheTouchLineIsAThrowInForTheOtherSide() throws Exception {
        out(0, 97, 80, 5, 1);
        restart();
        assertEquals(1, get("currentSide"));
        assertEquals(97 << 16, ball()[0]);
        assertEquals(80 << 16, ball()[1]);
        assertEquals("the height is cut to 3 units", 3 << 16, ball()[2]);
        assertEquals(16384, get("matchPhase"));
        assertEquals(7, GameCanvas.teams[1][4]);
    }

    /** One shoot-out step after penaltyCount kicks; true if it ended the shoot-out. */
    private static boolean kick(int penaltyCount, int goals0, int goals1) throws Exception {
        set("penaltyMode", true);
        set("penaltyCount", penaltyCount);
        set("matchPhase", 2048);
        set("stateTimer", 0);
        GameCanvas.teams[0][8] = goals0;
        GameCanvas.teams[1][8] = goals1;
        GameCanvas.loadReason = 0;
        GameCanvas.paintMatch(graphics);
        boolean ended = GameCanvas.loadReason == 7;
        assertEquals(ended ? penaltyCount : penaltyCount + 1, get("penaltyCount"));
        return ended;
    }

    @Test
    public void theShootOutEndsOnceASideCannotCatchUp() throws Exception {
        // the end goes to the result screen, which unloads the match: keep and restore it
        Field[] fields = GameCanvas.class.getDeclaredFields();
        Object[] kept = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            if (!Modifier.isFinal(fields[i].getModifiers())) kept[i] = fields[i].get(null);
        }
        try {
            // (the ends unload the match, so the shoot-outs that go on come first)
            // after 5 kicks at 3-0, team 1 (to kick) has 3 left and can still draw level
            assertEquals(false, kick(5, 3, 0));
            // after 6 at 1-3, team 0 (to kick) has 2 left and can still draw level
            assertEquals(false, kick(6, 1, 3));
            // after 7 at 3-0, team 1 (to kick) has only 2 left
            assertEquals(true, kick(7, 3, 0));
            // after 7 at 1-3, team 1 (to kick) leads by more than team 0's last kick
            assertEquals(true, kick(7, 1, 3));
        } finally {
            for (int i = 0; i < fields.length; i++) {
                if (!Modifier.isFinal(fields[i].getModifiers())) fields[i].set(null, kept[i]);
            }
        }
    }

    @Test
    public void theReplayRecordWrapsAt8000() throws Exception {
        set("penaltyMode", false);
        set("matchPhase", 4096);
        set("replayPos", 7960);
        GameCanvas.paintMatch(graphics);
        int[] buffer = (int[]) Emulator.get(GameCanvas.class, "replayBuffer");
        // a frame: the marker, 22 players (id, x, y, facing << 16 | anim << 8 | step), the ball;
        // from 7960 the tenth player (side 0, index 9) is the first past the end
        assertEquals(-32768, buffer[7960]);
        assertEquals(8, buffer[7996]);
        int[] player = GameCanvas.players[0][9];
        assertEquals(9, buffer[0]);
        assertEquals(player[0], buffer[1]);
        assertEquals(player[1], buffer[2]);
        assertEquals(player[25] << 16 | player[17] << 8 | player[8], buffer[3]);
        assertEquals(22, buffer[52]);
        assertEquals(ball()[0], buffer[53]);
        assertEquals(56, get("replayPos"));
    }

    /** Writes frames of a marker and a ball record at x = frame number from start, then rewinds. */
    private static void record(int start, int frames) throws Exception {
        int[] buffer = (int[]) Emulator.get(GameCanvas.class, "replayBuffer");
        java.util.Arrays.fill(buffer, 0);
        int pos = start;
        for (int f = 0; f < frames; f++) {
            buffer[pos] = -32768;
            buffer[pos + 4] = 22;
            buffer[pos + 5] = f << 16;
            pos = (pos + 8) % 8000;
        }
        set("replayPos", pos);
        Emulator.call(GameCanvas.class, "rewindReplay");
        assertEquals(2, get("replayMode"));
    }

    @Test
    public void rewindReplayStepsBack120FramesOrToTheOldest() throws Exception {
        // 200 frames of 8 ints from 7000: the last at 592, the 120th before it at 7632 (frame 79)
        record(7000, 200);
        assertEquals(592, get("replayEnd"));
        assertEquals(7632, get("replayStart"));
        assertEquals(7632, get("replayPos"));
        Emulator.call(GameCanvas.class, "playReplayFrame", graphics);
        assertEquals(79 << 16, ball()[0]);
        assertEquals(7640, get("replayPos"));
        // only 10 frames: back to the first
        record(0, 10);
        assertEquals(72, get("replayEnd"));
        assertEquals(0, get("replayStart"));
    }

    @Test
    public void drawScoreWritesTheNamesAndBothDigitsOfTheGoals() throws Exception {
        set("penaltyMode", false);
        GameCanvas.gameState = 5;
        // side 1 (team T02) on the left: 2 goals to 10, then 10 to 3
        set("startingSide", 1);
        GameCanvas.teams[1][8] = 2;
        GameCanvas.teams[0][8] = 10;
        Emulator.call(GameCanvas.class, "drawScore", graphics, 11, 7);
        assertEquals("T02  2-10 T01", new String(GameCanvas.formsBytes, 0, 13, "ISO-8859-1"));
        assertEquals(0, GameCanvas.formsBytes[21]);
        GameCanvas.teams[1][8] = 10;
        GameCanvas.teams[0][8] = 3;
        Emulator.call(GameCanvas.class, "drawScore", graphics, 11, 7);
        assertEquals("T02 10-3  T01", new String(GameCanvas.formsBytes, 0, 13, "ISO-8859-1"));
        assertEquals(0, GameCanvas.formsBytes[20]);
    }

    @Test(timeout = 10000)
    public void aUnitOnTheTouchLineNearACornerIsMovedInsideTheBounds() throws Exception {
        // ball at the corner spot (0, 1); the unit 9 units down the touch line: none of the four
        // quarter turns from it lies inside x 4..96, y 8..160
        ball()[0] = 0;
        ball()[1] = 1 << 16;
        int[] unit = {0, 10 << 16};
        Emulator.call(GameCanvas.class, "clampPosition", unit, 0);
        assertTrue(unit[0] > 4 << 16 && unit[0] < 96 << 16);
        assertTrue(unit[1] > 8 << 16 && unit[1] < 160 << 16);
        double dx = unit[0] / 65536.0, dy = unit[1] / 65536.0 - 1;
        assertEquals("on the circle of radius 24", 24, Math.sqrt(dx * dx + dy * dy), 0.1);
    }

    @Test
    public void aStraightOnDeflectionKeepsTheBallsSpeed() throws Exception {
        int[] ball = ball();
        ball[0] = 48 << 16;
        ball[1] = 80 << 16;
        ball[3] = 0;
        ball[4] = 2 << 16;
        // a player 3 units straight ahead
        Emulator.call(GameCanvas.class, "deflectBall", new int[] {48 << 16, 83 << 16});
        assertEquals(0, ball[3]);
        assertEquals(2 << 16, ball[4]);
    }

    @Test
    public void updateTargetsCountsTheKeeperAndSplitsNearAndFarMates() throws Exception {
        int[][] active = (int[][]) Emulator.get(GameCanvas.class, "activeSprites");
        int[] activeOne = active[1];
        int[][][] kept = new int[2][11][];
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 11; i++) {
                kept[side][i] = GameCanvas.players[side][i].clone();
                // left out of the pass
                GameCanvas.players[side][i][32] = 3;
            }
        }
        try {
            set("matchPhase", 0);
            set("currentSide", 1);
            active[1] = GameCanvas.players[1][10];
            byte[][] grid = (byte[][]) Emulator.get(GameCanvas.class, "cellCounts");
            java.util.Arrays.fill(grid[0], (byte) 0);
            java.util.Arrays.fill(grid[1], (byte) 0);
            java.util.Arrays.fill((byte[]) Emulator.get(GameCanvas.class, "angleBins"), (byte) 0);
            for (int[] slots : (int[][]) Emulator.get(GameCanvas.class, "cellIndex")) {
                java.util.Arrays.fill(slots, -1);
            }
            ball()[0] = 48 << 16;
            ball()[1] = 40 << 16;
            // the other side's keeper 5 units from the ball, a free mate 60 units ahead of it
            int[] keeper = GameCanvas.players[0][0];
            keeper[32] = 0;
            keeper[0] = 51 << 16;
            keeper[1] = 44 << 16;
            int[] mate = GameCanvas.players[1][9];
            mate[32] = 0;
            mate[0] = 48 << 16;
            mate[1] = 100 << 16;
            Emulator.call(GameCanvas.class, "updateTargets", 0, 0, 0);
            assertEquals("the keeper is the nearest opponent", 25, active[1][19]);
            assertEquals("the far target", 9, active[1][26]);
            assertEquals(-1, active[1][27]);
            // past the grid's last row the mate is no target, and nothing reads past the grid
            mate[1] = 200 << 16;
            Emulator.call(GameCanvas.class, "updateTargets", 0, 0, 0);
            assertEquals(-1, active[1][26]);
        } finally {
            active[1] = activeOne;
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < 11; i++) {
                    System.arraycopy(kept[side][i], 0, GameCanvas.players[side][i], 0, kept[side][i].length);
                }
            }
        }
    }

    @Test
    public void aDirectionHeldWithTheConfirmKeyStillConfirms() throws Exception {
        set("messageShown", false);
        set("dirBias", 0);
        set("pickCallCount", 18);
        set("selectedMate", 5);
        GameCanvas.keyState = 16 | 4;
        Object picked = Emulator.call(GameCanvas.class, "selectTarget", GameCanvas.players[0][9], 0, 0);
        assertEquals(get("selectedMate"), ((Integer) picked).intValue());
    }

    /** The user's side picks a mate for player 9's pass, one selectTarget call a frame. */
    private static void pick(int frames) throws Exception {
        set("messageShown", false);
        GameCanvas.keyState = 0;
        for (int i = 0; i < frames; i++) {
            Emulator.call(GameCanvas.class, "selectTarget", GameCanvas.players[0][9], 0, 0);
        }
    }

    /** Draws frames, as the game loop would, until the loading reaches the state. */
    private static void loadUntil(int state) throws Exception {
        for (int frame = 0; GameCanvas.gameState != state; frame++) {
            assertTrue("loaded within 200 frames", frame < 200);
            Emulator.canvas().paint(graphics);
        }
    }

    @Test
    public void aPickLeftOpenWhenTheMatchIsQuitDoesNotHoldUpTheNextMatchsPick() throws Exception {
        pick(30);
        // quit from the pause menu, then the same friendly again
        Emulator.call(GameState.class, "select", 24, 0);
        loadUntil(2);
        Emulator.call(GameState.class, "select", 36, 0);
        loadUntil(5);
        pick(30);
        assertTrue("the first pick reaches a mate", get("selectedMate") > 0);
    }

    @Test
    public void aDrawThatThrowsStillReleasesThe3DTarget() throws Exception {
        Transform transform = (Transform) Emulator.get(GameCanvas.class, "indicatorTransform");
        set("indicatorTransform", null);
        try {
            Emulator.call(GameCanvas.class, "renderFrame", graphics);
            fail("the null transform throws");
        } catch (InvocationTargetException e) {
            Field target = Graphics3D.class.getDeclaredField("target");
            target.setAccessible(true);
            assertNull(target.get(Graphics3D.getInstance()));
        } finally {
            set("indicatorTransform", transform);
        }
    }
}
