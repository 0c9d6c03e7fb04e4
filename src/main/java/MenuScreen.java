/*
 * Drives the menu screens: setScreen fills itemCodes with string ids and sets the soft keys,
 * handleKey turns key codes into actions or selection moves, and paint draws screen 0 with the
 * selected item's text. Soft-key actions on screen 0 run in two passes through the static
 * pendingAction: the first press only starts a fade and records the key, processPending replays
 * that key once the fade is done, and the action then stores 1000 so the replay stops.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

	public GameCanvas canvas;

	public byte screenId;

	public byte itemCount;

	/**
	 * String ids of the menu items; only the first itemCount entries belong to the current screen.
	 */
	public int[] itemCodes;

	public byte selected;

	/**
	 * Soft-key code that processPending replays after a fade; 1000 means nothing is pending.
	 */
	public static int pendingAction;

	/**
	 * Static so the menu music starts only once across setScreen calls; cleared again when a new
	 * game starts.
	 */
	public static boolean musicStarted = false;

	public MenuScreen(GameCanvas canvas_) {
		canvas = canvas_;
	}

	public final void setScreen(byte id) {
		screenId = id;
		resetSelection();

		if (itemCodes == null) itemCodes = new int[15];

		switch (screenId) {
		case 0:
			// Below level index 2 the list starts with code 2; otherwise code 24 comes first,
			// which moves code 2 to position 1 and changes the result of the selected == 0 test in
			// runSelectedAction.
			if (GameLevel.currentIndex < 2) {
				itemCodes[0] = 2;
				itemCodes[1] = 3;
				itemCodes[2] = 5;
				itemCodes[3] = 6;
				itemCodes[4] = 8;
				itemCount = 5;
			} else {
				itemCodes[0] = 24;
				itemCodes[1] = 2;
				itemCodes[2] = 3;
				itemCodes[3] = 5;
				itemCodes[4] = 6;
				itemCodes[5] = 8;
				itemCount = 6;
			}
			if (!musicStarted) {
				musicStarted = true;
				SoundPlayer.play(0);
			}
			GameCanvas.setSoftKeys(2, 1);
			break;

		case 1:
			ResourceUtils.wrapText(ResourceUtils.getString(51), 0, GameCanvas.screenWidth - 20);
			itemCount = 0;
			GameCanvas.setSoftKeys(0, 5);
			break;

		case 2:
			GameCanvas.setSoftKeys(2, 5);
			break;

		case 4:
			itemCodes[0] = 24;
			itemCodes[1] = 1;
			itemCodes[2] = 3;
			itemCodes[3] = 5;
			itemCodes[4] = 26;
			itemCount = 5;
			GameCanvas.setSoftKeys(2, 5);
			break;

		case 5:
			// Same three-line text as item code 6 builds in runSelectedAction: fixed title, the
			// MIDlet-Version property, then string 721.
			String s = "Кадетство\n" + GameCanvas.midlet.getAppProperty("MIDlet-Version") + '\n' + ResourceUtils.getString(721);
			ResourceUtils.wrapText(s, 0, GameCanvas.screenWidth - 20);

			itemCount = 0;
			GameCanvas.setSoftKeys(0, 5);
			break;

		}
	}

	public final void resetSelection() {
		selected = 0;
	}

	public final void processPending() {
		// Replays only when a fade is running and has finished.
		if (GameCanvas.fading && GameCanvas.fadeDone) {
			if (pendingAction != 1000) {
				handleKey(pendingAction);
			}
		}
	}

	private final void runSelectedAction() {
		// Recording -6 lets processPending call handleKey(-6) again after the fade, which then
		// reaches the fadeDone branch below.
		pendingAction = -6;
		switch (screenId) {
		case 0:
			if (!GameCanvas.fading) {
				GameCanvas.startFade(GameCanvas.gameTime, true);
			} else if (GameCanvas.fadeDone) {
				switch (itemCodes[selected]) {
				case 2:
					// начать игру
					if (selected == 0) {
						musicStarted = false;
						SoundPlayer.stop();
						GameCanvas.level = 0;
						GameLevel.levelIndex = 0;
						// Stage values from 250 to 999 open with a message: for 253 the body is
						// string 253 - 250 + 100 = 103, and the same number picks the icon.
						if (GameLevel.stageSequence[GameLevel.levelIndex] >= 250 && GameLevel.stageSequence[GameLevel.levelIndex] < 1000) {
							GameLevel.score = 0;
							GameLevel.runStep((byte) 0);
							GameCanvas.startFade(GameCanvas.gameTime, false);
							int off = GameLevel.stageSequence[GameLevel.levelIndex] - 250 + 100;
							String head = ResourceUtils.getString(29);
							String body = ResourceUtils.getString(off);
							MessageDialog.show(CMidlet.gameCanvas, 5, GameCanvas.gameTime, 0,
									0, head, body, null, GameLevel.getMessageIcon(off));
							GameCanvas.setSoftKeys(8, 0);
						} else {
							GameCanvas.startFade(GameCanvas.gameTime, false);
							MessageDialog.show(canvas, 4, GameCanvas.gameTime, 0,
									0, null, ResourceUtils.getString(21), null,
									0);
							canvas.setScreen((byte) 3);
							GameCanvas.setSoftKeys(0, 0);
						}
						pendingAction = 1000;
					} else {
						byte[] buttons = { 3, 4 };
						MessageDialog.show(canvas, 16, GameCanvas.gameTime, 0,
								0, null, ResourceUtils.getString(723), buttons,
								0);
						GameCanvas.startFade(GameCanvas.gameTime, false);
						GameCanvas.setSoftKeys(2, 0);
						pendingAction = 1000;
					}
					break;
				case 8:
					byte[] buttons = { 3, 4 };
					MessageDialog.show(canvas, 2, GameCanvas.gameTime, 0,
							0, null, ResourceUtils.getString(23), buttons,
							0);
					GameCanvas.showBar(GameCanvas.screenHeight - 10);
					GameCanvas.startFade(GameCanvas.gameTime, false);
					GameCanvas.setSoftKeys(2, 0);
					pendingAction = 1000;
					break;
				case 3:
					MessageDialog.show(canvas, 3, GameCanvas.gameTime, 0,
							0, ResourceUtils.getString(3), ResourceUtils.getString(51),
							null, 0);
					GameCanvas.showBar(GameCanvas.screenHeight - 10);
					GameCanvas.startFade(GameCanvas.gameTime, false);
					GameCanvas.setSoftKeys(0, 5);
					pendingAction = 1000;
					break;
				case 5: {
					byte[] options = { 27, 31 };
					MessageDialog.show(canvas, 6, GameCanvas.gameTime, 0,
							0, ResourceUtils.getString(5), null, options,
							0);
					GameCanvas.startFade(GameCanvas.gameTime, false);
					GameCanvas.setSoftKeys(2, 5);
					pendingAction = 1000;
					break;
				}
				case 6:
					String info = "Кадетство\n" + GameCanvas.midlet.getAppProperty("MIDlet-Version") + '\n' + ResourceUtils.getString(721);
					MessageDialog.show(canvas, 3, GameCanvas.gameTime, 0,
							0, ResourceUtils.getString(6), info, null,
							0);
					GameCanvas.showBar(GameCanvas.screenHeight - 10);
					GameCanvas.startFade(GameCanvas.gameTime, false);
					GameCanvas.setSoftKeys(0, 5);
					pendingAction = 1000;
					break;
				case 24:
					// Loads saved options, then switches to screen 3 with the same dialog as the
					// new-game path that has no stage message.
					CMidlet.loadOptions();
					GameCanvas.startFade(GameCanvas.gameTime, false);
					MessageDialog.show(canvas, 4, GameCanvas.gameTime, 0,
							0, null, ResourceUtils.getString(21), null,
							0);
					GameCanvas.showBar(GameCanvas.screenHeight - 10);
					canvas.setScreen((byte) 3);
					GameCanvas.setSoftKeys(0, 0);
					break;
				}
			}
			break;

		}
	}

	/**
	 * Second soft key: the same two-pass fade as runSelectedAction, after which it shows the
	 * dialog of item code 8 whatever item is selected.
	 */
	private final void runFallbackAction() {
		pendingAction = -7;
		switch (screenId) {
		case 0:
			if (!GameCanvas.fading) {
				GameCanvas.startFade(GameCanvas.gameTime, true);
			} else if (GameCanvas.fadeDone) {
				byte[] buttons = { 3, 4 };
				MessageDialog.show(canvas, 2, GameCanvas.gameTime, 0,
						0, null, ResourceUtils.getString(23), buttons,
						0);
				GameCanvas.showBar(GameCanvas.screenHeight - 10);
				GameCanvas.startFade(GameCanvas.gameTime, false);
				GameCanvas.setSoftKeys(2, 0);
				pendingAction = 1000;
			}
			break;

		}
	}

	public final void handleKey(int key) {
		// -6 and -7 are the two soft keys; 4 and 6 move the selection.
		if (key == -6) {
			runSelectedAction();
		} else if (key == -7) {
			runFallbackAction();
		} else if (key == Canvas.KEY_NUM4) {
			selected--;
		} else if (key == Canvas.KEY_NUM6) {
			selected++;
		}
		// Wraps around: with five items, moving left from 0 gives 4, and moving right from 4 gives
		// 5, which is reset to 0. The check also runs after soft keys.
		if (selected < 0) {
			selected = (byte) (itemCount - 1);
			return;
		}
		if (selected > itemCount - 1) selected = 0;
	}

	public final void paint(Graphics g) {
		switch (screenId) {
		case 0:
			paintMain(g);
			break;

		}
	}

	private void paintMain(Graphics g) {
		// When CMidlet.screenState is 2, only the title bar is drawn.
		if (CMidlet.screenState != 2) {
			// the splash image is loaded lazily
			if (GameCanvas.splashImage == null) {
				System.gc();
				GameCanvas.splashImage = ResourceUtils.loadPng("zastavka_1");
			}
			g.drawImage(GameCanvas.splashImage, GameCanvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
		}

		// The last two arguments come from letterSpacing[1]: with spacing 12 and a screen height
		// of 320 they are 320 - 10 - 48 = 262 and 36.
		MessageDialog.paintTitleBar(g, ResourceUtils.getString(itemCodes[selected]),
				GameCanvas.screenHeight - 10 - 4 * ResourceUtils.letterSpacing[1],
				3 * ResourceUtils.letterSpacing[1]);
	}
}
