/*
 * Enters stage 3 twice by the end-of-stage path. The first time the movie runs to its end: each of
 * its two cue messages appears no earlier than its cue time and is closed. Board play then starts
 * with the camera on the player. The second time the left soft key skips the movie straight to
 * board play before any cue box opens.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The stage whose start entry names a movie plays it with its cue messages; the left soft key skips it. */
public class MovieIT {
    @Test
    public void theMoviePlaysItsCuesThenPlayStartsAndItCanBeSkipped() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        enter();
        assertEquals(12, Game.get("GameLevel", "movieId"));
        String[] cues = (String[]) Game.get("GameLevel", "cueTexts");
        int[] times = (int[]) Game.get("GameLevel", "cueTimes");
        assertEquals(2, cues.length);
        for (int cue = 0; cue < 2; cue++) {
            Game.waitFor("cue " + cue, 5000, () -> Game.dialog(10) && !(boolean) Game.get("GameCanvas", "fading"));
            // Elapsed movie time is the game clock minus movieStart; the box must not appear
            // before times[cue].
            long played = (long) Game.get("GameLevel", "now") - (int) Game.get("GameLevel", "movieStart");
            assertTrue("the cue waits for its time", played >= times[cue]);
            // Cue texts hold string ids as text, offset by 100 like marker lines.
            assertEquals(Game.text(100 + Integer.parseInt(cues[cue])), Game.shownText());
            Game.close();
        }
        Game.waitFor("board play", 10000, () -> (byte) Game.get("GameLevel", "state") == 1);
        Object player = Game.player();
        Game.waitFor("the camera on the player", 5000, () -> (int) Game.get("Backdrop", "scrollX")
                == Game.cameraOn(player));

        enter();
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("board play", 3000, () -> (byte) Game.get("GameLevel", "state") == 1);
        assertFalse("skipped before its cues", (boolean) Game.get("MessageDialog", "active"));
    }

    /** Loads stage 3 as the end of stage 2 does, and waits for its movie to play (state 12). */
    private static void enter() throws Exception {
        // Setting levelIndex 1, finished and state 4 makes the game load the following entry, as
        // the harness's load() does, without waiting for board play.
        Game.set("GameLevel", "levelIndex", 1);
        Game.set("GameLevel", "finished", true);
        Game.set("GameLevel", "state", (byte) 4);
        Game.waitFor("the movie", 15000, () -> (byte) Game.get("GameLevel", "state") == 12 && !(boolean) Game.get("GameCanvas", "fading"));
        assertEquals(3, Game.get("GameLevel", "currentIndex"));
    }
}
