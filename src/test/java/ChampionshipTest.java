/*
 * Drives a championship through the running MIDlet: a group's fixtures in order, the points table,
 * elimination from the preliminary group and from qualification, and simulated quarterfinals.
 * Several tests pause the canvas and rewrite the game's scores, fixtures and counters directly,
 * then let the game's own match end pick the next stage. Computer-only games are run through the
 * private playCpuGame by reflection, and one test swaps the shared static Random for a scripted
 * one.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/** Job 8: the championship's fixtures, group tables and stages, and the rules they rest on. */
public class ChampionshipTest extends MidletHarness
{
	/**
	 * From the group table, fire opens the continue menu, whose item 18 starts the next fixture.
	 */
	private void nextMatch() throws Exception
	{
		waitType(CMenu.TYPE_GROUP);
		tap(FIRE);
		waitType(CMenu.TYPE_CONTINUE);
		choose(18);
	}

	@Test
	public void groupTableThenTheFixturesNextOpponentThenTheNextStage() throws Exception
	{
		startToMainMenu();
		newChampionship();
		assertEquals('A', game.group);
		choose(11);
		waitState(CGame.GS_PLAY);
		// SUI's preliminary fixtures: LAT, ITA, SWE
		assertEquals(1, game.teamEnemy);
		endMatch(2, 0);
		waitType(CMenu.TYPE_GROUP);
		// A 2-0 win is worth three points to SUI, team 0.
		assertEquals(3, game.teamScores[0]);
		tap(FIRE);
		waitType(CMenu.TYPE_CONTINUE);
		// The continue menu lists item 18 first, then 14 and 17.
		int[] ids = (int[]) get(menu, "itemIds");
		assertEquals(18, ids[0]);
		assertEquals(14, ids[1]);
		assertEquals(17, ids[2]);
		choose(18);
		waitState(CGame.GS_PLAY);
		assertEquals(3, game.teamEnemy);
		endMatch(2, 0);
		nextMatch();
		waitState(CGame.GS_PLAY);
		assertEquals(2, game.teamEnemy);
		endMatch(2, 0);
		waitType(CMenu.TYPE_GROUP);
		assertEquals("qualification", 1, game.matchType);
		assertEquals('E', game.group);
		assertTrue("SUI in group E's top three", game.Final[0] == 0 || game.Final[1] == 0 || game.Final[2] == 0);
	}

	@Test
	public void lastPlaceInThePreliminaryGroupEndsTheTournament() throws Exception
	{
		startToMainMenu();
		newChampionship();
		choose(11);
		waitState(CGame.GS_PLAY);
		// With SUI's game counter at 2 and twenty points to each group rival, this loss leaves SUI
		// last.
		game.myGameNum = 2;
		for (int team = 1; team < 4; team++)
		{
			game.teamScores[team] = 20;
		}
		endMatch(0, 1);
		waitType(CMenu.TYPE_GROUP);
		assertTrue(game.gameOver);
		tap(FIRE);
		waitState(CGame.GS_LOSE);
		waitType(CMenu.TYPE_MENU_MAIN);
	}

	/**
	 * Plays the last qualification game of group E (A1-A3 and D1-D3) with SUI placed by the given
	 * points; the draw adds one to SUI and to LAT.
	 */
	private void endQualification(int points) throws Exception
	{
		startToMainMenu();
		newChampionship();
		choose(11);
		waitState(CGame.GS_PLAY);
		// Ticks stay paused while the championship state is rewritten, so no tick sees it half
		// set.
		canvas.pause = true;
		byte[] group = { 0, 1, 2, 12, 13, 14 };
		// Scores are indexed by team. With 20 points, the draw makes SUI 21 behind 31, 29 and 28,
		// so fourth; with 0, SUI's 1 falls below team 13's 4, so fifth.
		byte[] scores = { 0, 30, 29, 0, 40, 30, 20, 0, 10, 5, 0, 0, 28, 4, 0, 0 };
		scores[0] = (byte) points;
		for (byte i = 0; i < 16; i++)
		{
			// Every team's place is reset to its own index before the scores go in.
			CGame.teamPlace[i] = i;
			game.teamScores[i] = scores[i];
		}
		System.arraycopy(group, 0, game.Final, 0, 6);
		game.group = 'E';
		game.matchType = 1;
		game.myGameNum = 5;
		game.gameNum = 42;
		game.day = 11;
		canvas.pause = false;
		endMatch(0, 0);
		waitType(CMenu.TYPE_GROUP);
	}

	@Test
	public void fourthInQualificationPlaysTheOtherGroupsWinner() throws Exception
	{
		endQualification(20);
		assertFalse(game.gameOver);
		assertEquals("quarterfinal", 2, game.matchType);
		nextMatch();
		waitState(CGame.GS_PLAY);
		assertEquals("F1, USA", 4, game.teamEnemy);
	}

	@Test
	public void fifthInQualificationIsEliminated() throws Exception
	{
		endQualification(0);
		assertTrue(game.gameOver);
		tap(FIRE);
		waitState(CGame.GS_LOSE);
	}

	@Test
	public void aLevelSimulatedQuarterfinalStillSendsOneOfItsTeamsOn() throws Exception
	{
		endQualification(20);
		// all on equal points; the first computer pair rolls equal, then every roll differs
		for (int team = 0; team < 16; team++)
		{
			game.teamScores[team] = 0;
		}
		// The quarterfinal pairs before the simulated games, to compare each pair's order
		// afterwards.
		byte[] pairs = game.Final.clone();
		Random real = CGame.rand;
		// Only the no-argument nextInt is scripted: rolls 1 and 2 give 0 and 0, then 3 gives 1, 4
		// gives 0, 5 gives 1, so after the first pair every two rolls differ.
		CGame.rand = new Random()
		{
			private int rolls;

			public int nextInt()
			{
				return ++rolls <= 2 ? 0 : rolls % 2;
			}
		};
		try
		{
			nextMatch();
			waitState(CGame.GS_PLAY);
		}
		finally
		{
			// The Random is static, so it is put back even if the wait fails.
			CGame.rand = real;
		}
		for (int i = 0; i < 8; i += 2)
		{
			boolean kept = game.Final[i] == pairs[i] && game.Final[i + 1] == pairs[i + 1];
			boolean swapped = game.Final[i] == pairs[i + 1] && game.Final[i + 1] == pairs[i];
			assertTrue("pair " + i / 2 + "'s winner at its even index", kept || swapped);
		}
	}

	/**
	 * Counts, out of 2000 simulated games, those in which the given team gained exactly three
	 * points.
	 */
	private int wins(int team, int team1, int team2) throws Exception
	{
		Method play = CGame.class.getDeclaredMethod("playCpuGame", int.class, int.class);
		play.setAccessible(true);
		int wins = 0;
		for (int i = 0; i < 2000; i++)
		{
			int before = game.teamScores[team];
			play.invoke(game, team1, team2);
			wins += game.teamScores[team] - before == 3 ? 1 : 0;
			// Both scores go back to 0, so each game's gain is measured from the same start.
			game.teamScores[team1] = 0;
			game.teamScores[team2] = 0;
		}
		return wins;
	}

	@Test
	public void simulatedGamesFavourTheStrongerTeamOnEitherSide() throws Exception
	{
		start();
		// SWE (10, 9, 9) against ITA (2, 4, 7)
		assertTrue(wins(2, 2, 3) > 1000);
		// The same pair with the sides swapped, so the home or away order alone can't carry the
		// result; over 1000 of 2000 means a majority.
		assertTrue(wins(2, 3, 2) > 1000);
	}
}
