/*
 * Provides the game's fixed-size 132x176 canvas: an off-screen image that the menu draws into each
 * tick and that paint copies to the display, plus a bitmap font, key buffering and PNG palette
 * recoloring. The constructor creates the buffer, loads the font, then builds the menu and starts
 * the timer. The timer calls draw each tick, which replays buffered key events into the menu
 * before the menu draws. keyPressed and keyReleased only record keys, and handleInput acts on them
 * later inside draw.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CCanvas extends Canvas
{
	public static final int 	W = 132, H = 176;									// размеры холста
	public Image 				scrImg = null;										// экран
	private CMenu				menu = null;										// меню игры
	private CTimer				timer = null;										// таймер
	private Hockey					hockey = null;										// центр программы
	private boolean				keyPending = false;									// была ли нажата какая-либо клавиша	
	private final byte			keyRepeatLimit = 4;									// предел повторений клавиши
	private byte				keyRepeatCounter = 0;								// счетчик повторений клавиши
	private int					pressedKey = 0;										// нажатая клавиша
	private int					releasedKey = 0;									// отпущеная клавиша
	/**
	 * Filled by loadFonts in the same order that charIndex assigns and charWidths lists.
	 */
	private Image[] 			fontImages = new Image[fontCount];						// массив букв
	private final static byte[]   charWidths = new byte[] { 6,6,6,6,5,5,6,5,		// A B C D E F G H 
															2,4,5,4,8,6,6,5,		// I J K L M N O P
															6,6,5,6,6,6,8,6,		// Q R S T U V W X 
															6,5,						// Y Z 
															5,3,5,5,5,4,5,4,5,5,	// 0 - 9
															2,2,3,3,3,5,2,			// . , / ( ) ? !
															3,4,7,4,4,6,6,			// - : @ + пробел * #
															6,6,6,5,7,5,8,5,		// а - з
															6,6,5,5,8,5,6,5,		// и - п
															5,6,6,5,8,6,6,5,		// р - ч
															8,9,5,7,5,6,7,6 }; 		// ш - я
	/**
	 * Matches the 82 entries of charWidths: 26 Latin letters, 10 digits, 14 punctuation marks and
	 * 32 Cyrillic letters.
	 */
	private static final byte fontCount = 82;
	public char[] chars=new char[10];
	public int xCan=0, yCan=0;
	public int scrWidth=W, scrHeight=H;								// размеры буфера scrImg
	/**
	 * Glyph cell height taken from the font sheet; drawString and drawChars use it for vertical
	 * anchoring.
	 */
	public byte hFont=0;
	/**
	 * While true, draw skips input handling, menu drawing and repainting.
	 */
	public boolean pause=false;
	
	public static void cleanMem()
	{
		try
		{
		// Asks for a collection, then sleeps 30 ms to give it time; any exception, including an
		// interrupt, is ignored.
		System.gc();
		Thread.sleep(30);
		} catch(Exception e) {}
	}
	/**
	 * Offset of palette entry colorIndex: 4 bytes past chunkStart skips the chunk type, and each
	 * entry takes 3 bytes. For colorIndex 2 that is chunkStart + 10.
	 */
	private int dataOffset(int chunkStart, int colorIndex) {
      return chunkStart + 4 + colorIndex * 3;
   }
	/**
	 * Allocated at the start of each recolor and set back to null at the end, so the table is
	 * rebuilt on every call.
	 */
	private long[] crcTable;
   private int crcTableReady = 0;
   private long crc32(byte[] data, int offset, int length) {
      // Presets the register to all 32 bits set and inverts the result, as CRC-32 requires.
      return updateCrc(4294967295L, data, offset, length) ^ 4294967295L;
   }
	//==================================
	// метод перекрашивания спрайтов
    public Image imageColorsChange(int team, int kind, String path) {
		// Each of the four color entries is read as three bytes in RGB order.
		byte[][] colors = CGame.plcolors[team][kind];
		Image image = null;

      	InputStream in = this.getClass().getResourceAsStream(path);
      	DataInputStream stream = new DataInputStream(in);

		try {
         	byte[] data = new byte[stream.available()];
         	stream.read(data);
         	// замена цветов в палитре PNG и пересчет CRC блока
         	int chunk = 52;
         	// Overwrites palette entries 2 to 5 with colors 3, 1, 0 and 2, in that order, assuming
         	// the chunk begins at byte 52 of the file.
         	int pos = this.dataOffset(chunk, 2);
         	data[pos] = colors[3][0];
         	data[pos + 1] = colors[3][1];
         	data[pos + 2] = colors[3][2];
         	data[pos + 3] = colors[1][0];
         	data[pos + 4] = colors[1][1];
         	data[pos + 5] = colors[1][2];
         	data[pos + 6] = colors[0][0];
         	data[pos + 7] = colors[0][1];
         	data[pos + 8] = colors[0][2];
         	data[pos + 9] = colors[2][0];
         	data[pos + 10] = colors[2][1];
         	data[pos + 11] = colors[2][2];
         	// crcTableReady is reset so that updateCrc rebuilds the new table before it is first
         	// used.
         	this.crcTable = new long[256];
         	this.crcTableReady = 0;
         	// The chunk length is the big-endian int just before the chunk type.
         	int chunkLen = this.readInt(data, chunk - 4);
         	// The CRC covers the 4 type bytes and the chunk data but not the length. It is written
         	// right after the data, or the image decoder would reject the edited chunk.
         	int crc = (int)this.crc32(data, chunk, chunkLen + 4);
         	this.writeInt(crc, data, chunk + 4 + chunkLen);
         	stream.close();

			try {
            	image = Image.createImage(data, 0, data.length);
         	} catch (Exception e) {
            	System.err.println("Error create Image: " + e.toString());
			}

      	} catch (Exception e) {
      	}
      	// Any failure while reading or patching is swallowed, so the method returns null.
      	this.crcTable = null;

      	return image;
   	}
	//=============================================
	private boolean isGameKey(int key) {
      	// Returns true only for keys that are neither the 1, 3, 7 or 9 diagonals nor mapped to UP,
      	// DOWN, LEFT or RIGHT. handleInput uses this to fire such keys once per press.
      	boolean notDiagonal = true;
      	switch(key) {
      	case KEY_NUM1:
      	case KEY_NUM3:
      	case KEY_NUM7:
      	case KEY_NUM9:
         	notDiagonal = false;
         break;
      	}

      	boolean notDirection = true;
      	switch(this.getGameAction(key)) {
      	case UP:
      	case LEFT:
      	case RIGHT:
      	case DOWN:
         	notDirection = false;
      	}

      	return notDiagonal && notDirection;
	}
	//=============================================
	public void keyPressed(int key)
	{		
			// Only records the key; the menu sees it on the next handleInput call in the timer
			// thread.
			pressedKey = key;
			keyPending = true;
			// Resetting the counter makes the next tick fire the key at once.
			keyRepeatCounter = 0; 
	}
    //--------------------------------------------
    //  Обработчик клавиатуры
    //--------------------------------------------
    public void keyReleased(int key)
    {
			// Stored until handleInput clears the pending press and forwards the release.
			releasedKey = key;
			keyReleasePending = true;
    }
	//-----------------------------------------------
	private void handleInput() {
		if(this.keyPending) {
			// The counter cycles 0,1,2,3,0 while a key is held, so a held key fires on the first
			// tick and then every 4th tick.
			if(this.keyRepeatCounter == 0) {
				switch(this.pressedKey) {
				case CMD_FIRST:
					this.menu.commandAction(true);
					break;
				case CMD_SECOND:
					this.menu.commandAction(false);
					break;
				default:
					this.menu.keyPressed(this.pressedKey);
				}

				// Keys that pass isGameKey are dropped after the first action, so only direction
				// and diagonal keys auto-repeat.
				if(this.isGameKey(this.pressedKey)) {
					this.keyPending = false;
				}
			}

			++this.keyRepeatCounter;
			if(this.keyRepeatCounter == keyRepeatLimit) {
				this.keyRepeatCounter = 0;
			}
		}

		// Handled after the press so that a press and release in the same tick still reach the
		// menu.
		if(this.keyReleasePending) {
			this.keyReleasePending = false;
			this.keyPending = false;
			this.menu.keyReleased(this.releasedKey);
		}

	}
	//-----------------------------------------------
	private boolean keyReleasePending = false;
	//========================================
	private void releaseResources() {}
	//================================================
    // Вывод игрового экрана
	public Graphics scrGrap;
    /**
     * Copies the whole back buffer to the screen. All drawing goes to scrGrap, never to pGraph.
     */
    public void paint(Graphics pGraph)
    {
		pGraph.drawImage(scrImg,yCan, xCan, Graphics.TOP|Graphics.LEFT);
    }
	public void sndStop()
	{
		menu.sndStop();
	}
	public void resumeGame()
	{
		menu.resumeGame();
	}
	// выход из игры
	public void quit()
	{
		releaseResources();
		menu.writeValues();
		// nothing is drawn any more, and the timer thread ends
		pause = true;
		timer.interrupt();
		hockey.destroyApp(false);
		hockey.notifyDestroyed();
	}
	/**
	 * Runs once per timer tick. serviceRepaints forces paint to finish before the next tick.
	 */
	public int draw()
	{
		if(!pause)
		{
			handleInput();
			menu.draw();
			repaint();
			serviceRepaints();
		}
		// Returns the constant 50 whether paused or not.
		return 50;
	}
	//----------------------------------------
	private void initCrcTable() {
      	// Builds the table-driven CRC: each of the 256 byte values is shifted through 8 steps, and
      	// the polynomial is XORed in whenever the low bit is 1.
      	for(int n = 0; n < 256; ++n) {
         	long c = n;

         	for(int k = 0; k < 8; ++k) {
            		if((c & 1L) == 1L) {
               		c = 3988292384L ^ c >> 1;
            	} else {
               		c >>= 1;
            	}
         	}

         	this.crcTable[n] = c;
      	}

      	this.crcTableReady = 1;
   	}
	//----------------------------------------
	private void writeInt(int value, byte[] data, int offset) {
      	// Stores value big-endian: the low byte goes to offset + 3 and the high byte to offset.
      	data[offset + 3] = (byte)(value & 255);
      	value >>= 8;
      	data[offset + 2] = (byte)(value & 255);
      	value >>= 8;
      	data[offset + 1] = (byte)(value & 255);
      	value >>= 8;
      	data[offset] = (byte)(value & 255);
	}
	//====================================
   	private int readInt(byte[] data, int offset) {
        // Reads four bytes big-endian; masking with 255 stops sign extension of negative bytes.
        int value = data[offset] & 255;
      	value = value << 8 | data[offset + 1] & 255;
      	value = value << 8 | data[offset + 2] & 255;
      	value = value << 8 | data[offset + 3] & 255;
      	return value;
   	}
	//---------------------------------------
	private long updateCrc(long crc, byte[] data, int offset, int length) {
      	long c = crc;
      	// Builds the table lazily on first use after imageColorsChange resets the flag.
      	if(this.crcTableReady == 0) {
         	this.initCrcTable();
      	}

      	for(int i = 0; i < length; ++i) {
         	// XOR of the low register byte with the next data byte selects the table entry, and
         	// the register shifts right 8 bits.
         	int index = (int)((c ^ data[i + offset]) & 255L);
         	c = this.crcTable[index] ^ c >> 8;
      	}

    		return c;
   	}
	//---------------------------------------
    public static Image[] loadSprites(Image image, int cols, int rows)
    {
         try {
			 // Frames are cut row by row; the byte counter limits the grid to 127 frames. Frame
			 // size is the integer quotient, so leftover edge pixels are dropped. Returns null if
			 // cutting fails.
			 Image[] sprites = new Image[cols * rows];
			 
			 int frameWidth = image.getWidth()/cols;
			 int frameHeight = image.getHeight()/rows;
			 
			 for (byte i = 0; i < cols*rows; i++)
			 {
				 int dx = i % cols;
				 int dy = (i / cols);
				 sprites[i] = Image.createImage(image, dx*frameWidth, dy*frameHeight, frameWidth, frameHeight, 0);
			 }
             
             return sprites;
         } catch (Exception e) {
             System.err.println("CCanvas.loadSprites: " + e.toString());
         }
         
         return null;
	}
	//-------------------------------
    public CCanvas(Hockey hockey)
    {
    		// запоминание объекта игры
		this.hockey = hockey;
		// Because width equals W, the centering below gives xCan and yCan of 0 and the clip covers
		// the whole buffer.
		int width = W, height = H;
		// установка полноэкранного режима
		setFullScreenMode(true);
		// создание буфера - образа
		try {
			scrImg = Image.createImage(width, height);
			scrGrap = scrImg.getGraphics();
		} catch (Exception ex) {}
		// выделение фонового цвета
		scrGrap.setColor(0x000000);
		scrGrap.fillRect(0, 0, width, height);
		xCan=(width-W)>>1;
		yCan=(height-H)>>1;
		scrGrap.setClip(xCan, yCan, W, H);
		loadFonts();
		// The timer starts only after the menu exists, since each tick's draw calls into the menu.
		menu = new CMenu(this);
		timer = new CTimer(this);
		timer.start();
	}
	// для отрисовки индикаторов при загрузке игры
	public void drawLoadingBar(int progr)
	{
		// Draws straight into the back buffer, then repaints and sleeps 30 ms so loading code can
		// call it between steps.
		drawString("Загрузка...",W>>1, 88, Graphics.HCENTER|Graphics.VCENTER);
		int barW=80, barH=7;
		int x=(W-barW)>>1, y=98;
		// Fill length scales progress over the inner 78 pixels: progr 50 gives 39 pixels, progr
		// 100 gives 78.
		int barW2=progr*(barW-2)/100;
		int offset=2;
		scrGrap.setColor(0x000000);
		scrGrap.fillRoundRect(x-offset, y, barW+(offset<<1), barH, barH, barH);
		if(progr>0)
		{
			scrGrap.setColor(0x8181BE);
			scrGrap.fillRect(x, y+1, barW2, barH-1);
		}
		scrGrap.setColor(0xFFFFFF);
		scrGrap.drawRoundRect(x-offset, y, barW+(offset<<1), barH, barH, barH);
		scrGrap.drawLine(x+2, y+2, x+barW-2, y+2);
		repaint();
		try{
			Thread.sleep(30);
		} catch (Exception e){}
	}
	//-------------------------------
	// метод отрисовки текста
	public void drawString(String str, int x, int y, int anchor)
	{
		// Without LEFT the anchor is treated as right-aligned, or centered when HCENTER is set.
		// With a width of 40, HCENTER moves x left by 20 and RIGHT moves it by 40.
		if((anchor & Graphics.LEFT) != Graphics.LEFT)
		{
			int width = stringWidth(str);
			if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			{
				width = width >> 1;
			}
			x = x - width;
		}
		// Without TOP the string is raised by the full font height, or half of it when VCENTER is
		// set.
		if ((anchor & Graphics.TOP) != Graphics.TOP)
		{
			int fHeight = hFont;
			if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			{
				fHeight = fHeight >> 1;
			}
			y = y - fHeight;
		}
		
		// определение индекса символа в таблице и его вывод
		for(int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			int c1 = charIndex(c);
			if (c1 != -1)
			{
				scrGrap.drawImage(fontImages[c1], x, y, Graphics.TOP|Graphics.LEFT);
			}
			// Each glyph advances by its own width, so spacing is proportional.
			x = x + charWidths[c1];
		}
	}
	//-------------------------------
	// метод отрисовки текста
	public void drawChars(char[] str, int beginIndex, int endIndex, int x, int y, int anchor)
	{
		// Same anchoring as drawString, but measured and drawn only over str[beginIndex] up to
		// endIndex, exclusive.
		if ((anchor & Graphics.LEFT) != Graphics.LEFT)
		{
			int width = stringWidth(str, beginIndex, endIndex);
			if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			{
				width = width >> 1;
			}
			x = x - width;
		}
		if ((anchor & Graphics.TOP) != Graphics.TOP)
		{
			int fHeight = hFont;
			if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			{
				fHeight = fHeight >> 1;
			}
			y = y - fHeight;
		}
		
		// определение индекса символа в таблице и его вывод
		for(int i = beginIndex; i < endIndex; i++)
		{
			char c = str[i];
			int c1 = charIndex(c);
			if (c1 != -1)
			{
				scrGrap.drawImage(fontImages[c1], x, y, Graphics.TOP|Graphics.LEFT);
			}
			x = x + charWidths[c1];
		}
	}
	/**
	 * Sums glyph widths for the half-open range beginIndex to endIndex.
	 */
	public int stringWidth(char[] str, int beginIndex, int endIndex)
	{
		int sWidth = 0;
		for(int i = beginIndex; i < endIndex; i++)
		{
			char c = str[i];
			int c1 = charIndex(c);
			sWidth += charWidths[c1];
		}
		
		return sWidth;
	}
	//-------------------------------
	// определение индекса символа
	private int charIndex(char c)
	{
		// Defaults to index 36, the point glyph, for any character not matched below.
		int r = 36;
			if ((c >= 'a') && (c <= 'z'))
			{
				return c - 'a'; //строчные символы
			}
			if ((c >= 'A') && (c <= 'Z'))
			{
				return c - 'A';  //прописные символы
			}
			if ((c >= '0') && (c <= '9'))
			{
				return 26 + (c - '0'); //цифры
			}
			// The 32 letters а to я map to indices 50 to 81. Upper and lower case share glyphs,
			// and letters outside these ranges fall through to the default.
			if ((c >= 'а') && (c <= 'я'))
			{
				return 50 + (c - 'а'); //строчные символы
			}
			if ((c >= 'А') && (c <= 'Я'))
			{
				return 50 + (c - 'А');  //прописные символы
			}
			switch (c)
			{
				case '/' : r = 38; break; //дробь
				case '.' : r = 36; break; //точка
				case ':' : r = 44; break; //двоеточие
				case ',' : r = 37; break; //запятая
				case '(' : r = 39; break; //скобка
				case ')' : r = 40; break; //скобка
				case '-' : r = 43; break; //черта
				case '?' : r = 41; break; //вопрос
				case '!' : r = 42; break; //восклицание
				case '*' : r = 48; break; //звездочка
				case '#' : r = 49; break; //решетка
				case ' ' : r = 47; break; //пробел
				case '+' : r = 46; break; //плюс
				case '@' : r = 45; break; //собака
			}
		return r; //неизвестный символ выводится точкой
	}
	//-------------------------------
	public int stringWidth(String str)
	{
		// Width of the whole string from charWidths; unknown characters count as the width of the
		// point glyph.
		int sWidth = 0;
		for (byte i = 0; i < str.length(); i++)
		{
			int c = charIndex(str.charAt(i));
			sWidth += charWidths[c];
		}
		
		return sWidth;
	}
	public void drawTriangle(int x, int y, int dir, int sizeX)
	{
		// Row i spans 2i+1 pixels centered on the apex (x, y), so sizeX rows give a base 2*sizeX-1
		// pixels wide.
		for(byte i = 0; i < sizeX; i++)
		{
			switch(dir)
			{
				case 0: scrGrap.drawLine(x-i, y+i, x+i, y+i);	// вниз
				break;
				case 1: scrGrap.drawLine(x-i, y-i, x+i, y-i);	// вверх
				break;
				case 2: scrGrap.drawLine(x+i, y-i, x+i, y+i);	// вправо
				break;
				case 3: scrGrap.drawLine(x-i, y-i, x-i, y+i);	// влево
				break;
			}
		}
	}
	// коды программных клавиш
	private static final int 	CMD_FIRST = -1, CMD_SECOND = -4;
	/**
	 * Word-wraps text to a width of x pixels. position receives start/end pairs for each row, so
	 * row i spans position[2i] to position[2i+1]. It returns the number of rows, and position must
	 * hold twice that many entries. A '\n' always forces a new row. On overflow the line breaks at
	 * the last space of the row, or at the overflowing space when the row has none before it, and
	 * scanning resumes just after it. Trailing text is not checked against x.
	 */
	public byte textPrepare(String text, int x, int []position)
	{
		// i indexes the row being filled, and position[2i] holds that row's start.
		int i = 0;
		int curpos = 0;
		int tlen = text.length();
		int lastSpace = 0;
		byte rows = 0;
		position[0] = 0;
		while (curpos < tlen)
		{
			switch (text.charAt(curpos))
			{
				case ' ':
					// Overflow is tested only when a space is reached, measuring from the row
					// start up to this space.
					if (stringWidth(text.substring(position[i<<1], curpos)) > x)
					{
						// A row with no space since its start breaks at this space
						if (lastSpace <= position[i<<1])
							lastSpace = curpos;
						// The row ends before the chosen space, and the next row starts one
						// character after it.
						position[(i<<1)+1] = lastSpace;
						i++;
						// curpos is then incremented again at the loop end, so scanning resumes
						// one character after the new row's start.
						curpos = lastSpace+1;
						position[i<<1] = curpos;
						rows++;
					} else
					{
						lastSpace = curpos;
					}
					break;
				case '\n':
					// Example: for "AB\nC", position becomes 0,2 and 3,4, and the method returns
					// 2.
					position[(i<<1)+1] = curpos;
					i++;
					position[i<<1] = curpos+1;
					rows++;
					break;
			}
			curpos++;
		}
		// The last row always runs to the end of the text.
		position[(i<<1)+1]=tlen;
		return (byte)(rows + 1);
   	}
	//---------------------------------------------
	private void loadFonts(){
		try
		{
			// The font sheet is a grid of 10 columns by 9 rows of equal cells; glyph i comes from
			// column i%10, row i/10.
			int xfont=10, yfont=9;
			Image img=Image.createImage("/img/font_small.png");
			int w=img.getWidth()/xfont;
			int h=img.getHeight()/yfont;
			hFont=(byte)h;
			for(byte i=0; i<fontCount; i++)
			{
				fontImages[i] = Image.createImage(img, (i%xfont)*w, (i/xfont)*h, w, h, 0);
			}
			img=null;
		}catch(Exception e){ System.err.println("Fonts loading error!"); }
	}
}
