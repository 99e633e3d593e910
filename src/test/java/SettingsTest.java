/*
 * Changes each option in the options menu and checks each change as it is made, then exits from
 * the main menu. After a restart the same values are read back from the "values" store, which
 * still holds a single record.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 4: music, sounds, volume and replay, stored in "values" on exit and read on the next start. */
public class SettingsTest extends MidletHarness
{
	@Test
	public void settingsChangeAndAreReadBackAfterExit() throws Exception
	{
		startToMainMenu();
		assertFalse(menu.Melody);
		choose(2);
		waitType(CMenu.TYPE_MENU_OPTIONS);

		tap(RIGHT);
		assertTrue(menu.Melody);
		waitFor("music on starts the splash tune", () -> menu.sndSplash != null);
		tap(LEFT);
		assertFalse(menu.Melody);
		assertNull("music off stops it", menu.sndSplash);
		tap(RIGHT);

		tap(DOWN);
		tap(FIRE);
		assertTrue(menu.Sounds);
		tap(DOWN);
		// Volume wraps round: from the default 9 two steps right give 1, and three left give 8.
		tap(RIGHT);
		tap(RIGHT);
		assertEquals(1, menu.volume);
		tap(LEFT);
		tap(LEFT);
		tap(LEFT);
		assertEquals(8, menu.volume);
		tap(DOWN);
		tap(RIGHT);
		assertFalse(menu.Replay);

		tap(SOFT_LEFT);
		waitType(CMenu.TYPE_MENU_MAIN);
		cursorTo(5);
		// Exit fires on the key press; the ticks give it time to write the settings.
		canvas.keyPressed(FIRE);
		tick(5);

		// A fresh start reads the stored settings.
		start();
		assertTrue(menu.Melody);
		assertTrue(menu.Sounds);
		assertEquals(8, menu.volume);
		assertFalse(menu.Replay);
		RecordStore db = RecordStore.openRecordStore("values", false);
		// The settings are rewritten in place as one record.
		assertEquals(1, db.getNumRecords());
		db.closeRecordStore();
	}
}
