/*
 * Tests the block editor headlessly: open() gives a sketch_64BlockEditor an offscreen 1280x864
 * Java2D canvas and runs one draw(). Each interaction then sets mouseX, mouseY and mousePressed
 * and calls draw() again, so clicks pass through draw()'s own hit tests. Every .json and .asm file
 * in the working directory is deleted before each test, so saves from one test never feed
 * another's loads. The helpers turn block, pixel and level numbers into screen points, and px()
 * reads whichever block is selected at the time.
 */
import static org.junit.Assert.*;
import static processing.core.PConstants.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import processing.awt.PGraphicsJava2D;
import processing.data.JSONArray;

/** Drives the block editor headless through draw(), clicking where draw() puts each control. */
public class BlockEditorTest {
  sketch_64BlockEditor e;

  @Before public void start() {
    for (File f : new File(".").getAbsoluteFile().listFiles())
      if (f.getName().matches(".*\\.(json|asm)")) f.delete();
    e = open();
  }

  /**
   * The canvas is attached as g and opened with beginDraw() only after setup(), so draw() can
   * paint without a window; a second instance opened later reads back what the first one saved.
   */
  static sketch_64BlockEditor open() {
    sketch_64BlockEditor s = new sketch_64BlockEditor();
    s.sketchPath();
    s.setup();
    PGraphicsJava2D g = new PGraphicsJava2D();
    g.setParent(s); g.setPrimary(false); g.setSize(1280, 864);
    s.g = g; g.beginDraw();
    s.draw();
    return s;
  }

  void press(int x, int y) { e.mouseX = x; e.mouseY = y; e.mousePressed = true; e.draw(); }
  void click(int x, int y) { press(x, y); e.mousePressed = false; e.draw(); }
  /** Tool buttons: row 0 draw, fill; row 1 clear, rnd, copy, paste; row 2 <>, ^v, |<, ^_. */
  void tool(int col, int row) { click(35 + col * 54, 370 + row * 22); }
  /** A pixel (x 0..7, y 0..15) of the zoomed block. */
  void pixelClick(int x, int y) { click(26 + 32 * x, 108 + 16 * y); }
  /**
   * Blocks sit eight per row in 32-pixel cells: block 19 is column 3, row 2, so (410, 180).
   */
  void blockClick(int n) { click(314 + n % 8 * 32, 116 + n / 8 * 32); }
  /**
   * Levels 0..20 use the row at y 70 from x 820, higher ones the row at y 100 from x 765: level 23
   * is (805, 100).
   */
  void level(int n) { click(n <= 20 ? 820 + 20 * n : 765 + 20 * (n - 21), n <= 20 ? 70 : 100); }
  int px(int x, int y) { return e.arrBlocks[e.selectedBlock].getBlockPixel(x, y); }
  static List<String> lines(String f) throws Exception { return Files.readAllLines(Paths.get(f)); }

  @Test public void startLoadsSavedBlocksAndLevel0AndToleratesMissingFiles() {
    assertEquals(0, e.arrBlocks[255].getBlockPixel(7, 15));
    e.arrBlocks[3].setBlockPixel(1, 2, 5);
    e.arrPlayfield[7] = 3; e.backgroundColor = 6; e.borderColor = 2;
    e.saveBlocks(); e.storePlayfield();
    sketch_64BlockEditor s = open();
    assertEquals(5, s.arrBlocks[3].getBlockPixel(1, 2));
    assertEquals(3, s.arrPlayfield[7]);
    assertEquals(6, s.backgroundColor); assertEquals(2, s.borderColor);
  }

  /**
   * The click at (520,72) saves and the one at (460,72) loads. Index 2*256+32+5 reaches block 2,
   * segment 1, colour 5, so a block takes 256 entries and a segment 32. In the asm row, pixel 5
   * lands in byte 5/4 = 1 at its second two-bit place, giving 3<<4 = 48, and the 7 after the eight
   * bytes is the draw colour.
   */
  @Test public void saveWritesAllBlocksAndAsmOfFirst144AndLoadReadsThemBack() throws Exception {
    e.arrBlocks[2].arrSegments[1].arrColors[5].c64Color = 7;
    click(520, 72);
    JSONArray a = e.loadJSONArray("blocks.json");
    assertEquals(255 * 256 + 128, a.size());
    assertEquals(7, a.getJSONObject(2 * 256 + 32 + 5).getInt("color"));
    List<String> asm = lines("blocksall.asm");
    assertEquals("blocks:", asm.get(0));
    assertEquals("block2:", asm.get(11).trim());
    assertEquals(".byte 0,48,0,0,0,0,0,0,  7,0/*multi 1+2 */,0", asm.get(13).trim());
    assertTrue(asm.contains(" block143:"));
    assertFalse(asm.contains(" block144:"));
    e.arrBlocks[2].clear();
    click(460, 72);
    assertEquals(7, e.arrBlocks[2].arrSegments[1].arrColors[5].c64Color);
  }

  @Test public void clickInBlocksGridSelectsBlock() {
    blockClick(19);
    assertEquals(19, e.selectedBlock);
  }

  /**
   * Paint runs on each frame the button stays down: the press paints (1,1), the held move paints
   * (2,1), and (3,1) stays untouched.
   */
  @Test public void drawPaintsWhileButtonIsHeld() {
    press(26 + 32, 108 + 16);
    e.mouseX += 32; e.draw();
    e.mousePressed = false; e.draw();
    assertEquals(1, px(1, 1)); assertEquals(1, px(2, 1)); assertEquals(0, px(3, 1));
  }

  /**
   * Column 2 of rows 0..7 walls the fill in: colour 5 reaches only x 0..1 of rows 0..7, so it
   * neither crosses the wall nor spills into rows 8..15, and the drag to (3,3) starts no second
   * fill.
   */
  @Test public void fillStaysInItsSegmentAndRunsOncePerPress() {
    for (int y = 0; y < 8; y++) e.arrBlocks[1].setBlockPixel(2, y, 2);
    e.paintColor = 5;
    tool(1, 0);
    press(26, 108 + 16 * 3);
    e.mouseX = 26 + 32 * 3; e.draw();
    e.mousePressed = false; e.draw();
    for (int y = 0; y < 16; y++)
      for (int x = 0; x < 8; x++)
        assertEquals(x + "," + y, y < 8 && x < 2 ? 5 : y < 8 && x == 2 ? 2 : 0, px(x, y));
  }

  /**
   * Editing block 1 after the paste must not change block 5, so the paste copies pixels; clear
   * then sets each pixel to backgroundColor.
   */
  @Test public void clearRndCopyAndPasteActOnSelectedBlock() {
    tool(1, 1);
    int sum = 0;
    for (int y = 0; y < 16; y++)
      for (int x = 0; x < 8; x++) { assertTrue(px(x, y) >= 0 && px(x, y) < 8); sum += px(x, y); }
    assertTrue(sum > 0);
    tool(2, 1);
    blockClick(5);
    tool(3, 1);
    e.arrBlocks[1].setBlockPixel(0, 0, 15);
    for (int y = 0; y < 16; y++)
      for (int x = 1; x < 8; x++) assertEquals(e.arrBlocks[1].getBlockPixel(x, y), px(x, y));
    assertNotEquals(15, px(0, 0));
    e.backgroundColor = 3;
    tool(0, 1);
    for (int y = 0; y < 16; y++)
      for (int x = 0; x < 8; x++) assertEquals(3, px(x, y));
  }

  /**
   * Rows give the targets of pixels 1, 2 and 3 as x,y pairs: <> maps x to 7-x, ^v maps y to 15-y,
   * |< shifts left with x 0 wrapping to 7, and ^_ shifts up with y 0 wrapping to 15.
   */
  @Test public void flipsAndRotationsWrap() {
    // where pixels 1 at (0,0), 2 at (1,0) and 3 at (0,1) land after <>, ^v, |< and ^_
    int[][] to = { {7, 0, 6, 0, 7, 1}, {0, 15, 1, 15, 0, 14}, {7, 0, 0, 0, 7, 1}, {0, 15, 1, 15, 0, 0} };
    for (int t = 0; t < 4; t++) {
      e.arrBlocks[1].clear();
      e.arrBlocks[1].setBlockPixel(0, 0, 1); e.arrBlocks[1].setBlockPixel(1, 0, 2); e.arrBlocks[1].setBlockPixel(0, 1, 3);
      tool(t, 2);
      int set = 0;
      for (int y = 0; y < 16; y++)
        for (int x = 0; x < 8; x++) if (px(x, y) != 0) set++;
      assertEquals(3, set);
      for (int c = 0; c < 3; c++) assertEquals("tool " + t, c + 1, px(to[t][2 * c], to[t][2 * c + 1]));
    }
  }

  @Test public void colourRowsAndPaletteSetPaintColor() {
    click(89, 663);
    assertEquals(10, e.paintColor);
    click(211, 515);
    assertEquals(13, e.paintColor);
  }

  /**
   * Swatches are 24 pixels apart from x 775; with both rows on colour 1, column 804 must look the
   * same over 29 rows around each ring, whose centres are 30 pixels apart.
   */
  @Test public void backgroundAndBorderRowsSetColoursAndRingSurroundsSwatch() {
    click(775 + 24 * 6, 566);
    click(775 + 24 * 2, 596);
    assertEquals(6, e.backgroundColor); assertEquals(2, e.borderColor);
    // both rings on colour 1: the border ring must sit around its swatch as the background ring does
    click(775 + 24, 566); click(775 + 24, 596);
    e.g.loadPixels();
    for (int dy = -14; dy <= 14; dy++)
      assertEquals("dy " + dy, e.g.pixels[(570 + dy) * 1280 + 804], e.g.pixels[(600 + dy) * 1280 + 804]);
  }

  /**
   * Four pixels pack per byte, two bits each, first pixel highest: codes 3,1,2,0 give 11011000 =
   * 216, and 0,3,0,0 give 48. In the asm form, 1 is the draw colour and 94 = 5*16 + 14.
   */
  @Test public void infoGivesRolesCodesAndPackedBytes() {
    sketch_64BlockEditor.Segment s = e.arrBlocks[1].arrSegments[0];
    // roles in order found: draw 1 (code 3), multi1 5 (code 1), multi2 14 (code 2); a fourth colour packs as 0
    int[] row = { 1, 5, 14, 0, 7, 1, 0, 0 };
    for (int p = 0; p < 8; p++) s.arrColors[p].c64Color = row[p];
    assertEquals("1,5,14,      216,48,0,0,0,0,0,0>3 colors!", s.getColorNumbers());
    assertEquals(4, s.colorCounter);
    assertEquals("216,48,0,0,0,0,0,0,  1,94/*multi 1+2 */,0 \n ", s.getColorNumbersAsm());
  }

  @Test public void infoCountsAllFifteenColoursInOneSegment() {
    for (int p = 0; p < 32; p++) e.arrBlocks[1].arrSegments[0].arrColors[p].c64Color = p % 16;
    e.draw();
    assertEquals(15, e.arrBlocks[1].arrSegments[0].colorCounter);
  }

  /**
   * Black at pixel 0 takes draw code 3 and colour 2 takes code 1, so the first byte is 11010000 =
   * 208.
   */
  @Test public void infoGivesBlackARoleOnOtherBackground() {
    e.backgroundColor = 6;
    sketch_64BlockEditor.Segment s = e.arrBlocks[1].arrSegments[0];
    s.initColors();
    s.arrColors[0].c64Color = 0; s.arrColors[1].c64Color = 2;
    assertEquals("0,2,6,      208,0,0,0,0,0,0,0", s.getColorNumbers());
  }

  /**
   * The playfield starts at (610,125) with 32-pixel cells, 20 per row, so cell (5,10) is index
   * 205. Further down, d and a cancel, and the two s keys add 2 to y.
   */
  @Test public void playfieldClickPlacesBlockAndKeysMoveFocus() {
    blockClick(9);
    click(610 + 5 * 32 + 16, 125 + 10 * 32 + 16);
    assertEquals(9, e.arrPlayfield[5 + 10 * 20]);
    assertEquals(0, e.startXFocus); assertEquals(6, e.startYFocus);
    click(610 + 15 * 32 + 16, 125 + 2 * 32 + 16);
    assertEquals(6, e.startXFocus); assertEquals(0, e.startYFocus);
    char[] keys = { 'd', 's', 's', 'a' };
    for (char k : keys) { e.key = k; e.keyCode = 0; e.keyPressed(); }
    assertEquals(6, e.startXFocus); assertEquals(2, e.startYFocus);
    int[] codes = { RIGHT, RIGHT, UP };
    for (int c : codes) { e.key = CODED; e.keyCode = c; e.keyPressed(); }
    assertEquals(8, e.startXFocus); assertEquals(1, e.startYFocus);
  }

  /**
   * Level 23 has no file, so switching to it empties the playfield. The JSON keeps tile 0 at index
   * 4, and the asm ends its tile rows with tile 259 at list index 14. Paste at (780,70) restores
   * the copied colours as well as the tiles.
   */
  @Test public void levelsSaveLoadClearCopyAndPasteWithColours() throws Exception {
    e.arrPlayfield[0] = 9;
    level(23);
    assertEquals(23, e.actualLevel);
    assertEquals("a level with no file loads empty", 0, e.arrPlayfield[0]);
    e.arrPlayfield[0] = 9; e.arrPlayfield[259] = 4; e.backgroundColor = 6; e.borderColor = 2;
    click(1170, 100);
    JSONArray a = e.loadJSONArray("level23.json");
    assertEquals(264, a.size());
    assertEquals(9, a.getJSONObject(4).getInt("tile"));
    List<String> asm = lines("level23.asm");
    assertEquals("level_23:", asm.get(0));
    assertEquals(".byte 9,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", asm.get(2).trim());
    assertTrue(asm.get(14).endsWith(",4"));
    assertEquals("level_23_colors:", asm.get(15));
    assertEquals(".byte 6,2", asm.get(16).trim());
    e.backgroundColor = 0; e.borderColor = 0;
    level(0);
    assertEquals(0, e.arrPlayfield[0]);
    level(23);
    assertEquals(9, e.arrPlayfield[0]); assertEquals(4, e.arrPlayfield[259]);
    assertEquals(6, e.backgroundColor); assertEquals(2, e.borderColor);
    click(735, 70);
    click(690, 70);
    assertEquals(0, e.arrPlayfield[0]);
    e.backgroundColor = 1;
    click(780, 70);
    assertEquals(9, e.arrPlayfield[0]); assertEquals(6, e.backgroundColor); assertEquals(2, e.borderColor);
  }
}
