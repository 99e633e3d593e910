/*
 * Plays a friendly through its menu: the opponent and the player's team are each cycled through
 * the team selection, and no key ever makes them equal. The chosen teams and the time item then
 * show up in the started match's players and clock. A second test checks that a drawn friendly
 * played in the middle of a championship leaves the championship's game counter where it was.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 5: pick both teams of a friendly (never the same one) and its time, and start the match. */
public class FriendlyTest extends MidletHarness
{
	@Test
	public void opponentNeverEqualsPlayerAndStartBeginsTheirMatch() throws Exception
	{
		startToMainMenu();
		newFriendly();
		assertTrue(game.teamEnemy != game.teamPlayer);

		choose(10);
		waitType(CMenu.TYPE_TEAM_SELECTION);
		Set<Byte> seen = new HashSet<Byte>();
		// Sixteen taps are more than one lap of the teams, so each team the opponent can be is
		// reached.
		for (int i = 0; i < 16; i++)
		{
			tap(LEFT);
			assertTrue(game.teamEnemy != game.teamPlayer);
			seen.add(new Byte(game.teamEnemy));
		}
		// Fifteen distinct teams: every team except the player's.
		assertEquals("every other team can be the opponent", 15, seen.size());
		tap(SOFT_LEFT);
		waitType(CMenu.TYPE_MENU_FRIENDLY_MATCH);
		choose(9);
		for (int i = 0; i < 16; i++)
		{
			tap(RIGHT);
			assertTrue(game.teamEnemy != game.teamPlayer);
		}
		// One more step, so the picked teams differ from the start.
		tap(RIGHT);
		byte player = game.teamPlayer, enemy = game.teamEnemy;
		tap(SOFT_LEFT);
		waitType(CMenu.TYPE_MENU_FRIENDLY_MATCH);

		// the time item: 5 мин, a period of 300 s
		choose(-5);
		choose(11);
		waitType(CMenu.TYPE_GAME);
		assertEquals(player, game.teamPlayer);
		assertEquals(enemy, game.teamEnemy);
		CPlayer[] players = (CPlayer[]) get(game, "players");
		assertEquals(player, players[0].team);
		assertEquals(enemy, players[6].team);
		// The match clock holds the period length in seconds.
		assertEquals(300, ((Integer) get(game, "matchTime")).intValue());
		waitState(CGame.GS_PLAY);
	}

	@Test
	public void aLevelFriendlyAfterAChampionshipsKnockoutsIsADraw() throws Exception
	{
		startToMainMenu();
		newChampionship();
		// a championship left at its quarterfinals
		game.matchType = 2;
		tap(SOFT_LEFT);
		waitType(CMenu.TYPE_MENU_GAME);
		choose(8);
		waitType(CMenu.TYPE_MENU_FRIENDLY_MATCH);
		choose(11);
		endMatch(1, 1);
		waitType(CMenu.TYPE_MENU_FRIENDLY_MATCH);
		// The championship's own game counter is still 0 after the friendly.
		assertEquals(0, game.myGameNum);
	}
}
