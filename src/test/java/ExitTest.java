/*
 * Drives the game's exit from the main menu. After the key presses the state must be 10. The test
 * then waits up to five seconds each for the game thread field to clear and for the MIDlet context
 * to go.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheGameAndDestroysTheMidlet() throws Exception {
        Emulator.start("UNITYFORCELANGUAGE: en");
        Emulator.press(Emulator.UP, Emulator.FIRE);
        assertEquals(10, GameCanvas.gameState);
        Emulator.waitFor("the game thread to stop", 5000, new Emulator.Condition() {
            public boolean met() throws Exception { return Emulator.get(GameCanvas.class, "thread") == null; }
        });
        Emulator.waitFor("the MIDlet to be destroyed", 5000, new Emulator.Condition() {
            public boolean met() { return org.microemu.MIDletBridge.getMIDletContext(GameCanvas.midlet) == null; }
        });
    }
}
