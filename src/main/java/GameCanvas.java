import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas runs the game loop on its own thread. The loop updates state, then waits until paint
 * marks a frame ready.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static CMidlet midlet;

    public static int[] softKeys = new int[2];

    public static short screenWidth;
    public static short screenHeight;

    public static short centerX;
    public static short centerY;

    public static long startTime;
    public static long gameTime;
    public static long lostTime;
    public static long pauseTime;

    /**
     * A value of 1000 means no key is pending or held.
     */
    public static int queuedKey = 1000;
    public static int activeKey = 1000;

    /**
     * Fourteen entries; -1 marks a slot with no mapped value.
     */
    public static int[] optionLabels = {-1, 9, 10, 11, 12, 13, -1, 14, 15, 16, 17, 18, -1, -1};

    public static boolean frameReady;
    public static boolean painting;
    public static boolean keyHeld;

    public static Region[] frames;
    public static SpriteSheet spriteSheet;
    public static Image splashImage;
    public static Image splashImage2;
    public static boolean paused = false;
    public static boolean active = true;
    public static long splashStart = 0;
    public static byte splashIndex;
    public static String[] splashNames = {
            "logo_shamrock",
            "zastavka_1"
    };
    public static String[] menuNames = {
            "menu"
    };

    public static boolean firstRun;

    public static MenuScreen menuScreen;

    public static byte level;

    public static int[] highScores;

    public static byte subState = 0;

    public static String[] cubeNames = {"kub", "kub_1", "kub_21", "kub_3", "kub_4", "kub_5", "kub_6", "zhmi5", "zhmi5_2"};

    public GameCanvas(CMidlet midlet) {
        setFullScreenMode(true);

        GameCanvas.midlet = midlet;

        softKeys[0] = softKeys[1] = 0;

        // The screen size is fixed at 176x220 rather than read from the canvas, so the layout
        // assumes that resolution.
        screenWidth = 176;
        centerX = (short) (screenWidth >> 1);

        screenHeight = 220;
        centerY = (short) (screenHeight >> 1);

        startTime = System.currentTimeMillis();
        lostTime = pauseTime = gameTime = 0;
    }

    public final synchronized void startThread() {
        CMidlet.gameThread = new Thread(this);
        CMidlet.display = Display.getDisplay(midlet);
        CMidlet.display.setCurrent(this);
        CMidlet.gameThread.start();
    }

    public final void run() {
        int deltaTime;

        // Leaving state -1 changes nothing, then the first splash starts and the shared graphics
        // load.
        setScreen((byte) 0);

        frameReady = false;

        repaint();

        firstRun = true;

        while (CMidlet.running) {
            deltaTime = frameDeltaMs();
            // Game logic advances only after paint has finished the previous frame, so updates and
            // painting take turns.
            if (frameReady) {
                // Time below 50 ms is not consumed; frameDeltaMs keeps returning it until a full
                // step has built up.
                if (deltaTime >= 50) {
                    pauseTime += deltaTime;
                    // Long gaps are split into three update steps. A 180 ms gap gives three
                    // updates of 60 ms each.
                    if (deltaTime >= 150) {
                        deltaTime /= 3;

                        gameTime += deltaTime;
                        updateGame();
                        gameTime += deltaTime;
                        updateGame();
                    }
                    gameTime += deltaTime;
                    updateGame();
                }

                frameReady = false;
                repaint();
            }

            // paint sets frameReady and calls notifyAll, which ends this wait; a hidden canvas is
            // not painted, so the wait also ends after 50 ms and frameDeltaMs sees the pause.
            synchronized (this) {
                try {
                    if (!frameReady)
                        wait(50);
                } catch (Exception e) {
                }
            }
        }

        try {
            midlet.destroyApp(false);
        } catch (Exception ex) {
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            // Command OK is mapped to the left soft key code and CANCEL to the right one.
            keyPressed(-6);
        } else if (c.getCommandType() == Command.CANCEL) {
            keyPressed(-7);
        }
    }

    public final void keyPressed(int keyCode) {
        // Only the most recent press is queued; a second press before the next update replaces the
        // first.
        queuedKey = mapKey(keyCode);
        activeKey = queuedKey;
        keyHeld = true;
    }

    public final void keyReleased(int keyCode) {
        keyHeld = false;
        // activeKey is cleared only when the released key is the one that was last pressed.
        if (mapKey(keyCode) == activeKey) {
            activeKey = 1000;
        }
    }

    // Main paint method for rendering the game screen
    public final synchronized void paint(Graphics g) {
        // Skips a paint while the loop has not yet used the previous frame.
        if (painting || frameReady) {
            return;  // Avoid painting if already painting or frame is ready
        }

        painting = true;  // Mark as currently painting

        g.setClip(0, 0, screenWidth, screenHeight);  // Set clipping area for rendering

        // A dialog taller than half the screen is painted instead of the screen content
        if (MessageDialog.active && MessageDialog.boxHeight > centerY) {
            MessageDialog.paint(g);
        }

        // Handle painting based on the current screen state
        if (!MessageDialog.active || MessageDialog.boxHeight <= centerY) {
            switch (CMidlet.screenState) {
                case 0:
                    drawSplash(g);
                    break;
                case 1:
                    menuScreen.paint(g);
                    break;
                case 2:
                    GameLevel.paintWorld(g);
                    break;
            }
        }

        // A smaller dialog is painted over the screen content
        if (MessageDialog.active && MessageDialog.boxHeight <= centerY) {
            MessageDialog.paint(g);
        }

        // Draw the bars and fade effect once a screen state is set
        if (CMidlet.screenState >= 0) {
            drawFade(g);
        }

        // Draw soft keys if the fade is not active
        if (!fading) {
            drawSoftKeys(g);
        }

        painting = false;  // Finished painting
        // Lets the game loop run its next update.
        frameReady = true;  // Frame is now ready to be displayed
        notifyAll();  // Notify all threads waiting for frame
    }

    private static void drawSplash(Graphics g) {
        int x = 0, y = 0;
        g.setClip(x, y, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(x, y, screenWidth, screenHeight);
        if (splashImage != null) {
            // The last splash has a red background, its image at the top and the second image near
            // the bottom.
            if (splashIndex == splashNames.length - 1) {
                g.setColor(0xd60000);
                g.fillRect(x, y, screenWidth, screenHeight);
                g.drawImage(splashImage, centerX, 0, Graphics.TOP | Graphics.HCENTER);
                if (splashImage2 != null) {
                    g.drawImage(splashImage2, centerX, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else {
                g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if (splashIndex == splashNames.length - 1 && splashNames.length > 1) {
            // Draw the text centered above the bottom edge
            int textY = screenHeight - 10 - 2 * ResourceUtils.letterSpacing[0];
            String text = ResourceUtils.getString(41);
            int textHalfWidth = ResourceUtils.measureString(text, 0) / 2;
            ResourceUtils.drawString(g, centerX - textHalfWidth, textY, text, 0);
        }
    }

    /**
     * The first switch tears down the current screen and the second builds the new one, so the
     * order of the two switches matters.
     */
    public final void setScreen(byte screen) {

        switch (CMidlet.screenState) {
            case 0:
                splashStart = 0;
                splashImage = null;
                // Each time a splash ends, the index moves on to the next splash name.
                ++splashIndex;
                SoundPlayer.setSoundEnabled(false);
                break;
            case 1:
                if (menuScreen != null) {
                    menuScreen.resetSelection();
                    menuScreen = null;
                    paused = false;
                    splashImage = null;
                    System.gc();
                }
                break;
            case 2:
                GameLevel.reset(false);
                break;
            case 3:
                subState = 0;
                break;
        }

        CMidlet.screenState = screen;

        switch (CMidlet.screenState) {
            case 0:
                splashStart = System.currentTimeMillis();
                splashImage = ResourceUtils.loadPng(splashNames[splashIndex]);
                // The shared tiles, font, menu music, interface animations and data table load
                // once, during the first splash.
                if (splashIndex == 0) {
                    ResourceUtils.loadTileSets("gfx.obj");
                    ResourceUtils.acquireTileSet("gfx.obj", "interface.png");
                    ResourceUtils.acquireTileSet("gfx.obj", "shrift.png");
                    spriteSheet = ResourceUtils.getTileSet("gfx.obj", "interface.png");
                    frames = spriteSheet.regions;
                    ResourceUtils.currentTileSet = ResourceUtils.getTileSet("gfx.obj", "shrift.png");
                    ResourceUtils.initLetterSpacing();
                    loadMenu();
                    Animation.acquire("/interface.anm3");
                    Animation.restartGroup("/interface.anm3", -1L);
                    ResourceUtils.loadDataTable("/kad.pass");
                    System.gc();
                }

                if (splashImage2 == null) {
                    splashImage2 = ResourceUtils.loadPng("zastavka_2");
                }

                if (splashIndex == splashNames.length - 1 && splashNames.length > 1) {
                    showBar(screenHeight - 10);
                    // Returns before the final break, so the bar is shown at the bottom edge.
                    return;
                }
                break;

            case 1:
                splashImage2 = null;
                if (menuScreen == null) {
                    menuScreen = new MenuScreen(this);
                }
                menuScreen.setScreen((byte) 0);

                // Only on the first menu entry, a dialog with choices 3 and 4 is shown.
                if (firstRun) {
                    byte[] selectedItems = new byte[2];
                    selectedItems[0] = 3;
                    selectedItems[1] = 4;
                    MessageDialog.show(this, 1, gameTime, 0, 0, null, ResourceUtils.getString(22), selectedItems, 0);
                    showBar(screenHeight - 10);
                    setSoftKeys(2, 0);
                    firstRun = false;
                    return;
                }
                showBar(screenHeight - 10);
                break;
            case 2:
                splashImage = null;
                System.gc();
                setSoftKeys(12, 0);
                break;
            case 3:
                subState = 0;
                return;
        }

    }

    public static void setSoftKeys(int left, int right) {
        softKeys[0] = left;
        softKeys[1] = right;
    }

    /**
     * Digits, # and *, and the soft keys pass through unchanged. Key -11 maps to the right soft
     * key code, and arrow or fire game actions map to 2, 4, 6, 8 and 5.
     */
    private int mapKey(int keycode) {
        if (keycode >= Canvas.KEY_NUM0 && keycode <= Canvas.KEY_NUM9 || keycode == Canvas.KEY_POUND || keycode == Canvas.KEY_STAR || keycode == -6 || keycode == -7) {
            return keycode;
        } else {
            try {
                if (keycode == -11) {
                    return -7;
                }
                keycode = getGameAction(keycode);
                switch (keycode) {
                    case Canvas.UP:
                        return Canvas.KEY_NUM2;
                    case Canvas.LEFT:
                        return Canvas.KEY_NUM4;
                    case Canvas.RIGHT:
                        return Canvas.KEY_NUM6;
                    case Canvas.DOWN:
                        return Canvas.KEY_NUM8;
                    case Canvas.FIRE:
                        return Canvas.KEY_NUM5;
                }
            } catch (Throwable t) {
            }

            return keycode;
        }
    }

    private void handleKey(int keycode) {
        // A soft key with no label assigned is ignored.
        if ((keycode = mapKey(keycode)) == -7 && softKeys[1] <= 0 || keycode == -6 && softKeys[0] <= 0) {
            return;
        }
        if (MessageDialog.active) {
            // Center 5 acts as the left soft key, but only if that key has a label.
            if (keycode == Canvas.KEY_NUM5) {
                if (softKeys[0] <= 0) {
                    return;
                }
                keycode = -6;
            }
            MessageDialog.handleKey(keycode);
        } else {
            switch (CMidlet.screenState) {
                case 0:
                    if (splashIndex == splashNames.length - 1) {
                        // A key press moves the splash clock back 5000 ms, which passes the 2500
                        // ms timeout on the next update.
                        splashStart = System.currentTimeMillis() - 5000;
                    }
                    return;
                case 1:
                    if (keycode == Canvas.KEY_NUM5) {
                        if (softKeys[0] <= 0) {
                            return;
                        }
                        keycode = -6;
                    }
                    menuScreen.handleKey(keycode);
                    return;
                case 2:
                    GameLevel.handleKey(keycode);
                    return;
                default:
                    break;
            }
        }
    }

    private static void drawSoftKeys(Graphics g) {
        // Early exit before the menu screen.
        if (CMidlet.screenState < 1) {
            return;
        }

        // Early exit if there are no soft keys to draw.
        if (softKeys[0] <= 0 && softKeys[1] <= 0) {
            return;
        }

        // Set the clipping area to the full screen size.
        g.setClip(0, 0, screenWidth, screenHeight);

        // Iterate over the two possible soft keys (left and right).
        for (int i = 0; i < 2; ++i) {
            // Check if the current soft key should be drawn based on its state.
            if ((i != 0 || softKeys[0] != 0) &&
                    (i != 1 || softKeys[1] != 0)) {

                // Determine the tile index based on whether it's the first or second soft key.
                int tile = i == 0 ? 23 : 22;

                // Calculate the X position for the soft key.
                int x = i == 0 ? 2 : screenWidth - 2 - frames[tile].width;

                // Calculate the Y position for the soft key.
                int y = screenHeight - frames[tile].height - 1;

                // Draw the soft key tile at the specified position on the graphics context.
                ResourceUtils.drawTile(g, spriteSheet, tile, x, y);
            }
        }
    }

    private void updateGame() {
        // The pending key is handled on the game thread, never inside the key event callback.
        if (queuedKey != 1000) {
            // The slot is freed before the key is handled, so a press that comes meanwhile stays.
            int key = queuedKey;
            queuedKey = 1000;
            handleKey(key);
        }

        if (MessageDialog.active) {

            if (CMidlet.screenState == 2) {
                GameLevel.update();
            }
            MessageDialog.dispatchPendingKey();

            if (CMidlet.screenState == 3) {
                if (splashImage != null) {
                    splashImage = null;
                    System.gc();
                }
                // Loading advances step by step until subState reaches 100, then the game fades in
                if (subState != 100) {
                    if (!fading) {
                        subState = GameLevel.runStep(subState);
                    }
                } else if (!fading) {
                    startFade(gameTime, true);
                    setSoftKeys(0, 0);
                } else if (fadeDone) {
                    MessageDialog.reset();
                    showBar(screenHeight - 10);
                    startFade(gameTime, false);
                    setScreen((byte) 2);
                }
            }
        } else {
            switch (CMidlet.screenState) {
                case 0:
                    // abs protects the timeout against a system clock that moves backwards.
                    if (Math.abs(System.currentTimeMillis() - splashStart) > 2500) {
                        if (splashIndex < splashNames.length - 1) {
                            setScreen((byte) 0);
                        } else {
                            setScreen((byte) 1);
                        }
                    }
                    break;
                case 1:
                    menuScreen.processPending();
                    break;
                case 2:
                    GameLevel.update();
                    break;
            }
        }
    }

    private static synchronized void pauseGame() {
        if (!paused) {
            if (CMidlet.screenState == 2 && GameLevel.state != 0) {
                paused = true;
            }
            SoundPlayer.stop();
        }
    }

    private static synchronized void resumeGame() {
        if (paused) {
            paused = false;
        }
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    private static int frameDeltaMs() {
        // The result is real time, less time already dropped and time already consumed.
        long now = System.currentTimeMillis() - startTime;
        int dt = (int) ((now - lostTime) - pauseTime);
        if (dt > 50) {
            // Time that passes while paused is dropped rather than replayed.
            if (paused && GameLevel.state == 1) {
                GameLevel.resume();
            }
            if (paused) {
                lostTime += dt;
            } else {
                // A gap over 1500 ms is dropped instead of simulated.
                if (dt <= 1500) {
                    return dt;
                }
                lostTime += dt;
            }
        }
        return 0;
    }

    private static void loadMenu() {
        SoundPlayer.initQueue(menuNames.length);

        for (int i = 0; i < menuNames.length; i++) {
            SoundPlayer.enqueue("/" + menuNames[i], 0, i == 0 ? -1 : 1);
        }
    }

    /**
     * Linear movement from oldValue toward newValue over period ms, clamped at newValue. With old
     * 0, new 100, period 500 and 250 ms elapsed, the result is 50. Times before start return
     * oldValue.
     */
    public static int interpolate(long sysTime, long start, int oldValue, int newValue, int period) {
        int result = oldValue;
        int t;
        if ((t = (int) (sysTime - start)) < 0) {
            return oldValue;
        }
        int delta = Math.abs(newValue - oldValue) * t / period;
        if (delta > 0) {
            if (delta >= Math.abs(newValue - oldValue)) {
                result = newValue;
            } else {
                result = (newValue > oldValue ? 1 : -1) * delta + oldValue;
            }
        }
        return result;
    }

    public static long[] scrollPos = new long[2];
    public static long fadeStart;
    public static int[] fadeFrom = new int[2];
    public static boolean fading;
    public static boolean fadeIn;
    public static boolean fadeToBlack;
    public static boolean fadeDone;

    public static void startFade(long time, boolean closing) {
        fadeIn = closing;
        fading = true;
        for (int i = 0; i < 2; i++) {
            fadeStart = time;
            // Closing starts from the current band positions; opening starts from centerY,
            // where closing ends.
            fadeFrom[i] = closing ? targetY[i] : centerY;
        }
        fadeToBlack = closing;
        fadeDone = false;
    }

    // Draws the bars and the fading effect on the screen
    private static void drawFade(Graphics g) {
        // Exit if the bars are not shown
        if (!showBar) {
            return;
        }

        // Set clip to the screen bounds
        g.setClip(0, 0, screenWidth, screenHeight);

        // Set color to the bar color (0xf20203)
        g.setColor(0xf20203);

        // Fill above the top band if it is below the screen top
        if (targetY[0] > 0) {
            g.fillRect(0, 0, screenWidth, targetY[0]);
        }

        // Fill below the bottom band if it is above the screen bottom
        if (targetY[1] < screenHeight) {
            g.fillRect(0, targetY[1], screenWidth, screenHeight - targetY[1]);
        } else {
            // Draw a small filled rectangle at the bottom
            g.fillRect(0, screenHeight - 10, screenWidth, 10);
        }

        // Calculate scroll step based on screen width
        int scrollStep = screenWidth * 1000 / 50;

        for (int i = 0; i < 2; i++) {
            // Adjust scroll position
            scrollPos[i] = gameTime - (gameTime - scrollPos[i]) % scrollStep;

            // Draw the band for the current stage
            drawBand(g, targetY[i], true, i == 0); // Top band when i == 0, bottom band otherwise
        }

        // If fading process is ongoing
        if (fading) {
            // Bands closing towards the middle
            if (fadeIn) {
                if (fadeToBlack) {
                    int interp1; // Interpolated y position for the top band
                    if ((interp1 = interpolate(gameTime, fadeStart, fadeFrom[0], centerY, 500)) > 0) {
                        g.fillRect(0, 0, screenWidth, interp1); // Draw the top part
                    }
                    if (interp1 != centerY) {
                        drawBand(g, interp1, true, true); // Draw top band
                    }

                    int interp2; // Interpolated y position for the bottom band
                    if ((interp2 = interpolate(gameTime, fadeStart, fadeFrom[1], centerY, 500)) < screenHeight) {
                        g.fillRect(0, interp2, screenWidth, screenHeight - interp2); // Draw the bottom part
                    }
                    if (interp2 != centerY) {
                        drawBand(g, interp2, true, false); // Draw bottom band
                    }

                    // Once the bottom band has reached the middle, mark the fade as done
                    if (interp2 == centerY) {
                        fadeDone = true;
                    }
                }
            } else {
                // Bands opening back to their target positions
                if (!fadeToBlack) {
                    int interp1 = interpolate(gameTime, fadeStart, fadeFrom[0], targetY[0], 500); // Top band interpolation
                    g.fillRect(0, 0, screenWidth, interp1); // Draw top part
                    drawBand(g, interp1, true, true); // Draw top band

                    int interp2 = interpolate(gameTime, fadeStart, fadeFrom[1], targetY[1], 500); // Bottom band interpolation
                    g.fillRect(0, interp2, screenWidth, screenHeight - interp2); // Draw bottom part
                    drawBand(g, interp2, true, false); // Draw bottom band

                    // If both bands have reached their target positions, end the fade process
                    if (interp1 == targetY[0] && interp2 == targetY[1]) {
                        fading = false;
                    }
                }
            }
        } else {
            // If no fading is happening, draw the game overlay
            if (!MessageDialog.active || MessageDialog.boxHeight <= centerY) {
                switch (CMidlet.screenState) {
                    case 2:
                        GameLevel.paintOverlay(g);
                        break;
                }
            }
        }

        // Reset clip area to default (full screen)
        g.setClip(0, 0, screenWidth, screenHeight);
        ResourceUtils.resetClip();
    }

    private static void drawBand(Graphics g, int drawY, boolean drawn, boolean topBand) {
        // If the drawn flag is not true, exit the function immediately.
        if (!drawn) {
            return;
        }

        // Set the clipping area to the entire screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        ResourceUtils.resetClip();

        // Select the tile index: 0 for the top band, 1 for the bottom band.
        int tile = topBand ? 0 : 1;

        // Loop through the screen width and draw tiles at specified positions.
        for (int x = 0; x < screenWidth; x += frames[0].width) {
            // Draw the selected tile at the current x position and fixed y position.
            ResourceUtils.drawTile(g, spriteSheet, tile, x, drawY);
        }
    }

    public static boolean showBar;
    public static int[] targetY = new int[2];
    public static int barHeight;

    public static void showBar(int bottomY) {
        // Set the active flag to true
        showBar = true;

        // The top band sits one and a half letter heights below the screen top.
        barHeight = 3 * ResourceUtils.letterSpacing[2] / 2;

        // Set the band positions.
        targetY[0] = barHeight;
        targetY[1] = bottomY;
    }

    public static boolean insertScore(int score) {
        // Scores below 1 never enter the table.
        if (score < 1) {
            return false;
        } else {
            boolean inserted = false;
            int carried = score;

            // A larger score pushes every lower entry down one place, and the last entry is
            // dropped. Inserting 450 into 700,600,500,400,300,200 gives 700,600,500,450,400,300.
            for (int index = 0; index < 6; ++index) {
                if (highScores[index] < carried) {
                    int displaced = highScores[index];
                    highScores[index] = carried;
                    carried = displaced;
                    inserted = true;
                }
            }
            return inserted;
        }
    }
}
