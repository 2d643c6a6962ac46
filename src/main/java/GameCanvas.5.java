import javax.microedition.lcdui.Canvas;

class GameCanvas extends Canvas implements Runnable {


    public static GameState gameData;
    private static int animSpeed;
    private static boolean aiEnabled;


    private static int[] ballPosition;
    private static int[][] activeSprites;
    public static int[][] ballRefs;
    public static int[][][] entities;

    // per-side occupancy count of each grid cell
    private static byte[][] keeperTable;
    private static int[][] lastCell;

    private static int[] angleTable;
    private static byte[] flagsBuffer;

    private static int[] binIndex;
    private static byte[] angleBins;
    private static boolean aiEnabled2;
    private static boolean canDefend;
    private static int activeMask;

    private static int passTarget;

    private static boolean bannerShown;
    private static boolean allClear;
    private static int[] sinTable;

    private static boolean active2;
    private static int lastHit;

    private static short[] shortRefs = new short[]{426, 392, 424, 390, 1733, 56, 1731, 55};
    private static byte[] radiusTable = new byte[]{50, 50, 30, 10, 10, 10, 30, 50};

    private static int currentSector;

    private static void updateTargets(int mode, int direction, int threshold) {
        int aheadTarget = -1;
        int behindTarget = -1;
        int ownTarget = -1;
        // 40000 (200 pixels squared) stands for "none found"; closestOpponent keeps it when no
        // opponent is counted.
        int aheadDist = 40000;
        int behindDist = 40000;
        int closestOpponent = 40000;
        int ownDist = 40000;
        int ballX = ballPosition[0];
        int ballY = ballPosition[1];
        int farScore = 0;
        int nearScore = 0;
        if (mode >= 0) {
            activeSprites[currentSector][27] = -1;
            activeSprites[currentSector][26] = -1;
        }

        for (int slot = 10; slot >= 1; slot--) {
            for (int side = 0; side < 2; side++) {
                int[] player = entities[side][slot];
                if (player[32] < 3) {
                    if (player[10] == 33 && animSpeed == 4096) {
                        applyCommand(player, ballRefs[side], 0, 0, 3);
                    }

                    int px = player[0];
                    int py = player[1];

                    // move this player's mark from its previous grid cell to the current one
                    int prevCell;
                    // Decrementing before incrementing keeps each count equal to the players now
                    // in that cell; -1 marks a player that was not counted.
                    if ((prevCell = lastCell[side][slot]) >= 0) {
                        keeperTable[side][prevCell]--;
                    }

                    int cell;
                    if (px >= 0 && py >= 0) {
                        // Positions are 16.16 fixed point, so >> 19 gives 8-pixel cells, 16 per
                        // row; px 40 and py 100 give cell 12 * 16 + 5 = 197.
                        cell = (py >> 19 << 4) + (px >> 19);
                        // The table holds 384 cells (24 rows of 16), so anything below the last
                        // row is clamped into the last cell.
                        if (cell >= 384) {
                            cell = 383;
                        }

                        keeperTable[side][cell]++;
                    } else {
                        cell = -1;
                    }

                    lastCell[side][slot] = cell;
                    // dx and dy are whole pixels, so the distSq limits read as squared pixels: 144
                    // is 12, 900 is 30, 1600 is 40.
                    int dx = px - ballX >> 16;
                    int dy = py - ballY >> 16;
                    int distSq = dx * dx + dy * dy;
                    if (side == currentSector) {
                        if (mode >= 0) {
                            if (activeSprites[side][12] != slot) {
                                int depth;
                                if (player[18] == 0) {
                                    // Depth is measured from the end given by player[18]; 160 - y
                                    // mirrors the other end so both read the same way.
                                    depth = player[1] >> 16;
                                } else {
                                    depth = 160 - (player[1] >> 16);
                                }

                                if (depth < 35) {
                                    // Distance from the centre column x = 48; only players within
                                    // 35 pixels of it and within 35 of the end are recorded.
                                    int offset = (player[0] >> 16) - 48;
                                    if (offset < 0) {
                                        offset = -offset;
                                    }

                                    if (offset < 35) {
                                        if (distSq > 1000) {
                                            activeSprites[side][28] = slot;
                                        } else {
                                            activeSprites[side][27] = slot;
                                        }
                                    }
                                }

                                int bonus = 10;
                                if (dy * player[24] > 0) {
                                    bonus += 100;
                                }

                                int angle = angleOf(dx, dy);
                                // Angles run 0..255 per full turn, so the difference is folded to
                                // 0..128; angle 250 against direction 10 gives 240, then 16.
                                int turn = angle - direction;
                                if (turn < 0) {
                                    turn = -turn;
                                }

                                if (turn > 128) {
                                    turn = 256 - turn;
                                }

                                if (turn <= 64) {
                                    // 32 bins of 8 angle units, rounded to the nearest; angle 255
                                    // becomes 259 >> 3 = 32, which wraps to bin 0.
                                    int bin = angle + 4 >> 3 & 0x1f;
                                    int score = 128 - turn;
                                    if (side == 0) {
                                        // free lane towards this player: prefer it
                                        if (angleBins[bin] == 0 && angleBins[bin + 1 & 0x1f] == 0 && angleBins[bin - 1 & 0x1f] == 0) {
                                            score += 20;
                                        }

                                        if (distSq < 1600) {
                                            if (score > nearScore) {
                                                nearScore = score;
                                                activeSprites[side][27] = slot;
                                                canDefend = turn <= 64;
                                            }
                                        } else if (score > farScore && player[0] > 0 && player[1] > 0) {
                                            farScore = score;
                                            activeSprites[side][26] = slot;
                                        }
                                    } else {
                                        int col = (player[0] >> 16) - 4 >> 3;
                                        int row = (player[1] >> 16) - 4 >> 3;
                                        if (col >= 0 && row >= 0) {
                                            int gridCell = (row << 4) + col;
                                            int other = side ^ 1;
                                            // Counts opponents in the 2x2 block of cells at
                                            // gridCell and scores 64 per empty one; one opponent
                                            // gives 3 << 6 = 192.
                                            if (4 - (keeperTable[other][gridCell] + keeperTable[other][gridCell + 1] + keeperTable[other][gridCell + 16]
                                                    + keeperTable[other][gridCell + 17]) << 6 > threshold && angleBins[bin] == 0
                                                    && angleBins[bin + 1 & 0x1f] == 0 && angleBins[bin - 1 & 0x1f] == 0) {
                                                if (bin < 2500) {
                                                    if (score > nearScore) {
                                                        nearScore = score;
                                                        activeSprites[side][27] = slot;
                                                    }
                                                } else if (score > farScore) {
                                                    farScore = score;
                                                    activeSprites[side][26] = slot;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (slot != 0 && player[22] == 0 && distSq < ownDist) {
                            ownDist = distSq;
                            ownTarget = slot;
                        }
                    } else {
                        if (distSq < closestOpponent) {
                            closestOpponent = distSq;
                        }

                        if (slot != 0 && player[22] == 0) {
                            if (dy * player[24] < 0) {
                                if (distSq < aheadDist) {
                                    aheadDist = distSq;
                                    aheadTarget = slot;
                                }
                            } else if (distSq < behindDist) {
                                behindDist = distSq;
                                behindTarget = slot;
                            }
                        }

                        // The old contribution to passTarget and flagsBuffer is removed first, so
                        // the totals only ever reflect the current pass.
                        int oldSector;
                        if ((oldSector = angleTable[slot]) >= 0) {
                            angleTable[slot] = -1;
                            passTarget -= radiusTable[oldSector];
                            flagsBuffer[oldSector]--;
                        }

                        int oldBin;
                        if ((oldBin = binIndex[slot]) >= 0) {
                            binIndex[slot] = -1;
                            angleBins[oldBin]--;
                        }

                        // angleBins counts opponents within 30 pixels, per direction bin; the
                        // free-lane tests above read these counts.
                        if (distSq < 900) {
                            int newBin = angleOf(dx, dy) + 4 >> 3 & 0x1f;
                            angleBins[newBin]++;
                            binIndex[slot] = newBin;
                            if (distSq < 144) {
                                // dx -3 gives -1 >> 2 = -1, which masks to sector 7, so negative
                                // offsets wrap into the upper sectors.
                                int sector = dx + 2 >> 2 & 7;
                                passTarget += radiusTable[sector];
                                flagsBuffer[sector]++;
                                angleTable[slot] = sector;
                            }
                        }
                    }
                }
            }
        }

        if (animSpeed == 4096) {
            int action;
            int target;
            if (allClear) {
                action = 18;
                if (aheadDist < behindDist) {
                    target = aheadTarget;
                } else {
                    target = behindTarget;
                }

                if (ballPosition[12] == 0 && !aiEnabled2) {
                    updateActor(currentSector, ownTarget, action);
                }
            } else {
                if (activeSprites[currentSector][18] == 0) {
                    action = activeSprites[currentSector][1] >> 16;
                } else {
                    action = 160 - (activeSprites[currentSector][1] >> 16);
                }

                target = -1;
                if (action < 40) {
                    target = aheadTarget;
                    action = 10;
                }

                if (target == -1) {
                    // Behind wins only if its squared distance is under a quarter of ahead's,
                    // meaning under half the actual distance; ahead 400 needs behind below 100.
                    if (behindDist < aheadDist >> 2) {
                        action = 19;
                        target = behindTarget;
                    } else {
                        action = 10;
                        target = aheadTarget;
                    }
                }
            }

            if (currentSector == 0) {
                updateActor(currentSector ^ 1, target, action);
            }
        }

        // Squared pixel distance of the nearest opposing player this pass.
        activeSprites[currentSector][19] = closestOpponent;
    }

    private static void updateSprites() {
        int ballX = ballPosition[0];
        int ballY = ballPosition[1];
        // Bit 0 belongs to the first player visited (slot 10, side 0); one bit is consumed per
        // player in loop order.
        int mask = activeMask;

        for (int i = 10; i >= 0; i--) {
            for (int side = 0; side < 2; side++) {
                int[] player = entities[side][i];

                // skip players far outside the field
                if (player[32] < 4 && animSpeed != 2) {
                    int px = player[0] >> 16, py = player[1] >> 16;
                    if (px < -50 || px > 146 || py < -50 || py > 210) {
                        // The mask must shift for skipped players too, or every later player would
                        // read the bit belonging to another one.
                        mask >>= 1;
                        continue;
                    }
                }

                // countdown of the current action
                if (player[10] == 45) player[22] = 1 << 30;
                // When the countdown expires, the command stored in player[11] is applied.
                if (player[22] > 0 && --player[22] <= 0)
                    applyCommand(player, ballRefs[side], 0, 0, player[11]);

                // movement
                if ((mask & 1) != 0) {
                    player[0] += player[3];
                    player[1] += player[4];
                }

                // gravity
                if (player[5] != 0 || player[2] != 0) {
                    // Height rises by the vertical speed first; landing clamps it at 0 and stops
                    // the fall.
                    player[2] += player[5];
                    if (player[2] < 0) {
                        player[2] = 0;
                        player[5] = 0;
                    }
                    // Gravity is halved to 4 while player[12] is nonzero.
                    player[5] -= (player[12] != 0 ? 4 : 8);
                }

                // ball carry
                if (player[10] == 8) {
                    // The carried ball sits at half the offset held in ballPosition[17] and [18],
                    // with height 0.
                    ballPosition[0] = player[0] + (ballPosition[17] >> 1);
                    ballPosition[1] = player[1] + (ballPosition[18] >> 1);
                    ballPosition[2] = 0;
                }

                // interaction (ball hit detection)
                if (allClear) {
                    int dx = player[0] - ballX;
                    int dy = player[1] - ballY;
                    int reachX = (player[10] == 30 || (player[10] >= 39 && player[10] <= 42)) ? 1280 : 1024;
                    // With aiEnabled off, this gives 150 + 50 * activeMenu; for example,
                    // activeMenu 1 gives 200, which after the shift below is 200 << 8, about 0.78
                    // pixel in 16.16 units.
                    int reachY = (player[12] == 0) ? (250 - (100 - GameState.activeMenu * 50)) : 350;

                    if (aiEnabled) {
                        if (player[12] == 0 && (player[10] == 4 || player[10] == 3 || player[10] == 46)) {
                            reachY = 200;
                            reachX = 512;
                        } else if (player[12] != 0) {
                            // With reachY -500 the test below needs dy >= 128000 and dy < -128000
                            // at once, so an airborne player never passes it.
                            reachY = -500;
                        } else {
                            reachY = 350;
                        }
                    }

                    // Reaches are stored in 1/256 pixel, so shifting by 8 puts them in the same
                    // 16.16 units as dx and dy; 1024 becomes 4 pixels and 1280 becomes 5.
                    reachX <<= 8;
                    reachY <<= 8;

                    if (dx >= -reachX && dx <= reachX && dy >= -reachY && dy < reachY) {
                        // Slot 0 reaches 6 pixels above its height, kept to 30 bits; other slots
                        // use twice the sinTable value plus 3 pixels.
                        int z1 = (i == 0) ? ((player[2] + 0x60000) & 0x3FFFFFFF)
                                : (sinTable[player[2]] << 1) + 0x30000;
                        int z2 = 0;

                        // The player whose player[7] equals lastHit cannot touch the ball again.
                        if (active2 && player[7] != lastHit && ballPosition[2] <= z1 &&
                                (player[22] == 0 || player[10] == 7 || player[12] == 0)) {
                            if (player[12] == 0) {
                                if (ballPosition[2] >= z2) {
                                    if (!(player[10] >= 39 && player[10] <= 42))
                                        applyCommand(player, ballRefs[side], 0, 0, 3);

                                    if (currentSector != side)
                                        GameState.scores[4 + (side ^ 1)]++;

                                    player[20] = 0;
                                    if (i != 0 && (animSpeed & 0x100800) != 0) break;
                                    allClear = decideAction(player, side);

                                    if (!allClear && (animSpeed & 0x100800) != 0) {
                                        // The ball is stopped dead when decideAction returns false
                                        // in these animSpeed modes.
                                        ballPosition[3] = ballPosition[4] = ballPosition[5] = 0;
                                    }
                                    if ((animSpeed & 0x100800) != 0 && !allClear && animSpeed != 32) {
                                        endTurn(1);
                                    }
                                }
                            } else {
                                allClear = decideAction(player, side);
                            }
                        }
                    }
                }

                if (player[17] == 41) {
                    if (player[8] >= 6) applyCommand(player, ballRefs[side & 1], 0, 0, player[11]);
                } else if (player[17] == 41 && player[8] > 6) {
                    activeMask &= ~player[7];
                    applyCommand(player, ballRefs[side & 1], 0, 0, player[11]);
                }

                mask >>= 1;
            }
        }
    }

}
