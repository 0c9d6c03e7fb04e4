import javax.microedition.lcdui.Image;

/**
 * Represents a sprite sheet containing an image, a list of regions, and
 * two descriptive strings.
 */
public final class SpriteSheet {
	public Region[] regions;
	public Image image;
	public String name;
	public String path;

	/**
	 * Private default constructor (not usable).
	 */
	@SuppressWarnings("unused")
	private SpriteSheet() {
	}

	/**
	 * Creates a new SpriteSheet instance.
	 *
	 * @param image   The Image containing the sprite data.
	 * @param regions Array of Region objects defining sprite frame locations.
	 * @param name    Name of the sprite sheet.
	 * @param path    Path of the sprite sheet.
	 */
	public SpriteSheet(
			Image image,
			Region[] regions,
			String name,
			String path) {
		this.name = name;
		this.path = path;
		this.image = image;
		this.regions = regions;
	}
}
