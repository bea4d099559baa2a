/*
 * Plays one local video with the platform's media controls. The entry at the intent's "position"
 * extra in the application-wide file list gives the title and the path, and the extra defaults to
 * 0 when absent. Playback starts as soon as the view is set up. The back button in the layout and
 * the system back key both end in onBackPressed.
 */
package cn.allezo.meet.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.activity.BaseActivity;
import cn.allezo.meet.album.entity.FileEntity;

/**
 * 本地视频播放：播放 BaseApplication 文件列表中 position 处的视频
 */
public class VideoPlayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_play);
        // The position must be a valid index into the shared list at the moment this runs;
        // otherwise get throws.
        FileEntity item = BaseApplication.getInstance().getFileList().get(getIntent().getIntExtra("position", 0));
        ((TextView) findViewById(R.id.tv_video_name)).setText(item.getName());
        findViewById(R.id.tv_video_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        VideoView videoView = (VideoView) findViewById(R.id.vv_video);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(item.getFilepath());
        videoView.start();
    }

    /**
     * 视频列表打开本页时已关闭自己，返回时重新打开它
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, VideoManageActivity.class));
        finish();
    }
}
