import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends Canvas implements PlayerListener, CommandListener
{

	public final void saveRecordValue( int id , int data )
	{
		RecordStore recStore = null;

		try
		{
			byte[] temp = new byte[ 4 ];
			
			// Stored little-endian, one byte per power of 256. For example, 300 becomes bytes 44,
			// 1, 0, 0.
			for ( int i = 0 ; i < temp.length ; i++ )
				temp[ i ] = ( byte )( data / power( 256 , i ) % 256 );

			recStore = RecordStore.openRecordStore( "sbman", true );

			// setRecord fails on an ID that was never added, so IDs up to id are first filled with
			// placeholder records.
			if ( id >= recStore.getNextRecordID() )
				ensureRecords( id , recStore );

			recStore.setRecord( id , temp , 0 , temp.length );

			recStore.closeRecordStore();
		}
		catch ( Exception e )
		{
		}
		finally
		{
			recStore = null;
		}
	}

	public int loadRecordValue( int id )
	{
		RecordStore recStore = null;
		int data = 0;
		byte[] temp = null;

		try
		{
			recStore = RecordStore.openRecordStore( "sbman", true );
			// Records padded by ensureRecords hold one byte, so reading temp[1] throws and the
			// catch below treats them as missing and stores the default.
			temp = recStore.getRecord( id );
			recStore.closeRecordStore();

			// Reverses the little-endian packing of saveRecordValue. Bytes 44, 1, 0, 0 give 44 +
			// 1*256 = 300.
			for ( int i = 0 ; i < 4 ; i++ )
				data += toUnsigned( temp[ i ] ) * power( 256 , i );

			return data;
		}
		catch ( Exception e)
		{
			data = 0;

			//Missing or unreadable record: store a default value
			if(id == 2)
				data = (deviceModel == 100) ? 3 : 2;

			// The default is written back so that the next load finds a readable record.
			saveRecordValue(id, data);
		}
		finally
		{
			recStore = null;
			temp = null;
		}

		return data;
	}

	public static int deviceModel = 0;

	public static String message;

	public static boolean busy = false;

	public static int colorMode = 0;

	public static Image fontImage;

	public static int bannerHeight = 24;

	public int[] getRecordArray( int id , int size )
	{
		// At least 4 entries. Each is one byte of the stored int, sign-extended to the range -128
		// to 127.
		int[] values = new int[ Math.max( size , 4 ) ];
		int temp = loadRecordValue( id );

		for ( int i = 0 ; i < values.length ; i++ )
			values[ i ] = ( byte )( temp / power( 256 , i ) % 256 );
		return values;
	}

	public void saveRecordArray( int id , int[] values )
	{
		int todoTemp = 0;

		// Only the first four entries are used, keeping the low 8 bits of each.
		for ( int i = 0 ; i < 4 ;  i++ )
			todoTemp += toUnsigned( ( byte )values[ i ] ) * power( 256 , i );

		saveRecordValue( id , todoTemp );
	}

	public boolean isRecordStoreEmpty()
	{
		RecordStore recStore = null;
		boolean value = true;
		
		try
		{
			recStore = RecordStore.openRecordStore( "sbman", true );
			
			// A store with no records, or one whose record 1 cannot be read, counts as empty.
			if ( recStore.getNumRecords() == 0 )
				return true;
			else
				recStore.getRecord( 1 );
			
			recStore.closeRecordStore();
			value = false;
		}
		catch (Exception e)
		{
			try 
			{
				if ( recStore != null )
					recStore.closeRecordStore();
			}
			catch (Exception e2)
			{

			}
		}
		finally
		{
			recStore = null;
		}
		return value;
	}

	public void ensureRecords( int num , RecordStore store )
	{
		try
		{
			byte[] z = new byte[1];
			int nr = store.getNextRecordID();

			// Adds one-byte records until the next ID passes num. For example, next ID 3 and num 5
			// adds records 3, 4 and 5.
			while ( num >= nr++ )
				store.addRecord( z , 0 , z.length );

			z = null;
		}
		catch ( Exception e )
		{
		}
	}

	public Graphics graphics;

	public Image[] sprites = new Image[ 151 ];

	public Image[] alternateSprites = new Image[ 151 ];

	public Image[] menuImages = new Image[ 16 ];

	public int gameState;

	public int gameMode;

	public void quit()
	{
		// Set first, so that code checking gameState sees the exit before the players are stopped.
		gameState = -1;
		stopTrack( 3 );
		stopTrack( 2 );
		Thread.yield();

		SB.getMidlet().notifyDestroyed();

		Thread.yield();
	}

	public static final int packColor(int r, int g, int b)
	{
		// Packs to 0xRRGGBB. For example, (0xFF, 0x99, 0x00) gives 0xFF9900.
		return ((r & 0xFF) << 16) + ((g & 0xFF) << 8 ) + (b & 0xFF);
	}

	public void playerUpdate( Player player , String event , Object eventData ) {}

	public static int helpLineIndex = 0;

	public static String[] helpLines;

	public static String[] instructionLines;

	public static int scrollOffset;

	public static int visibleRows;

	public static int rowHeight;

	public int menuSelection;

	public void paintOptions()
	{
		fillRect( graphics , 0 , 0 , getWidth() , getHeight() );

		drawImage( graphics, sprites, 0 ,
				( screenWidth - getImageWidth( sprites, 0 ) ) / 2,
				6 + offsetY / 2 );

		drawImage( graphics, menuImages, 14 ,
				( screenWidth * 5 / 4 - getImageWidth( menuImages, 14 ) ) / 2,
				6 + getImageHeight( sprites , 0 ) - 4 + offsetY / 2 );

		String label = gameStrings[ 0 ] + ":";
		String musicLine;

		if ( currentMusic == 2 )
			musicLine = label + gameStrings[ 3 ];
		else if ( currentMusic == 3 )
			musicLine = label + gameStrings[ 4 ];
		else
			musicLine = label + gameStrings[ 2 ];

		drawBitmapText( graphics , musicLine , 44 , 140 + offsetY );
		drawBitmapText( graphics , gameStrings[ 25 ] + ":" + helpLines[ helpLineIndex ] , 44 , 174 + offsetY );
		drawBitmapText( graphics , gameStrings[ 24 ] , 44 , 208 + offsetY );

		//Selection cursor
		drawImage( graphics , sprites , 63 , 16 , 140 + menuSelection * 34 + offsetY );
	}

	public void paintItemList( boolean fullRedraw )
	{
		int menuY=146;

		// A full redraw happens at either end of the scroll range, where an arrow appears or
		// disappears. Otherwise only the list band from y=124 is cleared.
		if ( fullRedraw || scrollOffset == 0 || scrollOffset == instructionLines.length - visibleRows )
		{
			fillRect( graphics , 0 , 0 , getWidth() , getHeight() );

			drawImage( graphics, sprites, 0 ,
					( screenWidth - getImageWidth( sprites, 0 ) ) / 2,
					6 + offsetY / 2 );

			drawBitmapText( graphics, gameStrings[ 24 ] ,
					( screenWidth * 5 / 4 - getTextWidth( gameStrings[ 24 ] ) ) / 2,
					6 + getImageHeight( sprites , 0 ) - 4 + offsetY / 2 );
		}
		else
		{
			fillRect( graphics , 0 , 124 , screenWidth * 240 / 240 , ( rowHeight * visibleRows + 22 + 3 ) * 240 / 240 );
		}

		//Scroll up arrow
		if ( scrollOffset != 0 && instructionLines.length > visibleRows )
			drawImage( graphics , sprites , 90 , ( screenWidth - getImageWidth( sprites , 90 ) ) / 2 , 124 );

		graphics.setColor( 0xFFFFFF );
		int i = 0;
		
		for ( ; i < visibleRows ; i++)
		{
			if ( scrollOffset + i < instructionLines.length)
				drawOutlinedString( graphics , instructionLines[ scrollOffset + i ] , ( screenWidth - font.stringWidth( instructionLines[ scrollOffset + i ] ) * 240 / 240 ) / 2 ,
						menuY + i * rowHeight );
		}

		graphics.setColor( 0x00FFAD );

		//Scroll down arrow
		if ( scrollOffset < instructionLines.length - visibleRows )
			drawImage( graphics , sprites , 91 , ( screenWidth - getImageWidth( sprites , 90 ) ) / 2 ,
					menuY + visibleRows * rowHeight + 4 );
	}

	public static boolean isPaused = false;

	public static int screenWidth;

	public static int offsetY;

	public int power( int base , int exponent )
	{
		if ( exponent == 0 )
			return 1;

		int result = 1;
		int i = 0;
		
		// There is no overflow check: 256 to the 4th power wraps to 0.
		for ( ; i < exponent ; i++ )
			result *= base;
		
		return result;
	}

	public int toUnsigned(byte n)
	{
		// Maps -128..-1 to 128..255. For example, -1 gives 255.
		if ( n >= 0 )
			return n;
		else
			return 128 + ( n + 128 );
	}

	public static String[] gameStrings;

	public static int[] menuColors =
	{
		packColor( 0x54 , 0x54 , 0x54 ),
		packColor( 0x54 , 0x54 , 0x54 ),
		packColor( 0x54 , 0x54 , 0x54 ),
		packColor( 0xFF , 0xFF , 0xFF ),
		packColor( 0x28 , 0x28 , 0x96 ),
		packColor( 0xFF , 0x99 , 0x00 )
	};

	public static int gridWidth;

	public static int gridHeight;

	public static byte[][] mapData;

	public static int[] colorsA =
	{
		packColor(0xFF, 0xFF, 0xFF),
		packColor( 0xFF , 0x99 , 0x00 )
	};

	public static byte[][] mapLayout;

	public static int[] colorsB = new int[]
	{
		packColor( 0xFF , 0xFF , 0xFF ),
		packColor( 0xFF , 0xFF , 0xFF ),
		packColor( 0xFF , 0xFF , 0xFF ),
		packColor( 0xFF , 0x99 , 0x00 )
	};

	public int currentMusic = 1;

	public Player[] players = new Player[ 19 ];

	public int pendingSound = -1;

	public int bgmTrack = -1;

	public int lastMusic = -1;

	public int volume = 50;

	public void loadMidi( int i )
	{
		try
		{
			InputStream is = getClass().getResourceAsStream("/" + i + ".mid");

			players[ i ] = Manager.createPlayer( is , "audio/midi" );

			try
			{
				players[ i ].addPlayerListener(this);
				players[ i ].realize();
				players[ i ].prefetch();
				setVolume(volume);
			}
			catch ( Exception e )
			{
			}

			is.close();
		}
		catch ( Exception e )
		{}
	}

	public void stopTrack( int track )
	{
		if ( track == 2 )
			stopPlayer( bgmTrack );
		else if ( track == 3 )
			stopPlayer( lastMusic );
	}

	public void stopPlayer( int id )
	{
		if ( id < 0 )
			return;

		if ( players[ id ] == null )
			return;

		try
		{
			players[ id ].stop();

			if ( deviceModel / 10 == 2 || deviceModel == 51 || deviceModel / 10 == 6
				  || deviceModel == 11 || (deviceModel == 12 && isPaused) || deviceModel / 10 == 9
				  || deviceModel / 10 == 3 || deviceModel == 43 )
			{
				// On these models a stopped player is also released and its slot cleared, so the
				// next playTrack reloads it from the resource.
				players[ id ].deallocate();
				players[ id ].close();
				players[ id ] = null;

				System.gc();
			}
		}
		catch ( Exception e )
		{
		}
	}

	public void playTrack( int track , boolean loop )
	{
		// Model 50 never plays looping tracks.
		if ( deviceModel == 50 && loop )
			return;

		if ( players[ track ] == null )
			loadMidi( track );

		try
		{
			// A loop count of -1 repeats the track without end. If loading failed, the slot is
			// null, and the exception is caught here and at start.
			players[ track ].setLoopCount( loop ? -1 : 1 );
		}
		catch ( Exception e ) { }

		try
		{
			if ( deviceModel == 12 )
				Thread.sleep( 100 );

			players[ track ].start();
		}
		catch (Exception e2)
		{ }

		// Recorded even if starting the player failed.
		pendingSound = track;
	}

	public void setVolume( int vol )
	{
		if ( deviceModel == 90 )
			return;

		try 
		{
			for ( int i = 0; i < players.length; i++ )
			{
				if ( players[ i ] != null )
				{
					VolumeControl vc = (VolumeControl)players[ i ].getControl("VolumeControl");

					if ( vc != null )
						vc.setLevel( vol ) ;
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	public boolean isReady(){ return true; }

	public void delay(long millis)
	{
		// Family 5 busy-waits instead of sleeping.
		if( deviceModel / 10 == 5 )
		{
			long millisNow = System.currentTimeMillis();
			while(System.currentTimeMillis()<millisNow+millis);
		}
		else
		{
			try
			{
				Thread.sleep( millis );
			}
			catch ( Exception e )
			{
			}
		}
	}

	public final int consumeKeyState()
	{
		int result = commandIndex;
		
		// Only the two extra bits are cleared, so those presses are seen once. The other bits stay
		// set until the key is released.
		commandIndex &= ~KEY_EXTRA_1;
		commandIndex &= ~KEY_EXTRA_2;
		
		return result;
	}

	public final void resetKeyState()
	{
		commandIndex = pressedKeys = heldKeys = 0;
	}

	private static Image backBuffer;

	public final Graphics getBackBufferGraphics()
	{
		// Sized from the canvas at the first call only; later size changes are not applied.
		if ( backBuffer == null )
			backBuffer = Image.createImage( getWidth() , getHeight() );

		return backBuffer.getGraphics();
	}

	public int fillRed;

	public int fillGreen;

	public int fillBlue;

	public void setFillColor( int red , int green , int blue )
	{
		fillRed = red;
		fillGreen = green;
		fillBlue = blue;
	}

	public void fillRect( Graphics g , int x , int y , int width , int height )
	{
		// The caller's color is restored afterwards.
		int color = g.getColor();

		g.setColor( fillRed , fillGreen , fillBlue );
		g.fillRect( x , y , width , height );

		g.setColor( color );
	}

	public int getImageHeight( Image[] images , int index )
	{
		// An index past the end gives 10. A null array element still throws.
		if ( images != null && index < images.length )
			return images[ index ].getHeight() * 240 / 240;
		else
			return 10;
	}

	public void drawCursor( Graphics g , int x , int y )
	{
		// Switches between sprites 63 and 64 every 4 frames. Math.abs keeps the index valid after
		// frameCounter wraps negative.
		drawImage( g , sprites , 63 + Math.abs( frameCounter % 8 ) / 4 ,
				x , y );
	}

	public int getImageWidth( Image[] images , int index )
	{
		if ( images != null && index <  images.length )
			return images[ index ].getWidth() * 240 / 240;
		else
			return 10;
	}

	public void drawImage( Graphics g , Image[] images , int index , int x , int y )
	{
		int posX = x * 240 / 240;
		int posY = y * 240 / 240;

		// When colorMode is set, only the sprites array is drawn, using alternateSprites. Images
		// from other arrays are skipped.
		if ( colorMode != 0 )
		{
			if ( images == sprites )
			{
				try
				{
					g.drawImage( alternateSprites[ index ] , posX , posY , 20 );
				}
				catch ( Exception e )
				{
				}
			}

			return;
		}

		if ( index < images.length && images[ index ] != null )
			g.drawImage( images[ index ] , posX , posY , 20 );
	}

	public void drawText( Graphics g , String s , int x , int y )
	{
		g.drawString( s , x * 240 / 240 , y * 240 / 240 , 20 );
	}

	public int getTextWidth( String string )
	{
		// Glyph cells are 13 pixels wide and each following glyph overlaps by one pixel, so width
		// is 12n + 1. For example, "abc" gives 37 and an empty string gives 1.
		return ( ( 13 * string.length() - 1 * ( string.length() - 1 ) ) * 240 / 240 );
	}

	public void setSoftKeys( String string1 , String string2 )
	{
		setCommandLabel( 0 , string1 );
		setCommandLabel( 1 , string2 );
	}

	public final void setCommandLabel( int type , String string )
	{
		// Family 4 swaps the OK and BACK command types.
		int okCmdType = deviceModel / 10 == 4 ? Command.BACK : Command.OK;
		int backCmdType = deviceModel / 10 == 4 ? Command.OK : Command.BACK;

		if ( type == 0 )
		{
			if ( string == null && okCommand != null )
			{
				okCommand = null;
				return;
			}

			if ( string == null )
				return;

			// A Command is only rebuilt when its label changes. A null label clears the command.
			if ( okCommand == null )
				okCommand = new Command( string , okCmdType , 0 );
			else if ( !okCommand.getLabel().equals( string ) )
				okCommand = new Command( string , okCmdType , 0 );
		}
		else if ( type == 1 )
		{
			if ( string == null && backCommand != null )
			{
				backCommand = null;
				return;
			}

			if ( string == null )
				return;

			if ( backCommand == null )
				backCommand = new Command( string , backCmdType , 1 );
			else if ( !backCommand.getLabel().equals( string ) )
				backCommand = new Command( string , backCmdType , 1 );
		}
	}

	//While set, paint() skips drawing; cleared only while renderFrame pushes a frame
	public static boolean frameReady = true;

	public static Command okCommand = null;

	public static Command backCommand = null;

	public static int commandIndex;

	public void drawBitmapText(Graphics g, String s, int x, int y)
	{
		int posX = x * 240 / 240;
		int posY = y * 240 / 240;
		
		if ( fontImage == null )
			return;
		
		// The font has only lowercase glyphs.
		String tempText = s.toLowerCase();

		posY -= 5;
		
		int oX = g.getClipX();
		int oY = g.getClipY();
		int oW = g.getClipWidth();
		int oH = g.getClipHeight();
		
		char[] chars = tempText.toCharArray();

		for ( int i = 0 ; i < chars.length ; i++ )
		{
			//Glyph index in the font image; unknown characters are drawn as a narrow blank
			int letterPosition = 0;
			
			while ( "abcdefghijklmnopqrstuvwxyz0123456789\u00e4\u00f6\u00fc\u00f1\u00e7\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u00fb?\u00bf!\u00a1.:,/*#".charAt( letterPosition ) != chars[ i ] )
			{
				letterPosition++;
				
				if ( letterPosition == charCount )
					break;
			}

			// A known glyph uses a 13-pixel cell; an unknown character uses 6. The advance is one
			// less than the cell, which matches getTextWidth.
			int charW = letterPosition < charCount ? 13 : 6;
			
			if ( deviceModel == 13 && oH == 144 )
				oH = 208;
			
			// Clips to one 13x25 cell of the font image. The clip is restored after each character
			// so the next one is not cut off.
			g.clipRect( posX , posY , charW , 25 );

			if ( letterPosition < charCount )
			{
				g.drawImage( fontImage ,
						posX - ( letterPosition % charCountCopy ) * 13,
						posY - 25 * ( letterPosition / charCountCopy ),
						20 );
			}

			posX += charW - 1;
			g.setClip( oX , oY , oW , oH );
		}
	}

	public void paint( Graphics g )
	{
		if ( backBuffer == null )
			return;

		// Draws only during renderFrame, or always on models 70 and 71, so a half-drawn back
		// buffer is not shown.
		if ( frameReady )
			return;

		g.drawImage( backBuffer , 0 , 0 , 0 | 0x14 );
	}

	public void renderFrame()
	{
		// While frameReady is false, the repaint below actually blits the back buffer.
		// serviceRepaints makes that happen before this method goes on.
		frameReady = false;

		try
		{
			drawSoftKeys( graphics );

			repaint();

			serviceRepaints();
		}
		catch (Exception e)
		{
		}

		// On models 70 and 71 frameReady stays false after the pause, so later system repaints
		// also draw the buffer.
		if ( deviceModel == 70 || deviceModel == 71 )
		{
			try
			{
				Thread.sleep( 20 );
			}
			catch (Exception e)
			{
			}
		}
		else
			frameReady = true;

		if ( deviceModel / 10 == 5 )
		{
			try
			{
				Thread.sleep( 25 );
			}
			catch (Exception e)
			{
			}
		}

		if ( deviceModel != 41 )
			Thread.yield();
		
		frameCounter++;
	}

	public void drawSoftKeys( Graphics g )
	{
		if ( sprites == null || sprites[ 120 ] == null )
			return;

		if ( okCommand == null && backCommand == null )
			return;

		g.drawImage( sprites[ 120 ] ,
						( getWidth() - sprites[ 120 ].getWidth() ) / 2 ,
						getHeight() - bannerHeight , 20 );

		int textPadding = 6;
		// Centres the 25-pixel glyph row in the bottom banner, then moves it down 4 pixels.
		int cmdY = ( getHeight() - bannerHeight ) +
						( bannerHeight - 25 ) / 2 + 4;

		if ( okCommand != null )
			drawBitmapText( g , okCommand.getLabel() , textPadding , cmdY * 240 / 240 );

		if ( backCommand != null )
		{
			drawBitmapText( g ,  backCommand.getLabel(),
					screenWidth - getTextWidth( backCommand.getLabel() ) - textPadding ,
					cmdY * 240 / 240 );
		}
	}

	public static int altA;
	public static int altB;

	/**
	 * Bit layout of commandIndex: bits 0 to 11 are the keypad, 16 to 20 are the directions and
	 * fire, and 21 and 22 are the altA and altB keys.
	 */
	private static final int KEY_0= (1 << 0);
	private static final int KEY_1= (1 << 1);
	private static final int KEY_2= (1 << 2);
	private static final int KEY_3= (1 << 3);
	private static final int KEY_4= (1 << 4);
	private static final int KEY_5= (1 << 5);
	private static final int KEY_6= (1 << 6);
	private static final int KEY_7= (1 << 7);

	private static final int KEY_8 = (1 << 8);
	private static final int KEY_9 = (1 << 9);
	private static final int KEY_STAR = (1 << 10);
	private static final int KEY_POUND = (1 << 11);

	private static final int KEY_LEFT = (1 << 16);
	private static final int KEY_UP = (1 << 17);
	private static final int KEY_RIGHT = (1 << 18);
	private static final int KEY_DOWN = (1 << 19);
	private static final int KEY_FIRE = (1 << 20);

	private static final int KEY_EXTRA_1 = (1 << 21);
	private static final int KEY_EXTRA_2 = (1 << 22);

	public int heldKeys;
	public int pressedKeys;

	public Font font;

	public int[] tempValues;

	public static final int[] cheatSequence1 = new int[]{ Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0 , Canvas.KEY_POUND, Canvas.KEY_NUM1 };
	public static int cheatProgress1 = 0;
	public static boolean cheatDone1 = false;

	public static final int[] cheatSequence2 = new int[]{ Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0 , Canvas.KEY_POUND, Canvas.KEY_NUM2 };
	public static int cheatProgress2 = 0;
	public static boolean abortRequested = false;

	public static final int[] cheatSequence3 = new int[]{ Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0 , Canvas.KEY_POUND, Canvas.KEY_NUM3 };
	public static int cheatProgress3 = 0;
	public static boolean cheatDone3 = false;

	public static final int[] cheatSequence4 = new int[]{ Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0 , Canvas.KEY_POUND, Canvas.KEY_NUM4 };
	public static int cheatProgress4 = 0;
	public static boolean cheatDone4 = false;

	public void resetCheatCode1()
	{
		cheatDone1		 = false;
		cheatProgress1 = 0;
	}

	public void resetCheatCode2()
	{
		abortRequested  = false;
		cheatProgress2 = 0;
	}

	public void resetCheatCode3()
	{
		cheatDone3		 = false;
		cheatProgress3 = 0;
	}

	public void resetCheatCode4()
	{
		cheatDone4		 = false;
		cheatProgress4 = 0;
	}

	public void keyPressed( int keyCode )
	{
		// Each tracker advances only on the expected key and drops to 0 on any other key. So
		// "##00#1" fails, because the second # does not restart the sequence. The progress index
		// never reaches the array length while the done flag is clear, so the lookup stays in
		// bounds.
		if ( !cheatDone1 && keyCode == cheatSequence1[ cheatProgress1 ] )
		{
			cheatProgress1++;

			if ( cheatProgress1 == cheatSequence1.length )
				cheatDone1 = true;
		}
		else
			cheatProgress1 = 0;

		if ( !abortRequested && keyCode == cheatSequence2[ cheatProgress2 ] )
		{
			cheatProgress2++;

			if ( cheatProgress2 == cheatSequence2.length )
				abortRequested = true;
		}
		else
			cheatProgress2 = 0;

		if ( !cheatDone3 && keyCode == cheatSequence3[ cheatProgress3 ] )
		{
			cheatProgress3++;

			if ( cheatProgress3 == cheatSequence3.length )
				cheatDone3 = true;
		}
		else
			cheatProgress3 = 0;

		if ( !cheatDone4 && keyCode == cheatSequence4[ cheatProgress4 ] )
		{
			cheatProgress4++;

			if ( cheatProgress4 == cheatSequence4.length )
				cheatDone4 = true;
		}
		else
			cheatProgress4 = 0;

		setKeyState( keyCode , true );
	}

	public void keyReleased( int keyCode )
	{
		setKeyState( keyCode , false );
	}

	private int setKeyState( int keyCode , boolean pressed ) 
	{
		switch (keyCode) 
		{
			case Canvas.KEY_NUM0:
			{
				if ( pressed )
					commandIndex |= KEY_0;
				else
					commandIndex &= ~KEY_0;

				return 0;
			}
			case Canvas.KEY_NUM1:
			{
				if ( pressed )
					commandIndex |= KEY_1;
				else
					commandIndex &= ~KEY_1;

				return 10;
			}
			case Canvas.KEY_NUM2:
			{
				if ( pressed )
					commandIndex |= KEY_2;
				else
					commandIndex &= ~KEY_2;

				return 2;
			}
			case Canvas.KEY_NUM3:
			{
				if ( pressed )
					commandIndex |= KEY_3;
				else
					commandIndex &= ~KEY_3;

				return 10;
			}
			case Canvas.KEY_NUM4:
			{
				if ( pressed )
					commandIndex |= KEY_4;
				else
					commandIndex &= ~KEY_4;

				return 4;
			}
			case Canvas.KEY_NUM5:
			{
				if ( pressed )
					commandIndex |= KEY_5;
				else
					commandIndex &= ~KEY_5;

				return 5;
			}
			case Canvas.KEY_NUM6:
			{
				if ( pressed )
					commandIndex |= KEY_6;
				else
					commandIndex &= ~KEY_6;

				return 6;
			}
			case Canvas.KEY_NUM7:
			{
				if ( pressed )
					commandIndex |= KEY_7;
				else
					commandIndex &= ~KEY_7;

				return 7;
			}
			case Canvas.KEY_NUM8:
			{
				if ( pressed )
					commandIndex |= KEY_8;
				else
					commandIndex &= ~KEY_8;

				return 8;
			}
			case Canvas.KEY_NUM9:
			{
				if ( pressed )
					commandIndex |= KEY_9;
				else
					commandIndex &= ~KEY_9;

				return 9;
			}
			case Canvas.KEY_STAR:
			{
				if ( pressed )
					commandIndex |= KEY_STAR;
				else
					commandIndex &= ~KEY_STAR;

				return 10;
			}
			case Canvas.KEY_POUND:
			{
				if ( pressed )
					commandIndex |= KEY_POUND;
				else
					commandIndex &= ~KEY_POUND;

				return 11;
			}
			default:
			{
				// Checked before the game-action mapping, so a key equal to altA or altB sets an
				// extra bit even if it also maps to a direction. Model 20 also matches the negated
				// code.
				if( keyCode == altA || ( deviceModel == 20 && keyCode == -altA ) )
				{
					if ( pressed )
						commandIndex |= KEY_EXTRA_1;
					else
						commandIndex &= ~KEY_EXTRA_1;

					return 21;
				}

				if( keyCode == altB || ( deviceModel == 20 && keyCode == -altB ) )
				{
					if ( pressed )
						commandIndex |= KEY_EXTRA_2;
					else
						commandIndex &= ~KEY_EXTRA_2;

					return 22;
				}

				int gameAction = 0;
				try
				{
					// An unmapped key code may throw; it is then treated as no game action and
					// changes no bits.
					gameAction = getGameAction(keyCode);
				}
				catch(Exception e) { };

				switch (gameAction)
				{
					case Canvas.LEFT:
					{
						if ( pressed )
							commandIndex |= KEY_LEFT;
						else
							commandIndex &= ~KEY_LEFT;

						return 16;
					}
					case Canvas.RIGHT:
					{
						if ( pressed )
							commandIndex |= KEY_RIGHT;
						else
							commandIndex &= ~KEY_RIGHT;

						return 18;
					}
					case Canvas.UP:
					{
						if ( pressed )
							commandIndex |= KEY_UP;
						else
							commandIndex &= ~KEY_UP;

						return 17;
					}
					case Canvas.DOWN:
					{
						if ( pressed )
							commandIndex |= KEY_DOWN;
						else
							commandIndex &= ~KEY_DOWN;

						return 19;
					}
					case Canvas.FIRE:
					{
						if ( pressed )
							commandIndex |= KEY_FIRE;
						else
							commandIndex &= ~KEY_FIRE;

						return 20;
					}
					default:
					return 0;
				}
			}
		}
	}

	public void commandAction(Command command, Displayable displayable) {}

	public String[] wrapText(String text, int width)
	{
		// Short text is returned as one line without measuring. With width 200, that means any
		// text under 11 characters.
		if (text.length() < width / 20 + 1)
		{
			String[] result2 = new String[1];
			result2[0] = text;
			return result2;
		}

		int begin = 0;
		int end = text.length() - 1;

		Vector vec = new Vector(10);
		char c = '*';

		int tempWidth = 0;

		int lastSpaceIndex = 0;

		while(begin <= end)
		{
			StringBuffer sb = new StringBuffer();

			c = '*';
			lastSpaceIndex = 0;
			tempWidth = 0;

			do
			{
				c = text.charAt(begin);
				tempWidth += graphics.getFont().charWidth(c);

				//A literal "\n" in the text forces a line break
				if ( c == 92 && text.charAt( begin + 1 ) == 'n')
				{
					c = 32;
					begin += 2;
					break;
				}

				if(tempWidth < width)
				{
					if ( c == 32 )
						lastSpaceIndex = sb.length();

					sb.append(c);
				}
				else
					break;
			}
			while(++begin <= end);

			String temp = sb.toString();
			
			//Break at the last space so that words are not split:
			if ( begin <= end && c != 32 && text.charAt(begin - 1) != 32 && lastSpaceIndex > 0)
			{
				temp = temp.substring(0, lastSpaceIndex + 1);
				begin -= sb.length() - lastSpaceIndex - 1;
			}

			// Drops the space carried over from the previous break.
			if ( temp.length() > 0 && temp.charAt(0) == 32 )
				vec.addElement(temp.substring(1, temp.length()));
			else
				vec.addElement(temp);
		}

		String[] result = new String[vec.size()];
		vec.copyInto(result);

		return result;
	}

	public static int frameCounter;

}
