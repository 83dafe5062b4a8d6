import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: loads stage 0 and shows its map scene on a full-screen canvas. */
public final class Game extends MIDlet {
	public static Image screenImage,bufImage;
	public static Sprites actorSprites;
	public static MapScene map;
	public static MapState mapState;
	public static Font font;
	public static byte heroX,heroY,cameraX,cameraY,cameraStage,dir;
	public static int actionIndex,textPage,charsPerLine;
	private final Screen screen;
	
	public Game() throws IOException {
		screenImage = Image.createImage(240,320);
		bufImage = Image.createImage(240,320);
		// No stage has this index, so the first frame is a full redraw.
		cameraStage = -1;
		font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		charsPerLine = 238/font.charWidth('中');
		MapScene.sprites = new Sprites("map");
		actorSprites = new Sprites("hero");
		mapState = new MapState();
		map = new MapScene();
		map.load(getClass().getResourceAsStream("/stage0.map"),(byte)0);
		// The hero starts in the middle of stage 0, the camera on him.
		map.offsetX = heroX = 6;
		map.offsetY = heroY = 6;
		// The stage's trigger 0 starts as it loads.
		if (map.triggerCount>0) {
			mapState.triggerIndex = 0;
			actionIndex = textPage = 0;
			passSilentActions();
		}
		screen = new Screen();
		new Thread(screen).start();
	}
	
	protected void startApp() {
		Display.getDisplay(this).setCurrent(screen);
	}
	
	protected void pauseApp() {}
	
	protected void destroyApp(boolean unconditional) {}
	
	/** Passes the running trigger's actions from actionIndex on whose state draws nothing; after its last action the trigger ends. */
	private static void passSilentActions() {
		byte[] actions = map.actionLists[mapState.triggerIndex];
		while (actionIndex<actions.length && (map.stateTypes[actions[actionIndex]]<6 || map.stateTypes[actions[actionIndex]]>8)) ++actionIndex;
		if (actionIndex==actions.length) mapState.triggerIndex = -1;
	}
	
	/** FIRE: turns the dialog's page while its text goes on, else moves on to the next action. */
	private static void fire() {
		byte state = map.actionLists[mapState.triggerIndex][actionIndex];
		if (map.stateTypes[state]==6 && map.dialogText(state).length()>(2*textPage+2)*charsPerLine) ++textPage;
		else {
			++actionIndex;
			textPage = 0;
			passSilentActions();
		}
	}
	
	/** Draws a framed box between the corners x1,y1 and x2,y2, filled with a light colour when filled is true. */
	public static void drawBox(Graphics g,int x1,int y1,int x2,int y2,boolean filled) {
		if (filled) {
			g.setColor(0xFFF4D0);
			g.fillRect(x1,y1,x2-x1,y2-y1);
		}
		g.setColor(0x805020);
		g.drawRect(x1,y1,x2-x1,y2-y1);
	}
	
	/** Draws the text display: the text in lines of charsPerLine characters, in a filled box in the middle of the screen. */
	public static void drawText(Graphics g,String text) {
		int lines = (text.length()+charsPerLine-1)/charsPerLine, x = 240-charsPerLine*font.charWidth('中')>>1, y = 160-(lines*font.getHeight()>>1);
		drawBox(g,0,y-6,238,y+lines*font.getHeight()+6,true);
		g.setColor(0);
		for (int i=0;i<lines;++i) g.drawString(text.substring(i*charsPerLine,Math.min((i+1)*charsPerLine,text.length())),x,y+i*font.getHeight(),Graphics.TOP|Graphics.LEFT);
	}
	
	/** The full-screen canvas: draws the scene a few times a second, walks the hero with the direction keys, moves the trigger on with FIRE. */
	static final class Screen extends Canvas implements Runnable {
		Screen() {
			setFullScreenMode(true);
		}
		
		protected void paint(Graphics g) {
			g.setFont(font);
			// The actor stands on the map's offset: the target tile mid-step, else the hero's tile.
			map.drawScene(g,dir,map.offsetX,map.offsetY);
			// A step drawn mid-step arrives on the next frame.
			heroX = map.offsetX;
			heroY = map.offsetY;
		}
		
		protected void keyPressed(int key) {
			int action = key==KEY_NUM2?UP:key==KEY_NUM4?LEFT:key==KEY_NUM6?RIGHT:key==KEY_NUM8?DOWN:key==KEY_NUM5?FIRE:getGameAction(key);
			if (mapState.triggerIndex!=-1) {
				if (action==FIRE) fire();
			} else if (heroX==map.offsetX && heroY==map.offsetY) {
				int x = heroX+(action==LEFT?-1:action==RIGHT?1:0), y = heroY+(action==UP?-1:action==DOWN?1:0);
				// The moving dir follows drawMap: 1 for -x, 3 for -y, 5 for +x, 7 for +y.
				if ((x!=heroX || y!=heroY) && map.isWalkable(x,y)) {
					dir = (byte)(action==LEFT?1:action==UP?3:action==RIGHT?5:7);
					map.offsetX = (byte)x;
					map.offsetY = (byte)y;
				}
			}
			repaint();
		}
		
		public void run() {
			while (true) {
				repaint();
				try { Thread.sleep(200); } catch (InterruptedException e) { return; }
			}
		}
	}
}
