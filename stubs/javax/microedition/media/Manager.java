/*
 * Stand-in for the phone camera: MicroEmulator 2.0.4's Manager.createPlayer(String) returns
 * null. This one (first on the class path) gives "capture://video" a player whose VideoControl
 * shows a preview picture and takes PNG snapshots of a scene it draws itself. Only the members
 * the client calls.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {
	/**
	 * A null locator throws NullPointerException here, where MMAPI's Manager throws
	 * IllegalArgumentException.
	 */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!locator.startsWith("capture://video"))
			throw new MediaException("no player for " + locator);
		return new Camera();
	}

	private static final class Camera extends BasicPlayer implements VideoControl {
		private ImageItem preview;

		public Control getControl(String type) {
			return type.endsWith("VideoControl") ? this : null;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public String getContentType() {
			return "video";
		}

		public void close() {
			setState(CLOSED);
		}

		/**
		 * mode and arg are ignored and each call returns a new ImageItem, whereas MMAPI's
		 * VideoControl throws IllegalStateException on a second call.
		 */
		public Object initDisplayMode(int mode, Object arg) {
			preview = new ImageItem(null, null, Item.LAYOUT_DEFAULT, "camera");
			return preview;
		}

		public void setVisible(boolean visible) {
			try {
				byte[] png = picture(160, 120);
				preview.setImage(visible ? Image.createImage(png, 0, png.length) : null);
			} catch (IOException e) {
				preview.setImage(null);
			}
		}

		// type: "encoding=png&width=W&height=H"
		public byte[] getSnapshot(String type) throws MediaException {
			if (type != null && type.indexOf("encoding=png") < 0)
				throw new MediaException("only png: " + type);
			try {
				return picture(number(type, "width=", 160), number(type, "height=", 120));
			} catch (IOException e) {
				throw new MediaException(e.getMessage());
			}
		}

		private static int number(String type, String name, int otherwise) {
			int p = type == null ? -1 : type.indexOf(name);
			if (p < 0)
				return otherwise;
			int end = type.indexOf('&', p);
			return Integer.parseInt(type.substring(p + name.length(), end < 0 ? type.length() : end));
		}

		// What the lens sees: sky, ground and a sun that moves with the clock.
		private static byte[] picture(int w, int h) throws IOException {
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0x6090E0));
			g.fillRect(0, 0, w, h);
			g.setColor(new Color(0x40A040));
			g.fillRect(0, h * 2 / 3, w, h);
			g.setColor(new Color(0xFFD020));
			int x = (int) (System.currentTimeMillis() / 1000 % 60) * w / 60;
			g.fillOval(x - h / 8, h / 6, h / 4, h / 4);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		}
	}
}
