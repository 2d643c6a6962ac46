/*
 * Plays a whole friendly through the emulator. The menu key presses start the match, and play
 * keeps the human side moving until a given menu page shows. The test checks the half-time page,
 * then the final page, where the score, the team records and the match statistics must agree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FriendlyMatchTest {
    /**
     * Polls every 300 ms and fails after 180 seconds. Whenever a match is running (state 5), it
     * shortens the tick to 30 ms and holds fire.
     */
    static void play(Emulator.Condition until) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (!until.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the match did not get there");
            }
            if (GameCanvas.gameState == 5) {
                GameCanvas.msPerTick = 30;
                // passes, and restarts the human side must take
                Emulator.hold(Emulator.FIRE, 60);
            }
            Thread.sleep(300);
        }
    }

    static Emulator.Condition page(final int page) {
        return new Emulator.Condition() {
            public boolean met() throws Exception { return GameCanvas.gameState == 2 && Emulator.getInt(GameState.class, "page") == page; }
        };
    }

    @Test
    public void aFriendlyMatchPlaysBothHalvesAndEndsInAResult() throws Exception {
        Emulator.start("UNITYFORCELANGUAGE: en");
        Emulator.press(Emulator.FIRE, Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE);
        play(page(24));
        assertEquals("the second half comes next", 1, Emulator.getInt(GameCanvas.class, "periodHalf"));

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the second half", 20000, new Emulator.Condition() { public boolean met() { return GameCanvas.gameState == 5; } });
        play(page(4));
        // Index 8 of each team row holds that side's goals, and it must match the final score and
        // the first two match statistics.
        assertEquals("the user's goals", GameCanvas.teams[0][8], GameCanvas.finalScore[0]);
        assertEquals("the opponent's goals", GameCanvas.teams[1][8], GameCanvas.finalScore[1]);
        assertEquals(GameState.matchStats[0], GameCanvas.finalScore[0]);
        assertEquals(GameState.matchStats[1], GameCanvas.finalScore[1]);
        assertTrue("possession was counted", GameState.matchStats[12] + GameState.matchStats[13] > 0);
        assertEquals("the result is read", 0, GameCanvas.loadReason);
    }
}
