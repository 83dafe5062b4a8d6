/*
 * Loads one map from a binary stream and draws it as an isometric scene with its objects, one
 * walking actor and any active dialog or text state. load must run first: it fills the tile grid,
 * object lists, entry, state and trigger tables and the text pool that drawScene and dialogText
 * index into. drawScene calls drawMap, which composes the frame in Game.screenImage and reuses
 * Game.bufImage as a scrolled cache keyed on Game.cameraStage, cameraX and cameraY. The overlay
 * (dialog box, text or full-screen page) is then picked from the state type of the current
 * trigger's current action.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MapScene {
	/**
	 * Tile and object sprite sheet shared by every MapScene; it must be set before any drawing.
	 */
	public static Sprites sprites;
	/**
	 * tiles is indexed [x][y] and holds 4-bit values 0..15; offsetX and offsetY are the map cell
	 * shown at the screen origin (105,144).
	 */
	public byte width,height,tiles[][],objectCount,objectX[],objectY[],objectSprite[],objectVisible[],offsetX,offsetY;
	private byte stage,entryCount,stateCount,textCount;
	/**
	 * Each actionLists entry is a state index into stateTypes and speaker; entry and state
	 * parameter arrays may be shorter than their counts, since only the first N records carry
	 * them.
	 */
	public byte conditionLists[][],actionLists[][],triggerCount,triggerTypes[],entryTypes[],stateTypes[],entryArgs[],entryParamA[],entryParamB[],entryParamC[],speaker[],textIndex[],stateParamA[],stateParamB[];
	public String textData;
	public short textStarts[],textEnds[];
	/**
	 * The pair count byte holds the flag in its high nibble and the count in its low nibble.
	 */
	public byte pairCount,pairFlag,pairA[],pairB[];
	/**
	 * Step counter for the actor's walk animation; drawMap increments and wraps it.
	 */
	public byte animFrame;
	
	/**
	 * Last measured timings of the drawing phases, kept as readable strings.
	 */
	public static String drawBufLog="0",drawTiledLog="0",drawObjectLog="0",saveSbLog="0",drawPeopleLog="0",drawScreenLog="0";
	
	/** Loads the map data from the provided stream. */
	public void load(InputStream is,byte s) throws IOException {
		// Kept so drawMap can tell whether the cached buffer belongs to this map.
		stage = s;
		DataInputStream d = new DataInputStream(is);
		width = d.readByte();
		height = d.readByte();
		tiles = new byte[width][height];
		// Rounded up, so an odd cell count leaves the last low nibble unused, e.g. 3x3 cells need
		// 5 bytes.
		byte[] tileData = new byte[width*height+1>>1];
		d.readFully(tileData);
		// Two tiles per byte, high nibble first
		for (int i=0,k=1,y=0;y<height;++y)
			for (int x=0;x<width;++x) {
				// k is 1 for the high nibble and 0 for the low nibble, and i moves on only after a
				// low nibble, e.g. cells 0 and 1 come from byte 0 and cell 2 from byte 1's high
				// nibble. Bytes run row by row, with x varying fastest.
				tiles[x][y] = k!=0 ? (byte)(tileData[i]>>>4&0xF) : (byte)(tileData[i]&0xF);
				if ((k=k!=0?0:1)!=0) ++i;
			}
		// Each object takes four bytes: x, y, sprite frame, and a visibility flag where only
		// positive values are drawn.
		objectCount = d.readByte();
		objectX = new byte[objectCount];
		objectY = new byte[objectCount];
		objectSprite = new byte[objectCount];
		objectVisible = new byte[objectCount];
		for (int i=0;i<objectCount;++i) {
			objectX[i] = d.readByte();
			objectY[i] = d.readByte();
			objectSprite[i] = d.readByte();
			objectVisible[i] = d.readByte();
		}
		entryCount = d.readByte();
		byte entryParamACount = d.readByte();
		byte entryParamBCount = d.readByte();
		byte entryParamCCount = d.readByte();
		entryTypes = new byte[entryCount];
		entryArgs = new byte[entryCount];
		entryParamA = new byte[entryParamACount];
		entryParamB = new byte[entryParamBCount];
		entryParamC = new byte[entryParamCCount];
		// Entry fields are interleaved per record: the type, an argument unless the type is 1,
		// then params A, B and C only while the index is below each param count.
		for (byte y=0;y<entryCount;++y) {
			entryTypes[y] = d.readByte();
			if (entryTypes[y]!=1) entryArgs[y] = d.readByte();
			if (y<entryParamACount) entryParamA[y] = d.readByte();
			if (y<entryParamBCount) entryParamB[y] = d.readByte();
			if (y<entryParamCCount) entryParamC[y] = d.readByte();
		}
		stateCount = d.readByte();
		byte textIndicesCount = d.readByte();
		byte stateParamACount = d.readByte();
		byte stateParamBCount = d.readByte();
		stateTypes = new byte[stateCount];
		speaker = new byte[stateCount];
		textIndex = new byte[textIndicesCount];
		stateParamA = new byte[stateParamACount];
		stateParamB = new byte[stateParamBCount];
		// Same layout as entries; states of type 1 or 16 carry no speaker byte, so their speaker
		// stays 0.
		for (byte y=0;y<stateCount;++y) {
			stateTypes[y] = d.readByte();
			if (stateTypes[y]!=1 && stateTypes[y]!=16) speaker[y] = d.readByte();
			if (y<textIndicesCount) textIndex[y] = d.readByte();
			if (y<stateParamACount) stateParamA[y] = d.readByte();
			if (y<stateParamBCount) stateParamB[y] = d.readByte();
		}
		triggerCount = d.readByte();
		conditionLists = new byte[triggerCount][];
		actionLists = new byte[triggerCount][];
		triggerTypes = new byte[triggerCount];
		// Each trigger is a type byte followed by two length-prefixed byte lists, conditions
		// first.
		for (byte y=0;y<triggerCount;++y) {
			triggerTypes[y] = d.readByte();
			byte conditionListLength = d.readByte();
			conditionLists[y] = new byte[conditionListLength];
			for (byte x=0;x<conditionListLength;++x) conditionLists[y][x] = d.readByte();
			byte actionListLength = d.readByte();
			actionLists[y] = new byte[actionListLength];
			for (byte x=0;x<actionListLength;++x) actionLists[y][x] = d.readByte();
		}
		
		textCount = d.readByte();
		// Big-endian 16-bit byte length of the text pool; each character takes two bytes.
		int textLengthBytes = (d.readUnsignedByte()<<8)+d.readUnsignedByte();
		textStarts = new short[textCount+1];
		textEnds = new short[textCount+1];
		byte[] textBytes = new byte[textLengthBytes];
		d.readFully(textBytes);
		StringBuffer str = new StringBuffer();
		// Rebuilds UTF-16 big-endian characters; the sign spread from the high byte is dropped by
		// the char cast.
		for (int i=0;i<textLengthBytes;i+=2)
			str.append((char)((textBytes[i]<<8)+(textBytes[i+1]&0xFF)));
			
		textData = new String(str);
		// Texts are separated by '|'
		byte text=0;
		// Ends are inclusive, so readers take substring(start, end+1). For "ab|c", text 0 is 0..1
		// and text 1 is 3..3; "||" gives an empty text with end = start-1.
		short last=-1;
		for (short charIndex=0;charIndex<(textLengthBytes>>1);++charIndex) {
			if (str.charAt(charIndex)=='|') {
				textStarts[text] = (short)(last+1);
				textEnds[text] = (short)(charIndex-1);
				++text;
				last = charIndex;
			}
		}
		// The last segment after the final separator fills the slot after the last '|', which is
		// why the arrays hold textCount+1 entries.
		textStarts[text] = (short)(last+1);
		textEnds[text] = (short)((textLengthBytes>>1)-1);
		
		pairCount = d.readByte();
		// The pair arrays are built only when the byte is positive; each pair is stored B first,
		// then A.
		if (pairCount>0) {
			pairFlag = (byte)(pairCount>>4);
			pairCount &= 0xF;
			pairA = new byte[pairCount];
			pairB = new byte[pairCount];
			for (byte i=0;i<pairCount;++i) {
				pairB[i] = d.readByte();
				pairA[i] = d.readByte();
			}
		}
	}
	
	/** Returns whether the coordinates specified are walkable */
	public boolean isWalkable(int x,int y) {
		// Out-of-range cells are never walkable; every tile value from 7 up blocks, though values
		// 8..15 still draw frame value&7.
		return x>=0 && y>=0 && x<width && y<height && tiles[x][y]<7;
	}
	
	/**
	 * Projects cell (x,y) to screen x = origin + 16*(x-offsetX) - 16*(y-offsetY) and y = origin +
	 * 8*(x-offsetX) + 8*(y-offsetY). For example, one cell along x sits 16 right and 8 down.
	 */
	private void drawMap(Graphics g,int dir,int actorX,int actorY) {
		int originX,originY;
		boolean isHeroTile=false;
		if (Game.heroX==actorX && Game.heroY==actorY) {
			originX = 105;
			originY = 144;
			isHeroTile = true;
		} else {
			// When the actor is off the hero's cell, the map shifts half a cell step toward it:
			// dir 1 gives (-8,-4), 3 gives (+8,-4), 5 gives (+8,+4) and 7 gives (-8,+4); other
			// directions give no shift.
			originX = 105 + (dir==1||dir==7?-8:0) + (dir==3||dir==5?8:0);
			originY = 144 + (dir==1||dir==3?-4:0) + (dir==7||dir==5?4:0);
		}
		
		long t = System.currentTimeMillis();
		Graphics g2 = Game.screenImage.getGraphics();
		g2.setColor(0);
		g2.fillRect(0,0,240,320);
		// A full redraw happens when there is no cache, the map has changed, or the camera moved
		// more than one cell in Manhattan distance.
		if (Game.bufImage==null || Game.cameraStage!=stage || Math.abs(Game.cameraX-offsetX)+Math.abs(Game.cameraY-offsetY)>1) {
			// Draw everything if buffer unusable
			for (byte x=0;x<width;++x)
				for (byte y=0;y<height;++y) {
					// Low bits 7 mean an empty cell, which is never drawn.
					if ((tiles[x][y]&7)==7) continue;
					sprites.drawFrame(g2,tiles[x][y]&7,originX+((x-offsetX)<<4)-((y-offsetY)<<4),originY+((x-offsetX)<<3)+((y-offsetY)<<3));
				}
			for (int o=0;o<objectCount;++o) {
				if (objectVisible[o]<=0) continue;
				sprites.drawFrame(g2,objectSprite[o],originX+((objectX[o]-offsetX)<<4)-((objectY[o]-offsetY)<<4),originY+((objectX[o]-offsetX)<<3)+((objectY[o]-offsetY)<<3));
			}
		} else {
			// Reuse the buffer image, shifted by the camera movement
			int xs=(Game.cameraX-offsetX<<4)-(Game.cameraY-offsetY<<4),ys=(Game.cameraX-offsetX<<3)+(Game.cameraY-offsetY<<3);
			if (!isHeroTile) {
				xs -= dir==1?8:0;
				xs -= dir==7?8:0;
				xs += dir==3?8:0;
				xs += dir==5?8:0;
				ys -= dir==1?4:0;
				ys += dir==7?4:0;
				ys -= dir==3?4:0;
				ys += dir==5?4:0;
			}
			g2.setColor(0);
			g2.fillRect(0,0,240,320);
			g2.drawImage(Game.bufImage,xs,ys,Graphics.TOP|Graphics.LEFT);
			drawBufLog = "drawBufG: "+(System.currentTimeMillis()-t);
			t = System.currentTimeMillis();
			
			// Draw tiles
			if (xs!=0 || ys!=0) {
				for (byte x=0;x<width;++x)
					for (byte y=0;y<height;++y) {
						if ((tiles[x][y]&7)==7) continue;
						short sx = (short)(originX+((x-offsetX)<<4)-((y-offsetY)<<4));
						short sy = (short)(originY+((x-offsetX)<<3)+((y-offsetY)<<3));
						// Skips tiles inside the area the shifted buffer still covers on the side
						// matching the camera move, so only the uncovered edge strip is repainted.
						if (!(Game.cameraX>offsetX && sx>=16 && sy>=8) &&
							!(Game.cameraY<offsetY && sx>=16 && sy<294) &&
							!(Game.cameraX<offsetX && sx<201 && sy<294) &&
							!(Game.cameraY>offsetY && sx<201 && sy>=8)
							)
							sprites.drawFrame(g2,tiles[x][y]&7,sx,sy);
				}
			}
			drawTiledLog = "drawTiled: "+(System.currentTimeMillis()-t);
			t = System.currentTimeMillis();
			
			// Draw objects
			boolean drawSB = false;
			// Objects repaint only while the camera differs from the current offset or stage.
			if (!(Game.cameraX==offsetX && Game.cameraY==offsetY && Game.cameraStage==stage))
				for (int o=0;o<objectCount;++o) {
					if (objectVisible[o]<=0) continue;
					short sx = (short)(originX+((objectX[o]-offsetX)<<4)-((objectY[o]-offsetY)<<4));
					short sy = (short)(originY+((objectX[o]-offsetX)<<3)+((objectY[o]-offsetY)<<3));
					// Objects are skipped while sprites.isOutside reports them outside the
					// rectangle for the camera move. After the first one that isn't, drawSB makes
					// every later object draw untested, keeping the list's overlap order.
					if (!drawSB) {
						if (	!(Game.cameraX>offsetX && sprites.isOutside(objectSprite[o],sx,sy,16,8,239,319)) &&
								!(Game.cameraY<offsetY && sprites.isOutside(objectSprite[o],sx,sy,16,0,239,303)) &&
								!(Game.cameraX<offsetX && sprites.isOutside(objectSprite[o],sx,sy,0,0,209,303)) &&
								!(Game.cameraY>offsetY && sprites.isOutside(objectSprite[o],sx,sy,0,8,209,319))
						   ) drawSB = true; else continue;
					}
					sprites.drawFrame(g2,objectSprite[o],sx,sy);
				}
		}
		// Save scene buffer
		if (isHeroTile && (Game.cameraX!=offsetX || Game.cameraY!=offsetY || Game.cameraStage!=stage)) {
			Game.cameraStage = stage; Game.cameraX = offsetX; Game.cameraY = offsetY;
			g.drawImage(Game.screenImage,0,0,Graphics.TOP|Graphics.LEFT);
			drawObjectLog = "drawObject: "+(System.currentTimeMillis()-t);
			t = System.currentTimeMillis();
			Game.bufImage.getGraphics().drawImage(Game.screenImage,0,0,Graphics.TOP|Graphics.LEFT);
			saveSbLog = "Save SB: "+(System.currentTimeMillis()-t);
			t = System.currentTimeMillis();
		}
		
		// Draw people
		if (actorX>=0 && actorY>=0 && actorX<width && actorY<height) {
			++animFrame;
			// Each pair of directions uses four frames (0-3, 4-7, 8-11, 12-15); directions 8 and
			// above draw no actor. The actor uses the fixed base 105,144 rather than the shifted
			// origin.
			if (dir<2) {
				if (isHeroTile) {
					     if (animFrame<2) Game.actorSprites.drawFrame(g2,0,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else if (animFrame<4) Game.actorSprites.drawFrame(g2,1,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else { animFrame=0; Game.actorSprites.drawFrame(g2,0,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3)); }
				} else {
					     // Off the hero's cell, a six-step cycle runs base+2, base+3, base+1. For
					     // example, animFrame 1 draws frame 2 two pixels lower, 2-3 draw frame 3,
					     // 4-5 draw frame 1, and 6 resets to 0.
					     if (animFrame<2) Game.actorSprites.drawFrame(g2,2,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),146+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else if (animFrame<4) Game.actorSprites.drawFrame(g2,3,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else if (animFrame<6) Game.actorSprites.drawFrame(g2,1,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else { animFrame=0; Game.actorSprites.drawFrame(g2,2,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),146+((actorX-offsetX)<<3)+((actorY-offsetY)<<3)); }
				}
			} else if (dir<4) {
				if (isHeroTile) {
					     if (animFrame<2) Game.actorSprites.drawFrame(g2,4,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else if (animFrame<4) Game.actorSprites.drawFrame(g2,5,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else { animFrame=0; Game.actorSprites.drawFrame(g2,4,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3)); }
				} else {
					     if (animFrame<2) Game.actorSprites.drawFrame(g2,6,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else if (animFrame<4) Game.actorSprites.drawFrame(g2,7,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),142+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else if (animFrame<6) Game.actorSprites.drawFrame(g2,5,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else { animFrame=0; Game.actorSprites.drawFrame(g2,6,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3)); }
				}
			} else if (dir<6) {
				if (isHeroTile) {
					     if (animFrame<2) Game.actorSprites.drawFrame(g2,8,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else if (animFrame<4) Game.actorSprites.drawFrame(g2,9,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else { animFrame=0; Game.actorSprites.drawFrame(g2,8,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3)); }
				} else {
					     if (animFrame<2) Game.actorSprites.drawFrame(g2,10,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else if (animFrame<4) Game.actorSprites.drawFrame(g2,11,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else if (animFrame<6) Game.actorSprites.drawFrame(g2,9,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else { animFrame=0; Game.actorSprites.drawFrame(g2,10,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3)); }
				}
			} else if (dir<8) {
				if (isHeroTile) {
					     if (animFrame<2) Game.actorSprites.drawFrame(g2,12,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else if (animFrame<4) Game.actorSprites.drawFrame(g2,13,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else { animFrame=0; Game.actorSprites.drawFrame(g2,12,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3)); }
				} else {
					     if (animFrame<2) Game.actorSprites.drawFrame(g2,14,107+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),146+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else if (animFrame<4) Game.actorSprites.drawFrame(g2,15,105+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else if (animFrame<6) Game.actorSprites.drawFrame(g2,13,107+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),144+((actorX-offsetX)<<3)+((actorY-offsetY)<<3));
					else { animFrame=0; Game.actorSprites.drawFrame(g2,14,107+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),146+((actorX-offsetX)<<3)+((actorY-offsetY)<<3)); }
				}
			}
		
			// Redraw objects that stand in front of the actors
			g2.setClip(109,127,22,30);
			for (int o=0;o<objectCount;++o) {
				if (objectVisible[o]<=0) continue;
				// Objects behind both the actor and the hero are skipped; an object stays only if
				// both coordinates are at least those of the actor or of the hero.
				if ((actorX>objectX[o] || actorY>objectY[o]) && (Game.heroX>objectX[o] || Game.heroY>objectY[o])) continue;
				if ((actorX==objectX[o] && actorY==objectY[o]) || (Game.heroX==objectX[o] && Game.heroY==objectY[o])) continue;
				// Only objects whose sprite overlaps the actor's screen box, offset from the
				// actor's cell position, are redrawn over it.
				if (!sprites.overlaps(objectSprite[o],originX+((objectX[o]-offsetX)<<4)-((objectY[o]-offsetY)<<4),originY+((objectX[o]-offsetX)<<3)+((objectY[o]-offsetY)<<3),109+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),127+((actorX-offsetX)<<3)+((actorY-offsetY)<<3),130+((actorX-offsetX)<<4)-((actorY-offsetY)<<4),156+((actorX-offsetX)<<3)+((actorY-offsetY)<<3))) continue;
				sprites.drawFrame(g2,objectSprite[o],originX+((objectX[o]-offsetX)<<4)-((objectY[o]-offsetY)<<4),originY+((objectX[o]-offsetX)<<3)+((objectY[o]-offsetY)<<3));
			}
			g2.setClip(0,0,240,320);
		}
		
		drawPeopleLog = "draw People: "+(System.currentTimeMillis()-t);
		t = System.currentTimeMillis();
		g.drawImage(Game.screenImage,0,0,Graphics.TOP|Graphics.LEFT);
		drawScreenLog = "draw Screen: "+(System.currentTimeMillis()-t);
		t = System.currentTimeMillis();
	}
	
	public void drawScene(Graphics g,int dir,int actorX,int actorY) {
		
		// Full-screen text (state type 8) covers the whole screen, so the map is not drawn beneath
		// it.
		if (!(Game.mapState.triggerIndex!=-1 && stateTypes[actionLists[Game.mapState.triggerIndex][Game.actionIndex]]==8))
		drawMap(g,dir,actorX,actorY);
		if (Game.mapState.triggerIndex==-1) return;
		
		int textIndex;
		byte stateIndex;
		
		// The current action of the active trigger names the state whose type picks the overlay.
		switch (stateTypes[stateIndex=actionLists[Game.mapState.triggerIndex][Game.actionIndex]]) {
			case 0x06: // dialog
				int y = 250;
				String text = dialogText(stateIndex);
				
				Game.drawBox(g,0,1+y,238,318,true);
				// Each page holds two lines of charsPerLine characters. With charsPerLine 10, page
				// 1 shows characters 20..39, cut short at the text's end.
				String s = text.substring(2*Game.textPage*Game.charsPerLine,(2*Game.textPage+2)*Game.charsPerLine<text.length()?(2*Game.textPage+2)*Game.charsPerLine:text.length());
				g.setColor(0);
				// The lines are centred using the width of the reference character times
				// charsPerLine, and placed vertically in the 70-pixel box with a quarter-line gap
				// between them.
				if (s.length()<=Game.charsPerLine)
					g.drawString(s,(240-(Game.charsPerLine*Game.font.charWidth('中')))>>1,((320-y-(2*Game.font.getHeight())-(Game.font.getHeight()>>2))>>1)+y,Graphics.TOP|Graphics.LEFT);
				else {
					g.drawString(s.substring(0,Game.charsPerLine),(240-(Game.charsPerLine*Game.font.charWidth('中')))>>1,((320-y-(2*Game.font.getHeight())-(Game.font.getHeight()>>2))>>1)+y,Graphics.TOP|Graphics.LEFT);
					g.drawString(s.substring(Game.charsPerLine,s.length()),(240-(Game.charsPerLine*Game.font.charWidth('中')))>>1,((320-y-(2*Game.font.getHeight())-(Game.font.getHeight()>>2))>>1)+y+Game.font.getHeight()+(Game.font.getHeight()>>2),Graphics.TOP|Graphics.LEFT);
				}
				if (Game.textPage==0) {
					g.setColor(0x9589F0);
					// On the first page, the label up to and including the full-width colon is
					// drawn again in colour. With no colon, indexOf gives -1 and the label is
					// empty.
					g.drawString(s.substring(0,s.indexOf("：")+1),(240-(Game.charsPerLine*Game.font.charWidth('中')))>>1,((320-y-(2*Game.font.getHeight())-(Game.font.getHeight()>>2))>>1)+y,Graphics.TOP|Graphics.LEFT);
				}
				break;
			case 0x07: // text display
				// Type 7 uses the state's speaker byte as a text index rather than as a speaker
				// code.
				Game.drawText(g,textData.substring(textStarts[speaker[stateIndex]],textEnds[speaker[stateIndex]]+1));
			 	break;
			case 0x08: // full-screen text
				textIndex = speaker[stateIndex];
				String str = textData.substring(textStarts[textIndex],textEnds[textIndex]+1);
				g.setColor(0xFFFFFF);
				g.fillRect(0,0,240,320);
				g.setColor(0x580000);
				// Draws a 4-pixel white frame around a dark fill, with text wrapped to 216 pixels
				// and broken at '\n'.
				g.fillRect(4,4,232,312);
				g.setColor(0xFFFFFF);
				String[] lines = wrapText(str,216,Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL),'\n');
				for (int i=0;i<lines.length;++i)
					g.drawString(lines[i],9,26+(i*Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL).getHeight()),Graphics.TOP|Graphics.LEFT);
				break;
		}
	}
	
	/** Returns the text of a dialog state (type 6), its speaker's name label in front. */
	public String dialogText(byte stateIndex) {
		// The state must fall within the text index count read by load, since textIndex may be
		// shorter than the state list.
		int textIndex = this.textIndex[stateIndex];
		String text = textData.substring(textStarts[textIndex],textEnds[textIndex]+1);
		// Speaker codes 1 and 2 get a fixed name label; any other code returns the bare text.
		if (speaker[stateIndex]==1) text = new StringBuffer(text).insert(0,"李世民：").toString();
		if (speaker[stateIndex]==2) text = new StringBuffer(text).insert(0,"吉鲁：").toString();
		return text;
	}
	
	// Helper
	private static String[] wrapText(String str,int width,Font font,char lineBreak) {
		Vector lines = new Vector();
		int i=0;
		int length = str.length();
		while (i<length) {
			// A break at the start of a line yields an empty line, so consecutive breaks keep
			// blank rows.
			if (str.charAt(i)==lineBreak) { lines.addElement(""); ++i; continue; } // empty
			for (int p=1;;++p) {
				if (i+p>=length) {
					lines.addElement(str.substring(i));
					i = length;
					break;
				} else if (str.charAt(i+p)==lineBreak) { // force new line
					lines.addElement(str.substring(i,i+p));
					i+=p+1;
					break;
				} else if (font.charsWidth(str.toCharArray(),i,p+1)>width) { // too wide, keep current
					lines.addElement(str.substring(i,i+p));
					i+=p;
					break;
				}
			}
		}
		String[] r = new String[lines.size()];
		for (int k=0;k<r.length;++k) r[k] = (String)lines.elementAt(k);
		return r;
	}

}
