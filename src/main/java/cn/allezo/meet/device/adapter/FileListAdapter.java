/*
 * Feeds the sticky-header grid one cell per camera recording and one header per section. getView
 * fills the start time and duration, dims and marks selected items, and hands the thumbnail URL to
 * the application's shared ImageLoader at a size derived from the grid width. Headers group
 * neighbouring items with equal section values and show the date of the section's first item.
 */
package cn.allezo.meet.device.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.album.view.StickyGridHeadersGridView;
import cn.allezo.meet.device.entity.GridItem;
import cn.allezo.meet.utils.loader.ImageLoader;

/**
 * The camera's recordings: thumbnail from the camera (iconURL), start time and duration, grouped
 * under date headers by section. A selected item is dimmed and marked.
 */
public class FileListAdapter extends BaseAdapter implements StickyGridHeadersGridView.HeaderAdapter {
	private final LinkedList<GridItem> mItems;
	private final LayoutInflater mInflater;
	private final ImageLoader mImageLoader;
	private final int mIconWidth, mIconHeight;

	public FileListAdapter(Context context, LinkedList<GridItem> items, int width, int height, StickyGridHeadersGridView gridView) {
		mItems = items;
		mInflater = LayoutInflater.from(context);
		mImageLoader = BaseApplication.getInstance().getLoader();
		mIconWidth = width / 3;
		// Icons are a third of the width at 2:1; a width of 1080 gives 360 x 180.
		mIconHeight = mIconWidth / 2;
	}

	public static class ViewHolder {
		public ImageView mIcon;
		public ImageView iv_icon_select;
		public TextView tv_time;
		public TextView tv_duration;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.file_list_item, parent, false);
			holder = new ViewHolder();
			holder.mIcon = (ImageView) convertView.findViewById(R.id.iv_file_item_icon);
			holder.iv_icon_select = (ImageView) convertView.findViewById(R.id.iv_file_item_select);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_file_item_time);
			holder.tv_duration = (TextView) convertView.findViewById(R.id.tv_file_item_duration);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GridItem item = mItems.get(position);
		holder.tv_time.setText(item.getTime());
		holder.tv_duration.setText(item.getDuration());
		// Selection both dims the icon and shows the mark, and both are undone for unselected
		// items because cells are recycled.
		if (item.getSelect()) {
			holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
			holder.iv_icon_select.setVisibility(View.VISIBLE);
		} else {
			holder.mIcon.setColorFilter(null);
			holder.iv_icon_select.setVisibility(View.GONE);
		}
		// The placeholder and a new request are made only when the icon's tag differs from the
		// item's URL; this adapter never sets that tag itself.
		if (!item.getIconURL().equals(holder.mIcon.getTag())) {
			holder.mIcon.setImageResource(R.drawable.pre_view_no_photo);
			mImageLoader.bindBitmap(item.getIconURL(), holder.mIcon, mIconWidth, mIconHeight);
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		return mItems.get(position).getSection();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.file_grid_header, parent, false);
		}
		((TextView) convertView).setText(mItems.get(position).getDate());
		return convertView;
	}
}
