/*
 * Connects the MIDlet lifecycle to one canvas: the first start builds it and makes it current, a
 * pause sets its flag and stops its sound, and a later start shows whatever screen was current
 * again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Hockey extends MIDlet
{
	private CCanvas canvas = null;
	
	public Hockey()
	{
		super();
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public void pauseApp()
	{
		canvas.pause=true;
		canvas.sndStop();
	}

	public void startApp()
			throws MIDletStateChangeException
	{
		Displayable curr = Display.getDisplay(this).getCurrent();
		// A null current screen marks the first start.
		if (curr == null)
		{
			canvas = new CCanvas(this);
			CCanvas.cleanMem();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.pause = false;
		}
		else
		{
			Display.getDisplay(this).setCurrent(curr);
			if (curr == canvas)
			{
				// The match clock goes on from where the pause stopped it
				canvas.resumeGame();
				canvas.pause = false;
			}
		}
	}
}
