/*
 * With 200 points, a roll of 1 from (1,4) facing +y brings up the offer. RIGHT and LEFT switch
 * between the two offer boxes, and yes pays, after which the player's turn comes again. With 150
 * points, RIGHT leaves the first offer showing.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The offer on cell 6 with 100 points or more; 4/6 switch offers (the 200-point one from 200 points), yes pays. */
public class OfferIT {
    @Test
    public void theOfferSwitchesAndPays() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        Game.set("GameLevel", "score", 200);
        Game.place(Game.player(), 1, 4, 3);
        Game.roll(1);
        Game.waitFor("the offer", 5000, () -> Game.dialog(18));
        assertEquals(6, (byte) Game.get("GameLevel", "state"));
        Game.press(Game.RIGHT);
        assertTrue("the other offer", Game.dialog(19));
        Game.press(Game.LEFT);
        assertTrue(Game.dialog(18));
        Game.press(Game.LEFT_SOFT);
        assertEquals("the player's turn again", 53, Game.boardMessage());
        // The 200 points set above minus the 100 paid for the accepted offer.
        assertEquals(100, Game.get("GameLevel", "score"));
        assertEquals(0, (byte) Game.get("GameLevel", "activeSide"));

        Game.close();
        Game.set("GameLevel", "score", 150);
        Game.place(Game.player(), 1, 4, 3);
        Game.roll(1);
        Game.waitFor("the offer again", 5000, () -> Game.dialog(18));
        Game.press(Game.RIGHT);
        assertTrue("no 200-point offer under 200 points", Game.dialog(18));
    }
}
