/*
 * Checks GameCanvas's resource readers, formation reading and placement, team-record packing and
 * demo-count store, and SoundManager's player layout. It calls them directly and reaches private
 * members through Emulator's reflection helpers. The tests share one JVM's static state, so those
 * that replace formationData put it back in a finally block. The sound tests swap in proxy players
 * that record their start and stop calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resource readers, formations, player data, the demo store and the sound layout. */
public class DataTest {
    /**
     * Runs once for the class: starts with the language forced to English, then stops the loop so
     * later direct calls do not race a frame.
     */
    @BeforeClass
    public static void startAndStopTheLoop() throws Exception {
        Emulator.start("UNITYFORCELANGUAGE: en");
        Emulator.stopLoop();
    }

    @Test
    public void loadBytesAndLoadShortsPadShortFilesAndAnswerNullForMissingOnes() {
        // atan.bin is 32 bytes: 00 01 40 FF ... A0 A0
        byte[] bytes = GameCanvas.loadBytes("/atan.bin", 40);
        // Asking for 40 bytes from a 32-byte file pads bytes 32 to 39 with zeros; asking for 8
        // bytes returns just 8.
        assertEquals(40, bytes.length);
        assertEquals(1, bytes[1]);
        assertEquals((byte) 0xA0, bytes[31]);
        assertArrayEquals(new byte[8], java.util.Arrays.copyOfRange(bytes, 32, 40));
        assertEquals(8, GameCanvas.loadBytes("/atan.bin", 8).length);

        // 41 bytes asked: 20 little-endian values, the odd byte ignored; past the end the last
        // value read repeats
        short[] shorts = GameCanvas.loadShorts("/atan.bin", 41);
        assertEquals(20, shorts.length);
        assertEquals(0x0100, shorts[0]);
        assertEquals((short) 0xFF40, shorts[1]);
        // The file holds 16 values, and index 15 is bytes 30 and 31, A0 A0, so indices 16 to 19
        // repeat it.
        for (int i = 15; i < 20; i++) {
            assertEquals((short) 0xA0A0, shorts[i]);
        }
        assertNull(GameCanvas.loadBytes("/missing.bin", 4));
        assertNull(GameCanvas.loadShorts("/missing.bin", 4));
    }

    /** Formation 1 of an otherwise empty table: a 4-3-0-1-2. */
    private static byte[] forms() {
        // 385 bytes are 35 rows of 11. Formation 1 takes rows 5 to 9, one row for each line.
        byte[] forms = new byte[385];
        // Each row is a count followed by pairs of a player number and a value. The pair (2, 3)
        // puts 3 in out[1], and the empty third line has a count of 0.
        byte[][] lines = {{4, 2, 3, 3, 2, 4, 2, 5, 1}, {3, 6, 6, 7, 5, 8, 4}, {0}, {1, 9, 7}, {2, 10, 9, 11, 8}};
        for (int line = 0; line < 5; line++) {
            System.arraycopy(lines[line], 0, forms, (5 + line) * 11, lines[line].length);
        }
        return forms;
    }

    @Test
    public void readFormationGivesEachListedPlayerItsRole() {
        byte[] shipped = GameCanvas.formationData;
        try {
            GameCanvas.formationData = forms();
            byte[] out = new byte[12];
            // The 99s show which slots readFormation leaves alone; out[11] keeps its 99.
            java.util.Arrays.fill(out, (byte) 99);
            GameCanvas.readFormation(1, out);
            // player number n goes to out[n - 1]; out[0] is cleared, nothing else is
            assertArrayEquals(new byte[] {0, 3, 2, 2, 1, 6, 5, 4, 7, 9, 8, 99}, out);
        } finally {
            GameCanvas.formationData = shipped;
        }
    }

    /**
     * Player p's x and y are read back at 9 + 2p and 10 + 2p, shifted left by 16.
     */
    private static int[] place(int side, int team) throws Exception {
        int[] match = new int[32];
        match[1] = 1;
        match[6] = side;
        Emulator.call(GameCanvas.class, "placeFormation", match, team, false, true);
        return match;
    }

    @Test
    public void placeFormationSpacesTheLinesAndMirrorsSideOne() throws Exception {
        byte[] shipped = GameCanvas.formationData;
        try {
            GameCanvas.formationData = forms();
            // side 0: keeper at 155, lines 12 apart from 135, 20 apart across, first listed right
            int[] x = {48, 78, 58, 38, 18, 68, 48, 28, 48, 58, 38};
            int[] y = {155, 135, 135, 135, 135, 123, 123, 123, 99, 87, 87};
            int[] side0 = place(0, 0);
            int[] side1 = place(1, 0);
            for (int p = 0; p < 11; p++) {
                assertEquals("x of " + p, x[p] << 16, side0[9 + 2 * p]);
                assertEquals("y of " + p, y[p] << 16, side0[10 + 2 * p]);
                // Side 1 mirrors each point; for example, the keeper's y of 155 becomes 160 - 155
                // = 5.
                assertEquals("mirrored x of " + p, 96 - x[p] << 16, side1[9 + 2 * p]);
                assertEquals("mirrored y of " + p, 160 - y[p] << 16, side1[10 + 2 * p]);
            }
            // placed for the other team, the front line goes out to the flanks
            int[] other = place(0, 1);
            assertEquals(80 << 16, other[9 + 2 * 9]);
            assertEquals(16 << 16, other[9 + 2 * 10]);
        } finally {
            GameCanvas.formationData = shipped;
        }
    }

    /**
     * Loads team record 0 into the given side at the given difficulty, restores difficulty to 1,
     * and returns the slot's packed field 34.
     */
    private static int packed(byte[] data, int team, int difficulty, int slot) {
        GameState.difficulty = difficulty;
        GameCanvas.loadTeamRecord(data, 0, null, team, false);
        GameState.difficulty = 1;
        return GameCanvas.players[team][slot][34];
    }

    @Test
    public void loadTeamRecordPacksTheFourAttributesWithTheDifficulty() throws Exception {
        // Mode 1 with no handicap, so only the difficulty and the team modifier change the values.
        GameState.matchMode = 1;
        GameState.roundHandicap = 0;
        byte[] data = GameCanvas.loadBytes("/teams.bin", 2922);
        // shipped players: bytes 18..20 = 88 08 80. Shade 8, tint 64 + 8 * 128 / 10 = 166.
        // Difficulty 0: team 0's modifier -12, doubled: tone 170 + 24 + 102 = 296, clamped to 254;
        // strength (128 + 24 + 25) >> 1 = 88, + 30 = 118
        assertEquals(0x08FEA676, packed(data, 0, 0, 1));
        // Field 35 holds 32768 divided by the strength, 32768 / 118 = 277.
        assertEquals(32768 / 118, GameCanvas.players[0][1][35]);
        // the keeper's ceiling is 100: (100 + 24 + 25) >> 1 = 74, + 30
        assertEquals(0x08FEA600 | 104, GameCanvas.players[0][0][34]);
        // difficulty 2: modifier 12 + 8 = 20: tone 252; strength (128 - 20 + 25) >> 1 = 66, + 70
        assertEquals(0x08FCA688, packed(data, 0, 2, 1));
        // team 1 has no modifier here, only the difficulty's 30: (128 + 25) >> 1 + 30 = 106
        assertEquals(0x08FEA66A, packed(data, 1, 0, 1));
        // player 1 with bytes 18..20 = 32 05 A0 at difficulty 1: shade 3, tone 170 + 2 * 128 / 10
        // = 195, tint 64 + 10 * 128 / 10 = 192, strength (128 + 5 * 32 / 10) >> 1 = 72, + 60
        int record = 42 + 30 + 22;
        data[record + 18] = 0x32;
        data[record + 19] = 0x05;
        data[record + 20] = (byte) 0xA0;
        // Reading the bytes from the top: shade 0x03, tone 0xC3 = 195, tint 0xC0 = 192, strength
        // 0x84 = 132.
        assertEquals(0x03C3C084, packed(data, 0, 1, 1));
    }

    @Test
    public void theDemoCountIsCappedAtFiveInTheDemoStore() throws Exception {
        // Starting at 4, the first save raises the count to 5, and the second leaves it at the
        // cap.
        GameCanvas.demoCount = 4;
        GameCanvas.saveDemoCount();
        GameCanvas.saveDemoCount();
        assertEquals(5, GameCanvas.demoCount);
        RecordStore store = RecordStore.openRecordStore("DEMO", false);
        assertEquals("one record, overwritten", 1, store.getNumRecords());
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        int id = records.nextRecordId();
        assertEquals(5, new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readInt());
        ByteArrayOutputStream six = new ByteArrayOutputStream();
        new DataOutputStream(six).writeInt(6);
        // Writes 6 straight into the stored record; loading it back clamps the count to 5.
        store.setRecord(id, six.toByteArray(), 0, 4);
        store.closeRecordStore();

        GameCanvas.demoCount = 0;
        Emulator.call(GameCanvas.class, "loadDemoCount");
        assertEquals(5, GameCanvas.demoCount);
    }

    /** A player that only notes the index it was started as. */
    private static Player fake(final int index, final List<Integer> started) {
        return fake(index, started, null);
    }

    /**
     * A player that notes the index it was started as, and, given a list of stops, the index it
     * was stopped as; then it plays on while it loops, as music does, until it is stopped.
     */
    private static Player fake(final int index, final List<Integer> started, final List<Integer> stopped) {
        // Methods returning int report STARTED while the proxy is playing and PREFETCHED
        // otherwise; methods returning long give 0, and all others give null.
        return (Player) Proxy.newProxyInstance(DataTest.class.getClassLoader(), new Class<?>[] {Player.class}, new InvocationHandler() {
            boolean loops, playing;

            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("start")) {
                    started.add(index);
                    // Only a looping player that keeps a list of stops counts as still playing
                    // after start.
                    playing = loops && stopped != null;
                }
                if (method.getName().equals("setLoopCount")) loops = ((Integer) args[0]).intValue() == -1;
                if (method.getName().equals("stop") && stopped != null) {
                    stopped.add(index);
                    playing = false;
                }
                Class<?> type = method.getReturnType();
                if (type == int.class) return playing ? Player.STARTED : Player.PREFETCHED;
                if (type == long.class) return 0L;
                return null;
            }
        });
    }

    @Test
    public void midiFollowsTheWavsAndPlayMidiShiftsPastThem() throws Exception {
        new SoundManager(GameCanvas.midlet);
        // Two WAVs and one MIDI track make three players, with the MIDI at index 2 after the WAVs.
        SoundManager.load(new String[] {"whistle1", "crowd"}, 2, new String[] {"music"}, 1);
        Player[] players = (Player[]) Emulator.get(SoundManager.class, "players");
        assertEquals(3, players.length);
        // the host may have no MIDI device, so the playing is checked with stand-in players
        List<Integer> started = new ArrayList<Integer>();
        for (int i = 0; i < 3; i++) {
            players[i] = fake(i, started);
        }
        Emulator.set(SoundManager.class, "midiCount", 1);
        SoundManager.playMidi(0, true);
        SoundManager.playWav(1, false);
        SoundManager.playWav(2, false);
        SoundManager.playMidi(1, false);
        // Only MIDI 0, at index 2, and the second WAV, at index 1, start; the other two calls
        // start nothing.
        assertEquals("[2, 1]", started.toString());
    }

    @Test
    public void stopCurrentStopsTheMusicThatPlaysOnWhenAnEffectIsRefused() throws Exception {
        new SoundManager(GameCanvas.midlet);
        SoundManager.load(new String[] {"whistle1"}, 1, new String[] {"music"}, 1);
        Player[] players = (Player[]) Emulator.get(SoundManager.class, "players");
        List<Integer> started = new ArrayList<Integer>();
        List<Integer> stopped = new ArrayList<Integer>();
        players[0] = fake(0, started, stopped);
        players[1] = fake(1, started, stopped);
        Emulator.set(SoundManager.class, "midiCount", 1);
        // The looping music reports STARTED, and the whistle started next does not play.
        SoundManager.playMidi(0, true);
        SoundManager.playWav(0, false);
        assertEquals("the whistle waits for the music", "[1]", started.toString());
        SoundManager.stopCurrent();
        assertEquals("[1]", stopped.toString());
    }

    @Test
    public void oneFailedMidiTrackDropsAllMidi() throws Exception {
        new SoundManager(GameCanvas.midlet);
        // two tracks asked, the second has no name: creating it throws
        SoundManager.load(new String[] {"whistle1"}, 1, new String[] {"music"}, 2);
        assertFalse(SoundManager.hasMidi());
        Player[] players = (Player[]) Emulator.get(SoundManager.class, "players");
        List<Integer> started = new ArrayList<Integer>();
        players[0] = fake(0, started);
        players[1] = fake(1, started);
        // With MIDI dropped, playMidi starts nothing, while the WAV still plays.
        SoundManager.playMidi(0, false);
        SoundManager.playWav(0, false);
        assertEquals("the WAVs stay", "[0]", started.toString());
    }
}
