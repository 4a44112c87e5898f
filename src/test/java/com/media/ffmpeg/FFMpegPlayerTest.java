/*
 * Starts FFMpegPlayer on a small local file, reads the file back over a loopback socket on the
 * port it reports, then checks that stopPlay resets both port and mode to -1.
 */
package com.media.ffmpeg;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FFMpegPlayerTest {
	@Test
	public void startServesTheStreamAndStopEndsIt() throws Exception {
		File media = File.createTempFile("stream", ".ts");
		Files.writeString(media.toPath(), "frames");
		// The mode 2 passed here is read back below; the port is taken from getPort rather than
		// assumed to be the 5002 passed.
		FFMpegPlayer.startPlay(media.toURI().toString(), 2, "0", 5002);
		assertEquals(2, FFMpegPlayer.getMode());
		int port = FFMpegPlayer.getPort();
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port); InputStream in = s.getInputStream()) {
			// readAllBytes returns only at end of stream, so the served connection must close
			// after the file's bytes.
			assertEquals("frames", new String(in.readAllBytes()));
		}
		FFMpegPlayer.stopPlay("exit");
		assertEquals(-1, FFMpegPlayer.getPort());
		assertEquals(-1, FFMpegPlayer.getMode());
	}
}
