/*
 * Pushes a level championship quarterfinal through overtime into a penalty shootout. A shared
 * setup turns SUI's first game into a quarterfinal, ends regulation 1-1 and checks the overtime
 * period. The tests then decide it in the shootout, by a goal in overtime, or after a shootout
 * counter left high by an earlier one. Between attempts the canvas is paused so the goals and the
 * round counter can be set, and the game's own logic decides whether play goes on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: a level knockout game goes to overtime, then to a penalty shootout of five attempts a side. */
public class KnockoutTest extends MidletHarness
{
	/**
	 * Both are read from the game once the match has started and are shared by the tests and the
	 * helpers.
	 */
	private CPlayer[] players;
	private CPuck puck;

	/** Makes the first championship match SUI-LAT a quarterfinal and ends regulation level. */
	private void levelQuarterfinal() throws Exception
	{
		startToMainMenu();
		newChampionship();
		choose(11);
		waitState(CGame.GS_PLAY);
		canvas.pause = true;
		for (byte i = 0; i < 8; i++)
		{
			// Final in team order, so the first pair is SUI (0) against LAT (1).
			game.Final[i] = i;
		}
		game.matchType = 2;
		game.gameNum = 43;
		game.day = 12;
		canvas.pause = false;
		endMatch(1, 1);
		players = (CPlayer[]) get(game, "players");
		puck = (CPuck) get(game, "puck");

		waitState(CGame.GS_TIMEOUT);
		waitState(CGame.GS_PLAY);
		assertEquals("overtime", CGame.GT_EXTRA_TIME, ((Byte) get(game, "gameType")).byteValue());
		// Overtime lasts 60 seconds.
		assertEquals(60, ((Integer) get(game, "matchTime")).intValue());
		// Each side has one player, 3 and 9, marked off, leaving four a side.
		assertTrue("four a side", players[3].foulDone && players[9].foulDone);
		endPeriod();
		waitState(CGame.GS_TIMEOUT);
		waitState(CGame.GS_PLAY);
		// Ending the first overtime period level starts a second.
		assertEquals(2, ((Byte) get(game, "period")).byteValue());
	}

	@Test
	public void levelAfterOvertimeTheShootoutAlternatesAndDecides() throws Exception
	{
		levelQuarterfinal();
		endPeriod();
		waitState(CGame.GS_BULIT);
		waitState(CGame.GS_PLAY);
		assertEquals(CGame.GT_BULIT, ((Byte) get(game, "gameType")).byteValue());
		CPlayer shooter = players[6];
		assertEquals("the player's shooter first", game.teamPlayer, shooter.team);
		assertSame(shooter, CGame.plActive);
		assertSame(shooter, puck.user);
		// Fire held for four ticks, then released, takes the shot.
		canvas.keyPressed(FIRE);
		tick(4);
		canvas.keyReleased(FIRE);
		waitState(CGame.GS_BULIT);
		assertNotSame("the key shot the puck", shooter, puck.user);

		waitState(CGame.GS_PLAY);
		assertEquals("then the computer's", game.teamEnemy, shooter.team);
		// Control moves to players[5] while players[6], now on the computer's team, shoots.
		assertSame(players[5], CGame.plActive);
		waitFor("the computer shoots on its own", () -> puck.user != shooter);
		waitState(CGame.GS_BULIT);

		// between attempts the player's team leads by one after ten attempts: that ends it
		waitFor("between attempts", () -> game.state == CGame.GS_BULIT && game.phase == 2 && game.xanim < 15);
		canvas.pause = true;
		tick(1);
		set(game, "teamGoals", new Byte((byte) (((Byte) get(game, "enemyGoals")).byteValue() + 1)));
		set(game, "shootoutRound", new Byte((byte) 10));
		canvas.pause = false;
		waitType(CMenu.TYPE_GROUP);
		assertEquals("semifinal", 3, game.matchType);
		nextMatch();
	}

	private boolean betweenAttempts(int parity)
	{
		// True only in the pause between attempts after a given parity of rounds: odd after the
		// first attempt, even after each pair.
		return game.state == CGame.GS_BULIT && game.phase == 2 && game.xanim < 15 && ((Byte) get(game, "shootoutRound")).byteValue() % 2 == parity;
	}

	@Test
	public void aLaterShootoutStillHasFiveAttemptsASide() throws Exception
	{
		levelQuarterfinal();
		// the attempt count as an earlier shootout of the session left it
		set(game, "shootoutRound", new Byte((byte) 12));
		endPeriod();
		waitFor("after the first attempt", () -> betweenAttempts(1));
		waitFor("after the first pair", () -> betweenAttempts(0));
		canvas.pause = true;
		tick(1);
		set(game, "teamGoals", new Byte((byte) (((Byte) get(game, "enemyGoals")).byteValue() + 1)));
		canvas.pause = false;
		waitState(CGame.GS_PLAY);
		assertEquals("a third attempt", CGame.GT_BULIT, ((Byte) get(game, "gameType")).byteValue());
	}

	@Test
	public void anOvertimeWinGoesOnToTheSemifinal() throws Exception
	{
		levelQuarterfinal();
		set(game, "teamGoals", new Byte((byte) 2));
		endPeriod();
		waitType(CMenu.TYPE_GROUP);
		assertEquals("semifinal", 3, game.matchType);
		nextMatch();
	}

	/** The semifinal against the other quarterfinal's winner, with regular periods. */
	private void nextMatch() throws Exception
	{
		// After the win, Final[1] holds the other quarterfinal's winner.
		byte enemy = game.Final[1];
		tap(FIRE);
		waitType(CMenu.TYPE_CONTINUE);
		choose(18);
		waitState(CGame.GS_PLAY);
		assertEquals(enemy, game.teamEnemy);
		// Back to a regular 180-second period.
		assertEquals(180, ((Integer) get(game, "matchTime")).intValue());
	}
}
