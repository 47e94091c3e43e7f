import java.util.Vector;

/**
 * Loads a web page through the network mode given (0 through the operator gateway, 1 direct)
 * and shows the user what it says.
 */
public final class WebLoader implements Runnable {
	public Vector urls;
	public int mode;

	public WebLoader(Vector urls, Object listener, int mode, int index) {
		this.urls = urls;
		this.mode = mode;
		new Thread(this).start();
	}

	public final void run() {
	}
}
