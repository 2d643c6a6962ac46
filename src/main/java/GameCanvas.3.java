import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game screen and match logic, all held in static state. Positions are 16.16 fixed point on a 96
 * by 160 field, and angles index a 256-step sinTable where adding 64 gives the cosine.
 */
class GameCanvas extends Canvas implements Runnable {
    public static int keyState;

    public static GameState gameData;

    public static SoundManager soundPlayer;

    public static boolean idle = false;

    private static int animtimer2;

    private static int animframe;

    private static int cursorX;

    public static int gameState;

    public static int halfTime;

    public static int currentTeam;

    private static int animtick;

    public static byte[] saveData;

    public static byte randomIndex;

    private static byte[] saveBuffer;

    public static Image background2;

    private static boolean aiEnabled;

    private static int aimMode = -1;

    private static int turnCount;

    public static int roundMode;

    private static byte[] offsetTable = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};

    private static int[] cursorIndex = {10, 10};

    private static byte[] eventHistory = new byte[10];

    private static short[] shortTable = {426, 392, 424, 390, 1733, 56, 1731, 55};

    /**
     * Entries 0..2 are the ball's x, y and third coordinate in 16.16, and 6..8 hold the copy saved
     * by endTurn. Entries 3..5 are cleared together whenever play stops.
     */
    private static int[] ballPosition;

    private static byte lastKind;

    public static int[][] ballRefs;

    public static int[][][] entities;

    private static byte[][] keeperTable;

    private static int[][] lastCell;

    private static int[] angleTable;

    private static byte[] flagsBuffer;

    private static int[] binIndex;

    private static byte[] angleBins;

    private static int currentSide;

    public static byte difficulty;

    private static int goalCount;

    private static byte lastMove;

    private static boolean canAttack;

    private static int bonus2;

    public static boolean blinkEnabled;

    private static int activeMask;

    private static int lineupIndex;

    private static int lastHit;

    private static int cooldown;

    private static int injuryTimer;

    private static int currentPlayer;

    private static int pendingState;

    private static boolean active2;

    private static boolean goalScored;

    private static boolean hasBoost;

    private static int passTarget;

    private static int cameraMode2;

    private static int kind;

    private static int lastTurn2;

    private static int baseScore;

    private static int elapsed;

    public static int msPerTick;

    private static int orientation;

    private static int bonus;

    private static int crowdLevel;

    private static int currentSide2;

    private static int foulCount;

    public static boolean resetRequested;

    public static boolean autoSkip;

    public static int attackRange;

    public static int cursorSpeed;

    private static boolean blocked;

    private static boolean bonusReady;

    private static int bestIndex;

    private static int flashFrames;

    private static Image barImage;

    private static int[] sinTable;

    private static byte[] angleTable2;

    public static boolean introShown = true;

    public static boolean enabled = false;

    private static int[][] directionTable = {{0, 1, 1}, {0, 1, 1}};

    private static float[] colorBuffer = new float[3];

    private static int[][] eventBuf = new int[32][3];

    private static int fadeCounter = 0;

    private static boolean updateUnit(int[] unit, int side, int[] player) {
        int unitX = unit[0];
        int unitY = unit[1];
        int playerX = player[0];
        int playerY = player[1];

        // 6400 is 80 squared, so this argument is largest with the ball at y 80 and falls to zero
        // at either end line, y 0 or 160.
        int scale = distance(6400 - ((ballPosition[1] >> 16) - 80) * ((ballPosition[1] >> 16) - 80)) >> 2;
        // unit[18] picks the target end: 0 aims at y 0, anything else at y 160.
        int goalY = unit[18] == 0 ? 0 : 160;

        int angle = angleOf(48 - (player[0] >> 16), goalY - (player[1] >> 16));
        int dxScaled = scale * sinTable[angle];
        int dyScaled = scale * sinTable[angle + 64 & 0xff];

        int heading = angleOf(dxScaled + playerX - unitX >> 16, dyScaled + playerY - unitY >> 16);
        int cosH = sinTable[heading & 0xff];
        int sinH = sinTable[heading + 64 & 0xff];

        int dot = (playerX - unitX + dxScaled >> 16) * cosH + (playerY - unitY + dyScaled >> 16) * sinH;
        applyCommand(player, ballRefs[side], cosH * ((dot >> 16) + 2) + unitX, sinH * ((dot >> 16) + 2) + unitY, 34);

        int divisor = player[6];
        if (divisor < 5) {
            divisor = 5;
        }
        player[21] = 50;

        // Shifts bind looser than +, so the first term is ((dot / (divisor << 16)) * 8 + 15)
        // masked to 0..255, while the second term grows with the square of dot.
        int power = (dot / (divisor << 16) * 8 + 15 & 0xff) + ((dot >> 1) * (dot >> 17) * 3 >> 1 >> 16);
        // Reads the tone byte that loadUnitData packs into unit[34]; a tone of 200 caps power at
        // 200 * 7 / 4 = 350.
        int maxPower = (unit[34] >> 16 & 0xff) * 7 >> 2;
        if (power > maxPower) {
            power = maxPower;
        }
        // This floor comes after the cap, so a unit whose cap is below 150 still gets 150, and
        // startMove then receives 150 * 5 / 4 = 187.
        if (power < 150) {
            power = 150;
        }
        startMove(unit, heading, power * 5 / 4, false);
        ballPosition[12] = 1;
        return true;
    }

    private static void moveUnit(int[] unit, int side, int speed, int slot) {
        // A negative speed means moving backward; a forward speed is raised by half, so 40 becomes
        // 60.
        int backward = speed < 0 ? 1 : 0;
        if (backward == 0) {
            speed = speed * 3 >> 1;
        }

        int savedRange = attackRange;
        cursorSpeed = 7;
        canAttack = false;
        blocked = false;
        bonusReady = false;
        if (currentSide == 1) {
            cooldown = -1;
        }

        int[] player = entities[side][slot];
        // The lift is added to the player's y only when moving forward.
        int lift = backward != 0 ? 0 : player[18] * 2 << 16;
        int relX = player[0] - ballPosition[0] >> 16;
        int relY = player[1] + lift - ballPosition[1] >> 16;
        int ang = angleOf(relX, relY);
        int distSq = relX * relX + relY * relY;

        int accel = 0;
        int spare = 0;
        // 400 is 20 squared, so a forward move within 20 units of the ball gets no acceleration
        // term.
        if (distSq > 400 || backward != 0) {
            int dist = distance(distSq);
            if (backward != 0) {
                // Backward speed is four times the distance, kept within 4..100.
                speed = dist << 6 >> 4;
                if (speed < 4) {
                    speed = 4;
                }
                if (speed > 100) {
                    speed = 100;
                }
            }
            // scaled is taken before the backward speed doubles. For example, backward from 10
            // units gives speed 40 and scaled 163840 / 40 = 4096, then 4864 with speed 80, so
            // accel is 4864 * 24 = 116736.
            int scaled = (dist << 14) / speed;
            if (backward != 0) {
                scaled += 768;
                speed <<= 1;
            }
            accel = scaled * 12288 >> 9;
        }

        startMove(unit, ang, speed, false);
        ballPosition[5] = accel;
        applyCommand(player, ballRefs[side], 0, 0, 7);
        if (backward != 0) {
            player[21] = 72;
            player[22] = 72;
        }
        ballPosition[12] = 1;
    }

    public static void loadUnitData(byte[] data, int index, byte[] map, int team, boolean flag) {
        // Records are 360 bytes after a 42-byte header. Bytes 16..21 hold team fields, and the 11
        // player records of 22 bytes start 30 bytes in, ending at byte 272.
        int base = 42 + index * 360;
        ballRefs[team][1] = data[base + 16] & 0xff;
        ballRefs[team][2] = data[base + 17] & 0xff;
        saveBuffer[team * 4 + 0] = (byte) (data[base + 18] & 0xff);
        saveBuffer[team * 4 + 1] = (byte) (data[base + 19] & 0xff);
        saveBuffer[team * 4 + 2] = (byte) (data[base + 20] & 0xff);
        saveBuffer[team * 4 + 3] = (byte) (data[base + 21] & 0xff);

        int modifier;
        if (team == 0) {
            GameState state1 = gameData;
            // Team 0's modifier grows by 12 per menu level above the first, plus 8 at level 2.
            // Level 0 starts at -12, and that total is doubled below.
            modifier = (GameState.activeMenu - 1) * 12;
            GameState state2 = gameData;
            if (GameState.activeMenu == 2) {
                modifier += 8;
            }
            GameState state3 = gameData;
            if (GameState.mode2 != 5) {
                GameState state4 = gameData;
                if (GameState.mode2 == 3) {
                    GameState state5 = gameData;
                    modifier += GameState.bonus;
                }
            } else {
                GameState state4 = gameData;
                modifier += GameState.bonus;
            }
        } else {
            if (flag) {
                // ballRefs[n][8] counts goals credited in switchSide, so the away value moves by
                // the score difference and is kept within 0..10.
                int diff = ballRefs[1][8] - ballRefs[0][8];
                ballRefs[1][2] += diff;
                if (ballRefs[1][2] < 0) {
                    ballRefs[1][2] = 0;
                }
                if (ballRefs[1][2] > 10) {
                    ballRefs[1][2] = 10;
                }
            }
            modifier = 0;
            GameState state1 = gameData;
            if (GameState.mode2 != 5) {
                GameState state2 = gameData;
                if (GameState.mode2 == 3) {
                    GameState state3 = gameData;
                    modifier = -GameState.bonus;
                }
            } else {
                GameState state2 = gameData;
                modifier = -GameState.bonus;
            }
        }
        if (team == 0) {
            GameState state1 = gameData;
            if (GameState.activeMenu == 0) {
                modifier <<= 1;
            }
        }
        if (difficulty == 1) {
            modifier += 4;
        }

        base += 30;

        for (int slot = 0; slot < 11; slot++) {
            int[] unit = entities[team][slot];
            int playerIndex;
            // A null map takes players in stored order.
            if (map == null) {
                playerIndex = slot;
            } else {
                playerIndex = map[slot];
            }
            int offset = base + playerIndex * 22;
            if (team == 0) {
                GameState state1 = gameData;
                unit[32] = GameState.buttonStates[playerIndex];
                if (unit[32] == 3) {
                    blinkEnabled = true;
                } else if (unit[10] == 45) {
                    unit[10] = 3;
                    unit[17] = 86;
                    blinkEnabled = false;
                }
            }
            unit[36] = playerIndex;
            GameState state1 = gameData;
            // The first 16 bytes of a player record go to that team and slot's text line, 11 lines
            // per team.
            System.arraycopy(data, offset, GameState.textLines[11 * team + slot], 0, 16);
            int ceiling;
            if (slot == 0) {
                ceiling = 100;
            } else {
                ceiling = 128;
            }
            unit[33] = 11 * team + slot;
            int shade = data[offset + 18] >> 4 & 0xf;
            int tone = 170 - modifier + ((data[offset + 18] & 0xf) << 7) / 10;
            int tint = 64 + ((data[offset + 20] >> 4 & 0xf) << 7) / 10;
            // The shift halves the whole sum, not just the last term: ceiling 128, modifier 0 and
            // a low nibble of 10 give (128 + 32) >> 1 = 80.
            int strength = ceiling - modifier + ((data[offset + 19] & 0xf) << 5) / 10 >> 1;
            if (team == 1) {
                GameState state2 = gameData;
                if (GameState.flagsArray[1]) {
                    strength = 1;
                }
            }
            if (team == 1 && slot > 0) {
                GameState state2 = gameData;
                if (GameState.mode2 == 0) {
                    strength = 25;
                }
            }
            GameState state2 = gameData;
            // Each level adds a base plus 5: 30 at menu 0, 60 at 1 and 70 at 2. Any other value
            // adds nothing.
            switch (GameState.activeMenu) {
                case 0:
                    strength += 25;
                    strength += 5;
                    break;
                case 1:
                    strength += 55;
                    strength += 5;
                    break;
                case 2:
                    strength += 65;
                    strength += 5;
                    break;
                default:
                    break;
            }
            // Uses strength before the 254 clamp below, so this reciprocal and the packed byte can
            // disagree; strength 110 gives 32768 / 110 = 297.
            unit[35] = 32768 / strength;
            // Each field must fit in one byte, or it would spill into its neighbour when packed
            // into unit[34].
            if (tone > 254) {
                tone = 254;
            }
            if (shade > 254) {
                shade = 254;
            }
            if (tint > 254) {
                tint = 254;
            }
            if (strength > 254) {
                strength = 254;
            }
            // pack the four attributes into one int, one byte each
            unit[34] = shade << 24 | tone << 16 | tint << 8 | strength;
        }
    }

    public static void initRound(int crowd, int homeSlot, int awaySlot, int side2) {
        crowdLevel = crowd;
        bonus = 0;
        orientation = 0;
        currentSide2 = side2;
        aiEnabled = false;
        GameState state1 = gameData;
        int homeBase = 24 + GameState.currentPage[19] * 6;
        GameState state2 = gameData;
        int homeY = homeBase + homeSlot * (30 + 22 * GameState.currentPage[18]);
        GameState state3 = gameData;
        int awayBase = 24 + GameState.currentPage[19] * 6;
        GameState state4 = gameData;
        int awayY = awayBase + awaySlot * (30 + 22 * GameState.currentPage[18]);

        // Clears both teams' goal counters, which loadUnitData uses for the away adjustment.
        ballRefs[0][8] = 0;
        ballRefs[1][8] = 0;
    }

    public static Image loadSpriteImage(byte[] buffer, byte[] source, int length, int frame) {
        Object placeholder = null;
        // copy the chosen palette frame into the image data before decoding it
        int stride = source[4] & 0xff | (source[5] & 0xff) << 8;
        System.arraycopy(source, 8 + stride * frame, buffer, source[0] & 0xff | (source[1] & 0xff) << 8, stride);
        // buffer keeps the copied frame after this call.
        return Image.createImage(buffer, 0, length);
    }

    public static void spawnUnit(int team) {
        ballRefs[2][1] = team;
        ballRefs[2][6] = 0;
        layoutPlayers(ballRefs[2], 0, false, true);
    }

    private static void loadAssets() {
        try {
            GameState state;
            releaseAssets(halfTime != 3 && halfTime != 8);
            state = gameData;
            state = gameData;
            state = gameData;
            state = gameData;
            state = gameData;
            GameState.pageData = loadBytes(GameState.menuFileNames[GameState.activeRow], GameState.menuFileSizes[GameState.activeRow]);
            state = gameData;
            GameState.clearState();
            state = gameData;
            GameState.backgroundImage = Image.createImage("/bg_b.png");
            state = gameData;
            GameState.icons = new Image[7];
            state = gameData;
            GameState.icons[0] = Image.createImage("/ml.png");
            state = gameData;
            // The references are dropped before System.gc so the old font arrays can be reclaimed
            // before the new ones are allocated.
            GameState.fontData = null;
            state = gameData;
            GameState.fontImages = null;
            System.gc();
            state = gameData;
            GameState.fontImages = new Image[4];
            state = gameData;
            GameState.palette = loadBytes("/menu_font.png", 2230);
            state = gameData;
            GameState.fontPalette = loadBytes("/menu_fontpal.bin", 84);
            state = gameData;
            // Needs palette and fontPalette to be loaded first.
            GameState.fontImages[1] = loadSpriteImage(GameState.palette, GameState.fontPalette, 2230, 1);
            System.gc();
            state = gameData;
            GameState.fontData = loadBytes("/menu_font.bin", 868);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("caught exception at line 4168   ").append(ex).toString());
        }
    }

    public static void changeState(int newState) {
        keyState = 0;
        gameState = newState;
        switch (newState) {
            case 0:
                animtimer2 = (int) System.currentTimeMillis();
                animframe = 0;
                break;
            case 1:
                // No break here: state 1 loads assets and then also runs the state 4 setup.
                loadAssets();
            case 4:
                // Draws again until the value is 1 to 10; a 0 is kept only when mode2 is 3.
                while ((randomIndex = (byte) (Math.abs(nextRandom()) % 11)) == 0) {
                    GameState state1 = gameData;
                    if (GameState.mode2 == 3) {
                        break;
                    }
                }
                cursorX = 20;
                idle = false;
                break;
            case 2:
                introShown = false;
                break;
            case 3:
                {
                    GameState state1;
                    if (crowdLevel == 4) {
                        state1 = gameData;
                        GameState.loadPage(27, 0);
                    } else {
                        state1 = gameData;
                        GameState.loadPage(25, 0);
                    }
                }
                break;
            case 5:
            case 9:
                foulCount = 68;
                if (resetRequested) {
                    fadeCounter = 1;
                    activeMask = 0;
                    for (int index = 0; index < 19; index++) {
                        ballPosition[index] = 0;
                    }
                    // Centre of the 96 by 160 field in 16.16: 48 << 16 and 80 << 16.
                    ballPosition[0] = 3145728;
                    ballPosition[1] = 5242880;
                    baseScore = 0;
                    // bonus flips in state 6, so the starting side alternates between halves. Team
                    // 0 gets the opposite of currentSide and team 1 gets currentSide.
                    currentSide = bonus ^ currentSide2;
                    int nextSide = currentSide ^ 1;
                    int slot = 0;
                    setupPlayer(ballRefs[0], 0, nextSide);
                    setupPlayer(ballRefs[1], 1, nextSide ^ 1);
                    runAction(ballRefs[0], slot, true);
                    runAction(ballRefs[1], slot, true);
                    goalScored = true;
                    hasBoost = true;
                    if (newState == 9) {
                        animtimer2 = 0;
                        turnCount = 0;
                        for (int index = 0; index < 10; index++) {
                            // -1 marks a turn whose result is not yet recorded; endTurn fills each
                            // entry only once.
                            eventHistory[index] = -1;
                        }
                        int[] cursorCopy = cursorIndex;
                        cursorIndex[1] = 10;
                        cursorCopy[0] = 10;
                        aiEnabled = true;
                        aimMode = -1;
                        animframe = 2048;
                    } else {
                        roundMode = 1;
                        animframe = 2;
                        active2 = false;
                    }
                    injuryTimer = 1073741824;
                    currentPlayer = 0;
                    cooldown = -1;
                    lineupIndex = 1000;
                    lastHit = -1;
                    bestIndex = -1;
                    flashFrames = 0;
                    goalCount = 0;
                    lastMove = 0;
                    bonus2 = 1;
                    passTarget = 0;
                    for (int index = 0; index < 11; index++) {
                        lastCell[0][index] = -1;
                        lastCell[1][index] = -1;
                        binIndex[index] = -1;
                        angleTable[index] = -1;
                    }
                    for (int index = 0; index < 8; index++) {
                        flagsBuffer[index] = 0;
                    }
                    for (int index = 0; index < 32; index++) {
                        angleBins[index] = 0;
                    }
                    for (int index = 0; index < 384; index++) {
                        keeperTable[0][index] = 0;
                        keeperTable[1][index] = 0;
                    }
                    resetRequested = false;
                    autoSkip = true;
                } else {
                    resetPlayer(ballRefs[0], 0);
                    resetPlayer(ballRefs[1], 1);
                }
                // Rebases the clock so that ticks resume from baseScore, which is 0 after a reset.
                // With baseScore 30 and msPerTick 1000, the start moves 30000 ms back.
                elapsed = (int) System.currentTimeMillis() - baseScore * msPerTick;
                break;
            case 6:
                currentTeam = 6;
                halfTime = 8;
                if (bonus == 1) {
                    orientation++;
                }
                // bonus flips on every call, so orientation advances on every second call.
                bonus ^= 1;
                resetRequested = true;
                // The recursive call leaves gameState at 1, not 6. Because resetRequested is set,
                // the next state 5 or 9 rebuilds the field instead of resuming.
                changeState(1);
                break;
            case 7:
                {
                    GameState state1 = gameData;
                    int teamId = GameState.currentTeam;
                    GameState state2 = gameData;
                    int teamIndex;
                    if (teamId == GameState.pageA) {
                        teamIndex = 0;
                    } else {
                        teamIndex = 1;
                    }
                    byte[] save1 = saveData;
                    GameState state3 = gameData;
                    // Stores the current team's score first, each truncated to a byte.
                    save1[0] = (byte) GameState.scores[teamIndex];
                    byte[] save2 = saveData;
                    GameState state4 = gameData;
                    save2[1] = (byte) GameState.scores[teamIndex ^ 1];
                    halfTime = 2;
                    currentTeam = 7;
                    changeState(1);
                }
                break;
            case 8:
                {
                    GameState state1 = gameData;
                    GameState.loadPage(24, 0);
                    // gameState is set directly, so the state 2 work of clearing introShown is not
                    // done.
                    gameState = 2;
                }
                break;
            default:
                break;
        }
    }

    private static void endTurn(int outcome) {
        cameraMode2 = 0;
        resetMotion();
        resetFlags();

        int offsetX = ballPosition[0] - 3145728;
        int result;
        // A score counts only if outcome is not 1, the ball x lies between -8 and +9 units of the
        // centre line (16.16 offsets), and the third coordinate is below 6 units.
        if (outcome != 1 && offsetX > -524288 && offsetX < 589824 && ballPosition[2] < 393216) {
            switchSide(outcome);
            result = 1;
        } else {
            pendingState = outcome;
            // Saves ball entries 0..2 into 6..8; endRound copies them back when aiEnabled is
            // false.
            System.arraycopy(ballPosition, 0, ballPosition, 6, 3);
            animtimer2 = 30;
            animframe = 32;
            runAction(ballRefs[0], 4, false);
            runAction(ballRefs[1], 4, false);
            result = 0;
            if (aiEnabled == false) {
                SoundManager soundPlayer1 = soundPlayer;
                SoundManager.playWav(0, false);
            }
        }

        if (aiEnabled) {
            aimMode = -1;
            // Turns 1 to 10 use slots 0 to 9. From turn 11 on, the last two slots alternate: turn
            // 11 goes to slot 8 and turn 12 to slot 9.
            int slot = turnCount > 10 ? 8 + (turnCount - 1 & 1) : turnCount - 1;
            // Only the first result for a slot is kept, and the sound plays only then.
            if (eventHistory[slot] == -1) {
                eventHistory[slot] = (byte) result;
                SoundManager soundPlayer1 = soundPlayer;
                SoundManager.playWav(0, false);
            }
        }
    }

    private static void switchSide(int direction) {
        int previousSide = currentSide;
        // With lastKind 0 the previous side is flipped, which changes whether scores[4 + n] is
        // raised below.
        if (lastKind == 0) {
            previousSide ^= 1;
        }
        int flip;
        if (direction == 2) {
            // 147456 is 2.25 units in 16.16.
            ballPosition[1] -= 147456;
            flip = 1;
        } else {
            ballPosition[1] += 147456;
            flip = 0;
        }
        // flip is 1 for direction 2. The XOR with ballRefs[0][6] turns it into a team index, and
        // side ^ 1 is the team credited below.
        int side = flip ^ ballRefs[0][6];
        currentSide = side;
        int[] ballPos1 = ballPosition;
        int[] ballPos2 = ballPosition;
        ballPosition[5] = 0;
        ballPos2[4] = 0;
        ballPos1[3] = 0;
        SoundManager soundPlayer1 = soundPlayer;
        SoundManager.playWav(2, false);
        GameState state1 = gameData;
        GameState.scores[side ^ 1]++;
        if (previousSide != side) {
            GameState state2 = gameData;
            GameState.scores[4 + (side ^ 1)]++;
            GameState state3 = gameData;
            int score = GameState.scores[4 + (side ^ 1)];
            GameState state4 = gameData;
            // scores[4 + n] rises by exactly one at a time, so a single increment keeps scores[2 +
            // n] at the highest value it has reached.
            if (score > GameState.scores[2 + (side ^ 1)]) {
                GameState state5 = gameData;
                GameState.scores[2 + (side ^ 1)]++;
            }
        }
        ballRefs[side ^ 1][8]++;
        lastTurn2 = kind;
        if (aiEnabled) {
            aimMode = -1;
            animtimer2 = 36;
            animframe = 2048;
        } else {
            foulCount = 68;
            int steps;
            if (previousSide == side) {
                animframe = 128;
                steps = 4;
                animtimer2 = 36;
            } else {
                animframe = 64;
                steps = 3;
                animtimer2 = 54;
            }
            runAction(ballRefs[side ^ 1], steps, false);
            runAction(ballRefs[side], 4, false);
        }
    }

    private static void endRound(int phase) {
        int[] ballPos1 = ballPosition;
        int[] ballPos2 = ballPosition;
        ballPosition[5] = 0;
        ballPos2[4] = 0;
        ballPos1[3] = 0;
        if (aiEnabled == false) {
            System.arraycopy(ballPosition, 6, ballPosition, 0, 3);
        }
        int previousSide = currentSide;
        if (phase == 1) {
            if (aiEnabled) {
                aimMode = -1;
                animtimer2 = 18;
                animframe = 2048;
            } else {
                currentSide = previousSide ^ 1;
                runAction(ballRefs[0], 7, false);
                runAction(ballRefs[1], 7, false);
                animframe = 16384;
                // ballPosition[8] is the third coordinate saved by endTurn; anything above 3 units
                // is cut to 3 units (0x30000).
                if (ballPosition[8] > 0x30000) {
                    ballPosition[2] = 0x30000;
                }
            }
        } else {
            int flip;
            if (phase == 2) {
                flip = 1;
            } else {
                flip = 0;
            }
            int side = flip ^ ballRefs[0][6];
            currentSide = side;
            int offset = (ballPosition[0] >> 16) - 48;
            int startX;
            int startY;
            int spanA;
            int spanB;
            if (side == previousSide) {
                SoundManager soundPlayer1 = soundPlayer;
                SoundManager.playWav(0, false);
                currentSide = side ^ 1;
                // A same-side restart goes to the corner on the ball's half: x 0 if the ball is
                // left of 48, otherwise 95.
                if (offset < 0) {
                    startX = 0;
                } else {
                    startX = 95;
                }
                startY = 159;
                spanA = 12;
                spanB = 28;
            } else {
                spanA = 12;
                spanB = 16;
                startX = 48;
                startY = 153;
            }
            if (phase == 2) {
                // Mirrors the restart for the other end, so y 159 becomes 1 and span 28 becomes 4.
                startY = 160 - startY;
                spanB = 32 - spanB;
            }
            if (aiEnabled) {
                aimMode = -1;
                animtimer2 = 18;
                animframe = 2048;
            } else {
                ballPosition[0] = startX << 16;
                ballPosition[1] = startY << 16;
                ballPosition[2] = 0;
                ballPosition[9] = spanA;
                ballPosition[10] = spanB;
                if (side == previousSide) {
                    GameState state1 = gameData;
                    GameState.scores[6 + (side ^ 1)]++;
                    runAction(ballRefs[0], 9, false);
                    runAction(ballRefs[1], 9, false);
                    animframe = 65536;
                } else {
                    runAction(ballRefs[0], 8, false);
                    runAction(ballRefs[1], 8, false);
                    animframe = 32768;
                }
            }
        }
    }

    private static void aimAtTarget(int side) {
        int goalA;
        int goalB;
        // goalA is always the post on the ball's own half of the field.
        if (ballPosition[0] < 3145728) {
            goalA = 41;
            goalB = 55;
        } else {
            goalA = 55;
            goalB = 41;
        }
        int y;
        if (ballRefs[side][6] == 0) {
            y = 160 - (ballPosition[1] >> 16);
        } else {
            y = ballPosition[1] >> 16;
        }
        int dxA = goalA - (ballPosition[0] >> 16);
        int dxB = goalB - (ballPosition[0] >> 16);
        int distA = dxA * dxA + y * y;
        int distB = dxB * dxB + y * y;
        // Lines up only when the ball is more than 10 units from the goal line and within 64 units
        // (4096 is 64 squared) of both posts at x 41 and 55.
        if (y > 10 && distA < 4096 && distB < 4096) {
            int rootA = distance(distA);
            int rootB = distance(distB);
            if (rootA > 0 && rootB > 0) {
                // For side 1 the goal is at y 0, so the directions must point toward decreasing y.
                if (ballRefs[side][6] == 1) {
                    y = -y;
                }
                // Directions are scaled to length 10. The first unit stands 10 units from the ball
                // toward post A, and each next one sits 3 units further along v - u.
                int ux = dxA * 10 / rootA;
                int uy = y * 10 / rootA;
                int vx = dxB * 10 / rootB;
                int vy = y * 10 / rootB;
                int wx = vx - ux;
                int wy = vy - uy;
                int len = distance(wx * wx + wy * wy);
                if (len > 0) {
                    int stepX = (wx * 3 << 16) / len;
                    int stepY = (wy * 3 << 16) / len;
                    int posX = (ux << 16) + ballPosition[0];
                    int posY = (uy << 16) + ballPosition[1];
                    // line up units 7 to 10 across the two directions from the ball
                    for (int index = 0; index < 4; index++) {
                        applyCommand(entities[side][index + 7], ballRefs[side], posX, posY, 32);
                        posX += stepX;
                        posY += stepY;
                    }
                }
            }
        }
    }

    private static void clampPosition(int[] unit, int zone) {
        int x = unit[0];
        int y = unit[1];
        int step = 64;
        if (zone == 1) {
            if (ballPosition[1] >> 16 < 80) {
                // 30 << 16: with the ball in the upper half the unit keeps y at 30 or more,
                // otherwise at 130 or less.
                int minY = 1966080;
                if (y < minY) {
                    y = minY;
                }
            } else {
                int maxY = 8519680;
                if (y > maxY) {
                    y = maxY;
                }
            }
        } else {
            if (ballPosition[0] >> 16 > 48) {
                step = -step;
            }
            if (ballPosition[1] >> 16 > 80) {
                step = -step;
            }
        }
        int dx = x - ballPosition[0] >> 16;
        int dy = y - ballPosition[1] >> 16;
        // 576 is 24 squared, so only units closer than 24 units to the ball are moved.
        if (dx * dx + dy * dy < 576) {
            int angle = angleOf(dx, dy);
            // move onto a circle of radius 24 around the ball, rotating until the spot lies inside the bounds
            while (true) {
                x = sinTable[angle] * 24 + ballPosition[0];
                y = sinTable[angle + 64 & 0xff] * 24 + ballPosition[1];
                // The accepted area is x 4 to 96 and y 8 to 160 units, in 16.16.
                if (x > 262144 && x < 6291456 && y > 524288 && y < 10485760) {
                    break;
                }
                // A step of 64 is a quarter of the 256-step circle, so only four spots are tried.
                // Its sign, set from the ball's quadrant, picks the turning direction.
                angle += step;
                if (angle >= 256) {
                    angle -= 256;
                }
                if (angle < 0) {
                    angle += 256;
                }
            }
        }
        unit[0] = x;
        unit[1] = y;
    }
}
