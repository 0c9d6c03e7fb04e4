/*
 * Places the player two cells from where its path turns and rolls 2. It checks that the walk ends
 * facing +y, that the camera scrolls and that the partner's turn is announced. After the box
 * closes, the partner's cursor rolls without a key, and a forced 1 moves the partner one cell from
 * the start.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** 5 rolls, the piece walks and turns at a corner, then the partner takes its turn by itself. */
public class RollIT {
    @Test
    public void theRollMovesThePieceThenThePartnerPlays() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        Object player = Game.player(), partner = Game.get("GameLevel", "partnerSprite");
        int camera = (int) Game.get("Backdrop", "scrollX");
        Game.place(player, 5, 1, 1);
        Game.roll(2);
        assertEquals("the partner's turn is announced", 54, Game.boardMessage());
        assertEquals("two cells on, round the corner", 6, Game.col(player));
        assertEquals(2, Game.row(player));
        assertEquals(3, (byte) Game.get(player, "direction"));
        assertTrue("the camera follows", (int) Game.get("Backdrop", "scrollX") > camera);

        Game.close();
        Object cursor = Game.get("GameLevel", "cursorSprite");
        assertEquals("the partner rolls by itself", 0, Game.get(cursor, "frame"));
        assertEquals(1, (byte) Game.get("GameLevel", "activeSide"));
        // Setting the cursor's count ends the partner's roll at 1, as Game.roll does for the
        // player.
        Game.set(cursor, "count", 1);
        assertEquals("the player's turn is announced", 53, Game.boardMessage());
        assertEquals(2, Game.col(partner));
        assertEquals(1, Game.row(partner));
    }
}
