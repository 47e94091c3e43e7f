/*
 * Runs a photo upload through a chain of LCDUI forms. A camera viewfinder leads to a snapshot,
 * then a name form, then a network choice form; sending packs the data and runs the HTTP POST on a
 * new thread. commandAction routes each command by its label and by the state byte to move between
 * forms, and each new form replaces the shared form field. run reports success through GameCanvas
 * messages or reopens the network choice with a give-up option. GameCanvas.state is 1 while an
 * upload is under way and is reset to 0 when the flow ends.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoUploader implements CommandListener,Runnable {
    
    public Form form;
    public TextField nameField;
    public ChoiceGroup networkChoice;
    public Player player;
    /**
     * Null until startCamera gets the control from the realized player.
     */
    public VideoControl videoControl=null;
    public byte[] snapshot;
    public String photoName;
    public int networkIndex;
    /**
     * 0 means viewfinder, 1 name entry and 2 network choice; each is set by the method that builds
     * that form.
     */
    public byte state;
    /**
     * Request body built by buildPayload; null when the credentials are missing or packing failed.
     */
    public byte[] payload;
    
    public final void startCamera() {
		try {
			// Any failure in this block lands in the catch, which closes the player if one was
			// created, returns to the game canvas and queues a message.
			player=Manager.createPlayer("capture://video");
			player.realize();
			videoControl=(VideoControl)player.getControl("VideoControl");
			if( videoControl!=null ) {
				form=new Form("\u62cd\u7167");
				// USE_GUI_PRIMITIVE yields an Item under LCDUI, which is why it can be appended to
				// the Form.
				Item video=(Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE,null);
				video.setLayout(Item.LAYOUT_CENTER);
				form.append(video);
				form.addCommand(new Command("\u62cd\u7167",Command.OK,1));
				form.addCommand(new Command("\u8fd4\u56de",Command.BACK,1));
				form.setCommandListener(this);
				GameCanvas.show(form);
				player.start();
			}
			videoControl.setVisible(true);
		}catch( Exception e ) {
			if( player!=null ) player.close();
			GameCanvas.show(GameCanvas.instance);
			GameCanvas.messages.addElement("<pmg>\u8c03\u7528\u7167\u50cf\u529f\u80fd\u5931\u8d25");
		}
    	state=0;
    }
    
	public final void commandAction(Command act,Displayable see) {
		if( see==form ) {
			if( "\u8fd4\u56de".equals(act.getLabel()) ) {
				// Back from the network form (state 2) returns to name entry and keeps the typed
				// name; from any other state it closes the player and returns to the canvas.
				if( state==2 ) {
					showNameInput("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)",photoName);
				} else {
					player.close();
					GameCanvas.show(GameCanvas.instance);
					GameCanvas.state=0;
				}
			} else if( "\u62cd\u7167".equals(act.getLabel()) ) {
				try {
					// The snapshot is a 160x120 PNG; buildPayload later writes its length as two
					// bytes.
					snapshot=videoControl.getSnapshot("encoding=png&width=160&height=120");
					showNameInput("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)",photoName);
				} catch( MediaException e ) {
					GameCanvas.show(GameCanvas.instance);
					GameCanvas.messages.addElement("<pmg>\u5bf9\u4e0d\u8d77\uff0c\u62cd\u7167\u5931\u8d25");
				} finally {
					// Runs in finally, so the camera is released whether or not the snapshot
					// succeeded.
					player.close();
				}
			} else if( "\u786e\u5b9a".equals(act.getLabel()) ) {
				photoName=nameField.getString();
				// The minimum of 4 characters is checked here; the TextField's maximum size of 16
				// sets the upper bound.
				if( photoName.length()<4 ) {
					showNameInput("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed\u4e86(4~16\u5b57)\uff01\uff01\uff01",photoName);
				} else {
					showNetworkChoice("\u8bf7\u9009\u62e9\u7f51\u7edc\u8fde\u63a5",0,false);
				}
			} else if( "\u53d1\u9001".equals(act.getLabel()) ) {
				// Index 0 makes run go through the gateway with an X-Online-Host header; index 1
				// connects directly.
				networkIndex=networkChoice.getSelectedIndex();
				player.close();
				// Needs snapshot and photoName already set; payload stays null if either
				// credential record is missing.
				this.buildPayload();
				if( payload!=null ) {
					GameCanvas.state=1;
					(new Thread(this)).start();
				} else {
					GameCanvas.state=0;
					GameCanvas.messages.addElement("<pmg>\u51c6\u5907\u6570\u636e\u51fa\u73b0\u9519\u8bef");
				}
				GameCanvas.show(GameCanvas.instance);
			} else if( "\u653e\u5f03".equals(act.getLabel()) ) {
				GameCanvas.state=0;
				GameCanvas.show(GameCanvas.instance);
			}
		}
	}
    
	private void showNameInput(String tip,String val) {
		form=new Form("");
		nameField=new TextField(tip,"",16,TextField.ANY);
		// val carries the name typed earlier when the user returns to this form.
		if( val!=null ) nameField.setString(val);
		form.append(nameField);
		form.addCommand(new Command("\u786e\u5b9a",Command.OK,1));
		form.addCommand(new Command("\u8fd4\u56de",Command.BACK,1));
		form.setCommandListener(this);
		GameCanvas.show(form);
		state=1;
	}
	private void showNetworkChoice(String tip,int idx,boolean retry) {
		form=new Form("");
		String[] networkName={"\u7f51\u7edcA","\u7f51\u7edcB"};
		networkChoice=new ChoiceGroup(tip,ChoiceGroup.EXCLUSIVE,networkName,null);
		// Exactly one entry is selected: idx 0 selects the first, idx 1 the second.
		networkChoice.setSelectedIndex(0,idx==0);
		networkChoice.setSelectedIndex(1,idx==1);
		form.append(networkChoice);
		form.addCommand(new Command("\u53d1\u9001",Command.OK,1));
		// On retry the back command carries the give-up label, which commandAction handles by
		// returning to the canvas instead of to name entry.
		if( retry ) {
			form.addCommand(new Command("\u653e\u5f03",Command.BACK,1));
		} else {
			form.addCommand(new Command("\u8fd4\u56de",Command.BACK,1));
		}
		form.setCommandListener(this);
		GameCanvas.show(form);
		state=2;
	}

	public final void run() {
		String uploadUrl=GameCanvas.getRecord("photo");
		HttpConnection http=null;
		OutputStream os=null;
		String host=null;
		int idx;
		if( (idx=uploadUrl.indexOf("/",8))>0 ) host=uploadUrl.substring("http://".length(),idx);
		else host=uploadUrl.substring("http://".length());
		// The gateway URL keeps the upload path but swaps the host for the stored gateway record.
		String gatewayUrl=new StringBuffer("http://").append(GameCanvas.getRecord("gateway"))
			.append(idx>0 ? uploadUrl.substring(idx) : "/")
			.toString();
		GameCanvas.state=1;
		try {
			if( networkIndex==0 ) {
				// through the gateway, the real host goes in X-Online-Host
				http=(HttpConnection)Connector.open(gatewayUrl,Connector.READ_WRITE,true);
				http.setRequestProperty("X-Online-Host",host);
			} else {
				http=(HttpConnection)Connector.open(uploadUrl,Connector.READ_WRITE,true);
			}
			configureRequest(http);
			http.setRequestProperty("Content-Length", new StringBuffer().append(payload.length).toString());
			os=http.openOutputStream();
			os.write(payload);
			os.close();
			// getResponseCode completes the request; only a 2xx status counts as success.
			int resultCode=http.getResponseCode();
			if( resultCode>=200 && resultCode<300 ) {
				GameCanvas.show(GameCanvas.instance);
				GameCanvas.state=0;
				GameCanvas.messages.addElement("<pmg>\u7167\u7247\u53d1\u9001\u6210\u529f");
			} else {
				showNetworkChoice("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc",networkIndex,true);
			}
		} catch( Exception e ) {
			e.printStackTrace();
			showNetworkChoice("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc",networkIndex,true);
		} finally {
			// Runs after both branches, including after a failure has reopened the network form.
			GameCanvas.state=0;
			try {
				// Each close has its own try, so a failure closing the stream cannot skip closing
				// the connection.
				if( os!=null ) os.close();
			} catch( Exception e1 ) {}
			try {
				if( http!=null ) http.close();
			} catch( Exception e1 ) {}
		}
	}
	
	private static void configureRequest(HttpConnection con) throws IOException {
		con.setRequestMethod(HttpConnection.POST);
		con.setRequestProperty("Connection","close");
		con.setRequestProperty("Pragma", "no-cache");
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.setRequestProperty("accept", "text/plain");
	}
	
	// user 0x1D password 0x1A name 0x00, image length (low byte first), image
	private void buildPayload() {
		String user=GameCanvas.getRecord("usr"), password=GameCanvas.getRecord("pwd");
		// With either credential missing, payload stays null and commandAction reports the error
		// instead of starting the thread.
		if( user==null || password==null ) {
			payload=null;
			return;
		}
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		try {
			bos.write(user.getBytes("UTF-8"));
			bos.write(29);
			bos.write(password.getBytes("UTF-8"));
			bos.write(26);
			bos.write(photoName.getBytes("UTF-8"));
			bos.write(0);
			// Example: a 1000-byte image writes 0xE8 and then 0x03.
			bos.write(snapshot.length&0xFF);
			bos.write((snapshot.length>>8)&0xFF);
			bos.write(snapshot);
			payload=bos.toByteArray();
			// The whole buffer, separators and length included, passes through
			// GameCanvas.xorDecode in place before sending.
			GameCanvas.xorDecode(payload);
		} catch( Exception e ) {
			payload=null;
		}
	}
    
}
