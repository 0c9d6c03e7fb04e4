/*
 * Plays stage 1 only long enough to jump to the last entry, then sets a score and finishes. It
 * checks the closing message and the return to the main menu with both indexes reset. It also
 * checks that the high score table was stored.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** After the last stage the last message; the score enters the saved high score table. */
public class EndIT {
    @Test
    public void lastStageEndsTheGame() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        // loadStage(14) sets levelIndex to 13, lets the end-of-stage path move it on to 14, and
        // waits for that; the entry it lands on reports currentIndex 15.
        Game.loadStage(14);
        assertEquals(15, Game.get("GameLevel", "currentIndex"));
        Game.set("GameLevel", "score", 650);
        Game.finish();
        Game.waitFor("the last message", 10000, () -> Game.dialog(5) && !(boolean) Game.get("GameCanvas", "fading"));
        assertEquals(Game.text(720), Game.shownText());
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the main menu", 5000, () -> (byte) Game.get("CMidlet", "screenState") == 1 && !(boolean) Game.get("MessageDialog", "active"));
        int[] scores = (int[]) Game.get("GameCanvas", "highScores");
        assertArrayEquals(new int[] {700, 650, 600, 500, 400, 300}, scores);
        assertEquals(0, Game.get("GameLevel", "currentIndex"));
        assertEquals(0, Game.get("GameLevel", "levelIndex"));
        // Spoiling the in-memory copy and then reading the options back proves that 650 comes from
        // the record store, not from the array just checked.
        scores[1] = 0;
        assertTrue((boolean) Game.type("CMidlet").getMethod("loadOptions").invoke(null));
        assertEquals("the table was saved", 650, ((int[]) Game.get("GameCanvas", "highScores"))[1]);
    }
}
