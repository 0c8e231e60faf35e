import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 13: the main menu's last item saves the settings and ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		Emulator.toMainMenu();
		// Item 4, the last of the five, is exit.
		Emulator.openMenuItem(4);
		assertNull(org.microemu.MIDletBridge.getMIDletContext(TGameMIDlet.instance));
		// The settings store holds exactly one record after the save on exit.
		assertEquals(1, RecordStore.openRecordStore(Fonts.recordName, false).getNumRecords());
	}
}
