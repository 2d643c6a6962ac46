/*
 * Starts the penalty game against the opponent one team on and keeps kicking until the shoot-out
 * state (gameState 9) ends or two minutes pass. It then checks that the result page shows a winner
 * whose score matches matchStats and that each side took at least three kicks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PenaltyGameTest {
    @Test
    public void thePenaltyGameIsAShootOutThatEndsWithAWinner() throws Exception {
        Emulator.start("UNITYFORCELANGUAGE: en");
        // penalty game, the opponent one team on, start
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the shoot-out", 20000, new Emulator.Condition() { public boolean met() { return GameCanvas.gameState == 9; } });
        assertEquals(4, GameState.matchMode);

        // The two-minute cap stops the loop if the shoot-out never ends, and the result wait below
        // then fails instead.
        long end = System.currentTimeMillis() + 120000;
        while (GameCanvas.gameState == 9 && System.currentTimeMillis() < end) {
            // '*' charges the shot while held and kicks on release
            Emulator.hold('*', 150);
            Thread.sleep(500);
        }
        Emulator.waitFor("the result", 20000, new Emulator.Condition() {
            public boolean met() throws Exception { return GameCanvas.gameState == 2 && Emulator.getInt(GameState.class, "page") == 4; }
        });
        assertEquals(GameState.matchStats[0], GameCanvas.finalScore[0]);
        assertEquals(GameState.matchStats[1], GameCanvas.finalScore[1]);
        assertTrue("a winner", GameCanvas.finalScore[0] != GameCanvas.finalScore[1]);
        assertTrue("at least three kicks each", GameState.matchStats[2] >= 3 && GameState.matchStats[3] >= 3);
    }
}
