package com.media.ffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for FFMpegPlayer's native streaming kernel (not in the repository), run by Robolectric
 * in place of the native methods. kernel_start records the stream, mode and ports and serves the
 * stream on loopback at the video port (0 picks a free port): each client that connects gets the
 * bytes read from the stream's URL. kernel_stopPlay closes the server.
 */
@Implements(FFMpegPlayer.class)
public class ShadowFFMpegPlayer {
	private static String stream;
	private static int mode = -1;
	private static int audioPort;
	private static ServerSocket server;

	@Implementation
	protected static synchronized int kernel_start(String rtsp, int kernelMode, String videoPort, int audio) {
		kernel_stopPlay(null);
		try {
			server = new ServerSocket(Integer.parseInt(videoPort.trim()), 8, InetAddress.getLoopbackAddress());
		} catch (IOException | NumberFormatException e) {
			return -1;
		}
		stream = rtsp;
		mode = kernelMode;
		audioPort = audio;
		final ServerSocket serving = server;
		final String source = rtsp;
		Thread thread = new Thread(() -> {
			while (!serving.isClosed()) {
				try (Socket client = serving.accept(); InputStream in = new URL(source).openStream();
						OutputStream out = client.getOutputStream()) {
					in.transferTo(out);
				} catch (IOException e) {
					// a client or source that fails ends that connection only
				}
			}
		}, "ffmpeg-kernel");
		thread.setDaemon(true);
		thread.start();
		return 0;
	}

	@Implementation
	protected static synchronized int kernel_getMode() {
		return mode;
	}

	@Implementation
	protected static synchronized int kernel_getPort() {
		return server == null || server.isClosed() ? -1 : server.getLocalPort();
	}

	@Implementation
	protected static synchronized int kernel_stopPlay(String stopString) {
		if (server == null)
			return -1;
		try {
			server.close();
		} catch (IOException e) {
			return -1;
		}
		server = null;
		stream = null;
		mode = -1;
		return 0;
	}
}
