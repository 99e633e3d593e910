import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 8: the championship's fixtures, group tables and stages, and the rules they rest on. */
public class ChampionshipTest extends MidletHarness
{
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
		assertTrue(wins(2, 3, 2) > 1000);
	}
}
