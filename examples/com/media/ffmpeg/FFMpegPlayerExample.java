/*
 * Writes a temp .ts file and starts the static player on its file URI. It connects to the port the
 * player reports and prints every byte sent, then stops the player and prints the port again.
 */
package com.media.ffmpeg;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the streaming kernel on a file, reads the stream from its port, and stops it. */
@RunWith(RobolectricTestRunner.class)
public class FFMpegPlayerExample {
	@Test
	public void run() throws Exception {
		File media = File.createTempFile("example", ".ts");
		Files.writeString(media.toPath(), "a short stream");
		FFMpegPlayer.startPlay(media.toURI().toString(), 1, "0", 0);
		System.out.println("kernel mode " + FFMpegPlayer.getMode() + ", serving on port " + FFMpegPlayer.getPort());
		// readAllBytes returns only when the server closes the connection.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), FFMpegPlayer.getPort()); InputStream in = s.getInputStream()) {
			System.out.println("received: " + new String(in.readAllBytes()));
		}
		FFMpegPlayer.stopPlay("exit");
		System.out.println("after stop, port " + FFMpegPlayer.getPort());
	}
}
