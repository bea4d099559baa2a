/*
 * Plays back a recorded file from a device. VideoInfoThread asks the device over IOCTRL for the
 * file's state and resolution. The init thread waits for that reply and for a Surface, sets up
 * SamMedia, then posts message 5 so SocketThread connects to the playback port and reads framed
 * records. Video records get a 16-byte header and go to mRecordQueue for VideoMediaThread, which
 * feeds the decoder and posts progress. Audio records go to SamMedia, whose AudioData callback
 * fills mAudioQueue for AudioMediaThread. mStartDecodeThread gates both consumers, and mPause with
 * the monitor in object parks them.
 */
package cn.allezo.meet.device;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.tool.SamMedia;
import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.device.entity.VideoInfo;
import cn.allezo.meet.device.util.ScreenUtil;
import cn.allezo.meet.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 文件回放的类
 */
public class LiveBackPlayActivity extends BaseActivity implements SamMedia.AudioCallBack {
    private static final String TAG = LiveBackPlayActivity.class.getSimpleName();

    /**
     * Combined with the device address from IOCTL_GET_DeviceIp when SocketThread opens its
     * connection.
     */
    private static final int dstPort = 9002;//IPC回放数据端口
    private Socket mSocket = null;
    /**
     * Set to true only in onDestroy; SocketThread.run returns at once when it is true, so a
     * receiver whose run starts after destruction never connects.
     */
    private boolean mOpendSocket;
    private ImageView mBack;//返回上一级
    private Surface mSurface = null;//SurfaceView解压码流保存Surface
    private SurfaceView mSurfaceView = null;//SurfaceView解压码流保存Surface
    private LinearLayout mBottomMennu;//SurfaceView底部菜单栏(SeekBar...)
    /**
     * Each entry is a 16-byte little-endian header (8-byte timestamp, 4-byte record type, 4-byte
     * audio codec id) followed by the payload. SocketThread adds entries, VideoMediaThread polls
     * them and clearBuf empties the queue.
     */
    private ConcurrentLinkedQueue<byte[]> mRecordQueue = null;//接收文件回放数据
    /**
     * Filled by the AudioData callback and drained by AudioMediaThread.
     */
    private ConcurrentLinkedQueue<byte[]> mAudioQueue = null;//接收文件回放数据
    private SamMedia mSamMedia;//解压码流类
    private SocketThread mSocketThread;//码流接收线程
    private VideoMediaThread mVideoMediaThread;//视频解压线程
    private AudioMediaThread mAudioMediaThread;//音频播放线程
    /**
     * Set by VideoMediaThread on every pass with decoding enabled and never reset here, so once
     * decoding has run, seeks are honoured.
     */
    private boolean mIsPlay;//解码开始后才允许拖动SeekBar

    private AudioTrack mAudioTrack;//音频播放类
    /**
     * Minimum buffer for 8 kHz mono 16-bit PCM; the AudioTrack is created with four times this
     * size.
     */
    private int buf_size;

    private SeekBar mSeekBar;
    private TextView mTvPlayErro;//播放出错显示UI

    private boolean mPause;//判断是否为暂停或者播放状态

    private BaseApplication mApplication;//代表程序Application继承类
    private Handler mThreadHandler;
    private AVAPIs mAvapIs;//与设备进行IOCTRL通信
    private VideoInfo mInfo;//视频的宽、高信息
    /**
     * Shared gate for both consumer threads. SocketThread opens it once enough data is buffered or
     * the stream ends, and message 3 opens it after a seek. clearBuf and the last-second check in
     * VideoMediaThread close it.
     */
    private boolean mStartDecodeThread;

    private String mPath;//文件回放路径
    /**
     * Written by SocketThread and SeekVideoThread, in seconds.
     */
    private int mRemainTime = 6;//下次输出流开始解码的剩余时间，默认6s
    private int SeekDirection = 1;//值为1时是seek功能
    Object mObject = new Object();

    /**
     * Holds the SeekBar position from the last drag release, including releases that are then
     * ignored.
     */
    int SeekTemp = 0;

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // While paused, a drag is ignored until at least one consumer thread has actually
            // parked on object.
            if (mPause && !mAudioWait && !mVideoWait) {
                return;
            }
            SeekTemp = mSeekBar.getProgress();
            // Before the first decode pass nothing is seeked; only SeekTemp keeps the position.
            if (!mIsPlay) {
                return;
            }
            // Frames from the old position are dropped and decoding is held off until message 3
            // reopens the gate. Progress is in seconds, so 75 is shown as "01:15".
            clearBuf();
            int progress = seekBar.getProgress();
            mCurrentTimeTv.setText(getVideoTime(progress * 1000));
            new SeekVideoThread(progress).start();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    private int mVideoCurrentTime;
    int countFrame = 0;


    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message message) {
            // Message codes: 0 file info, 1 frame decoded, 2 progress in seconds in arg1, 3 seek
            // finished, 4 failure toast, 5 start receiver, 99 receiver failed.
            switch (message.what) {
                case 0:
                    BaseApplication.CLOSE_FILE = true;//该文件已被打开，不需要再次关闭
                    VideoInfo info = (VideoInfo) message.obj;
                    // The codes "-2", "-3" and "-4" each show their own toast, stop the wait
                    // animation and end the init loop. "0" hands the info to the init thread. Any
                    // other state leaves the init thread polling.
                    if (info.VideoState.equals("-2")) {
                        Toast.makeText(LiveBackPlayActivity.this, getString(R.string.device_failed_opend_file), Toast.LENGTH_SHORT).show();
                        stopWaitAnimation();
                        isInitEnd = false;//关闭初始化等待线程
                    } else if (info.VideoState.equals("-3")) {
                        Toast.makeText(LiveBackPlayActivity.this, getString(R.string.device_failed_file_info), Toast.LENGTH_SHORT).show();
                        stopWaitAnimation();
                        isInitEnd = false;//关闭初始化等待线程
                    } else if (info.VideoState.equals("-4")) {
                        Toast.makeText(LiveBackPlayActivity.this, getString(R.string.device_operation_failure), Toast.LENGTH_SHORT).show();
                        stopWaitAnimation();
                        isInitEnd = false;//关闭初始化等待线程
                    } else if (info.VideoState.equals("0")) {
                        mInfo = info;
                        // Together with a non-null mSurface, this lets the init loop go on to set
                        // up the decoder.
                        isFileInfo = true;//有视频的宽、高信息就可以进行下一步初始化
                    }
                    break;
                case 1:
                    stopWaitAnimation();
                    break;
                case 2:
                    // arg1 is whole seconds; it is multiplied by 1000 because getVideoTime takes
                    // milliseconds.
                    mCurrentTimeTv.setText(getVideoTime(message.arg1 * 1000));
                    mSeekBar.setProgress(message.arg1);

                    break;
                case 3://seek完成后恢复播放
                    clearBuf();//清空缓存
                    mStartDecodeThread = true;//通知流解码线程播放
                    // mPause is cleared inside the same lock as notifyAll, so woken threads
                    // recheck it as false and leave their wait loop. When not paused, reopening
                    // the gate is enough.
                    if (mPause) {//暂停中：隐藏播放图标，notifyAll()唤醒线程

                        mPlayBtn.setBackgroundResource(R.drawable.preview_stop_nomal);//默认显示播放标志；
                        synchronized (object) {
                            object.notifyAll();
                            mPause = false;
                            mAudioWait = false;//AudioMediaThread暂停的状态
                            mVideoWait = false;//VideoMediaThread暂停的状态
                        }

                    }
                    break;
                case 4://提示获取文件失败
                    Toast.makeText(LiveBackPlayActivity.this,getString(R.string.failed_to_get_file), Toast.LENGTH_SHORT).show();

                    break;
                case 5:
                    // Posted by the init thread once initMedia has not returned -1.
                    startSocket();//开启接收文件回放数据线程
                    break;
                case 99:
                    // Posted by SocketThread on any exception whose text lacks "Socket closed". It
                    // stops the receiver, releases the decoder and AudioTrack, and asks the
                    // application to destroy the activity.
                    stopSocket();
                    delMedia();
                    mApplication.destoryActivity();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_back_play);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置屏幕常亮，不熄灭

        mApplication = BaseApplication.getInstance();
        mAvapIs = mApplication.getAvapIs();
        mRecordQueue = new ConcurrentLinkedQueue<>();//初始化接冲区
        mAudioQueue = new ConcurrentLinkedQueue<>();//初始化接冲区

        // 8000 Hz mono 16-bit PCM; the same format is used for the AudioTrack below.
        buf_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if (mAudioTrack == null) {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, buf_size * 4, AudioTrack.MODE_STREAM);
        }
        Intent intent = getIntent();
        if (intent != null) {
            mPath = intent.getStringExtra("path");//用来显示文件回放进度
        }
        // Computed before initView, because initView uses it for the SeekBar maximum and the
        // total-time label. mPath must be non-null and follow the start/end time naming, or
        // getVideoTotalTime throws.
        mVideoDurationTime = getVideoTotalTime(mPath);//获取此回放文件的时间长度（毫秒）
        initView();//初始化控件
        // Polls every 50 ms until file info and a Surface both exist, then initializes the decoder
        // once and clears isInitEnd. Error codes in message 0 and onPause also clear it and end
        // the loop.
        Thread initThread = new Thread() {
            @Override
            public void run() {
                while (isInitEnd) {
                    SleepThread(50);
                    if (isFileInfo && mSurface != null) {//有视频信息能进行解码 并且 mSurface分配成功
                        // Any other resolution gives -1. initMedia then builds SamMedia without
                        // initializing it and returns 0, so message 5 is still sent.
                        int stream = GetStream(mInfo.VideoWidth, mInfo.VideoHeight);//Type : 0 stream-1080P  1:stream-720p 2~n :stream-480p
                        int result = initMedia(stream);//初始化解码器,-1为分配失败,0为成功
                        // Only a -1 from initVideo shows the error label instead of starting the
                        // receiver.
                        if (result != -1) {
                            mHandler.sendEmptyMessage(5);
                        } else {
                            runOnUiThread(new Runnable() {//控件只能在主线程修改
                                @Override
                                public void run() {
                                    mTvPlayErro.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        isInitEnd = false;//停止初始化
                    }
                }
            }
        };
        initThread.start();
        // Runs alongside the init thread, which stays idle until message 0 sets isFileInfo.
        new VideoInfoThread().start();//发送IOCTRL 获取视频信息
        // Registered statically so decoded audio reaches AudioData; onDestroy clears it.
        SamMedia.setAudioCallBack(this);//音频数据回调类注册

    }

    private ImageView mWaitImg;//等待动画显示
    private ImageView mPlayBtn;

    private AnimationDrawable animationDrawable;//等待动画
    private TextView mCurrentTimeTv;
    private TextView mTotalTimeTv;

    private void initView() {
        mBottomMennu = (LinearLayout) findViewById(R.id.bottom_menu);
        // Alpha runs from 0 to 255, so 140 leaves the menu background partly transparent.
        mBottomMennu.getBackground().setAlpha(140);
        mBack = (ImageView) findViewById(R.id.iv_camera_live_back);
        mBack.setOnClickListener(new BackOnClick());
        mSurfaceView = (SurfaceView) findViewById(R.id.sv_preview);
        mSurfaceView.getHolder().addCallback(mCallback);
        mSurfaceView.setOnClickListener(new LiveOnClick());
        mSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        // The maximum is in whole seconds, so every SeekBar progress value is a second offset into
        // the file.
        mSeekBar.setMax(mVideoDurationTime / 1000);
        mPlayBtn = (ImageView) findViewById(R.id.iv_play);
        mPlayBtn.setOnClickListener(new PlayOnClick());
        mWaitImg = (ImageView) findViewById(R.id.iv_camera_wait);
        mCurrentTimeTv = (TextView) findViewById(R.id.tv_current_time);
        mCurrentTimeTv.setText("00:00");
        mTotalTimeTv = (TextView) findViewById(R.id.tv_total_time);
        mTotalTimeTv.setText(getVideoTime(mVideoDurationTime));
        mTvPlayErro = (TextView) findViewById(R.id.id_tv_paly_error);
    }

    //视频总时长
    private int mVideoDurationTime;

    //把毫秒数格式化为 mm:ss
    private String getVideoTime(long currentTimeMill) {
        // UTC formatting renders the value as a duration rather than a local clock time. Minutes
        // wrap at 60, so 3723000 ms shows as "02:03".
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(currentTimeMill);
    }

    /**
     * 功能：根据视频的高宽来判断对应的码流
     */
    private int GetStream(String width, String height) {
        // Width and height are compared as exact strings; for example "1280","720" gives 1, and
        // any other pair gives -1.
        if (width.equals("1920") && height.equals("1080")) {
            return 0;
        } else if (width.equals("1280") && height.equals("720")) {
            return 1;
        } else if (width.equals("848") && height.equals("480")) {
            return 2;
        }
        return -1;

    }

    /**
     * 初始化解码器
     */
    private int initMedia(int type) {
        // Only the first call builds the decoder; later calls return 0 without touching it. The
        // last argument to initVideo matches the stream type, and audio is initialized only for
        // the three known types.
        if (mSamMedia == null) {
            int result = 0;
            mSamMedia = new SamMedia();
            if (type == 0) {
                result = mSamMedia.initVideo(mSurface, 1920, 1080, null, 0);
                mSamMedia.initAudio();
            } else if (type == 1) {
                result = mSamMedia.initVideo(mSurface, 1280, 720, null, 1);
                mSamMedia.initAudio();
            } else if (type == 2) {
                result = mSamMedia.initVideo(mSurface, 848, 480, null, 2);
                mSamMedia.initAudio();
            }
            return result;
        }

        return 0;
    }

    //初始化解码器状态 true:第一次初始化
    private boolean isInitEnd = true;
    /**
     * Set when message 0 carries state "0".
     */
    private boolean isFileInfo;

    /**
     * 功能：释放(退出解码)解码器资源
     */
    private void delMedia() {
        // References are kept after release, and this runs from surfaceDestroyed, onDestroy and
        // message 99, so it can be called more than once.
        if (mSamMedia != null) {
            mSamMedia.releaseVideo();
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
        }
    }


    /**
     * 功能：Surface生成回调类，当Surface生成时，启动视频、音频解码线程
     */
    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Workers start as soon as the surface exists but only poll every 33 ms until
            // mStartDecodeThread opens.
            startVideoMedia();//开启视频解压线程
            startAudioMedia();//开启音频播放线程
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The Surface is captured here rather than in surfaceCreated, so the init thread waits
            // for the first surfaceChanged.
            mSurface = holder.getSurface();//保存Surface信息

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            // Each worker is interrupted first, which ends a pending sleep or wait. Then their run
            // flags are cleared and references dropped, so a later surfaceCreated starts fresh
            // threads.
            mSurface = null;//Surface信息清零
            MandatoryStopSocket();
            MandatoryStopVideoMedia();//强制结束视频解码线程
            MandatoryStopAudioMedia();//音频解码线程
            stopSocket();
            stopVideoMedia();//停止视频解码线程
            stopAudioMedia();//停止音频
            clearBuf();//清空缓存
            delMedia();//释放解码器
        }
    };


    /**
     * 功能：开启视频解压线程
     */
    private boolean mVideoWait;//视频等待播放

    private void startVideoMedia() {
        // The run flag is set before start, so run's loop does not see it false and exit at once.
        if (mVideoMediaThread == null) {
            mVideoMediaThread = new VideoMediaThread();
            mVideoMediaThread.startVideoMediaThread();
            mVideoMediaThread.start();
        }
    }

    /**
     * 功能：停止视频解码
     */
    private void stopVideoMedia() {
        // Cooperative stop: the flag is cleared and the thread ends after its current iteration;
        // there is no join.
        if (mVideoMediaThread != null) {
            mVideoMediaThread.stopVideoMediaThread();
            mVideoMediaThread = null;
        }
    }


    /**
     * 功能：强制停止视频解码
     */
    private void MandatoryStopVideoMedia() {
        if (mVideoMediaThread != null) {
            // Interrupting ends a sleep or object.wait early, so the thread can notice its cleared
            // flag sooner.
            mVideoMediaThread.interrupt();
        }
    }

    /**
     * 功能：开启音频播放
     */
    private boolean mAudioWait;//音频等待播放

    /**
     * Same pattern as startVideoMedia: one thread per reference, flag set before start.
     */
    private void startAudioMedia() {
        if (mAudioMediaThread == null) {
            mAudioMediaThread = new AudioMediaThread();
            mAudioMediaThread.startAudioMediaThread();
            mAudioMediaThread.start();
        }
    }


    /**
     * 功能：停止音频播放
     */
    private void stopAudioMedia() {
        // Clears the run flag without waiting for the thread to finish.
        if (mAudioMediaThread != null) {
            mAudioMediaThread.stopAudioMediaThread();
            mAudioMediaThread = null;
        }
    }


    /**
     * 功能：强制停止音频播放
     */
    private void MandatoryStopAudioMedia() {
        if (mAudioMediaThread != null) {
            mAudioMediaThread.interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered first so SamMedia stops delivering audio into this instance's queue.
        SamMedia.setAudioCallBack(null);
        // Drops pending messages, including a delayed message 3 from a seek.
        mHandler.removeCallbacksAndMessages(null);
        // A receiver whose run has not started yet will now return without connecting.
        mOpendSocket = true;
        MandatoryStopSocket();
        MandatoryStopVideoMedia();//强制结束视频解码线程
        MandatoryStopAudioMedia();//音频解码线程
        stopSocket();
        stopVideoMedia();//停止视频解码线程
        stopAudioMedia();//停止音频
        clearBuf();//清空缓存
        delMedia();//释放解码器

        // Shutting both directions and closing makes a blocked read in SocketThread fail with a
        // closed-socket exception, which its catch does not report as an error. Failures here are
        // ignored because the back key may already have closed the socket.
        try {
            if (mSocket != null) {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
            }
        } catch (Exception e) {

        }
    }


    /**
     * 功能：开启码流接收线程
     */
    private void startSocket() {
        // Runs on the main thread through message 5, where the SocketThread constructor also
        // starts the wait animation.
        if (mSocketThread == null) {
            mSocketThread = new SocketThread();
            mSocketThread.startSocketThread();
            mSocketThread.start();
        }
    }


    /**
     * 功能：停止码流接收线程
     */
    private void stopSocket() {
        if (mSocketThread != null) {
            mSocketThread.stopSocketThread();
            mSocketThread = null;
        }
    }


    /**
     * 功能：强制停止码流接收线程
     */
    private void MandatoryStopSocket() {
        if (mSocketThread != null) {
            mSocketThread.interrupt();
        }
    }

    /**
     * 功能：开启等待动画、只针对SurfaceView页面
     */
    private void startWaitAnimation() {
        // A non-null animationDrawable means the animation is running, so repeated starts are
        // ignored. mWaitImg's background must be an AnimationDrawable.
        if (animationDrawable == null) {
            mWaitImg.setVisibility(View.VISIBLE);
            animationDrawable = (AnimationDrawable) mWaitImg.getBackground();
            animationDrawable.start();
        }

    }


    /**
     * 功能：结束等待动画
     */
    private void stopWaitAnimation() {
        // Nulling the field lets the next seek start the animation again.
        if (animationDrawable != null) {
            animationDrawable.stop();
            mWaitImg.setVisibility(View.GONE);
            animationDrawable = null;
        }
    }

    /**
     * 功能:线程休眠
     */
    private void SleepThread(long millis) {
        // Interrupts are swallowed, so callers carry on; worker loops end only through their run
        // flags.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 功能：清空缓存区
     */
    private void clearBuf() {
        if (mAudioQueue != null) {
            mAudioQueue.clear();//清空缓存
        }
        if (mRecordQueue != null) {
            mRecordQueue.clear();//清空缓存
        }

        // Also closes the decode gate, so both consumers idle until something reopens it.
        mStartDecodeThread = false;
    }

    /**
     * 功能：字节转整数 0 低位--->高位3
     */
    private int ByteToInt(byte[] arr, int start) {
        // Little-endian: arr[start] is the lowest byte, so {0x10,0x27,0,0} gives 10000. Needs at
        // least four bytes from start.
        return ((arr[start + 0] & 0xff) | (arr[start + 1] << 8 & 0xff00)
                | (arr[start + 2] << 16 & 0xff0000) | (arr[start + 3] << 24 & 0xff000000));

    }

    /**
     * 功能：字节数组转成long(8)
     */
    public long bytes2Long(byte[] byteNum) {
        // Reads the first eight bytes little-endian, looping from index 7 down so byte 0 ends up
        // lowest; {0xE8,0x03,0,...} gives 1000.
        long num = 0;
        for (int ix = 8; ix > 0; --ix) {
            num <<= 8;
            num |= (byteNum[ix - 1] & 0xff);
        }
        return num;
    }

    /**
     * 功能：两个数组拼接起来
     */
    public byte[] byteMerger(byte[] bt1, byte[] bt2) {
        // The result holds bt1 followed by bt2.
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * 功能：根据文件名中的起止时间计算此文件的时长（毫秒）
     */
    private int getVideoTotalTime(String path) {
        // The part of the name between the first '_' after index 0 and the first '.' is split on
        // '_' into start and end tokens. In each token, characters 10–11 are minutes and 12 to the
        // end are seconds. For a start of 58:50 and an end of 01:10: seconds 10→70 and minutes
        // 1→0, then minutes 0→60, giving (60−58)*60+(70−50)=140 s, returned as 140000 ms. Hours
        // are not read, so spans of an hour or more wrap.
        String substring = path.substring(path.lastIndexOf("/") + 1, path.length());
        String s2 = substring.substring(substring.indexOf('_', 1) + 1, substring.indexOf("."));
        String[] timeArr = s2.split("_");
        int start_minuate = Integer.parseInt(timeArr[0].substring(10, timeArr[0].length() - 2));
        int start_second = Integer.parseInt(timeArr[0].substring(12, timeArr[0].length()));


        int end_minuate = Integer.parseInt(timeArr[1].substring(10, timeArr[1].length() - 2));
        int end_second = Integer.parseInt(timeArr[1].substring(12, timeArr[1].length()));


        if (end_second < start_second) {
            end_second += 60;
            end_minuate -= 1;
        }

        if (end_minuate < start_minuate) {
            end_minuate += 60;
        }

        int totalTime_second = (end_minuate - start_minuate) * 60 + (end_second - start_second);

        return totalTime_second * 1000;
    }

    /**
     * 功能：码流接收线程
     */
    private class SocketThread extends Thread {
        private SocketThread() {

            // Runs on the thread that builds the object, the main thread through message 5, so
            // touching the view is allowed here.
            startWaitAnimation();//打开等待框
        }

        private boolean isRuning;

        void startSocketThread() {
            isRuning = true;
        }

        void stopSocketThread() {
            isRuning = false;
        }

        @Override
        public void run() {
            try {

                // Set by onDestroy, so a receiver started during teardown does nothing.
                if (mOpendSocket) {
                    return;
                }
                // Connects only when no socket exists yet; a second SocketThread after that would
                // read nothing.
                if (mSocket == null) {
                    mSocket = new Socket(mAvapIs.IOCTL_GET_DeviceIp(), dstPort);
                    OutputStream outputStream = mSocket.getOutputStream();
                    // The request is a fixed four-byte marker followed by four zero bytes; after
                    // that the device sends records.
                    outputStream.write('S');
                    outputStream.write('Z');
                    outputStream.write('B');
                    outputStream.write('Z');
                    outputStream.write(0);
                    outputStream.write(0);
                    outputStream.write(0);
                    outputStream.write(0);
                    outputStream.flush();

                    DataInputStream in = new DataInputStream(mSocket.getInputStream());

                    // Each record is a 32-byte header and totalLen payload bytes. The header
                    // fields used are the int at offset 4 (length), the int at 12 (audio codec
                    // id), 8 bytes at 16 (timestamp) and byte 25 (record type).
                    byte[] headArr = new byte[32];
                    byte[] longArr = new byte[8];
                    int headCount = 0;
                    int dataCount = 0;
                    int totalLen = 0;
                    int recordType = 0;
                    while (true) {
                        // read may return fewer bytes than asked, so headCount collects the header
                        // across calls.
                        int hLen = in.read(headArr, headCount, 32 - headCount);
                        if (hLen == -1) {
                            // Opening the gate at end of stream lets the frames still queued play,
                            // even for short files that never reached the 60-frame threshold.
                            mStartDecodeThread = true;//回放数据接收完毕，继续解码队列中剩余的帧
                            Logger.e(TAG, " head input stream is return -1");
                            break;
                        }
                        headCount += hLen;
                        if (headCount == 32) {

                            headCount = 0;
                        } else {
                            // While running, a partial header loops back to read the rest.
                            if (isRuning) {
                                continue;
                            }
                        }

                        totalLen = ByteToInt(headArr, 4);
                        if (totalLen < 0) {
                            // The exception goes to the catch below, which posts message 99.
                            throw new IOException("invalid frame length: " + totalLen);
                        }
                        int audioCodecId = ByteToInt(headArr, 12);//寄存音频数据类型
                        recordType = headArr[25] & 0xff;//视频类型
                        System.arraycopy(headArr, 16, longArr, 0, 8);
                        long mPlayTime = bytes2Long(longArr);
                        // The buffer starts at no more than 64 KiB and doubles, capped at
                        // totalLen, whenever it fills; for totalLen 200000 that is 65536, then
                        // 131072, then 200000. A zero-length record completes at once, because a
                        // zero-length read returns 0.
                        byte[] dataArr = new byte[Math.min(totalLen, 64 * 1024)];
                        while (true) {
                            if (dataCount == dataArr.length && dataCount < totalLen) {
                                dataArr = Arrays.copyOf(dataArr, (int) Math.min(totalLen, dataArr.length * 2L));
                            }
                            int dLen = in.read(dataArr, dataCount, dataArr.length - dataCount);
                            if (dLen == -1) {
                                // End of stream in the middle of a payload ends the thread without
                                // opening the decode gate.
                                return;
                            }
                            dataCount += dLen;

                            if (dataCount == totalLen) {
                                // The 16-byte header is rebuilt little-endian in the layout
                                // VideoMediaThread parses: timestamp, record type, codec id.
                                byte[] temp = getBytesLong(mPlayTime);
                                //int型firstFrameType（从IOCTRL拿到不准）通过写入头信息得到
                                byte[] firstFrameType = getBytesInt(recordType);
                                byte[] audioCodecIdBytes = getBytesInt(audioCodecId);
                                byte[] headBytes = byteMerger(temp, firstFrameType);
                                headBytes = byteMerger(headBytes, audioCodecIdBytes);
                                byte[] videoData = byteMerger(headBytes, dataArr);
                                dataCount = 0;
                                // Records of length 1 or type 0 are dropped. Type 7 goes to
                                // SamMedia as raw payload without the header, and every other type
                                // is queued as video.
                                if (totalLen != 1 && recordType != 0) {
                                    if (recordType == 7) {
                                        mSamMedia.OnEncodeAudio(dataArr);//用来播放音频
                                    } else {
                                        mRecordQueue.add(videoData);//填充视频数据帧
                                    }
                                    // Startup buffering: for files shorter than 6 s decoding
                                    // begins with the first record; otherwise it waits until 60
                                    // video frames are queued.
                                    if (!mStartDecodeThread) {//解码线程会设置mStrartDecodeThread
                                        int totalTime = getVideoTotalTime(mPath);
                                        if (totalTime / 1000 < 6) {
                                            if (mVideoDurationTime < 6) {
                                                mRemainTime = 0;
                                            }
                                            mStartDecodeThread = true;//通知流解码线程播放
                                        } else if (mRecordQueue.size() >= 60) {
                                            mStartDecodeThread = true;//通知流解码线程播放
                                        }

                                    }
                                }
                                // A complete record leaves the inner loop so the next header is
                                // read.
                                break;
                            } else {
                                // A partial payload keeps reading only while the thread is still
                                // running.
                                if (isRuning) {
                                    continue;
                                } else {
                                    break;
                                }
                            }
                        }
                        // The stop flag is checked once per record, so a stop takes effect after
                        // the current record.
                        if (!isRuning) {
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "PlaybackSocket###:" + e.toString());
                // Closing the socket from onDestroy or the back key produces "Socket closed",
                // which is not treated as a failure; any other exception tears the screen down
                // through message 99.
                if (e.toString().indexOf("Socket closed") == -1) {
                    mHandler.sendEmptyMessage(99);
                }
            }
        }
    }

    /**
     * Inverse of ByteToInt, lowest byte first; 7 gives {7,0,0,0}.
     */
    private byte[] getBytesInt(int number) {
        byte[] byteArr = new byte[4];
        byteArr[0] = (byte) (number & 0xff);
        byteArr[1] = (byte) ((number >> 8) & 0xff);
        byteArr[2] = (byte) ((number >> 16) & 0xff);
        byteArr[3] = (byte) ((number >> 24) & 0xff);
        return byteArr;
    }

    /**
     * Inverse of bytes2Long, lowest byte first, so the header it writes reads back unchanged.
     */
    private byte[] getBytesLong(long number) {
        byte[] byteArr = new byte[8];
        byteArr[0] = (byte) (number & 0xff);
        byteArr[1] = (byte) ((number >> 8) & 0xff);
        byteArr[2] = (byte) ((number >> 16) & 0xff);
        byteArr[3] = (byte) ((number >> 24) & 0xff);
        byteArr[4] = (byte) ((number >> 32) & 0xff);
        byteArr[5] = (byte) ((number >> 40) & 0xff);
        byteArr[6] = (byte) ((number >> 48) & 0xff);
        byteArr[7] = (byte) ((number >> 56) & 0xff);
        return byteArr;
    }


    /**
     * 功能：接收视频信息VideoWidth,VideoHeight
     */
    private class VideoInfoThread extends Thread {
        private VideoInfoThread() {
            // Constructed on the main thread in onCreate, so the animation can be started here.
            startWaitAnimation();//打开等待框
        }

        @Override
        public void run() {

            // Requests info for the file in mPath, then polls for the reply at most twice, 1.5 s
            // apart.
            mAvapIs.avSendIOCtrl(0, mAvapIs.NET_GET_VIDEO_STREAM, mPath, 0);

            for (int i = 0; i < 2; i++) {
                SleepThread(1500);
                String ret = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_GET_VIDEO_STREAM);
                if (ret != null) {
                    // A usable reply has exactly three comma-separated fields, state, width and
                    // height; "0,1280,720" yields state "0", width "1280" and height "720".
                    if (ret.contains(",")) {
                        String[] infoArr = ret.split(",");
                        if (infoArr.length == 3) {
                            VideoInfo info = new VideoInfo();
                            info.VideoState = infoArr[0];
                            info.VideoWidth = infoArr[1];
                            info.VideoHeight = infoArr[2];
                            Message message = Message.obtain();
                            message.what = 0;
                            message.obj = info;
                            mHandler.sendMessage(message);
                            break;
                        }
                    }

                    if (i >= 2) {

                        mHandler.sendEmptyMessage(2);
                        break;
                    } else {
                        // A reply that does not parse adds 500 ms before the next poll. If neither
                        // poll parses, no message 0 is sent and the init thread keeps polling
                        // until isInitEnd is cleared.
                        SleepThread(500);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground ends the init loop, parks the workers through mPause, sends the
        // file-close command and waits for its reply, then finishes the activity.
        isInitEnd = false;
        mPause = true;
        mAvapIs.avSendIOCtrl(0, mAvapIs.NET_PLAYBACK_FILE_CLOSE, "", 0);
        mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_PLAYBACK_FILE_CLOSE);
        BaseApplication.CLOSE_FILE = false;
        finish();
    }

    /**
     * 功能：视频解码线程
     */
    private class VideoMediaThread extends Thread {
        private boolean isRuning;

        void startVideoMediaThread() {
            isRuning = true;
        }

        void stopVideoMediaThread() {
            isRuning = false;
        }

        @Override
        public void run() {
            byte[] timeArr = new byte[8];
            byte[] firstFrameArr = new byte[4];
            byte[] audioCodecIdArr = new byte[4];

            long lastLong = 0;
            long mVideoPlayTime = 0;
            long frameLong = 0;
            int mFirstFrame = 0;
            int mAudioCodecId = 0;

            while (isRuning) {
                // The wait is inside a loop under object, so a notifyAll sent before this thread
                // parks is not missed, and a spurious wake-up does not resume playback.
                if (mPause) {
                    synchronized (object) {
                        mVideoWait = true;
                        try {
                            while (mPause) {//在锁内再判断，不会错过notifyAll()
                                object.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Frames are taken only while the gate is open and a decoder exists.
                if (mStartDecodeThread && mSamMedia != null) {
                    byte[] data = mRecordQueue.poll();
                    if (data != null && mSamMedia != null) {//提取头信息和视频数据
                        // Splits the header written by SocketThread from the encoded payload.
                        System.arraycopy(data, 0, timeArr, 0, 8);//时间戳
                        System.arraycopy(data, 8, firstFrameArr, 0, 4);//帧类型
                        System.arraycopy(data, 12, audioCodecIdArr, 0, 4);//音频编码
                        mVideoPlayTime = bytes2Long(timeArr);
                        mFirstFrame = ByteToInt(firstFrameArr, 0);
                        mAudioCodecId = ByteToInt(audioCodecIdArr, 0);
                        int MediaLen = data.length - 16;
                        byte[] mArr = new byte[MediaLen];
                        System.arraycopy(data, 16, mArr, 0, MediaLen);
                        mSamMedia.OnEncodeVideo(mArr, mArr.length);
                        // Hides the wait animation; repeated messages do nothing once it has
                        // stopped.
                        mHandler.sendEmptyMessage(1);
                        // lastLong holds the last reported time. The first frame seeds it, and a
                        // jump backwards, as after a seek, resets it.
                        if (lastLong==0){
                            lastLong=mVideoPlayTime;
                        }
                        if (lastLong / 1000 > mVideoPlayTime / 1000) {
                            lastLong = mVideoPlayTime;
                        }
                        frameLong = mVideoPlayTime;
                        // Timestamps are treated as milliseconds: frames at 4980 then 5012 give 4
                        // < 5, so progress 5 is posted.
                        if (lastLong / 1000 < frameLong / 1000) {//进入新的一秒时刷新进度
                            Message message = Message.obtain();
                            message.what = 2;
                            message.arg1 = (int) (frameLong / 1000);
                            mHandler.sendMessage(message);
                            lastLong = mVideoPlayTime;
                        }
                        // Reaching the file's last whole second closes the gate and skips the
                        // pacing sleep.
                        if ((frameLong / 1000) == (mVideoDurationTime / 1000)) {
                            mStartDecodeThread = false;//文件回放结束
                            continue;
                        }

                        // Fixed pacing of 32 ms per frame, about 31 frames a second, whatever the
                        // timestamps say.
                        SleepThread(32);//每帧间隔约32毫秒

                    }
                    // Set on every pass with the gate open, even when the queue was empty.
                    mIsPlay = true;//使SeekBar拖动生效
                } else {
                    // Idle poll while the gate is closed or the decoder is missing.
                    SleepThread(33);
                }
            }
        }
    }

    /**
     * 功能：音频播放线程
     */
    private class AudioMediaThread extends Thread {
        private boolean isRuning;

        void startAudioMediaThread() {
            isRuning = true;
        }

        void stopAudioMediaThread() {
            isRuning = false;
        }

        @Override
        public void run() {
            byte[] mAudioBytes = null;
            // Started once per thread; later writes stream into the running track.
            if (mAudioTrack != null) {
                mAudioTrack.play();
            }
            while (isRuning) {
                if (mPause) {
                    synchronized (object) {
                        mAudioWait = true;
                        try {
                            // Same locked recheck as in VideoMediaThread, so a resume is never
                            // missed.
                            while (mPause) {//在锁内再判断，不会错过notifyAll()
                                object.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
                if (mStartDecodeThread) {
                    mAudioBytes = mAudioQueue.poll();
                    if (mAudioBytes != null && mAudioTrack != null) {
                        // In stream mode write blocks while the track's buffer is full, and that,
                        // plus the 8 ms pause, paces the audio.
                        SleepThread(8);
                        mAudioTrack.write(mAudioBytes, 0, mAudioBytes.length);
                    }
                } else {
                    SleepThread(33);
                }

            }
            Logger.e(TAG, "AudioMediaThread   over");
        }
    }

    /**
     * Monitor shared by both workers' waits and the notifyAll calls in PlayOnClick and message 3.
     */
    final Object object = new Object();

    /**
     * 功能：点击下拉页面隐藏
     */
    private class LiveOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Toggles the bottom menu, telling ScreenUtil.isStateShow true when the menu hides and
            // false when it shows.
            if (mBottomMennu.getVisibility() == View.VISIBLE) {
                mBottomMennu.setVisibility(View.GONE);
                ScreenUtil.isStateShow(LiveBackPlayActivity.this, true);
            } else {
                mBottomMennu.setVisibility(View.VISIBLE);
                ScreenUtil.isStateShow(LiveBackPlayActivity.this, false);
            }
        }
    }

    /**
     * 功能：返回上一页面结束当前页面
     */
    private class BackOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * 功能：播放和暂停
     */
    private class PlayOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The toggle is local. A resume wakes the parked threads; a pause lets each thread
            // park at its next loop check.
            mPause = !mPause;
            if (mPause) {
                mPlayBtn.setBackgroundResource(R.drawable.preview_play_nomal);
            } else {
                mPlayBtn.setBackgroundResource(R.drawable.preview_stop_nomal);
                synchronized (object) {
                    object.notifyAll();
                }
            }
            // The same pause command is sent for both pause and resume, off the main thread, and
            // its reply is read after 300 ms.
            new Thread() {
                @Override
                public void run() {
                    mAvapIs.avSendIOCtrl(0, mAvapIs.NET_PLAYBACK_PAUSE, "", 0);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_PLAYBACK_PAUSE);
                }
            }.start();

        }
    }

    private class SeekVideoThread extends Thread {
        private int progress;//seekBar进度条

        /**
         * Built on the main thread from the SeekBar listener, so the animation can start here.
         */
        SeekVideoThread(int time) {
            startWaitAnimation();//等待框打开
            progress = time;//快进的时间
        }

        @Override
        public void run() {
            // Up to five tries. Reply "8" sets mRemainTime and posts message 3 after 1 s; "9"
            // posts the failure toast and stops. Any other reply retries, with the toast posted
            // after the fourth failed try. For progress 30 in a 140 s file, mRemainTime becomes
            // 110.
            for (int i = 0; i < 5; i++) {

                // The argument is the file path and the target second, joined by a colon.
                mAvapIs.avSendIOCtrl(0, mAvapIs.NET_PLAYBACK_SEEK, mPath + ":" + progress, 0);
                SleepThread(300);
                String ret = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_PLAYBACK_SEEK);
                if (ret != null && ret.equals("8")) {
                    mRemainTime = (mVideoDurationTime / 1000) - progress;//计算剩余时间的音频后，再开启流输出
                    mHandler.sendEmptyMessageDelayed(3, 1000);
                    break;
                } else if ("9".equals(ret)) {//等于9提示用户播放失败请退出播放页面
                    mHandler.sendEmptyMessage(4);
                    break;
                } else {
                    if (i == 3) {
                        mHandler.sendEmptyMessage(4);//提示用户播放失败请退出播放页面
                    }
                }
            }
        }
    }

    /***
     * 音频数据回调
     */
    @Override
    public void AudioData(byte[] audioData) {
        // Null buffers are skipped because ConcurrentLinkedQueue rejects null elements.
        if (audioData != null) {
            mAudioQueue.add(audioData);//填充音频数据
        }
    }


    public void getFileFromBytes(byte[] b, File outputFile) {
        try {
            // Opens the given file in append mode, and the buffered stream is kept in
            // outputStream.
            OutputStream out = new FileOutputStream(outputFile, true);
            outputStream = new BufferedOutputStream(out);
            outputStream.write(b);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void getFileFromBytes1(byte[] b, File outputFile, int mLenght) {
        try {
            // Appends to the file in inputFile through a buffer of mLenght bytes, kept in
            // inputStream.
            OutputStream out = new FileOutputStream(inputFile, true);
            inputStream = new BufferedOutputStream(out, mLenght);
            inputStream.write(b);
            inputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Both files sit at the root of external storage.
     */
    File outputFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/outputBuffLog.h264");
    File inputFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/inputBuffLog.h264");
    BufferedOutputStream outputStream = null;
    BufferedOutputStream inputStream = null;

    long startTime;
    long endTime;
    int frameLen1;
    int frameFlag1;
    int frameLen2;
    int frameFlag2;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Closing the socket first makes the receiver's blocked read fail with "Socket closed",
        // which its catch ignores. Returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (mSocket != null) {
                    mSocket.shutdownInput();
                    mSocket.shutdownOutput();
                    mSocket.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private boolean isAlive() {
        // Returns false when there is no socket or it is closed, not connected, or shut down in
        // either direction.
        if (mSocket == null || mSocket.equals(null) || mSocket.isClosed() || !mSocket.isConnected() || mSocket.isInputShutdown() || mSocket.isOutputShutdown()) {
            return false;
        }
        return true;
    }

}
