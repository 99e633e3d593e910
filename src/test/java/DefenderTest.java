import static org.junit.Assert.*;

import org.junit.Test;

/** In defence, the defender nearest the puck in x shadows it sideways, even with an attacker nearer. */
public class DefenderTest extends MidletHarness
{
	@Test
	public void theNearerDefenderNotAnAttackerShadowsThePuck() throws Exception
	{
		startToMainMenu();
		newFriendly();
		choose(11);
		waitState(CGame.GS_PLAY);
		// The pause keeps ticks from moving the players while they are placed.
		canvas.pause = true;
		tick(1);
		CPlayer[] players = (CPlayer[]) get(game, "players");
		CPuck puck = (CPuck) get(game, "puck");

		// the bottom team's attacker holds the puck; the top team defends (players 3, 4 defenders)
		int[] at = { 1, 2050, 2300, 3, 1500, 2600, 4, 500, 2600, 6, 2000, 2000 };
		for (int i = 0; i < at.length; i += 3)
		{
			players[at[i]].x = at[i + 1];
			players[at[i]].y = at[i + 2];
			players[at[i]].setSpeed(0, 0);
			players[at[i]].ownAI = false;
			players[at[i]].foulDone = false;
		}
		// Player 6 holds the puck, so the other side defends.
		players[6].capturePuck(null, puck);
		players[6].tact(puck);
		CPlayer.aimode0 = 2;
		CGame.min0 = 1;
		CGame.zonesdy = (puck.y - 3000) / 3;

		players[3].tactAI((byte) 3, players, puck);
		// Defender 3, at x 1500, is nearer the puck's x than defender 4 at 500, though attacker 1
		// at 2050 is nearer still.
		assertTrue("defender 3 moves right, toward the puck's x", players[3].VSp.vx > 0);
		assertEquals(0, players[3].VSp.vy);
		players[4].tactAI((byte) 4, players, puck);
		assertTrue("defender 4 heads for its zone", players[4].VSp.vy < 0);
	}
}
