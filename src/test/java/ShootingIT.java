/*
 * Sets stageSequence entry 1 to 1001, loads the stage and checks that it runs in mode 1 with a
 * moving boss and sight. fire() waits for a shot to be allowed, presses FIRE, then holds the sight
 * on the boss plus an offset. One shot at offset 60 must leave hitCount at 0, and five shots at
 * offset 0 must win with score 100.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The shooting game of a stageSequence entry 1001; five hits within 30 s win. */
public class ShootingIT {
    @Test
    public void fiveHitsWinAndAMissDoesNotCount() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        ((int[]) Game.get("GameLevel", "stageSequence"))[1] = 1001;
        Game.load(1, 15);
        assertEquals(1, Game.get("GameLevel", "mode"));
        Object boss = Game.get("GameLevel", "bossSprite"), aim = Game.get("GameLevel", "aimSprite");
        int bossX = (int) Game.get(boss, "x"), aimX = (int) Game.get(aim, "x");
        // Both the boss and the sight must move first, which shows play has started.
        Game.waitFor("the boss and the sight to move", 3000, () -> (int) Game.get(boss, "x") != bossX && (int) Game.get(aim, "x") != aimX);

        fire(aim, boss, 60);
        // markerActive turning true again marks the end of the missed shot.
        Game.waitFor("the shot", 5000, () -> (boolean) Game.get("GameLevel", "markerActive"));
        assertEquals("a miss does not count", 0, (byte) Game.get("GameLevel", "hitCount"));
        for (int hit = 1; hit <= 5; hit++) {
            fire(aim, boss, 0);
            // No wait after the fifth hit; the win message is checked instead.
            if (hit < 5) {
                int count = hit;
                Game.waitFor("hit " + hit, 5000, () -> (byte) Game.get("GameLevel", "hitCount") == count);
                // Each hit is recorded as 1 in its own slot, hit 1 in slot 0.
                assertEquals(1, ((byte[]) Game.get("GameLevel", "hitsPerTarget"))[hit - 1]);
            }
        }
        assertEquals("five hits win", 61, Game.boardMessage());
        assertEquals(100, Game.get("GameLevel", "score"));
    }

    /** Waits until a shot may be fired, fires, and holds the sight at the boss plus an offset. */
    private static void fire(Object aim, Object boss, int offset) throws Exception {
        Game.waitFor("the sight", 5000, () -> (boolean) Game.get("GameLevel", "markerActive") && (int) Game.get(boss, "frame") < 2);
        Game.press(Game.FIRE);
        // A press clears markerActive at once; the next fire waits for it to return.
        assertFalse((boolean) Game.get("GameLevel", "markerActive"));
        // The sight is placed after FIRE, and the test expects this position to decide the shot:
        // offset 0 counts as a hit and 60 as a miss.
        Game.set(aim, "x", (int) Game.get(boss, "x") + offset);
        Game.set(aim, "y", Game.get(boss, "y"));
    }
}
