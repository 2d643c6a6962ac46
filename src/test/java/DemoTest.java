/*
 * Plays the demo build through the real menus. Five friendlies are started and quit from the pause
 * menu, and each one raises demoCount by one. A sixth start is refused: the game stays in the menu
 * state, a popup is shown, and the DEMO store still holds 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DemoTest {
    @Test
    public void theDemoRefusesAMatchOnceFiveWereStarted() throws Exception {
        // DEMO on switches on the demo limit; the language is forced so the menu opens on the main
        // page.
        Emulator.start("UNITYFORCELANGUAGE: en", "DEMO: on");
        for (int i = 1; i <= 5; i++) {
            startFriendly();
            Emulator.waitFor("the match", 20000, new Emulator.Condition() { public boolean met() { return GameCanvas.gameState == 5; } });
            assertEquals(i, GameCanvas.demoCount);
            Emulator.hold(Emulator.SOFT_LEFT, 200);
            Emulator.waitFor("the pause menu", 20000, new Emulator.Condition() { public boolean met() { return GameCanvas.gameState == 3; } });
            // Moves to quit in the pause menu and selects it, which returns to the menu state, 2.
            Emulator.press(Emulator.DOWN, Emulator.FIRE);
            Emulator.waitFor("the main menu", 20000, new Emulator.Condition() { public boolean met() { return GameCanvas.gameState == 2; } });
        }
        startFriendly();
        // Gives the refused start time to show that the game stays in the menu.
        Thread.sleep(500);
        assertEquals("refused", 2, GameCanvas.gameState);
        assertNotNull("with a popup", GameState.popup);
        RecordStore store = RecordStore.openRecordStore("DEMO", false);
        assertEquals(5, new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
    }

    /**
     * Down from friendly reaches the opponent, right moves it one team on so the two teams differ,
     * and down reaches start.
     */
    private static void startFriendly() throws Exception {
        // friendly, the opponent one team on, start
        Emulator.press(Emulator.FIRE, Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE);
    }
}
