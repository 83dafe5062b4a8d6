import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator starts it on the large device. The canvas is then hidden from the emulator's own
 * repaints, and each test paints its frames and presses keys itself.
 */
public class GameTest {
	// Flat colours of the placeholder art: standing frames 0, 4, 8, 12 and walking frame 10 of the hero; tiles 2, 3 and 6.
	private static final int[] HERO_STANDING = {0xC83030,0xC87020,0x8040B0,0x2090A0};
	private static final int HERO_WALKING_10 = 0xB080E0, SAND = 0xD8C078, DIRT = 0xA07848, ROCK = 0x585858;
	// Game.drawBox's light fill.
	private static final int BOX = 0xFFF4D0;
	private Game.Screen screen;
	private Image frame;
	
	@Before
	public void start() throws InterruptedException {
		Headless.main(new String[] {"--usesystemclassloader","--device","org/microemu/device/large/device.xml","Game"});
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		for (int i=0;display.getCurrent()==null && i<500;++i) Thread.sleep(10);
		screen = (Game.Screen)display.getCurrent();
		Form hidden = new Form("");
		display.setCurrent(hidden);
		for (int i=0;!hidden.isShown() && i<500;++i) Thread.sleep(10);
		frame = Image.createImage(240,320);
	}
	
	private void paint() {
		Game.map.animFrame = 0;
		screen.paint(frame.getGraphics());
	}
	
	private int pixel(int x,int y) {
		int[] rgb = new int[1];
		frame.getRGB(rgb,0,1,x,y,1,1);
		return rgb[0]&0xFFFFFF;
	}
	
	private void fire() {
		screen.keyPressed(Canvas.KEY_NUM5);
	}
	
	@Test
	public void startShowsStageZeroWithTheHero() {
		paint();
		assertEquals(6,Game.heroX);
		assertEquals(6,Game.heroY);
		assertEquals(HERO_STANDING[Game.dir>>1],pixel(120,140));
		// Tile (1,5) has value 7 and (9,8) value 15: both left black.
		assertEquals(0,pixel(57,104));
		assertEquals(0,pixel(137,192));
		// The hidden object stands on tile (4,4), which shows through.
		assertEquals(DIRT,pixel(120,118));
	}
	
	@Test
	public void stepScrollsTheSceneOneTile() {
		Game.mapState.triggerIndex = -1;
		paint();
		screen.keyPressed(screen.getKeyCode(Canvas.RIGHT));
		assertEquals(7,Game.map.offsetX);
		assertEquals(6,Game.heroX);
		paint();
		// Mid-step: the walking pose of the +x facing, the hero arriving as the frame ends.
		assertEquals(HERO_WALKING_10,pixel(120,140));
		assertEquals(7,Game.heroX);
		paint();
		assertEquals(HERO_STANDING[2],pixel(120,140));
		// The target tile (sand) lies under the hero, and tile (11,4) (rock) has scrolled in at the right edge.
		assertEquals(SAND,pixel(120,158));
		assertEquals(ROCK,pixel(228,168));
	}
	
	@Test
	public void blockingTileAndMapEdgeStopTheHero() {
		Game.mapState.triggerIndex = -1;
		Game.map.offsetX = Game.heroX = 0;
		Game.map.offsetY = Game.heroY = 4;
		// Left of (0,4) is off the map, above it a wall.
		screen.keyPressed(Canvas.KEY_NUM4);
		screen.keyPressed(Canvas.KEY_NUM2);
		paint();
		assertEquals(0,Game.heroX);
		assertEquals(4,Game.heroY);
		assertEquals(0,Game.map.offsetX);
		assertEquals(4,Game.map.offsetY);
		screen.keyPressed(Canvas.KEY_NUM8);
		assertEquals(5,Game.map.offsetY);
	}
	
	@Test
	public void fireStepsThroughTriggerZero() {
		assertEquals(0,Game.mapState.triggerIndex);
		// No walking while the trigger runs.
		screen.keyPressed(Canvas.KEY_NUM6);
		assertEquals(6,Game.map.offsetX);
		int length = Game.map.dialogText((byte)0).length(), page = 2*Game.charsPerLine;
		for (int p=0;p<(length-1)/page;++p) {
			assertEquals(p,Game.textPage);
			fire();
		}
		// The last page ends at the text's end.
		assertTrue(Game.textPage*page<length && (Game.textPage+1)*page>=length);
		assertEquals(0,Game.actionIndex);
		// Action 1's state (type 1) and action 4's (type 16) draw nothing and are passed.
		int[] next = {2,3,5,6};
		for (int i=0;i<next.length;++i) {
			fire();
			assertEquals(next[i],Game.actionIndex);
			assertEquals(0,Game.textPage);
		}
		fire();
		assertEquals(-1,Game.mapState.triggerIndex);
		screen.keyPressed(Canvas.KEY_NUM6);
		assertEquals(7,Game.map.offsetX);
	}
	
	@Test
	public void eachOverlayDrawsOverOrInsteadOfTheMap() {
		paint();
		// The dialog's box at the bottom.
		assertEquals(BOX,pixel(120,312));
		Game.actionIndex = 5;
		paint();
		// The text display's box in the middle.
		assertEquals(BOX,pixel(2,160));
		Game.actionIndex = 6;
		paint();
		// The full-screen text's panel, with no map drawn under it: drawMap would have moved animFrame on.
		assertEquals(0x580000,pixel(120,140));
		assertEquals(0x580000,pixel(120,312));
		assertEquals(0,Game.map.animFrame);
	}
}
