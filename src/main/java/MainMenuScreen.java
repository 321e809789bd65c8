import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainMenuScreen extends BaseScreen {
	String slogan = "移 动 互 连  无 限 可 能"; //移动互连 无限可能
	String[] tempText = new String[] {
		"样例游戏",
		"工作室",
		"版 权 所 有",
		"www.sample-studio.example"
		};
	
	String[] help = new String[] {
		"游戏描述：",
		"本游戏是一款以三国为",
		"题材的策略类游戏。",
		"游戏中玩家可以从魏蜀",
		"吴中挑选一方势力进行",
		"游戏，完成霸业。",
		"",
		"游戏规则：",
		"游戏以击败其他势力，",
		"一统天下为目的。游戏",
		"为回合制策略游戏，分",
		"为策略和战争两大部分。",
		"",
		"操作说明：",
		"方向键/2/4/6/8键： ","移动光标",
		"左功能键/数字5键/","中心键： 确定",
		"右功能键："," 取消",
		"在城市选择界面中，","左功能键暂停游戏，呼",
		"出游戏功能菜单。",
		"",
		"客服电话:","010- 55501234",
		"客服EMAIL:","help@sample-studio.example",
		};
	
	String[] about = new String[] {
		"关于",
		"样例游戏工作室精品",
		"发行",
		"更多娱乐：",
		"http://www.sample-studio.example",
		"游戏版本："+GameCanvas.version,
		
		};

	String[] optionLabels = new String[] { "战斗动画", "游戏音乐" };

	String[] onOffLabels = new String[] { "打开", "关闭" };

	static Image tileImage;
	Image monternetLogo, bboxImage, logoImage;
	public static Sprite iconSet;
	public Image departLogo;
	static Image coverImage;
	Sprite selectCover;
	boolean dirty;
	static boolean optionFlag = false;
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private byte menuIndex;
	private byte cursor;
	private byte page;
	int textWidth = 0;
	
	/** Indicates whether this screen is active. */
	boolean active = true;
	
	/** Reference to a Game object */
	public static Game battle = null;

	/** Option values: battle animations and music. */
	public boolean[] settings = { false, false };
		
	/** Indicates whether the menu music has not been started yet. */
	boolean firstRun = true;
	
	/** Holds the name of the recordstore to use when saving or loading settings. */
	String recordStoreName = "GoGoGoOptions";	
	
	/** 
	 * Constructor creates the sprite list and loads the settings.
	 */
	public MainMenuScreen() {			
		sprites = new Vector();

		loadSettings();

	}
	
	/** Initiate the screen from the beginning.
	 * @param c A GameCanvas object.
	 */
	public final void setup(GameCanvas c) {		
		game = c;
		graphics = game.graphics;
		centerX = GameCanvas.screenWidth / 2;
		centerY = GameCanvas.screenHeight / 2;		
		if (!active) {
			game.nextImage();
			game.nextImage();
			game.nextImage();
		} else {
			game.nextImage();
			if(GameCanvas.enabled){
				game.nextImage();
				game.nextImage();
			}
		}
	}
	
	public final void update() {
		saveSettings();
		if (game != null) {
			game.clearImages();
		}
	}
	
	/** Call the appropriate key handling method depending on the layer. 
	 * @param k The keycode of the key that was pressed.
	 */
	public final void keyPressed(int k) {
		switch (layer) {
		case 0:
			handleMenuKey(k);
			break;
		case 1:
		case 2:
			handleSettingsKey(k);
			break;
		case 3:
			// Any key leaves layer 3.
			layer = 0;
			break;
		case 4:
			handleHelpKey(k);
			break;
		case 5:
			handleLogoKey(k);
			break;
		default:
			break;
		}
	}
	
	/** Key releases are ignored. */
	public final void keyReleased(int k) {
	}


	/** Handle key events on Settings screen. 
	 * @param k The key that was pressed.
	 */
	private void handleSettingsKey(int k) {
		switch (k) {
		case -6:
		case -5:
		case 53:
			saveSettings();
			Game.BATTLE_ANIM = settings[0];
			GameCanvas.soundOn = settings[1];
			if (!dirty) GameCanvas.playSound(GameCanvas.musicTrack);
			// dirty is set only by openSettings, so settings opened from the game return to the
			// game screen. Settings opened from the menu restart the menu music and go back to the
			// menu.
			if (dirty) {
				GameCanvas.current.screen = GameCanvas.current.gameScreen;
				dirty = false;
			}
			layer = 0;
			break;
		// Cancel leaves the global flags untouched and puts them back into the settings array, so
		// the toggles are not saved when the menu is left.
		case -7:
			settings[0] = Game.BATTLE_ANIM;
			settings[1] = GameCanvas.soundOn;
			if (!dirty)  GameCanvas.playSound(GameCanvas.musicTrack);
			if (dirty) {
				GameCanvas.current.screen = GameCanvas.current.gameScreen;
				dirty = false;
			}
			layer = 0;
			break;
		case -1:
			// The cursor wraps between the two option rows, 0 and 1.
			cursor--;
			if (cursor < 0) cursor = 1;
			break;
		case -2:
			cursor++;
			if (cursor == 2) cursor = 0;
			break;
		case -3:
		case -4:
			settings[cursor] = !settings[cursor];
			break;
		}
	}

	/** Handle key events on menu screen. 
	 * @param k The key that was pressed.
	 */
	private void handleMenuKey(int k) {
		System.out.println("m_i_MenuItemIdx"+menuIndex);
		switch (k) {
		case -6:
		case -5:
			if (GameCanvas.soundOn) GameCanvas.stopSound(GameCanvas.musicTrack);
			switch (menuIndex) {
			case 0:
				optionFlag = false;
				applyOptions();
				break;
			case 1:
				optionFlag = true;
				applyOptions();
				break;
			case 2:
				layer = 1;
				// Copy the live values so the settings layer starts from what is currently
				// applied.
				settings[0] = Game.BATTLE_ANIM;
				settings[1] = GameCanvas.soundOn;
				break;
			case 3:System.out.println("set");
				layer = 4;
				page = 0;
				break;
			case 4:
				// The logo is loaded only while the about layer is shown and released by
				// handleLogoKey.
				departLogo = GameCanvas.loadPng("departlogo");
				layer = 5;
				break;
				
			case 5:System.out.println("exit");
				// -1 is an exit marker. paint checks it in layer 0 and sets game.exiting.
				this.frameCount = -1;
				break;
			}
			break;
		case -1:
			// skip the unavailable second entry when moving up
			if(!GameAppBase.recordStoreOpen && menuIndex == 2)
			{
				menuIndex--;
			}			
			
			menuIndex = (byte) WarScreen.cycleIndex(k,menuIndex, 6, false, true, false, 1);
			break;
		case -2:
			// skip the unavailable second entry when moving down
			if(!GameAppBase.recordStoreOpen && menuIndex == 0)
			{
			menuIndex++;
			}
			menuIndex = (byte) WarScreen.cycleIndex(k,menuIndex, 6, false, true, false, 1);
			break;
		}
	}
	
	
	/** Handle keys in the about layer. 
	 * @param k The key that was pressed.
	 */
	public final void handleLogoKey(int k) {
		switch (k) {
		case -7:
			departLogo = null;
			layer = 0;
			
			GameCanvas.playSound(GameCanvas.musicTrack);
			break;
		}				
	}
	
	/** Handle keys in the help layer. 
	 * @param k The key that was pressed.
	 */
	public final void handleHelpKey(int k) {
		switch (k) {
		case -7:
			layer = 0;
			
			GameCanvas.playSound(GameCanvas.musicTrack);
			break;
		case -6:
		case -5:
			page++;
			// Page count is help.length / 7, which is 4 for the 28 help lines.
			if (page == (help.length / 7)) {
				page = 0;
			}
		}
		page = (byte) WarScreen.cycleIndex(k,page, help.length/7, false, true, false, 1);
	}

	/** Resets the state of the game screen and switches to it.
	 */
	public final void applyOptions() {
		// State 0 makes the game screen start over from its initial state.
		game.gameScreen.state = 0;

		game.screen = game.gameScreen;
	}
		
	/** Initiate the intro sequence. 
	 * @param nextLayer The next layer to be set.
	 */
	public final void startIntro(byte nextLayer) {
		active = true;
		logoImage = GameCanvas.loadPng("LOGO_S40");
		if(GameCanvas.enabled){
			monternetLogo = GameCanvas.loadPng("monternet");
			bboxImage = GameCanvas.loadPng("bbox50");
		}
		switch (nextLayer) {
		case 22:
			// Starting at -8 shows the final logo for 22 frames before it reaches 14.
			frameCount = -8;
			layer = nextLayer;
			break;
		default:
			frameCount = 0;
			layer = 20;
			break;
		}		
	}

	/** Disables the screen.  
	 * */
	public final void deactivate() {
		active = false;		
		frameCount = 0;
		// Reset to the first menu entry on layer 0 so the menu opens in a known state.
		menuIndex = 0;
		layer = 0;
	}
	
	/** Open the settings layer. */
	public final void openSettings() {
		dirty = true;
		layer = 1;
		GameCanvas.current.screen =GameCanvas.current.menuScreen;
	}

	public final void paint(Graphics g) {
		int index;
		switch (layer) {
		case 20:
			// first intro logo with the slogan revealed step by step
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			game.drawRegion((centerX - (monternetLogo.getWidth() / 2)), (centerY - (monternetLogo.getHeight() / 2)) -10, monternetLogo.getWidth(), monternetLogo.getHeight(), 0, 0, monternetLogo);
			graphics.setColor(255, 0, 0);
			graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
			textWidth = graphics.getFont().stringWidth(slogan);
			// The clip widens by textWidth / 14 per frame, so the slogan is fully shown at frame
			// 14 and held until frame 24. With textWidth 140, frame 7 reveals 70 px.
			graphics.setClip(centerX - textWidth / 2, 0, (frameCount * textWidth) / 14, screenHeight);
			graphics.drawString(slogan, centerX, (centerY + (monternetLogo.getHeight() / 2)) + 8 - 10, Graphics.HCENTER | Graphics.TOP);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			frameCount++;
			if (frameCount == 24) {
				// Clearing the slogan means layer 20 cannot be painted again.
				slogan = null;
				frameCount = -14;
				layer = 21;				
			}
			break;
		case 21:
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			game.drawRegion(0, 0, bboxImage.getWidth(), bboxImage.getHeight(), 0, 0, bboxImage);
			// Grey level is |frameCount| * 10, capped at 255. From -14 it goes 140 down to 0, then
			// up to 70 at frame 7.
			int fade = Math.min(255, Math.abs(frameCount)*10); 
			graphics.setColor(fade, fade, fade);
			graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
			frameCount++;
			if (frameCount == 7) {
				startIntro((byte) 22);
			}
			break;
		case 22:
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			game.drawRegion(centerX - (logoImage.getWidth() / 2), 30, logoImage.getWidth(), logoImage.getHeight(), 0, 0, logoImage);
			game.graphics.setColor(0x0FFFFFFF);
			game.graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
			for (index = tempText.length - 1; index >= 0; index--) {
				game.graphics.drawString(tempText[index], centerX, 70 +(index * 14) , Graphics.HCENTER | Graphics.TOP);
			}
			frameCount++;
			// Intro images are dropped and the menu images loaded before the menu is reset and the
			// scene switch starts.
			if (frameCount == 14) {
				tempText = null;
				bboxImage = null;
				logoImage = null;
				monternetLogo = null;
				tileImage = GameCanvas.loadPng("back");
				coverImage = GameCanvas.loadPng("cover");
				selectCover = new Sprite("slcover", false, 1);
				game.menuScreen.deactivate();
				game.loadingScreen.start(this, game.menuScreen, false);
			}
			break;
		case 0:
			// The menu music starts once, on the first menu frame after the intro.
			if(firstRun){
				GameCanvas.playSound(GameCanvas.musicTrack);
				firstRun = false;
			}
			drawMenu();
			if(frameCount == -1){
				game.exiting = true;
				return;
			}
			break;
		case 1:
			drawSettings();
			break;
		case 3:
			drawBackground();
			break;
		case 4:
			drawHelp();
			break;
		case 5:
			drawAbout();
			break;
		}
	}
	
	private void drawAbout() {
		drawBackground();
		drawPanel(graphics, 0, 0, screenWidth, screenHeight, (byte) 2, (byte) 2);
		graphics.setColor(0xFFFFFF);
		graphics.setFont(smallFont);
		for (int i = 0; i < about.length; i++) 
			graphics.drawString(about[i], 10, 10 + (i * cellHeight), 0);
		graphics.drawImage(departLogo, 10, 6*cellHeight + 8, 0);
		
		WarScreen.drawTwoButtons(graphics, null, WarScreen.buttons[1]);
	}

	private void drawSettings() {
		int boxWidth, boxHeight, x, y;
		
		// The dialog spans the middle 3/5 of the width and half the height. On a 176x208 screen it
		// is 105x104 at (35, 52).
		boxWidth = (screenWidth * 3) / 5;
		boxHeight = screenHeight/2;
		x = screenWidth / 5;
		y = screenHeight / 4;
		
		drawPanel(graphics, 0, 0, screenWidth, screenHeight, (byte) 2, (byte) 2);

		WarScreen.drawFrame(graphics, x, y, boxWidth, boxHeight, false);
		graphics.setFont(smallFont);
		

		for (int index = 0; index < 2; index++) {
			if (index == cursor) {
				iconSet.drawParts(graphics, (x + 53) , y + 20 + 5 + (index * 20) + 3, 7);				
				iconSet.drawParts(graphics, (x + 62) + cellWidth*2, y + 20 + 5 + (index * 20) + 3, 8);
			}
			
			WarScreen.drawFrame(graphics, x + 60 , y + 20 + 5 + (index * 20),cellWidth * 2, cellHeight + 2, index == cursor);
			graphics.setColor(0x0FFFFFFF);
			graphics.drawString(optionLabels[index], (x + 5), y + 20 + 5 + (index * 20 + 2), 0);
			graphics.drawString(settings[index] ? onOffLabels[0] : onOffLabels[1], (x + 62), y + 20 + 5 + (index * 20 + 3), 0);			
		}
		
		WarScreen.drawTwoButtons(graphics, WarScreen.buttons[0], WarScreen.buttons[1]);
	}
	
	public final void drawHelp() {
		drawBackground();
		drawPanel(graphics, 0, 0, screenWidth, screenHeight, (byte) 2, (byte) 2);
		graphics.setColor(0xFFFFFF);
		graphics.setFont(smallFont);
		
		// Draws 9 lines per page and stops at the array end. For example, page 3 draws only
		// help[27].
		for (int i = 0; i < 9 && help.length >= i+9*page +1; i++)
			graphics.drawString(help[i+9*page], 10, 10 + (i * cellHeight), 0);
	
		WarScreen.drawTwoButtons(graphics, WarScreen.buttons[3], WarScreen.buttons[1]);
	}
	
	private void drawMenu() {		
			if (coverImage != null) graphics.drawImage(coverImage, 0, 0, 0);			
			// Frame 1 is drawn at the height of the second menu row (75 + 20), the entry that key
			// handling skips without a record store.
			if(!GameAppBase.recordStoreOpen)
			selectCover.drawAtPosition(graphics, 63 , 93, (byte) 1);
			
			for (int i = 0; i < 6; i++) {
				if (menuIndex == i) {
					selectCover.drawAtPosition(graphics, 42 , 75 + (i * 20) + 3, (byte) 0);										
				    selectCover.drawAtPosition(graphics, 120 , 75 + (i * 20) + 3, (byte) 0);
				}
			}
			graphics.setColor(0xFFFFFF);
			graphics.drawString("Ver "+GameCanvas.version, screenWidth - (cellWidth * 3), screenHeight - cellHeight, 0 );
	}
	
	private void drawBackground() {
		graphics.setColor(62,62,62);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(255,235,0);
		
		final int margin = 0;	
		graphics.fillRect(0, 0, GameCanvas.screenWidth, margin);
		graphics.fillRect(0, 0, margin, GameCanvas.screenHeight);
		graphics.fillRect(GameCanvas.screenWidth - margin, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.fillRect(0, GameCanvas.screenHeight - margin, GameCanvas.screenWidth, GameCanvas.screenHeight);		
	}
	
	/** Load settings from a recordstore. */
	public final void loadSettings () {
		RecordStore recstore = null;
		byte[] bArray;
		try {			
			// Passing false makes the open throw if the store does not exist yet. The catch then
			// writes the default settings, so the first run creates the store. The store is closed
			// first on every path, so saveSettings can delete it.
			recstore = RecordStore.openRecordStore(recordStoreName, false);
			if (recstore.getNumRecords() == 0) {
				recstore.closeRecordStore();
				resetSettings();
				saveSettings();
				return;
			}
			bArray = recstore.getRecord(1);
			recstore.closeRecordStore();

		} catch (RecordStoreException rse) {
			try {
				if (recstore != null) recstore.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			resetSettings();
			saveSettings();
			return;
		}		
		
		ByteArrayInputStream bis = new ByteArrayInputStream(bArray);
		DataInputStream dis = new DataInputStream(bis);
		
		try {
			for (int i = 0; i < settings.length; ++i) {
				settings[i] = dis.readBoolean();
			}
		} catch (IOException ioe) {
			resetSettings();
			saveSettings();
			return;
		}
		// The loaded values take effect only on this successful path. Every failure path leaves
		// both flags false in the settings array.
		GameCanvas.soundOn=settings[1];  
		Game.BATTLE_ANIM=settings[0];
	}
	
	/** Reset values of all game settings to false. */
	public final void resetSettings() {
		settings = new boolean[2];
		for (int i = 0; i < settings.length; ++i) {
			settings[i] = false;
		}
	}
	
	/** Save all game settings to a recordstore. */
	public final void saveSettings() {
		byte[] bArray;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		
		try {
			// Each flag is written as one byte in array order, battle animation then music.
			// loadSettings reads them back in the same order.
			for (int i = 0; i < settings.length; ++i) {
				dos.writeBoolean(settings[i]);
			}			
		} catch (IOException ioe) {
			return;
		}
		bArray = bos.toByteArray();
				
		try {
			// Deleting the whole store first means the next addRecord gets record ID 1 in a new
			// store, which is the ID loadSettings reads. When the store cannot be deleted, record 1
			// is overwritten instead.
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (RecordStoreException rse) {
		}
            
        RecordStore recstore = null;
		try {
			recstore = RecordStore.openRecordStore(recordStoreName, true);
			if (recstore.getNumRecords() > 0)
				recstore.setRecord(1, bArray, 0, bArray.length);
			else
				recstore.addRecord(bArray, 0, bArray.length);
			recstore.closeRecordStore();
		} catch (RecordStoreException rse) {
		}
        	
	}
	
	  public static final void fillRoundRect( Graphics g, int x, int y, int w, int h ) {
	    // At 2 pixels or less there are no inner rows to round, so a plain rectangle is drawn.
	    if( h <= 2 ) {
	      g.fillRect( x, y, w, h );
	      return;
	    }
	    // Two overlapping rectangles leave the four corner pixels unpainted, which gives a rounded
	    // look. With w=10 and h=6 they are 10x4 and 8x6.
	    g.fillRect( x, y + 1, w, h - 2 );
	    g.fillRect( x + 1, y, w - 2, h );
	  }

	  public static final void drawPanel( Graphics g, int x, int y, int w, int h, byte type, byte backgroundType ) {
	    Sprite panelFont = null;
	    int offsetFrame = 0;
	    // Types above 1 use battle's panel frame, so battle must be set before they are drawn.
	    panelFont = type > 1 ? battle.panelFont : GameCanvas.menuFont;
	    // Types 1 and 3 use the second set of eight frame images.
	    if( type == 1 || type == 3 ) offsetFrame = 8;
	    int color1 = backgroundType == 1 ? 0x94773F : 0x664C1A;
	    // -1 tiles the background image, -2 leaves the background unfilled
	    if( backgroundType == 2 ) color1 = -1;
	    else
	      if( backgroundType == 3 ) color1 = -2;
	    // drawPanelFrame leaves the clip set to the panel, so it is reset to the full screen here.
	    drawPanelFrame( g, x, y, w, h, 0, color1, offsetFrame, panelFont );
	    g.setClip( 0, 0, screenWidth, screenHeight );
	  }

	  public static final Vector wrapText(String s, int w, Font font){
		  // 20 px of the width is kept as margin. For w=100, lines are filled up to 80 px.
		  w = w - 20;
		  System.out.println("text "+s);
			Vector list = new Vector();
			StringBuffer line = new StringBuffer();
			char c = ' ';
			int width = 0;
			int pixels = 0;
			int len = s.length();
			for(int i = 0; i < len; i++){
				c = s.charAt(i);
				if(c == '\n'){
					//If new line is encountered and there is actual text on the line
					if(line.length() != 0){
						list.addElement(line.toString());
						line = new StringBuffer();
						width = 0;
					}
				}else{
					// Wrapping is per character with no word boundaries, so a line can break
					// anywhere in the text.
					pixels = font.charWidth(c);
					if(width + pixels > w){
						//Line must be wrapped
						list.addElement(line.toString());
						line = new StringBuffer();
						line.append(c);
						width = pixels;
					}else{
						line.append(c);
						width += pixels;
					}
				}
			}
			if(line.length() != 0) list.addElement(line.toString());
			return list;
		}

	  public static final void drawPanelFrame( Graphics g, int x, int y, int w, int h, int frame, int baseColor, int frameanimSunbase, Sprite bframe ) {
	    g.setClip( x, y, w, h );
	    if( baseColor != -2 ) {
	      if( baseColor == -1 ) {
	        int b_h = tileImage.getHeight();
	        int b_w = tileImage.getWidth();
	        int m = 0;
	        // Backgrounds of type 2 need tileImage, which is loaded at the end of the intro.
	        for( int j = 0; j < h; j += b_h ) {
	          int a = 0;
	          for( int i = 0; i < w; i += b_w ) {
	            g.drawImage( tileImage, x + ( a * b_w ), y + ( m * b_h ), 0 );
	            a++;
	          }
	          m++;
	        }

	      }
	      else {
	        g.setColor( baseColor );
	        g.fillRect( x, y, w + 2, h + 2 );
	      }
	    }
	    g.setColor( 0x5C4A31 );
		
		g.drawRect( x + 0, y + 0, w - 1, h - 1 );
		g.setColor(0x8F6F3C);
		g.drawRect( x + 1, y + 1, w - 3, h - 3 );
		
	    // Frame bits 1, 2, 4 and 8 suppress the top, bottom, left and right corners. With 15 every
	    // corner is suppressed.
	    if( frame == 15 ) return;
	    boolean taper_le = ( frame & 4 ) == 0;//左
	    boolean taper_ri = ( frame & 8 ) == 0;//右
	    boolean taper_to = ( frame & 1 ) == 0;//上
	    boolean taper_bo = ( frame & ( 2 ) ) == 0;//下
	    int t_x = 0;
	    int t_y = y + h - bframe.height;
	    int l_x = x + w - bframe.width;
	    // Corner images are frames 0, 2, 5 and 7 (top-left, top-right, bottom-left, bottom-right),
	    // shifted by frameanimSunbase.
	    if( taper_le && taper_to ) bframe.drawAtPosition( g, x, y, ( byte )( t_x + frameanimSunbase ) );
	    if( taper_ri && taper_to ) {
	    	bframe.drawIfVisible( g, 2, l_x, y, 0);
	      bframe.drawAtPosition( g, l_x, y, ( byte )( 2 + frameanimSunbase ) );
	    }
	    if( taper_le && taper_bo ) {
	    	bframe.drawAtPosition( g, x, t_y, ( byte )( 5 + frameanimSunbase ) );
	    }
	    if( taper_ri && taper_bo ) {
	      bframe.drawAtPosition( g, l_x, t_y, ( byte )( 7 + frameanimSunbase ) );
	    }
	  }

}
