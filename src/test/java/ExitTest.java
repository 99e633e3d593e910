import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: Exit in the main menu writes the settings and destroys the MIDlet. */
public class ExitTest extends MidletHarness
{
	@Test
	public void exitWritesSettingsAndDestroysTheMidlet() throws Exception
	{
		startToMainMenu();
		cursorTo(5);
		// Fire is only pressed, not tapped, because pressing it ends the MIDlet.
		canvas.keyPressed(FIRE);
		waitFor("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);

		RecordStore db = RecordStore.openRecordStore("values", false);
		// sounds and music were refused at the start, replay is on, volume is the default 9
		assertArrayEquals(new byte[] { 4, 9 }, db.getRecord(db.enumerateRecords(null, null, false).nextRecordId()));
		db.closeRecordStore();
	}
}
