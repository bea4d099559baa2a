/*
 * Plain mutable record for one recording entry: each getter returns exactly what its setter last
 * stored, with no parsing or checks, and unset fields stay null, 0 or false.
 */
package cn.allezo.meet.device.entity;

/**
 * One recording on the camera's card, as the file list shows it.
 */
public class GridItem {
	private String name;
	private String date;// 年月日, also the key of the section
	private String time;// 开始时间 HH:mm:ss
	/**
	 * End time and duration are separate strings, and nothing here derives one from the start time
	 * and the other, so callers must keep the three consistent.
	 */
	private String endTime;
	private String duration;
	private String iconURL;
	private String downVideoURL;
	private String videoPath;
	/**
	 * Set on its own; this class does not tie the section number to the date key.
	 */
	private int section;
	private boolean select;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public String getEndTime() { return endTime; }
	public void setEndTime(String endTime) { this.endTime = endTime; }
	public String getDuration() { return duration; }
	public void setDuration(String duration) { this.duration = duration; }
	public String getIconURL() { return iconURL; }
	public void setIconURL(String iconURL) { this.iconURL = iconURL; }
	public String getDownVideoURL() { return downVideoURL; }
	public void setDownVideoURL(String downVideoURL) { this.downVideoURL = downVideoURL; }
	public String getVideoPath() { return videoPath; }
	public void setVideoPath(String videoPath) { this.videoPath = videoPath; }
	public int getSection() { return section; }
	public void setSection(int section) { this.section = section; }
	public boolean getSelect() { return select; }
	public void setSelect(boolean select) { this.select = select; }
}
