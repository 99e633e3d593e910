/*
 * Starts the MIDlet with no stored settings and answers yes in the sound dialog, which turns music
 * and sounds on. The splash music plays, the logo and splash give way to the main menu, and its
 * item ids and cursor are checked.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 1: the sound dialog, then logo, splash and the main menu. */
public class StartTest extends MidletHarness
{
	@Test
	public void soundDialogThenLogoSplashAndMainMenu() throws Exception
	{
		start();
		waitType(CMenu.TYPE_SOUND);
		assertEquals("Включить звуки?", get(menu, "text"));
		// Down then fire answers yes.
		tap(DOWN);
		tap(FIRE);
		assertEquals(CMenu.TYPE_LOGO, type());
		assertTrue(menu.Melody && menu.Sounds);
		tick(20);
		assertEquals("the splash music plays", Player.STARTED, menu.sndSplash.getState());

		waitType(CMenu.TYPE_SPLASH);
		waitType(CMenu.TYPE_MENU_MAIN);
		assertEquals(5, ((Byte) get(menu, "itemCount")).byteValue());
		int[] ids = (int[]) get(menu, "itemIds");
		// Item 3 isn't in the main menu.
		assertArrayEquals(new int[] { 0, 1, 2, 4, 5 }, new int[] { ids[0], ids[1], ids[2], ids[3], ids[4] });
		tap(DOWN);
		assertEquals(1, cursor());
	}
}
