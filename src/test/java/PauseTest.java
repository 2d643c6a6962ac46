/*
 * Starts a match and lets it run to minute 3, then has the emulator pause and restart the MIDlet
 * as a phone would. It checks that the pause menu shows, that resuming keeps the clock and the
 * half rather than rebuilding the match, and that the left soft key also pauses and the pause
 * menu's second entry quits to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void aPausedMatchResumesWhereItStoppedAndCanBeQuit() throws Exception {
        Emulator.start("UNITYFORCELANGUAGE: en");
        Emulator.press(Emulator.FIRE, Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the match", 20000, new Emulator.Condition() { public boolean met() { return GameCanvas.gameState == 5; } });
        GameCanvas.msPerTick = 200;
        Emulator.hold(Emulator.FIRE, 100);
        Emulator.waitFor("minute 3", 30000, new Emulator.Condition() {
            public boolean met() throws Exception { return Emulator.getInt(GameCanvas.class, "periodMinutes") >= 3; }
        });

        // the phone pauses the MIDlet, as for a call, and starts it again
        MIDletBridge.getMIDletAccess(GameCanvas.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(GameCanvas.midlet).startApp();
        Emulator.waitFor("the pause menu", 20000, new Emulator.Condition() { public boolean met() { return GameCanvas.gameState == 3; } });
        assertEquals(25, Emulator.getInt(GameState.class, "page"));
        // The minute read while paused is the floor that the resumed clock is checked against.
        final int minute = Emulator.getInt(GameCanvas.class, "periodMinutes");
        Thread.sleep(1000);

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the match again", 20000, new Emulator.Condition() { public boolean met() { return GameCanvas.gameState == 5; } });
        Thread.sleep(300);
        // a rebuilt match would be back at minute 0
        assertTrue(Emulator.getInt(GameCanvas.class, "periodMinutes") >= minute);
        // periodHalf 0 also rules out the clock passing the earlier minute only because play has
        // moved into the second half.
        assertEquals("still the first half", 0, Emulator.getInt(GameCanvas.class, "periodHalf"));

        // the left soft key pauses too
        Emulator.hold(Emulator.SOFT_LEFT, 100);
        Emulator.waitFor("the pause menu", 20000, new Emulator.Condition() { public boolean met() { return GameCanvas.gameState == 3; } });
        // DOWN then FIRE picks the pause menu's second entry, which must lead to gameState 2 on
        // page 0, the main menu.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the main menu", 20000, new Emulator.Condition() {
            public boolean met() throws Exception { return GameCanvas.gameState == 2 && Emulator.getInt(GameState.class, "page") == 0; }
        });
    }
}
