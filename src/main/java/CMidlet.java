/*
 * Serves as the MIDlet entry point: the constructor creates the shared GameCanvas, and the first
 * startApp loads the language and the saved options and then starts the game thread. loadOptions
 * and saveOptions read and write one record named "options" in the same order: six high-score
 * ints, the stage index int, the level byte and the score int. vibrate goes through the Display
 * that startThread stores.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CMidlet extends MIDlet {

    private static CMidlet instance;

    public static GameCanvas gameCanvas;

    public static Thread gameThread;
    public static byte screenState = -1;
    public static boolean running = true;

    public static Display display;
    public static byte vibrateEnabled;

    public CMidlet() {
        instance = this;
        gameCanvas = new GameCanvas(instance);
    }

    public final void startApp() throws MIDletStateChangeException {
        // gameThread is set by startThread, so later startApp calls, such as after a pause, start
        // nothing new.
        if (gameThread == null) {
            ResourceUtils.initLanguage(instance);
            loadOptions();
            gameCanvas.startThread();
        }
    }

    public final void pauseApp() {
    }

    public final synchronized void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Waits 200 ms before telling the platform the MIDlet is finished.
        ResourceUtils.sleep(200);
        notifyDestroyed();
    }

    public static boolean loadOptions() {
        int entryIndex;
        boolean success = false;
        vibrateEnabled = 1;
        GameCanvas.level = 1;

        if (GameCanvas.highScores == null) {
            GameCanvas.highScores = new int[6];
            for (entryIndex = 0; entryIndex < 6; ++entryIndex) {
                // Defaults descend from 700 for the first entry to 200 for the sixth. They are
                // filled only when no table exists yet.
                GameCanvas.highScores[entryIndex] = 100 + (6 - entryIndex) * 100;
            }
        }

        if (ResourceUtils.openRecord("options", 1)) {
            try {
                for (entryIndex = 0; entryIndex < 6; ++entryIndex) {
                    GameCanvas.highScores[entryIndex] = ResourceUtils.readInputInt();
                }

                GameLevel.currentIndex = ResourceUtils.readInputInt();
                // A saved index above 1 is matched against stageSequence entries minus 50, so an
                // entry of 53 gives levelIndex for index 3. If none matches, levelIndex keeps its
                // value.
                if (GameLevel.currentIndex > 1) {
                    for (entryIndex = 0; entryIndex < GameLevel.stageSequence.length; ++entryIndex) {
                        if (GameLevel.stageSequence[entryIndex] - 50 == GameLevel.currentIndex) {
                            GameLevel.levelIndex = entryIndex;
                            break;
                        }
                    }
                    GameCanvas.level = ResourceUtils.readInputByte();
                    GameLevel.score = ResourceUtils.readInputInt();
                } else {
                    // The level byte and the score are read and discarded, and progress restarts
                    // from index 0.
                    ResourceUtils.readInputByte();
                    ResourceUtils.readInputInt();
                    GameLevel.levelIndex = 0;
                    GameLevel.currentIndex = 0;
                }
                success = true;
            } catch (IOException ex) {
            }
            // Runs whether or not reading failed, because it comes after the catch. An IOException
            // leaves success false while values read before it stay in place.
            ResourceUtils.closeInput();
        }
        return success;
    }

    public static void saveOptions() {
        ResourceUtils.initOutputBuffer();
        int entryIndex = 0;
        try {
            while (entryIndex < 6) {
                ResourceUtils.writeInt(GameCanvas.highScores[entryIndex]);
                ++entryIndex;
            }
            ResourceUtils.writeInt(GameLevel.currentIndex);
            ResourceUtils.writeByte(GameCanvas.level);
            ResourceUtils.writeInt(GameLevel.score);
            ResourceUtils.saveRecord("options", 1);
        } catch (IOException ex) {
        }
    }

    public static void vibrate(int vibTimeMs) {
        if (vibrateEnabled == 1) {
            try {
                display.vibrate(vibTimeMs);
            } catch (Throwable t) {
            }
        }
    }
}
