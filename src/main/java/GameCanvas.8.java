import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.VertexArray;
import javax.microedition.midlet.MIDlet;

class GameCanvas extends Canvas implements Runnable {

  public static MIDlet midlet;
  private static boolean initialized;
  private static Thread gameThread;
  private static byte[] keyMap;             // key code to game-key mapping table
  public static int keyState;               // current mapped key state
  public static GameState gameData;
  public static SoundManager sound;
  public static boolean idle = false;
  public static int loadStep;               // current asset loading step
  private static int splashTime;
  private static int splashIndex;
  private static int loadDelay;
  public static int gameState;              // current high-level game state
  public static int halfTime;               // target game state after loading
  public static int currentTeam;
  private static int stateTimer;
  public static byte tipIndex;
  /**
   * Also used as text ids for the loading tips, so tipIndex must stay between 0 and 10.
   */
  public static int[] crowdSoundIds = {109, 110, 111, 113, 112, 114, 115, 117, 116, 118, 119};
  private static Image[] splashImages;
  private static boolean loadingDone;
  private static Image bgImage;
  private static byte[] kitData;
  public static Image replayImage;
  public static byte blinkCounter;          // frame counter for the blinking replay icon
  public static Image goalImage;            // goal celebration image
  public static Image scoreImage;
  private static Image penaltiesImage;
  private static byte[] stageData;
  private static byte[] teamData;
  private static byte[] penaltiesData;
  private static boolean penaltyMode;
  private static int[] startPos;
  private static byte[] playerStates;
  private static byte[] animFrames = {30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
  private static short[] spriteCoords = {426, 392, 424, 390, 1733, 56, 1731, 55};
  private static int[] ballState;
  private static int[][] teamRefs;
  public static int[][] teams;
  public static int[][][] entities;
  private static byte[][] rowMarks;
  private static byte[][] columnMarks;
  private static byte[][] teamBuffers;
  private static int[][] playerSlots;
  private static int[] playerOrder;
  private static byte[] smallFlags;
  private static int[] playerValues;
  private static byte[] columnFlags;
  private static int selectedTeam;
  private static byte[] rowOffsets;
  private static byte[] columnOffsets;
  private static byte[] slotTable;
  public static byte pitchId;
  private static int[] replayBuffer;        // ring buffer of 4-int records, frames start with -32768
  private static int replayPos;
  private static int replayStart;
  private static int replayEnd;
  private static byte replayMode;
  private static int menuIndex;
  private static int viewOffset;
  private static int elapsedTicks;
  private static int obtainedPoints;
  public static int msPerTick;
  private static int winnerSide;
  private static int matchResult;
  public static int attackRange;
  public static int cursorSpeed;
  private static boolean animating;
  private static boolean injuryShown;
  private static boolean injuryPending;
  private static boolean injuryActive;
  private static int offsetX;
  private static int offsetY;
  private static Image hudBarImage;
  private static Image bulletIcon;
  private static Image divider;
  private static Image hudSheet;
  private static Image barImage;
  private static byte[] hudData;
  public static boolean visibilityChanged;
  public static boolean progressFull = false;
  private static int[] tileCache;
  private static byte[] atanTable;
  public static boolean askLanguage = false;
  public static boolean firstLoad = true;
  public static boolean languageForced = true;
  private static VertexArray vertexArray;
  public static boolean scenesInitialized = false;
  private static float angle;
  private static float[] vector = new float[3];
  private static boolean replayRewound = false;
  private static int[][] points = new int[1600][3];
  private static int[][] markers = new int[32][3];
  private static boolean replaying = false;
  private static int loadedPitch = -1;
  private static int[] weights =
   {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
  public static boolean painting;
  public static byte[] formsBytes;

  public static void drawResult(Graphics g, int x, int y, int anchor)
  {
    int textIndex;
    if(matchResult == 0)
    {
      textIndex = 0;
    }
    else
    {
      // In mode 5, with equal values in field 8 for both teams, text 2 or 3 is picked by
      // winnerSide.
      if(GameState.matchMode == 5 && teams[0][8] == teams[1][8])
      {
        textIndex = winnerSide == 0 ? 2 : 3;
      }
      else
      {
        textIndex = 1;
      }
    }
    byte[] text = GameState.resultTexts[textIndex];
    // The first byte of each result text holds its length, and the text starts at offset 1.
    GameState.drawText(g, text, 1, GameState.resultTexts[textIndex][0] & 0xff, 120, 160, 17);
  }

  // Finds the latest frame and steps back up to 120 frames to start the replay from.
  private static void rewindReplay()
  {
    replayRewound = true;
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
        entities[id / 11][id % 11][0] = x;
        entities[id / 11][id % 11][1] = y;
        // The packed fourth word splits into three fields. Bits 16 and up go to field 25, keeping
        // their sign through the arithmetic shift. Bits 8 to 15 go to field 17 and the low byte to
        // field 8, so 0x00030205 gives 3, 2 and 5.
        entities[id / 11][id % 11][25] = buffer[pos + 3] >> 16;
        entities[id / 11][id % 11][17] = buffer[pos + 3] >> 8 & 0xff;
        entities[id / 11][id % 11][8] = buffer[pos + 3] & 0xff;
      }
      else if(id == 22)
      {
        ballState[0] = x;
        ballState[1] = y;
        ballState[2] = buffer[pos + 3];
      }
    }
    renderScene(g);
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
    if((blinkCounter++ & 0xf) > 7)
    {
      g.drawImage(replayImage, 2, 20, 20);
    }
  }

  public static void mark(Graphics g, int event, int textIndex)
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
      } while(GameState.textLines[textIndex][length++] != 0);
      GameState.drawText(g, GameState.textLines[textIndex], 0, length - 1, 120, textY + lineHeight, 17);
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
      g.drawImage(goalImage, 120, 140, 3);
    }
    else
    {
      byte[] text = GameState.eventTexts[event];
      GameState.drawText(g, text, 1, GameState.eventTexts[event][0] & 0xff, 120, textY, 17);
    }
  }

  private static void resetTeamPositions(int[][] players, int[] team)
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
        applyConfig(players[index], team, startPos[0], startPos[1], 4);
      }
      else
      {
        // Index 0 starts at 16 << 16 for the selected team and at 48 << 16 otherwise, and at 158
        // << 16 on the other axis. Its fields 24 and 18 are reset.
        if(teamId == selectedTeam)
        {
          startPos[0] = 1048576;
        }
        else
        {
          startPos[0] = 3145728;
        }
        startPos[1] = 10354688;
        setPosition(players[index], startPos[0], startPos[1]);
        applyConfig(players[index], team, startPos[0], startPos[1], 3);
        players[index][24] = -1;
        players[index][18] = 0;
      }
    }
  }

  public void hideNotify() {
    visibilityChanged = true;
    painting = false;
    // Setting idle during a match makes the run loop leave it through menu loading, and sound is
    // switched off while hidden.
    idle = true;
    SoundManager.stop();
    if(gameData != null && sound != null)
    {
      SoundManager.stop();
    }
    GameState.formatVersion = 0;
    SoundManager.setActive(false);
  }

  public void showNotify() {
    visibilityChanged = true;
    painting = false;
    if(gameState == 5)
    {
      // Rebases the time origin so elapsedTicks carries over the pause: 100 ticks at 50 ms put the
      // origin 5000 ms before now.
      obtainedPoints = (int)System.currentTimeMillis() - elapsedTicks * msPerTick;
    }
    stopThreads();
    // Clears any key that was down when the screen was hidden.
    keyState = 0;
    idle = true;
    if(gameData != null)
    {
      GameState.dirtyCount = 10;
    }
    if(gameState == 2 && currentTeam != 3)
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
      // Only the low 8 bits of the key code index keyMap, so negative codes also land in 0 to 255.
      // The mapped value replaces keyState, so only one key is held at a time.
      keyState = keyMap[keyCode & 0xff] & 0xff;
    }
  }

  public void run() {
    try
    {
      while(gameThread != null)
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
            System.out.println((new StringBuffer()).append("caught exception in run ").append(exception).toString());
          }
          // A match never runs hidden or idle: it goes to menu loading (state 1) with state 3 as
          // the target.
          if((gameState == 5 || gameState == 9) && (idle || !isShown()))
          {
            idle = false;
            halfTime = 3;
            currentTeam = 5;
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
          if(50 - ((int)System.currentTimeMillis() - frameStart) < 0)
          {
            int overrun = 0;
          }
          if(gameState == 10)
          {
            shutdown();
            midlet.notifyDestroyed();
          }
        }
        catch(Exception exception)
        {
          System.out.println((new StringBuffer()).append("run exception ").append(exception).toString());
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
          GameState.render(g, keyState);
          // Each key press is handed to the menu once.
          keyState = 0;
          break;

        case 4:
          updateGameLoading(g);
          break;

        case 5:
        case 9:
          replaying = false;
          // Bit 0x40 sets idle, which the run loop turns into leaving the match.
          if((keyState & 0x40) != 0)
          {
            idle = true;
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
          renderFrame2(g);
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
            GameState.drawAnimatedIcon = 1;
            g.setClip(15, 160, 210, 160);
            if(!firstLoad)
            {
              // The tip id comes from crowdSoundIds indexed by tipIndex. The text is prefixed by a
              // little-endian 16-bit length, so bytes 0x2C 0x01 give 300.
              int offset = GameState.textOffset(crowdSoundIds[tipIndex], 0);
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
              GameState.drawTextById(g, 92, 120, 160, 17);
            }
            int titleOffset = GameState.textOffset(92, 0);
            GameState.drawTextAt(g, titleOffset, 238, 40, 24);
          }
        }
      }
    }
    catch(Exception exception)
    {
      System.out.println((new StringBuffer()).append("caught exception at line 11618   ").append(exception).toString());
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
      if(currentTeam != 3 && currentTeam != 6)
      {
        if(loadStep == 0)
        {
          GameState.releaseMenuAssets();
        }
        if(loadGameStep(true, loadStep))
        {
          changeState(halfTime);
        }
      }
      else
      {
        // Teams 3 and 6 load without the full flag. The pitch, kits, penalties and match arrays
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
            halfTime = 9;
          }
          else
          {
            halfTime = 5;
          }
          changeState(halfTime);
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
      unloadCourt(halfTime != 3 && halfTime != 8);
      if(GameState.loadMenuStep(loadStep))
      {
        if(currentTeam == 7)
        {
          GameState.updateFrame();
        }
        System.gc();
        changeState(halfTime);
      }
    }
  }

  private static void drawSplash(Graphics g) {
    // Millisecond values are cut to int; the difference stays right across a wrap of the int.
    int elapsed = (int)System.currentTimeMillis() - splashTime;
    try
    {
      g.setGrayScale(255);
      g.fillRect(0, 0, 240, 320);
      int imageY = 160;
      if(splashIndex == 2)
      {
        imageY = 160;
      }
      if(splashIndex == 2)
      {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(splashImages[splashIndex], 120, 160, 2 | 1);
      }
      else
      {
        g.drawImage(splashImages[splashIndex], 120, imageY, 2 | 1);
      }
    }
    catch(Exception exception)
    {
      System.out.println((new StringBuffer()).append("caught exception at line 12013   ").append(exception).toString());
      if(splashIndex >= 3)
      {
        GameState.releaseMenuAssets();
        loadStep = 0;
        splashIndex = 2;
      }
    }
    // Each splash shows for just over 2000 ms. At index 2 the scene is built once, and the timer
    // restarts so the build time is not counted.
    if(elapsed > 2000)
    {
      splashTime = (int)System.currentTimeMillis();
      splashIndex++;
      if(splashIndex == 2)
      {
        if(!scenesInitialized)
        {
          System.gc();
          initScene();
          scenesInitialized = true;
          System.gc();
        }
        splashTime = (int)System.currentTimeMillis();
      }
      if(splashIndex == 3)
      {
        for(int index = 0; index < 5; index++)
        {
          splashImages[index] = null;
        }
        splashImages = null;
        System.gc();
        idle = false;
        // The row comes from an app property. If it yields a negative row, the player is asked and
        // row 0 is used meanwhile.
        GameState.activeRow = GameState.languageIndex(midlet.getAppProperty("UNITYFORCELANGUAGE"));
        if(GameState.activeRow < 0)
        {
          askLanguage = true;
          GameState.activeRow = 0;
          languageForced = false;
        }
        // Ends the splash by loading the menu with state 2 as the target.
        halfTime = 2;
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
          // pairs map to the same soundMap entry, the away side moves to pair 5 and then the home
          // side to pair 3.
          if(soundMap[kitData[home]] == soundMap[kitData[away]])
          {
            away = 5;
          }
          if(soundMap[kitData[home]] == soundMap[kitData[away]])
          {
            away = 5;
          }
          if(soundMap[kitData[home]] == soundMap[kitData[away]])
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
          // activeRow is clamped to 0 before it indexes the suffixes, as in "/goal" + suffix +
          // ".png".
          if(GameState.activeRow < 0)
          {
            GameState.activeRow = 0;
          }
          StringBuffer goalPath = (new StringBuffer()).append("/goal");
          String[] goalSuffixes = GameState.menuFileSuffixes;
          goalImage = Image.createImage(goalPath.append(goalSuffixes[GameState.activeRow]).append(".png").toString());
          if(GameState.activeRow < 0)
          {
            GameState.activeRow = 0;
          }
          StringBuffer winnerPath = (new StringBuffer()).append("/winner");
          String[] winnerSuffixes = GameState.menuFileSuffixes;
          scoreImage = Image.createImage(winnerPath.append(winnerSuffixes[GameState.activeRow]).append(".png").toString());
          replayImage = Image.createImage("/replay.png");
          break;
        }

      case 4:
        playerStates = loadResource("/pstate.bin", 188);
        hudSheet = Image.createImage("/hud.png");
        hudData = loadResource("/hud.bin", 48);
        barImage = Image.createImage("/hud_bar.png");
        // HUD strips are blank images, here hudData[24] * 17 wide, drawn into once at load.
        hudBarImage = Image.createImage(hudData[24] * 17, hudData[25]);
        drawHudRow(hudBarImage.getGraphics());
        bulletIcon = Image.createImage(hudData[36] * 8, hudData[37]);
        drawLifeRow(bulletIcon.getGraphics());
        divider = Image.createImage(hudData[4] * 15, hudData[5]);
        drawTimerRow(divider.getGraphics());
        break;

      case 5:
        {
          resetTables();
          // Eight 64-byte segments fill bytes 0 to 511, described by the byte pairs at 0 to 15 of
          // the file. File bytes 24 to 31 go to 512 to 519.
          atanTable = new byte[520];
          byte[] atanData = loadResource("/atan.bin", 32);
          System.arraycopy(atanData, 24, atanTable, 512, 8);
          int entry = 0;
          int offset = 0;
          while(entry < 16)
          {
            buildAtanSegment(atanData, atanData[entry], offset, atanData[entry + 1]);
            entry += 2;
            offset += 64;
          }
          Object released = null;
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
          penaltiesData = loadResource("/penalties.bin", 12);
        }
        if(full)
        {
          rowMarks = new byte[24][44];
          columnMarks = new byte[32][44];
          teamBuffers = new byte[2][384];
          playerSlots = new int[2][11];
          replayBuffer = new int[8000];
          ballState = new int[19];
          rowOffsets = new byte[24];
          columnOffsets = new byte[32];
          startPos = new int[2];
          teamRefs = new int[2][];
          playerOrder = new int[11];
          smallFlags = new byte[8];
          playerValues = new int[11];
          columnFlags = new byte[32];
        }
        // rowOffsets and columnOffsets are written even when full is false, so they must remain
        // from an earlier full load.
        for(int row = 0; row < 24; row++)
        {
          if(row < 2)
          {
            rowOffsets[row] = -32;
          }
          else if(row > 21)
          {
            rowOffsets[row] = 14;
          }
          else
          {
            rowOffsets[row] = 0;
          }
        }
        for(int column = 0; column < 32; column++)
        {
          if(column < 4)
          {
            columnOffsets[column] = 56;
          }
          else if(column > 27)
          {
            columnOffsets[column] = -125;
          }
          else
          {
            columnOffsets[column] = 0;
          }
        }
        break;

      case 7:
        attackRange = 7;
        injuryShown = false;
        injuryPending = false;
        animating = false;
        cursorSpeed = 7;
        injuryActive = false;
        bgImage = Image.createImage("/injury.png");
        break;

      case 8:
        {
          // The last frame shows a full bar, loadStep goes back to 0, and the font released in
          // step 0 is restored.
          progressFull = true;
          SoundManager.stop();
          loadStep = 0;
          loadingDone = false;
          GameState.fontData = null;
          GameState.fontData = loadResource("/font.bin", 844);
          GameState.fontImages = new Image[4];
          GameState.fontImages[0] = null;
          GameState.fontImages[1] = null;
          GameState.fontImages[2] = null;
          GameState.fontImages[0] = Image.createImage("/font.png");
          GameState.drawAnimatedIcon = 0;
          return true;
        }

      default:
        break;
      }
    }
    catch(Exception exception)
    {
      System.out.println((new StringBuffer()).append("caught exception at line 12554   ").append(exception).toString());
      return false;
    }
    // Step 2 has no work and only advances; step 8 returns before this, leaving loadStep at 0 for
    // the next load.
    loadStep++;
    return false;
  }

  public static void unloadCourt(boolean full) {
    if(loadStep == 0)
    {
      progressFull = false;
    }
    replayImage = null;
    goalImage = null;
    bgImage = null;
    scoreImage = null;
    stageData = null;
    playerStates = null;
    tileCache = null;
    atanTable = null;
    slotTable = null;
    hudSheet = null;
    barImage = null;
    hudData = null;
    bulletIcon = null;
    hudBarImage = null;
    divider = null;
    // With full false, the match arrays are kept for a later load without the full flag.
    if(full)
    {
      teamData = null;
      penaltiesImage = null;
      penaltiesData = null;
      rowMarks = null;
      columnMarks = null;
      teamBuffers = null;
      playerSlots = null;
      replayBuffer = null;
      ballState = null;
      columnOffsets = null;
      rowOffsets = null;
      startPos = null;
      if(teamRefs != null)
      {
        int[][] refs = teamRefs;
        teamRefs[1] = null;
        refs[0] = null;
      }
      teamRefs = null;
      playerOrder = null;
      smallFlags = null;
      playerValues = null;
      columnFlags = null;
    }
    System.gc();
  }

  public static void loadForms()
  {
    formsBytes = loadResource("/forms.bin", 385);
  }

}
