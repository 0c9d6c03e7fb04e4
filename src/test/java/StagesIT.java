/*
 * Loads the 15 stages in turn and uses ResourceUtils.getPixel on the map data to check them. The
 * player must stand on code 1, and the partner must start at the same point. Every nonzero map
 * cell, projected to the screen as x = originScreenX + 2(dx + dy) and y = originScreenY + dy − dx,
 * must fall inside the backdrop, and exactly one cell may have code 13. The actor list must hold
 * three actors of kind 5 or 6, with one of each kind on the projected finish.
 */
import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.*;

/** All 15 stages load: map, objects and backdrop agree on the start, the finish and the markers. */
public class StagesIT {
    @Test
    public void everyStageLoadsWithStartFinishAndMarkers() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        // A static method, invoked with a null receiver, that takes world pixel coordinates and
        // the map.
        Method pixel = Game.type("ResourceUtils").getMethod("getPixel", int.class, int.class, Object[].class);
        for (int stage = 1; stage <= 15; stage++) {
            // loadStage counts from 0 while currentIndex counts from 1.
            Game.loadStage(stage - 1);
            assertEquals(stage, Game.get("GameLevel", "currentIndex"));
            Object[] map = (Object[]) Game.get("GameLevel", "mapData");
            Object player = Game.player(), partner = Game.get("GameLevel", "partnerSprite");
            assertEquals("stage " + stage + " start", 1, pixel.invoke(null, Game.get(player, "worldX"), Game.get(player, "worldY"), map));
            assertEquals(Game.get(player, "worldX"), Game.get(partner, "worldX"));
            assertEquals(Game.get(player, "worldY"), Game.get(partner, "worldY"));
            int width = (short) Game.get("Backdrop", "mapWidth"), height = (short) Game.get("Backdrop", "mapHeight");
            int finishes = 0, finishX = 0, finishY = 0;
            // The loops read map[0] as the column count and map[1] as the row count, and sample
            // the centre of each 16-pixel cell.
            for (int col = 0; col < (int) map[0]; col++) {
                for (int row = 0; row < (int) map[1]; row++) {
                    int code = (int) pixel.invoke(null, col * 16 + 8, row * 16 + 8, map);
                    if (code == 0) {
                        continue;
                    }
                    int dx = col * 16 + 8 - (int) Game.get(player, "originWorldX"), dy = row * 16 + 8 - (int) Game.get(player, "originWorldY");
                    // Example: a cell 8 pixels right of the origin, with dx 8 and dy 0, lands 16
                    // pixels right of and 8 pixels above the screen origin.
                    int x = (int) Game.get(player, "originScreenX") + (dx + dy) * 2, y = (int) Game.get(player, "originScreenY") + dy - dx;
                    assertTrue("stage " + stage + " cell inside the backdrop", x > 0 && x < width && y > 0 && y < height);
                    if (code == 13) {
                        finishes++;
                        // Only the last finish is kept; the count check makes it the only one.
                        finishX = x;
                        finishY = y;
                    }
                }
            }
            assertEquals("stage " + stage + " has one finish", 1, finishes);
            int markers = 0;
            boolean playerMarker = false, partnerMarker = false;
            // Walks the actor list from Actor.head through next.
            for (Object a = Game.get("Actor", "head"); a != null; a = Game.get(a, "next")) {
                byte kind = (byte) Game.get(a, "kind");
                if (kind != 5 && kind != 6) {
                    continue;
                }
                markers++;
                // Entries from index 1 on are text ids offset by 100, and each must give non-empty
                // text.
                int[] lines = (int[]) Game.get(a, "keyParts");
                for (int i = 1; i < lines.length; i++) {
                    assertFalse(Game.text(100 + lines[i]).isEmpty());
                }
                // Markers are matched on screen coordinates equal to the projected finish.
                if ((int) Game.get(a, "x") == finishX && (int) Game.get(a, "y") == finishY) {
                    playerMarker |= kind == 5;
                    partnerMarker |= kind == 6;
                }
            }
            assertTrue("stage " + stage + " player marker on the finish", playerMarker);
            assertTrue("stage " + stage + " partner marker on the finish", partnerMarker);
            assertEquals("stage " + stage + " markers", 3, markers);
        }
    }
}
