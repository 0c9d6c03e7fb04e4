import org.junit.Test;

import static org.junit.Assert.*;

/** The cells of stage 1 that act when the player's piece stops on them. */
public class CellsIT {
    @Test
    public void extraRollTurnRoundPointsAndLostTurn() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        Object player = Game.player(), partner = Game.get("GameLevel", "partnerSprite");
        Object cursor = Game.get("GameLevel", "cursorSprite");

        // cell 3: an extra roll, announced the first time only
        Game.place(player, 2, 1, 1);
        Game.roll(1);
        assertEquals(55, Game.boardMessage());
        assertEquals("the extra roll runs", 0, Game.get(cursor, "frame"));
        Game.set(cursor, "count", 1);
        Game.close();
        assertEquals(54, Game.boardMessage());
        assertEquals(4, Game.col(player));
        partnerMoves(partner, cursor);
        Game.place(player, 2, 1, 1);
        Game.roll(1);
        Game.waitFor("the second extra roll", 5000, () -> Game.col(player) == 3 && (int) Game.get(cursor, "frame") == 0
                && (byte) Game.get("GameLevel", "turnPhase") == 0);
        assertEquals("no second notice", 1, (byte) Game.get("GameLevel", "state"));
        Game.set(cursor, "count", 1);
        assertEquals(54, Game.boardMessage());
        partnerMoves(partner, cursor);

        // cell 4: turn round, roll and walk back, then face on again
        Game.place(player, 5, 3, 0);
        Game.roll(1);
        assertEquals(56, Game.boardMessage());
        assertEquals("turned round", 1, (byte) Game.get(player, "direction"));
        Game.set(cursor, "count", 1);
        Game.close();
        assertEquals(54, Game.boardMessage());
        assertEquals("walked back", 5, Game.col(player));
        assertEquals("faces on again", 0, (byte) Game.get(player, "direction"));
        partnerMoves(partner, cursor);

        // cell 7: 50 points and its effect
        Game.place(player, 4, 1, 1);
        Game.roll(1);
        assertEquals(54, Game.boardMessage());
        assertEquals(50, Game.get("GameLevel", "score"));
        boolean effect = false;
        for (Object a = Game.get("Actor", "head"); a != null; a = Game.get(a, "next")) {
            effect |= (byte) Game.get(a, "kind") == 7;
        }
        assertTrue("the +50 effect plays", effect);
        partnerMoves(partner, cursor);

        // cell 14: the next turn is lost and the partner plays again
        Game.place(player, 4, 3, 0);
        Game.roll(1);
        assertEquals(54, Game.boardMessage());
        assertEquals(1, (byte) Game.get(player, "skipTurn"));
        Game.close();
        Game.set(cursor, "count", 1);
        assertEquals("the lost turn is announced", 63, Game.boardMessage());
        assertEquals(1, (byte) Game.get("GameLevel", "activeSide"));
        assertEquals(0, (byte) Game.get(player, "skipTurn"));
    }

    /** Closes the partner's announcement and lets it walk one cell from the start. */
    private static void partnerMoves(Object partner, Object cursor) throws Exception {
        Game.place(partner, 1, 1, 1);
        Game.close();
        Game.set(cursor, "count", 1);
        assertEquals(53, Game.boardMessage());
        Game.close();
    }
}
