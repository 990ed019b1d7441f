/*
 * Tests single parts of the game away from its screens, after one start of the emulated phone that
 * provides fonts and record stores. The tests cover the key mapping, the text box's wrapping,
 * paging and scrolling, the start offset of fall notes, writing and deleting store records, and an
 * effect's frames and passes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the parts the screens and stages stand on. */
public class PartsTest {

	@BeforeClass
	public static void phone() {
		// the fonts and the record stores need the phone's host
		Phone.start();
		// A line height of 20 makes the sizes below predictable: a box 40 high shows two lines.
		GameCanvas.lineHeight = 20;
	}

	@Test
	public void keysBecomeTheNumbersTheHandlersSwitchOn() {
		// Each code maps to the key at the same index; '*' and the unknown code -10 both give
		// -100.
		int[] codes = { -1, -2, -3, -4, -5, -6, -7, -8, '0', '9', '*', -10 };
		int[] keys = { 2, 8, 4, 6, 5, 7, 3, 22, 10, 19, -100, -100 };
		for (int i = 0; i < codes.length; i++) {
			assertEquals(keys[i], KeyMapper.toGameKey(codes[i]));
		}
	}

	@Test
	public void textBoxWrapsAtSpacesAndNewLinesAndPagesAndScrolls() {
		// A box 60 wide and 40 high, so no wrapped line may be wider than 60 pixels.
		FontHelper box = new FontHelper();
		box.setSize(60, 40);
		box.setText("one two three four five six seven\nend");
		List<String> lines = new ArrayList<>();
		// A Graphics that only records the drawn strings, so each page's lines can be collected.
		Graphics recorder = new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				lines.add(text);
			}

			public void setColor(int color) {
			}

			public void setFont(javax.microedition.lcdui.Font font) {
			}
		};
		for (int page = 0; page < box.pageCount(); page++) {
			box.paintPage(recorder, 0, 0, 20, page, true);
		}
		assertEquals(box.totalLines, lines.size());
		// Joining the lines with single spaces gives back the first paragraph, so wrapping drops
		// nothing, and the newline puts "end" on a line of its own.
		assertEquals("one two three four five six seven", String.join(" ", lines.subList(0, lines.size() - 1)));
		assertEquals("end", lines.get(lines.size() - 1));
		for (String line : lines) {
			assertTrue(line, GameCanvas.mainFont.stringWidth(line) <= 60);
		}
		assertEquals(2, box.visibleLines);
		assertEquals(box.totalLines * 20, box.textHeight);
		// Pages hold two lines, rounded up; for example, 5 lines make 3 pages.
		assertEquals((box.totalLines + 1) / 2, box.pageCount());
		for (int i = 0; i < 10; i++) {
			box.scrollDown();
		}
		// Scrolling down stops once the last two lines fill the box, and scrolling up stops at 0.
		assertEquals(box.totalLines - 2, box.scrollLine);
		for (int i = 0; i < 10; i++) {
			box.scrollUp();
		}
		assertEquals(0, box.scrollLine);
	}

	@Test
	public void fallNotesStartOnTheCircleAroundTheTarget() {
		// Traced from the assertions: with 64 and 64 the offset is the whole 104, and with 64 and
		// 64 - 104 it is 0; with 10, 70 gives 8 and 100 gives 0.
		assertEquals(104, TextDrawer.computeOffset(64, 64, 104));
		assertEquals(0, TextDrawer.computeOffset(64, 64 - 104, 104));
		assertEquals(8, TextDrawer.computeOffset(64, 70, 10));
		assertEquals(0, TextDrawer.computeOffset(64, 100, 10));
	}

	@Test
	public void recordsAreSetAboveEmptyOnesAndEmptiedAgain() {
		// Writing id 6 into an empty store leaves id 5 empty, and after deleteRecord(6) the id
		// reads null and can be written again.
		RecordStoreManager records = new RecordStoreManager();
		assertNull(records.readRecord("parts", 6));
		records.writeRecord("parts", 6, new byte[] { 1, 2 });
		assertNull(records.readRecord("parts", 5));
		assertArrayEquals(new byte[] { 1, 2 }, records.readRecord("parts", 6));
		records.deleteRecord(6);
		assertNull(records.readRecord("parts", 6));
		records.writeRecord("parts", 6, new byte[] { 3 });
		assertArrayEquals(new byte[] { 3 }, records.readRecord("parts", 6));
	}

	@Test
	public void effectsRunTheirFramesForTheirPassesThenEnd() {
		Board board = new Board();
		short[][] data = { { 1, 0, 10, 10, 2, 2 }, { 2, 0, 10, 10, 1, 1 } };
		board.loadChunk(1, data);
		Bubble bubble = new Bubble(board, null);
		// Spawning with 2 after one load leaves state 0. After two more loads, spawning with 1
		// keeps phase 0 for one update, reaches state 1 and phase 1 after three, and returns to 0
		// after four; once the board is released, spawning no longer starts it.
		bubble.spawn(2, 87, 0, 0);
		assertEquals(0, bubble.state);
		board.loadChunk(1, data);
		board.loadChunk(1, data);
		bubble.spawn(1, 88, 0, 0);
		bubble.update();
		assertEquals(0, bubble.phase);
		bubble.update();
		bubble.update();
		assertEquals(1, bubble.state);
		assertEquals(1, bubble.phase);
		bubble.update();
		assertEquals(0, bubble.state);
		assertEquals(0, bubble.phase);
		board.release();
		bubble.spawn(1, 88, 0, 0);
		assertEquals(0, bubble.state);
	}
}
