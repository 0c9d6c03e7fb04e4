/*
 * Runs one board-game level and three timed mini-games as a state machine built on static fields.
 * runStep is called again and again with a step byte until it returns 100; each call loads one
 * part of whatever stageSequence[levelIndex] selects. After loading, update advances the current
 * state once per frame, paintWorld and paintOverlay draw it, and handleKey feeds in key presses.
 * All methods share state, mode, turnPhase and activeSide. While a dialog is up (state 5 or 6),
 * savedState keeps the state to paint behind it and to resume.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one level is held at a time; loading a new stage overwrites the
 * fields of the previous one.
 */
public final class GameLevel {

	/**
	 * Values used here: 0 loading or menu (time frozen), 1 board play, 2/11/13 start a movie,
	 * 3/12/14 play it, 4 advance after a movie, 5 fade to the exit menu, 6 dialog, 15 mini-game.
	 */
	public static byte state;

	/**
	 * Matched against keyParts[2] of kind-6 actors in releaseAction; handleKey treats any
	 * value other than 0 or 5 as blocking the move key.
	 */
	public static byte pendingAction;

	/**
	 * 0 waits for a roll, 1 moves a piece, 2 marks a toggled piece waiting to roll, and 3 moves
	 * that piece and undoes the toggle when the move ends.
	 */
	public static byte turnPhase;

	/**
	 * runStep dispatches by range: 1000 and up selects mini-game mode value-1000; 250 to 999 loads
	 * nothing and, once the previous entry ends, shows message value-150; 50 to 249 runs board
	 * stage value-50; below 50 plays a movie. For example, 51 runs stage 1 and 870 shows message
	 * 720.
	 */
	public static int[] stageSequence = {
			51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 870
	};

	/**
	 * levelIndex is the position in stageSequence. currentIndex is the stage number passed to
	 * runStage; it indexes stageNames, stageTags, stageLabels, playerVariants and partnerVariants,
	 * so each of those needs an entry for every stage used.
	 */
	public static int levelIndex;
	public static int currentIndex;

	public static int score;

	/**
	 * Per stage number, the 1-based offset of the stage goal text from string 705.
	 */
	public static int[] messageNumbers = {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
	};

	/**
	 * updateShake spreads the 9 entries over 1100 ms. The index is computed from
	 * shakeXTable.length but also used on shakeYTable, so both tables must keep the same length.
	 */
	public static int[] shakeXTable = {
			6, -5, 4, -4, 3, -2, 2, -1, 0
	};
	public static int[] shakeYTable = {
			-6, 5, -4, 3, -3, 2, 3, 1, 1
	};
	/**
	 * With a start of 0 and a large game time, now - shakeStart is never below 1100, so no shake
	 * is applied.
	 */
	public static long shakeStart = 0L;
	public static int offsetX;
	public static int offsetY;

	/**
	 * Snapped start tile position taken from the level's start entry and copied into
	 * pathPoints[0..1].
	 */
	public static int startX;
	public static int startY;
	/**
	 * Taken from info[2] of the start entry in loadLevel; when it is above 0, runStage plays that
	 * movie before play begins (state 11).
	 */
	public static int movieId;

	/**
	 * Map data entry: [0] column count, [1] row count, [3] tile size; getPixel also reads tile
	 * codes from it.
	 */
	public static Object[] mapData;
	public static int mapCols;
	public static int mapRows;

	public static byte[] tileCodes = {
			-1, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f
	};
	public static int tileSize;

	/**
	 * The two board pieces. activeSide 0 moves playerSprite and 1 moves partnerSprite.
	 */
	public static Actor playerSprite;
	public static Actor partnerSprite;
	public static byte activeSide;

	/**
	 * Its count holds how many tiles the active piece moves next. startRoll sets it, and update
	 * copies it to the piece once the cursor animation is done.
	 */
	public static Actor cursorSprite;
	/**
	 * Text id shown in state 6 when no marker is selected; 63 gets the active side's name
	 * appended.
	 */
	public static int messageId = 0;
	/**
	 * Marker actor whose keyParts[messageIndex] selects the message shown in state 6 (message
	 * id 100 + that value).
	 */
	public static Actor selectedSprite;
	public static byte savedState;
	/**
	 * Only entries 3 to 7 are read, as one-shot flags: the first time a tile message is shown, the
	 * entry is set to -1 so the message is not shown again.
	 */
	public static int[] tileMessageFlags = {
		-1, -1, -1, 55, 56, 5, 5, 5
	};

	/**
	 * Per-stage variant for each piece, indexed by currentIndex in loadLevel.
	 */
	public static byte[] playerVariants = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0
	};
	public static byte[] partnerVariants = {
		0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 1, 1, 0, 2, 0, 2
	};

	/**
	 * now is GameCanvas.gameTime minus timeBase; timeBase grows during pauses so that now stands
	 * still.
	 */
	public static long now;
	public static long timeBase;
	/**
	 * Time the current movie started; showNextMessage compares now - movieStart with the cue times.
	 */
	public static int movieStart;
	public static int[] pathPoints;
	/**
	 * Index of the next unshown cue in cueTimes and cueTexts; kept as a byte, so a movie can
	 * have at most 127 cues.
	 */
	public static byte cueIndex;
	/**
	 * Element 2 names the movie played in states 13 and 14.
	 */
	public static int[] stageParams;

	/**
	 * Set by paintWorld when a movie animation reports its end, or by handleKey when the movie is
	 * skipped; update reads it to leave the movie state.
	 */
	public static boolean finished;
	/**
	 * Frame-table key that loadLevel reads the stage's objects from.
	 */
	public static String[] stageNames = {
		"-",
		"vntr2",
		"vntr1",
		"str3",
		"vntr3",
		"vntr7",
		"vntr4",
		"str4",
		"str5",
		"vntr5",
		"str6",
		"str7",
		"str8",
		"vntr6",
		"vntr",
		"str1"
	};
	/**
	 * Base name of the stage backdrop file; runStage appends ".dmp2".
	 */
	public static String[] stageTags = {
			"-",
			"vntr2",
			"vntr1",
			"str3",
			"vntr3",
			"vntr7",
			"vntr4",
			"str4",
			"str5",
			"vntr5",
			"str6",
			"str7",
			"str8",
			"vntr6",
			"vntr",
			"str1"
	};
	/**
	 * Data entry name of the stage map loaded into mapData.
	 */
	public static String[] stageLabels = {
			"-",
			"vntr2",
			"vntr1",
			"str3",
			"vntr3",
			"vntr7",
			"vntr4",
			"str4",
			"str5",
			"vntr5",
			"str6",
			"str7",
			"str8",
			"vntr6",
			"vntr",
			"str1"
	};

	/**
	 * Cue times and cue strings taken from the loaded movie; entry i of each belongs together.
	 */
	public static int[] cueTimes;
	public static String[] cueTexts;
	/**
	 * Camera position before the shake offset is added; Backdrop.scrollX/Y get the shaken and
	 * clamped value.
	 */
	public static int scrollX;
	public static int scrollY;
	public static int mode;

	public static Image backgroundImage;
	public static Actor bossSprite;
	public static Actor aimSprite;
	public static Actor markerSprite;
	public static Actor projectileSprite;
	/**
	 * In mode 1 these hold the start y, end y and duration of the vertical glide, timed from
	 * lastShotTime. The aim sprite uses them first and the projectile takes them over when it is
	 * fired.
	 */
	public static int glideFromY;
	public static int glideToY;
	public static int glideDuration;
	public static boolean markerActive;
	/**
	 * Index into hitsPerTarget of the next hit; five hits (indices 0 to 4) win the shooting game.
	 */
	public static byte hitCount;
	public static byte[] hitsPerTarget;
	/**
	 * Deadline of the running mini-game; paintOverlay counts down to it.
	 */
	public static long endTime;
	public static long lastShotTime;

	public static int focusX;
	public static int focusY;

	public static Actor runnerSprite;
	/**
	 * Pairs of x, y per numbered zone of the level, filled from type-2 entries in loadLevel.
	 */
	public static int[] hotspots;
	public static byte lapCounter;

	public static byte flagA;
	public static byte flagB;
	/**
	 * Map data of the running runner mini-game; getPixel reads obstacle codes from it.
	 */
	public static Object[] levelData;
	public static int minigameTileSize;

	/**
	 * Screen height minus the 10-pixel bottom bar; scrolling clamps and movie placement depend on
	 * it.
	 */
	public static int playHeight;

	/**
	 * bonusY holds the y position of the mode-3 bonus sprite; bonusTarget is its distance ahead of
	 * the runner.
	 */
	public static int bonusY;
	public static int bonusTarget;

	/**
	 * Camera glide state per axis: start position, start time and a signed velocity in
	 * milliseconds per 100 pixels (0 means at rest).
	 */
	public static int scrollFromX;
	public static int scrollVelX;
	public static int scrollFromY;
	public static int scrollVelY;

	public static long scrollTime;
	public static long scrollTimeY;

	/**
	 * Loads a movie entry in three calls: step 0 goes to 25, step 25 loads the movie, and step 75
	 * sets state 2 so update starts playback. Returning 100 ends the loading. state is set to 0
	 * first so time stays frozen while loading.
	 */
	private static byte runPhase(int stageId, byte step) {
		byte result = step;
		state = 0;

		switch (step) {
			case 0:
				result = 25;
				break;

			case 25:
				playMovie(stageId);
				result = 75;
				break;

			case 75:
				state = 2;
				// Shows the bottom bar at the top of the 10-pixel strip below the play area.
				GameCanvas.showBar(GameCanvas.screenHeight - 10);
				GameCanvas.setSoftKeys(0, 0);
				result = 100;
				break;

			default:
				break;
		}

		return result;
	}

	/**
	 * Loads a board stage in one step per call, 0→10→20→40→70→90→100, so the screen can redraw
	 * between steps. Any step outside this chain is returned unchanged.
	 */
	public static byte runStage(int stageId, int step) {
		byte result = (byte) step;
		state = 0;
		currentIndex = stageId;
		pendingAction = 0;

		switch (step) {
			case 0:
				// A soft reset unlinks every actor except kind 0 and drops the backdrop, without
				// touching progress or score.
				reset(false);
				result = 10;
				break;

			case 10:
				score = 0;
				result = 20;
				break;

			case 20:
				// The pieces and cursor are created only once and kept for later stages; loadLevel
				// repositions them.
				if (playerSprite == null) {
					playerSprite = new Actor((byte) 0, now);
					partnerSprite = new Actor((byte) 4, now);
				}
				if (cursorSprite == null) {
					cursorSprite = new Actor((byte) 3, now);
					cursorSprite.direction = 0;
					cursorSprite.count = 1;
					cursorSprite.startAnim(now, cursorSprite.count, true);
				}
				result = 40;
				break;

			case 40: {
				mapData = ResourceUtils.getDataEntry(stageLabels[currentIndex]);
				tileSize = ((Integer) mapData[3]).intValue();
				mapCols = ((Integer) mapData[0]).intValue();
				mapRows = ((Integer) mapData[1]).intValue();
				// Frame tables must be loaded before getFrameTable and are cleared again once
				// loadLevel has created the actors. playerSprite must already exist, because
				// loadLevel positions it.
				ResourceUtils.loadFrameTables("/kad.geo");
				Hashtable table = ResourceUtils.getFrameTable(stageNames[currentIndex]);
				loadLevel(table, true);
				ResourceUtils.clearFrameTables();
				resetTouch();
				result = 70;
				break;
			}

			case 70:
				try {
					// A missing or unreadable backdrop only skips this step; loading still goes on
					// to step 90.
					Backdrop.load("/" + stageTags[currentIndex] + ".dmp2");
					Backdrop.restartAnimations(now);
					// Sets playHeight before setViewport and scrollTo use it for sizing and
					// clamping.
					initPlayArea();
					Backdrop.setViewport(Backdrop.scrollX, Backdrop.scrollY, GameCanvas.screenWidth, playHeight);
				} catch (IOException e) {
				}
				result = 90;
				break;

			case 90:
				// Options are saved from stage 2 on, keeping progress past the first stage.
				if (currentIndex > 1) {
					CMidlet.saveOptions();
				}

				if (movieId > 0) {
					playMovie(movieId);
					state = 11;
				} else {
					state = 1;
				}

				System.gc();
				focusX = playerSprite.x;
				focusY = playerSprite.y;
				// Snaps the camera to the player at once, with no glide.
				scrollTo(focusX, focusY, now, true);
				Backdrop.setScroll(Backdrop.scrollX, Backdrop.scrollY);
				activeSide = 0;
				turnPhase = 0;

				// A marker actor on the start tile triggers its message right away, switching
				// state to 6 and keeping 1 or 11 in savedState.
				Actor sprite = Actor.head;
				while (sprite != null) {
					if ((sprite.kind != 5)
							&& (sprite.kind != 6)) {
						sprite = sprite.next;
						continue;
					}
					checkMarkerHit(sprite);
					sprite = sprite.next;
				}

				if (state != 6) {
					turnPhase = 0;
				}

				result = 100;
				break;

			default:
				break;
		}

		System.gc();
		return result;
	}

	/**
	 * Entry point of loading; dispatches on the range of stageSequence[levelIndex] as described at
	 * stageSequence. now and timeBase are reset at step 0 and again when loading completes, so the
	 * level clock starts from the current game time.
	 */
	public static byte runStep(byte step) {
		state = 0;
		byte result = step;

		if (step == 0) {
			now = GameCanvas.gameTime;
			timeBase = 0L;
		}

		if (stageSequence[levelIndex] >= 1000) {
			result = enterMode(stageSequence[levelIndex] - 1000, step);
		} else if (stageSequence[levelIndex] >= 250) {
			// Message entries need no loading; update shows them when the previous entry ends.
			result = 100;
		} else if (stageSequence[levelIndex] >= 50) {
			result = runStage(stageSequence[levelIndex] - 50, step);
		} else if (stageSequence[levelIndex] >= 0) {
			result = runPhase(stageSequence[levelIndex], step);
		}

		if (result == 100) {
			now = GameCanvas.gameTime;
			timeBase = 0L;
		}

		return result;
	}

	/**
	 * Frees what enterMode loaded for the current mode: mode 1 its actors, background and
	 * animation, modes 2 and 3 the runner, the animations, the backdrop and the map.
	 */
	public static void unloadMode() {
		switch (mode) {
			case 1:
				if (aimSprite != null) {
					aimSprite.unlink();
					aimSprite = null;
				}
				if (markerSprite != null) {
					markerSprite.unlink();
					markerSprite = null;
				}
				if (bossSprite != null) {
					bossSprite.unlink();
					bossSprite = null;
				}
				backgroundImage = null;
				Animation.release("/mg3.anm3");
				return;

			case 2:
				if (runnerSprite != null) {
					runnerSprite.unlink();
					runnerSprite = null;
				}
				Animation.release("/mg1.anm3");
				Backdrop.release();
				levelData = null;
				minigameTileSize = 0;
				return;

			case 3:
				if (runnerSprite != null) {
					runnerSprite.unlink();
					runnerSprite = null;
				}
				Animation.release("/mg1.anm3");
				Animation.release("/mg2.anm3");
				Backdrop.release();
				levelData = null;
				minigameTileSize = 0;
				break;

			default:
				break;
		}
	}

	/**
	 * Sets up mini-game modeId in a single call and returns 100, with state 15. updateSprite also
	 * calls it with step 100 when a piece lands on a mini-game tile, and ignores the result.
	 */
	private static byte enterMode(int modeId, byte step) {
		byte result = step;
		state = 0;
		mode = modeId;

		switch (mode) {
			case 1: {
				Animation.acquire("/mg3.anm3");
				Animation.restartGroup("/mg3.anm3", -1L);
				backgroundImage = ResourceUtils.loadPng("mg3_back");
				// The boss starts at the screen centre and glides to x = 20 over 9000 ms;
				// updateMode then bounces it between 20 and screenWidth - 20.
				bossSprite = new Actor((byte) 1, now);
				bossSprite.direction = 0;
				bossSprite.setPosition(GameCanvas.centerX, GameCanvas.centerY, bossSprite.direction);
				bossSprite.startAnim(now, bossSprite.direction, true);
				bossSprite.setTiming(GameCanvas.centerX, 20, now, 9000);
				aimSprite = new Actor((byte) 1, now);
				aimSprite.direction = 0;
				aimSprite.setPosition(GameCanvas.centerX - 100, GameCanvas.centerY - 15, aimSprite.direction);
				aimSprite.startAnim(now, 5, true);

				// pick a horizontal aim target near the boss, at least 10 pixels away
				int aimTargetX;
				// The loop repeats until the new x is at least 10 pixels from the aim's current x,
				// so the glide never has zero length.
				do {
					aimTargetX = bossSprite.x - 50 + ResourceUtils.nextRandom(100);
				} while (Math.abs(aimTargetX - aimSprite.x) < 10);

				// The aim's travel time is derived from the distance between the current and new x
				// through the ResourceUtils helpers.
				int aimDuration = ResourceUtils.multiplyRounded(2200,
						ResourceUtils.divideRounded(Math.abs(aimSprite.x - aimTargetX), 200));
				aimSprite.setTiming(aimSprite.x, aimTargetX, now, aimDuration);
				lastShotTime = now;
				// The vertical glide starts at the aim's current y.
				glideFromY = aimSprite.y;

				int aimTargetY;
				do {
					aimTargetY = bossSprite.y - 10 + ResourceUtils.nextRandom(30);
				} while (Math.abs(aimTargetY - aimSprite.y) < 10);

				glideToY = aimTargetY;
				glideDuration = ResourceUtils.multiplyRounded(3000,
						ResourceUtils.divideRounded(Math.abs(aimSprite.y - aimTargetY), 60));
				markerSprite = new Actor((byte) 1, now);
				markerSprite.direction = 0;
				markerSprite.setPosition(GameCanvas.centerX, GameCanvas.screenHeight - 10, markerSprite.direction);
				markerSprite.startAnim(now, 2, true);
				markerActive = true;
				hitCount = 0;
				hitsPerTarget = new byte[5];
				// Thirty-second time limit, checked by updateMode.
				endTime = now + 30000L;
				state = 15;
				result = 100;
				break;
			}

			case 2: {
				Animation.acquire("/mg1.anm3");
				Animation.restartGroup("/mg1.anm3", -1L);
				try {
					// A backdrop failure is swallowed and setup continues without it.
					Backdrop.release();
					Backdrop.load("/mg_1.dmp2");
					Backdrop.restartAnimations(now);
					initPlayArea();
					Backdrop.setViewport(Backdrop.scrollX, Backdrop.scrollY, GameCanvas.screenWidth, playHeight);
					focusX = 10;
					focusY = GameCanvas.centerY;
					scrollTo(focusX, focusY, now, true);
					Backdrop.setScroll(Backdrop.scrollX, Backdrop.scrollY);
				} catch (Exception e) {
				}
				runnerSprite = new Actor((byte) 2, now);
				runnerSprite.direction = 0;
				// state must be 15 before loadLevel, so that its start entry and the snap helpers
				// use the runner and minigameTileSize instead of the board pieces.
				state = 15;
				levelData = ResourceUtils.getDataEntry("mg_1");
				minigameTileSize = ((Integer) levelData[3]).intValue();
				ResourceUtils.loadFrameTables("/kad.geo");
				Hashtable table = ResourceUtils.getFrameTable("mg_1");
				loadLevel(table, true);
				ResourceUtils.clearFrameTables();
				// Sixty-second time limit; in mode 2, surviving it wins.
				endTime = now + 60000L;
				lapCounter = 0;
				result = 100;
				break;
			}

			case 3: {
				Animation.acquire("/mg1.anm3");
				Animation.restartGroup("/mg1.anm3", -1L);
				Animation.acquire("/mg2.anm3");
				Animation.restartGroup("/mg2.anm3", -1L);

				try {
					Backdrop.release();
					Backdrop.load("/mg_2.dmp2");
					Backdrop.restartAnimations(now);
					initPlayArea();
					Backdrop.setViewport(Backdrop.scrollX, Backdrop.scrollY, GameCanvas.screenWidth, playHeight);
					focusX = 10;
					focusY = GameCanvas.centerY;
					scrollTo(focusX, focusY, now, true);
					Backdrop.setScroll(Backdrop.scrollX, Backdrop.scrollY);
				} catch (Exception e) {
				}

				runnerSprite = new Actor((byte) 2, now);
				runnerSprite.direction = 0;
				// state must be 15 before loadLevel, so that the start entry places the runner on
				// this map.
				state = 15;
				levelData = ResourceUtils.getDataEntry("mg_2");
				minigameTileSize = ((Integer) levelData[3]).intValue();
				ResourceUtils.loadFrameTables("/kad.geo");
				Hashtable table = ResourceUtils.getFrameTable("mg_2");
				loadLevel(table, true);
				ResourceUtils.clearFrameTables();
				// The bonus starts a third of a screen ahead of the runner and moves closer with
				// every cleared obstacle.
				bonusTarget = GameCanvas.screenWidth / 3;
				// Read after loadLevel has placed the runner, so the bonus sits at the runner's y.
				bonusY = runnerSprite.y;
				endTime = now + 60000L;
				result = 100;
				break;
			}

			default:
				break;
		}

		return result;
	}

	/**
	 * Sets playHeight to the screen height minus the 10-pixel bar and clears the cue cursor and
	 * touch state.
	 */
	private static void initPlayArea() {
		playHeight = GameCanvas.screenHeight - 10;
		cueIndex = 0;
		movieStart = 0;
		pendingAction = 0;
	}

	private static void resetTouch() {
		movieStart = 0;
		pendingAction = 0;
	}

	/**
	 * Returns the centre of the tile holding n. It uses minigameTileSize only when state is 15 and
	 * mode is 2 or 3, so the caller must set those first. Example with tile size 16: 37 gives 2*16
	 * + 8 = 40. Division truncates toward zero, so -5 also maps to 8.
	 */
	private static int snapToTileCenter(int n) {
		if ((state == 15)
				&& ((mode == 2)
				|| (mode == 3))) {
			return (n / minigameTileSize) * minigameTileSize + (minigameTileSize / 2);
		}
		return (n / tileSize) * tileSize + (tileSize / 2);
	}

	/**
	 * Returns the last pixel of the tile holding n; with tile size 16, 37 gives 3*16 - 1 = 47.
	 */
	private static int snapToTileEnd(int n) {
		if ((state == 15)
				&& ((mode == 2)
				|| (mode == 3))) {
			return ((n / minigameTileSize) + 1) * minigameTileSize - 1;
		}
		return ((n / tileSize) + 1) * tileSize - 1;
	}

	/**
	 * Reads level objects from a table whose keys parse to int parts (info[0] is the type) and
	 * whose values are int arrays with x and y at [1] and [2]. A first pass counts type-2 zones to
	 * size hotspots, and a second pass creates the objects. Hashtable enumeration order is
	 * unspecified, so no entry may depend on another being handled first.
	 */
	private static void loadLevel(Hashtable table, boolean fresh) {
		String key;
		int[] info;
		int[] values;
		int zones = 0;
		flagB = 0;
		flagA = 0;

		Enumeration en = table.keys();
		while (en.hasMoreElements()) {
			key = (String) en.nextElement();
			info = ResourceUtils.parseIntParts(key);

			if (info[0] == 2) {
				zones++;
			}
		}

		// When a level has no zones, the hotspots array from the previous level stays in place.
		if (zones > 0) {
			hotspots = new int[zones * 2];
		}

		if ((pathPoints == null) || fresh) {
			pathPoints = new int[30];
		}

		en = table.keys();
		while (en.hasMoreElements()) {
			key = (String) en.nextElement();
			info = ResourceUtils.parseIntParts(key);
			values = (int[]) table.get(key);

			// An exception while handling one entry skips only that entry.
			try {
				switch (info[0]) {
					// Start entry: places the runner in mini-games or both pieces on the board,
					// then records the start tile, the snapped start position and the intro movie
					// id.
					case 1:
						if (state == 15) {
							if ((mode == 2)
									|| (mode == 3)) {
								runnerSprite.setPosition(snapToTileCenter(values[1]),
										snapToTileEnd(values[2]),
										(byte) 0);
								runnerSprite.startAnim(now, 0, true);
								// The runner advances one screen width every 4500 ms, starting
								// now.
								runnerSprite.setTiming(runnerSprite.x, runnerSprite.x + GameCanvas.screenWidth,
										now,
										4500);
								focusX = runnerSprite.x;
								focusY = runnerSprite.y;
								runnerSprite.lives = 3;
								runnerSprite.maxLives = 3;
							}
						} else {
							// Both pieces share the same screen origin; setSpriteTile later
							// derives their screen positions from world offsets measured against
							// it.
							playerSprite.direction = partnerSprite.direction = (byte) info[1];
							playerSprite.setPosition(values[1],
									values[2],
									playerSprite.direction);
							playerSprite.originScreenX = values[1];
							playerSprite.originScreenY = values[2];
							partnerSprite.setPosition(values[1],
									values[2],
									playerSprite.direction);
							partnerSprite.originScreenX = values[1];
							partnerSprite.originScreenY = values[2];
							playerSprite.variant = playerVariants[currentIndex];
							partnerSprite.variant = partnerVariants[currentIndex];
							playerSprite.skipTurn = 0;
							partnerSprite.skipTurn = 0;

							// place both pieces on the start tile of the board
							int col = 0;
							// Scans columns, then rows, for a tile of code 1. The break ends only
							// the row scan, so when several columns hold such a tile, both pieces
							// start on the last such column found.
							while (col < mapCols) {
								int row = 0;
								while (row < mapRows) {
									if (ResourceUtils.getPixel(col * tileSize + 1,
											row * tileSize + 1, mapData) == 1) {
										playerSprite.originWorldX = (playerSprite.worldX = col * tileSize + tileSize / 2);
										playerSprite.originWorldY = (playerSprite.worldY = row * tileSize + tileSize / 2);
										partnerSprite.originWorldX = (partnerSprite.worldX = col * tileSize + tileSize / 2);
										partnerSprite.originWorldY = (partnerSprite.worldY = row * tileSize + tileSize / 2);
										break;
									}
									row++;
								}
								col++;
							}

							partnerSprite.direction = playerSprite.direction;
							playerSprite.startAnim(now, playerSprite.direction, true);
							partnerSprite.startAnim(now, partnerSprite.direction, true);
						}
						scrollTo(focusX, focusY, now, true);
						startX = snapToTileCenter(values[1]);
						startY = snapToTileEnd(values[2]);
						pathPoints[0] = startX;
						pathPoints[1] = startY;
						pathPoints[2] = 0;

						movieId = info[2];
						break;

					// Zone entry: info[1] is the zone number, so its x and y go to hotspots[2n]
					// and hotspots[2n+1].
					case 2:
						hotspots[info[1] * 2] = values[1];
						hotspots[info[1] * 2 + 1] = values[2];
						break;

					// Animated object: direction 1 unless info[2] is 0 or 2. The animation file at
					// index 3 + subtype is acquired. The start time is moved back by a random
					// amount under 500 ms, so objects of the same kind do not animate in step.
					case 3: {
						Actor sprite = new Actor((byte) 4, now);
						if ((info[2] != 0)
								&& (info[2] != 2)) {
							sprite.direction = 1;
						} else {
							sprite.direction = 0;
						}
						sprite.setPosition(snapToTileCenter(values[1]), snapToTileEnd(values[2]), sprite.direction);
						sprite.subtype = (byte) info[1];
						Actor.initState(sprite);
						sprite.link();
						acquireAnimation(4 + sprite.subtype - 1);
						sprite.playPhase(now - ResourceUtils.nextRandom(500), info[2]);
						sprite.keyParts = info;
						break;
					}

					// Kind-5 marker triggered by the player; its keyParts keep the parsed key
					// for the message lookup.
					case 12: {
						Actor sprite = new Actor((byte) 5, now);
						sprite.setPosition(values[1], values[2], sprite.direction);
						sprite.keyParts = info;
						sprite.link();
						break;
					}

					// Kind-6 marker triggered by the partner piece; releaseAction matches its
					// keyParts[2].
					case 13: {
						Actor sprite = new Actor((byte) 6, now);
						sprite.setPosition(values[1], values[2], sprite.direction);
						sprite.keyParts = info;
						sprite.link();
						break;
					}

					default:
						break;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads the cue times and cue strings of movie "<path>.mov3" and restarts the cue cursor.
	 */
	private static void loadMovie(String path) {
		Animation movie = Animation.getSprite(path + ".mov3", path);
		cueTimes = Animation.getValues(movie);
		cueTexts = Animation.getStrings(movie);
		cueIndex = 0;
	}

	/**
	 * The id is written as a decimal string that names both the scene file and the backdrop; for
	 * example, 12 loads "12.mov3".
	 */
	private static void playMovie(int stageId) {
		String name = "" + stageId;
		Animation.loadScene(name + ".mov3");
		Animation.setBackdrop(name, now, GameCanvas.screenWidth, playHeight);
		loadMovie(name);
	}

	/**
	 * Unlinks the actor and releases its kind's animation file, except for markers (kinds 5 and
	 * 6). Failures are swallowed.
	 */
	private static void stopSprite(Actor sprite) {
		try {
			sprite.unlink();

			if ((sprite.kind != 5)
					&& (sprite.kind != 6)) {
				Animation.release(Actor.animFiles[sprite.kind]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops every actor except kind 0, and restarts the cue cursor.
	 */
	private static void stopAllSprites() {
		cueIndex = 0;
		Actor sprite = Actor.head;
		while (sprite != null) {
			if (sprite.kind == 0) {
				sprite = sprite.next;
				continue;
			}
			stopSprite(sprite);
			sprite = sprite.next;
		}
	}

	/**
	 * Shows at most one cue per call: the first one from cueIndex whose time has passed, and
	 * moves the cursor past it. Example: a cue "7" at 2000 ms is shown once now - movieStart
	 * reaches 2000, as message 107.
	 */
	private static void showNextMessage() {
		for (int cue = cueIndex; cue < cueTimes.length; cue++) {
			if ((now - movieStart) >= cueTimes[cue]) {
				int[] info = ResourceUtils.parseIntParts(cueTexts[cue]);
				cueIndex = (byte) (cue + 1);
				int msgNum = 100 + info[0];
				MessageDialog.show(CMidlet.gameCanvas, 10, GameCanvas.gameTime, 0, 88, null, ResourceUtils.getString(msgNum), null, getMessageIcon(msgNum));
				return;
			}
		}
	}

	/**
	 * A kind-5 marker reacts to the player piece and a kind-6 marker to the partner. A hit means
	 * both screen coordinates are strictly within half a tile of the marker. On a hit, the marker
	 * is selected and the state switches to 6, remembering the old state.
	 */
	private static void checkMarkerHit(Actor sprite) {
		switch (sprite.kind) {
			case 5:
				if ((playerSprite.y > sprite.y - tileSize / 2)
						&& (playerSprite.y < sprite.y + tileSize / 2)
						&& (playerSprite.x > sprite.x - tileSize / 2)
						&& (playerSprite.x < sprite.x + tileSize / 2)) {
					selectedSprite = sprite;
					sprite.messageIndex = 1;
					savedState = state;
					state = 6;
					return;
				}
				break;

			case 6:
				if ((partnerSprite.y > sprite.y - tileSize / 2)
						&& (partnerSprite.y < sprite.y + tileSize / 2)
						&& (partnerSprite.x > sprite.x - tileSize / 2)
						&& (partnerSprite.x < sprite.x + tileSize / 2)) {
					selectedSprite = sprite;
					sprite.messageIndex = 1;
					savedState = state;
					state = 6;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Acquires the animation file at animIndex and restarts its group.
	 */
	private static void acquireAnimation(int animIndex) {
		Animation.acquire(Actor.animFiles[animIndex]);
		Animation.restartGroup(Actor.animFiles[animIndex], -1L);
	}

	// converts a board position into the isometric screen position
	public static void setSpriteTile(Actor sprite, int wx, int wy) {
		// Each tile along world x moves the sprite 32 pixels right and 16 up; each tile along
		// world y moves it 32 right and 16 down. Example with tile size 16: one tile in x adds 32
		// to x and subtracts 16 from y.
		int nx = sprite.originScreenX + (wx - sprite.originWorldX) * 32 / tileSize;
		int ny = sprite.originScreenY -
				(wx - sprite.originWorldX) * 16 / tileSize;
		ny += (wy - sprite.originWorldY) * 16 / tileSize;
		nx += (wy - sprite.originWorldY) * 32 / tileSize;
		sprite.setPosition(nx, ny, sprite.direction);
	}

	/**
	 * Advances one frame of the current state. It must run before paintWorld, which relies on the
	 * positions and flags set here.
	 */
	public static void update() {
		int prevTime = (int) now;
		// game time stands still while dialogs or menus are shown
		if (((state == 0)
				|| (state == 5)
				|| (state == 6)
				|| (state == 8)
				|| (state == 9)
				|| (state == 10))
				|| MessageDialog.active) {
			// Reduces to timeBase = gameTime - now, which keeps now unchanged for this frame.
			timeBase += GameCanvas.gameTime
					- now - timeBase;
		}
		now = GameCanvas.gameTime - timeBase;

		// Skips the frame while a dialog is active and no game time has passed.
		if (prevTime == ((int) now)
				&& MessageDialog.active) {
			return;
		}

		switch (state) {
			case 1:
				// Positions are refreshed before the move logic, so it sees current screen
				// coordinates.
				setSpriteTile(playerSprite, playerSprite.worldX, playerSprite.worldY);
				setSpriteTile(partnerSprite, partnerSprite.worldX, partnerSprite.worldY);

				// States 1 and 3 advance the moving piece; states 0 and 2 wait for the roll
				// animation to finish and then start the move.
				if ((turnPhase != 0)
						&& (turnPhase != 2)) {
					if ((turnPhase == 1)
							|| (turnPhase == 3)) {
						updateSprite(activeSide == 0
								? playerSprite
								: partnerSprite);
					}
				} else if (cursorSprite.frame == 0
						&& cursorSprite.done) {
					cursorSprite.startAnim(now, cursorSprite.count, true);

					if (activeSide == 0) {
						playerSprite.count = cursorSprite.count;
						// From state 2, the next move becomes 3, so the earlier toggle is undone
						// when this move ends.
						turnPhase = (turnPhase == 0) ? (byte) 1 : (byte) 3;
						updateDirection(playerSprite, true);
						// Directions 1 and 3 step +1 tile and 0 and 2 step -1; 0 and 1 move along
						// worldX, 2 and 3 along worldY, one tile per 500 ms.
						int sy = (playerSprite.direction != 0)
								&& (playerSprite.direction != 2) ? 1 : -1;
						if ((playerSprite.direction != 0)
								&& (playerSprite.direction != 1)) {
							playerSprite.setTiming(playerSprite.worldY,
									playerSprite.worldY + sy * tileSize, now, 500);
						} else {
							playerSprite.setTiming(playerSprite.worldX,
									playerSprite.worldX + sy * tileSize, now, 500);
						}
					} else {
						partnerSprite.count = cursorSprite.count;
						turnPhase = (turnPhase == 0) ? (byte) 1 : (byte) 3;
						updateDirection(partnerSprite, true);
						int sy = (partnerSprite.direction != 0)
								&& (partnerSprite.direction != 2) ? 1 : -1;
						if ((partnerSprite.direction != 0)
								&& (partnerSprite.direction != 1)) {
							partnerSprite.setTiming(partnerSprite.worldY,
									partnerSprite.worldY + sy * tileSize, now, 500);
						} else {
							partnerSprite.setTiming(partnerSprite.worldX,
									partnerSprite.worldX + sy * tileSize, now, 500);
						}
					}
				}

				setSpriteTile(playerSprite, playerSprite.worldX, playerSprite.worldY);
				setSpriteTile(partnerSprite, partnerSprite.worldX, partnerSprite.worldY);

				// The camera glides after whichever piece has the turn.
				if (activeSide == 1) {
					scrollTo(partnerSprite.x, partnerSprite.y, now, false);
					return;
				}
				scrollTo(playerSprite.x, playerSprite.y, now, false);
				return;

			case 2:
			case 11:
			case 13:
				// Each start state moves on to its playing state, with the cue cursor cleared and
				// movieStart set to the current time.
				if (state == 2) {
					state = 3;
				} else if (state == 11) {
					state = 12;
				} else if (state == 13) {
					state = 14;
				}
				finished = false;
				cueIndex = 0;
				movieStart = (int) now;
				return;

			case 3:
			case 4:
				// After a movie or stage ends, the code first fades out, then on a later frame
				// fades in and moves to the next stageSequence entry.
				if (finished) {
					if (!GameCanvas.fading) {
						if (state == 3) {
							Animation.releaseBackdrop("" + stageSequence[levelIndex]);
							Animation.unloadScene();
						}

						GameCanvas.startFade(GameCanvas.gameTime, true);
						GameCanvas.setSoftKeys(0, 0);
						return;
					}

					if (GameCanvas.fadeDone) {
						GameCanvas.startFade(GameCanvas.gameTime, false);
						levelIndex++;
						if (state == 4) {
							stopAllSprites();
							CMidlet.saveOptions();
						} else if (levelIndex > stageSequence.length - 1) {
							GameCanvas.insertScore(score);
							reset(true);
							CMidlet.gameCanvas.setScreen((byte) 1);
							return;
						}

						// A following message entry is shown as a dialog. Its title uses string 25
						// for message ids 705 to 719 and string 29 otherwise.
						if ((stageSequence[levelIndex] >= 250)
								&& (stageSequence[levelIndex] < 1000)) {
							int msgNum = stageSequence[levelIndex] - 250 + 100;
							String title;
							if ((msgNum >= 705)
									&& (msgNum <= 719)) {
								title = ResourceUtils.getString(25);
							} else {
								title = ResourceUtils.getString(29);
							}
							MessageDialog.show(CMidlet.gameCanvas,
									5,
									GameCanvas.gameTime,
									0,
									0,
									title,
									ResourceUtils.getString(msgNum),
									null,
									getMessageIcon(msgNum));
							GameCanvas.setSoftKeys(8, 0);
						} else {
							CMidlet.gameCanvas.setScreen((byte) 3);
							MessageDialog.show(CMidlet.gameCanvas,
									4,
									GameCanvas.gameTime,
									0,
									0,
									null,
									ResourceUtils.getString(21),
									null,
									0);
							GameCanvas.setSoftKeys(0, 0);
						}
						GameCanvas.showBar(GameCanvas.screenHeight - 10);
						GameCanvas.queuedKey = 1000;
						return;
					}
					break;
				}
				if (state == 3) {
					showNextMessage();
				}
				break;

			// First frame starts the fade-out; once it is done, the exit menu opens.
			case 5:
				if (!GameCanvas.fading) {
					GameCanvas.startFade(GameCanvas.gameTime, true);
					GameCanvas.setSoftKeys(0, 0);
					return;
				}

				if (GameCanvas.fadeDone) {
					showExitDialog();
					return;
				}
				break;

			case 6:
				if (selectedSprite != null) {
					// The marker's message is id 100 plus the marker's keyParts value at
					// messageIndex.
					int msgId = 100 + selectedSprite.keyParts[selectedSprite.messageIndex];
					String msgText = MessageDialog.getMessageTitle(msgId);
					MessageDialog.show(CMidlet.gameCanvas,
							10,
							GameCanvas.gameTime,
							0,
							88,
							msgText,
							ResourceUtils.getString(msgId),
							null,
							getMessageIcon(msgId));
					return;
				}

				if (messageId > 0) {
					String msgText = ResourceUtils.getString(messageId);
					// For message 63, the name string of the side whose turn it now is (53 or 54)
					// is appended.
					if (messageId == 63) {
						msgText = ResourceUtils.getString(messageId) + '\n' + ResourceUtils.getString(activeSide == 0
								? 53
								: 54);
					}

					MessageDialog.show(CMidlet.gameCanvas,
							10,
							GameCanvas.gameTime,
							0,
							88,
							null,
							msgText,
							null,
							getMessageIcon(0));
					return;
				}
				break;

			// When the intro movie ends, the camera glides from the backdrop's current scroll back
			// to the player, and board play resumes.
			case 12:
				if (finished) {
					scrollTime = scrollTimeY = now;
					scrollX = Backdrop.scrollX;
					scrollY = Backdrop.scrollY;
					focusX = playerSprite.x;
					focusY = playerSprite.y;
					scrollTo(focusX, focusY, now, false);
					state = 1;
					Animation.releaseBackdrop("" + movieId);
					Animation.unloadScene();
					return;
				}
				showNextMessage();
				return;

			case 14:
				if (finished) {
					// State 4 then fades out and moves on to the next entry on the following
					// frame.
					state = 4;
					Animation.releaseBackdrop("" + stageParams[2]);
					Animation.unloadScene();
					return;
				}
				showNextMessage();
				return;

			case 15:
				updateMode();
				return;

			default:
				break;
		}
	}

	/**
	 * Runs the active mini-game each frame while state is 15.
	 */
	private static void updateMode() {
		switch (mode) {
			case 1:
				// Running out of time in the shooting game loses, with message 62.
				if (endTime < now) {
					activeSide = 1;
					messageId = 62;
					savedState = state;
					state = 6;
					return;
				}

				// While the boss moves (animStates 0 and 1), it bounces between x = 20 and
				// screenWidth - 20 over 18000 ms per leg. After a hit (animState 4), it waits 3000
				// ms and then heads for the opposite edge.
				switch (bossSprite.frame) {
					case 0:
					case 1:
						bossSprite.x = GameCanvas.interpolate(now,
								bossSprite.moveStart, bossSprite.moveFrom, bossSprite.moveTo, bossSprite.moveDuration);
						if (bossSprite.x == bossSprite.moveTo) {
							if (bossSprite.direction == 0) {
								bossSprite.direction = 1;
								bossSprite.setTiming(bossSprite.moveTo, GameCanvas.screenWidth - 20, now, 18000);
							} else {
								bossSprite.direction = 0;
								bossSprite.setTiming(bossSprite.moveTo, 20, now, 18000);
							}
							bossSprite.startAnim(now, bossSprite.direction, true);
						}
						break;

					case 4:
						if (now - bossSprite.startTime > 3000L) {
							if (bossSprite.direction == 0) {
								bossSprite.direction = 1;
								bossSprite.setTiming(bossSprite.x, GameCanvas.screenWidth - 20, now, 18000);
							} else {
								bossSprite.direction = 0;
								bossSprite.setTiming(bossSprite.x, 20, now, 18000);
							}
							bossSprite.startAnim(now, bossSprite.direction, true);
						}
						break;

					default:
						break;
				}

				// markerSprite.done is set by paintWorld when the non-looping marker animation
				// started in handleKey ends. A shot then flies from the screen centre to the aim's
				// x over 400 ms, and vertically from 30 pixels above the marker to the aim's y.
				if (markerSprite.done
						&& (projectileSprite == null)) {
					projectileSprite = new Actor((byte) 1, now);
					projectileSprite.direction = 0;
					projectileSprite.setPosition(GameCanvas.centerX, markerSprite.y - 50, projectileSprite.direction);
					projectileSprite.startAnim(now, 3, false);
					projectileSprite.setTiming(GameCanvas.centerX, aimSprite.x, now, 400);
					lastShotTime = now;
					glideFromY = markerSprite.y - 30;
					glideToY = aimSprite.y;
					glideDuration = 400;
				}

				// Until a shot is fired, the aim keeps wandering: a new random x within 50 pixels
				// of the boss each time it arrives, and a new y within 10 above to 20 below the
				// boss.
				if ((projectileSprite == null)
						&& markerActive) {
					aimSprite.x = GameCanvas.interpolate(now,
							aimSprite.moveStart, aimSprite.moveFrom, aimSprite.moveTo, aimSprite.moveDuration);
					if (aimSprite.x == aimSprite.moveTo) {
						int aimTargetX;
						do {
							aimTargetX = bossSprite.x - 50 + ResourceUtils.nextRandom(100);
						} while (Math.abs(aimTargetX - aimSprite.x) < 10);

						int aimDuration = ResourceUtils.multiplyRounded(2200,
								ResourceUtils.divideRounded(Math.abs(aimSprite.x - aimTargetX), 200));
						aimSprite.setTiming(aimSprite.x, aimTargetX, now, aimDuration);
					}

					aimSprite.y = GameCanvas.interpolate(now,
							lastShotTime, glideFromY, glideToY, glideDuration);
					if (aimSprite.y == glideToY) {
						lastShotTime = now;
						glideFromY = aimSprite.y;
						int aimTargetY;
						do {
							aimTargetY = bossSprite.y - 10 + ResourceUtils.nextRandom(30);
						} while (Math.abs(aimTargetY - aimSprite.y) < 10);
						glideToY = aimTargetY;
						glideDuration = ResourceUtils.multiplyRounded(3000,
								ResourceUtils.divideRounded(Math.abs(aimSprite.y - aimTargetY), 60));
						return;
					}
					break;
				}

				if (projectileSprite != null) {
					projectileSprite.x = GameCanvas.interpolate(now,
							projectileSprite.moveStart,
							projectileSprite.moveFrom,
							projectileSprite.moveTo,
							projectileSprite.moveDuration);
					projectileSprite.y = GameCanvas.interpolate(now,
							lastShotTime,
							glideFromY,
							glideToY,
							glideDuration);
					// projectileSprite.done is set by paintWorld when the shot animation ends. The
					// marker is then rearmed, and the shot is judged at its final position.
					if (projectileSprite.done) {
						markerSprite.startAnim(now, 2, true);
						markerActive = true;

						// A hit lands within 12 pixels of the boss horizontally and no higher than
						// 12 pixels above it. The fifth hit wins with message 61 and 100 points.
						if ((Math.abs(projectileSprite.x - bossSprite.x) <= 12)
								&& (projectileSprite.y >= bossSprite.y - 12)) {
							bossSprite.startAnim(now, 4, true);
							hitsPerTarget[hitCount] = 1;
							CMidlet.vibrate(150);

							if (hitCount < 4) {
								hitCount++;
							} else {
								activeSide = 1;
								messageId = 61;
								savedState = state;
								state = 6;
								score += 100;
							}

						} else {
							// A miss sends the boss toward the opposite edge.
							if (bossSprite.direction == 0) {
								bossSprite.direction = 1;
								bossSprite.setTiming(bossSprite.x, GameCanvas.screenWidth - 20, now, 18000);
							} else {
								bossSprite.direction = 0;
								bossSprite.setTiming(bossSprite.x, 20, now, 18000);
							}
							bossSprite.startAnim(now, bossSprite.direction, true);
						}

						projectileSprite = null;
						return;
					}
				}
				break;

			case 2:
			case 3: {
				// On timeout, mode 2 is won (message 61 and 100 points) and mode 3 is lost
				// (message 62).
				if (endTime < now) {
					activeSide = 1;
					savedState = state;
					state = 6;
					if (mode == 2) {
						messageId = 61;
						score += 100;
					} else {
						messageId = 62;
					}
				}

				runnerSprite.x = GameCanvas.interpolate(now,
						runnerSprite.moveStart, runnerSprite.moveFrom, runnerSprite.moveTo, runnerSprite.moveDuration);
				// The next leg starts at the moment the previous one ended rather than at now, so
				// the runner's speed stays even across legs.
				if (runnerSprite.x == runnerSprite.moveTo) {
					runnerSprite.setTiming(runnerSprite.x, runnerSprite.x + GameCanvas.screenWidth,
							runnerSprite.moveStart + runnerSprite.moveDuration,
							4500);
					runnerSprite.x = GameCanvas.interpolate(now,
							runnerSprite.moveStart, runnerSprite.moveFrom, runnerSprite.moveTo, runnerSprite.moveDuration);
				}

				// wrap around to the start of the track
				if (runnerSprite.x + GameCanvas.centerX >= Backdrop.mapWidth) {
					runnerSprite.x = 180 - Backdrop.mapWidth + runnerSprite.x;
					runnerSprite.setTiming(runnerSprite.x, runnerSprite.x + GameCanvas.screenWidth,
							now, 4500);
					lapCounter++;
				}

				switch (runnerSprite.frame) {
					case 0:
						// While running, a non-zero tile under the runner is a collision. The
						// runner is carried forward past all consecutive blocked tiles at one tile
						// per second. In mode 2, it also costs a life, and the last life ends the
						// game with message 62.
						if (ResourceUtils.getPixel(runnerSprite.x, runnerSprite.y, levelData) != 0) {
							runnerSprite.startAnim(now, 4, true);
							CMidlet.vibrate(150);
							int steps = 0;
							while (ResourceUtils.getPixel(runnerSprite.x + steps * minigameTileSize,
									runnerSprite.y, levelData) != 0) {
								steps++;
							}
							runnerSprite.setTiming(runnerSprite.x, runnerSprite.x + steps * minigameTileSize,
									now, steps * 1000);
							if (mode == 2 && --runnerSprite.lives <= 0) {
								runnerSprite.lives = 0;
								activeSide = 1;
								messageId = 62;
								savedState = state;
								state = 6;
								return;
							}
						}
						break;

					case 1:
					case 2:
					case 3:
						// A jump ends once both the current and the next tile are clear. In mode
						// 3, each cleared obstacle brings the bonus closer by screenWidth/30 and
						// wins once it falls below screenWidth/10. Example with width 240: it
						// starts at 80 and steps by 8, so the 8th clear (16 < 24) wins.
						if ((ResourceUtils.getPixel(runnerSprite.x, runnerSprite.y, levelData) == 0)
								&& (ResourceUtils.getPixel(runnerSprite.x + minigameTileSize, runnerSprite.y, levelData) == 0)) {
							runnerSprite.startAnim(now, 0, true);
							if (mode == 3) {
								bonusTarget -= GameCanvas.screenWidth / 30;
								if (bonusTarget < GameCanvas.screenWidth / 10) {
									activeSide = 1;
									messageId = 61;
									savedState = state;
									state = 6;
									score += 100;
								}
							}
						}
						break;

					case 4:
						// A stumble ends on a clear tile; in mode 3 the bonus moves away again by
						// one step.
						if (ResourceUtils.getPixel(runnerSprite.x, runnerSprite.y, levelData) == 0) {
							runnerSprite.startAnim(now, 0, true);
							if (mode == 3) {
								bonusTarget += GameCanvas.screenWidth / 30;
							}
						}
						break;

					default:
						break;
				}

				// In mini-games, the camera snaps to the runner instead of gliding.
				scrollTo(runnerSprite.x, runnerSprite.y, now, true);
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Maps a message id to an icon frame by fixed id ranges; ids below 100, and 705 and above, get
	 * 0.
	 */
	public static int getMessageIcon(int msgId) {
		int icon = 0;
		if (msgId < 100) {
			icon = 0;
		} else if (msgId < 170) {
			icon = 0x0025;
		} else if (msgId < 210) {
			icon = 0x0027;
		} else if (msgId < 250) {
			icon = 0x0026;
		} else if (msgId < 280) {
			icon = 0x0024;
		} else if (msgId < 325) {
			icon = 0x0018;
		} else if (msgId < 360) {
			icon = 0x0029;
		} else if (msgId < 385) {
			icon = 0x0028;
		} else if (msgId < 415) {
			icon = 0x003B;
		} else if (msgId < 435) {
			icon = 0x003A;
		} else if (msgId < 485) {
			icon = 0x002A;
		} else if (msgId < 550) {
			icon = 0x003B;
		} else if (msgId < 585) {
			icon = 0x003A;
		} else if (msgId < 595) {
			icon = 0x003B;
		} else if (msgId < 620) {
			icon = 0x003A;
		} else if (msgId < 675) {
			icon = 0x003B;
		} else if (msgId < 680) {
			icon = 0x003A;
		} else if (msgId < 685) {
			icon = 0x003B;
		} else if (msgId < 700) {
			icon = 0x0024;
		} else if (msgId < 705) {
			icon = 0x003B;
		}
		return icon;
	}

	/**
	 * Releases the level's backdrop, actors and shake. A hard reset also returns progress to the
	 * first entry with score 0 and saves options.
	 */
	public static void reset(boolean hard) {
		backgroundImage = null;
		Backdrop.release();
		stopAllSprites();
		resetShake();
		pendingAction = 0;
		if (hard) {
			levelIndex = 0;
			currentIndex = 0;
			GameCanvas.level = 1;
			score = 0;
			CMidlet.saveOptions();
		}
	}

	/**
	 * Returns a signed glide velocity in milliseconds per 100 pixels: 0 when there is no distance,
	 * 600 (fastest) beyond half a screen, and a value derived from 1800 and 1200 in between. The
	 * sign is negative when moving toward smaller values.
	 */
	private static int computeSpeed(int from, int to) {
		int sign = (from > to) ? -1 : 1;
		int distance = Math.abs(to - from);
		int baseSpeed;

		short halfWidth = GameCanvas.centerX;
		if (distance < 1) {
			baseSpeed = 0;
		} else if (distance > halfWidth) {
			baseSpeed = 600;
		} else {
			baseSpeed = 1800 - ResourceUtils.multiplyRounded(1200, ResourceUtils.divideRounded(distance, halfWidth));
		}

		return baseSpeed * sign;
	}

	/**
	 * Position after t - start ms at velocity ms per 100 pixels. Example: from 50 at velocity 600,
	 * 300 ms later gives 50 + 300*100/600 = 100. Velocity must not be 0, so callers check it
	 * first.
	 */
	private static int interpolate(long t, long start, int from, int velocity) {
		return (int) (from + (t - start) * 100L / velocity);
	}

	/**
	 * Moves the camera so that (cx, cy) is centred, clamped to the map. skip snaps at once and
	 * clears both glides. Otherwise each axis continues its glide, stops exactly at the target if
	 * it would pass it, and recomputes its speed from the remaining distance on every call. The
	 * shake offset is added last.
	 */
	public static void scrollTo(int cx, int cy, long t, boolean skip) {
		int px = cx - GameCanvas.centerX;
		int py = cy - GameCanvas.centerY;

		if (skip) {
			Backdrop.scrollX = scrollX = ResourceUtils.clamp(px, 0, Backdrop.mapWidth - GameCanvas.screenWidth);
			Backdrop.scrollY = scrollY = ResourceUtils.clamp(py, 0, Backdrop.mapHeight - playHeight);
			scrollVelX = 0;
			scrollTime = t;
			scrollFromX = scrollX;
			scrollVelY = 0;
			scrollTimeY = t;
			scrollFromY = scrollY;
			return;
		}

		int maxX = ResourceUtils.clamp(px, 0, Backdrop.mapWidth - GameCanvas.screenWidth);
		int maxY = ResourceUtils.clamp(py, 0, Backdrop.mapHeight - playHeight);

		if (scrollVelX != 0) {
			scrollX = interpolate(t, scrollTime, scrollFromX, scrollVelX);
			if (((scrollFromX < maxX) && (scrollX > maxX))
					|| ((scrollFromX > maxX) && (scrollX < maxX))) {
				scrollX = maxX;
			}
		}

		if (scrollX != maxX) {
			scrollVelX = computeSpeed(scrollX, maxX);
			scrollTime = t;
			scrollFromX = scrollX;
		} else {
			scrollVelX = 0;
		}

		if (scrollVelY != 0) {
			scrollY = interpolate(t, scrollTimeY, scrollFromY, scrollVelY);
			if (((scrollFromY < maxY) && (scrollY > maxY))
					|| ((scrollFromY > maxY) && (scrollY < maxY))) {
				scrollY = maxY;
			}
		}

		if (scrollY != maxY) {
			scrollVelY = computeSpeed(scrollY, maxY);
			scrollTimeY = t;
			scrollFromY = scrollY;
		} else {
			scrollVelY = 0;
		}

		// The shake offset goes only into Backdrop.scroll, so the shake never moves scrollX and
		// scrollY themselves.
		updateShake();

		Backdrop.scrollX = ResourceUtils.clamp(scrollX + offsetX, 0, Backdrop.mapWidth - GameCanvas.screenWidth);
		Backdrop.scrollY = ResourceUtils.clamp(scrollY + offsetY, 0, Backdrop.mapHeight - playHeight);
	}

	/**
	 * Maps elapsed shake time onto the 9 table entries over 1100 ms. Example: 500 ms gives frame
	 * 500*9/1100 = 4, an offset of (3, -3).
	 */
	private static void updateShake() {
		if (now - shakeStart < 1100L) {
			int shakeElapsed = (int) now - (int) shakeStart;
			int frame = shakeElapsed * shakeXTable.length / 1100;
			if (frame > (shakeXTable.length - 1)) {
				resetShake();
				return;
			}

			int index = ResourceUtils.clamp(frame, 0, shakeXTable.length - 1);
			offsetX = shakeXTable[index];
			offsetY = shakeYTable[index];
		}
	}

	private static void resetShake() {
		shakeStart = 0L;
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * Clears the screen to black and draws the world for the current state; while state is 5 or 6,
	 * the state kept in savedState is drawn behind the dialog.
	 */
	public static void paintWorld(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		byte paintState = state;
		if ((state == 5)
				|| (state == 6)) {
			paintState = savedState;
		}

		switch (paintState) {
			case 1:
			case 5:
			case 6:
				Backdrop.paint(g, 0, 0, now);
				// The partner is drawn before the player, so the player appears on top when both
				// share a tile.
				Animation.drawSprite(g,
						"/interface.anm3",
						Actor.animNames[partnerSprite.kind][partnerSprite.frame],
						partnerSprite.x - Backdrop.scrollX,
						partnerSprite.y - Backdrop.scrollY,
						now,
						partnerSprite.startTime,
						partnerSprite.looping,
						false);
				Animation.drawSprite(g,
						"/interface.anm3",
						Actor.animNames[0][playerSprite.frame],
						playerSprite.x - Backdrop.scrollX,
						playerSprite.y - Backdrop.scrollY,
						now,
						playerSprite.startTime,
						playerSprite.looping,
						false);

				// Kind-7 effect actors are drawn at the player's position and unlinked as soon as
				// their animation reports its end.
				for (Actor s = Actor.head; s != null; s = s.next) {
					switch (s.kind) {
						case 7:
							if (Animation.drawSprite(g,
									Actor.animFiles[s.kind],
									s.getAnimName(),
									playerSprite.x - Backdrop.scrollX,
									playerSprite.y - Backdrop.scrollY,
									now,
									s.startTime,
									s.looping,
									false)) {
								s.done = true;
								s.unlink();
							}
							break;

						default:
							break;
					}
				}
				break;

			case 3: {
				int stageId = stageSequence[levelIndex];
				if (stageId == 9) {
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}

				// A true return from drawSprite marks the end of the movie; update then reads
				// finished.
				if (Animation.drawSprite(g,
						stageId + ".mov3",
						"" + stageId,
						GameCanvas.centerX,
						playHeight / 2,
						now,
						movieStart,
						false,
						true)) {
					finished = true;
					return;
				}
				break;
			}

			case 12:
				if (Animation.drawSprite(g,
						movieId + ".mov3",
						"" + movieId,
						GameCanvas.centerX,
						playHeight / 2,
						now,
						movieStart,
						false,
						true)) {
					finished = true;
					return;
				}
				break;

			case 14:
				if (Animation.drawSprite(g,
						stageParams[2] + ".mov3",
						"" + stageParams[2],
						GameCanvas.centerX,
						playHeight / 2,
						now,
						movieStart,
						false,
						true)) {
					finished = true;
					return;
				}
				break;

			case 15:
				// Mini-game drawing is clipped between the top bar and the 10-pixel bottom bar, in
				// both ResourceUtils and the Graphics clip.
				ResourceUtils.setClipRect(0,
						GameCanvas.barHeight,
						GameCanvas.screenWidth,
						GameCanvas.screenHeight - 10 - GameCanvas.barHeight);

				g.setClip(0,
						GameCanvas.barHeight,
						GameCanvas.screenWidth,
						GameCanvas.screenHeight - 10 - GameCanvas.barHeight);

				switch (mode) {
					case 1: {
						if (backgroundImage != null) {
							g.drawImage(backgroundImage,
									GameCanvas.centerX,
									GameCanvas.barHeight,
									Graphics.TOP | Graphics.HCENTER);
						}

						// The background alone is clipped; the clip is reset before the sprites,
						// so they may overlap the bars.
						g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						ResourceUtils.resetClip();
						// An animation start time in the future is replaced with now.
						long paintBossTime = bossSprite.startTime < now
								? bossSprite.startTime
								: now;
						if (Animation.drawSprite(g,
								Actor.animFiles[bossSprite.kind],
								bossSprite.getAnimName(),
								bossSprite.x,
								bossSprite.y,
								now,
								paintBossTime,
								bossSprite.looping,
								false)) {
							bossSprite.done = true;
						}

						if ((projectileSprite == null)
								&& markerActive
								&& bossSprite.frame < 2) {
							Animation.drawSprite(g,
									Actor.animFiles[aimSprite.kind],
									aimSprite.getAnimName(),
									aimSprite.x,
									aimSprite.y,
									now,
									paintBossTime,
									aimSprite.looping,
									false);
						} else if (projectileSprite != null) {
							long shotTime = projectileSprite.startTime < now
									? projectileSprite.startTime
									: now;
							if (Animation.drawSprite(g,
									Actor.animFiles[projectileSprite.kind],
									projectileSprite.getAnimName(),
									projectileSprite.x,
									projectileSprite.y,
									now,
									shotTime,
									projectileSprite.looping,
									false)) {
								projectileSprite.done = true;
							}
						}

						long markerTime = markerActive
								? now
								: (markerSprite.startTime < now ? markerSprite.startTime : now);
						if (Animation.drawSprite(g,
								Actor.animFiles[markerSprite.kind],
								markerSprite.getAnimName(),
								markerSprite.x,
								markerSprite.y,
								now,
								markerTime,
								markerSprite.looping,
								false)) {
							markerSprite.done = true;
						}
						break;
					}

					case 2:
					case 3: {
						// The map is drawn shifted down by twice the height of font 2, and every
						// sprite and label uses the same shift.
						int runnerY = 2 * ResourceUtils.letterSpacing[2];
						Backdrop.paint(g, 0, runnerY, now);

						if ((mode == 2)
								&& (hotspots != null)
								&& (hotspots.length > 1)) {
							int idx = 0;
							while (idx < hotspots.length / 2) {
								if ((hotspots[idx * 2] > (Backdrop.scrollX - 30))
										&& (hotspots[idx * 2] < (Backdrop.scrollX + GameCanvas.screenWidth + 30))) {
									// Zone labels keep counting across laps. Example: with 4 zones
									// on lap 1, zone 0 shows (1 + 1*3)*50 = 200. Only zones within
									// 30 pixels of the view are drawn.
									String hotNum = "" + (idx + 1 + lapCounter
										* (hotspots.length / 2 - 1))
											* 50;
									ResourceUtils.drawString(g,
											hotspots[idx * 2]
													- Backdrop.scrollX
													- ResourceUtils.measureString(hotNum, 0)
													/ 2,
											hotspots[idx * 2 + 1]
													- ResourceUtils.letterSpacing[0]
													/ 2
													- Backdrop.scrollY + runnerY + 2,
											hotNum,
											0);
								}
								idx++;
							}
						}

						long runnerTime = runnerSprite.startTime < now
								? runnerSprite.startTime
								: now;
						Animation.drawSprite(g,
								Actor.animFiles[runnerSprite.kind],
								runnerSprite.getAnimName(),
								runnerSprite.x - Backdrop.scrollX,
								runnerSprite.y - Backdrop.scrollY + runnerY,
								now,
								runnerTime,
								runnerSprite.looping,
								false);
						if (mode == 3) {
							// The bonus is drawn bonusTarget pixels ahead of the runner, at the y
							// stored in bonusY.
							Animation.drawSprite(g,
									"/mg2.anm3",
									"1",
									runnerSprite.x + bonusTarget - Backdrop.scrollX,
									bonusY - Backdrop.scrollY + runnerY,
									now,
									-1L,
									true,
									false);
						}
						break;
					}

					default:
						break;
				}
				return;

			default:
				break;
		}
	}

	/**
	 * Draws the bars and HUD over the world: the roll cursor and score in board play, and the hit
	 * or life icons plus the countdown in mini-games.
	 */
	public static void paintOverlay(Graphics g) {
		String seconds = "";

		byte paintState = state;
		if ((state == 5)
				|| (state == 6)) {
			paintState = savedState;
		}

		switch (paintState) {
			case 1:
			case 5:
			case 6: {
				int cursorY = GameCanvas.screenHeight - 1;
				int cursorX = GameCanvas.screenWidth - GameCanvas.frames[15].width / 2;
				// The roll cursor and the key hint are hidden while a dialog is open.
				if (!MessageDialog.active) {
					if (Animation.drawSprite(g,
							"/interface.anm3",
							cursorSprite.getAnimName(),
							cursorX,
							cursorY,
							now,
							-1L,
							cursorSprite.looping,
							false)) {
						cursorSprite.done = true;
					}

					// The key hint appears only when the player is about to roll: the frame at
					// cubeNames[8] while the roll animation is in state 0, otherwise the one at
					// cubeNames[7].
					if ((turnPhase == 0)
							&& (activeSide == 0)) {
						if (cursorSprite.frame == 0) {
							Animation.drawSprite(g,
									"/interface.anm3",
									GameCanvas.cubeNames[8],
									GameCanvas.centerX,
									GameCanvas.screenHeight,
									now,
									-1L,
									true,
									false);
						} else {
							Animation.drawSprite(g,
									"/interface.anm3",
									GameCanvas.cubeNames[7],
									GameCanvas.centerX,
									GameCanvas.screenHeight,
									now,
									-1L,
									true,
									false);
						}
					}
				}

				MessageDialog.paintSeparator(g,
						5,
						false,
						true);
				String scoreText = "" + score;
				// Pads the score to three digits; 7 becomes "007" and 42 becomes "042".
				if (score < 100) {
					scoreText = "0" + scoreText;
				}
				if (score < 10) {
					scoreText = "0" + scoreText;
				}

				ResourceUtils.drawString(g,
						GameCanvas.screenWidth - 10 - ResourceUtils.measureString(scoreText, 2),
						GameCanvas.barHeight - ResourceUtils.letterSpacing[2] >> 1,
						scoreText,
						2);
				break;
			}

			case 15: {
				switch (mode) {
					case 1: {
						if ((projectileSprite == null)
								&& markerActive
								&& (bossSprite.frame < 2)) {
							Animation.drawSprite(g,
									"/interface.anm3",
									GameCanvas.cubeNames[7],
									GameCanvas.centerX,
									GameCanvas.screenHeight,
									now,
									-1L,
									true,
									false);
						} else if (bossSprite.frame < 2) {
							Animation.drawSprite(g,
									"/interface.anm3",
									GameCanvas.cubeNames[8],
									GameCanvas.centerX,
									GameCanvas.screenHeight,
									now,
									-1L,
									true,
									false);
						}

						MessageDialog.paintSeparator(g,
								5,
								false,
								true);
						int hitX = 5;
						int hitY = 5 + GameCanvas.frames[2].height / 2;
						int hitIndex = 0;
						// Five slots, filled (frame 19) for each hit scored and empty (frame 18)
						// otherwise.
						while (hitIndex < 5) {
							int hitFrame = hitsPerTarget[hitIndex] > 0
									? 19
									: 18;
							ResourceUtils.drawTile(g,
									GameCanvas.spriteSheet,
									hitFrame,
									hitX,
									hitY);
							hitX += GameCanvas.frames[18].width + 5;
							hitIndex++;
						}
						break;
					}

					case 2:
					case 3: {
						if (runnerSprite.frame == 0) {
							Animation.drawSprite(g,
									"/interface.anm3",
									GameCanvas.cubeNames[7],
									GameCanvas.centerX,
									GameCanvas.screenHeight,
									now,
									-1L,
									true,
									false);
						} else if (runnerSprite.frame != 4) {
							Animation.drawSprite(g,
									"/interface.anm3",
									GameCanvas.cubeNames[8],
									GameCanvas.centerX,
									GameCanvas.screenHeight,
									now,
									-1L,
									true,
									false);
						}
						MessageDialog.paintSeparator(g,
								5,
								false,
								true);
						if (mode == 2) {
							int iconX = 5;
							int iconY = 5 + GameCanvas.frames[2].height / 2;
							int slot = 0;
							// One slot per maximum life, with a filled icon centred over it for
							// each remaining life.
							while (slot < runnerSprite.maxLives) {
								ResourceUtils.drawTile(g,
										GameCanvas.spriteSheet,
										17,
										iconX,
										iconY);
								if (runnerSprite.lives > slot) {
									ResourceUtils.drawTile(g,
											GameCanvas.spriteSheet,
											16,
											iconX + (GameCanvas.frames[17].width - GameCanvas.frames[16].width)
													/ 2,
											iconY + (GameCanvas.frames[17].height - GameCanvas.frames[16].height)
													/ 2);
								}
								iconX += GameCanvas.frames[18].width + 5;
								slot++;
							}
						}
						break;
					}

					default:
						break;
				}

				// Shown as minutes:seconds with two-digit seconds and clamped at zero; 75 seconds
				// shows "1:15".
				int remainingSeconds = (int) ((endTime - now) / 1000L);
				if (remainingSeconds < 0) {
					remainingSeconds = 0;
				}

				seconds = seconds + remainingSeconds / 60 + ":";
				seconds = seconds + remainingSeconds % 60 / 10;
				seconds = seconds + remainingSeconds % 60 % 10;

				ResourceUtils.drawString(g,
						GameCanvas.screenWidth - 10 - ResourceUtils.measureString(seconds, 2),
						GameCanvas.barHeight - ResourceUtils.letterSpacing[2] >> 1,
						seconds,
						2);
				return;
			}

			default:
				break;
		}
	}

	/**
	 * Called while the game is paused in board play; opens the in-game menu as the left soft key
	 * does.
	 */
	public static void resume() {
		savedState = state;
		state = 5;
	}

	/**
	 * Opens the exit menu with state 0, so game time stays frozen behind it, and fades the screen
	 * back in.
	 */
	public static void showExitDialog() {
		state = 0;
		byte[] menuItems = new byte[]{
			24, 1, 25, 3, 5, 26
		};
		MessageDialog.show(CMidlet.gameCanvas,
				8,
				GameCanvas.gameTime,
				0,
				0,
				ResourceUtils.getString(7),
				null,
				menuItems,
				0);
		GameCanvas.showBar(GameCanvas.screenHeight - 10);
		GameCanvas.startFade(GameCanvas.gameTime, false);
		GameCanvas.setSoftKeys(2, 5);
	}

	/**
	 * Handles a key press for the current state. Key -6 opens the exit menu in play and skips a
	 * running movie. Key 5 rolls, fires or jumps.
	 */
	public static void handleKey(int key) {
		switch (state) {
			case 1:
				switch (key) {
					case -6:
						savedState = state;
						state = 5;
						return;

					case Canvas.KEY_NUM5:
						if ((pendingAction != 0)
								&& (pendingAction != 5)) {
							GameCanvas.activeKey = 1000;
							return;
						}
						// Removes a matching kind-6 marker under the player first; the roll only
						// starts when it is the player's turn and no dialog is open.
						releaseAction();
						if ((activeSide == 0)
								&& !MessageDialog.active) {
							startRoll(6);
						}
						return;

					default:
						return;
				}

			case 3:
			case 12:
			case 14:
				if (key == -6) {
					finished = true;
					return;
				}
				break;

			case 15:
				switch (key) {
					case -6:
						savedState = 15;
						state = 5;
						break;

					case Canvas.KEY_NUM5:
						if (mode == 1) {
							// Fires only while the marker is armed and the boss is not hit. The
							// aim is frozen at its current x and y, and the marker plays once;
							// paintWorld then sets markerSprite.done, which launches the shot.
							if (markerActive
									&& bossSprite.frame < 2) {
								markerActive = false;
								markerSprite.startAnim(now, 2, false);
								aimSprite.setTiming(aimSprite.x, aimSprite.x, now, 2200);
								glideFromY = (glideToY = aimSprite.y);
							}
							break;
						}
						if ((mode != 2)
								&& (mode != 3)) {
							break;
						}
						// A jump is possible only while running, and depends on the tile ahead.
						// Code 1 starts animation 1. Code 2 moves the runner one tile forward and
						// restarts its screen-width leg from there. Any other non-zero code starts
						// animation 3. A clear tile ahead does nothing.
						switch (runnerSprite.frame) {
							case 0: {
								int tile = ResourceUtils.getPixel(runnerSprite.x + minigameTileSize, runnerSprite.y, levelData);
								if (tile != 0) {
									if (tile == 1) {
										runnerSprite.startAnim(now, 1, true);
									} else if (tile == 2) {
										runnerSprite.x += minigameTileSize;
										runnerSprite.setTiming(runnerSprite.x, runnerSprite.x + GameCanvas.screenWidth,
												now, 4500);
										runnerSprite.startAnim(now, 2, true);
									} else {
										runnerSprite.startAnim(now, 3, true);
									}
								}
								return;
							}

							default:
								return;
						}

					default:
						break;
				}
				return;

			default:
				break;
		}
	}

	/**
	 * Stops the first kind-6 actor that sits exactly at the player's screen position and whose
	 * keyParts[2] equals pendingAction, then clears pendingAction.
	 */
	private static void releaseAction() {
		if (pendingAction != 0) {
			for (Actor s = Actor.head; s != null; s = s.next) {
				if ((s.kind == 6)
						&& (s.x == playerSprite.x)
						&& (s.y == playerSprite.y)
						&& (s.keyParts[2] == pendingAction)) {
					stopSprite(s);
					pendingAction = 0;
					return;
				}
			}
		}
	}

	/**
	 * Chooses the next direction for a piece. It tries three candidates for the current direction
	 * and keeps the current one if none fits. Direction 0 steps -x, 1 steps +x, 2 steps -y and 3
	 * steps +y, and the candidate lists never hold the reverse direction. A candidate fits when
	 * the neighbouring tile is non-zero and inside the map. Example: direction 0 tries 0, then 3,
	 * then 2.
	 */
	private static byte updateDirection(Actor sprite, boolean animate) {
		byte newDirection = sprite.direction;

		int testX = snapToTileCenter(sprite.worldX);
		int testY = snapToTileEnd(sprite.worldY);

		// directions to try, three per current direction
		byte[] directionOrder = {
			0, 3, 2,
			1, 3, 2,
			2, 0, 1,
			3, 0, 1
		};

		for (int i = sprite.direction * 3; i < (sprite.direction + 1) * 3; i++) {
			int deltaSign = (directionOrder[i] != 0) && (directionOrder[i] != 2) ? 1 : -1;
			if (((directionOrder[i] == 0) || (directionOrder[i] == 1))
					&& (ResourceUtils.getPixel(testX + deltaSign * tileSize, testY, mapData) != 0)
					&& (testX + deltaSign * tileSize > -1)
					&& (testX + deltaSign * tileSize < mapCols * tileSize + 1)
					|| ((directionOrder[i] == 2)
							|| (directionOrder[i] == 3))
					&& (ResourceUtils.getPixel(testX,
							testY + deltaSign * tileSize, mapData) != 0)
					&& (testY + deltaSign * tileSize > -1)
					&& (testY + deltaSign * tileSize < mapRows * tileSize + 1)) {
				newDirection = directionOrder[i];
				break;
			}
		}

		if (animate) {
			sprite.direction = newDirection;
			sprite.startAnim(now, sprite.direction, true);
		}
		return newDirection;
	}

	/**
	 * Advances the moving piece. It interpolates along the axis of its direction, and at each tile
	 * boundary either starts the next 500 ms step or ends the move. When the move ends, it applies
	 * the landing tile's effect and hands the turn to the other piece unless that effect started
	 * something new.
	 */
	private static void updateSprite(Actor sprite) {
		int tile;

		if ((turnPhase == 1)
				|| (turnPhase == 3)) {
			if ((sprite.direction != 0)
					&& (sprite.direction != 1)) {
				sprite.worldY = GameCanvas.interpolate(now,
						sprite.moveStart, sprite.moveFrom, sprite.moveTo, sprite.moveDuration);
			} else {
				sprite.worldX = GameCanvas.interpolate(now,
						sprite.moveStart, sprite.moveFrom, sprite.moveTo, sprite.moveDuration);
			}
		}

		if (GameCanvas.interpolate(now,
				sprite.moveStart, sprite.moveFrom, sprite.moveTo, sprite.moveDuration) == sprite.moveTo) {
			boolean startedMove = false;
			// Tiles 1, 8 and 13 stop a move early, ending the count and undoing any pending
			// toggle.
			if (--sprite.count > 0) {
				updateDirection(sprite, true);
				tile = ResourceUtils.getPixel(sprite.worldX, sprite.worldY, mapData);
				if ((tile != 1)
						&& (tile != 8)
						&& (tile != 13)) {
					int sy = ((sprite.direction != 0)
							&& (sprite.direction != 2)) ? 1 : -1;
					if ((sprite.direction != 0)
							&& (sprite.direction != 1)) {
						sprite.setTiming(sprite.worldY,
								sprite.worldY + sy * tileSize, now, 500);
					} else {
						sprite.setTiming(sprite.worldX,
								sprite.worldX + sy * tileSize, now, 500);
					}
					startedMove = true;
				} else {
					sprite.count = 0;
					if (turnPhase == 3) {
						sprite.toggleState();
						updateDirection(sprite, true);
					}
					turnPhase = 0;
				}
			}

			if (!startedMove) {
				if (turnPhase == 3) {
					sprite.toggleState();
					updateDirection(sprite, true);
					turnPhase = 1;
				}
				tile = ResourceUtils.getPixel(sprite.worldX, sprite.worldY, mapData);
				switch (tile) {
					// Stop tiles check markers: every kind-5 marker for the player, and kind-6
					// markers for the partner only on tile 13. A marker hit keeps the turn until
					// its dialog closes.
					case 1:
					case 8:
					case 13:
						if (activeSide == 0) {
							for (Actor a = Actor.head; a != null; a = a.next) {
								if (a.kind == 5) {
									checkMarkerHit(a);
								}
							}
						} else if (tile == 13) {
							for (Actor a = Actor.head; a != null; a = a.next) {
								if (a.kind == 6) {
									checkMarkerHit(a);
								}
							}
						}

						if (state != 6) {
							turnPhase = 0;
							break;
						}
						startedMove = true;
						break;

					case 2:
						turnPhase = 0;
						break;

					// Starts an extra roll of up to 3 for the same piece. The player also gets a
					// one-time message, or else an effect animation.
					case 3:
						turnPhase = 0;
						startRoll(3);
						startedMove = true;
						if (activeSide == 0) {
							if (tileMessageFlags[3] != -1) {
								messageId = 55;
								savedState = state;
								state = 6;
								tileMessageFlags[3] = -1;
								break;
							}
							Actor effectSprite = new Actor((byte) 7, now);
							effectSprite.direction = 0;
							effectSprite.setPosition(playerSprite.x, playerSprite.y, effectSprite.direction);
							effectSprite.startAnim(now, 0, false);
							effectSprite.link();
						}
						break;

					// Toggles the piece and rolls again. turnPhase 2 makes the next move undo the
					// toggle when it ends.
					case 4:
						turnPhase = 2;
						sprite.toggleState();
						updateDirection(sprite, true);
						startRoll(3);
						startedMove = true;
						if (activeSide == 0) {
							if (tileMessageFlags[4] != -1) {
								messageId = 56;
								savedState = state;
								state = 6;
								tileMessageFlags[4] = -1;
								break;
							}
							Actor effectSprite = new Actor((byte) 7, now);
							effectSprite.direction = 0;
							effectSprite.setPosition(playerSprite.x, playerSprite.y, effectSprite.direction);
							effectSprite.startAnim(now, 1, false);
							effectSprite.link();
						}
						break;

					// The player enters mode 2 or 3 with equal chance, with a one-time message per
					// mode (59 or 60). turnPhase stays non-zero, so the turn is not handed over.
					case 5:
						if (activeSide == 0) {
							if (ResourceUtils.nextRandom(100) < 50) {
								enterMode(3, (byte) 100);
							} else {
								enterMode(2, (byte) 100);
							}
							if (tileMessageFlags[5 + mode - 1] != -1) {
								messageId = 58 + mode - 1;
								savedState = state;
								state = 6;
								tileMessageFlags[5 + mode - 1] = -1;
							}
							break;
						}
						turnPhase = 0;
						break;

					case 6:
						// With 100 points or more, the player is offered a choice dialog; the
						// method returns before the screen position is refreshed.
						if ((activeSide == 0)
								&& (score >= 100)) {
							byte[] optionsByte = new byte[]{
								3, 4
							};
							String optionsText = ResourceUtils.getString(94) + '\n' + ResourceUtils.getString(96) + 100 + ResourceUtils.getString(97) + '\n' + ResourceUtils.getString(98);
							MessageDialog.show(CMidlet.gameCanvas,
									18,
									GameCanvas.gameTime,
									0,
									0,
									ResourceUtils.getString(99),
									optionsText,
									optionsByte,
									0);
							savedState = state;
							state = 6;
							return;
						}
						turnPhase = 0;
						break;

					case 7:
						if (activeSide == 0) {
							score += 50;
							Actor dollarSprite = new Actor((byte) 7, now);
							dollarSprite.direction = 0;
							dollarSprite.setPosition(playerSprite.x, playerSprite.y, dollarSprite.direction);
							dollarSprite.startAnim(now, 2, false);
							dollarSprite.link();
						}
						turnPhase = 0;
						break;

					case 14:
						// Marks the piece to lose its next turn; the handover below applies it.
						sprite.skipTurn = 1;
						if (activeSide == 0) {
							Actor doorSprite = new Actor((byte) 7, now);
							doorSprite.direction = 0;
							doorSprite.setPosition(playerSprite.x, playerSprite.y, doorSprite.direction);
							doorSprite.startAnim(now, 1, false);
							doorSprite.link();
						}
						turnPhase = 0;
						break;

					default:
						turnPhase = 0;
						break;
				}

				// hand the turn over to the other piece
				if ((turnPhase == 0)
						&& !startedMove) {
					activeSide = (activeSide == 0) ? (byte) 1 : (byte) 0;

					tile = ResourceUtils.getPixel(partnerSprite.worldX, partnerSprite.worldY, mapData);
					if ((activeSide == 1)
							&& (tile == 13)) {
						activeSide = 0;
					}

					if ((activeSide == 0)
							&& (playerSprite.skipTurn == 1)) {
						playerSprite.skipTurn = 0;
						activeSide = 1;
						messageId = 63;
					} else if ((activeSide == 1)
							&& (partnerSprite.skipTurn == 1)) {
						partnerSprite.skipTurn = 0;
						activeSide = 0;
						messageId = 63;
					} else {
						messageId = (activeSide == 0) ? 53 : 54;
					}

					if (state != 6) {
						savedState = state;
						state = 6;
					}
				}
			}
		}

		setSpriteTile(sprite, sprite.worldX, sprite.worldY);
	}

	/**
	 * Starts a roll of 1 to maxRoll tiles (nextRandom(t) + 1), capped at 2 for the partner in
	 * stage 7. It only acts while the game waits for a roll and the cursor is not already rolling.
	 * update starts the move once the roll animation ends.
	 */
	public static void startRoll(int maxRoll) {
		int t = maxRoll;
		if ((currentIndex == 7)
				&& (activeSide == 1)) {
			t = 2;
		}

		if (((turnPhase == 0)
				|| (turnPhase == 2))
				&& (cursorSprite.frame != 0)) {
			cursorSprite.startAnim(now, 0, false);
			cursorSprite.count = ResourceUtils.nextRandom(t) + 1;
			if (activeSide == 0) {
				setSpriteTile(playerSprite, playerSprite.worldX, playerSprite.worldY);
				return;
			}
			setSpriteTile(partnerSprite, partnerSprite.worldX, partnerSprite.worldY);
		}
	}
}
