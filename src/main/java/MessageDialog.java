/*
 * Lays out, paints and drives a single modal message box whose whole state lives in static fields,
 * so only one dialog can exist at a time. show computes the box geometry, wraps the text, sizes
 * the options list and any scroll row, and then sets active. paint reads those fields on each
 * frame. It either redraws everything or, when an off-screen buffer exists and redraw is false,
 * paints only the typewriter text and the mode-dependent parts. handleKey reads key codes
 * according to mode, and many confirmations first start a screen fade, leave the key in lastKey
 * and finish only when dispatchPendingKey replays it after the fade completes.
 */
import javax.microedition.lcdui.Canvas;

public final class MessageDialog {
    /**
     * Set to true at the end of show and cleared by reset; no method in this class reads it, so it
     * only tells callers that a dialog is up.
     */
    public static boolean active;
    public static int boxHeight;
    public static int boxWidth;
    public static int textAreaHeight;
    public static int contentWidth;
    /**
     * Top-left corner of the box. boxX centres it horizontally; boxY either sits below the heading
     * space or keeps the box 10 pixels above the bottom of the screen.
     */
    public static int boxX, boxY;
    public static GameCanvas canvas;
    public static String title;
    public static int textGap;
    public static String[] lines;
    /**
     * Height of the clipped text area after the separator gap, the reserved rows, the options and
     * any scroll row are taken out. It is 0 when there is no text, which makes paint skip the text
     * pass and centre the options in the box instead.
     */
    public static int lineAreaHeight;
    /**
     * Index of the first wrapped line that is painted; keys 2 and 8 move it within 0 to pageCount
     * - 1.
     */
    public static int firstLine;
    public static byte[] options;
    public static int selectedOption;
    public static int optionsHeight;
    public static int rowHeight;
    /**
     * Number of extra rows reserved in the layout: one for an options list and one for a scroll
     * row. It is therefore at most 2, and it is also the number of timers entries that show fills.
     */
    public static byte rowCount;
    /**
     * Height of the scroll row, or 0 when all lines fit. A nonzero value also turns on the page
     * arrows and line scrolling.
     */
    public static byte scrollBarHeight;
    public static long[] timers = new long[10];
    public static int maxDelay;
    public static boolean centerText;
    /**
     * With typewriter on, charIndex counts the characters revealed so far across all lines and
     * lastCharTime is the time of the last step. show sets typewriter to false, and nothing in
     * this class sets it back to true.
     */
    public static boolean typewriter;
    public static int charIndex;
    public static long lastCharTime;
    public static int iconIndex;
    public static byte textY, bottomMargin, borderSize;
 
    public static int totalChars;
    /**
     * While this image exists and redraw is false, paint leaves the static frame alone and the
     * typewriter draws each new character straight into the image.
     */
    public static javax.microedition.lcdui.Image  buffer;
    /**
     * Forces a full repaint on the next call to paint, which clears it again at its end.
     */
    public static boolean redraw;    
    public static long[] timestamps;
    public static int pageCount;
    /**
     * Dialog kind passed to show. It picks how option labels are built, how the text is shifted
     * vertically and what each key does in handleKey.
     */
    public static int mode;
    // Key to replay once the fade has finished; 1000 means none is pending.
    public static int lastKey;

    /**
     * Replaces the current dialog. A width or height of 0 picks the full screen width or the tall
     * layout. A null or empty text leaves no text area, and a null or empty options array leaves
     * no option list. icon 0 means no icon.
     */
    public static void show(GameCanvas canvas, int mode, long now, int width, int height, 
                                String title, String text, byte[] options, int icon) {
        MessageDialog.canvas = canvas;
        MessageDialog.mode = mode;
        centerText = true;
        typewriter = false;

        // The tall layout runs from 1.5 × letterSpacing[2] below the top to 10 pixels above the
        // bottom. For example, a 320-pixel screen with letterSpacing[2] of 20 gives boxY 30 and
        // boxHeight 280. A fixed height is instead anchored 10 pixels above the bottom.
        boxHeight = 0 == height ? GameCanvas.screenHeight - 10 - 3 * ResourceUtils.letterSpacing[2] / 2 : height;
        boxWidth = 0 == width ? GameCanvas.screenWidth : width;
        if (0 == height) {
            boxY = 3 * ResourceUtils.letterSpacing[2] / 2;
            borderSize = 5;
        } else {
            boxY = GameCanvas.screenHeight - 10 - boxHeight;
            borderSize = 1;
        }
        // Half the height of frame 37 is the default top margin. Fixed-height boxes halve it
        // again, and a non-empty title adds one more full margin to make room for the title bar.
        byte borderHeight = (byte) GameCanvas.frames[37].height;
        byte defaultMargin = (byte) (borderHeight / 2);
        boxX = GameCanvas.screenWidth - boxWidth >> 1;
        iconIndex = icon;
        textY = defaultMargin;
        if (0 != height) {
            textY /= 2;
        }       
        bottomMargin = 4;
        MessageDialog.title = title;
        if (null != MessageDialog.title && MessageDialog.title.length() > 0) {
            textY = (byte) (textY + defaultMargin);
        }
        if (0 == height) {
            bottomMargin = (byte) (bottomMargin + 4);
        } else {
            // Fixed-height boxes with no icon move the text up by a quarter of the margin. The
            // tall layout instead gets 4 more pixels of bottom margin.
            if (0 == iconIndex) {
                textY -= (byte) (defaultMargin / 4);
            }
        }
        textAreaHeight = boxHeight - bottomMargin - textY;
        contentWidth = boxWidth;
        rowCount = 0;
        // Upper bound for the random timer offsets below; for example, a 240-pixel-wide screen
        // gives 9600.
        maxDelay = GameCanvas.screenWidth * 1000 / 25;
        rowHeight = GameCanvas.frames[0].height;
        timestamps = new long[2];
        timestamps[1] = now;
        timestamps[0] = now;
        textGap = 3 + GameCanvas.frames[3].height;
        if (null != options && options.length > 0) {
            MessageDialog.options = options;
            // Each option takes one letterSpacing[0] line, plus one frames[2].height band above
            // and one below. For example, 3 options at 12 pixels with a 6-pixel frame need 48
            // pixels.
            optionsHeight = ResourceUtils.letterSpacing[0] * options.length + (GameCanvas.frames[2].height << 1);
            
            ++rowCount;
        } else {
            MessageDialog.options = null;
            optionsHeight = 0;
        }
        selectedOption = 0;
        if (null != text && text.length() > 0) {
            // Lines are wrapped to 10 pixels less than the box width. totalChars is the sum of
            // their lengths, which the select keys use to tell whether the typewriter has
            // finished.
            lines = ResourceUtils.wrapText(text, 0, contentWidth - 10);
            totalChars = 0;
            for (int i = 0; i < lines.length; i++) {
                totalChars += lines[i].length();
            }
            charIndex = 0;
            firstLine = 0;
            pageCount = 0;
            lastCharTime = now;
            // The line area is what remains of the text area after the reserved rows, the
            // separator gap and the options. If the wrapped lines plus twice borderSize are
            // taller, a scroll row is taken out of it too. For example, 120 pixels against 11
            // lines of 12 pixels with borderSize 5 (142) needs scrolling.
            lineAreaHeight = textAreaHeight - rowHeight * rowCount - textGap - optionsHeight;
            int textHeight = lines.length * ResourceUtils.letterSpacing[0] + borderSize * 2;
            if (textHeight > lineAreaHeight) {
                scrollBarHeight = (byte) GameCanvas.frames[2].height;
                lineAreaHeight -= scrollBarHeight;
                ++rowCount;
            } else {
                scrollBarHeight = 0;
            }
        } else {
            lines = null;
            lineAreaHeight = 0;
            scrollBarHeight = 0;
        }
        // The random offsets are bounded by the smaller of maxDelay and now.
        long time = maxDelay > now ? now : maxDelay;
        for (int i = 0; i < rowCount; i++) {
            timers[i] = now - ResourceUtils.nextRandom((int)time);
        }
        active = true;
    }

    /**
     * Draws the dialog. The box, title and separators are drawn only on a full repaint, which
     * happens when redraw is set or there is no buffer. Text is drawn in that case, in typewriter
     * mode, and in modes 4 and 5. The options, the selection markers and the page arrows follow on
     * every call.
     */
    public static void paint(javax.microedition.lcdui.Graphics g) {
        // A box taller than centerY blacks out the whole screen first, so no stale game frame
        // shows around it.
        if (boxHeight > GameCanvas.centerY) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        int cursorY, textWidth;
        int boxLeft = boxX;
        int boxTop = boxY;
        // Static frame: the outer colour fills the whole box, the lighter inner band runs from
        // textY down to the bottom margin, and tile rows 0 and 1 are repeated across the width to
        // edge that band.
        if (redraw || null == buffer) {
            g.setColor(198385);
            g.fillRect(boxLeft, boxTop, boxWidth, boxHeight);
            g.setColor(16777214);
            g.fillRect(boxLeft, boxTop + textY, boxWidth, boxHeight - textY - bottomMargin);
            for (cursorY = boxLeft; cursorY < boxLeft + boxWidth; cursorY += GameCanvas.frames[0].width) {
                ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 0, cursorY, boxTop + textY - GameCanvas.frames[0].height);
                ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 1, cursorY, boxTop + boxHeight - bottomMargin);
            }
            if (null != title && title.length() > 0) {
                paintTitleBar(g, title, boxTop, textY);
            }
            // The separator sits just above textY + textGap. An icon is drawn at x 2 with its
            // bottom resting on the lower edge of the separator.
            cursorY = boxTop + textY + textGap - GameCanvas.frames[3].height;
            paintSeparator(g, cursorY, true, false);
            if (iconIndex > 0) {
                cursorY += GameCanvas.frames[3].height;
                ResourceUtils.drawTile(g, GameCanvas.spriteSheet, iconIndex, 2, cursorY - GameCanvas.frames[iconIndex].height);
            }
        }
        // The text pass needs a non-empty line area. Modes 4 and 5 redraw it on every frame even
        // when a buffer exists.
        if (0 != lineAreaHeight && (redraw || null == buffer || typewriter || mode == 5 || mode == 4)) {
            int line;
            cursorY = boxTop + textY + textGap + rowHeight;
            int areaTop = cursorY;
            cursorY += borderSize / 2;
            --cursorY;
            int lineHeight = ResourceUtils.letterSpacing[0];
            // Without scrolling or typewriter, the block is centred by whole lines. Mode 4 moves
            // it down, and modes 5 and 10 move it up, by half of the padding lines. Example: area
            // 100, 3 lines of 12 give padding (100-36)>>1 = 32 and skip 24. Mode 4 then adds 12
            // for 36, and modes 5 and 10 subtract 12 for 12.
            if (0 == scrollBarHeight && !typewriter) {
                int paddingY = lineAreaHeight - (lines.length * lineHeight) >> 1;
                int skip = (paddingY / lineHeight) * lineHeight;
                if (mode == 4) {
                    skip += paddingY / lineHeight / 2 * lineHeight;
                } else if (mode == 5 || mode == 10) {
                    skip -= paddingY / lineHeight / 2 * lineHeight;
                }
                cursorY += skip;
            }
            // Clipping to the line area hides a partly scrolled line; the clip is widened again
            // once the pass ends.
            g.setClip(0, areaTop, GameCanvas.screenWidth, lineAreaHeight);
            int textOffset = 0;
            for (line = firstLine; line < lines.length; ++line) {              
                // Centred lines are placed on the middle of the box. Otherwise they start 13
                // pixels in from the left edge.
                int x = centerText ? (boxLeft + boxWidth / 2) - ResourceUtils.measureString(lines[line], 0) / 2 : boxLeft + 3 + 10;                
                if (typewriter) {
                    // On a full repaint, each line reached shows the first charIndex - textOffset
                    // characters, capped at its length, so earlier lines appear complete.
                    if (null == buffer || redraw) {
                        if (charIndex >= textOffset) {
                            int revealCount = charIndex - textOffset;
                            if (revealCount > lines[line].length()) {
                                revealCount = lines[line].length();
                            }
                            ResourceUtils.drawString(g, x, cursorY, revealCount > 0 ? lines[line].substring(0, revealCount) : "", 0);
                            // One character is revealed per 100 ms. lastCharTime moves in fixed
                            // steps rather than jumping to gameTime, so after a slow frame each
                            // line reached in the loop can advance one more step and catch up.
                            if (GameCanvas.gameTime > lastCharTime + 100) {
                                ++charIndex;
                                lastCharTime += 100;
                            }
                        }
                    } else if (charIndex >= textOffset && charIndex < textOffset + lines[line].length()) {
                        javax.microedition.lcdui.Graphics gImg = buffer.getGraphics();
                        int idx = charIndex - textOffset;
                        ResourceUtils.drawString(gImg, x + ResourceUtils.measureString(lines[line].substring(0, idx), 0), cursorY, lines[line].substring(idx, idx + 1), 0);
                        if (GameCanvas.gameTime > lastCharTime + 100) {
                            ++charIndex;
                            lastCharTime += 100;
                        }
                    }
                } else if (null != buffer && redraw || null == buffer) {
                    ResourceUtils.drawString(g, x, cursorY,lines[line], 0);
                }
                cursorY += lineHeight;
                // Stops at the first line whose successor would overflow the area. Only a dialog
                // still at the top with pageCount 0 records its page size here, so the value is
                // fixed once per show.
                if (cursorY + lineHeight > areaTop + lineAreaHeight) {
                    if (0 == firstLine && 0 == pageCount) {
                        pageCount = lines.length - line;
                    }
                    break;
                }
                // textOffset is the count of characters in the lines above, which maps the global
                // charIndex onto the current line.
                textOffset += lines[line].length();
            }
            if (mode == 4) {               
                ResourceUtils.resetClip();
            } else if (mode == 19 || mode == 18 && GameLevel.score >= 200) {
                cursorY = boxTop + textY + textGap + rowHeight + lineAreaHeight / 2;
                ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 20, GameCanvas.screenWidth - 2 - GameCanvas.frames[20].width, cursorY - GameCanvas.frames[20].height / 2);
                ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 21, 2, cursorY - GameCanvas.frames[21].height / 2);              
                ResourceUtils.resetClip();
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, lineAreaHeight);
        String selectedText = "";
        int selectedY = 0;
        // Options start below the line area. When there is text, a pair of tile rows divides the
        // two and two rows of spacing follow.
        if (optionsHeight != 0) {
            cursorY = boxTop + textY + textGap + lineAreaHeight;
            if (lineAreaHeight != 0) {
                for (textWidth = boxLeft; textWidth < boxLeft + boxWidth; textWidth += GameCanvas.frames[0].width) {
                    ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 0, textWidth, cursorY - GameCanvas.frames[0].height);
                    ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 1, textWidth, cursorY);
                }
                cursorY += rowHeight << 1;
            }
            cursorY += GameCanvas.frames[2].height;
            if (0 == lineAreaHeight) {
                // With no text, the whole list is centred in the space left below the heading,
                // using (free height minus (n-1) line spacings) >> 1.
                cursorY += boxHeight - textY - textGap - bottomMargin - GameCanvas.frames[2].height - (options.length - 1) * ResourceUtils.letterSpacing[0] >> 1;
            }
            for (int j = 0; j < options.length; j++) {
                String menuText;
                // In modes 6 and 11, options hold string ids, and ids 27, 31 and 32 get string 39
                // appended when their setting is on and string 40 when it is off.
                if (mode == 6 || mode == 11) {
                    menuText = ResourceUtils.getString(options[j]) + " ";
                    switch (options[j]) {
                        case 27:
                            if (SoundPlayer.isSoundEnabled()) {
                                menuText += ResourceUtils.getString(39);
                            } else {
                                menuText += ResourceUtils.getString(40);
                            }
                            break;
                        case 31:
                            if (CMidlet.vibrateEnabled == 1) {
                                menuText += ResourceUtils.getString(39);
                            } else {
                                menuText += ResourceUtils.getString(40);
                            }
                            break;
                        case 32:
                            if (GameCanvas.active) {
                                menuText += ResourceUtils.getString(39);
                            } else {
                                menuText += ResourceUtils.getString(40);
                            }
                            break;
                    }
                } else if (mode == 7 || mode == 8) {
                    menuText = ResourceUtils.getString(options[j]);
                } else {
                    // Other modes store indexes into optionLabels in options rather than string ids.
                    menuText = ResourceUtils.getString(GameCanvas.optionLabels[options[j]]);
                }
                // Every label is centred on centerX and drawn only on a full repaint. The selected
                // label's text and y are kept for the markers.
                int xPos = GameCanvas.centerX - ResourceUtils.measureString(menuText, 0) / 2;
                if (null != buffer && redraw || null == buffer) {
                    ResourceUtils.drawString(g, xPos, cursorY, menuText, 0);
                }
                if (selectedOption == j) {
                    selectedText = menuText;
                    selectedY = cursorY;
                }
                cursorY += ResourceUtils.letterSpacing[0];
            }
        }
        // Two frame-16 tiles bracket the selected label, 2 pixels outside its measured width and
        // centred on its line. Mode 15 draws no markers.
        if (optionsHeight != 0 && mode != 15) {
            cursorY = ResourceUtils.measureString(selectedText, 0) / 2;
            int midY = selectedY + ResourceUtils.letterSpacing[0] / 2;
            ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 16, GameCanvas.centerX - cursorY - GameCanvas.frames[16].width - 2, midY - GameCanvas.frames[16].height / 2);
            ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 16, GameCanvas.centerX + cursorY + 2, midY - GameCanvas.frames[16].height / 2);
        }
        // The scroll row lies below the line area and the options, with its arrows centred on the
        // screen.
        if (scrollBarHeight != 0) {
            cursorY = boxTop + textY + textGap + rowHeight + lineAreaHeight + optionsHeight;
            paintPageArrows(g, GameCanvas.centerX, cursorY);
        }
        redraw = false;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Paints a title band across the full screen width, with height rows starting at top. The
     * lighter inner band is inset by paddingY, which is clamped at 0. Two separators follow, then
     * the title in font 1, centred, with a frame-16 tile 8 pixels outside each end of the title.
     */
    public static void paintTitleBar(javax.microedition.lcdui.Graphics g, String title, int top, int height) {
        int paddingY, cursorY;
        g.setColor(198385);
        g.fillRect(0, top, GameCanvas.screenWidth, height);
        // Example: height 40 with frames of 6 and 8 pixels gives 20-2-6-8 = 4 pixels of outer
        // colour above and below.
        paddingY = height / 2 - 2 - GameCanvas.frames[2].height - GameCanvas.frames[0].height;
        if (paddingY < 0) {
            paddingY = 0;
        }
        g.setColor(16777214);
        g.fillRect(0, top + paddingY, GameCanvas.screenWidth, height - (paddingY << 1));
        for (cursorY = 0; cursorY < GameCanvas.screenWidth; cursorY += GameCanvas.frames[0].width) {
            ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 0, cursorY, top + paddingY);
            ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 1, cursorY, top + height - paddingY - GameCanvas.frames[0].height);
        }
        cursorY = top + paddingY + GameCanvas.frames[0].height + 2;
        paintSeparator(g, cursorY, true, false);
        paintSeparator(g, cursorY + GameCanvas.frames[2].height, true, false);
        if (title != null) {
            cursorY = top + (height - ResourceUtils.letterSpacing[1]) / 2;
            ++cursorY;
            int x = GameCanvas.centerX - ResourceUtils.measureString(title, 1) / 2;
            ResourceUtils.drawString(g, x, cursorY, title, 1);
            ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 16, GameCanvas.centerX - ResourceUtils.measureString(title, 1) / 2 - GameCanvas.frames[16].width - 8, top + (height - GameCanvas.frames[16].height) / 2);
            ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 16, GameCanvas.centerX + ResourceUtils.measureString(title, 1) / 2 + 8, top + (height - GameCanvas.frames[16].height) / 2);
        }
    }

    /**
     * Draws a separator row at y. Tile 4 is centred, and each side shows either an end tile with
     * the rest of that side filled in the darker colour, or the whole side filled in the lighter
     * colour. Every call in this file passes true and false.
     */
    public static void paintSeparator(javax.microedition.lcdui.Graphics g, int y, boolean leftArrow, boolean rightArrow) {
        ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 4, GameCanvas.centerX - GameCanvas.frames[4].width / 2, y);
        int x;
        if (leftArrow) {
            x = GameCanvas.centerX - GameCanvas.frames[4].width / 2 - GameCanvas.frames[2].width;
            ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 2, x, y);
            if (x > 0) {
                g.setColor(16139521);
                g.fillRect(0, y, x, GameCanvas.frames[2].height);
            }
        } else {
            g.setColor(16770049);
            g.fillRect(0, y, GameCanvas.centerX - GameCanvas.frames[4].width / 2, GameCanvas.frames[2].height);
        }
        x = GameCanvas.centerX + GameCanvas.frames[4].width / 2;
        if (rightArrow) {
            ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 3, x, y);
            if ((x += GameCanvas.frames[3].width) < GameCanvas.screenWidth) {
                g.setColor(16139521);
                g.fillRect(x, y, GameCanvas.screenWidth - x, GameCanvas.frames[2].height);
            }
        } else {
            g.setColor(16770049);
            g.fillRect(x, y, GameCanvas.screenWidth - x, GameCanvas.frames[2].height);
        }
    }

    /**
     * Draws a separator at y with tile 6 when firstLine is above 0 and tile 7 when more lines
     * remain. When both show, they are pushed apart by half a tile plus 2 pixels, tile 6 to the
     * right and tile 7 to the left.
     */
    private static void paintPageArrows(javax.microedition.lcdui.Graphics g, int x, int y) {
        int arrowY = y + (GameCanvas.frames[2].height - GameCanvas.frames[7].height) / 2;
        boolean showPrev = firstLine > 0;
        // The arrows use line indexes, not pages: "next" is shown while firstLine can still grow
        // within the clamp used by keys 2 and 8.
        boolean showNext = firstLine < pageCount - 1;
        int offset = showPrev && showNext ? GameCanvas.frames[7].width / 2 + 2 : 0;
        paintSeparator(g, y, true, false);
        if (showPrev) {
            ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 6, x + offset, arrowY);
        }
        if (showNext) {
            ResourceUtils.drawTile(g, GameCanvas.spriteSheet, 7, x - offset, arrowY);
        }
    }

    /**
     * Called once the fade runs. It replays the remembered key only after the fade has finished,
     * so handleKey then takes its fadeDone branches.
     */
    public static void dispatchPendingKey() {
        if (GameCanvas.fading && GameCanvas.fadeDone && lastKey != 1000) {
            handleKey(lastKey);
        }
    }

    /**
     * Handles a key for the open dialog. Keys -7, -6 and 5 often only start a fade; the real
     * action runs when dispatchPendingKey replays the key. Keys 2 and 8 move the selection or
     * scroll, and keys 4 and 6 swap modes 18 and 19.
     */
    public static void handleKey(int key) {
        boolean continueFading = false;
        // The key is stored first so that a key which starts a fade can be replayed. Paths that
        // complete an action set lastKey back to 1000.
        lastKey = key;
        switch (key) {
            // First press starts fading out. On replay, modes 3 and 6 close the dialog, and modes
            // 8 and 11 close it and restore the saved game state. Other modes leave the dialog
            // active, but the fade is still reversed.
            case -7:
                if (!GameCanvas.fading) {
                    GameCanvas.startFade(GameCanvas.gameTime, true);
                } else if (GameCanvas.fadeDone) {
                    switch (mode) {
                        case 3:
                        case 6:
                            reset();
                            GameCanvas.setSoftKeys(2, 1);
                            break;
                        case 8:
                        case 11:
                            reset();
                            GameLevel.state = GameLevel.savedState;
                            GameCanvas.setSoftKeys(2, 0);
                            break;
                    }
                    GameCanvas.showBar(GameCanvas.screenHeight - 10);   
                    GameCanvas.startFade(GameCanvas.gameTime, false);
                    lastKey = 1000;
                }
                break;
            case -6:
            case Canvas.KEY_NUM5:
                // While characters remain unrevealed, a select key only jumps to the end of the
                // text and forces a full repaint. A second press then acts.
                if (typewriter && charIndex < totalChars - 1) {
                    charIndex = totalChars - 1;
                    redraw = true;
                    return;
                }
                if (!GameCanvas.fading) {
                    if (mode != 18 && mode != 19) {
                        if (mode != 6 && mode != 11) {
                            // Modes 5 and 15 chain directly to the next message when the next
                            // stageSequence entry lies from 250 up to 999 and state is not 10. The
                            // text id is entry - 250 + 100, so entry 260 shows text 110. Texts 705
                            // to 719 use title 25 and the rest use title 29.
                            if (GameLevel.state != 10 && (mode == 5 || mode == 15) && GameLevel.levelIndex + 1 <= GameLevel.stageSequence.length - 1
                                    && GameLevel.stageSequence[GameLevel.levelIndex + 1] >= 250 && GameLevel.stageSequence[GameLevel.levelIndex + 1] < 1000) {
                                ++GameLevel.levelIndex;
                                reset();
                                int textIdx = GameLevel.stageSequence[GameLevel.levelIndex] - 250 + 100;
                                if (textIdx >= 705 && textIdx <= 719) {
                                    show(canvas, 5, GameCanvas.gameTime, 0, 0, ResourceUtils.getString(25), ResourceUtils.getString(textIdx), null, GameLevel.getMessageIcon(textIdx));
                                } else {
                                    String text = ResourceUtils.getString(29);
                                    show(canvas, 5, GameCanvas.gameTime, 0, 0, text, ResourceUtils.getString(textIdx), null, GameLevel.getMessageIcon(textIdx));
                                }
                                GameCanvas.setSoftKeys(8, 0);
                                return;
                            }
                            // Mode 10 steps through the selected sprite's keyParts, one message
                            // per press, each shown as an 88-pixel box titled by getMessageTitle.
                            // After the last part, the sprite is unlinked and the saved state
                            // restored.
                            if (mode == 10) {
                                if (GameLevel.selectedSprite != null) {
                                    if (GameLevel.selectedSprite.messageIndex + 1 < GameLevel.selectedSprite.keyParts.length) {
                                        GameLevel.selectedSprite.messageIndex++;
                                        reset();
                                        int textIdx = 100 + GameLevel.selectedSprite.keyParts[GameLevel.selectedSprite.messageIndex];
                                        String text = getMessageTitle(textIdx);
                                        show(CMidlet.gameCanvas, 10, GameCanvas.gameTime, 0, 88, text, ResourceUtils.getString(textIdx), null, GameLevel.getMessageIcon(textIdx));
                                        GameCanvas.setSoftKeys(8, 0);
                                        return;
                                    }
                                    reset();
                                    GameLevel.selectedSprite.unlink();
                                    GameLevel.selectedSprite = null;
                                    GameLevel.state = GameLevel.savedState;
                                    GameCanvas.setSoftKeys(12, 0);
                                    // A map value of 13 under the player ends the level with state
                                    // 4 and finished set. A value of 13 under the partner instead
                                    // opens the mode-13 choice dialog with options 3 and 4.
                                    if (ResourceUtils.getPixel(GameLevel.playerSprite.worldX, GameLevel.playerSprite.worldY, GameLevel.mapData) == 13) {
                                        GameLevel.state = 4;
                                        GameLevel.finished = true;
                                        return;
                                    }
                                    if (ResourceUtils.getPixel(GameLevel.partnerSprite.worldX, GameLevel.partnerSprite.worldY, GameLevel.mapData) == 13) {
                                        byte[] choices = new byte[]{3, 4};
                                        show(CMidlet.gameCanvas, 13, GameCanvas.gameTime, 0, 0, null, ResourceUtils.getString(52), choices, 0);
                                        GameCanvas.setSoftKeys(2, 0);
                                        return;
                                    }
                                } else {
                                    // Without a selected sprite, only a state of 6 is unwound.
                                    // Restoring saved state 15 sets up a fresh turn unless
                                    // messageId is 58 to 60.
                                    reset();
                                    if (GameLevel.state == 6) {
                                        GameLevel.state = GameLevel.savedState;
                                        if (GameLevel.state == 15) {
                                            if (GameLevel.messageId >= 58 && GameLevel.messageId <= 60) {
                                                GameCanvas.setSoftKeys(12, 0);
                                                return;
                                            }
                                            GameLevel.savedState = 1;
                                            GameLevel.state = 6;
                                            GameLevel.turnPhase = 0;
                                            GameLevel.unloadMode();
                                            if (GameLevel.mode == 2 || GameLevel.mode == 3) {
                                                GameLevel.runStage(GameLevel.currentIndex, 70);
                                                GameLevel.runStage(GameLevel.currentIndex, 90);
                                            }
                                            GameLevel.setSpriteTile(GameLevel.playerSprite, GameLevel.playerSprite.worldX, GameLevel.playerSprite.worldY);
                                            GameLevel.setSpriteTile(GameLevel.partnerSprite, GameLevel.partnerSprite.worldX, GameLevel.partnerSprite.worldY);
                                            if (GameLevel.activeSide == 1) {
                                                GameLevel.scrollTo(GameLevel.partnerSprite.x, GameLevel.partnerSprite.y, GameLevel.now, true);
                                            } else {
                                                GameLevel.scrollTo(GameLevel.playerSprite.x, GameLevel.playerSprite.y, GameLevel.now, true);
                                            }
                                            int tile = ResourceUtils.getPixel(GameLevel.partnerSprite.worldX, GameLevel.partnerSprite.worldY, GameLevel.mapData);
                                            if (GameLevel.activeSide == 1 && tile == 13) {
                                                GameLevel.activeSide = 0;
                                            }
                                            // A side flagged to skip its turn has the flag
                                            // cleared, hands the turn to the other side and uses
                                            // message 63. Otherwise the message is 53 for side 0
                                            // and 54 for side 1.
                                            if (GameLevel.activeSide == 0 && GameLevel.playerSprite.skipTurn == 1) {
                                                GameLevel.playerSprite.skipTurn = 0;
                                                GameLevel.activeSide = 1;
                                                GameLevel.messageId = 63;
                                            } else if (GameLevel.activeSide == 1 && GameLevel.partnerSprite.skipTurn == 1) {
                                                GameLevel.partnerSprite.skipTurn = 0;
                                                GameLevel.activeSide = 0;
                                                GameLevel.messageId = 63;
                                            } else {
                                                GameLevel.messageId = GameLevel.activeSide == 0 ? 53 : 54;
                                            }
                                            Actor hero = GameLevel.activeSide == 0 ? GameLevel.playerSprite : GameLevel.partnerSprite;
                                            GameLevel.setSpriteTile(hero, hero.worldX, hero.worldY);
                                        }
                                        // When side 1 is to act at phase 0, its roll is started at
                                        // once with 6.
                                        if (GameLevel.turnPhase == 0 && GameLevel.activeSide == 1) {
                                            GameLevel.startRoll(6);
                                        }
                                    }
                                    GameCanvas.setSoftKeys(12, 0);
                                }
                                return;
                            }
                            // Every other mode confirms through a fade, and the fadeDone branch
                            // below runs on replay.
                            GameCanvas.startFade(GameCanvas.gameTime, true);
                            return;
                        }
                        // Modes 6 and 11 stay open: ids 27 and 31 flip sound and vibration, and
                        // redraw refreshes the suffixes. Turning sound off stops playback, and
                        // turning it on restarts track 0 only when screenState is 1.
                        switch (options[selectedOption]) {
                            case 27:
                                SoundPlayer.setSoundEnabled(!SoundPlayer.isSoundEnabled());
                                if (!SoundPlayer.isSoundEnabled()) {
                                    SoundPlayer.stop();
                                    MenuScreen.musicStarted = false;
                                } else if (CMidlet.screenState == 1) {
                                    MenuScreen.musicStarted = true;
                                    SoundPlayer.play(0);
                                }
                                break;
                            case 31:
                                CMidlet.vibrateEnabled = (byte) (CMidlet.vibrateEnabled == 1 ? 0 : 1);
                                break;
                        }
                        redraw = true;
                        return;
                    }
                    // Option 0 in mode 18 gives the turn back to the player for 100 points. Option
                    // 0 in mode 19 swaps the positions and directions of player and partner for
                    // 200. All other choices go on to the partner's turn at no cost. These amounts
                    // match the ones written into the texts built for keys 4 and 6.
                    reset();
                    if (selectedOption == 0 && mode == 18) {
                        GameLevel.playerSprite.skipTurn = 0;
                        GameLevel.activeSide = 0;
                        GameLevel.messageId = 53;
                        GameLevel.setSpriteTile(GameLevel.playerSprite, GameLevel.playerSprite.worldX, GameLevel.playerSprite.worldY);
                        GameLevel.savedState = 1;
                        GameLevel.state = 6;
                        GameLevel.turnPhase = 0;
                        GameLevel.score -= 100;
                    } else {
                        if (selectedOption == 0 && mode == 19) {
                            int column = GameLevel.partnerSprite.worldX;
                            int row = GameLevel.partnerSprite.worldY;
                            byte direction = GameLevel.partnerSprite.direction;
                            GameLevel.partnerSprite.worldX = GameLevel.playerSprite.worldX;
                            GameLevel.partnerSprite.worldY = GameLevel.playerSprite.worldY;
                            GameLevel.partnerSprite.direction = GameLevel.playerSprite.direction;
                            GameLevel.playerSprite.worldX = column;
                            GameLevel.playerSprite.worldY = row;
                            GameLevel.playerSprite.direction = direction;
                            GameLevel.setSpriteTile(GameLevel.playerSprite, GameLevel.playerSprite.worldX, GameLevel.playerSprite.worldY);
                            GameLevel.setSpriteTile(GameLevel.partnerSprite, GameLevel.partnerSprite.worldX, GameLevel.partnerSprite.worldY);
                            GameLevel.score -= 200;
                        }
                        GameLevel.activeSide = 1;
                        if (GameLevel.partnerSprite.skipTurn == 1) {
                            GameLevel.partnerSprite.skipTurn = 0;
                            GameLevel.activeSide = 0;
                            GameLevel.messageId = 63;
                        } else {
                            GameLevel.messageId = 54;
                        }
                        Actor hero = GameLevel.activeSide == 0 ? GameLevel.playerSprite : GameLevel.partnerSprite;
                        GameLevel.setSpriteTile(hero, hero.worldX, hero.worldY);
                        GameLevel.savedState = 1;
                        GameLevel.state = 6;
                        GameLevel.turnPhase = 0;
                        if (GameLevel.activeSide == 1) {
                            GameLevel.startRoll(6);
                        }
                    }
                    GameCanvas.setSoftKeys(12, 0);
                    return;
                }
                // Replay after the fade. Each mode closes or replaces the dialog; then the bar is
                // shown and the fade reversed unless continueFading was set.
                if (GameCanvas.fadeDone) { 
                    switch (mode) {
                        case 1:
                            // Sound is enabled exactly when the chosen option id is 3, and track 0
                            // is then started in either case.
                            SoundPlayer.setSoundEnabled(options[selectedOption] == 3);
                            reset();
                            GameCanvas.setSoftKeys(2, 5);
                            SoundPlayer.play(0);
                            break;
                        case 2:
                            if (options[selectedOption] == 3) {
                                CMidlet.running = false;
                            }
                            reset();
                            GameCanvas.setSoftKeys(2, 5);
                            break;
                        case 5:
                        case 15:
                            // Modes 5 and 15 advance levelIndex. Running past the end of
                            // stageSequence records the score, resets the level and goes to screen
                            // 1. An entry from 250 to 1000 only closes the dialog. Any other entry
                            // switches to screen 3 under a mode-4 message.
                            ++GameLevel.levelIndex;
                            reset();
                            if (GameLevel.levelIndex > GameLevel.stageSequence.length - 1) {
                                GameCanvas.startFade(GameCanvas.gameTime, false);
                                GameCanvas.insertScore(GameLevel.score);
                                GameLevel.reset(true);
                                CMidlet.gameCanvas.setScreen((byte) 1);
                                return;
                            }
                            if (GameLevel.stageSequence[GameLevel.levelIndex] >= 250 && GameLevel.stageSequence[GameLevel.levelIndex] <= 1000) {
                                break;
                            }
                            canvas.setScreen((byte) 3);
                            show(canvas, 4, GameCanvas.gameTime, 0, 0, null, ResourceUtils.getString(21), null, 0);
                            GameCanvas.setSoftKeys(0, 0);
                            break;
                        case 8:
                            reset();
                            // Mode 8 acts on the chosen option id rather than its position in the
                            // list, so reordering the array does not change its actions.
                            switch (options[selectedOption]) {
                                case 1:
                                    --GameLevel.levelIndex;
                                    GameLevel.finished = true;
                                    GameLevel.state = 4;
                                    // continueFading skips the final startFade(false), so the
                                    // screen stays faded while state 4 runs.
                                    continueFading = true;
                                    GameCanvas.setSoftKeys(0, 0);
                                    break;
                                case 3: {
                                    String text = ResourceUtils.getString(51);
                                    if (GameLevel.savedState == 15) {
                                        // With saved state 15, the text id is 58 + GameLevel.mode
                                        // - 1, so mode 2 gives 59.
                                        text = ResourceUtils.getString(58 + GameLevel.mode - 1);
                                    }
                                    show(CMidlet.gameCanvas, 9, GameCanvas.gameTime, 0, 0, null, text, null, 0);
                                    GameCanvas.setSoftKeys(8, 0);
                                    break;
                                }
                                case 5: {
                                    byte[] choices = new byte[]{27, 31};
                                    show(CMidlet.gameCanvas, 11, GameCanvas.gameTime, 0, 0, ResourceUtils.getString(5), null, choices, 0);
                                    GameCanvas.setSoftKeys(2, 5);
                                    break;
                                }
                                case 24:
                                    GameLevel.state = GameLevel.savedState;
                                    GameCanvas.setSoftKeys(12, 0);
                                    break;
                                case 25:
                                    // The message id is messageNumbers[currentIndex] + 704, so a
                                    // stored number of 1 shows text 705.
                                    show(CMidlet.gameCanvas, 9, GameCanvas.gameTime, 0, 0, ResourceUtils.getString(25), ResourceUtils.getString(GameLevel.messageNumbers[GameLevel.currentIndex] + 705 - 1), null, 0);
                                    GameCanvas.setSoftKeys(8, 0);
                                    break;
                                case 26:
                                    GameLevel.reset(false);
                                    CMidlet.saveOptions();
                                    CMidlet.gameCanvas.setScreen((byte) 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            reset();
                            GameLevel.state = GameLevel.savedState;
                            break;
                        case 12: {
                            reset();
                            byte[] choices = new byte[]{3, 4};
                            show(CMidlet.gameCanvas, 13, GameCanvas.gameTime, 0, 0, null, ResourceUtils.getString(52), choices, 0);
                            GameCanvas.setSoftKeys(2, 0);
                            break;
                        }
                        case 13:
                            reset();
                            // Option 0 ends the level like mode-8 id 1. Any other choice resets
                            // the level, saves the options and returns to screen 1.
                            if (selectedOption == 0) {
                                --GameLevel.levelIndex;
                                GameLevel.finished = true;
                                GameLevel.state = 4;
                                continueFading = true;
                                GameCanvas.setSoftKeys(0, 0);
                                break;
                            }
                            reset();
                            GameLevel.reset(false);
                            CMidlet.saveOptions();
                            CMidlet.gameCanvas.setScreen((byte) 1);
                            break;
                        case 14:
                            reset();
                            if (GameLevel.selectedSprite != null) {
                                GameLevel.selectedSprite.unlink();
                                GameLevel.selectedSprite = null;
                            }
                            GameLevel.state = 1;
                            GameCanvas.setSoftKeys(12, 0);
                            break;
                        case 16:
                            reset();
                            // Only option id 3 starts a game. GameCanvas.level is taken from the
                            // position of the selection, and a first entry from 250 to 999 opens
                            // with its mode-5 message.
                            if (options[selectedOption] == 3) {
                                SoundPlayer.stop();
                                GameCanvas.level = (byte) selectedOption;
                                GameLevel.levelIndex = 0;
                                if (GameLevel.stageSequence[GameLevel.levelIndex] >= 250 && GameLevel.stageSequence[GameLevel.levelIndex] < 1000) {
                                    GameLevel.score = 0;
                                    GameLevel.runStep((byte) 0);
                                    GameCanvas.startFade(GameCanvas.gameTime, false);
                                    int textIdx = GameLevel.stageSequence[GameLevel.levelIndex] - 250 + 100;
                                    String text = ResourceUtils.getString(29);
                                    show(CMidlet.gameCanvas, 5, GameCanvas.gameTime, 0, 0, text, ResourceUtils.getString(textIdx), null, GameLevel.getMessageIcon(textIdx));
                                    GameCanvas.setSoftKeys(8, 0);
                                } else {
                                    show(canvas, 4, GameCanvas.gameTime, 0, 0, null, ResourceUtils.getString(21), null, 0);
                                    canvas.setScreen((byte) 3);
                                    GameCanvas.setSoftKeys(0, 0);
                                }
                                lastKey = 1000;
                            }
                            break;
                        default:
                            break;
                    }
                    GameCanvas.showBar(GameCanvas.screenHeight - 10);            
                    if (!continueFading) {
                        GameCanvas.startFade(GameCanvas.gameTime, false);
                    }
                    lastKey = 1000;
                    return;
                }
                break;
            case Canvas.KEY_NUM2:
                if (!GameCanvas.fading) {
                    // Options take priority over scrolling. In a dialog that has both, keys 2 and
                    // 8 only move the selection. Both the selection and firstLine are clamped.
                    if (optionsHeight > 0) {
                        selectedOption--;
                        selectedOption = ResourceUtils.clamp(selectedOption, 0, options.length - 1);
                    } else if (scrollBarHeight > 0) {
                        --firstLine;
                        firstLine = ResourceUtils.clamp(firstLine, 0, pageCount - 1);
                    }
                }
                break;
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6: {
                // Keys 4 and 6 switch between modes 18 and 19 and are ignored in all other
                // modes. Mode 18 switches to mode 19, which costs 200, only when the score is at
                // least 200.
                if (mode != 18 && mode != 19 || mode == 18 && GameLevel.score < 200) {
                    break;
                }
                reset();
                byte[] choices = new byte[]{3, 4};
                String text;
                if (mode == 18) {
                    text = ResourceUtils.getString(95) + '\n' + ResourceUtils.getString(96) + 200 + ResourceUtils.getString(97) + '\n' + ResourceUtils.getString(98);
                    show(CMidlet.gameCanvas, 19, GameCanvas.gameTime, 0, 0, ResourceUtils.getString(99), text, choices, 0);
                } else {
                    text = ResourceUtils.getString(94) + '\n' + ResourceUtils.getString(96) + 100 + ResourceUtils.getString(97) + '\n' + ResourceUtils.getString(98);
                    show(CMidlet.gameCanvas, 18, GameCanvas.gameTime, 0, 0, ResourceUtils.getString(99), text, choices, 0);
                }
                break;
            }
            case Canvas.KEY_NUM8:
                if (!GameCanvas.fading) {
                    if (optionsHeight > 0) {
                        selectedOption++;
                        selectedOption = ResourceUtils.clamp(selectedOption, 0, options.length - 1);
                    } else if (scrollBarHeight > 0) {
                        ++firstLine;
                        firstLine = ResourceUtils.clamp(firstLine, 0, pageCount - 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes the dialog. Clearing pageCount lets the next dialog's first paint measure its own
     * page size. The other fields keep their values until show overwrites them.
     */
    public static void reset() {
        active = false;
        pageCount = 0;
    }

    /**
     * Maps a text id to the string id of its title by ascending ranges. Ids below 100 and above
     * 719 give null. For example, 300 falls in 280 to 324 and gets string 68, and ids 685 to 699
     * and 700 to 704 reuse strings 67 and 71.
     */
    public static String getMessageTitle(int textIdx) {
        String text = null;
        int stringId = 0;
        if (textIdx < 100) {
            return null;
        }
        if (textIdx < 170) {
            stringId = 64;
        } else if (textIdx < 210) {
            stringId = 65;
        } else if (textIdx < 250) {
            stringId = 66;
        } else if (textIdx < 280) {
            stringId = 67;
        } else if (textIdx < 325) {
            stringId = 68;
        } else if (textIdx < 360) {
            stringId = 69;
        } else if (textIdx < 385) {
            stringId = 70;
        } else if (textIdx < 405) {
            stringId = 71;
        } else if (textIdx < 415) {
            stringId = 72;
        } else if (textIdx < 425) {
            stringId = 73;
        } else if (textIdx < 430) {
            stringId = 74;
        } else if (textIdx < 435) {
            stringId = 75;
        } else if (textIdx < 485) {
            stringId = 76;
        } else if (textIdx < 515) {
            stringId = 77;
        } else if (textIdx < 520) {
            stringId = 78;
        } else if (textIdx < 545) {
            stringId = 79;
        } else if (textIdx < 550) {
            stringId = 80;
        } else if (textIdx < 560) {
            stringId = 81;
        } else if (textIdx < 575) {
            stringId = 82;
        } else if (textIdx < 585) {
            stringId = 83;
        } else if (textIdx < 595) {
            stringId = 84;
        } else if (textIdx < 610) {
            stringId = 85;
        } else if (textIdx < 620) {
            stringId = 86;
        } else if (textIdx < 630) {
            stringId = 87;
        } else if (textIdx < 645) {
            stringId = 88;
        } else if (textIdx < 655) {
            stringId = 89;
        } else if (textIdx < 665) {
            stringId = 90;
        } else if (textIdx < 675) {
            stringId = 91;
        } else if (textIdx < 680) {
            stringId = 92;
        } else if (textIdx < 685) {
            stringId = 93;
        } else if (textIdx < 700) {
            stringId = 67;
        } else if (textIdx < 705) {
            stringId = 71;
        } else if (textIdx <= 719) {
            stringId = 25;
        }
        if (stringId != 0) {
            text = ResourceUtils.getString (stringId);
        }
        return text;
    }
}
