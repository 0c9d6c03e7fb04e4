public final class FrameData {

	public byte[] pixels;
	public byte[] palette;
	public byte[] alpha;
	public byte width;
	public byte height;

	public byte originX;
	public byte originY;

	public short frameCount;

	public short flags;

	public FrameData() {
		pixels = null;
		palette = null;
		alpha = null;
		// -1 in every field marks a frame not yet filled in.
		width = -1;
		height = -1;
		originX = -1;
		originY = -1;
		frameCount = -1;
		flags = -1;
	}
}
