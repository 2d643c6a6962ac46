/*
 * Starts with no forced language, so the game opens on the language page (page 1). Down then fire
 * picks the second language, and once the main menu shows, the test checks that the choice stuck
 * and that its text loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void withNoForcedLanguageTheStartAsksAndLoadsThePickedOne() throws Exception {
        Emulator.start();
        assertEquals("the language page", 1, Emulator.getInt(GameState.class, "page"));

        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the main menu", 10000, new Emulator.Condition() {
            public boolean met() throws Exception {
                return GameCanvas.gameState == 2 && Emulator.getInt(GameState.class, "page") == 0;
            }
        });
        assertEquals(1, GameState.language);
        assertFalse(GameCanvas.askLanguage);
        // the second language's text file: record 0 reads "1.0"
        assertEquals('1', (char) GameState.textData[2]);
    }
}
