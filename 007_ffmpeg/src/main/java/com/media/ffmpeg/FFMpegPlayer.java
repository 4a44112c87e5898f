/*
 * Static wrappers that pass stream playback start, stop, mode and port queries straight to native
 * kernel_ functions, keeping no Java-side state.
 */
package com.media.ffmpeg;

public class FFMpegPlayer {

	/**
	 * 开启流媒体播放服务
	 */
	public native static int kernel_start(String rtsp, int mode, String videoPort, int audioPort);

	/**
	 * 获取模式
	 */
	public native static int kernel_getMode();

	/**
	 * 获取端口
	 */
	public native static int kernel_getPort();

	/**
	 * 停止视频
	 */
	public native static int kernel_stopPlay(String stopString);

	/**
	 * The int result of kernel_start is dropped, so callers get no status back.
	 */
	public static void startPlay(String rtsp, int mode, String videoPort, int audioPort) {
		kernel_start(rtsp, mode, videoPort, audioPort);
	}

	public static int getPort() {
		return kernel_getPort();
	}

	public static int getMode() {
		return kernel_getMode();
	}

	/**
	 * Likewise ignores the int that kernel_stopPlay returns.
	 */
	public static void stopPlay(String exitString) {
		kernel_stopPlay(exitString);
	}

}
