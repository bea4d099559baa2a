/*
 * Feeds the sticky-header grid one cell per local photo or video and one header per section.
 * getView fills the time and marks from the FileEntity, then loadThumbnail runs. It shows a cached
 * bitmap at once, or shows a placeholder while one of two shared worker threads builds the
 * thumbnail. The result is cached, posted to the main thread and set only if the ImageView still
 * carries that file's path as its tag. Paths whose thumbnail could not be made go into mFailed and
 * are not tried again.
 */
package cn.allezo.meet.album.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.allezo.meet.R;
import cn.allezo.meet.album.entity.FileEntity;
import cn.allezo.meet.album.view.StickyGridHeadersGridView;
import cn.allezo.meet.device.util.BitmapUtil;

/**
 * Local photos or videos as thumbnails (the image, or a frame of the video; pre_view_no_photo when
 * none can be made) under date headers by section. In editor mode every item shows a select mark.
 */
public class FileManageAdapter extends BaseAdapter implements StickyGridHeadersGridView.HeaderAdapter {
    /**
     * Static, so every adapter instance shares the two threads; extra requests wait in the pool's
     * queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * Sized in kilobytes to a sixteenth of the heap limit, and sizeOf counts each bitmap in
     * kilobytes too. With a 256 MB limit that is 262144 / 16 = 16384 KB, so least recently used
     * thumbnails are dropped past 16 MB. It is static and keyed by path alone, so all instances
     * share it.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };
    private final List<FileEntity> mList;
    private final LayoutInflater mInflater;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mThumbWidth, mThumbHeight;
    private final boolean mPictures;
    private boolean mEditorModel;
    /**
     * Synchronized because worker threads add to it while getView reads it on the main thread.
     */
    private final Set<String> mFailed = Collections.synchronizedSet(new HashSet<String>());

    public FileManageAdapter(Context context, List<FileEntity> list, int width, int height, StickyGridHeadersGridView gridView) {
        this(context, list, width, height, gridView, false);
    }

    public FileManageAdapter(Context context, List<FileEntity> list, int width, int height, StickyGridHeadersGridView gridView, boolean pictures) {
        mList = list;
        mInflater = LayoutInflater.from(context);
        // A third of the given width at 4:3; a width of 1080 gives 360 x 270.
        mThumbWidth = width / 3;
        mThumbHeight = mThumbWidth * 3 / 4;
        mPictures = pictures;
    }

    /**
     * Only stores the flag; cells change on their next getView, so the caller has to notify the
     * grid.
     */
    public void SetEditorModel(boolean editorModel) {
        mEditorModel = editorModel;
    }

    public static class ViewHolder {
        public ImageView mIcon;
        public ImageView iv_icon_select;
        public ImageView iv_play;
        public TextView tv_time;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.file_manage_item, parent, false);
            holder = new ViewHolder();
            holder.mIcon = (ImageView) convertView.findViewById(R.id.iv_manage_item_icon);
            holder.iv_icon_select = (ImageView) convertView.findViewById(R.id.iv_manage_item_select);
            holder.iv_play = (ImageView) convertView.findViewById(R.id.iv_manage_item_play);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_manage_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileEntity entity = mList.get(position);
        holder.tv_time.setText(entity.getFileTime());
        holder.iv_play.setVisibility(mPictures ? View.GONE : View.VISIBLE);
        holder.iv_icon_select.setVisibility(mEditorModel ? View.VISIBLE : View.GONE);
        holder.iv_icon_select.setBackgroundResource(entity.isSelect() ? R.drawable.icon_item_select : R.drawable.icon_item_not_select);
        // Only selected videos in editor mode are dimmed; photos show the select mark alone.
        if (!mPictures && mEditorModel && entity.isSelect()) {
            holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
        } else {
            holder.mIcon.setColorFilter(null);
        }
        // The tag names the file the icon shows or is loading, so a recycled cell already bound to
        // this path keeps its bitmap and no second load starts.
        if (!entity.getFilepath().equals(holder.mIcon.getTag())) {
            loadThumbnail(entity.getFilepath(), holder.mIcon);
        }
        return convertView;
    }

    private void loadThumbnail(final String path, final ImageView imageView) {
        // The tag is set first so that a slower load for the cell's previous file finds a
        // different tag and is dropped.
        imageView.setTag(path);
        Bitmap cached = CACHE.get(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // The placeholder stays for files that failed before, and it hides the recycled bitmap
        // while a new load runs.
        imageView.setImageResource(R.drawable.pre_view_no_photo);
        if (mFailed.contains(path)) {
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread; photos are decoded to the thumbnail size by BitmapUtil,
                // and videos go through videoThumbnail.
                final Bitmap bitmap = mPictures ? BitmapUtil.getImageThumbnail(path, mThumbWidth, mThumbHeight) : videoThumbnail(path);
                if (bitmap == null) {
                    mFailed.add(path);
                    return;
                }
                CACHE.put(path, bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Back on the main thread the cell may now show another file, so its tag
                        // decides.
                        if (path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Takes a MINI_KIND frame, then extractThumbnail crops and scales it to mThumbWidth x
     * mThumbHeight and recycles the full frame; failure at either step gives null.
     */
    private Bitmap videoThumbnail(String path) {
        Bitmap frame;
        try {
            frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (RuntimeException e) {// a file the retriever cannot open, e.g. a partial download
            frame = null;
        }
        return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, mThumbWidth, mThumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    @Override
    public long getHeaderId(int position) {
        // Neighbouring items with equal section values share a header, because the grid wrapper
        // compares adjacent items only.
        return mList.get(position).getSection();
    }

    /**
     * Inflated once per recycled view; the grid passes the position of the section's first item,
     * so the header shows that item's date.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.file_grid_header, parent, false);
        }
        ((TextView) convertView).setText(mList.get(position).getDate());
        return convertView;
    }
}
