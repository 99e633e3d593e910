/*
 * Saves a championship from the continue menu into the "ihff_save" store and restarts the MIDlet.
 * After the restart, the game menu offers continue first, and the loaded championship has the same
 * team, stage, counters, table and fixtures.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 9: save the championship to "ihff_save" and continue it after a restart. */
public class SaveTest extends MidletHarness
{
	@Test
	public void savedChampionshipContinuesAfterARestart() throws Exception
	{
		startToMainMenu();
		newChampionship();
		choose(9);
		waitType(CMenu.TYPE_TEAM_SELECTION);
		// Five steps right pick team 5, which is in group B.
		for (int i = 0; i < 5; i++)
		{
			tap(RIGHT);
		}
		tap(SOFT_LEFT);
		waitType(CMenu.TYPE_MENU_CHAMPIONSHIP);
		assertEquals('B', game.group);
		choose(11);
		endMatch(1, 0);
		waitType(CMenu.TYPE_GROUP);
		tap(FIRE);
		waitType(CMenu.TYPE_CONTINUE);
		choose(17);
		waitType(CMenu.TYPE_CONTINUE);
		// Once saved, the save item leaves the continue menu, so two items remain.
		assertEquals("saved once, the item goes", 2, ((Byte) get(menu, "itemCount")).byteValue());
		RecordStore db = RecordStore.openRecordStore("ihff_save", false);
		assertEquals(1, db.getNumRecords());
		db.closeRecordStore();
		// Copies, since the restart reloads these fields.
		byte[] scores = (byte[]) game.teamScores.clone();
		byte[] fixtures = (byte[]) game.Final.clone();
		byte gameNum = game.gameNum;

		startToMainMenu();
		choose(0);
		waitType(CMenu.TYPE_MENU_GAME);
		// With a save stored, continue (item 19) is the first item of the game menu.
		assertEquals(19, ((int[]) get(menu, "itemIds"))[0]);
		choose(19);
		waitType(CMenu.TYPE_CONTINUE);
		assertEquals(5, game.teamPlayer);
		assertEquals(0, game.matchType);
		assertEquals(1, game.myGameNum);
		assertEquals(gameNum, game.gameNum);
		assertEquals('B', game.group);
		assertArrayEquals(scores, game.teamScores);
		assertArrayEquals(fixtures, game.Final);
		// The 1-0 win gave team 5 three points.
		assertEquals(3, game.teamScores[5]);
	}
}
