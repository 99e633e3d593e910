/*
 * Plays a friendly in the running MIDlet from its face-off to the end of the third period. It
 * checks skating by the number keys, the shot power that builds while fire is held and the
 * released shot, and which side each goal counts for before and after the sides change at a period
 * break. Goals are made by pausing, placing the still puck at the top goal and letting the next
 * tick score it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: a friendly match from the face-off to its end. */
public class MatchTest extends MidletHarness
{
	/**
	 * Read from the game once the match has started; puckIntoTopGoal needs it.
	 */
	private CPuck puck;

	private int goals(String side)
	{
		return ((Byte) get(game, side)).byteValue();
	}

	/** Drops the puck, still, into the top goal; the next tick scores it. */
	private void puckIntoTopGoal() throws Exception
	{
		canvas.pause = true;
		tick(1);
		// The puck stops and has no owner, so nothing moves it off the spot.
		puck.setSpeed(0, 0, 0, null);
		puck.x = 1500;
		// x 1500, y 340 lies inside the top goal.
		puck.y = 340;
		canvas.pause = false;
		waitState(CGame.GS_GOAL);
	}

	@Test
	public void keysMoveAndShootGoalsCountForTheRightSideAndThreePeriodsEndIt() throws Exception
	{
		startToMainMenu();
		newFriendly();
		choose(11);
		waitState(CGame.GS_PLAY);
		puck = (CPuck) get(game, "puck");

		CPlayer me = CGame.plActive;
		int x = me.x, y = me.y;
		tap(RIGHT);
		tap(RIGHT);
		tick(4);
		assertTrue("6 skates right", me.x > x + 100);
		x = me.x;
		tap(Canvas.KEY_NUM9);
		tap(Canvas.KEY_NUM9);
		tick(4);
		assertTrue("9 skates down and right", me.x > x + 50 && me.y > y + 50);

		canvas.pause = true;
		tick(1);
		me.x = 2500;
		me.y = 1000;
		// The active player takes the puck, away from the other players.
		me.capturePuck(null, puck);
		canvas.pause = false;
		canvas.keyPressed(FIRE);
		tick(5);
		assertTrue("the power bar fills while 5 is held", ((Byte) get(game, "shotPower")).byteValue() > 2);
		canvas.keyReleased(FIRE);
		tick(6);
		// Over 300 units from the shooter, and no longer carried by it.
		assertTrue("the released shot sends the puck", puck.user != me && CVector.dist(me.x, me.y, puck.x, puck.y) > 300);

		// first period: the player's team attacks the bottom goal, so the top goal counts against it
		puckIntoTopGoal();
		assertEquals(1, goals("enemyGoals"));
		assertEquals(0, goals("teamGoals"));
		// Fire after a goal restarts play.
		tap(FIRE);
		waitState(CGame.GS_PLAY);

		endPeriod();
		waitState(CGame.GS_TIMEOUT);
		waitState(CGame.GS_PLAY);
		assertEquals(2, ((Byte) get(game, "period")).byteValue());
		puckIntoTopGoal();
		// In the second period the teams change ends, so the same goal now counts for the player.
		assertEquals(1, goals("teamGoals"));
		tap(FIRE);
		waitState(CGame.GS_PLAY);

		endPeriod();
		waitState(CGame.GS_TIMEOUT);
		waitState(CGame.GS_PLAY);
		endPeriod();
		// After the third period the friendly menu comes back.
		waitType(CMenu.TYPE_MENU_FRIENDLY_MATCH);
		assertEquals(3, ((Byte) get(game, "period")).byteValue());
	}
}
