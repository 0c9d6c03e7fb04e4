/**
 * Plain holder for one frame's byte arrays, indices, type, scale and cell size; the constructor
 * marks every value unset with null or -1.
 */
public final class FrameData {

	public byte[] objects;
	public byte[] objectOffsets;
	public byte[] cells;
	public byte sheetIndex;
	public byte animIndex;

	public byte type;
	public byte positionScale;

	public short cellWidth;

	public short cellHeight;

	public FrameData() {
		objects = null;
		objectOffsets = null;
		cells = null;
		sheetIndex = -1;
		animIndex = -1;
		type = -1;
		positionScale = -1;
		cellWidth = -1;
		cellHeight = -1;
	}
}
