import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real Hockey MIDlet in MicroEmulator's headless launcher, with the
 * device descriptor from stubs/ and record stores in a fresh folder, and drives its canvas with
 * the phone's key codes.
 */
public abstract class MidletHarness
{
	protected static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
			RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, SOFT_LEFT = -1, SOFT_RIGHT = -4;

	protected Hockey midlet;
	protected CCanvas canvas;
	protected CMenu menu;
	protected CGame game;

	static
	{
		try
		{
			System.setProperty("user.home", Files.createTempDirectory("hockey").toString());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Starts the MIDlet as the phone does and waits for its canvas. */
	protected void start() throws Exception
	{
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--device", "device/hockey.xml", "Hockey" });
		midlet = (Hockey) MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() == null; i++)
		{
			Thread.sleep(25);
		}
		canvas = (CCanvas) Display.getDisplay(midlet).getCurrent();
		menu = (CMenu) get(canvas, "menu");
		game = (CGame) get(menu, "gameView");
	}

	/** Starts the MIDlet, answers the sound dialog with No and skips the logo and splash. */
	protected void startToMainMenu() throws Exception
	{
		start();
		waitType(CMenu.TYPE_SOUND);
		tap(FIRE);
		waitType(CMenu.TYPE_LOGO);
		tick(30);
		tap(FIRE);
		tick(2);
		tap(FIRE);
		waitType(CMenu.TYPE_MENU_MAIN);
	}

	/** Moves the cursor to the item with the given id and fires it. */
	protected void choose(int itemId) throws Exception
	{
		int[] ids = (int[]) get(menu, "itemIds");
		for (int i = 0; i < 20 && ids[cursor()] != itemId; i++)
		{
			tap(DOWN);
		}
		tap(FIRE);
	}

	protected void tap(int key) throws Exception
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		tick(3);
	}

	protected void tick(int ticks) throws Exception
	{
		Thread.sleep(50L * ticks);
	}

	protected byte type()
	{
		return ((Byte) get(menu, "type")).byteValue();
	}

	protected byte cursor()
	{
		return ((Byte) get(menu, "cursor")).byteValue();
	}

	protected void waitType(byte type) throws Exception
	{
		for (int i = 0; i < 400 && type() != type; i++)
		{
			Thread.sleep(25);
		}
		org.junit.Assert.assertEquals("menu type", type, type());
	}

	/** Waits up to the given number of seconds for the match to reach a state. */
	protected void waitState(byte state, int seconds) throws Exception
	{
		for (int i = 0; i < seconds * 40 && !(type() == CMenu.TYPE_GAME && game.state == state); i++)
		{
			Thread.sleep(25);
		}
		org.junit.Assert.assertEquals("game state", state, game.state);
	}

	/** Ends the running period now by moving its clock's start back. */
	protected void endPeriod()
	{
		set(game, "timerStart", new Long(System.currentTimeMillis() - 1000000L));
	}

	protected static Object get(Object o, String name)
	{
		try
		{
			return field(o, name).get(o);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	protected static void set(Object o, String name, Object value)
	{
		try
		{
			field(o, name).set(o, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object o, String name) throws Exception
	{
		Class c = o instanceof Class ? (Class) o : o.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
