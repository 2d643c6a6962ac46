import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static, so every instance of this canvas shares it; the constructor resets
 * much of it.
 */
class GameCanvas extends Canvas implements Runnable {

    private static final int OFF_X          = 0x00000;
    private static final int OFF_Y          = 0x00001;
    public static MIDlet midlet;
    // Whether the constructor has finished
    private static boolean initialized;
    // Game thread reference
    private static Thread thread;
    private static int[] rotationOrder = {0, 1, 2, 1};
    // Key mapping array
    private static byte[] keyActionArr;
    // Key action value
    public static int keyState;
    // Temporary buffer
    private static byte[] readBuffer;
    public static GameState gameData;
    public static int gameMode;

    // Sound stuff
    public static String[] soundnames = new String[]{"whistle1", "whistle2", "crowd", "greatsave", "foul", "injury"};
    public static String[] musicnames = new String[]{"music"};
    public static SoundManager soundPlayer;
    public static boolean pauseRequested = false;

    // Menu stuff
    public static int loadStep;

    private static int stateTimer;
    private static int matchPhase;
    private static int loadDelay;
    public static int gameState;
    public static int targetState;
    public static int loadReason;
    private static int nextPhase;
    private static int nextTeamState;
    public static byte[] finalScore;
    public static byte tipIndex;
    public static int[] tipTextIds = {109, 110, 111, 113, 112, 114, 115, 117, 116, 118, 119};
    public static byte menuIndex;
    private static Image[] splashImages;
    private static int extendCount;
    private static boolean assetsLoaded;
    private static Image injuryIcon;
    private static byte blinkCounter;
    // Buffer for saved game data
    private static byte[] kitData;
    public static Image replayImage;
    public static byte replayBlinkCounter;
    public static Image goalImage;
    public static Image winnerImage;
    private static Image penaltiesImage;
    private static byte[] stageData;
    private static byte[] teamData;
    private static byte[] penaltiesFrames;
    private static boolean penaltyMode;
    private static int keeperChoice = -1;
    private static int penaltyCount;
    public static int shootoutPhase;
    private static int[] startPos;
    private static byte[] actionTable;
    private static byte[] cornerData = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static int[] goalBounds = {432, 464, 112, 136};
    private static boolean switchRequested;
    private static int aimOffset;
    private static int aimHeight;
    private static int[] kickerIndex = {10, 10};
    private static byte[] penaltyResults = new byte[10];
    private static short[] goalPosts = {426, 392, 424, 390, 1733, 56, 1731, 55};
    private static int[] ballPosition;
    private static byte lastKind;
    private static int previousBallX;
    private static int previousBallY;
    private static int curRental;
    private static int[][] activeSprites;
    public static int[][] teams;
    public static int[][][] players;
    private static byte[][] formationX;
    private static byte[][] formationY;
    private static byte[][] cellCounts;
    private static int[][] cellIndex;
    private static int[] sectorIndex;
    private static byte[] sectorCounts;
    private static int[] binIndex;
    private static byte[] angleBins;
    private static int currentSide;
    private static boolean userWithoutBall;
    private static byte[] blockedDirsX;
    private static byte[] blockedDirsY;
    private static byte[] slotTable;
    public static byte pitchId;
    public static boolean keyHeld;
    private static int[] replayBuffer;
    private static int replayPos;
    private static int replayStart;
    private static int replayEnd;
    private static byte replayMode;
    public static byte[] formsBytes;
    private static int pendingSlot;
    private static int nearTarget;
    private static int fallbackSlot;
    private static int crossTarget;
    private static boolean directPass;
    private static boolean canDefend;
    private static int formationSlot;
    public static boolean blinkEnabled;
    private static int activeMask;
    private static int lastHitTimer;
    private static int lastHit;
    private static int cooldown;
    private static int inputDelay;
    private static int lastDir;
    private static int cursorTeam;
    private static int cursorPlayer;
    private static int cursorTarget;
    private static int drawCount;
    private static int highlightedSlot;
    private static int injuryTimer;
    private static int currentPlayer;
    private static int pendingState;
    private static int sentOffPlayer;
    private static int sentOffTeam;
    private static boolean ballInPlay;
    private static boolean shotKeyEnabled;
    private static boolean passKeyEnabled;
    private static int opponentPressure;
    private static byte[] pressureWeights = {50, 50, 30, 10, 10, 10, 30, 50};
    /**
     * Fixed start value; the constructor advances it by a count taken from the clock.
     */
    private static long randomSeed = -739132197L;
    private static int boundsCheckArmed;
    private static int lastTouchId;
    private static int messageArg;
    private static int lastTouchSlot;
    private static int periodMinutes;
    private static int clockStart;
    public static int msPerTick;
    private static int periodType;
    private static int periodHalf;
    private static int matchMode;
    private static int startingSide;
    private static int foulCount;
    public static boolean resetRequested;
    public static boolean kickoffPending;
    public static int shotPower;
    public static int passPower;
    private static boolean shotCharging;
    private static boolean shotPending;
    private static boolean passCharging;
    private static boolean passPending;
    private static boolean messageShown;
    private static int selectedMate;
    private static int pickCallCount;
    private static int messageFrames;
    private static int keeperDiveTimer;
    private static boolean ballFree;
    private static boolean loadingDone;
    private static int arrowStep;
    private static int arrowDelay;
    private static Image hudBarImage;
    private static Image powerBarTrackImage;
    private static Image bottomBarImage;
    private static Image hudSprites;
    private static Image powerBarFill;
    private static byte[] hudFrames;
    public static boolean visibilityChanged;
    public static boolean progressFull = false;
    private static int[] sinTable;
    private static byte[] atanTable;
    private static byte[] keyHeadings = {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
    public static boolean askLanguage = false;
    public static boolean firstLoad = true;
    public static boolean demoMode;
    public static boolean vibrationOn = false;
    public static boolean languageForced = true;
    public static int demoCount;
    private static Graphics3D graphics3D = Graphics3D.getInstance();
    private static World world;
    private static Background background;
    private static PolygonMode perspectivePolygonMode;
    private static PolygonMode flatPolygonMode;
    private static CompositingMode alphaCompositing;
    private static CompositingMode replaceCompositing;
    private static VertexBuffer lineVertexBuffer;
    private static VertexArray linePositions;
    private static VertexArray lineNormals;
    private static VertexArray lineColors;
    private static TriangleStripArray triangleStrips;
    private static Mesh lineMesh;
    private static Appearance lineAppearance;
    private static Mesh pitchMesh;
    private static Appearance pitchAppearance;
    private static Transform pitchTransform;
    private static Mesh backstopMesh;
    private static Appearance backstopAppearance;
    private static Material backstopMaterial;
    private static Transform backstopTransform;
    private static Mesh ballMesh;
    private static Appearance ballAppearance;
    private static Material ballMaterial;
    private static Transform ballTransform;
    private static PolygonMode ballPolygonMode;
    private static Image2D pentarImage;
    private static Mesh goalMesh;
    private static Appearance goalAppearance;
    private static Material goalMaterial;
    private static Transform bottomGoalTransform;
    private static Transform topGoalTransform;
    private static Mesh cornerFlagMesh;
    private static Appearance cornerFlagAppearance;
    private static Material cornerFlagMaterial;
    private static Transform cornerFlagTransform;
    private static int flagSwing = 0;
    private static int flagSwingLimit = 15;
    private static boolean flagSwingDown = false;
    private static boolean flagFlutterLow = false;
    private static Camera camera;
    private static Transform cameraTransform;
    private static Transform inverseViewTransform;
    private static float[] viewMatrix = new float[16];
    private static float[] cameraMatrix = new float[16];
    private static float[] inverseCameraMatrix = new float[16];
    private static Image2D[] textureImages = new Image2D[3];
    private static Image skyImage;
    private static Transform indicatorTransform;
    private static Image2D bitmapImage2D;
    private static short[] spriteFrameRects;
    private static byte[][] spriteSheets;
    private static Appearance flatAppearance;
    private static Transform flatTransform;
    private static VertexArray quadPositions;
    private static VertexArray normalArray;
    private static VertexArray quadColors;
    private static VertexArray quadTexCoords;
    private static VertexBuffer quadBuffer;
    private static TriangleStripArray quadStrip;
    private static VertexBuffer[] spriteBuffers;
    private static VertexArray[] positionArrays;
    private static VertexArray[] texCoordArrays;
    private static Transform spriteTransform;
    private static Appearance spriteAppearanceA;
    private static Appearance spriteAppearanceB;
    private static Appearance spriteAppearanceC;
    private static Appearance spriteAppearanceD;
    private static Texture2D skinTexture;
    private static boolean spriteGeometryBuilt = false;
    private static int spriteFrame;
    private static VertexArray markerPositions;
    private static VertexArray[] markerTexCoords;
    private static VertexBuffer[] markerBuffers;
    private static Appearance markerAppearance;
    private static VertexArray pentarPositions;
    private static VertexArray pentarTexCoords;
    private static VertexBuffer pentarBuffer;
    private static Appearance pentarAppearance;
    private static int swingAngle = 0;
    public static boolean render3D = true;
    public static int replayFrame = 0;
    public static int replayLength = 0;
    public static boolean scenesInitialized = false;
    private static int[][] teamControls = {{0, 1, 1}, {0, 1, 1}};
    private static int cameraMode;
    public static int cameraView;
    public static int zoomLevel;
    private static float cameraAngle;
    private static float cameraElevation;
    private static float cameraDistance;
    private static float[] cameraPos = new float[3];
    private static float[] previousCameraPos = new float[3];
    private static float previousCameraAngle = 0.0F;
    private static float[] orbitPosition = new float[3];
    private static float[] lookVector = new float[3];
    private static float[] lookDirection = new float[3];
    private static float[] upVector = new float[3];
    private static boolean skipCameraEasing = false;
    private static int cameraEaseDivisor = 5;
    private static float savedDistance = 0.0F;
    private static float[][] cameraPresets = new float[27][3];
    private static int[][] bucketEntries = new int[1600][3];
    private static int[] bucketCounts = new int[33];
    private static int[][] spriteList = new int[32][3];
    private static float tanHalfFov = 0.0F;
    private static float focalLength = 0.0F;
    private static float focalLengthY = 0.0F;
    private static int[] highlightMarker = new int[3];
    private static int[] selectedMarker = new int[3];
    private static int[] targetMarker = new int[3];
    private static int[] arrowMarker = new int[4];
    private static Image[][] edgeImages = new Image[3][8];
    private static int[] lastRollPosition = new int[3];
    private static float[] ballRollAngles = new float[3];
    private static int[] keyDirections = {4, 6, 2, 10, 8, 9, 1, 5};
    private static int dirBias;
    private static boolean replaying = false;
    private static boolean mirrorFlag;
    public static boolean cheatEnabled = false;
    public static int animFrame = 0;
    public static int animTimer = 250;
    public static int[] optionCounts = {4, 4, 2, 2, 2, 2, 2, 8, -123};
    public static int optionIndex = 0;
    private static boolean cameraSetupActive = false;
    private static int cameraSetup = 0;
    private static float targetYaw = 0.0F;
    private static float nextYaw = 0.0F;
    private static float windZ = 0.0F;
    private static float setupTargetX = 0.0F;
    private static float setupTargetY = 0.0F;
    private static float setupDistance = 0.0F;
    private static boolean bounceFlag = false;
    private static float maxStep = 1.5F;
    private static boolean camFollow = false;
    private static int loadedPitch = -1;
    private static int messageDuration = 40;
    private static int messageSpeed = 5;
    private static int[] halfScores = new int[2];
    private static int timerMax = 210;
    private static int timerValue = 0;
    private static int timerStep = 0;
    private static int timerFlags = 0;
    public static Random random = new Random();
    private static boolean chase = false;
    private static int[] previousBallPosition = new int[3];
    private static int[] paletteColors = {0, 15856373, 1315607, 15790285, 15790208, 15920957, 15789888, 15851318, 15385923,
            13412399, 15839278, 15782537, 15968593, 14581563, 14904367, 12930071, 14503488, 12859689, 9836332, 15612977,
            14428714, 12393527, 11868983, 14299464, 11545667, 9835048, 10229582, 15133421, 16700892, 16626108, 16017543,
            12148888, 7619979, 6702216, 14207941, 12889234, 12884368, 11044210, 11095639, 10502218, 9910593, 10414789,
            6339716, 104873, 3837832, 34454, 9540412, 3846184, 4620345, 3372885, 14410746, 10529456, 10529456, 11325950,
            4873310, 8552585, 1315607, 11325950, 11325950, 1668548, 3955897, 5588138, 3359914, 2245785, 2244761};
    private static int[] kitColorGroups = {0, 4, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0,
            0, 0, 0, 0, 4, 8, 8, 8, 0, 0, 0, 1, 1, 2, 2, 2, 8, 1, 1, 1, 4, 4, 4, 9, 4, 4, 3, 9, 9, 2, 2, 2, 2, 2, 2};
    // Result of intersectLines
    public static int keeperDiveX;
    public static int intersectY;
    private static int nearbyCursor;
    private static int nearbyCount;
    private static int[] distances = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int[] nearbyPlayers = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int keyFlags;
    public static boolean painting;
    public static byte[] formationData;
    private static int[] lineBase = {0, 0, 0, 0};
    private static int[] lineOffset = {0, 0, 0, 0, 0};

    public GameCanvas(MIDlet midm) {
        System.gc();
        System.gc();
        setFullScreenMode(true);
        String demoProperty = midm.getAppProperty("DEMO");
        // A DEMO property that is absent counts as off; the match ignores case.
        demoMode = demoProperty != null && demoProperty.toLowerCase().equals("on");
        if (demoMode) {
            loadDemoCount();
        }
        // loadBytes and loadShorts read resources through this field, so they return null until it
        // is set.
        midlet = midm;
        loadStep = 0;
        // Indexed by the key code masked to its low byte; entries not set below stay 0.
        keyActionArr = new byte[256];
        readBuffer = new byte[4];
        finalScore = new byte[2];
        kitData = new byte[8];
        gameMode = 0;
        extendCount = 0;
        soundPlayer = new SoundManager(midlet);
        SoundManager.load(soundnames, 6, musicnames, 1);
        teams = new int[3][32];
        players = new int[2][11][37];
        ballFree = true;

        gameData = new GameState(this);
        for (int i = 0; i < 256; i++) {
            keyActionArr[i] = 0;
        }
        // Number keys
        keyActionArr[50] = 4;
        keyActionArr[56] = 8;
        keyActionArr[52] = 1;
        keyActionArr[54] = 2;
        keyActionArr[53] = 16;
        keyActionArr[49] = 5;
        keyActionArr[51] = 6;
        keyActionArr[55] = 9;
        keyActionArr[57] = 10;
        keyFlags = 0;
        keyActionArr[35] = 16;
        keyActionArr[42] = 32;
        // Negative device key codes, masked to a byte
        keyActionArr[253] = 1;
        keyActionArr[252] = 2;
        keyActionArr[255] = 4;
        keyActionArr[254] = 8;
        keyActionArr[251] = 16;
        keyActionArr[250] = 64;
        keyActionArr[249] = 32;

        try {
            // Slots 0 and 1 get logo0 and logo1, and slots 2 and 3 get the two background images.
            // Slot 4 is left null. An exception leaves the current slot and all later slots null.
            splashImages = new Image[5];
            for (int i = 0; i < 3; i++) {
                if (i != 2)
                    splashImages[i] = Image.createImage("/logo" + i + ".png");
                else {
                    // Collects before each background image so its memory can be reclaimed first.
                    System.gc();
                    splashImages[i] = Image.createImage("/bg_a.png");
                    System.gc();
                    splashImages[i + 1] = Image.createImage("/bg_b.png");
                }
            }
        }
        catch (Exception e) {
            System.out.println("caught exception at line 1706   " + e);
        }
        arrowDelay = 4;
        switchRequested = false;
        loadForms();
        formsBytes = new byte[30];
        System.gc();
        curRental = 0;
        // Advances the seed 0 to 255 times, using the low byte of the clock, so each run starts at
        // a different point of the sequence.
        for (int count = (int) System.currentTimeMillis() & 0xff; (count--)
                        > 0;)
            nextRandom();
        changeState(0);
        initialized = true;
        visibilityChanged = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized void startThread() {
        // Only one game thread runs: a second call does nothing until clearThread drops the
        // reference.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized void clearThread() {
        // Clear
        thread = null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Linear congruential generator
    public static int nextRandom() {
        // The seed is a 64-bit long and is never masked, so it wraps at 64 bits. The result is
        // bits 16 to 47 of the seed and can be negative.
        randomSeed = 1103515245L * randomSeed + 12345L;
        return (int) (randomSeed >> 16);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Load bytes
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static byte[] loadBytes(String file, int size) {
        // Returns an array of exactly size bytes; if the stream ends early, the rest stays zero.
        // If the resource does not exist, the read throws and null is returned.
        byte[] data = null;
        try {
            InputStream inStream = midlet.getClass().getResourceAsStream(file);
            data = new byte[size];
            int offset = 0;
            while (size > 0) {
                int len = inStream.read(data, offset, size);
                if (len < 0) break;
                offset += len;
                size -= len;
            }
            inStream.close();
        }
        catch (Exception e) {
            System.out.println("caught exception at line 1898   " + e);
            data = null;
        }
        return data;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Load array of little-endian shorts
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static short[] loadShorts(String file, int size) {
        // size is in bytes: size >> 1 values are read, and an odd last byte is ignored. The bytes
        // 0x34, 0x12 give 0x1234. Uses the static readBuffer, so two calls must not overlap.
        short[] values = null;
        try {
            InputStream inStream = midlet.getClass().getResourceAsStream(file);
            values = new short[size >> 1];
            for (int i = 0; i < (size >> 1); i++) {
                boolean reading = true;
                int remaining = 2, offset = 0, bytesRead = 0;
                do {
                    // Read bytes
                    if ((bytesRead = inStream.read(readBuffer, offset, remaining)) > 0) {
                        remaining -= bytesRead;
                        offset += bytesRead;
                    }
                    // Everything read?
                    if ((remaining <= 0) || (bytesRead == -1)) {
                        reading = false;
                    }
                } while (reading == true);
                values[i] = (short) ((readBuffer[0] & 0xff) | ((readBuffer[1] & 0xff) << 8));
            }
            inStream.close();
        }
        catch (Exception e) {
            System.out.println("caught exception at line 1966   " + e);
            values = null;
        }
        return values;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static Image loadSpriteImage(byte[] sprBuff, byte[] spriteData, int dataLength, int numSprite) {
        // Get destination offset
        int iPosDest = (spriteData[0] & 0xff) | ((spriteData[1] & 0xff) << 8) | ((spriteData[2] & 0xff) << 16) | ((spriteData[3] & 0xff) << 24);
        // Get length of data to be recovered
        int iLen = (spriteData[4] & 0xff) | ((spriteData[5] & 0xff) << 8) | ((spriteData[6] & 0xff) << 16) | ((spriteData[7] & 0xff) << 24);
        // Prepare source location
        int iPosSrc = 8 + (iLen * numSprite);
        // Copy the bytes
        System.arraycopy(spriteData, iPosSrc, sprBuff, iPosDest, iLen);
        // Return image
        return Image.createImage(sprBuff, 0, dataLength);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fill table: 64 entries, stepping the value on every set bit
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void fillTable(byte[] atanData, int startValue, int startIndex, int step) {
        // Writes 64 entries into atanTable from index startIndex, so atanTable must be allocated
        // first. The bits start at atanData[16] and are read high bit first, eight bytes in all. Each
        // entry is stored before its bit is tested, so entry i is startValue plus step times the set
        // bits among bits 0 to i-1.
        int i, value = startValue;
        int bytePos = 16;
        int bits = 7;
        for (i = 0; i < 64; i++) {
            atanTable[i + startIndex] = (byte) value;
            if ((atanData[bytePos] & (1 << bits)) != 0)
                value += step;
            if (--bits < 0) {
                bits = 7;
                bytePos++;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void loadSinTable() {
        // Allocate array
        sinTable = new int[256];
        // Read first 128 bytes
        byte[] data = loadBytes("/sin.bin", 128);
        int tableIndex = 0;
        // Second pass holds the negated values
        for (int i = 0; i < 2; i++) {
            // add and bytePos restart on each pass, so both passes reread the same 64 little-endian
            // shorts.
            int add = 2;
            int j = 0, bytePos = 0;
            while (j < 128) {
                int value;
                // Set the max spike value
                if (j == 64) {
                    // Set max
                    value = 65536;
                    // Advance other way
                    add = -add;
                }
                else
                    // Fill value
                    value = (data[bytePos + 0] & 0xff) | ((data[bytePos + 1] & 0xff) << 8);
                if (i == 1)
                    value = -value;
                // Set value
                sinTable[tableIndex] = value;
                tableIndex++;
                j++;
                bytePos += add;
            }
        }
        // Drops the byte data before collecting, so only the int table stays in memory.
        data = null;
        System.gc();
    }

    /**
     * Intersects the two infinite lines, not the segments, so the point can lie outside either
     * pair of end points. On success the point goes to keeperDiveX and intersectY; on false they
     * keep their last values.
     */
    public static boolean intersectLines(int side0X, int side0Y, int side1X, int side1Y,
                                         int p0X, int p0Y, int p1X, int p1Y) {
        int s = (p1X - p0X) * (side0Y - p0Y) - (p1Y - p0Y) * (side0X - p0X);
        int t = (p1Y - p0Y) * (side1X - side0X) - (p1X - p0X) * (side1Y - side0Y);
        // t is zero for parallel lines and for coincident lines alike.
        if (t == 0)
            // Lineas paralelas,no hay interseccion.
            return false;
        // s becomes the position along side0 to side1 in steps of 1/256, truncated. Example: side
        // (0,0)-(10,0) and line (5,-5)-(5,5) give s = 50 and t = 100, so s = 12800 / 100 = 128 and
        // the point is (5, 0). Large coordinates can overflow s << 8.
        s = ((s << 8) / t);
        keeperDiveX = (side0X + ((s * (side1X - side0X)) >> 8));
        intersectY = (side0Y + ((s * (side1Y - side0Y)) >> 8));
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // ATan2 lookup
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static int atanLookup(int x, int y) {
        // offset picks a 64-entry block of atanTable: 0x100 when x is negative, 0x80 when y is
        // negative, and 0x40 when |y| < |x| and the two are swapped. Signs are stripped first so
        // the ratio below is never negative.
        int offset = 0;
        // Get rid of signs
        if (x < 0) {
            offset |= 0x100;
            x = -x;
        }
        if (y < 0) {
            offset |= 0x80;
            y = -y;
        }
        int angle;
        // If both are equal
        if (x == y) {
            angle = atanTable[512 + (offset >> 6)] & 0xff;
        }
        else {
            // Escoge entre mirar en el lookup
            // normal o el invertido
            if (y < x) {
                offset |= 0x40;
                int swap = x;
                x = y;
                y = swap;
            }
            if (y == 0) {
                angle = atanTable[offset] & 0xff;
            }
            else {
                angle = atanTable[(x << 6) / y + offset] & 0xff;
            }
        }
        // The result is always in 0 to 255, as every lookup is masked.
        return angle;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Integer square root
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static int isqrt(int x) {
        // Newton's method starting from x itself. The guess falls each step and stops once it no
        // longer does, giving the floor of the root. Example: 10 goes to 5, then 3, then 3, and
        // returns 3.
        int guess, last;
        // Avoid crash on input 0
        if (x <= 0) {
            return 1;
        }
        // Start with the value itself
        guess = x;
        do {
            last = guess;
            guess = (guess + (x / guess)) >> 1;
        } while (guess < last && guess > 0);
        // Return the last guess that fell: the next one can rise back above the root, as 3
        // goes to 2, then 1, then 2.
        return last;
    }

    private static void drawScore(Graphics g, int x, int y) {
        int side, otherSide;
        // During play the left name is startingSide's. In a shootout (penaltyMode set or
        // gameState 9) the order is fixed: side 0, then side 1.
        if (!penaltyMode && gameState != 9) {
            side = startingSide;
            otherSide = startingSide ^ 1;
        }
        else {
            side = 0;
            otherSide = 1;
        }

        int goals = teams[side][8];
        int otherGoals = teams[otherSide][8];

        int pos;
        // Prepare for drawing
        for (pos = 0; pos < 13; pos++)
            formsBytes[pos] = ' ';
        // Write team names
        for (pos = 0; pos < 3; pos++) {
            formsBytes[pos] = GameState.teamCodes[side][pos + 1];
            formsBytes[pos + 10] = GameState.teamCodes[otherSide][pos + 1];
        }
        // Fill first score
        formsBytes[5] = (byte) ((goals % 10) + '0');
        if (goals >= 10)
            formsBytes[4] = (byte) ((goals / 10) + '0');
        formsBytes[6] = '-';
        // Fill second score
        pos = 7;
        if (otherGoals >= 10) {
            formsBytes[7] = (byte) ((otherGoals / 10) + '0');
            pos = 8;
        }
        else if (penaltyMode || gameState == 9) {
            pos = 8;
        }
        formsBytes[pos] = (byte) ((otherGoals % 10) + '0');
        // Add zero terminated value
        formsBytes[pos + 13] = 0;
        if (!penaltyMode && gameState != 9) {
            GameState.drawText(g, formsBytes, 0, 13, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
            GameState.drawText(g, formsBytes, 0, 3,
                    5, y - 3, Graphics.TOP | Graphics.LEFT);
            GameState.drawText(g, formsBytes, 10, 3,
                    5, y + GameState.fontData[377] + 3, Graphics.TOP | Graphics.LEFT);

            GameState.drawText(g, formsBytes, 4, 2, 30, y - 3, Graphics.TOP | Graphics.LEFT);
            GameState.drawText(g, formsBytes, 7, 2, 30, y + GameState.fontData[377] + 3, Graphics.TOP | Graphics.LEFT);
            y += 4;
            int rowSpacing = 15;
            // Last ten results, two rows
            for (int i = 9; i >= 0; i--) {
                byte result = penaltyResults[9 - i];
                if (result == -1)
                    result = 0;
                else if (result == 1)
                    result = 2;
                else if (result == 0)
                    result = 1;
                drawSprite(g, penaltiesImage, penaltiesFrames, result,
                        x + 105 - 2 - (1 + (i >> 1)) * (penaltiesFrames[0] + 1),
                        y + 2 + 2 + (1 ^ (i & 1)) * rowSpacing, true);
            }
        }
    }

    /**
     * Team slots set here: 0 is the index, 6 the side, and 3 and 4 are cleared. formsBytes is
     * shared scratch: readFormation overwrites it, and each player's slot is copied to entry 15.
     * Players whose entry 32 is 3 are reset instead of placed.
     */
    private static void initTeam(int[] team, int teamIndex, int side) {
        team[0] = teamIndex;
        team[6] = side;
        team[4] = 0;
        team[3] = 0;
        buildPositionTables(team, formationX, formationY);
        readFormation(team[1], formsBytes);
        for (int i = 0; i < 11; i++) {
            if (players[teamIndex][i][32] != 3) {
                resetUnit(players[teamIndex][i], team, i);
            }
            else {
                applyCommand(players[teamIndex][i], teams[teamIndex], 0, 0, 45);
            }
            players[teamIndex][i][15] = formsBytes[i];
        }
    }

    /**
     * Same slot copy as initTeam, but player positions are left alone.
     */
    private static void updateFormation(int[] team, int teamIndex) {
        buildPositionTables(team, formationX, formationY);
        readFormation(team[1], formsBytes);
        for (int i = 0; i < 11; i++) {
            players[teamIndex][i][15] = formsBytes[i];
        }
    }

    // Picks the player one formation slot up or down, depending on the ball's half;
    // falls back to the player in the given slot, then to player 9
    private static int findNeighbourPlayer(int teamIndex, int slot) {
        // A ball exactly at 3145728 matches neither case and gives slot - 1.
        int target;
        if (ballPosition[0] < 3145728 && teams[teamIndex][6] == 1 || ballPosition[0] > 3145728 && teams[teamIndex][6] == 0) {
            target = slot + 1;
        }
        else {
            target = slot - 1;
        }
        int samePlayer = -1;
        int nextPlayer = -1;
        // Only players whose entry 32 is below 3 count. If two share a slot, the higher index
        // wins.
        for (int i = 0; i < 11; i++) {
            if (players[teamIndex][i][32] < 3) {
                if (players[teamIndex][i][15] == target) {
                    nextPlayer = i;
                }
                if (players[teamIndex][i][15] == slot) {
                    samePlayer = i;
                }
            }
        }
        if (nextPlayer == -1) {
            nextPlayer = samePlayer;
        }
        if (nextPlayer == -1) {
            nextPlayer = 9;
        }
        return nextPlayer;
    }


    private static void applyFormationTargets(int[][] unitArray, int[] team, boolean teleport) {
        int vertZone = 0;
        if (team[4] == 12) vertZone = 1;
        int side = team[0];
        // Each unit index owns four bytes in the tables, one per combination of current side and
        // team side. The bytes are whole units, shifted into 16.16 fixed point below.
        int tableRow = (currentSide << 1) + side;
        byte[] advanceTbl = formationX[ballPosition[9]];
        byte[] destTbl = formationY[ballPosition[10]];
        for (int idx = 0; idx < 11; idx++) {
            startPos[0] = (advanceTbl[(idx << 2) + tableRow] & 0xff) << 16;
            startPos[1] = (destTbl[(idx << 2) + tableRow] & 0xff) << 16;
            int[] unit = unitArray[idx];
            // clampPosition edits startPos in place. Slot 0 always keeps the raw table position.
            if (idx != 0 && (currentSide != side || vertZone == 1)) clampPosition(startPos, vertZone);
            if (teleport) {
                    int st = unit[10];
                    // Units in these states, or with a [32] state of 2 to 4, are left where they
                    // are. Of those, only the five states in the next branch are advanced.
                    if (st != 13 && st != 12 && st != 27 && st != 26 && st != 32 && st != 23 && st != 22 && st != 33 && st != 28 &&
                            unit[32] != 3 && unit[32] != 2 && unit[32] != 4) {
                        setPosition(unit, startPos[0], startPos[1]);
                        applyCommand(unit, team, 0, 0, 3);
                    } else if (st == 22 || st == 12 || st == 26 || st == 32 || st == 28) {
                        // Jumps the unit ahead by its remaining step count (unit[6]) times its
                        // per-step velocity, so it lands where its current run would have ended.
                        setPosition(unit, unit[0] + unit[6] * unit[3], unit[1] + unit[6] * unit[4]);
                        applyCommand(unit, team, 0, 0, unit[11]);
                    }
            } else {
                applyCommand(unit, team, startPos[0], startPos[1], 4);
            }
        }
    }


    // Switches a team into a new match phase and issues the matching commands to its players.
    private static void setTeamState(int[] team, int state, boolean includeKeeper) {
        team[4] = state;
        int side = team[0];
        int[][] units = players[side];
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
                    placeOffscreen(team);
                    for (int idx = 0; idx < 11; idx++) {
                        if (units[idx][32] < 3) {
                            applyCommand(units[idx], team, 0, 0, 0);
                            // Players are placed on the old slot positions first. placeTogether
                            // then recomputes the slots, and the next loop steers each player
                            // toward its new slot.
                            setPosition(units[idx], team[9 + idx * 2 + 0], team[9 + idx * 2 + 1]);
                        }
                    }
                    placeTogether(team);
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
                        nearTarget = 9;
                    }
                }
                activeSprites[side] = units[10];
                break;
            case 3:
                {
                    int thrower = lastTouchSlot;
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
                placeTogether(team);
                for (int idx = 0; idx < 11; idx++) {
                    applyCommand(units[idx], team, team[9 + idx * 2 + 0], team[9 + idx * 2 + 1], 21);
                    units[idx][11] = 21;
                }
                placeOffscreen(team);
                break;
            case 7:
                applyFormationTargets(units, team, false);
                assetsLoaded = true;
                if (currentSide == side) {
                    int taker = findNeighbourPlayer(side, 5);
                    int offset = (ballPosition[0] >> 16) < 48 ? 65536 : 131072;
                    messageFrames = 0;
                    applyCommand(units[taker], team, ballPosition[0] + offset, ballPosition[1], 12);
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
                        messageFrames = 0;
                        // unit[24] is +1 or -1 (set in resetUnit). Shifting it by 18 moves the
                        // target four whole units along the team's direction.
                        int lift = units[0][24] << 18;
                        int ty = ballPosition[1] - lift;
                        applyCommand(units[0], team, ballPosition[0], ty, 14);
                        activeSprites[side] = units[0];
                        activeSprites[1 - side] = units[10];
                        switchRequested = true;
                    }
                    break;
                }
            case 9:
                applyFormationTargets(units, team, false);
                assetsLoaded = true;
                if (currentSide == side) {
                    int taker = findNeighbourPlayer(side, 5);
                    messageFrames = 0;
                    int bx = ballPosition[0];
                    int tx;
                    if (bx < 3145728) {
                        tx = bx - 131072;
                    } else {
                        tx = bx + 196608;
                    }
                    applyCommand(units[taker], team, tx, ballPosition[1], 22);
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
                        messageFrames = 0;
                        // The target x is 48 units. ty is 10 or 150 depending on team[6].
                        applyCommand(units[0], team, 3145728, ty << 16, 24);
                        activeSprites[side] = units[0];
                    }
                    break;
                }
            case 11:
                {
                    applyFormationTargets(units, team, false);
                    assetsLoaded = true;
                    if (currentSide != side) {
                        formWall(side);
                        break;
                    }
                    int taker = findNeighbourPlayer(side, 5);
                    messageFrames = 0;
                    applyCommand(units[taker], team, ballPosition[0], ballPosition[1] - (units[taker][23] << 16), 26);
                    activeSprites[side] = units[taker];
                    break;
                }
            case 12:
                applyFormationTargets(units, team, false);
                if (currentSide == side) {
                    int taker = findNeighbourPlayer(side, 9);
                    int offset = -131072;
                    if (team[6] == 0) {
                        offset = -offset;
                    }
                    applyCommand(units[taker], team, ballPosition[0], ballPosition[1] + offset, 28);
                    activeSprites[side] = units[taker];
                }
                break;
            case 13:
                for (int idx = 10; idx >= 0; idx--) {
                    applyCommand(units[idx], team, 0, 0, 3);
                }
                if (sentOffTeam == side) {
                    applyCommand(units[sentOffPlayer], team, -1310720, 5242880, 4);
                }
                break;
            case 14:
                lineUpForShootout(units, team);
                if (currentSide == side) {
                    int taker = findNeighbourPlayer(side, 9);
                    resetUnit(units[taker], team, taker);
                    units[taker][0] = 3145728;
                    units[taker][1] = 7864320;
                    applyCommand(units[taker], team, ballPosition[0], ballPosition[1] - 3, 28);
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
            if (players[side][idx][32] < 4) {
                setPosition(players[side][idx], team[9 + idx * 2 + 0], team[9 + idx * 2 + 1]);
                applyCommand(players[side][idx], team, 0, 0, 3);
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
        shotCharging = false;
        passCharging = false;
        directPass = false;
        canDefend = false;
        // -1 marks these slots as unset. shotPower and passPower both return to their base
        // value of 7.
        fallbackSlot = -1;
        nearTarget = -1;
        crossTarget = -1;
        shotPower = 7;
        shotCharging = false;
        passCharging = false;
        passPower = 7;
        passPending = false;
        shotPending = false;
    }


    private static void applyCommand(int[] unit, int[] team, int destX, int destY, int command) {
        // Units whose [32] state is 4 ignore every command.
        if (unit[32] == 4) return;
        int oldCommand = unit[10];
        // Side 0 never runs commands 18 or 19; they become command 10. A command of -1 falls back
        // to 3.
        if (team[0] == 0 && ((command == 18) || (command == 19))) command = 10;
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
        int slot = unit[12];
        unit[10] = command;
        unit[17] = actionTable[idx + 0] & 0xff;
        unit[16] = actionTable[idx + 1];
        unit[11] = actionTable[idx + 2];
        unit[22] = 0;
        unit[8] = 0;
        // each command's fourth table byte holds flags for its setup steps
        int flags = actionTable[idx + 3];
        if (command == 14) flags |= 0x20;
        if ((flags & 1) != 0) steerToward(unit, destX, destY, slot);
        if ((flags & 2) != 0) activeMask &= ~unit[7];
        if ((flags & 4) != 0) team[5]++;
        if ((flags & 8) != 0) {
            if (unit[0] < 3145728) unit[25] = 8;
            else unit[25] = 24;
        }
        if ((flags & 16) != 0) {
            if (unit[18] == 0) unit[25] = 16;
            else unit[25] = 0;
        }
        if ((flags & 32) != 0) {
            // difficulty 0 gives 18 - 4 = 14 and difficulty 1 gives 18. For command 30 on
            // difficulty 1, the 4 is added back.
            unit[22] = 18 - (((1 - GameState.difficulty) * 18) >> 2);
            if (command == 30 && (pitchId == 1)) unit[22] += (((1 - GameState.difficulty) * 18) >> 2);
        }
        if ((flags & 64) != 0) unit[21] = periodMinutes;
        if (command == 3) {
            int sdx = (ballPosition[0] - unit[0]) >> 16;
            int sdy = (ballPosition[1] - unit[1]) >> 16;
            int distSq = (sdx * sdx) + (sdy * sdy);
            int facingEighth;
            if (distSq < 9) {
                if (unit[18] == 0) facingEighth = 4;
                else facingEighth = 0;
            } else {
                // ((angle + 16) & 0xe0) / 32 is the nearest eighth of a turn, 0..7. Eighths 3..6
                // face 16 and the rest face 0. Within three units of the ball, the unit faces by
                // its team's direction instead.
                facingEighth = ((atanLookup(sdx, sdy) + 16) & 0xe0) / 32;
                facingEighth = (facingEighth > 2) && (facingEighth <= 6) ? 4 : 0;
            }
            unit[25] = facingEighth << 2;
            activeMask &= ~unit[7];
        } else if (command == 1) {
            steerToward(unit, team[9 + (slot << 1) + 0], team[9 + (slot << 1) + 1], team[0]);
        } else if (command == 21) {
            steerToward(unit, team[9 + (slot << 1) + 0], team[9 + (slot << 1) + 1], team[0]);
        } else if (command == 16) {
            steerToward(unit, ballPosition[0], ballPosition[1], team[0]);
        } else if (command == 7) {
            unit[21] = 9;
        } else if (command == 8) {
            unit[21] = 0;
            unit[30] = 0;
            unit[6] = 10000;
            unit[27] = unit[26] = unit[28] = -1;
            unit[14] = 1;
            shotPower = 7;
            shotPending = false;
            passPower = 7;
            passPending = false;
            passCharging = false;
            shotCharging = false;
            directPass = false;
            canDefend = false;
            if (team[0] == 0) {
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
            unit[25] = ((atanLookup(unit[3], unit[4]) + 16) & 0xe0) / 32;
            unit[25] = unit[25] << 2;
            // unit[25] << 3 turns the 0..31 facing back into a 0..255 table angle.
            ballPosition[17] = sinTable[unit[25] << 3] * 5;
            ballPosition[18] = sinTable[((unit[25] << 3) + 64) & 0xff] * 5;
        } else if (command == 10) {
            if (team[0] == 0) {
                unit[6] = 10000;
                if ((activeMask & unit[7]) == 0) {
                    keyState &= ~16;
                    unit[17] = 86;
                    unit[3] = unit[4] = 0;
                    if (unit[18] == 0) unit[25] = 16;
                    else unit[25] = 0;
                }
            } else {
                int[] runner = activeSprites[team[0] ^ 1];
                int targetX = 0;
                int targetY = 0;
                if ((activeMask & runner[7]) != 0) {
                    // When the runner is moving, the target leads it by 16 steps of its velocity.
                    targetX = runner[0] + (runner[3] << 4);
                    targetY = runner[1] + (runner[4] << 4);
                } else {
                    targetX = runner[0];
                    targetY = runner[1];
                }
                unit[20] = runner[25];
                steerToward(unit, targetX, targetY, team[0]);
            }
        } else if (command == 39 || command == 40) {
            int savedSpeed = unit[34];
            unit[34] = (unit[34] & 0xff) << 1;
            // The speed is doubled only so steerToward works out a faster course; the original
            // value is restored below. unit[35] holds 32768 divided by the low speed byte, so that
            // byte must not be zero.
            unit[35] = 32768 / unit[34];
            steerToward(unit, destX, destY, unit[12]);
            unit[34] = savedSpeed;
            unit[35] = 32768 / (unit[34] & 0xff);
        } else if (command == 18 || (command == 19) || (command == 35)) {
            int tx = 0;
            int ty = 0;
            if (command == 18 || (command == 35)) {
                if (ballPosition[11] == 0) {
                    tx = ballPosition[0] + (ballPosition[3] << 2);
                    ty = ballPosition[1] + (ballPosition[4] << 2);
                } else {
                    tx = ballPosition[0];
                    ty = ballPosition[1];
                }
            } else {
                int[] runner = activeSprites[team[0] ^ 1];
                if ((activeMask & runner[7]) != 0) {
                    tx = runner[0] + (runner[3] << 4);
                    ty = runner[1] + (runner[4] << 4);
                } else {
                    tx = runner[0];
                    ty = runner[1];
                }
            }
            steerToward(unit, tx, ty, team[0]);
            unit[6] = 100;
            unit[20] = 40000;
            unit[21] = 8;
        } else if (command == 30) {
            activeMask |= unit[7];
            int angle = unit[25] << 3;
            unit[3] = (sinTable[angle] * (unit[34] & 0xff)) * 3 / 2 >> 8;
            unit[4] = (sinTable[(angle + 64) & 0xff] * (unit[34] & 0xff)) * 3 / 2 >> 8;
            unit[6] = 13;
            if (pitchId == 1) {
                unit[3] = (unit[3] * 3) / 2;
                unit[4] = (unit[4] * 3) / 2;
            }
        } else if (command == 13) {
            ballPosition[11] = 1;
            ballPosition[0] = unit[0];
            ballPosition[1] = unit[1] + (ballPosition[0] < 48 ? -81920 : 81920);
            ballPosition[2] = 299008;
            unit[17] = 96;
            if ((unit[0] >> 16) < 48) unit[25] = 0;
            else unit[25] = 16;
            ballPosition[0] = unit[0];
            ballPosition[1] = unit[1];
            ballPosition[2] = 282624;
            unit[14] = 1;
        } else {
            if (command == 4 && unit[12] == 0) {
                // Keeper targets outside rows 0..159 are pulled back inside before steering.
                if ((destY < 0) || (destY >= (160 << 16))) {
                    if (destY < 0) steerToward(unit, destX, 100, slot);
                    else steerToward(unit, destX, 10420224, slot);
                }
            } else if (command == 34) {
                int savedSpeed = unit[34];
                // A 1.5x speed is used for this command's course only; savedSpeed restores the original
                // speed and reciprocal after steering.
                unit[34] = (unit[34] & 0xff) * 3 >> 1;
                unit[35] = 32768 / unit[34];
                steerToward(unit, destX, destY, unit[12]);
                unit[34] = savedSpeed;
                unit[35] = 32768 / (savedSpeed & 0xff);
            }
        }
        // This runs after the table setup, so the flag-32 timer write is overwritten for command
        // 45.
        if (command == 45) unit[22] = Integer.MIN_VALUE;
    }


    private static void setPosition(int[] unit, int x, int y) {
        unit[OFF_X] = x;
        unit[OFF_Y] = y;
    }


    private static void steerToward(int[] unit, int tx, int ty, int obstacle) {
        // Units with a [32] state above 4 are never re-aimed.
        if (unit[32] <= 4) {
            int dx = (tx - unit[0]) >> 16;
            int dy = (ty - unit[1]) >> 16;
            int dist = isqrt((dx * dx) + (dy * dy));
            int angle = atanLookup(dx, dy);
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
        int dist = isqrt((dx * dx) + (dy * dy));
        int angle = atanLookup(dx, dy);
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


    private static void kickBall(int[] unit, int angle, int len, boolean shot) {
        ballPosition[3] = (sinTable[angle] * len) >> 7;
        ballPosition[4] = (sinTable[(angle + 64) & 0xff] * len) >> 7;
        ballPosition[5] = 0;
        lastHitTimer = 5;
        // lastHit records the kicker's unit bit. resetFlags runs last, so any pending attack state
        // is dropped after every kick.
        lastHit = unit[7];
        unit[14] = 0;
        userWithoutBall = true;
        if (unit[2] > 40) applyCommand(unit, teams[currentSide], 0, 0, unit[11]);
        else if (shot) applyCommand(unit, teams[currentSide], 0, 0, 38);
        else applyCommand(unit, teams[currentSide], 0, 0, 44);
        ballPosition[11] = 0;
        resetFlags();
    }


    private static boolean shootAtGoal(int[] attacker, int side, int sideOffset, boolean volley) {
        // The stored range is consumed here. Each charge is used once, and shotPower drops back
        // to 7.
        int power = shotPower;
        shotPower = 7;
        shotPending = false;
        // single is set when either bit 18 or bit 19 of matchPhase is set.
        boolean single = (matchPhase & 0xc0000) != 0;
        boolean treatLikeClose = false;
        if (!single && !volley) {
            if (side != 1 || (nextRandom() & 63) < 20) {
                if (power > 35) treatLikeClose = true;
            }
        }
        int kickAngle;
        int dist = 0;
        boolean longKick = false;
        if (single) {
            int baseAngle = 0;
            if (!penaltyMode) baseAngle = 128 * (1 - attacker[18]);
            boolean ballUpperHalf = (ballPosition[1] >> 16) < 80;
            if (ballUpperHalf) kickAngle = (baseAngle - aimOffset) & 255;
            else kickAngle = (baseAngle + aimOffset) & 255;
        } else {
            int dx = 48 - (attacker[0] >> 16);
            // sideOffset pushes the aim point further from column 48, away from the side where the
            // attacker stands.
            if (dx > 0) dx += sideOffset;
            else dx -= sideOffset;
            int dy;
            if (attacker[18] == 0) dy = -(attacker[1] >> 16);
            else dy = 160 - (attacker[1] >> 16);
            dist = isqrt((dy * dy) + (dx * dx));
            // More than 100 rows from the goal line counts as a long kick. It is aimed along the
            // current facing, kicked at half power, and not added to matchStats.
            longKick = (dy < -100) || (dy > 100);
            kickAngle = atanLookup(dx, dy);
            int diff = kickAngle - (attacker[25] << 3);
            if (diff < 0) diff = -diff;
            // diff is folded into 0..128. A turn wider than 64 (a quarter turn) keeps the kick on
            // the current facing unless volley is set.
            if (diff > 128) diff = 256 - diff;
            if (!volley && diff > 64 || longKick) kickAngle = attacker[25] << 3;
        }

        if (longKick) power = 0;
        else gameData.matchStats[2 + side]++;

        if (single) {
            // For example, power 35 and speed byte 8 give (35 << 16) / 70 = 32768, then 8 * 32768
            // >> 15 = 8, plus 1 = 9. This reads byte 2 of [34], not the low byte that steering
            // uses.
            kickBall(attacker, kickAngle, (((attacker[34] >> 16) & 0xff) * ((power << 16) / 70) >> 15) + 1, true);
        } else {
            if (longKick) kickBall(attacker, kickAngle, ((attacker[34] >> 16) & 0xff) >> 1, true);
            else kickBall(attacker, kickAngle, (attacker[34] >> 16) & 0xff, true);
        }
        if (ballPosition[2] < 131072) ballPosition[5] = 69632;

        if (volley) {
            // Volley kicks restart from the attacker's position at a fixed height, overriding the
            // height set above.
            ballPosition[2] = 458752;
            ballPosition[0] = attacker[0];
            ballPosition[1] = attacker[1];
        }

        if (single) {
            int height = aimHeight;
            if (height != 0) ballPosition[5] = 40960 + height * 54016 / 30 + (power << 8);
            else ballPosition[5] = power << 8;
            // Addition binds tighter than shift, so the bonus is (8192 + power) << 3. For power
            // 60 that adds 66016.
            if ((nextRandom() & 255) > 180 && power > 52) ballPosition[5] += 8192 + power << 3;
        } else {
            if (treatLikeClose || (longKick)) {
                // The quotient (dist << 14) / (dist << 2) is always 4096 for any nonzero dist, so
                // pwr is fixed at 116736 (175104 for a long kick), and ball[5] becomes 124032 or
                // 186048. A dist of zero would throw ArithmeticException here.
                int pwr = ((dist << 14) / (dist << 6 >> 4) + 768) * 12288 >> 9;
                if (longKick) pwr = (pwr * 3) >> 1;
                ballPosition[5] = pwr + (pwr >> 4);
            }
        }
        ballPosition[12] = 0;
        return true;
    }


    private static boolean playThroughPass(int[] unit, int side, int[] player) {
        int unitX = unit[0];
        int unitY = unit[1];
        int playerX = player[0];
        int playerY = player[1];

        // 6400 is 80 squared, so this argument is largest with the ball at y 80 and falls to zero
        // at either end line, y 0 or 160.
        int scale = isqrt(6400 - ((ballPosition[1] >> 16) - 80) * ((ballPosition[1] >> 16) - 80)) >> 2;
        // unit[18] picks the target end: 0 aims at y 0, anything else at y 160.
        int goalY = unit[18] == 0 ? 0 : 160;

        int angle = atanLookup(48 - (player[0] >> 16), goalY - (player[1] >> 16));
        int dxScaled = scale * sinTable[angle];
        int dyScaled = scale * sinTable[angle + 64 & 0xff];

        int heading = atanLookup(dxScaled + playerX - unitX >> 16, dyScaled + playerY - unitY >> 16);
        int cosH = sinTable[heading & 0xff];
        int sinH = sinTable[heading + 64 & 0xff];

        int dot = (playerX - unitX + dxScaled >> 16) * cosH + (playerY - unitY + dyScaled >> 16) * sinH;
        applyCommand(player, teams[side], cosH * ((dot >> 16) + 2) + unitX, sinH * ((dot >> 16) + 2) + unitY, 34);

        int divisor = player[6];
        if (divisor < 5) {
            divisor = 5;
        }
        player[21] = 50;

        // Shifts bind looser than +, so the first term is ((dot / (divisor << 16)) * 8 + 15)
        // masked to 0..255, while the second term grows with the square of dot.
        int power = (dot / (divisor << 16) * 8 + 15 & 0xff) + ((dot >> 1) * (dot >> 17) * 3 >> 1 >> 16);
        // Reads the tone byte that loadTeamRecord packs into unit[34]; a tone of 200 caps power at
        // 200 * 7 / 4 = 350.
        int maxPower = (unit[34] >> 16 & 0xff) * 7 >> 2;
        if (power > maxPower) {
            power = maxPower;
        }
        // This floor comes after the cap, so a unit whose cap is below 150 still gets 150, and
        // kickBall then receives 150 * 5 / 4 = 187.
        if (power < 150) {
            power = 150;
        }
        kickBall(unit, heading, power * 5 / 4, false);
        ballPosition[12] = 1;
        return true;
    }


    private static void passToPlayer(int[] unit, int side, int speed, int slot) {
        // A negative speed means moving backward; a forward speed is raised by half, so 40 becomes
        // 60.
        int backward = speed < 0 ? 1 : 0;
        if (backward == 0) {
            speed = speed * 3 >> 1;
        }

        passPower = 7;
        directPass = false;
        passCharging = false;
        passPending = false;
        if (currentSide == 1) {
            cooldown = -1;
        }

        int[] player = players[side][slot];
        // The lift is added to the player's y only when moving forward.
        int lift = backward != 0 ? 0 : player[18] * 2 << 16;
        int relX = player[0] - ballPosition[0] >> 16;
        int relY = player[1] + lift - ballPosition[1] >> 16;
        int ang = atanLookup(relX, relY);
        int distSq = relX * relX + relY * relY;

        int accel = 0;
        // 400 is 20 squared, so a forward move within 20 units of the ball gets no acceleration
        // term.
        if (distSq > 400 || backward != 0) {
            int dist = isqrt(distSq);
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

        kickBall(unit, ang, speed, false);
        ballPosition[5] = accel;
        applyCommand(player, teams[side], 0, 0, 7);
        if (backward != 0) {
            player[21] = 72;
            player[22] = 72;
        }
        ballPosition[12] = 1;
    }


    public static void loadTeamRecord(byte[] data, int index, byte[] map, int team, boolean adjustForScore) {
        // Records are 360 bytes after a 42-byte header. Bytes 16..21 hold team fields, and the 11
        // player records of 22 bytes start 30 bytes in, ending at byte 272.
        int base = 42 + index * 360;
        teams[team][1] = data[base + 16] & 0xff;
        teams[team][2] = data[base + 17] & 0xff;
        kitData[team * 4 + 0] = (byte) (data[base + 18] & 0xff);
        kitData[team * 4 + 1] = (byte) (data[base + 19] & 0xff);
        kitData[team * 4 + 2] = (byte) (data[base + 20] & 0xff);
        kitData[team * 4 + 3] = (byte) (data[base + 21] & 0xff);

        int modifier;
        if (team == 0) {
            // Team 0's modifier grows by 12 per difficulty level above the first, plus 8 at level 2.
            // Level 0 starts at -12, and that total is doubled below.
            modifier = (GameState.difficulty - 1) * 12;
            if (GameState.difficulty == 2) {
                modifier += 8;
            }
            if (GameState.matchMode != 5) {
                if (GameState.matchMode == 3) {
                    modifier += GameState.roundHandicap;
                }
            } else {
                modifier += GameState.roundHandicap;
            }
        } else {
            if (adjustForScore) {
                // teams[n][8] counts goals credited in scoreGoal, so the away value moves by
                // the score difference and is kept within 0..10.
                int diff = teams[1][8] - teams[0][8];
                teams[1][2] += diff;
                if (teams[1][2] < 0) {
                    teams[1][2] = 0;
                }
                if (teams[1][2] > 10) {
                    teams[1][2] = 10;
                }
            }
            modifier = 0;
            if (GameState.matchMode != 5) {
                if (GameState.matchMode == 3) {
                    modifier = -GameState.roundHandicap;
                }
            } else {
                modifier = -GameState.roundHandicap;
            }
        }
        if (team == 0) {
            if (GameState.difficulty == 0) {
                modifier <<= 1;
            }
        }
        if (pitchId == 1) {
            modifier += 4;
        }

        base += 30;

        for (int slot = 0; slot < 11; slot++) {
            int[] unit = players[team][slot];
            int playerIndex;
            // A null map takes players in stored order.
            if (map == null) {
                playerIndex = slot;
            } else {
                playerIndex = map[slot];
            }
            int offset = base + playerIndex * 22;
            if (team == 0) {
                unit[32] = GameState.playerStates[playerIndex];
                if (unit[32] == 3) {
                    blinkEnabled = true;
                } else if (unit[10] == 45) {
                    unit[10] = 3;
                    unit[17] = 86;
                    blinkEnabled = false;
                }
            }
            unit[36] = playerIndex;
            // The first 16 bytes of a player record go to that team and slot's text line, 11 lines
            // per team.
            System.arraycopy(data, offset, GameState.playerNames[11 * team + slot], 0, 16);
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
                if (GameState.flagsArray[1]) {
                    strength = 1;
                }
            }
            if (team == 1 && slot > 0) {
                if (GameState.matchMode == 0) {
                    strength = 25;
                }
            }
            // Each level adds a base plus 5: 30 at difficulty 0, 60 at 1 and 70 at 2. Any other value
            // adds nothing.
            switch (GameState.difficulty) {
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


    public static void initMatch(int mode, int homeSlot, int awaySlot, int side) {
        matchMode = mode;
        periodHalf = 0;
        periodType = 0;
        startingSide = side;
        penaltyMode = false;

        // Clears both teams' goal counters, which loadTeamRecord uses for the away adjustment.
        teams[0][8] = 0;
        teams[1][8] = 0;
    }


    public static void layoutFormation(int formation) {
        teams[2][1] = formation;
        teams[2][6] = 0;
        placeFormation(teams[2], 0, false, true);
    }


    private static void loadAssets() {
        try {
            unloadMatchAssets(targetState != 3 && targetState != 8);
            GameState.textData = loadBytes(GameState.languageFileNames[GameState.language], GameState.languageFileSizes[GameState.language]);
            GameState.clearState();
            GameState.backgroundImage = Image.createImage("/bg_b.png");
            GameState.icons = new Image[7];
            GameState.icons[0] = Image.createImage("/ml.png");
            // The references are dropped before System.gc so the old font arrays can be reclaimed
            // before the new ones are allocated.
            GameState.fontData = null;
            GameState.fontImages = null;
            System.gc();
            GameState.fontImages = new Image[4];
            GameState.fontImageBytes = loadBytes("/menu_font.png", 2230);
            GameState.fontPalette = loadBytes("/menu_fontpal.bin", 84);
            // Needs fontImageBytes and fontPalette to be loaded first.
            GameState.fontImages[1] = loadSpriteImage(GameState.fontImageBytes, GameState.fontPalette, 2230, 1);
            System.gc();
            GameState.fontData = loadBytes("/menu_font.bin", 868);
        } catch (Exception ex) {
            System.out.println("caught exception at line 4168   " + ex);
        }
    }


    public static void changeState(int newState) {
        keyState = 0;
        gameState = newState;
        switch (newState) {
            case 0:
                stateTimer = (int) System.currentTimeMillis();
                matchPhase = 0;
                break;
            case 1:
                // No break here: state 1 loads assets and then also runs the state 4 setup.
                loadAssets();
            case 4:
                // Draws again until the value is 1 to 10; a 0 is kept only when matchMode is 3.
                while ((tipIndex = (byte) (Math.abs(nextRandom()) % 11)) == 0) {
                    if (GameState.matchMode == 3) {
                        break;
                    }
                }
                loadDelay = 20;
                pauseRequested = false;
                break;
            case 2:
                firstLoad = false;
                break;
            case 3:
                {
                    if (matchMode == 4) {
                        GameState.loadPage(27, 0);
                    } else {
                        GameState.loadPage(25, 0);
                    }
                }
                break;
            case 5:
            case 9:
                foulCount = 68;
                if (resetRequested) {
                    cameraSetup = 1;
                    activeMask = 0;
                    for (int index = 0; index < 19; index++) {
                        ballPosition[index] = 0;
                    }
                    // Centre of the 96 by 160 field in 16.16: 48 << 16 and 80 << 16.
                    ballPosition[0] = 3145728;
                    ballPosition[1] = 5242880;
                    periodMinutes = 0;
                    // periodHalf flips in state 6, so the starting side alternates between halves. Team
                    // 0 gets the opposite of currentSide and team 1 gets currentSide.
                    currentSide = periodHalf ^ startingSide;
                    int nextSide = currentSide ^ 1;
                    int teamState = 0;
                    initTeam(teams[0], 0, nextSide);
                    initTeam(teams[1], 1, nextSide ^ 1);
                    setTeamState(teams[0], teamState, true);
                    setTeamState(teams[1], teamState, true);
                    shotKeyEnabled = true;
                    passKeyEnabled = true;
                    if (newState == 9) {
                        stateTimer = 0;
                        penaltyCount = 0;
                        for (int index = 0; index < 10; index++) {
                            // -1 marks a turn whose result is not yet recorded; handleBallOut fills each
                            // entry only once.
                            penaltyResults[index] = -1;
                        }
                        kickerIndex[1] = 10;
                        kickerIndex[0] = 10;
                        penaltyMode = true;
                        keeperChoice = -1;
                        matchPhase = 2048;
                    } else {
                        shootoutPhase = 1;
                        matchPhase = 2;
                        ballInPlay = false;
                    }
                    injuryTimer = 1073741824;
                    currentPlayer = 0;
                    cooldown = -1;
                    lastHitTimer = 1000;
                    lastHit = -1;
                    selectedMate = -1;
                    pickCallCount = -1;
                    messageFrames = 0;
                    replayPos = 0;
                    replayMode = 0;
                    formationSlot = 1;
                    opponentPressure = 0;
                    for (int index = 0; index < 11; index++) {
                        cellIndex[0][index] = -1;
                        cellIndex[1][index] = -1;
                        binIndex[index] = -1;
                        sectorIndex[index] = -1;
                    }
                    for (int index = 0; index < 8; index++) {
                        sectorCounts[index] = 0;
                    }
                    for (int index = 0; index < 32; index++) {
                        angleBins[index] = 0;
                    }
                    for (int index = 0; index < 384; index++) {
                        cellCounts[0][index] = 0;
                        cellCounts[1][index] = 0;
                    }
                    resetRequested = false;
                    kickoffPending = true;
                } else {
                    updateFormation(teams[0], 0);
                    updateFormation(teams[1], 1);
                }
                // Rebases the clock so that ticks resume from periodMinutes, which is 0 after a reset.
                // With periodMinutes 30 and msPerTick 1000, the start moves 30000 ms back.
                clockStart = (int) System.currentTimeMillis() - periodMinutes * msPerTick;
                break;
            case 6:
                loadReason = 6;
                targetState = 8;
                if (periodHalf == 1) {
                    periodType++;
                }
                // periodHalf flips on every call, so orientation advances on every second call.
                periodHalf ^= 1;
                resetRequested = true;
                // The recursive call leaves gameState at 1, not 6. Because resetRequested is set,
                // the next state 5 or 9 rebuilds the field instead of resuming.
                changeState(1);
                break;
            case 7:
                {
                    int teamId = GameState.userTeam;
                    int teamIndex;
                    if (teamId == GameState.homeTeam) {
                        teamIndex = 0;
                    } else {
                        teamIndex = 1;
                    }
                    // Stores the user team's score first, each truncated to a byte.
                    finalScore[0] = (byte) GameState.matchStats[teamIndex];
                    finalScore[1] = (byte) GameState.matchStats[teamIndex ^ 1];
                    targetState = 2;
                    loadReason = 7;
                    changeState(1);
                }
                break;
            case 8:
                {
                    GameState.loadPage(24, 0);
                    // gameState is set directly, so the state 2 work of clearing firstLoad is not
                    // done.
                    gameState = 2;
                }
                break;
            default:
                break;
        }
    }


    private static void handleBallOut(int outcome) {
        boundsCheckArmed = 0;
        releaseBall();
        resetFlags();

        int offsetX = ballPosition[0] - 3145728;
        int result;
        // A score counts only if outcome is not 1, the ball x lies between -8 and +9 units of the
        // centre line (16.16 offsets), and the third coordinate is below 6 units.
        if (outcome != 1 && offsetX > -524288 && offsetX < 589824 && ballPosition[2] < 393216) {
            scoreGoal(outcome);
            result = 1;
        } else {
            pendingState = outcome;
            // Saves ball entries 0..2 into 6..8; startRestart copies them back when penaltyMode is
            // false.
            System.arraycopy(ballPosition, 0, ballPosition, 6, 3);
            stateTimer = 30;
            matchPhase = 32;
            setTeamState(teams[0], 4, false);
            setTeamState(teams[1], 4, false);
            result = 0;
            if (penaltyMode == false) {
                SoundManager.playWav(0, false);
            }
        }

        if (penaltyMode) {
            keeperChoice = -1;
            // Turns 1 to 10 use slots 0 to 9. From turn 11 on, the last two slots alternate: turn
            // 11 goes to slot 8 and turn 12 to slot 9.
            int slot = penaltyCount > 10 ? 8 + (penaltyCount - 1 & 1) : penaltyCount - 1;
            // Only the first result for a slot is kept, and the sound plays only then.
            if (penaltyResults[slot] == -1) {
                penaltyResults[slot] = (byte) result;
                SoundManager.playWav(0, false);
            }
        }
    }


    private static void scoreGoal(int endLine) {
        int previousSide = currentSide;
        // With lastKind 0 the previous side is flipped, which changes whether matchStats[4 + n] is
        // raised below.
        if (lastKind == 0) {
            previousSide ^= 1;
        }
        int flip;
        if (endLine == 2) {
            // 147456 is 2.25 units in 16.16.
            ballPosition[1] -= 147456;
            flip = 1;
        } else {
            ballPosition[1] += 147456;
            flip = 0;
        }
        // flip is 1 for endLine 2. The XOR with teams[0][6] turns it into a team index, and
        // side ^ 1 is the team credited below.
        int side = flip ^ teams[0][6];
        currentSide = side;
        ballPosition[5] = 0;
        ballPosition[4] = 0;
        ballPosition[3] = 0;
        SoundManager.playWav(2, false);
        GameState.matchStats[side ^ 1]++;
        if (previousSide != side) {
            GameState.matchStats[4 + (side ^ 1)]++;
            int score = GameState.matchStats[4 + (side ^ 1)];
            // matchStats[4 + n] rises by exactly one at a time, so a single increment keeps matchStats[2 +
            // n] at the highest value it has reached.
            if (score > GameState.matchStats[2 + (side ^ 1)]) {
                GameState.matchStats[2 + (side ^ 1)]++;
            }
        }
        teams[side ^ 1][8]++;
        messageArg = lastTouchId;
        if (penaltyMode) {
            keeperChoice = -1;
            stateTimer = 36;
            matchPhase = 2048;
        } else {
            foulCount = 68;
            int teamState;
            if (previousSide == side) {
                matchPhase = 128;
                teamState = 4;
                stateTimer = 36;
            } else {
                matchPhase = 64;
                teamState = 3;
                stateTimer = 54;
            }
            setTeamState(teams[side ^ 1], teamState, false);
            setTeamState(teams[side], 4, false);
        }
    }


    private static void startRestart(int outcome) {
        ballPosition[5] = 0;
        ballPosition[4] = 0;
        ballPosition[3] = 0;
        if (penaltyMode == false) {
            System.arraycopy(ballPosition, 6, ballPosition, 0, 3);
        }
        int previousSide = currentSide;
        if (outcome == 1) {
            if (penaltyMode) {
                keeperChoice = -1;
                stateTimer = 18;
                matchPhase = 2048;
            } else {
                currentSide = previousSide ^ 1;
                setTeamState(teams[0], 7, false);
                setTeamState(teams[1], 7, false);
                matchPhase = 16384;
                // ballPosition[8] is the third coordinate saved by handleBallOut; anything above 3 units
                // is cut to 3 units (0x30000).
                if (ballPosition[8] > 0x30000) {
                    ballPosition[2] = 0x30000;
                }
            }
        } else {
            int flip;
            if (outcome == 2) {
                flip = 1;
            } else {
                flip = 0;
            }
            int side = flip ^ teams[0][6];
            currentSide = side;
            int offset = (ballPosition[0] >> 16) - 48;
            int startX;
            int startY;
            int spanA;
            int spanB;
            if (side == previousSide) {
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
            if (outcome == 2) {
                // Mirrors the restart for the other end, so y 159 becomes 1 and span 28 becomes 4.
                startY = 160 - startY;
                spanB = 32 - spanB;
            }
            if (penaltyMode) {
                keeperChoice = -1;
                stateTimer = 18;
                matchPhase = 2048;
            } else {
                ballPosition[0] = startX << 16;
                ballPosition[1] = startY << 16;
                ballPosition[2] = 0;
                ballPosition[9] = spanA;
                ballPosition[10] = spanB;
                if (side == previousSide) {
                    GameState.matchStats[6 + (side ^ 1)]++;
                    setTeamState(teams[0], 9, false);
                    setTeamState(teams[1], 9, false);
                    matchPhase = 65536;
                } else {
                    setTeamState(teams[0], 8, false);
                    setTeamState(teams[1], 8, false);
                    matchPhase = 32768;
                }
            }
        }
    }


    private static void formWall(int side) {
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
        if (teams[side][6] == 0) {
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
            int rootA = isqrt(distA);
            int rootB = isqrt(distB);
            if (rootA > 0 && rootB > 0) {
                // For side 1 the goal is at y 0, so the directions must point toward decreasing y.
                if (teams[side][6] == 1) {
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
                int len = isqrt(wx * wx + wy * wy);
                if (len > 0) {
                    int stepX = (wx * 3 << 16) / len;
                    int stepY = (wy * 3 << 16) / len;
                    int posX = (ux << 16) + ballPosition[0];
                    int posY = (uy << 16) + ballPosition[1];
                    // line up units 7 to 10 across the two directions from the ball
                    for (int index = 0; index < 4; index++) {
                        applyCommand(players[side][index + 7], teams[side], posX, posY, 32);
                        posX += stepX;
                        posY += stepY;
                    }
                }
            }
        }
    }


    private static void clampPosition(int[] target, int zone) {
        int x = target[0];
        int y = target[1];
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
            int angle = atanLookup(dx, dy);
            // move onto a circle of radius 24 around the ball, rotating until the spot lies inside the bounds
            for (int tries = 1; tries <= 32; tries++) {
                x = sinTable[angle] * 24 + ballPosition[0];
                y = sinTable[angle + 64 & 0xff] * 24 + ballPosition[1];
                // The accepted area is x 4 to 96 and y 8 to 160 units, in 16.16.
                if (x > 262144 && x < 6291456 && y > 524288 && y < 10485760) {
                    break;
                }
                // A step of 64 is a quarter of the 256-step circle. Its sign, set from the ball's
                // quadrant, picks the turning direction. When all four quarter spots miss, as near a
                // corner, the next four start 8 steps further round: 32 spots in all, and if none
                // fits the last one tried stands.
                angle += step;
                if ((tries & 3) == 0) {
                    angle += 8;
                }
                if (angle >= 256) {
                    angle -= 256;
                }
                if (angle < 0) {
                    angle += 256;
                }
            }
        }
        target[0] = x;
        target[1] = y;
    }


    private static void callFoul(int fouledSide, int[] offender, int[] victim) {

        resetFlags();

        // Adds to the counter of the other team.
        gameData.matchStats[8 + (fouledSide ^ 1)] += 1;

        releaseBall();

        currentSide = fouledSide;

        int _xpos = ((ballPosition[0] >> 16) - 48);
        int _ypos = ((ballPosition[1] >> 16));

        // Mirrors y so _ypos is the distance from this team's end of the 160-unit field.
        if (teams[fouledSide][6] == 1) {
            _ypos = (160 - _ypos);
        }

        SoundManager.playWav(0x0, false);

        ballPosition[2] = 0;
        ballPosition[5] = ballPosition[4] = ballPosition[3] = 0;

        int phase, teamState;

        // ball lies close to the goal line: restart from the fixed spot
        if (_ypos <= 28 && _xpos >= -32 && _xpos <= 32) {
            stateTimer = 3 * 6;
            // In 16.16, 64 * 1024 is one unit, so this is x = 47.0.
            ballPosition[0] = 47 * 64 * 1024;
            if (teams[fouledSide][6] == 0) {

                ballPosition[1] = 18 * 64 * 1024;

            } else {

                ballPosition[1] = 142 * 64 * 1024;
            }

            ballPosition[6] = ballPosition[0];
            ballPosition[7] = ballPosition[1];

            aimOffset = 0;
            aimHeight = 0;
            ballPosition[2] = 0;

            phase = 1024;
            teamState = 12;

        } else {
            phase = 4096 * 32;
            teamState = 11;
        }

        // Chance 200 in 256, but not when offender[12] >= 9 and offender[32] is already nonzero.
        if ((nextRandom() & 0xFF) < 200 && (offender[12] >= 9 && offender[32] != 0) == false) {
            stateTimer = 6 * 6;

            extendCount = 0;
            ballPosition[6] = ballPosition[0];
            ballPosition[7] = ballPosition[1];

            lastTouchId = offender[33];

            offender[32]++;

            // The count goes 1, 2, then jumps from 3 to 4; value 4 makes touchBall return
            // true at once.
            if (offender[32] == 3) {
                offender[32] = 4;
            }

            nextPhase = phase;
            nextTeamState = teamState;
            if (offender[32] == 4 || offender[32] == 2) {
                sentOffPlayer = offender[12];
                sentOffTeam = fouledSide ^ 1;
                phase = 512;
                teamState = 13;
            } else {
                phase = 256;
                teamState = 4;
            }
        }

        matchPhase = phase;

        // Coarse grid cells: x 48 gives (96 >> 3) = 12; y 80 gives (20480 / 160) >> 3 = 16.
        ballPosition[9] = ((ballPosition[0] >> 16) * 192 / 96) >> 3;
        ballPosition[10] = ((ballPosition[1] >> 16 << 8) / 160) >> 3;

        setTeamState(teams[0], teamState, false);
        setTeamState(teams[1], teamState, false);

    }


    public static void deflectBall(int[] player) {

        int x = ballPosition[3] >> 8;
        int y = ballPosition[4] >> 8;

        int heading = atanLookup(x, y);

        // ballDirX and ballDirY are the sine and cosine of the ball's heading, from the same 256-step table.
        int ballDirX = sinTable[heading & 0xFF];
        int ballDirY = sinTable[(heading + 64) & 0xFF];

        int speed = (x >> 8) * (x >> 8) + (y >> 8) * (y >> 8);

        speed = isqrt(speed);

        int ox = (player[0] - ballPosition[0]) >> 8;

        int oy = (player[1] - ballPosition[1]) >> 8;

        int obstacleAngle = atanLookup(ox, oy);

        int obstacleDirX = sinTable[obstacleAngle];
        int obstacleDirY = sinTable[(obstacleAngle + 64) & 0xFF];

        int dot = ((((obstacleDirX >> 4) * (ballDirX >> 4)) >> 8) + (((obstacleDirY >> 4) * (ballDirY >> 4)) >> 8)) >> 7;

        int nx = (dot * (obstacleDirX >> 8)) - ballDirX;
        int ny = (dot * (obstacleDirY >> 8)) - ballDirY;

        ballPosition[3] = nx * speed;
        ballPosition[4] = ny * speed;

        // 4096 * 16 is a lift of 1.0 unit per tick.
        ballPosition[5] += 4096 * 16;

    }


    private static boolean touchBall(int[] player, int side) {

        if (player[32] == 4) {
            return true;
        }

        if (player[12] == 0) {
            if (ballPosition[14] == 1) {

                ballPosition[14] = 0;

                return true;
            }

            int x1 = ballPosition[3] >> 8;
            int y1 = ballPosition[4] >> 8;

            int speedSq = x1 * x1 + y1 * y1;

            // Chance 17 in 256 of skipping this touch and setting the one-tick flag.
            if (((nextRandom() >> 8) & 0xFF) <= 0x10) {

                ballPosition[14] = 1;

                return true;
            }

            // The deflect only happens if the squared 8.8 speed is above 200000. Then deflection 0 or 1
            // steers off the player, 2 reverses the ball and 3 leaves it alone.
            if (((nextRandom() & 0xFF) < 210) && (speedSq > 200000)) {

                currentSide = side;

                lastKind = 0;
                int deflection = (nextRandom() & 0x3);

                ballPosition[14] = 1;
                switch (deflection) {
                    case 0:
                    case 1:
                        deflectBall(player);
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

            if (player[22] > 0 && player[10] != 7) {

                return true;
            }
        }

        if (side == 1) {

            int y1 = players[0][0][1] - player[1];

            y1 = y1 >> 8;
            y1 = y1 * y1;

            // The 8.8 difference squared gives 16.16, so after >> 16 this is whole units squared;
            // under 20 means within about 4.5 units.
            y1 = y1 >> 16;

            if (y1 < 20) {
                player[2] = 0x80;
            }

        }

        // A shot needs the ball higher than 1.5 units (98304).
        boolean doKill = (player[12] != 0 && player[2] != 0 && ballPosition[2] > (3 * 32 * 1024));

        ballPosition[14] = 0;
        lastTouchId = player[33];

        lastTouchSlot = player[12];
        lastKind = (byte)(lastTouchSlot);

        int x;

        lastHit = -1;
        currentSide = side;
        // The ball is now held. updatePhysics leaves it alone until releaseBall clears flag 11.
        ballPosition[11] = 1;
        ballPosition[12] = 0;

        ballPosition[3] = 0;
        ballPosition[4] = 0;
        ballPosition[5] = 0;

        player[14] = 1;

        activeSprites[side] = player;
        resetFlags();

        if (side == 0 && doKill == false) {

            userWithoutBall = false;
        }

        if (doKill == true) {

            shootAtGoal(player, side, 5, true);
            player[11] = 3;
        } else {

            ballPosition[2] = 0;

            if (player[12] == 0) {

                if ((matchPhase & ((256 * 4096) | (64 * 32))) != 0) {

                    ballPosition[0] = player[0];
                    // 6 * 32 * 1024 is 3.0 units in front of the player along y.
                    ballPosition[1] = player[1] - (6 * 32 * 1024);

                    if (player[10] == 39 || player[10] == 40 || player[10] == 41 || player[10] == 42) {
                        if (gameData.effectsOff == 0) {
                            SoundManager.playWav(0x03, false);
                        }
                    }

                } else {

                    x = 16;
                    if (teams[side][6] == 1) {
                        x = 32 - x;
                    }

                    ballPosition[9] = 12;
                    ballPosition[10] = x;

                    boolean includeKeeper = (player[10] >= 39 && player[10] <= 42) == false;

                    setTeamState(teams[0], 10, includeKeeper);
                    setTeamState(teams[1], 10, includeKeeper);
                    matchPhase = (4 * 4 * 512);

                    if (includeKeeper == false) {
                        if (gameData.effectsOff == 0) {
                            SoundManager.playWav(0x03, false);
                        }
                    }
                }

            } else

            if (player[16] != 1) {
                applyCommand(player, teams[side], 0, 0, 8);
            }
        }

        return doKill;
    }


    private static void releaseBall() {
        // This does nothing unless a player holds the ball; it releases it with zero speed.
        if (ballPosition[11] == 1) {

            int side = currentSide;
            userWithoutBall = true;
            ballPosition[3] = 0;
            ballPosition[4] = 0;
            ballPosition[5] = 0;
            ballPosition[11] = 0;
            activeSprites[side][14] = 0;
            lastHitTimer = 5;
            lastHit = activeSprites[side][7];

        }
    }


    /**
     * Frame records are 4 bytes (width, height, source x, source y), or 6 with an anchor offset in
     * bytes 4 and 5. Each byte is read as 0..255. The whole image is drawn shifted so that only
     * the frame shows through the clip, and that clip is left set on g.
     */
    public static void drawSprite(Graphics g, Image image, byte[] frameData, int frame, int x, int y, boolean shortRecords) {

        int fr = frame * (shortRecords == true ? 4 : 6);

        if (shortRecords == false) {
            x -= (frameData[fr + 4] & 0xFF);

            y -= (frameData[fr + 5] & 0xFF);
        }

        g.setClip(x, y, (frameData[0 + fr] & 0xFF), (frameData[1 + fr] & 0xFF));

        g.drawImage(image, x - (frameData[2 + fr] & 0xFF), y - (frameData[3 + fr] & 0xFF), Graphics.TOP | Graphics.LEFT);

    }


    private static void collectNearby() {

        nearbyCursor = 1;

        cooldown = 27;
        int idx = 1;

        // Slot 0 is reserved with distance 500, and candidates fill from slot 1. At most 10
        // players fit the 12-slot arrays.
        distances[0] = 500;

        int centreX = ballPosition[0] >> 16, centreY = (ballPosition[1] >> 16) - (15 * players[0][0][24]);

        for (int i = 1; i < 11; i++) {

            int[] player_ = players[0][i];

            if (player_[32] == 4) {
                continue;
            }

            if (player_[22] == 0) {

                int dst = ((player_[0] >> 16) - centreX);
                dst *= ((player_[0] >> 16) - centreX);

                dst += ((player_[1] >> 16) - centreY) * ((player_[1] >> 16) - centreY);

                // A squared distance under 1600 means within 40 units.
                if (dst < 1600) {

                    nearbyPlayers[idx] = i;
                    distances[idx] = dst;
                    idx++;
                }
            }
        }

        nearbyCount = idx;

        if (idx == 1) {

            return;
        }

        sortByDistance(idx, distances, nearbyPlayers);

        // After sorting, this counts slot 0 plus at most the three nearest players.
        if (nearbyCount > 4) {

            nearbyCount = 4;
        }
    }


    public static void sortByDistance(int count, int[] distances, int[] nearbyPlayers) {

        int dist, playerIndex, loc;

        // Insertion sort, ascending and stable, over slots 1..count-1. Slot 0 is never moved, and the
        // two arrays are moved in step.
        for (int j = 2; j < count; j++) {
            dist = distances[j];
            playerIndex = nearbyPlayers[j];

            loc = j - 1;
            while (loc > 0 && distances[loc] > dist) {
                nearbyPlayers[loc + 1] = nearbyPlayers[loc];
                distances[loc + 1] = distances[loc];
                loc--;
            }

            nearbyPlayers[loc + 1] = playerIndex;
            distances[loc + 1] = dist;

        }

    }


    private static void pickReceiver(int side, int passerSlot, int dir) {

        // turn the pressed direction by the current view bias
        if ((dir & 0xF) != 0) {

            int k = 0;

            // A value missing from keyDirections leaves k at 8, which maps to keyDirections[dirBias].
            // dirBias must stay within 0..7 to keep the index in range, e.g. dirBias 7 with k 3
            // reads keyDirections[2].
            while (k < 8) {
                if (keyDirections[k] == (dir & 0xF)) {
                    break;
                }

                k++;

            }

            if (dirBias + k > 7) {

                dir = keyDirections[dirBias + k - 8];

            } else {
                dir = keyDirections[dirBias + k];
            }
        }

        pickCallCount++;

        // For the first 17 calls there is no choice and selectedMate is -1. On the 18th the nearest
        // team mate is picked, and only after that can a direction move it.
        if (pickCallCount < 18) {
            selectedMate = -1;
            return;
        }
        if (pickCallCount == 18) {

            int x = players[side][passerSlot][0];

            // For team 1, with chance 191 in 256, the search is measured from the horizontal
            // centre (48.0) instead of the player's own x.
            if (side == 1 && (nextRandom() & 0xFF) > 64) {

                x = 48 * 64 * 1024;

            }

            int y = players[side][passerSlot][1];

            // If every other player is skipped, best stays 0.
            int best = 0;
            int md = Integer.MAX_VALUE;

            for (int i = 1; i < 11; i++) {

                if (i == passerSlot) {
                    continue;
                }

                if (players[side][i][32] >= 3) {
                    continue;
                }

                int dx = ((players[side][i][0] - x)) >> 16;

                int dy = ((players[side][i][1] - y)) >> 16;

                int len = ((dx * dx + dy * dy)) ;

                if (len < md) {

                    md = len;

                    best = i;
                }
            }

            selectedMate = best;

            return;
        }

        // move the selection to the nearest team mate in the pressed direction
        if ((dir & 0xF) != 0 && side != 1) {

            int ix = selectedMate;

            int x = players[side][ix][0] >> 16;
            int y = players[side][ix][1] >> 16;

            int cx = 1;
            int cy = 1;
            int vertical = 0;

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
                vertical = 1;
            }
            if (dir == 8) {
                cy = -4;

                vertical = 1;
            }

            int md = -1, bestDist = Integer.MAX_VALUE;

            for (int i = 1; i < 11; i++) {

                if (i == passerSlot || i == ix) {
                    continue;
                }

                if (players[side][i][32] >= 3) {
                    continue;
                }

                int dx = ((players[side][i][0] >> 16) - x) / cx;

                int dy = ((players[side][i][1] >> 16) - y) / cy;

                int len = vertical == 0 ? dx : dy;

                if (len > 0) {

                    int distSq = ((dx * dx + dy * dy)) ;

                    if (distSq < bestDist) {
                        md = i;
                        bestDist = distSq;
                    }
                }

            }

            if (md != -1) {

                selectedMate = md;
            }

        }
    }


    private static int selectTarget(int[] passer, int side, int ballCourt) {

        if ((keyState & 0xF) != 0) {

            int k = 0;

            while (k < 8) {
                if (keyDirections[k] == (keyState & 0xF)) {
                    break;
                }

                k++;

            }

            if (dirBias + k > 7) {

                keyState = keyState & ~0xF | keyDirections[dirBias + k - 8];

            } else {
                keyState = keyState & ~0xF | keyDirections[dirBias + k];
            }
        }

        int result = -1;

        if (messageShown == false) {
            if (side == 0) {

                highlightedSlot = passer[12];

                pickReceiver(0, highlightedSlot, keyState);

                // Bit 16 confirms the highlighted mate. keyState is then cleared so one press is
                // used once.
                if ((keyState & 16) != 0) {
                    result = selectedMate;
                }

                keyState = 0;

            } else {

                pickReceiver(1, passer[12], 0);

                int b = teams[0][5] + teams[1][5];
                // An AI switch happens only once the two ball counters reach ballCourt.
                if (b >= ballCourt) {
                    result = selectedMate;
                }

            }
        }
        return result;

    }


    private static void switchControlledPlayer(int team, int activePlayer, int action) {
        if (activePlayer != -1) {


            if (activeSprites[team][12] != activePlayer) {

                // The player losing control gets command 3 only when its own [22] is 0.
                if (activeSprites[team][22] == 0) {
                    applyCommand(activeSprites[team], teams[team], 0, 0, 3);

                }
                activeSprites[team] = players[team][activePlayer];

            }

            int currentCommand = activeSprites[team][10];

            // A player already in one of these actions keeps it; the new command is dropped.
            if (currentCommand != 10 && currentCommand != 11 && currentCommand != 18 && currentCommand != 19 && currentCommand != 30 && currentCommand != 7 && currentCommand != 38 && currentCommand != 44) {
                applyCommand(activeSprites[team], teams[team], 0, 0, action);

            }
        }

    }


    private static void setHeading(int[] player, boolean withBall) {

        // The direction is rotated into keyState only for this call; the saved value is put back
        // at the end.
        int savedKeyState = keyState;

        int dir, k = 0, currentDir;

        if ((keyState & 0xF) != 0) {

            while (k < 8) {
                if (keyDirections[k] == (keyState & 0xF)) {
                    break;
                }

                k++;

            }

            if (dirBias + k > 7) {

                keyState = keyDirections[dirBias + k - 8];

            } else {
                keyState = keyDirections[dirBias + k];

            }

        }

        if ((keyState & 0xF) != 0 && (inputDelay <= 0 || lastDir != (keyState & 0xF))) {

            dir = keyHeadings[(keyState & 0xF)];

            currentDir = player[25] >> 2;

            int activeBit = (activeMask & player[7]);

            // a controlled player turns at most one step at a time
            if (activeBit != 0) {

                // Headings run 0..7 around a ring, so the pairs 1/7 and 0/6 are two steps apart
                // across the 7-to-0 wrap and get dif of plus or minus 2 by hand. Only a two-step
                // change is cut to one step; a change of 1, 3 or 4 steps is applied at once.
                int dif = dir - currentDir;

                if (dir == 1 && currentDir == 7) {
                    dif = 2;
                }
                if (dir == 7 && currentDir == 1) {
                    dif = -2;
                }

                if (dir == 0 && currentDir == 6) {
                    dif = 2;
                }
                if (dir == 6 && currentDir == 0) {
                    dif = -2;
                }

                int adif = dif;

                if (adif < 0) {
                    adif = -adif;
                }
                if (adif == 2) {
                    dir = dif > 0 ? currentDir + 1 : currentDir - 1;
                    dir &= 7;

                    // While dx stays above 0, holding the same direction is ignored; only a new
                    // direction passes the gate above.
                    inputDelay = 3;
                    lastDir = (keyState & 0xF);

                }
            }

            player[6] = 10000;

            activeBit = (activeMask & player[7]);

            if (activeBit == 0 || dir != currentDir) {

                player[17] = 5 * 8 + 6;

                activeMask |= player[7];

                // 32 table steps per heading over a 256-entry table, so heading 3 gives angle 96.
                // The entry at angle + 64 is a quarter turn on, giving the second axis.
                int angle = dir << 5;

                // Stores the heading times 4, which the currentDir = player[25] >> 2 read above turns back into
                // 0..7.
                player[25] = angle >> 3;

                player[3] = (sinTable[angle] * (player[34] & 0xFF)) >> 7;
                player[4] = (sinTable[(angle + 64) & 255] * (player[34] & 0xFF)) >> 7;

                if (withBall == true) {
                    activeBit = (activeMask & player[7]);
                    int speed = 80 >> 4;
                    if (activeBit != 0) {
                        speed = 80 >> 4;
                    }
                    ballPosition[17] = (sinTable[angle] * speed);

                    ballPosition[18] = (sinTable[(angle + 64) & 255] * speed);

                }

            }

        }

        keyState = savedKeyState;

    }


    private static void updatePhysics() {
        if (ballPosition[11] == 0) {

            previousBallPosition[0] = ballPosition[0];
            previousBallPosition[1] = ballPosition[1];
            previousBallPosition[2] = ballPosition[2];

            int w = ballPosition[1] >> 16;
            int z = ballPosition[2];

            // gravity
            ballPosition[5] -= (4096 * 3);

            ballPosition[0] += ballPosition[3];
            ballPosition[1] += ballPosition[4];
            ballPosition[2] += ballPosition[5];

            if (ballPosition[2] <= 0) {
                ballPosition[2] = 0;

                if (pitchId == 0) {
                    // Bounce keeps 10/16 of the speed on difficulty 0, else 8/16; e.g. -65536
                    // becomes 40960.
                    ballPosition[5] = -((ballPosition[5] * 10) >> 4);
                } else {
                    ballPosition[5] = -((ballPosition[5] * 8) >> 4);
                }
            }

            // ground friction
            if (ballPosition[2] == 0) {
                if (pitchId == 0) {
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
            int px = (previousBallPosition[0] >> 16) - 48;

            // collision with the goal frames
            if ((by <= 0 && by >= -5 || by >= 160 && by <= 165) && bx >= -8 && bx <= 8 && bz <= 6) {
                if (px > 8) {
                    ballPosition[3] = -ballPosition[3];
                } else if (px < -8) {
                    ballPosition[3] = -ballPosition[3];
                } else if (previousBallPosition[2] >> 16 > 6) {
                    ballPosition[5] = -ballPosition[5];
                } else if (previousBallPosition[1] >> 16 > 165) {
                    ballPosition[4] = -ballPosition[4];
                } else if (previousBallPosition[1] >> 16 < -5) {
                    ballPosition[4] = -ballPosition[4];
                } else if ((previousBallPosition[1] >> 16 < 160 && previousBallPosition[1] >> 16 > 80
                        || previousBallPosition[1] >> 16 > 0 && previousBallPosition[1] >> 16 < 80)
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
            ballPosition[13] = teams[0][6];
        } else {
            ballPosition[13] = teams[0][6] ^ 1;
        }

    }


    private static void updatePenaltyAim() {
        float ballPosY = ballPosition[1] / (float)(64 * 1024);

        // 1.25 * 64 is 80, the halfway line. Left and right swap in the other half, and aimOffset
        // is clamped to plus or minus 20 and aimHeight to 0..40.
        if (ballPosY - (1.25f * 64) < 0) {

            if ((keyState & 1) == 1) {
                aimOffset += 3;
            }

            if ((keyState & 2) == 2) {
                aimOffset -= 3;
            }

        } else {

            if ((keyState & 1) == 1) {
                aimOffset -= 3;
            }

            if ((keyState & 2) == 2) {
                aimOffset += 3;
            }
        }

        if (aimOffset < -20) {
            aimOffset = -20;
        }

        if (aimOffset > 20) {
            aimOffset = 20;
        }

        if ((keyState & 4) != 0) {
            aimHeight += 5;
        }

        if ((keyState & 8) != 0) {
            aimHeight -= 5;
        }

        if (aimHeight < 0) {
            aimHeight = 0;
        }

        if (aimHeight > 40) {
            aimHeight = 40;
        }

    }


    private static void updateTargets(int holderSlot, int direction, int threshold) {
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
        if (holderSlot >= 0) {
            activeSprites[currentSide][27] = -1;
            activeSprites[currentSide][26] = -1;
        }

        for (int slot = 10; slot >= 0; slot--) {
            for (int side = 0; side < 2; side++) {
                int[] player = players[side][slot];
                if (player[32] < 3) {
                    if (player[10] == 33 && matchPhase == 4096) {
                        applyCommand(player, teams[side], 0, 0, 3);
                    }

                    int px = player[0];
                    int py = player[1];

                    // move this player's mark from its previous grid cell to the current one
                    int prevCell;
                    // Decrementing before incrementing keeps each count equal to the players now
                    // in that cell; -1 marks a player that was not counted.
                    if ((prevCell = cellIndex[side][slot]) >= 0) {
                        cellCounts[side][prevCell]--;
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

                        cellCounts[side][cell]++;
                    } else {
                        cell = -1;
                    }

                    cellIndex[side][slot] = cell;
                    // dx and dy are whole pixels, so the distSq limits read as squared pixels: 144
                    // is 12, 900 is 30, 1600 is 40.
                    int dx = px - ballX >> 16;
                    int dy = py - ballY >> 16;
                    int distSq = dx * dx + dy * dy;
                    if (side == currentSide) {
                        if (holderSlot >= 0) {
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

                                int angle = atanLookup(dx, dy);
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
                                        // The 2x2 block must lie inside the 384-cell table (24 rows of 16).
                                        if (col >= 0 && row >= 0 && row < 23 && col < 15) {
                                            int gridCell = (row << 4) + col;
                                            int other = side ^ 1;
                                            // Counts opponents in the 2x2 block of cells at
                                            // gridCell and scores 64 per empty one; one opponent
                                            // gives 3 << 6 = 192.
                                            if (4 - (cellCounts[other][gridCell] + cellCounts[other][gridCell + 1] + cellCounts[other][gridCell + 16]
                                                    + cellCounts[other][gridCell + 17]) << 6 > threshold && angleBins[bin] == 0
                                                    && angleBins[bin + 1 & 0x1f] == 0 && angleBins[bin - 1 & 0x1f] == 0) {
                                                if (distSq < 2500) {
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

                        // The old contribution to opponentPressure and sectorCounts is removed first, so
                        // the totals only ever reflect the current pass.
                        int oldSector;
                        if ((oldSector = sectorIndex[slot]) >= 0) {
                            sectorIndex[slot] = -1;
                            opponentPressure -= pressureWeights[oldSector];
                            sectorCounts[oldSector]--;
                        }

                        int oldBin;
                        if ((oldBin = binIndex[slot]) >= 0) {
                            binIndex[slot] = -1;
                            angleBins[oldBin]--;
                        }

                        // angleBins counts opponents within 30 pixels, per direction bin; the
                        // free-lane tests above read these counts.
                        if (distSq < 900) {
                            int newBin = atanLookup(dx, dy) + 4 >> 3 & 0x1f;
                            angleBins[newBin]++;
                            binIndex[slot] = newBin;
                            if (distSq < 144) {
                                // dx -3 gives -1 >> 2 = -1, which masks to sector 7, so negative
                                // offsets wrap into the upper sectors.
                                int sector = dx + 2 >> 2 & 7;
                                opponentPressure += pressureWeights[sector];
                                sectorCounts[sector]++;
                                sectorIndex[slot] = sector;
                            }
                        }
                    }
                }
            }
        }

        if (matchPhase == 4096) {
            int action;
            int target;
            if (ballFree) {
                action = 18;
                if (aheadDist < behindDist) {
                    target = aheadTarget;
                } else {
                    target = behindTarget;
                }

                if (ballPosition[12] == 0 && !userWithoutBall) {
                    switchControlledPlayer(currentSide, ownTarget, action);
                }
            } else {
                if (activeSprites[currentSide][18] == 0) {
                    action = activeSprites[currentSide][1] >> 16;
                } else {
                    action = 160 - (activeSprites[currentSide][1] >> 16);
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

            if (currentSide == 0) {
                switchControlledPlayer(currentSide ^ 1, target, action);
            }
        }

        // Squared pixel distance of the nearest opposing player this pass.
        activeSprites[currentSide][19] = closestOpponent;
    }


    private static void updatePlayers() {
        int ballX = ballPosition[0];
        int ballY = ballPosition[1];
        // Bit 0 belongs to the first player visited (slot 10, side 0); one bit is consumed per
        // player in loop order.
        int mask = activeMask;

        for (int i = 10; i >= 0; i--) {
            for (int side = 0; side < 2; side++) {
                int[] player = players[side][i];

                // skip players far outside the field
                if (player[32] < 4 && matchPhase != 2) {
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
                    applyCommand(player, teams[side], 0, 0, player[11]);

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
                if (ballFree) {
                    int dx = player[0] - ballX;
                    int dy = player[1] - ballY;
                    int reachX = (player[10] == 30 || (player[10] >= 39 && player[10] <= 42)) ? 1280 : 1024;
                    // For the keeper, slot 0, this gives 150 + 50 * difficulty; for example,
                    // difficulty 1 gives 200, which after the shift below is 200 << 8, about 0.78
                    // pixel in 16.16 units.
                    int reachY = (player[12] == 0) ? (250 - (100 - GameState.difficulty * 50)) : 350;

                    if (penaltyMode) {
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
                        int reachZ = (i == 0) ? ((player[2] + 0x60000) & 0x3FFFFFFF)
                                : (sinTable[player[2]] << 1) + 0x30000;
                        int reachFloor = 0;

                        // The player whose player[7] equals lastHit cannot touch the ball again.
                        if (ballInPlay && player[7] != lastHit && ballPosition[2] <= reachZ &&
                                (player[22] == 0 || player[10] == 7 || player[12] == 0)) {
                            if (player[12] == 0) {
                                if (ballPosition[2] >= reachFloor) {
                                    if (!(player[10] >= 39 && player[10] <= 42))
                                        applyCommand(player, teams[side], 0, 0, 3);

                                    if (currentSide != side)
                                        GameState.matchStats[4 + (side ^ 1)]++;

                                    player[20] = 0;
                                    if (i != 0 && (matchPhase & 0x100800) != 0) break;
                                    ballFree = touchBall(player, side);

                                    if (!ballFree && (matchPhase & 0x100800) != 0) {
                                        // The ball is stopped dead when touchBall returns false
                                        // in these matchPhase modes.
                                        ballPosition[3] = ballPosition[4] = ballPosition[5] = 0;
                                    }
                                    if ((matchPhase & 0x100800) != 0 && !ballFree && matchPhase != 32) {
                                        handleBallOut(1);
                                    }
                                }
                            } else {
                                ballFree = touchBall(player, side);
                            }
                        }
                    }
                }

                if (player[17] == 41) {
                    if (player[8] >= 6) applyCommand(player, teams[side & 1], 0, 0, player[11]);
                } else if (player[17] == 41 && player[8] > 6) {
                    activeMask &= ~player[7];
                    applyCommand(player, teams[side & 1], 0, 0, player[11]);
                }

                mask >>= 1;
            }
        }
    }


	private static void update()
	{
		previousBallX = ballPosition[0];
		previousBallY = ballPosition[1];

		if ( keyState != 0 ) { cheatEnabled = false; }

		if ( cheatEnabled ) { cyclePresetLayouts(); }

		if ( inputDelay > 0 ) { inputDelay--; }

		highlightedSlot = -1;

		ballFree = ballPosition[11] == 0;

		// update physics
		updatePhysics();

		if ( ( matchPhase != 4096 && matchPhase != 8192 ) || visibilityChanged )
		{
			clockStart = (int) System.currentTimeMillis() - periodMinutes * msPerTick;
			visibilityChanged = false;
		}

		if ( matchPhase >= 4096 )
		{
			// matchPhase is tested here as a set of bit flags, while elsewhere it is compared for
			// exact values such as 4096 and 1048576.
			if ( ( matchPhase & 0x34000 ) != 0 )
			{
				if ( ( keyState == 0 ) || ( assetsLoaded == false ) )
				{
					if ( gameData.matchMode == 0 )
					{
						applyFormationTargets(players[0], teams[0], true);
						applyFormationTargets(players[1], teams[1], true);
						assetsLoaded = false;
					}
				}
				else
				{
					applyFormationTargets(players[0], teams[0], true);
					applyFormationTargets(players[1], teams[1], true);
					assetsLoaded = false;
				}
			}

			if ( ( matchPhase & 0xc0000 ) != 0 ) {
				updatePenaltyAim();
			}

			// lastHit is forgotten once every 1001 calls.
			if ( lastHitTimer-- <= 0 )
			{
				lastHitTimer = 1000;
				lastHit = -1;
			}

			// find out what is under the ball

			int bx, by;

			// Converts the ball's integer position into a cell of the 24x32 grid: x*2/8 and
			// y*256/160/8. For example, x 95 gives 23 and y 159 gives 31.
			if ( ( matchPhase & 0x1a000 ) != 0 ) { bx = ballPosition[9]; by = ballPosition[10]; }
			else { bx = ( ballPosition[0] >> 16 ) * 192 / 96 >> 3; by = ( ballPosition[1] >> 16 << 8 ) / 160 >> 3; }

			// clamp the cell to the 24x32 grid and remember which edge was hit
			int edgeHit = 0;

			// Later checks overwrite edgeHit, so if two edges are crossed the last one wins, with a y
			// edge taking priority over an x edge.
			if ( bx < 0 ) { bx = 0; edgeHit = 1; }
			if ( bx > 23 ) { bx = 23; edgeHit = 1; }
			if ( by < 0 ) { by = 0; edgeHit = 2; }
			if ( by > 31 ) { by = 31; edgeHit = 3; }

			if ( boundsCheckArmed == 1 )
			{
				if ( edgeHit != 0 ) { handleBallOut(edgeHit); }
			}
			else
			{
				// handleBallOut only fires after the ball has been inside the grid once in state 4096.
				if ( ( edgeHit == 0 ) && ( matchPhase == 4096 ) ) { boundsCheckArmed = 1; }
			}

			// Bitmask of blocked directions for this cell. Bit d set means direction d (0..7) may
			// not be taken.
			int blockedDirs = blockedDirsX[bx] | blockedDirsY[by];

			byte[] targetXs = formationX[bx];
			byte[] targetYs = formationY[by];
			// Unique key per cell (by*256+bx). Sprite slot 9 caches it so a player is only sent to
			// a new position when the ball changes cell.
			int cellKey = ( by << 8 ) + bx;

			if ( ( matchPhase & 0x7a000 ) == 0 && !penaltyMode )
			{
				// Each slot holds four bytes per cell: two per side, one per team. The loop below
				// takes the team-0 byte, then the team-1 byte.
				int targetIndex = ( formationSlot << 2 ) + ( currentSide << 1 );

				for ( int side = 0; side < 2; side++ )
				{
					int[] player = players[side][formationSlot];

					if ( ( player[16] == 0 ) && ( player[9] != cellKey ) )
					{
						player[9] = cellKey;
						applyCommand(player, teams[side], ( targetXs[targetIndex] & 0xff ) << 16, ( targetYs[targetIndex] & 0xff ) << 16, 4);
					}

					targetIndex++;
				}

				// Only one player slot is refreshed per call, cycling 1..10. Slot 0 is never moved
				// by this table.
				formationSlot++;

				if ( formationSlot > 10 ) formationSlot = 1;
			}

			// check for tactics

			if ( ( matchPhase & 0x123800 ) != 0 )
			{
				updateGoalkeeper();
			}

			// cursor movement

			cooldown--;
			if ( ( ( currentSide != 0 ) || userWithoutBall ) && ( ( matchPhase & 0xa000 ) == 0 ) && ( ( ( keyState & 0x10 ) != 0 ) || switchRequested ) )
			{
				if ( ( cooldown < 0 ) || switchRequested )
				{
					collectNearby();
				}

				if ( matchPhase == 4096 )
				{
					// nearbyCursor cycles 1..nearbyCount, so each call hands the action to the next
					// entry of nearbyPlayers.
					switchControlledPlayer(0, nearbyPlayers[nearbyCursor], 18);
					nearbyCursor++;
					if ( nearbyCursor > nearbyCount ) { nearbyCursor = 1; }

					keyState &= ~0x10;
				}

				if ( ( activeSprites[0][10] != 7 ) && ( currentSide != 0 ) && ( userWithoutBall == false ) )
					keyState &= ~0x10;

				switchRequested = false;
			}

			int holderAngle = 0;
			int holderSlot = -1;
			int spaceThreshold = 1000;

			for ( int side = 0; side < 2; side++ )
			{
				int nextCommand = -1;

				int[] player = activeSprites[side];

				switch ( player[10] )
				{
				case 2:
					// setPosition runs on the old holder before activeSprites is switched. The
					// writes below still go to that old sprite.
					passToPlayer(player, side, 128, player[27]);
					activeSprites[side] = players[side][player[27]];
					player[11] = 3;
					player[21] = 8;
					if ( side == 1 ) { cooldown = -1; switchRequested = true; }
					break;

				case 7:
				case 34:
				case 35:
					if ( player[14] == 1 )
					{
						nextCommand = 8;
						player[21] = 0;
						break;
					}
					if ( !ballFree )
					{
						nextCommand = 3;
						player[21] = 0;
						break;
					}
					// Holding times out when slot 21 counts below zero. The checks above take
					// priority over this countdown.
					if ( --player[21] < 0 )
					{
						ballPosition[12] = 0;
						nextCommand = 18;
						player[21] = 0;
						break;
					}
					if ( side == 0 )
					{
						userWithoutBall = false;
						highlightedSlot = player[12];
						if ( ( keyState & 0x10 ) != 0 )
						{
							player[2] = 128;
							keyState = 0;
						}
					}
					break;

				case 8:

					ballPosition[11] = 1;

					if ( side == 0 )
					{
						if ( ( ( keyState & 0x20 ) != 0 ) && shotKeyEnabled )
						{
							shotCharging = true;
							// Holding the key adds 7 per call up to 70, so a full charge takes 10
							// calls. Releasing with more than 7 arms the shot through
							// shotPending.
							shotPower += 7;
							if ( shotPower > 70 ) { shotPower = 70; }
						}
						else
						{
							if ( shotPower > 7 )
							{
								shotPending = true;
							}
						}

						if ( ( ( keyState & 0x10 ) != 0 ) && passKeyEnabled )
						{
							passCharging = true;
							passPower += 7;
							if ( passPower > 70 ) { passPower = 70; }
						}
						else
						{
							if ( passPower > 7 )
							{
								passPending = true;
							}
						}

						if ( ( shotCharging == false ) && ( passCharging == false ) )
						{
							crossTarget = -1;
							fallbackSlot = -1;
							nearTarget = -1;
							directPass = false;
						}

						highlightedSlot = player[12];

						setHeading(player, true);

						player[30]++;

						holderSlot = player[12];
						spaceThreshold = 0;

						if ( !passCharging && !shotCharging )
						{
							// x relative to the field centre (48 on a 96-wide field). y is
							// mirrored below so that small values always mean the same end for
							// both teams.
							int iXCom = ( player[0] >> 16 ) - 48;
							int iYCom = player[1] >> 16;

							if ( teams[side][6] == 1 ) { iYCom = 160 - iYCom; }

							if ( ( iYCom < 60 )
								&& ( ( iXCom < -30 ) || ( iXCom > 30 ) )
								&& ( player[28] != -1 ) )
							{
								fallbackSlot = crossTarget = player[28];
								nearTarget = -1;
							}
							else
							{
								nearTarget = player[27];
								fallbackSlot = player[26];
							}

							if ( ( ( ( iYCom < 60 ) && ( ( iXCom >= -30 ) && ( iXCom <= 30 ) ) )
									|| ( ( iYCom > 60 ) && ( iYCom < 80 ) ) )
								&& ( nearTarget != -1 ) && canDefend )
							{
								directPass = true;
							}
						}

						if ( passPending && passKeyEnabled )
						{
							if ( ( nearTarget == -1 ) && ( fallbackSlot == -1 ) && ( crossTarget == -1 ) )
							{
								if ( player[30] > 4 )
								{
									kickBall(player, player[25] << 3, 250, false);
									player[11] = 18;
								}
							}
							else
							{
								int speed = 200;

								// A weak charge (under 35) prefers nearTarget, and a strong one
								// prefers fallbackSlot. A known crossTarget always wins and passes
								// -1 as the speed.
								if ( passPower < 35 )
								{
									if ( ( side == 0 ) && directPass && ( nearTarget != -1 ) )
									{
										int target = nearTarget;
										playThroughPass(player, side, players[side][target]);
										activeSprites[side] = players[side][target];
									}
									else
									{
										int target;
										if ( crossTarget != -1 )
										{
											speed = -1;
											target = crossTarget;
										}
										else if ( nearTarget != -1 ) { target = nearTarget; }
										else { target = fallbackSlot; }

										passToPlayer(player, side, speed, target);
										activeSprites[side] = players[side][target];
									}
								}
								else
								{
									int target;
									if ( crossTarget != -1 )
									{
										speed = -1;
										target = crossTarget;
									}
									else if ( fallbackSlot != -1 ) { target = fallbackSlot; }
									else { target = nearTarget; }

									passToPlayer(player, side, speed, target);
									activeSprites[side] = players[side][target];
								}

								player[11] = 3;
							}
							keyState &= ~0x10;
						}
						else if ( shotKeyEnabled && shotPending )
						{
							shootAtGoal(player, side, 5, false);
							switchRequested = true;
							player[11] = 18;
							keyState &= ~0x20;
						}
					}
					else
					{
						// computer control

						if ( player[21] > 0 ) { player[21]--; }

						int pressure = opponentPressure;

						if ( blockedDirs != 0 )
						{
							pressure += 100;
						}

						int opponentDistSq = player[19];

						if ( opponentDistSq < 100 )
						{
							pressure += 100 - opponentDistSq;
							if ( pressure > 256 ) { pressure = 256; }
						}

						// Worked example: pressure 128 with a top byte of 5 in slot 34 gives
						// 256-128*5/10 = 192. A larger pressure means the player stops sooner.
						spaceThreshold = 256 - pressure * ( player[34] >> 24 & 0xff ) / 10;

						int targetIndex;
						if ( side == 0 )
						{
							// Unlike the human lookup above, the computer uses byte 0 for team 0
							// and byte 3 for team 1.
							targetIndex = ( player[12] << 2 ) + 0;
						}
						else
						{
							targetIndex = ( player[12] << 2 ) + 3;
						}

						int iCourtY;
						if ( player[18] == 0 )
							iCourtY = player[1] >> 16;
						else
							iCourtY = 160 - ( player[1] >> 16 );

						int iOffset;
						if ( iCourtY > 30 )
						{
							iOffset = player[0] - ( ( targetXs[targetIndex] & 0xff ) << 16 ) >> 16;
						}
						else
						{
							iOffset = ( player[0] >> 16 ) - 48;
						}

						// preferred heading towards the lane
						int iWant;
						if ( player[18] == 0 )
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

						int iDist = ( player[0] >> 16 ) - 48;

						if ( iDist < 0 ) { iDist = -iDist; }

						player[30]++;

						if ( player[30] > 1 )
						{
							holderSlot = player[12];
							if ( ( iDist < 24 ) && ( iCourtY < ( 24 - player[31] ) ) )
							{
								if ( shootAtGoal(player, side, 5, false) )
								{
									player[11] = 3;
								}
							}
							else if ( ( player[27] != -1 ) && ( player[30] > 20 ) )
							{
								passToPlayer(player, side, 188, player[27]);
								activeSprites[side] = players[side][player[27]];
								player[11] = 3;
								cooldown = -1;
							}
							else if ( ( opponentDistSq < 144 ) && ( player[21] == 0 ) )
							{
								// keep turning

								int oldDir = player[25] >> 2;   // old direction
								int forwardDir;

								if ( player[18] == 0 )
								{
									forwardDir = 4;
								}
								else
								{
									forwardDir = 0;
								}

								// If the current heading is blocked, it tries in order: the wanted
								// heading, the straight default, ±1 step, ±2 steps, and finally a
								// reversal. "- 1 & 7" parses as (oldDir-1)&7, so 0 wraps to 7.
								if ( ( sectorCounts[oldDir] != 0 ) || ( ( blockedDirs & 1 << oldDir ) != 0 ) )
								{
									int newDir;

									if ( ( sectorCounts[iWant] == 0 ) && ( ( blockedDirs & 1 << iWant ) == 0 ) )
									{
										newDir = iWant;
									}
									else if ( ( sectorCounts[forwardDir] == 0 ) && ( ( blockedDirs & 1 << forwardDir ) == 0 ) )
									{
										newDir = forwardDir;
									}
									else
									{
										int iNextRight = oldDir + 1 & 7;
										if ( ( sectorCounts[iNextRight] == 0 ) && ( ( blockedDirs & 1 << iNextRight ) == 0 ) )
										{
											newDir = iNextRight;
										}
										else
										{
											int iNextLeft = oldDir - 1 & 7;
											if ( ( sectorCounts[iNextLeft] == 0 ) && ( ( blockedDirs & 1 << iNextLeft ) == 0 ) )
											{
												newDir = iNextLeft;
											}
											else
											{
												int iFarRight = oldDir + 2 & 7;
												if ( ( sectorCounts[iFarRight] == 0 ) && ( ( blockedDirs & 1 << iFarRight ) == 0 ) )
												{
													newDir = iFarRight;
												}
												else
												{
													int iFarLeft = oldDir - 2 & 7;
													if ( ( sectorCounts[iFarLeft] == 0 ) && ( ( blockedDirs & 1 << iFarLeft ) == 0 ) )
													{
														newDir = iFarLeft;
													}
													else
													{
														newDir = oldDir + 4 & 7;
													}
												}
											}
										}
									}

									player[21] = 8;
									// Slot 25 keeps direction*4. The sine index is direction*32
									// out of 256, and +64 is a quarter turn, giving the cosine.
									// Speed comes from the low byte of slot 34, scaled by >>7.
									player[25] = newDir << 2;
									int iAngle = newDir << 5;
									player[3] = sinTable[iAngle] * ( player[34] & 0xff ) >> 7;
									player[4] = sinTable[iAngle + 64 & 0xff] * ( player[34] & 0xff ) >> 7;
									ballPosition[17] = sinTable[iAngle] * 5;
									ballPosition[18] = sinTable[iAngle + 64 & 0xff] * 5;
								}
							}
							else if ( ( ( player[25] >> 2 ) != iWant )
								&& ( sectorCounts[iWant] == 0 )
								&& ( ( blockedDirs & 1 << iWant ) == 0 )
								&& ( player[21] == 0 ) )
							{
								player[21] = 8;
								player[25] = iWant << 2;
								int iAngle = iWant << 5;
								player[3] = sinTable[iAngle & 0xff] * ( player[34] & 0xff ) >> 7;
								player[4] = sinTable[iAngle + 64 & 0xff] * ( player[34] & 0xff ) >> 7;
								ballPosition[17] = sinTable[iAngle] * 5;
								ballPosition[18] = sinTable[iAngle + 64 & 0xff] * 5;
							}
						}
					}

					// Same angle scale as above: (direction*4)<<3 equals direction*32.
					holderAngle = player[25] << 3;
					break;

				case 10:
				{
					int[] carrier = activeSprites[side ^ 1];
					int iDx = player[0] - carrier[0] >> 16;
					int iDy = player[1] - carrier[1] >> 16;
					int iDistSq = iDx * iDx + iDy * iDy;

					if ( side == 0 )
					{
						highlightedSlot = player[12];
						setHeading(player, false);
						if ( ballFree )
						{
							steerIfAligned(player, ballPosition[0] + ballPosition[3], ballPosition[1] + ballPosition[4], 0);
						}

						// The limits are -10 and 106 for x and -10 and 170 for y, in 16.16 fixed
						// point. That is 10 units beyond a 96x160 field.
						if ( player[0] < -655360 ) { player[0] = -655360; }
						if ( player[0] > 6946816 ) { player[0] = 6946816; }
						if ( player[1] < -655360 ) { player[1] = -655360; }
						if ( player[1] > 11141120 ) { player[1] = 11141120; }

						if ( ( keyState & 0x20 ) != 0 )
						{
							nextCommand = 30;
							keyState &= ~0x20;
							break;
						}

						// A tackle needs distance under 3. Its chance is the second byte of slot
						// 34 out of 256.
						if ( ( iDistSq < 9 ) && ( carrier[14] == 1 ) && ( ( nextRandom() & 0xff ) < ( player[34] >> 8 & 0xff ) ) )
						{
							carrier[14] = 0;
							activeSprites[side ^ 1][14] = 0;
							applyCommand(carrier, teams[side ^ 1], 0, 0, 20);
							ballFree = touchBall(player, side);
						}
						break;
					}

					if ( player[24] > 0 ) { iDy = -iDy; }

					if ( carrier[14] == 0 )
					{
						nextCommand = 18;
						break;
					}

					if ( iDy < 0 )
					{
						nextCommand = 19;
						break;
					}

					// Re-steers only when farther than 12 and the carrier's heading has changed
					// since the last steer. Slot 20 remembers that heading.
					if ( ( iDistSq > 144 ) && ( player[20] != carrier[25] ) )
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
						player[20] = carrier[25];
						steerToward(player, iTargetX, iTargetY, side);
						break;
					}

					// Between distance 5 and 7, a jump is tried with one eighth of the tackle
					// chance.
					if ( ( iDistSq < 49 ) && ( iDistSq > 25 ) && ( ( nextRandom() & 0xff ) < ( player[34] >> 8 & 0xff ) >> 3 ) )
					{
						nextCommand = 30;
						break;
					}

					if ( ( iDistSq < 9 ) && ( ( nextRandom() & 0xff ) < ( player[34] >> 8 & 0xff ) ) )
					{
						carrier[14] = 0;

						if ( ( ( side ^ 1 ) == 0 ) && ( carrier[12] < 9 ) )
						{
							if ( gameData.difficulty > 0 )
							{
								if ( ( gameData.matchMode != 0 ) && ( ( nextRandom() & 0xff ) > 220 ) && ( blinkEnabled == false ) )
								{
									applyCommand(carrier, teams[side ^ 1], 0, 0, 45);
									carrier[32] = 3;
									blinkEnabled = true;
									ballFree = touchBall(player, side);
									switchRequested = true;
									break;
								}
							}
						}

						if ( ( nextRandom() & 0xff ) <= 190 )
						{
							if ( gameData.difficulty == 0 )
							{
								int iAnim;
								if ( ( nextRandom() & 0xff ) > 128 ) { iAnim = 31; }
								else { iAnim = 3; }

								applyCommand(player, teams[side], 0, 0, iAnim);
								player[22] = 54;
								break;
							}
						}

						applyCommand(carrier, teams[side ^ 1], 0, 0, 20);
						ballFree = touchBall(player, side);
						switchRequested = true;
					}
					break;
				}

				case 11:
				{
					int[] carrier = activeSprites[side ^ 1];
					int iDx = player[0] - carrier[0] >> 16;
					int iDy = player[1] - carrier[1] >> 16;
					int iDistSq = iDx * iDx + iDy * iDy;

					if ( player[24] > 0 ) { iDy = -iDy; }

					if ( ( iDy >= 0 ) && ( carrier[14] != 0 ) )
					{
						if ( iDistSq < 9 )
						{
							carrier[14] = 0;
							applyCommand(carrier, teams[side ^ 1], 0, 0, 20);
							ballFree = touchBall(player, side);
							switchRequested = true;
							break;
						}
						if ( ( iDistSq > 144 ) && ( player[20] != carrier[25] ) )
						{
							nextCommand = 10;
						}
						break;
					}
					nextCommand = 3;
					break;
				}

				case 13:
				{
					int slot = selectTarget(player, side, 0);

					if ( player[0] >> 16 < 48 ) { player[25] = 8; }
					else { player[25] = 24; }

					if ( slot >= 0 )
					{
						player[27] = slot;
						player[8] = 0;
						passToPlayer(player, side, 184, slot);
						applyCommand(player, teams[side], 0, 0, 37);
						nextCommand = -1;
						cooldown = -1;
						activeSprites[side] = players[side][player[27]];
						matchPhase = 4096;
						pickCallCount = -1;
						if ( side == 1 ) { switchRequested = true; }
					}
					break;
				}

				case 15:
				{
					if ( ( side == 1 ) && ( ( keyState & 0x10 ) != 0 ) && ( inputDelay <= 0 ) )
					{
						placeTeam(teams[0]);
						placeTeam(teams[1]);
						nextCommand = 15;
						inputDelay = 12;
						messageFrames = 8;
					}

					int slot = selectTarget(player, side, 12);
					if ( slot >= 0 )
					{
						pendingSlot = slot;
						pickCallCount = -1;
						nextCommand = 16;
					}
					if ( side == 1 ) { switchRequested = true; }
					break;
				}

				case 17:
					player[27] = pendingSlot;
					passToPlayer(player, side, 192, pendingSlot);
					cooldown = -1;
					activeSprites[side] = players[side][player[27]];
					player[11] = 3;
					matchPhase = 4096;
					if ( side == 1 ) { switchRequested = true; }
					break;

				case 18:
				{
					int iDx = player[0] - ballPosition[0] >> 16;
					int iDy = player[1] - ballPosition[1] >> 16;
					int iDistSq = iDx * iDx + iDy * iDy;

					if ( !ballFree )
					{
						if ( player[24] > 0 ) { iDy = -iDy; }

						if ( side == currentSide )
						{
							nextCommand = 3;
							break;
						}
						if ( iDy > 0 )
						{
							nextCommand = 10;
							break;
						}
						nextCommand = 19;
						break;
					}

					if ( iDistSq > 9 )
					{
						// Slot 20 holds last call's distance. It re-steers when the countdown
						// expires or the gap grows. The aim is the ball plus 4 ticks of its
						// velocity.
						if ( ( player[21]-- <= 0 ) || ( iDistSq > player[20] ) )
						{
							steerToward(player, ballPosition[0] + ( ballPosition[3] << 2 ), ballPosition[1] + ( ballPosition[4] << 2 ), side);
							player[21] = 8;
						}
						player[20] = iDistSq;
					}
					break;
				}

				case 19:
				{
					int[] other = activeSprites[side ^ 1];
					int[] carrier = activeSprites[side ^ 1];
					int iDx = player[0] - carrier[0] >> 16;
					int iDy = player[1] - carrier[1] >> 16;
					int iDistSq = iDx * iDx + iDy * iDy;

					if ( ballFree )
					{
						nextCommand = 18;
						break;
					}

					if ( player[24] > 0 ) { iDy = -iDy; }

					if ( side == currentSide )
					{
						nextCommand = 3;
					}
					else if ( iDy > 0 )
					{
						nextCommand = 10;
					}
					else
					{
						if ( ( player[21]-- <= 0 ) || ( iDistSq > player[20] ) )
						{
							steerToward(player, carrier[0], carrier[1], side);
							player[21] = 8;
						}

						if ( iDistSq < 9 )
						{
							int iGap = teams[side ^ 1][8] - teams[side][8];
							if ( iGap < 0 ) { iGap = 0; }

							// Each point of score gap adds 32/256. A gap of 0 gives 12.5%, 3 gives
							// 50%, and 7 or more is certain.
							int iChance = ( iGap << 5 ) + 32;

							if ( ( activeMask & carrier[7] ) == 0 )
							{
								carrier[14] = 0;
								applyCommand(carrier, teams[side ^ 1], 0, 0, 20);
								ballFree = touchBall(player, side);
								switchRequested = true;
							}
							else if ( ( nextRandom() & 0xff ) < iChance )
							{
								nextCommand = 30;
							}
						}
					}
					player[20] = iDistSq;
					break;
				}

				case 23:
				{
					int slot = selectTarget(player, side, 20);
					if ( slot >= 0 )
					{
						int[] target = players[side][slot];
						int iDx = player[0] - target[0] >> 16;
						int iDy = player[1] - target[1] >> 16;

						if ( iDx * iDx + iDy * iDy < 225 )
						{
							player[27] = slot;
							passToPlayer(player, side, 192, slot);
							cooldown = -1;
						}
						else
						{
							player[28] = slot;
							passToPlayer(player, side, -1, slot);
						}

						activeSprites[side] = players[side][slot];
						player[11] = 3;
						matchPhase = 4096;
						pickCallCount = -1;
					}
					if ( side == 1 ) { switchRequested = true; }
					break;
				}

				case 25:
				{
					if ( ( side == 1 ) && ( ( keyState & 0x10 ) != 0 ) && ( inputDelay <= 0 ) )
					{
						placeTeam(teams[0]);
						placeTeam(teams[1]);
						nextCommand = 25;
						inputDelay = 12;
						messageFrames = 8;
					}

					int slot = selectTarget(player, side, 12);
					if ( slot >= 0 )
					{
						pendingSlot = slot;
						pickCallCount = -1;
						nextCommand = 17;
					}
				}
				// falls through: the ball stays in front of the holder

				case 24:
				{
					int iAngle = player[25] << 3;
					ballPosition[0] = player[0] + sinTable[iAngle] * 2;
					ballPosition[1] = player[1] + sinTable[iAngle + 64 & 0xff] * 2;
					ballPosition[2] = 0;
					if ( side == 1 ) { switchRequested = true; }
					break;
				}

				case 27:
				{
					int slot = selectTarget(player, side, 20);
					if ( slot >= 0 )
					{
						lastTouchId = player[33];
						lastTouchSlot = player[12];
						lastKind = (byte) lastTouchSlot;

						int iCourtY;
						if ( player[18] == 0 )
						{
							iCourtY = player[1] >> 16;
						}
						else
						{
							iCourtY = 160 - ( player[1] >> 16 );
						}

						if ( ( side == 1 ) && ( ( nextRandom() & 0xff ) < 196 ) && ( iCourtY < 53 ) )
						{
							// The offset is either -7 or 9.
							shootAtGoal(player, side, ( nextRandom() & 1 ) * 16 - 7, false);
						}
						else
						{
							player[27] = slot;
							passToPlayer(player, side, 184, slot);
							activeSprites[side] = players[side][player[27]];
						}

						player[11] = 3;
						matchPhase = 4096;
						pickCallCount = -1;
						cooldown = -1;
						switchRequested = true;
					}
					break;
				}

				case 29:
					if ( !messageShown )
					{
						int iKick = 0;

						// With side only 0 or 1, this is the computer branch for team 1 unless
						// shootoutPhase is 2.
						if ( ( side != 0 ) && ( ( side != 1 ) || ( shootoutPhase != 2 ) ) )
						{
							if ( teams[0][5] + teams[1][5] >= 22 )
							{
								iKick = 1;
							}
						}
						else
						{
							if ( ( keyState & 0x20 ) != 0 )
							{
								shotPower += 7;
								if ( shotPower > 70 ) { shotPower = 70; }
							}
							else if ( shotPower > 7 )
							{
								shotPending = true;
								highlightedSlot = player[12];
								iKick = 1;
							}
							stateTimer = 36;
						}

						if ( penaltyMode && ( side == 1 ) && ( stateTimer-- <= 0 ) )
						{
							iKick = 1;
						}

						if ( iKick == 1 )
						{
							lastTouchId = player[33];
							lastTouchSlot = player[12];
							lastKind = (byte) lastTouchSlot;

							if ( ( side == 1 ) && ( shootoutPhase == 1 ) )
							{
								// aimOffset falls in -16..16. shotPower = 70*(100..131)>>8,
								// which lies in 27..35.
								aimOffset = ( nextRandom() & 0x3f ) - 31 >> 1;
								aimHeight = ( 5 + nextRandom() % 5 ) * 5;
								shotPower = 70 * ( ( nextRandom() & 0x1f ) + 100 ) >> 8;
							}

							shootAtGoal(player, side, 1, false);
							player[11] = 3;

							// State 524288 leads into the 1048576 wait for 72 calls instead of
							// returning to play.
							if ( matchPhase == 524288 )
							{
								stateTimer = 72;
								matchPhase = 1048576;
							}
							else
							{
								matchPhase = 4096;
							}
						}
					}
					if ( side == 1 ) { switchRequested = true; }
					break;

				case 30:
				{
					int iDx = player[0] - ballPosition[0] >> 16;
					int iDy = player[1] - ballPosition[1] >> 16;

					// Distance under about 2.4. With more than 102 out of 256 (about 60%), the
					// ball is knocked loose. Otherwise it becomes a contest.
					if ( ( iDx * iDx + iDy * iDy < 6 ) && ( activeSprites[side ^ 1][14] == 1 ) )
					{
						if ( ( nextRandom() & 0xff ) > 102 )
						{
							// knock the ball loose
							activeSprites[side ^ 1][14] = 0;
							applyCommand(activeSprites[side ^ 1], teams[side ^ 1], 0, 0, 31);
							ballFree = touchBall(player, side);
							if ( side == 1 ) { switchRequested = true; }
							break;
						}
						callFoul(currentSide, player, activeSprites[side ^ 1]);
					}
					break;
				}

				default:
					break;
				}

				// -1 means no command. Any case that sets a state gets it applied here exactly
				// once, after the switch.
				if ( nextCommand != -1 )
				{
					applyCommand(player, teams[side], 0, 0, nextCommand);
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
					ballPosition[15] = 2;
				}
				else
				{
					ballPosition[15] = -2;
				}
			}
			else ballPosition[15] = 0;

			updateTargets(holderSlot, holderAngle, spaceThreshold);

			if ( ( matchPhase == 4096 ) || ( matchPhase == 8192 ) )
			{
				periodMinutes = ( (int) System.currentTimeMillis() - clockStart ) / msPerTick;

				int iLimit;
				if ( periodType == 0 )
				{
					iLimit = 45;
				}
				else
				{
					iLimit = 15;
				}

				int iAllowed;
				if ( periodHalf == 0 )
				{
					// iAllowed 0 keeps the match running while the ball is within 40 units of the
					// relevant end. periodHalf swaps which end counts.
					iAllowed = ( ( currentSide == 0 ) && ( ( ballPosition[1] >> 16 ) - 120 > 0 ) ) ||
						( ( currentSide == 1 ) && ( ( ballPosition[1] >> 16 ) - 40 < 0 ) ) ? 0 : 1;
				}
				else
				{
					iAllowed = ( ( currentSide == 1 ) && ( ( ballPosition[1] >> 16 ) - 120 > 0 ) ) ||
						( ( currentSide == 0 ) && ( ( ballPosition[1] >> 16 ) - 40 < 0 ) ) ? 0 : 1;
				}

				// While lastKind is 0, the time limit never ends play.
				if ( lastKind == 0 ) { iAllowed = 0; }

				// Caps the clock at the limit (45 or 15) so it stops counting while play
				// continues.
				if ( periodMinutes > iLimit )
				{
					periodMinutes = iLimit;
				}

				// time limit reached
				if ( ( periodMinutes >= iLimit ) && ( iAllowed != 0 ) )
				{
					soundPlayer.playWav(1, false);
					keyState = 0;
					resetFlags();
					stateTimer = 72;
					setTeamState(teams[0], 5, false);
					setTeamState(teams[1], 5, false);
					// Values under 4096 skip the whole block above on later calls.
					matchPhase = 16;
				}
			}

			if ( matchPhase == 1048576 )
			{
				stateTimer--;
				if ( stateTimer < 0 )
				{
					if ( penaltyCount >= 1 )
					{
						// Entries at -1 are pending. Each plays its sound once and is then set to
						// 0. Turns 1..9 use slots 0..8. Later turns, or a used slot, alternate
						// between 8 and 9 by parity, since "- 1 & 1" parses as (penaltyCount-1)&1.
						if ( ( penaltyCount < 10 ) && ( penaltyResults[penaltyCount - 1] == -1 ) )
						{
							penaltyResults[penaltyCount - 1] = 0;
							soundPlayer.playWav(0, false);
						}
						else if ( penaltyResults[8 + ( penaltyCount - 1 & 1 )] == -1 )
						{
							penaltyResults[8 + ( penaltyCount - 1 & 1 )] = 0;
							soundPlayer.playWav(0, false);
						}
					}

					stateTimer = 36;

					matchPhase = 2048;
				}
			}
		}

		updatePlayers();

		// bounce the ball off the field edges
		if ( ( ballPosition[0] >> 16 < -15 ) && ( ballPosition[3] < 0 ) )
		{
			// The velocity is flipped only while moving outward, so a ball that is still past the
			// edge is not flipped back on the next call. The bounds are -15..111 for x and
			// -12..172 for y.
			ballPosition[3] = -ballPosition[3];
		}
		else if ( ( ballPosition[0] >> 16 > 111 ) && ( ballPosition[3] > 0 ) )
		{
			ballPosition[3] = -ballPosition[3];
		}

		if ( ( ballPosition[1] >> 16 < -12 ) && ( ballPosition[4] < 0 ) )
		{
			ballPosition[4] = -ballPosition[4];
		}
		else if ( ( ballPosition[1] >> 16 > 172 ) && ( ballPosition[4] > 0 ) )
		{
			ballPosition[4] = -ballPosition[4];
		}
	}


    // 골키퍼 AI
    public static void updateGoalkeeper() {
        int side = ballPosition[13];
        if (players[side ^ 1][0][10] != 3) {
            applyCommand(players[side ^ 1][0], teams[side ^ 1], 0, 0, 3);
        }
        int[] keeper = players[side][0];
        if (keeper[10] == 43) {
            if (keeper[14] != 0) {
                setTeamState(teams[0], 10, true);
                setTeamState(teams[1], 10, true);
                matchPhase = 8192;
            } else {
                applyCommand(keeper, teams[side], 0, 0, 3);
            }
            return;
        }
        if (keeper[22] != 0) {
            return;
        }
        if (keeper[16] == 0) {
            positionGoalkeeper(keeper, side, keeper[0] >> 16, keeper[1] >> 16);
            // This default fails the distSq < 256 test below, so without a nearby dribbler only
            // ballFree lets the keeper react.
            int distSq = 1000;
            // The tackle is skipped in states 262144 and 524288.
            if ((matchPhase & 0xc0000) == 0) {
                int other = side ^ 1;
                if (activeSprites[other][14] == 1) {
                    // The subtraction binds before the shift, so the difference is taken in 16.16
                    // and then reduced to whole units. distSq < 16 means within 4 units.
                    int dx = keeper[0] - activeSprites[other][0] >> 16;
                    int dy = keeper[1] - activeSprites[other][1] >> 16;
                    distSq = dx * dx + dy * dy;
                    // 공을 가진 상대와 충분히 가까우면 공을 빼앗는다
                    if (distSq < 16) {
                        keeper[20] = 0;
                        activeSprites[other][14] = 0;
                        applyCommand(activeSprites[other], teams[other], 0, 0, 3);
                        ballFree = touchBall(keeper, side);
                        return;
                    }
                }
            }
            // This reacts only when ball[4] and keeper[24] have opposite signs or either is zero.
            if (ballPosition[4] * keeper[24] <= 0 && (ballFree || distSq < 256)) {
                // The ball path is projected 30 frames ahead and tested against a 10-unit
                // horizontal segment starting at the keeper's x.
                int nextX = ballPosition[0] + ballPosition[3] * 30 >> 16;
                int nextY = ballPosition[1] + ballPosition[4] * 30 >> 16;
                if (intersectLines(ballPosition[0] >> 16, ballPosition[1] >> 16, nextX, nextY, keeper[0] >> 16, keeper[1] >> 16, (keeper[0] >> 16) + 10, keeper[1] >> 16)) {
                    if (penaltyMode && keeperChoice == -1) {
                        // In penalty mode the keeper picks once per kick, from 0 to 7. Choices 0-2
                        // aim at x 56 and 3-5 aim at x 40, eight units either side of 48. Choices
                        // 6-7 stay at the keeper's own x.
                        keeperChoice = nextRandom() & 7;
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
                    int distanceY = ballPosition[1] - keeper[1];
                    int frames;
                    if (ballPosition[4] != 0) {
                        // Both values are 16.16, so the quotient is a frame count. A zero y speed
                        // uses 6, which fails every frames < 5 test, so the keeper never dives.
                        frames = distanceY / ballPosition[4];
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
                            applyCommand(keeper, teams[side], keeperDiveX << 16, keeper[1], 39);
                            keeper[5] = 40;
                            keeper[2] = 0;
                            keeperDiveTimer = 10;
                        } else if (diveDistance > 2 && diveDistance < 15 && frames < 5) {
                            applyCommand(keeper, teams[side], keeperDiveX << 16, keeper[1], 40);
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
                                applyCommand(keeper, teams[side], keeperDiveX << 16, keeper[1], 4);
                            } else if (ballPosition[2] > 393216 && ballPosition[5] < 10000 || penaltyMode && ballPosition[5] > 70000) {
                                keeper[5] = 40;
                                keeper[2] = 0;
                                applyCommand(keeper, teams[side], keeper[0], keeper[1], 46);
                            }
                        }
                    }
                }
            }
        }
    }


    public static void positionGoalkeeper(int[] keeper, int side, int tileX, int tileY) {
        // The ball position is predicted two frames ahead.
        int predictedX = ballPosition[0] + (ballPosition[3] << 1);
        int predictedY = ballPosition[1] + (ballPosition[4] << 1);
        int aimY = predictedY;
        int distX = predictedX - keeper[0];
        int distY = predictedY - keeper[1];
        int shortX = distX >> 8;
        int shortY = distY >> 8;
        // shortX and shortY are in 8.8, so the sum >> 16 is the squared distance in whole units.
        // 120 is about 11 units.
        if (!ballFree && (keeper[10] == 3 || shortX * shortX + shortY * shortY >> 16 < 120 && keeper[10] == 4) && (matchPhase & 0x100800) == 0) {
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
                applyCommand(keeper, teams[side], ballPosition[0], homeY, 4);
            } else if (offX * offX + offY * offY >> 8 > 150 || offX * offX + offY * offY >> 8 < -150) {
                applyCommand(keeper, teams[side], homeX, homeY, 4);
            }
        }
    }


    public static void paintMatch(Graphics graphics) {
        drawCount = 0;
        // Every state below 4096 is a single-bit value handled here. Play itself is 4096, and
        // shootout kicks use 524288.
        if (matchPhase < 4096) {
            if (matchPhase == 32) {
                stateTimer--;
                if (stateTimer < 0) {
                    startRestart(pendingState);
                }
            } else if (matchPhase == 2) {
                if (keyState != 0 || GameState.dirtyCount == 0) {
                    placeTeam(teams[0]);
                    placeTeam(teams[1]);
                    cameraPos[0] = 0.0F;
                    previousCameraPos[0] = cameraPos[0];
                    cameraPos[1] = 0.0F;
                    previousCameraPos[1] = cameraPos[1];
                    cameraAngle = 90.0F;
                    previousCameraAngle = 90.0F;
                    camFollow = false;
                }
                // The countdown to play starts only once teams[][5] reaches 11 for both teams.
                if (teams[0][5] == 11 && teams[1][5] == 11) {
                    stateTimer = 10;
                    matchPhase = 4;
                }
            } else if (matchPhase == 4) {
                stateTimer--;
                if (stateTimer < 0) {
                    kickoffPending = false;
                    setTeamState(teams[0], 2, false);
                    setTeamState(teams[1], 2, false);
                    matchPhase = 4096;
                    boundsCheckArmed = 0;
                    SoundManager.playWav(0, false);
                }
            } else if (matchPhase == 64) {
                int[] restarter = players[currentSide ^ 1][lastTouchSlot];
                stateTimer--;
                if (stateTimer < 0) {
                    replayMode = 1;
                    matchPhase = 128;
                }
            } else if (matchPhase == 128) {
                stateTimer--;
                if (stateTimer < 0) {
                    // The ball is reset to (48, 80) in whole units.
                    ballPosition[0] = 3145728;
                    ballPosition[1] = 5242880;
                    ballPosition[2] = 0;
                    ballPosition[3] = 0;
                    ballPosition[4] = 0;
                    ballPosition[5] = 0;
                    if (periodType > 1 && teams[0][8] != teams[1][8]) {
                        SoundManager.playWav(1, false);
                        keyState = 0;
                        stateTimer = 72;
                        setTeamState(teams[0], 5, false);
                        setTeamState(teams[1], 5, false);
                        matchPhase = 16;
                    } else {
                        setTeamState(teams[0], 1, false);
                        setTeamState(teams[1], 1, false);
                        matchPhase = 2;
                    }
                }
            } else if (matchPhase == 16) {
                stateTimer--;
                // The 72-frame wait can be skipped by a key only after its first 18 frames.
                if (stateTimer < 0 || stateTimer < 54 && keyState != 0) {
                    if (periodType != 1 || periodHalf != 1 || teams[0][8] != teams[1][8]) {
                        if (periodHalf == 1 && (matchMode != 5 || matchMode == 5 && teams[0][8] != teams[1][8])) {
                            changeState(7);
                        } else {
                            changeState(6);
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
                    matchPhase = 2048;
                }
            } else if ((matchPhase & 0x300) != 0) {
                stateTimer--;
                if (stateTimer < 0) {
                    if (matchPhase == 512) {
                        // The sent-off player is given [32] = 4, which the player loop skips.
                        players[sentOffTeam][sentOffPlayer][32] = 4;
                    }
                    if (GameState.effectsOff == 0) {
                        SoundManager.playWav(0, false);
                    }
                    setTeamState(teams[0], nextTeamState, false);
                    setTeamState(teams[1], nextTeamState, false);
                    matchPhase = nextPhase;
                }
            } else if (matchPhase == 1024) {
                stateTimer--;
                if (stateTimer < 0) {
                    matchPhase = 262144;
                }
            } else if (matchPhase == 2048) {
                stateTimer--;
                if (stateTimer < 0) {
                    currentSide = penaltyCount & 1;
                    // 승부가 결정되었으면 승부차기를 끝낸다
                    if (currentSide == 0 && penaltyCount >= 10 && teams[0][8] != teams[1][8] || penaltyCount < 10 && (teams[currentSide ^ 1][8] - teams[currentSide][8]
                            > 10 - penaltyCount + 1 >> 1 || teams[currentSide][8] - teams[currentSide ^ 1][8] > 10 - (penaltyCount + 1) + 1 >> 1)) {
                        keyState = 0;
                        stateTimer = 72;
                        matchPhase = 16;
                        changeState(7);
                        return;
                    }
                    // The first kick of each team uses index 10, set when the shootout starts.
                    if (penaltyCount > 1) {
                        int kicker = kickerIndex[currentSide];
                        do {
                            // Kickers rotate downward from each team's last kicker, wrap from 0
                            // back to 10, and skip players whose [32] is 4. At least one player
                            // per team must have another value, or this loop does not end.
                            if (--kicker < 0) {
                                kicker = 10;
                            }
                        } while (players[currentSide][kicker][32] == 4);
                        kickerIndex[currentSide] = kicker;
                    }
                    ballPosition[14] = 0;
                    penaltyCount++;
                    // After ten kicks, each new round shifts the results left by two so the last
                    // ten slots always hold the latest five rounds. For example, the 11th kick
                    // drops the first round.
                    if (penaltyCount > 10 && (penaltyCount & 1) == 1) {
                        System.arraycopy(penaltyResults, 2, penaltyResults, 0, 8);
                        penaltyResults[9] = -1;
                        penaltyResults[8] = -1;
                    }
                    boundsCheckArmed = 1;
                    teams[1][6] = currentSide;
                    teams[0][6] = currentSide ^ 1;
                    ballPosition[0] = 3145728;
                    // 9371648 is 143 units; the ball sits at (48, 143).
                    ballPosition[1] = 9371648;
                    aimOffset = 0;
                    aimHeight = 0;
                    ballPosition[2] = 0;
                    ballPosition[5] = 0;
                    ballPosition[4] = 0;
                    ballPosition[3] = 0;
                    setTeamState(teams[0], 14, false);
                    setTeamState(teams[1], 14, false);
                    players[currentSide][0][1] = 110;
                    matchPhase = 524288;
                }
            }
        }
        // The counter for the attacking team gains one per frame of open play.
        if (matchPhase == 4096) {
            GameState.matchStats[12 + currentSide]++;
            ballInPlay = true;
        } else if ((matchPhase & 0x100800) != 0) {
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
        int updateBits = activeMask;
        cursorPlayer = -1;
        cursorTeam = -1;
        cursorTarget = -1;
        arrowMarker[2] = 0;
        highlightMarker[2] = 0;
        selectedMarker[2] = 0;
        targetMarker[2] = 0;
        // Players are visited from index 10 down to 0, with side as the inner loop, so bit 0 of
        // activeMask is side 0 index 10, bit 1 is side 1 index 10, bit 2 is side 0 index 9,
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
                        applyCommand(player, teams[side], 0, 0, player[11]);
                    }
                    // extendCount caps the total extensions at 60 across all players.
                    if (player[32] == 2 && ++extendCount < 60) {
                        stateTimer++;
                        activeMask |= player[7];
                    }
                    if (side == 0 && player[14] != 0 && (crossTarget != -1 || nearTarget != -1) && matchPhase == 4096) {
                        int offsetX = (player[0] >> 16) - 48;
                        int posY = player[1] >> 16;
                        boolean showArrow = false;
                        int target = 0;
                        if (player[18] == 1) {
                            // For player[18] == 1, y is mirrored so the 60-unit test below uses
                            // the same end for both orientations.
                            posY = 160 - posY;
                        }
                        if (posY < 60 && (offsetX < -30 || offsetX > 30) && crossTarget != -1) {
                            showArrow = true;
                            target = crossTarget;
                            arrowMarker[3] = 0;
                        } else if (directPass) {
                            showArrow = true;
                            target = nearTarget;
                            arrowMarker[3] = 1;
                        }
                        if (showArrow) {
                            // atanLookup returns one of 256 steps. Adding 64, a quarter turn, reads
                            // the cosine from sinTable.
                            int angle = atanLookup(players[0][target][0] - ballPosition[0] >> 16, players[0][target][1] - ballPosition[1] >> 16);
                            arrowDelay--;
                            if (arrowDelay <= 0) {
                                // arrowStep cycles 0..3, advancing every 2 frames, so the arrow
                                // slides out to 0, 2, 4 and 6 times the table value from the ball.
                                arrowStep = arrowStep + 1 & 3;
                                arrowDelay = 2;
                            }
                            int arrowX = sinTable[angle & 0xff] * (arrowStep << 1) + ballPosition[0];
                            int arrowY = sinTable[angle + 64 & 0xff] * (arrowStep << 1) + ballPosition[1];
                            arrowMarker[0] = arrowX;
                            arrowMarker[1] = arrowY;
                            arrowMarker[2] = 1;
                        }
                    }
                    if (side == 0 && (index == fallbackSlot && fallbackSlot >= 0 || index == nearTarget && nearTarget >= 0 || highlightedSlot == index)) {
                        if (index == fallbackSlot) {
                            selectedMarker[0] = player[0];
                            selectedMarker[1] = player[1];
                            selectedMarker[2] = 1;
                        } else if (index == nearTarget) {
                            targetMarker[0] = player[0];
                            targetMarker[1] = player[1];
                            targetMarker[2] = 1;
                        } else if (index == highlightedSlot) {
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
        if (ballPosition[11] == 1 && !ballHeld) {
            ballPosition[11] = 0;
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
        replayBuffer[replayPos + 1] = ballPosition[0];
        replayBuffer[replayPos + 2] = ballPosition[1];
        replayBuffer[replayPos + 3] = ballPosition[2];
        replayPos = (replayPos + 4) % 8000;
        graphics.setClip(0, 0, 240, 320);
        renderFrame(graphics);
        graphics.setClip(0, 0, 240, 320);
        if (!penaltyMode && gameState != 9 && matchPhase == 16) {
            drawResult(graphics, periodHalf, periodType, periodMinutes);
        }
        messageShown = false;
        // A message is shown from the 10th to the 35th frame of a message state.
        if ((matchPhase & 0x1fc3c0) != 0 && !penaltyMode) {
            messageFrames++;
            if (messageFrames > 9 && messageFrames < 36) {
                messageShown = true;
                drawEventMessage(graphics, matchPhase, messageArg);
            }
        } else {
            messageFrames = 0;
            if (matchPhase == 16 && periodHalf == 1) {
                if (GameState.matchStats[0] > GameState.matchStats[1]) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(winnerImage, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
        if ((currentSide == 0 || currentSide == 1 && shootoutPhase == 2 && (matchPhase & 0x180000) != 0) && (matchPhase & 0xc1000) != 0) {
            drawPowerBar(graphics, 238, 310);
        }
        // The font shadow is turned off only while the HUD text is drawn.
        GameState.fontShadow = false;
        if (gameState != 9 && !penaltyMode) {
            drawHud(graphics, 11, 7);
        } else {
            drawPenaltyHud(graphics, 2, 0);
        }
        GameState.fontShadow = true;
    }


    private static void drawTopBar(Graphics graphics) {
        int x = 0;
        for (int count = 0; count < 3; count++) {
            drawSprite(graphics, hudSprites, hudFrames, 4, x, 0, true);
            // hudFrames holds 4 bytes per frame. Index frame*4 is that frame's width and frame*4+1
            // its height, so [16] is frame 4's width.
            x += hudFrames[16];
        }
        drawSprite(graphics, hudSprites, hudFrames, 5, x, 0, true);
        x += hudFrames[20];
        for (int count = 0; count < 13; count++) {
            drawSprite(graphics, hudSprites, hudFrames, 6, x, 0, true);
            x += hudFrames[24];
        }
    }


    private static void drawBottomBar(Graphics graphics) {
        int x = 0;
        for (int count = 0; count < 15; count++) {
            drawSprite(graphics, hudSprites, hudFrames, 1, x, 0, true);
            x += hudFrames[4];
        }
    }


    private static void drawHud(Graphics graphics, int x, int y) {
        int offset = 0;
        drawSprite(graphics, hudSprites, hudFrames, 3, x + offset, y, true);
        offset += hudFrames[16];
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(hudBarImage, x + offset, y, Graphics.TOP | Graphics.LEFT);
        // hudBarImage spans 17 widths of frame 4.
        offset += hudFrames[16] * 17;
        drawSprite(graphics, hudSprites, hudFrames, 7, x + offset, y, true);
        offset += hudFrames[16];
        if (gameState != 9 && !penaltyMode) {
            int minutes;
            if (periodType == 0) {
                minutes = periodMinutes + periodHalf * 45;
            } else {
                minutes = periodMinutes + periodHalf * 15;
            }
            // Adding 48 gives ASCII digits. Only two are written, so 100 minutes or more would not
            // show as digits. Example: half 1 with periodMinutes 12 shows 57.
            formsBytes[0] = (byte) (minutes / 10 + 48);
            formsBytes[1] = (byte) (minutes % 10 + 48);
            int digitsX = x + hudFrames[16];
            GameState.drawText(graphics, formsBytes, 0, 2, digitsX, 1 + y - (GameState.fontData[377] >> 1), Graphics.TOP | Graphics.LEFT);
            int scoreX = hudFrames[16] + x + hudFrames[16] * 4;
            drawScore(graphics, scoreX, 1 + y - (GameState.fontData[377] >> 1));
            foulCount--;
            graphics.setClip(0, 0, 240, 320);
            // 아래쪽 바는 화면 왼쪽 끝을 기준으로 그린다
            x = 0;
            offset = 2;
            // The counter wraps at 16, and the icon shows for 8 of every 16 frames.
            blinkCounter = (byte) (blinkCounter + 1 & 0xf);
            if (blinkEnabled && blinkCounter >= 8) {
                graphics.drawImage(injuryIcon, x + offset, 320 - (hudFrames[1] + 6), Graphics.BOTTOM | Graphics.LEFT);
            }
            drawSprite(graphics, hudSprites, hudFrames, 0, x + offset, 320 - (hudFrames[1] + 2), true);
            offset += hudFrames[0];
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(bottomBarImage, x + offset, 320 - (hudFrames[1] + 2), Graphics.TOP | Graphics.LEFT);
            offset += hudFrames[4] * 15;
            drawSprite(graphics, hudSprites, hudFrames, 2, x + offset, 320 - (hudFrames[1] + 2), true);
            offset += hudFrames[8];
        }
        if (!messageShown && matchPhase != 16) {
            if (penaltyMode) {
                // penaltyCount has already been incremented for the current kick, so
                // 1-(penaltyCount&1) is the kicking team. After team 0's kick the count is odd,
                // giving 0.
                GameState.drawText(graphics, players[1 - (penaltyCount & 1)][kickerIndex[1 - (penaltyCount & 1)]][33], 2 + x + (offset >> 1), 320 - (hudFrames[1] + 2), Graphics.TOP | Graphics.HCENTER);
            } else {
                GameState.drawText(graphics, activeSprites[0][33], 2 + x + (offset >> 1), 320 - (hudFrames[1] + 2), Graphics.TOP | Graphics.HCENTER);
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
        drawScore(graphics, x, 5 + y - (GameState.fontData[377] >> 1));
        int left = 0;
        int offset = 2;
        graphics.setClip(0, 0, 240, 320);
        drawSprite(graphics, hudSprites, hudFrames, 0, left + offset, 320 - (hudFrames[1] + 2), true);
        offset += hudFrames[0];
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(bottomBarImage, left + offset, 320 - (hudFrames[1] + 2), Graphics.TOP | Graphics.LEFT);
        offset += hudFrames[4] * 15;
        drawSprite(graphics, hudSprites, hudFrames, 2, left + offset, 320 - (hudFrames[1] + 2), true);
        offset += hudFrames[8];
        GameState.drawText(graphics, players[1 - (penaltyCount & 1)][kickerIndex[1 - (penaltyCount & 1)]][33], 2 + left + (offset >> 1), 320 - (hudFrames[1] + 2), Graphics.TOP | Graphics.HCENTER);
    }


    public static void drawPowerBarTrack(Graphics graphics) {
        int x = 0;
        for (int count = 0; count < 8; count++) {
            drawSprite(graphics, hudSprites, hudFrames, 9, x, 0, true);
            x += hudFrames[36];
        }
    }


    // 오른쪽 끝을 기준으로 파워 게이지를 그린다
    public static void drawPowerBar(Graphics graphics, int x, int y) {
        int offset = 0;
        int fillWidth = 0;
        graphics.setClip(205, 310, 32, 8);
        offset -= hudFrames[40];
        drawSprite(graphics, hudSprites, hudFrames, 10, x + offset, y - (hudFrames[41] >> 1), true);
        offset -= hudFrames[36] * 8;
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(powerBarTrackImage, x + offset, y - (hudFrames[37] >> 1), Graphics.TOP | Graphics.LEFT);
        offset -= hudFrames[32];
        drawSprite(graphics, hudSprites, hudFrames, 8, x + offset, y - (hudFrames[33] >> 1), true);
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
        // The clip set above shows only fillWidth pixels.
        graphics.drawImage(powerBarFill, x + offset, y, Graphics.VCENTER | Graphics.LEFT);
        // 32768 is one half in 16.16, so frame 11 marks the bar's midpoint.
        int halfWidth = (powerBarFill.getWidth() - 5) * 32768 >> 16;
        drawSprite(graphics, hudSprites, hudFrames, 11, x + offset + halfWidth, y - (hudFrames[33] >> 1), true);
    }


  public static void drawResult(Graphics g, int x, int y, int anchor)
  {
    int textIndex;
    if(periodHalf == 0)
    {
      textIndex = 0;
    }
    else
    {
      // In mode 5, with equal values in field 8 for both teams, text 2 or 3 is picked by
      // periodType.
      if(GameState.matchMode == 5 && teams[0][8] == teams[1][8])
      {
        textIndex = periodType == 0 ? 2 : 3;
      }
      else
      {
        textIndex = 1;
      }
    }
    byte[] text = GameState.resultTexts[textIndex];
    // The first byte of each result text holds its length, and the text starts at offset 1.
    GameState.drawText(g, text, 1, GameState.resultTexts[textIndex][0] & 0xff, 120, 160, Graphics.TOP | Graphics.HCENTER);
  }


  // Finds the latest frame and steps back up to 120 frames to start the replay from.
  private static void rewindReplay()
  {
    skipCameraEasing = true;
    int[] buffer = replayBuffer;
    int pos = replayPos - 4;
    if(pos < 0)
    {
      pos += 8000;
    }
    // Walks back from the record before replayPos to the most recent frame marker, which becomes
    // the end point of the replay.
    while(buffer[pos + 0] != -32768)
    {
      pos -= 4;
      if(pos < 0)
      {
        pos += 8000;
      }
    }
    replayEnd = pos;
    int cursor = pos - 4;
    if(cursor < 0)
    {
      cursor += 8000;
    }
    int scanned = 0;
    int frames = 0;
    // Counts markers going backwards. replayStart ends on the 120th older frame, or on the oldest
    // one found if the scan comes round to replayEnd after a full lap.
    while(frames < 120 && cursor != replayEnd)
    {
      if(buffer[cursor + 0] == -32768)
      {
        replayStart = cursor;
        frames++;
      }
      scanned += 4;
      cursor -= 4;
      if(cursor < 0)
      {
        cursor += 8000;
      }
    }
    // Mode 2 makes paint play frames without rewinding again. Clearing keyState keeps a key
    // already set from ending the replay at once.
    replayPos = replayStart;
    replayMode = 2;
    keyState = 0;
  }


  // Applies one recorded frame to the players and the ball and draws it.
  private static void playReplayFrame(Graphics g)
  {
    replaying = true;
    int frameStart = replayPos;
    int[] buffer = replayBuffer;
    if(buffer[frameStart + 0] != -32768)
    {
      System.out.println("Action replay error");
    }
    int frameX = buffer[frameStart + 1];
    int frameY = buffer[frameStart + 2];
    int next = (frameStart + 4) % 8000;
    int pos;
    // Reads records up to the next -32768 marker, wrapping at 8000. Since 8000 is a multiple of 4,
    // a record never straddles the end of the buffer.
    for(pos = (replayPos + 4) % 8000; buffer[pos + 0] != -32768; pos = (pos + 4) % 8000)
    {
      int id = buffer[pos + 0];
      int x = buffer[pos + 1];
      int y = buffer[pos + 2];
      // Ids 0 to 21 address entities[id / 11][id % 11], so id 13 is index 2 of side 1. Id 22 is
      // the ball, and any other id is skipped.
      if(id < 22)
      {
        players[id / 11][id % 11][0] = x;
        players[id / 11][id % 11][1] = y;
        // The packed fourth word splits into three fields. Bits 16 and up go to field 25, keeping
        // their sign through the arithmetic shift. Bits 8 to 15 go to field 17 and the low byte to
        // field 8, so 0x00030205 gives 3, 2 and 5.
        players[id / 11][id % 11][25] = buffer[pos + 3] >> 16;
        players[id / 11][id % 11][17] = buffer[pos + 3] >> 8 & 0xff;
        players[id / 11][id % 11][8] = buffer[pos + 3] & 0xff;
      }
      else if(id == 22)
      {
        ballPosition[0] = x;
        ballPosition[1] = y;
        ballPosition[2] = buffer[pos + 3];
      }
    }
    renderFrame(g);
    g.setClip(0, 0, 240, 320);
    // Blacks out the top and bottom 24 pixel bands of the 240 by 320 screen before the icon is
    // drawn.
    g.setColor(0);
    g.fillRect(0, 0, 240, 24);
    g.fillRect(0, 296, 240, 24);
    g.setClip(0, 0, 240, 320);
    drawReplayIcon(g);
    // pos now sits on the next frame marker, which is where the next call starts.
    replayPos = pos;
    // Playback ends on reaching replayEnd or when key bit 0x10 or 0x20 is set. replayPos then
    // jumps to replayEnd so the match resumes from the newest frame.
    if(replayPos == replayEnd || (keyState & 0x30) != 0)
    {
      replayMode = 0;
      replayPos = replayEnd;
      keyState = 0;
    }
  }


  public static void drawReplayIcon(Graphics g)
  {
    // The byte counter wraps from 127 to -128, but its low four bits still cycle 0 to 15, so the
    // icon shows on 8 of every 16 calls.
    if((replayBlinkCounter++ & 0xf) > 7)
    {
      g.drawImage(replayImage, 2, 20, Graphics.TOP | Graphics.LEFT);
    }
  }


  public static void drawEventMessage(Graphics g, int event, int textIndex)
  {
    // Turns the single-bit event flags into indexes 0 to 8; any other value is used as the index
    // unchanged.
    switch(event)
    {
    case 64:
      event = 5;
      break;

    case 128:
      event = 6;
      break;

    case 256:
      event = 7;
      break;

    case 512:
      event = 8;
      break;

    case 16384:
      event = 0;
      break;

    case 32768:
      event = 1;
      break;

    case 65536:
      event = 2;
      break;

    case 131072:
      event = 3;
      break;

    case 262144:
      event = 4;
      break;

    default:
      break;
    }
    int lineHeight = GameState.fontData[377] + 2;
    int textY = 160 - lineHeight;
    // Only events 7 and 8 draw a card, yellow for 7 and red for 8.
    if(event > 6)
    {
      int cardHeight = 75;
      // 75 * 3 >> 2 gives a 56 pixel wide card. It is centred at (240 - 56) >> 1 = 92, because the
      // shift binds after the subtraction.
      int cardWidth = cardHeight * 3 >> 2;
      int color = 16711680;
      if(event == 7)
      {
        color = 16776960;
      }
      g.setColor(color);
      g.setClip(0, 0, 240, 320);
      g.fillRoundRect(240 - cardWidth >> 1, textY - cardHeight - 2, cardWidth, cardHeight, 4, 4);
    }
    if(event >= 5)
    {
      int length = 0;
      // Scans to the zero terminator; length - 1 is the number of text bytes before it.
      do
      {
      } while(GameState.playerNames[textIndex][length++] != 0);
      GameState.drawText(g, GameState.playerNames[textIndex], 0, length - 1, 120, textY + lineHeight, Graphics.TOP | Graphics.HCENTER);
    }
    else
    {
      // With no extra line above, the event text moves down to y = 160.
      textY += lineHeight;
    }
    // Event 5 shows the goal image in place of its event text.
    if(event == 5)
    {
      g.setClip(0, 0, 240, 320);
      g.drawImage(goalImage, 120, 140, Graphics.VCENTER | Graphics.HCENTER);
    }
    else
    {
      byte[] text = GameState.eventTexts[event];
      GameState.drawText(g, text, 1, GameState.eventTexts[event][0] & 0xff, 120, textY, Graphics.TOP | Graphics.HCENTER);
    }
  }


  private static void lineUpForShootout(int[][] players, int[] team)
  {
    int teamId = team[0];
    for(int index = 0; index < 11; index++)
    {
      if(index != 0)
      {
        // Positions are whole units shifted left by 16: 1572864 is 24 << 16 and 5242880 is 80 <<
        // 16.
        startPos[0] = 1572864;
        startPos[1] = 5242880;
        applyCommand(players[index], team, startPos[0], startPos[1], 4);
      }
      else
      {
        // Index 0 starts at 16 << 16 for the selected team and at 48 << 16 otherwise, and at 158
        // << 16 on the other axis. Its fields 24 and 18 are reset.
        if(teamId == currentSide)
        {
          startPos[0] = 1048576;
        }
        else
        {
          startPos[0] = 3145728;
        }
        startPos[1] = 10354688;
        setPosition(players[index], startPos[0], startPos[1]);
        applyCommand(players[index], team, startPos[0], startPos[1], 3);
        players[index][24] = -1;
        players[index][18] = 0;
      }
    }
  }


  public void hideNotify() {
    visibilityChanged = true;
    painting = false;
    // Setting pauseRequested during a match makes the run loop leave it through menu loading, and sound is
    // switched off while hidden.
    pauseRequested = true;
    SoundManager.stopCurrent();
    if(gameData != null && soundPlayer != null)
    {
      SoundManager.stopCurrent();
    }
    GameState.soundApplied = 0;
    SoundManager.setEnabled(false);
  }


  public void showNotify() {
    visibilityChanged = true;
    painting = false;
    if(gameState == 5)
    {
      // Rebases the time origin so periodMinutes carries over the pause: 100 ticks at 50 ms put the
      // origin 5000 ms before now.
      clockStart = (int)System.currentTimeMillis() - periodMinutes * msPerTick;
    }
    startThread();
    // Clears any key that was down when the screen was hidden.
    keyState = 0;
    pauseRequested = true;
    if(gameData != null)
    {
      GameState.dirtyCount = 10;
    }
    if(gameState == 2 && loadReason != 3)
    {
      SoundManager.playMidi(0, true);
    }
    if(gameData != null)
    {
      GameState.dirtyCount = 10;
    }
  }


  public void keyRepeated(int keyCode) {}


  public void keyReleased(int keyCode) {
    // Any release clears the whole state.
    keyState = 0;
  }


  // Keys 1, 3, 7, 9, # and * are only mapped during play.
  public void keyPressed(int keyCode) {
    if(keyCode != 49 && keyCode != 51 && keyCode != 55 && keyCode != 57 && keyCode != 35 && keyCode != 42 || gameState == 5 || gameState == 9)
    {
      // Only the low 8 bits of the key code index keyActionArr, so negative codes also land in 0 to 255.
      // The mapped value replaces keyState, so only one key is held at a time.
      keyState = keyActionArr[keyCode & 0xff] & 0xff;
    }
  }


  public void run() {
    try
    {
      while(thread != null)
      {
        try
        {
          try
          {
            Thread.sleep(30L);
            Thread.yield();
          }
          catch(Exception exception)
          {
            System.out.println("caught exception in run " + exception);
          }
          // A match never runs hidden or paused: it goes to menu loading (state 1) with state 3 as
          // the target.
          if((gameState == 5 || gameState == 9) && (pauseRequested || !isShown()))
          {
            pauseRequested = false;
            targetState = 3;
            loadReason = 5;
            changeState(1);
          }
          int frameStart = (int)System.currentTimeMillis();
          if(isShown())
          {
            GameState.dirtyCount = 5;
          }
          repaint();
          // serviceRepaints blocks until the pending paint returns, so the frame is drawn before
          // the next sleep.
          serviceRepaints();
          if(gameState == 10)
          {
            clearThread();
            midlet.notifyDestroyed();
          }
        }
        catch(Exception exception)
        {
          System.out.println("run exception " + exception);
        }
      }
    }
    catch(Throwable throwable)
    {
      System.out.println("caught exception at line 11148   ");
    }
  }


  public void paint(Graphics g) {
    int blocked = 0;
    if(!painting)
    {
      painting = true;
      if(initialized && blocked == 0)
      {
        switch(gameState)
        {
        case 0:
          drawSplash(g);
          break;

        case 1:
          updateMenuLoading(g);
          break;

        case 2:
        case 3:
        case 6:
          GameState.updateMenu(g, keyState);
          // Each key press is handed to the menu once.
          keyState = 0;
          break;

        case 4:
          updateGameLoading(g);
          break;

        case 5:
        case 9:
          replaying = false;
          // Bit 0x40 sets pauseRequested, which the run loop turns into leaving the match.
          if((keyState & 0x40) != 0)
          {
            pauseRequested = true;
            break;
          }
          if(replayMode != 0)
          {
            // Mode 1 rewinds once and switches to mode 2. While a replay runs, the match is not
            // updated.
            if(replayMode == 1)
            {
              rewindReplay();
            }
            playReplayFrame(g);
            break;
          }
          update();
          paintMatch(g);
          break;

        default:
          break;
        }
      }
      painting = false;
    }
  }


  private static void drawLoading(Graphics g) {
    if(GameState.popup != null)
    {
      GameState.dirtyCount = 30;
      GameState.drawPopup(g, 0);
    }
    else if(loadDelay > 0)
    {
      return;
    }
    try
    {
      // The font is released in load step 0 and reloaded in step 8, so tip text is skipped while
      // it is null.
      if(GameState.fontData != null)
      {
        if(GameState.fontImages != null)
        {
          if(GameState.fontImages[1] != null)
          {
            GameState.fontImageIndex = 1;
            g.setClip(15, 160, 210, 160);
            if(!firstLoad)
            {
              // The tip id comes from tipTextIds indexed by tipIndex. The text is prefixed by a
              // little-endian 16-bit length, so bytes 0x2C 0x01 give 300.
              int offset = GameState.textOffset(tipTextIds[tipIndex], 0);
              int lowByte = GameState.textData[offset + 0] & 0xff;
              int textLength = lowByte | (GameState.textData[offset + 1] & 0xff) << 8;
              Font font = GameState.fonts[0];
              GameState.decodeText(font, GameState.textData, offset + 2, textLength);
              String tip = new String(GameState.textBuffer, 0, textLength);
              GameState.drawWrappedText(g, tip, g.getClipX() + 2, g.getClipY() + 2,
                      g.getClipWidth() - 4, g.getClipHeight(), true, 17, 213);
            }
            else
            {
              GameState.drawTextById(g, 92, 120, 160, Graphics.TOP | Graphics.HCENTER);
            }
            int titleOffset = GameState.textOffset(92, 0);
            GameState.drawTextAt(g, titleOffset, 238, 40, Graphics.TOP | Graphics.RIGHT);
          }
        }
      }
    }
    catch(Exception exception)
    {
      System.out.println("caught exception at line 11618   " + exception);
    }
    g.setClip(0, 0, 240, 320);
    // progress bar: 8 loading steps over 100 pixels
    int barWidth = 100 * (loadStep << 16) / 8 >> 16;
    int barX = 70;
    g.setColor(0);
    g.fillRoundRect(barX - 1, 295, 102, 22, 5, 5);
    g.setColor(1122867);
    g.fillRoundRect(barX - 1 + 2, 297, 98, 18, 5, 5);
    g.setColor(12812040);
    if(progressFull)
    {
      barWidth = 100;
    }
    // At loadStep 3 the bar is 100 * 3 / 8 = 37 pixels wide; progressFull forces 100.
    g.fillRoundRect(barX + 1, 297, barWidth - 2, 18, 5, 5);
  }


  private static void updateGameLoading(Graphics g) {
    if(loadStep == 0)
    {
      progressFull = false;
    }
    loadDelay--;
    // One load step runs per frame once loadDelay is below zero. A step that throws runs again
    // next frame, because loadStep only advances after success.
    if(loadDelay < 0)
    {
      if(loadReason != 3 && loadReason != 6)
      {
        if(loadStep == 0)
        {
          GameState.releaseMenuAssets();
        }
        if(loadGameStep(true, loadStep))
        {
          changeState(targetState);
        }
      }
      else
      {
        // Reasons 3 and 6 load without the full flag. The pitch, kits, penalties and match arrays
        // from an earlier full load are reused, and updateMenuLoading keeps them when the target
        // is 3 or 8.
        if(loadStep == 0)
        {
          GameState.releaseMenuAssets();
        }
        if(loadGameStep(false, loadStep))
        {
          if(penaltyMode)
          {
            targetState = 9;
          }
          else
          {
            targetState = 5;
          }
          changeState(targetState);
        }
      }
    }
    drawLoading(g);
  }


  private static void updateMenuLoading(Graphics g) {
    drawLoading(g);
    loadDelay--;
    if(loadDelay < 0)
    {
      // Only a target of 3 or 8 keeps the arrays a later load without the full flag depends on.
      unloadMatchAssets(targetState != 3 && targetState != 8);
      if(GameState.loadMenuStep(loadStep))
      {
        if(loadReason == 7)
        {
          GameState.showMatchResult();
        }
        System.gc();
        changeState(targetState);
      }
    }
  }


  private static void drawSplash(Graphics g) {
    // Until the menu, matchPhase is the index of the splash image on show.
    // Millisecond values are cut to int; the difference stays right across a wrap of the int.
    int elapsed = (int)System.currentTimeMillis() - stateTimer;
    try
    {
      g.setGrayScale(255);
      g.fillRect(0, 0, 240, 320);
      int imageY = 160;
      if(matchPhase == 2)
      {
        imageY = 160;
      }
      if(matchPhase == 2)
      {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(splashImages[matchPhase], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
      }
      else
      {
        g.drawImage(splashImages[matchPhase], 120, imageY, Graphics.VCENTER | Graphics.HCENTER);
      }
    }
    catch(Exception exception)
    {
      System.out.println("caught exception at line 12013   " + exception);
      if(matchPhase >= 3)
      {
        GameState.releaseMenuAssets();
        loadStep = 0;
        matchPhase = 2;
      }
    }
    // Each splash shows for just over 2000 ms. At index 2 the scene is built once, and the timer
    // restarts so the build time is not counted.
    if(elapsed > 2000)
    {
      stateTimer = (int)System.currentTimeMillis();
      matchPhase++;
      if(matchPhase == 2)
      {
        if(!scenesInitialized)
        {
          System.gc();
          initG3D();
          scenesInitialized = true;
          System.gc();
        }
        stateTimer = (int)System.currentTimeMillis();
      }
      if(matchPhase == 3)
      {
        for(int index = 0; index < 5; index++)
        {
          splashImages[index] = null;
        }
        splashImages = null;
        System.gc();
        pauseRequested = false;
        // The language comes from an app property. If it yields a negative index, the player is asked and
        // language 0 is used meanwhile.
        GameState.language = GameState.languageIndex(midlet.getAppProperty("UNITYFORCELANGUAGE"));
        if(GameState.language < 0)
        {
          askLanguage = true;
          GameState.language = 0;
          languageForced = false;
        }
        // Ends the splash by loading the menu with state 2 as the target.
        targetState = 2;
        changeState(1);
      }
    }
  }


  // Runs one step of loading the match assets; returns true once the last step is done.
  private static boolean loadGameStep(boolean full, int step) {
    System.gc();
    try
    {
      switch(step)
      {
      case 0:
        {
          if(GameState.fontImages != null)
          {
            GameState.fontImages[0] = null;
            GameState.fontImages[1] = null;
            GameState.fontImages[2] = null;
            GameState.fontImages[3] = null;
            GameState.fontImages = null;
          }
          GameState.fontData = null;
          System.gc();
          if(loadedPitch != pitchId && full)
          {
            loadPitchTexture(pitchId);
          }
          break;
        }

      case 1:
        {
          int home = 1;
          int away = 7;
          // Kit colours come in pairs at indexes (0,1), (2,3), (4,5) and (6,7). When the chosen
          // pairs map to the same kitColorGroups entry, the away side moves to pair 5 and then the home
          // side to pair 3.
          if(kitColorGroups[kitData[home]] == kitColorGroups[kitData[away]])
          {
            away = 5;
          }
          if(kitColorGroups[kitData[home]] == kitColorGroups[kitData[away]])
          {
            away = 5;
          }
          if(kitColorGroups[kitData[home]] == kitColorGroups[kitData[away]])
          {
            home = 3;
          }
          if(full)
          {
            buildSprites(paletteColors[kitData[home]], paletteColors[kitData[home - 1]], paletteColors[kitData[away]], paletteColors[kitData[away - 1]]);
          }
          break;
        }

      case 3:
        {
          // language is clamped to 0 before it indexes the suffixes, as in "/goal" + suffix +
          // ".png".
          if(GameState.language < 0)
          {
            GameState.language = 0;
          }
          goalImage = Image.createImage("/goal" + GameState.languageSuffixes[GameState.language] + ".png");
          if(GameState.language < 0)
          {
            GameState.language = 0;
          }
          winnerImage = Image.createImage("/winner" + GameState.languageSuffixes[GameState.language] + ".png");
          replayImage = Image.createImage("/replay.png");
          break;
        }

      case 4:
        actionTable = loadBytes("/pstate.bin", 188);
        hudSprites = Image.createImage("/hud.png");
        hudFrames = loadBytes("/hud.bin", 48);
        powerBarFill = Image.createImage("/hud_bar.png");
        // HUD strips are blank images, here hudFrames[24] * 17 wide, drawn into once at load.
        hudBarImage = Image.createImage(hudFrames[24] * 17, hudFrames[25]);
        drawTopBar(hudBarImage.getGraphics());
        powerBarTrackImage = Image.createImage(hudFrames[36] * 8, hudFrames[37]);
        drawPowerBarTrack(powerBarTrackImage.getGraphics());
        bottomBarImage = Image.createImage(hudFrames[4] * 15, hudFrames[5]);
        drawBottomBar(bottomBarImage.getGraphics());
        break;

      case 5:
        {
          loadSinTable();
          // Eight 64-byte segments fill bytes 0 to 511, described by the byte pairs at 0 to 15 of
          // the file. File bytes 24 to 31 go to 512 to 519.
          atanTable = new byte[520];
          byte[] atanData = loadBytes("/atan.bin", 32);
          System.arraycopy(atanData, 24, atanTable, 512, 8);
          int entry = 0;
          int offset = 0;
          while(entry < 16)
          {
            fillTable(atanData, atanData[entry], offset, atanData[entry + 1]);
            entry += 2;
            offset += 64;
          }
          System.gc();
          slotTable = new byte[102];
          // The first 88 slots start at -1 and the last 14 at 0.
          for(int index = 0; index < 88; index++)
          {
            slotTable[index] = -1;
          }
          break;
        }

      case 6:
        if(full)
        {
          penaltiesImage = Image.createImage("/penalties.png");
          penaltiesFrames = loadBytes("/penalties.bin", 12);
        }
        if(full)
        {
          formationX = new byte[24][44];
          formationY = new byte[32][44];
          cellCounts = new byte[2][384];
          cellIndex = new int[2][11];
          replayBuffer = new int[8000];
          ballPosition = new int[19];
          blockedDirsX = new byte[24];
          blockedDirsY = new byte[32];
          startPos = new int[2];
          activeSprites = new int[2][];
          sectorIndex = new int[11];
          sectorCounts = new byte[8];
          binIndex = new int[11];
          angleBins = new byte[32];
        }
        // blockedDirsX and blockedDirsY are written even when full is false, so they must remain
        // from an earlier full load.
        for(int row = 0; row < 24; row++)
        {
          if(row < 2)
          {
            blockedDirsX[row] = -32;
          }
          else if(row > 21)
          {
            blockedDirsX[row] = 14;
          }
          else
          {
            blockedDirsX[row] = 0;
          }
        }
        for(int column = 0; column < 32; column++)
        {
          if(column < 4)
          {
            blockedDirsY[column] = 56;
          }
          else if(column > 27)
          {
            blockedDirsY[column] = -125;
          }
          else
          {
            blockedDirsY[column] = 0;
          }
        }
        break;

      case 7:
        shotPower = 7;
        shotPending = false;
        passCharging = false;
        shotCharging = false;
        passPower = 7;
        passPending = false;
        injuryIcon = Image.createImage("/injury.png");
        break;

      case 8:
        {
          // The last frame shows a full bar, loadStep goes back to 0, and the font released in
          // step 0 is restored.
          progressFull = true;
          SoundManager.stopCurrent();
          loadStep = 0;
          assetsLoaded = false;
          GameState.fontData = null;
          GameState.fontData = loadBytes("/font.bin", 844);
          GameState.fontImages = new Image[4];
          GameState.fontImages[0] = null;
          GameState.fontImages[1] = null;
          GameState.fontImages[2] = null;
          GameState.fontImages[0] = Image.createImage("/font.png");
          GameState.fontImageIndex = 0;
          return true;
        }

      default:
        break;
      }
    }
    catch(Exception exception)
    {
      System.out.println("caught exception at line 12554   " + exception);
      return false;
    }
    // Step 2 has no work and only advances; step 8 returns before this, leaving loadStep at 0 for
    // the next load.
    loadStep++;
    return false;
  }


  public static void unloadMatchAssets(boolean full) {
    if(loadStep == 0)
    {
      progressFull = false;
    }
    replayImage = null;
    goalImage = null;
    injuryIcon = null;
    winnerImage = null;
    stageData = null;
    actionTable = null;
    sinTable = null;
    atanTable = null;
    slotTable = null;
    hudSprites = null;
    powerBarFill = null;
    hudFrames = null;
    powerBarTrackImage = null;
    hudBarImage = null;
    bottomBarImage = null;
    // With full false, the match arrays are kept for a later load without the full flag.
    if(full)
    {
      teamData = null;
      penaltiesImage = null;
      penaltiesFrames = null;
      formationX = null;
      formationY = null;
      cellCounts = null;
      cellIndex = null;
      replayBuffer = null;
      ballPosition = null;
      blockedDirsY = null;
      blockedDirsX = null;
      startPos = null;
      if(activeSprites != null)
      {
        activeSprites[1] = null;
        activeSprites[0] = null;
      }
      activeSprites = null;
      sectorIndex = null;
      sectorCounts = null;
      binIndex = null;
      angleBins = null;
    }
    System.gc();
  }


  public static void loadForms()
  {
    formationData = loadBytes("/forms.bin", 385);
  }


    /**
     * Fills out by 1-based player number from all 5 lines. Only out[0] is cleared; other entries
     * keep old values unless a line names that player. out must be as long as the highest player
     * number.
     */
    public static void readFormation(int formation, byte[] out)
    {
        int offset = formation * 5;
        out[0] = 0;
        for (int line = 0; line < 5; ++line)
        {
            byte[] data = GameCanvas.formationData;
            int rowStart = (offset + line) * 11;
            int count = data[rowStart + 0];
            for (int k = 0; k < count; ++k)
            {
                // Byte k * 2 + 1 holds the player number and k * 2 + 2 its value; a count above 5
                // would run past the 11-byte row.
                out[data[rowStart + k * 2 + 1] - 1] = data[rowStart + k * 2 + 2];
            }
        }
    }


    /**
     * Builds interpolated vertical (24 rows) and horizontal (32 rows) positions
     * for the 11 players of a formation, one column per player, every 4th
     * column starting at the given one. Side 1 mirrors the positions.
     */
    private static void buildPositionTable(byte[][] vertical, byte[][] horizontal,
            int formation, int variant, int mode, int side, int column)
    {
        // lineBase and lineOffset are shared static scratch, overwritten on every call, so this
        // method is not reentrant.
        int[][] vertPositions = new int[3][11];
        int[][] horiPositions = new int[4][11];
        int sideShift = 0;
        int hSpacing;
        if (mode == 1)
        {
            hSpacing = 8;
            lineBase[0] = 6;
            lineBase[1] = 12;
            lineBase[2] = 20;
            lineBase[3] = 27;
        }
        else
        {
            hSpacing = 6;
            lineBase[0] = 8;
            lineBase[1] = 15;
            lineBase[2] = 23;
            lineBase[3] = 29;
        }
        if (variant == 4)
        {
            hSpacing += 2;
        }
        else if (variant == 5)
        {
            hSpacing -= 2;
        }
        byte maxCount = 0;
        for (byte lineIndex = 0; lineIndex < 5; ++lineIndex)
        {
            int length = formationData[(formation * 5 + lineIndex) * 11 + 0];
            if (length > maxCount)
            {
                maxCount = (byte) length;
            }
        }
        // Lines of more than four players shift less between phases 0 and 2.
        if (maxCount > 4)
        {
            sideShift = 2;
        }
        else if (maxCount < 4)
        {
            sideShift = 4;
        }
        else
        {
            sideShift = 3;
        }
        lineOffset[0] = 8;
        lineOffset[1] = 4;
        lineOffset[2] = 0;
        lineOffset[3] = -2;
        lineOffset[4] = -5;
        // lineOffset changes accumulate across phases: phase 2 keeps entry 4 from phase 1, and
        // phase 3 keeps entries 2 to 4 from phase 2. The order of these branches matters.
        for (int phase = 0; phase < 4; ++phase)
        {
            if (phase == 0)
            {
                lineOffset[2] = -3;
                lineOffset[3] = -7;
                lineOffset[4] = -9;
            }
            if (phase == 1)
            {
                lineOffset[2] = -2;
                lineOffset[3] = -5;
                lineOffset[4] = -9;
            }
            if (phase == 2)
            {
                lineOffset[0] = 5;
                lineOffset[1] = 2;
                lineOffset[2] = 1;
                lineOffset[3] = 0;
            }
            if (phase == 3)
            {
                lineOffset[0] = 2;
                lineOffset[1] = 1;
            }
            // Player 0 is placed apart: phase 0 gives 29 * 160 / 32 = 145 and phase 3 gives 160,
            // mirrored to 15 and 0 on side 1.
            int horiPos = (32 - (3 - phase)) * 160 / 32;
            if (side == 1)
            {
                horiPos = 160 - horiPos;
            }
            horiPositions[phase][0] = horiPos;
            for (int lineIndex = 0; lineIndex < 5; ++lineIndex)
            {
                int length = GameCanvas.formationData[(formation * 5 + lineIndex) * 11];
                for (int entry = 0; entry < length; ++entry)
                {
                    int offs = lineBase[phase] + lineOffset[lineIndex];
                    if (mode == 1)
                    {
                        int ch = GameCanvas.formationData[(formation * 5 + lineIndex) * 11 + entry * 2 + 2];
                        if (ch >= 7 && variant == 3)
                        {
                            offs -= 4;
                        }
                        else if (ch == 1 || ch == 3)
                        {
                            offs -= 2;
                        }
                        else if (ch == 4 || ch == 6)
                        {
                            --offs;
                        }
                    }
                    if (variant < 2)
                    {
                        offs -= variant - 1 << 1;
                    }
                    // Clamped to 4..29 before scaling by 160 / 32, so positions stay between 20
                    // and 145.
                    if (offs < 0x4)
                    {
                        offs = 0x4;
                    }
                    if (offs > 0x1d)
                    {
                        offs = 0x1d;
                    }
                    horiPos = offs * 160 / 32;
                    if (side == 1)
                    {
                        horiPos = 160 - horiPos;
                    }
                    horiPositions[phase][GameCanvas.formationData[(formation * 5 + lineIndex) * 11 + entry * 2 + 1] - 1] = horiPos;
                }
            }
        }
        for (int phase = 0; phase < 3; ++phase)
        {
            // 12 * 96 / 24 = 48, the centre, used for player 0 in every phase.
            int vertPos = 12 * 96 / 24;
            vertPositions[phase][0] = vertPos;
            for (int lineIndex = 0; lineIndex < 5; ++lineIndex)
            {
                int nplayers = GameCanvas.formationData[(formation * 5 + lineIndex) * 11 + 0];
                for (int entry = 0; entry < nplayers; ++entry)
                {
                    int plIdx = 0;
                    if (side == 0)
                    {
                        plIdx = nplayers - 1 - entry;
                    }
                    else
                    {
                        plIdx = entry;
                    }
                    int vOffs;
                    if ((nplayers & 1) == 0)
                    {
                        // Centres the line on 12; 4 players at spacing 6 give 3, 9, 15 and 21.
                        vOffs = 0xc + (hSpacing/2) - (nplayers/2) * hSpacing + plIdx * hSpacing;
                    }
                    else
                    {
                        vOffs = 0xc - (nplayers-1)/2 * hSpacing + plIdx * hSpacing;
                    }
                    if (phase == 0)
                    {
                        vOffs -= sideShift;
                    }
                    if (phase == 2)
                    {
                        vOffs += sideShift;
                    }
                    // Clamped to 1..22 before scaling by 96 / 24, giving 4 to 88.
                    if (vOffs < 0x1)
                    {
                        vOffs = 0x1;
                    }
                    if (vOffs > 0x16)
                    {
                        vOffs = 0x16;
                    }
                    vertPos = vOffs * 96 / 24;
                    vertPositions[phase][GameCanvas.formationData[(formation * 5 + lineIndex) * 11 + entry * 2 + 1] - 1] = vertPos;
                }
            }
        }
        // Player k goes to column column + 4k, so column 3 reaches column 43 and both tables need
        // at least 44 columns. Positions above 127 don't fit a signed byte and wrap negative (160
        // becomes -96).
        int offs = column;
        for (int k = 0; k < 11; ++k)
        {
            int j = 0;
            int m;
            int step;
            // Side 1 fills the horizontal rows from row 31 downward, so its timeline runs in
            // reverse.
            if (side == 0)
            {
                m = 0;
                step = 1;
            }
            else
            {
                m = 31;
                step = -1;
            }
            for (int i = 0; i < 4; ++i)
            {
                vertical[j][offs] = (byte) vertPositions[0][k];
                horizontal[m][offs] = (byte) horiPositions[0][k];
                j++;
                m += step;
            }
            int vertFrom = 0;
            int vertTo = 0;
            for (int i = 0; i < 3; ++i)
            {
                if (i != 2)
                {
                    vertFrom = vertPositions[i][k];
                    vertTo = vertPositions[i+1][k];
                }
                for (int l = 0; l < 8; ++l)
                {
                    // Vertical positions have only three phases, so the third pass writes
                    // horizontal rows only: 4 + 16 + 4 gives the 24 vertical rows.
                    if (i != 2)
                    {
                        vertical[j][offs] = (byte) ((vertFrom * (8 - l) + (vertTo * l)) >> 3) ;
                        j++;
                    }
                    // Each of the three segments gives 8 rows with l from 0 to 7, so a segment
                    // never reaches its end value; the next segment or the 4 closing rows supply
                    // it. 4 + 24 + 4 rows fill the 32 horizontal rows.
                    horizontal[m][offs] = (byte) ((horiPositions[i][k] * (8 - l) + (horiPositions[i+1][k] * l)) >> 3) ;
                    m += step;
                }
            }
            for (int i = 0; i < 4; ++i)
            {
                vertical[j][offs] = (byte) vertPositions[2][k];
                horizontal[m][offs] = (byte) horiPositions[3][k];
                j++;
                m += step;
            }
            offs += 4;
        }
    }


    /**
     * team[1] is the formation, team[2] the variant and team[6] the side. The two calls fill
     * interleaved columns: mode 1 goes to column 0 or 3 depending on team[0], mode 0 to column 2
     * or 1.
     */
    private static void buildPositionTables(int[] team, byte[][] vertical, byte[][] horizontal)
    {
        if (team[0] == 0)
        {
            buildPositionTable(vertical, horizontal, team[1], team[2], 1, team[6], 0);
            buildPositionTable(vertical, horizontal, team[1], team[2], 0, team[6], 2);
        }
        else
        {
            buildPositionTable(vertical, horizontal, team[1], team[2], 1, team[6], 3);
            buildPositionTable(vertical, horizontal, team[1], team[2], 0, team[6], 1);
        }
    }


    /**
     * Places the 11 players in a column outside the pitch, 8 apart,
     * stored as 16.16 fixed point from index 9 on.
     * @param team Team record; team[6] == 1 mirrors the positions
     */
    private static void placeOffscreen(int[] team)
    {
        for (int i = 0; i < 11; ++i)
        {
            int x = 82;
            int y = -10 - i * 8;
            if (team[6] == 1)
                x = 160 - x;
            // The odd slot holds the axis mirrored around 160, as in placeTogether and
            // placeFormation. The column runs from -10 for player 0 to -90 for player 10; team must
            // hold at least 31 entries.
            team[9+i*2+0] = y << 16;
            team[9+i*2+1] = x << 16;
        }
    }

    
    /**
     * Places all 11 players on the same spot,
     * stored as 16.16 fixed point from index 9 on.
     * @param team Team record; team[6] == 1 mirrors the positions
     */
    private static void placeTogether(int[] team)
    {
        for (int i = 0; i < 11; ++i)
        {
            int x = 83;
            int y = 13;
            if (team[6] == 1)
                x = 160 - x;
            
            team[9+i*2+0] = y << 16;
            team[9+i*2+1] = x << 16;
        }
    }


    /** Reads the demo counter from the "DEMO" record store, capped at 5. */
    private static void loadDemoCount()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("DEMO", true);
            // The store is created empty on first run. With no records, or on any failure,
            // demoCount keeps its current value. Only the first enumerated record is read.
            if (store != null && store.getNumRecords() > 0)
            {
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                ByteArrayInputStream stream = new ByteArrayInputStream(enumeration.nextRecord());
                demoCount = new DataInputStream(stream).readInt();
                if (demoCount > 5)
                {
                    demoCount = 5;
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("caught exception at line 13101   " + ex);
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex)
            {
                System.out.println("caught exception at line 13115   " + ex);
            }
        }
    }


    /** Increments the demo counter (up to 5) and writes it to the "DEMO" record store. */
    public static void saveDemoCount()
    {
        RecordStore store = null;
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            // The count is raised before the store is opened, so a failed write still leaves it
            // incremented in memory.
            if (demoCount < 5)
            {
                out.writeInt(++demoCount);
            }
            else
            {
                out.writeInt(demoCount);
            }
            out.close();
            byte[] record = stream.toByteArray();
            store = RecordStore.openRecordStore("DEMO", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (store.getNumRecords() > 0)
            {
                // Overwrites the first enumerated record instead of adding another one.
                store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
            }
            else
            {
                store.addRecord(record, 0, record.length);
            }
        }
        catch (Exception ex)
        {
            System.out.println("caught exception at line 13163   " + ex);
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex)
            {
                System.out.println("caught exception at line 13177   " + ex);
            }
        }
    }


    /**
     * Places the players by their formation lines, stored as 16.16 fixed
     * point from index 9 on. Players 10 and 11 get fixed spots when
     * specialPair is set; without exact the positions get a random jitter.
     */
    private static void placeFormation(int[] team, int possessionSide, boolean specialPair, boolean exact)
    {
        int spacing = 20;
        int startX = 48;
        int startY = 155;
        if (team[6] == 1)
        {
            startY = 160 - startY;
        }
        // Player 0 gets a fixed spot before the lines are read; its odd slot becomes 5 on side 1.
        team[9] = startX << 16;
        team[10] = startY << 16;
        int base = team[1] * 5;
        for (int line = 0; line < 5; ++line)
        {
            int row = (base + line) * 11;
            byte count = formationData[row + 0];
            for (int n = 0; n < count; ++n)
            {
                int slot;
                if (team[6] == 0)
                {
                    slot = count - 1 - n;
                }
                else
                {
                    slot = n;
                }
                int player = formationData[row + n * 2 + 1] - 1;
                int x;
                int y;
                // && binds tighter than ||, so normal placement applies unless specialPair is set
                // and this is player index 9 or 10.
                if (player != 9 && player != 10 || !specialPair)
                {
                    if ((count & 1) == 0)
                    {
                        // Even count 4 at spacing 20 gives 18, 38, 58 and 78; odd count 3 gives
                        // 28, 48 and 68.
                        x = 48 + spacing / 2 - count / 2 * spacing + slot * spacing;
                    }
                    else
                    {
                        x = 48 - (count - 1) / 2 * spacing + slot * spacing;
                    }
                    // The fifth line of the side other than possessionSide is pushed to a flank; x of
                    // exactly 48 goes to 16.
                    if (line == 4 && team[0] != possessionSide)
                    {
                        if (x > 48)
                        {
                            x = 80;
                        }
                        else
                        {
                            x = 16;
                        }
                    }
                    y = 135 - line * 12;
                    if (!exact)
                    {
                        // & 7 yields 0..7 even for a negative draw, so both offsets lie in -4..3.
                        // The y cap applies before mirroring.
                        x += (nextRandom() & 7) - 4;
                        y += (nextRandom() >> 5 & 7) - 4;
                        if (y > 134)
                        {
                            y = 134;
                        }
                    }
                }
                else if (team[0] == possessionSide)
                {
                    if (player == 10)
                    {
                        x = 49;
                        y = 81;
                    }
                    else
                    {
                        x = 43;
                        y = 81;
                    }
                }
                else if (player == 9)
                {
                    x = 26;
                    y = 84;
                }
                else
                {
                    x = 70;
                    y = 84;
                }
                if (team[6] == 1)
                {
                    y = 160 - y;
                }
                team[9 + player * 2 + 0] = x << 16;
                team[9 + player * 2 + 1] = y << 16;
            }
        }
    }


    public static void initG3D()
    {
        try
        {
            viewMatrix = null;
            cameraMatrix = null;
            inverseCameraMatrix = null;
            viewMatrix = new float[16];
            cameraMatrix = new float[16];
            inverseCameraMatrix = new float[16];
            tanHalfFov = 22.5F;
            // 0.01745328 converts degrees to radians; tan(22.5°) is about 0.414, so focalLength is
            // about 386. 22.5° is half the 45° field of view given to the camera.
            tanHalfFov = (float) Math.tan(tanHalfFov * 0.01745328F);
            focalLength = 160.0F / tanHalfFov;
            focalLengthY = focalLength;
            spriteFrameRects = loadShorts("/players.bin", 1224);
            perspectivePolygonMode = new PolygonMode();
            perspectivePolygonMode.setPerspectiveCorrectionEnable(true);
            // 168 is PolygonMode.WINDING_CCW and 164 SHADE_FLAT; 64 and 68 below are
            // CompositingMode.ALPHA and REPLACE.
            perspectivePolygonMode.setWinding(168);
            perspectivePolygonMode.setShading(164);
            ballPolygonMode = new PolygonMode();
            ballPolygonMode.setPerspectiveCorrectionEnable(true);
            ballPolygonMode.setWinding(168);
            ballPolygonMode.setShading(164);
            flatPolygonMode = new PolygonMode();
            flatPolygonMode.setPerspectiveCorrectionEnable(false);
            flatPolygonMode.setWinding(168);
            flatPolygonMode.setShading(164);
            alphaCompositing = new CompositingMode();
            alphaCompositing.setBlending(64);
            alphaCompositing.setDepthWriteEnable(false);
            alphaCompositing.setDepthTestEnable(false);
            replaceCompositing = new CompositingMode();
            replaceCompositing.setBlending(68);
            replaceCompositing.setDepthWriteEnable(false);
            replaceCompositing.setDepthTestEnable(false);
            camera = new Camera();
            camera.setPerspective(45.0F, 0.75F, 1.0F, 200.0F);
            cameraTransform = new Transform();
            inverseViewTransform = new Transform();
            background = new Background();
            background.setColor(11206570);
            // With both clears off, this background never erases the frame.
            background.setColorClearEnable(false);
            background.setDepthClearEnable(false);
            int[] stripLengths = {4};
            triangleStrips = null;
            System.gc();
            // One strip of 4 vertices from index 0 forms two triangles of a quad. buildLineMesh
            // uses it together with replaceCompositing and perspectivePolygonMode, so all three
            // must exist before it runs.
            triangleStrips = new TriangleStripArray(0, stripLengths);
            flatAppearance = new Appearance();
            flatAppearance.setCompositingMode(replaceCompositing);
            flatAppearance.setPolygonMode(flatPolygonMode);
            flatTransform = new Transform();
            buildMarkerQuads(0);
            // Built only once. The four appearances share one 2×2 texture (99 is Image2D.RGB), and
            // a failure here is caught without stopping the rest of the setup.
            if (spriteAppearanceA == null)
            {
                try
                {
                    spriteAppearanceA = new Appearance();
                    Image image = Image.createImage(2, 2);
                    Image2D image2d = new Image2D(99, image);
                    Texture2D texture = new Texture2D(image2d);
                    spriteAppearanceA.setTexture(0, texture);
                    spriteAppearanceA.setCompositingMode(alphaCompositing);
                    spriteAppearanceA.setMaterial(null);
                    spriteAppearanceB = new Appearance();
                    spriteAppearanceB.setTexture(0, texture);
                    spriteAppearanceB.setCompositingMode(alphaCompositing);
                    spriteAppearanceB.setMaterial(null);
                    spriteAppearanceC = new Appearance();
                    spriteAppearanceC.setTexture(0, texture);
                    spriteAppearanceC.setCompositingMode(alphaCompositing);
                    spriteAppearanceC.setMaterial(null);
                    spriteAppearanceD = new Appearance();
                    spriteAppearanceD.setTexture(0, texture);
                    spriteAppearanceD.setCompositingMode(alphaCompositing);
                    spriteAppearanceD.setMaterial(null);
                    spriteTransform = new Transform();
                }
                catch (Exception ex)
                {
                    System.out.println("gone wrong in default appearance creeation");
                }
            }
            loadMarkerImages();
            loadPentarTexture();
            buildLineMesh(0);
            // Each file's world is handed to its setup and then dropped, with a collection
            // requested before the next load, so this field never holds two worlds at once.
            world = (World) Loader.load("/pitch.m3g")[0];
            initPitchMesh(world);
            initBackstop(world);
            world = null;
            System.gc();
            world = (World) Loader.load("/ball.m3g")[0];
            initBall(world);
            world = null;
            System.gc();
            world = (World) Loader.load("/goal.m3g")[0];
            initGoal(world);
            world = null;
            System.gc();
            world = (World) Loader.load("/flag.m3g")[0];
            initCornerFlag(world);
            world = null;
            System.gc();
        }
        catch (Exception ex)
        {
            // Any failure skips every later step, and the objects those steps would create stay
            // null.
            System.out.println("error in initG3D");
        }
    }


    /** Builds the thin quad mesh; the scheme picks its vertex colours. */
    private static void buildLineMesh(int colorScheme)
    {
        lineVertexBuffer = null;
        lineVertexBuffer = new VertexBuffer();
        linePositions = null;
        System.gc();
        // 4 vertices of 3 one-byte components. The quad spans 10 by 100 units, and the scale at
        // the end makes that 0.4 by 130.
        linePositions = new VertexArray(4, 3, 1);
        byte[] positions = {5, 50, 0, 5, -50, 0, -5, 50, 0, -5, -50, 0};
        float[] bias = {0.0F, 0.0F, 0.0F, 0.0F};
        linePositions.set(0, 4, positions);
        lineVertexBuffer.setPositions(linePositions, 1.0F, bias);
        lineNormals = null;
        lineNormals = new VertexArray(4, 3, 1);
        byte[] values = {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1};
        lineNormals.set(0, 4, values);
        lineVertexBuffer.setNormals(lineNormals);
        lineColors = new VertexArray(4, 3, 1);
        switch (colorScheme)
        {
            case 0:
                // M3G reads colour bytes as unsigned, so -22 stands for 234.
                values = new byte[]{-22, -12, -45, -22, -12, -45, -22, -12, -45, -22, -12, -45};
                break;
            case 1:
                values = new byte[]{-56, -46, -76, -56, -46, -76, -56, -46, -76, -56, -46, -76};
                break;
            default:
                break;
        }
        lineColors.set(0, 4, values);
        lineVertexBuffer.setColors(lineColors);
        lineVertexBuffer.setDefaultColor(-65536);
        lineAppearance = null;
        lineAppearance = new Appearance();
        lineAppearance.setCompositingMode(replaceCompositing);
        lineAppearance.setPolygonMode(perspectivePolygonMode);
        lineMesh = null;
        lineMesh = new Mesh(lineVertexBuffer, triangleStrips, lineAppearance);
        lineMesh.setTranslation(0.0F, 0.0F, 0.1F);
        lineMesh.setScale(0.04F, 1.3F, 1.0F);
        // Swapping the two preRotate calls would change the final orientation.
        lineMesh.preRotate(180.0F, 1.0F, 0.0F, 0.0F);
        lineMesh.preRotate(90.0F, 0.0F, 0.0F, 1.0F);
    }

	
	/**
	 * Builds the sprite quad buffers and the marker texture; colorScheme 0 or 1 picks quadBuffer's vertex
	 * colour.
	 */
	private static void buildMarkerQuads(int colorScheme) {
		quadBuffer=null;
		quadBuffer = new VertexBuffer();
		quadPositions=null;
		System.gc();
		quadPositions = new VertexArray(4, 3, 2);
		// A 10x10 quad in the XZ plane at y 0, in strip order.
		short[] coords = new short[]{-5, 0, -  5,   5, 0, -  5,  -5,0,  5,   5, 0,  5};
		float[] bias = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
		quadPositions.set(0, 4, coords);
		quadBuffer.setPositions(quadPositions, 1.0f, bias);
		normalArray = null;
		normalArray = new VertexArray(4, 3, 1);
		byte[] byteTable = new byte[]{0, 0,  1, 0, 0,  1, 0, 0, 1, 0, 0, 1};
		normalArray.set(0, 4, byteTable);
		quadBuffer.setNormals(normalArray);
		quadTexCoords=null;
		quadTexCoords = new VertexArray(4, 3, 2);
		coords = new short[]{0,0,0,  1,0,0,   0,  1,0,  1,1,0};
		quadTexCoords.set(0, 4, coords);
		quadBuffer.setTexCoords(0, quadTexCoords, 1.0f, null);
		quadColors=new VertexArray(4, 3, 1);

        switch (colorScheme) {
           case 0:
              {
                 byteTable = new byte[]{(byte) 234, (byte) 244, (byte) 211,   (byte) 234, (byte) 244, (byte) 211,   (byte) 234, (byte) 244, (byte) 211,   (byte) 234, (byte) 244, (byte) 211,};
                 break;
              }
           case 1:
              {
                 byteTable = new byte[]{(byte) 134, (byte) 144, (byte) 111,   (byte) 134, (byte) 144, (byte) 111,   (byte) 134, (byte) 144, (byte) 111,   (byte) 134, (byte) 144, (byte) 111,};
                 break;
              }
        }
        quadColors.set(0, 4, byteTable);
		quadBuffer.setColors(quadColors);
		quadBuffer.setDefaultColor(0xffff0000);
		int[] stripLengths = new int[]{4};
		quadStrip = null;
		System.gc();
		// One strip of four implicit indices 0..3 gives the two triangles of a quad; every sprite
		// below is drawn with it.
		quadStrip = new TriangleStripArray(0, stripLengths);
		byte[] rgbaPalette = new byte[1024];
		byte[] rgbPalette = null;
		byte[] bitmap = null;
		rgbPalette = loadBytes("/markerspal.bin", 768);
		bitmap = loadBytes("/markers.bin", 2048);

		// swap red and blue, expand to RGBA; pure cyan becomes translucent
		for (int i = 0; i < 256; ++i) {
			byte b = rgbPalette[i * 3 + 0];
			rgbPalette[i * 3 + 0] = rgbPalette[i * 3 + 2];
			rgbPalette[i * 3 + 2] = b;
			rgbaPalette[i * 4 + 0] = rgbPalette[i * 3 + 0];
			rgbaPalette[i * 4 + 1] = rgbPalette[i * 3 + 1];
			rgbaPalette[i * 4 + 2] = rgbPalette[i * 3 + 2];
			rgbaPalette[i * 4 + 3] = (byte) 255;

			if ((rgbaPalette[i * 4 + 2] & 0xff) == 255 && (rgbaPalette[i * 4 + 1] & 0xff) == 255 && (rgbaPalette[i * 4 + 0] & 0xff) == 0) {
                        rgbaPalette[i * 4 + 0] = 0;
                        rgbaPalette[i * 4 + 1] = 0;
                        rgbaPalette[i * 4 + 2] = 0;
                        // Alpha -128 is 128 unsigned, about half opacity, and the colour is set to
                        // black.
                        rgbaPalette[i * 4 + 3] = (byte) -128;
			}
			// This runs on every pass, so palette entry 0 always ends with alpha 0. Pixels using
			// index 0 are fully transparent, whatever its colour.
			rgbaPalette[3] = 0;
		}
                 		// Format 100 is Image2D.RGBA. The 2048 index bytes are exactly 32x64
                 		// pixels at one byte each, and rgbaPalette holds 256 four-byte palette entries.
                 		Image2D markerImage = new Image2D(100,
                                        32, 64, bitmap, rgbaPalette);  
                 Texture2D markerTexture = new Texture2D(markerImage);
		markerAppearance = new Appearance();
		markerAppearance.setTexture(0, markerTexture);
		markerAppearance.setMaterial(null);
		markerAppearance.setCompositingMode(alphaCompositing);
		markerBuffers = null;
		markerBuffers = new VertexBuffer[6];
		markerTexCoords = null;
		markerTexCoords = new VertexArray[6];
		markerPositions=null;
		markerPositions = new VertexArray(4, 3, 2);
		// A 16x16 quad in the same order as the strip, shared by all six marker buffers; only the
		// texture coordinates differ.
		coords = new short[]{-8, 0, -  8,   8, 0, -  8,  -8,0,  8,   8, 0,  8};
		markerPositions.set(0, 4, coords);
		// This scales the integer texture coordinates by 1/64, so 32 becomes 0.5 and 16 becomes
		// 0.25. Each of the six entries therefore picks one half-width, quarter-height cell of the
		// 32x64 marker texture.
		float texCoordScale = 0.0156250f;

        for (int i = 0; i < 6; ++i) {
          markerBuffers[i] = new VertexBuffer();
          markerTexCoords[i] = new VertexArray(4, 3, 2);
          coords = null;

         switch (i) {
            case 0:
               {
                  coords = new short[]{0,0,0,  32,0,0,   0,16,0,  32,16,0,};
                  break;
               }
            case 1:
               {
                  coords = new short[]{0,16,0,  32,16,0,   0,32,0,  32,32,0,};
                  break;
               }
            case 2:
               {
                  coords = new short[]{32,0,0,  64,0,0,   32,16,0,  64,16,0,};
                  break;
               }
            case 3:
               {
                  coords = new short[]{32,32,0,  64,32,0,   32,48,0,  64,48,0,};
                  break;
               }
            case 4:
               {
                  coords = new short[]{32,16,0,  64,16,0,   32,32,0,  64,32,0,};
                  break;
               }
            case 5:
               {
                  coords = new short[]{0,32,0,  32,32,0,   0,48,0,  32,48,0,};
                  break;
               }
         }

            markerTexCoords[i].set(0, 4, coords);
	    markerBuffers[i].setTexCoords(0, markerTexCoords[
		            i], texCoordScale, null);
	    markerBuffers[i].setPositions(markerPositions,
	      1.0f, bias);
        }
	}

	
	private static void loadMarkerImages() {
		indicatorTransform = new Transform();
		try {
			// Rows are colours and columns the eight directions clockwise from up, as the file
			// names give. Any failing load stops the rest and leaves later slots null.
			edgeImages[0][0]=Image.createImage("/markredup.png");
			edgeImages[0][1]=Image.createImage("/markredupright.png");
			edgeImages[0][2]=Image.createImage("/markredright.png");
			edgeImages[0][3]=Image.createImage("/markreddownright.png");
			edgeImages[0][4]=Image.createImage("/markreddown.png");
			edgeImages[0][5]=Image.createImage("/markreddownleft.png");
			edgeImages[0][6]=Image.createImage("/markredleft.png");
			edgeImages[0][7]=Image.createImage("/markredupleft.png");

			edgeImages[1][0]=Image.createImage("/markyelup.png");
			edgeImages[1][1]=Image.createImage("/markyelupright.png");
			edgeImages[1][2]=Image.createImage("/markyelright.png");
			edgeImages[1][3]=Image.createImage("/markyeldownright.png");
			edgeImages[1][4]=Image.createImage("/markyeldown.png");
			edgeImages[1][5]=Image.createImage("/markyeldownleft.png");
			edgeImages[1][6]=Image.createImage("/markyelleft.png");
			edgeImages[1][7]=Image.createImage("/markyelupleft.png");
			
			edgeImages[2][0]=Image.createImage("/markblueup.png");
			edgeImages[2][1]=Image.createImage("/markblueupright.png");
			edgeImages[2][2]=Image.createImage("/markblueright.png");
			edgeImages[2][3]=Image.createImage("/markbluedownright.png");
			edgeImages[2][4]=Image.createImage("/markbluedown.png");
			edgeImages[2][5]=Image.createImage("/markbluedownleft.png");
			edgeImages[2][6]=Image.createImage("/markblueleft.png");
			edgeImages[2][7]=Image.createImage("/markblueupleft.png");
		} catch (Exception e) {
			System.out.println("error in loadMarkers");
		}
        skyImage=null;
	}

	
	private static void initBall(World world){
        ballMaterial = new Material();
        // 2048 and 8192 are Material.DIFFUSE and Material.SPECULAR.
        ballMaterial.setColor(2048, 0xffffffff);
        ballMaterial.setColor(8192, 0xffffffff);
        ballMaterial.setShininess(100.0f);
        ballTransform = new Transform();
        ballTransform.setIdentity();
    	ballMesh = findMeshById(world,5);
        ballAppearance = ballMesh.getAppearance(0);
        ballAppearance.setPolygonMode(ballPolygonMode);
        ballAppearance.setMaterial(null);
        ballMesh.setAppearance(0,ballAppearance);
        ballAppearance = null;
	}


	private static void loadPentarTexture(){
        byte[] rgbaPalette = new byte[1024];
        byte[] rgbPalette = null;
        byte[] bitmap = null;
        rgbPalette = loadBytes("/pentarpal.bin", 768);
        bitmap = loadBytes("/pentar.bin", 1024);
        // swap red and blue, expand to RGBA
        for (int i = 0; i < 256; ++i) {
             byte b = rgbPalette[i * 3 + 0];
             rgbPalette[i * 3 + 0] = rgbPalette[i * 3 + 2];
             rgbPalette[i * 3 + 2] = b;
             rgbaPalette[i * 4 + 0] = rgbPalette[i * 3 + 0];
             rgbaPalette[i * 4 + 1] = rgbPalette[i * 3 + 1];
             rgbaPalette[i * 4 + 2] = rgbPalette[i * 3 + 2];
             rgbaPalette[i * 4 + 3] = (byte) 255;
             rgbaPalette[3] = 0;
        }

        // Format 100 is Image2D.RGBA over 32x32 one-byte indices, with palette entry 0 transparent
        // as for the markers.
        pentarImage = new Image2D(100,
                           32, 32, bitmap, rgbaPalette); 
                 Texture2D texture = new Texture2D(pentarImage);
		pentarAppearance = new Appearance();
		pentarAppearance.setTexture(0, texture);
		pentarAppearance.setCompositingMode(alphaCompositing);
		pentarAppearance.setPolygonMode(perspectivePolygonMode);
		pentarAppearance.setMaterial(null);
                      pentarImage=null;
               pentarBuffer=null;
                pentarBuffer=new VertexBuffer();
                 pentarTexCoords=null;
                 pentarTexCoords=new VertexArray(4, 3, 2);
                 pentarPositions=null;
                 pentarPositions=new VertexArray(4, 3, 2);
                 short[] coords = new short[]{-8, 0, -  8,   8, 0, -  8,  -8,0,  8,   8, 0,  8};
                  pentarPositions.set(0, 4, coords);
                 coords = new short[]{0,0,0,  1,0,0,   0,  1,0,  1,1,0};
                  pentarTexCoords.set(0, 4, coords);
		 // Texture scale 1 maps the 0..1 coordinates to the full 32x32 texture.
		 pentarBuffer.setTexCoords(0, pentarTexCoords, 1.0f, null);
		 pentarBuffer.setPositions(pentarPositions, 1.0f, null);
                 System.gc();
	}

	
	private static void initCornerFlag(World world){
		cornerFlagMaterial = new Material();
		cornerFlagMaterial.setColor(2048, 0xffffffff);
		cornerFlagMaterial.setColor(8192, 0xffffffff);
		cornerFlagMaterial.setShininess(100.0f);
		cornerFlagTransform = new Transform();
		cornerFlagTransform.setIdentity();
                cornerFlagMesh =findMeshById(world,6);
                cornerFlagAppearance = cornerFlagMesh.getAppearance(0);
                cornerFlagAppearance.setPolygonMode(flatPolygonMode);
                cornerFlagAppearance.setMaterial(null);
		cornerFlagMesh.setAppearance(0,cornerFlagAppearance);
		cornerFlagAppearance = null;
	}


	private static void initGoal(World world) {
		goalMaterial = new Material();
		goalMaterial.setColor(2048, 0xffffffff);
		goalMaterial.setColor(8192, 0xffffffff);
		goalMaterial.setShininess(100.0f);
        bottomGoalTransform = new Transform();
        bottomGoalTransform.setIdentity();
        // Post-multiplied, so the mesh is scaled first and then moved; the -96 offset is not
        // scaled by 1.5.
        bottomGoalTransform.postTranslate(0.0f,-96.0f,0.0f);
        bottomGoalTransform.postScale(1.4f,1.5f,1.5f);
        topGoalTransform = new Transform();
        topGoalTransform.setIdentity();
        topGoalTransform.postTranslate(0.0f,96.0f,0.0f);
        // The same goal mesh is drawn at both ends. This copy sits at +96 and is turned 180
        // degrees about Z relative to the -96 copy.
        topGoalTransform.postRotate(180.0f,0.0f,0.0f,1.0f);
        topGoalTransform.postScale(1.4f,1.5f,1.5f);
        goalMesh=findMeshById(world,4);
        goalAppearance = goalMesh.getAppearance(0);
        goalAppearance.setPolygonMode(flatPolygonMode);
        goalAppearance.setCompositingMode(alphaCompositing);
        Texture2D goalTexture =  goalAppearance.getTexture(0);
        goalTexture.setBlending(Texture2D.FUNC_ADD);
        goalAppearance.setTexture(0, goalTexture);
        goalMesh.setAppearance(0,goalAppearance);
        goalAppearance = null;

	}


	private static void initPitchMesh(World world) {
	  pitchTransform = new Transform();
	  pitchTransform.setIdentity();
	  pitchMesh = findMeshById(world,1);
	  pitchAppearance = pitchMesh.getAppearance(0);
	  pitchAppearance.setMaterial(null);
	  pitchAppearance.setPolygonMode(perspectivePolygonMode);
	  pitchAppearance.setCompositingMode(replaceCompositing);
          pitchMesh.setAppearance(0,pitchAppearance);
          pitchAppearance = null;
          System.gc();
	}

	
	private static void initBackstop(World world){
		backstopMaterial = new Material();
		backstopMaterial.setColor(2048, 0xffffffff);
		backstopMaterial.setColor(8192, 0xffffffff);
		backstopMaterial.setShininess(100.0f);
		backstopTransform = new Transform();
		backstopTransform.setIdentity();
		backstopTransform.postRotate(180.0f,0.0f,0.0f,1.0f);
		backstopTransform.postScale(0.9f,0.9f,1.0f);
		backstopMesh = findMeshById(world,3);
		backstopAppearance = backstopMesh.getAppearance(0);
                backstopAppearance.setPolygonMode(flatPolygonMode);
                backstopAppearance.setCompositingMode(replaceCompositing);
		backstopAppearance.setMaterial(null);
                Texture2D backstopTexture = backstopAppearance.getTexture(0);
                backstopTexture.setBlending(Texture2D.FUNC_REPLACE);
		backstopAppearance.setTexture(0, backstopTexture);
		backstopMesh.setAppearance(0,backstopAppearance);
		backstopAppearance = null;
		System.gc();
	}

	
	/**
	 * Looks up a child of world by user id. Only the top level of the group is searched, and the
	 * first match wins.
	 */
	private static Mesh findMeshById(World world, int meshId) {
		Mesh mesh=null;
		int childCount = world.getChildCount();
		int childIndex = childCount;
		for (int i=0; i<childCount; i++) {
			if (world.getChild(i).getUserID() == meshId) {
				childIndex = i;
				break;
			}
		}
		// If no child has the id, childIndex stays at childCount and getChild throws. A child that is
		// not a Mesh fails the cast.
		mesh = (Mesh)world.getChild(childIndex);
		return mesh;
	}

	
  public static void loadPitchTexture(int pitchType){
    try {
    	    // The 65536 index bytes are one 256x256 image. Each palette holds 256 RGB entries,
    	    // matching format 99 below.
    	    byte[] bitmap = loadBytes("/pitchim.bin", 65536);
    	    byte[] dryPalette = loadBytes("/pitch_dry.bin", 768);
    	    byte[] wetPalette = loadBytes("/pitch_wet.bin", 768);
            int imageSize=256;
              // swap red and blue in both palettes
              for (int i = 0; i < 256; ++i) {
                byte b = dryPalette[i * 3 + 0];
                dryPalette[i * 3 + 0] = dryPalette[i * 3 + 2];
                dryPalette[i * 3 + 2] = b;

                byte c = wetPalette[i * 3 + 0];
                wetPalette[i * 3 + 0] = wetPalette[i * 3 + 2];
                wetPalette[i * 3 + 2] = c;
              }
                Image2D pitchImage;
              // Pitch type 0 uses the dry palette, while type 1 and any other value use the wet one.
              // Only type 1 gets the second background colour.
              switch (pitchType) {
                 case 0:
                    {
                       pitchImage = new Image2D(99 /*Image2D.RGB*/,
                          imageSize, imageSize, bitmap, dryPalette);
                       background.setColor(0x894344);
                       break;
                    }
                 case 1:
                    {
                       pitchImage = new Image2D(99 /*Image2D.RGB*/,
                          imageSize, imageSize, bitmap, wetPalette);
                       background.setColor(0x7d5c47);
                       break;
                    }
                 default:
                    {
                      pitchImage = new Image2D(99 /*Image2D.RGB*/,
                          imageSize, imageSize, bitmap, wetPalette);
                       background.setColor(0x894344);
                       break;
                   }
              }

              // pitchMesh must already be set by initPitchMesh. Otherwise the lookup below throws
              // and the catch abandons the whole load.
              buildLineMesh(pitchType);
              bitmap=null;
              dryPalette=null;
              System.gc();
              Texture2D pitchTexture = new Texture2D(pitchImage);
	      pitchTexture.setBlending(Texture2D.FUNC_REPLACE);
	      pitchImage=null;
	      System.gc();
	      pitchAppearance=pitchMesh.getAppearance(0);
	      pitchAppearance.setTexture(0,pitchTexture);
	      pitchAppearance.setCompositingMode(replaceCompositing);
	      pitchAppearance.setMaterial(null);
	      pitchAppearance.setFog(null);
	      pitchTexture=null;
	      System.gc();
	      pitchMesh.setAppearance(0,pitchAppearance);
          pitchAppearance=null;
          System.gc();
   } catch (Exception e) {
     System.out.println("gone wrong in load wet pitch thing");
     }
        // loadedPitch is recorded even when loading threw and the error was only printed.
        loadedPitch=pitchType;
   }

		
	private static void renderFrame(Graphics phoneGraphics){
	   float[] screen = new float[2];
	   updateCamera();
	   buildDrawOrder();
           // Camera and buffers are updated before binding, so the whole frame is drawn with one
           // camera state.
           graphics3D.bindTarget(phoneGraphics, false, 0);
           try {
	    background.setColorClearEnable(true);
	    // The clear uses the background colour that loadPitchTexture sets per pitch.
	    graphics3D.clear(background);
	    graphics3D.setCamera(camera,cameraTransform);
	    // A null transform draws the pitch in the world's own coordinates.
	    graphics3D.render(pitchMesh,null);
	    graphics3D.render(backstopMesh, backstopTransform);
        indicatorTransform.setIdentity();
        indicatorTransform.postScale(1.3f,0.04f,1.0f);
    	indicatorTransform.postRotate(180.0f,1.0f,0.0f,0.0f);
        indicatorTransform.postRotate(90.0f,0.0f,0.0f,1.0f);
        graphics3D.render(lineMesh,indicatorTransform);
        if (arrowMarker[2]==1) {
          indicatorTransform.setIdentity();
          // Game coordinates are 16.16 fixed point. x is centred on 48 and scaled by 65/48, and y
          // is centred on 80 and scaled by 1.2. So x 0..96 lands on -65..65 and y 0..160 on
          // -96..96, the spots where the flags are drawn.
          indicatorTransform.postTranslate((arrowMarker[0]/65536.0f-48.0f)*1.3541666f,(arrowMarker[1]/65536.0f-80.0f)*1.2f,0.0f);
        	indicatorTransform.postScale(0.15f,0.15f,0.15f);
    		indicatorTransform.postRotate(180.0f,1.0f,0.0f,0.0f);
    		// 90+(90-cameraAngle) is 180-cameraAngle, so this marker turns with the camera before
    		// the 35 degree tilt about X.
    		indicatorTransform.postRotate(90.0f+(90.0f-(cameraAngle)),0.0f,0.0f,1.0f);
    		indicatorTransform.postRotate(35.0f,1.0f,0.0f,0.0f);
    		// arrowMarker[2]==1 enables this marker, and arrowMarker[3]==1 picks cell 1 of markerBuffers
    		// instead of cell 0.
    		if (arrowMarker[3]==1) {
    		   graphics3D.render(markerBuffers[1],quadStrip,markerAppearance,indicatorTransform);
    		}
    		else {
           	    graphics3D.render(markerBuffers[0],quadStrip,markerAppearance,indicatorTransform);
    		}
    	}

				
	  	swingAngle=0;		
	  	// swing back and forth between -flagSwingLimit and flagSwingLimit
	  	if (flagSwingDown) {
	  		flagSwing-=5;
	  		if (flagSwing<0-flagSwingLimit) flagSwingDown=false;
	  		}
	  		else {
	  			flagSwing+=5;
	  			if (flagSwing>flagSwingLimit) flagSwingDown=true;
	  		}


		swingAngle=flagSwing;
		if (flagFlutterLow) swingAngle-=10;
		else swingAngle+=10;
		// swingAngle alternates between flagSwing+10 and flagSwing-10 each frame, giving -30..30.
		// The flags therefore turn between -90 and -30 degrees about Z.
		flagFlutterLow=!flagFlutterLow;
		// each object is only rendered when its projection lies near the 240x320 screen
		projectToScreen(-65.0f,-96.0f,0.0f,screen);
		if ((screen[0]-20.0f)<240.0f&&(screen[0]+20.0f)>0&&(screen[1]+20.0f)>0&&(screen[1]-20.0f)<320.0f) {
			cornerFlagTransform.setIdentity(); 
			// Post-multiplication applies the scale and rotation to the model before the move, so
			// the ±65 and ±96 offsets stay unscaled.
			cornerFlagTransform.postTranslate(-65.0f,-96.0f,0.0f);
	         cornerFlagTransform.postRotate(-60+swingAngle,0.0f,0.0f,1.0f); 
	         cornerFlagTransform.postScale(0.05f,0.05f,0.05f);
		   	 graphics3D.render(cornerFlagMesh,cornerFlagTransform);
		}
        projectToScreen(65.0f,-96.0f,0.0f,screen);
          if ((screen[0]-20.0f)<240.0f&&(screen[0]+20.0f)>0&&(screen[1]+20.0f)>0&&(screen[1]-20.0f)<320.0f) {
          		cornerFlagTransform.setIdentity(); 
          		cornerFlagTransform.postTranslate(65.0f,-96.0f,0.0f);
	            cornerFlagTransform.postRotate(-60+swingAngle,0.0f,0.0f,1.0f); 
	            cornerFlagTransform.postScale(0.05f,0.05f,0.05f);
           	    graphics3D.render(cornerFlagMesh,cornerFlagTransform);
               }
        projectToScreen(-65.0f,96.0f,0.0f,screen);
        if ((screen[0]-20.0f)<240.0f&&(screen[0]+20.0f)>0&&(screen[1]+20.0f)>0&&(screen[1]-20.0f)<320.0f) {
			cornerFlagTransform.setIdentity(); 
			cornerFlagTransform.postTranslate(-65.0f,96.0f,0.0f);
	        cornerFlagTransform.postRotate(-60+swingAngle,0.0f,0.0f,1.0f); 
	        cornerFlagTransform.postScale(0.05f,0.05f,0.05f);
		   	 graphics3D.render(cornerFlagMesh,cornerFlagTransform);
		}
        projectToScreen(65.0f,96.0f,0.0f,screen);
          if ((screen[0]-20.0f)<240.0f&&(screen[0]+20.0f)>0&&(screen[1]+20.0f)>0&&(screen[1]-20.0f)<320.0f) {
          		cornerFlagTransform.setIdentity(); 
          		cornerFlagTransform.postTranslate(65.0f,96.0f,0.0f);
	            cornerFlagTransform.postRotate(-60+swingAngle,0.0f,0.0f,1.0f); 
	            cornerFlagTransform.postScale(0.05f,0.05f,0.05f);
           	    graphics3D.render(cornerFlagMesh,cornerFlagTransform);
               }
        indicatorTransform.setIdentity();
        // Same fixed-point mapping as the aim marker; z 0.1 lifts this sprite above the pitch
        // plane.
        indicatorTransform.postTranslate((ballPosition[0]/65536.0f-48.0f)*1.3541666f,(ballPosition[1]/65536.0f-80.0f)*1.2f,0.1f);
        indicatorTransform.postScale(0.13f,0.13f,0.13f);
        indicatorTransform.postRotate(-90.0f,1.0f,0.0f,0.0f);
        graphics3D.render(markerBuffers[5],quadStrip,markerAppearance,indicatorTransform);

        ballTransform.setIdentity();
    
	    ballTransform.postTranslate((ballPosition[0]/65536.0f-48.0f)*1.3541666f,(ballPosition[1]/65536.0f-80.0f)*1.2f,
	            ballPosition[2]/65536.0f*1.5f+0.4f);
        ballTransform.postScale(0.26f,0.26f,0.26f); 
        ballTransform.postRotate(ballRollAngles[0],1.0f,0.0f,0.0f);
        ballTransform.postRotate(ballRollAngles[1],0.0f,1.0f,0.0f);
        updateBallRoll(); 
        // The ball is the only draw wrapped in a catch, so a failure there still reaches
        // releaseTarget.
        try {
	    graphics3D.render(ballMesh,ballTransform);
        } catch (Exception e) { 
           System.out.println("failed at render ball "+e);
           }       
	    renderPlayers();
        if (!replaying) 
           drawEdgeMarkers(phoneGraphics); 
		projectToScreen(0.0f,-96.0f,0.0f,screen);
		if ((screen[0]-20.0f)<240.0f&&(screen[0]+20.0f)>0&&(screen[1]+20.0f)>0&&(screen[1]-20.0f)<320.0f) {
	    		graphics3D.render(goalMesh, bottomGoalTransform);
	    }
		projectToScreen(0.0f,96.0f,0.0f,screen);
		// The far goal uses a 60 pixel horizontal margin instead of 20.
		if ((screen[0]-60.0f)<240.0f&&(screen[0]+60.0f)>0&&(screen[1]+20.0f)>0&&(screen[1]-20.0f)<320.0f) {
	    		graphics3D.render(goalMesh, topGoalTransform);
	    	}
		// renderPlayers can run a second time here, in mode 4 or chase.
		if ((gameData.matchMode==4)||(chase)) {
           renderPlayers();
       }
      // drawEdgeMarkers can run twice in one frame: once above outside replay, and again here.
      if (((matchPhase==8192)||(matchPhase==32768))&&(currentSide==0)) {
		  drawEdgeMarkers(phoneGraphics); 
	  }           

      if (chase) {
              indicatorTransform.setIdentity();
              // Picks the end of the pitch by which half the ball's y is in. Unlike ballPosition,
              // aimOffset is used without the 65536 scale.
              if ((ballPosition[1]/65536.0f-80.0f)<0) {
            	 indicatorTransform.postTranslate(aimOffset/2.0f*1.3541666f,-96.0f,(aimHeight/5.0f)*1.5f);
              	indicatorTransform.postRotate(180.0f,1.0f,0.0f,0.0f);
          		indicatorTransform.postRotate(90.0f+(90.0f-(cameraAngle)),0.0f,0.0f,1.0f);
          		indicatorTransform.postRotate(35.0f,1.0f,0.0f,0.0f);
                  indicatorTransform.postScale(0.2f,0.2f,0.2f);
              }   	   
              else {
            	 indicatorTransform.postTranslate(aimOffset/2.0f*1.3541666f,96.0f,(aimHeight/5.0f)*1.5f);
              	indicatorTransform.postRotate(180.0f,1.0f,0.0f,0.0f);
          		indicatorTransform.postRotate(90.0f+(90.0f-(cameraAngle)),0.0f,0.0f,1.0f);
          		indicatorTransform.postRotate(35.0f,1.0f,0.0f,0.0f);
                  indicatorTransform.postScale(0.2f,0.2f,0.2f);            	  
              }
              graphics3D.render(pentarBuffer,quadStrip,pentarAppearance,indicatorTransform);
	     }
        // Pairs with the bindTarget at the start; all 3D drawing for the frame happens between the
        // two, and a draw that throws still releases the target.
           } finally {
        graphics3D.releaseTarget();
           }

	}


	private static void renderPlayers() {
	    float[] screen = new float[2]; // projected screen coords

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
	        // Ids 0..10 draw with spriteAppearanceA/C (paletteA, home table); 11..21 draw with B/D
	        // (paletteB, away table).
	        if (spriteList[i][1] > 10) {
	            // Positions are 16.16 fixed point. Raw x 96<<16 gives (96 - 48) * 1.3541666 =
	            // 65.0, and raw y 160<<16 gives 96.0. drawEdgeMarkers and updateCamera use the
	            // same mapping.
	            x = (players[1][spriteList[i][1] - 11][0] / 65536.0F - 48.0F) * 1.3541666F;
	            y = (players[1][spriteList[i][1] - 11][1] / 65536.0F - 80.0F) * 1.2F;
	        } else {
	            x = (players[0][spriteList[i][1]][0] / 65536.0F - 48.0F) * 1.3541666F;
	            y = (players[0][spriteList[i][1]][1] / 65536.0F - 80.0F) * 1.2F;
	        }

	        projectToScreen(x, y, 0.0F, screen);

	        // only draw sprites near the visible screen
	        if (screen[0] - 10.0F < 240.0F && screen[0] + 10.0F > 0.0F &&
	            screen[1] + 10.0F > 0.0F && screen[1] - 10.0F < 320.0F) {
	            int unusedLimit = 102;
	            spriteTransform.setIdentity();
	            spriteTransform.postTranslate(x, y, 0.0F);
	            spriteTransform.postMultiply(billboard);

	            // This sets spriteFrame and mirrorFlag, which are read just below.
	            selectSpriteFrame(spriteList[i][1]);

	            int mirror;
	            if (mirrorFlag) {
	                mirror = 1;
	            } else {
	                mirror = 0;
	            }

	            // frames from 51 on use the second sprite sheet
	            if (spriteList[i][1] > 10) {
	                if (spriteFrame >= 51) {
	                    graphics3D.render(spriteBuffers[spriteFrame * 2 + mirror], quadStrip, spriteAppearanceD, spriteTransform);
	                } else {
	                    graphics3D.render(spriteBuffers[spriteFrame * 2 + mirror], quadStrip, spriteAppearanceB, spriteTransform);
	                }
	            } else if (spriteFrame >= 51) {
	                graphics3D.render(spriteBuffers[spriteFrame * 2 + mirror], quadStrip, spriteAppearanceC, spriteTransform);
	            } else {
	                graphics3D.render(spriteBuffers[spriteFrame * 2 + mirror], quadStrip, spriteAppearanceA, spriteTransform);
	            }
	        }
	    }
	}

private static void drawEdgeMarkers(Graphics g) {
    int[] marker = new int[3];   // temporary point buffer
    float[] screen = new float[2]; // projected screen coords
    float[] point = new float[3];   // world space coords

    // Marker 0 is highlightMarker, 1 is selectedMarker and 2 is targetMarker; element 2 of each is the
    // draw flag.
    for (int i = 0; i < 3; i++) {
        // pick the marker's position
        switch (i) {
            case 0:
                marker[0] = highlightMarker[0];
                marker[1] = highlightMarker[1];
                marker[2] = highlightMarker[2];
                break;
            case 1:
                marker[0] = selectedMarker[0];
                marker[1] = selectedMarker[1];
                marker[2] = selectedMarker[2];
                break;
            case 2:
                marker[0] = targetMarker[0];
                marker[1] = targetMarker[1];
                marker[2] = targetMarker[2];
                break;
        }

        if (marker[2] != 1) continue; // skip if flag != 1

        // convert int coords (fixed point) to world coords
        point[0] = (marker[0] / 65536.0F - 48.0F) * 1.3541666F;
        point[1] = (marker[1] / 65536.0F - 80.0F) * 1.2F;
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
            // Markers 0..2 use markerBuffers[2..4].
            graphics3D.render(markerBuffers[i + 2], quadStrip, markerAppearance, indicatorTransform);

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
                case 1:
                    g.drawImage(edgeImages[i][0], (int)screen[0], 0, Graphics.TOP | Graphics.HCENTER); // top
                    break;
                case 2:
                    g.drawImage(edgeImages[i][2], 240, (int)screen[1], Graphics.VCENTER | Graphics.RIGHT); // right
                    break;
                case 3:
                    g.drawImage(edgeImages[i][1], 240, 0, Graphics.TOP | Graphics.RIGHT); // top-right corner
                    break;
                case 4:
                    g.drawImage(edgeImages[i][4], (int)screen[0], 320, Graphics.BOTTOM | Graphics.HCENTER); // bottom
                    break;
                case 6:
                    g.drawImage(edgeImages[i][3], 240, 320, Graphics.BOTTOM | Graphics.RIGHT); // bottom-right
                    break;
                case 8:
                    g.drawImage(edgeImages[i][6], 0, (int)screen[1], Graphics.VCENTER | Graphics.LEFT); // left
                    break;
                case 9:
                    g.drawImage(edgeImages[i][7], 0, 0, Graphics.TOP | Graphics.LEFT); // top-left
                    break;
                case 12:
                    g.drawImage(edgeImages[i][5], 0, 320, Graphics.BOTTOM | Graphics.LEFT); // bottom-left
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
	    translate(camX, camY, camZ, viewMatrix, viewMatrix);

	    // rotate about z-axis (turn left/right)
	    axisAngleMatrix(cameraAngle, 0.0F, 0.0F, 1.0F, viewMatrix, viewMatrix);

	    // rotate about x-axis (pitch up/down)
	    axisAngleMatrix(55, 1.0F, 0.0F, 0.0F, viewMatrix, viewMatrix);

	    // push camera back along Z
	    translate(0.0F, 0.0F, cameraDistance, viewMatrix, viewMatrix);

	    // store as camera transform
	    cameraTransform.set(viewMatrix);

	    // --- compute inverse camera matrix ---
	    // reset a working copy
	    setIdentity(cameraMatrix);

	    // mirror of viewMatrix construction (same translations/rotations)
	    translate(camX, camY, camZ, cameraMatrix, cameraMatrix);

	    axisAngleMatrix(cameraAngle, 0.0F, 0.0F, 1.0F, cameraMatrix, cameraMatrix);
	    axisAngleMatrix(55, 1.0F, 0.0F, 0.0F, cameraMatrix, cameraMatrix);
	    translate(0.0F, 0.0F, cameraDistance, cameraMatrix, cameraMatrix);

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

	    // Only mode 2 recomputes the on-orbit eye in orbitPosition; other modes use whatever it
	    // already holds.
	    if (cameraMode == 2) {
	        // --- orbit around the camera position ---
	        // spherical coordinates → cartesian
	        float orbitX = cameraDistance * (float)Math.sin(cameraAngle * 0.01745328F);
	        float orbitY = cameraDistance * (float)Math.cos(cameraAngle * 0.01745328F);
	        float orbitZ = cameraDistance * (float)Math.sin(cameraElevation * 0.01745328F);
	        // cameraDistance cancels out, leaving cos(cameraElevation). It must be non-zero, since
	        // 0/0 gives NaN. 0.01745328 converts degrees to radians.
	        float horizontalScale = cameraDistance * (float)Math.cos(cameraElevation * 0.01745328F) / cameraDistance;
	        float offsetX = orbitX * horizontalScale;
	        float offsetY = orbitY * horizontalScale;

	        // the on-orbit eye
	        orbitPosition[0] = offsetX + cameraPos[0]; // x
	        orbitPosition[1] = offsetY + cameraPos[1]; // y
	        orbitPosition[2] = orbitZ + cameraPos[2]; // z

	        // direction vector from eye-point to pivot
	        lookVector[0] = -offsetX;
	        lookVector[1] = -offsetY;
	        lookVector[2] = -orbitZ;

	        // normalize the vector
	        normalize(lookVector[0], lookVector[1], lookVector[2], lookDirection);
	    } else {
	        // --- fixed look-at mode ---
	        lookVector[0] = -(orbitPosition[0] - cameraPos[0]);
	        lookVector[1] = -(orbitPosition[1] - cameraPos[1]);
	        lookVector[2] = -(orbitPosition[2] - cameraPos[2]);

	        // normalize into look vector
	        normalize(lookVector[0], lookVector[1], lookVector[2], lookDirection);
	    }

	    // z component of the up vector
	    if (lookDirection[2] < 0.0F) {
	        // The up vector's z is 1 - |look z|, with the opposite sign to the look's z. The rest
	        // is split so that |x| + |y| + |z| = 1, so it is not unit length. Look (0.6, 0, -0.8)
	        // gives up (0.8, 0, 0.2), and a look of (0, 0, ±1) gives an all-zero up vector.
	        upVector[2] = 1.0F + lookDirection[2];
	    } else {
	        upVector[2] = lookDirection[2] - 1.0F;
	    }

	    // magnitudes used to share the rest of the up vector
	    float[] magnitudes = new float[3];
	    magnitudes[0] = lookDirection[0];
	    magnitudes[1] = lookDirection[1];
	    magnitudes[2] = upVector[2];

	    if (magnitudes[0] < 0.0F) magnitudes[0] = -magnitudes[0];
	    if (magnitudes[1] < 0.0F) magnitudes[1] = -magnitudes[1];
	    if (magnitudes[2] < 0.0F) magnitudes[2] = -magnitudes[2];

	    if (magnitudes[0] == 0.0F && magnitudes[1] == 0.0F) {
	        upVector[0] = 0.0F;
	        upVector[1] = 0.0F;
	    } else {
	        // split the horizontal part by the look vector's x/y weights
	        upVector[0] = (1.0F - magnitudes[2]) * (magnitudes[0] / (magnitudes[0] + magnitudes[1]));
	        upVector[1] = (1.0F - magnitudes[2]) * (magnitudes[1] / (magnitudes[0] + magnitudes[1]));

	        if (lookDirection[0] < 0.0F) {
	            // restore sign of x
	            upVector[0] = -upVector[0];
	        }
	        if (lookDirection[1] < 0.0F) {
	            // restore sign of y
	            upVector[1] = -upVector[1];
	        }
	    }
	}

	/**
	 * Fills two 18-byte tables with three shades of two colours each, laid out as shade*3 +
	 * channel, with the second colour in rows 3..5.
	 */
	private static void buildColorTables(int homeColorA, int homeColorB, 
            int awayColorA, int awayColorB, 
            byte[] homeTable, byte[] awayTable) {
	    // --- build darkened shades of each colour ---
	    for (int i = 0; i < 3; i++) { // 3 shades (0,1,2)
	        for (int j = 0; j < 3; j++) { // channels (0,1,2)
	            // extract color channel j (0,1,2), darken by (50 - 10*i)*i
	            int val = ((homeColorA >> ((2 - j) * 8)) & 0xFF) - (50 - 10 * i) * i;
	            homeTable[i * 3 + j] = (byte)((val < 0) ? 0 : val & 0xFF);

	            val = ((homeColorB >> ((2 - j) * 8)) & 0xFF) - (50 - 10 * i) * i;
	            homeTable[(i + 3) * 3 + j] = (byte)((val < 0) ? 0 : val & 0xFF);

	            val = ((awayColorA >> ((2 - j) * 8)) & 0xFF) - (50 - 10 * i) * i;
	            awayTable[i * 3 + j] = (byte)((val < 0) ? 0 : val & 0xFF);

	            val = ((awayColorB >> ((2 - j) * 8)) & 0xFF) - (50 - 10 * i) * i;
	            awayTable[(i + 3) * 3 + j] = (byte)((val < 0) ? 0 : val & 0xFF);
	        }
	    }

	    // --- swap shade 0 and shade 2 of each colour ---
	    for (int i = 0; i < 3; i++) {
	        byte rowTemp;

	        // homeTable rows 0..2
	        rowTemp = homeTable[i + 0];
	        homeTable[i + 0] = homeTable[i + 2 * 3];
	        homeTable[i + 2 * 3] = rowTemp;

	        // homeTable rows 3..5
	        rowTemp = homeTable[i + 3 * 3];
	        homeTable[i + 3 * 3] = homeTable[i + 5 * 3];
	        homeTable[i + 5 * 3] = rowTemp;

	        // awayTable rows 0..2
	        rowTemp = awayTable[i + 0];
	        awayTable[i + 0] = awayTable[i + 2 * 3];
	        awayTable[i + 2 * 3] = rowTemp;

	        // awayTable rows 3..5
	        rowTemp = awayTable[i + 3 * 3];
	        awayTable[i + 3 * 3] = awayTable[i + 5 * 3];
	        awayTable[i + 5 * 3] = rowTemp;
	    }
	}


	private static void buildSprites(int homeColorA, int homeColorB, 
            int awayColorA, int awayColorB) {

    // --- free memory ---
    System.gc();
    // Both fields are dropped before new sheets load, so old and new sheets are not referenced
    // together.
    spriteSheets = null;
    System.gc();
    bitmapImage2D = null;
    System.gc();

    // --- allocate color tables ---
    byte[] homeTable = new byte[18];   // 2 colours * 3 shades * 3 channels
    byte[] awayTable = new byte[18];
    buildColorTables(homeColorA, homeColorB, awayColorA, awayColorB, homeTable, awayTable);

    // --- load palette & images ---
    byte[] rgbPalette = new byte[768];        // raw palette (256*3)
    byte[] paletteA = new byte[1024];   // working palette RGBA
    byte[] paletteB = new byte[1024];   // second variant

    // 768 bytes are 256 RGB triples. The loop below swaps bytes 0 and 2 of each triple in place
    // before building RGBA.
    rgbPalette = loadBytes("/palette.bin", 768);

    spriteSheets = new byte[2][65536]; // 2 indexed sprite sheets
    spriteSheets[0] = loadBytes("/playersBINA.bin", 65536);
    spriteSheets[1] = loadBytes("/playersBINB.bin", 65536);

    // --- prepare paletteA ---
    for (int i = 0; i < 256; i++) {
        // swap R/B
        byte temp = rgbPalette[i * 3];
        rgbPalette[i * 3] = rgbPalette[i * 3 + 2];
        rgbPalette[i * 3 + 2] = temp;

        // RGBA fill
        paletteA[i * 4 + 0] = rgbPalette[i * 3];
        paletteA[i * 4 + 1] = rgbPalette[i * 3 + 1];
        paletteA[i * 4 + 2] = rgbPalette[i * 3 + 2];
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
        paletteA[4 + i]   = homeTable[0 + i];
        paletteA[8 + i]   = homeTable[3 + i];
        paletteA[12 + i]  = homeTable[6 + i];
        paletteA[16 + i]  = homeTable[9 + i];
        paletteA[20 + i]  = homeTable[12 + i];
        paletteA[24 + i]  = homeTable[15 + i];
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
        paletteB[4 + i]   = awayTable[0 + i];
        paletteB[8 + i]   = awayTable[3 + i];
        paletteB[12 + i]  = awayTable[6 + i];
        paletteB[16 + i]  = awayTable[9 + i];
        paletteB[20 + i]  = awayTable[12 + i];
        paletteB[24 + i]  = awayTable[15 + i];
    }

    // image dimensions
    int[] imgWH = {256, 256};

    // --- create textures ---
    try {
        buildSpriteGeometry(); // build quads once

        // clear any existing textures
        spriteAppearanceA.setTexture(0, null);
        spriteAppearanceB.setTexture(0, null);
        spriteAppearanceC.setTexture(0, null);
        spriteAppearanceD.setTexture(0, null);

        // --- bind first texture (paletteA + sheet 0) ---
        bitmapImage2D = null;
        System.gc();
        // 100 is Image2D.RGBA, so palette entries take 4 bytes each. The 65536 pixel bytes are
        // 256x256 one-byte indices, and 256 meets M3G's power-of-two size rule.
        bitmapImage2D = new Image2D(100, imgWH[0], imgWH[1], spriteSheets[0], paletteA);
        skinTexture = new Texture2D(bitmapImage2D);
        skinTexture.setBlending(Texture2D.FUNC_REPLACE);
        // The pairings are A sheet 0/paletteA, B sheet 0/paletteB, C sheet 1/paletteA, D sheet
        // 1/paletteB; renderPlayers relies on them.
        spriteAppearanceA.setTexture(0, skinTexture);

        bitmapImage2D = null;
        skinTexture = null;
        System.gc();

        // --- sheet 0 + palette B ---
        bitmapImage2D = new Image2D(100, imgWH[0], imgWH[1], spriteSheets[0], paletteB);
        skinTexture = new Texture2D(bitmapImage2D);
        skinTexture.setBlending(Texture2D.FUNC_REPLACE);
        spriteAppearanceB.setTexture(0, skinTexture);

        bitmapImage2D = null;
        skinTexture = null;
        System.gc();

        // --- sheet 1 + palette A ---
        bitmapImage2D = new Image2D(100, imgWH[0], imgWH[1], spriteSheets[1], paletteA);
        skinTexture = new Texture2D(bitmapImage2D);
        skinTexture.setBlending(Texture2D.FUNC_REPLACE);
        spriteAppearanceC.setTexture(0, skinTexture);

		bitmapImage2D = null;
        skinTexture = null;
        System.gc();

        // --- sheet 1 + palette B ---
        bitmapImage2D = new Image2D(100, imgWH[0], imgWH[1], spriteSheets[1], paletteB);
        skinTexture = new Texture2D(bitmapImage2D);
        skinTexture.setBlending(Texture2D.FUNC_REPLACE);
        spriteAppearanceD.setTexture(0, skinTexture);

        skinTexture = null;
        bitmapImage2D = null;
        System.gc();

    } catch (Exception e) {
        System.out.println("gone wrong in buildsprites hit 2  " + e);
    }

    // --- free image memory ---
    spriteSheets = null;
    System.gc();
}

public static void buildSpriteGeometry() {

    try {
        // Geometry is built once. An exception leaves spriteGeometryBuilt false, so the next call rebuilds
        // everything.
        if (spriteGeometryBuilt) return; // already exists, skip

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

                // --- extract sprite rect from spriteFrameRects ---
                // entry format: {w, h, x, y, -, pivot}
                short x = spriteFrameRects[i * 6 + 2];
                short y = (short)(256 - spriteFrameRects[i * 6 + 3]);
                short x1 = (short)(x + spriteFrameRects[i * 6 + 0]);
                short y1 = (short)(y - spriteFrameRects[i * 6 + 1]);

                // --- build texture coords ---
                // flipped version if j==1 (mirrored quad)
                short[] texCoords = (j == 1)
                        ? new short[]{x, y, 0,   x1, y, 0,   x, y1, 0,   x1, y1, 0}
                        : new short[]{x1, y, 0,  x, y, 0,   x1, y1, 0,  x, y1, 0};

                texCoordArrays[i * 2 + j].set(0, 4, texCoords);

                // --- texel scale ---
                float scale = 1.0F / 256.0F; // 0.00390625

                // --- sprite dimensions ---
                short w = spriteFrameRects[i * 6 + 0];
                short pivot = spriteFrameRects[i * 6 + 5];
                // The quad lies in the y = 0 plane and spans z from -pivot to h - pivot, putting the pivot
                // row at z 0; h 32, pivot 28 gives -28..4. Odd widths lose one unit: w 15 gives -7..7.
                short off = (short)(spriteFrameRects[i * 6 + 1] - pivot);

                // build quad corners
                short[] verts = new short[12];
                verts[0] = (short)(-w / 2);
                verts[1] = 0;
                verts[2] = (short)(-pivot);

                verts[3] = (short)(w / 2);
                verts[4] = 0;
                verts[5] = (short)(-pivot);

                verts[6] = (short)(-w / 2);
                verts[7] = 0;
                verts[8] = off;

                verts[9] = (short)(w / 2);
                verts[10] = 0;
                verts[11] = off;

                // --- position bias (always zero) ---
                float[] bias = new float[]{0, 0, 0, 0};

                positionArrays[i * 2 + j].set(0, 4, verts);

                // --- assign to vertex buffers ---
                spriteBuffers[i * 2 + j].setPositions(positionArrays[i * 2 + j], 1, bias);
                // All quads share one normal array.
                spriteBuffers[i * 2 + j].setNormals(normalArray);
                spriteBuffers[i * 2 + j].setTexCoords(0, texCoordArrays[i * 2 + j], scale, null);
            }
        }

        // mark as built
        spriteGeometryBuilt = true;

    } catch (Exception e) {
        System.out.println("gone wrong in buildSpriteGeometry  " + e);
    }
}

	private static void selectSpriteFrame(int index) {

    // entity data
    int[] ent = players[index / 11][index % 11];

    // direction relative to the view
    int frameDir = (ent[25] >> 2) + (8 - (dirBias - 1));
    if (frameDir > 7) frameDir -= 8;

    boolean flip = false;
    // Directions 5..7 reuse frames 3..1 drawn mirrored, so frameDir ends in 0..4.
    if (frameDir > 4) {
        flip = true;
        frameDir = 8 - frameDir;
    }

    int frame = 0, bodyIdx = 0;

    // --- base frame selection ---
    if (ent[17] == 46) {
        frame = 46 + (ent[8] >> 1) + (frameDir * 8);
        bodyIdx = frame;
    } else if (ent[17] == 86) {
        frame = 86 + (frameDir * 1);
        bodyIdx = frame;
    } else if (ent[17] == 91) {
        frame = 91 + (frameDir * 1);
        bodyIdx = frame;
    } else if (ent[17] == 0) {
        frame = 0 + (frameDir * 1);
        bodyIdx = frame;
    } else if (ent[17] == 41 || ent[17] == 41) {
        frame = 41 + (frameDir * 1);
        bodyIdx = frame;
    } else if (ent[17] == 96) {
        frame = 96 + frameDir + ((ent[8] > 2) ? 1 : 0);
        bodyIdx = frame;

        if (ent[8] > 12) {
            // teams is picked by the parity of index.
            applyCommand(ent, teams[index & 1], 0, 0, 3);
        }

    } else if (ent[17] == 31) {
        frame = 31 + frameDir * 2 + ((ent[8] > 10) ? 0 : 1);
        bodyIdx = frame;

    } else if (ent[17] == 5 || ent[17] == 13) {

        frame = 5; // default

        // angle-based frame shift
        if ((int)cameraAngle > 2 && ((int)cameraAngle < 179 || (int)cameraAngle > 181)) {
            frame += 4;
            if (ent[17] == 5) {
                frame += 0;
            } else {
                frame += 4;
            }
        } else {
            if (ent[17] == 5) {
                frame += 12;
                flip = true;
            } else {
                frame += 12;
                flip = false;
            }
        }

        // state-based offset
        if (ent[10] == 41 || ent[10] == 42) {
            frame += 3;
        } else if (ent[5] > 4 && ent[5] < 20) {
            frame += 1;
        } else if (ent[5] < 10) {
            frame += 2;
        }

        bodyIdx = frame;

    } else {
        // Any other ent[17] leaves bodyIdx at 0 and keeps the direction flip.
        System.out.println("pu = " + frame);
    }

    // store the selected frame
    mirrorFlag = flip;
    // spriteFrame * 2 + mirror indexes 204 buffers, so spriteFrame must stay below 102. Frames from 51
    // on sample sheet 1.
    spriteFrame = bodyIdx;
}

	// world → screen projection
	private static void projectToScreen(float x, float y, float z, float[] out) {
	    // in
	    float v[] = {x, y, z, 1.0F};

	    // transform into eye space with the inverse camera matrix
	    transformVector(v, inverseCameraMatrix, v, false);

	    // perspective divide, centred on the 240x320 screen
	    out[0] = v[0] * focalLength / v[2] + 120.0F;
	    out[1] = v[1] * focalLengthY / v[2] + 160.0F;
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
		switch (cameraView) {
		case 0:
			cameraMode = 2;
			cameraAngle = 90.0F;
			cameraElevation = 55.0F;
			cameraPos[0] = x;
			cameraPos[1] = y;
			cameraPos[2] = 0.0F;
			break;
		case 1:
			cameraMode = 2;
			cameraAngle = 0.0F;
			cameraElevation = 55.0F;
			cameraPos[0] = x;
			cameraPos[1] = y;
			cameraPos[2] = 0.0F;
			break;
		case 2:
			cameraMode = 2;
			cameraAngle = 45.0F;
			cameraElevation = 55.0F;
			cameraPos[0] = x;
			cameraPos[1] = y;
			cameraPos[2] = 0.0F;
		}

		switch (zoomLevel) {
		case 0:
			cameraDistance = 40.0F;
			break;
		case 1:
			cameraDistance = 75.0F;
			break;
		case 2:
			cameraDistance = 90.0F;
		}

		int useFieldCoords;
		// Only for these five flag values, team 0, and a selectedMate entity strictly inside the
		// field.
		if (((matchPhase == 8192) || (matchPhase == 16384) || (matchPhase == 32768)
				|| (matchPhase == 65536) || (matchPhase == 131072))
				&& (currentSide == 0)
				&& (selectedMate >= 0)
				&& (players[0][selectedMate][0] < 6291456)
				&& (players[0][selectedMate][0] > 0)
				&& (players[0][selectedMate][1] < 10485760)
				&& (players[0][selectedMate][1] > 0)) {
			// Positions are 16.16 fixed point on a 96 by 160 field; this centres on midfield and
			// scales. Example: x = 6291456 (96.0) gives (96-48)*1.3541666 = 65, and y = 10485760
			// gives 80*1.2 = 96.
			cameraPos[0] = ((players[0][selectedMate][0] / 65536.0F - 48.0F) * 1.3541666F);
			cameraPos[1] = ((players[0][selectedMate][1] / 65536.0F - 80.0F) * 1.2F);
			cameraPos[2] = 0.0F;
			// Keeps the raw fixed-point position and marks it as set.
			targetMarker[2] = 1;
			targetMarker[0] = players[0][selectedMate][0];
			targetMarker[1] = players[0][selectedMate][1];
		}

		if ((matchPhase != 2) && (matchPhase != 32768) && (matchPhase != 8192)) {
			// 786432 masks the two state bits 0x40000 and 0x80000
			if ((gameData.matchMode != 4) && ((matchPhase & 786432) == 0)) {
				if (matchPhase == 16) {
					cameraSetupActive = true;
					cameraSetup = 5;
					chase = false;

				} else {
					cameraSetupActive = false;
					camFollow = false;
					chase = false;
				}
			} else {
				useFieldCoords = 0;
				int followSide;
				// In matchMode 4, side 1 is followed whatever currentSide is.
				if (gameData.matchMode != 4) {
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
					if ((((matchPhase & 786432) == 0) || (currentSide != 0))
							&& (shootoutPhase != 2)) {
						chase = false;
					} else {
						chase = true;
					}

					cameraSetupActive = true;
					cameraSetup = 4;
				} else {
					cameraSetupActive = false;
					camFollow = false;
					chase = false;
				}
			}
		} else {
			switch (matchPhase) {
			case 2:
				// A pending 1 is kept so the one-shot setup in case 1 below still runs.
				if (cameraSetup != 1) {
					cameraSetup = 0;
				}
				break;
			case 8192:
			case 32768:
				// The first entry uses 3, which sets camFollow, so later updates use 2.
				if (camFollow) {
					cameraSetup = 2;
				} else {
					cameraSetup = 3;
				}
				break;
			}
			cameraSetupActive = true;
			chase = false;
		}

		if (cameraSetupActive) {
			useFieldCoords = 1;
			switch (cameraSetup) {
			case 0:
				setupTargetX = 48.0F;
				setupTargetY = 80.0F;
				windZ = cameraAngle;
				nextYaw = cameraAngle;
				targetYaw = 90.0F;
				break;
			case 1:
				previousCameraPos[0] = 0.0F;
				previousCameraPos[1] = 92.0F;
				// Case 1 runs once and drops back to 0 for later updates.
				cameraSetup = 0;
				targetYaw = 90.0F;
				previousCameraAngle = 1.0F;
				windZ = 90.0F;
				nextYaw = 90.0F;
				bounceFlag = true;
				maxStep = 1.5F;
				cameraEaseDivisor = 20;
				if (cheatEnabled) {
					setupDistance = 75.0F;
				} else {
					setupDistance = 40.0F;
				}
				savedDistance = 100.0F;
				break;
			case 2:
				useFieldCoords = 0;
				setupTargetX = cameraPos[0];
				setupTargetY = cameraPos[1];
				// 5242880 is 80.0, half the 160 field length, so the yaw depends on which half the
				// ball is in.
				if (ballPosition[1] < 5242880) {
					targetYaw = 135.0F;
				} else {
					targetYaw = 45.0F;
				}
				setupDistance = 75.0F;
				break;
			case 3:
				useFieldCoords = 0;
				setupTargetX = previousCameraPos[0];
				setupTargetY = previousCameraPos[1];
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
				setupTargetX = 0.0F;
				if (ballPosition[1] > 5242880) {
					setupTargetY = 92.0F;
					targetYaw = 1.0F;
				} else if (gameData.matchMode != 4) {
					setupTargetY = -92.0F;
					targetYaw = 179.0F;
				} else {
					setupTargetY = 92.0F;
					targetYaw = 1.0F;
				}
				setupDistance = 50.0F;
				break;
			case 5:
				useFieldCoords = 0;
				setupTargetX = 0.0F;
				setupTargetY = 92.0F;
				targetYaw = 0.0F;
				bounceFlag = false;
				setupDistance = 75.0F;
			}
			if (useFieldCoords == 1) {
				// setupTargetX and setupTargetY hold field units here; (48, 80) maps to (0, 0), the
				// field centre.
				cameraPos[0] = ((setupTargetX * 65536.0F / 65536.0F - 48.0F) * 1.3541666F);
				cameraPos[1] = ((setupTargetY * 65536.0F / 65536.0F - 80.0F) * 1.2F);
				cameraPos[2] = 0.0F;
			} else {
				cameraPos[0] = setupTargetX;
				cameraPos[1] = setupTargetY;
				cameraPos[2] = 0.0F;
			}
			cameraDistance = setupDistance;
			// Truncates the angle to whole degrees.
			cameraAngle = (int) targetYaw;
		} else {
			cameraEaseDivisor = 5;
			targetYaw = cameraAngle;
		}

		// Setting the baseline to the target skips easing for this one update, so the camera
		// jumps.
		if (skipCameraEasing) {
			previousCameraPos[0] = cameraPos[0];
			previousCameraPos[1] = cameraPos[1];
			previousCameraPos[2] = cameraPos[2];
			savedDistance = cameraDistance;
			skipCameraEasing = false;
		}

		// Eases from the last update's value toward the new target by 1/cameraEaseDivisor of the gap.
		// Previous 0, target 10 and cameraEaseDivisor 5 give 2; cameraEaseDivisor 20 moves only 5% per update.
		if (cameraPos[0] != previousCameraPos[0]) {
			cameraPos[0] = previousCameraPos[0]
					+ (cameraPos[0] - previousCameraPos[0]) / cameraEaseDivisor;
		}

		if (cameraPos[1] != previousCameraPos[1]) {
			cameraPos[1] = previousCameraPos[1]
					+ (cameraPos[1] - previousCameraPos[1]) / cameraEaseDivisor;
		}

		if (savedDistance != cameraDistance) {
			cameraDistance = savedDistance
					+ (cameraDistance - savedDistance) / cameraEaseDivisor;
		}

		// turn towards the target angle by at most maxStep per update
		if (previousCameraAngle != cameraAngle) {
			// A gap over 180 degrees is turned the other way, taking the shorter arc: from 10
			// toward 350 the delta is 340, so the turn is negative.
			float delta = cameraAngle - previousCameraAngle;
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
					cameraAngle = previousCameraAngle + maxStep;
				} else {
					cameraAngle = previousCameraAngle - maxStep;
				}

				if (cameraAngle > 359.0F) {
					cameraAngle -= 360.0F;
				}
			}
		}

		// This update's result becomes the baseline that the next update eases from.
		previousCameraPos[0] = cameraPos[0];
		previousCameraPos[1] = cameraPos[1];
		previousCameraPos[2] = cameraPos[2];
		savedDistance = cameraDistance;
		previousCameraAngle = cameraAngle;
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
			if ((lastRollPosition[0] != ballPosition[0])
					|| (lastRollPosition[1] != ballPosition[1])
					|| (lastRollPosition[2] != ballPosition[2])) {
				int dx = ballPosition[0] - lastRollPosition[0];
				int dy = ballPosition[1] - lastRollPosition[1];
				int sum = dx + dy;
				// Float division: each axis gets its share of dx+dy scaled to 30, plus 10. rollX
				// takes the dy share and rollY the dx share; dx = dy gives 25 on both.
				float ratioX = (float) dx / sum;
				rollX = (int) ((float) dy / sum * 30.0F);
				rollY = (int) (ratioX * 30.0F);
				rollX += 10;
				rollY += 10;
			}

			lastRollPosition[0] = ballPosition[0];
			lastRollPosition[1] = ballPosition[1];
			lastRollPosition[2] = ballPosition[2];
			ballRollAngles[0] += (float) rollX;

			while (ballRollAngles[0] > 359.0F) {
				ballRollAngles[0] -= 360.0F;
			}

			// A negative angle is clamped to 0, not wrapped.
			if (ballRollAngles[0] < 0.0F) {
				ballRollAngles[0] = 0.0F;
			}

			ballRollAngles[1] += (float) rollY;

			while (ballRollAngles[1] > 359.0F) {
				ballRollAngles[1] -= 360.0F;
			}

			if (ballRollAngles[1] < 0.0F) {
				ballRollAngles[1] = 0.0F;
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


	private static void buildDrawOrder() {
		bucketEntries = null;
		bucketEntries = new int[1600][3];
		bucketCounts = null;
		// Counts restart at zero, so entries fill each bucket from its first slot.
		bucketCounts = new int[51];
		spriteList = null;
		spriteList = new int[32][3];

		// Ids are team*11+player, 0 to 21, covering all 22 rows of both teams.
		for (int team = 0; team < 2; team++) {
			for (int player = 0; player < 11; player++) {
				addBucketEntry(players[team][player][0], team * 11 + player, 1);
			}
		}

		// Must follow all inserts, since spriteList is filled from the final bucket contents.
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
		bucketEntries[bucketStart + bucketCounts[bucketStart / 32]][0] = x;
		bucketEntries[bucketStart + bucketCounts[bucketStart / 32]][1] = id;
		bucketEntries[bucketStart + bucketCounts[bucketStart / 32]][2] = flag;
		bucketCounts[bucketStart / 32]++;
	}


	// Sorts each bucket by x and copies ids and flags, in order, to spriteList.
	private static void sortBuckets() {
		int comparisons = 0;
		int outIndex = 0;

		// Buckets are visited in x order, so spriteList ends up ordered by x across buckets. Only
		// columns 1 and 2 are written.
		for (int bucket = 0; bucket < 50; bucket++) {
			if (bucketCounts[bucket] != 0) {
				int isSorted = 0;

				// Repeats full pairwise passes until one pass makes no swap.
				while (isSorted == 0) {
					isSorted = 1;

					for (int first = bucket * 32; first < bucket * 32
							+ bucketCounts[bucket] - 1; first++) {
						for (int second = first + 1; second < bucket * 32
								+ bucketCounts[bucket]; second++) {
							if (bucketEntries[first][0] > bucketEntries[second][0]) {
								isSorted = 0;
								int swapX = bucketEntries[first][0];
								int swapId = bucketEntries[first][1];
								int swapFlag = bucketEntries[first][2];
								bucketEntries[first][0] = bucketEntries[second][0];
								bucketEntries[first][1] = bucketEntries[second][1];
								bucketEntries[first][2] = bucketEntries[second][2];
								bucketEntries[second][0] = swapX;
								bucketEntries[second][1] = swapId;
								bucketEntries[second][2] = swapFlag;
							}
							comparisons++;
						}
					}
				}

				for (int entry = bucket * 32; entry < bucket * 32
						+ bucketCounts[bucket]; entry++) {
					spriteList[outIndex][1] = bucketEntries[entry][1];
					spriteList[outIndex][2] = bucketEntries[entry][2];
					outIndex++;
				}
			}
		}

	}


	private static void cyclePresetLayouts() {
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

		int[][] teamRows = players[0];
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
			applyCommand(teamRows[player], teams[side],
					homeTargets[animFrame][(player - 1) * 2 + 0],
					homeTargets[animFrame][(player - 1) * 2 + 1], 4);
			// closer stage once the player is near its target spot
			if ((teamRows[player][0] <= homeTargets[animFrame][(player - 1) * 2 + 0] + 49152)
					&& (teamRows[player][0] >= homeTargets[animFrame][(player - 1) * 2 + 0] - 49152)
					&& (teamRows[player][1] <= homeTargets[animFrame][(player - 1) * 2 + 1] + 49152)
					&& (teamRows[player][1] >= homeTargets[animFrame][(player - 1) * 2 + 1] - 49152)) {
				// The window is 49152, 0.75 units either side on both axes.
				applyCommand(teamRows[player], teams[side],
						homeTargets[animFrame][(player - 1) * 2 + 0],
						homeTargets[animFrame][(player - 1) * 2 + 1], 20);
			}
		}

		teamRows = null;
		side = 1;
		teamRows = players[1];

		for (player = 1; player < 11; player++) {
			applyCommand(teamRows[player], teams[side],
					awayTargets[animFrame][(player - 1) * 2 + 0],
					awayTargets[animFrame][(player - 1) * 2 + 1], 4);
			if ((teamRows[player][0] <= awayTargets[animFrame][(player - 1) * 2 + 0] + 49152)
					&& (teamRows[player][0] >= awayTargets[animFrame][(player - 1) * 2 + 0] - 49152)
					&& (teamRows[player][1] <= awayTargets[animFrame][(player - 1) * 2 + 1] + 49152)
					&& (teamRows[player][1] >= awayTargets[animFrame][(player - 1) * 2 + 1] - 49152)) {
				applyCommand(teamRows[player], teams[side],
						awayTargets[animFrame][(player - 1) * 2 + 0],
						awayTargets[animFrame][(player - 1) * 2 + 1], 20);
			}
		}

	}
}
