/*
 * Loads groups of keyframed sprites from binary resources into static tables keyed by resource
 * name, counts references to them, and draws any loaded sprite for a given time in milliseconds.
 * Drawing turns elapsed time into 50 ms frames and checks a per-command visibility bitmap. It then
 * interpolates each command's x and y keyframes and draws a tile, or recursively draws a sprite of
 * a dependency group. A scene is one group loaded by loadScene together with a table of backdrop
 * paths and the dependency groups it acquires; setBackdrop then picks an image or a scrolling
 * Backdrop map that paintSprite draws beneath the sprite. A group must be loaded through acquire
 * or loadScene before it is drawn, and is dropped again by release or unloadScene.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
	/**
	 * Reads the table of the first text command: a count byte, then for each entry a value of one
	 * or two bytes (per wideValues), a length byte and that many bytes made into a String. For
	 * example, narrow bytes 2, 7, 2, 'h', 'i', 9, 1, 'x' give {"hi", "x"}.
	 */
	public static String[] getStrings(Animation sprite)
	{
		// Empty when there is no text command
		String[] result = new String[0];
		int textCommandIndex = findTextIndex(sprite);
		if (textCommandIndex != -1)
		{
			// The first position entry of a text command is the offset in data where its table
			// starts.
			int data = sprite.positions[textCommandIndex * 2];
			int index = data;
			int stringsCount = sprite.data[index++];
			result = new String[stringsCount];
			// Collect strings, skipping the value in front of each
			for (int i = 0; i < stringsCount; i++)
			{
				index += sprite.wideValues ? 2 : 1;
				int stringLength = sprite.data[index++];
				result[i] = new String(sprite.data, index, stringLength);
				index += stringLength;
			}
		}
		return result;
	}

	/**
	 * Walks the same table as getStrings but keeps the values, a big-endian short when wideValues
	 * is set and a signed byte otherwise, and skips each string by its length byte.
	 */
	public static int[] getValues(Animation sprite)
	{
		// Empty when there is no text command
		int[] result = new int[0];
		int textCommandIndex = findTextIndex(sprite);
		if (textCommandIndex != -1)
		{
			int data = sprite.positions[textCommandIndex * 2];
			int index = data;
			int intsCount = sprite.data[index++];
			result = new int[intsCount];
			// Collect ints
			for (int i = 0; i < intsCount; i++)
			{
				if (sprite.wideValues)
				{
					result[i] = ResourceUtils.readBigEndianShort(sprite.data, index);
					index += 2;
				}
				else
				{
					result[i] = sprite.data[index];
					index++;
				}
				// Skip string
				int stringLength = sprite.data[index++];
				index += stringLength;
			}
			// Values are multiplied by 50...
			for (int i = 0; i < intsCount; i++)
			{
				// Scaling by 50 turns frame counts into milliseconds, matching the 50 ms frames of
				// paintSprite; 3 becomes 150.
				result[i] *= 50;
			}
		}
		return result;
	}

	/**
	 * Returns the index of the first command whose opcode byte is CMD_TEXT, or -1, which makes
	 * both readers return empty arrays.
	 */
	private static int findTextIndex(Animation sprite)
	{
		int result = -1;
		short[] commandOffsets = sprite.commandOffsets;
		byte[]  data		   = sprite.data;
		int commandCount = commandOffsets.length;
		for (int ci = 0; ci < commandCount; ci++)
		{
			int commandOffset = commandOffsets[ci];
			int command		  = data[commandOffset];
			if (command == CMD_TEXT)
			{
				result = ci;
				break;
			}
		}
		return result;
	}

	/**
	 * Number of frames in the sprite.
	 */
	public short frameCount;
	/**
	 * Command records; each starts with an opcode byte, a big-endian 16-bit tile or dependency
	 * index, and two bytes remembering the last keyframe used for x and y.
	 */
	private byte[] data;
	private short[] commandOffsets;
	/**
	 * One bit per frame for each command, rows padded to whole bytes, most significant bit first.
	 */
	private byte[] visibility;
	/**
	 * Two entries per command, the offsets in data of its x and y keyframe lists; for CMD_SPRITE
	 * they point to the bytes naming the child sprite and its command.
	 */
	private short[] positions;
	/**
	 * When set, keyframe times and values take two bytes each instead of one.
	 */
	private boolean wideValues;
	private short cameraCommand = -1;
	private int startTime; // ms, negative when not started

	/**
	 * Shared by every sprite of a group, so CMD_SPRITE selects sprites from the same resource.
	 */
	private Animation[] children;
	private SpriteSheet resource;
	
	/**
	 * Group key to a table of sprite name to Animation.
	 */
	private static Hashtable groups = new Hashtable(10);
	/**
	 * Group key to its sprites in file order.
	 */
	private static Hashtable groupArrays = new Hashtable(10);
	/**
	 * Group key to a Byte reference count, read back as unsigned, so counts span 0 to 255.
	 */
	private static Hashtable refCounts = new Hashtable(10);
	
	/**
	 * Group keys of the scene's dependency groups, indexed by the value of CMD_POLYGON commands.
	 */
	private static String [ ] dependencies;
	private static Image backdrop;
	private static boolean usingDump;
	private static int sceneWidth;
	private static int sceneHeight;
	
	/**
	 * Backdrop name to resource path, replaced by each loadScene.
	 */
	private static Hashtable scenePaths = new Hashtable(5);
	private static String currentScene = null;

	/**
	 * Restarts a single sprite of the specified group.
	 */
	public static void restartSprite(String group, String spriteName, long startTime) {
		// The group must be loaded, as both lookups are used without a null check.
		Hashtable table = (Hashtable) groups.get(group);
		Animation sprite = (Animation) table.get(spriteName);
		resetTimes(sprite, startTime);
	}

	/**
	 * Restart an entire group of sprites.
	 */
	public static void restartGroup(String group, long startTime) {
		// The group must be loaded; sprites restart in file order.
		Animation[] sprites = (Animation[]) groupArrays.get(group);
		for (int i = 0; i < sprites.length; i++)
			resetTimes(sprites[i], startTime);
	}
	
	/**
	 * Zeroing bytes 3 and 4 makes interpolateValue search from the first keyframe again. A
	 * startTime of -1, as acquire and loadScene pass, marks the sprite unstarted, so paintSprite
	 * starts it on its first draw.
	 */
	private static void resetTimes(Animation sprite, long startTime) {
		// Clear each command's remembered keyframes and set the start time
		int timeOfRestart = (int) startTime;
		for (int i = 0, iLen = sprite.commandOffsets.length; i < iLen; ++i) {
			int offset = sprite.commandOffsets[i];
			sprite.data[offset + 3] = 0;
			sprite.data[offset + 4] = 0;
			sprite.startTime = timeOfRestart;
		}
	}	
	
	/**
	 * Returns null when the group or name is unknown, unlike drawSprite.
	 */
	public static Animation getSprite(String groupKey, String spriteName) {
		Hashtable group = (Hashtable) groups.get(groupKey);
		Animation sprite = null;
		if (group != null)
			sprite = (Animation) group.get(spriteName);
		return sprite;
	}

	/**
	 * Returns true once a non-looping sprite has run past its last frame.
	 */
	public static boolean drawSprite(Graphics graphics, String groupKey, String spriteName, int offsetX, int offsetY, long currentTime, long firstStart, boolean loop, boolean drawBack) {
		Hashtable group = (Hashtable) groups.get(groupKey);
		Animation sprite = (Animation) group.get(spriteName);
		return paintSprite(graphics, sprite, offsetX, offsetY, currentTime, firstStart, loop, drawBack);
	}

	/**
	 * Child sprites reached through CMD_SPRITE are drawn at this sprite's frame, not at their own.
	 */
	private static boolean paintSprite(Graphics g, Animation animation, int x, int y, 
			long time, long startTime, boolean repeat, boolean centered) {
		boolean lastFrame = false;
		
		// A negative start time uses the sprite's own start time
		int start = startTime < 0 ? animation.startTime : (int) startTime;
		// An unstarted sprite starts at the current time, so its first draw shows frame 0.
		if (animation.startTime < 0) {
			animation.startTime = (int)time;
			if (startTime < 0) start = animation.startTime;
		}
		
		int iCurr = (int) time;
		int delta = iCurr - start;
		// Frames are 50 ms long
		int frame = delta / 50;
		int frameRemainder = delta % 50;

		int duration = animation.frameCount;
		// Example: frameCount 10 and delta 600 give frame 12; looping wraps it to 12 % 11 = 1,
		// otherwise it holds frame 10 and reports the end. A delta of exactly 500 is still frame
		// 10 without either. The remainder is left unchanged.
		if (delta > duration * 50) {
			if (repeat)
				frame %= duration + 1;
			else {
				frame = duration;
				lastFrame = true;
			}
		}
		
		// Offset of the whole sprite, taken from its tracked command
		int offsetX = 0;
		int offsetY = 0;
		int index = animation.cameraCommand;
		// cameraCommand names a command whose animated position moves the whole sprite, like a
		// camera; -1 leaves it unmoved.
		if (index >= 0) {
			int offset = animation.commandOffsets[index];
			int dataIndex = index * 2;
			int baseX = animation.positions[dataIndex];
			int baseY = animation.positions[dataIndex + 1];
			// The interpolated position is subtracted from x and y below, so the whole sprite
			// moves opposite to it.
			offsetX = interpolateValue(animation.data, offset + 3, baseX, frame, frameRemainder, animation.wideValues);
			offsetY = interpolateValue(animation.data, offset + 4, baseY, frame, frameRemainder, animation.wideValues);
		}
		
		if (centered) {
			// The image wins whenever it is set, even if usingDump is also true.
			if (backdrop != null) {	
				g.drawImage(backdrop, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
			} else if (usingDump) {
				// Half the scene bounds the scroll: a 240-wide scene on a 1000-wide map clamps
				// offsetX into 120..880, giving scrollX 0..760, which keeps the view inside the
				// map.
				int sceneWidth = Animation.sceneWidth >> 1;
				int sceneHeight = Animation.sceneHeight >> 1;
				offsetX = ResourceUtils.clamp(offsetX, sceneWidth, Backdrop.mapWidth-sceneWidth);
				offsetY = ResourceUtils.clamp(offsetY, sceneHeight, Backdrop.mapHeight-sceneHeight);

				Backdrop.scrollX = offsetX;
				Backdrop.scrollX -= sceneWidth;
				Backdrop.scrollY = offsetY;
				Backdrop.scrollY -= sceneHeight;
				Backdrop.paint(g, x - sceneWidth, y - sceneHeight, time);
			}
		}
		
		// Draw every visible command
		x -= offsetX;
		y -= offsetY;
		int cLen = animation.commandOffsets.length;
		int value = 0;
		for (int c = 0; c < cLen; ++c) {
			short offset = animation.commandOffsets[c];
			byte[] data = animation.data;
			short[] positions = animation.positions;
			byte[] visibility = animation.visibility;
			// These start as this sprite's own and are swapped to the child's for CMD_SPRITE.
			int sequenceId = c;
			int sequenceFrameCount = animation.frameCount;
			Animation sprite;
			boolean wideValues;
			byte command;

			// Draw only images, sub scenes and sub sprites
			switch (command = animation.data[offset]) {
			case CMD_IMAGE:
			case CMD_POLYGON:
				sprite = null;
				wideValues = animation.wideValues;
				break;
			case CMD_SPRITE:
				// The command's positions point to the child sprite and its command
				int aindex = sequenceId * 2;
				short xPos = positions[aindex++];
				// The byte at the second entry is the child's command index, whose record,
				// keyframes and visibility row are then used.
				sequenceId = data[positions[aindex]];
				byte frameDataIndex = data[xPos];
				sprite = animation.children[frameDataIndex];
				wideValues = sprite.wideValues;
				offset = sprite.commandOffsets[sequenceId];				
				data = sprite.data;
				positions = sprite.positions;
				visibility = sprite.visibility;	
				sequenceFrameCount = sprite.frameCount;
				break;
			// Text commands and any other opcode are not drawn.
			default:
				continue;
			}
			
			boolean showValue;
			// Frames past the sequence's frameCount, or a start still in the future, hide the
			// command.
			if (frame > sequenceFrameCount || delta < 0)
				showValue = false;
			else {
				// Visibility is organized in rows, each row representing a different 
				// sequence, each column a frame.
				int rowSize = sequenceFrameCount + 1; // Allow one more frame in row
				rowSize = (rowSize >> 3) + 1; // Convert bits to bytes, add padding
				// Example: frameCount 10 gives 11 bits, (11 >> 3) + 1 = 2 bytes per row; frame 9
				// then falls in the row's second byte with mask 64.
				int rowIndex = rowSize * sequenceId;
				// Byte holding the current frame within the row
				rowIndex += (frame >> 3);
				int bit = frame % 8;
				switch (bit) {
				case 0: bit = 128; break;
				case 1: bit = 64; break;
				case 2: bit = 32; break;
				case 3: bit = 16; break;
				case 4: bit = 8; break;
				case 5: bit = 4; break;
				case 6: bit = 2; break;
				case 7: bit = 1; break;
				}
				showValue = (visibility[rowIndex] & bit) != 0;
			}
				
			if (showValue) {
				int aindex = sequenceId * 2;
				short xPos = positions[aindex++];
				short yPos = positions[aindex++];
				// Keyframe positions are relative to x and y, already shifted by the camera.
				int clx = x + interpolateValue(data, offset + 3, xPos, frame, frameRemainder, wideValues);
				int cly = y + interpolateValue(data, offset + 4, yPos, frame, frameRemainder, wideValues);

				// Tile or dependency index of the command
				value = sprite == null ? ((((data[offset + 1] & 0xFF) << 8) | (data[offset+1+1] & 0xFF))) : ((((animation.data[animation.commandOffsets[c] + 1] & 0xFF) << 8) | (animation.data[animation.commandOffsets[c] + 1 + 1] & 0xFF)));
				switch (command) {
				case CMD_IMAGE:	
					ResourceUtils.drawTile(g, animation.resource, value, clx, cly);
					break;
				case CMD_POLYGON: {
					// Bytes 5 and 6 hold a duration in frames; scaled to ms it is passed as the
					// nested sprite's start against this sprite's elapsed time, so the nested
					// sprite stays hidden until that many milliseconds in and then loops.
					int polyDuration = ((((animation.data[offset + 5] & 0xFF) << 8) | (animation.data[offset+5+1] & 0xFF))) * 50;
					String sprFile = dependencies[value];
					// At offset + 7 is the length byte of a first string, which is skipped; the
					// byte after it gives the length of the sprite name that follows.
					int nameOffset = offset + 7 + animation.data[offset+7] + 1;
					String sprName = new String(animation.data, nameOffset + 1, animation.data[nameOffset]);
					drawSprite(g, sprFile, sprName, clx, cly, frame * 50 + frameRemainder, polyDuration, true, false);
				} break;
				case CMD_SPRITE: 
					ResourceUtils.drawTile(g, sprite.resource, value, clx, cly);
					break;
				}
			}
		}
		
		return lastFrame;
	}
	
	/**
	 * Interpolates a keyframed value for the given frame.  For long key lists the
	 * byte at index remembers the last used keyframe.
	 */
	private static int interpolateValue(byte[] data, int index, int commandIndex, int frame,
			int time, boolean wideValues) {
		// commandIndex locates the key list: a count byte, then count pairs of time in frames and
		// value, each one byte or two big-endian bytes. time is the milliseconds into the current
		// frame.
		int previousTime = 0;
		int nextTime = 0;
		int value = 0;
		
		int k = wideValues ? 2 : 1;
		int valueIndex = commandIndex + 1; 
		int count = data[commandIndex];
		int endIndex = valueIndex + (count * 2 * (wideValues ? k : 1));
		int startIndex;

		// Long key lists resume the search at the remembered keyframe
		if (count > 15) {
			startIndex = data[index] * 2 * (wideValues ? k : 1) + valueIndex;
			
			int firstTime = 0;
			if (wideValues) {
				firstTime = data[startIndex] & 0xFF;
				firstTime = (firstTime << 8) | (data[startIndex + 1] & 0xFF);
			} else {
				firstTime = data[startIndex];
			}
			// A remembered key later than frame means time went backwards, so the search restarts
			// from the first key.
			if (firstTime > frame) {
				startIndex = valueIndex;
			}
		} else {
			startIndex = valueIndex;
		}

		int nextIndex = -1;
		int prevIndex = -1;
		
		int dK = (wideValues ? k : 1) * 2;
		// The scan stops at the first key later than frame; prev is the last key at or before it.
		// Narrow times are signed bytes, wide times unsigned 16-bit.
		int i = startIndex;
	
		if (wideValues) {
			while (i < endIndex) {
				int itime = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
				if (itime > frame) {
					nextIndex = i;
					nextTime = itime;
					break;
				} else {
					previousTime = itime;
					prevIndex = i;
				}
				i += dK;
			}
		} else {
			while (i < endIndex) {
				if (data[i] > frame) {
					nextIndex = i;
					nextTime = data[i];
					break;
				} else {
					prevIndex = i;
				}
				i += dK;
			}
		}
		// No keyframes
		if (prevIndex == -1 && nextIndex == -1)
			return 0;

		// First keyframe is still ahead
		if (nextIndex != -1 && prevIndex == -1) {
			if (wideValues)
				value = ResourceUtils.readBigEndianShort(data, nextIndex + 2);
			else
				value = data[nextIndex + 1];
			commandIndex = nextIndex;

		// Last keyframe is already past
		} else if (nextIndex == -1 && prevIndex != -1) {
			if (wideValues)
				value = ResourceUtils.readBigEndianShort(data, prevIndex + 2);
			else
				value = data[prevIndex + 1];
			commandIndex = prevIndex;
		} else {
			int previousPosition;
			int nextPosition;
			if (wideValues) {
				previousPosition = ResourceUtils.readBigEndianShort(data, prevIndex + 2);
				nextPosition = ResourceUtils.readBigEndianShort(data, nextIndex + 2);
			} else {
				// Wide previousTime was already set during the scan; narrow reads it here.
				previousTime = data[prevIndex];
				previousPosition = data[prevIndex + 1];
				nextPosition = data[nextIndex + 1];
			}
			
			// Convert from frames to milliseconds 
			previousTime *= 50;
			nextTime *= 50;
			int frameTime = frame * 50;
			int totalTime = frameTime + time;
			int x = totalTime - previousTime;
			
			// Determine position through linear interpolation, in thousandths
			x = x * 1000 / (nextTime - previousTime);
			x = (nextPosition - previousPosition) * x;
			x += previousPosition * 1000;
			// Rounds half away from zero. Example: keys (2, 10) and (6, 30) at frame 3 plus 25 ms
			// give times 100 and 300, x = 75, then 375 thousandths, 7500 + 10000 = 17500, rounded
			// to 18.
			x += x >= 0 ? 500 : -500;
			value = x / 1000;
			commandIndex = prevIndex;
		}
		
		// Remember the keyframe for the next lookup
		if (count > 15) {
			// Stores the pair index, not the byte offset: two bytes per narrow pair, four per
			// wide. The write changes the sprite's shared data.
			commandIndex -= valueIndex;
			commandIndex /= wideValues ? 4 : 2;
			data[index] = (byte) commandIndex;
		}
		
		return value;
	}

	/**
	 * Opcodes in the first byte of each command record; CMD_TEXT holds the table read by
	 * getStrings and getValues and is never drawn.
	 */
	private static final byte CMD_IMAGE = 1;
	private static final byte CMD_POLYGON = 3;
	private static final byte CMD_TEXT = 4;
	private static final byte CMD_SPRITE = 5;

	/**
	 * Only the first acquisition reads the resource; later ones only count. Any exception while
	 * loading is swallowed and the count is still raised, so the group can be absent afterwards.
	 */
	public static void acquire(String groupKey) {
		int refs = getRefCount(groupKey) + 1;
		if (refs == 1) {
			DataInputStream mydis = ResourceUtils.openResource(groupKey);
			try {
				// The leading int is read and ignored.
				ResourceUtils.readInt(mydis);
				readGroup(mydis, groupKey);
				restartGroup(groupKey, -1);
			} catch (Exception e) {
			} finally {
				try {
					if (mydis != null)
						mydis.close();
				} catch (IOException e) {
				}
			}
		}
		refCounts.put(groupKey, new Byte((byte) refs));
	}
	
	/**
	 * Layout: image path and name strings, an unsigned sprite count byte, then per sprite its
	 * name, frameCount, cameraCommand byte, wideValues flag and four length-prefixed arrays: data
	 * bytes, command offsets, visibility bytes, positions. The tile set is acquired once per call,
	 * which release or unloadScene balances.
	 */
	private static void readGroup(DataInputStream dataInput, String groupKey) throws IOException 
	{
		Hashtable group = (Hashtable) groups.get(groupKey);
		// An existing name table is reused, so names from a reload are added to it.
		if (group == null)
			group = new Hashtable(30);

		SpriteSheet resource = null;
		String imagePath = ResourceUtils.readString(dataInput);
		String imageName = ResourceUtils.readString(dataInput);
		resource = ResourceUtils.getTileSet(imagePath, imageName);
		if (resource == null)
		{
			ResourceUtils.loadTileSets(imagePath);
			resource = ResourceUtils.getTileSet(imagePath, imageName);
		}
		ResourceUtils.acquireTileSet(imagePath, imageName);
		
		int count;
		if ((count = dataInput.readByte()) < 0)
			count += 256;
		Animation[] sprites = new Animation[count];
		
		for (int i = 0; i < count; i++) {
			Animation sprite = sprites[i] = new Animation();
			sprite.children = sprites;
			sprite.resource = resource;
			
			String key = ResourceUtils.readString(dataInput);
			group.put(key, sprite);
			
			sprite.frameCount = ResourceUtils.readShort(dataInput);
			sprite.cameraCommand = dataInput.readByte();
			sprite.wideValues = dataInput.readByte() != 0;
			
			// Read in the data
			int len = ResourceUtils.readInt(dataInput);
			sprite.data = new byte[len];
			// read may return fewer bytes than asked, so it loops until the array is full.
			for (int d = 0; d != len;) {
				int read = dataInput.read(sprite.data, d, len - d);
				d += read;
			}
			
			// Read in command offsets
			len = ResourceUtils.readInt(dataInput);
			sprite.commandOffsets = new short[len];
			for (int d = 0; d < len; d++) {
				sprite.commandOffsets[d] = ResourceUtils.readShort(dataInput);
			}
			
			// Read in the visibility	
			len = ResourceUtils.readInt(dataInput);
			sprite.visibility = new byte[len];
			for (int d = 0; d != len;) {
				int read = dataInput.read(sprite.visibility, d, len - d);
				d += read;
			}
			
			// Read in positions
			len = ResourceUtils.readInt(dataInput);
			sprite.positions = new short[len];
			for (int d = 0; d < len; d++) {
				sprite.positions[d] = ResourceUtils.readShort(dataInput);
			}
		}
		
		groupArrays.put(groupKey, sprites);
		groups.put(groupKey, group);
	}

	public static void setBackdrop(String file, long time, int width, int height) {
		// Cleared first so a missing, short or image path leaves the map unused.
		usingDump = false;
		String path;
		if ((path = (String)scenePaths.get(file)) != null && path.length() > 4) {
			// A ".dmp" path loads the map resource with "2" appended and sizes its viewport;
			// usingDump is set even if that load throws, and the image field is left as it is.
			if ((path.substring(path.length()-4, path.length())).equals(".dmp")) {
				try { 
					Backdrop.load("/" + path + "2");
					Backdrop.restartAnimations(time);
					Backdrop.setViewport(0, 0, width, height);
					Backdrop.setScroll(0, 0);
					sceneWidth = width;
					sceneHeight = height;
				} catch (IOException e) { 
					
				}
				usingDump = true;
				return;
			}
			backdrop = ResourceUtils.loadImageResource(path);
		}
	}
	
	public static void releaseBackdrop(String file) {
		String path;
		// A length of at least 5 matches the length above 4 that setBackdrop requires.
		if ((path = (String)scenePaths.get(file)) != null && path.length() >= 5) {
			if (usingDump)
				Backdrop.release();
			backdrop = null;
			return;
		}
		return;
	}
	
	/**
	 * Decrements the count; at zero releases the group's tile set and drops both tables. An
	 * unknown or already released key keeps a count of 0.
	 */
	public static void release(String groupKey) {
		int refs = getRefCount(groupKey);
		
		if (refs > 0) {
			refs -= 1;
			
			if (refs == 0) {
				Animation[] sprites = (Animation[]) groupArrays.get(groupKey);
				// The tile set is shared by the group, so releasing it through the first sprite is
				// enough.
				if (sprites.length != 0) {
					Animation sprite = sprites[0];
					ResourceUtils.releaseTileSet(sprite.resource.name, sprite.resource.path);
				}
				groups.remove(groupKey);
				groupArrays.remove(groupKey);
			}
		}
		
		refCounts.put(groupKey, new Byte((byte) refs));
	}
	
	private static int getRefCount(String groupKey) {
		int refs = 0;
		Byte refsO = (Byte) refCounts.get(groupKey);
		if (refsO != null)
			refs = ResourceUtils.unsignedByte(refsO.byteValue());
		return refs;
	}

	/**
	 * Loads a scene group without a reference count, after unloading the previous scene. After the
	 * group come the backdrop path table, an unsigned dependency count and dependency names, each
	 * made into a "/" + name + "3" key and acquired. Only IOException is caught; currentScene is
	 * set only if everything loads.
	 */
	public static void loadScene(String groupKey) {
		unloadScene();
		DataInputStream mydis = ResourceUtils.openResource(groupKey);
		try {
			ResourceUtils.readInt(mydis);
			readGroup(mydis, groupKey);
			scenePaths = ResourceUtils.readHashtable(mydis, new String());
			dependencies = new String [ResourceUtils.unsignedByte(mydis.readByte())];
			for(int i=0; i < dependencies.length; i++){
				dependencies[i] = "/" + ResourceUtils.readString(mydis) + "3";
				acquire(dependencies[i]);
			}
			restartGroup(groupKey, -1);
			currentScene = groupKey;
		} catch (IOException e) {
		} finally {
			try {
				if (mydis != null) {
					mydis.close();
				}
			} catch (IOException e) {
			}
		}
		return;
	}
	
	/**
	 * Undoes loadScene: releases the scene's tile set, releases each dependency once and forgets
	 * the group. Does nothing when no scene is loaded.
	 */
	public static void unloadScene() {
		String groupKey;
		if ((groupKey = currentScene) == null)
			return;
		
		Animation[] sprites = (Animation[]) groupArrays.get(groupKey);
		if (sprites.length != 0) {
			Animation sprite = sprites[0];
			ResourceUtils.releaseTileSet(sprite.resource.name, sprite.resource.path);
		}
		
		for(int i=0; i<dependencies.length; i++) {
			release(dependencies[i]);
		}
		
		groups.remove(groupKey);
		groupArrays.remove(groupKey);	
		currentScene = null;
		dependencies = new String[0];
	}
}
