/*
 * Runs the menu screens and the match-result page, and draws text from a shared text table.
 * loadPage fills entries with the text ids of a page. Each frame, updateMenu applies any pending
 * sound settings, handles at most one key action by moving the cursor or calling select, and then
 * draws the page with its current values and any popup. Texts are length-prefixed records in
 * textData, found by walking from the start; each is widened into textBuffer and drawn white with
 * an optional black shadow. startMatch sets GameCanvas's match fields before changeState(4), and
 * showMatchResult uses finalScore to advance or end a tournament round. All state is static and
 * shared with GameCanvas, so the constructor must run first, and clearState needs textData to be
 * loaded.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menus, the text and font drawing, the match statistics and the settings. Like GameCanvas,
 * all of its state is static; the constructor resets it.
 */
class GameState {

    // Menu pages; 24, 25 and 27 are the numbers GameCanvas asks for.
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_LANGUAGE = 1;
    private static final int PAGE_TEAMS = 2;
    private static final int PAGE_OPTIONS = 3;
    private static final int PAGE_RESULT = 4;

    // Match statistics in pairs, side 0 then side 1: goals, shots, shots on target, corners,
    // fouls, (unused), possession frames.
    public static int[] matchStats;
    // 1 friendly, 3 tournament round, 4 penalty game, 5 knockout.
    public static int matchMode;
    // Difficulty, 0 to 2.
    public static int difficulty;
    /**
     * Set by startMatch to round * 4, so it is 0 in the first tournament round and 4 in the
     * second.
     */
    public static int roundHandicap;
    public static boolean[] flagsArray;
    public static int[] playerStates;
    // The team data: a 42-byte header, then 360 bytes per team.
    public static byte[] teamDatabase;
    /**
     * Index of a team record in teamDatabase; select wraps it modulo the team count that is stored
     * in header byte 0.
     */
    public static int userTeam;
    public static int homeTeam;
    /**
     * Toggled between 0 and 1 by XOR; the options page shows effects as on while it is 0.
     */
    public static int effectsOff;
    /**
     * loadPage sets it to 10, and each updateMenu frame counts it down until it reaches 0.
     */
    public static int dirtyCount;
    // 0 once hideNotify has cut the sound; updateMenu switches it back on.
    public static int soundApplied;
    /**
     * While it is non-null, updateMenu draws it over the page, and the next key press only
     * dismisses it.
     */
    public static String popup;
    public static int language;
    /**
     * Parallel arrays indexed by the language number that select stores in language.
     */
    public static String[] languageFileNames = {"/lang0.bin", "/lang1.bin"};
    public static int[] languageFileSizes = {786, 786};
    public static String[] languageSuffixes = {"0", "1"};
    /**
     * Its length sets how many entries the language page offers; languageIndex maps a code to its
     * position here.
     */
    private static String[] languageCodes = {"en", "fr"};
    public static byte[] textData;
    /**
     * Scratch space reused by every text draw. decodeText grows it for a longer text and never
     * shrinks it, so callers always pass the length they want drawn.
     */
    public static char[] textBuffer;
    public static Font[] fonts;
    public static byte[] fontData;
    public static Image[] fontImages;
    public static byte[] fontImageBytes;
    public static byte[] fontPalette;
    public static int fontImageIndex;
    public static boolean fontShadow;
    /**
     * The first four bytes of each side's team record: a length byte, then the letters that the
     * stats pages draw from bytes 1 to 3.
     */
    public static byte[][] teamCodes;
    /**
     * Twenty-two rows of 17 bytes; drawText(g, line, ...) reads a row up to its first zero.
     */
    public static byte[][] playerNames;
    /**
     * Filled by clearState with text records 0 to 8, and resultTexts with records 9 to 12, each in
     * textRecord's form.
     */
    public static byte[][] eventTexts;
    public static byte[][] resultTexts;
    public static Image backgroundImage;
    public static Image[] icons;

    private static int page;
    /**
     * Index into entries; updateMenu wraps it at both ends.
     */
    private static int cursor;
    // Text ids of the current page's entries.
    private static int[] entries;
    private static boolean soundOn;
    private static boolean musicOn;
    private static int awayTeam;
    // Tournament round, or -1 outside a tournament.
    private static int round;
    // Text id of the tournament outcome that the result page shows, 0 after other matches.
    private static int outcome;

    public GameState(GameCanvas canvas) {
        matchStats = new int[14];
        // The middle of the three levels 0 to 2.
        difficulty = 1;
        flagsArray = new boolean[2];
        playerStates = new int[15];
        textBuffer = new char[64];
        fonts = new Font[] {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
        fontShadow = true;
        teamCodes = new byte[2][4];
        playerNames = new byte[22][17];
        eventTexts = new byte[9][];
        resultTexts = new byte[4][];
        language = 0;
        dirtyCount = 10;
        // 0 makes the first updateMenu frame apply the sound and music settings.
        soundApplied = 0;
        soundOn = true;
        musicOn = true;
        round = -1;
    }

    /**
     * Returns the position of code in languageCodes, or -1 for an unknown or null code, because
     * equals returns false for null.
     */
    public static int languageIndex(String code) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    // Text records follow each other in id order: a little-endian 16-bit length, then the bytes.
    private static int textLength(int offset) {
        // For example, the bytes 0x12 0x01 give 0x0112, which is 274.
        return (textData[offset] & 0xff) | (textData[offset + 1] & 0xff) << 8;
    }

    public static int textOffset(int id, int bank) {
        // Skips id records of 2 + length bytes each, so the cost grows with id. For example, if
        // record 0 has length 5 and record 1 has length 3, id 2 starts at 2 + 5 + 2 + 3 = 12, and
        // id 0 starts at 0.
        int offset = 0;
        while (id-- > 0) {
            offset += 2 + textLength(offset);
        }
        return offset;
    }

    // Copies the stored bytes to chars as they are.
    public static void decodeText(Font font, byte[] src, int offset, int length) {
        if (textBuffer.length < length) {
            textBuffer = new char[length];
        }
        for (int i = 0; i < length; i++) {
            // The mask stops bytes above 127 from becoming negative values, so each byte maps to
            // the char with the same code from 0 to 255.
            textBuffer[i] = (char) (src[offset + i] & 0xff);
        }
    }

    /**
     * Draws a black copy one pixel down and right first, then the white text over it. The Graphics
     * colour is left white afterwards.
     */
    public static void drawText(Graphics g, byte[] s, int offset, int length, int x, int y, int anchor) {
        decodeText(fonts[0], s, offset, length);
        g.setFont(fonts[0]);
        if (fontShadow) {
            g.setColor(0);
            g.drawChars(textBuffer, 0, length, x + 1, y + 1, anchor);
        }
        g.setColor(0xffffff);
        g.drawChars(textBuffer, 0, length, x, y, anchor);
    }

    // Draws a zero-terminated player name from playerNames.
    public static void drawText(Graphics g, int line, int x, int y, int anchor) {
        int length = 0;
        // Counts up to the terminating zero.
        while (playerNames[line][length] != 0) {
            length++;
        }
        drawText(g, playerNames[line], 0, length, x, y, anchor);
    }

    /**
     * offset points at a record's two length bytes, so the text itself starts two bytes later.
     */
    public static void drawTextAt(Graphics g, int offset, int x, int y, int anchor) {
        drawText(g, textData, offset + 2, textLength(offset), x, y, anchor);
    }

    public static void drawTextById(Graphics g, int id, int x, int y, int anchor) {
        drawTextAt(g, textOffset(id, 0), x, y, anchor);
    }

    // Breaks s at spaces into lines no wider than w and draws them downwards while they fit in h.
    public static void drawWrappedText(Graphics g, String s, int x, int y, int w, int h, boolean centre, int anchor, int extra) {
        Font font = fonts[0];
        g.setFont(font);
        g.setColor(0xffffff);
        if (centre) {
            // When centring, x moves to the middle of the box, so callers pass an HCENTER anchor,
            // as drawPopup does.
            x += w >> 1;
        }
        int start = 0;
        // Stops when the text runs out or when less than one line height is left.
        while (start < s.length() && h >= font.getHeight()) {
            int end = s.length();
            // Moves end back to the last space before it until the line fits. For "aa bb cc" where
            // only "aa bb" fits, end goes from 8 to 5. If no space follows start, the loop breaks
            // and the over-wide rest is drawn as it stands.
            while (font.substringWidth(s, start, end - start) > w) {
                int space = s.lastIndexOf(' ', end - 1);
                if (space <= start) {
                    break;
                }
                end = space;
            }
            g.drawSubstring(s, start, end - start, x, y, anchor);
            y += font.getHeight();
            h -= font.getHeight();
            // Skips the space at the break; after the last line, start passes the string length
            // and the loop ends.
            start = end + 1;
        }
    }

    public static void drawPopup(Graphics g, int yOffset) {
        // Resets the clip to the whole 240 by 320 screen, so the box is not cut by a clip left
        // from earlier drawing.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x203040);
        g.fillRoundRect(10, 120 + yOffset, 220, 80, 8, 8);
        // The text is inset 10 pixels inside the 220 by 80 box, and is limited to the lines that
        // fit in 60 pixels.
        drawWrappedText(g, popup, 20, 130 + yOffset, 200, 60, true, Graphics.TOP | Graphics.HCENTER, 0);
    }

    /**
     * sel becomes the cursor and must be a valid index into the new entries. The language page,
     * for example, is opened at the current language.
     */
    public static void loadPage(int p, int sel) {
        page = p;
        cursor = sel;
        dirtyCount = 10;
        switch (p) {
            case PAGE_MAIN:
                // friendly, tournament, penalty game, options, exit
                entries = new int[] {13, 14, 15, 16, 17};
                break;
            case PAGE_LANGUAGE:
                entries = new int[languageCodes.length];
                // Language entries are text ids 32 and up, one for each code; select turns id - 32
                // back into the language number.
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = 32 + i;
                }
                break;
            case PAGE_TEAMS:
                // your team, the opponent (not in a tournament, which picks it), start
                entries = round < 0 ? new int[] {34, 35, 36} : new int[] {34, 36};
                break;
            case PAGE_OPTIONS:
                // difficulty, effects, sound, music where it applies, pitch, camera view and
                // distance, then language where it applies
                entries = new int[8];
                int count = 0;
                entries[count++] = 18;
                entries[count++] = 19;
                entries[count++] = 20;
                if (SoundManager.hasMidi()) {
                    entries[count++] = 21;
                }
                entries[count++] = 46;
                entries[count++] = 49;
                entries[count++] = 53;
                if (!GameCanvas.languageForced) {
                    entries[count++] = 22;
                }
                int[] shown = new int[count];
                System.arraycopy(entries, 0, shown, 0, count);
                entries = shown;
                break;
            // A stats page with continue and quit. Entry 23 here goes back into the match through
            // changeState(4).
            case 24:
                // continue, quit
                entries = new int[] {23, 24};
                break;
            // After a match, entry 23 starts the next tournament round or returns to the main
            // menu.
            case PAGE_RESULT:
                entries = new int[] {23};
                break;
            default:
                // 25 and 27, the pause pages: resume, quit
                entries = new int[] {25, 24};
                break;
        }
    }

    /**
     * Loads the team table only once and always reports the step as done, whatever step is passed.
     * 2922 bytes is the 42-byte header plus eight 360-byte team records.
     */
    public static boolean loadMenuStep(int step) {
        if (teamDatabase == null) {
            teamDatabase = GameCanvas.loadBytes("/teams.bin", 2922);
        }
        fontImageIndex = 1;
        return true;
    }

    public static void releaseMenuAssets() {
        // Drops the references; updateMenu skips the background while it is null.
        backgroundImage = null;
        icons = null;
        fontImageBytes = null;
        fontPalette = null;
    }

    public static void clearState() {
        // When GameCanvas.askLanguage is set, the menu opens on the language page instead of the
        // main page.
        loadPage(GameCanvas.askLanguage ? PAGE_LANGUAGE : PAGE_MAIN, 0);
        popup = null;
        soundApplied = 0;
        for (int i = 0; i < 9; i++) {
            eventTexts[i] = textRecord(i);
        }
        for (int i = 0; i < 4; i++) {
            resultTexts[i] = textRecord(9 + i);
        }
    }

    // A text record as a length byte followed by the text.
    private static byte[] textRecord(int id) {
        int offset = textOffset(id, 0);
        int length = textLength(offset);
        byte[] record = new byte[length + 1];
        record[0] = (byte) length;
        System.arraycopy(textData, offset + 2, record, 1, length);
        return record;
    }

    // After a match: finalScore holds the user's goals, then the opponent's.
    public static void showMatchResult() {
        GameCanvas.loadReason = 0;
        outcome = 0;
        if (round >= 0) {
            // Only fewer goals eliminates, so a draw also moves on. From round 0 a win or draw
            // makes round 1 and outcome 43; from round 1 it makes round 2, which gives outcome 45
            // and ends the tournament.
            if (GameCanvas.finalScore[0] < GameCanvas.finalScore[1]) {
                // eliminated
                outcome = 44;
                round = -1;
            } else if (++round == 2) {
                // tournament won
                outcome = 45;
                round = -1;
            } else {
                // next round
                outcome = 43;
            }
        }
        loadPage(PAGE_RESULT, 0);
    }

    private static void startMatch() {
        if (GameCanvas.demoMode) {
            // Once demoCount reaches 5, text 26 becomes the popup and no match starts; below that,
            // saveDemoCount counts this start.
            if (GameCanvas.demoCount >= 5) {
                int offset = textOffset(26, 0);
                decodeText(fonts[0], textData, offset + 2, textLength(offset));
                popup = new String(textBuffer, 0, textLength(offset));
                return;
            }
            GameCanvas.saveDemoCount();
        }
        int home = userTeam;
        int away = awayTeam;
        if (round >= 0) {
            // The first round is a tournament match, the second a knockout final; the user's
            // side weakens and the opponent strengthens as the rounds go on.
            matchMode = round == 0 ? 3 : 5;
            roundHandicap = round * 4;
            // teamDatabase[0] is the team count. With 8 teams, home 7 in round 1 gives (7 + 1 + 1)
            // % 8 = 1. The opponent differs from home while the count exceeds 1 + round.
            away = (home + 1 + round) % teamDatabase[0];
        }
        // Clears all seven pairs of counters, so the result page shows only this match.
        for (int i = 0; i < matchStats.length; i++) {
            matchStats[i] = 0;
        }
        homeTeam = home;
        GameCanvas.initMatch(matchMode, home, away, 0);
        GameCanvas.loadTeamRecord(teamDatabase, home, null, 0, false);
        GameCanvas.loadTeamRecord(teamDatabase, away, null, 1, false);
        // Record n starts at 42 + n * 360; its first four bytes are the length byte and the three
        // letters.
        System.arraycopy(teamDatabase, 42 + home * 360, teamCodes[0], 0, 4);
        System.arraycopy(teamDatabase, 42 + away * 360, teamCodes[1], 0, 4);
        GameCanvas.msPerTick = 1000;
        GameCanvas.shootoutPhase = 1;
        GameCanvas.resetRequested = true;
        GameCanvas.loadReason = 0;
        // The penalty game, mode 4, targets state 9 and every other mode targets state 5. These
        // fields are set before changeState so they are in place when the state changes.
        GameCanvas.targetState = matchMode == 4 ? 9 : 5;
        GameCanvas.changeState(4);
    }

    private static void quitToMenu() {
        // Ends any tournament before returning to the menu, state 2, through state 1.
        round = -1;
        GameCanvas.targetState = 2;
        GameCanvas.loadReason = 0;
        GameCanvas.changeState(1);
    }

    // Runs or changes the entry whose text id is given; step is -1 or 1 for left and right, 0
    // for select.
    private static void select(int id, int step) {
        int teamCount = teamDatabase[0];
        switch (id) {
            case 13:
                matchMode = 1;
                round = -1;
                loadPage(PAGE_TEAMS, 0);
                break;
            case 14:
                round = 0;
                loadPage(PAGE_TEAMS, 0);
                break;
            case 15:
                matchMode = 4;
                round = -1;
                loadPage(PAGE_TEAMS, 0);
                break;
            case 16:
                loadPage(PAGE_OPTIONS, 0);
                break;
            case 17:
                GameCanvas.changeState(10);
                break;
            case 18:
                // Cycles through 0 to 2 in both directions. Left from 0 gives (0 + 2) % 3 = 2, and
                // right from 2 gives 0; select moves the same way as right.
                difficulty = (difficulty + (step < 0 ? 2 : 1)) % 3;
                break;
            case 19:
                effectsOff ^= 1;
                break;
            case 46:
                GameCanvas.pitchId ^= 1;
                break;
            case 49:
                GameCanvas.cameraView = (GameCanvas.cameraView + (step < 0 ? 2 : 1)) % 3;
                break;
            case 53:
                GameCanvas.zoomLevel = (GameCanvas.zoomLevel + (step < 0 ? 2 : 1)) % 3;
                break;
            case 20:
            case 21:
                if (id == 20) {
                    soundOn = !soundOn;
                } else {
                    musicOn = !musicOn;
                }
                // updateMenu switches the sound and the music back on as set
                SoundManager.stopCurrent();
                soundApplied = 0;
                break;
            case 22:
                loadPage(PAGE_LANGUAGE, language);
                break;
            case 23:
                // Continue on page 24 resumes the match. On the result page, it starts the next
                // round while a tournament is running, and otherwise returns to the main menu.
                if (page == 24) {
                    GameCanvas.changeState(4);
                } else if (round >= 0) {
                    startMatch();
                } else {
                    loadPage(PAGE_MAIN, 0);
                }
                break;
            case 24:
                quitToMenu();
                break;
            case 25:
                // While loadReason is 3, updateMenu does not start the menu music.
                GameCanvas.loadReason = 3;
                GameCanvas.changeState(4);
                break;
            case 34:
                // Adding teamCount first keeps a left step from going negative: with 8 teams, team
                // 0 moves to (0 + 8 - 1) % 8 = 7.
                userTeam = (userTeam + teamCount + (step < 0 ? -1 : 1)) % teamCount;
                break;
            case 35:
                awayTeam = (awayTeam + teamCount + (step < 0 ? -1 : 1)) % teamCount;
                break;
            case 36:
                // Starts only on select. Outside a tournament, it also needs the two teams to
                // differ.
                if (step == 0 && (round >= 0 || awayTeam != userTeam)) {
                    startMatch();
                }
                break;
            default:
                // a language
                if (step == 0) {
                    language = id - 32;
                    GameCanvas.askLanguage = false;
                    quitToMenu();
                }
                break;
        }
    }

    /**
     * Key bits handled: 4 moves the cursor back, 8 moves it forward, 1 and 2 step a value left or
     * right, 0x10 or 0x40 selects, and 0x20 goes back. At most one action runs per frame, in that
     * order.
     */
    public static void updateMenu(Graphics g, int keys) {
        // Runs once after each reset of soundApplied. Music starts only in the menu state, 2, and
        // not while loadReason is 3.
        if (soundApplied == 0) {
            SoundManager.setEnabled(soundOn);
            if (musicOn && GameCanvas.gameState == 2 && GameCanvas.loadReason != 3) {
                SoundManager.playMidi(0, true);
            }
            soundApplied = 1;
        }
        if (popup != null) {
            // Any key only dismisses the popup; nothing else happens in that frame.
            if (keys != 0) {
                popup = null;
            }
        } else if ((keys & 4) != 0) {
            // Adding entries.length before the modulo wraps the cursor from 0 to the last entry.
            cursor = (cursor + entries.length - 1) % entries.length;
        } else if ((keys & 8) != 0) {
            cursor = (cursor + 1) % entries.length;
        } else if ((keys & 3) != 0) {
            int id = entries[cursor];
            // only the entries that hold a value move with left and right
            if (id >= 18 && id <= 21 || id == 34 || id == 35 || id == 46 || id == 49 || id == 53) {
                select(id, (keys & 1) != 0 ? -1 : 1);
            }
        } else if ((keys & 0x50) != 0) {
            select(entries[cursor], 0);
        } else if ((keys & 0x20) != 0) {
            // Back from the language page returns to options, unless the language is still being
            // asked for. From options, teams or result, it ends any tournament and returns to the
            // main menu; other pages ignore it.
            if (page == PAGE_LANGUAGE && !GameCanvas.askLanguage) {
                loadPage(PAGE_OPTIONS, 0);
            } else if (page == PAGE_OPTIONS || page == PAGE_TEAMS || page == PAGE_RESULT) {
                round = -1;
                loadPage(PAGE_MAIN, 0);
            }
        }
        if (GameCanvas.gameState != 2 && GameCanvas.gameState != 3) {
            // a selection has left the menu
            return;
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        int y = 40;
        if (page == 24 || page == PAGE_RESULT) {
            // the score, then goals, shots, shots on target, corners and fouls of both sides
            drawText(g, teamCodes[0], 1, 3, 20, y, Graphics.TOP | Graphics.LEFT);
            drawText(g, teamCodes[1], 1, 3, 220, y, Graphics.TOP | Graphics.RIGHT);
            y += 20;
            // i steps over the pairs 0, 2, 4, 6 and 8, which are goals, shots, shots on target,
            // corners and fouls. Their labels are text ids 37 to 41; for example, i = 4 draws id
            // 39.
            for (int i = 0; i < 10; i += 2) {
                drawTextById(g, 37 + (i >> 1), 120, y, Graphics.TOP | Graphics.HCENTER);
                g.drawString(String.valueOf(matchStats[i]), 20, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(String.valueOf(matchStats[i + 1]), 220, y, Graphics.TOP | Graphics.RIGHT);
                y += 16;
            }
            if (page == PAGE_RESULT && outcome != 0) {
                drawTextById(g, outcome, 120, y, Graphics.TOP | Graphics.HCENTER);
            }
            // Leaves a gap between the stats and the entries.
            y += 24;
        }
        for (int i = 0; i < entries.length; i++) {
            int id = entries[i];
            if (i == cursor) {
                g.setColor(0x304860);
                g.fillRect(0, y - 2, 240, fonts[0].getHeight() + 4);
            }
            drawTextById(g, id, 24, y, Graphics.TOP | Graphics.LEFT);
            if (id == 18) {
                // The difficulty names are text ids 27 to 29.
                drawTextById(g, 27 + difficulty, 216, y, Graphics.TOP | Graphics.RIGHT);
            } else if (id == 46 || id == 49 || id == 53) {
                // dry and wet, then the three views and the three distances, follow their labels
                int value = id == 46 ? GameCanvas.pitchId : id == 49 ? GameCanvas.cameraView : GameCanvas.zoomLevel;
                // For example, the pitch (46) shows 47 or 48, the camera view (49) shows 50 to 52,
                // and the distance (53) shows 54 to 56.
                drawTextById(g, id + 1 + value, 216, y, Graphics.TOP | Graphics.RIGHT);
            } else if (id >= 19 && id <= 21) {
                boolean on = id == 19 ? effectsOff == 0 : id == 20 ? soundOn : musicOn;
                // Text 31 is shown for on and 30 for off.
                drawTextById(g, on ? 31 : 30, 216, y, Graphics.TOP | Graphics.RIGHT);
            } else if (id == 34 || id == 35) {
                // the team's score-bar code, a length byte and the letters, from its record
                int base = 42 + (id == 34 ? userTeam : awayTeam) * 360;
                drawText(g, teamDatabase, base + 1, teamDatabase[base], 216, y, Graphics.TOP | Graphics.RIGHT);
            }
            y += 24;
        }
        if (popup != null) {
            drawPopup(g, 0);
        }
        // Stops at zero instead of going negative.
        if (dirtyCount > 0) {
            dirtyCount--;
        }
    }
}
