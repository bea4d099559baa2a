package cn.allezo.meet.device.entity;

/**
 * The camera's answer about a playback file: state ("0" opened, negative on failure), width and height.
 */
public class VideoInfo {
	public String VideoState;
	public String VideoWidth;
	public String VideoHeight;
}
