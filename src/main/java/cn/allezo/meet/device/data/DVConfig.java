/*
 * Stores the camera's settings and SD card figures in one private SharedPreferences file, each
 * under its own key. Options are stored as ints; card figures, version, device IP and a few others
 * as strings. Every getter returns a fixed default while its key is unset, and every setter writes
 * through its own editor with apply. restoreDefaultValue removes the option keys so that their
 * getters fall back to those defaults.
 */
package cn.allezo.meet.device.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设备(行车记录仪)的参数，保存在SharedPreferences中。连接成功后由设备状态写入，设置成功后更新。
 */
public class DVConfig {

	private static final String PREFS = "dv_config";

	private static final String VIDEO_RESOLUTION = "video_resolution";//0:1080P 1:720P 2:480P
	private static final String VIDEO_TIME = "video_time";//0:1分钟 1:3分钟 2:5分钟
	private static final String OSD_STATE = "osd_state";
	private static final String RECORD_STATE = "record_state";//录音开关
	private static final String G_SENSOR_STATE = "g_sensor_state";//0关 1高 2中 3低
	private static final String CVBS_STATE = "cvbs_state";
	private static final String PARKING_MONITOR = "parking_monitor";
	private static final String VOLUME = "volume";
	private static final String DEV_FREQUENCY = "dev_frequency";//5:50Hz 6:60Hz
	private static final String SD_CARD_SPACE = "sd_card_space";
	private static final String SD_CARD_FREE = "sd_card_free";
	private static final String SD_CARD_WRITE = "sd_card_write";
	private static final String SD_CARD_LIFE_TIME = "sd_card_life_time";
	private static final String SD_CARD_DISTRIBUTION = "sd_card_distribution";
	private static final String SET_TIME = "set_time";
	private static final String VERSION = "version";
	private static final String DEV_IP = "dev_ip";
	private static final String DOWNLOAD_NEW_VID_FILE = "download_new_vid_file";

	/**
	 * Every DVConfig opens the same named file, so instances made in different screens see each
	 * other's changes.
	 */
	private final SharedPreferences mPrefs;

	public DVConfig(Context context) {
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private void putInt(String key, int value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// get right after a set already sees the new value.
		mPrefs.edit().putInt(key, value).apply();
	}

	private void putString(String key, String value) {
		mPrefs.edit().putString(key, value).apply();
	}

	public int getVideoResolution() {
		// Default 1 while unset.
		return mPrefs.getInt(VIDEO_RESOLUTION, 1);
	}

	public void setVideoResolution(int value) {
		putInt(VIDEO_RESOLUTION, value);
	}

	public int getVideoTime() {
		return mPrefs.getInt(VIDEO_TIME, 0);
	}

	public void setVideoTime(int value) {
		putInt(VIDEO_TIME, value);
	}

	public int getOSDState() {
		return mPrefs.getInt(OSD_STATE, 1);
	}

	public void setOSDState(int value) {
		putInt(OSD_STATE, value);
	}

	public int getRecordState() {
		return mPrefs.getInt(RECORD_STATE, 1);
	}

	public void setRecordState(int value) {
		putInt(RECORD_STATE, value);
	}

	public int getG_sensorState() {
		// Default 2 while unset.
		return mPrefs.getInt(G_SENSOR_STATE, 2);
	}

	public void setG_sensorState(int value) {
		putInt(G_SENSOR_STATE, value);
	}

	public int getCVBSState() {
		return mPrefs.getInt(CVBS_STATE, 0);
	}

	public void setCVBSState(int value) {
		putInt(CVBS_STATE, value);
	}

	public int getParkingMonitor() {
		return mPrefs.getInt(PARKING_MONITOR, 0);
	}

	public void setParkingMonitor(int value) {
		putInt(PARKING_MONITOR, value);
	}

	public void setVolume(int value) {
		putInt(VOLUME, value);
	}

	public int getDevFrequency() {
		// Default 5 while unset.
		return mPrefs.getInt(DEV_FREQUENCY, 5);
	}

	public void setDevFrequency(int value) {
		putInt(DEV_FREQUENCY, value);
	}

	/** 卡的总容量(MB)，"0"表示没有卡 */
	public int getSDCardSpace() {
		// Stored as a string and parsed on each read; "32000" gives 32000, and a stored value that
		// is not an integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(mPrefs.getString(SD_CARD_SPACE, "0"));
	}

	public void setSDCardSpace(String value) {
		putString(SD_CARD_SPACE, value);
	}

	/**
	 * Returned as stored, or "0" when unset.
	 */
	public String getSDCardFree() {
		return mPrefs.getString(SD_CARD_FREE, "0");
	}

	public void setSDCardFree(String value) {
		putString(SD_CARD_FREE, value);
	}

	public String getSDCardWrite() {
		return mPrefs.getString(SD_CARD_WRITE, "0");
	}

	public void setSDCardWrite(String value) {
		putString(SD_CARD_WRITE, value);
	}

	public String getSDCardLifeTime() {
		return mPrefs.getString(SD_CARD_LIFE_TIME, "0");
	}

	public void setSDCardLifeTime(String value) {
		putString(SD_CARD_LIFE_TIME, value);
	}

	public String getSDCardDistribution() {
		return mPrefs.getString(SD_CARD_DISTRIBUTION, "30");
	}

	public void setSDCardDistribution(String value) {
		putString(SD_CARD_DISTRIBUTION, value);
	}

	public void setSetTime(String value) {
		putString(SET_TIME, value);
	}

	public String getVersion() {
		// Empty until a value has been stored.
		return mPrefs.getString(VERSION, "");
	}

	public void setVersion(String value) {
		putString(VERSION, value);
	}

	public String getDevIp() {
		return mPrefs.getString(DEV_IP, "");
	}

	public void setDevIp(String value) {
		putString(DEV_IP, value);
	}

	public void setDownLoadNewVidFile(String value) {
		putString(DOWNLOAD_NEW_VID_FILE, value);
	}

	/** 设备恢复默认值后，设置项回到设备的默认值 */
	public void restoreDefaultValue() {
		// Only the option keys and the SD card distribution are removed. Card space, free, write
		// and life time, set time, version, device IP and the download setting keep their stored
		// values.
		mPrefs.edit().remove(VIDEO_RESOLUTION).remove(VIDEO_TIME).remove(OSD_STATE).remove(RECORD_STATE)
				.remove(G_SENSOR_STATE).remove(CVBS_STATE).remove(PARKING_MONITOR).remove(VOLUME)
				.remove(DEV_FREQUENCY).remove(SD_CARD_DISTRIBUTION).apply();
	}
}
