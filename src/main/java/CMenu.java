/*
 * Runs the menu screens of a match game, where one state value, type, decides what draw,
 * keyPressed and commandAction do. setType is the single way to switch screens: it rebuilds the
 * item list and remembers the previous screen for going back. Item ids in itemIds are turned into
 * text by itemLabel and itemValue for drawing, and are acted on by executeItem or changeItem when
 * chosen. During a match, drawing and keys go to the CGame instance, and menu images are freed
 * before the match and reloaded after it through unloadImages and releaseGame. Settings and
 * championship progress are kept in two record stores with fixed field orders.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class CMenu
{
	// types
	public static final byte TYPE_LOGO					= 0;
	public static final byte TYPE_SPLASH				= 1;
	public static final byte TYPE_MENU_MAIN				= 2;
	public static final byte TYPE_HELP					= 3;
	public static final byte TYPE_ABOUT					= 4;
	public static final byte TYPE_MENU_OPTIONS			= 5;
	public static final byte TYPE_MENU_GAME				= 6;
	public static final byte TYPE_MENU_FRIENDLY_MATCH	= 7;
	public static final byte TYPE_MENU_CHAMPIONSHIP		= 8;
	public static final byte TYPE_GAME					= 9;
	public static final byte TYPE_TEAM_SELECTION		= 10;
	public static final byte TYPE_MENU_INGAME			= 11;
	public static final byte TYPE_GROUP					= 12;
	public static final byte TYPE_CONTINUE				= 13;
	public static final byte TYPE_SOUND					= 14;
	public static final byte TYPE_EXIT_MATCH			= 15;
	
	// pages
	private static final byte PAGE_MAIN				= 2;
	private static final byte PAGE_ABOUT			= 4;
	
	// menu items
	private static final byte ITEM_COUNTRY			= -6;
	private static final byte ITEM_VOLUME			= -7;
	private static final byte ITEM_TIME				= -5;
	private static final byte ITEM_REPLAY			= -4;
	private static final byte ITEM_SOUNDS			= -3;
	private static final byte ITEM_MUSIC			= -2;
	
	private static final byte ITEM_PLAY				= 0;
	private static final byte ITEM_HELP				= 1;
	private static final byte ITEM_SETTINGS			= 2;
	private static final byte ITEM_ABOUT			= 4;
	private static final byte ITEM_EXIT				= 5;
	private static final byte ITEM_BACK				= 6;
	private static final byte ITEM_CHAMPIONSHIP		= 7;
	private static final byte ITEM_FRIENDLY_MATCH	= 8;
	private static final byte ITEM_I_COUNTRY		= 9;
	private static final byte ITEM_OPPONENT			= 10;
	private static final byte ITEM_START			= 11;
	private static final byte ITEM_RETURN			= 12;
	private static final byte ITEM_QUIT				= 13;
	private static final byte ITEM_GROUP			= 14;
	private static final byte ITEM_NO				= 15;
	private static final byte ITEM_YES				= 16;
	private static final byte ITEM_SAVE				= 17;
	private static final byte ITEM_NEXT_MATCH		= 18;
	private static final byte ITEM_CONTINUE			= 19;
	
	/**
	 * Number of text lines drawHelp shows at once, and the bound keyPressed uses to stop
	 * scrolling.
	 */
	private static final byte ITEM_LIMIT			= 13;
	
	// game
	private CCanvas screen							= null; 
	private CGame gameView							= null;
	private byte itemCount;
	/**
	 * Holds item ids on list screens; on help and about screens textPrepare fills it with start
	 * and end offsets of each text line in pairs, which drawHelp reads with i << 1.
	 */
	private int[] itemIds;
	/**
	 * Index of the highlighted item, the first visible line on help screens, or the animation step
	 * on the logo screen.
	 */
	private byte cursor;
	/**
	 * Id that was under the cursor when setType last ran, so the team selection screen knows
	 * whether it edits the player's or the opponent's team.
	 */
	private byte selectedItem;
	private byte type;
	/**
	 * Screen that goBack returns to by default; several screens in setType overwrite it with a
	 * fixed target.
	 */
	private byte previousType;
	private byte animFrame;
	public byte timeIndex;
	private String text;
	
	//audio
	public Player sndSplash							= null;
	public VolumeControl sndVolume					= null;
	
	private Image[] menuIcons						= null;
	private Image splashImage						= null;
	private Image logoImage							= null;
	private Image menuMainImage						= null;
	private Image[] cellImages						= new Image[2];
	private Image itemsImage						= null;
	private Image menuBackground					= null;
	private Image cellImage							= null;
	private Image[] flagImages						= new Image[CGame.teamCount];

	/**
	 * True while the menu images are in memory; releaseGame loads them only when this is false,
	 * and unloadImages frees them only when it is true.
	 */
	private boolean loaded;
	/**
	 * Keys are ignored while false, which setType uses on the logo screen until drawLogo has
	 * loaded the images.
	 */
	private boolean active							= false;
	/**
	 * Frame counter shared by the logo hold, the splash delay and the arrow animation; setType
	 * resets it on every screen change.
	 */
	private int timer								= 0;
	/**
	 * Y position of the eased menu cursor, and also the logo's vertical centre while the logo
	 * slides in.
	 */
	private int scrollY								= 0;
	
	public boolean Sounds							= true;
	public boolean Melody							= true;
	public boolean Replay							= true;
	/**
	 * Stored as 0 to 9, shown as 1 to 10 and sent to the player as 0 to 90.
	 */
	public byte volume								= 9;
	public boolean firstLoad						= true;

	/**
	 * True once the current championship state is in the save store; it hides the Save item on the
	 * continue screen.
	 */
	private boolean saved;

	public CMenu(CCanvas screen)
	{
		loaded			= false;
		saved			= false;
		selectedItem	= 1;
		text			= null;
		cursor			= 0;
		itemIds			= new int[50];
		itemCount		= 0;
		type			= -1;
		previousType	= TYPE_SPLASH;
		
		timeIndex		= 0;
		animFrame		= 0;
		
		this.screen		= screen;
		
		// Created before loadValues and setType, because both setType and the screens it sets up
		// read gameView.
		gameView = new CGame(this.screen, this);
		
		// load values
		loadValues();
		// Keeping this false makes setType(TYPE_LOGO) load every menu image through releaseGame.
		loaded = false;
		
		// load menu sprites
		try
		{
			// The cursor icons are loaded here because the first dialog draws the cursor before
			// loadImages has run; the other images are still null then.
			menuIcons = CCanvas.loadSprites(Image.createImage("/img/menu_icon.png"), 4, 1);
		}
		catch (Exception exception)
		{
			System.err.println("CMenu(): " + exception.toString());
		}

		// change screen
		setType(TYPE_SOUND);
	}

	private void loadAboutText() {
		text = null;
		
		StringBuffer s = new StringBuffer();
		
		s.append("(c) 2007 IIHF\n")
		  .append("Чемпионат Мира")
		  .append("\n(c) Northlight, 2007\n")
		  .append("Версия: 1.0\n\n")
		  .append("Программирование:\n")
		  .append("Иван Петров")
		  .append("\nDex\n\n")
		  .append("Графика:\n")
		  .append("Olga\n\n")
		  .append("Музыка:\n")
		  .append("Sonata\n\n")
		  .append("Поддержка:\n")
		  .append("support@northlight.example");
		
		text = new String(s);
		s = null;
		itemCount = screen.textPrepare(text, CCanvas.W - 20, itemIds);
	}
	
	/**
	 * Soft key handler: the left key goes back and the right key acts like key 5 sent to
	 * keyPressed.
	 */
	public void commandAction(boolean left)
	{
		switch (type)
		{
			case TYPE_GAME:
				gameView.commandAction(left);
				break;
			case TYPE_SOUND:
				// On the sound question the left key does nothing, so it can only be left by
				// answering.
				if(!left)
					keyPressed(CCanvas.KEY_NUM5);
				break;
			case TYPE_GROUP:
				keyPressed(CCanvas.KEY_NUM5);
				break;
			default:
				if(left)
					executeItem(ITEM_BACK);
				else
					keyPressed(CCanvas.KEY_NUM5);
		}
	}
	
	/**
	 * The group screen draws nothing per frame; setType draws it once when it is entered.
	 */
	public void draw()
	{
		switch(type)
		{
			case TYPE_LOGO:
				this.drawLogo();
				break;
			case TYPE_SPLASH:
				this.drawSplash();
				break;
			case TYPE_MENU_MAIN:
				this.drawCellList();
				break;
			case TYPE_HELP:
			case TYPE_ABOUT:
				this.drawHelp();
				break;
			case TYPE_SOUND:
			case TYPE_EXIT_MATCH:
				this.drawDialog();
				break;
			case TYPE_GROUP:
				break;
			case TYPE_GAME:
				gameView.draw();
				break;
			default:
				this.drawMenuList();
		}
	}
	
	private void drawDialog()
	{
		// The background is null on the sound dialog shown before loadImages runs, so the screen
		// is filled black instead.
		if (menuBackground == null)
		{
			screen.scrGrap.setColor(0x00000000);
			screen.scrGrap.fillRect(0, 0, CCanvas.W, CCanvas.H);
		}
		else
		{
			screen.scrGrap.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		final int offsetX = 14;
		final int w = 115;
		int offsetY = 52;
		final int h = screen.hFont + 8;
		
		this.drawItemBox(offsetY, h - 3);
		
		if (text != null)
		{
			screen.drawString(text, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
		}
		
		// Items start two rows below the question text.
		offsetY += h << 1;
		for (byte i = 0; i < itemCount; ++i)
		{
			this.drawItemBox(offsetY, h - 3);
			screen.drawString(this.itemLabel(itemIds[i]), offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
			offsetY += h;
		}
		
		// The cursor lands on the row of item cursor. Example: with h = 20, rows start at 92; with
		// two items and cursor 1, the loop ends at 132, and 132 - 20 gives 112, the second row.
		this.drawCursor(offsetX, offsetY + (-h * (itemCount - cursor)));
	}
	
	private void drawItemBox(int y, int h)
	{
		final int w = 136;
		
		screen.scrGrap.setColor(0x009292BD);
		// The box starts at -h, so its left rounded end lies off screen and only the right end
		// shows; it starts 3 pixels above the text.
		screen.scrGrap.fillRoundRect(-h, y - 3, w, h, h, h);
		screen.scrGrap.setColor(0x003A3A46);
		screen.scrGrap.drawRoundRect(-h, y - 3, w, h, h, h);
	}
	
	private void drawCursor(int x, int y)
	{
		if (scrollY != y)
		{
			// Moves halfway towards the target each frame and snaps once the gap is below 2.
			// Example: from 40 to 100 it goes 70, 85, 92, 96, 98, 99, 100.
			scrollY = Math.abs(scrollY - y) < 2 ? y : (scrollY + y) >> 1;	
		}
		
		// animFrame runs 0 to 7, so each of the four icons shows for two frames.
		final int frame = animFrame / 2;
		screen.scrGrap.drawImage(menuIcons[frame], x, scrollY - 4, Graphics.TOP | Graphics.RIGHT);
		++animFrame;
		if (animFrame >= 8)
		{
			animFrame = 0;
		}
	}

	private void drawGroupScreen() {
		screen.scrGrap.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		gameView.drawGroup(cellImage);
	}

	private void drawHelp() {
		// refresh background
		screen.scrGrap.setColor(0x00000000);
		screen.scrGrap.fillRect(0, 0, CCanvas.W, CCanvas.H);
		
		final int center = CCanvas.W >> 1;
		final int offset = 10;
		final int maxVisibleLine = ITEM_LIMIT;
		
		// up arrow
		screen.scrGrap.setColor(cursor > 0 ? 0x00FFFFFF : 0x00555555);
		screen.drawTriangle(center, offset, 0, 5);
		
		// down arrow
		screen.scrGrap.setColor(cursor + maxVisibleLine < itemCount ? 0x00FFFFFF : 0x00555555);
		screen.drawTriangle(center, CCanvas.H - offset, 1, 5);
		
		// draw text
		final int h = screen.hFont + 2;
		int offsetY = 25;
		// Draws at most ITEM_LIMIT lines, starting from the scrolled line cursor.
		for (byte i = cursor; i - cursor < maxVisibleLine && i < itemCount; ++i)
		{
			screen.drawString(text.substring(itemIds[i << 1], itemIds[(i << 1) + 1]), center, offsetY, Graphics.HCENTER);
			offsetY += h;
		}
	}

	private void drawMenuList() {
		screen.scrGrap.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		final int offsetX = 14;
		int offsetX2 = 90;
		int offsetY = 71;
		final int h = screen.hFont + 8;
		
		if (type == TYPE_MENU_FRIENDLY_MATCH)
		{
			offsetX2 = 100;
		}
		
		for (byte i = 0; i < itemCount; ++i)
		{
			this.drawItemBox(offsetY, h - 3);
			
			screen.drawString(this.itemLabel(itemIds[i]), offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
			
			final String value = itemValue(itemIds[i]);
			if(value != null) {
				screen.drawString(value, offsetX2, offsetY, Graphics.TOP | Graphics.HCENTER);
			}
			
			offsetY += h;
		}
		
		// Same row formula as drawDialog: the end of the list minus the rows below the cursor
		// gives the cursor's row.
		int cursorY = offsetY + (-h * (itemCount - cursor));
		
		// cursore
		this.drawCursor(offsetX, cursorY);
		
		// arrows
		if (itemIds[cursor] < 0)
		{
			// Only value items get arrows, placed on both sides of the value text.
			final int arrowOffset = 2;
			final int a = 5;
			final int w = screen.stringWidth(itemValue(itemIds[cursor]));
			
			screen.scrGrap.setColor(0x00FFFFFF);
			// timer runs 0 to 6, so timer >> 1 pushes both arrows out by 0 to 3 pixels and back.
			screen.drawTriangle(offsetX2 + (w >> 1) + arrowOffset + a + (timer >> 1), cursorY + 3, 3, a);
			screen.drawTriangle(offsetX2 - (w >> 1) - arrowOffset - a - (timer >> 1), cursorY + 3, 2, a);
			
			++timer;
			if (timer > 6)
			{
				timer = 0;
			}
		}
		
		// flags
		if (type == TYPE_TEAM_SELECTION)
		{
			byte team;
			// The flag follows the team being edited, chosen by the item that opened this screen.
			if(selectedItem == ITEM_I_COUNTRY) 
				team = gameView.teamPlayer;
			else {
				team = gameView.teamEnemy;
			}
			screen.scrGrap.drawImage(flagImages[team], 5, 22, Graphics.TOP | Graphics.LEFT);
			
			// The stat rows start one row below the cursor row.
			drawTeamStats(offsetX, offsetX2, cursorY + h, h, team);
		}
		else
			screen.scrGrap.drawImage(flagImages[gameView.teamPlayer], 5, 22, Graphics.TOP | Graphics.LEFT);
		
		// soft menu keys
		screen.drawString(type == TYPE_CONTINUE ? "Выход" : "Назад", 2, CCanvas.H - 2, Graphics.BOTTOM | Graphics.LEFT);
	}
	
	/**
	 * Uses cursor as the animation step: step 0 prepares, step 1 slides the logo up, and step 2
	 * holds it for maxTime frames before the splash.
	 */
	private void drawLogo()
	{
		final int maxTime = 20;
		
		switch(cursor)
		{
			case 0:
				screen.scrGrap.setColor(0x00000000);
				screen.scrGrap.fillRect(0, 0, CCanvas.W, CCanvas.H);
				
				// Normally already loaded by releaseGame in setType, so this only loads when that
				// did not happen.
				if (!loaded)
				{
					this.loadImages();
				}
				
				active = true;
				
				// Starts the logo's centre half its height below the bottom edge, so it begins
				// fully hidden and rises 2 pixels per frame until the centre reaches mid-screen.
				scrollY = CCanvas.H + (logoImage.getHeight() >> 1);
				++cursor;
				break;
			case 1:
				screen.scrGrap.setColor(0x00000000);
				screen.scrGrap.fillRect(0, 0, CCanvas.W, CCanvas.H);
				
				screen.scrGrap.drawImage(logoImage, CCanvas.W >> 1, scrollY, Graphics.VCENTER | Graphics.HCENTER);
				scrollY -= 2;
				
				if (scrollY <= CCanvas.H >> 1)
				{
					timer = 0;
					++cursor;
				}
				break;
			case 2:
				++timer;
				if (timer >= maxTime)
				{
					setType(TYPE_SPLASH);
				}
				break;
			default:
				break;
		}
	}
	
	private void drawCellList()
	{
		final int h = cellImages[0].getHeight();
		// Stacks the cells so the last one ends 15 pixels above the bottom. Example: H 160, cell
		// height 20 and 5 items give a first cell at 45.
		int offsetY = CCanvas.H - (h * itemCount) - 15;
		
		screen.scrGrap.drawImage(menuMainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		for(int i = 0; i < itemCount; ++i)
		{
			screen.scrGrap.drawImage(cellImages[i == cursor ? 1 : 0], CCanvas.W >> 1, offsetY, Graphics.TOP | Graphics.HCENTER);
			offsetY += h;
		}
		screen.scrGrap.drawImage(itemsImage, CCanvas.W >> 1, CCanvas.H - 18, Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	private void drawSplash()
	{
		final int delay = 60;
		
		// Only the first frame draws the splash; later frames just count up to the delay and then
		// open the main menu.
		if (timer == 0)
		{
			screen.scrGrap.drawImage(splashImage, CCanvas.W >> 1, CCanvas.H, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else
		{
			if (timer >= delay)
			{
				setType(TYPE_MENU_MAIN);
			}
		}
		
		++timer;
	}
	
	private void drawTeamStats(int offsetX, int offsetX2, int offsetY, int h, byte team) {
		
		for(byte i = 0; i < CGame.teamStatCount; i++) {
			drawItemBox(offsetY, h - 3);
			
			screen.drawString(CGame.teamStatName[i], offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
			
			// teamStat is one flat table with teamStatCount values per team, so team 2's stat 1 is
			// at 2 * teamStatCount + 1.
			gameView.drawStatLine(offsetX2, offsetY, 8, CGame.teamStat[CGame.teamStatCount * team + i]);
			
			offsetY += h - 2;
		}
	}
	
	/**
	 * Builds the value text shown beside an item, or returns null for items without a value so
	 * drawMenuList skips it.
	 */
	private String itemValue(int id) {
		
		StringBuffer buf = new StringBuffer();
		
		switch(id)
		{
			case ITEM_COUNTRY:
				// The country row shows whichever team the item that opened team selection refers
				// to.
				switch(selectedItem) {
					case ITEM_OPPONENT:
						// teamName has two entries per team, and the even one is used; team 3
						// reads entry 6.
						buf.append(CGame.teamName[gameView.teamEnemy << 1]);
						break;
					case ITEM_I_COUNTRY:
						buf.append(CGame.teamName[gameView.teamPlayer << 1]);
						break;
					default:
						break;
				}
				break;
			case ITEM_VOLUME:
				buf.append(volume + 1);
				break;
			case ITEM_TIME:
				// Index values 0 to 3 match the four choices changeItem cycles through.
				switch(timeIndex) {
					case 0:
						buf.append("3 мин");
						break;
					case 1:
						buf.append("5 мин");
						break;
					case 2:
						buf.append("10 мин");
						break;
					case 3:
						buf.append("20 мин");
						break;
					default:
						break;
				}
				break;
			case ITEM_REPLAY:
				buf.append(Replay ? "ВКЛ" : "ВЫКЛ");
				break;
			case ITEM_SOUNDS:
				buf.append(Sounds ? "ВКЛ" : "ВЫКЛ");
				break;
			case ITEM_MUSIC:
				buf.append(Melody ? "ВКЛ" : "ВЫКЛ");
				break;
			case ITEM_OPPONENT:
				buf.append(CGame.teamName[gameView.teamEnemy << 1]);
				break;
			case ITEM_I_COUNTRY:
				buf.append(CGame.teamName[gameView.teamPlayer << 1]);
				break;
			default:
				return null;
		}
		
		return buf.toString();
	}

	private String itemLabel(int id) {
		
		switch(id)
		{
			case ITEM_COUNTRY:
				return "Страна:";
			case ITEM_VOLUME:
				return "Громкость";
			case ITEM_TIME:
				return "Время:";
			case ITEM_REPLAY:
				return "Повтор:";
			case ITEM_SOUNDS:
				return "Звуки:";
			case ITEM_MUSIC:
				return "Музыка:";
			case ITEM_PLAY:
				return "Игра";
			case ITEM_HELP:
				return "Помощь";
			case ITEM_SETTINGS:
				return "Настройки";
			case ITEM_ABOUT:
				return "О Программе";
			case ITEM_EXIT:
				return "Выход";
			case ITEM_BACK:
				return "Назад";
			case ITEM_CHAMPIONSHIP:
				return "Чемпионат";
			case ITEM_FRIENDLY_MATCH:
				return "Товарищеский Матч";
			case ITEM_OPPONENT:
				return "Соперник";
			case ITEM_I_COUNTRY:
				return "Игрок";
			case ITEM_START:
				return "Старт";
			case ITEM_RETURN:
				return "Возврат";
			case ITEM_QUIT:
				return "Выход";
			case ITEM_GROUP:
				return "Просмотр Группы";
			case ITEM_NO:
				return "Нет";
			case ITEM_YES:
				return "Да";
			case ITEM_SAVE:
				return "Сохранение...";
			case ITEM_NEXT_MATCH:
				return "Следующий Матч";
			case ITEM_CONTINUE:
				return "Продолжить";
			default:
				// Unknown ids draw as a single space.
				return " ";
		}
	}

	private void loadHelpText() {
		
		text = null;
		StringBuffer s = new StringBuffer();
		s.append("Управление:\n\n")
		 .append("Стрелки, клавиши 1-4, 6-9 - движение игрока,\n")
		 .append(" 5, # - удар,\n")
		 .append("* - пасс,\n")
		 .append("левая контекстная клавиша - выход в меню.");
		
		
		text = new String(s);
		s = null;
		// Help text wraps 30 pixels narrower than the about text.
		itemCount = screen.textPrepare(text, CCanvas.W - 50, itemIds);
	}
	
	/**
	 * Acts on a chosen item; negative ids step their value forward, the others open screens or run
	 * actions.
	 */
	private void executeItem(int id) {
		if(id < 0)
		{
			changeItem(id, true);
		}
		else
		{
			switch(id)
			{
				case ITEM_PLAY:
					setType(TYPE_MENU_GAME);
					break;
				case ITEM_HELP:
					setType(TYPE_HELP);
					break;
				case ITEM_SETTINGS:
					setType(TYPE_MENU_OPTIONS);
					break;
				case ITEM_ABOUT:
					setType(TYPE_ABOUT);
					break;
				case ITEM_EXIT:
					screen.quit();
					break;
				case ITEM_BACK:
					goBack();
					break;
				case ITEM_VOLUME:
					volume = cycle(volume, true, 10);
					setVolume();
					break;
				case ITEM_CHAMPIONSHIP:
					setType(TYPE_MENU_CHAMPIONSHIP);
					break;
				case ITEM_FRIENDLY_MATCH:
					setType(TYPE_MENU_FRIENDLY_MATCH);
					break;
				case ITEM_OPPONENT:
					setType(TYPE_TEAM_SELECTION);
					break;
				case ITEM_I_COUNTRY:
					setType(TYPE_TEAM_SELECTION);
					break;
				case ITEM_START:
					// Sets the match type for the menu the player is on, then starts the match
					// through the next-match branch.
					switch(type)
					{
						case TYPE_MENU_CHAMPIONSHIP:
							gameView.setType(CGame.GT_CHAMPIONSHIP);
							break;
						case TYPE_MENU_FRIENDLY_MATCH:
							gameView.setType(CGame.GT_FRIENDLY);
							// A level friendly is a draw, as in a group stage, whatever stage a
							// championship left here
							gameView.matchType = 1;
							break;
					}
					executeItem(ITEM_NEXT_MATCH);
					break;
				case ITEM_RETURN:
					// return to game
					setType(TYPE_GAME);
					// Images are loaded after setType(TYPE_GAME), so the menu images are freed
					// before the game images are loaded.
					gameView.loadImages();
					gameView.pause();
					break;
				case ITEM_QUIT:
					setType(TYPE_EXIT_MATCH);
					break;
				case ITEM_GROUP:
					setType(TYPE_GROUP);
					break;
				case ITEM_NO:
					switch(type)
					{
						case TYPE_SOUND:
							// Answering no turns off both music and effects before the logo.
							Melody = false;
							Sounds = false;
							setType(TYPE_LOGO);
							break;
						case TYPE_EXIT_MATCH:
							setType(previousType);
							break;
						default:
							break;
					}
					break;
					
				case ITEM_YES:
					switch(type)
					{
						case TYPE_SOUND:
							Melody = true;
							Sounds = true;
							setType(TYPE_LOGO);
							startMelody();
							break;
						case TYPE_EXIT_MATCH:
							// The menu images are loaded already, so the logo's releaseGame skips
							// the match; its players' sheets are freed here, as after a match.
							gameView.release(true, true);
							setType(TYPE_LOGO);
							startMelody();
							break;
						default:
							break;
					}
					break;
				case ITEM_SAVE:
					// A failed save keeps the item, so it can be tried again
					saved = saveGame();
					setType(TYPE_CONTINUE);
					break;
				case ITEM_NEXT_MATCH:
					// setType(TYPE_GAME) frees the menu images and stops the music before the
					// player and game images load.
					gameView.start();
					setType(TYPE_GAME);
					gameView.loadPlayerImages();
					gameView.loadImages();
					break;
				case ITEM_CONTINUE:
					// Loads the saved state into gameView; marking it saved hides the Save item on
					// the continue screen.
					checkSave(true);
					saved = true;
					setType(TYPE_CONTINUE);
					break;
			}
		}
	}
	
	/**
	 * Steps a value item left or right; right is the direction, and it also moves forward on fire.
	 */
	private void changeItem(int id, boolean right) {
		
		switch(id)
		{
			case ITEM_COUNTRY:
				// previousType is the menu that opened team selection: a friendly edits one of two
				// distinct teams, and a championship edits only the player's team.
				switch(previousType) {
					case TYPE_MENU_FRIENDLY_MATCH:
						switch(selectedItem) {
							case ITEM_I_COUNTRY:
								gameView.teamPlayer = nextTeam(gameView.teamPlayer, gameView.teamEnemy, right);
								break;
							case ITEM_OPPONENT:
								gameView.teamEnemy = nextTeam(gameView.teamEnemy, gameView.teamPlayer, right);
								break;
							default:
								break;
						}
						break;
					case TYPE_MENU_CHAMPIONSHIP:
						gameView.teamPlayer = cycle(gameView.teamPlayer, right, CGame.teamCount);
						break;
					default:
						break;
				}
				break;
			case ITEM_VOLUME:
				volume = cycle(volume, right, 10);
				setVolume();
				break;
			case ITEM_TIME:
				timeIndex = cycle(timeIndex, right, 4);
				break;
			case ITEM_REPLAY:
				Replay = !Replay;
				break;
			case ITEM_SOUNDS:
				Sounds = !Sounds;
				break;
			case ITEM_MUSIC:
				Melody = !Melody;
				// Turning music on starts the tune right away, and turning it off stops and closes
				// the player.
				if(!Melody)
					sndStop();
				else
					startMelody();
				break;
		}
	}
	
	public void keyPressed(int keyCode)
	{
		if(!active)
			return;

		switch(type)
		{
			case TYPE_SPLASH:
			case TYPE_LOGO:
				// Any key skips the logo or the splash to the next screen.
				goBack();
				break;
			case TYPE_HELP:
			case TYPE_ABOUT:
				switch(screen.getGameAction(keyCode))
				{
					case CCanvas.UP:
						if(cursor > 0)
							--cursor;
						break;
					case CCanvas.DOWN:
						// Scrolling stops once the last line is visible; ITEM_LIMIT is the number of
						// visible lines in drawHelp.
						if(cursor + ITEM_LIMIT < itemCount)
							++cursor;
						break;
					case CCanvas.FIRE:
						goBack();
						break;
				}
				break;
			case TYPE_GAME:
				gameView.keyPressed(keyCode);
				break;
			case TYPE_GROUP:
				// After a match, the first key clears gamePlayed; if the tournament is over it
				// sets type directly, so none of setType's resets or loading runs.
				if(gameView.gamePlayed) {
					gameView.gamePlayed = false;
					if(gameView.gameOver) {
						type = TYPE_GAME;
					}
					else
						goBack();
				}
				else
					goBack();
				break;
			default:
				switch(screen.getGameAction(keyCode))
				{
					case CCanvas.UP:
						// Up and down wrap around the list through cycle.
						cursor = cycle(cursor, false, itemCount);
						break;
					case CCanvas.LEFT:
						if(itemIds[cursor] < 0) {
							changeItem(itemIds[cursor], false);
						}
						break;
					case CCanvas.RIGHT:
						if(itemIds[cursor] < 0) {
							changeItem(itemIds[cursor], true);
						}
						break;
					case CCanvas.DOWN:
						cursor = cycle(cursor, true, itemCount);
						break;
					case CCanvas.FIRE:
						executeItem(itemIds[cursor]);
						break;
				}
				break;
		}
	}
	
	public void keyReleased(int keyCode)
	{
		if(type == TYPE_GAME)
			gameView.keyReleased(keyCode);
	}

	/**
	 * Reports whether exactly one saved record exists, and with load true also reads it into
	 * gameView. The store is opened without being created, so a missing store throws, the catch
	 * swallows it, and the result is false.
	 */
	private boolean checkSave(boolean load) {
		
		boolean isPresent = false;
		try {
			
			RecordStore db = RecordStore.openRecordStore("ihff_save", false);
			
			if (db.getNumRecords() == 1)
			{
				isPresent = true;
				if(load){
					RecordEnumeration iter = db.enumerateRecords(null, null, true);
					ByteArrayInputStream buf = new ByteArrayInputStream(db.getRecord(iter.nextRecordId()));
					DataInputStream stream = new DataInputStream(buf);
					
					gameView.teamPlayer = stream.readByte();
					// Fields are read in the order saveGame writes them: team byte, 12 bytes, two
					// bytes, a char, teamCount score bytes, then two bytes, 19 + teamCount bytes
					// in all.
					stream.read(gameView.Final , 0, 12);
					gameView.gameNum = stream.readByte();
					gameView.myGameNum = stream.readByte();
					gameView.group = stream.readChar();
					stream.read(gameView.teamScores , 0, CGame.teamCount);
					gameView.day = stream.readByte();
					gameView.matchType = stream.readByte();
					
					
					stream = null;
					buf = null;
				}
			}
			
			db.closeRecordStore();
		} catch (Exception e) {
		}
		
		return isPresent;
	}
	
	/**
	 * Loads every menu image while advancing the loading bar; an exception stops the remaining
	 * loads but keeps those already made.
	 */
	public void loadImages()
	{
		screen.drawLoadingBar(0);
		
		try
		{
			// The cursor icons may still be held from the constructor; release sets them to null.
			if (menuIcons == null)
			{
				menuIcons = CCanvas.loadSprites(Image.createImage("/img/menu_icon.png"), 4, 1);
			}
			
			screen.drawLoadingBar(10);
			
			logoImage			= Image.createImage("/img/logo.png");
			
			screen.drawLoadingBar(20);
			
			splashImage			= Image.createImage("/img/splash.png");
			
			screen.drawLoadingBar(30);
			
			menuMainImage		= Image.createImage("/img/menu_main.png");
			
			screen.drawLoadingBar(40);
			
			menuBackground		= Image.createImage("/img/menu.png");
			
			screen.drawLoadingBar(50);
			
			itemsImage			= Image.createImage("/img/menu_items.png");
			
			screen.drawLoadingBar(60);
			
			Image[] loadCells	= CCanvas.loadSprites(Image.createImage("/img/menu_cell.png"), 1, 2);
			cellImages[0]		= loadCells[0];
			cellImages[1]		= loadCells[1];
			
			screen.drawLoadingBar(75);
			
			// Flags are read from files named by team index.
			for (int i = 0; i < CGame.teamCount; i++)
			{
				flagImages[i]		= Image.createImage("/img/flags/"+i+".png");
			}
			
			screen.drawLoadingBar(90);
			
			cellImage			= Image.createImage("/img/cell.png");
			
			screen.drawLoadingBar(100);
		}
		catch (Exception exception)
		{
			System.err.println("CMenu.loadImages(): " + exception.toString());
		}
	}

	/**
	 * Clears the screen and, only when the menu images are absent, frees the match resources with
	 * the given flags, calls CCanvas.cleanMem and reloads the menu images.
	 */
	private void releaseGame(boolean playerImages, boolean homeKit) {
		
		screen.scrGrap.setColor(0x00000000);
		screen.scrGrap.fillRect(0, 0, CCanvas.W, CCanvas.H);
		
		if (!loaded)
		{
			gameView.release(playerImages, homeKit);
			
			CCanvas.cleanMem();
			
			this.loadImages();
			loaded = true;
		}
	}

	/**
	 * Moves one screen back: fixed targets for the front screens, nothing on the main menu, and
	 * previousType for the rest.
	 */
	private void goBack() {
		switch(type)
		{
			case TYPE_LOGO:
				setType(TYPE_SPLASH);
				break;
			case TYPE_HELP:
			case TYPE_ABOUT:
			case TYPE_SPLASH:
			case TYPE_MENU_GAME:
				setType(TYPE_MENU_MAIN);
				break;
			case TYPE_MENU_MAIN:
				break;
			case TYPE_MENU_CHAMPIONSHIP:
			case TYPE_MENU_FRIENDLY_MATCH:
				setType(TYPE_MENU_GAME);
				break;
			// Screens such as team selection, the in-game menu and the continue screen return
			// here, using the target setType stored.
			default:
				setType(previousType);
		}
	}

	/**
	 * Steps an index by one and wraps within 0 to count - 1. Example: cycle(0, false, 5) gives 4,
	 * and cycle(4, true, 5) gives 0.
	 */
	private byte cycle(int index, boolean add, int count) {
		if(add)
		{
			++index;
			if(index >= count)
				index = 0;
		}
		else
		{
			--index;
			if(index < 0)
				index = count - 1;
		}
		return (byte)index;
	}
	
	private void loadValues()
	{
		try
		{
			// Creates the store when it is missing; unless it holds exactly one record, the field
			// defaults stay.
			RecordStore db = RecordStore.openRecordStore("values", true);
			
			if (db.getNumRecords() == 1)
			{
				RecordEnumeration iter = db.enumerateRecords(null, null, true);
				ByteArrayInputStream buf = new ByteArrayInputStream(db.getRecord(iter.nextRecordId()));
				DataInputStream stream = new DataInputStream(buf);
				
				// Bit 1 is effects, bit 2 music and bit 4 replay, matching writeValues; the second
				// byte is the volume.
				byte flags = stream.readByte();
				volume = stream.readByte();
				
				Sounds = (flags & 0x1) == 0x1;
				Melody = (flags & 0x2) == 0x2;
				Replay = (flags & 0x4) == 0x4;
				
				stream = null;
				buf = null;
			}
			
			db.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
	}
	
	/**
	 * Drops the references to every menu image so they can be collected, and marks the menu as
	 * unloaded so releaseGame reloads them.
	 */
	public void release()
	{
		for(byte i = 0; i < 4; i++)
			menuIcons[i] = null;
		menuIcons = null;
		splashImage	= null;
		logoImage = null;
		menuMainImage = null;
		cellImages[0] = null;
		cellImages[1] = null;
		itemsImage = null;
		menuBackground = null;
		cellImage = null;
		
		for(int i = 0; i < CGame.teamCount; i++) {
			flagImages[i] = null;
		}
		
		loaded = false;
	}
	
	/**
	 * Frees the menu images before a match, and shows an empty loading bar on a black screen
	 * meanwhile; it does nothing if they are already freed.
	 */
	private void unloadImages()
	{
		if (loaded)
		{
			screen.scrGrap.setColor(0x00000000);
			screen.scrGrap.fillRect(0, 0, CCanvas.W, CCanvas.H);
			screen.drawLoadingBar(0);
			
			release();
			
			CCanvas.cleanMem();
			
			loaded = false;
		}
	}

	/**
	 * Writes the championship state in the order checkSave reads it, and returns false on any
	 * exception.
	 */
	private boolean saveGame() {
		
		try {
			RecordStore db = RecordStore.openRecordStore("ihff_save", true);
			
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buf);
			
			stream.writeByte(gameView.teamPlayer);
			stream.write(gameView.Final, 0, 12);
			stream.writeByte(gameView.gameNum);
			stream.writeByte(gameView.myGameNum);
			stream.writeChar(gameView.group);
			stream.write(gameView.teamScores , 0, CGame.teamCount);
			stream.writeByte(gameView.day);
			stream.writeByte(gameView.matchType);
			
			byte[] bytes = buf.toByteArray();
			
			// Adds the first record or overwrites the first existing one, so the store keeps the
			// single record checkSave requires.
			if(db.getNumRecords() == 0) {
				db.addRecord(bytes, 0, bytes.length);
			}
			else {
				db.setRecord(db.enumerateRecords(null, null, true).nextRecordId(), bytes, 0, bytes.length);
			}
			
			bytes = null;
			stream = null;
			buf = null;
			
			db.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Switches screens: it remembers the old screen and the item under the cursor, resets the
	 * list, cursor and timer, then builds the new screen's items or loads its resources.
	 */
	public void setType(byte type)
	{
		previousType = this.type;
		// Read before cursor is reset, so it is the item that led to this screen.
		this.selectedItem = (byte)itemIds[cursor];
		active = true;
		text = null;
		itemCount = 0;
		cursor = 0;
		this.type = type;
		timer = 0;
		
		switch(this.type)
		{
			case TYPE_LOGO:
				// Frees the match resources and reloads the menu images if needed; keys stay off
				// until drawLogo has finished its first step.
				releaseGame(true, true);
				active = false;
				break;
				
			case TYPE_SPLASH:
				break;
				
			case TYPE_MENU_MAIN:
				this.itemIds[0] = ITEM_PLAY;
				this.itemIds[1] = ITEM_HELP;
				this.itemIds[2] = ITEM_SETTINGS;
				this.itemIds[3] = ITEM_ABOUT;
				this.itemIds[4] = ITEM_EXIT;
				this.itemCount = 5;
				break;
				
			case TYPE_HELP:
				loadHelpText();
				break;
				
			case TYPE_ABOUT:
				loadAboutText();
				break;
				
			case TYPE_MENU_OPTIONS:
				this.itemIds[0] = ITEM_MUSIC;
				this.itemIds[1] = ITEM_SOUNDS;
				this.itemIds[2] = ITEM_VOLUME;
				this.itemIds[3] = ITEM_REPLAY;
				this.itemCount = 4;
				break;
			case TYPE_MENU_GAME:
				if(checkSave(false)) {
					this.itemIds[0] = ITEM_CONTINUE;
					this.itemIds[1] = ITEM_CHAMPIONSHIP;
					this.itemIds[2] = ITEM_FRIENDLY_MATCH;
					this.itemCount = 3;
				}
				else {
					this.itemIds[0] = ITEM_CHAMPIONSHIP;
					this.itemIds[1] = ITEM_FRIENDLY_MATCH;
					this.itemCount = 2;
				}
				break;
			case TYPE_MENU_FRIENDLY_MATCH:
				if(gameView.teamEnemy == gameView.teamPlayer) {
					// Moves the opponent to a neighbouring team when both sides are the same:
					// player 4 gives opponent 5, and player 15 gives opponent 14.
					gameView.teamEnemy += (gameView.teamPlayer < 15) ? 1 : -1;
				}
				itemIds[0] = ITEM_I_COUNTRY;
				itemIds[1] = ITEM_OPPONENT;
				itemIds[2] = ITEM_TIME;
				itemIds[3] = ITEM_START;
				itemCount = 4;
				break;
			case TYPE_MENU_CHAMPIONSHIP:
				// Entering the championship menu resets the tournament through newGame.
				gameView.newGame();
				itemIds[0] = ITEM_I_COUNTRY;
				itemIds[1] = ITEM_GROUP;
				itemIds[2] = ITEM_START;
				itemCount = 3;
				break;
				
			case TYPE_GAME:
				// The music is stopped when play begins.
				unloadImages();
				sndStop();
				break;
				
			case TYPE_TEAM_SELECTION:
				itemIds[0] = ITEM_COUNTRY;
				itemCount = 1;
				break;
				
			case TYPE_MENU_INGAME:
				releaseGame(false, false);
				// The in-game menu goes back to the exit confirmation rather than to the match.
				previousType = TYPE_EXIT_MATCH;
				itemIds[0] = ITEM_RETURN;
				itemIds[1] = ITEM_SETTINGS;
				itemIds[2] = ITEM_QUIT;
				itemCount = 3;
				break;
				
			case TYPE_GROUP:
				// After a played match the menu images are reloaded and back leads to the continue
				// screen; a new result also makes the progress unsaved.
				if(gameView.gamePlayed) {
					saved = false;
					releaseGame(true, false);
					previousType = TYPE_CONTINUE;
				}
				// Drawn once here, because draw() does nothing on this screen.
				drawGroupScreen();
				break;
			case TYPE_CONTINUE:
				previousType = TYPE_EXIT_MATCH;
				itemIds[0] = ITEM_NEXT_MATCH;
				itemIds[1] = ITEM_GROUP;
				itemCount = 2;
				// The Save item is offered only while the progress is unsaved.
				if(!saved) {
					itemIds[2] = ITEM_SAVE;
					itemCount = 3;
				}
				break;
			case TYPE_SOUND:
				text = "Включить звуки?";
				itemIds[0] = ITEM_NO;
				itemIds[1] = ITEM_YES;
				itemCount = 2;
				break;
			case TYPE_EXIT_MATCH:
				text = "Вы уверены?";
				itemIds[0] = ITEM_NO;
				itemIds[1] = ITEM_YES;
				itemCount = 2;
				break;
		}
	}
	
	// Update the audio volume
	public void setVolume()
	{
		if(sndVolume != null)
		{
			// Maps the volume 0 to 9 onto levels 0 to 90 of the control's 0 to 100 scale.
			sndVolume.setLevel(volume * 10);
		}
	}
	
	// Play audio
	private void startMelody()
	{
		// Starts the tune only when music is on and no player exists, so repeated calls do not
		// stack players.
		if(Melody && sndSplash == null)
		{
			try {
				// create a mmedia player
				sndSplash = Manager.createPlayer(getClass().getResourceAsStream("/snd/splash.mid"), "audio/midi");
			
				// set the player's properties
				sndSplash.realize();
				sndVolume = (VolumeControl)sndSplash.getControl("VolumeControl");
				setVolume();
				// Plays the tune ten times, then it stops.
				sndSplash.setLoopCount(10);
	
				// start the player
				sndSplash.start();
			}
			catch(Exception exception)
			{
				System.err.println("CMenu.startMelody(): " + exception.toString());
			}
		}
	}
	
	// Resume after the phone paused the MIDlet: the match clock starts again from what was left
	public void resumeGame()
	{
		gameView.pause();
	}
	
	// Stop audio
	public void sndStop()
	{
		try
		{
			if(sndSplash != null)
			{
				sndSplash.stop();
				sndSplash.close();
				// Clearing the reference lets startMelody create a new player later.
				sndSplash = null;
			}
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Picks the next of 16 teams, skipping the one held by the other side. Example: team 3, ban
	 * 4, right gives 5.
	 */
	private byte nextTeam(byte team, byte ban, boolean right) {
		team = cycle(team, right, CGame.teamCount);
		// A second step is enough, because only one team is excluded.
		if(team == ban)
			team = cycle(team, right, CGame.teamCount);
		return team;
	}

	/**
	 * Saves the sound, music and replay flags and the volume in a single record of the values
	 * store; failures are ignored.
	 */
	public void writeValues()
	{
		try
		{
			RecordStore db = RecordStore.openRecordStore("values", true);
			
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buf);
			
			// Packs the three switches into bits 1, 2 and 4, the layout loadValues expects.
			byte flags = 0;
			flags |= Sounds ? 1 : 0;
			flags |= Melody ? 2 : 0;
			flags |= Replay ? 4 : 0;
			
			stream.writeByte(flags);
			stream.writeByte(volume);
			
			byte[] bytes = buf.toByteArray();
			
			// Adds the record on first save and overwrites the first one afterwards, so loadValues
			// finds exactly one record.
			if(db.getNumRecords() == 0) {
				db.addRecord(bytes, 0, bytes.length);
			}
			else {
				db.setRecord(db.enumerateRecords(null, null, true).nextRecordId(), bytes, 0, bytes.length);
			}
			
			bytes = null;
			stream = null;
			buf = null;
			
			db.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
	}
}
