/*
 * Drives the game by key presses from the main menu into options, changes distance, camera view,
 * pitch, difficulty, effects and sound while reading each field back, then starts a friendly that
 * must load the chosen pitch.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsChangeDifficultySoundPitchAndCamera() throws Exception {
        Emulator.start("UNITYFORCELANGUAGE: en");
        assertEquals("the main menu, as the language is forced", 0, Emulator.getInt(GameState.class, "page"));
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals("options", 3, Emulator.getInt(GameState.class, "page"));

        // pitch, camera view and distance are the last entries, as the language is forced
        Emulator.press(Emulator.UP, Emulator.LEFT);
        // UP from the first entry wraps to the last one, distance.
        assertEquals("distance 90", 2, GameCanvas.zoomLevel);
        Emulator.press(Emulator.UP, Emulator.RIGHT);
        assertEquals("the 0 degree view", 1, GameCanvas.cameraView);
        Emulator.press(Emulator.UP, Emulator.RIGHT);
        assertEquals("wet", 1, GameCanvas.pitchId);
        // From pitch, three DOWNs pass camera and distance and wrap to the first entry, which the
        // next RIGHT shows to be difficulty.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);

        Emulator.press(Emulator.RIGHT);
        assertEquals("hard", 2, GameState.difficulty);
        // A second RIGHT goes from 2 to 0, so difficulty wraps around rather than stopping at 2.
        Emulator.press(Emulator.RIGHT);
        assertEquals("easy", 0, GameState.difficulty);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals("effects off", 1, GameState.effectsOff);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        // Sound is polled for up to 2000 ms instead of asserted at once, so it may switch off
        // after press returns.
        Emulator.waitFor("the sound to go off", 2000, new Emulator.Condition() {
            public boolean met() throws Exception { return !((Boolean) Emulator.get(SoundManager.class, "enabled")).booleanValue(); }
        });

        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("back to the main menu", 0, Emulator.getInt(GameState.class, "page"));
        Emulator.press(Emulator.FIRE, Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor("a friendly on the wet pitch", 20000, new Emulator.Condition() {
            public boolean met() throws Exception { return GameCanvas.gameState == 5 && Emulator.getInt(GameCanvas.class, "loadedPitch") == 1; }
        });
    }
}
