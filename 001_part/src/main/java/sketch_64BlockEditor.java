/*
 * A Processing sketch that edits 8x16-pixel blocks, each made of four 4x8 segments whose pixels
 * hold palette indices, and lays them out on a 20x13 playfield of block numbers. draw() runs once
 * per frame and both renders and handles input: the load/save and level buttons, the palette
 * pickers, the sheet of all 256 blocks, an enlarged edit view of the selected block with its
 * tools, an info panel of packed bytes, and two views of the playfield. Segments pack their pixels
 * into 2-bit row bytes against the shared backgroundColor, so changing that colour changes the
 * packing. Blocks persist through blocks.json and blocksall.asm, and each level through a JSON
 * file and an .asm file named after actualLevel. setup must create every block before loadBlocks
 * writes into it.
 */
import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class sketch_64BlockEditor extends PApplet {

/**
 * Mutable holder for one pixel's palette index. getBlockColor hands out the holder itself, so
 * writing c64Color through that reference changes the pixel in place.
 */
class C64Color
{ 
  int c64Color =0;
  int c64RealColor=0;
  /**
   * The fill set here is replaced straight after in drawSegment by the RGB fill taken from
   * getColor.
   */
  public void setFillColor()
  {
    fill(c64Color);
  }
  
  /**
   * Copies both values into this existing holder instead of sharing the other one, so the two
   * pixels stay independent and references to this holder stay valid.
   */
  public void updateColors(C64Color copy)
  {
     c64Color = copy.c64Color;
     c64RealColor = copy.c64RealColor;
  }
}

/**
 * One 4x8 pixel part of a block, stored as x+y*4. It holds derived data: colour roles, colour
 * count and packed row bytes. These are only current after countAndPackColors.
 */
class Segment
{
 
 /**
  * Colour roles from the last countAndPackColors. encode2Bit maps background to 0, colorMulti1 to
  * 1, colorMulti2 to 2 and colorDraw to 3.
  */
 int colorDraw=0;
 int colorMulti1=0;
 int colorMulti2=0;
 /**
  * Number of distinct non-background colours found by the last pack. It can exceed 3, and
  * drawSegment turns its label red when it does.
  */
 int colorCounter=0;
 boolean colorsFit=true;
 
   /**
    * 32 holders indexed x+y*4 with x in 0-3 and y in 0-7. Entries stay null until initColors or
    * randomize fills them.
    */
   public C64Color[] arrColors = new C64Color[8*4]; 
   /**
    * One value per pixel row, with four 2-bit codes and the leftmost pixel in the top two bits, so
    * each value is 0-255.
    */
   public int[] arrCompressedColors = new int[8];
 
   /**
    * Allocates fresh holders set to the current backgroundColor, so the segment is blank in
    * whatever colour is background at the time of the call.
    */
   public void initColors()
   {
     for (int p = 0; p < 8*4; p++)
       { 
         C64Color c64col = new C64Color();
         c64col.c64Color=backgroundColor;
         arrColors[p] = c64col;
      } 
   }
   
   public void randomize()
   {
      for (int p = 0; p < 8*4; p++)
       { 
         // Fresh C64Color objects replace the old ones. References obtained before randomize no
         // longer point at this segment.
         arrColors[p] = new C64Color();
         // random(8) returns a float in [0,8), and truncation makes it 0-7, so only the first
         // eight palette entries ever appear.
         float rnd = random(8);
         arrColors[p].c64Color=PApplet.parseInt(rnd);
      } 
   }
 
   /**
    * Copies values pixel by pixel into this segment's own holders, then repacks so the roles and
    * row bytes match the new pixels. Both segments must already be initialised.
    */
   public void updateFrom(Segment source)
   {
      for (int p = 0; p < 8*4; p++)
       { 
         arrColors[p].updateColors( source.arrColors[p] );
       }
       countAndPackColors();
   }
   
   /**
    * Coordinates outside 4x8 are ignored, which lets the flood fill write to neighbours of edge
    * pixels without checking bounds first.
    */
   public void setPixel(int x, int y, int val)
   {
      if (x<0)
        return;
      if (x>3)
        return;
      if (y<0)
        return;
      if (y>7)
        return;
      arrColors[x+y*4].c64Color=val;
   }
   
   /**
    * Returns -1 outside the 4x8 area. -1 never equals a palette index or the fill marker 42, so
    * neighbour tests in the flood fill fail at the edges.
    */
   public int getPixel(int x, int y)
   {
     if (x<0)
        return -1;
      if (x>3)
        return -1;
      if (y<0)
        return -1;
      if (y>7)
        return -1;
      return arrColors[x+y*4].c64Color;
   }
   
 /**
  * Recolours every pixel holding fromCol in place. When fromCol equals toCol nothing changes.
  */
 public void changeColorSegment(int fromCol, int toCol)
 {
   for (int p = 0; p < 8*4; p++)
   { 
     C64Color con = arrColors[p];
     if (con.c64Color==fromCol)
       con.c64Color=toCol;
   } 
 }
 
 /**
  * Derives the segment's three colour roles and the packed row bytes. Going through the pixels row
  * by row, each non-background colour not yet recorded takes the next free role: draw, then
  * multi1, then multi2. Roles left unfilled keep the background colour. colorCounter and
  * colorsFit report whether more than three colours were used.
  */
 public void countAndPackColors()
 {
   colorsFit=true;
   // Records each distinct non-background value once, in first-seen order, so its length caps how
   // many distinct values can be stored.
   int[] arrColUsed = new int[16];
   int usedCount=0;
   // Roles start as background, so a segment with fewer than three colours leaves its unused roles
   // at background, and encode2Bit returns 0 for background before it checks any role.
   colorDraw = backgroundColor;
   colorMulti1 = backgroundColor;
   colorMulti2 = backgroundColor;
   
   for (int p = 0; p < 8*4; p++)
   { 
     C64Color colorVal = arrColors[p];
     // Background pixels never take a role, so a segment that is entirely background keeps all
     // three roles at background and packs every row to 0.
     if (colorVal.c64Color!=backgroundColor)
     {
       boolean found = false;
       for (int r = 0; r < usedCount; r++)
       {
         int used = arrColUsed[r];
         if (used == colorVal.c64Color)
         {
            found=true;
            break;
         }
       }
       // Only the first time a colour is seen does it get a role. Role order follows scan order
       // (row by row, left to right), so the top-left-most colour becomes colorDraw.
       if (found==false)
       {
          arrColUsed[usedCount]=colorVal.c64Color;
          if (usedCount==0)
            colorDraw=colorVal.c64Color;
          if (usedCount==1)
            colorMulti1=colorVal.c64Color;
          if (usedCount==2)
            colorMulti2=colorVal.c64Color;
          usedCount++;
       }
     }
   }
   
   // This must run after the role scan above, because encode2Bit compares against colorDraw,
   // colorMulti1 and colorMulti2.
   for ( int p = 0; p < 8; p++ ) // Lines
   {
      int code0 = encode2Bit(arrColors[p*4+0].c64Color);
      int code1 = encode2Bit(arrColors[p*4+1].c64Color);
      int code2 = encode2Bit(arrColors[p*4+2].c64Color);
      int code3 = encode2Bit(arrColors[p*4+3].c64Color);
      
      int val0 = (code0 << ( 6 ));
      int val1 = (code1 << ( 4 ));
      int val2 = (code2 << ( 2 ));
      int val3 = (code3); 
      // Example with background 0 and a row of 0,5,5,7, where 5 became colorDraw and 7
      // colorMulti1: the codes are 0,3,3,1, so the byte is 0|48|12|1 = 61.
      arrCompressedColors[p] = val0 | val1 | val2 | val3;
   }
   
   // A fourth or later colour gets no role. encode2Bit returns 0 for it, so it packs exactly like
   // background, and colorsFit flags the segment.
   colorCounter=usedCount;
   if (usedCount>3)
     colorsFit=false;
 }
 
 /**
  * The check order matters: background wins over any role that happens to share its value, and a
  * value that matches no role falls through to 0.
  */
 public int encode2Bit( int colx )
 {
   if (colx==backgroundColor)
     return 0;
   if (colx==colorDraw)
     return 3;
   if (colx==colorMulti1)
     return 1;
   if (colx==colorMulti2)
     return 2;    
   return 0;
 }
 
 /**
  * Calling countAndPackColors first keeps the roles and row bytes in the info line current with
  * any edits.
  */
 public String getColorNumbers()
 {
   // The result is three role numbers, then the eight row bytes, then the marker if more than
   // three colours were used.
   countAndPackColors();
     String str = "";
     str+=colorDraw+","+colorMulti1+","+colorMulti2+",      ";
     for ( int u = 0; u < 8 ; u++)
     {
           str+=arrCompressedColors[u];
           if (u!=7)
             str+=",";
     }
     if (colorsFit==false)
        str+=">3 colors!";
     return str;
 }
 
  /**
   * Builds one .byte line for the asm export: eight row bytes, then colorDraw, then both multi
   * colours merged into one byte, then a trailing 0, for eleven values per segment.
   */
  public String getColorNumbersAsm()
 {
   countAndPackColors();
     String str = "";
     for ( int u = 0; u < 8 ; u++)
     {
           str+=arrCompressedColors[u];
           str+=",";
     }
     // Shift binds tighter than OR, so this is (colorMulti1<<4)|colorMulti2. For example, multi1 7
     // and multi2 2 give 112|2 = 114.
     int multimerge = colorMulti1<<4 | colorMulti2;
     str+="  "+colorDraw+","+multimerge+"/*multi 1+2 */,"+0;
     str+=" \n ";
     return str;
 }
     
}

/**
 * An 8x16 block of four segments: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. The
 * entries are null until initBlock fills them, and index stays -1 until loadBlocks numbers the
 * block.
 */
class Block
{
  public int index = -1;
  public Segment[] arrSegments = new Segment[4];
  
  /**
   * Resets all four segments through initColors, so their pixels are replaced by new holders set
   * to the current background.
   */
  public void clear()
  {
    arrSegments[0].initColors();
    arrSegments[1].initColors();
    arrSegments[2].initColors();
    arrSegments[3].initColors();
  }
  
    // from to to
 public void changeColor(int fromCol, int toCol)
 {
     arrSegments[0].changeColorSegment( fromCol, toCol );
     arrSegments[1].changeColorSegment( fromCol, toCol );
     arrSegments[2].changeColorSegment( fromCol, toCol );
     arrSegments[3].changeColorSegment( fromCol, toCol );
 }
 
  public void randIt()
  { 
    arrSegments[0].randomize();
    arrSegments[1].randomize();
    arrSegments[2].randomize();
    arrSegments[3].randomize();
  }
  
  /**
   * Value copy, segment by segment, so the clipboard and the sheet block never share pixel holders
   * and later edits to one leave the other unchanged.
   */
  public void updateFrom(Block updateFrom)
  { 
    for (int r=0;r<4;r++)
    {
      arrSegments[r].updateFrom( updateFrom.arrSegments[r] );
    }
  }
  
    /**
     * Maps block coordinates (x 0-7, y 0-15) to a segment and a local index. For example, x=5,
     * y=10 gives rx=1, segment 3, ry=2 and index 1+2*4=9. Other coordinates are not checked.
     */
    public C64Color getBlockColor( int x, int y )
    {
      int segmentindex=0;
      int rx=x;
      if (x>3) rx-=4;
      int ry=y;
      if (y<8)
       {
        segmentindex=0;       
        if (x>3)
          segmentindex=1;
       } 
      else
      {
        segmentindex=2;
        ry-=8;
        if (x>3)
          segmentindex=3;
      }
      // Returns the live holder rather than a copy, which is what lets setBlockPixel write through
      // it.
      return arrSegments[segmentindex].arrColors[rx+ry*4];
    }
  
    public int getBlockPixel( int x, int y )
    {
      C64Color pixelColor = getBlockColor(x,y);
      return pixelColor.c64Color;
     
    }

    public void setBlockPixel( int x, int y, int val )
    {
      C64Color pixelColor = getBlockColor(x,y);
      pixelColor.c64Color=val;
    }
    
}

float version = 0.72F;
/**
 * Only the first blocksASMAmount blocks go into blocksall.asm, while blocks.json always holds
 * every block.
 */
int blocksASMAmount = 144; // amount of blocks which are really used in your game, not a problem to set to max: 256

/**
 * arrTools and arrToolsName are parallel arrays: the code is matched on click and the name is
 * drawn. An "nl" name starts a new button row instead of drawing a button.
 */
String[] arrTools = { "d", "f", "nl", "c", "r", "cp", "pa", "nl", "flx", "fly", "ml", "mu" };
String[] arrToolsName = { "draw", "fill", "nl", "clear", "rnd", "copy", "paste", "nl", "<>", "^v", "|<", "^_" };
int[] arrToolType = { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
/**
 * Only "d" and "f" are kept as a selected tool. Every other tool acts once on the click that hits
 * it.
 */
String toolSelected = "d"; // draw
/**
 * Button order for the level bar. Values below 42 select a level file, 42-45 are the save, clear,
 * copy and paste actions, and the bar wraps to a second row when it reaches level 21.
 */
int[] arrLevels = { 43, 44, 45, 0 , 1,2,3,4,5,6,7,8,9, 10,11,12,13,14,15,16,17, 18,19,20,21,22,23,24,25, 26,27,28,29,30,31,32,33,34, 35,36,37,38,39,40,42 };
/**
 * Each cell holds a block number used directly as an index into arrBlocks, so values must stay
 * within 0-255.
 */
int[] arrPlayfield = new int[20 * 13]; // x+y*20
int[] arrCopyPastePlayfield = new int[20 * 13]; // x+y*20
/**
 * 256 blocks, drawn on the sheet as 8 columns by 32 rows.
 */
Block[] arrBlocks = new Block[8*32]; 
int selectedBlock = 1;
Block copypasteBlock = new Block(); 
int selectedSegment = 0;
int paintColor = 1;
/**
 * Shared by the whole sketch: it is the colour that counts as empty when packing segments, the
 * colour new segments are filled with, the screen background, and a value stored in each level
 * file.
 */
int backgroundColor = 0;
int borderColor =0;
/**
 * Copies taken by copyPlayfield and restored by pastePlayfield. They are 0 until the first copy.
 */
int ibackgroundColor = 0;
int iborderColor =0;
/**
 * A palette grid indexed [row][column], where -1 marks a cell that draws nothing and cannot be
 * clicked.
 */
int[][] arrColorfield={ 
                                                        { 0,11,12,15,1},
                                                        { -1,-1,6,14,3},
                                                        { -1,-1,5,13,7},
                                                        { -1,-1,4,10,8},
                                                        { -1,-1,-1,2,9},
                                                        { -1,-1,-1,4,-1} };

int editorMode = 1;
/**
 * Top-left playfield cell shown by the zoomed view. Clicks on the playfield and the arrow keys
 * change it.
 */
int startXFocus=3;
int startYFocus=2;
int offsetRightY = 25;
/**
 * Status text drawn at the top right; the load and store routines set it.
 */
String msg="Started up";

/**
 * Plain RGB triple used to turn a palette index into fill values.
 */
class Color 
{
 int r=0;
 int b=0;
 int g=0;
 public Color(int rr,int gg,int bb)
 {
   r=rr;
   b=bb;
   g=gg;
 }
 public void init(int rr,int bb,int gg)
 {
   r=rr;
   b=bb;
   g=gg;
 }
}

  //REAL COLOR
Color[] arrCol  = {};
int[]   c64Colors  = {   0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13,  14,  15    };
/**
 * RGB for each palette index 0-15, filled in by setup.
 */
Color[] c64ColorRGB = new Color[16];

int posX=0;
int posY=50;
/**
 * Mouse state from the previous frame. One-shot buttons act only when the mouse is pressed now and
 * was not then, so holding the button down fires the action once.
 */
boolean mousePressedHistory = false;
 
 /**
  * Builds all blocks and the clipboard before loadBlocks writes into their segments, and fills the
  * RGB table before the first frame calls getColor.
  */
 public void setup() 
  {
    for (int z=0;z<arrBlocks.length;z++)
    {
      Block blockO = new Block();
      arrBlocks[z]=blockO;
      initBlock(blockO);         
    }
    initBlock(copypasteBlock);
    for (int o=0;o<arrPlayfield.length;o++)
    {
      arrPlayfield[o]=0;
    }
     c64ColorRGB[ 0]= new Color(0,0,0);  
     c64ColorRGB[ 1]= new Color(255,255,255);  
     c64ColorRGB[ 2]= new Color(136,  0,  0);  
     c64ColorRGB[ 3]= new Color(170,255,238);  
     c64ColorRGB[ 4]= new Color(204, 68,204);  
     c64ColorRGB[ 5]= new Color(0,204, 85);    
     c64ColorRGB[ 6]= new Color(0,  0,170);  
     c64ColorRGB[ 7]= new Color(238,238,119);  
     c64ColorRGB[ 8]= new Color(221,136, 85);  
     c64ColorRGB[ 9]= new Color(102, 68,  0);  
     c64ColorRGB[10]= new Color(255,119,119);  
     c64ColorRGB[11]= new Color(51, 51, 51);    
     c64ColorRGB[12]= new Color(119,119,119);  
     c64ColorRGB[13]= new Color(170,255,102);  
     c64ColorRGB[14]= new Color(0,136,255);    
     c64ColorRGB[15]= new Color(187,187,187);  
   
     loadBlocks();
     loadPlayfield();
  }

/**
 * Index 42, the flood-fill marker, is shown as colour 3 instead of reading past the 16-entry
 * table.
 */
public Color getColor(int index)
{
   if (index==42)
     index=3;
   return c64ColorRGB[index]; 
}


/**
 * Each frame draws everything and handles clicks in screen order. Settings changed by an earlier
 * widget, such as backgroundColor, are already in effect for the widgets drawn after it in the
 * same frame.
 */
public void draw() {
  
  Color backgroundRGB = getColor(backgroundColor);
  fill(backgroundRGB.r,backgroundRGB.g,backgroundRGB.b);
  background(backgroundRGB.r,backgroundRGB.g,backgroundRGB.b);
  
  
  fill(0,0,0);
 
  rect(0,0,500,50);
  fill(255);
  textSize(40);
  text("CBE C64_BLOCK_EDITOR "+version,0,40);
  
     fill(0);
     rect(10,65,700,20);
     fill(255);
     textSize(16);
     text("BLOCK_EDITOR                                                           BLOCKS                                                                            PLAYFIELD" ,10,80);
  
  
  String[] arrToolsBlocks = { "load", "save" };
  int bsx = 450;
  int bsy = 62;
  for (int z=0;z<arrToolsBlocks.length;z++)
  {
     String namexyz = arrToolsBlocks[z];
     fill(80,80,80);
     rect(bsx,bsy,50,20);
     fill(255);
     text(namexyz,bsx,bsy+20);
     // Load and save are one-shot, so a held click does not reload or rewrite the file every
     // frame.
     if ((!mousePressedHistory)&&(mousePressed)&&(mouseX>bsx)&&(mouseX<bsx+40))
     {
         if ((mouseY>bsy)&&(mouseY<bsy+20))
         {
            if (namexyz.equals("load"))
              loadBlocks();
            if (namexyz.equals("save"))
              saveBlocks();
         }      
     }
     bsx+=60;
  }
  
  int levx = 680;
  int levy = 60;
  for (int z=0;z<arrLevels.length;z++)
  {
     int level = arrLevels[z];
     // Level 21 starts a second row, moved right and down.
     if (level==21)
     {
         levy+=30;
         levx=760;
     }
     int btnSize=45;
     
     // The numbered level buttons are 20 px wide and the action buttons 45 px.
     if (level<42)
       btnSize=20;
     fill(80,80,80);
     rect(levx,levy,btnSize-4,20);
      String tx = "" + level;
      if (level==42) tx="save";
      if (level==43) tx="clear";
      if (level==44) tx="copy"; 
      if (level==45) tx="paste";
      fill(255);
      
     if (actualLevel == level) fill(255,0,0);
     textSize(14);
     if ((level<42)&&(level>9))
       textSize(10);
     text(tx,levx+4,levy+20);
     if ((!mousePressedHistory)&&(mousePressed)&&(mouseX>levx)&&(mouseX<levx+btnSize))
       if ((mouseY>levy)&&(mouseY<levy+20))
        {
            // Clearing before loading means cells the file does not supply stay 0 rather than
            // keeping the previous level's blocks.
            if (level<42)
            {
               actualLevel=level;
               clearPlayfield();
               loadPlayfield();
            }
            else
            {
              if (level==42)
                storePlayfield();
              
              if (level==43)
                 clearPlayfield();
                 
              if (level==44)
                 copyPlayfield();
                  
               if (level==45)
                 pastePlayfield();           
            }
        }
     levx+=btnSize;
  } 
  
    text("BACKGROUND "+backgroundColor+"\nBORDERCOLOR "+borderColor,620, 550+offsetRightY);
    // Two rows of 16 swatches: row 0 sets backgroundColor and row 1 sets borderColor. They react
    // while the mouse is held, without edge detection.
    for (int z=0;z<2;z++)
    {
      for (int h=0;h<16;h++)
      {
          Color aco = getColor(h);
          int acolSizeX = 20;
          int acolSizeY =20;
          int acolX = 770+h*(acolSizeX+4);
          int acolY = 536+z*30 + 5 + offsetRightY;
          if (mousePressed)
          {
            if (mouseX>acolX)
              if (mouseX<acolX+acolSizeX)
                if ((mouseY>acolY-acolSizeY/2)&&(mouseY<acolY+acolSizeY/2))
                {
                  if (z==0)
                     backgroundColor=h;
                  if (z==1)
                     borderColor=h;
                }
          }
          fill(aco.r,aco.g,aco.b);
          if ((z==0)&&(backgroundColor==h))
          {
            fill(255,0,0);
            circle(acolX+acolSizeX/2,acolY+4,acolSizeX+4);
          }
          if ((z==1)&&(borderColor==h))
          {
            fill(255,0,0);
            circle(acolX+acolSizeX/2,acolY+4,acolSizeX+4);
          } 
          fill(aco.r,aco.g,aco.b);
          circle(acolX+acolSizeX/2,acolY+4,acolSizeX);
      }
    }
    textSize(10);
    
    int blockX = posX + 298;
    int blockY = posY + 50;
    
    int blockSize = 32;
    
    fill(255,255,255,100);
    rect(blockX-1,blockY-1,blockSize*8+2,500);
    
    // Sheet layout: column x%8 and row x/8. For example, block 19 is drawn at column 3, row 2,
    // that is 96 px right and 64 px down from the sheet origin.
    for (int x=0;x<arrBlocks.length;x++)
    {
      fill(255);
      int sizeBlockX = 8;
      int t = blockX+(x%sizeBlockX)*blockSize;
      int tt = blockY+ (x/sizeBlockX)*blockSize;
      Block block = arrBlocks[x];
      // Pixel cells of 4x2 px make the 8x16 pixels fill a 32x32 square.
      drawBlock( 0, block  , t,tt, blockSize/8,blockSize/16 );
      if (x==selectedBlock)
      {
        fill(256,0,0);
        rect(t,tt,5,5);
        rect(t+blockSize-5,tt,5,5);
      }
      if (mousePressed)
      { 
        if ((mouseX>t)&&(mouseX<t+blockSize))
        {
          if ((mouseY>tt)&&(mouseY<tt+blockSize))
          {
            // Selection reacts while the mouse is held, so dragging across the sheet selects the
            // last block passed over.
            selectedBlock = x;
          }
        }
      }
    } 
    
      int selectedBlockX = 10;
      int selectedBlockY =  posY +50;
      
      fill(255);
      stroke(255);
      int sizeX = 256;
      int sizeY = 256;
      
      
      selectedSegment = 0;
      int segmentX = selectedBlockX;
      int segmentY = selectedBlockY;
      // 256/2/4 = 32 and 256/2/8 = 16, so the enlarged pixels are 32x16 and the whole block spans
      // 256x256.
      int segmentSizeX = sizeX / 2  / 4;
      int segmentSizeY = sizeY / 2  / 8;
      
      Block blockXY = arrBlocks[selectedBlock];
      Segment   segment = blockXY.arrSegments[selectedSegment];
      
          color(150,150,150,100);
          rect(segmentX-2,segmentY-2,sizeX+4,sizeY+4);
       
          // Mode 5 is the editing mode: drawSegment paints on clicks and drawBlock adds the
          // segment divider lines.
          drawBlock( 5, blockXY  , segmentX,segmentY, sizeX/2  / 4, sizeY/2  / 8);
          if (((mouseX<400)&&(mouseY<400))&&(toolSelected=="f"))
                 text("fill",mouseX+20,mouseY+10);
         
         // Tools
         int ux = selectedBlockX;
         int uy = segmentY + 260;
         for (int z=0;z<arrToolsName.length;z++)
         {
            String toolx = arrToolsName[z];
            String toolxcode = arrTools[z];  
            int toolsizeX = 50;
            int toolsizeY = 20;
            // An "nl" entry moves the cursor to the start of the next row and draws no button.
            if (toolx=="nl")
            {
               ux=10;
               uy+=toolsizeY+2;
            }
            else
            {
              if ( (!mousePressedHistory) && (mousePressed)&&(mouseX>ux)&&(mouseX<ux+toolsizeX))
              {
                if ((mouseY>uy)&&(mouseY<uy+toolsizeY))
                {
                  print(toolx);
                  if (toolxcode=="d") toolSelected=toolxcode;
                  if (toolxcode=="f") toolSelected=toolxcode;
                  
                  if (toolxcode=="c")
                  {
                    print("clear");
                    Block blockXYT = arrBlocks[selectedBlock];
                    blockXYT.clear();
                    changeDone();
                  }
                  if (toolxcode=="r")
                  {
                    print("random");
                    Block blockXYT = arrBlocks[selectedBlock];
                    blockXYT.randIt();
                    changeDone();
                  }
                  
                  if (toolxcode=="flx")
                  {
                    print("flipx");
                     Block blockXYT = arrBlocks[selectedBlock]; 
                     Block tempXY = new Block();
                     initBlock(tempXY);
                     // Copies into a temporary block first, because mirroring in place would
                     // overwrite pixels that have not been read yet.
                     for (int x=0;x<8;x++)
                     {
                        for (int y=0;y<16;y++)
                        {
                                  tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y)); 
                         }
                      }
                      
                    for (int x=0;x<8;x++)
                    {
                      for (int y=0;y<16;y++)
                      {
                              // Column x goes to 7-x, mirroring left and right.
                              blockXYT.setBlockPixel(7-x,y,   tempXY.getBlockPixel(x,y) ); 
                       }
                    }
                    changeDone();
                  }
                  
                  if (toolxcode=="fly")
                  {
                    print("flipy");
                     Block blockXYT = arrBlocks[selectedBlock]; 
                     Block tempXY = new Block();
                     initBlock(tempXY);
                     for (int x=0;x<8;x++)
                     {
                        for (int y=0;y<16;y++)
                        {
                                  tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y)); 
                         }
                      }
                    for (int x=0;x<8;x++)
                    {
                      for (int y=0;y<16;y++)
                      {
                              // Row y goes to 15-y, mirroring top and bottom.
                              blockXYT.setBlockPixel(x,15-y,   tempXY.getBlockPixel(x,y) ); 
                       }
                    }
                    changeDone();
                  }
                  
                    if (toolxcode=="ml")
                     {
                        print("moveleft");
                        Block blockXYT = arrBlocks[selectedBlock]; 
                        Block tempXY = new Block();
                        initBlock(tempXY);
                        for (int x=0;x<8;x++)
                        {
                             for (int y=0;y<16;y++)
                             {
                                 tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y)); 
                             }
                         }
                        for (int x=0;x<8;x++)
                        {
                          for (int y=0;y<16;y++)
                          {
                             // Shift left with wrap-around: column 0 reappears as column 7.
                             if (x==7)
                             {
                                blockXYT.setBlockPixel(7,y,tempXY.getBlockPixel(0,y) ); 
                             }
                             else
                             {
                                blockXYT.setBlockPixel(x,y,   tempXY.getBlockPixel(x+1,y) ); 
                             }
                           }
                        }
                        changeDone();  
                      }
                      
                      if (toolxcode=="mu")
                      {
                        print("moveup");
                        Block blockXYT = arrBlocks[selectedBlock]; 
                        Block tempXY = new Block();
                        initBlock(tempXY);
                        for (int x=0;x<8;x++)
                        {
                             for (int y=0;y<16;y++)
                             {
                                 tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y)); 
                             }
                         }
                         
                        for (int x=0;x<8;x++)
                        {
                          for (int y=0;y<16;y++)
                          {
                               // Shift up with wrap-around: row 0 reappears as row 15.
                               if (y==15)
                               {
                                 blockXYT.setBlockPixel(x,15,tempXY.getBlockPixel(x,0) ); 
                               }
                               else
                               {
                                 blockXYT.setBlockPixel(x,y, tempXY.getBlockPixel(x,y+1) ); 
                               }
                           }
                        }
                        changeDone();  
                      }
                    
                    if (toolxcode=="cp")
                    {
                      Block blockXYT = arrBlocks[selectedBlock];
                      // Copies values into the clipboard block, so later edits to the sheet block
                      // leave the clipboard as it was.
                      copypasteBlock.updateFrom(blockXYT);
                      changeDone();
                    }
                     
                  if (toolxcode=="pa")
                  {
                    print("paste");
                    Block blockXYT = arrBlocks[selectedBlock];
                    blockXYT.updateFrom(copypasteBlock);
                    changeDone();
                  }
                  
                  if (toolxcode=="ro")
                  {
                    print("rotate");
                    Block blockXYT = arrBlocks[selectedBlock];
                    Block tempXY = new Block();
                    initBlock(tempXY);
                    for (int x=0;x<8;x++)
                    {
                        for (int y=0;y<16;y++)
                        {
                                 tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y)); 
                        }
                    }
                    for (int x=0;x<8;x++)
                    {
                       for (int y=0;y<16;y++)
                       {
                                float t = x*2-7;
                                float tt = y-7;
                                float alpha = atan2(tt, t);
                                alpha+=PI/2;
                                float r = sqrt( t*t+tt*tt);
                                float fx = r*cos(alpha)+8;
                                float fy = r*sin(alpha)+8;
                                if (fx<0) fx=0;
                                if (fy<0) fy=0;
                                if (fx>16) fx=15;
                                if (fy>16) fy=15;
                                int o = tempXY.getBlockPixel(x,y);  
                                blockXYT.setBlockPixel(PApplet.parseInt(fx/2),PApplet.parseInt(fy), o ); 
                         }
                    }
                    changeDone();
                  }
                  
                  
                }
              }
              fill(50);
              rect(ux,uy,toolsizeX,20);
              fill(255);
              if (toolSelected==toolxcode) fill(255,0,0);
              textSize(16);
              text(toolx,ux,uy+16);
              ux = ux + toolsizeX+4;
          }
        }
      
     // Eight swatches per row. For example, h=11 sits at column 3 of row 1.
     int colorLine = 8;
  
     for (int h=0;h<16;h++)
     {
          Color co = getColor(h);
          int colSizeX = 30;
          int colSizeY =30;
          int colX = segmentX + (h%colorLine)*(colSizeX+2);
          int colY = segmentY + segmentSizeY+ 500 + (h/colorLine)*(colSizeY+2);
          if (mousePressed)
          {
            if (mouseX>colX)
              if (mouseX<colX+colSizeX)
                if (mouseY>colY)
                  if (mouseY<colY+colSizeY)
                     paintColor = h;
          }
          fill(co.r,co.g,co.b);
          if (h==paintColor)
          {
            fill(255,0,0);
            rect(colX-3,colY-3,colSizeX+6,colSizeY+6);
          }
          fill(co.r,co.g,co.b);
          rect(colX,colY,colSizeX,colSizeY);
     }
     
      for (int u=0;u<5;u++)
        for (int uu=0;uu<5;uu++)
        {
          // The array is read [row][column], so uu selects the row and u the column.
          int col = arrColorfield[uu][u];
          if (col!=-1)
          {
            Color co = getColor(col);
            fill(co.r,co.g,co.b);
            int colSizeX = 30;
            int colSizeY =30;
            int colX = segmentX + 90 + (u)*(colSizeX+2);
            int colY = segmentY + segmentSizeY+320 + (uu)*(colSizeY+2);
            rect(colX,colY,colSizeX,colSizeX);
            
            
            if (mousePressed)
            {
              if (mouseX>colX)
                if (mouseX<colX+colSizeX)
                  if (mouseY>colY)
                    if (mouseY<colY+colSizeY)
                       paintColor = col;
            }
            if (col==paintColor)
            {
              fill(255,0,0);
              rect(colX-3,colY-3,colSizeX+6,colSizeY+6);
            } 
              
            fill(co.r,co.g,co.b);
            rect(colX,colY,colSizeX,colSizeY);
          }
        }
       // Stored after every one-shot handler has run. The playfield painting below deliberately
       // reacts to a held mouse.
       mousePressedHistory=mousePressed;
     
   fill(0);
   rect(0,700,300,200);
   fill(255);
   String str="INFO: "+selectedBlock;
   Block blockXYSelected = arrBlocks[selectedBlock];
   // getColorNumbers repacks each segment, so this panel also refreshes the colour counts that the
   // edit view reads on the next frame.
   str+="\n"+blockXYSelected.arrSegments[ 0] .getColorNumbers();
   str+="\n"+blockXYSelected.arrSegments[ 1].getColorNumbers();
   str+="\n"+blockXYSelected.arrSegments[ 2].getColorNumbers();
   str+="\n"+blockXYSelected.arrSegments[ 3].getColorNumbers();
   textSize(12); 
   text(str, 10,720); 
   
     //-- levelfield1
     
    int playfieldX = selectedBlockX + 600;
    int playfieldY = posY + 50;
    int playfieldSizeXSegment =32;
     int playfieldSizeYSegment =32;
    int fieldSize = 20;
    
    Color borderRGB = getColor(borderColor);
    fill(borderRGB.r,borderRGB.g,borderRGB.b);
    rect(playfieldX-10,playfieldY-10+offsetRightY,playfieldSizeXSegment*fieldSize+2+20,playfieldSizeYSegment*13+2+20);
    fill(255,255,255,100);
    rect(playfieldX-1,playfieldY-1+offsetRightY,playfieldSizeXSegment*fieldSize+2,playfieldSizeYSegment*13+2);
     // 20 columns by 13 rows of 32 px cells. A click writes selectedBlock into the cell and moves
     // the zoom view so the cell sits about 9 columns and 4 rows in from its corner. For example,
     // cell 47 (column 7, row 2) gives a focus of -2,-2, which is clamped to 0,0.
     for (int o=0;o<arrPlayfield.length;o++)
     {
        int fieldT = arrPlayfield[o];
        int x = playfieldX+(o%fieldSize)*playfieldSizeXSegment;
        int y = playfieldY+ (o/fieldSize)*playfieldSizeYSegment + offsetRightY;
         Block blockXYP = arrBlocks[fieldT];
         // 32/4/2 = 4 and 32/8/2 = 2 give 4x2 pixel cells, so each block fills its 32 px cell.
         drawBlock( 0, blockXYP  , x,y, playfieldSizeXSegment /4/2,playfieldSizeYSegment /8/2 );
         if (mousePressed)
         {
            if (mouseX>=x)
              if (mouseX<x+playfieldSizeXSegment)
                if (mouseY>=y)
                  if (mouseY<y+playfieldSizeYSegment)
                    {
                      arrPlayfield[o] = selectedBlock;
                      startXFocus = (o%fieldSize)-9;
                      startYFocus = (o/fieldSize)-4;
                      if (startXFocus<0) startXFocus=0;
                      if (startYFocus<0) startYFocus=0; 
                    }
         }
     }
     
     // Second, larger view with 48 px cells (6x3 pixels) starting at the focus cell. Cells left of
     // or above the focus are skipped, and the rest are shifted by the focus so the focus cell
     // lands at the view origin.
     int iplayfieldX = selectedBlockX + 600;
     int iplayfieldY = posY +550;
     int iplayfieldSizeXSegment = 48;
     int iplayfieldSizeYSegment = 48;
     
    int ifieldSize = 20;
    
    Color iborderRGB = getColor(borderColor);
    fill(iborderRGB.r,iborderRGB.g,iborderRGB.b);
    rect(iplayfieldX-10,iplayfieldY-10+offsetRightY,iplayfieldSizeXSegment*ifieldSize+2+20,iplayfieldSizeYSegment*13+2+20);
    fill(255,255,255,100);
    rect(iplayfieldX-1,iplayfieldY-1+offsetRightY,iplayfieldSizeXSegment*ifieldSize+2,iplayfieldSizeYSegment*13+2);
  
    int offsetX = startXFocus;
    int offsetY = startYFocus;
  
    for (int o=0;o<arrPlayfield.length;o++)
     {
        int xx= (o%ifieldSize);
        int yy= (o/ifieldSize);
        
        int fieldT = arrPlayfield[o];
        int x = iplayfieldX+((o%ifieldSize)-offsetX)*iplayfieldSizeXSegment;
        int y = iplayfieldY+((o/ifieldSize)-offsetY)*iplayfieldSizeYSegment + offsetRightY;
        
      if (!((xx<startXFocus)||(yy<startYFocus)))
        {
        Block blockXYP = arrBlocks[fieldT];
        drawBlock( 0, blockXYP  , x,y,iplayfieldSizeXSegment /4/2,iplayfieldSizeYSegment /8/2 );
        }
     }
     textSize(18);
     fill(200,200,200);
     text(msg, 1100,20);
}

/**
 * Arrow keys or WASD move the zoom focus one cell. There is no clamping here, so a negative focus
 * shifts the whole view right or down.
 */
public void keyPressed()
{
  if ((keyCode==LEFT)||(key=='a')) startXFocus--;
  if ((keyCode==RIGHT)||(key=='d')) startXFocus++;
  if ((keyCode==UP)||(key=='w')) startYFocus--;
  if ((keyCode==DOWN)||(key=='s')) startYFocus++;
}


/**
 * Has to run on any new Block before use, because arrSegments starts with null entries and every
 * segment method dereferences them.
 */
public void initBlock(Block blockInstance)
{
              for (int h=0;h<4;h++)
                           {
                                  blockInstance.arrSegments[h]= new Segment();
                                  blockInstance.arrSegments[h].initColors();
                           }
}


/**
 * Places the four segments at offsets of 4 pixel widths and 8 pixel heights, so the sizes passed
 * in are for one pixel, not for the whole block.
 */
public void  drawBlock(int modex, Block blockXY, int segmentX, int segmentY,int segmentSizeX,int segmentSizeY)
{
                          fill(255,255,255);
                          rect(segmentX, segmentY,2,2);
                          drawSegment( modex, blockXY.arrSegments[0]  , segmentX,segmentY, segmentSizeX, segmentSizeY);
                          drawSegment( modex, blockXY.arrSegments[1]  , segmentX + segmentSizeX*4,segmentY, segmentSizeX, segmentSizeY);
                          drawSegment( modex, blockXY.arrSegments[2]  , segmentX, segmentY + segmentSizeY*8, segmentSizeX, segmentSizeY);
                          drawSegment( modex, blockXY.arrSegments[3]  , segmentX + segmentSizeX*4,segmentY + segmentSizeY*8, segmentSizeX, segmentSizeY);
                        fill(200,0,0);
            
                        if (modex==5)
                        {
                             color(255);
                             fill(255);
                             stroke(255,255,255,100);
                              line(segmentX + segmentSizeX*4,segmentY,segmentX + segmentSizeX*4,segmentY + segmentSizeY*16);
                             line(segmentX ,segmentY + segmentSizeY*8,segmentX + segmentSizeX*8,segmentY + segmentSizeY*8);
                           noStroke();
                        }
                      
                        
                        // Only the block whose index is 8 gets a red cross, and index is assigned
                        // by loadBlocks.
                        if (blockXY.index == 8) 
                        {
                           stroke(255,0,0);
                           // Uses segmentSizeX*8 for both sides. This is square only because every
                           // caller passes a Y size of half the X size.
                           int blockSize = segmentSizeX * 8;
                           line( segmentX ,segmentY, segmentX + blockSize, segmentY + blockSize );
                           line( segmentX, segmentY + blockSize, segmentX + blockSize, segmentY);
                        }
}


/**
 * Draws one 4x8 segment. In mode 5 it also applies drawing or filling to the pixel under the mouse
 * before drawing it, so an edit shows in the same frame.
 */
public void  drawSegment(int modex, Segment segmentTmp, int segmentX, int segmentY,int segmentSizeX,int segmentSizeY)
{
            fill(255);
              for (int z=0;z<4;z++)
              {
                  for (int zz=0;zz<8;zz++)
                  {
                            int fx = segmentX+ z*segmentSizeX;
                            int fy = segmentY+ zz*segmentSizeY;
                            
                          if (modex==5)
                          {
                            if (mousePressed)
                            {
                              if (mouseX>=fx)
                                if (mouseX<fx+segmentSizeX)
                                  if (mouseY>=fy)
                                    if (mouseY<fy+segmentSizeY)
                                    {
                                        if (toolSelected=="d")
                                        { 
                                          // Draw writes every frame while the mouse is held, so
                                          // dragging paints a stroke.
                                          segmentTmp.arrColors[zz*4+z].c64Color=paintColor;
                                          changeDone();
                                        }
                                        
                                        // Fill runs only on a new press and stays inside this
                                        // segment.
                                        if ((toolSelected=="f")&&(!mousePressedHistory))
                                        { 
                                            int actColor = segmentTmp.getPixel(z,zz);
                                            // Without this return, repainted neighbours would
                                            // still equal actColor and be marked again, and the
                                            // loop below would never end. The return also skips
                                            // drawing the rest of this segment for this frame.
                                            if (actColor==paintColor)
                                                 return;
                                            // 42 marks pixels still waiting to be filled
                                            segmentTmp.setPixel(z,zz,42); 
                                            // Each sweep turns every marked pixel into paintColor
                                            // and marks its four neighbours that still hold the
                                            // original colour. Marks placed right of or below the
                                            // current pixel are handled in the same sweep, and the
                                            // loop ends when a sweep leaves no marks.
                                            while(true)
                                            { 
                                                for (int j=0;j<4;j++)
                                                {
                                                  for (int jj=0;jj<8;jj++)
                                                  {
                                                    int v = segmentTmp.getPixel(j,jj);
                                                    if ( v== 42)
                                                    {
                                                      segmentTmp.setPixel( j, jj, paintColor ); 
                                                      if (segmentTmp.getPixel(j-1,jj)==actColor)
                                                        segmentTmp.setPixel(j-1,jj,42);
                                                      if (segmentTmp.getPixel(j+1,jj)==actColor)
                                                        segmentTmp.setPixel(j+1,jj,42);
                                                      if (segmentTmp.getPixel(j,jj-1)==actColor)
                                                        segmentTmp.setPixel(j,jj-1,42);
                                                      if (segmentTmp.getPixel(j,jj+1)==actColor)
                                                        segmentTmp.setPixel(j,jj+1,42);
                                                    }
                                                  }
                                                }
                                                int count=0;
                                                for (int j=0;j<4;j++)
                                                {
                                                  for (int jj=0;jj<8;jj++)
                                                  {
                                                    if ( segmentTmp.getPixel(j,jj) == 42)
                                                      count++;
                                                  }
                                                }
                                                if (count==0)
                                                {
                                                  changeDone();
                                                  break;  
                                                }
                                                
                                             }
                                            }
                                      }
                                    } 
                           }
                                              
            
                          C64Color col = segmentTmp.arrColors[zz*4+z];
                          col.setFillColor(); 
                          color(col.c64Color*10);
                          Color co = getColor(col.c64Color);
                          fill(co.r,co.g,co.b);
                          rect(fx, fy,segmentSizeX,segmentSizeY); 
                          noStroke();
                  }
             
              // Label with the segment's colour count: red above 3, placed right of segments drawn
              // beyond x=100 and left of the others. The count comes from the last pack, which the
              // info panel ran in the previous frame.
              if (modex==5)
              {
                fill(255);
                textSize(12);
                int zx = -9;
                int zy = -5;
                if ( segmentX>100)
                    zx=segmentSizeX*4+5;
                fill(255);
                if (segmentTmp.colorCounter>3)  fill(255,0,0);
                text(""+segmentTmp.colorCounter,segmentX+zx,segmentY+12+zy);
              }
            }
    
}



/**
 * Reads the current level's JSON file. Entries with attribute 1 carry settings and entries with
 * attribute 0 fill cells in file order. Any exception is caught and reported, and cells filled
 * before it keep their new values.
 */
public void loadPlayfield()
{
  println("loadPlayfield()");
   JSONArray arrValues = new JSONArray( );
   
   File f = null;
   String filename = "level"+actualLevel+".json";
   f = new File(filename);
   println("existing: "+f.exists());
   if (!f.exists())
      println("sorry couldn't find file "+filename);
  
   try
   {
      arrValues = loadJSONArray(filename);
      int tileIndex = 0;
      for (int i = 0; i < arrValues.size(); i++) 
      {
         JSONObject tile = arrValues.getJSONObject(i); 
         int z = tile.getInt("attribute");
         if (z==1)
         {
          // Each key has its own try, so a settings entry without that key, such as the width or
          // height entry, leaves the colour unchanged.
          try
           { 
             backgroundColor = tile.getInt("background");
           }
           catch(Exception e2) {}
           try
           {
             borderColor     = tile.getInt("border");
           }
           catch(Exception e3) {}
         }
         if (z==0)
         {
            // More than 260 tile entries would run past the array; the outer catch stops the load
            // at that point.
            arrPlayfield[tileIndex] = tile.getInt("tile");
            tileIndex++;
         }
       }
    }
    catch(Exception e)
    {
       println("could not open file");
    }
}

public void clearPlayfield()
{
  for (int z=0;z<arrPlayfield.length;z++)
    arrPlayfield[z]=0;
}


/**
 * Pads with one leading zero below 10. For example, 7 becomes "07", which keeps minutes two digits
 * wide in msg.
 */
public String twoDigits(int z)
{
     String res = z+"";
     if (z<10)
       res = "0"+res;
     return res;
}


/**
 * Level number used in the file names. The numbered level buttons change it.
 */
int actualLevel=0;

/**
 * The JSON gets four attribute-1 entries (background, border, width 20, height 13) at positions
 * 0-3, then 260 tile entries at positions 4-263. loadPlayfield tells them apart only by the
 * attribute value.
 */
public void storePlayfield()
{
  msg = "Playfield stored "+hour()+":"+twoDigits(minute());
  println("storePlayField()");
  JSONArray arrValues = new JSONArray( );
            
  int startIndex =0;
  
  JSONObject background = new JSONObject( );
  background.setInt("background", backgroundColor);
  background.setInt("attribute",1);
  arrValues.setJSONObject( startIndex, background );
  startIndex++;
  
  JSONObject border = new JSONObject( );
  border.setInt("border", borderColor);
  border.setInt("attribute",1);
  arrValues.setJSONObject( startIndex, border );
  startIndex++;
  
  JSONObject widthJson = new JSONObject( );
  widthJson.setInt("width", 20);
  widthJson.setInt("attribute",1);
  arrValues.setJSONObject( startIndex, widthJson );
  startIndex++;
  
  JSONObject heightJson = new JSONObject( );
  heightJson.setInt("height", 13);
  heightJson.setInt("attribute",1);
  arrValues.setJSONObject( startIndex, heightJson );
  startIndex++;
  
  
  for (int i = 0; i < arrPlayfield.length; i++) 
  {
    JSONObject tile = new JSONObject( );
    tile.setInt("tile", arrPlayfield[i]);
    tile.setInt("attribute",0);
    arrValues.setJSONObject(startIndex+i, tile );
  }
  saveJSONArray(arrValues, "level"+actualLevel+".json");
 
  PrintWriter output = createWriter("level"+actualLevel+".asm");
  output.println("level_"+actualLevel+":");
    for ( int i = 0; i < arrPlayfield.length; i++ ) 
    { 
            // A new .byte line every 20 values, one per playfield row, with commas between values
            // except after the 20th.
            if ( (i%20) ==0 )
              output.print("\n             .byte ");
            
            output.print( arrPlayfield[i] );      
            if ( (i%20) != 19 )
                 output.print(",");
           
    }
    println("Data-Saved: "+arrPlayfield.length);
    output.println("\nlevel_"+actualLevel+"_colors:");
    output.println("\t\t      .byte "+backgroundColor+","+borderColor);
  output.flush();
  output.close();
}

/**
 * Copies each pixel's "color" into the existing holders and numbers each block with its index. A
 * missing file or a short array throws, which is caught silently and leaves the blocks not yet
 * reached unchanged.
 */
public void loadBlocks()
{
  msg="Load blocks "+hour()+":"+twoDigits(minute());
  println("loadBlocks()");
   JSONArray arrValues = new JSONArray( );
   
   File f = null;
   String filename = "blocks.json";
   try 
   {
     f = new File(filename);
     if (!f.exists())
        println("sorry couldn't find file "+filename);
   
      arrValues = loadJSONArray(filename);
  
      // Blocks
      for (int z=0;z<arrBlocks.length;z++)
      {
          Block block = arrBlocks[z];
          block.index=z;
          
          for (int s=0;s<4;s++)
          {
              Segment seg = block.arrSegments[s];
              for (int c=0;c<4*8;c++)
              {
                   // Uses a stride of 256 per block although a block has 128 pixels. saveBlocks
                   // uses the same formula, so the two must change together. For example, block 2,
                   // segment 1, pixel 5 is entry 512+32+5 = 549.
                   JSONObject tile = arrValues.getJSONObject(z*256+s*32+c);
                   seg.arrColors[c].c64Color=tile.getInt("color");
              } 
          }
      }
   }
   catch(Exception e)
   {
   }
}


 /**
  * Writes all blocks to JSON, then writes the first blocksASMAmount blocks to asm, each with a
  * label and four .byte lines produced by getColorNumbersAsm, which also repacks the segments.
  */
 public void saveBlocks()
 {  
     msg="Blocks stored "+hour()+":"+twoDigits(minute());
     JSONArray arrValues = new JSONArray( );
     
     for (int z=0;z<arrBlocks.length;z++)
     {
       Block block = arrBlocks[z];
       for (int s=0;s<4;s++)
       {
           Segment seg = block.arrSegments[s];
           for (int c=0;c<4*8;c++)
           {
              int col = seg.arrColors[c].c64Color;
              JSONObject pixel = new JSONObject();
              pixel.setInt("color",col);
              arrValues.setJSONObject( z*256+s*32+c, pixel);
            }
       }
     }
     
     saveJSONArray(arrValues, "blocks.json");
     
     PrintWriter output = createWriter( "blocksall.asm" ); 
     output.println( "blocks:" ); 
     for (int z=0;z<blocksASMAmount;z++)
     {
           output.println("block"+z+":"); 
           
           Block block = arrBlocks[z];
           for (int s=0;s<4;s++)
            {
                Segment seg = block.arrSegments[s];
                output.print("\t\t.byte "+seg.getColorNumbersAsm());
            }
     }
    output.flush();
    output.close();
}


public void changeDone()
{
  
}

/**
 * Copies the cells and both colours into the side buffers, so a later paste can restore them into
 * this level or another one.
 */
public void copyPlayfield()
{
 for (int z=0;z<arrPlayfield.length;z++)
 {
     arrCopyPastePlayfield[z] = arrPlayfield[z];
 }
 ibackgroundColor = backgroundColor;
 iborderColor = borderColor;
}

/**
 * Restores the last copy. Before any copy, this sets every cell to block 0 and both colours to 0.
 */
public void pastePlayfield()
{
 for (int z=0;z<arrPlayfield.length;z++)
 {
     arrPlayfield[z] = arrCopyPastePlayfield[z];
 }
 backgroundColor = ibackgroundColor;
 borderColor = iborderColor;
}

/**
 * The window is 1280x864. main starts the sketch by class name, appending any command-line
 * arguments.
 */
public void settings() {  size(1280, 864); } static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "sketch_64BlockEditor" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
