// Stand-in for the Wi-Fi dash camera (a device): its command port, its HTTP file server and its video stream,
// all on 127.0.0.1, with a card folder, settings, clock and recording state that the commands change.
//   in-process: CameraStandIn cam = CameraStandIn.start(new File(card)); ... cam.stop();
//   program:    java -cp target/classes [-Dcamera.card=DIR] [-Dcamera.port=9001] standin.CameraStandIn [DIR]
// Settings: camera.port (command port, default 9001), camera.card (card folder, program only), camera.model
// (model flag in the status, default HZ2!%6, read on each status), camera.nocard=true (no card, read on each command),
// camera.noclock=true (a clock that cannot be set: DATE_TIME_SET answers 0).
package standin;

/*
 * Command port: one line per request "<cmd> <value>\n", one line per reply "<cmd> <reply>\n", cmd = AVAPIs constant.
 * Paths are relative to the card: loop_rec/REC_<start>_<end>.mp4 (+ .jpg thumbnail beside), event_rec/EVT_..., photo/<t>.jpg;
 * stamps yyyyMMddHHmmss of the camera clock. Lists are newest first, PAGE (6) per page. "3" = no card.
 *  DEVICE_HELLO             id                          -> 1
 *  DEVICE_STATUS_GET        " "                         -> res(0 1080P,1 720P,2 480P),flicker(0/1),segment min(1/3/5),osd,mic,
 *                              gsensor(0-3),mic,card MB(0 none),yyyy-MM-dd HH:mm:ss,firmware,own ip,frequency(5/6),lock %,cvbs,
 *                              parking,model flag,free MB,writes,life %
 *  DATE_TIME_SET            yyyyMMddHHmmss or yyyy-MM-dd HH:mm:ss -> 1 (0 bad)
 *  STREAMOUT_ENABEL         1 / 0                       -> 1 (live stream on port 9002 allowed / stopped)
 *  CLOSEAMOUT_ENABEL        ""                          -> 1 (live stream stops)
 *  RECORD_START             ""                          -> 1, 3
 *  RECORD_STOP              ""                          -> 1 (writes the recording, one file per segment length), 3
 *  SNAPSHOT                 ""                          -> photo/yyyyMMddHHmmss.jpg, 3
 *  NET_RECODE_VOLUE, NET_SET_DEV_OSD, NET_CVBS_CTRL, NET_PARKING_MONITOR_CTRL   1 / 0 -> 1 (0 bad)
 *  SET_VIDEO_RESOLUTION     0 / 1 / 2                   -> 1 (0 bad)
 *  NET_SET_DEV_VIDEO_TIME   1 / 3 / 5 (minutes)         -> 1 (0 bad)
 *  NET_SET_DEV_G_SENSOR     0..3                        -> 1 (0 bad)
 *  NET_POWER_FREQUENCY      50 / 60                     -> 1 (0 bad); status reports 5 / 6
 *  NET_LOCK_FILE_SIZE       30..50 (%)                  -> 1 (0 bad)
 *  NET_SET_CAMERA_WIFI_PWD  ssid;password               -> 115 (0 bad)
 *  NET_RESET_DEFAULT        ""                          -> 1 (settings back to defaults)
 *  NET_FORMAT_SDCARD        ""                          -> 70 (card emptied), 83 (no card)
 *  NET_CLOSE_DEVICE_SERVICE ""                          -> 1
 *  FILE_LIST / GSENSOR_VIDEO_FILE   page (1..)          -> path;path;...;<page>:<count on page>:<total>
 *  NET_FILE_LIST_REFRESH / NET_LOCK_FIST_REFRESH   end stamp of the newest shown
 *                                                       -> that file and newer ones, oldest first: path;...;0:<count>:<total>
 *  NET_GET_VIDEO_STREAM     path                        -> 0,<width>,<height> (opens the playback), -2,0,0 (no such file),
 *                                                          -3,0,0 (name without times), -4,0,0 (no card)
 *  NET_PLAYBACK_PAUSE       ""                          -> 1 paused / 0 playing again (toggles), 9 nothing open
 *  NET_PLAYBACK_SEEK        path:seconds                -> 8, 9 (not the open file or past its end)
 *  NET_PLAYBACK_FILE_CLOSE  ""                          -> 1
 *  Bad values (or a card that cannot be written) answer 0; unknown commands get no reply.
 * Port 9000: HTTP GET /<path> of the card, Content-Length, sent in 4 KB pieces at about 200 KB/s (as over Wi-Fi).
 * Port 9002: client writes "SZBZ"+4 zero bytes, then gets 32-byte headers + frames (little-endian: 4-7 frame length,
 * 12-15 audio codec, 16-23 time ms, 25 frame type 1 I / 2 P / 7 audio PCM 8 kHz, 27 = 111 while recording).
 * With a playback open: its frames from the play position at 25/s, audio every 200 ms, up to the end; else, after
 * STREAMOUT_ENABEL, live frames at 10/s until CLOSEAMOUT_ENABEL. The connection stays open until the client closes it.
 */

import cn.allezo.camera.device.tool.AVAPIs;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CameraStandIn {

	private static final int HTTP_PORT = 9000, STREAM_PORT = 9002, PAGE = 6, CARD_MB = 30436;
	private static final String LOOP = "loop_rec", EVENT = "event_rec", PHOTO = "photo", FIRMWARE = "v1.2.0";
	private static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;

	private interface Service {
		void serve(Socket socket) throws IOException;
	}

	/** An open playback: the file, its length and the play position. */
	private static class Playback {
		final String path;
		final long duration;
		long position;
		boolean paused;
		Socket socket;

		Playback(String path, long duration) {
			this.path = path;
			this.duration = duration;
		}
	}

	private final File mCard;
	private final List<ServerSocket> mServers = new ArrayList<>();
	private final Set<Socket> mClients = ConcurrentHashMap.newKeySet();

	private int mResolution, mSegment, mOsd, mMic, mGsensor, mFrequency, mCvbs, mParking, mLockSize, mWrites;
	private String mSsid, mPassword;
	private long mClockOffset, mRecordStart;
	private volatile boolean mRecording, mStreamOut;
	private volatile Playback mPlayback;

	private CameraStandIn(File card) {
		mCard = card;
		defaults();
	}

	public static CameraStandIn start(File card) throws IOException {
		CameraStandIn camera = new CameraStandIn(card);
		camera.seed();
		camera.listen(Integer.getInteger("camera.port", 9001), camera::serveCommands);
		camera.listen(HTTP_PORT, camera::serveHttp);
		camera.listen(STREAM_PORT, camera::serveStream);
		return camera;
	}

	public void stop() {
		for (ServerSocket server : mServers) {
			close(server);
		}
		for (Socket client : mClients) {
			close(client);
		}
	}

	public static void main(String[] args) throws Exception {
		File card = new File(args.length > 0 ? args[0] : System.getProperty("camera.card", "camera-card"));
		start(card);
		System.out.println("camera stand-in on 127.0.0.1: commands " + Integer.getInteger("camera.port", 9001)
				+ ", files " + HTTP_PORT + ", stream " + STREAM_PORT + ", card " + card.getAbsolutePath());
		Thread.currentThread().join();
	}

	private void defaults() {
		mResolution = 1;
		mSegment = 1;
		mOsd = 1;
		mMic = 1;
		mGsensor = 2;
		mFrequency = 5;
		mCvbs = 0;
		mParking = 0;
		mLockSize = 30;
		mSsid = "CarDV-HZ";
		mPassword = "12345678";
	}

	private void listen(int port, Service service) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		mServers.add(server);
		daemon(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					mClients.add(client);
					daemon(() -> {
						try {
							service.serve(client);
						} catch (IOException ignored) {
							// the client went away
						} finally {
							close(client);
							mClients.remove(client);
						}
					});
				}
			} catch (IOException closed) {
				// stopped
			}
		});
	}

	// ---- command port ----

	private void serveCommands(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		String ip = socket.getLocalAddress().getHostAddress();
		String line;
		while ((line = in.readLine()) != null) {
			int space = line.indexOf(' ');
			int cmd = Integer.parseInt(space < 0 ? line : line.substring(0, space));
			String value = space < 0 ? "" : line.substring(space + 1);
			String reply;
			try {
				reply = handle(cmd, value, ip);
			} catch (RuntimeException | IOException bad) {
				reply = "0";
			}
			if (reply != null) {
				out.write(cmd + " " + reply + "\n");
				out.flush();
			}
		}
	}

	private synchronized String handle(int cmd, String value, String ip) throws IOException {
		boolean card = !Boolean.getBoolean("camera.nocard");
		switch (cmd) {
			case AVAPIs.DEVICE_HELLO:
				return "1";
			case AVAPIs.DEVICE_STATUS_GET:
				return status(card, ip);
			case AVAPIs.DATE_TIME_SET: {
				String digits = value.replaceAll("[^0-9]", "");
				if (digits.length() != 14 || Boolean.getBoolean("camera.noclock")) {
					return "0";
				}
				mClockOffset = parse(digits) - System.currentTimeMillis();
				return "1";
			}
			case AVAPIs.STREAMOUT_ENABEL:
				mStreamOut = !value.equals("0");
				return "1";
			case AVAPIs.CLOSEAMOUT_ENABEL:
				mStreamOut = false;
				return "1";
			case AVAPIs.RECORD_START:
				if (!card) {
					return "3";
				}
				if (!mRecording) {
					mRecordStart = now();
					mRecording = true;
				}
				return "1";
			case AVAPIs.RECORD_STOP:
				if (!card) {
					return "3";
				}
				if (mRecording) {
					mRecording = false;
					long end = Math.max(now(), mRecordStart + 1000);
					for (long t = mRecordStart; t < end; t += mSegment * MINUTE) {
						writeRecording(LOOP, "REC", t, Math.min(t + mSegment * MINUTE, end));
					}
				}
				return "1";
			case AVAPIs.SNAPSHOT: {
				if (!card) {
					return "3";
				}
				String path = PHOTO + "/" + stamp(now()) + ".jpg";
				writeJpeg(new File(mCard, path), 640, 360);
				mWrites++;
				return path;
			}
			case AVAPIs.NET_RECODE_VOLUE:
				mMic = onOff(value);
				return "1";
			case AVAPIs.NET_SET_DEV_OSD:
				mOsd = onOff(value);
				return "1";
			case AVAPIs.NET_CVBS_CTRL:
				mCvbs = onOff(value);
				return "1";
			case AVAPIs.NET_PARKING_MONITOR_CTRL:
				mParking = onOff(value);
				return "1";
			case AVAPIs.SET_VIDEO_RESOLUTION:
				mResolution = inRange(value, 0, 2);
				return "1";
			case AVAPIs.NET_SET_DEV_VIDEO_TIME:
				if (!value.matches("[135]")) {
					return "0";
				}
				mSegment = Integer.parseInt(value);
				return "1";
			case AVAPIs.NET_SET_DEV_G_SENSOR:
				mGsensor = inRange(value, 0, 3);
				return "1";
			case AVAPIs.NET_POWER_FREQUENCY:
				if (!value.matches("[56]0")) {
					return "0";
				}
				mFrequency = value.charAt(0) - '0';
				return "1";
			case AVAPIs.NET_LOCK_FILE_SIZE:
				mLockSize = inRange(value, 30, 50);
				return "1";
			case AVAPIs.NET_SET_CAMERA_WIFI_PWD: {
				String[] pair = value.split(";");
				if (pair.length != 2 || pair[0].isEmpty() || pair[1].length() < 8) {
					return "0";
				}
				mSsid = pair[0];
				mPassword = pair[1];
				return "115";
			}
			case AVAPIs.NET_RESET_DEFAULT:
				defaults();
				return "1";
			case AVAPIs.NET_FORMAT_SDCARD:
				if (!card) {
					return "83";
				}
				mPlayback = null;
				delete(mCard);
				mCard.mkdirs();
				return "70";
			case AVAPIs.NET_CLOSE_DEVICE_SERVICE:
				return "1";
			case AVAPIs.FILE_LIST:
				return page(card, LOOP, Integer.parseInt(value.trim()));
			case AVAPIs.GSENSOR_VIDEO_FILE:
				return page(card, EVENT, Integer.parseInt(value.trim()));
			case AVAPIs.NET_FILE_LIST_REFRESH:
				return newer(card, LOOP, value.trim());
			case AVAPIs.NET_LOCK_FIST_REFRESH:
				return newer(card, EVENT, value.trim());
			case AVAPIs.NET_GET_VIDEO_STREAM: {
				if (!card) {
					return "-4,0,0";
				}
				if (!new File(mCard, value).isFile()) {
					return "-2,0,0";
				}
				long duration;
				try {
					duration = duration(new File(value).getName());
				} catch (ParseException | RuntimeException e) {
					return "-3,0,0";
				}
				mPlayback = null;
				mPlayback = new Playback(value, duration);
				return "0," + (mResolution == 0 ? "1920,1080" : mResolution == 1 ? "1280,720" : "848,480");
			}
			case AVAPIs.NET_PLAYBACK_PAUSE: {
				Playback play = mPlayback;
				if (play == null) {
					return "9";
				}
				play.paused = !play.paused;
				return play.paused ? "1" : "0";
			}
			case AVAPIs.NET_PLAYBACK_SEEK: {
				Playback play = mPlayback;
				int colon = value.lastIndexOf(':');
				long position = Long.parseLong(value.substring(colon + 1)) * 1000;
				if (play == null || !play.path.equals(value.substring(0, colon)) || position > play.duration) {
					return "9";
				}
				play.position = position;
				play.paused = false;
				return "8";
			}
			case AVAPIs.NET_PLAYBACK_FILE_CLOSE:
				mPlayback = null;
				return "1";
			default:
				return null;
		}
	}

	private String status(boolean card, String ip) {
		long usedMb = card ? (size(mCard) + (1 << 20) - 1) >> 20 : 0;
		return String.join(",", "" + mResolution, mFrequency == 6 ? "1" : "0", "" + mSegment, "" + mOsd, "" + mMic,
				"" + mGsensor, "" + mMic, card ? "" + CARD_MB : "0",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now())), FIRMWARE, ip, "" + mFrequency,
				"" + mLockSize, "" + mCvbs, "" + mParking, System.getProperty("camera.model", "HZ2!%6"),
				card ? "" + (CARD_MB - usedMb) : "0", card ? "" + mWrites : "0", card ? "" + Math.max(0, 100 - mWrites / 100) : "0");
	}

	private String page(boolean card, String dir, int page) {
		List<File> all = card ? recordings(dir) : new ArrayList<>();
		Collections.reverse(all);
		StringBuilder reply = new StringBuilder();
		int count = 0;
		for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(all.size(), page * PAGE); i++, count++) {
			reply.append(dir).append('/').append(all.get(i).getName()).append(';');
		}
		return reply.append(page).append(':').append(count).append(':').append(all.size()).toString();
	}

	private String newer(boolean card, String dir, String endStamp) {
		List<File> all = card ? recordings(dir) : new ArrayList<>();
		StringBuilder reply = new StringBuilder();
		int count = 0;
		for (File file : all) {
			String name = file.getName();
			if (name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf('.')).compareTo(endStamp) >= 0) {
				reply.append(dir).append('/').append(name).append(';');
				count++;
			}
		}
		return reply.append("0:").append(count).append(':').append(all.size()).toString();
	}

	/** The recordings in dir, oldest first (names sort by their start stamp). */
	private List<File> recordings(String dir) {
		File[] files = new File(mCard, dir).listFiles((d, name) -> name.endsWith(".mp4"));
		List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
		list.sort((a, b) -> a.getName().substring(a.getName().indexOf('_')).compareTo(b.getName().substring(b.getName().indexOf('_'))));
		return list;
	}

	// ---- card ----

	private void seed() throws IOException {
		String[] present = mCard.list();
		if (present != null && present.length > 0) {
			return;
		}
		long now = now() / 1000 * 1000;
		for (int i = 0; i < 3; i++) {
			long start = now - DAY - (10 - i) * MINUTE;
			writeRecording(LOOP, "REC", start, start + MINUTE);
		}
		for (int i = 0; i < 5; i++) {
			long start = now - (10 - i) * MINUTE;
			writeRecording(LOOP, "REC", start, start + MINUTE);
		}
		writeRecording(EVENT, "EVT", now - DAY - 9 * MINUTE + 20_000, now - DAY - 8 * MINUTE + 20_000);
		writeRecording(EVENT, "EVT", now - 7 * MINUTE + 30_000, now - 6 * MINUTE + 30_000);
	}

	/** A recording of about 4 KB per second and its thumbnail beside it. */
	private void writeRecording(String dir, String prefix, long start, long end) throws IOException {
		String base = prefix + "_" + stamp(start) + "_" + stamp(end);
		File video = new File(mCard, dir + "/" + base + ".mp4");
		video.getParentFile().mkdirs();
		byte[] bytes = new byte[(int) Math.max(1, (end - start) / 1000) * 4096];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 31 + base.hashCode());
		}
		try (OutputStream out = new FileOutputStream(video)) {
			out.write(bytes);
		}
		writeJpeg(new File(mCard, dir + "/" + base + ".jpg"), 160, 90);
		mWrites++;
	}

	private static void writeJpeg(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((file.getName().hashCode() & 0xFF) / 255f, 0.5f, 0.8f)));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, height * 2 / 3, width, height / 3);
		g.dispose();
		ImageIO.write(image, "jpg", file);
	}

	private static long size(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long total = 0;
		for (File child : children) {
			total += size(child);
		}
		return total;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	// ---- HTTP on 9000 ----

	private void serveHttp(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String request = in.readLine();
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
			// headers are not needed
		}
		OutputStream out = socket.getOutputStream();
		String target = request == null ? "/" : request.split(" ")[1];
		int query = target.indexOf('?');
		File file = new File(mCard, URLDecoder.decode(query < 0 ? target : target.substring(0, query), "UTF-8"));
		if (Boolean.getBoolean("camera.nocard") || !file.isFile()) {
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return;
		}
		String type = file.getName().endsWith(".jpg") ? "image/jpeg" : file.getName().endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + file.length()
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		try (InputStream data = new FileInputStream(file)) {
			byte[] buffer = new byte[4096];
			for (int n; (n = data.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				out.flush();
				sleep(20);
			}
		}
	}

	// ---- stream on 9002 ----

	private void serveStream(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] hello = new byte[8];
		in.readFully(hello);
		if (!new String(hello, 0, 4, StandardCharsets.ISO_8859_1).equals("SZBZ")) {
			return;
		}
		OutputStream out = new BufferedOutputStream(socket.getOutputStream());
		Playback play;
		synchronized (this) {
			play = mPlayback;
			if (play != null && play.socket == null) {
				play.socket = socket;
			} else {
				play = null;
			}
		}
		if (play != null) {
			playback(play, out);
		} else {
			live(out);
		}
		while (in.read() != -1) {
			// the client closes the stream
		}
	}

	private void live(OutputStream out) throws IOException {
		for (int n = 0; mStreamOut; n++) {
			writeFrame(out, videoFrame(n), 0, n * 100L, n % 10 == 0 ? 1 : 2, mRecording ? 111 : 0);
			out.flush();
			sleep(100);
		}
	}

	private void playback(Playback play, OutputStream out) throws IOException {
		while (mPlayback == play) {
			long time;
			synchronized (this) {
				time = play.paused || play.position > play.duration ? -1 : play.position;
				if (time >= 0) {
					play.position += 40;
				}
			}
			if (time >= 0) {
				writeFrame(out, videoFrame((int) (time / 40)), 1, time, time % 1000 == 0 ? 1 : 2, 0);
				if (time % 200 == 0) {
					writeFrame(out, new byte[3200], 1, time, 7, 0);
				}
				out.flush();
			}
			sleep(40);
		}
	}

	private static byte[] videoFrame(int n) {
		byte[] frame = new byte[96 + n % 64];
		frame[3] = 1;
		frame[4] = (byte) (n % 10 == 0 ? 0x65 : 0x41);
		ByteBuffer.wrap(frame, 5, 4).putInt(n);
		return frame;
	}

	private static void writeFrame(OutputStream out, byte[] frame, int audioCodec, long timeMs, int type, int record) throws IOException {
		ByteBuffer head = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		head.put("SZBZ".getBytes(StandardCharsets.ISO_8859_1));
		head.putInt(4, frame.length).putInt(12, audioCodec).putLong(16, timeMs);
		head.put(25, (byte) type).put(27, (byte) record);
		out.write(head.array());
		out.write(frame);
	}

	// ---- helpers ----

	private long now() {
		return System.currentTimeMillis() + mClockOffset;
	}

	private static String stamp(long time) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
	}

	private static long parse(String stamp) {
		try {
			return new SimpleDateFormat("yyyyMMddHHmmss").parse(stamp).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(stamp);
		}
	}

	/** Length of a recording from the start and end stamps in its name. */
	private static long duration(String name) throws ParseException {
		String[] stamps = name.substring(name.indexOf('_') + 1, name.lastIndexOf('.')).split("_");
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.parse(stamps[1]).getTime() - format.parse(stamps[0]).getTime();
	}

	private static int onOff(String value) {
		return inRange(value, 0, 1);
	}

	private static int inRange(String value, int min, int max) {
		int number = Integer.parseInt(value.trim());
		if (number < min || number > max) {
			throw new IllegalArgumentException(value);
		}
		return number;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task, "camera-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}
}
