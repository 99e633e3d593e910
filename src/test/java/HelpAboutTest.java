/*
 * Checks the help and about screens: their text is broken into rows within the screen width, the
 * cursor scrolls only while rows remain hidden, and fire or the left soft key goes back to the
 * main menu. The layout routine is also tested on its own with words wider than a row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 2 and 3: the help and about texts, laid out into lines, scrolled and left. */
public class HelpAboutTest extends MidletHarness
{
	/**
	 * For these screens the item count is the number of laid-out rows.
	 */
	private int lines()
	{
		return ((Byte) get(menu, "itemCount")).byteValue();
	}

	/** Scrolls down past the end and back up; the cursor stops once the last line shows. */
	private void scroll(int lines) throws Exception
	{
		for (int i = 0; i < lines; i++)
		{
			tap(DOWN);
		}
		// The cursor stops thirteen short of the row count, e.g. at 4 for the 17 about rows, and
		// one tap up gives 3.
		assertEquals(Math.max(0, lines - 13), cursor());
		tap(UP);
		assertEquals(Math.max(0, lines - 14), cursor());
	}

	@Test
	public void helpScrollsWhileLinesAreHiddenAndFireGoesBack() throws Exception
	{
		startToMainMenu();
		choose(1);
		waitType(CMenu.TYPE_HELP);
		int[] rows = (int[]) get(menu, "itemIds");
		String text = (String) get(menu, "text");
		assertTrue(lines() > 6);
		for (int i = 0; i < lines(); i++)
		{
			// itemIds holds a start and an end offset into the text for each row.
			String row = text.substring(rows[i << 1], rows[(i << 1) + 1]);
			assertTrue(row, row.indexOf('\n') < 0);
		}
		scroll(lines());
		tap(FIRE);
		assertEquals(CMenu.TYPE_MENU_MAIN, type());
	}

	@Test
	public void aboutScrollsAndTheLeftSoftKeyGoesBack() throws Exception
	{
		startToMainMenu();
		choose(4);
		waitType(CMenu.TYPE_ABOUT);
		assertEquals(17, lines());
		scroll(lines());
		tap(SOFT_LEFT);
		assertEquals(CMenu.TYPE_MENU_MAIN, type());
	}

	@Test
	public void aWordWiderThanTheRowGetsARowOfItsOwn() throws Exception
	{
		start();
		String text = "Сверхдлинноеслово и еще\nСверхдлинноеслово и";
		int[] rows = new int[8];
		// At width 50 each long word takes a row alone, and the newline also starts a row, so four
		// rows.
		assertEquals(4, canvas.textPrepare(text, 50, rows));
		String[] expected = { "Сверхдлинноеслово", "и еще", "Сверхдлинноеслово", "и" };
		for (int i = 0; i < 4; i++)
		{
			assertEquals(expected[i], text.substring(rows[i << 1], rows[(i << 1) + 1]));
		}
	}
}
