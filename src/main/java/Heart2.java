/*
 * A MIDlet that, on start, loads stored records and builds a web address. It appends the saved
 * user and password as query parameters, then asks the platform to open the address and ends
 * itself. If the platform cannot handle the request, a 3-second alert is shown instead and the
 * MIDlet stays running.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart2 extends MIDlet {

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public void pauseApp() {
	}

	public void startApp() throws MIDletStateChangeException {
		GameCanvas.loadRecords();
		String home="http://dl.example/ad/fwd.jsp", user=GameCanvas.getRecord("usr"), password=GameCanvas.getRecord("pwd");
		// Credentials are added only when both records exist and the user value does not start
		// with char 0x1F.
		if( user!=null && password!=null && user.charAt(0)!='\u001f' ) {
			home=new StringBuffer(home).append("?u=").append(user)
				.append("&p=").append(password).toString();
		}
		try {
			platformRequest(home);
			// Reached only when platformRequest returns without throwing.
			notifyDestroyed();
		} catch( javax.microedition.io.ConnectionNotFoundException e ) {
			Alert alert=new Alert("");
			alert.setTimeout(3000);
			alert.setString("\u8bbf\u95ee\u5931\u8d25");
			Display.getDisplay(this).setCurrent(alert);
		}
	}

}
