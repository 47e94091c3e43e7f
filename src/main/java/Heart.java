/*
 * Creates and shows the single GameCanvas on the first startApp only; later resumes reuse it, and
 * destroyApp saves the records.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The suite's first MIDlet: the game hall.
 */
public class Heart extends MIDlet {

	public void startApp() {
		if (GameCanvas.instance == null)
			GameCanvas.show(new GameCanvas(this, Display.getDisplay(this)));
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.saveRecords();
	}
}
