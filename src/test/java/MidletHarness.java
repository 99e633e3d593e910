import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real Hockey MIDlet in MicroEmulator's headless launcher, with the
 * device descriptor from stubs/ and record stores in a fresh folder, and drives its canvas with
 * the phone's key codes.
 */
public abstract class MidletHarness
{
	/**
	 * The canvas receives -1 for the left soft key.
	 */
	protected static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
			RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, SOFT_LEFT = -1;

	protected Hockey midlet;
	protected CCanvas canvas;
	protected CMenu menu;
	protected CGame game;

	static
	{
		try
		{
			// Record stores go under user.home, so every test JVM starts from empty stores.
			System.setProperty("user.home", Files.createTempDirectory("hockey").toString());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The MIDlet keeps ticking after a test; the next test starts its own. */
	@After
	public void stopTicks()
	{
		// The MIDlet keeps its own thread running, so pausing it stops the ticks from spilling
		// into the next test.
		if (canvas != null)
		{
			canvas.pause = true;
		}
	}

	/** Starts the MIDlet as the phone does and waits for its canvas. */
	protected void start() throws Exception
	{
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--device", "device/hockey.xml", "Hockey" });
		midlet = (Hockey) MIDletBridge.getCurrentMIDlet();
		// This waits up to 5 s (200 × 25 ms) for the canvas to be shown.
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
		waitFor("the logo takes keys", () -> type() == CMenu.TYPE_LOGO && ((Boolean) get(menu, "active")).booleanValue());
		tap(FIRE);
		waitType(CMenu.TYPE_SPLASH);
		tap(FIRE);
		waitType(CMenu.TYPE_MENU_MAIN);
	}

	/** Moves the cursor to the item with the given id and fires it. */
	protected void choose(int itemId) throws Exception
	{
		cursorTo(itemId);
		tap(FIRE);
	}

	protected void cursorTo(int itemId) throws Exception
	{
		int[] ids = (int[]) get(menu, "itemIds");
		// After 20 steps the search stops. An id not in the menu goes unreported, and choose fires
		// whatever item the cursor is on.
		for (int i = 0; i < 20 && ids[cursor()] != itemId; i++)
		{
			tap(DOWN);
		}
	}

	/** Presses and releases a key, each once the game's thread has handled what came before. */
	protected void tap(int key) throws Exception
	{
		canvas.keyPressed(key);
		// A key counts as handled once its pending flag clears, or once repeats have begun while
		// it is held.
		waitFor("key handled", () -> !((Boolean) get(canvas, "keyPending")).booleanValue() || ((Byte) get(canvas, "keyRepeatCounter")).byteValue() != 0);
		canvas.keyReleased(key);
		waitFor("release handled", () -> !((Boolean) get(canvas, "keyReleasePending")).booleanValue());
		tick(1);
	}

	protected void tick(int ticks) throws Exception
	{
		// One tick is taken as 50 ms of wall time.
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

	/** Waits up to 20 seconds for a condition the game's own thread brings about. */
	protected void waitFor(String what, BooleanSupplier condition) throws Exception
	{
		// The limit is 800 polls × 25 ms = 20 s.
		for (int i = 0; i < 800 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(25);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	protected void waitType(final byte type) throws Exception
	{
		waitFor("menu type " + type, () -> type() == type);
	}

	/** Waits for the match to reach a state. */
	protected void waitState(final byte state) throws Exception
	{
		// game.state counts only while the game screen is up.
		waitFor("game state " + state, () -> type() == CMenu.TYPE_GAME && game.state == state);
	}

	/** Ends the running period now by moving its clock's start back. */
	protected void endPeriod()
	{
		set(game, "timerStart", new Long(System.currentTimeMillis() - 1000000L));
	}

	/** Opens the friendly match menu from the main menu. */
	protected void newFriendly() throws Exception
	{
		choose(0);
		waitType(CMenu.TYPE_MENU_GAME);
		choose(8);
		waitType(CMenu.TYPE_MENU_FRIENDLY_MATCH);
	}

	/** Opens a new championship from the main menu; the player's team is SUI (group A). */
	protected void newChampionship() throws Exception
	{
		choose(0);
		waitType(CMenu.TYPE_MENU_GAME);
		choose(7);
		waitType(CMenu.TYPE_MENU_CHAMPIONSHIP);
	}

	/** Waits for play, then ends the match now with the given score; the game's own end runs. */
	protected void endMatch(int mine, int theirs) throws Exception
	{
		waitState(CGame.GS_PLAY);
		// Pausing and waiting a tick lets any frame in progress finish before the fields change.
		canvas.pause = true;
		tick(1);
		set(game, "teamGoals", new Byte((byte) mine));
		set(game, "enemyGoals", new Byte((byte) theirs));
		set(game, "period", new Byte((byte) 3));
		endPeriod();
		canvas.pause = false;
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
		// getDeclaredField looks only in the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
