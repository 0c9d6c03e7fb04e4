/*
 * From the main menu, checks the first five item codes and that LEFT and RIGHT wrap the selection.
 * It then opens Help, About and the settings box, closing each with the right soft key. In
 * settings the left soft key toggles the highlighted option in place: sound goes on first, then
 * vibration goes off and back on.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The menu items, Help and About text boxes, and the settings toggled in place. */
public class MenuIT {
    @Test
    public void itemsWrapAndEachBoxOpensAndCloses() throws Exception {
        Game.startToMenu(false);
        Object menu = Game.get("GameCanvas", "menuScreen");
        // Only the first five codes are compared, since the array can be longer.
        assertArrayEquals(new int[] {2, 3, 5, 6, 8}, java.util.Arrays.copyOf((int[]) Game.get(menu, "itemCodes"), 5));
        // From item 0, LEFT wraps to index 4, the last of the five, and RIGHT wraps back to 0.
        Game.press(Game.LEFT);
        assertEquals(4, (byte) Game.get(menu, "selected"));
        Game.press(Game.RIGHT);
        assertEquals(0, (byte) Game.get(menu, "selected"));

        Game.select(3);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the help box", 3000, () -> Game.dialog(3));
        assertEquals(Game.text(3), Game.get("MessageDialog", "title"));
        close();

        Game.select(6);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the about box", 3000, () -> Game.dialog(3));
        // The About text carries the version string.
        assertTrue(Game.shownText().contains("1.0.0"));
        close();

        Game.select(5);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the settings box", 3000, () -> Game.dialog(6) && !(boolean) Game.get("GameCanvas", "fading"));
        Game.press(Game.LEFT_SOFT);
        assertTrue((boolean) Game.get("SoundPlayer", "soundEnabled"));
        Game.press(Game.DOWN);
        Game.press(Game.LEFT_SOFT);
        assertEquals(0, (byte) Game.get("CMidlet", "vibrateEnabled"));
        assertTrue("the box stays open", Game.dialog(6));
        Game.press(Game.LEFT_SOFT);
        assertEquals(1, (byte) Game.get("CMidlet", "vibrateEnabled"));
        close();
    }

    /**
     * Waits for the opening fade before pressing, then for the closing fade, so the next select
     * starts on a still menu.
     */
    private static void close() throws Exception {
        Game.waitFor("the fade", 3000, () -> !(boolean) Game.get("GameCanvas", "fading"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the box to close", 3000, () -> !(boolean) Game.get("MessageDialog", "active"));
        Game.waitFor("the menu", 3000, () -> !(boolean) Game.get("GameCanvas", "fading"));
    }
}
