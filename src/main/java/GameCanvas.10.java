import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Draws the match scene with M3G and the phone Graphics. All state is static, so every instance
 * shares the same scene objects.
 */
class GameCanvas extends Canvas implements Runnable
{
 	public static GameState gameData;
	private static int animSpeed;
	public static Image bufferImage;
	private static byte byteTriples[] = {30,0,5,30,2,4,31,1,4,31,3,5};
	private static int ballX;
	private static int ballSpeed;
	private static short shortTable[] = {426,392,424,390,1733,56,1731,55};
	private static int[] ballMask3;
	private static int currentSide;
	private static int tickCount;
	private static boolean toggleFlag;
	private static int[] valueTable;
	
	/**
	 * Graphics3D is a singleton; every frame binds and releases this one instance.
	 */
	private static Graphics3D graphics3D=Graphics3D.getInstance();
	private static Background background;
	private static PolygonMode frontPolygonMode;
	private static PolygonMode flatMode;
	private static CompositingMode alphaBlend;
	private static CompositingMode compositeB;

	private static Mesh ballMesh3;
	private static Mesh ballMesh2;
	private static Appearance ballAppearance2;
	private static Transform pitchTransform;

	private static Mesh backstopMesh;
	private static Appearance backstopAppearance;
	private static Material backstopMaterial;
	private static Transform backstopTransform;

	private static Mesh ballMesh;
	private static Appearance ballAppearance3;
	private static Material ballMaterial;
	private static Transform ballTransform;
	private static PolygonMode ballPolygonMode;

	private static Image2D image2D;

	private static Mesh crowdMesh;
	private static Appearance crowdAppearance;
	private static Material crowdMaterial;
	private static Transform bottomWallTransform, sceneTransform;

	private static Mesh batMesh;
	private static Appearance batAppearance;
	private static Material batMaterial;
	private static Transform batTransform;

	private static int frameIndex=0;
	private static int frameRate=15;
	private static boolean lightOn=false, shadowOn=false;

    private static Camera camera;

	private static Transform cameraTransform;
	private static Image skyImage;
	private static Transform indicatorTransform;
	private static VertexArray quadPositions;
	private static VertexArray normalArray;
	private static VertexArray quadColors;
	private static VertexArray bootVertices;
	private static VertexBuffer bootBuffer;
	private static TriangleStripArray quadStrip;
	private static VertexArray[] texCoordArrays;

	private static VertexArray bodyVertices;
	private static VertexArray bodyArrays[];
	private static VertexBuffer[] bodyBuffers;
	private static Appearance bodyAppearance;
	private static VertexArray legVertices;

	private static VertexArray armVertices;
	private static VertexBuffer armBuffer;
	private static Appearance armAppearance;

	private static int poseIndex=0;
    public static boolean enabled=false;
    private static float cameraAngle;
	private static int[][] eventBuf=new int[32][3];
	private static int[] aimTarget=new int[4];
	private static Image[][] edgeImages=new Image[3][8];
	private static float angles[]=new float[3];

	private static boolean inReplay=false;
	private static int lastSide=-1;
	private static boolean chase=false;
	
	/**
	 * Builds the sprite quad buffers and the marker texture; kind 0 or 1 picks bootBuffer's vertex
	 * colour.
	 */
	private static void buildSprites(int kind) {
		bootBuffer=null;
		bootBuffer = new VertexBuffer();
		quadPositions=null;
		System.gc();
		quadPositions = new VertexArray(4, 3, 2);
		// A 10x10 quad in the XZ plane at y 0, in strip order.
		short[] shortTable1 = new short[]{-5, 0, -  5,   5, 0, -  5,  -5,0,  5,   5, 0,  5};
		float[] bias = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
		quadPositions.set(0, 4, shortTable1);
		bootBuffer.setPositions(quadPositions, 1.0f, bias);
		normalArray = null;
		normalArray = new VertexArray(4, 3, 1);
		byte[] byteTable = new byte[]{0, 0,  1, 0, 0,  1, 0, 0, 1, 0, 0, 1};
		normalArray.set(0, 4, byteTable);
		bootBuffer.setNormals(normalArray);
		bootVertices=null;
		bootVertices = new VertexArray(4, 3, 2);
		shortTable1 = new short[]{0,0,0,  1,0,0,   0,  1,0,  1,1,0};
		bootVertices.set(0, 4, shortTable1);
		bootBuffer.setTexCoords(0, bootVertices, 1.0f, null);
		quadColors=new VertexArray(4, 3, 1);

        switch (kind) {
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
		bootBuffer.setColors(quadColors);
		bootBuffer.setDefaultColor(0xffff0000);
		int[] intTable = new int[]{4};
		quadStrip = null;
		System.gc();
		// One strip of four implicit indices 0..3 gives the two triangles of a quad; every sprite
		// below is drawn with it.
		quadStrip = new TriangleStripArray(0, intTable);
		byte[] palette = new byte[768];
		byte[] bytes2 = new byte[1024];
		byte[] array = new byte[2048];
		byte[] array2 = null;
		byte[] bitmap = null;
		array2 = readResource("/markerspal.bin", 768);
		bitmap = readResource("/markers.bin", 2048);

		// swap red and blue, expand to RGBA; pure cyan becomes translucent
		for (int i = 0; i < 256; ++i) {
			byte b = array2[i * 3 + 0];
			array2[i * 3 + 0] = array2[i * 3 + 2];
			array2[i * 3 + 2] = b;
			bytes2[i * 4 + 0] = array2[i * 3 + 0];
			bytes2[i * 4 + 1] = array2[i * 3 + 1];
			bytes2[i * 4 + 2] = array2[i * 3 + 2];
			bytes2[i * 4 + 3] = (byte) 255;

			if (((int) bytes2[i * 4 + 2] & 0xff) == 255 && ((int) bytes2[i * 4 + 1] & 0xff) == 255 && ((int) bytes2[i * 4 + 0] & 0xff) == 0) {
                        bytes2[i * 4 + 0] = 0;
                        bytes2[i * 4 + 1] = 0;
                        bytes2[i * 4 + 2] = 0;
                        // Alpha -128 is 128 unsigned, about half opacity, and the colour is set to
                        // black.
                        bytes2[i * 4 + 3] = (byte) -128;
			}
			// This runs on every pass, so palette entry 0 always ends with alpha 0. Pixels using
			// index 0 are fully transparent, whatever its colour.
			bytes2[3] = 0;
		}
                 		// Format 100 is Image2D.RGBA. The 2048 index bytes are exactly 32x64
                 		// pixels at one byte each, and bytes2 holds 256 four-byte palette entries.
                 		Image2D texture13 = new Image2D(100,
                                        32, 64, bitmap, bytes2);  
                 Texture2D bootAppearance = new Texture2D(texture13);
		bodyAppearance = new Appearance();
		bodyAppearance.setTexture(0, bootAppearance);
		bodyAppearance.setMaterial(null);
		bodyAppearance.setCompositingMode(alphaBlend);
		bodyBuffers = null;
		bodyBuffers = new VertexBuffer[6];
		bodyArrays = null;
		bodyArrays = new VertexArray[6];
		bodyVertices=null;
		bodyVertices = new VertexArray(4, 3, 2);
		// A 16x16 quad in the same order as the strip, shared by all six body buffers; only the
		// texture coordinates differ.
		shortTable1 = new short[]{-8, 0, -  8,   8, 0, -  8,  -8,0,  8,   8, 0,  8};
		bodyVertices.set(0, 4, shortTable1);
		// This scales the integer texture coordinates by 1/64, so 32 becomes 0.5 and 16 becomes
		// 0.25. Each of the six entries therefore picks one half-width, quarter-height cell of the
		// 32x64 marker texture.
		float float19 = 0.0156250f;

        for (int i = 0; i < 6; ++i) {
          bodyBuffers[i] = new VertexBuffer();
          bodyArrays[i] = new VertexArray(4, 3, 2);
          shortTable1 = null;

         switch (i) {
            case 0:
               {
                  shortTable1 = new short[]{0,0,0,  32,0,0,   0,16,0,  32,16,0,};
                  break;
               }
            case 1:
               {
                  shortTable1 = new short[]{0,16,0,  32,16,0,   0,32,0,  32,32,0,};
                  break;
               }
            case 2:
               {
                  shortTable1 = new short[]{32,0,0,  64,0,0,   32,16,0,  64,16,0,};
                  break;
               }
            case 3:
               {
                  shortTable1 = new short[]{32,32,0,  64,32,0,   32,48,0,  64,48,0,};
                  break;
               }
            case 4:
               {
                  shortTable1 = new short[]{32,16,0,  64,16,0,   32,32,0,  64,32,0,};
                  break;
               }
            case 5:
               {
                  shortTable1 = new short[]{0,32,0,  32,32,0,   0,48,0,  32,48,0,};
                  break;
               }
         }

            bodyArrays[i].set(0, 4, shortTable1);
	    bodyBuffers[i].setTexCoords(0, bodyArrays[
		            i], float19, null);
	    bodyBuffers[i].setPositions(bodyVertices,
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
        ballAppearance3 = ballMesh.getAppearance(0);
        ballAppearance3.setPolygonMode(ballPolygonMode);
        ballAppearance3.setMaterial(null);
        ballMesh.setAppearance(0,ballAppearance3);
        ballAppearance3 = null;
	}

	private static void loadPentarTexture(){
        byte[] palette = new byte[768]; 
        byte[] bytes2 = new byte[1024];
        byte[] array = new byte[1024];
        byte[] array2 = null;
        byte[] array3 = null;
        array2 = readResource("/pentarpal.bin", 768);
        array3 = readResource("/pentar.bin", 1024);
        // swap red and blue, expand to RGBA
        for (int i = 0; i < 256; ++i) {
             byte b = array2[i * 3 + 0];
             array2[i * 3 + 0] = array2[i * 3 + 2];
             array2[i * 3 + 2] = b;
             bytes2[i * 4 + 0] = array2[i * 3 + 0];
             bytes2[i * 4 + 1] = array2[i * 3 + 1];
             bytes2[i * 4 + 2] = array2[i * 3 + 2];
             bytes2[i * 4 + 3] = (byte) 255;
             bytes2[3] = 0;
        }

        // Format 100 is Image2D.RGBA over 32x32 one-byte indices, with palette entry 0 transparent
        // as for the markers.
        image2D = new Image2D(100,
                           32, 32, array3, bytes2); 
                 Texture2D skeletonAppearance = new Texture2D(image2D);
		armAppearance = new Appearance();
		armAppearance.setTexture(0, skeletonAppearance);
		armAppearance.setCompositingMode(alphaBlend);
		armAppearance.setPolygonMode(frontPolygonMode);
		armAppearance.setMaterial(null);
                      image2D=null;
               armBuffer=null;
                armBuffer=new VertexBuffer();
                 armVertices=null;
                 armVertices=new VertexArray(4, 3, 2);
                 legVertices=null;
                 legVertices=new VertexArray(4, 3, 2);
                 short[] shortTable1 = new short[]{-8, 0, -  8,   8, 0, -  8,  -8,0,  8,   8, 0,  8};
                  legVertices.set(0, 4, shortTable1);
                 shortTable1 = new short[]{0,0,0,  1,0,0,   0,  1,0,  1,1,0};
                  armVertices.set(0, 4, shortTable1);
		 // Texture scale 1 maps the 0..1 coordinates to the full 32x32 texture.
		 armBuffer.setTexCoords(0, armVertices, 1.0f, null);
		 armBuffer.setPositions(legVertices, 1.0f, null);
                 System.gc();
	}
	
	private static void initBat(World world){
		batMaterial = new Material();
		batMaterial.setColor(2048, 0xffffffff);
		batMaterial.setColor(8192, 0xffffffff);
		batMaterial.setShininess(100.0f);
		batTransform = new Transform();
		batTransform.setIdentity();
                batMesh =findMeshById(world,6);
                batAppearance = batMesh.getAppearance(0);
                batAppearance.setPolygonMode(flatMode);
                batAppearance.setMaterial(null);
		batMesh.setAppearance(0,batAppearance);
		batAppearance = null;
	}

	private static void initBackdrop(World world) {
		crowdMaterial = new Material();
		crowdMaterial.setColor(2048, 0xffffffff);
		crowdMaterial.setColor(8192, 0xffffffff);
		crowdMaterial.setShininess(100.0f);
        bottomWallTransform = new Transform();
        bottomWallTransform.setIdentity();
        // Post-multiplied, so the mesh is scaled first and then moved; the -96 offset is not
        // scaled by 1.5.
        bottomWallTransform.postTranslate(0.0f,-96.0f,0.0f);
        bottomWallTransform.postScale(1.4f,1.5f,1.5f);
        sceneTransform = new Transform();
        sceneTransform.setIdentity();
        sceneTransform.postTranslate(0.0f,96.0f,0.0f);
        // The same crowd mesh is drawn at both ends. This copy sits at +96 and is turned 180
        // degrees about Z relative to the -96 copy.
        sceneTransform.postRotate(180.0f,0.0f,0.0f,1.0f);
        sceneTransform.postScale(1.4f,1.5f,1.5f);
        crowdMesh=findMeshById(world,4);
        crowdAppearance = crowdMesh.getAppearance(0);
        crowdAppearance.setPolygonMode(flatMode);
        crowdAppearance.setCompositingMode(alphaBlend);
        Texture2D back =  crowdAppearance.getTexture(0);
        back.setBlending(Texture2D.FUNC_ADD);
        crowdAppearance.setTexture(0, back);
        crowdMesh.setAppearance(0,crowdAppearance);
        crowdAppearance = null;

	}

	private static void initPitchMesh(World world) {
	  pitchTransform = new Transform();
	  pitchTransform.setIdentity();
	  ballMesh2 = findMeshById(world,1);
	  ballAppearance2 = ballMesh2.getAppearance(0);
	  ballAppearance2.setMaterial(null);
	  ballAppearance2.setPolygonMode(frontPolygonMode);
	  ballAppearance2.setCompositingMode(compositeB);
          ballMesh2.setAppearance(0,ballAppearance2);
          ballAppearance2 = null;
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
                backstopAppearance.setPolygonMode(flatMode);
                backstopAppearance.setCompositingMode(compositeB);
		backstopAppearance.setMaterial(null);
                Texture2D skyAppearance = backstopAppearance.getTexture(0);
                skyAppearance.setBlending(Texture2D.FUNC_REPLACE);
		backstopAppearance.setTexture(0, skyAppearance);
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
		int childCount = ((Group)world).getChildCount();
		int offset = childCount;
		for (int i=0; i<childCount; i++) {
			if (((Object3D)((Group)world).getChild(i)).getUserID() == meshId) {
				offset = i;
				break;
			}
		}
		// If no child has the id, offset stays at childCount and getChild throws. A child that is
		// not a Mesh fails the cast.
		mesh = (Mesh)((Group)world).getChild(offset);
		return mesh;
	}
	
  public static void loadPitchTexture(int side){
    try {
    	    // The 65536 index bytes are one 256x256 image. Each palette holds 256 RGB entries,
    	    // matching format 99 below.
    	    byte[] midarray = readResource("/pitchim.bin", 65536);
    	    byte[] palette = readResource("/pitch_dry.bin", 768);
    	    byte[] bytes2 = new byte [1024];
    	    byte[] palette2 = readResource("/pitch_wet.bin", 768);
    	    byte[] bytes3 = new byte [1024];  
            int lsize=256;
              // swap red and blue in both palettes
              for (int i = 0; i < 256; ++i) {
                byte b = palette[i * 3 + 0];
                palette[i * 3 + 0] = palette[i * 3 + 2];
                palette[i * 3 + 2] = b;

                byte c = palette2[i * 3 + 0];
                palette2[i * 3 + 0] = palette2[i * 3 + 2];
                palette2[i * 3 + 2] = c;
              }
                Image2D skyTexture;
              // Side 0 uses the dry palette, while side 1 and any other value use the wet one.
              // Only side 1 gets the second background colour.
              switch (side) {
                 case 0:
                    {
                       skyTexture = new Image2D(99 /*Image2D.RGB*/,
                          lsize, lsize, midarray, palette);
                       background.setColor(0x894344);
                       break;
                    }
                 case 1:
                    {
                       skyTexture = new Image2D(99 /*Image2D.RGB*/,
                          lsize, lsize, midarray, palette2);
                       background.setColor(0x7d5c47);
                       break;
                    }
                 default:
                    {
                      skyTexture = new Image2D(99 /*Image2D.RGB*/,
                          lsize, lsize, midarray, palette2);
                       background.setColor(0x894344);
                       break;
                   }
              }

              // ballMesh2 must already be set by initPitchMesh. Otherwise the lookup below throws
              // and the catch abandons the whole load.
              initBallMesh(side);
              midarray=null;
              palette=null;
              System.gc();
              Texture2D skyAppearance = new Texture2D(skyTexture);
	      skyAppearance.setBlending(Texture2D.FUNC_REPLACE);
	      skyTexture=null;
	      System.gc();
	      ballAppearance2=ballMesh2.getAppearance(0);
	      ballAppearance2.setTexture(0,skyAppearance);
	      ballAppearance2.setCompositingMode(compositeB);
	      ballAppearance2.setMaterial(null);
	      ballAppearance2.setFog(null);
	      skyAppearance=null;
	      System.gc();
	      ballMesh2.setAppearance(0,ballAppearance2);
          ballAppearance2=null;
          System.gc();
   } catch (Exception e) {
     System.out.println("gone wrong in load wet pitch thing");
     }
        // lastSide is recorded even when loading threw and the error was only printed.
        lastSide=side;
   }
		
	private static void renderFrame(Graphics phoneGraphics){
	   float[] float20 = new float[2];
	   float[] int21 = new float[3];
	   updateCamera();
	   resetBuffers();
           // Camera and buffers are updated before binding, so the whole frame is drawn with one
           // camera state.
           graphics3D.bindTarget(phoneGraphics, false, 0);
	    background.setColorClearEnable(true);
	    // The clear uses the background colour that loadPitchTexture sets per side.
	    graphics3D.clear(background);
	    graphics3D.setCamera(camera,cameraTransform);
	    // A null transform draws the pitch in the world's own coordinates.
	    graphics3D.render(ballMesh2,null);
	    graphics3D.render(backstopMesh, backstopTransform);
        indicatorTransform.setIdentity();
        indicatorTransform.postScale(1.3f,0.04f,1.0f);
    	indicatorTransform.postRotate(180.0f,1.0f,0.0f,0.0f);
        indicatorTransform.postRotate(90.0f,0.0f,0.0f,1.0f);
        graphics3D.render(ballMesh3,indicatorTransform);
        if (aimTarget[2]==1) {
          indicatorTransform.setIdentity();
          // Game coordinates are 16.16 fixed point. x is centred on 48 and scaled by 65/48, and y
          // is centred on 80 and scaled by 1.2. So x 0..96 lands on -65..65 and y 0..160 on
          // -96..96, the spots where the bats are drawn.
          indicatorTransform.postTranslate((aimTarget[0]/65536.0f-48.0f)*1.3541666f,(aimTarget[1]/65536.0f-80.0f)*1.2f,0.0f);
        	indicatorTransform.postScale(0.15f,0.15f,0.15f);
    		indicatorTransform.postRotate(180.0f,1.0f,0.0f,0.0f);
    		// 90+(90-cameraAngle) is 180-cameraAngle, so this marker turns with the camera before
    		// the 35 degree tilt about X.
    		indicatorTransform.postRotate(90.0f+(90.0f-(cameraAngle)),0.0f,0.0f,1.0f);
    		indicatorTransform.postRotate(35.0f,1.0f,0.0f,0.0f);
    		// aimTarget[2]==1 enables this marker, and aimTarget[3]==1 picks cell 1 of bodyBuffers
    		// instead of cell 0.
    		if (aimTarget[3]==1) {
    		   graphics3D.render(bodyBuffers[1],quadStrip,bodyAppearance,indicatorTransform);
    		}
    		else {
           	    graphics3D.render(bodyBuffers[0],quadStrip,bodyAppearance,indicatorTransform);
    		}
    	}

				
	  	poseIndex=0;		
	  	// swing back and forth between -frameRate and frameRate
	  	if (lightOn) {
	  		frameIndex-=5;
	  		if (frameIndex<0-frameRate) lightOn=false;
	  		}
	  		else {
	  			frameIndex+=5;
	  			if (frameIndex>frameRate) lightOn=true;
	  		}


		poseIndex=frameIndex;
		if (shadowOn) poseIndex-=10;
		else poseIndex+=10;
		// poseIndex alternates between frameIndex+10 and frameIndex-10 each frame, giving -30..30.
		// The bats therefore turn between -90 and -30 degrees about Z.
		shadowOn=!shadowOn;
		// each object is only rendered when its projection lies near the 240x320 screen
		projectToScreen(-65.0f,-96.0f,0.0f,float20);
		if ((float20[0]-20.0f)<240.0f&&(float20[0]+20.0f)>0&&(float20[1]+20.0f)>0&&(float20[1]-20.0f)<320.0f) {
			batTransform.setIdentity(); 
			// Post-multiplication applies the scale and rotation to the model before the move, so
			// the ±65 and ±96 offsets stay unscaled.
			batTransform.postTranslate(-65.0f,-96.0f,0.0f);
	         batTransform.postRotate(-60+poseIndex,0.0f,0.0f,1.0f); 
	         batTransform.postScale(0.05f,0.05f,0.05f);
		   	 graphics3D.render(batMesh,batTransform);
		}
        projectToScreen(65.0f,-96.0f,0.0f,float20);
          if ((float20[0]-20.0f)<240.0f&&(float20[0]+20.0f)>0&&(float20[1]+20.0f)>0&&(float20[1]-20.0f)<320.0f) {
          		batTransform.setIdentity(); 
          		batTransform.postTranslate(65.0f,-96.0f,0.0f);
	            batTransform.postRotate(-60+poseIndex,0.0f,0.0f,1.0f); 
	            batTransform.postScale(0.05f,0.05f,0.05f);
           	    graphics3D.render(batMesh,batTransform);
               }
        projectToScreen(-65.0f,96.0f,0.0f,float20);
        if ((float20[0]-20.0f)<240.0f&&(float20[0]+20.0f)>0&&(float20[1]+20.0f)>0&&(float20[1]-20.0f)<320.0f) {
			batTransform.setIdentity(); 
			batTransform.postTranslate(-65.0f,96.0f,0.0f);
	        batTransform.postRotate(-60+poseIndex,0.0f,0.0f,1.0f); 
	        batTransform.postScale(0.05f,0.05f,0.05f);
		   	 graphics3D.render(batMesh,batTransform);
		}
        projectToScreen(65.0f,96.0f,0.0f,float20);
          if ((float20[0]-20.0f)<240.0f&&(float20[0]+20.0f)>0&&(float20[1]+20.0f)>0&&(float20[1]-20.0f)<320.0f) {
          		batTransform.setIdentity(); 
          		batTransform.postTranslate(65.0f,96.0f,0.0f);
	            batTransform.postRotate(-60+poseIndex,0.0f,0.0f,1.0f); 
	            batTransform.postScale(0.05f,0.05f,0.05f);
           	    graphics3D.render(batMesh,batTransform);
               }
        indicatorTransform.setIdentity();
        // Same fixed-point mapping as the aim marker; z 0.1 lifts this sprite above the pitch
        // plane.
        indicatorTransform.postTranslate((ballMask3[0]/65536.0f-48.0f)*1.3541666f,(ballMask3[1]/65536.0f-80.0f)*1.2f,0.1f);
        indicatorTransform.postScale(0.13f,0.13f,0.13f);
        indicatorTransform.postRotate(-90.0f,1.0f,0.0f,0.0f);
        graphics3D.render(bodyBuffers[5],quadStrip,bodyAppearance,indicatorTransform);

        ballTransform.setIdentity();
    
	    ballTransform.postTranslate((ballMask3[0]/65536.0f-48.0f)*1.3541666f,(ballMask3[1]/65536.0f-80.0f)*1.2f,
	            ballMask3[2]/65536.0f*1.5f+0.4f);
        ballTransform.postScale(0.26f,0.26f,0.26f); 
        ballTransform.postRotate(angles[0],1.0f,0.0f,0.0f);
        ballTransform.postRotate(angles[1],0.0f,1.0f,0.0f);
        updateBallRoll(); 
        // The ball is the only draw wrapped in a catch, so a failure there still reaches
        // releaseTarget.
        try {
	    graphics3D.render(ballMesh,ballTransform);
        } catch (Exception e) { 
           System.out.println("failed at render ball "+e);
           }       
	    renderSprites();
        if (!inReplay) 
           drawEdgeMarkers(phoneGraphics); 
		projectToScreen(0.0f,-96.0f,0.0f,float20);
		if ((float20[0]-20.0f)<240.0f&&(float20[0]+20.0f)>0&&(float20[1]+20.0f)>0&&(float20[1]-20.0f)<320.0f) {
	    		graphics3D.render(crowdMesh, bottomWallTransform);
	    }
		projectToScreen(0.0f,96.0f,0.0f,float20);
		// The far crowd uses a 60 pixel horizontal margin instead of 20.
		if ((float20[0]-60.0f)<240.0f&&(float20[0]+60.0f)>0&&(float20[1]+20.0f)>0&&(float20[1]-20.0f)<320.0f) {
	    		graphics3D.render(crowdMesh, sceneTransform);
	    	}
		// renderSprites can run a second time here, in mode 4 or chase.
		if ((gameData.mode2==4)||(chase)) {
           renderSprites();
       }
      // drawEdgeMarkers can run twice in one frame: once above outside replay, and again here.
      if (((animSpeed==8192)||(animSpeed==32768))&&(currentSide==0)) {
		  drawEdgeMarkers(phoneGraphics); 
	  }           

      if (chase) {
              indicatorTransform.setIdentity();
              // Picks the end of the pitch by which half the ball's y is in. Unlike ballMask3,
              // ballX is used without the 65536 scale.
              if ((ballMask3[1]/65536.0f-80.0f)<0) {
            	 indicatorTransform.postTranslate(ballX/2.0f*1.3541666f,-96.0f,(ballSpeed/5.0f)*1.5f);
              	indicatorTransform.postRotate(180.0f,1.0f,0.0f,0.0f);
          		indicatorTransform.postRotate(90.0f+(90.0f-(cameraAngle)),0.0f,0.0f,1.0f);
          		indicatorTransform.postRotate(35.0f,1.0f,0.0f,0.0f);
                  indicatorTransform.postScale(0.2f,0.2f,0.2f);
              }   	   
              else {
            	 indicatorTransform.postTranslate(ballX/2.0f*1.3541666f,96.0f,(ballSpeed/5.0f)*1.5f);
              	indicatorTransform.postRotate(180.0f,1.0f,0.0f,0.0f);
          		indicatorTransform.postRotate(90.0f+(90.0f-(cameraAngle)),0.0f,0.0f,1.0f);
          		indicatorTransform.postRotate(35.0f,1.0f,0.0f,0.0f);
                  indicatorTransform.postScale(0.2f,0.2f,0.2f);            	  
              }
              graphics3D.render(armBuffer,quadStrip,armAppearance,indicatorTransform);
	     }
        // Pairs with the bindTarget at the start; all 3D drawing for the frame happens between the
        // two.
        graphics3D.releaseTarget();

	}

}
