/*
 * Starts the MIDlet and waits for splash index 1, then presses FIRE and requires the sound dialog
 * within 2500 ms of seeing that splash. It answers with LEFT_SOFT and checks that sound is on, the
 * dialog is closed and a Player for /menu.mid is in the STARTED state.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

/** Two splash screens, a key skips the last one, then the menu asks about sound. */
public class StartIT {
    @Test
    public void splashesThenTheSoundQuestionYesStartsTheMenuMusic() throws Exception {
        Game.start();
        Game.waitFor("the last splash", 10000, () -> (byte) Game.get("GameCanvas", "splashIndex") == 1);
        long shown = System.currentTimeMillis();
        Game.press(Game.FIRE);
        Game.waitFor("the sound question", 2000, () -> (byte) Game.get("CMidlet", "screenState") == 1 && Game.dialog(1));
        // Elapsed time is measured from when splash 1 was first seen, not from the press.
        assertTrue("the key skipped the last splash", System.currentTimeMillis() - shown < 2500);
        Game.press(Game.LEFT_SOFT);
        // The player is awaited before its state is read, since it appears only after the answer.
        Game.waitFor("a player for /menu.mid", 5000, () -> Game.get("SoundPlayer", "player") != null);
        assertTrue((boolean) Game.get("SoundPlayer", "soundEnabled"));
        assertFalse((boolean) Game.get("MessageDialog", "active"));
        assertEquals("/menu.mid", ((String[]) Game.get("SoundPlayer", "names"))[0]);
        assertEquals(Player.STARTED, ((Player) Game.get("SoundPlayer", "player")).getState());
    }
}
