/*
 * Loads stage 2, puts the player on the runner cell and rolls 1. The game picks mode 2 or 3, shows
 * that mode's intro and starts the runner. Setting endTime to now ends the run at once. The test
 * then checks the result, the score, the return to state 1, the stage backdrop and the player's
 * cell.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** A cell 5 starts a runner game; its result is announced and board play resumes on the stage. */
public class RunnerIT {
    @Test
    public void cellFiveRunsARunnerGameThenBoardPlayResumes() throws Exception {
        Game.startToMenu(false);
        Game.newGame();
        Game.loadStage(1);
        // Stored before the runner game so that the backdrop after it can be compared with the
        // stage's own.
        short boardWidth = (short) Game.get("Backdrop", "mapWidth");
        Game.place(Game.player(), 5, 3, 0);
        Game.roll(1);
        int intro = Game.boardMessage();
        int mode = (int) Game.get("GameLevel", "mode");
        assertTrue(mode == 2 || mode == 3);
        // Intro ids follow the mode: 59 for mode 2, 60 for mode 3.
        assertEquals("the intro of the mode", 58 + mode - 1, intro);
        Game.close();
        assertEquals(15, (byte) Game.get("GameLevel", "state"));
        Object runner = Game.get("GameLevel", "runnerSprite");
        int x = (int) Game.get(runner, "x");
        Game.waitFor("the runner to run", 3000, () -> (int) Game.get(runner, "x") > x + 20);

        Game.set("GameLevel", "endTime", Game.get("GameLevel", "now"));
        assertEquals("time out: mode 2 is won, mode 3 lost", mode == 2 ? 61 : 62, Game.boardMessage());
        assertEquals(mode == 2 ? 100 : 0, Game.get("GameLevel", "score"));
        Game.close();
        assertEquals(1, (byte) Game.get("GameLevel", "state"));
        assertEquals(2, Game.get("GameLevel", "currentIndex"));
        assertEquals("the stage backdrop is back", boardWidth, (short) Game.get("Backdrop", "mapWidth"));
        assertEquals(4, Game.col(Game.player()));
        assertEquals(3, Game.row(Game.player()));
    }
}
