/*
 * Puts the player on (6,2) facing +y and rolls 3. It checks that the walk stops after one cell on
 * the stop cell and that the box shows the marker's lines from its second key part on. Closing the
 * last line must clear the selection, return to state 1 and drop the marker from the actor list.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** A stop cell ends the walk early, and its marker's lines are shown one after another. */
public class MarkerIT {
    @Test
    public void stopCellShowsTheMarkerLinesThenSpendsIt() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        Object player = Game.player();
        Game.place(player, 6, 2, 3);
        Game.roll(3);
        Game.waitFor("the marker's first line", 10000, () -> Game.dialog(10) && Game.get("GameLevel", "selectedSprite") != null);
        assertEquals("stopped on the stop cell", 3, Game.row(player));
        assertEquals(6, Game.col(player));
        Object marker = Game.get("GameLevel", "selectedSprite");
        int[] lines = (int[]) Game.get(marker, "keyParts");
        assertEquals(3, lines.length);
        // Line ids are offset by 100 in the string table; the box opens on keyParts[1], and the
        // next press moves messageIndex to 2.
        assertEquals(Game.text(100 + lines[1]), Game.shownText());
        Game.waitFor("the box", 3000, () -> !(boolean) Game.get("GameCanvas", "fading"));
        Game.press(Game.LEFT_SOFT);
        assertEquals(2, Game.get(marker, "messageIndex"));
        assertEquals(Game.text(100 + lines[2]), Game.shownText());
        Game.close();
        assertNull(Game.get("GameLevel", "selectedSprite"));
        assertEquals(1, (byte) Game.get("GameLevel", "state"));
        for (Object a = Game.get("Actor", "head"); a != null; a = Game.get(a, "next")) {
            assertNotSame("the marker is spent", marker, a);
        }
    }
}
