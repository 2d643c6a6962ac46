import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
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

/**
 * All game state is static, so every instance of this canvas shares it; the constructor resets
 * much of it.
 */
class GameCanvas extends Canvas implements Runnable {

    public static MIDlet midlet;
    // Whether game thread is running
    private static boolean running;
    // Game thread reference
    private static Thread thread;
    private static int[] rotationOrder = {0, 1, 2, 1};
    // Key mapping array
    private static byte[] keyActionArr;
    // Key action value
    public static int keyActionVal;
    // Temporary buffer
    private static byte[] readBuffer;
    public static GameState gameData;
    public static int gameMode;

    // Sound stuff
    public static String[] soundnames = new String[]{"whistle1", "whistle2", "crowd", "greatsave", "foul", "injury"};
    public static String[] musicnames = new String[]{"music"};
    public static SoundManager soundPlayer;
    public static boolean idle = false;

    // Menu stuff
    public static int menuState;

    private static int animFrame;
    private static int animSpeed;
    private static int animTimer;
    public static int gameState;
    public static int halfTime;
    public static int currentTeam;
    private static int lastState;
    private static int frameCount;
    public static byte[] saveData;
    public static byte selection;
    public static int[] menuTextIds = {109, 110, 111, 113, 112, 114, 115, 117, 116, 118, 119};
    public static byte menuIndex;
    private static Image[] loadingLogo;
    private static int counter;
    private static boolean imagesLoaded;
    private static Image backgroundImage;
    private static byte counterRefreshField;
    // Buffer for saved game data
    private static byte[] savedGameBuf;
    public static Image screenImage;
    public static byte menuCursor;
    public static Image titleImage;
    public static Image overlayImage;
    private static Image fieldImage;
    private static byte[] spriteBuffer;
    private static byte[] spriteSheet;
    private static byte[] digitFont;
    private static boolean scoreSummary;
    private static int selectedIndex = -1;
    private static int selectedItem;
    public static int rowCount;
    private static int[] statValues;
    private static byte[] pitchData;
    private static byte[] cornerData = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
    private static int[] goalBounds = {432, 464, 112, 136};
    private static boolean optionFlag;
    private static int stepCounter;
    private static int delayCounter;
    private static int[] margins = {10, 10};
    private static byte[] eventHistory = new byte[10];
    private static short[] goalPosts = {426, 392, 424, 390, 1733, 56, 1731, 55};
    private static int[] ballPosition;
    private static byte possessionTeam;
    private static int matchTime;
    private static int eventTimer;
    private static int curRental;
    private static int[][] positionsTable;
    public static int[][] teamData;
    public static int[][][] playerData;
    private static byte[][] formationData;
    private static byte[][] formationLimits;
    private static byte[][] tacticsData;
    private static int[][] pathPoints;
    private static int[] trajectory;
    private static byte[] kitColors;
    private static int[] palette;
    private static byte[] bannerData;
    private static int bannerOffset;
    private static boolean bannerVisible;
    private static byte[] controlData;
    private static byte[] replayData;
    private static byte[] replayBuffer;
    public static byte difficulty;
    public static boolean keyHeld;
    private static int[] cursorPositions;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTimer;
    private static byte cursorState;
    public static byte[] formsBytes;
    private static int viewX;
    private static int viewY;
    private static int targetViewX;
    private static int targetViewY;
    private static boolean shootHeld;
    private static boolean passHeld;
    private static int powerLevel;
    public static boolean settingOn;
    private static int kickPower;
    private static int kickAngle;
    private static int kickHeight;
    private static int kickTimer;
    private static int shotTarget;
    private static int shotSpeed;
    private static int animationStep;
    private static int selectedPlayer;
    private static int controlledPlayer;
    private static int passTarget;
    private static int lastTouchTeam;
    private static int lastTouchPlayer;
    private static int restartType;
    private static int restartTimer;
    private static int restartSide;
    private static int restartX;
    private static boolean restartPending;
    private static boolean halfOver;
    private static boolean matchOver;
    private static int foulCount;
    private static byte[] zoneWeights = {50, 50, 30, 10, 10, 10, 30, 50};
    /**
     * Fixed start value; the constructor advances it by a count taken from the clock.
     */
    private static long randomSeed = -739132197L;
    private static int restartY;
    private static int kickOffTeam;
    private static int goalTimer;
    private static int scoringTeam;
    private static int celebrationTimer;
    private static int messageId;
    public static int messageTimer;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int currentSide;
    private static int cameraTargetY;
    public static boolean paused;
    public static boolean resumed;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean firePressed;
    private static int pressedKey;
    private static int releasedKey;
    private static int keyRepeatTimer;
    private static int keyState;
    private static boolean needsLoading;
    private static boolean loadingDone;
    private static int loadingStep;
    private static int lastIndex;
    private static Image menuImage;
    private static Image arrowImage;
    private static Image ballImage;
    private static Image shadowImage;
    private static Image playerImage;
    private static byte[] playerFrames;
    public static boolean started;
    public static boolean finished = false;
    private static int[] sinTable;
    private static byte[] atanTable;
    private static byte[] directionMap = {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
    public static boolean loadRequested = false;
    public static boolean musicOn = true;
    public static boolean demoMode;
    public static boolean vibrationOn = false;
    public static boolean soundOn = true;
    public static int language;
    private static Graphics3D graphics3D = Graphics3D.getInstance();
    private static World world;
    private static Background background;
    private static PolygonMode polygonMode;
    private static PolygonMode altPolygonMode;
    private static CompositingMode compositingMode;
    private static CompositingMode blendCompositingMode;
    private static VertexBuffer vertexBuffer;
    private static VertexArray vertexPositions;
    private static VertexArray vertexTexCoords;
    private static VertexArray vertexNormals;
    private static TriangleStripArray triangleStrips;
    private static Mesh pitchMesh;
    private static Appearance pitchAppearance;
    private static Mesh goalMesh;
    private static Appearance goalAppearance;
    private static Transform goalTransform;
    private static Mesh ballMesh;
    private static Appearance ballAppearance;
    private static Material ballMaterial;
    private static Transform ballTransform;
    private static Mesh shadowMesh;
    private static Appearance shadowAppearance;
    private static Material shadowMaterial;
    private static Transform shadowTransform;
    private static PolygonMode shadowPolygonMode;
    private static Image2D shadowImage2D;
    private static Mesh playerMesh;
    private static Appearance playerAppearance;
    private static Material playerMaterial;
    private static Transform playerTransform;
    private static Transform playerRotation;
    private static Mesh markerMesh;
    private static Appearance markerAppearance;
    private static Material markerMaterial;
    private static Transform markerTransform;
    private static int meshIndex = 0;
    private static int cameraZoom = 15;
    private static boolean renderFlag = false;
    private static boolean renderReady = false;
    private static Camera camera;
    private static Transform cameraTransform;
    private static Transform viewTransform;
    private static float[] cameraMatrix = new float[16];
    private static float[] tempMatrix = new float[16];
    private static float[] resultMatrix = new float[16];
    private static Image2D[] textureImages = new Image2D[3];
    private static Image textureSource;
    private static Transform textureTransform;
    private static Image2D skyImage;
    private static short[] indexData;
    private static byte[][] modelData;
    private static Appearance standAppearance;
    private static Transform standTransform;
    private static VertexArray standPositions;
    private static VertexArray standTexCoords;
    private static VertexArray standColors;
    private static VertexArray standNormals;
    private static VertexBuffer standVertexBuffer;
    private static TriangleStripArray standStrips;
    private static VertexBuffer[] playerVertexBuffers;
    private static VertexArray[] playerPositionArrays;
    private static VertexArray[] playerTexCoordArrays;
    private static Transform spriteTransform;
    private static Appearance homeAppearance;
    private static Appearance awayAppearance;
    private static Appearance keeperAppearance;
    private static Appearance refereeAppearance;
    private static Texture2D playerTexture;
    private static boolean texturesLoaded = false;
    private static int frameIndex;
    private static VertexArray lineTexCoords;
    private static VertexArray[] linePositions;
    private static VertexBuffer[] lineVertexBuffers;
    private static Appearance lineAppearance;
    private static VertexArray netPositions;
    private static VertexArray netTexCoords;
    private static VertexBuffer netVertexBuffer;
    private static Appearance netAppearance;
    private static int renderMode = 0;
    public static boolean render3D = true;
    public static int replayFrame = 0;
    public static int replayLength = 0;
    public static boolean replaying = false;
    private static int[][] teamControls = {{0, 1, 1}, {0, 1, 1}};
    private static int controlMode;
    public static int homeTeamIndex;
    public static int awayTeamIndex;
    private static float cameraPitch;
    private static float cameraYaw;
    private static float cameraHeight;
    private static float[] cameraPosition = new float[3];
    private static float[] cameraTarget = new float[3];
    private static float cameraAngle = 0.0F;
    private static float[] cameraVelocity = new float[3];
    private static float[] targetPosition = new float[3];
    private static float[] lookAt = new float[3];
    private static float[] upVector = new float[3];
    private static boolean cameraLocked = false;
    private static int cameraSpeed = 5;
    private static float cameraShake = 0.0F;
    private static float[][] cameraPresets = new float[27][3];
    private static int[][] trailPoints = new int[1600][3];
    private static int[] stripOffsets = new int[33];
    private static int[][] markerPositions = new int[32][3];
    private static float ballX3D = 0.0F;
    private static float ballY3D = 0.0F;
    private static float ballZ3D = 0.0F;
    private static int[] screenPoint = new int[3];
    private static int[] worldPoint = new int[3];
    private static int[] tempPoint = new int[3];
    private static int[] clipRect = new int[4];
    private static Image[][] playerSprites = new Image[3][8];
    private static int[] spriteFrames = new int[3];
    private static float[] lightDirection = new float[3];
    private static int[] keyDirections = {4, 6, 2, 10, 8, 9, 1, 5};
    private static int direction;
    private static boolean directionLocked = false;
    private static boolean autoPlay;
    public static boolean tournament = false;
    public static int tournamentRound = 0;
    public static int timeLimit = 250;
    public static int[] optionCounts = {4, 4, 2, 2, 2, 2, 2, 8, -123};
    public static int optionIndex = 0;
    private static boolean zooming = false;
    private static int zoomTimer = 0;
    private static float zoomLevel = 0.0F;
    private static float zoomTarget = 0.0F;
    private static float panX = 0.0F;
    private static float panY = 0.0F;
    private static float panTargetX = 0.0F;
    private static float panTargetY = 0.0F;
    private static boolean panning = false;
    private static float zoomSpeed = 1.5F;
    private static boolean shaking = false;
    private static int pendingEvent = -1;
    private static int messageDuration = 40;
    private static int messageSpeed = 5;
    private static int[] halfScores = new int[2];
    private static int timerMax = 210;
    private static int timerValue = 0;
    private static int timerStep = 0;
    private static int timerFlags = 0;
    public static Random random = new Random();
    private static boolean colorsInitialized = false;
    private static int[] rgbComponents = new int[3];
    private static int[] colorTable = {0, 15856373, 1315607, 15790285, 15790208, 15920957, 15789888, 15851318, 15385923,
            13412399, 15839278, 15782537, 15968593, 14581563, 14904367, 12930071, 14503488, 12859689, 9836332, 15612977,
            14428714, 12393527, 11868983, 14299464, 11545667, 9835048, 10229582, 15133421, 16700892, 16626108, 16017543,
            12148888, 7619979, 6702216, 14207941, 12889234, 12884368, 11044210, 11095639, 10502218, 9910593, 10414789,
            6339716, 104873, 3837832, 34454, 9540412, 3846184, 4620345, 3372885, 14410746, 10529456, 10529456, 11325950,
            4873310, 8552585, 1315607, 11325950, 11325950, 1668548, 3955897, 5588138, 3359914, 2245785, 2244761};
    private static int[] colorGroups = {0, 4, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0,
            0, 0, 0, 0, 4, 8, 8, 8, 0, 0, 0, 1, 1, 2, 2, 2, 8, 1, 1, 1, 4, 4, 4, 9, 4, 4, 3, 9, 9, 2, 2, 2, 2, 2, 2};
    // Result of intersectLines
    public static int intersectX;
    public static int intersectY;
    private static int lastKeyCode;
    private static int keyCodeCount;
    private static int[] homeStamina = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int[] awayStamina = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int keyFlags;
    public static boolean bonusUnlocked;
    public static byte[] settings;
    private static int[] softKeyState = {0, 0, 0, 0};
    private static int[] menuPositions = {0, 0, 0, 0, 0};

    public GameCanvas(MIDlet midm) {
        System.gc();
        System.gc();
        setFullScreenMode(true);
        String nn = midm.getAppProperty("DEMO");
        // A DEMO property that is absent counts as off; the match ignores case.
        demoMode = nn != null && nn.toLowerCase().equals("on");
        if (demoMode) {
            loadSavedLevel();
        }
        // loadBytes and loadShorts read resources through this field, so they return null until it
        // is set.
        midlet = midm;
        menuState = 0;
        // Indexed by the key code masked to its low byte; entries not set below stay 0.
        keyActionArr = new byte[256];
        readBuffer = new byte[4];
        saveData = new byte[2];
        savedGameBuf = new byte[8];
        gameMode = 0;
        counter = 0;
        soundPlayer = new SoundManager(midlet);
        SoundManager.load(soundnames, 6, musicnames, 1);
        teamData = new int[3][32];
        playerData = new int[2][11][37];
        needsLoading = true;

        gameData = new GameState(this);
        for (int i = 0; i < 256; i++) {
            keyActionArr[i] = (byte) 0;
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
            loadingLogo = new Image[5];
            for (int i = 0; i < 3; i++) {
                if (i != 2)
                    loadingLogo[i] = Image.createImage("/logo" + i + ".png");
                else {
                    // Collects before each background image so its memory can be reclaimed first.
                    System.gc();
                    loadingLogo[i] = Image.createImage("/bg_a.png");
                    System.gc();
                    loadingLogo[i + 1] = Image.createImage("/bg_b.png");
                }
            }
        }
        catch (Exception e) {
            System.out.println("caught exception at line 1706   " + e);
        }
        lastIndex = 4;
        optionFlag = false;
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
        running = true;
        started = false;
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
        byte[] array = null;
        try {
            InputStream inStream = midlet.getClass().getResourceAsStream(file);
            array = new byte[size];
            int offset = 0;
            while (size > 0) {
                int len = inStream.read(array, offset, size);
                if (len < 0) break;
                offset += len;
                size -= len;
            }
            inStream.close();
        }
        catch (Exception e) {
            System.out.println("caught exception at line 1898   " + e);
            array = null;
        }
        return array;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Load array of little-endian shorts
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static short[] loadShorts(String file, int size) {
        // size is in bytes: size >> 1 values are read, and an odd last byte is ignored. The bytes
        // 0x34, 0x12 give 0x1234. Uses the static readBuffer, so two calls must not overlap.
        short[] array = null;
        try {
            InputStream inStream = midlet.getClass().getResourceAsStream(file);
            array = new short[size >> 1];
            for (int i = 0; i < (size >> 1); i++) {
                boolean reading = true;
                int remaining = 2, offset = 0, readed = 0;
                do {
                    // Read bytes
                    if ((readed = inStream.read(readBuffer, offset, remaining)) > 0) {
                        remaining -= readed;
                        offset += readed;
                    }
                    // Everything read?
                    if ((remaining <= 0) || (readed == -1)) {
                        reading = false;
                    }
                } while (reading == true);
                array[i] = (short) ((readBuffer[0] & 0xff) | ((readBuffer[1] & 0xff) << 8));
            }
            inStream.close();
        }
        catch (Exception e) {
            System.out.println("caught exception at line 1966   " + e);
            array = null;
        }
        return array;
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
    private static void fillTable(byte[] ur, int radi, int lengthH, int step) {
        // Writes 64 entries into atanTable from index lengthH, so atanTable must be allocated
        // first. The bits start at ur[16] and are read high bit first, eight bytes in all. Each
        // entry is stored before its bit is tested, so entry i is radi plus step times the set
        // bits among bits 0 to i-1.
        int i, actual = radi;
        int position_ = 16;
        int bits = 7;
        for (i = 0; i < 64; i++) {
            atanTable[i + lengthH] = (byte) actual;
            if ((ur[position_] & (1 << bits)) != 0)
                actual += step;
            if (--bits < 0) {
                bits = 7;
                position_++;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void loadSinTable() {
        // Allocate array
        sinTable = new int[256];
        // Read first 128 bytes
        byte[] data = loadBytes("/sin.bin", 128);
        int jk = 0;
        // Second pass holds the negated values
        for (int i = 0; i < 2; i++) {
            // add and j2 restart on each pass, so both passes reread the same 64 little-endian
            // shorts.
            int add = 2;
            int j = 0, j2 = 0;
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
                    value = (data[j2 + 0] & 0xff) | ((data[j2 + 1] & 0xff) << 8);
                if (i == 1)
                    value = -value;
                // Set value
                sinTable[jk] = value;
                jk++;
                j++;
                j2 += add;
            }
        }
        // Drops the byte data before collecting, so only the int table stays in memory.
        data = null;
        System.gc();
    }

    /**
     * Intersects the two infinite lines, not the segments, so the point can lie outside either
     * pair of end points. On success the point goes to intersectX and intersectY; on false they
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
        intersectX = (side0X + ((s * (side1X - side0X)) >> 8));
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
        // Return the guess
        return guess;
    }

    private static void drawScore(Graphics g, int x, int y) {
        int side, otherSide;
        // During play the left name is currentSide's. In the summary (scoreSummary set or
        // gameState 9) the order is fixed: side 0, then side 1.
        if (!scoreSummary && gameState != 9) {
            side = currentSide;
            otherSide = currentSide ^ 1;
        }
        else {
            side = 0;
            otherSide = 1;
        }

        int goals = teamData[side][8];
        int otherGoals = teamData[otherSide][8];

        int temp;
        // Prepare for drawing
        for (temp = 0; temp < 13; temp++)
            formsBytes[temp] = ' ';
        // Write team names
        for (temp = 0; temp < 3; temp++) {
            formsBytes[temp] = GameState.glyphTable[side][temp + 1];
            formsBytes[temp + 10] = GameState.glyphTable[otherSide][temp + 1];
        }
        // Fill first score
        formsBytes[5] = (byte) ((goals % 10) + '0');
        if (goals >= 10)
            formsBytes[4] = (byte) ((goals / 10) + '0');
        formsBytes[6] = '-';
        // Fill second score
        temp = 7;
        if (otherGoals >= 10) {
            formsBytes[7] = (byte) ((otherGoals / 10) + '0');
            temp = 8;
        }
        else if (scoreSummary || gameState == 9) {
            temp = 8;
        }
        formsBytes[temp] = (byte) ((otherGoals % 10) + '0');
        // Add zero terminated value
        formsBytes[temp + 13] = 0;
        if (!scoreSummary && gameState != 9) {
            GameState.drawText(g, formsBytes, 0, 13, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
            GameState.drawText(g, formsBytes, 0, 3,
                    5, y - 3, Graphics.TOP | Graphics.LEFT);
            GameState.drawText(g, formsBytes, 10, 3,
                    5, y + GameState.glyphWidths[377] + 3, Graphics.TOP | Graphics.LEFT);

            GameState.drawText(g, formsBytes, 4, 2, 30, y - 3, Graphics.TOP | Graphics.LEFT);
            GameState.drawText(g, formsBytes, 7, 2, 30, y + GameState.glyphWidths[377] + 3, Graphics.TOP | Graphics.LEFT);
            y += 4;
            int rowSpacing = 15;
            // Last ten results, two rows
            for (int i = 9; i >= 0; i--) {
                byte result = eventHistory[9 - i];
                if (result == -1)
                    result = 0;
                else if (result == 1)
                    result = 2;
                else if (result == 0)
                    result = 1;
                drawSprite(g, fieldImage, digitFont, result,
                        x + 105 - 2 - (1 + (i >> 1)) * (digitFont[0] + 1),
                        y + 2 + 2 + (1 ^ (i & 1)) * rowSpacing, true);
            }
        }
    }

    /**
     * Team slots set here: 0 is the index, 6 the side, and 3 and 4 are cleared. formsBytes is
     * shared scratch: fillFormation overwrites it, and each player's slot is copied to entry 15.
     * Players whose entry 32 is 3 are reset instead of placed.
     */
    private static void initTeam(int[] team, int teamIndex, int side) {
        team[0] = teamIndex;
        team[6] = side;
        team[4] = 0;
        team[3] = 0;
        loadTeamSetup(team, formationData, formationLimits);
        fillFormation(team[1], formsBytes);
        for (int i = 0; i < 11; i++) {
            if (playerData[teamIndex][i][32] != 3) {
                placePlayer(playerData[teamIndex][i], team, i);
            }
            else {
                resetPlayer(playerData[teamIndex][i], teamData[teamIndex], 0, 0, 45);
            }
            playerData[teamIndex][i][15] = formsBytes[i];
        }
    }

    /**
     * Same slot copy as initTeam, but player positions are left alone.
     */
    private static void updateFormation(int[] team, int teamIndex) {
        loadTeamSetup(team, formationData, formationLimits);
        fillFormation(team[1], formsBytes);
        for (int i = 0; i < 11; i++) {
            playerData[teamIndex][i][15] = formsBytes[i];
        }
    }

    // Picks the player one formation slot up or down, depending on the ball's half;
    // falls back to the player in the given slot, then to player 9
    private static int findNeighbourPlayer(int teamIndex, int slot) {
        // A ball exactly at 3145728 matches neither case and gives slot - 1.
        int target;
        if (ballPosition[0] < 3145728 && teamData[teamIndex][6] == 1 || ballPosition[0] > 3145728 && teamData[teamIndex][6] == 0) {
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
            if (playerData[teamIndex][i][32] < 3) {
                if (playerData[teamIndex][i][15] == target) {
                    nextPlayer = i;
                }
                if (playerData[teamIndex][i][15] == slot) {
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
}
