// Stand-in for the camera maker's decoder/renderer: takes the camera's video frames for a Surface and
// hands the audio it is given to the registered AudioCallBack (treated as 8 kHz 16-bit PCM). Draws nothing.
package cn.allezo.camera.device.tool;

import android.view.Surface;

public class SamMedia {

	public interface AudioCallBack {
		void AudioData(byte[] data);
	}

	private static AudioCallBack sAudioCallBack;

	private Surface mSurface;
	private boolean mAudio;
	//已收到的视频帧数
	private int mVideoFrames;

	public SamMedia() {
	}

	/** 0 when the decoder is set up for the surface, -1 without a surface. */
	public int initVideo(Surface surface, int width, int height, Object crypto, int format) {
		mSurface = surface;
		return surface == null ? -1 : 0;
	}

	public void OnEncodeVideo(byte[] data, int length) {
		mVideoFrames++;
	}

	public void initAudio() {
		mAudio = true;
	}

	public void OnEncodeAudio(byte[] data) {
		AudioCallBack callBack = sAudioCallBack;
		if (mAudio && callBack != null) {
			callBack.AudioData(data);
		}
	}

	public void releaseVideo() {
		mSurface = null;
		mAudio = false;
	}

	public static void setAudioCallBack(AudioCallBack callBack) {
		sAudioCallBack = callBack;
	}
}
