/*
 * Opens the exit question twice from the main menu. Answering no keeps the MIDlet running;
 * answering yes stops it, and MicroEmulator's current MIDlet stops being CMidlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Exit asks first; no returns to the menu, yes ends the MIDlet. */
public class ExitIT {
    @Test
    public void exitAsksThenEnds() throws Exception {
        Game.startToMenu(false);
        Game.select(8);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the exit question", 3000, () -> Game.dialog(2) && !(boolean) Game.get("GameCanvas", "fading"));
        // DOWN moves the answer to no before the left soft key confirms it.
        Game.press(Game.DOWN);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the menu", 3000, () -> !(boolean) Game.get("MessageDialog", "active"));
        assertTrue((boolean) Game.get("CMidlet", "running"));

        Game.waitFor("the fade", 3000, () -> !(boolean) Game.get("GameCanvas", "fading"));
        // The right soft key raises the same question (mode 2) as the Exit item, so no menu
        // selection is needed this time.
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the exit question", 3000, () -> Game.dialog(2) && !(boolean) Game.get("GameCanvas", "fading"));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the end of the MIDlet", 5000, () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMidlet"));
        assertFalse((boolean) Game.get("CMidlet", "running"));
    }
}
