/*
 * Runs a Processing sketch for editing Commodore 64 multicolor sprites. Every frame, draw()
 * repaints the whole interface and also handles the mouse. It compares mousePressed with
 * mousePressedHistory, so that buttons fire once per press while painting and color picking keep
 * going as long as the button is held. There are 256 blocks, and segment 0 of each is the 12×21
 * sprite that gets shown, edited and saved. The global backgroundColor is shared by drawing, color
 * counting and the 2-bit packing done in Segment. loadBlocks and saveBlocks move sprites between
 * sprites.json and an assembler file of packed bytes, and the playfield methods do the same for a
 * 20×13 tile level.
 */
import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.data.JSONArray;
import processing.data.JSONObject;

// the C64 sprite format is great to work with multicolors
// every pixel has 1 out of 4 colors that can be set
// each sprite can have 3 colors plus background color

public class sketch_64SpriteEditor extends PApplet {

float version = 0.6F;

// multicolor changes are applied to all sprites
boolean allTheSameMultiColors=true;
// number of sprites exported to the asm file
int blocksASMAmount = 30;

/**
 * Tool codes and their button labels are paired by index. The button loop walks arrToolsName, and
 * an "nl" entry starts a new row of buttons instead of drawing one.
 */
String [] arrTools ={"d","f","nl","c","r","cp","pa","nl","flx","fly","mvx","mvy","ro","left","down"};
String [] arrToolsName ={"draw","fill","nl","clear","rnd","copy","paste","nl","<>","^v","<|","|^"};
int[] arrToolType = {1,1,0,0,0,0,0,0,0,0,0,0};
String toolSelected = "d";

int arrLevels[] = {43,44,45,0,1,2,3,4,5,6,7,8,9,10,42};

/**
 * A 20-wide by 13-high tile map, stored row by row, so tile (x,y) is at index y*20+x.
 */
int[] arrPlayfield = new int[13*20];
int[] arrCopyPastePlayfield = new int[13*20];
/**
 * Block grid of 16 columns. draw() shows and lets you pick only indexes 0 to 195.
 */
Block arrBlocks[] = new Block[16*16];
int selectedBlock = 1;

Block copypasteBlock = new Block();

int selectedSegment = 0;

/**
 * The C64 color index (0..15) that the draw tool and the fill tool write into pixels.
 */
int paintColor=1;
int backgroundColor=0;
int borderColor=0;
/**
 * Snapshot of the colors taken by copyPlayfield and restored by pastePlayfield.
 */
int ibackgroundColor=0;
int iborderColor=0;
/**
 * Quick-pick palette read as [row][column]. A -1 entry leaves an empty cell.
 */
int [][] arrColorfield = {{0,11,12,15,1},{-1,-1,6,14,3},{-1,-1,5,13,7},{-1,-1,4,10,8},{-1,-1,-1,2,9},{-1,-1,-1, 4,-1}};

int editorMode = 1; // edit sprite
boolean overlayModeBack=false; // show previous sprite
boolean overlayModeBackBlend=false;
boolean overlayModeFront=false;
boolean overlayModeFrontBlend=false;
int overlayModeBackShift=0;
int overlayModeFrontShift=0;
int startXFocus=3;
int startYFocus=2;

String msg="Started up";

Color[] arrCol = {};
int[] c64Colors = { 0,
                 1,
                 2,
                 3,
                 4,
                 5,
                 6,
                 7,
                 8,
                 9,
                 10,
                 11,
                 12,
                 13,
                 14,
                 15
};
/**
 * RGB values indexed by C64 color number, filled in setup() and read through getColor().
 */
Color[] c64ColorRGB = new Color[16];

/**
 * Offset of the sprite overview grid. posY also sets where the zoomed editor starts.
 */
int posX = 0;
int posY = 50;
/**
 * Mouse state from the previous frame. A check for false here together with mousePressed true
 * detects a new press.
 */
boolean mousePressedHistory=false;
int actualLevel = 0;

public void setup() {
  
  // Blocks must exist, each with four initialized segments, before loadBlocks writes into segment
  // 0. Their pixels start as the current backgroundColor.
  for (int z=0;z<arrBlocks.length;z++){
    Block blockO = new Block();
    arrBlocks[z]=blockO;
    initBlock(blockO);
  }
  initBlock(copypasteBlock);
  
  for (int o=0;o<arrPlayfield.length;o++){
    arrPlayfield[o]=0;
  }
  c64ColorRGB[0]=new Color(0,0,0);
  c64ColorRGB[1]=new Color(255,255,255);
  c64ColorRGB[2]=new Color(136,0,0);
  c64ColorRGB[3]=new Color(170,255,238);
  c64ColorRGB[4]=new Color(204,68,204);
  c64ColorRGB[5]=new Color(0,204,85);
  c64ColorRGB[6]=new Color(0,0,170);
  c64ColorRGB[7]=new Color(238,238,119);
  c64ColorRGB[8]=new Color(221,136,85);
  c64ColorRGB[9]=new Color(102,68,0);
  c64ColorRGB[10]=new Color(255,119,119);
  c64ColorRGB[11]=new Color(51,51,51);
  c64ColorRGB[12]=new Color(119,119,119);
  c64ColorRGB[13]=new Color(170,255,102);
  c64ColorRGB[14]=new Color(0,136,255);
  c64ColorRGB[15]=new Color(187,187,187);
  
  loadBlocks();
}

/**
 * A new Block's arrSegments holds nulls until this runs. Each segment is then filled with C64Color
 * objects set to backgroundColor.
 */
public void initBlock(Block blockInstance){
  for (int h=0;h<4;h++){
    blockInstance.arrSegments[h] = new Segment();
    blockInstance.arrSegments[h].initColors();
  }
}

public Color getColor(int index){
  // 42 marks pixels pending during fill
  if (index == 42) index =3;
  // Any index other than 42 must lie in 0..15, or the array lookup throws.
  return c64ColorRGB[index];
}

public void draw(){
  // The canvas is cleared in the chosen sprite background color, so the background pixels of
  // sprites, which overlay and edit modes skip, show this color.
  Color backgroundRGB = getColor(backgroundColor);
  
  fill(backgroundRGB.r,backgroundRGB.g,backgroundRGB.b);
  background(backgroundRGB.r,backgroundRGB.g,backgroundRGB.b);
  
    
  // DRAW HEADER
  fill(0,0,0);
  rect(0,  0,  500,50);
  fill(255);
  textSize(40);
  text("CBS C64_SPRITE_EDITOR "+version, 0,40);
  
  fill(0);
  rect(10,  65,  700,20);
  fill(255);
  textSize(16);
  text("SPRITE_EDITOR                                                                                               SPRITES                                                                            ", 10,80);
  
  String [] arrToolsBlocks={"load","save"};
  int bsx=550;
  int bsy=62;
  
  // Load and save fire only on the first frame of a press. The hit area is 40 pixels wide, inside
  // the 50-pixel button.
  for (int z=0;z<arrToolsBlocks.length;z++){
    String name = arrToolsBlocks[z];
    fill(80,80,80);
    rect(bsx,  bsy,  50,20);
    fill(255);
    text(name, bsx,bsy+20);
    
    // load or save on click
    if (mousePressedHistory == false && mousePressed && mouseX>bsx && mouseX<( bsx+40) &&mouseY>bsy && mouseY<(bsy+20)) {
      if (name.equals("load")) loadBlocks();
      if (name.equals("save")) saveBlocks();
    }
    bsx=bsx+60;
  }  
  
  
  
  textSize(16);
  String [] arrOverlayButtons={"[<]","||","||","[>]",
  "-1","0","+1"};
  int overlayButtonX=140;
  int overlayButtonY=60;
  // Buttons 0 to 3 toggle the previous and next sprite overlays and their blending. Buttons 4 to 6
  // set opposite horizontal shifts for the two overlays. For example, "-1" moves the previous
  // sprite left and the next sprite right.
  for (int z=0;z<arrOverlayButtons.length;z++){
    String name = arrOverlayButtons[z];
    fill(80,80,80);
    rect(overlayButtonX,  overlayButtonY,  20,20);
    fill(255);
    
    // highlight
    boolean selected = false;
    // Highlighting mirrors the toggles. The shift buttons are lit by comparing against the shift
    // values they set.
    if (z==0 && overlayModeBack==true) selected=true;
    if (z==1 && overlayModeBackBlend==true) selected=true;
    if (z==2 && overlayModeFrontBlend==true) selected=true;
    if (z==3 && overlayModeFront==true) selected=true;
    
    if (z==4 && overlayModeBackShift==-1) selected=true;
    if (z==5 && overlayModeBackShift==0) selected=true;
    if (z==6 && overlayModeFrontShift==-1) selected=true;
    
    if (selected == true) fill(100,0,0);
    text(name, overlayButtonX,overlayButtonY+20);
        
    // switch mode on/off
    if (mousePressedHistory == false && mousePressed && mouseX>overlayButtonX && mouseX<( overlayButtonX+30) &&mouseY>overlayButtonY && mouseY<(overlayButtonY+20)) {
      if (z==0) overlayModeBack = !overlayModeBack;
      if (z==1) overlayModeBackBlend = !overlayModeBackBlend;
      if (z==2) overlayModeFrontBlend = !overlayModeFrontBlend;
      if (z==3) overlayModeFront = !overlayModeFront;
      if (z==4){
        overlayModeBackShift=-1;
        overlayModeFrontShift=1;
      }
      if (z==5) {
        overlayModeBackShift=0;
        overlayModeFrontShift=0;
      }
      if (z==6){
        overlayModeBackShift=1;
        overlayModeFrontShift=-1;
      }
    }
    overlayButtonX=overlayButtonX+30;
  }
  text("BACKGROUND "+backgroundColor+"\n"+
  "BORDERCOLOR "+borderColor,
  420,805);
  
  
  // Row z=0 picks the background color and row z=1 the border color, 16 circles each, 24 pixels
  // apart, starting at x=550. No press-edge check is made, so dragging across the row keeps
  // changing the choice.
  for (int z=0;z<2;z++){
    for (int h=0;h<16;h++){
      Color aco = getColor(h);
      int acolSizeX = 20;
      int acolSizeY = 20;
      int acolX = 550 + h*(acolSizeX+4);
      int acolY = 790+z*30 + 5;
      
      // press
      if (mousePressed && mouseX>acolX && mouseX<(acolX+acolSizeY) && mouseY>(acolY-acolSizeY/2) && mouseY<(acolY+acolSizeY/2)){
        // The hit box is centered vertically on the circle: y from acolY-10 to acolY+10.
        if (z==0) backgroundColor = h;
        if (z==1) borderColor = h;
      }
      
      
      fill(aco.r,aco.g,aco.b);
      if (z==0 && backgroundColor == h){
        fill(255,0,0);
        circle(acolX+acolSizeX/2,acolY,acolSizeX+4);
      }
      if (z==1 && borderColor == h){
        fill(255,0,0);
        circle(acolX+acolSizeX/2,acolY,acolSizeX+4);
      }      
      fill(aco.r,aco.g,aco.b);
      circle(acolX+acolSizeX/2,acolY,acolSizeX);
    }
  }
      
  // DRAW BLOCK SEGMENT RECT
  textSize(10);
  int blockX = posX+298+125;
  int blockY = posY+50;
  int blockSize = 52;
  int sizeBlockX = 16;
  
  noFill();
  stroke(255);
  rect(blockX-4,blockY-4,sizeBlockX*blockSize+4,13*blockSize+4);
  
  // Index x maps to column x%16 and row x/16. For example, x=17 lands at column 1, row 1.
  // Thumbnails use 4×2 screen pixels per sprite pixel, giving 48×42 inside a 52-pixel cell.
  for (int x=0;x<196;x=x+1){
    int t = blockX+x%sizeBlockX*blockSize;
    int tt = blockY+ (x/sizeBlockX)*blockSize;
    Block block = arrBlocks[x];
    drawBlock(0,block, t, tt, blockSize/12, blockSize/24);
    if (x == selectedBlock){
      fill(256,0,0);
      rect(t,tt,5,5);
      rect(t+blockSize-5,tt,5,5);
    }
    
    // click mouse
    if (mousePressed && mouseX>t && mouseX<(t+blockSize) && mouseY>tt && mouseY<(tt+blockSize)){
      // Selection follows the mouse while it is held over any thumbnail.
      selectedBlock=x;      
    }
  }
  
  int selectedBlockX = 10;
  int selectedBlockY = posY+50;
  
  fill(255);
  stroke(255);
  
  // drawing the zoomed segment
  int sizeX = 256;
  int sizeY = 256;  
  // Segment 0 is always the one shown and edited.
  selectedSegment = 0;
  int segmentX= selectedBlockX;
  int segmentY= selectedBlockY;
  
  // A zoomed pixel is segmentSizeX/2 × segmentSizeY/2 = 32×16, so the sprite covers 12×32 = 384 by
  // 21×16 = 336, matching the shadow rect.
  int segmentSizeX=sizeX/4;
  int segmentSizeY=sizeY/8;
  
  Block blockXY = arrBlocks[selectedBlock];
  Segment segment = blockXY.arrSegments[selectedSegment];
  
  // draw outer shadowrect
  color(150,150,150,100);
  rect(segmentX-2,segmentY-2,12*(segmentSizeX/2)+4,21*(segmentSizeY/2)+4);
  
  // Draws the previous sprite underneath, shifted by segmentSizeX/4 = 16 pixels per shift step,
  // which is half a zoomed pixel. The optional translucent black rect then dims it.
  if (overlayModeBack && selectedBlock>0){
        Block blockXYBack = arrBlocks[selectedBlock-1];
        
          int overlayX=segmentX+overlayModeBackShift*segmentSizeX/4;
          
        drawBlock(6,blockXYBack, overlayX, segmentY, segmentSizeX/2, segmentSizeY/2);
        if (overlayModeBackBlend){
          fill(0,0,0,95);
          rect(segmentX-2,segmentY-2,12*(segmentSizeX/2)+4,21*(segmentSizeY/2)+4);
        }
      }
  
  // Without the back overlay, mode 4 paints every pixel, background ones included. Mode 5, which
  // follows, skips background pixels, so with the overlay on, the previous sprite shows through
  // them.
  if (overlayModeBack==false){
    drawBlock(4,blockXY, segmentX, segmentY, segmentSizeX/2, segmentSizeY/2);
  }
  // Mode 5 is the only mode that accepts painting and fill clicks, and it draws the color counter.
  drawBlock(5,blockXY, segmentX, segmentY, segmentSizeX/2, segmentSizeY/2);
  
  // show toolname at mouse position
  if (mouseX<400 && mouseY<400){
    // Shows the word fill next to the pointer while the fill tool is active and the pointer is in
    // the top-left 400×400 area.
    if (toolSelected=="f") text("fill",mouseX+20,mouseY+10);
  }
  
  // The next sprite is drawn above the edited one, in mode 8 at 50 alpha or in mode 7 fully
  // opaque, both skipping its background pixels.
  if (overlayModeFront && selectedBlock+1<arrBlocks.length){
        // Reads the block after the selected one, so the guard keeps that index inside arrBlocks.
        Block blockXYFront = arrBlocks[selectedBlock+1];
        int overlayX=segmentX+overlayModeFrontShift*segmentSizeX/4;
        if (overlayModeFrontBlend){
          drawBlock(8,blockXYFront, overlayX, segmentY, segmentSizeX/2, segmentSizeY/2);
        } else {
          drawBlock(7,blockXYFront, overlayX, segmentY, segmentSizeX/2, segmentSizeY/2);
        }
      }
  
  // 12 tools
  
  int ux = selectedBlockX;
  // The tool rows start 370 pixels below the top of the zoomed sprite. Each button is 54 pixels
  // wide including the gap.
  int uy = segmentY+370;
  for (int z=0;z<arrToolsName.length;z++){
    String toolx = arrToolsName[z];
    String toolxcode = arrTools[z];
    int toolsizeX = 50;
    int toolsizeY = 20;
    if (toolx == "nl"){
      ux=10;
      uy=uy+toolsizeY+2;
    } else {
      // Tools act once per press. Draw and fill only become the selected tool. The rest act at
      // once on the selected block.
      if (mousePressedHistory ==false && mousePressed && mouseX>ux && mouseX<(ux+toolsizeX) && mouseY>uy && mouseY<(uy+toolsizeY)){        
        print(toolx);
        if (toolxcode =="d") toolSelected=toolxcode;
        if (toolxcode =="f") toolSelected=toolxcode;
          
        // Clear refills all four segments with fresh pixels set to the current backgroundColor.
        // The sprite's three colors stay as they were.
        if (toolxcode=="c"){
          // clear
          print("clear");
          Block blockXYT = arrBlocks[selectedBlock];
          blockXYT.clear();
          changeDone();
        }
        
        // Fills every pixel of each segment with a random color from 0 to 7.
        if (toolxcode=="r"){
          print("random");
          Block blockXYT = arrBlocks[selectedBlock];
          blockXYT.randIt();
          changeDone();
        }
        
        // The pixels are copied into a scratch block first. Writing the mirror in place would
        // overwrite pixels that have not been read yet. Column x goes to 11-x, so 0 swaps with 11.
        if (toolxcode=="flx"){
          print("flipx");
          Block blockXYT = arrBlocks[selectedBlock];
          Block tempXY = new Block();
          initBlock(tempXY);
          for (int x=0;x<12;x++){
            for (int y=0;y<21;y++){
              tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
            }
          }
          for (int x=0;x<12;x++){
            for (int y=0;y<21;y++){
              blockXYT.setBlockPixel(11-x,y,tempXY.getBlockPixel(x,y));
            }
          }
          changeDone();
        }
        
        // Same scratch-copy approach as the horizontal flip, mirroring rows so that row y goes to
        // 20-y.
        if (toolxcode=="fly"){
          print("flipy");
          Block blockXYT = arrBlocks[selectedBlock];
          Block tempXY = new Block();
          initBlock(tempXY);
          for (int x=0;x<12;x++){
            for (int y=0;y<21;y++){
              tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
            }
          }
          for (int x=0;x<12;x++){
            for (int y=0;y<21;y++){
              blockXYT.setBlockPixel(x,20-y,tempXY.getBlockPixel(x,y));
            }
          }
          changeDone();
        }
        
        // Shifts the sprite one pixel left and wraps around. Column x takes old column x+1, and
        // column 11 takes old column 0.
        if (toolxcode=="mvx"){
          print("movex");
          Block blockXYT = arrBlocks[selectedBlock];
          Block tempXY = new Block();
          initBlock(tempXY);
          for (int x=0;x<12;x++){
            for (int y=0;y<21;y++){
              tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
            }
          }
          for (int x=0;x<12;x++){
            for (int y=0;y<21;y++){
              if (x<11){
                blockXYT.setBlockPixel(x,y,tempXY.getBlockPixel(x+1,y));
              } else {
                blockXYT.setBlockPixel(x,y,tempXY.getBlockPixel(0,y));
              }
            }
          }
          changeDone();
        }
        
        // Shifts the sprite one row up and wraps around. Row y takes old row y+1, and row 20 takes
        // old row 0.
        if (toolxcode=="mvy"){
          print("movey");
          Block blockXYT = arrBlocks[selectedBlock];
          Block tempXY = new Block();
          initBlock(tempXY);
          for (int x=0;x<12;x++){
            for (int y=0;y<21;y++){
              tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
            }
          }
          for (int x=0;x<12;x++){
            for (int y=0;y<21;y++){
              if (y<20){
                blockXYT.setBlockPixel(x,y,tempXY.getBlockPixel(x,y+1));
              } else {
                blockXYT.setBlockPixel(x,y,tempXY.getBlockPixel(x,0));
              }
            }
          }
          changeDone();
        }
        
        // Copy writes the selected block's pixel values and colors into the existing objects of
        // copypasteBlock, so later edits to the block do not change the clipboard.
        if (toolxcode=="cp"){
          Block blockXYT = arrBlocks[selectedBlock];
          copypasteBlock.updateFrom(blockXYT);
          changeDone();
        }
        
        // Paste copies values back into the selected block's own C64Color objects.
        if (toolxcode=="pa"){
          print("paste");
          Block blockXYT = arrBlocks[selectedBlock];
          blockXYT.updateFrom(copypasteBlock);
          changeDone();
        }
        
        if (toolxcode=="ro"){
          print("rotate");
          Block blockXYT = arrBlocks[selectedBlock];
          Block tempXY = new Block();
          initBlock(tempXY);
          for (int x=0;x<8;x++){
            for (int y=0;y<16;y++){
              tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
            }
          }
          for (int x=0;x<8;x++){
            for (int y=0;y<16;y++){
              float t = x*2 -7;
              float tt = y -7;
              float alpha = atan2(tt, t);
              alpha = alpha + PI/2;
              float r = sqrt(t*t + tt*tt);
              float fx = r*cos(alpha)+8;
              float fy = r*sin(alpha)+8;
              if (fx<0) fx=0;
              if (fy<0) fy=0;
              if (fx>16) fx=15;
              if (fy>16) fy=15;                          
              int o = tempXY.getBlockPixel(x,y);   
              blockXYT.setBlockPixel(PApplet.parseInt(fx/2),PApplet.parseInt(fy),o);
            }
          }
          changeDone();
        }
          
      }
      fill(50);
      rect(ux,uy,toolsizeX,20);
      fill(255);
      // Tool codes are compared with ==. This works because the codes are string literals from the
      // same arrays.
      if (toolSelected==toolxcode) fill(255,0,0);
      textSize(16);
      text(toolx,ux,uy+16);
      
      ux = ux + toolsizeX+4;
    }
    
  }
  
  
  
  // draw colorrect
  int colorLine=8;
  // A 16-color picker, 8 per row. For color h the cell sits at column h%8 and row h/8, for example
  // h=10 at column 2, row 1.
  for (int h=0;h<16;h++){
    Color co = getColor(h);
    int colSizeX = 30;
    int colSizeY = 30;
    int colX = segmentX + h%colorLine*(colSizeX+2);
    int colY = segmentY + segmentSizeY + 430 + (h/colorLine)*(colSizeY+2);
    if (mousePressed && mouseX>colX && mouseX<(colX+colSizeX) && mouseY>colY && mouseY<(colY+colSizeY)){
      paintColor = h;
    }
    
    fill(co.r,co.g,co.b);
    if (h==paintColor){
      fill(255,0,0);
      rect(colX-3,colY-3,colSizeX+6,colSizeY+6);
    }
    fill(co.r,co.g,co.b);
    rect(colX,colY,colSizeX,colSizeY);
    
    // paint a dot if color is used in square
    int col = h;
    // A black inner square marks colors that segment 0 of the selected sprite already uses as its
    // draw color, one of its multicolors or the background.
    Block spriteBlock = arrBlocks[selectedBlock];
    Segment sprite = spriteBlock.arrSegments[0];
    int show=0;
    // display needed muticolors
    if (sprite.colorDraw==col) show=1;
    if (sprite.colorMulti1 ==col) show=1;
    if (sprite.colorMulti2 ==col) show=1;
    if (backgroundColor==col) show=1;
    if (show==1){
      fill(0,0,0);
      rect(colX+colSizeX/4,colY+colSizeY/4,colSizeX/2,colSizeY/2);
    }
  }


  
  // draw color palette
  for (int u=0;u<5;u++){
    // u is the column and uu the row, matching arrColorfield[row][column]. The grid sits 210
    // pixels right of the sprite.
    for (int uu=0;uu<5;uu++){
      int col = arrColorfield[uu][u];
      if (col!=-1){
        Color co = getColor(col);
        
        fill(co.r,co.g,co.b);
        int colSizeX = 30;
        int colSizeY = 30;
        int colX = segmentX + 90 + u*(colSizeX+2)+120;
        int colY = segmentY + segmentSizeY + 340 + uu*(colSizeY+2);
        rect(colX,colY,colSizeX,colSizeX);
        
        // click mouse
        if (mousePressed && mouseX>colX && mouseX<(colX+colSizeX) && mouseY>colY && mouseY<(colY+colSizeY)){
          // Picking a palette color only changes the paint color. It does not change the sprite's
          // three color slots.
          paintColor = col;
        }
        
        // display selected color
        if (col==paintColor){
          fill(255,0,0);
          rect(colX-3,colY-3,colSizeX+6,colSizeY+6);
        }
        
        
        fill(co.r,co.g,co.b);
        rect(colX,colY,colSizeX,colSizeY);
        
        // paint a dot if color is used in square
        Block spriteBlock = arrBlocks[selectedBlock];
        Segment sprite = spriteBlock.arrSegments[0];
        int show=0;
        // display needed and not needed muticolors
        if (sprite.colorDraw ==col) show=1;
        if (sprite.colorMulti1 ==col) show=1;
        if (sprite.colorMulti2 ==col) show=1;
        if (backgroundColor==col) show=1;
        if (show==1){
          fill(0,0,0);
          rect(colX+colSizeX/4,colY+colSizeY/4,colSizeX/2,colSizeY/2);
        }
      }
    }
  
  
  
    // This runs inside the palette loop, after every hit test in this frame that reads the press
    // edge. That way this frame's checks all compared against the previous frame's state.
    mousePressedHistory=mousePressed;
  }
  
  
  fill(0);
  rect(0,  700,  300,200);
  fill(255);
  
  String str = "INFO: "+selectedBlock; 
  Block blockXYSelected = arrBlocks[selectedBlock];
  
  str=str+"  DrawColor:   ";
  
  Segment segmentFirst = blockXYSelected.arrSegments[0];
  
  str=str+segmentFirst.colorDraw+"   MultiColor1:   "+segmentFirst.colorMulti1+"   MultiColor2:    "+segmentFirst.colorMulti2;
  

  // Three pickers of 16 colors. Row 0 sets the draw color, and rows 1 and 2 set the two
  // multicolors of the selected sprite. Each pick also becomes the paint color.
  for (int hx=0;hx<3;hx++){
    colorLine=8;
    String label = "DRAW";
        if (hx == 1) label = "MULTI 1 (ALL)";
        if (hx == 2) label = "MULTI 2 (ALL)";
    text(label,10,segmentY + segmentSizeY + hx*60 + 550 + 5);
    for (int h=0;h<16;h++){
      Color co = getColor(h);
      int colSizeX = 20;
      int colSizeY = 20;
      int colX = segmentX + h%colorLine*(colSizeX+2)+150;
      int colY = segmentY + segmentSizeY + hx*60 + 550 + (h/colorLine)*(colSizeY+2);
      if (mousePressed && mouseX>colX && mouseX<(colX+colSizeX) && mouseY>colY && mouseY<(colY+colSizeY)){
        if (hx == 0) segmentFirst.colorDraw = h;
        if (hx == 1) segmentFirst.colorMulti1 = h;
        if (hx == 2) segmentFirst.colorMulti2 = h;
        paintColor = h;
        // When this flag is set, a multicolor pick is copied into segment 0 of all 256 blocks, so
        // the sprites keep one shared pair.
        if (allTheSameMultiColors && (hx ==1 || hx == 2)){
          for (int z=0;z<arrBlocks.length;z++){
            Block blo = arrBlocks[z];
            if (hx == 1) blo.arrSegments[0].colorMulti1=h;
            if (hx == 2) blo.arrSegments[0].colorMulti2=h;
          }
        }
      }
      
      fill(co.r,co.g,co.b);
      int cmp = segmentFirst.colorDraw;
      if (hx == 1) cmp = segmentFirst.colorMulti1;
      if (hx == 2) cmp = segmentFirst.colorMulti2;
      if (h==cmp){
        fill(255,0,0);
        rect(colX-3,colY-3,colSizeX+6,colSizeY+6);
      }
      fill(co.r,co.g,co.b,210);
      rect(colX,colY,colSizeX,colSizeY);
    }
  }

  textSize(14);
  text(str,10,650);
  
  textSize(18);
  fill(200,200,200);
  
  text(msg,1100,20);
}

/**
 * The arrow keys or W/A/S/D change startXFocus and startYFocus by one step.
 */
public void keyPressed(){
  if (keyCode == LEFT || key== 'a') startXFocus--;
  if (keyCode == RIGHT || key== 'd') startXFocus++;
  if (keyCode == UP  || key== 'w') startYFocus--;
  if (keyCode == DOWN || key== 's') startYFocus++;
}  

/**
 * Only segment 0 of the block is drawn, at segmentSizeX×segmentSizeY screen pixels per sprite
 * pixel.
 */
public void drawBlock(int modex,Block blockXY,int segmentX,int segmentY, int segmentSizeX,int segmentSizeY){
  fill(255,255,255);
  drawSegment(modex,blockXY.arrSegments[0], segmentX, segmentY, segmentSizeX, segmentSizeY);
  fill(200,0,0);
}


/**
 * Mode 5 also edits: a held press paints, and a new press flood-fills. In modes 5, 7 and 8 pixels
 * equal to backgroundColor are left undrawn. Mode 8 draws at alpha 50.
 */
public void drawSegment(int modex,Segment segmentTmp,int segmentX,int segmentY,int segmentSizeX,int segmentSizeY){
  fill(255);
  for (int z=0;z<12;z++){
    for (int zz=0;zz<21;zz++){
      // Pixel (z,zz) is stored at index z+zz*12, the same layout as Segment.getPixel.
      int fx = segmentX + z*segmentSizeX;
      int fy = segmentY + zz*segmentSizeY;
      // paint into the zoomed sprite
      if (modex == 5 && mousePressed && mouseX>=fx && mouseX<(fx+segmentSizeX) && mouseY>=fy && mouseY<(fy+segmentSizeY)){
          // The draw tool writes on every frame while the button is held, so dragging paints a
          // line of pixels.
          if (toolSelected=="d"){
          segmentTmp.arrColors[z+zz*12].c64Color = paintColor;
          changeDone();
        }
        if (toolSelected=="f" && !mousePressedHistory){
          // fill, 42 marks pixels still to be filled
          int actColor = segmentTmp.getPixel(z,zz);
          // Filling with the color already under the click would mark the painted pixels'
          // neighbours again forever, so it stops here. The early return also skips drawing the
          // rest of this sprite for this frame.
          if (actColor == paintColor) return;
          segmentTmp.setPixel(z,zz,42);
          
            // Each pass paints at most one marked pixel per column, the first one found scanning
            // down, and marks its same-colored neighbours with 42. It repeats until no 42 is left.
            while (true){
              for (int j =0;j<12;j++){
                for (int jj =0;jj<21;jj++){
                  
                  int v = segmentTmp.getPixel(j,jj);
                  if (v == 42){
                    segmentTmp.setPixel(j,jj,paintColor);
                    // Places outside the 12x21 sprite read as -1 and match no colour, so the fill
                    // stops at the sprite's edges.
                    if (segmentTmp.getPixel(j-1,jj)==actColor) segmentTmp.setPixel(j-1,jj,42);
                    if (segmentTmp.getPixel(j+1,jj)==actColor) segmentTmp.setPixel(j+1,jj,42);
                    if (segmentTmp.getPixel(j,jj-1)==actColor) segmentTmp.setPixel(j,jj-1,42);
                    if (segmentTmp.getPixel(j,jj+1)==actColor) segmentTmp.setPixel(j,jj+1,42);
                    // This break leaves only the row loop, so the scan moves on to the next
                    // column.
                    break;
                  }
                }
              }
              // The loop ends once a full recount finds no pending 42 pixels.
              int count = 0;
              for (int j =0;j<12;j++){
                for (int jj =0;jj<21;jj++){
                  if (segmentTmp.getPixel(j,jj)==42) {
                    println("found: "+j+"/"+jj);
                    count++;
                  }
                }
              }
              if (count==0){
                println("fill.done");
                changeDone();
                break;
              }              
            }          
        }        
      }
      C64Color col = segmentTmp.arrColors[z+zz*12];
      // overlay and edit modes skip background pixels
      if (modex != 5 && modex != 7 && modex != 8 || backgroundColor != col.c64Color){
        // The fill is set again from the RGB table just below. This is what gives the rect its
        // palette color.
        col.setFillColor();
        color(col.c64Color*10);
        Color co = getColor(col.c64Color);
        fill(co.r,co.g,co.b);
        if (modex == 8){
          fill (co.r,co.g,co.b,50);
        }
        rect(fx,fy,segmentSizeX,segmentSizeY);
        noStroke();
        // A small red corner marks a pixel whose color is none of the sprite's three colors and
        // not the background. On export such pixels pack as background.
        int cop = 0;
        if (col.c64Color ==segmentTmp.colorDraw) cop=1 ;
        if (col.c64Color ==segmentTmp.colorMulti1) cop=1 ;
        if (col.c64Color ==segmentTmp.colorMulti2) cop=1;
        if (col.c64Color ==backgroundColor) cop=1;
        if (cop == 0){
          fill(255,0,0);
          rect(fx,fy,segmentSizeX/3,segmentSizeY/3);
        }
      }
    }
    
    // show segment color counter
    if (modex==5){
      // The counter sits 9 pixels left of a sprite drawn near the left edge. Sprites drawn with x
      // past 100 get it to the right instead.
      fill(255);
      textSize(12);
      int zx = -9;
      int zy = -5;
      if (segmentX>100) zx = segmentSizeX*4 + 5;
      fill(255);
      // Red once the sprite uses more than three non-background colors, counted afresh each frame.
      segmentTmp.countAndPackColors();
      // This block sits inside the column loop, so the count and the text are redone for each of
      // the 12 columns.
      if (segmentTmp.colorCounter>3) fill(255,0,0);
      text(""+segmentTmp.colorCounter,segmentX+zx,segmentY+12+zy);
    }
  }
}



/**
 * Reads level<actualLevel>.json. Entries with attribute 1 may carry background or border. Each
 * attribute-0 entry fills the next playfield slot in order.
 */
public void loadPlayfield(){    
  println("loadPlayfield()");
  
  JSONArray arrValues = new JSONArray();
  
  File f = null;
  String filename = "level"+actualLevel+".json";
  f = new File(filename);
  println("existing: "+f.exists());
  // A missing file is only reported here. The load below then fails and is reported by the catch.
  if (f.exists() == false){
    println("sorry couldn't find file "+filename);
  }
  try {
          arrValues = loadJSONArray(filename);
          int tileIndex = 0;
          for (int i = 0; i < arrValues.size(); i++) {
            JSONObject tile = arrValues.getJSONObject(i); 
            int z = tile.getInt("attribute");
            if (z == 1){
              // Attribute-1 entries such as width and height lack these keys. The exception is
              // swallowed, so only the key that is present takes effect.
              try{
                backgroundColor = tile.getInt("background");
              } catch(Exception e){};            
              try{
                borderColor = tile.getInt("border");
              } catch(Exception e){};
            }
            if (z == 0){
              arrPlayfield[tileIndex] = tile.getInt("tile");  
              tileIndex++;
            }
          } 
  } catch (Exception e){
          println("could not open file");
  }
  
  
    
}

/**
 * Resets every tile to 0. The colors are left as they are.
 */
public void clearPlayfield(){
  for (int z=0;z<arrPlayfield.length;z++){
      arrPlayfield[z]=0;
  }
}
  
/**
 * Pads values below 10 with a leading zero: 5 becomes "05", 12 stays "12".
 */
public String twoDigits(int z){
    String res = z+"";
    if (z<10) res = "0"+res;
    return res;
  }

/**
 * Writes four header objects (background, border, width 20, height 13), then the 260 tiles at
 * indexes 4 to 263. It also writes an assembler file holding the tiles and the two colors.
 */
public void storePlayfield(){
    msg = "Playfield stored "+hour()+":"+twoDigits(minute());
    println("storePlayField()");
    JSONArray arrValues = new JSONArray();
    int startIndex=0;
    JSONObject background = new JSONObject();
    background.setInt("background", backgroundColor);
    background.setInt("attribute", 1);
    arrValues.setJSONObject(startIndex, background);
    startIndex++;
    
    JSONObject border = new JSONObject();
    border.setInt("border", borderColor);
    border.setInt("attribute", 1);
    arrValues.setJSONObject(startIndex, border);
    startIndex++;
    
    JSONObject wjson = new JSONObject();
    wjson.setInt("width", 20);
    wjson.setInt("attribute", 1);
    arrValues.setJSONObject(startIndex, wjson);
    startIndex++;
    
    JSONObject wheight = new JSONObject();
    wheight.setInt("height", 13);
    wheight.setInt("attribute", 1);
    arrValues.setJSONObject(startIndex, wheight);
    startIndex++;
    
    for (int i =0;i<arrPlayfield.length;i++){
      JSONObject tile = new JSONObject();
      tile.setInt("tile", arrPlayfield[i]);
      tile.setInt("attribute", 0);
      arrValues.setJSONObject(startIndex+i, tile);
    }    
    saveJSONArray(arrValues, "level"+actualLevel+".json");
        
    PrintWriter output = createWriter("level"+actualLevel+".asm"); 
    output.println("level_"+actualLevel+":");
    
    // Each run of 20 tiles starts a new .byte line and has no comma after its last value. For
    // example, i=19 ends the first row and i=20 opens the second.
    for (int i =0;i<arrPlayfield.length;i++){
      if (i %20 ==0) output.print("\n             .byte ");
      
      output.print(arrPlayfield[i]);
      if (i%20 !=19) output.print(",");
    }    
    output.println("\nlevel_"+actualLevel+"_colors:");
    output.println("\t\t      .byte "+backgroundColor+","+borderColor);
    
    output.flush(); // Writes the remaining data to the file
    output.close(); // Finishes the file
}



// BLOCK sets
// each sprite occupies 288 entries: 3 colors followed by 252 pixels

public void loadBlocks(){
    // Sprite z starts at JSON index z*288. For example, sprite 2 has its draw, multi1 and multi2
    // colors at 576 to 578 and its pixels at 579 to 830. Indexes 255 to 287 of each stride are
    // neither read nor written.
    msg = "Load sprites "+hour()+":"+twoDigits(minute());
    println("loadBlocks()");
    JSONArray arrValues = new JSONArray();
        
    File f = null;
    String filename = "sprites.json";
    // Any failure, such as a missing file or a short array, stops loading silently. Blocks filled
    // before the failure keep their new data, and the rest keep their old data.
    try{ 
          f = new File(filename);          
          if (f.exists() == false){
            println("sorry couldn't find file "+filename);
          }
          arrValues = loadJSONArray(filename);
          
          
          for (int z=0;z<arrBlocks.length;z++){
            Block blo = arrBlocks[z];
            // The block's index is only assigned here, while loading.
            blo.index=z;
            // Only segment 0 is stored per block, so s runs once.
            for (int s=0;s<1;s++){
              Segment seg = blo.arrSegments[s];
                      
              // load block colors
              JSONObject tilex = arrValues.getJSONObject(z*288); 
              
              seg.colorDraw=tilex.getInt("color");
              tilex = arrValues.getJSONObject(z*288+1); 
              
              seg.colorMulti1=tilex.getInt("color");
              tilex = arrValues.getJSONObject(z*288+2); 
              
              seg.colorMulti2=tilex.getInt("color");
              
              // load the block pixels
              for (int c=0;c<21*12;c++){
                JSONObject tile = arrValues.getJSONObject(z*288+c+3);       
                
                // Pixel c is read from offset c+3, after the three color entries. The values are
                // written into the existing C64Color objects.
                seg.arrColors[c].c64Color = tile.getInt("color");
                
              }
              
            }
          }          
  } catch(Exception e){
  
  }
}

/**
 * Saves all 256 sprites in the 288-per-sprite JSON layout read by loadBlocks. The assembler file
 * covers only the first blocksASMAmount sprites.
 */
public void saveBlocks(){
    msg = "Sprites stored "+hour()+":"+twoDigits(minute());
    JSONArray arrValues = new JSONArray();
    
    for (int z=0;z<arrBlocks.length;z++){
      Block blo = arrBlocks[z];
      for (int s=0;s<1;s++){
        Segment seg = blo.arrSegments[s];
        
        // save blockcolor
        JSONObject pixel0 = new JSONObject();
        pixel0.setInt("color", seg.colorDraw);
        arrValues.setJSONObject(z*288, pixel0);
        
        JSONObject pixel1 = new JSONObject();
        pixel1.setInt("color", seg.colorMulti1);
        arrValues.setJSONObject(z*288+1, pixel1);
        
        JSONObject pixel2 = new JSONObject();
        pixel2.setInt("color", seg.colorMulti2);
        arrValues.setJSONObject(z*288+2, pixel2);
        
        
        // save the block pixels
        for (int c=0;c<21*12;c++){
          int col = seg.arrColors[c].c64Color;
          JSONObject pixel = new JSONObject();
          pixel.setInt("color", col);
          arrValues.setJSONObject(z*288+c+3, pixel);
        }
      }
    }
    saveJSONArray(arrValues, "sprites.json");
    
        
    PrintWriter output = createWriter("sprites.asm"); 
    output.println("sprites:");
        
    // Each sprite label is followed by its 63 packed bytes: 21 rows of 3 bytes, 4 pixels per byte.
    for (int z=0;z<blocksASMAmount;z++){
      
      output.println("\nsprite"+z+":");
      
      Block blo = arrBlocks[z];
      
      for (int s=0;s<1;s++){
        Segment seg = blo.arrSegments[s];
        output.println("\t\t.byte "+seg.getColorNumbersAsm());
      }
    }
    output.println("sprites_colors:");
        
    // A second table lists each sprite's draw, multi1 and multi2 colors, in the same order as the
    // sprite table.
    for (int z=0;z<blocksASMAmount;z++){
      
      output.println("\nspritecolor"+z+":");
      
      Block blo = arrBlocks[z];
      
      for (int s=0;s<1;s++){
        Segment seg = blo.arrSegments[s];
        output.println("\t\t.byte "+seg.getColorNumbers_Colors_Asm());
      }
    }
    
    output.flush(); // Writes the remaining data to the file
    output.close(); // Finishes the file
}


public void changeDone(){
}

/**
 * Copies the tiles into a second array and the colors into the i-prefixed fields, so
 * pastePlayfield can restore both.
 */
public void copyPlayfield(){
  for (int z=0;z<arrPlayfield.length;z++){
    arrCopyPastePlayfield[z]=arrPlayfield[z];
  }
  ibackgroundColor=backgroundColor;
  iborderColor=borderColor;
}

public void pastePlayfield(){
  for (int z=0;z<arrPlayfield.length;z++){
    arrPlayfield[z]=arrCopyPastePlayfield[z];
  }
  backgroundColor=ibackgroundColor;
  borderColor=iborderColor;
}

/**
 * Fixes the window at 1280×864. Every screen position in draw() is an absolute pixel value within
 * it.
 */
public void settings(){
  size(1280,864);
}

/**
 * Starts the sketch by its class name, with any command-line arguments appended after it.
 */
public static void main(String[] passedArgs){
  String[] appletArgs = {"sketch_64SpriteEditor"};
  if (passedArgs != null){
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}

  /**
   * Holds four segments, but only segment 0 is drawn, saved and packed. The methods that apply to
   * all four require initBlock to have run first.
   */
  class Block {
   public int index=-1; 
   public Segment[] arrSegments = new Segment[4];
   
   public void clear(){
     arrSegments[0].initColors();
     arrSegments[1].initColors();
     arrSegments[2].initColors();
     arrSegments[3].initColors();
   } 
   
   public void changeColor(int fromCol,int toCol){
     arrSegments[0].changeColorSegment(fromCol,toCol);
     arrSegments[1].changeColorSegment(fromCol,toCol);
     arrSegments[2].changeColorSegment(fromCol,toCol);
     arrSegments[3].changeColorSegment(fromCol,toCol);
   } 
   
   public void randIt(){
     arrSegments[0].randomize();
     arrSegments[1].randomize();
     arrSegments[2].randomize();
     arrSegments[3].randomize();
   } 
   
   public void updateFrom(Block updateFrom){
     for (int r=0;r<4;r++){
       arrSegments[r].updateFrom(updateFrom.arrSegments[r]);
     }
   }
   
   /**
    * Clamps only the combined index into 0..251. An off-grid x therefore spills into a
    * neighbouring row: x=12, y=0 gives index 12, which is pixel (0,1).
    */
   public C64Color getBlockColor(int x,int y){
     int rx = x;
     int ry = y;
     int tx = rx + ry * 12;
     if (tx<0) tx = 0;
     if (tx>252-1) tx = 252-1;
     
     return arrSegments[0].arrColors[tx];
   }
    
   /**
    * Clamps each axis on its own before the lookup, so reads past an edge return the edge pixel.
    * For example, (15,-3) reads (11,0).
    */
   public int getBlockPixel(int x,int y){
     if (x<0) x=0;
     if (x>=12) x=12-1;
     if (y<0) y=0;
     if (y>=21) y=21-1;
     C64Color pixelColor = getBlockColor(x,y);
     return pixelColor.c64Color;
   } 
   
   /**
    * Callers in draw() keep x in 0..11 and y in 0..20, so the combined clamp in getBlockColor is
    * enough for them.
    */
   public void setBlockPixel(int x,int y,int val){
     C64Color pixelColor = getBlockColor(x,y); 
     pixelColor.c64Color = val;
   } 
  }

  /**
   * One 12×21 multicolor sprite: 252 pixels stored row by row, its three colors, and 63 packed
   * bytes after countAndPackColors.
   */
  class Segment {
   /**
    * Color slots written to the packed data: draw color as bits 10, multi1 as 01, multi2 as 11.
    */
   int colorDraw = 0;
   int colorMulti1 = 0;
   int colorMulti2 = 0;
   /**
    * Set by countAndPackColors: the number of distinct non-background colors found, and whether
    * that number is 3 or fewer.
    */
   int colorCounter = 0;   
   boolean colorsFit = true;
   
    public C64Color[] arrColors = new C64Color[21*12];
    /**
     * Packed sprite bytes. countAndPackColors writes the first 63.
     */
    public int[] arrCompressedColors = new int[66];
  
    /**
     * Creates new pixel objects rather than recoloring the old ones, and uses whatever
     * backgroundColor is at call time.
     */
    public void initColors(){
      for (int p=0;p<21*12;p++){
        C64Color c64col = new C64Color();
        c64col.c64Color = backgroundColor;
        arrColors[p] = c64col;
      }
    }
  
    public void randomize(){
      for (int p=0;p<21*12;p++){
          arrColors[p] = new C64Color();
          // random(8) yields a float in [0,8), which truncates to a color in 0..7.
          float rnd = random(8);
          arrColors[p].c64Color = PApplet.parseInt(rnd);
      }
    }
    
    public void updateFrom(Segment source){
      for (int p=0;p<21*12;p++){        
        // Values are copied into this segment's own objects. The source's C64Color instances are
        // not shared.
        arrColors[p].updateColors(source.arrColors[p]);
      }
      colorDraw=source.colorDraw;
      colorMulti1=source.colorMulti1;
      colorMulti2=source.colorMulti2;
      countAndPackColors();
    }
    
    /**
     * Writes outside the 12×21 area are ignored. getPixel returns -1 for them, and flood fill
     * relies on this.
     */
    public void setPixel(int x,int y,int val){
      if (x<0 || x>11 || y<0 || y>20) return;
      arrColors[x+y*12].c64Color = val;
    }
    
    public int getPixel(int x,int y){
      if (x<0 || x>11 || y<0 || y>20) return -1;
      return arrColors[x+y*12].c64Color;
    }
    
    /**
     * Replaces every pixel equal to fromCol with toCol.
     */
    public void changeColorSegment(int fromCol,int toCol){
      for (int p=0;p<21*12;p++){
        C64Color con = arrColors[p];
        if (con.c64Color == fromCol) {
          con.c64Color = toCol;
        }
      }
    }
    
    public void countAndPackColors(){      
      // count different colors and check for composition against backgroundcolor
      
      colorsFit=true;
      // Collects the distinct non-background colors; more than 3 clears colorsFit and turns
      // the on-screen counter red.
      int[] arrColUsed = new int[16];
      int usedCount = 0;
      for (int p=0;p<21*12;p++){
        
        C64Color colorVal = arrColors[p];
        // Pixels in the background color are not counted, since they cost no color slot.
        if (colorVal.c64Color != backgroundColor){
          boolean found = false;
          for (int r=0;r<usedCount;r++){
            int used = arrColUsed[r];
            if (used == colorVal.c64Color){// used already  
              found=true;
              break;
            }
          }
          if (found==false){
            // the color is unused now
            arrColUsed[usedCount]=colorVal.c64Color;
            usedCount++;
          }
        }
      }
      
      // pack 4 pixels of 2 bits each into one byte
      for (int p=0;p<21;p++){
        // Row p is packed into 3 bytes of 4 pixels each, with the leftmost pixel in the top two
        // bits. Codes 2,1,3,0 give 128+16+12+0 = 156.
        for (int z=0;z<3;z++){
        
        
        int code0 = encode2Bit(arrColors[p*12 + z*4+0].c64Color);
        int code1 = encode2Bit(arrColors[p*12 + z*4+1].c64Color);
        int code2 = encode2Bit(arrColors[p*12 + z*4+2].c64Color);
        int code3 = encode2Bit(arrColors[p*12 + z*4+3].c64Color);
                
        int val0 = code0 << 6;
        int val1 = code1 << 4;
        int val2 = code2 << 2;
        int val3 = code3;
        // Byte index p*3+z follows the row order of the pixels, so row 1 starts at byte 3.
        arrCompressedColors[p*3+z]=val0 | val1 | val2 | val3;
        }
      }
      colorCounter=usedCount;
      if (usedCount>3) colorsFit=false;
    }
    
    /**
     * Checks are made in order, so if a slot color equals backgroundColor it encodes as 0. A color
     * in none of the slots also becomes 0, the background.
     */
    public int encode2Bit(int colx){
        if (colx == backgroundColor) return 0;        
        if (colx == colorDraw) return 2;
        if (colx == colorMulti1) return 1;
        if (colx == colorMulti2) return 3;
        return 0;
    }
    
    /**
     * Three color numbers, then the 63 packed bytes with a line break every 3 bytes, that is once
     * per sprite row. A warning is appended when more than three colors are used.
     */
    public String getColorNumbers(){  
      countAndPackColors();
      String str="";
      str=str+colorDraw+","+colorMulti1+","+colorMulti2+",  \n    ";
      for (int u=0;u<21*3;u++){
        if (u!=0 && u%3==0) str=str+"\n";
        str=str+arrCompressedColors[u];
        str=str+",";
      }
      if (colorsFit==false) str=str+">3 colors!";
      return str;
    }
    
        /**
         * The 63 packed bytes joined by commas with no trailing comma, repacked first so they
         * match the current pixels.
         */
        public String getColorNumbersAsm(){  
      countAndPackColors();
      String str="";
      for (int u=0;u<21*3;u++){
        str=str+arrCompressedColors[u];
        if (u<21*3-1) str=str+",";
      }
      return str;
    }
    
    /**
     * Repacks before formatting, though only the three color numbers go into the string.
     */
    public String getColorNumbers_Colors_Asm(){
      countAndPackColors();
      String str="";
      
      str=str+"  "+colorDraw+","+colorMulti1+","+colorMulti2+" ";
      
      return str;
    }    
    
  }
  
  /**
   * One sprite pixel. c64Color is the C64 palette index, or 42 while a fill is pending.
   */
  class C64Color {
    int c64Color=0;
    int c64RealColor=0;
    
    /**
     * Processing reads a small int passed to fill as a gray level, so this sets a gray fill, not
     * the palette color.
     */
    public void setFillColor(){
      fill(c64Color);
      
    }
    public void updateColors(C64Color copy){      
      c64Color = copy.c64Color;
      c64RealColor = copy.c64RealColor;
    }
  }
  
  /**
   * Plain RGB triple for palette lookups. init takes its arguments in red, blue, green order,
   * unlike the constructor.
   */
  class Color {
    int r=0;
    int b=0;
    int g=0;
    public Color(int rri,int ggi,int bbi){
      r=rri;
      b=bbi;
      g=ggi;
    }
    public void init(int rri,int bbi, int ggi){
      r=rri;
      b=bbi;
      g=ggi;
    }
  }
}
