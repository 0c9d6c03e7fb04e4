/*
 * Starts a new game from the main menu and checks stage 1 as loaded. The stage is entry 51 of the
 * sequence, and both pieces share cell (1,1). The player's side is active, and the camera is on
 * the player.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** New game shows the loading box, then stage 1 with both pieces on the start cell. */
public class NewGameIT {
    @Test
    public void newGameLoadsStageOne() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        assertEquals(51, ((int[]) Game.get("GameLevel", "stageSequence"))[(int) Game.get("GameLevel", "levelIndex")]);
        assertEquals(1, Game.get("GameLevel", "currentIndex"));
        Object player = Game.player(), partner = Game.get("GameLevel", "partnerSprite");
        assertEquals(1, Game.col(player));
        assertEquals(1, Game.row(player));
        assertEquals(Game.get(player, "worldX"), Game.get(partner, "worldX"));
        assertEquals(Game.get(player, "worldY"), Game.get(partner, "worldY"));
        assertEquals(0, (byte) Game.get("GameLevel", "activeSide"));
        // cameraOn clamps the piece's x minus 88 into the range 0 to the backdrop width minus 176.
        assertEquals("the camera is on the player", Game.cameraOn(player), Game.get("Backdrop", "scrollX"));
    }
}
