/*
 * Plays the runner stages through the Game helper, which reads and writes game fields by name to
 * place the runner and inspect it. Before loading, the test writes 1002 and 1003 into
 * stageSequence entries 1 and 2; the code comments call these two parts mode 2 and mode 3. The
 * runner sprite and its setTiming method sit in static fields, so runFrom works only once they are
 * set. Each jump or stumble is awaited until frame is back at 0 before the next runFrom.
 */
import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.*;

/** The runner game's rules: jumps by the cell ahead, a collision's cost and carry, the bonus distance. */
public class RunnerRulesIT {
    /**
     * Read again after the second load, so runFrom and the lambdas act on the sprite of the stage
     * now shown.
     */
    static Object runner;
    /**
     * Looked up once and reused after the second load, so the second runner must have the same
     * class.
     */
    static Method setTiming;

    @Test
    public void jumpsCollisionsAndTheBonus() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        // The array is changed in place, so the writes below take effect for the following load.
        int[] sequence = (int[]) Game.get("GameLevel", "stageSequence");
        sequence[1] = 1002;
        sequence[2] = 1003;
        Game.load(1, 15);
        runner = Game.get("GameLevel", "runnerSprite");
        setTiming = runner.getClass().getMethod("setTiming", int.class, int.class, long.class, int.class);
        assertEquals(3, Game.get(runner, "lives"));

        // mode 2: the jump depends on the cell ahead; clear ahead does nothing
        runFrom(5);
        Game.press(Game.FIRE);
        assertEquals(0, Game.get(runner, "frame"));
        runFrom(14);
        Game.press(Game.FIRE);
        assertEquals(1, Game.get(runner, "frame"));
        Game.waitFor("the landing", 5000, () -> (int) Game.get(runner, "frame") == 0);
        assertEquals("a jump costs nothing", 3, Game.get(runner, "lives"));
        runFrom(21);
        int x = (int) Game.get(runner, "x");
        Game.press(Game.FIRE);
        // The leap is moveFrom minus x read before the press, and it must lie from 16 to 27
        // pixels.
        int leap = (int) Game.get(runner, "moveFrom") - x;
        assertTrue("code 2 moves the runner a cell on: " + leap, leap >= 16 && leap < 16 + 12);
        Game.waitFor("the landing", 5000, () -> (int) Game.get(runner, "frame") == 0);
        runFrom(29);
        Game.press(Game.FIRE);
        assertEquals(3, Game.get(runner, "frame"));
        Game.waitFor("the landing", 5000, () -> (int) Game.get(runner, "frame") == 0);

        // a collision costs a life and carries the runner past both blocked cells
        runFrom(15);
        // FIRE is not pressed here, so the runner meets the obstacle and reaches frame 4.
        Game.waitFor("the stumble", 3000, () -> (int) Game.get(runner, "frame") == 4);
        assertEquals(2, Game.get(runner, "lives"));
        assertEquals("carried past two blocked cells", 2 * 16, (int) Game.get(runner, "moveTo") - (int) Game.get(runner, "moveFrom"));
        // A carry of 32 pixels over 2000 ms is 16 pixels, one cell, per second.
        assertEquals("at a cell a second", 2000, Game.get(runner, "moveDuration"));
        Game.waitFor("running again", 5000, () -> (int) Game.get(runner, "frame") == 0);
        // Forcing one life makes the stumble from cell 30 the last one, with board message 62.
        Game.set(runner, "lives", 1);
        runFrom(30);
        assertEquals("the last life lost", 62, Game.boardMessage());

        // mode 3: each cleared obstacle brings the bonus closer, a stumble moves it away
        Game.close();
        Game.waitFor("board play", 5000, () -> (byte) Game.get("GameLevel", "state") == 1);
        Game.load(2, 15);
        runner = Game.get("GameLevel", "runnerSprite");
        // Integer division gives 58; 176 is also the distance that runFrom sets.
        assertEquals(176 / 3, Game.get("GameLevel", "bonusTarget"));
        runFrom(13);
        Game.press(Game.FIRE);
        Game.waitFor("the landing", 5000, () -> (int) Game.get(runner, "frame") == 0);
        // Clearing one obstacle lowers the target by 5, from 58 to 53.
        assertEquals(176 / 3 - 5, Game.get("GameLevel", "bonusTarget"));
        runFrom(20);
        // Cell 21 ends at 336 pixels, so the stumble from cell 20 is over before the target is
        // read.
        Game.waitFor("the stumble to end", 5000, () -> (int) Game.get(runner, "frame") == 0 && (int) Game.get(runner, "x") > 21 * 16);
        assertEquals(176 / 3, Game.get("GameLevel", "bonusTarget"));
        // At 20 the target is close enough for the jump from cell 25 to catch the bonus and score
        // 100.
        Game.set("GameLevel", "bonusTarget", 20);
        runFrom(25);
        Game.press(Game.FIRE);
        assertEquals("the bonus is caught", 61, Game.boardMessage());
        assertEquals(100, Game.get("GameLevel", "score"));
    }

    /** Sets the runner running from the centre of a track cell. */
    private static void runFrom(int cell) throws Exception {
        // Cell centre: cell 5 gives 5 * 16 + 8 = 88.
        int x = cell * 16 + 8;
        // The run covers 176 pixels, eleven cells, in 4500 ms, starting at the level's current
        // time.
        setTiming.invoke(runner, x, x + 176, Game.get("GameLevel", "now"), 4500);
        // Returns only once the runner is at or past the start, so callers act on a placed sprite.
        Game.waitFor("the runner", 3000, () -> (int) Game.get(runner, "x") >= x);
    }
}
