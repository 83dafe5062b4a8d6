import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A sheet image cut into frames, each with its source rectangle and the offset it is drawn at. */
public final class Sprites {
	private Image sheet;
	private short frameX[],frameY[],frameWidth[],frameHeight[],drawX[],drawY[];
	
	/** Loads the sheet /name.png and its frame table /name.dat: a frame count, then x,y,width,height,drawX,drawY a frame as shorts. */
	public Sprites(String name) throws IOException {
		sheet = Image.createImage("/"+name+".png");
		DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/"+name+".dat"));
		int count = d.readByte();
		frameX = new short[count]; frameY = new short[count]; frameWidth = new short[count]; frameHeight = new short[count]; drawX = new short[count]; drawY = new short[count];
		for (int i=0;i<count;++i) {
			frameX[i] = d.readShort(); frameY[i] = d.readShort(); frameWidth[i] = d.readShort(); frameHeight[i] = d.readShort(); drawX[i] = d.readShort(); drawY[i] = d.readShort();
		}
		d.close();
	}
	
	/** Draws the frame at x,y plus its offset. */
	public void drawFrame(Graphics g,int frame,int x,int y) {
		g.drawRegion(sheet,frameX[frame],frameY[frame],frameWidth[frame],frameHeight[frame],Sprite.TRANS_NONE,x+drawX[frame],y+drawY[frame],Graphics.TOP|Graphics.LEFT);
	}
	
	/** Returns whether the frame drawn at x,y meets the rectangle, its edges included. */
	public boolean overlaps(int frame,int x,int y,int left,int top,int right,int bottom) {
		x += drawX[frame]; y += drawY[frame];
		return x<=right && y<=bottom && x+frameWidth[frame]>left && y+frameHeight[frame]>top;
	}
	
	/** Returns whether the frame drawn at x,y lies wholly inside the rectangle, edges included: outside the strip a scroll exposes. */
	public boolean isOutside(int frame,int x,int y,int left,int top,int right,int bottom) {
		x += drawX[frame]; y += drawY[frame];
		return x>=left && y>=top && x+frameWidth[frame]<=right+1 && y+frameHeight[frame]<=bottom+1;
	}
}
