// Media on the phone's storage, made where it is needed (no committed binaries): small valid WAV files
// (8 kHz, 8 bit, mono silence) tagged in a RIFF INFO chunk, in two albums, one with a cover; pictures
// in two folders; a video file; an M3U playlist of two tracks.
package host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class SampleMedia {
	/** title, artist, album, genre, composer, track, year, seconds */
	public static final String[][] TRACKS = {
		{ "Dawn", "Alpha Band", "First Light", "Rock", "Ann Writer", "1", "2001", "90" },
		{ "Noon", "Alpha Band", "First Light", "Rock", "Ann Writer", "2", "2001", "2" },
		{ "Dusk", "Alpha Band", "First Light", "Rock", "Ann Writer", "3", "2001", "3" },
		{ "Breeze", "Beta Duo", "Second Wind", "Jazz", "Bo Smith", "1", "2005", "20" },
		{ "Gale", "Alpha Band", "Second Wind", "Jazz", "", "2", "2005", "2" },
	};
	private static final String[] TAGS = { "INAM", "IART", "IPRD", "IGNR", "IMUS", "ITRK", "ICRD" };

	/** Writes the sample media into dir; returns the files of TRACKS in their order. */
	public static File[] write(File dir) throws IOException {
		File[] files = new File[TRACKS.length];
		for (int i = 0; i < TRACKS.length; i++) {
			String[] t = TRACKS[i];
			files[i] = new File(dir, "Music/" + t[2] + "/0" + t[5] + " " + t[0] + ".wav");
			files[i].getParentFile().mkdirs();
			wav(files[i], Integer.parseInt(t[7]), t);
		}
		image(new File(dir, "Music/First Light/cover.png"));
		image(new File(dir, "Pictures/Holiday/beach.jpg"));
		image(new File(dir, "Pictures/Holiday/hill.png"));
		image(new File(dir, "DCIM/Camera/cat.jpg"));
		new File(dir, "Movies").mkdirs();
		Files.write(new File(dir, "Movies/clip.mp4").toPath(), new byte[] { 0, 0, 0, 16, 'f', 't', 'y', 'p',
				'i', 's', 'o', 'm', 0, 0, 2, 0 });
		new File(dir, "Playlists").mkdirs();
		Files.write(new File(dir, "Playlists/Road Mix.m3u").toPath(), ("#EXTM3U\n#EXTINF:20,Beta Duo - Breeze\n"
				+ "../Music/Second Wind/01 Breeze.wav\n#EXTINF:2,Alpha Band - Noon\n../Music/First Light/02 Noon.wav\n").getBytes(StandardCharsets.UTF_8));
		return files;
	}

	private static void image(File f) throws IOException {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), f.getName().endsWith("png") ? "png" : "jpg", f);
	}

	/** A WAV file of the given length with the tags of a TRACKS row (empty ones left out). */
	public static void wav(File f, int seconds, String[] t) throws IOException {
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		info.write("INFO".getBytes(StandardCharsets.US_ASCII));
		for (int i = 0; i < TAGS.length; i++) {
			if (t[i].isEmpty())
				continue;
			byte[] v = (t[i] + "\0").getBytes(StandardCharsets.UTF_8);
			info.write(TAGS[i].getBytes(StandardCharsets.US_ASCII));
			info.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v.length).array());
			info.write(v);
			if ((v.length & 1) != 0)
				info.write(0);
		}
		int data = 8000 * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + 8 + info.size() + data).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(b.capacity() - 8);
		b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
		b.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(info.size()).put(info.toByteArray());
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
		while (b.hasRemaining())
			b.put((byte) 0x80);
		Files.write(f.toPath(), b.array());
	}
}
