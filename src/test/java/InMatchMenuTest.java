import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the in-match menu: return to the same match, or quit it after the confirmation. */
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
		choose(15);
		waitType(CMenu.TYPE_MENU_INGAME);
		choose(13);
		waitType(CMenu.TYPE_EXIT_MATCH);
		choose(16);
		waitType(CMenu.TYPE_LOGO);
		waitType(CMenu.TYPE_MENU_MAIN);
	}
}
