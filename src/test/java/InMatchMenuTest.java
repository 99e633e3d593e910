import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 7: the in-match menu: return to the same match, or quit it after the confirmation; the next
 * match then loads its own kit.
 */
public class InMatchMenuTest extends MidletHarness
{
	@Test
	public void returnResumesTheMatchAndQuitAsksFirst() throws Exception
	{
		startToMainMenu();
		newFriendly();
		choose(11);
		waitState(CGame.GS_PLAY);
		set(game, "enemyGoals", new Byte((byte) 2));

		tap(SOFT_LEFT);
		assertEquals(CMenu.TYPE_MENU_INGAME, type());
		choose(12);
		assertEquals(CGame.GS_PLAY, game.state);
		assertEquals("the same match", 2, ((Byte) get(game, "enemyGoals")).byteValue());

		tap(SOFT_LEFT);
		waitType(CMenu.TYPE_MENU_INGAME);
		choose(13);
		waitType(CMenu.TYPE_EXIT_MATCH);
		assertEquals("Вы уверены?", get(menu, "text"));
		// Item 15 declines and goes back to the in-match menu; item 16 quits through the logo.
		choose(15);
		waitType(CMenu.TYPE_MENU_INGAME);
		choose(13);
		waitType(CMenu.TYPE_EXIT_MATCH);
		// The sheet is kept to check that the next match replaces it.
		Image kit = homeSheet();
		choose(16);
		waitType(CMenu.TYPE_LOGO);
		waitType(CMenu.TYPE_MENU_MAIN);

		// the next match, with another team of the player's, wears that team's kit
		newFriendly();
		choose(9);
		waitType(CMenu.TYPE_TEAM_SELECTION);
		tap(RIGHT);
		tap(SOFT_LEFT);
		waitType(CMenu.TYPE_MENU_FRIENDLY_MATCH);
		choose(11);
		waitState(CGame.GS_PLAY);
		assertNotSame(kit, homeSheet());
		int[] pixel = new int[1];
		// The sheet's top-left pixel must take the team's colour entry [0][3].
		homeSheet().getRGB(pixel, 0, 1, 0, 0, 1, 1);
		byte[] colour = CGame.plcolors[game.teamPlayer][0][3];
		// The mask drops the alpha byte, which getRGB includes.
		assertEquals(((colour[0] & 0xFF) << 16) | ((colour[1] & 0xFF) << 8) | (colour[2] & 0xFF), pixel[0] & 0xFFFFFF);
	}

	private static Image homeSheet() throws Exception
	{
		Field sheets = CPlayer.class.getDeclaredField("homeImages");
		sheets.setAccessible(true);
		return ((Image[]) sheets.get(null))[0];
	}
}
