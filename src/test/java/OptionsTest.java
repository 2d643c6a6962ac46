import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsChangeDifficultyAndSound() throws Exception {
        Emulator.start("UNITYFORCELANGUAGE: en");
        assertEquals("the main menu, as the language is forced", 0, Emulator.getInt(GameState.class, "page"));
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals("options", 3, Emulator.getInt(GameState.class, "page"));

        Emulator.press(Emulator.RIGHT);
        assertEquals("hard", 2, GameState.activeMenu);
        Emulator.press(Emulator.RIGHT);
        assertEquals("easy", 0, GameState.activeMenu);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals("effects off", 1, GameState.soundMode);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("the sound to go off", 2000, new Emulator.Condition() {
            public boolean met() throws Exception { return !((Boolean) Emulator.get(SoundManager.class, "enabled")).booleanValue(); }
        });

        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("back to the main menu", 0, Emulator.getInt(GameState.class, "page"));
    }
}
