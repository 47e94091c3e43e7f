/*
 * Shows a scrollable panel of TextLine rows for several overlay screens chosen by kind: menus (3,
 * 31), option dialogs (2, 4), a capped log (5) and a kind that passes keys back (6). Rows before
 * offset form a fixed header above the scrolling region, and cursor counts rows after it, so the
 * highlighted row is items[cursor+offset]. paint lays out rows from scrollStart until the area
 * between top and bottom is full and records lastVisible and usedHeight, which the key and pointer
 * handlers then use. Choosing a row either opens a sub-menu in subPanel, painted on top, or sends
 * a message built from prefixText and row commands and removes the panel from the overlay.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextPanel implements GameScreen {
	
	public Vector items;
	/**
	 * usedHeight and lastVisible are recomputed on each paint, so scrolling and tap hit-testing
	 * act on the last painted frame.
	 */
	public int top,bottom,usedHeight,totalHeight,scrollStart,lastVisible,offset,cursor,width;
	public String[] optionLabels,menuItems;
	public byte kind,frameMode;
	public String prefixText="";
	public boolean multiPage;
	/**
	 * Compared in popOutput with the character after "(g:" in stacked outputs.
	 */
	public char level;
	/**
	 * background > 0 is a fill colour; -1 and -2 pick drawn backgrounds; 0 draws none.
	 */
	public int background,leftMargin;
	public TextPanel subPanel;
	
	public TextPanel(int kind) {
		this.kind=(byte)kind;
		leftMargin=10;
		// With the default margin of 10, width is 220.
		width=240-leftMargin*2;
		items=new Vector();
	}

	public final void paint(Graphics g) {
		if( background>0 ) {
			g.setClip(0,0,240,320);
			g.setColor(background);
	        g.fillRect(leftMargin-1,top-1,width+2,bottom-top+2);
		} else if( background==-1 ) {
			if( kind==4 ) GameCanvas.drawBackground(g,-27);
			else if( kind==3 && multiPage ) GameCanvas.drawBackground(g,0);
			else GameCanvas.drawBackground(g,-58);
		} else if( background==-2 ) {
			g.setClip(0,0,240,320);
			g.setColor(0xCC66FF);
			g.fillRect(0,0,240,320);
		}
		usedHeight=0;
		int idx=0;
		if( !multiPage ) {
			TextLine ent=null;
			for( idx=0; idx<offset; idx++ ) {
				ent=(TextLine)items.elementAt(idx);
				g.setClip(leftMargin,top,width,bottom-top);
				ent.paint(g,0xFFFFFF,leftMargin,top+usedHeight,false);
				usedHeight+=ent.height;
			}
		} else {  //multiPage
			// In multi-page mode row 0 is centred as a title and scrolling rows start at index 1.
			GameCanvas.drawHall(g,8+36,8);
			TextLine ent=(TextLine)items.elementAt(0);
			ent.paint(g,0xFFFFFF,120-ent.width/2,22,false);
			GameCanvas.drawIconPanel(g,4,58);
			idx=1;
		}
		// The scrolling region never starts inside the header.
		if( idx<scrollStart ) idx=scrollStart;
		while( usedHeight<bottom-top && idx<items.size() ) {
			TextLine ent=(TextLine)items.elementAt(idx);
			// A row that would cross bottom ends the loop, so partial rows are never painted.
			if( top+usedHeight+ent.height>bottom ) break;
			g.setClip(leftMargin,top,width,bottom-top);
			if( idx==cursor+offset && (kind==3 || kind==31) ) {
				if( kind==31 ) {
					g.setColor(0x3030A0);
					g.setClip(leftMargin,top+usedHeight,width,GameCanvas.fontHeight);
	 				g.fillRect(leftMargin,top+usedHeight,width,GameCanvas.fontHeight);
	 			} else GameCanvas.drawAltFrame(g,leftMargin-5,top+usedHeight-4,leftMargin+219+5,top+usedHeight+ent.height+2);
			}
			ent.paint(g,0xFFFFFF,leftMargin,top+usedHeight,idx==cursor+offset && kind==3 && ent.width>width);
			usedHeight+=ent.height;
			lastVisible=idx;
			idx++;
		}

		if( optionLabels!=null ) {
			if( kind==31 ) GameCanvas.drawLabelBar(g,optionLabels,294,26,leftMargin,0x990066,0xC69AAB);
			else if( kind==2 ) GameCanvas.drawLabelBar(g,optionLabels,294,26,leftMargin,0x990033,-1);
			else GameCanvas.drawLabelBar(g,optionLabels,294,26,5,0x990066,0xC69AAB);
		}
		if( totalHeight>bottom-top ) {
			// The up arrow appears when rows above scrollStart are hidden, the down arrow when
			// rows after lastVisible exist.
			if( scrollStart>offset ) GameCanvas.drawSmallIcon(g,116,bottom+2,2);
			if( lastVisible<items.size()-1 ) GameCanvas.drawSmallIcon(g,116,bottom+8,3);
		}

		if( frameMode>=0 ) {
			if( kind==31 ) GameCanvas.drawFrame(g,0,top-5,width+10,bottom+5);
			else if( kind==2 ) GameCanvas.drawFrame(g,5,top-5,235,bottom+GameCanvas.fontHeight+5);
			else GameCanvas.drawFrame(g,0,0,240,320);
		}
		if( subPanel!=null ) subPanel.paint(g);
	}
	
	public final int handleKey(int keyCode) {
		int gameAction=GameCanvas.instance.getGameAction(keyCode);
		if( kind==3 || kind==31 ) {
			if( subPanel==null ) {
				if( keyCode==-6 ) {
					// Cancel in a multi-page panel queues "<jgg>"; otherwise the previous output
					// is restored through popOutput. The panel is removed either way.
					subPanel=null;
					if( multiPage ) GameCanvas.messages.addElement("<jgg>");
					else popOutput(this,level);
					GameCanvas.instance.overlay.items.removeElement(this);
				} else if( keyCode==-7 || gameAction==Canvas.FIRE ) {
					activate();
				} else moveCursor(this,gameAction);
			} else {
				if( keyCode==-6 ) {
					subPanel=null;
				} else if( keyCode==-7 || gameAction==Canvas.FIRE ) {
					// Confirming in a sub-menu joins prefixText, the parent row's command and the
					// sub-row's command into one message.
					String line = prefixText
						+ ((TextLine)items.elementAt(cursor+offset)).command
						+ ((TextLine)subPanel.items.elementAt(subPanel.cursor+subPanel.offset)).command;
					GameCanvas.dispatchMessage(line);
					GameCanvas.instance.overlay.items.removeElement(this);
				} else moveCursor(subPanel,gameAction);
			}
		} else {
			if( gameAction==Canvas.UP ) {
				if( totalHeight>bottom-top ) {
					if( scrollStart>0 ) scrollStart--;
				}
			} else if( gameAction==Canvas.DOWN ) {
				if( totalHeight>bottom-top ) {
					if( lastVisible<items.size()-1 ) scrollStart++;
				}
			} else if( kind==5 && (gameAction==Canvas.FIRE || keyCode==-6 || keyCode==-7) ) {
				GameCanvas.instance.overlay.items.removeElement(this);
			} else if( optionLabels!=null
					&& (keyCode==-6 || keyCode==-7 || gameAction==Canvas.FIRE) ) {
				if( optionLabels[0]!=null && keyCode==-7 ) {
					handleInput(prefixText+optionLabels[0]);
				} else if( optionLabels[1]!=null && gameAction==Canvas.FIRE && (kind==2 || kind==4) ) {
					handleInput(prefixText+optionLabels[0]);
				} else if( optionLabels[2]!=null && keyCode==-6 ) {
					handleInput(prefixText+optionLabels[2]);
				}
			} else {
				// Only kind 6 hands unhandled keys back; every other path returns -1000.
				if( kind==6 ) return keyCode;
			}
		}
		return -1000;
	}

	public final void handlePointer(int x,int y) {
		if( kind==3 || kind==31 ) {
			if( subPanel==null ) {
				if( multiPage ) {
					if( GameCanvas.inRect(leftMargin,leftMargin+224,top,top+usedHeight) ) {
						// Rows are taken as fontHeight tall. Example: fontHeight 16, a tap 40px
						// below top, scrollStart 3 and offset 1 give cursor 3+2-1=4.
						int idx=(y-top)/GameCanvas.fontHeight;
						cursor=scrollStart+idx-offset;
						activate();
					} else moveCursorAt(this,x,y);
				} else if( GameCanvas.inRect(leftMargin,leftMargin+224,top+offset*GameCanvas.fontHeight,top+usedHeight) ) {
					int idx=(y-top-offset*GameCanvas.fontHeight)/GameCanvas.fontHeight;
					cursor=scrollStart+idx-offset;
					activate();
				}
				if( GameCanvas.inCancelButton() ) {
					subPanel=null;
					if( multiPage ) GameCanvas.messages.addElement("<jgg>");
					else popOutput(this,level);
					GameCanvas.instance.overlay.items.removeElement(this);
				} else if( GameCanvas.inOkButton() ) {
					activate();
				}
			} else {
				if( GameCanvas.inRect(leftMargin,leftMargin+40,subPanel.top,subPanel.top+subPanel.usedHeight) ) {
					int idx=(y-subPanel.top)/GameCanvas.fontHeight;
					subPanel.cursor=subPanel.scrollStart+idx-subPanel.offset;
					String line = prefixText
						+ ((TextLine)items.elementAt(cursor+offset)).command
						+ ((TextLine)subPanel.items.elementAt(subPanel.cursor+subPanel.offset)).command;
					GameCanvas.dispatchMessage(line);
					GameCanvas.instance.overlay.items.removeElement(this);
				} else if( GameCanvas.inCancelButton() ) {
					subPanel=null;
				} else if( GameCanvas.inOkButton() ) {
					String line = prefixText
						+ ((TextLine)items.elementAt(cursor+offset)).command
						+ ((TextLine)subPanel.items.elementAt(subPanel.cursor+subPanel.offset)).command;
					GameCanvas.dispatchMessage(line);
					GameCanvas.instance.overlay.items.removeElement(this);
				}
			}
			// After pointer handling, handleKey also runs with GameCanvas.keyCode, then a repaint
			// is requested.
			handleKey(GameCanvas.keyCode);
			GameCanvas.instance.repaint();
		} else {
			if( kind==5 && (GameCanvas.inCancelButton() || GameCanvas.inOkButton()) ) {
				GameCanvas.instance.overlay.items.removeElement(this);
			} else if( optionLabels!=null
					&& (GameCanvas.inCancelButton() || GameCanvas.inOkButton()) ) {
				if( optionLabels[0]!=null && GameCanvas.inOkButton() ) {
					handleInput(prefixText+optionLabels[0]);
				} else if( optionLabels[2]!=null && GameCanvas.inCancelButton() ) {
					handleInput(prefixText+optionLabels[2]);
				}
			}
		}
		GameCanvas.pointerY=GameCanvas.pointerX=-1;
	}
	
	private static void moveCursor(TextPanel panel,int dir) {
		// The cursor wraps: up from 0 goes to the last selectable row, and down past it goes back
		// to 0.
		if( dir==Canvas.UP ) {
			if( panel.cursor>0 ) panel.cursor--;
			else panel.cursor=panel.items.size()-panel.offset-1;
		} else if( dir==Canvas.DOWN ) {
			if( panel.cursor<panel.items.size()-panel.offset-1 ) panel.cursor++;
			else panel.cursor=0;
		}
		while( panel.scrollStart>panel.cursor+panel.offset ) panel.scrollStart--;
		for( int i=0; panel.lastVisible+i<panel.cursor+panel.offset; i++ ) panel.scrollStart++;
	}
	private void moveCursorAt(TextPanel panel,int x,int y) {
		// Taps on the small arrows drawn at x 116 move the cursor the same way as UP and DOWN.
		if( x>116 && x<130 && y>bottom-10 && y<bottom+2 ) {
			if( panel.cursor>0 ) panel.cursor--;
			else panel.cursor=panel.items.size()-panel.offset-1;
		} else if( x>116 && x<130 && y>bottom+8 && y<bottom+20 ) {
			if( panel.cursor<panel.items.size()-panel.offset-1 ) panel.cursor++;
			else panel.cursor=0;
		}
		while( panel.scrollStart>panel.cursor+panel.offset ) panel.scrollStart--;
		for( int i=0; panel.lastVisible+i<panel.cursor+panel.offset; i++ ) panel.scrollStart++;
	}
	
	private void activate() {
		StringBuffer message;
		TextLine ent=(TextLine)items.elementAt(cursor+offset);
		int idx;
		// char 24 marks a sub-menu; the following chars index menuItems (0-9, a-z), 'z' means all
		if( (idx=ent.text.indexOf((char)24))>0 &&
				menuItems!=null ) {
			message=new StringBuffer("<menu(s)>");
			char c=ent.text.charAt(idx+1);
			if( c=='z' ) {
				for( int i=0; i<menuItems.length; i++ ) {
					message.append('|').append(menuItems[i]);
				}
			} else {
				// Each char is turned into an index: digits through c-'0', letters through
				// c-('a'-10). For example, "0b" selects menuItems[0] and menuItems[11].
				for( int i=idx+1; i<ent.text.length(); i++ ) {
					c=ent.text.charAt(i);
					if( c>='a' ) c-='a'-10;
					else c-='0';
					if( c>=0 && c<36 ) {
						message.append('|').append(menuItems[c]);
					}
				}
			}
			subPanel=GameCanvas.instance.overlay.showMenu(message.toString(),false);
		} else {
			message=new StringBuffer(String.valueOf(prefixText)).append(ent.command);
			// With no text to send, nothing is dispatched, but the panel still closes.
			if( message.length()>0 ) {
				GameCanvas.dispatchMessage(message.toString());
			}
			GameCanvas.instance.overlay.items.removeElement(this);
		}
	}

	public static void popOutput(TextPanel panel,char level) {
		String value=null;
		// Pops entries until one lacks "(g:" or has a level char below level. With level 'b',
		// "(g:c" and "(g:b" entries are dropped and "(g:a" stops the loop. The survivor is queued
		// and pushed back; if the stack empties, prefixText+"?" is dispatched instead.
		while( !GameCanvas.stack.empty() ) {
			value=(String)GameCanvas.stack.pop();
			int idx;
			if( (idx=value.indexOf("(g:"))>=0 && value.charAt(idx+3)>=level) {
				value=null;
			} else break;
		}
		if( value!=null ) {
			GameCanvas.messages.addElement(value);
			GameCanvas.stack.push(value);
		} else if( panel!=null ) {
			GameCanvas.dispatchMessage(new StringBuffer(String.valueOf(panel.prefixText)).append("?").toString());
		}
	}

	private void handleInput(String line) {
		// A line equal to the escape char 0x1B means go back through popOutput rather than
		// dispatch.
		if( line.equals("\u001b") ) popOutput(this,level);
		else if( line.length()>0 ) GameCanvas.dispatchMessage(line);
		if( kind==2 || kind==4 ) {
			GameCanvas.instance.overlay.busy=false;
		}
		GameCanvas.instance.overlay.items.removeElement(this);
	}
	
	public final void alignScroll() {
		int h,idx=0;
		while( true ) {
			h=0;
			// Sums the header rows plus rows offset+idx..offset+cursor. Example: 20px rows, a
			// 100px area, offset 1 and cursor 6 give 160 at idx 0 and 100 at idx 3, so scrollStart
			// becomes 4.
			for( int i=0; i<=offset+cursor; i++ ) if( i<offset || i>=offset+idx ) h+=((TextLine)items.elementAt(i)).height;
			if( h<=bottom-top ) break;
			// If no idx makes the rows fit, scrollStart is left unchanged.
			if( offset+idx==items.size() ) return;
			idx++;
		}
		scrollStart=offset+idx;
	}

	public final byte processMessages(Vector others) {
		return 0;
	}
	
	public final int appendText(String t,char colour,int maxWidth) {
		int result=0, p=0;
		while( p<t.length() ) {
			TextLine ln=new TextLine();
			// parse returns the position where the next wrapped line starts, and
			// TextLine.carryColour passes the colour on to the next line.
			p=ln.parse(t,p,maxWidth,colour);
			colour=TextLine.carryColour;
			result+=ln.height;
			totalHeight+=ln.height;
			items.addElement(ln);
		}
		// Log panels keep at most 200 rows by dropping the oldest.
		if( kind==5 ) while( items.size()>200 ) items.removeElementAt(0);
		return result;
	}

}
