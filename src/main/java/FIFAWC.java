/*
 * Entry point that builds the game canvas once in the constructor, makes it the current display
 * and starts its thread on each start, marks pause requests in states 5 and 9 on pause, and
 * releases the canvas's sound player on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FIFAWC extends MIDlet
{
    public GameCanvas gameCanvas;
    
    public FIFAWC()
    {
	System.gc();
	gameCanvas = new GameCanvas(this);
    }

    public void startApp()
    {
	// startApp runs again on every resume after a pause, so the thread start is repeated each time
	// as well.
	if(gameCanvas != null)
	{
	    Display.getDisplay(this).setCurrent(gameCanvas);
	    gameCanvas.startThread();
	}
    }

    public void pauseApp()
    {
		gameCanvas.visibilityChanged = true;
		
		if(gameCanvas != null)
		{
			// states 5 and 9 show the pause menu when resumed
			if(gameCanvas.gameState == 5 || gameCanvas.gameState == 9)
			{
				gameCanvas.pauseRequested = true;
				gameCanvas.visibilityChanged = true;

			}
			if(gameCanvas.gameData != null)
			{
				gameCanvas.gameData.dirtyCount = 10;
			}
		}
		gameCanvas.painting = false;

    }

    public void destroyApp(boolean unconditional)
    {
	if(gameCanvas != null)
	{
	    if(gameCanvas.soundPlayer != null)
	    {
		gameCanvas.soundPlayer.release();
	    }
	}
    }
}
