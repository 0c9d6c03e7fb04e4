/*
 * Keeps a queue of sound resources in parallel static arrays and plays one entry at a time through
 * a single shared MMAPI Player. initQueue must run first to size the arrays, and enqueue appends
 * entries. play(index) closes any current player before building a new one from that entry, and
 * stop releases it. Errors during creation or playback are swallowed, leaving no player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {

	public static boolean soundEnabled = true;

	public static Player player;

	public static int currentIndex = 0;

	/**
	 * Next free slot; more enqueue calls than the size given to initQueue make the array store
	 * throw.
	 */
	public static int count = 0;
	public static String[] names;
	public static int[] types;
	public static int[] loopCounts;

	public static void initQueue(int size) {
		names = new String[size];
		types = new int[size];
		loopCounts = new int[size];
	}

	public static void enqueue(String name, int fileType, int loops) {
		// The type code picks the extension, so enqueue("theme", 0, -1) stores theme.mid; unknown
		// codes leave the name unchanged.
		if (fileType == 0) {
			name = name + ".mid";
		} else if (fileType == 1) {
			name = name + ".0mid";
		} else if (fileType == 2) {
			name = name + ".spmid";
		} else if (fileType == 3) {
			name = name + ".wav";
		} else if (fileType == 10) {
			name = name + ".mp3";
		} else if (fileType == 4) {
			name = name + ".amr";
		} else if (fileType == 5) {
			name = name + ".ott";
		} else if (fileType == 6) {
			name = name + ".mmf1";
		} else if (fileType == 7) {
			name = name + ".mmf2";
		} else if (fileType == 8) {
			name = name + ".mmf3";
		} else if (fileType == 9) {
			name = name + ".spf";
		}

		names[count] = name;
		types[count] = fileType;
		loopCounts[count] = loops;
		count++;
	}

	private static Player createPlayer(String fileName, int fileType, int loops) {
		Player created = null;
		InputStream is = ResourceUtils.openResource(fileName);

		if (is != null) {
			try {
				// Types 5 to 9 get no player here even when the resource opens, so createPlayer
				// returns null for them.
				if (fileType == 0) {
					created = Manager.createPlayer(is, "audio/midi");
				} else if (fileType == 1) {
					created = Manager.createPlayer(is, "audio/midi");
				} else if (fileType == 2) {
					created = Manager.createPlayer(is, "audio/sp-midi");
				} else if (fileType == 3) {
					created = Manager.createPlayer(is, "audio/x-wav");
				} else if (fileType == 10) {
					created = Manager.createPlayer(is, "audio/mp3");
				} else if (fileType == 4) {
					created = Manager.createPlayer(is, "audio/amr");
				}
				
				if (created != null) {
					// Realized before the loop count is set, then prefetched so start has its data
					// ready.
					created.realize();
					created.setLoopCount(loops);
					created.prefetch();
				}
			} catch (Exception e) {
				// Any failure while creating or preparing closes the player and gives none instead
				// of an error.
				if (created != null) created.close();
				created = null;
			}

			// The stream is closed whether or not a player was made.
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		
		return created;
	}

	public static void play(int index) {
		if (!soundEnabled) return;

		try {
			currentIndex = index;

			if (player != null) {
				// A closed player is not stopped again.
				if (player.getState() != Player.CLOSED) {
					player.stop();
					player.deallocate();
					player.close();
				}
				player = null;
			}

			// If createPlayer returns null, start throws a NullPointerException that the outer
			// handler catches, so player stays null and nothing plays.
			player = createPlayer(names[currentIndex], types[currentIndex], loopCounts[currentIndex]);
			
			try {
				player.start();
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			} catch (MediaException e) {
			}
		} catch (Exception e) {
		}
		
		try {
			// Runs even after a failure, so each call blocks about 100 ms, or about 200 ms after a
			// successful start.
			Thread.sleep(100);
		} catch (Exception e) {
		}
	}

	public static void stop() {
		// Not gated by soundEnabled; if any step throws, the stack trace is printed and the
		// reference is kept.
		if (player != null) {
			try {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}
}
