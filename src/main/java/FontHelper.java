import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text box: wraps a text into lines of GameCanvas.mainFont no wider than the box, and draws them
 * a page or a scroll position at a time.
 */
public final class FontHelper {

	/** The box's size in pixels */
	private int width;
	private int height;

	/** The wrapped lines */
	private Vector lines = new Vector();

	/** Height of all lines (totalLines x lineHeight) */
	public int textHeight;

	/** Lines that fit in the box */
	public int visibleLines;

	/** Number of wrapped lines */
	public int totalLines;

	/** First line shown when the box scrolls */
	public int scrollLine;

	/**
	 * @param w width in pixels, the longest a line may be
	 * @param h height in pixels
	 */
	public void setSize(int w, int h) {
		this.width = w;
		this.height = h;
		this.visibleLines = h / GameCanvas.lineHeight;
	}

	/**
	 * Wraps the text at spaces and at '\n' and scrolls back to the top.
	 * 
	 * @param text the text
	 */
	public void setText(String text) {
		clear();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			wrap(text.substring(start, end));
			start = end + 1;
		}
		this.totalLines = this.lines.size();
		this.textHeight = this.totalLines * GameCanvas.lineHeight;
	}

	/**
	 * Breaks one paragraph into lines, each as many words as fit in the width.
	 */
	private void wrap(String paragraph) {
		String line = "";
		int start = 0;
		while (start < paragraph.length()) {
			int end = paragraph.indexOf(' ', start);
			if (end < 0) {
				end = paragraph.length();
			}
			String word = paragraph.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && GameCanvas.mainFont.stringWidth(joined) > this.width) {
				this.lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		this.lines.addElement(line);
	}

	public void clear() {
		this.lines.removeAllElements();
		this.totalLines = 0;
		this.textHeight = 0;
		this.scrollLine = 0;
	}

	public int getHeight() {
		return this.height;
	}

	/**
	 * @return pages of visibleLines lines, at least 1
	 */
	public int pageCount() {
		return Math.max(1, (this.totalLines + this.visibleLines - 1) / this.visibleLines);
	}

	public void scrollUp() {
		if (this.scrollLine > 0) {
			this.scrollLine--;
		}
	}

	public void scrollDown() {
		if (this.scrollLine < this.totalLines - this.visibleLines) {
			this.scrollLine++;
		}
	}

	/**
	 * Draws the visible lines from scrollLine.
	 */
	public void paint(Graphics graphics, int x, int y, int anchor, int color) {
		paintLines(graphics, x, y, anchor, this.scrollLine, color);
	}

	/**
	 * Draws in white a page of lines, or with paged false the lines from scrollLine.
	 */
	public void paintPage(Graphics graphics, int x, int y, int anchor, int page, boolean paged) {
		paintLines(graphics, x, y, anchor, paged ? page * this.visibleLines : this.scrollLine, 16777215);
	}

	private void paintLines(Graphics graphics, int x, int y, int anchor, int first, int color) {
		graphics.setFont(GameCanvas.mainFont);
		for (int i = first; i < this.totalLines && i < first + this.visibleLines; i++) {
			drawString(graphics, (String) this.lines.elementAt(i), x, y + (i - first) * GameCanvas.lineHeight,
					anchor, color);
		}
	}

	public static void drawString(Graphics graphics, String text, int x, int y, int anchor, int color) {
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}
}
