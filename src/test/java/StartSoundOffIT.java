import org.junit.Test;

import static org.junit.Assert.*;

/** Answering no to the sound question leaves the menu silent. */
public class StartSoundOffIT {
    @Test
    public void answeringNoLeavesTheSoundOff() throws Exception {
        Game.startToMenu(false);
        assertEquals(0, (byte) Game.get(Game.get("GameCanvas", "menuScreen"), "screenId"));
        assertFalse((boolean) Game.get("SoundPlayer", "soundEnabled"));
        Thread.sleep(500);
        assertNull(Game.get("SoundPlayer", "player"));
    }
}
