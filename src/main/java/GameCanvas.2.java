import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

    private static final int OFF_X1          = 0x00000;
    private static final int OFF_Y1          = 0x00001;

    public static int keyState;
    public static GameState gameData;

    private static int animSpeed;
    private static int animTick;

    private static boolean assetsLoaded;
    public static Image background2;
    private static boolean aiEnabled;
    private static int[] pixelBuf;

    private static byte[] actionTable;

    private static byte[] animTable = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static boolean menuOpen;
    private static int ballX;
    private static int ballSpeed;

    private static short[] shortTable = {426, 392, 424, 390, 1733, 56, 1731, 55};

    private static int[] ball;
    private static int[][] activeSprites;
    public static int[][] ballRefs;
    public static int[][][] entities;

    private static byte[][] frameBuffers;
    private static byte[][] moveTableB;

    private static int currentSide;
    private static boolean aiEnabled2;
    public static byte difficulty;

    private static int lastTick;
    private static int fallbackSlot;
    private static int leftTarget;
    private static boolean canAttack;
    private static boolean canDefend;

    private static int activeMask;

    private static int lineupIndex;
    private static int lastHit;

    private static int lastTurn1, lastTurn2, lastThrow;

    private static int baseScore;
    public static int attackRange;
    public static int cursorSpeed;
    private static boolean attackReady;
    private static boolean bonusPending1;
    private static boolean blocked;
    private static boolean bonusReady;

    private static int flashFrames;

    private static int[] sinTable;
    public static boolean stateFlag = false;

    private static void applyUnitStep(int[][] unitArray, int[] ctx, boolean afterOnly) {
        int vertZone = 0;
        if (ctx[4] == 12) vertZone = 1;
        int side = ctx[0];
        // Each unit index owns four bytes in the tables, one per combination of current side and
        // team side. The bytes are whole units, shifted into 16.16 fixed point below.
        int tableRow = (currentSide << 1) + side;
        byte[] advanceTbl = frameBuffers[ball[9]];
        byte[] destTbl = moveTableB[ball[10]];
        for (int idx = 0; idx < 11; idx++) {
            pixelBuf[0] = (advanceTbl[(idx << 2) + tableRow] & 0xff) << 16;
            pixelBuf[1] = (destTbl[(idx << 2) + tableRow] & 0xff) << 16;
            int[] unit = unitArray[idx];
            // adjustTarget edits pixelBuf in place. Slot 0 always keeps the raw table position.
            if (idx != 0 && (currentSide != side || vertZone == 1)) adjustTarget(pixelBuf, vertZone);
            if (afterOnly) {
                    int st = unit[10];
                    // Units in these states, or with a [32] state of 2 to 4, are left where they
                    // are. Of those, only the five states in the next branch are advanced.
                    if (st != 13 && st != 12 && st != 27 && st != 26 && st != 32 && st != 23 && st != 22 && st != 33 && st != 28 &&
                            unit[32] != 3 && unit[32] != 2 && unit[32] != 4) {
                        setPosition(unit, pixelBuf[0], pixelBuf[1]);
                        applyCommand(unit, ctx, 0, 0, 3);
                    } else if (st == 22 || st == 12 || st == 26 || st == 32 || st == 28) {
                        // Jumps the unit ahead by its remaining step count (unit[6]) times its
                        // per-step velocity, so it lands where its current run would have ended.
                        setPosition(unit, unit[0] + unit[6] * unit[3], unit[1] + unit[6] * unit[4]);
                        applyCommand(unit, ctx, 0, 0, unit[11]);
                    }
            } else {
                applyCommand(unit, ctx, pixelBuf[0], pixelBuf[1], 4);
            }
        }
    }

    // Switches a team into a new match phase and issues the matching commands to its players.
    private static void setTeamState(int[] team, int state, boolean includeKeeper) {
        team[4] = state;
        int side = team[0];
        int[][] units = entities[side];
        // team[5] is recounted from scratch on every state change. Units with [32] at 3 or above
        // are counted.
        int downed = 0;
        for (int idx = 0; idx < 11; idx++) {
            if (units[idx][32] >= 3) {
                downed++;
            }
        }
        team[5] = downed;
        switch (state) {
            case 0:
                {
                    resetFlags();
                    refreshTeam(team);
                    for (int idx = 0; idx < 11; idx++) {
                        if (units[idx][32] < 3) {
                            applyCommand(units[idx], team, 0, 0, 0);
                            // Players are placed on the old slot positions first. computeSlots
                            // then recomputes the slots, and the next loop steers each player
                            // toward its new slot.
                            setPosition(units[idx], team[9 + idx * 2 + 0], team[9 + idx * 2 + 1]);
                        }
                    }
                    computeSlots(team);
                    int teamSide = team[0];
                    for (int idx = 0; idx < 11; idx++) {
                        if (units[idx][32] < 3) {
                            steerToward(units[idx], team[9 + idx * 2 + 0], team[9 + idx * 2 + 1], idx);
                        }
                    }
                    placeFormation(team, currentSide, true, false);
                    activeSprites[teamSide] = units[10];
                    break;
                }
            case 1:
                placeFormation(team, currentSide, true, false);
                for (int idx = 0; idx < 11; idx++) {
                    if (units[idx][32] < 4) {
                        applyCommand(units[idx], team, 0, 0, 1);
                    }
                }
                activeSprites[side] = units[10];
                break;
            case 2:
                resetFlags();
                for (int idx = 0; idx < 11; idx++) {
                    applyCommand(units[idx], team, 0, 0, 3);
                }
                if (currentSide == side) {
                    applyCommand(units[9], team, 0, 0, 7);
                    applyCommand(units[10], team, 0, 0, 2);
                    units[10][27] = 9;
                    units[10][26] = 9;
                    units[9][27] = -1;
                    units[9][26] = -1;
                    if (currentSide == 0) {
                        fallbackSlot = 9;
                        lastTick = 9;
                    }
                }
                activeSprites[side] = units[10];
                break;
            case 3:
                {
                    int thrower = lastThrow;
                    // Rolls 129..255 target the thrower's own spot. Rolls 0..128 give an offset of
                    // 0..24 from a side edge. For example, roll 100 gives 100 * 48 >> 8 = 18, so
                    // tx is 19 or 77.
                    int roll = nextRandom() & 0xff;
                    int tx;
                    int ty;
                    if (roll > 128) {
                        tx = units[thrower][0] >> 16;
                        ty = units[thrower][1] >> 16;
                    } else {
                        int offset = roll * 48 >> 8;
                        // 3145728 is 48 << 16, the midpoint between the 1 and 95 edges used for
                        // tx.
                        if (units[thrower][0] < 3145728) {
                            tx = 1 + offset;
                        } else {
                            tx = 95 - offset;
                        }
                        ty = 1;
                        if (team[6] == 1) {
                            ty = 160 - ty;
                        }
                    }
                    int fixedX = tx << 16;
                    int fixedY = ty << 16;
                    applyCommand(units[thrower], team, fixedX, fixedY, 4);
                    // Subtracting the slot index staggers each player's step count, so players
                    // arrive on different frames.
                    units[thrower][6] -= thrower;
                    for (int idx = 5; idx < 11; idx++) {
                        if (units[idx][32] < 4) {
                            applyCommand(units[idx], team, fixedX, fixedY, 4);
                            units[idx][6] -= idx;
                        }
                    }
                    break;
                }
            case 4:
                for (int idx = includeKeeper ? 0 : 1; idx < 11; idx++) {
                    applyCommand(units[idx], team, 0, 0, 3);
                }
                break;
            case 5:
                computeSlots(team);
                for (int idx = 0; idx < 11; idx++) {
                    applyCommand(units[idx], team, team[9 + idx * 2 + 0], team[9 + idx * 2 + 1], 21);
                    units[idx][11] = 21;
                }
                refreshTeam(team);
                break;
            case 7:
                applyUnitStep(units, team, false);
                assetsLoaded = true;
                if (currentSide == side) {
                    int taker = pickPlayer(side, 5);
                    int offset = ball[0] < 48 ? 65536 : 131072;
                    flashFrames = 0;
                    applyCommand(units[taker], team, ball[0] + offset, ball[1], 12);
                    activeSprites[side] = units[taker];
                }
                break;
            case 8:
                {
                    int tableRow = (currentSide << 1) + side;
                    placeFormation(team, currentSide, false, false);
                    for (int idx = 1; idx < 11; idx++) {
                        applyCommand(units[idx], team, team[9 + idx * 2 + 0], team[9 + idx * 2 + 1], 4);
                    }
                    if (currentSide == side) {
                        flashFrames = 0;
                        // unit[24] is +1 or -1 (set in resetUnit). Shifting it by 18 moves the
                        // target four whole units along the team's direction.
                        int lift = units[0][24] << 18;
                        int ty = ball[1] - lift;
                        applyCommand(units[0], team, ball[0], ty, 14);
                        activeSprites[side] = units[0];
                        activeSprites[1 - side] = units[10];
                        menuOpen = true;
                    }
                    break;
                }
            case 9:
                applyUnitStep(units, team, false);
                assetsLoaded = true;
                if (currentSide == side) {
                    int taker = pickPlayer(side, 5);
                    flashFrames = 0;
                    int bx = ball[0];
                    int tx;
                    if (bx < 3145728) {
                        tx = bx - 131072;
                    } else {
                        tx = bx + 196608;
                    }
                    applyCommand(units[taker], team, tx, ball[1], 22);
                    activeSprites[side] = units[taker];
                }
                break;
            case 10:
                {
                    int tableRow = (currentSide << 1) + side;
                    placeFormation(team, currentSide, false, false);
                    for (int idx = 1; idx < 11; idx++) {
                        applyCommand(units[idx], team, team[9 + idx * 2 + 0], team[9 + idx * 2 + 1], 4);
                    }
                    if (currentSide == side && includeKeeper) {
                        int ty = 10;
                        if (team[6] == 0) {
                            ty = 160 - ty;
                        }
                        flashFrames = 0;
                        // The target x is 48 units. ty is 10 or 150 depending on team[6].
                        applyCommand(units[0], team, 3145728, ty << 16, 24);
                        activeSprites[side] = units[0];
                    }
                    break;
                }
            case 11:
                {
                    applyUnitStep(units, team, false);
                    assetsLoaded = true;
                    if (currentSide != side) {
                        setupOpponent(side);
                        break;
                    }
                    int taker = pickPlayer(side, 5);
                    flashFrames = 0;
                    applyCommand(units[taker], team, ball[0], ball[1] - (units[taker][23] << 16), 26);
                    activeSprites[side] = units[taker];
                    break;
                }
            case 12:
                applyUnitStep(units, team, false);
                if (currentSide == side) {
                    int taker = pickPlayer(side, 9);
                    int offset = -131072;
                    if (team[6] == 0) {
                        offset = -offset;
                    }
                    applyCommand(units[taker], team, ball[0], ball[1] + offset, 28);
                    activeSprites[side] = units[taker];
                }
                break;
            case 13:
                for (int idx = 10; idx >= 0; idx--) {
                    applyCommand(units[idx], team, 0, 0, 3);
                }
                if (lastTurn2 == side) {
                    applyCommand(units[lastTurn1], team, -1310720, 5242880, 4);
                }
                break;
            case 14:
                positionUnits(units, team);
                if (currentSide == side) {
                    int taker = pickPlayer(side, 9);
                    resetUnit(units[taker], team, taker);
                    units[taker][0] = 3145728;
                    units[taker][1] = 7864320;
                    applyCommand(units[taker], team, ball[0], ball[1] - 3, 28);
                    activeSprites[side] = units[taker];
                }
                break;
            default:
                break;
        }
    }

    private static void placeTeam(int[] team) {
        placeFormation(team, currentSide, true, false);
        int side = team[0];
        for (int idx = 0; idx < 11; idx++) {
            if (entities[side][idx][32] < 4) {
                setPosition(entities[side][idx], team[9 + idx * 2 + 0], team[9 + idx * 2 + 1]);
                applyCommand(entities[side][idx], team, 0, 0, 3);
            }
        }
        team[5] = 11;
    }

    private static void resetUnit(int[] unit, int[] team, int slot) {
        // Only fields 0..31 are cleared. The [32] state and the speed fields [34]/[35] survive a
        // reset.
        for (int idx = 0; idx < 32; idx++) {
            unit[idx] = 0;
        }
        unit[12] = slot;
        unit[18] = team[6];
        // Shift binds looser than addition, so this is 1 << (20 - 2 * slot + side). Each slot gets
        // two adjacent bits, one per side. Slot 0 on side 0 is bit 20, and slot 10 on side 1 is
        // bit 1. activeMask relies on these bits never overlapping.
        unit[7] = 1 << (10 - slot) * 2 + team[0];
        if (unit[18] == 1) {
            unit[24] = 1;
        } else {
            unit[24] = -1;
        }
    }

    private static void resetFlags() {
        attackReady = false;
        blocked = false;
        canAttack = false;
        canDefend = false;
        // -1 marks these slots as unset. attackRange and cursorSpeed both return to their base
        // value of 7.
        fallbackSlot = -1;
        lastTick = -1;
        leftTarget = -1;
        attackRange = 7;
        attackReady = false;
        blocked = false;
        cursorSpeed = 7;
        bonusReady = false;
        bonusPending1 = false;
    }

    private static void applyCommand(int[] unit, int[] ctx, int destX, int destY, int command) {
        // Units whose [32] state is 4 ignore every command.
        if (unit[32] == 4) return;
        int oldCommand = unit[10];
        // Side 0 never runs commands 18 or 19; they become command 10. A command of -1 falls back
        // to 3.
        if (ctx[0] == 0 && ((command == 18) || (command == 19))) command = 10;
        if (command == -1) command = 3;
        // A unit already in command 45 is only parked at (-3, 70) in whole units and keeps that
        // command. This check comes before the table lookup.
        if (unit[10] == 45) {
            setPosition(unit, -196608, 4587520);
            return;
        }
        // actionTable has four bytes per command: the unsigned byte for [17], the byte for [16],
        // the follow-up command for [11], and the setup flags.
        int idx = command * 4;
        int svar = unit[12];
        unit[10] = command;
        unit[17] = actionTable[idx + 0] & 0xff;
        unit[16] = actionTable[idx + 1];
        unit[11] = actionTable[idx + 2];
        unit[22] = 0;
        unit[8] = 0;
        // each command's fourth table byte holds flags for its setup steps
        int flags = actionTable[idx + 3];
        if (command == 14) flags |= 0x20;
        if ((flags & 1) != 0) steerToward(unit, destX, destY, svar);
        if ((flags & 2) != 0) activeMask &= ~unit[7];
        if ((flags & 4) != 0) ctx[5]++;
        if ((flags & 8) != 0) {
            if (unit[0] < 3145728) unit[25] = 8;
            else unit[25] = 24;
        }
        if ((flags & 16) != 0) {
            if (unit[18] == 0) unit[25] = 16;
            else unit[25] = 0;
        }
        if ((flags & 32) != 0) {
            // activeMenu 0 gives 18 - 4 = 14 and activeMenu 1 gives 18. For command 30 on
            // difficulty 1, the 4 is added back.
            unit[22] = 18 - (((1 - GameState.activeMenu) * 18) >> 2);
            if (command == 30 && (difficulty == 1)) unit[22] += (((1 - GameState.activeMenu) * 18) >> 2);
        }
        if ((flags & 64) != 0) unit[21] = baseScore;
        if (command == 3) {
            int sdx = (ball[0] - unit[0]) >> 16;
            int sdy = (ball[1] - unit[1]) >> 16;
            int dd = (sdx * sdx) + (sdy * sdy);
            int avl;
            if (dd < 9) {
                if (unit[18] == 0) avl = 4;
                else avl = 0;
            } else {
                // ((angle + 16) & 0xe0) / 32 is the nearest eighth of a turn, 0..7. Eighths 3..6
                // face 16 and the rest face 0. Within three units of the ball, the unit faces by
                // its team's direction instead.
                avl = ((angleOf(sdx, sdy) + 16) & 0xe0) / 32;
                avl = (avl > 2) && (avl <= 6) ? 4 : 0;
            }
            unit[25] = avl << 2;
            activeMask &= ~unit[7];
        } else if (command == 1) {
            steerToward(unit, ctx[9 + (svar << 1) + 0], ctx[9 + (svar << 1) + 1], ctx[0]);
        } else if (command == 21) {
            steerToward(unit, ctx[9 + (svar << 1) + 0], ctx[9 + (svar << 1) + 1], ctx[0]);
        } else if (command == 16) {
            steerToward(unit, ball[0], ball[1], ctx[0]);
        } else if (command == 7) {
            unit[21] = 9;
        } else if (command == 8) {
            unit[21] = 0;
            unit[30] = 0;
            unit[6] = 10000;
            unit[27] = unit[26] = unit[28] = -1;
            unit[14] = 1;
            attackRange = 7;
            bonusPending1 = false;
            cursorSpeed = 7;
            bonusReady = false;
            blocked = false;
            attackReady = false;
            canAttack = false;
            canDefend = false;
            if (ctx[0] == 0) {
                if ((oldCommand == 3) || (oldCommand == 7) || (oldCommand == 10)) {
                    unit[17] = 86;
                    activeMask &= ~unit[7];
                    keyState &= ~16;
                }
            } else {
                unit[31] = 0;
                // The vertical velocity is the speed byte times the direction sign, scaled by <<
                // 9.
                unit[4] = (unit[24] * (unit[34] & 0xff)) << 9;
                activeMask |= unit[7];
            }
            unit[25] = ((angleOf(unit[3], unit[4]) + 16) & 0xe0) / 32;
            unit[25] = unit[25] << 2;
            // unit[25] << 3 turns the 0..31 facing back into a 0..255 table angle.
            ball[17] = sinTable[unit[25] << 3] * 5;
            ball[18] = sinTable[((unit[25] << 3) + 64) & 0xff] * 5;
        } else if (command == 10) {
            if (ctx[0] == 0) {
                unit[6] = 10000;
                if ((activeMask & unit[7]) == 0) {
                    keyState &= ~16;
                    unit[17] = 86;
                    unit[3] = unit[4] = 0;
                    if (unit[18] == 0) unit[25] = 16;
                    else unit[25] = 0;
                }
            } else {
                int[] runner = activeSprites[ctx[0] ^ 1];
                int cdx = 0;
                int cdy = 0;
                if ((activeMask & runner[7]) != 0) {
                    // When the runner is moving, the target leads it by 16 steps of its velocity.
                    cdx = runner[0] + (runner[3] << 4);
                    cdy = runner[1] + (runner[4] << 4);
                } else {
                    cdx = runner[0];
                    cdy = runner[1];
                }
                unit[20] = runner[25];
                steerToward(unit, cdx, cdy, ctx[0]);
            }
        } else if (command == 39 || command == 40) {
            int pd = unit[34];
            unit[34] = (unit[34] & 0xff) << 1;
            // The speed is doubled only so steerToward works out a faster course; the original
            // value is restored below. unit[35] holds 32768 divided by the low speed byte, so that
            // byte must not be zero.
            unit[35] = 32768 / unit[34];
            steerToward(unit, destX, destY, unit[12]);
            unit[34] = pd;
            unit[35] = 32768 / (unit[34] & 0xff);
        } else if (command == 18 || (command == 19) || (command == 35)) {
            int tx = 0;
            int ty = 0;
            if (command == 18 || (command == 35)) {
                if (ball[11] == 0) {
                    tx = ball[0] + (ball[3] << 2);
                    ty = ball[1] + (ball[4] << 2);
                } else {
                    tx = ball[0];
                    ty = ball[1];
                }
            } else {
                int[] runner = activeSprites[ctx[0] ^ 1];
                if ((activeMask & runner[7]) != 0) {
                    tx = runner[0] + (runner[3] << 4);
                    ty = runner[1] + (runner[4] << 4);
                } else {
                    tx = runner[0];
                    ty = runner[1];
                }
            }
            steerToward(unit, tx, ty, ctx[0]);
            unit[6] = 100;
            unit[20] = 40000;
            unit[21] = 8;
        } else if (command == 30) {
            activeMask |= unit[7];
            int alUP = unit[25] << 3;
            unit[3] = (sinTable[alUP] * (unit[34] & 0xff)) * 3 / 2 >> 8;
            unit[4] = (sinTable[(alUP + 64) & 0xff] * (unit[34] & 0xff)) * 3 / 2 >> 8;
            unit[6] = 13;
            if (difficulty == 1) {
                unit[3] = (unit[3] * 3) / 2;
                unit[4] = (unit[4] * 3) / 2;
            }
        } else if (command == 13) {
            ball[11] = 1;
            ball[0] = unit[0];
            ball[1] = unit[1] + (ball[0] < 48 ? -81920 : 81920);
            ball[2] = 299008;
            unit[17] = 96;
            if ((unit[0] >> 16) < 48) unit[25] = 0;
            else unit[25] = 16;
            ball[0] = unit[0];
            ball[1] = unit[1];
            ball[2] = 282624;
            unit[14] = 1;
        } else {
            if (command == 4 && unit[12] == 0) {
                // Keeper targets outside rows 0..159 are pulled back inside before steering.
                if ((destY < 0) || (destY >= (160 << 16))) {
                    if (destY < 0) steerToward(unit, destX, 100, svar);
                    else steerToward(unit, destX, 10420224, svar);
                }
            } else if (command == 34) {
                int usp = unit[34];
                // A 1.5x speed is used for this command's course only; usp restores the original
                // speed and reciprocal after steering.
                unit[34] = (unit[34] & 0xff) * 3 >> 1;
                unit[35] = unit[35] = 32768 / unit[34];
                steerToward(unit, destX, destY, unit[12]);
                unit[34] = usp;
                unit[35] = unit[35] = 32768 / (usp & 0xff);
            }
        }
        // This runs after the table setup, so the flag-32 timer write is overwritten for command
        // 45.
        if (command == 45) unit[22] = Integer.MIN_VALUE;
    }

    private static void setPosition(int[] unit, int x, int y) {
        unit[OFF_X1] = x;
        unit[OFF_Y1] = y;
    }

    private static void steerToward(int[] unit, int tx, int ty, int obstacle) {
        // Units with a [32] state above 4 are never re-aimed.
        if (unit[32] <= 4) {
            int dx = (tx - unit[0]) >> 16;
            int dy = (ty - unit[1]) >> 16;
            int dist = distanceOf((dx * dx) + (dy * dy));
            int angle = angleOf(dx, dy);
            // unit[35] is the reciprocal of the speed byte, so this turns distance into a step
            // count. Velocity uses the 256-step sine table, and adding 64 gives the quarter-turn
            // component.
            unit[6] = (dist * unit[35]) >> 8;
            unit[3] = (sinTable[angle] * (unit[34] & 0xff)) >> 7;
            unit[4] = (sinTable[(angle + 64) & 0xff] * (unit[34] & 0xff)) >> 7;
            unit[8] = (nextRandom() & 3) << 2;
            // Rounds the 0..255 angle to the nearest eighth of a turn, then rescales to the 0..31
            // facing range. Angle 70 gives (86 & 0xe0) >> 3 = 8.
            unit[25] = (angle + 16) & 0xe0;
            unit[25] = unit[25] >> 3;
            activeMask |= unit[7];
        }
    }

    private static void steerIfAligned(int[] unit, int tx, int ty, int obstacle) {
        int dx = (tx - unit[0]) >> 16;
        int dy = (ty - unit[1]) >> 16;
        int dist = distanceOf((dx * dx) + (dy * dy));
        int angle = angleOf(dx, dy);
        int nangle = (angle + 16) & 0xe0;
        nangle = nangle >> 3;
        // After masking, diff lies in 0..31, so the unit is re-aimed only when diff is at most 8.
        // Otherwise it keeps its current course and facing.
        int diff = (nangle - unit[25]) & 0x1f;
        if ((diff >= -8) && (diff <= 8)) {
            unit[6] = (dist * unit[35]) >> 8;
            unit[3] = (sinTable[angle] * (unit[34] & 0xff)) >> 7;
            unit[4] = (sinTable[(angle + 64) & 0xff] * (unit[34] & 0xff)) >> 7;
            unit[25] = nangle;
        }
    }

    private static void startMove(int[] unit, int angle, int len, boolean aiCount) {
        ball[3] = (sinTable[angle] * len) >> 7;
        ball[4] = (sinTable[(angle + 64) & 0xff] * len) >> 7;
        ball[5] = 0;
        lineupIndex = 5;
        // lastHit records the kicker's unit bit. resetFlags runs last, so any pending attack state
        // is dropped after every kick.
        lastHit = unit[7];
        unit[14] = 0;
        aiEnabled2 = true;
        if (unit[2] > 40) applyCommand(unit, ballRefs[currentSide], 0, 0, unit[11]);
        else if (aiCount) applyCommand(unit, ballRefs[currentSide], 0, 0, 38);
        else applyCommand(unit, ballRefs[currentSide], 0, 0, 44);
        ball[11] = 0;
        resetFlags();
    }

    private static boolean planMove(int[] attacker, int attackerTag, int tol, boolean random) {
        // The stored range is consumed here. Each charge is used once, and attackRange drops back
        // to 7.
        int arange = attackRange;
        attackRange = 7;
        bonusPending1 = false;
        // single is set when either bit 18 or bit 19 of animSpeed is set.
        boolean single = (animSpeed & 0xc0000) != 0;
        boolean treatLikeClose = false;
        if (!single && !random) {
            if (attackerTag != 1 || (nextRandom() & 63) < 20) {
                if (arange > 35) treatLikeClose = true;
            }
        }
        int angleOver2;
        int dist = 0;
        boolean aiCount = false;
        if (single) {
            int baseAngle = 0;
            if (!aiEnabled) baseAngle = 128 * (1 - attacker[18]);
            boolean bWide = (ball[1] >> 16) < 80;
            if (bWide) angleOver2 = (baseAngle - ballX) & 255;
            else angleOver2 = (baseAngle + ballX) & 255;
        } else {
            int dx = 48 - (attacker[0] >> 16);
            // tol pushes the aim point further from column 48, on whichever side of it the
            // attacker stands.
            if (dx > 0) dx += tol;
            else dx -= tol;
            int dy;
            if (attacker[18] == 0) dy = -(attacker[1] >> 16);
            else dy = 160 - (attacker[1] >> 16);
            dist = distanceOf((dy * dy) + (dx * dx));
            // More than 100 rows from the goal line counts as a long kick. It is aimed along the
            // current facing, kicked at half power, and not added to calcVars.
            aiCount = (dy < -100) || (dy > 100);
            angleOver2 = angleOf(dx, dy);
            int diff = angleOver2 - (attacker[25] << 3);
            if (diff < 0) diff = -diff;
            // diff is folded into 0..128. A turn wider than 64 (a quarter turn) keeps the kick on
            // the current facing unless random is set.
            if (diff > 128) diff = 256 - diff;
            if (!random && diff > 64 || aiCount) angleOver2 = attacker[25] << 3;
        }

        if (aiCount) arange = 0;
        else gameData.calcVars[2 + attackerTag]++;

        if (single) {
            // For example, arange 35 and speed byte 8 give (35 << 16) / 70 = 32768, then 8 * 32768
            // >> 15 = 8, plus 1 = 9. This reads byte 2 of [34], not the low byte that steering
            // uses.
            startMove(attacker, angleOver2, (((attacker[34] >> 16) & 0xff) * ((arange << 16) / 70) >> 15) + 1, true);
        } else {
            if (aiCount) startMove(attacker, angleOver2, ((attacker[34] >> 16) & 0xff) >> 1, true);
            else startMove(attacker, angleOver2, (attacker[34] >> 16) & 0xff, true);
        }
        if (ball[2] < 131072) ball[5] = 69632;

        if (random) {
            // Random kicks restart from the attacker's position at a fixed height, overriding the
            // height set above.
            ball[2] = 458752;
            ball[0] = attacker[0];
            ball[1] = attacker[1];
        }

        if (single) {
            int bSpeed = ballSpeed;
            if (bSpeed != 0) ball[5] = 40960 + bSpeed * 54016 / 30 + (arange << 8);
            else ball[5] = arange << 8;
            // Addition binds tighter than shift, so the bonus is (8192 + arange) << 3. For arange
            // 60 that adds 66016.
            if ((nextRandom() & 255) > 180 && arange > 52) ball[5] += 8192 + arange << 3;
        } else {
            if (treatLikeClose || (aiCount)) {
                // The quotient (dist << 14) / (dist << 2) is always 4096 for any nonzero dist, so
                // pwr is fixed at 116736 (175104 for a long kick), and ball[5] becomes 124032 or
                // 186048. A dist of zero would throw ArithmeticException here.
                int pwr = ((dist << 14) / (dist << 6 >> 4) + 768) * 12288 >> 9;
                if (aiCount) pwr = (pwr * 3) >> 1;
                ball[5] = pwr + (pwr >> 4);
            }
        }
        ball[12] = 0;
        return true;
    }

}
