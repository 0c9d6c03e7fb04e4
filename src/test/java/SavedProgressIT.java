/*
 * Finishes stage 1 and leaves stage 2 for the main menu, then restarts the game and checks that
 * Continue is the first menu item and resumes stage 2. It then leaves again, picks menu item 2,
 * confirms the warning and lands on stage 1. leave() is the shared way out of play through the
 * in-game menu, so it must be called while a stage is running. Each wait also requires the fading
 * flag to be off before the next key press.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Progress from stage 2 on is saved; after a restart Continue loads it, New game asks first. */
public class SavedProgressIT {
    @Test
    public void continueAfterRestartAndNewGameAsks() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        Game.finish();
        // Stage 2 is up when currentIndex is 2, the level state is 1, screenState is 2 and no fade
        // runs.
        Game.waitFor("stage 2", 15000, () -> (int) Game.get("GameLevel", "currentIndex") == 2 && (byte) Game.get("GameLevel", "state") == 1
                && (byte) Game.get("CMidlet", "screenState") == 2 && !(boolean) Game.get("GameCanvas", "fading"));
        leave();
        Game.restart();
        Game.toMenu(false);
        Object menu = Game.get("GameCanvas", "menuScreen");
        // Item code 24 is checked at position 0, with six items in all.
        assertEquals("Continue comes first", 24, ((int[]) Game.get(menu, "itemCodes"))[0]);
        assertEquals(6, (byte) Game.get(menu, "itemCount"));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the saved stage", 15000, () -> (byte) Game.get("CMidlet", "screenState") == 2 && (byte) Game.get("GameLevel", "state") == 1
                && !(boolean) Game.get("MessageDialog", "active") && !(boolean) Game.get("GameCanvas", "fading"));
        assertEquals(2, Game.get("GameLevel", "currentIndex"));
        // levelIndex runs one below currentIndex: 1 here, and 0 for stage 1.
        assertEquals(1, Game.get("GameLevel", "levelIndex"));

        leave();
        Game.select(2);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the warning", 5000, () -> Game.dialog(16) && !(boolean) Game.get("GameCanvas", "fading"));
        // The dialog shows text 723, and the next LEFT_SOFT accepts it.
        assertEquals(Game.text(723), Game.shownText());
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("stage 1", 15000, () -> (byte) Game.get("CMidlet", "screenState") == 2 && (byte) Game.get("GameLevel", "state") == 1
                && !(boolean) Game.get("MessageDialog", "active"));
        assertEquals(1, Game.get("GameLevel", "currentIndex"));
        assertEquals(0, Game.get("GameLevel", "levelIndex"));
    }

    /** The in-game menu's last item: back to the main menu. */
    private static void leave() throws Exception {
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the in-game menu", 5000, () -> Game.dialog(8) && !(boolean) Game.get("GameCanvas", "fading"));
        // Five DOWN presses take the highlight from the first item to the sixth, assuming the
        // highlight starts at the top.
        for (int i = 0; i < 5; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the main menu", 5000, () -> (byte) Game.get("CMidlet", "screenState") == 1 && !(boolean) Game.get("GameCanvas", "fading"));
    }
}
