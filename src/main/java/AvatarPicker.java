/*
 * Shows a 3x3 grid of avatar icons for one gender and lets the player pick one with a digit key or
 * a tap. Confirming sends a message built from prefix, gender and the chosen cell, then removes
 * the picker from the overlay's item list. paint shows the grid and the current choice. handleKey
 * and handlePointer both change selected and share the same confirm step. selected stays -1 until
 * a cell is chosen, and confirming with nothing chosen sends prefix followed by "-1".
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AvatarPicker implements GameScreen {
	
	/**
	 * gender picks a block of nine icons, since the icon index is gender*9 plus the cell, so
	 * gender 1 draws icons 9-17. selected is the 0-based cell (0-8) or -1.
	 */
	public int gender, selected;
	public String title, hint="\u6309\u6570\u5b57\u952e\u9009\u62e9", prefix="";
	public String[] buttonLabels;

	public AvatarPicker(int sex) {
		gender=sex;
		title=gender==1 ? "\u5e05\u54e5\u5934\u50cf" : "\u7f8e\u5973\u5934\u50cf";
		selected=-1;
		// Only slot 1 gets a label; the other three slots stay null when passed to drawLabelBar.
		buttonLabels=new String[4];
		buttonLabels[1]="\u786e\u5b9a";
	}
	
	public final void paint(Graphics g) {
		GameCanvas.drawBackground(g,-58);
		g.setClip(0,0,240,320);
		g.setColor(0xFFFFFF);
		g.drawString(title,120-GameCanvas.okWidth,26,Graphics.LEFT|Graphics.TOP);
		int fontHeight=GameCanvas.fontHeight;
		// Rows are 20px apart and cells 30px apart from x=75, so the grid covers x 75..165 and
		// 60px of height. handlePointer hit-tests this same area.
		int x,y=100+fontHeight+8;
		for( int i=0; i<3; i++ ) {
			x=75;
			for( int j=0; j<3; j++ ) {
				// Each cell is clipped to 20x20 so the digit and icon stay inside it. The digit
				// i*3+j+1 runs 1-9, matching keys '1'-'9'.
				g.setClip(x,y,20,20);
				g.drawString(String.valueOf(i*3+j+1),x,y,Graphics.LEFT|Graphics.TOP);
				GameCanvas.drawIcon(g,x+10,y,gender*9+i*3+j);
				x+=30;
			}
			y+=20;
		}
		y=100+fontHeight+76;
		g.setClip(0,0,240,320);
		g.drawString(hint,60,y,Graphics.LEFT|Graphics.TOP);
		if( selected>=0 ) GameCanvas.drawIcon(g,60+GameCanvas.okWidth*5/2,y,gender*9+selected);
		GameCanvas.drawLabelBar(g,buttonLabels,300,20,0,-1,0x990066);
	}
	
	public final int handleKey(int keyCode) {
		if( keyCode==-7 ) {  //OK
			// For example, an empty prefix with gender 0 and key '5' (selected 4) gives "04".
			if( selected>-1 ) GameCanvas.dispatchMessage(new StringBuffer(String.valueOf(prefix)).append(gender).append(selected).toString());
			else GameCanvas.dispatchMessage(new StringBuffer(String.valueOf(prefix)).append("-1").toString());
			GameCanvas.instance.overlay.items.removeElement(this);
		} else if( keyCode>'0' && keyCode<='9' ) {
			selected=keyCode-'1';
			hint="\u4f60\u9009\u62e9\u4e86\uff1a";
		}
		// -1000 is returned for every key, handled or not.
		return -1000;
	}

	public final void handlePointer(int x, int y) {
		if( GameCanvas.inOkButton() ) {  //OK
			if( selected>-1 ) GameCanvas.dispatchMessage(new StringBuffer(String.valueOf(prefix)).append(gender).append(selected).toString());
			else GameCanvas.dispatchMessage(new StringBuffer(String.valueOf(prefix)).append("-1").toString());
			GameCanvas.instance.overlay.items.removeElement(this);
		} else if( GameCanvas.inRect(75,75+90,100+GameCanvas.fontHeight+8,100+GameCanvas.fontHeight+8+60) ) {
			// Example: a tap at x=140, 25px below the grid top, gives row 25/20=1 and column
			// 65/30=2, so selected=5, the cell labelled 6.
			selected=(y-(100+GameCanvas.fontHeight+8))/20*3 + (x-75)/30;
			hint="\u4f60\u9009\u62e9\u4e86\uff1a";
		}
		// Pointer coordinates are reset to -1 after every tap, whether or not it hit anything.
		GameCanvas.pointerY=GameCanvas.pointerX=-1;
	}

	public final byte processMessages(Vector others) {
		return 0;
	}

}
