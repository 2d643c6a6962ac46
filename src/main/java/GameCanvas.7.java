import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexArray;

/* --- GameCanvas 클래스 --- */
/* 게임 화면 출력, 스레드 구동, 이미지 등 관리 */
class GameCanvas extends Canvas implements Runnable {
    public static int keyInput;
    public static GameData gameData;
    public static Sound sound;
    private static int stateTimer;
    private static int gameState;
    public static int gameMode;
    private static int nextState;
    private static int nextTeamState;
    private static int extendCount;
    private static Image alertIcon;
    private static byte blinkCounter;
    public static Image screenImage;
    public static Image winImage;
    private static boolean penaltyMode;
    private static int keeperChoice = -1;
    private static int penaltyCount;
    public static int shootoutPhase;
    private static byte[] layoutTable = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static int ballSpin;
    private static int ballCurve;
    private static int[] kickerIndex = {10, 10};
    private static byte[] penaltyResults = new byte[10];
    private static short[] goalPostData = {426, 392, 424, 390, 1733, 56, 1731, 55};
    private static int[] ball;
    private static int[][] activePlayers;
    public static int[][] teams;
    public static int[][][] players;
    private static int attackingTeam;
    private static int[] replayBuffer;
    private static int replayPos;
    private static byte periodFlag;
    public static byte[] timeDigits;
    private static int targetPlayer;
    private static int selectedPlayer;
    private static int passTarget;
    private static boolean markTarget;
    public static boolean showAlert;
    private static int cursorTeam;
    private static int cursorPlayer;
    private static int cursorTarget;
    private static int playerUpdateMask;
    private static int drawCount;
    private static int highlightedPlayer;
    private static int pendingEvent;
    private static int sentOffPlayer;
    private static int sentOffTeam;
    private static boolean ballInPlay;
    private static int kickoffFlag;
    private static int messageArg;
    private static int restartPlayer;
    private static int matchMinutes;
    private static int periodType;
    private static int periodHalf;
    private static int competitionStage;
    private static int clockTicks;
    public static boolean kickoffPending;
    public static int shotPower;
    public static int passPower;
    private static boolean messageShown;
    private static int messageTimer;
    private static int keeperDiveTimer;
    private static boolean keeperCaught;
    private static int arrowStep;
    private static int arrowDelay;
    private static Image topBarImage;
    private static Image powerBarFrame;
    private static Image bottomBarImage;
    private static Image hudSprites;
    private static Image powerBarFill;
    private static byte[] hudFrames;
    private static int[] sinTable;
    private static byte[] effectData;
    private static VertexArray vertexArray;
    private static Mesh mesh;
    private static float cameraYaw;
    private static float[] cameraPos = new float[3];
    private static float[] cameraStart = new float[3];
    private static float targetYaw = 0.0F;
    private static float[] cameraRotation = new float[3];
    private static int[][] pointBuffer = new int[1600][3];
    private static int[][] markerPoints = new int[32][3];
    private static int[] highlightMarker = new int[3];
    private static int[] selectedMarker = new int[3];
    private static int[] targetMarker = new int[3];
    private static int[] arrowMarker = new int[4];
    private static boolean cameraLocked = false;
    public static int keeperDiveX;

    // 골키퍼 AI
    public static void updateGoalkeeper() {
        int side = ball[13];
        if (players[side ^ 1][0][10] != 3) {
            setPlayerAction(players[side ^ 1][0], teams[side], 0, 0, 3);
        }
        int[] keeper = players[side][0];
        if (keeper[10] == 43) {
            if (keeper[14] != 0) {
                setTeamState(teams[0], 10, true);
                setTeamState(teams[1], 10, true);
                gameState = 8192;
            } else {
                setPlayerAction(keeper, teams[side], 0, 0, 3);
            }
            return;
        }
        if (keeper[22] != 0) {
            return;
        }
        if (keeper[16] == 0) {
            positionGoalkeeper(keeper, side, keeper[0] >> 16, keeper[1] >> 16);
            // This default fails the distSq < 256 test below, so without a nearby dribbler only
            // keeperCaught lets the keeper react.
            int distSq = 1000;
            // The tackle is skipped in states 262144 and 524288.
            if ((gameState & 0xc0000) == 0) {
                int other = side ^ 1;
                if (activePlayers[other][14] == 1) {
                    // The subtraction binds before the shift, so the difference is taken in 16.16
                    // and then reduced to whole units. distSq < 16 means within 4 units.
                    int dx = keeper[0] - activePlayers[other][0] >> 16;
                    int dy = keeper[1] - activePlayers[other][1] >> 16;
                    distSq = dx * dx + dy * dy;
                    // 공을 가진 상대와 충분히 가까우면 공을 빼앗는다
                    if (distSq < 16) {
                        keeper[20] = 0;
                        activePlayers[other][14] = 0;
                        setPlayerAction(activePlayers[other], teams[other], 0, 0, 3);
                        keeperCaught = catchBall(keeper, side);
                        return;
                    }
                }
            }
            // This reacts only when ball[4] and keeper[24] have opposite signs or either is zero.
            if (ball[4] * keeper[24] <= 0 && (keeperCaught || distSq < 256)) {
                // The ball path is projected 30 frames ahead and tested against a 10-unit
                // horizontal segment starting at the keeper's x.
                int nextX = ball[0] + ball[3] * 30 >> 16;
                int nextY = ball[1] + ball[4] * 30 >> 16;
                if (linesIntersect(ball[0] >> 16, ball[1] >> 16, nextX, nextY, keeper[0] >> 16, keeper[1] >> 16, (keeper[0] >> 16) + 10, keeper[1] >> 16)) {
                    if (penaltyMode && keeperChoice == -1) {
                        // In penalty mode the keeper picks once per kick, from 0 to 7. Choices 0-2
                        // aim at x 56 and 3-5 aim at x 40, eight units either side of 48. Choices
                        // 6-7 stay at the keeper's own x.
                        keeperChoice = random() & 7;
                    }
                    if (!penaltyMode) {
                        // Outside penalty mode the switch leaves keeperDiveX at whatever it last
                        // held.
                        keeperChoice = -1;
                    }
                    switch (keeperChoice) {
                        case -1:
                            break;
                        case 0:
                        case 1:
                        case 2:
                            keeperDiveX = 56;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            keeperDiveX = 40;
                            break;
                        default:
                            keeperDiveX = keeper[0] >> 16;
                            break;
                    }
                    int fromCenter = keeperDiveX - 48;
                    int diveDistance = keeperDiveX - (keeper[0] >> 16);
                    int distanceY = ball[1] - keeper[1];
                    int frames;
                    if (ball[4] != 0) {
                        // Both values are 16.16, so the quotient is a frame count. A zero y speed
                        // uses 6, which fails every frames < 5 test, so the keeper never dives.
                        frames = distanceY / ball[4];
                    } else {
                        frames = 6;
                    }
                    if (frames < 0) {
                        frames = -frames;
                    }
                    // The keeper dives only when the target is within 14 units of x 48, lies 2 to
                    // 14 units to one side, and the ball arrives within 4 frames.
                    if (fromCenter < 15 && fromCenter > -15) {
                        if (diveDistance <= -2 && diveDistance > -15 && frames < 5) {
                            setPlayerAction(keeper, teams[side], keeperDiveX << 16, keeper[1], 39);
                            keeper[5] = 40;
                            keeper[2] = 0;
                            keeperDiveTimer = 10;
                        } else if (diveDistance > 2 && diveDistance < 15 && frames < 5) {
                            setPlayerAction(keeper, teams[side], keeperDiveX << 16, keeper[1], 40);
                            keeper[5] = 40;
                            keeper[2] = 0;
                            keeperDiveTimer = 10;
                        } else {
                            if (penaltyMode) {
                                // In penalty mode a non-diving target outside 44..52 is pulled in
                                // to 46 or 50.
                                if (keeperDiveX > 52) {
                                    keeperDiveX = 50;
                                } else if (keeperDiveX < 44) {
                                    keeperDiveX = 46;
                                }
                            }
                            // The gap is in 8.8, so gap*gap > 65536 means more than one whole unit
                            // away. Even at 96 units apart the square fits in an int.
                            int gap = keeper[0] - (keeperDiveX << 16) >> 8;
                            if (gap * gap > 65536) {
                                setPlayerAction(keeper, teams[side], keeperDiveX << 16, keeper[1], 4);
                            } else if (ball[2] > 393216 && ball[5] < 10000 || penaltyMode && ball[5] > 70000) {
                                keeper[5] = 40;
                                keeper[2] = 0;
                                setPlayerAction(keeper, teams[side], keeper[0], keeper[1], 46);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void positionGoalkeeper(int[] keeper, int side, int tileX, int tileY) {
        // The ball position is predicted two frames ahead.
        int predictedX = ball[0] + (ball[3] << 1);
        int predictedY = ball[1] + (ball[4] << 1);
        int aimY = predictedY;
        int distX = predictedX - keeper[0];
        int distY = predictedY - keeper[1];
        int shortX = distX >> 8;
        int shortY = distY >> 8;
        // shortX and shortY are in 8.8, so the sum >> 16 is the squared distance in whole units.
        // 120 is about 11 units.
        if (!keeperCaught && (keeper[10] == 3 || shortX * shortX + shortY * shortY >> 16 < 120 && keeper[10] == 4) && (gameState & 0x100800) == 0) {
            if (aimY < 0) {
                aimY = -aimY;
            }
            if (teams[side][6] == 0) {
                aimY = 10485760 - aimY;
            }
            // 24576 is 0.375 in 16.16 and 1966080 is 30 units, so the home x is 30 + 0.375 * ball
            // x. A ball at x 0 gives 30, at 48 gives 48, and at 96 gives 66.
            int homeX = 24576 * (predictedX >> 16) + 1966080;
            // 12320/65536 is about 0.19, so the home y is about a fifth of aimY. It is measured
            // from y 0, or from y 160 when teams[side][6] is 0, because both aimY and homeY are
            // mirrored about 160 units.
            int homeY = 12320 * (aimY >> 16);
            if (teams[side][6] == 0) {
                homeY = 10485760 - homeY;
            }
            int offX = homeX - keeper[0] >> 8;
            int offY = homeY - keeper[1] >> 8;
            if (shortX * shortX + shortY * shortY >> 16 < 0 && (offX > 50 || offX < -50)) {
                setPlayerAction(keeper, teams[side], ball[0], homeY, 4);
            } else if (offX * offX + offY * offY >> 8 > 150 || offX * offX + offY * offY >> 8 < -150) {
                setPlayerAction(keeper, teams[side], homeX, homeY, 4);
            }
        }
    }

    public static void paintMatch(Graphics graphics) {
        drawCount = 0;
        // Every state below 4096 is a single-bit value handled here. Play itself is 4096, and
        // shootout kicks use 524288.
        if (gameState < 4096) {
            int[] lastPlayer = players[attackingTeam][10];
            if (gameState == 32) {
                stateTimer--;
                if (stateTimer < 0) {
                    triggerEvent(pendingEvent);
                }
            } else if (gameState == 2) {
                if (keyInput != 0 || GameData.pauseCount == 0) {
                    resetTeam(teams[0]);
                    resetTeam(teams[1]);
                    int kickoffX = players[attackingTeam][10][0];
                    int kickoffY = players[attackingTeam][10][1];
                    cameraPos[0] = 0.0F;
                    cameraStart[0] = cameraPos[0];
                    cameraPos[1] = 0.0F;
                    cameraStart[1] = cameraPos[1];
                    cameraYaw = 90.0F;
                    targetYaw = 90.0F;
                    cameraLocked = false;
                }
                // The countdown to play starts only once teams[][5] reaches 11 for both teams.
                if (teams[0][5] == 11 && teams[1][5] == 11) {
                    stateTimer = 10;
                    gameState = 4;
                }
            } else if (gameState == 4) {
                stateTimer--;
                if (stateTimer < 0) {
                    kickoffPending = false;
                    setTeamState(teams[0], 2, false);
                    setTeamState(teams[1], 2, false);
                    gameState = 4096;
                    kickoffFlag = 0;
                    Sound.play(0, false);
                }
            } else if (gameState == 64) {
                int[] restarter = players[attackingTeam ^ 1][restartPlayer];
                stateTimer--;
                if (stateTimer < 0) {
                    periodFlag = 1;
                    gameState = 128;
                }
            } else if (gameState == 128) {
                stateTimer--;
                if (stateTimer < 0) {
                    // The ball is reset to (48, 80) in whole units.
                    ball[0] = 3145728;
                    ball[1] = 5242880;
                    ball[2] = 0;
                    ball[3] = 0;
                    ball[4] = 0;
                    ball[5] = 0;
                    if (periodType > 1 && teams[0][8] != teams[1][8]) {
                        Sound.play(1, false);
                        keyInput = 0;
                        stateTimer = 72;
                        setTeamState(teams[0], 5, false);
                        setTeamState(teams[1], 5, false);
                        gameState = 16;
                    } else {
                        setTeamState(teams[0], 1, false);
                        setTeamState(teams[1], 1, false);
                        gameState = 2;
                    }
                }
            } else if (gameState == 16) {
                stateTimer--;
                // The 72-frame wait can be skipped by a key only after its first 18 frames.
                if (stateTimer < 0 || stateTimer < 54 && keyInput != 0) {
                    if (periodType != 1 || periodHalf != 1 || teams[0][8] != teams[1][8]) {
                        if (periodHalf == 1 && (competitionStage != 5 || competitionStage == 5 && teams[0][8] != teams[1][8])) {
                            showResult(7);
                        } else {
                            showResult(6);
                        }
                        return;
                    }
                    // 동점이면 승부차기로 넘어간다
                    shootoutPhase = 1;
                    stateTimer = 0;
                    penaltyCount = 0;
                    shootoutPhase = 1;
                    for (int index = 0; index < 10; index++) {
                        penaltyResults[index] = -1;
                    }
                    penaltyMode = true;
                    keeperChoice = -1;
                    kickerIndex[1] = 10;
                    kickerIndex[0] = 10;
                    gameState = 2048;
                }
            } else if ((gameState & 0x300) != 0) {
                stateTimer--;
                if (stateTimer < 0) {
                    if (gameState == 512) {
                        // The sent-off player is given [32] = 4, which the player loop skips.
                        players[sentOffTeam][sentOffPlayer][32] = 4;
                    }
                    if (GameData.musicMode == 0) {
                        Sound.play(0, false);
                    }
                    setTeamState(teams[0], nextTeamState, false);
                    setTeamState(teams[1], nextTeamState, false);
                    gameState = nextState;
                }
            } else if (gameState == 1024) {
                stateTimer--;
                if (stateTimer < 0) {
                    gameState = 262144;
                }
            } else if (gameState == 2048) {
                stateTimer--;
                if (stateTimer < 0) {
                    attackingTeam = penaltyCount & 1;
                    // 승부가 결정되었으면 승부차기를 끝낸다
                    if (attackingTeam == 0 && penaltyCount >= 10 && teams[0][8] != teams[1][8] || penaltyCount < 10 && (teams[attackingTeam ^ 1][8] - teams[attackingTeam][8]
                            > 10 - penaltyCount + 1 >> 1 || teams[attackingTeam][8] - teams[attackingTeam ^ 1][8] > 10 - (penaltyCount + 1) + 1 >> 1)) {
                        keyInput = 0;
                        stateTimer = 72;
                        gameState = 16;
                        showResult(7);
                        return;
                    }
                    // The first kick of each team uses index 10, set when the shootout starts.
                    if (penaltyCount > 1) {
                        int kicker = kickerIndex[attackingTeam];
                        do {
                            // Kickers rotate downward from each team's last kicker, wrap from 0
                            // back to 10, and skip players whose [32] is 4. At least one player
                            // per team must have another value, or this loop does not end.
                            if (--kicker < 0) {
                                kicker = 10;
                            }
                        } while (players[attackingTeam][kicker][32] == 4);
                        kickerIndex[attackingTeam] = kicker;
                    }
                    ball[14] = 0;
                    penaltyCount++;
                    // After ten kicks, each new round shifts the results left by two so the last
                    // ten slots always hold the latest five rounds. For example, the 11th kick
                    // drops the first round.
                    if (penaltyCount > 10 && (penaltyCount & 1) == 1) {
                        System.arraycopy(penaltyResults, 2, penaltyResults, 0, 8);
                        penaltyResults[9] = -1;
                        penaltyResults[8] = -1;
                    }
                    kickoffFlag = 1;
                    teams[1][6] = attackingTeam;
                    teams[0][6] = attackingTeam ^ 1;
                    ball[0] = 3145728;
                    // 9371648 is 143 units; the ball sits at (48, 143).
                    ball[1] = 9371648;
                    ballSpin = 0;
                    ballCurve = 0;
                    ball[2] = 0;
                    ball[5] = 0;
                    ball[4] = 0;
                    ball[3] = 0;
                    setTeamState(teams[0], 14, false);
                    setTeamState(teams[1], 14, false);
                    players[attackingTeam][0][1] = 110;
                    gameState = 524288;
                }
            }
        }
        // The counter for the attacking team gains one per frame of open play.
        if (gameState == 4096) {
            GameData.matchStats[12 + attackingTeam]++;
            ballInPlay = true;
        } else if ((gameState & 0x100800) != 0) {
            ballInPlay = true;
        } else {
            ballInPlay = false;
        }
        // 리플레이 버퍼에 프레임 구분값 기록
        replayBuffer[replayPos + 0] = -32768;
        replayBuffer[replayPos + 1] = 0;
        replayBuffer[replayPos + 2] = 0;
        replayBuffer[replayPos + 3] = 0;
        replayPos = (replayPos + 4) % 8000;
        boolean ballHeld = false;
        int updateBits = playerUpdateMask;
        cursorPlayer = -1;
        cursorTeam = -1;
        cursorTarget = -1;
        arrowMarker[2] = 0;
        highlightMarker[2] = 0;
        selectedMarker[2] = 0;
        targetMarker[2] = 0;
        // Players are visited from index 10 down to 0, with side as the inner loop, so bit 0 of
        // playerUpdateMask is side 0 index 10, bit 1 is side 1 index 10, bit 2 is side 0 index 9,
        // and so on.
        for (int index = 10; index >= 0; index--) {
            for (int side = 0; side < 2; side++) {
                int[] player = players[side][index];
                if (player[32] < 4) {
                    int action = player[10];
                    if (action == 37 || action == 38 || action == 44 || action == 45 || (updateBits & 1) != 0) {
                        // Frames advance by 2 and wrap within 0..15, so an odd frame stays odd.
                        player[8] = player[8] + 2 & 0xf;
                    }
                    if ((updateBits & 1) != 0 && player[6]-- <= 0) {
                        setPlayerAction(player, teams[side], 0, 0, player[11]);
                    }
                    // extendCount caps the total extensions at 60 across all players.
                    if (player[32] == 2 && ++extendCount < 60) {
                        stateTimer++;
                        playerUpdateMask |= player[7];
                    }
                    if (side == 0 && player[14] != 0 && (passTarget != -1 || targetPlayer != -1) && gameState == 4096) {
                        int offsetX = (player[0] >> 16) - 48;
                        int posY = player[1] >> 16;
                        boolean showArrow = false;
                        int target = 0;
                        if (player[18] == 1) {
                            // For player[18] == 1, y is mirrored so the 60-unit test below uses
                            // the same end for both orientations.
                            posY = 160 - posY;
                        }
                        if (posY < 60 && (offsetX < -30 || offsetX > 30) && passTarget != -1) {
                            showArrow = true;
                            target = passTarget;
                            arrowMarker[3] = 0;
                        } else if (markTarget) {
                            showArrow = true;
                            target = targetPlayer;
                            arrowMarker[3] = 1;
                        }
                        if (showArrow) {
                            // angleTo returns one of 256 steps. Adding 64, a quarter turn, reads
                            // the cosine from sinTable.
                            int angle = angleTo(players[0][target][0] - ball[0] >> 16, players[0][target][1] - ball[1] >> 16);
                            arrowDelay--;
                            if (arrowDelay <= 0) {
                                // arrowStep cycles 0..3, advancing every 2 frames, so the arrow
                                // slides out to 0, 2, 4 and 6 times the table value from the ball.
                                arrowStep = arrowStep + 1 & 3;
                                arrowDelay = 2;
                            }
                            int arrowX = sinTable[angle & 0xff] * (arrowStep << 1) + ball[0];
                            int arrowY = sinTable[angle + 64 & 0xff] * (arrowStep << 1) + ball[1];
                            arrowMarker[0] = arrowX;
                            arrowMarker[1] = arrowY;
                            arrowMarker[2] = 1;
                        }
                    }
                    if (side == 0 && (index == selectedPlayer && selectedPlayer >= 0 || index == targetPlayer && targetPlayer >= 0 || highlightedPlayer == index)) {
                        if (index == selectedPlayer) {
                            selectedMarker[0] = player[0];
                            selectedMarker[1] = player[1];
                            selectedMarker[2] = 1;
                        } else if (index == targetPlayer) {
                            targetMarker[0] = player[0];
                            targetMarker[1] = player[1];
                            targetMarker[2] = 1;
                        } else if (index == highlightedPlayer) {
                            highlightMarker[0] = player[0];
                            highlightMarker[1] = player[1];
                            highlightMarker[2] = 1;
                        }
                    }
                    if (player[14] != 0) {
                        ballHeld = true;
                    }
                }
                // The mask is shifted for every player, including those skipped by the player[32]
                // test, so the bits stay aligned with the visit order.
                updateBits >>= 1;
            }
        }
        if (ball[11] == 1 && !ballHeld) {
            ball[11] = 0;
        }
        // 선수 위치를 리플레이 버퍼에 기록
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 11; index++) {
                replayBuffer[replayPos + 0] = side * 11 + index;
                replayBuffer[replayPos + 1] = players[side][index][0];
                replayBuffer[replayPos + 2] = players[side][index][1];
                // The word packs [25] above bit 16, [17] in bits 8-15 and [8] in bits 0-7. [17]
                // must fit in 8 bits or it spills into the [25] field.
                replayBuffer[replayPos + 3] = players[side][index][25] << 16;
                replayBuffer[replayPos + 3] |= players[side][index][17] << 8;
                replayBuffer[replayPos + 3] |= players[side][index][8];
                replayPos = (replayPos + 4) % 8000;
            }
        }
        replayBuffer[replayPos + 0] = 22;
        replayBuffer[replayPos + 1] = ball[0];
        replayBuffer[replayPos + 2] = ball[1];
        replayBuffer[replayPos + 3] = ball[2];
        replayPos = (replayPos + 4) % 8000;
        graphics.setClip(0, 0, 240, 320);
        drawField(graphics);
        graphics.setClip(0, 0, 240, 320);
        if (!penaltyMode && gameMode != 9 && gameState == 16) {
            drawPeriodSummary(graphics, periodHalf, periodType, matchMinutes);
        }
        messageShown = false;
        // A message is shown from the 10th to the 35th frame of a message state.
        if ((gameState & 0x1fc3c0) != 0 && !penaltyMode) {
            messageTimer++;
            if (messageTimer > 9 && messageTimer < 36) {
                messageShown = true;
                drawMessage(graphics, gameState, messageArg);
            }
        } else {
            messageTimer = 0;
            if (gameState == 16 && periodHalf == 1) {
                if (GameData.matchStats[0] > GameData.matchStats[1]) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(winImage, 120, 160, 33);
                }
            }
        }
        if ((attackingTeam == 0 || attackingTeam == 1 && shootoutPhase == 2 && (gameState & 0x180000) != 0) && (gameState & 0xc1000) != 0) {
            drawPowerBar(graphics, 238, 310);
        }
        // The font shadow is turned off only while the HUD text is drawn.
        GameData.fontShadow = false;
        if (gameMode != 9 && !penaltyMode) {
            drawHud(graphics, 11, 7);
        } else {
            drawPenaltyHud(graphics, 2, 0);
        }
        GameData.fontShadow = true;
    }

    private static void drawTopBar(Graphics graphics) {
        int x = 0;
        for (int count = 0; count < 3; count++) {
            drawFrame(graphics, hudSprites, hudFrames, 4, x, 0, true);
            // hudFrames holds 4 bytes per frame. Index frame*4 is that frame's width and frame*4+1
            // its height, so [16] is frame 4's width.
            x += hudFrames[16];
        }
        drawFrame(graphics, hudSprites, hudFrames, 5, x, 0, true);
        x += hudFrames[20];
        for (int count = 0; count < 13; count++) {
            drawFrame(graphics, hudSprites, hudFrames, 6, x, 0, true);
            x += hudFrames[24];
        }
    }

    private static void drawHeaderStrip(Graphics graphics) {
        int x = 0;
        for (int count = 0; count < 15; count++) {
            drawFrame(graphics, hudSprites, hudFrames, 1, x, 0, true);
            x += hudFrames[4];
        }
    }

    private static void drawHud(Graphics graphics, int x, int y) {
        int offset = 0;
        drawFrame(graphics, hudSprites, hudFrames, 3, x + offset, y, true);
        offset += hudFrames[16];
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(topBarImage, x + offset, y, 20);
        // topBarImage spans 17 widths of frame 4.
        offset += hudFrames[16] * 17;
        drawFrame(graphics, hudSprites, hudFrames, 7, x + offset, y, true);
        offset += hudFrames[16];
        if (gameMode != 9 && !penaltyMode) {
            int minutes;
            if (periodType == 0) {
                minutes = matchMinutes + periodHalf * 45;
            } else {
                minutes = matchMinutes + periodHalf * 15;
            }
            // Adding 48 gives ASCII digits. Only two are written, so 100 minutes or more would not
            // show as digits. Example: half 1 with matchMinutes 12 shows 57.
            timeDigits[0] = (byte) (minutes / 10 + 48);
            timeDigits[1] = (byte) (minutes % 10 + 48);
            int digitsX = x + hudFrames[16];
            GameData.drawChars(graphics, timeDigits, 0, 2, digitsX, 1 + y - (GameData.spriteSizes[377] >> 1), 20);
            int scoreX = hudFrames[16] + x + hudFrames[16] * 4;
            drawScore(graphics, scoreX, 1 + y - (GameData.spriteSizes[377] >> 1));
            clockTicks--;
            graphics.setClip(0, 0, 240, 320);
            // 아래쪽 바는 화면 왼쪽 끝을 기준으로 그린다
            x = 0;
            offset = 2;
            // The counter wraps at 16, and the icon shows for 8 of every 16 frames.
            blinkCounter = (byte) (blinkCounter + 1 & 0xf);
            if (showAlert && blinkCounter >= 8) {
                // The anchor is BOTTOM|LEFT. Elsewhere, 20 is TOP|LEFT, 17 is TOP|HCENTER and 33
                // is BOTTOM|HCENTER.
                graphics.drawImage(alertIcon, x + offset, 320 - (hudFrames[1] + 6), 0x20 | 4);
            }
            drawFrame(graphics, hudSprites, hudFrames, 0, x + offset, 320 - (hudFrames[1] + 2), true);
            offset += hudFrames[0];
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(bottomBarImage, x + offset, 320 - (hudFrames[1] + 2), 20);
            offset += hudFrames[4] * 15;
            drawFrame(graphics, hudSprites, hudFrames, 2, x + offset, 320 - (hudFrames[1] + 2), true);
            offset += hudFrames[8];
        }
        if (!messageShown && gameState != 16) {
            if (penaltyMode) {
                // penaltyCount has already been incremented for the current kick, so
                // 1-(penaltyCount&1) is the kicking team. After team 0's kick the count is odd,
                // giving 0.
                GameData.drawText(graphics, players[1 - (penaltyCount & 1)][kickerIndex[1 - (penaltyCount & 1)]][33], 2 + x + (offset >> 1), 320 - (hudFrames[1] + 2), 17);
            } else {
                GameData.drawText(graphics, activePlayers[0][33], 2 + x + (offset >> 1), 320 - (hudFrames[1] + 2), 17);
            }
        }
    }

    private static void drawPenaltyHud(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 240, 320);
        // Filling 0x1C4404 inside 0xFCFCFC, inset by 2 pixels, leaves a 2-pixel border.
        graphics.setColor(16579836);
        graphics.fillRoundRect(x, y, 105, 45, 5, 5);
        graphics.setColor(1852420);
        graphics.fillRoundRect(x + 2, y + 2, 101, 41, 5, 5);
        y += 2;
        drawScore(graphics, x, 5 + y - (GameData.spriteSizes[377] >> 1));
        int left = 0;
        int offset = 2;
        graphics.setClip(0, 0, 240, 320);
        drawFrame(graphics, hudSprites, hudFrames, 0, left + offset, 320 - (hudFrames[1] + 2), true);
        offset += hudFrames[0];
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bottomBarImage, left + offset, 320 - (hudFrames[1] + 2), 20);
        offset += hudFrames[4] * 15;
        drawFrame(graphics, hudSprites, hudFrames, 2, left + offset, 320 - (hudFrames[1] + 2), true);
        offset += hudFrames[8];
        GameData.drawText(graphics, players[1 - (penaltyCount & 1)][kickerIndex[1 - (penaltyCount & 1)]][33], 2 + left + (offset >> 1), 320 - (hudFrames[1] + 2), 17);
    }

    public static void drawPowerBarTrack(Graphics graphics) {
        int x = 0;
        for (int count = 0; count < 8; count++) {
            drawFrame(graphics, hudSprites, hudFrames, 9, x, 0, true);
            x += hudFrames[36];
        }
    }

    // 오른쪽 끝을 기준으로 파워 게이지를 그린다
    public static void drawPowerBar(Graphics graphics, int x, int y) {
        int offset = 0;
        int fillWidth = 0;
        graphics.setClip(205, 310, 32, 8);
        offset -= hudFrames[40];
        drawFrame(graphics, hudSprites, hudFrames, 10, x + offset, y - (hudFrames[41] >> 1), true);
        offset -= hudFrames[36] * 8;
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(powerBarFrame, x + offset, y - (hudFrames[37] >> 1), 20);
        offset -= hudFrames[32];
        drawFrame(graphics, hudSprites, hudFrames, 8, x + offset, y - (hudFrames[33] >> 1), true);
        if (shotPower > 7) {
            // The fill width scales power 0..70 over width minus 5 in 16.16. For example, power 35
            // fills half. The bar stays empty until a power exceeds 7, and shotPower wins over
            // passPower.
            fillWidth = (powerBarFill.getWidth() - 5) * ((shotPower << 16) / 70) >> 16;
        } else if (passPower > 7) {
            fillWidth = (powerBarFill.getWidth() - 5) * ((passPower << 16) / 70) >> 16;
        }
        offset += 3;
        graphics.setClip(x + offset, 0, fillWidth, 320);
        // The anchor is VCENTER|LEFT. The clip set above shows only fillWidth pixels.
        graphics.drawImage(powerBarFill, x + offset, y, 2 | 4);
        // 32768 is one half in 16.16, so frame 11 marks the bar's midpoint.
        int halfWidth = (powerBarFill.getWidth() - 5) * 32768 >> 16;
        drawFrame(graphics, hudSprites, hudFrames, 11, x + offset + halfWidth, y - (hudFrames[33] >> 1), true);
    }
}
