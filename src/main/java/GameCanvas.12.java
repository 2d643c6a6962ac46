import javax.microedition.lcdui.Canvas;

class GameCanvas extends Canvas implements Runnable {

	public static GameState gameData;
	private static int animSpeed;
	public static int variant;
	private static int[] ballPosition;
	public static int[][] ballRefs;
	public static int[][][] entities;
	private static int currentSide;
	private static int bestIndex;
	private static int[] sinTable;
	private static byte[] offsetTable = { 30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3,
			5 };
	private static byte[] byteBuf = new byte[10];
	private static short[] coordPairs = { 426, 392, 424, 390, 1733, 56, 1731,
			55 };
	private static int cameraMode;
	public static int goalsHome;
	public static int goalsAway;
	private static float cameraAngle;
	private static float cameraHeight;
	private static float cameraDistance2;
	private static float[] cameraPos = new float[3];
	private static float[] colorBuffer = new float[3];
	private static float cameraPitch = 0.0F;
	private static boolean replayActive = false;
	private static int replayFps = 5;
	private static float savedDistance = 0.0F;
	private static int[][] particles = new int[1600][3];
	private static int[] bucketCounts = new int[33];
	private static int[][] eventBuf = new int[32][3];
	private static int[] ballScreen = new int[3];
	private static int[] colorTable = new int[3];
	private static float[] angles = new float[3];
	private static int dirBias;
	public static boolean cheatEnabled = false;
	public static int animFrame = 0;
	public static int animTimer = 250;
	private static boolean active = false;
	private static int fadeCounter = 0;
	private static float targetYaw = 0.0F;
	private static float nextYaw = 0.0F;
	private static float windZ = 0.0F;
	private static float airDensity = 0.0F;
	private static float dragCoeff = 0.0F;
	private static float liftCoeff = 0.0F;
	private static boolean bounceFlag = false;
	private static float maxStep = 1.5F;
	private static boolean camFollow = false;
	private static boolean chase = false;

	// Multiplies the matrix by a translation matrix built from (x, y, z).
	private static void translate(float x, float y, float z, float[] matrix,
			float[] out) {
		float[] translation = new float[16];
		setIdentity(translation);
		// Row-major with the offset in the last column, so this acts on column vectors.
		translation[3] = x;
		translation[7] = y;
		translation[11] = z;
		multiplyMatrix(matrix, translation, out);
	}

	// 4x4 row-major product; out may be one of the inputs.
	private static void multiplyMatrix(float[] left, float[] right, float[] out) {
		float[] result = new float[16];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				result[row * 4 + col] = left[row * 4] * right[col]
						+ left[row * 4 + 1] * right[4 + col]
						+ left[row * 4 + 2] * right[8 + col]
						+ left[row * 4 + 3] * right[12 + col];
			}
		}
		for (int i = 0; i < 16; i++) {
			out[i] = result[i];
		}
	}

	private static void setIdentity(float[] matrix) {
		for (int i = 0; i < 16; i++) {
			// i % 5 == 0 hits 0, 5, 10 and 15, the diagonal of a 4x4 row-major matrix.
			matrix[i] = (i % 5 == 0) ? 1.0F : 0.0F;
		}
	}

	// Transforms a 4-component vector, either as a row vector (vector * matrix)
	// or as a column vector (matrix * vector).
	private static void transformVector(float[] vector, float[] matrix,
			float[] out, boolean asRow) {
		// A temporary result lets out be the same array as vector.
		float[] result = new float[4];
		for (int i = 0; i < 4; i++) {
			if (asRow) {
				result[i] = vector[0] * matrix[i] + vector[1] * matrix[4 + i]
						+ vector[2] * matrix[8 + i] + vector[3] * matrix[12 + i];
			} else {
				result[i] = vector[0] * matrix[i * 4] + vector[1]
						* matrix[i * 4 + 1] + vector[2] * matrix[i * 4 + 2]
						+ vector[3] * matrix[i * 4 + 3];
			}
		}
		for (int i = 0; i < 4; i++) {
			out[i] = result[i];
		}
	}

	private static void updateCameraTarget(float x, float y, float z) {
		switch (goalsHome) {
		case 0:
			cameraMode = 2;
			cameraAngle = 90.0F;
			cameraHeight = 55.0F;
			cameraPos[0] = x;
			cameraPos[1] = y;
			cameraPos[2] = 0.0F;
			break;
		case 1:
			cameraMode = 2;
			cameraAngle = 0.0F;
			cameraHeight = 55.0F;
			cameraPos[0] = x;
			cameraPos[1] = y;
			cameraPos[2] = 0.0F;
			break;
		case 2:
			cameraMode = 2;
			cameraAngle = 45.0F;
			cameraHeight = 55.0F;
			cameraPos[0] = x;
			cameraPos[1] = y;
			cameraPos[2] = 0.0F;
		}

		switch (goalsAway) {
		case 0:
			cameraDistance2 = 40.0F;
			break;
		case 1:
			cameraDistance2 = 75.0F;
			break;
		case 2:
			cameraDistance2 = 90.0F;
		}

		int useFieldCoords;
		// Only for these five flag values, team 0, and a bestIndex entity strictly inside the
		// field.
		if (((animSpeed == 8192) || (animSpeed == 16384) || (animSpeed == 32768)
				|| (animSpeed == 65536) || (animSpeed == 131072))
				&& (currentSide == 0)
				&& (bestIndex >= 0)
				&& (entities[0][bestIndex][0] < 6291456)
				&& (entities[0][bestIndex][0] > 0)
				&& (entities[0][bestIndex][1] < 10485760)
				&& (entities[0][bestIndex][1] > 0)) {
			// Positions are 16.16 fixed point on a 96 by 160 field; this centres on midfield and
			// scales. Example: x = 6291456 (96.0) gives (96-48)*1.3541666 = 65, and y = 10485760
			// gives 80*1.2 = 96.
			cameraPos[0] = ((entities[0][bestIndex][0] / 65536.0F - 48.0F) * 1.3541666F);
			cameraPos[1] = ((entities[0][bestIndex][1] / 65536.0F - 80.0F) * 1.2F);
			cameraPos[2] = 0.0F;
			// Keeps the raw fixed-point position and marks it as set.
			ballScreen[2] = 1;
			ballScreen[0] = entities[0][bestIndex][0];
			ballScreen[1] = entities[0][bestIndex][1];
		}

		if ((animSpeed != 2) && (animSpeed != 32768) && (animSpeed != 8192)) {
			// 786432 masks the two state bits 0x40000 and 0x80000
			if ((gameData.mode2 != 4) && ((animSpeed & 786432) == 0)) {
				if (animSpeed == 16) {
					active = true;
					fadeCounter = 5;
					chase = false;

				} else {
					active = false;
					camFollow = false;
					chase = false;
				}
			} else {
				useFieldCoords = 0;
				int followSide;
				// In mode2 4, side 1 is followed whatever currentSide is.
				if (gameData.mode2 != 4) {
					if (currentSide == 0) {
						followSide = 1;
					} else {
						followSide = 0;
					}
				} else {
					followSide = 1;
				}

				if (followSide == 1) {
					// chase is set for variant 2, or when a state bit is set and currentSide is 0.
					if ((((animSpeed & 786432) == 0) || (currentSide != 0))
							&& (variant != 2)) {
						chase = false;
					} else {
						chase = true;
					}

					active = true;
					fadeCounter = 4;
				} else {
					active = false;
					camFollow = false;
					chase = false;
				}
			}
		} else {
			switch (animSpeed) {
			case 2:
				// A pending 1 is kept so the one-shot setup in case 1 below still runs.
				if (fadeCounter != 1) {
					fadeCounter = 0;
				}
				break;
			case 8192:
			case 32768:
				// The first entry uses 3, which sets camFollow, so later updates use 2.
				if (camFollow) {
					fadeCounter = 2;
				} else {
					fadeCounter = 3;
				}
				break;
			}
			active = true;
			chase = false;
		}

		if (active) {
			useFieldCoords = 1;
			switch (fadeCounter) {
			case 0:
				airDensity = 48.0F;
				dragCoeff = 80.0F;
				windZ = cameraAngle;
				nextYaw = cameraAngle;
				targetYaw = 90.0F;
				break;
			case 1:
				colorBuffer[0] = 0.0F;
				colorBuffer[1] = 92.0F;
				// Case 1 runs once and drops back to 0 for later updates.
				fadeCounter = 0;
				targetYaw = 90.0F;
				cameraPitch = 1.0F;
				windZ = 90.0F;
				nextYaw = 90.0F;
				bounceFlag = true;
				maxStep = 1.5F;
				replayFps = 20;
				if (cheatEnabled) {
					liftCoeff = 75.0F;
				} else {
					liftCoeff = 40.0F;
				}
				savedDistance = 100.0F;
				break;
			case 2:
				useFieldCoords = 0;
				airDensity = cameraPos[0];
				dragCoeff = cameraPos[1];
				// 5242880 is 80.0, half the 160 field length, so the yaw depends on which half the
				// ball is in.
				if (ballPosition[1] < 5242880) {
					targetYaw = 135.0F;
				} else {
					targetYaw = 45.0F;
				}
				liftCoeff = 75.0F;
				break;
			case 3:
				useFieldCoords = 0;
				airDensity = colorBuffer[0];
				dragCoeff = colorBuffer[1];
				camFollow = true;
				targetYaw = cameraAngle;
				if (ballPosition[1] < 5242880) {
					windZ = 135.0F;
					nextYaw = 135.0F;
					bounceFlag = false;
				} else {
					windZ = 45.0F;
					nextYaw = 45.0F;
					bounceFlag = true;
				}
				break;
			case 4:
				useFieldCoords = 0;
				airDensity = 0.0F;
				if (ballPosition[1] > 5242880) {
					dragCoeff = 92.0F;
					targetYaw = 1.0F;
				} else if (gameData.mode2 != 4) {
					dragCoeff = -92.0F;
					targetYaw = 179.0F;
				} else {
					dragCoeff = 92.0F;
					targetYaw = 1.0F;
				}
				liftCoeff = 50.0F;
				break;
			case 5:
				useFieldCoords = 0;
				airDensity = 0.0F;
				dragCoeff = 92.0F;
				targetYaw = 0.0F;
				bounceFlag = false;
				liftCoeff = 75.0F;
			}
			if (useFieldCoords == 1) {
				// airDensity and dragCoeff hold field units here; (48, 80) maps to (0, 0), the
				// field centre.
				cameraPos[0] = ((airDensity * 65536.0F / 65536.0F - 48.0F) * 1.3541666F);
				cameraPos[1] = ((dragCoeff * 65536.0F / 65536.0F - 80.0F) * 1.2F);
				cameraPos[2] = 0.0F;
			} else {
				cameraPos[0] = airDensity;
				cameraPos[1] = dragCoeff;
				cameraPos[2] = 0.0F;
			}
			cameraDistance2 = liftCoeff;
			// Truncates the angle to whole degrees.
			cameraAngle = (int) targetYaw;
		} else {
			replayFps = 5;
			targetYaw = cameraAngle;
		}

		// Setting the baseline to the target skips easing for this one update, so the camera
		// jumps.
		if (replayActive) {
			colorBuffer[0] = cameraPos[0];
			colorBuffer[1] = cameraPos[1];
			colorBuffer[2] = cameraPos[2];
			savedDistance = cameraDistance2;
			replayActive = false;
		}

		// Eases from the last update's value toward the new target by 1/replayFps of the gap.
		// Previous 0, target 10 and replayFps 5 give 2; replayFps 20 moves only 5% per update.
		if (cameraPos[0] != colorBuffer[0]) {
			cameraPos[0] = colorBuffer[0]
					+ (cameraPos[0] - colorBuffer[0]) / replayFps;
		}

		if (cameraPos[1] != colorBuffer[1]) {
			cameraPos[1] = colorBuffer[1]
					+ (cameraPos[1] - colorBuffer[1]) / replayFps;
		}

		if (savedDistance != cameraDistance2) {
			cameraDistance2 = savedDistance
					+ (cameraDistance2 - savedDistance) / replayFps;
		}

		// turn towards the target angle by at most maxStep per update
		if (cameraPitch != cameraAngle) {
			// A gap over 180 degrees is turned the other way, taking the shorter arc: from 10
			// toward 350 the delta is 340, so the turn is negative.
			float delta = cameraAngle - cameraPitch;
			boolean turnPositive = false;
			boolean withinStep = false;

			if (delta < 0.0F) {
				delta = -delta;
				if (delta > 180.0F) {
					turnPositive = true;
				}
			} else if (delta < 180.0F) {
				turnPositive = true;
			}

			if (delta <= maxStep) {
				withinStep = true;
			} else {
				if (turnPositive == true) {
					cameraAngle = cameraPitch + maxStep;
				} else {
					cameraAngle = cameraPitch - maxStep;
				}

				if (cameraAngle > 359.0F) {
					cameraAngle -= 360.0F;
				}
			}
		}

		// This update's result becomes the baseline that the next update eases from.
		colorBuffer[0] = cameraPos[0];
		colorBuffer[1] = cameraPos[1];
		colorBuffer[2] = cameraPos[2];
		savedDistance = cameraDistance2;
		cameraPitch = cameraAngle;
		// Picks one of eight 45-degree sectors centred on multiples of 45. The index falls as the
		// angle grows, and both ends (up to 22 and above 337) share 1.
		if (cameraAngle <= 22.0F) {
			dirBias = 1;
		} else if (cameraAngle <= 67.0F) {
			dirBias = 0;
		} else if (cameraAngle <= 112.0F) {
			dirBias = 7;
		} else if (cameraAngle <= 157.0F) {
			dirBias = 6;
		} else if (cameraAngle <= 202.0F) {
			dirBias = 5;
		} else if (cameraAngle <= 247.0F) {
			dirBias = 4;
		} else if (cameraAngle <= 292.0F) {
			dirBias = 3;
		} else if (cameraAngle <= 337.0F) {
			dirBias = 2;
		} else {
			dirBias = 1;
		}

	}

	private static void updateBallRoll() {
		try {
			int rollX = 0;
			int rollY = 0;
			if ((colorTable[0] != ballPosition[0])
					|| (colorTable[1] != ballPosition[1])
					|| (colorTable[2] != ballPosition[2])) {
				int dx = ballPosition[0] - colorTable[0];
				int dy = ballPosition[1] - colorTable[1];
				int sum = dx + dy;
				// Float division: each axis gets its share of dx+dy scaled to 30, plus 10. rollX
				// takes the dy share and rollY the dx share; dx = dy gives 25 on both.
				float ratioX = (float) dx / sum;
				rollX = (int) ((float) dy / sum * 30.0F);
				rollY = (int) (ratioX * 30.0F);
				rollX += 10;
				rollY += 10;
			}

			colorTable[0] = ballPosition[0];
			colorTable[1] = ballPosition[1];
			colorTable[2] = ballPosition[2];
			angles[0] += (float) rollX;

			while (angles[0] > 359.0F) {
				angles[0] -= 360.0F;
			}

			// A negative angle is clamped to 0, not wrapped.
			if (angles[0] < 0.0F) {
				angles[0] = 0.0F;
			}

			angles[1] += (float) rollY;

			while (angles[1] > 359.0F) {
				angles[1] -= 360.0F;
			}

			if (angles[1] < 0.0F) {
				angles[1] = 0.0F;
			}
		} catch (Exception ex) {
			System.out.println("core roll ball error " + ex);
		}

	}

	private static void normalize(float x, float y, float z, float[] out) {
		float lenSq = x * x + y * y + z * z;
		if (lenSq == 0.0F) {
			System.out
					.println("SUM == 0 *********************************************");
			// A zero vector stays zero: 0 divided by sqrt(0.01) is 0, not NaN.
			lenSq = 0.01F;
		}

		float len = (float) Math.sqrt(lenSq);
		out[0] = x / len;
		out[1] = y / len;
		out[2] = z / len;
	}

	private static void resetBuffers() {
		particles = (int[][]) null;
		particles = new int[1600][3];
		bucketCounts = null;
		// Counts restart at zero, so entries fill each bucket from its first slot.
		bucketCounts = new int[51];
		eventBuf = (int[][]) null;
		eventBuf = new int[32][3];

		// Ids are team*11+player, 0 to 21, covering all 22 rows of both teams.
		for (int team = 0; team < 2; team++) {
			for (int player = 0; player < 11; player++) {
				addBucketEntry(entities[team][player][0], team * 11 + player, 1);
			}
		}

		// Must follow all inserts, since eventBuf is filled from the final bucket contents.
		sortBuckets();
	}

	// Puts an entry into one of 50 buckets of 32 slots, chosen by its x value.
	private static void addBucketEntry(int x, int id, int flag) {
		// Integer division runs first, so x is cut to steps of 1/256 of the 96.0 field width
		// before being scaled to 1600 slots. Example: x = 3145728 (48.0) gives 128, then
		// 128*1600>>8 = 800, which is bucket 25. x = 6291456 gives 1600 and is clamped to the last
		// bucket.
		int scaled = x / 24576 * 50 * 32 >> 8;
		int bucketStart = scaled - scaled % 32;
		if (bucketStart >= 1600) {
			bucketStart = 1568;
		} else if (bucketStart < 0) {
			bucketStart = 0;
		}

		// Each bucket has 32 slots, so one bucket must get at most 32 entries between resets; the
		// 22 players always fit.
		particles[bucketStart + bucketCounts[bucketStart / 32]][0] = x;
		particles[bucketStart + bucketCounts[bucketStart / 32]][1] = id;
		particles[bucketStart + bucketCounts[bucketStart / 32]][2] = flag;
		bucketCounts[bucketStart / 32]++;
	}

	// Sorts each bucket by x and copies ids and flags, in order, to eventBuf.
	private static void sortBuckets() {
		int comparisons = 0;
		int outIndex = 0;

		// Buckets are visited in x order, so eventBuf ends up ordered by x across buckets. Only
		// columns 1 and 2 are written.
		for (int count = 0; count < 50; count++) {
			if (bucketCounts[count] != 0) {
				int isSorted = 0;

				// Repeats full pairwise passes until one pass makes no swap.
				while (isSorted == 0) {
					isSorted = 1;

					for (int first = count * 32; first < count * 32
							+ bucketCounts[count] - 1; first++) {
						for (int second = first + 1; second < count * 32
								+ bucketCounts[count]; second++) {
							if (particles[first][0] > particles[second][0]) {
								isSorted = 0;
								int swapX = particles[first][0];
								int swapId = particles[first][1];
								int swapFlag = particles[first][2];
								particles[first][0] = particles[second][0];
								particles[first][1] = particles[second][1];
								particles[first][2] = particles[second][2];
								particles[second][0] = swapX;
								particles[second][1] = swapId;
								particles[second][2] = swapFlag;
							}
							comparisons++;
						}
					}
				}

				for (int entry = count * 32; entry < count * 32
						+ bucketCounts[count]; entry++) {
					eventBuf[outIndex][1] = particles[entry][1];
					eventBuf[outIndex][2] = particles[entry][2];
					outIndex++;
				}
			}
		}

	}

	private static void updateAnimation() {
		int[][] homeTargets = { { 5439488, 5242880, 5439488, 5242880, 3145728,
				4587520, 3473408, 4390912, 3473408, 4784128, 3801088, 4194304,
				3801088, 4980736, 4128768, 4194304, 4128768, 4980736, 3801088,
				4587520 }, { 5439488, 5242880, 5439488, 5242880, 3145728,
				7864320, 3473408, 7667712, 3473408, 8060928, 3801088, 7471104,
				3801088, 8257536, 4128768, 7471104, 4128768, 8257536, 3801088,
				7864320 }, { 5439488, 5242880, 5439488, 5242880, 3145728,
				4587520, 3473408, 4390912, 3473408, 4784128, 3801088, 4194304,
				3801088, 4980736, 4128768, 4194304, 4128768, 4980736, 3801088,
				4587520 }, { 5439488, 5242880, 5439488, 5242880, 3145728,
				4456448, 3145728, 4718592, 3473408, 4980736, 3801088, 4456448,
				3801088, 4718592, 4128768, 4980736, 4456448, 4456448, 4456448,
				4718592 }, { 5439488, 5242880, 5439488, 5242880, 3145728,
				4718592, 3145728, 4456448, 3473408, 4194304, 3801088, 4456448,
				3801088, 4718592, 4128768, 4980736, 4456448, 4718592, 4456448,
				4456448 }, { 3145728, 5177344, 3538944, 5046272, 3932160,
				4915200, 4325376, 4784128, 3932160, 4653056, 4325376, 4521984,
				3932160, 4390912, 3538944, 4259840, 3145728, 4128768, 5439488,
				5242880 }, { 3145728, 4194304, 3473408, 4194304, 3801088,
				4194304, 4128768, 4194304, 3473408, 4456448, 3801088, 4718592,
				3145728, 4980736, 3473408, 4980736, 3801088, 4980736, 4128768,
				4980736 } };
		int[][] awayTargets = {
				{ 3145728, 5505024, 3473408, 5505024, 3801088, 5505024,
						4128768, 5505024, 3473408, 5767168, 3801088, 6029312,
						3145728, 6291456, 3473408, 6291456, 3801088, 6291456,
						4128768, 6291456 },
				{ 3145728, 2228224, 3473408, 2228224, 3801088, 2228224,
						4128768, 2228224, 3473408, 2490368, 3801088, 2752512,
						3145728, 3014656, 3473408, 3014656, 3801088, 3014656,
						4128768, 3014656 },
				{ 3145728, 5505024, 3473408, 5505024, 3801088, 5505024,
						4128768, 5505024, 3473408, 5767168, 3801088, 6029312,
						3145728, 6291456, 3473408, 6291456, 3801088, 6291456,
						4128768, 6291456 },
				{ 3145728, 5505024, 3473408, 5505024, 3801088, 5505024,
						4128768, 5505024, 4456448, 5505024, 3145728, 5767168,
						4456448, 5767168, 3473408, 6029312, 4128768, 6029312,
						3801088, 6291456 },
				{ 3145728, 5308416, 3538944, 5439488, 3932160, 5570560,
						4325376, 5701632, 3932160, 5832704, 4325376, 5963776,
						3932160, 6094848, 3538944, 6225920, 3145728, 6356992,
						5439488, 5242880 },
				{ 3801088, 6029312, 3801088, 6291456, 3145728, 5767168,
						3145728, 6029312, 3473408, 5505024, 3801088, 5505024,
						4128768, 5505024, 4456448, 5767168, 4456448, 6029312,
						4128768, 6029312 },
				{ 5439488, 5242880, 5439488, 5242880, 3145728, 5898240,
						3473408, 5701632, 3473408, 6094848, 3801088, 5505024,
						3801088, 6291456, 4128768, 5505024, 4128768, 6291456,
						3801088, 5898240 } };

		int[][] teamRows = entities[0];
		// Counts down once per call. The first frame change comes after 250 calls, later ones
		// every 66, cycling through frames 0 to 6.
		animTimer -= 1;
		if (animTimer <= 0) {
			animTimer = 66;
			animFrame += 1;
			if (animFrame > 6) {
				animFrame = 0;
			}
		}

		int side = 0;

		int player;
		// Player 0 is skipped. Each target row holds x,y pairs for players 1 to 10, 20 values.
		for (player = 1; player < 11; player++) {
			applyCommand(teamRows[player], ballRefs[side],
					homeTargets[animFrame][(player - 1) * 2 + 0],
					homeTargets[animFrame][(player - 1) * 2 + 1], 4);
			// closer stage once the player is near its target spot
			if ((teamRows[player][0] <= homeTargets[animFrame][(player - 1) * 2 + 0] + 49152)
					&& (teamRows[player][0] >= homeTargets[animFrame][(player - 1) * 2 + 0] - 49152)
					&& (teamRows[player][1] <= homeTargets[animFrame][(player - 1) * 2 + 1] + 49152)
					&& (teamRows[player][1] >= homeTargets[animFrame][(player - 1) * 2 + 1] - 49152)) {
				// The window is 49152, 0.75 units either side on both axes.
				applyCommand(teamRows[player], ballRefs[side],
						homeTargets[animFrame][(player - 1) * 2 + 0],
						homeTargets[animFrame][(player - 1) * 2 + 1], 20);
			}
		}

		teamRows = (int[][]) null;
		side = 1;
		teamRows = entities[1];

		for (player = 1; player < 11; player++) {
			applyCommand(teamRows[player], ballRefs[side],
					awayTargets[animFrame][(player - 1) * 2 + 0],
					awayTargets[animFrame][(player - 1) * 2 + 1], 4);
			if ((teamRows[player][0] <= awayTargets[animFrame][(player - 1) * 2 + 0] + 49152)
					&& (teamRows[player][0] >= awayTargets[animFrame][(player - 1) * 2 + 0] - 49152)
					&& (teamRows[player][1] <= awayTargets[animFrame][(player - 1) * 2 + 1] + 49152)
					&& (teamRows[player][1] >= awayTargets[animFrame][(player - 1) * 2 + 1] - 49152)) {
				applyCommand(teamRows[player], ballRefs[side],
						awayTargets[animFrame][(player - 1) * 2 + 0],
						awayTargets[animFrame][(player - 1) * 2 + 1], 20);
			}
		}

	}

}
