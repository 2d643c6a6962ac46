/*
 * Takes a tournament straight to its knockout final and plays it to the result page. It forces a
 * draw at the end of each second half so the match goes to extra time and then a shoot-out. The
 * loop presses fire through break pages and records whether extra time and the shoot-out were
 * seen. Afterwards it checks that the shoot-out left unequal scores, that the tournament round was
 * reset to -1, and that the outcome line reads 44 or 45.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KnockoutTest {
    @Test
    public void aDrawnKnockoutGoesToExtraTimeThenToAShootOut() throws Exception {
        Emulator.start("UNITYFORCELANGUAGE: en");
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        // straight to the tournament's second round, its knockout final
        Emulator.set(GameState.class, "round", Integer.valueOf(1));
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the final", 20000, new Emulator.Condition() { public boolean met() { return GameCanvas.gameState == 5; } });
        assertEquals(5, GameState.matchMode);

        boolean extraTime = false, shootOut = false;
        long end = System.currentTimeMillis() + 240000;
        while (!(GameCanvas.gameState == 2 && Emulator.getInt(GameState.class, "page") == 4)) {
            assertTrue("the match did not end", System.currentTimeMillis() < end);
            if (GameCanvas.gameState == 2) {
                // half-time and the breaks before and inside extra time
                Emulator.press(Emulator.FIRE);
            } else if (GameCanvas.gameState == 5) {
                GameCanvas.msPerTick = 30;
                // A periodType of 1 counts as extra time, and the |= keeps the flag set once it
                // has been seen.
                extraTime |= Emulator.getInt(GameCanvas.class, "periodType") == 1;
                if (((Boolean) Emulator.get(GameCanvas.class, "penaltyMode")).booleanValue()) {
                    shootOut = true;
                    Emulator.hold('*', 150);
                } else {
                    // This fires only in match phase 16 of the second half. Both the team's goal
                    // record and the matching statistic are set, so the two still agree when the
                    // result is checked.
                    if (Emulator.getInt(GameCanvas.class, "matchPhase") == 16 && Emulator.getInt(GameCanvas.class, "periodHalf") == 1) {
                        // level at the end of each second half
                        GameCanvas.teams[1][8] = GameCanvas.teams[0][8];
                        GameState.matchStats[1] = GameState.matchStats[0];
                    }
                    Emulator.hold(Emulator.FIRE, 60);
                }
            }
            Thread.sleep(300);
        }
        assertTrue("extra time", extraTime);
        assertTrue("a shoot-out inside the match", shootOut);
        assertTrue("the shoot-out decided it", GameCanvas.finalScore[0] != GameCanvas.finalScore[1]);
        assertEquals("won or out, the tournament is over", -1, Emulator.getInt(GameState.class, "round"));
        // Waits half a second before reading outcome, so the check shows the value still holds
        // after the result page has been up a while.
        Thread.sleep(500);
        int outcome = Emulator.getInt(GameState.class, "outcome");
        assertTrue("the outcome line stays on the result page", outcome == 44 || outcome == 45);
    }
}
