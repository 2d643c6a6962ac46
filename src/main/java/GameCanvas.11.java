import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Draws the players as textured camera-facing quads through M3G, and marks three targets either
 * with a quad or, when off screen, with an image on the screen edge.
 */
class GameCanvas extends Canvas implements Runnable
{
	private static int stateCounter;
	private static short[] coordTable = {426, 392, 424, 390, 1733, 56, 1731, 55};
	private static int[] ballPosition;
	public static int[][] ballRefs;
	public static int[][][] entities;
	private static int auxCounter;
	private static Graphics3D graphics3D = Graphics3D.getInstance();
	private static Image2D auxImage2D;
	private static Transform cameraTransform;
	private static Transform inverseViewTransform;
	private static float[] viewMatrix = new float[16];
	private static float[] cameraMatrix = new float[16];
	private static float[] inverseCameraMatrix = new float[16];
	private static Transform indicatorTransform;
	private static Image2D bitmapImage2D;
	private static short[] indexBuffer;
	private static byte[][] animationFrames;
	private static VertexArray normalArray;
	private static TriangleStripArray quadStrip;
	private static VertexBuffer[] spriteBuffers;
	private static VertexArray[] positionArrays;
	private static VertexArray[] texCoordArrays;
	private static Transform spriteTransform;
	private static Appearance appearanceA;
	private static Appearance appearanceB;
	private static Appearance appearanceC;
	private static Appearance appearanceD;
	private static Texture2D skinTexture;
	private static boolean faceVisible = false;
	private static int bodyIndex;
	private static VertexBuffer[] bodyBuffers;
	private static Appearance bodyAppearance;
	public static boolean isActive = false;
	private static int cameraMode;
	public static int cameraView;
	public static int zoomLevel;
	private static float cameraAngle;
	private static float cameraHeight;
	private static float cameraDistance2;
	private static float[] cameraPos = new float[3];
	private static float[] ambientColor = new float[3];
	private static float[] cameraPos2 = new float[3];
	private static float[] groundColor = new float[3];
	private static float[] upVector = new float[3];
	private static int[][] spriteList = new int[32][3];
	private static float focalX = 0.0F;
	private static float focalY = 0.0F;
	private static int[] centerTarget = new int[3];
	private static int[] leftTargetPos = new int[3];
	private static int[] ballScreen = new int[3];
	/**
	 * Three markers by eight edge images, indexed to match the edgeFlags cases.
	 */
	private static Image[][] edgeImages = new Image[3][8];
	private static int dirBias;
	private static boolean mirrorFlag;

	private static void renderPlayers() {
	    float[] screen = new float[2]; // projected screen coords
	    int unusedIndex = 0;

	    // shared billboard orientation for all player sprites
	    Transform billboard = new Transform();
	    // With post-multiplication the last call acts on the vertex first: tilt 35° about X, turn
	    // with the camera yaw (cameraAngle 0 gives 180°, 90 gives 90°), flip about X, then scale.
	    billboard.postScale(0.11F, 0.11F, 0.11F);
	    billboard.postRotate(180.0F, 1.0F, 0.0F, 0.0F);
	    billboard.postRotate(90.0F + (90.0F - cameraAngle), 0.0F, 0.0F, 1.0F);
	    billboard.postRotate(35.0F, 1.0F, 0.0F, 0.0F);

	    // Only the first 23 of the 32 rows are read. Column 1 holds an entity id and column 2 the
	    // draw flag.
	    for (int i = 0; i < 23; i++) {
	        if (spriteList[i][2] != 1) continue; // skip if flag != 1

	        // entity ids above 10 belong to the second team
	        float x;
	        float y;
	        // Ids 0..10 draw with appearanceA/C (paletteA, team table); 11..21 draw with B/D
	        // (paletteB, player table).
	        if (spriteList[i][1] > 10) {
	            // Positions are 16.16 fixed point. Raw x 96<<16 gives (96 - 48) * 1.3541666 =
	            // 65.0, and raw y 160<<16 gives 96.0. drawEdgeMarkers and updateCamera use the
	            // same mapping.
	            x = (entities[1][spriteList[i][1] - 11][0] / 65536.0F - 48.0F) * 1.3541666F;
	            y = (entities[1][spriteList[i][1] - 11][1] / 65536.0F - 80.0F) * 1.2F;
	        } else {
	            x = (entities[0][spriteList[i][1]][0] / 65536.0F - 48.0F) * 1.3541666F;
	            y = (entities[0][spriteList[i][1]][1] / 65536.0F - 80.0F) * 1.2F;
	        }

	        projectToScreen(x, y, 0.0F, screen);

	        // only draw sprites near the visible screen
	        if (screen[0] - 10.0F < 240.0F && screen[0] + 10.0F > 0.0F &&
	            screen[1] + 10.0F > 0.0F && screen[1] - 10.0F < 320.0F) {
	            int unusedLimit = 102;
	            spriteTransform.setIdentity();
	            spriteTransform.postTranslate(x, y, 0.0F);
	            spriteTransform.postMultiply(billboard);

	            // This sets bodyIndex and mirrorFlag, which are read just below.
	            selectSpriteFrame(spriteList[i][1]);

	            int mirror;
	            if (mirrorFlag) {
	                mirror = 1;
	            } else {
	                mirror = 0;
	            }

	            // frames from 51 on use the second sprite sheet
	            if (spriteList[i][1] > 10) {
	                if (bodyIndex >= 51) {
	                    graphics3D.render(spriteBuffers[bodyIndex * 2 + mirror], quadStrip, appearanceD, spriteTransform);
	                } else {
	                    graphics3D.render(spriteBuffers[bodyIndex * 2 + mirror], quadStrip, appearanceB, spriteTransform);
	                }
	            } else if (bodyIndex >= 51) {
	                graphics3D.render(spriteBuffers[bodyIndex * 2 + mirror], quadStrip, appearanceC, spriteTransform);
	            } else {
	                graphics3D.render(spriteBuffers[bodyIndex * 2 + mirror], quadStrip, appearanceA, spriteTransform);
	            }
	        }
	    }
	}
private static void drawEdgeMarkers(Graphics g) {
    int[] temp = new int[3];   // temporary point buffer
    float[] screen = new float[2]; // projected screen coords
    float[] point = new float[3];   // world space coords

    // Marker 0 is centerTarget, 1 is leftTargetPos and 2 is ballScreen; element 2 of each is the
    // draw flag.
    for (int i = 0; i < 3; i++) {
        // pick the marker's position
        switch (i) {
            case 0:
                temp[0] = centerTarget[0];
                temp[1] = centerTarget[1];
                temp[2] = centerTarget[2];
                break;
            case 1:
                temp[0] = leftTargetPos[0];
                temp[1] = leftTargetPos[1];
                temp[2] = leftTargetPos[2];
                break;
            case 2:
                temp[0] = ballScreen[0];
                temp[1] = ballScreen[1];
                temp[2] = ballScreen[2];
                break;
        }

        if (temp[2] != 1) continue; // skip if flag != 1

        // convert int coords (fixed point) to world coords
        point[0] = (temp[0] / 65536.0F - 48.0F) * 1.3541666F;
        point[1] = (temp[1] / 65536.0F - 80.0F) * 1.2F;
        point[2] = 0.0F;

        // project world to screen
        projectToScreen(point[0], point[1], point[2], screen);

        // check if inside screen bounds
        if (screen[0] < 230.0F && screen[0] > 10.0F &&
            screen[1] > 10.0F && screen[1] < 310.0F) {

            // inside view → draw billboard sprite
            indicatorTransform.setIdentity();
            indicatorTransform.postTranslate(point[0], point[1], point[2]);
            indicatorTransform.postRotate(180.0F, 1.0F, 0.0F, 0.0F);
            indicatorTransform.postRotate(90.0F + (90.0F - cameraAngle), 0.0F, 0.0F, 1.0F);
            indicatorTransform.postRotate(35.0F, 1.0F, 0.0F, 0.0F);
            // The -7 offset is in the rotated frame and is not scaled by the 0.2 that follows,
            // since the scale acts on the vertex first.
            indicatorTransform.postTranslate(0.0F, 0.0F, -7.0F);
            indicatorTransform.postScale(0.2F, 0.2F, 0.2F);
            // Markers 0..2 use bodyBuffers[2..4].
            graphics3D.render(bodyBuffers[i + 2], quadStrip, bodyAppearance, indicatorTransform);

        } else {
            // outside screen → draw clamped arrow at edge
            int edgeFlags = 0;

            // Flags are 1 top, 2 right, 4 bottom and 8 left; 3, 6, 9 and 12 are the corners. A
            // point on screen but within the 10-pixel inset sets no flag and draws nothing.
            if (screen[0] > 240.0F) {
                screen[0] = 239.0F;
                edgeFlags |= 2; // right
            } else if (screen[0] < 0.0F) {
                screen[0] = 1.0F;
                edgeFlags |= 8; // left
            }

            if (screen[1] > 320.0F) {
                screen[1] = 319.0F;
                edgeFlags |= 4; // bottom
            } else if (screen[1] < 0.0F) {
                screen[1] = 1.0F;
                edgeFlags |= 1; // top
            }

            // choose image anchor based on edge occupancy
            switch (edgeFlags) {
                // Anchors are MIDP Graphics flags that keep each image inside the screen: 17
                // TOP|HCENTER, 10 RIGHT|VCENTER, 24 TOP|RIGHT, 33 BOTTOM|HCENTER, 40 BOTTOM|RIGHT,
                // 6 LEFT|VCENTER, 20 TOP|LEFT, 36 BOTTOM|LEFT.
                case 1:
                    g.drawImage(edgeImages[i][0], (int)screen[0], 0, 17); // top
                    break;
                case 2:
                    g.drawImage(edgeImages[i][2], 240, (int)screen[1], 10); // right
                    break;
                case 3:
                    g.drawImage(edgeImages[i][1], 240, 0, 24); // top-right corner
                    break;
                case 4:
                    g.drawImage(edgeImages[i][4], (int)screen[0], 320, 33); // bottom
                    break;
                case 6:
                    g.drawImage(edgeImages[i][3], 240, 320, 40); // bottom-right
                    break;
                case 8:
                    g.drawImage(edgeImages[i][6], 0, (int)screen[1], 6); // left
                    break;
                case 9:
                    g.drawImage(edgeImages[i][7], 0, 0, 20); // top-left
                    break;
                case 12:
                    g.drawImage(edgeImages[i][5], 0, 320, 36); // bottom-left
                    break;
            }
        }
    }
}
	/**
	 * Builds cameraTransform for rendering and inverseCameraMatrix for projectToScreen. Both must
	 * use the same clamped position, or markers and sprites drift from the rendered scene.
	 */
	private static void updateCamera() {
	    // x limits per zoom level
	    int[] zoomLimits = new int[4];
	    zoomLimits[0] = 102;
	    zoomLimits[1] = 74;
	    zoomLimits[2] = 60;

	    // ball → world coords (convert from fixed > float)
	    float x = 1.3541666F * (ballPosition[0] / 65536.0F - 48);
	    float y = 1.2F * (ballPosition[1] / 65536.0F - 80);
	    float z = 0.0F;

	    // update internal camera target state
	    updateCameraTarget(x, y, z);

	    // compute final camera transform
	    computeCameraOrientation();

	    // unused offsets
	    float unusedX = 0.0F, unusedY = 0.0F, unusedZ = 0.0F;

	    // camera position
	    float camX = cameraPos[0]; // x
	    float camY = cameraPos[1]; // y
	    float camZ = cameraPos[2]; // z

	    // limit x for the current zoom level
	    if (cameraView == 0 && camX > zoomLimits[zoomLevel] / 2) camX = zoomLimits[zoomLevel] / 2;

	    // --- build view matrix ---
	    // first reset camera matrix
	    setIdentity(viewMatrix);

	    // move to updated position
	    multiplyTranslation(camX, camY, camZ, viewMatrix, viewMatrix);

	    // rotate about z-axis (turn left/right)
	    axisAngleMatrix(cameraAngle, 0.0F, 0.0F, 1.0F, viewMatrix, viewMatrix);

	    // rotate about x-axis (pitch up/down)
	    axisAngleMatrix(55, 1.0F, 0.0F, 0.0F, viewMatrix, viewMatrix);

	    // push camera back along Z
	    multiplyTranslation(0.0F, 0.0F, cameraDistance2, viewMatrix, viewMatrix);

	    // store as camera transform
	    cameraTransform.set(viewMatrix);

	    // --- compute inverse camera matrix ---
	    // reset a working copy
	    setIdentity(cameraMatrix);

	    // mirror of viewMatrix construction (same translations/rotations)
	    multiplyTranslation(camX, camY, camZ, cameraMatrix, cameraMatrix);

	    axisAngleMatrix(cameraAngle, 0.0F, 0.0F, 1.0F, cameraMatrix, cameraMatrix);
	    axisAngleMatrix(55, 1.0F, 0.0F, 0.0F, cameraMatrix, cameraMatrix);
	    multiplyTranslation(0.0F, 0.0F, cameraDistance2, cameraMatrix, cameraMatrix);

	    // flip for inversion
	    axisAngleMatrix(180.0F, 1.0F, 0.0F, 0.0F, cameraMatrix, cameraMatrix);

	    try {
	        inverseViewTransform.set(cameraMatrix);
	        inverseViewTransform.invert();
	        inverseViewTransform.get(inverseCameraMatrix);
	    } catch (Exception e) {
	        System.out.println("gone wrong in update camera with inversion");
	    }
	}

	private static void computeCameraOrientation() {
	    // unused locals
	    float unusedX = 0.0F;
	    float unusedY = 0.0F;
	    float unusedZ = 0.0F;

	    // Only mode 2 recomputes the look-at point in ambientColor; other modes use whatever it
	    // already holds.
	    if (cameraMode == 2) {
	        // --- orbit around the camera position ---
	        // spherical coordinates → cartesian
	        float orbitX = cameraDistance2 * (float)Math.sin(cameraAngle * 0.01745328F);
	        float orbitY = cameraDistance2 * (float)Math.cos(cameraAngle * 0.01745328F);
	        float orbitZ = cameraDistance2 * (float)Math.sin(cameraHeight * 0.01745328F);
	        // cameraDistance2 cancels out, leaving cos(cameraHeight). It must be non-zero, since
	        // 0/0 gives NaN. 0.01745328 converts degrees to radians.
	        float horizontalScale = cameraDistance2 * (float)Math.cos(cameraHeight * 0.01745328F) / cameraDistance2;
	        float offsetX = orbitX * horizontalScale;
	        float offsetY = orbitY * horizontalScale;

	        // world look-at point
	        ambientColor[0] = offsetX + cameraPos[0]; // x
	        ambientColor[1] = offsetY + cameraPos[1]; // y
	        ambientColor[2] = orbitZ + cameraPos[2]; // z

	        // direction vector from look-at to eye
	        cameraPos2[0] = -offsetX;
	        cameraPos2[1] = -offsetY;
	        cameraPos2[2] = -orbitZ;

	        // normalize the vector
	        normalize(cameraPos2[0], cameraPos2[1], cameraPos2[2], groundColor);
	    } else {
	        // --- fixed look-at mode ---
	        cameraPos2[0] = -(ambientColor[0] - cameraPos[0]);
	        cameraPos2[1] = -(ambientColor[1] - cameraPos[1]);
	        cameraPos2[2] = -(ambientColor[2] - cameraPos[2]);

	        // normalize into look vector
	        normalize(cameraPos2[0], cameraPos2[1], cameraPos2[2], groundColor);
	    }

	    // z component of the up vector
	    if (groundColor[2] < 0.0F) {
	        // The up vector's z is 1 - |look z|, with the opposite sign to the look's z. The rest
	        // is split so that |x| + |y| + |z| = 1, so it is not unit length. Look (0.6, 0, -0.8)
	        // gives up (0.8, 0, 0.2), and a look of (0, 0, ±1) gives an all-zero up vector.
	        upVector[2] = 1.0F + groundColor[2];
	    } else {
	        upVector[2] = groundColor[2] - 1.0F;
	    }

	    // magnitudes used to share the rest of the up vector
	    float[] tmp = new float[3];
	    tmp[0] = groundColor[0];
	    tmp[1] = groundColor[1];
	    tmp[2] = upVector[2];

	    if (tmp[0] < 0.0F) tmp[0] = -tmp[0];
	    if (tmp[1] < 0.0F) tmp[1] = -tmp[1];
	    if (tmp[2] < 0.0F) tmp[2] = -tmp[2];

	    if (tmp[0] == 0.0F && tmp[1] == 0.0F) {
	        upVector[0] = 0.0F;
	        upVector[1] = 0.0F;
	    } else {
	        // split the horizontal part by the look vector's x/y weights
	        upVector[0] = (1.0F - tmp[2]) * (tmp[0] / (tmp[0] + tmp[1]));
	        upVector[1] = (1.0F - tmp[2]) * (tmp[1] / (tmp[0] + tmp[1]));

	        if (groundColor[0] < 0.0F) {
	            // restore sign of x
	            upVector[0] = -upVector[0];
	        }
	        if (groundColor[1] < 0.0F) {
	            // restore sign of y
	            upVector[1] = -upVector[1];
	        }
	    }
	}
	/**
	 * Fills two 18-byte tables with three shades of two colours each, laid out as shade*3 +
	 * channel, with the second colour in rows 3..5.
	 */
	private static void buildColorTables(int teamColorA, int teamColorB, 
            int playerColorA, int playerColorB, 
            byte[] teamTable, byte[] playerTable) {
	    // --- build darkened shades of each colour ---
	    for (int i = 0; i < 3; i++) { // 3 shades (0,1,2)
	        for (int j = 0; j < 3; j++) { // channels (0,1,2)
	            // extract color channel j (0,1,2), darken by (50 - 10*i)*i
	            int val = ((teamColorA >> ((2 - j) * 8)) & 0xFF) - (50 - 10 * i) * i;
	            teamTable[i * 3 + j] = (byte)((val < 0) ? 0 : val & 0xFF);

	            val = ((teamColorB >> ((2 - j) * 8)) & 0xFF) - (50 - 10 * i) * i;
	            teamTable[(i + 3) * 3 + j] = (byte)((val < 0) ? 0 : val & 0xFF);

	            val = ((playerColorA >> ((2 - j) * 8)) & 0xFF) - (50 - 10 * i) * i;
	            playerTable[i * 3 + j] = (byte)((val < 0) ? 0 : val & 0xFF);

	            val = ((playerColorB >> ((2 - j) * 8)) & 0xFF) - (50 - 10 * i) * i;
	            playerTable[(i + 3) * 3 + j] = (byte)((val < 0) ? 0 : val & 0xFF);
	        }
	    }

	    // --- swap shade 0 and shade 2 of each colour ---
	    for (int i = 0; i < 3; i++) {
	        byte rowTemp;

	        // teamTable rows 0..2
	        rowTemp = teamTable[i + 0];
	        teamTable[i + 0] = teamTable[i + 2 * 3];
	        teamTable[i + 2 * 3] = rowTemp;

	        // teamTable rows 3..5
	        rowTemp = teamTable[i + 3 * 3];
	        teamTable[i + 3 * 3] = teamTable[i + 5 * 3];
	        teamTable[i + 5 * 3] = rowTemp;

	        // playerTable rows 0..2
	        rowTemp = playerTable[i + 0];
	        playerTable[i + 0] = playerTable[i + 2 * 3];
	        playerTable[i + 2 * 3] = rowTemp;

	        // playerTable rows 3..5
	        rowTemp = playerTable[i + 3 * 3];
	        playerTable[i + 3 * 3] = playerTable[i + 5 * 3];
	        playerTable[i + 5 * 3] = rowTemp;
	    }
	}

	private static void buildSprites(int teamColorA, int teamColorB, 
            int playerColorA, int playerColorB) {

    // --- free memory ---
    System.gc();
    // Both fields are dropped before new sheets load, so old and new sheets are not referenced
    // together.
    animationFrames = (byte[][])null;
    System.gc();
    bitmapImage2D = null;
    System.gc();

    // --- allocate color tables ---
    byte[] teamTable = new byte[18];   // 2 colours * 3 shades * 3 channels
    byte[] playerTable = new byte[18];
    buildColorTables(teamColorA, teamColorB, playerColorA, playerColorB, teamTable, playerTable);

    // --- load palette & images ---
    byte[] base = new byte[768];        // raw palette (256*3)
    byte[] paletteA = new byte[1024];   // working palette RGBA
    byte[] paletteB = new byte[1024];   // second variant

    // 768 bytes are 256 RGB triples. The loop below swaps bytes 0 and 2 of each triple in place
    // before building RGBA.
    base = loadResource("/palette.bin", 768);

    animationFrames = new byte[2][65536]; // 2 indexed sprite sheets
    animationFrames[0] = loadResource("/playersBINA.bin", 65536);
    animationFrames[1] = loadResource("/playersBINB.bin", 65536);

    // --- prepare paletteA ---
    for (int i = 0; i < 256; i++) {
        // swap R/B
        byte temp = base[i * 3];
        base[i * 3] = base[i * 3 + 2];
        base[i * 3 + 2] = temp;

        // RGBA fill
        paletteA[i * 4 + 0] = base[i * 3];
        paletteA[i * 4 + 1] = base[i * 3 + 1];
        paletteA[i * 4 + 2] = base[i * 3 + 2];
        paletteA[i * 4 + 3] = (byte)255; // alpha
    }
    paletteA[3] = 0; // transparent index

    // --- turn colour (64,89,28) into opaque black ---
    for (int i = 0; i < 256; i++) {
        // The R/B swap above has already run, so in the file's byte order this matches 0x1C, 0x59,
        // 0x40.
        if (((paletteA[i * 4 + 0]) & 0xFF) == 0x40 &&
            ((paletteA[i * 4 + 1]) & 0xFF) == 0x59 &&
            ((paletteA[i * 4 + 2]) & 0xFF) == 0x1C) {
            paletteA[i * 4 + 0] = 0;
            paletteA[i * 4 + 1] = 0;
            paletteA[i * 4 + 2] = 0;
            paletteA[i * 4 + 3] = (byte)255; // still opaque
        }
    }

    // --- overlay teamTable[0..5] into paletteA ---
    for (int i = 0; i < 3; i++) {
        // Palette entries 1..6 take the six shade rows in order: 1-3 are the first colour darkest
        // first, 4-6 the second. They overwrite whatever the file or the black replacement put
        // there, and entry 0 stays transparent.
        paletteA[4 + i]   = teamTable[0 + i];
        paletteA[8 + i]   = teamTable[3 + i];
        paletteA[12 + i]  = teamTable[6 + i];
        paletteA[16 + i]  = teamTable[9 + i];
        paletteA[20 + i]  = teamTable[12 + i];
        paletteA[24 + i]  = teamTable[15 + i];
    }

    // --- prepare paletteB as copy of paletteA ---
    for (int i = 0; i < 256; i++) {
        paletteB[i * 4 + 0] = paletteA[i * 4 + 0];
        paletteB[i * 4 + 1] = paletteA[i * 4 + 1];
        paletteB[i * 4 + 2] = paletteA[i * 4 + 2];
        paletteB[i * 4 + 3] = paletteA[i * 4 + 3];
    }

    // --- overlay playerTable[0..5] into paletteB ---
    for (int i = 0; i < 3; i++) {
        paletteB[4 + i]   = playerTable[0 + i];
        paletteB[8 + i]   = playerTable[3 + i];
        paletteB[12 + i]  = playerTable[6 + i];
        paletteB[16 + i]  = playerTable[9 + i];
        paletteB[20 + i]  = playerTable[12 + i];
        paletteB[24 + i]  = playerTable[15 + i];
    }

    // image dimensions
    int[] imgWH = {256, 256};

    // --- create textures ---
    try {
        buildSpriteGeometry(); // build quads once

        // clear any existing textures
        appearanceA.setTexture(0, null);
        appearanceB.setTexture(0, null);
        appearanceC.setTexture(0, null);
        appearanceD.setTexture(0, null);

        // --- bind first texture (paletteA + sheet 0) ---
        bitmapImage2D = null;
        System.gc();
        // 100 is Image2D.RGBA, so palette entries take 4 bytes each. The 65536 pixel bytes are
        // 256x256 one-byte indices, and 256 meets M3G's power-of-two size rule.
        bitmapImage2D = new Image2D(100, imgWH[0], imgWH[1], animationFrames[0], paletteA);
        skinTexture = new Texture2D(bitmapImage2D);
        skinTexture.setBlending(228); // FUNC_REPLACE
        // The pairings are A sheet 0/paletteA, B sheet 0/paletteB, C sheet 1/paletteA, D sheet
        // 1/paletteB; renderPlayers relies on them.
        appearanceA.setTexture(0, skinTexture);

        bitmapImage2D = null;
        skinTexture = null;
        System.gc();

        // --- sheet 0 + palette B ---
        bitmapImage2D = new Image2D(100, imgWH[0], imgWH[1], animationFrames[0], paletteB);
        skinTexture = new Texture2D(bitmapImage2D);
        skinTexture.setBlending(228);
        appearanceB.setTexture(0, skinTexture);

        bitmapImage2D = null;
        skinTexture = null;
        System.gc();

        // --- sheet 1 + palette A ---
        bitmapImage2D = new Image2D(100, imgWH[0], imgWH[1], animationFrames[1], paletteA);
        skinTexture = new Texture2D(bitmapImage2D);
        skinTexture.setBlending(228);
        appearanceC.setTexture(0, skinTexture);

		bitmapImage2D = null;
        skinTexture = null;
        System.gc();

        // --- sheet 1 + palette B ---
        bitmapImage2D = new Image2D(100, imgWH[0], imgWH[1], animationFrames[1], paletteB);
        skinTexture = new Texture2D(bitmapImage2D);
        skinTexture.setBlending(228);
        appearanceD.setTexture(0, skinTexture);

        skinTexture = null;
        bitmapImage2D = null;
        System.gc();

    } catch (Exception e) {
        System.out.println("gone wrong in buildsprites hit 2  " + e);
    }

    // --- free image memory ---
    animationFrames = (byte[][])null;
    System.gc();
}
public static void buildSpriteGeometry() {

    try {
        // Geometry is built once. An exception leaves faceVisible false, so the next call rebuilds
        // everything.
        if (faceVisible) return; // already exists, skip

        spriteBuffers = null;
        spriteBuffers = new VertexBuffer[102 * 2]; // normal and mirrored per frame

        positionArrays = null;
        positionArrays = new VertexArray[102 * 2];

        texCoordArrays = null;
        texCoordArrays = new VertexArray[102 * 2];

        for (int i = 0; i < 102; i++) {   // one quad per frame
            for (int j = 0; j < 2; j++) {  // two versions: normal + mirrored

                // --- create vertex buffer + arrays ---
                spriteBuffers[i * 2 + j] = new VertexBuffer();
                // Each array holds 4 vertices of 3 short components.
                positionArrays[i * 2 + j] = new VertexArray(4, 3, 2);
                texCoordArrays[i * 2 + j] = new VertexArray(4, 3, 2);

                // --- extract sprite rect from indexBuffer ---
                // entry format: {w, h, x, y, -, pivot}
                short x = (short)(indexBuffer[i * 6 + 2]);
                short y = (short)(256 - indexBuffer[i * 6 + 3]);
                short x1 = (short)(x + indexBuffer[i * 6 + 0]);
                short y1 = (short)(y - indexBuffer[i * 6 + 1]);

                // --- build texture coords ---
                // flipped version if j==1 (mirrored quad)
                short[] tc = (j == 1)
                        ? new short[]{x, y, 0,   x1, y, 0,   x, y1, 0,   x1, y1, 0}
                        : new short[]{x1, y, 0,  x, y, 0,   x1, y1, 0,  x, y1, 0};

                texCoordArrays[i * 2 + j].set(0, 4, tc);

                // --- texel scale ---
                float scale = 1.0F / 256.0F; // 0.00390625

                // --- sprite dimensions ---
                short w = indexBuffer[i * 6 + 0];
                short d = indexBuffer[i * 6 + 5];
                // The quad lies in the y = 0 plane and spans z from -d to h - d, putting the pivot
                // row at z 0; h 32, d 28 gives -28..4. Odd widths lose one unit: w 15 gives -7..7.
                short off = (short)(indexBuffer[i * 6 + 1] - d);

                // build quad corners
                short[] verts = new short[12];
                verts[0] = (short)(-w / 2);
                verts[1] = 0;
                verts[2] = (short)(-d);

                verts[3] = (short)(w / 2);
                verts[4] = 0;
                verts[5] = (short)(-d);

                verts[6] = (short)(-w / 2);
                verts[7] = 0;
                verts[8] = (short)(off);

                verts[9] = (short)(w / 2);
                verts[10] = 0;
                verts[11] = (short)(off);

                // --- position bias (always zero) ---
                float[] scaleXYZ = new float[]{0, 0, 0, 0};

                positionArrays[i * 2 + j].set(0, 4, verts);

                // --- assign to vertex buffers ---
                spriteBuffers[i * 2 + j].setPositions(positionArrays[i * 2 + j], 1, scaleXYZ);
                // All quads share one normal array.
                spriteBuffers[i * 2 + j].setNormals(normalArray);
                spriteBuffers[i * 2 + j].setTexCoords(0, texCoordArrays[i * 2 + j], scale, null);
            }
        }

        // mark as built
        faceVisible = true;

    } catch (Exception e) {
        System.out.println("gone wrong in buildSpriteGeometry  " + e);
    }
}
	private static void selectSpriteFrame(int index) {

    // entity data
    int[] ent = entities[index / 11][index % 11];

    // direction relative to the view
    int frameDir = (ent[25] >> 2) + (8 - (dirBias - 1));
    if (frameDir > 7) frameDir -= 8;

    boolean flip = false;
    // Directions 5..7 reuse frames 3..1 drawn mirrored, so frameDir ends in 0..4.
    if (frameDir > 4) {
        flip = true;
        frameDir = 8 - frameDir;
    }

    int u = 0, bodyIdx = 0;

    // --- base frame selection ---
    if (ent[17] == 46) {
        u = 46 + (ent[8] >> 1) + (frameDir * 8);
        bodyIdx = u;
    } else if (ent[17] == 86) {
        u = 86 + (frameDir * 1);
        bodyIdx = u;
    } else if (ent[17] == 91) {
        u = 91 + (frameDir * 1);
        bodyIdx = u;
    } else if (ent[17] == 0) {
        u = 0 + (frameDir * 1);
        bodyIdx = u;
    } else if (ent[17] == 41 || ent[17] == 41) {
        u = 41 + (frameDir * 1);
        bodyIdx = u;
    } else if (ent[17] == 96) {
        u = 96 + frameDir + ((ent[8] > 2) ? 1 : 0);
        bodyIdx = u;

        if (ent[8] > 12) {
            // ballRefs is picked by the parity of index.
            applyCommand(ent, ballRefs[index & 1], 0, 0, 3);
        }

    } else if (ent[17] == 31) {
        u = 31 + frameDir * 2 + ((ent[8] > 10) ? 0 : 1);
        bodyIdx = u;

    } else if (ent[17] == 5 || ent[17] == 13) {

        u = 5; // default

        // angle-based u shift
        if ((int)cameraAngle > 2 && ((int)cameraAngle < 179 || (int)cameraAngle > 181)) {
            u += 4;
            if (ent[17] == 5) {
                u += 0;
            } else {
                u += 4;
            }
        } else {
            if (ent[17] == 5) {
                u += 12;
                flip = true;
            } else {
                u += 12;
                flip = false;
            }
        }

        // state-based offset
        if (ent[10] == 41 || ent[10] == 42) {
            u += 3;
        } else if (ent[5] > 4 && ent[5] < 20) {
            u += 1;
        } else if (ent[5] < 10) {
            u += 2;
        }

        bodyIdx = u;

    } else {
        // Any other ent[17] leaves bodyIdx at 0 and keeps the direction flip.
        System.out.println("pu = " + u);
    }

    // store the selected frame
    mirrorFlag = flip;
    // bodyIndex * 2 + mirror indexes 204 buffers, so bodyIndex must stay below 102. Frames from 51
    // on sample sheet 1.
    bodyIndex = bodyIdx;
}
	// world → screen projection
	private static void projectToScreen(float x, float y, float z, float[] out) {
	    // in
	    float v[] = {x, y, z, 1.0F};

	    // transform into eye space with the inverse camera matrix
	    transformVector(v, inverseCameraMatrix, v, false);

	    // perspective divide, centred on the 240x320 screen
	    out[0] = v[0] * focalX / v[2] + 120.0F;
	    out[1] = v[1] * focalY / v[2] + 160.0F;
	}

	    /**
	     * Rodrigues rotation about (ax, ay, az), which should be unit length, with the angle in
	     * degrees. A 90° turn about z gives r[1] = -1 and r[4] = 1.
	     */
	    private static void axisAngleMatrix(float angleDeg, float ax, float ay, float az, float[] src, float[] dst) {
	        float[] r = new float[16];
	        float oneMinusCos = 1.0F - (float)Math.cos(angleDeg * 0.01745328F);
	        float sin = (float)Math.sin(angleDeg * 0.01745328F);
	        float cos = (float)Math.cos(angleDeg * 0.01745328F);

	        // row 0
	        r[0] = ax * ax * oneMinusCos + cos;
	        r[1] = ax * ay * oneMinusCos - az * sin;
	        r[2] = ax * az * oneMinusCos + ay * sin;
	        r[3] = 0.0F;

	        // row 1
	        r[4] = ay * ax * oneMinusCos + az * sin;
	        r[5] = ay * ay * oneMinusCos + cos;
	        r[6] = ay * az * oneMinusCos - ax * sin;
	        r[7] = 0.0F;

	        // row 2
	        r[8] = ax * az * oneMinusCos - ay * sin;
	        r[9] = ay * az * oneMinusCos + ax * sin;
	        r[10] = az * az * oneMinusCos + cos;
	        r[11] = 0.0F;

	        // row 3
	        r[12] = 0.0F;
	        r[13] = 0.0F;
	        r[14] = 0.0F;
	        r[15] = 1.0F;

	        multiplyMatrix(src, r, dst);
	    }
}
