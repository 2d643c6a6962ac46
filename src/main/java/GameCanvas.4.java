import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {

    public static int keyState;

    public static GameState gameData;

    public static SoundManager soundPlayer;

    private static int serveTimerMax;
    private static int animSpeed;

    public static int gameState;

    private static int ballOwner;
    private static int animTick;

    private static int currentFreame;

    public static Image background2;

    private static int ballX;
    private static int ballSpeed;

    private static short[] shortLerpPack = { 0x01AA, 0x0188, 0x01A8, 0x0186, 0x06C5, 0x0038, 0x06C3, 0x0037};

    // ball state, positions and velocities in 16.16 fixed point
    private static int[] ballPosition;

    private static byte lastKind;

    private static int[][] activeSprites;

    public static int[][] ballRefs;

    public static int[][][] entities;

    private static int currentSide;

    private static boolean ai_process;

    public static byte difficulty;

    private static int activeMask;

    private static int currentState;

    private static int lastHit;

    private static int supportLoops;

    private static int dx;

    private static int lastDir;

    private static int activeKind;

    private static int lastLerpVal;

    private static int lastPlayer;

    private static int kind;

    private static int hitterIndex;

    private static boolean bannerShown;

    private static int bestIndex;

    private static int markedDistance;

    private static int[] sinTable;

    /**
     * Indexed by a 4-bit key mask. Masks that are not a direction give heading 0.
     */
    private static byte[] ballSpin = {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};

    public static boolean flagBoolean = false;

    private static int[][] teamFlags = {{0, 1, 1}, {0, 1, 1}};

    /**
     * Ring of the 8 direction masks; dirBias rotates a pressed direction along it.
     */
    private static int[] good_angles = {4, 6, 2, 10, 8, 9, 1, 5};

    private static int dirBias;

    private static int[] previousState = new int[3];

    private static int nearbyScan;

    private static int firstCount;

    private static int[] distances = new int[]{1, 1, 1, 1,
            1, 1, 1, 1,
            1, 1, 1, 1};

    private static int[] activePlayers = new int[]{1, 1, 1, 1,
            1, 1, 1, 1,
            1, 1, 1, 1};

    private static void beginMove(int whichteam, int[] p, int[] ip) {

        resetFlags();

        // Adds to the counter of the other team.
        gameData.scores[8 + (whichteam ^ 1)] += 1;

        resetMotion();

        currentSide = whichteam;

        int _xpos = ((ballPosition[0] >> 16) - 48);
        int _ypos = ((ballPosition[1] >> 16));

        // Mirrors y so _ypos is the distance from this team's end of the 160-unit field.
        if (ballRefs[whichteam][6] == 1) {
            _ypos = (160 - _ypos);
        }

        SoundManager.playWav(0x0, false);

        ballPosition[2] = 0;
        ballPosition[5] = ballPosition[4] = ballPosition[3] = 0;

        int oper, s;

        // ball lies close to the goal line: restart from the fixed spot
        if (_ypos <= 28 && _xpos >= -32 && _xpos <= 32) {
            serveTimerMax = 3 * 6;
            // In 16.16, 64 * 1024 is one unit, so this is x = 47.0.
            ballPosition[0] = 47 * 64 * 1024;
            if (ballRefs[whichteam][6] == 0) {

                ballPosition[1] = 18 * 64 * 1024;

            } else {

                ballPosition[1] = 142 * 64 * 1024;
            }

            ballPosition[6] = ballPosition[0];
            ballPosition[7] = ballPosition[1];

            ballX = 0;
            ballSpeed = 0;
            ballPosition[2] = 0;

            oper = 1024;
            s = 12;

        } else {
            oper = 4096 * 32;
            s = 11;
        }

        // Chance 200 in 256, but not when p[12] >= 9 and p[32] is already nonzero.
        if ((random() & 0xFF) < 200 && (p[12] >= 9 && p[32] != 0) == false) {
            serveTimerMax = 6 * 6;

            currentFreame = 0;
            ballPosition[6] = ballPosition[0];
            ballPosition[7] = ballPosition[1];

            kind = p[33];

            p[32]++;

            // The count goes 1, 2, then jumps from 3 to 4; value 4 makes doDecisionProbs return
            // true at once.
            if (p[32] == 3) {
                p[32] = 4;
            }

            ballOwner = oper;
            animTick = s;
            if (p[32] == 4 || p[32] == 2) {
                lastLerpVal = p[12];
                lastPlayer = whichteam ^ 1;
                oper = 512;
                s = 13;
            } else {
                oper = 256;
                s = 4;
            }
        }

        animSpeed = oper;

        // Coarse grid cells: x 48 gives (96 >> 3) = 12; y 80 gives (20480 / 160) >> 3 = 16.
        ballPosition[9] = ((ballPosition[0] >> 16) * 192 / 96) >> 3;
        ballPosition[10] = ((ballPosition[1] >> 16 << 8) / 160) >> 3;

        runAction(ballRefs[0], s, false);
        runAction(ballRefs[1], s, false);

    }

    public static void avoidObstacle(int[] ppt) {

        int x = ballPosition[3] >> 8;
        int y = ballPosition[4] >> 8;

        int i = angleIndex(x, y);

        // q1 and q2 are the sine and cosine of the ball's heading, from the same 256-step table.
        int q1 = sinTable[i & 0xFF];
        int q2 = sinTable[(i + 64) & 0xFF];

        int m = (x >> 8) * (x >> 8) + (y >> 8) * (y >> 8);

        m = lengthScale(m);

        int ox = (ppt[0] - ballPosition[0]) >> 8;

        int oy = (ppt[1] - ballPosition[1]) >> 8;

        int oi = angleIndex(ox, oy);

        int q3 = sinTable[oi];
        int q4 = sinTable[(oi + 64) & 0xFF];

        int dot = ((((q3 >> 4) * (q1 >> 4)) >> 8) + (((q4 >> 4) * (q2 >> 4)) >> 8)) >> 7;

        int nx = (dot * (q3 >> 8)) - q1;
        int ny = (oy * (q4 >> 8)) - q2;

        ballPosition[3] = nx * m;
        ballPosition[4] = ny * m;

        // 4096 * 16 is a lift of 1.0 unit per tick.
        ballPosition[5] += 4096 * 16;

    }

    private static boolean doDecisionProbs(int[] p, int side) {

        if (p[32] == 4) {
            return true;
        }

        if (p[12] == 0) {
            if (ballPosition[14] == 1) {

                ballPosition[14] = 0;

                return true;
            }

            int x1 = ballPosition[3] >> 8;
            int y1 = ballPosition[4] >> 8;

            int dst1 = x1 * x1 + y1 * y1;

            // Chance 17 in 256 of skipping this touch and setting the one-tick flag.
            if (((random() >> 8) & 0xFF) <= 0x10) {

                ballPosition[14] = 1;

                return true;
            }

            // The deflect only happens if the squared 8.8 speed is above 200000. Then ob 0 or 1
            // steers off the player, 2 reverses the ball and 3 leaves it alone.
            if (((random() & 0xFF) < 210) && (dst1 > 200000)) {

                currentSide = side;

                lastKind = 0;
                int ob = (random() & 0x3);

                ballPosition[14] = 1;
                switch (ob) {
                    case 0:
                    case 1:
                        avoidObstacle(p);
                        break;
                    case 2:

                        ballPosition[3] = -1 * ballPosition[3];
                        ballPosition[4] = -1 * ballPosition[4];

                        break;
                    case 3:
                        ballPosition[14] = 0;

                        break;
                }
                ballPosition[5] += 4096;

                if (ballPosition[14] == 1) {
                    return true;
                }

            }
        } else {

            ballPosition[14] = 0;

            if (p[22] > 0 && p[10] != 7) {

                return true;
            }
        }

        if (side == 1) {

            int y1 = entities[0][0][1] - p[1];

            y1 = y1 >> 8;
            y1 = y1 * y1;

            // The 8.8 difference squared gives 16.16, so after >> 16 this is whole units squared;
            // under 20 means within about 4.5 units.
            y1 = y1 >> 16;

            if (y1 < 20) {
                p[2] = 0x80;
            }

        }

        // A shot needs the ball higher than 1.5 units (98304).
        boolean doKill = (p[12] != 0 && p[2] != 0 && ballPosition[2] > (3 * 32 * 1024));

        ballPosition[14] = 0;
        kind = p[33];

        hitterIndex = p[12];
        lastKind = (byte)(hitterIndex);

        int x;

        lastHit = -1;
        currentSide = side;
        // The ball is now held. updatePhysics leaves it alone until resetMotion clears flag 11.
        ballPosition[11] = 1;
        ballPosition[12] = 0;

        ballPosition[3] = 0;
        ballPosition[4] = 0;
        ballPosition[5] = 0;

        p[14] = 1;

        activeSprites[side] = p;
        resetFlags();

        if (side == 0 && doKill == false) {

            ai_process = false;
        }

        if (doKill == true) {

            planMove(p, side, 5, true);
            p[11] = 3;
        } else {

            ballPosition[2] = 0;

            if (p[12] == 0) {

                if ((animSpeed & ((256 * 4096) | (64 * 32))) != 0) {

                    ballPosition[0] = p[0];
                    // 6 * 32 * 1024 is 3.0 units in front of the player along y.
                    ballPosition[1] = p[1] - (6 * 32 * 1024);

                    if (p[10] == 39 || p[10] == 40 || p[10] == 41 || p[10] == 42) {
                        if (gameData.soundMode == 0) {
                            SoundManager.playWav(0x03, false);
                        }
                    }

                } else {

                    x = 16;
                    if (ballRefs[side][6] == 1) {
                        x = 32 - x;
                    }

                    ballPosition[9] = 12;
                    ballPosition[10] = x;

                    boolean op = (p[10] >= 39 && p[10] <= 42) == false;

                    runAction(ballRefs[0], 10, op);
                    runAction(ballRefs[1], 10, op);
                    animSpeed = (4 * 4 * 512);

                    if (op == false) {
                        if (gameData.soundMode == 0) {
                            SoundManager.playWav(0x03, false);
                        }
                    }
                }

            } else

            if (p[16] != 1) {
                applyCommand(p, ballRefs[side], 0, 0, 8);
            }
        }

        return doKill;
    }

    private static void resetMotion() {
        // This does nothing unless a player holds the ball; it releases it with zero speed.
        if (ballPosition[11] == 1) {

            int side = currentSide;
            ai_process = true;
            ballPosition[3] = 0;
            ballPosition[4] = 0;
            ballPosition[5] = 0;
            ballPosition[11] = 0;
            activeSprites[side][14] = 0;
            currentState = 5;
            lastHit = activeSprites[side][7];

        }
    }

    /**
     * Frame records are 4 bytes (width, height, source x, source y), or 6 with an anchor offset in
     * bytes 4 and 5. Each byte is read as 0..255. The whole image is drawn shifted so that only
     * the frame shows through the clip, and that clip is left set on g.
     */
    public static void drawSprite(Graphics g, Image p, byte[] s, int f, int x, int y, boolean min) {

        int fr = f * (min == true ? 4 : 6);

        if (min == false) {
            x -= (s[fr + 4] & 0xFF);

            y -= (s[fr + 5] & 0xFF);
        }

        g.setClip(x, y, (s[0 + fr] & 0xFF), (s[1 + fr] & 0xFF));

        g.drawImage(p, x - (s[2 + fr] & 0xFF), y - (s[3 + fr] & 0xFF), Graphics.TOP | Graphics.LEFT);

    }

    private static void collectNearby() {

        nearbyScan = 1;

        supportLoops = 27;
        int player = 0, idx = 1;

        // Slot 0 is reserved with distance 500, and candidates fill from slot 1. At most 10
        // players fit the 12-slot arrays.
        distances[player] = 500;

        int bX_ = ballPosition[0] >> 16, bY_ = (ballPosition[1] >> 16) - (15 * entities[0][0][24]);

        for (int i = 1; i < 11; i++) {

            int[] player_ = entities[0][i];

            if (player_[32] == 4) {
                continue;
            }

            if (player_[22] == 0) {

                int dst = ((player_[0] >> 16) - bX_);
                dst *= ((player_[0] >> 16) - bX_);

                dst += ((player_[1] >> 16) - bY_) * ((player_[1] >> 16) - bY_);

                // A squared distance under 1600 means within 40 units.
                if (dst < 1600) {

                    activePlayers[idx] = i;
                    distances[idx] = dst;
                    idx++;
                }
            }
        }

        firstCount = idx;

        if (idx == 1) {

            return;
        }

        sortByDistance(idx, distances, activePlayers);

        // After sorting, this counts slot 0 plus at most the three nearest players.
        if (firstCount > 4) {

            firstCount = 4;
        }
    }

    public static void sortByDistance(int i, int[] distances, int[] activePlayers) {

        int point, tmp, loc;

        // Insertion sort, ascending and stable, over slots 1..i-1. Slot 0 is never moved, and the
        // two arrays are moved in step.
        for (int j = 2; j < i; j++) {
            point = distances[j];
            tmp = activePlayers[j];

            loc = j - 1;
            while (loc > 0 && distances[loc] > point) {
                activePlayers[loc + 1] = activePlayers[loc];
                distances[loc + 1] = distances[loc];
                loc--;
            }

            activePlayers[loc + 1] = tmp;
            distances[loc + 1] = point;

        }

    }

    private static void pickWaypoint(int team_t, int teamX, int dir) {

        // turn the pressed direction by the current view bias
        if ((dir & 0xF) != 0) {

            int k = 0;

            // A value missing from good_angles leaves k at 8, which maps to good_angles[dirBias].
            // dirBias must stay within 0..7 to keep the index in range, e.g. dirBias 7 with k 3
            // reads good_angles[2].
            while (k < 8) {
                if (good_angles[k] == (dir & 0xF)) {
                    break;
                }

                k++;

            }

            if (dirBias + k > 7) {

                dir = good_angles[dirBias + k - 8];

            } else {
                dir = good_angles[dirBias + k];
            }
        }

        markedDistance++;

        // For the first 17 calls there is no choice and bestIndex is -1. On the 18th the nearest
        // team mate is picked, and only after that can a direction move it.
        if (markedDistance < 18) {
            bestIndex = -1;
            return;
        }
        if (markedDistance == 18) {

            int x = entities[team_t][teamX][0];

            // For team 1, with chance 191 in 256, the search is measured from the horizontal
            // centre (48.0) instead of the player's own x.
            if (team_t == 1 && (random() & 0xFF) > 64) {

                x = 48 * 64 * 1024;

            }

            int y = entities[team_t][teamX][1];

            // If every other player is skipped, best stays 0.
            int best = 0;
            int md = Integer.MAX_VALUE;

            for (int i = 1; i < 11; i++) {

                if (i == teamX) {
                    continue;
                }

                if (entities[team_t][i][32] >= 3) {
                    continue;
                }

                int vect = ((entities[team_t][i][0] - x)) >> 16;

                int vect0 = ((entities[team_t][i][1] - y)) >> 16;

                int len = ((vect * vect + vect0 * vect0)) ;

                if (len < md) {

                    md = len;

                    best = i;
                }
            }

            bestIndex = best;

            return;
        }

        // move the selection to the nearest team mate in the pressed direction
        if ((dir & 0xF) != 0 && team_t != 1) {

            int ix = bestIndex;

            int x = entities[team_t][ix][0] >> 16;
            int y = entities[team_t][ix][1] >> 16;

            int cx = 1;
            int cy = 1;
            int lr = 0;

            // The divisors flip the sign so that the pressed direction counts as positive. They
            // also scale by 4, so a mate within 3 units on that axis truncates to 0 and is not
            // taken. Combined directions match none of these cases, so cx = cy = 1 and the search
            // goes toward larger x.
            if (dir == 1) {
                cx = -4;

            }
            if (dir == 2) {
                cx = 4;
            }

            if (dir == 4) {
                cy = 4;
                lr = 1;
            }
            if (dir == 8) {
                cy = -4;

                lr = 1;
            }

            int md = -1, di = Integer.MAX_VALUE;

            for (int i = 1; i < 11; i++) {

                if (i == teamX || i == ix) {
                    continue;
                }

                if (entities[team_t][i][32] >= 3) {
                    continue;
                }

                int vect = ((entities[team_t][i][0] >> 16) - x) / cx;

                int vect0 = ((entities[team_t][i][1] >> 16) - y) / cy;

                int len = lr == 0 ? vect : vect0;

                if (len > 0) {

                    int le = ((vect * vect + vect0 * vect0)) ;

                    if (le < di) {
                        md = i;
                        di = le;
                    }
                }

            }

            if (md != -1) {

                bestIndex = md;
            }

        }
    }

    private static int selectTarget(int[] p, int active, int ballCourt) {

        if ((keyState & 0xF) != 0) {

            int k = 0;

            while (k < 8) {
                if (good_angles[k] == (keyState & 0xF)) {
                    break;
                }

                k++;

            }

            if (dirBias + k > 7) {

                keyState = good_angles[dirBias + k - 8];

            } else {
                keyState = good_angles[dirBias + k];
            }
        }

        int result = -1;

        if (bannerShown == false) {
            if (active == 0) {

                activeKind = p[12];

                pickWaypoint(0, activeKind, keyState);

                // Bit 16 confirms the highlighted mate. keyState is then cleared so one press is
                // used once.
                if ((keyState & 16) != 0) {
                    result = bestIndex;
                }

                keyState = 0;

            } else {

                pickWaypoint(1, p[12], 0);

                int b = ballRefs[0][5] + ballRefs[1][5];
                // An AI switch happens only once the two ball counters reach ballCourt.
                if (b >= ballCourt) {
                    result = bestIndex;
                }

            }
        }
        return result;

    }

    private static void updateActor(int team, int activePlayer, int action) {
        if (activePlayer != -1) {

            int resultPos = team;

            if (activeSprites[resultPos][12] != activePlayer) {

                // The player losing control gets command 3 only when its own [22] is 0.
                if (activeSprites[resultPos][22] == 0) {
                    applyCommand(activeSprites[resultPos], ballRefs[resultPos], 0, 0, 3);

                }
                activeSprites[resultPos] = entities[resultPos][activePlayer];

            }

            int act = activeSprites[resultPos][10];

            // A player already in one of these actions keeps it; the new command is dropped.
            if (act != 10 && act != 11 && act != 18 && act != 19 && act != 30 && act != 7 && act != 38 && act != 44) {
                applyCommand(activeSprites[resultPos], ballRefs[resultPos], 0, 0, action);

            }
        }

    }

    private static void setHeading(int[] p, boolean clsn) {

        // The direction is rotated into keyState only for this call; the saved value is put back
        // at the end.
        int tmp = keyState;

        int dir, k = 0, op;

        if ((keyState & 0xF) != 0) {

            while (k < 8) {
                if (good_angles[k] == (keyState & 0xF)) {
                    break;
                }

                k++;

            }

            if (dirBias + k > 7) {

                keyState = good_angles[dirBias + k - 8];

            } else {
                keyState = good_angles[dirBias + k];

            }

        }

        if ((keyState & 0xF) != 0 && (dx <= 0 || lastDir != (keyState & 0xF))) {

            dir = (int)ballSpin[(keyState & 0xF)];

            op = p[25] >> 2;

            int at = (activeMask & p[7]);

            // a controlled player turns at most one step at a time
            if (at != 0) {

                // Headings run 0..7 around a ring, so the pairs 1/7 and 0/6 are two steps apart
                // across the 7-to-0 wrap and get dif of plus or minus 2 by hand. Only a two-step
                // change is cut to one step; a change of 1, 3 or 4 steps is applied at once.
                int dif = dir - op;

                if (dir == 1 && op == 7) {
                    dif = 2;
                }
                if (dir == 7 && op == 1) {
                    dif = -2;
                }

                if (dir == 0 && op == 6) {
                    dif = 2;
                }
                if (dir == 6 && op == 0) {
                    dif = -2;
                }

                int adif = dif;

                if (adif < 0) {
                    adif = -adif;
                }
                if (adif == 2) {
                    dir = dif > 0 ? op + 1 : op - 1;
                    dir &= 7;

                    // While dx stays above 0, holding the same direction is ignored; only a new
                    // direction passes the gate above.
                    dx = 3;
                    lastDir = (keyState & 0xF);

                }
            }

            p[6] = 10000;

            at = (activeMask & p[7]);

            if (at == 0 || dir != op) {

                p[17] = 5 * 8 + 6;

                activeMask |= p[7];

                // 32 table steps per heading over a 256-entry table, so heading 3 gives angle 96.
                // The entry at angle + 64 is a quarter turn on, giving the second axis.
                int angle = dir << 5;

                // Stores the heading times 4, which the op = p[25] >> 2 read above turns back into
                // 0..7.
                p[25] = angle >> 3;

                p[3] = (sinTable[angle] * (p[34] & 0xFF)) >> 7;
                p[4] = (sinTable[(angle + 64) & 255] * (p[34] & 0xFF)) >> 7;

                if (clsn == true) {
                    at = (activeMask & p[7]);
                    int speed = 80 >> 4;
                    if (at != 0) {
                        speed = 80 >> 4;
                    }
                    ballPosition[17] = (sinTable[angle] * speed);

                    ballPosition[18] = (sinTable[(angle + 64) & 255] * speed);

                }

            }

        }

        keyState = tmp;

    }

    private static void updatePhysics() {
        if (ballPosition[11] == 0) {

            previousState[0] = ballPosition[0];
            previousState[1] = ballPosition[1];
            previousState[2] = ballPosition[2];

            int w = ballPosition[1] >> 16;
            int z = ballPosition[2];

            // gravity
            ballPosition[5] -= (4096 * 3);

            ballPosition[0] += ballPosition[3];
            ballPosition[1] += ballPosition[4];
            ballPosition[2] += ballPosition[5];

            if (ballPosition[2] <= 0) {
                ballPosition[2] = 0;

                if (difficulty == 0) {
                    // Bounce keeps 10/16 of the speed on difficulty 0, else 8/16; e.g. -65536
                    // becomes 40960.
                    ballPosition[5] = -((ballPosition[5] * 10) >> 4);
                } else {
                    ballPosition[5] = -((ballPosition[5] * 8) >> 4);
                }
            }

            // ground friction
            if (ballPosition[2] == 0) {
                if (difficulty == 0) {
                    ballPosition[3] = (ballPosition[3] * 60) >> 6;
                    ballPosition[4] = (ballPosition[4] * 60) >> 6;
                } else {
                    ballPosition[3] = (ballPosition[3] * 58) >> 6;
                    ballPosition[4] = (ballPosition[4] * 58) >> 6;
                }
            }

            int bx = (ballPosition[0] - 48 * 64 * 1024) >> 16;
            int by = ballPosition[1] >> 16;
            int bz = ballPosition[2] >> 16;
            int px = (previousState[0] >> 16) - 48;

            // collision with the goal frames
            if ((by <= 0 && by >= -5 || by >= 160 && by <= 165) && bx >= -8 && bx <= 8 && bz <= 6) {
                if (px > 8) {
                    ballPosition[3] = -ballPosition[3];
                } else if (px < -8) {
                    ballPosition[3] = -ballPosition[3];
                } else if (previousState[2] >> 16 > 6) {
                    ballPosition[5] = -ballPosition[5];
                } else if (previousState[1] >> 16 > 165) {
                    ballPosition[4] = -ballPosition[4];
                } else if (previousState[1] >> 16 < -5) {
                    ballPosition[4] = -ballPosition[4];
                } else if ((previousState[1] >> 16 < 160 && previousState[1] >> 16 > 80
                        || previousState[1] >> 16 > 0 && previousState[1] >> 16 < 80)
                        && (px >= -9 && px <= -8 || px <= 9 && px >= 8)) {

                    // Puts the ball back on the line before reflecting y at 3/4 speed.
                    if (by < 0) {
                        ballPosition[1] = 0;
                    } else {
                        ballPosition[1] = 159 * 64 * 1024;
                    }

                    ballPosition[3] = (ballPosition[3] * 3) >> 2;

                    ballPosition[4] = -((ballPosition[4] * 3) >> 2);
                }
            }

        }

        // y above 80.0 is the far half of the 160-unit field, so 13 records which side owns that
        // half.
        if (ballPosition[1] > (80 * 64 * 1024)) {
            ballPosition[13] = ballRefs[0][6];
        } else {
            ballPosition[13] = ballRefs[0][6] ^ 1;
        }

    }

    private static void updateSteering() {
        float settings = ballPosition[1] / (float)(64 * 1024);

        // 1.25 * 64 is 80, the halfway line. Left and right swap in the other half, and steering
        // is clamped to plus or minus 20 and speed to 0..40.
        if (settings - (1.25f * 64) < 0) {

            if ((keyState & 1) == 1) {
                ballX += 3;
            }

            if ((keyState & 2) == 2) {
                ballX -= 3;
            }

        } else {

            if ((keyState & 1) == 1) {
                ballX -= 3;
            }

            if ((keyState & 2) == 2) {
                ballX += 3;
            }
        }

        if (ballX < -20) {
            ballX = -20;
        }

        if (ballX > 20) {
            ballX = 20;
        }

        if ((keyState & 4) != 0) {
            ballSpeed += 5;
        }

        if ((keyState & 8) != 0) {
            ballSpeed -= 5;
        }

        if (ballSpeed < 0) {
            ballSpeed = 0;
        }

        if (ballSpeed > 40) {
            ballSpeed = 40;
        }

    }

}
