/*
 * Opens the in-game menu from board play with the left soft key five times and picks a different
 * option by its position each time. The options are continue, the stage goal text, settings with
 * vibration switched off, restarting the stage, and leaving for the main menu. Each pick waits for
 * play or the menu screen to return before the next one.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The left soft key in play opens the in-game menu; its goal, settings, restart and leave. */
public class InGameMenuIT {
    @Test
    public void inGameMenuItems() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        open();
        // The six option codes in menu order; choose() counts DOWN presses from the top, so the
        // indexes passed below follow this order.
        assertArrayEquals(new byte[] {24, 1, 25, 3, 5, 26}, (byte[]) Game.get("MessageDialog", "options"));
        choose(0);
        Game.waitFor("play to continue", 5000, () -> (byte) Game.get("GameLevel", "state") == 1 && !(boolean) Game.get("MessageDialog", "active"));

        open();
        choose(2);
        Game.waitFor("the stage goal", 5000, () -> Game.dialog(9) && !(boolean) Game.get("GameCanvas", "fading"));
        assertEquals(Game.text(705), Game.shownText());
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("play again", 5000, () -> (byte) Game.get("GameLevel", "state") == 1 && !(boolean) Game.get("MessageDialog", "active"));

        open();
        choose(4);
        Game.waitFor("the settings", 5000, () -> Game.dialog(11) && !(boolean) Game.get("GameCanvas", "fading"));
        Game.press(Game.DOWN);
        Game.press(Game.LEFT_SOFT);
        assertEquals(0, (byte) Game.get("CMidlet", "vibrateEnabled"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("play again", 5000, () -> (byte) Game.get("GameLevel", "state") == 1 && !(boolean) Game.get("MessageDialog", "active"));

        // Moving the player off the start first makes the restart visible as the piece returning
        // to column 1.
        Game.place(Game.player(), 4, 1, 1);
        open();
        choose(1);
        Game.waitFor("the stage to load again", 15000, () -> (byte) Game.get("GameLevel", "state") == 1 && Game.col(Game.player()) == 1
                && !(boolean) Game.get("MessageDialog", "active"));
        assertEquals(0, Game.get("GameLevel", "levelIndex"));

        open();
        choose(5);
        Game.waitFor("the main menu", 5000, () -> (byte) Game.get("CMidlet", "screenState") == 1 && !(boolean) Game.get("GameCanvas", "fading"));
    }

    /**
     * Waits for any running fade to end, then opens the menu (dialog mode 8) with the left soft
     * key.
     */
    private static void open() throws Exception {
        Game.waitFor("the fade", 3000, () -> !(boolean) Game.get("GameCanvas", "fading"));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the in-game menu", 5000, () -> Game.dialog(8) && !(boolean) Game.get("GameCanvas", "fading"));
    }

    private static void choose(int option) throws Exception {
        // Presses DOWN option times from the first item, then confirms, so option is an index into
        // the options array.
        for (int i = 0; i < option; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.LEFT_SOFT);
    }
}
