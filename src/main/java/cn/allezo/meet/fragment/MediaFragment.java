/*
 * Inflates the media page and wires two views to start the photo-management and video-management
 * activities from this fragment.
 */
package cn.allezo.meet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.allezo.meet.R;
import cn.allezo.meet.album.PictureManageActivity;
import cn.allezo.meet.album.VideoManageActivity;

/**
 * 媒体页：本地照片、视频两个入口
 */
public class MediaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        // Listeners are set on each newly inflated view, so they are wired again whenever the
        // fragment recreates its view.
        view.findViewById(R.id.tv_media_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PictureManageActivity.class));
            }
        });
        view.findViewById(R.id.tv_media_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), VideoManageActivity.class));
            }
        });
        return view;
    }
}
