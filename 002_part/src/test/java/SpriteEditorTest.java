/*
 * Tests the sprite editor headlessly in the same way: open() gives a sketch_64SpriteEditor an
 * offscreen 1280x864 canvas, and each helper sets the mouse fields and calls draw(), so clicks go
 * through draw()'s hit tests. Saved .json and .asm files are deleted before each test. A sprite is
 * segment 0 of a block: 12 by 21 pixels held in 252 colour entries, with its own draw and
 * multicolour values. rgb() reads the rendered canvas for overlay and marker checks, while the
 * playfield test calls its methods directly.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import processing.awt.PGraphicsJava2D;
import processing.data.JSONArray;

/** Drives the sprite editor headless through draw(), clicking where draw() puts each control. */
public class SpriteEditorTest {
  sketch_64SpriteEditor e;

  @Before public void start() {
    for (File f : new File(".").getAbsoluteFile().listFiles())
      if (f.getName().matches(".*\\.(json|asm)")) f.delete();
    e = open();
  }

  static sketch_64SpriteEditor open() {
    sketch_64SpriteEditor s = new sketch_64SpriteEditor();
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
  /** Tool buttons: row 0 draw, fill; row 1 clear, rnd, copy, paste; row 2 <>, ^v, <|, |^. */
  void tool(int col, int row) { click(35 + col * 54, 480 + row * 22); }
  /** A pixel (x 0..11, y 0..20) of the zoomed sprite. */
  void pixelClick(int x, int y) { click(26 + 32 * x, 108 + 16 * y); }
  /**
   * Sixteen sprites per row at a 52-pixel pitch: sprite 195 is column 3, row 12, so (605, 750).
   */
  void spriteClick(int n) { click(449 + n % 16 * 52, 126 + n / 16 * 52); }
  /** The DRAW (0), MULTI 1 (1) and MULTI 2 (2) rows. */
  void colourRow(int row, int h) { click(170 + h % 8 * 22, 692 + row * 60 + h / 8 * 22); }
  sketch_64SpriteEditor.Segment sprite(int n) { return e.arrBlocks[n].arrSegments[0]; }
  int px(int x, int y) { return e.arrBlocks[e.selectedBlock].getBlockPixel(x, y); }
  int rgb(int x, int y) { e.g.loadPixels(); return e.g.pixels[y * 1280 + x] & 0xffffff; }
  static List<String> lines(String f) throws Exception { return Files.readAllLines(Paths.get(f)); }

  @Test public void startLoadsSavedSpritesAndToleratesMissingFile() {
    assertEquals(0, sprite(255).arrColors[251].c64Color);
    sprite(3).arrColors[13].c64Color = 5; sprite(3).colorDraw = 7;
    e.saveBlocks();
    sketch_64SpriteEditor s = open();
    assertEquals(5, s.arrBlocks[3].arrSegments[0].arrColors[13].c64Color);
    assertEquals(7, s.arrBlocks[3].arrSegments[0].colorDraw);
  }

  /**
   * Each sprite takes 288 JSON entries: the first three hold colorDraw, colorMulti1 and
   * colorMulti2, and pixels follow. Pixels 2,3,4,0 pack to 10011100 = 156, and pixel 11 alone
   * gives 3. The asm covers sprites 0..29 with three lines each in both sections: 1 + 30*3 puts
   * the colours label at list index 91, and 92 + 90 = 182 lines.
   */
  @Test public void saveWritesJsonAndAsmOfFirst30AndLoadReadsThemBack() throws Exception {
    sketch_64SpriteEditor.Segment s = sprite(2);
    s.colorDraw = 2; s.colorMulti1 = 3; s.colorMulti2 = 4;
    // codes: background 0, multi1 1, draw 2, multi2 3
    int[] row = { 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4 };
    for (int p = 0; p < 12; p++) s.arrColors[p].c64Color = row[p];
    click(620, 72);
    JSONArray a = e.loadJSONArray("sprites.json");
    assertEquals(255 * 288 + 255, a.size());
    int[] entries = { 2, 3, 4, 2, 3, 4 };
    for (int i = 0; i < 6; i++) assertEquals(entries[i], a.getJSONObject(2 * 288 + i).getInt("color"));
    List<String> asm = lines("sprites.asm");
    assertEquals("sprites:", asm.get(0));
    assertEquals("sprite2:", asm.get(8));
    assertEquals("\t\t.byte 156,0,3" + ",0".repeat(60), asm.get(9));
    assertEquals("sprites_colors:", asm.get(91));
    assertEquals("\t\t.byte   2,3,4 ", asm.get(100));
    assertEquals(182, asm.size());
    s.colorDraw = 0; s.initColors();
    click(560, 72);
    assertEquals(2, s.colorDraw); assertEquals(4, s.colorMulti2);
    assertEquals(3, s.arrColors[1].c64Color);
  }

  @Test public void clickInSpritesGridSelectsSprite() {
    spriteClick(20);
    assertEquals(20, e.selectedBlock);
    spriteClick(195);
    assertEquals(195, e.selectedBlock);
  }

  /**
   * Painting reaches (11,20), so the whole sprite is painted as one area.
   */
  @Test public void drawPaintsWhileButtonIsHeldOverWholeSprite() {
    press(26 + 32, 108 + 16);
    e.mouseX += 32; e.draw();
    e.mousePressed = false; e.draw();
    pixelClick(11, 20);
    assertEquals(1, px(1, 1)); assertEquals(1, px(2, 1)); assertEquals(1, px(11, 20)); assertEquals(0, px(3, 1));
  }

  /**
   * Column 5 walls the fill: colour 1 covers x 0..4 on all 21 rows, stopping at the wall and the
   * sprite edges, and the drag to (7,10) starts no second fill.
   */
  @Test public void fillStopsAtWallsAndSpriteEdgesOncePerPress() {
    for (int y = 0; y < 21; y++) e.arrBlocks[1].setBlockPixel(5, y, 2);
    tool(1, 0);
    press(26, 108 + 16 * 10);
    e.mouseX = 26 + 32 * 7; e.draw();
    e.mousePressed = false; e.draw();
    for (int y = 0; y < 21; y++)
      for (int x = 0; x < 12; x++) assertEquals(x + "," + y, x < 5 ? 1 : x == 5 ? 2 : 0, px(x, y));
  }

  /**
   * Paste must also carry colorDraw 9 to sprite 5, and editing sprite 1 afterwards must not reach
   * sprite 5; clear sets all 252 entries to backgroundColor.
   */
  @Test public void clearRndCopyAndPasteActOnSelectedSprite() {
    tool(1, 1);
    int sum = 0;
    for (int p = 0; p < 252; p++) { int c = sprite(1).arrColors[p].c64Color; assertTrue(c >= 0 && c < 8); sum += c; }
    assertTrue(sum > 0);
    sprite(1).colorDraw = 9;
    tool(2, 1);
    spriteClick(5);
    tool(3, 1);
    sprite(1).arrColors[0].c64Color = 15;
    for (int p = 1; p < 252; p++) assertEquals(sprite(1).arrColors[p].c64Color, sprite(5).arrColors[p].c64Color);
    assertNotEquals(15, sprite(5).arrColors[0].c64Color);
    assertEquals(9, sprite(5).colorDraw);
    e.backgroundColor = 3;
    tool(0, 1);
    for (int p = 0; p < 252; p++) assertEquals(3, sprite(5).arrColors[p].c64Color);
  }

  /**
   * <> maps x to 11-x, ^v maps y to 20-y, <| shifts left with x 0 wrapping to 11, and |^ shifts up
   * with y 0 wrapping to 20; the count of three set pixels shows none are lost or doubled.
   */
  @Test public void flipsAndShiftsWrap() {
    // where pixels 1 at (0,0), 2 at (1,0) and 3 at (0,1) land after <>, ^v, <| and |^
    int[][] to = { {11, 0, 10, 0, 11, 1}, {0, 20, 1, 20, 0, 19}, {11, 0, 0, 0, 11, 1}, {0, 20, 1, 20, 0, 0} };
    for (int t = 0; t < 4; t++) {
      e.arrBlocks[1].clear();
      e.arrBlocks[1].setBlockPixel(0, 0, 1); e.arrBlocks[1].setBlockPixel(1, 0, 2); e.arrBlocks[1].setBlockPixel(0, 1, 3);
      tool(t, 2);
      int set = 0;
      for (int p = 0; p < 252; p++) if (sprite(1).arrColors[p].c64Color != 0) set++;
      assertEquals(3, set);
      for (int c = 0; c < 3; c++) assertEquals("tool " + t, c + 1, px(to[t][2 * c], to[t][2 * c + 1]));
    }
  }

  @Test public void colourRowsAndPaletteSetPaintColorAndDotUsedColours() {
    click(89, 609);
    assertEquals(10, e.paintColor);
    click(331, 551);
    assertEquals(13, e.paintColor);
    sprite(1).colorDraw = 5;
    e.draw();
    assertEquals(0, rgb(185, 577));
    assertNotEquals(0, rgb(249, 577));
  }

  /**
   * The DRAW row changes only the selected sprite. The multicolour rows, while
   * allTheSameMultiColors is on as it starts, set all 256 sprites, and the MULTI 2 click also sets
   * paintColor. Once the flag is off, only sprite 1 changes.
   */
  @Test public void spriteColourRowsAndMulticoloursForAllSprites() {
    colourRow(0, 3);
    colourRow(1, 4);
    colourRow(2, 9);
    assertEquals(3, sprite(1).colorDraw); assertEquals(0, sprite(7).colorDraw);
    assertEquals(9, e.paintColor);
    for (int n = 0; n < 256; n++) { assertEquals(4, sprite(n).colorMulti1); assertEquals(9, sprite(n).colorMulti2); }
    e.allTheSameMultiColors = false;
    colourRow(1, 12);
    assertEquals(12, sprite(1).colorMulti1); assertEquals(4, sprite(7).colorMulti1);
  }

  @Test public void backgroundAndBorderRows() {
    click(555 + 24 * 6, 795);
    click(555 + 24 * 2, 825);
    assertEquals(6, e.backgroundColor); assertEquals(2, e.borderColor);
  }

  /**
   * Colour 5 renders as 0x00cc55. With sprite 0 selected, (240,70) turns on the front overlay,
   * showing sprite 1 over the zoom; (330,70) and (270,70) move it left and right, and (210,70)
   * blends it. With sprite 2 selected, the back overlay shows sprite 1 at shift 0, and (180,70)
   * blends it.
   */
  @Test public void overlaysShowNeighbourSpritesShiftedAndBlended() {
    int green = 0x00cc55;
    sprite(1).arrColors[0].c64Color = 5;
    spriteClick(0);
    click(240, 70);
    assertTrue(e.overlayModeFront);
    assertEquals(green, rgb(26, 108));
    click(330, 70);
    assertEquals(green, rgb(15, 108)); assertNotEquals(green, rgb(40, 108));
    click(270, 70);
    assertEquals(green, rgb(40, 108)); assertNotEquals(green, rgb(20, 108));
    click(210, 70);
    assertNotEquals(green, rgb(40, 108)); assertNotEquals(0, rgb(40, 108));
    click(240, 70);
    spriteClick(2);
    click(150, 70);
    click(300, 70);
    assertTrue(e.overlayModeBack);
    assertEquals(0, e.overlayModeBackShift);
    assertEquals(green, rgb(26, 108));
    click(180, 70);
    assertNotEquals(green, rgb(26, 108)); assertNotEquals(0, rgb(26, 108));
  }

  /**
   * Pixel 13 is (1,1) and holds 7, none of the sprite's colours, so its cell's corner turns bright
   * red; the probe at the same offset in cell (0,1), holding draw colour 2, reads 0x880000.
   */
  @Test public void redCornerMarksPixelOutsideSpriteColours() {
    sprite(1).colorDraw = 2;
    sprite(1).arrColors[12].c64Color = 2; sprite(1).arrColors[13].c64Color = 7;
    e.draw();
    assertEquals(0xff0000, rgb(44, 117));
    assertEquals(0x880000, rgb(12, 117));
  }

  /**
   * With background 6, black counts as a colour: 0 and 2 make 2, and adding 3 and 4 makes 4, too
   * many, so colorsFit turns false.
   */
  @Test public void colourCounterCountsBlackOnOtherBackground() {
    e.backgroundColor = 6;
    sketch_64SpriteEditor.Segment s = sprite(1);
    s.initColors();
    s.arrColors[0].c64Color = 0; s.arrColors[1].c64Color = 2;
    s.countAndPackColors();
    assertEquals(2, s.colorCounter);
    s.arrColors[2].c64Color = 3; s.arrColors[3].c64Color = 4;
    s.countAndPackColors();
    assertEquals(4, s.colorCounter); assertFalse(s.colorsFit);
  }

  /**
   * Level 4 has no file, so loadPlayfield() empties it. Loading after clear restores tiles and
   * colours from level4, and paste restores the copied colours over background 1.
   */
  @Test public void playfieldCallsStoreLoadClearCopyAndPaste() throws Exception {
    e.actualLevel = 4;
    e.loadPlayfield();
    assertEquals(0, e.arrPlayfield[0]);
    e.arrPlayfield[0] = 9; e.arrPlayfield[259] = 4; e.backgroundColor = 6; e.borderColor = 2;
    e.storePlayfield();
    List<String> asm = lines("level4.asm");
    assertEquals("level_4:", asm.get(0));
    assertEquals(".byte 9,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", asm.get(2).trim());
    assertEquals(".byte 6,2", asm.get(16).trim());
    e.copyPlayfield();
    e.clearPlayfield();
    e.backgroundColor = 0; e.borderColor = 0;
    e.loadPlayfield();
    assertEquals(9, e.arrPlayfield[0]); assertEquals(4, e.arrPlayfield[259]);
    assertEquals(6, e.backgroundColor); assertEquals(2, e.borderColor);
    e.clearPlayfield(); e.backgroundColor = 1;
    e.pastePlayfield();
    assertEquals(9, e.arrPlayfield[0]); assertEquals(6, e.backgroundColor);
  }
}
