/*
 * Lists the options of one setting, each row showing a string from mData and a selected or
 * unselected mark. mItem chooses which DVConfig value decides the mark: 1 resolution, 2 segment
 * length, 7 power frequency, 10 g-sensor level. The row whose position equals that value, after
 * mapping for frequency, gets the selected icon.
 */
package cn.allezo.meet.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.meet.R;
import cn.allezo.meet.device.data.DVConfig;

public class CommonAdapter extends BaseAdapter {
    private String[] mData;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Setting code passed in by the caller; the switch in getView acts on 1, 2, 7 and 10.
     */
    private int mItem;
    private DVConfig mConfig;
    public CommonAdapter(Context context, String[] data, int item) {
        this.mContext = context;
        this.mData = data;
        mInflater = LayoutInflater.from(context);
        mConfig = new DVConfig(mContext);
        this.mItem = item;
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public Object getItem(int position) {
        return mData[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        TextView mValue;
        ImageView mSelect;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating against parent without attaching lets the row take the list's layout
            // parameters.
            convertView = mInflater.inflate(R.layout.common_item, parent, false);
            holder.mValue = (TextView) convertView.findViewById(R.id.tv_value);
            holder.mSelect = (ImageView) convertView.findViewById(R.id.iv_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mValue.setText(mData[position]);
        // Each known case sets the background on both branches, so a reused row never keeps a
        // stale mark. For any other mItem the mark is left as the inflated or reused row has it.
        switch (mItem){
            case 1:
                // The stored resolution code is used directly as the row index, so mData must list
                // the options in code order.
                if (mConfig.getVideoResolution() == position)
                {
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_select));
                }
                else
                {
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_not_select_white));
                }
                break;
            case 2:
                if (mConfig.getVideoTime() == position)
                {
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_select));
                }
                else
                {
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_not_select_white));
                }
                break;
            case 7:
                // Frequency is stored as a code, not an index: 5 marks row 0 and anything else
                // marks row 1, so a stored 6 marks the second option.
                if ((mConfig.getDevFrequency() == 5 ? 0 : 1) == position)
                {
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_select));
                }
                else
                {
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_not_select_white));
                }
                break;
            case 10 :
                if (mConfig.getG_sensorState() == position){
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_select));
                }else {
                    holder.mSelect.setBackground(mContext.getResources().getDrawable(R.drawable.icon_item_not_select_white));
                }
                break;
        }
        return convertView;
    }
}
