// Stand-in for the camera maker's command SDK: sends IOCTRL commands to the camera over TCP
// (camera.host : camera.port, default the Wi-Fi gateway : 9001) as lines "<cmd> <value>\n" and keeps the
// camera's replies "<cmd> <reply>\n" per command. Protocol and reply formats: stubs/standin/CameraStandIn.java.
package cn.allezo.camera.device.tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Each instance starts one daemon sender thread that takes queued lines in order and writes them
 * to a socket opened on first use. Every new socket gets its own reader thread, which stores each
 * reply by command and wakes callers waiting in avRecvIOCtrl on the mPending monitor. If the
 * reader loses its connection, it clears every pending command, so those waiters return at once. A
 * line that still fails after one reconnect releases only its own waiter. Either way, the caller
 * gets null unless a reply already arrived.
 */
public class AVAPIs {

	public static final int DEVICE_HELLO = 0;
	public static final int STREAMOUT_ENABEL = 1001;
	public static final int CLOSEAMOUT_ENABEL = 1002;
	public static final int DEVICE_STATUS_GET = 1003;
	public static final int DATE_TIME_SET = 1004;
	public static final int RECORD_START = 1005;
	public static final int RECORD_STOP = 1006;
	public static final int NET_RECODE_VOLUE = 1007;
	public static final int SNAPSHOT = 1008;
	public static final int FILE_LIST = 1009;
	public static final int GSENSOR_VIDEO_FILE = 1010;
	public static final int NET_FILE_LIST_REFRESH = 1011;
	public static final int NET_LOCK_FIST_REFRESH = 1012;
	public static final int NET_CLOSE_DEVICE_SERVICE = 1013;
	public static final int NET_SET_DEV_OSD = 1014;
	public static final int NET_FORMAT_SDCARD = 1015;
	public static final int NET_RESET_DEFAULT = 1016;
	public static final int NET_CVBS_CTRL = 1017;
	public static final int NET_PARKING_MONITOR_CTRL = 1018;
	public static final int SET_VIDEO_RESOLUTION = 1019;
	public static final int NET_SET_DEV_VIDEO_TIME = 1020;
	public static final int NET_SET_DEV_G_SENSOR = 1021;
	public static final int NET_POWER_FREQUENCY = 1022;
	public static final int NET_LOCK_FILE_SIZE = 1023;
	public static final int NET_SET_CAMERA_WIFI_PWD = 1024;
	public static final int NET_GET_VIDEO_STREAM = 1025;
	public static final int NET_PLAYBACK_FILE_CLOSE = 1026;
	public static final int NET_PLAYBACK_PAUSE = 1027;
	public static final int NET_PLAYBACK_SEEK = 1028;

	//待发送的命令行，由发送线程按顺序写出
	private final BlockingQueue<String> mSendQueue = new LinkedBlockingQueue<>();
	//每个命令最近一次的回复
	private final Map<Integer, String> mReplies = new ConcurrentHashMap<>();
	//已发出、回复还在路上的命令及其发送时间
	private final Map<Integer, Long> mPending = new ConcurrentHashMap<>();
	private volatile Socket mSocket;

	public static AVAPIs IOCTL_Initialize() {
		AVAPIs api = new AVAPIs();
		Thread sender = new Thread(api::sendLoop, "AVAPIs-send");
		sender.setDaemon(true);
		sender.start();
		return api;
	}

	/** Queues the command; an older unread reply to the same command is dropped. */
	public void avSendIOCtrl(int channel, int cmd, String value, int n) {
		mReplies.remove(cmd);
		mPending.put(cmd, System.currentTimeMillis());
		mSendQueue.offer(cmd + " " + (value == null ? "" : value));
	}

	/** The camera's reply to cmd, taken once; like the SDK's, waits for one on its way (up to 1 s after the send), else null. */
	public String avRecvIOCtrl(int channel, int cmd) {
		synchronized (mPending) {
			Long sent;
			long left;
			while (!mReplies.containsKey(cmd) && (sent = mPending.get(cmd)) != null
					&& (left = sent + 1000 - System.currentTimeMillis()) > 0) {
				try {
					mPending.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			mPending.remove(cmd);
		}
		return mReplies.remove(cmd);
	}

	/** The reply to cmd came, or none will (null: the connection is gone). */
	private void answered(Integer cmd) {
		synchronized (mPending) {
			if (cmd == null) {
				mPending.clear();
			} else {
				mPending.remove(cmd);
			}
			mPending.notifyAll();
		}
	}

	public String IOCTL_GET_DeviceIp() {
		String host = System.getProperty("camera.host");
		return host != null ? host : Gateway.address();
	}

	public void Add_Device(String id) {
		mSendQueue.offer(DEVICE_HELLO + " " + id);
	}

	/** 1 when the camera answers a hello within a second, else 0. */
	public int GetDeviceState(String id) {
		avSendIOCtrl(0, DEVICE_HELLO, id, 0);
		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return 0;
			}
			String reply = avRecvIOCtrl(0, DEVICE_HELLO);
			if (reply != null) {
				return "1".equals(reply) ? 1 : 0;
			}
		}
		return 0;
	}

	private void sendLoop() {
		while (true) {
			String line;
			try {
				line = mSendQueue.take();
			} catch (InterruptedException e) {
				return;
			}
			//连接断开时重连一次再发
			for (int attempt = 0; attempt < 2; attempt++) {
				try {
					OutputStream out = connect().getOutputStream();
					out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
					line = null;
					break;
				} catch (IOException e) {
					close(mSocket);
				}
			}
			if (line != null) {
				answered(Integer.parseInt(line.substring(0, line.indexOf(' '))));
			}
		}
	}

	private Socket connect() throws IOException {
		Socket socket = mSocket;
		if (socket != null && !socket.isClosed()) {
			return socket;
		}
		socket = new Socket();
		socket.connect(new InetSocketAddress(IOCTL_GET_DeviceIp(), Integer.getInteger("camera.port", 9001)), 2000);
		mSocket = socket;
		final Socket s = socket;
		Thread reader = new Thread(() -> readLoop(s), "AVAPIs-recv");
		reader.setDaemon(true);
		reader.start();
		return socket;
	}

	private void readLoop(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				int space = line.indexOf(' ');
				if (space > 0) {
					int cmd = Integer.parseInt(line.substring(0, space));
					mReplies.put(cmd, line.substring(space + 1));
					answered(cmd);
				}
			}
		} catch (IOException | NumberFormatException e) {
			// connection lost: the next command reconnects
		}
		close(socket);
		answered(null);
	}

	private static void close(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** The phone's Wi-Fi gateway, the camera's address when the phone joined its Wi-Fi (Android only). */
	private static class Gateway {
		static String address() {
			try {
				android.content.Context context = (android.content.Context) Class.forName("android.app.ActivityThread")
						.getMethod("currentApplication").invoke(null);
				android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getApplicationContext()
						.getSystemService(android.content.Context.WIFI_SERVICE);
				int ip = wifi.getDhcpInfo().gateway;
				return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >>> 24);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
