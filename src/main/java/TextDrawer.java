import javax.microedition.lcdui.Graphics;

/**
 * Titles and labels that stand on pictures and bars, and the fall stage's start circle.
 */
public final class TextDrawer {

	/**
	 * Draws the text with a one-pixel white outline, then in the colour.
	 */
	public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color) {
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				if (dx != 0 || dy != 0) {
					FontHelper.drawString(graphics, text, x + dx, y + dy, anchor, 16777215);
				}
			}
		}
		FontHelper.drawString(graphics, text, x, y, anchor, color);
	}

	/**
	 * How far above the target a fall-stage note starts, so that it starts on the circle of that
	 * radius around the target.
	 * 
	 * @return the integer square root of radius^2 - (x - centreX)^2, or 0 where that is negative
	 */
	public static int computeOffset(int centreX, int x, int radius) {
		int square = radius * radius - (x - centreX) * (x - centreX);
		return square < 0 ? 0 : (int) Math.sqrt(square);
	}
}
