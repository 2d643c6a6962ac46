import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.PolygonMode;

class GameCanvas extends Canvas implements Runnable {

	public static int keyState;
	public static GameData gameData;
	public static SoundPlayer soundPlayer;
	private static int stateTimer;
	private static int animSpeed;
	public static int stateValue;
	private static boolean assetsLoaded;
	public static Image screenImage;
	private static boolean aiEnabled;
	private static int turnCount;
	public static int gameMode;
	private static byte[] offsetData = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
	private static boolean menuLoop1;
	private static int aimOffset;
	private static int aimDelay;
	private static byte[] eventHistory = new byte[10];
	private static short[] shortTable = {426, 392, 424, 390, 1733, 56, 1731, 55};
	private static int[] motion;
	private static byte lastKind;
	private static int shotCount;
	private static int passCount;
	private static int[][] activeSprites;
	public static int[][] ballRefs;
	public static int[][][] entities;
	private static byte[][] frameBuffers;
	private static byte[][] moveTableB;
	private static byte[] colStrip;
	private static int currentSide;
	private static boolean aiEnabled2;
	private static byte[] fadeIn;
	private static byte[] ballTrail;
	private static int pendingSlot;
	private static int lastTick;
	private static int fallbackSlot;
	private static int leftTarget;
	private static boolean directPass;
	private static boolean canDefend;
	private static int passTarget;
	public static boolean blinkEnabled;
	private static int activeMask;
	private static int lineupIndex;
	private static int lastHit;
	private static int cooldown;
	private static int spawnDelay;
	private static int tacticAttack;
	private static boolean goalScored;
	private static boolean hasBoost;
	private static int aiHandicap;
	private static int cameraMode2;
	private static int savedTag;
	private static int lastSlot;
	private static int baseScore;
	private static int elapsed;
	public static int msPerTick;
	private static int orientation;
	private static int bonus;
	public static int attackRange;
	public static int cursorSpeed;
	private static boolean attackReady;
	private static boolean bonusPending1;
	private static boolean blocked;
	private static boolean bonusReady;
	private static boolean kickLocked;
	private static int selectedIndex;
	private static int flashTimer;
	private static boolean allClear;
	public static boolean audioReady;
	private static int[] sinTable;
	private static PolygonMode polygonMode;
	public static boolean sceneReady = false;
	private static float cameraAngle;
	private static float[] lightPos = new float[3];
	private static float[] lightVector = new float[3];
	private static int[][] pointBuffer = new int[1600][3];
	public static boolean cheatEnabled = false;
	private static int menuLoop2;
	private static int charIndex;
	private static int[] activePlayers = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

	private static void update()
	{
		shotCount = motion[0];
		passCount = motion[1];

		if ( keyState != 0 ) { cheatEnabled = false; }

		if ( cheatEnabled ) { fadeInterval(); }

		if ( spawnDelay > 0 ) { spawnDelay--; }

		tacticAttack = -1;
		int iRet = 0;

		allClear = motion[11] == 0;

		// update physics
		updatePhysics();

		if ( ( animSpeed != 4096 && animSpeed != 8192 ) || audioReady )
		{
			elapsed = (int) System.currentTimeMillis() - baseScore * msPerTick;
			audioReady = false;
		}

		if ( animSpeed >= 4096 )
		{
			// animSpeed is tested here as a set of bit flags, while elsewhere it is compared for
			// exact values such as 4096 and 1048576.
			if ( ( animSpeed & 0x34000 ) != 0 )
			{
				if ( ( keyState == 0 ) || ( assetsLoaded == false ) )
				{
					if ( gameData.game_mode2 == 0 )
					{
						applyUnitStep(entities[0], ballRefs[0], true);
						applyUnitStep(entities[1], ballRefs[1], true);
						assetsLoaded = false;
					}
				}
				else
				{
					applyUnitStep(entities[0], ballRefs[0], true);
					applyUnitStep(entities[1], ballRefs[1], true);
					assetsLoaded = false;
				}
			}

			if ( ( animSpeed & 0xc0000 ) != 0 ) {
				updateSteering();
			}

			// lastHit is forgotten once every 1001 calls.
			if ( lineupIndex-- <= 0 )
			{
				lineupIndex = 1000;
				lastHit = -1;
			}

			// find out what is under the ball

			int bx, by;

			// Converts the ball's integer position into a cell of the 24x32 grid: x*2/8 and
			// y*256/160/8. For example, x 95 gives 23 and y 159 gives 31.
			if ( ( animSpeed & 0x1a000 ) != 0 ) { bx = motion[9]; by = motion[10]; }
			else { bx = ( motion[0] >> 16 ) * 192 / 96 >> 3; by = ( motion[1] >> 16 << 8 ) / 160 >> 3; }

			// clamp the cell to the 24x32 grid and remember which edge was hit
			int nRet = 0;

			// Later checks overwrite nRet, so if two edges are crossed the last one wins, with a y
			// edge taking priority over an x edge.
			if ( bx < 0 ) { bx = 0; nRet = 1; }
			if ( bx > 23 ) { bx = 23; nRet = 1; }
			if ( by < 0 ) { by = 0; nRet = 2; }
			if ( by > 31 ) { by = 31; nRet = 3; }

			if ( cameraMode2 == 1 )
			{
				if ( nRet != 0 ) { endTurn(nRet); }
			}
			else
			{
				// endTurn only fires after the ball has been inside the grid once in state 4096.
				if ( ( nRet == 0 ) && ( animSpeed == 4096 ) ) { cameraMode2 = 1; }
			}

			// Bitmask of blocked directions for this cell. Bit d set means direction d (0..7) may
			// not be taken.
			int uTable = fadeIn[bx] | ballTrail[by];

			byte[] colRef = frameBuffers[bx];
			byte[] rowRef = moveTableB[by];
			// Unique key per cell (by*256+bx). Sprite slot 9 caches it so a player is only sent to
			// a new position when the ball changes cell.
			int aPos = ( by << 8 ) + bx;

			if ( ( animSpeed & 0x7a000 ) == 0 && !aiEnabled )
			{
				// Each slot holds four bytes per cell: two per side, one per team. The loop below
				// takes the team-0 byte, then the team-1 byte.
				int iButton = ( passTarget << 2 ) + ( currentSide << 1 );

				for ( int iLoop = 0; iLoop < 2; iLoop++ )
				{
					int[] moveSprite = entities[iLoop][passTarget];

					if ( ( moveSprite[16] == 0 ) && ( moveSprite[9] != aPos ) )
					{
						moveSprite[9] = aPos;
						applyCommand(moveSprite, ballRefs[iLoop], ( colRef[iButton] & 0xff ) << 16, ( rowRef[iButton] & 0xff ) << 16, 4);
					}

					iButton++;
				}

				// Only one player slot is refreshed per call, cycling 1..10. Slot 0 is never moved
				// by this table.
				passTarget++;

				if ( passTarget > 10 ) passTarget = 1;
			}

			// check for tactics

			if ( ( animSpeed & 0x123800 ) != 0 )
			{
				updateAi();
			}

			// cursor movement

			cooldown--;
			if ( ( ( currentSide != 0 ) || aiEnabled2 ) && ( ( animSpeed & 0xa000 ) == 0 ) && ( ( ( keyState & 0x10 ) != 0 ) || menuLoop1 ) )
			{
				if ( ( cooldown < 0 ) || menuLoop1 )
				{
					collectNearby();
				}

				if ( animSpeed == 4096 )
				{
					// menuLoop2 cycles 1..charIndex, so each call hands the action to the next
					// entry of activePlayers.
					updateActor(0, activePlayers[menuLoop2], 18);
					menuLoop2++;
					if ( menuLoop2 > charIndex ) { menuLoop2 = 1; }

					keyState &= ~0x10;
				}

				if ( ( activeSprites[0][10] != 7 ) && ( currentSide != 0 ) && ( aiEnabled2 == false ) )
					keyState &= ~0x10;

				menuLoop1 = false;
			}

			int iAiDir = 0;
			int iAiLook = -1;
			int iStopping = 1000;

			for ( int iLoop = 0; iLoop < 2; iLoop++ )
			{
				int iJumpStart = -1;

				int[] moveSprite = activeSprites[iLoop];

				switch ( moveSprite[10] )
				{
				case 2:
					// setPosition runs on the old holder before activeSprites is switched. The
					// writes below still go to that old sprite.
					setPosition(moveSprite, iLoop, 128, moveSprite[27]);
					activeSprites[iLoop] = entities[iLoop][moveSprite[27]];
					moveSprite[11] = 3;
					moveSprite[21] = 8;
					if ( iLoop == 1 ) { cooldown = -1; menuLoop1 = true; }
					break;

				case 7:
				case 34:
				case 35:
					if ( moveSprite[14] == 1 )
					{
						iJumpStart = 8;
						moveSprite[21] = 0;
						break;
					}
					if ( !allClear )
					{
						iJumpStart = 3;
						moveSprite[21] = 0;
						break;
					}
					// Holding times out when slot 21 counts below zero. The checks above take
					// priority over this countdown.
					if ( --moveSprite[21] < 0 )
					{
						motion[12] = 0;
						iJumpStart = 18;
						moveSprite[21] = 0;
						break;
					}
					if ( iLoop == 0 )
					{
						aiEnabled2 = false;
						tacticAttack = moveSprite[12];
						if ( ( keyState & 0x10 ) != 0 )
						{
							moveSprite[2] = 128;
							keyState = 0;
						}
					}
					break;

				case 8:

					motion[11] = 1;

					if ( iLoop == 0 )
					{
						if ( ( ( keyState & 0x20 ) != 0 ) && goalScored )
						{
							attackReady = true;
							// Holding the key adds 7 per call up to 70, so a full charge takes 10
							// calls. Releasing with more than 7 arms the shot through
							// bonusPending1.
							attackRange += 7;
							if ( attackRange > 70 ) { attackRange = 70; }
						}
						else
						{
							if ( attackRange > 7 )
							{
								bonusPending1 = true;
							}
						}

						if ( ( ( keyState & 0x10 ) != 0 ) && hasBoost )
						{
							blocked = true;
							cursorSpeed += 7;
							if ( cursorSpeed > 70 ) { cursorSpeed = 70; }
						}
						else
						{
							if ( cursorSpeed > 7 )
							{
								bonusReady = true;
							}
						}

						if ( ( attackReady == false ) && ( blocked == false ) )
						{
							leftTarget = -1;
							fallbackSlot = -1;
							lastTick = -1;
							directPass = false;
						}

						tacticAttack = moveSprite[12];

						setHeading(moveSprite, true);

						moveSprite[30]++;

						iAiLook = moveSprite[12];
						iStopping = 0;

						if ( !blocked && !attackReady )
						{
							// x relative to the field centre (48 on a 96-wide field). y is
							// mirrored below so that small values always mean the same end for
							// both teams.
							int iXCom = ( moveSprite[0] >> 16 ) - 48;
							int iYCom = moveSprite[1] >> 16;

							if ( ballRefs[iLoop][6] == 1 ) { iYCom = 160 - iYCom; }

							if ( ( iYCom < 60 )
								&& ( ( iXCom < -30 ) || ( iXCom > 30 ) )
								&& ( moveSprite[28] != -1 ) )
							{
								fallbackSlot = leftTarget = moveSprite[28];
								lastTick = -1;
							}
							else
							{
								lastTick = moveSprite[27];
								fallbackSlot = moveSprite[26];
							}

							if ( ( ( ( iYCom < 60 ) && ( ( iXCom >= -30 ) && ( iXCom <= 30 ) ) )
									|| ( ( iYCom > 60 ) && ( iYCom < 80 ) ) )
								&& ( lastTick != -1 ) && canDefend )
							{
								directPass = true;
							}
						}

						if ( bonusReady && hasBoost )
						{
							if ( ( lastTick == -1 ) && ( fallbackSlot == -1 ) && ( leftTarget == -1 ) )
							{
								if ( moveSprite[30] > 4 )
								{
									startMove(moveSprite, moveSprite[25] << 3, 250, false);
									moveSprite[11] = 18;
								}
							}
							else
							{
								int xPos = 200;
								int iType = 0;

								// A weak charge (under 35) prefers lastTick, and a strong one
								// prefers fallbackSlot. A known leftTarget always wins and passes
								// -1 as the position.
								if ( cursorSpeed < 35 )
								{
									if ( ( iLoop == 0 ) && directPass && ( lastTick != -1 ) )
									{
										int target = lastTick;
										updateUnit(moveSprite, iLoop, entities[iLoop][target]);
										activeSprites[iLoop] = entities[iLoop][target];
									}
									else
									{
										int target;
										if ( leftTarget != -1 )
										{
											xPos = -1;
											target = leftTarget;
										}
										else if ( lastTick != -1 ) { target = lastTick; }
										else { target = fallbackSlot; }

										setPosition(moveSprite, iLoop, xPos, target);
										activeSprites[iLoop] = entities[iLoop][target];
									}
								}
								else
								{
									int target;
									if ( leftTarget != -1 )
									{
										xPos = -1;
										target = leftTarget;
									}
									else if ( fallbackSlot != -1 ) { target = fallbackSlot; }
									else { target = lastTick; }

									setPosition(moveSprite, iLoop, xPos, target);
									activeSprites[iLoop] = entities[iLoop][target];
								}

								moveSprite[11] = 3;
							}
							keyState &= ~0x10;
						}
						else if ( goalScored && bonusPending1 )
						{
							planMove(moveSprite, iLoop, 5, false);
							menuLoop1 = true;
							moveSprite[11] = 18;
							keyState &= ~0x20;
						}
					}
					else
					{
						// computer control

						if ( moveSprite[21] > 0 ) { moveSprite[21]--; }

						int iAntiFactor = aiHandicap;

						if ( uTable != 0 )
						{
							iAntiFactor += 100;
						}

						int iPower = moveSprite[19];

						if ( iPower < 100 )
						{
							iAntiFactor += 100 - iPower;
							if ( iAntiFactor > 256 ) { iAntiFactor = 256; }
						}

						// Worked example: iAntiFactor 128 with a top byte of 5 in slot 34 gives
						// 256-128*5/10 = 192. A larger factor means the player stops sooner.
						iStopping = 256 - iAntiFactor * ( moveSprite[34] >> 24 & 0xff ) / 10;

						int iButton;
						if ( iLoop == 0 )
						{
							// Unlike the human lookup above, the computer uses byte 0 for team 0
							// and byte 3 for team 1.
							iButton = ( moveSprite[12] << 2 ) + 0;
						}
						else
						{
							iButton = ( moveSprite[12] << 2 ) + 3;
						}

						int iCourtY;
						if ( moveSprite[18] == 0 )
							iCourtY = moveSprite[1] >> 16;
						else
							iCourtY = 160 - ( moveSprite[1] >> 16 );

						int iOffset;
						if ( iCourtY > 30 )
						{
							iOffset = moveSprite[0] - ( ( colRef[iButton] & 0xff ) << 16 ) >> 16;
						}
						else
						{
							iOffset = ( moveSprite[0] >> 16 ) - 48;
						}

						// preferred heading towards the lane
						int iWant;
						if ( moveSprite[18] == 0 )
						{
							// Inside ±12 units of the lane, the player heads straight. Otherwise
							// it turns toward the lane.
							if ( ( iOffset > -13 ) && ( iOffset < 13 ) ) { iWant = 4; }
							else if ( iOffset < 0 ) { iWant = 3; }
							else { iWant = 5; }
						}
						else
						{
							if ( ( iOffset > -13 ) && ( iOffset < 13 ) ) { iWant = 0; }
							else if ( iOffset < 0 ) { iWant = 1; }
							else { iWant = 7; }
						}

						int iDist = ( moveSprite[0] >> 16 ) - 48;

						if ( iDist < 0 ) { iDist = -iDist; }

						moveSprite[30]++;

						if ( moveSprite[30] > 1 )
						{
							iAiLook = moveSprite[12];
							if ( ( iDist < 24 ) && ( iCourtY < ( 24 - moveSprite[31] ) ) )
							{
								if ( planMove(moveSprite, iLoop, 5, false) )
								{
									moveSprite[11] = 3;
								}
							}
							else if ( ( moveSprite[27] != -1 ) && ( moveSprite[30] > 20 ) )
							{
								setPosition(moveSprite, iLoop, 188, moveSprite[27]);
								activeSprites[iLoop] = entities[iLoop][moveSprite[27]];
								moveSprite[11] = 3;
								cooldown = -1;
							}
							else if ( ( iPower < 144 ) && ( moveSprite[21] == 0 ) )
							{
								// keep turning

								int iHori = moveSprite[25] >> 2;   // old direction
								int iRight;

								if ( moveSprite[18] == 0 )
								{
									iRight = 4;
								}
								else
								{
									iRight = 0;
								}

								// If the current heading is blocked, it tries in order: the wanted
								// heading, the straight default, ±1 step, ±2 steps, and finally a
								// reversal. "- 1 & 7" parses as (iHori-1)&7, so 0 wraps to 7.
								if ( ( colStrip[iHori] != 0 ) || ( ( uTable & 1 << iHori ) != 0 ) )
								{
									int iNew;

									if ( ( colStrip[iWant] == 0 ) && ( ( uTable & 1 << iWant ) == 0 ) )
									{
										iNew = iWant;
									}
									else if ( ( colStrip[iRight] == 0 ) && ( ( uTable & 1 << iRight ) == 0 ) )
									{
										iNew = iRight;
									}
									else
									{
										int iNextRight = iHori + 1 & 7;
										if ( ( colStrip[iNextRight] == 0 ) && ( ( uTable & 1 << iNextRight ) == 0 ) )
										{
											iNew = iNextRight;
										}
										else
										{
											int iNextLeft = iHori - 1 & 7;
											if ( ( colStrip[iNextLeft] == 0 ) && ( ( uTable & 1 << iNextLeft ) == 0 ) )
											{
												iNew = iNextLeft;
											}
											else
											{
												int iFarRight = iHori + 2 & 7;
												if ( ( colStrip[iFarRight] == 0 ) && ( ( uTable & 1 << iFarRight ) == 0 ) )
												{
													iNew = iFarRight;
												}
												else
												{
													int iFarLeft = iHori - 2 & 7;
													if ( ( colStrip[iFarLeft] == 0 ) && ( ( uTable & 1 << iFarLeft ) == 0 ) )
													{
														iNew = iFarLeft;
													}
													else
													{
														iNew = iHori + 4 & 7;
													}
												}
											}
										}
									}

									moveSprite[21] = 8;
									// Slot 25 keeps direction*4. The sine index is direction*32
									// out of 256, and +64 is a quarter turn, giving the cosine.
									// Speed comes from the low byte of slot 34, scaled by >>7.
									moveSprite[25] = iNew << 2;
									int iAngle = iNew << 5;
									moveSprite[3] = sinTable[iAngle] * ( moveSprite[34] & 0xff ) >> 7;
									moveSprite[4] = sinTable[iAngle + 64 & 0xff] * ( moveSprite[34] & 0xff ) >> 7;
									motion[17] = sinTable[iAngle] * 5;
									motion[18] = sinTable[iAngle + 64 & 0xff] * 5;
								}
							}
							else if ( ( ( moveSprite[25] >> 2 ) != iWant )
								&& ( colStrip[iWant] == 0 )
								&& ( ( uTable & 1 << iWant ) == 0 )
								&& ( moveSprite[21] == 0 ) )
							{
								moveSprite[21] = 8;
								moveSprite[25] = iWant << 2;
								int iAngle = iWant << 5;
								moveSprite[3] = sinTable[iAngle & 0xff] * ( moveSprite[34] & 0xff ) >> 7;
								moveSprite[4] = sinTable[iAngle + 64 & 0xff] * ( moveSprite[34] & 0xff ) >> 7;
								motion[17] = sinTable[iAngle] * 5;
								motion[18] = sinTable[iAngle + 64 & 0xff] * 5;
							}
						}
					}

					// Same angle scale as above: (direction*4)<<3 equals direction*32.
					iAiDir = moveSprite[25] << 3;
					break;

				case 10:
				{
					int[] carrier = activeSprites[iLoop ^ 1];
					int iDx = moveSprite[0] - carrier[0] >> 16;
					int iDy = moveSprite[1] - carrier[1] >> 16;
					int iDistSq = iDx * iDx + iDy * iDy;

					if ( iLoop == 0 )
					{
						tacticAttack = moveSprite[12];
						setHeading(moveSprite, false);
						if ( allClear )
						{
							steerIfAligned(moveSprite, motion[0] + motion[3], motion[1] + motion[4], 0);
						}

						// The limits are -10 and 106 for x and -10 and 170 for y, in 16.16 fixed
						// point. That is 10 units beyond a 96x160 field.
						if ( moveSprite[0] < -655360 ) { moveSprite[0] = -655360; }
						if ( moveSprite[0] > 6946816 ) { moveSprite[0] = 6946816; }
						if ( moveSprite[1] < -655360 ) { moveSprite[1] = -655360; }
						if ( moveSprite[1] > 11141120 ) { moveSprite[1] = 11141120; }

						if ( ( keyState & 0x20 ) != 0 )
						{
							iJumpStart = 30;
							keyState &= ~0x20;
							break;
						}

						// A tackle needs distance under 3. Its chance is the second byte of slot
						// 34 out of 256.
						if ( ( iDistSq < 9 ) && ( carrier[14] == 1 ) && ( ( nextRandom() & 0xff ) < ( moveSprite[34] >> 8 & 0xff ) ) )
						{
							carrier[14] = 0;
							activeSprites[iLoop ^ 1][14] = 0;
							applyCommand(carrier, ballRefs[iLoop ^ 1], 0, 0, 20);
							allClear = decideAction(moveSprite, iLoop);
						}
						break;
					}

					if ( moveSprite[24] > 0 ) { iDy = -iDy; }

					if ( carrier[14] == 0 )
					{
						iJumpStart = 18;
						break;
					}

					if ( iDy < 0 )
					{
						iJumpStart = 19;
						break;
					}

					// Re-steers only when farther than 12 and the carrier's heading has changed
					// since the last steer. Slot 20 remembers that heading.
					if ( ( iDistSq > 144 ) && ( moveSprite[20] != carrier[25] ) )
					{
						int iTargetX;
						int iTargetY;
						if ( ( activeMask & carrier[7] ) != 0 )
						{
							// When the carrier's mask bit is set, the aim leads the carrier by 16
							// ticks of its velocity.
							iTargetX = carrier[0] + ( carrier[3] << 4 );
							iTargetY = carrier[1] + ( carrier[4] << 4 );
						}
						else
						{
							iTargetX = carrier[0];
							iTargetY = carrier[1];
						}
						moveSprite[20] = carrier[25];
						steerToward(moveSprite, iTargetX, iTargetY, iLoop);
						break;
					}

					// Between distance 5 and 7, a jump is tried with one eighth of the tackle
					// chance.
					if ( ( iDistSq < 49 ) && ( iDistSq > 25 ) && ( ( nextRandom() & 0xff ) < ( moveSprite[34] >> 8 & 0xff ) >> 3 ) )
					{
						iJumpStart = 30;
						break;
					}

					if ( ( iDistSq < 9 ) && ( ( nextRandom() & 0xff ) < ( moveSprite[34] >> 8 & 0xff ) ) )
					{
						carrier[14] = 0;

						if ( ( ( iLoop ^ 1 ) == 0 ) && ( carrier[12] < 9 ) )
						{
							if ( gameData.aiTactic > 0 )
							{
								if ( ( gameData.game_mode2 != 0 ) && ( ( nextRandom() & 0xff ) > 220 ) && ( blinkEnabled == false ) )
								{
									applyCommand(carrier, ballRefs[iLoop ^ 1], 0, 0, 45);
									carrier[32] = 3;
									blinkEnabled = true;
									allClear = decideAction(moveSprite, iLoop);
									menuLoop1 = true;
									break;
								}
							}
						}

						if ( ( nextRandom() & 0xff ) <= 190 )
						{
							if ( gameData.aiTactic == 0 )
							{
								int iAnim;
								if ( ( nextRandom() & 0xff ) > 128 ) { iAnim = 31; }
								else { iAnim = 3; }

								applyCommand(moveSprite, ballRefs[iLoop], 0, 0, iAnim);
								moveSprite[22] = 54;
								break;
							}
						}

						applyCommand(carrier, ballRefs[iLoop ^ 1], 0, 0, 20);
						allClear = decideAction(moveSprite, iLoop);
						menuLoop1 = true;
					}
					break;
				}

				case 11:
				{
					int[] carrier = activeSprites[iLoop ^ 1];
					int iDx = moveSprite[0] - carrier[0] >> 16;
					int iDy = moveSprite[1] - carrier[1] >> 16;
					int iDistSq = iDx * iDx + iDy * iDy;

					if ( moveSprite[24] > 0 ) { iDy = -iDy; }

					if ( ( iDy >= 0 ) && ( carrier[14] != 0 ) )
					{
						if ( iDistSq < 9 )
						{
							carrier[14] = 0;
							applyCommand(carrier, ballRefs[iLoop ^ 1], 0, 0, 20);
							allClear = decideAction(moveSprite, iLoop);
							menuLoop1 = true;
							break;
						}
						if ( ( iDistSq > 144 ) && ( moveSprite[20] != carrier[25] ) )
						{
							iJumpStart = 10;
						}
						break;
					}
					iJumpStart = 3;
					break;
				}

				case 13:
				{
					int slot = selectTarget(moveSprite, iLoop, 0);

					if ( moveSprite[0] >> 16 < 48 ) { moveSprite[25] = 8; }
					else { moveSprite[25] = 24; }

					if ( slot >= 0 )
					{
						moveSprite[27] = slot;
						moveSprite[8] = 0;
						setPosition(moveSprite, iLoop, 184, slot);
						applyCommand(moveSprite, ballRefs[iLoop], 0, 0, 37);
						iJumpStart = -1;
						cooldown = -1;
						activeSprites[iLoop] = entities[iLoop][moveSprite[27]];
						animSpeed = 4096;
						selectedIndex = -1;
						if ( iLoop == 1 ) { menuLoop1 = true; }
					}
					break;
				}

				case 15:
				{
					if ( ( iLoop == 1 ) && ( ( keyState & 0x10 ) != 0 ) && ( spawnDelay <= 0 ) )
					{
						refreshGroup(ballRefs[0]);
						refreshGroup(ballRefs[1]);
						iJumpStart = 15;
						spawnDelay = 12;
						flashTimer = 8;
					}

					int slot = selectTarget(moveSprite, iLoop, 12);
					if ( slot >= 0 )
					{
						pendingSlot = slot;
						selectedIndex = -1;
						iJumpStart = 16;
					}
					if ( iLoop == 1 ) { menuLoop1 = true; }
					break;
				}

				case 17:
					moveSprite[27] = pendingSlot;
					setPosition(moveSprite, iLoop, 192, pendingSlot);
					cooldown = -1;
					activeSprites[iLoop] = entities[iLoop][moveSprite[27]];
					moveSprite[11] = 3;
					animSpeed = 4096;
					if ( iLoop == 1 ) { menuLoop1 = true; }
					break;

				case 18:
				{
					int iDx = moveSprite[0] - motion[0] >> 16;
					int iDy = moveSprite[1] - motion[1] >> 16;
					int iDistSq = iDx * iDx + iDy * iDy;

					if ( !allClear )
					{
						if ( moveSprite[24] > 0 ) { iDy = -iDy; }

						if ( iLoop == currentSide )
						{
							iJumpStart = 3;
							break;
						}
						if ( iDy > 0 )
						{
							iJumpStart = 10;
							break;
						}
						iJumpStart = 19;
						break;
					}

					if ( iDistSq > 9 )
					{
						// Slot 20 holds last call's distance. It re-steers when the countdown
						// expires or the gap grows. The aim is the ball plus 4 ticks of its
						// velocity.
						if ( ( moveSprite[21]-- <= 0 ) || ( iDistSq > moveSprite[20] ) )
						{
							steerToward(moveSprite, motion[0] + ( motion[3] << 2 ), motion[1] + ( motion[4] << 2 ), iLoop);
							moveSprite[21] = 8;
						}
						moveSprite[20] = iDistSq;
					}
					break;
				}

				case 19:
				{
					int[] other = activeSprites[iLoop ^ 1];
					int[] carrier = activeSprites[iLoop ^ 1];
					int iDx = moveSprite[0] - carrier[0] >> 16;
					int iDy = moveSprite[1] - carrier[1] >> 16;
					int iDistSq = iDx * iDx + iDy * iDy;

					if ( allClear )
					{
						iJumpStart = 18;
						break;
					}

					if ( moveSprite[24] > 0 ) { iDy = -iDy; }

					if ( iLoop == currentSide )
					{
						iJumpStart = 3;
					}
					else if ( iDy > 0 )
					{
						iJumpStart = 10;
					}
					else
					{
						if ( ( moveSprite[21]-- <= 0 ) || ( iDistSq > moveSprite[20] ) )
						{
							steerToward(moveSprite, carrier[0], carrier[1], iLoop);
							moveSprite[21] = 8;
						}

						if ( iDistSq < 9 )
						{
							int iGap = ballRefs[iLoop ^ 1][8] - ballRefs[iLoop][8];
							if ( iGap < 0 ) { iGap = 0; }

							// Each point of score gap adds 32/256. A gap of 0 gives 12.5%, 3 gives
							// 50%, and 7 or more is certain.
							int iChance = ( iGap << 5 ) + 32;

							if ( ( activeMask & carrier[7] ) == 0 )
							{
								carrier[14] = 0;
								applyCommand(carrier, ballRefs[iLoop ^ 1], 0, 0, 20);
								allClear = decideAction(moveSprite, iLoop);
								menuLoop1 = true;
							}
							else if ( ( nextRandom() & 0xff ) < iChance )
							{
								iJumpStart = 30;
							}
						}
					}
					moveSprite[20] = iDistSq;
					break;
				}

				case 23:
				{
					int slot = selectTarget(moveSprite, iLoop, 20);
					if ( slot >= 0 )
					{
						int[] target = entities[iLoop][slot];
						int iDx = moveSprite[0] - target[0] >> 16;
						int iDy = moveSprite[1] - target[1] >> 16;

						if ( iDx * iDx + iDy * iDy < 225 )
						{
							moveSprite[27] = slot;
							setPosition(moveSprite, iLoop, 192, slot);
							cooldown = -1;
						}
						else
						{
							moveSprite[28] = slot;
							setPosition(moveSprite, iLoop, -1, slot);
						}

						activeSprites[iLoop] = entities[iLoop][slot];
						moveSprite[11] = 3;
						animSpeed = 4096;
						selectedIndex = -1;
					}
					if ( iLoop == 1 ) { menuLoop1 = true; }
					break;
				}

				case 25:
				{
					if ( ( iLoop == 1 ) && ( ( keyState & 0x10 ) != 0 ) && ( spawnDelay <= 0 ) )
					{
						refreshGroup(ballRefs[0]);
						refreshGroup(ballRefs[1]);
						iJumpStart = 25;
						spawnDelay = 12;
						flashTimer = 8;
					}

					int slot = selectTarget(moveSprite, iLoop, 12);
					if ( slot >= 0 )
					{
						pendingSlot = slot;
						selectedIndex = -1;
						iJumpStart = 17;
					}
				}
				// falls through: the ball stays in front of the holder

				case 24:
				{
					int iAngle = moveSprite[25] << 3;
					motion[0] = moveSprite[0] + sinTable[iAngle] * 2;
					motion[1] = moveSprite[1] + sinTable[iAngle + 64 & 0xff] * 2;
					motion[2] = 0;
					if ( iLoop == 1 ) { menuLoop1 = true; }
					break;
				}

				case 27:
				{
					int slot = selectTarget(moveSprite, iLoop, 20);
					if ( slot >= 0 )
					{
						savedTag = moveSprite[33];
						lastSlot = moveSprite[12];
						lastKind = (byte) lastSlot;

						int iCourtY;
						if ( moveSprite[18] == 0 )
						{
							iCourtY = moveSprite[1] >> 16;
						}
						else
						{
							iCourtY = 160 - ( moveSprite[1] >> 16 );
						}

						if ( ( iLoop == 1 ) && ( ( nextRandom() & 0xff ) < 196 ) && ( iCourtY < 53 ) )
						{
							// The offset is either -7 or 9.
							planMove(moveSprite, iLoop, ( nextRandom() & 1 ) * 16 - 7, false);
						}
						else
						{
							moveSprite[27] = slot;
							setPosition(moveSprite, iLoop, 184, slot);
							activeSprites[iLoop] = entities[iLoop][moveSprite[27]];
						}

						moveSprite[11] = 3;
						animSpeed = 4096;
						selectedIndex = -1;
						cooldown = -1;
						menuLoop1 = true;
					}
					break;
				}

				case 29:
					if ( !kickLocked )
					{
						int iKick = 0;

						// With iLoop only 0 or 1, this is the computer branch for team 1 unless
						// gameMode is 2.
						if ( ( iLoop != 0 ) && ( ( iLoop != 1 ) || ( gameMode != 2 ) ) )
						{
							if ( ballRefs[0][5] + ballRefs[1][5] >= 22 )
							{
								iKick = 1;
							}
						}
						else
						{
							if ( ( keyState & 0x20 ) != 0 )
							{
								attackRange += 7;
								if ( attackRange > 70 ) { attackRange = 70; }
							}
							else if ( attackRange > 7 )
							{
								bonusPending1 = true;
								tacticAttack = moveSprite[12];
								iKick = 1;
							}
							stateTimer = 36;
						}

						if ( aiEnabled && ( iLoop == 1 ) && ( stateTimer-- <= 0 ) )
						{
							iKick = 1;
						}

						if ( iKick == 1 )
						{
							savedTag = moveSprite[33];
							lastSlot = moveSprite[12];
							lastKind = (byte) lastSlot;

							if ( ( iLoop == 1 ) && ( gameMode == 1 ) )
							{
								// aimOffset falls in -16..16. attackRange = 70*(100..131)>>8,
								// which lies in 27..35.
								aimOffset = ( nextRandom() & 0x3f ) - 31 >> 1;
								aimDelay = ( 5 + nextRandom() % 5 ) * 5;
								attackRange = 70 * ( ( nextRandom() & 0x1f ) + 100 ) >> 8;
							}

							planMove(moveSprite, iLoop, 1, false);
							moveSprite[11] = 3;

							// State 524288 leads into the 1048576 wait for 72 calls instead of
							// returning to play.
							if ( animSpeed == 524288 )
							{
								stateTimer = 72;
								animSpeed = 1048576;
							}
							else
							{
								animSpeed = 4096;
							}
						}
					}
					if ( iLoop == 1 ) { menuLoop1 = true; }
					break;

				case 30:
				{
					int iDx = moveSprite[0] - motion[0] >> 16;
					int iDy = moveSprite[1] - motion[1] >> 16;

					// Distance under about 2.4. With more than 102 out of 256 (about 60%), the
					// ball is knocked loose. Otherwise it becomes a contest.
					if ( ( iDx * iDx + iDy * iDy < 6 ) && ( activeSprites[iLoop ^ 1][14] == 1 ) )
					{
						if ( ( nextRandom() & 0xff ) > 102 )
						{
							// knock the ball loose
							activeSprites[iLoop ^ 1][14] = 0;
							applyCommand(activeSprites[iLoop ^ 1], ballRefs[iLoop ^ 1], 0, 0, 31);
							allClear = decideAction(moveSprite, iLoop);
							if ( iLoop == 1 ) { menuLoop1 = true; }
							break;
						}
						beginMove(currentSide, moveSprite, activeSprites[iLoop ^ 1]);
					}
					break;
				}

				default:
					break;
				}

				// -1 means no command. Any case that sets a state gets it applied here exactly
				// once, after the switch.
				if ( iJumpStart != -1 )
				{
					applyCommand(moveSprite, ballRefs[iLoop], 0, 0, iJumpStart);
				}
			}

			// direction of the ball while the player holds it
			int[] holder = activeSprites[currentSide];
			if ( holder[14] == 1 )
			{
				// holder[25] from 5 to 15 sends the held ball one way and other headings the other
				// way.
				if ( ( holder[25] > 4 ) && ( holder[25] < 16 ) )
				{
					motion[15] = 2;
				}
				else
				{
					motion[15] = -2;
				}
			}
			else motion[15] = 0;

			updateTargets(iAiLook, iAiDir, iStopping);

			if ( ( animSpeed == 4096 ) || ( animSpeed == 8192 ) )
			{
				baseScore = ( (int) System.currentTimeMillis() - elapsed ) / msPerTick;

				int iLimit;
				if ( orientation == 0 )
				{
					iLimit = 45;
				}
				else
				{
					iLimit = 15;
				}

				int iAllowed;
				if ( bonus == 0 )
				{
					// iAllowed 0 keeps the match running while the ball is within 40 units of the
					// relevant end. bonus swaps which end counts.
					iAllowed = ( ( currentSide == 0 ) && ( ( motion[1] >> 16 ) - 120 > 0 ) ) ||
						( ( currentSide == 1 ) && ( ( motion[1] >> 16 ) - 40 < 0 ) ) ? 0 : 1;
				}
				else
				{
					iAllowed = ( ( currentSide == 1 ) && ( ( motion[1] >> 16 ) - 120 > 0 ) ) ||
						( ( currentSide == 0 ) && ( ( motion[1] >> 16 ) - 40 < 0 ) ) ? 0 : 1;
				}

				// While lastKind is 0, the time limit never ends play.
				if ( lastKind == 0 ) { iAllowed = 0; }

				// Caps the clock at the limit (45 or 15) so it stops counting while play
				// continues.
				if ( baseScore > iLimit )
				{
					baseScore = iLimit;
				}

				// time limit reached
				if ( ( baseScore >= iLimit ) && ( iAllowed != 0 ) )
				{
					soundPlayer.playWav(1, false);
					keyState = 0;
					resetFlags();
					stateTimer = 72;
					runAction(ballRefs[0], 5, false);
					runAction(ballRefs[1], 5, false);
					// Values under 4096 skip the whole block above on later calls.
					animSpeed = 16;
				}
			}

			if ( animSpeed == 1048576 )
			{
				stateTimer--;
				if ( stateTimer < 0 )
				{
					if ( turnCount >= 1 )
					{
						// Entries at -1 are pending. Each plays its sound once and is then set to
						// 0. Turns 1..9 use slots 0..8. Later turns, or a used slot, alternate
						// between 8 and 9 by parity, since "- 1 & 1" parses as (turnCount-1)&1.
						if ( ( turnCount < 10 ) && ( eventHistory[turnCount - 1] == -1 ) )
						{
							eventHistory[turnCount - 1] = 0;
							soundPlayer.playWav(0, false);
						}
						else if ( eventHistory[8 + ( turnCount - 1 & 1 )] == -1 )
						{
							eventHistory[8 + ( turnCount - 1 & 1 )] = 0;
							soundPlayer.playWav(0, false);
						}
					}

					stateTimer = 36;

					animSpeed = 2048;
				}
			}
		}

		updateSprites();

		// bounce the ball off the field edges
		if ( ( motion[0] >> 16 < -15 ) && ( motion[3] < 0 ) )
		{
			// The velocity is flipped only while moving outward, so a ball that is still past the
			// edge is not flipped back on the next call. The bounds are -15..111 for x and
			// -12..172 for y.
			motion[3] = -motion[3];
		}
		else if ( ( motion[0] >> 16 > 111 ) && ( motion[3] > 0 ) )
		{
			motion[3] = -motion[3];
		}

		if ( ( motion[1] >> 16 < -12 ) && ( motion[4] < 0 ) )
		{
			motion[4] = -motion[4];
		}
		else if ( ( motion[1] >> 16 > 172 ) && ( motion[4] > 0 ) )
		{
			motion[4] = -motion[4];
		}
	}
}
