/*
 * Drives the phone's pause and resume through MicroEmulator's MIDlet access. Pausing stops the
 * splash music and the menu's ticks, and resuming restores the same canvas and screen. During a
 * match, a four-second pause costs the clock at most a second.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 11: the phone pauses the MIDlet (no ticks, no music) and resumes it on the same screen. */
public class PauseTest extends MidletHarness
{
	@Test
	public void pauseStopsTicksAndMusicAndStartResumes() throws Exception
	{
		startToMainMenu();
		choose(2);
		tap(RIGHT);
		// Music turned on in the options starts the splash tune.
		waitFor("music plays", () -> menu.sndSplash != null);
		MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);

		phone.pauseApp();
		assertNull("music stopped", menu.sndSplash);
		tick(1);
		// An animation frame taken after one tick; it must not change while paused.
		Object frame = get(menu, "animFrame");
		tick(6);
		assertEquals("no ticks while paused", frame, get(menu, "animFrame"));

		phone.startApp();
		// Resuming shows the same canvas.
		assertSame(canvas, javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent());
		tick(6);
		assertNotEquals("ticks again", frame, get(menu, "animFrame"));
		assertEquals(CMenu.TYPE_MENU_OPTIONS, type());
	}

	@Test
	public void aMatchClockGoesOnFromWhereThePauseStoppedIt() throws Exception
	{
		startToMainMenu();
		newFriendly();
		choose(11);
		waitState(CGame.GS_PLAY);
		MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
		phone.pauseApp();
		tick(1);
		// Seconds left at the pause; four seconds of pause then must not be counted.
		int left = ((Integer) get(game, "timeLeft")).intValue();
		Thread.sleep(4000);
		phone.startApp();
		tick(4);
		assertTrue("at most a second lost", left - ((Integer) get(game, "timeLeft")).intValue() <= 1);
	}
}
