/*
 * Hosts the game as a MIDlet: startApp shows the GameScreen and runs it on a thread, and
 * destroyApp sets its quit flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PuzzleMania2 extends MIDlet
{
	public Display display;
	private GameScreen gameScreen;
	private Thread gameThread = null;
	
	public PuzzleMania2()
	{
		this.display = Display.getDisplay(this);
		this.gameScreen = new GameScreen(this);
	}
	
	public final void startApp()
	{
		this.display.setCurrent(this.gameScreen);
		// Resuming after a pause must not start a second game thread.
		if(this.gameThread == null)
		{
			this.gameThread = new Thread(this.gameScreen);
			this.gameThread.start();
		}
	}
	
	public final void pauseApp()
	{
	}
	
	public final void destroyApp(boolean unconditional)
	{
		this.gameScreen.quitRequested = true;
	}
}
