/*
 * Generates the build's resource files from a source directory (args[0]) into an output directory
 * (args[1]). main writes list, ver and help from their .txt sources through text. It then reads
 * images.txt and, for each three-field line not starting with '#', makes a solid-colour PNG of the
 * given width and height with blank. Every payload goes through write, which passes the bytes
 * through GameCanvas.xorDecode before saving them as NAME.dat.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

/**
 * Build step: writes the /csys resources in the form GameCanvas reads them (each file's bytes
 * through GameCanvas.xorDecode). list, ver and help come from src/main/csys/*.txt (leading "# "
 * lines are comments; \0NN is the character with octal code NN); every image named in
 * images.txt is a blank placeholder PNG of its size.
 */
public final class MakeResources {
	public static void main(String[] args) throws Exception {
		File src = new File(args[0]), out = new File(args[1]);
		// mkdirs also creates missing parents; its result is not checked, so a directory that
		// cannot be made shows up when the first FileOutputStream opens.
		out.mkdirs();
		String[] texts = { "list", "ver", "help" };
		for (int i = 0; i < texts.length; i++)
			write(new File(out, texts[i] + ".dat"), text(new File(src, texts[i] + ".txt")).getBytes("UTF-8"));
		BufferedReader images = new BufferedReader(new InputStreamReader(new FileInputStream(new File(src,
				"images.txt")), "UTF-8"));
		String line;
		while ((line = images.readLine()) != null) {
			// A line such as "bg 240 320" splits into three fields. Blank lines and lines with
			// another field count are skipped, and so are lines whose raw first character is '#';
			// a '#' after leading spaces is not tested.
			String[] f = line.trim().split("\\s+");
			if (f.length == 3 && !line.startsWith("#"))
				write(new File(out, f[0] + ".dat"), blank(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2])));
		}
		images.close();
	}

	private static String text(File file) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		StringBuilder s = new StringBuilder();
		String line;
		// Only the header is stripped: once a line not starting with "# " has been read, later "#
		// " lines are kept as text.
		boolean head = true;
		while ((line = in.readLine()) != null) {
			if (head && line.startsWith("# "))
				continue;
			head = false;
			s.append(line).append('\n');
		}
		in.close();
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			// An escape needs a backslash, a '0' and two digits: "\012" becomes char 10, octal 12.
			// The two digits are parsed in base 8.
			if (s.charAt(i) == '\\' && i + 3 < s.length() && s.charAt(i + 1) == '0'
					&& Character.isDigit(s.charAt(i + 2)) && Character.isDigit(s.charAt(i + 3))) {
				r.append((char) Integer.parseInt(s.substring(i + 2, i + 4), 8));
				i += 3;
			} else
				r.append(s.charAt(i));
		}
		return r.toString();
	}

	// one flat colour, told apart by name (hue and brightness)
	private static byte[] blank(String name, int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int hash = name.hashCode();
		// Hue comes from the low byte of the name's hash and brightness runs from 0.3 to 0.9 with
		// the next byte; saturation is fixed at 0.45. A low byte of 0xFF gives hue 1.0.
		int rgb = Color.HSBtoRGB((hash & 0xFF) / 255f, 0.45f, 0.3f + ((hash >> 8) & 0xFF) / 255f * 0.6f);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void write(File file, byte[] data) throws Exception {
		// The return value is not used, so the bytes written are whatever xorDecode leaves in
		// data.
		GameCanvas.xorDecode(data);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
