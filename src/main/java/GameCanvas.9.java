import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every instance of this canvas shares it.
 */
class GameCanvas extends Canvas implements Runnable
{
    public static Image background2;

    // <editor-fold defaultstate="collapsed" desc="Lookup-tables">
    private static byte[] lookupBytes = new byte[]
    {
        0x1e, 0x00, 0x05, 0x1e, 0x02, 0x04, 0x1f, 0x01,
        0x04, 0x1f, 0x03, 0x05
    };
    private static short[] lookupShorts = new short[]
    {
        0x01aa, 0x0188, 0x01a8, 0x0186,
        0x06c5, 0x0038, 0x06c3, 0x0037
    };
    // </editor-fold>

    private static int storedInt;
    private static boolean storedFlag;
    private static int[] storedInts;
    /** Number of demo runs, kept in the "DEMO" record store (at most 5). */
    public static int demoCount;

    // <editor-fold defaultstate="collapsed" desc="3D-data">
    private static World world;
    private static javax.microedition.m3g.Background background;
    private static javax.microedition.m3g.PolygonMode perspectivePolygonMode;
    private static PolygonMode flatPolygonMode;
    private static CompositingMode alphaCompositing;
    private static CompositingMode replaceCompositing;
    private static VertexBuffer lineVertexBuffer;
    private static VertexArray linePositions;
    private static VertexArray lineNormals;
    private static VertexArray lineColors;
    private static TriangleStripArray quadStrip;
    private static Mesh lineMesh;
    private static Appearance lineAppearance;
    private static PolygonMode altPolygonMode;
    private static Appearance spareAppearance;
    private static Camera camera;
    private static Transform cameraTransform;
    private static Transform auxTransform;
    private static float[] matrixA = new float[16];
    private static float[] matrixB = new float[16];
    private static float[] matrixC = new float[16];
    private static short[] playerData;
    private static Appearance flatAppearance;
    private static Transform flatTransform;
    private static Transform spriteTransform;
    private static Appearance spriteAppearanceA;
    private static Appearance spriteAppearanceB;
    private static Appearance spriteAppearanceC;
    private static Appearance spriteAppearanceD;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Variables">
    public static boolean active = false;
    private static float[] vector3 = new float[3];
    private static int[][] triples = new int[32][3];
    private static float tanHalfFov = 0.0F;
    private static float focalLength = 0.0F;
    private static float savedFocalLength = 0.0F;
    // </editor-fold>

    /** 
     * In rows of 11 bytes, 5 rows per formation:
     * count (byte), (player index (byte), value (byte))*count
     */
    public static byte[] formationData;
    private static int[] lineBase = new int[4];
    private static int[] lineOffset = new int[5];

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
            int size = (offset + line) * 11;
            int count = data[size + 0];
            for (int k = 0; k < count; ++k)
            {
                // Byte k * 2 + 1 holds the player number and k * 2 + 2 its value; a count above 5
                // would run past the 11-byte row.
                out[data[size + k * 2 + 1] - 1] = (byte) data[size + k * 2 + 2];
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
        for (byte element = 0; element < 5; ++element)
        {
            int length = formationData[(formation * 5 + element) * 11 + 0];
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
        for (int pos = 0; pos < 4; ++pos)
        {
            if (pos == 0)
            {
                lineOffset[2] = -3;
                lineOffset[3] = -7;
                lineOffset[4] = -9;
            }
            if (pos == 1)
            {
                lineOffset[2] = -2;
                lineOffset[3] = -5;
                lineOffset[4] = -9;
            }
            if (pos == 2)
            {
                lineOffset[0] = 5;
                lineOffset[1] = 2;
                lineOffset[2] = 1;
                lineOffset[3] = 0;
            }
            if (pos == 3)
            {
                lineOffset[0] = 2;
                lineOffset[1] = 1;
            }
            // Player 0 is placed apart: phase 0 gives 29 * 160 / 32 = 145 and phase 3 gives 160,
            // mirrored to 15 and 0 on side 1.
            int horiPos = (32 - (3 - pos)) * 160 / 32;
            if (side == 1)
            {
                horiPos = 160 - horiPos;
            }
            horiPositions[pos][0] = horiPos;
            for (int element = 0; element < 5; ++element)
            {
                int length = GameCanvas.formationData[(formation * 5 + element) * 11];
                for (int line = 0; line < length; ++line)
                {
                    int offs = lineBase[pos] + lineOffset[element];
                    if (mode == 1)
                    {
                        int ch = GameCanvas.formationData[(formation * 5 + element) * 11 + line * 2 + 2];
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
                    horiPositions[pos][GameCanvas.formationData[(formation * 5 + element) * 11 + line * 2 + 1] - 1] = horiPos;
                }
            }
        }
        for (int position = 0; position < 3; ++position)
        {
            // 12 * 96 / 24 = 48, the centre, used for player 0 in every phase.
            int vertPos = 12 * 96 / 24;
            vertPositions[position][0] = vertPos;
            for (int set = 0; set < 5; ++set)
            {
                int nplayers = GameCanvas.formationData[(formation * 5 + set) * 11 + 0];
                for (int line = 0; line < nplayers; ++line)
                {
                    int plIdx = 0;
                    if (side == 0)
                    {
                        plIdx = nplayers - 1 - line;
                    }
                    else
                    {
                        plIdx = line;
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
                    if (position == 0)
                    {
                        vOffs -= sideShift;
                    }
                    if (position == 2)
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
                    vertPositions[position][GameCanvas.formationData[(formation * 5 + set) * 11 + line * 2 + 1] - 1] = vertPos;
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
            int k2 = 0;
            int k1 = 0;
            for (int i = 0; i < 3; ++i)
            {
                if (i != 2)
                {
                    k2 = vertPositions[i][k];
                    k1 = vertPositions[i+1][k];
                }
                for (int l = 0; l < 8; ++l)
                {
                    // Vertical positions have only three phases, so the third pass writes
                    // horizontal rows only: 4 + 16 + 4 gives the 24 vertical rows.
                    if (i != 2)
                    {
                        vertical[j][offs] = (byte) ((k2 * (8 - l) + (k1 * l)) >> 3) ;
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
     * match[1] is the formation, match[2] the variant and match[6] the side. The two calls fill
     * interleaved columns: mode 1 goes to column 0 or 3 depending on match[0], mode 0 to column 2
     * or 1.
     */
    private static void buildPositionTables(int[] match, byte[][] vertical, byte[][] horizontal)
    {
        if (match[0] == 0)
        {
            buildPositionTable(vertical, horizontal, match[1], match[2], 1, match[6], 0);
            buildPositionTable(vertical, horizontal, match[1], match[2], 0, match[6], 2);
        }
        else
        {
            buildPositionTable(vertical, horizontal, match[1], match[2], 1, match[6], 3);
            buildPositionTable(vertical, horizontal, match[1], match[2], 0, match[6], 1);
        }
    }

    /**
     * Places the 11 players in a column outside the pitch, 8 apart,
     * stored as 16.16 fixed point from index 9 on.
     * @param a Match context; a[6] == 1 mirrors the positions
     */
    private static void placeOffscreen(int[] a)
    {
        for (int i = 0; i < 11; ++i)
        {
            int x = 82;
            int y = -10 - i * 8;
            if (a[6] == 1)
                x = 160 - x;
            // The odd slot holds the axis mirrored around 160, as in placeTogether and
            // placeFormation. The column runs from -10 for player 0 to -90 for player 10; a must
            // hold at least 31 entries.
            a[9+i*2+0] = y << 16;
            a[9+i*2+1] = x << 16;
        }
    }
    
    /**
     * Places all 11 players on the same spot,
     * stored as 16.16 fixed point from index 9 on.
     * @param a Match context; a[6] == 1 mirrors the positions
     */
    private static void placeTogether(int[] a)
    {
        for (int i = 0; i < 11; ++i)
        {
            int x = 83;
            int y = 13;
            if (a[6] == 1)
                x = 160 - x;
            
            a[9+i*2+0] = y << 16;
            a[9+i*2+1] = x << 16;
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
    private static void placeFormation(int[] match, int team, boolean specialPair, boolean exact)
    {
        int spacing = 20;
        int startX = 48;
        int startY = 155;
        if (match[6] == 1)
        {
            startY = 160 - startY;
        }
        // Player 0 gets a fixed spot before the lines are read; its odd slot becomes 5 on side 1.
        match[9] = startX << 16;
        match[10] = startY << 16;
        int base = match[1] * 5;
        for (int line = 0; line < 5; ++line)
        {
            int row = (base + line) * 11;
            byte count = formationData[row + 0];
            for (int n = 0; n < count; ++n)
            {
                int slot;
                if (match[6] == 0)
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
                    // The fifth line of the side other than team is pushed to a flank; x of
                    // exactly 48 goes to 16.
                    if (line == 4 && match[0] != team)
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
                else if (match[0] == team)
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
                if (match[6] == 1)
                {
                    y = 160 - y;
                }
                match[9 + player * 2 + 0] = x << 16;
                match[9 + player * 2 + 1] = y << 16;
            }
        }
    }

    public static void initG3D()
    {
        try
        {
            matrixA = null;
            matrixB = null;
            matrixC = null;
            matrixA = new float[16];
            matrixB = new float[16];
            matrixC = new float[16];
            tanHalfFov = 22.5F;
            // 0.01745328 converts degrees to radians; tan(22.5°) is about 0.414, so focalLength is
            // about 386. 22.5° is half the 45° field of view given to the camera.
            tanHalfFov = (float) Math.tan(tanHalfFov * 0.01745328F);
            focalLength = 160.0F / tanHalfFov;
            savedFocalLength = focalLength;
            playerData = loadShorts("/players.bin", 1224);
            perspectivePolygonMode = new PolygonMode();
            perspectivePolygonMode.setPerspectiveCorrectionEnable(true);
            // 168 is PolygonMode.WINDING_CCW and 164 SHADE_FLAT; 64 and 68 below are
            // CompositingMode.ALPHA and REPLACE.
            perspectivePolygonMode.setWinding(168);
            perspectivePolygonMode.setShading(164);
            altPolygonMode = new PolygonMode();
            altPolygonMode.setPerspectiveCorrectionEnable(true);
            altPolygonMode.setWinding(168);
            altPolygonMode.setShading(164);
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
            auxTransform = new Transform();
            background = new Background();
            background.setColor(11206570);
            // With both clears off, this background never erases the frame.
            background.setColorClearEnable(false);
            background.setDepthClearEnable(false);
            int[] stripLengths = {4};
            quadStrip = null;
            System.gc();
            // One strip of 4 vertices from index 0 forms two triangles of a quad. buildLineMesh
            // uses it together with replaceCompositing and perspectivePolygonMode, so all three
            // must exist before it runs.
            quadStrip = new TriangleStripArray(0, stripLengths);
            flatAppearance = new Appearance();
            flatAppearance.setCompositingMode(replaceCompositing);
            flatAppearance.setPolygonMode(flatPolygonMode);
            flatTransform = new Transform();
            initMode(0);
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
            prepareAssets();
            prepareModels();
            buildLineMesh(0);
            // Each file's world is handed to its setup and then dropped, with a collection
            // requested before the next load, so this field never holds two worlds at once.
            world = (World) Loader.load("/pitch.m3g")[0];
            setupPitch(world);
            setupPitchExtras(world);
            world = null;
            System.gc();
            world = (World) Loader.load("/ball.m3g")[0];
            setupBall(world);
            world = null;
            System.gc();
            world = (World) Loader.load("/goal.m3g")[0];
            setupGoal(world);
            world = null;
            System.gc();
            world = (World) Loader.load("/flag.m3g")[0];
            setupFlag(world);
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
        lineMesh = new Mesh(lineVertexBuffer, quadStrip, lineAppearance);
        lineMesh.setTranslation(0.0F, 0.0F, 0.1F);
        lineMesh.setScale(0.04F, 1.3F, 1.0F);
        // Swapping the two preRotate calls would change the final orientation.
        lineMesh.preRotate(180.0F, 1.0F, 0.0F, 0.0F);
        lineMesh.preRotate(90.0F, 0.0F, 0.0F, 1.0F);
    }
}
