import javax.microedition.lcdui.Image;

/**
 * Loads the game's pictures from the MIDlet jar.
 */
public final class ResourceLoader {

	/**
	 * @param name the picture's name, without the folder and ".png"
	 * @return the picture, or null when the jar has none of that name
	 */
	public Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception ex) {
			System.out.println("no image : " + name);
			return null;
		}
	}
}
