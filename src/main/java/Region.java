// This class represents a rectangular region with defined position and size.
public final class Region {
	public final int x, y, width, height;

	// Constructor to initialize the rectangle with given values.
	public Region(int x, int y, int width, int height) {
		this.x = x;  // X-coordinate of the rectangle
		this.y = y;  // Y-coordinate of the rectangle
		this.width = width;  // Width of the rectangle
		this.height = height;  // Height of the rectangle
	}
}
