/*
 * Uses MicroEmulator's display access to hide and show the game canvas behind a plain Form. Hidden
 * on the menu, the music stops. Hidden during board play, the canvas pauses, the level asks for
 * the in-game menu, and its clock stands still. Shown again, the menu opens and the pause ends.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Hidden during board play, the game pauses; shown again, it opens the in-game menu. */
public class PauseIT {
    @Test
    public void hidingPausesAndShowingOpensTheMenu() throws Exception {
        // Sound is switched on so that menu music plays and its stop can be observed.
        Game.startToMenu(true);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The canvas is kept so it can be put back after each Form hides it.
        Displayable canvas = display.getCurrent();
        Game.waitFor("the menu music", 5000, () -> Game.get("SoundPlayer", "player") != null);
        display.setCurrent(new Form("menu hidden"));
        Game.waitFor("the sound to stop", 3000, () -> Game.get("SoundPlayer", "player") == null);
        display.setCurrent(canvas);
        Game.newGame();
        display.setCurrent(new Form("other"));
        Game.waitFor("the pause", 3000, () -> (boolean) Game.get("GameCanvas", "paused"));
        Game.waitFor("the in-game menu to be asked for", 3000, () -> (byte) Game.get("GameLevel", "state") == 5);
        long now = (long) Game.get("GameLevel", "now");
        Thread.sleep(1000);
        assertEquals("the clock stands", now, Game.get("GameLevel", "now"));
        display.setCurrent(canvas);
        Game.waitFor("the in-game menu", 5000, () -> Game.dialog(8));
        assertFalse((boolean) Game.get("GameCanvas", "paused"));
    }
}
