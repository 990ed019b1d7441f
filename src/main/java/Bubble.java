import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One effect on screen, drawn from a strip in the stage's sprites: frames from left to right, one
 * row per judgement code.
 */
public final class Bubble {

	private Board board;
	private RhythmScene scene;

	/** Effect id, 0 while idle */
	public int state;

	/** 87 perfect, 88 good, 89 miss, 92 hold start */
	public int code;

	/** Passes made through the frames */
	public int phase;

	/** The effect's record in the board */
	private short[] record;

	private int frame;
	private int x;
	private int y;

	public Bubble(Board board, RhythmScene scene) {
		this.board = board;
		this.scene = scene;
	}

	/**
	 * Starts the record of the effect at x, y.
	 */
	public void spawn(int state, int code, int x, int y) {
		this.record = (short[]) this.board.records.get(new Integer(state));
		if (this.record == null) {
			return;
		}
		this.state = state;
		this.code = code;
		this.x = x;
		this.y = y;
		this.frame = 0;
		this.phase = 0;
	}

	/**
	 * Steps one frame; the bubble ends after the record's passes.
	 */
	public void update() {
		if (this.state == 0) {
			return;
		}
		this.frame++;
		if (this.frame >= this.record[4]) {
			this.frame = 0;
			this.phase++;
			if (this.phase >= this.record[5]) {
				reset();
			}
		}
	}

	/**
	 * Draws the current frame centred on x + dx, y + dy.
	 */
	public void paint(Graphics graphics, int dx, int dy) {
		if (this.state == 0) {
			return;
		}
		Image image = this.scene.sprites[this.record[1]];
		int w = this.record[2];
		int h = this.record[3];
		int row = (this.code >= 87 && this.code <= 89) ? this.code - 87 : 0;
		int left = this.x + dx - w / 2;
		int top = this.y + dy - h / 2;
		graphics.setClip(left, top, w, h);
		graphics.drawImage(image, left - this.frame * w, top - row * h, 20);
	}

	public void shift(int dx, int dy) {
		this.x += dx;
		this.y += dy;
	}

	public void reset() {
		this.state = 0;
		this.phase = 0;
		this.frame = 0;
	}
}
