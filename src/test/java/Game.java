import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Test harness: starts the built jar in MicroEmulator (headless, memory RMS) inside the test JVM,
 * presses keys through its display access and reads the game's statics through the MIDlet's class
 * loader. The game keeps its state in statics, so each test class runs in a JVM of its own.
 */
final class Game {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56;
    static ClassLoader loader;

    static void start() throws Exception {
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--rms", "memory", System.getProperty("game.jar")}));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMidlet"));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the game and answers the sound question, leaving the main menu up. */
    static void startToMenu(boolean sound) throws Exception {
        start();
        toMenu(sound);
    }

    /** Waits through the splash screens and answers the sound question. */
    static void toMenu(boolean sound) throws Exception {
        waitFor("the sound question", 20000, () -> (byte) get("CMidlet", "screenState") == 1 && dialog(1));
        if (!sound) {
            press(DOWN);
        }
        press(LEFT_SOFT);
        waitFor("the menu", 5000, () -> !(boolean) get("MessageDialog", "active") && !(boolean) get("GameCanvas", "fading"));
    }

    /** Ends the MIDlet through the menu's Exit, then starts it again from MicroEmulator's launcher. */
    static void restart() throws Exception {
        select(8);
        press(LEFT_SOFT);
        waitFor("the exit question", 3000, () -> dialog(2) && !(boolean) get("GameCanvas", "fading"));
        press(LEFT_SOFT);
        waitFor("the launcher", 5000, () -> MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
        java.lang.reflect.Field start = org.microemu.app.launcher.Launcher.class.getDeclaredField("CMD_LAUNCH");
        start.setAccessible(true);
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.commandAction((javax.microedition.lcdui.Command) start.get(null), display.getCurrent());
        waitFor("the MIDlet again", 10000, () -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMidlet"));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Loads the stage of stageSequence[index] the way the end of a stage does (state 4). */
    static void loadStage(int index) throws Exception {
        load(index, 1);
    }

    /** Loads the entry stageSequence[index] the way the end of a stage does, up to the given state; a movie is skipped. */
    static void load(int index, int state) throws Exception {
        set("GameLevel", "levelIndex", index - 1);
        set("GameLevel", "finished", true);
        set("GameLevel", "state", (byte) 4);
        waitFor("the entry", 15000, () -> {
            if ((byte) get("GameLevel", "state") == 12) {
                press(LEFT_SOFT);
            }
            return (int) get("GameLevel", "levelIndex") == index && (byte) get("CMidlet", "screenState") == 2
                    && (byte) get("GameLevel", "state") == state && !(boolean) get("MessageDialog", "active") && !(boolean) get("GameCanvas", "fading");
        });
    }

    /** From the menu, New game: the loading box, then stage 1 in board play. */
    static void newGame() throws Exception {
        select(2);
        press(LEFT_SOFT);
        waitFor("the loading box", 5000, () -> (byte) get("CMidlet", "screenState") == 3 && dialog(4));
        waitFor("board play", 15000, () -> (byte) get("CMidlet", "screenState") == 2 && (byte) get("GameLevel", "state") == 1
                && !(boolean) get("MessageDialog", "active") && !(boolean) get("GameCanvas", "fading"));
    }

    static Object player() {
        return get("GameLevel", "playerSprite");
    }

    /** Puts a piece on the centre of a map cell, facing a direction (0 -x, 1 +x, 2 -y, 3 +y). */
    static void place(Object piece, int col, int row, int direction) throws Exception {
        set(piece, "worldX", col * 16 + 8);
        set(piece, "worldY", row * 16 + 8);
        set(piece, "direction", (byte) direction);
    }

    static int col(Object piece) throws Exception {
        return (int) get(piece, "worldX") / 16;
    }

    static int row(Object piece) throws Exception {
        return (int) get(piece, "worldY") / 16;
    }

    /** Presses 5 and, while the cursor rolls, makes the roll come out as n. */
    static void roll(int n) throws Exception {
        press(FIRE);
        Object cursor = get("GameLevel", "cursorSprite");
        assertEquals("the cursor rolls", 0, get(cursor, "frame"));
        set(cursor, "count", n);
    }

    /** Waits for a message box of board play (state 6) and returns the message id it shows. */
    static int boardMessage() throws Exception {
        waitFor("a message", 10000, () -> dialog(10) && (byte) get("GameLevel", "state") == 6 && !(boolean) get("GameCanvas", "fading"));
        return (int) get("GameLevel", "messageId");
    }

    /** Walks the player onto the finish of the stage and closes its marker's line. */
    static void finish() throws Exception {
        place(player(), 5, 5, 1);
        roll(1);
        waitFor("the finish marker's line", 10000, () -> dialog(10) && get("GameLevel", "selectedSprite") != null);
        assertEquals(5, (byte) get(get("GameLevel", "selectedSprite"), "kind"));
        close();
    }

    /** Closes the message box with the left soft key. */
    static void close() throws Exception {
        press(LEFT_SOFT);
        waitFor("the box to close", 5000, () -> !(boolean) get("MessageDialog", "active"));
    }

    /** Moves the menu selection with 6 until it stands on the item of that string code. */
    static void select(int code) throws Exception {
        Object menu = get("GameCanvas", "menuScreen");
        for (int i = 0; i < 6 && ((int[]) get(menu, "itemCodes"))[(byte) get(menu, "selected")] != code; i++) {
            press(RIGHT);
        }
        assertEquals(code, ((int[]) get(menu, "itemCodes"))[(byte) get(menu, "selected")]);
    }

    /** String id of the game's ru.str, as ResourceUtils.getString gives it. */
    static String text(int id) throws Exception {
        return (String) type("ResourceUtils").getMethod("getString", int.class).invoke(null, id);
    }

    /** The text of the message box on screen, its wrapped lines joined again. */
    static String shownText() {
        return String.join(" ", (String[]) get("MessageDialog", "lines"));
    }

    /** The camera's x when it stands on the piece: centred, kept inside the backdrop. */
    static int cameraOn(Object piece) throws Exception {
        return Math.max(0, Math.min((int) get(piece, "x") - 88, (short) get("Backdrop", "mapWidth") - 176));
    }

    static boolean dialog(int mode) {
        return (boolean) get("MessageDialog", "active") && (int) get("MessageDialog", "mode") == mode;
    }

    static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    static Object get(String cls, String field) {
        try {
            return type(cls).getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Object target, String field) throws ReflectiveOperationException {
        return target.getClass().getField(field).get(target);
    }

    static void set(String cls, String field, Object value) throws ReflectiveOperationException {
        type(cls).getField(field).set(null, value);
    }

    static void set(Object target, String field, Object value) throws ReflectiveOperationException {
        target.getClass().getField(field).set(target, value);
    }

    /** A key press and release; returns once the game loop has taken the key, and a frame more. */
    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        waitFor("the key to arrive", 5000, () -> (boolean) get("GameCanvas", "keyHeld"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        waitFor("the key to be taken", 5000, () -> !(boolean) get("GameCanvas", "keyHeld") && (int) get("GameCanvas", "queuedKey") == 1000);
        Thread.sleep(150);
    }

    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
