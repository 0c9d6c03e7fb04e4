/*
 * Walks the player onto the finish of stage 1 and waits for stage 2. It then twice lets the
 * partner reach the finish there. The first time the replay question is answered yes, and stage 2
 * loads again with the partner back on column 1. The second time it is answered no, and the main
 * menu returns with Continue as its first item.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The player on the finish goes on to the next stage; the partner first asks to replay or leave. */
public class FinishIT {
    @Test
    public void finishingGoesOnAndThePartnerFirstAsks() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        Game.finish();
        // currentIndex 2 with levelIndex 1 shows that the player's finish loaded the next entry of
        // the sequence.
        Game.waitFor("stage 2", 15000, () -> (int) Game.get("GameLevel", "currentIndex") == 2 && (byte) Game.get("GameLevel", "state") == 1
                && (byte) Game.get("CMidlet", "screenState") == 2 && !(boolean) Game.get("MessageDialog", "active"));
        assertEquals(1, Game.get("GameLevel", "levelIndex"));

        partnerFinishes();
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("stage 2 again", 15000, () -> (byte) Game.get("GameLevel", "state") == 1 && Game.col(Game.get("GameLevel", "partnerSprite")) == 1
                && (byte) Game.get("CMidlet", "screenState") == 2 && !(boolean) Game.get("MessageDialog", "active"));
        assertEquals(2, Game.get("GameLevel", "currentIndex"));

        partnerFinishes();
        // DOWN moves the answer to no, which leaves for the main menu instead of replaying the
        // stage.
        Game.press(Game.DOWN);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the main menu", 5000, () -> (byte) Game.get("CMidlet", "screenState") == 1 && !(boolean) Game.get("GameCanvas", "fading"));
        assertEquals("Continue comes first", 24, ((int[]) Game.get(Game.get("GameCanvas", "menuScreen"), "itemCodes"))[0]);
    }

    /** The player walks one cell, then the partner walks onto the finish and reads its marker. */
    private static void partnerFinishes() throws Exception {
        Game.waitFor("the fade", 3000, () -> !(boolean) Game.get("GameCanvas", "fading"));
        Game.roll(1);
        assertEquals(54, Game.boardMessage());
        // The partner is put where finish() puts the player, so its one-cell walk ends on the
        // finish. The marker found there is kind 6, not the player's kind 5.
        Game.place(Game.get("GameLevel", "partnerSprite"), 5, 5, 1);
        Game.close();
        Game.set(Game.get("GameLevel", "cursorSprite"), "count", 1);
        Game.waitFor("the partner's finish marker", 10000, () -> Game.dialog(10) && Game.get("GameLevel", "selectedSprite") != null);
        assertEquals(6, (byte) Game.get(Game.get("GameLevel", "selectedSprite"), "kind"));
        Game.waitFor("the fade", 3000, () -> !(boolean) Game.get("GameCanvas", "fading"));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the replay question", 5000, () -> Game.dialog(13) && !(boolean) Game.get("GameCanvas", "fading"));
        assertEquals(Game.text(52), Game.shownText());
    }
}
