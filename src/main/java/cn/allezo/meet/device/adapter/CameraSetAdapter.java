/*
 * Feeds the camera settings list. Rows are added in order with addItem or addSeparatorItem, and
 * separator indexes are kept in a set so getItemViewType can choose between an item layout and a
 * header layout. getView does not use the stored strings. It labels and fills each row by its
 * fixed position, 0 to 16, and reads current values from a DVConfig created with the adapter.
 * ShowSetValue turns stored codes into display strings. The toggles on rows 3, 4, 8 and 14 report
 * changes through the CommandListener set with setCommandListener, passing the row position and
 * the new state.
 */
package cn.allezo.meet.device.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.allezo.meet.BaseApplication;
import cn.allezo.meet.R;
import cn.allezo.meet.device.data.DVConfig;

import java.util.ArrayList;
import java.util.TreeSet;

public class CameraSetAdapter extends BaseAdapter {


    /**
     * Row entries in list order; the list's size is the row count, and each entry's index is the
     * position getView switches on.
     */
    private ArrayList<String> data = new ArrayList<String>();
    /**
     * Indexes of separator rows, checked on every getItemViewType call.
     */
    private TreeSet<Integer> set = new TreeSet<Integer>();
    private CommandListener listener;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * A single config object serves all rows; each getView call reads the value it shows from it.
     */
    private DVConfig mConfig;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    /**
     * Two view types make ListView keep separate recycle pools, so an item row is never handed to
     * a separator position or the reverse.
     */
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    public CameraSetAdapter(Context context) {
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
        mConfig = new DVConfig(mContext);
    }

    public interface CommandListener {
        void OnCommand(int position, boolean checked);
    }

    public void addItem(final String item) {
        data.add(item);
    }

    public void addSeparatorItem(final String item) {
        data.add(item);
        // save separator position
        set.add(data.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        return set.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Separator rows fill only tv_name; the other three fields stay null for them.
     */
    public static class ViewHolder {
        TextView tv_name;
        TextView tv_value;
        ImageView iv_more;
        ToggleButton mTogBtn;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The type chooses the layout only when inflating; a reused convertView already matches it
        // because of the separate recycle pools.
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.listview_item, null);
                    holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.iv_more = (ImageView) convertView.findViewById(R.id.iv_more);
                    holder.mTogBtn = (ToggleButton) convertView.findViewById(R.id.mTogBtn);
                    holder.tv_value = (TextView) convertView.findViewById(R.id.tv_select_value);
                    break;
                case TYPE_SEPARATOR:
                    convertView = inflater.inflate(R.layout.listview_item_header, null);
                    holder.tv_name = (TextView) convertView.findViewById(R.id.item_header);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A reused row still holds the toggle listener of its old position; setChecked below must
        // not send that position's command.
        if (type == TYPE_ITEM) {
            holder.mTogBtn.setOnCheckedChangeListener(null);
        }

        // Positions 0 and 5 set only tv_name, the one view a separator holder has. Every other
        // branch uses item views, so those positions must be plain items or mTogBtn and tv_value
        // would be null.
        if(position == 0){
            holder.tv_name.setText(mContext.getString(R.string.video_and_audio));
        }else if(position == 1){
            holder.tv_name.setText(mContext.getString(R.string.video_resolution));
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.VISIBLE);
            // The first argument picks the ShowSetValue mapping: 1 for resolution, 2 for segment
            // length, 6 for frequency, 9 for the g-sensor level.
            holder.tv_value.setText(ShowSetValue(1,mConfig.getVideoResolution()));
            holder.iv_more.setVisibility(View.VISIBLE);
        }else if(position == 2){
            holder.tv_name.setText(mContext.getString(R.string.video_segmentation));
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.VISIBLE);
            holder.tv_value.setText(ShowSetValue(2,mConfig.getVideoTime()));
            holder.iv_more.setVisibility(View.VISIBLE);
        }else if(position == 3){
            holder.tv_name.setText(mContext.getString(R.string.time_watermark));
            holder.mTogBtn.setVisibility(View.VISIBLE);
            // The old listener was cleared above, so this setChecked only shows the stored state,
            // and any nonzero value counts as on. The new listener captures this final position,
            // 3.
            holder.mTogBtn.setChecked(mConfig.getOSDState() != 0);
            holder.iv_more.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.GONE);
            holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (listener != null) listener.OnCommand(position, isChecked);
                }
            });
        }else if(position == 4){
            holder.tv_name.setText(mContext.getString(R.string.recording));
            holder.mTogBtn.setVisibility(View.VISIBLE);
            holder.mTogBtn.setChecked(mConfig.getRecordState() != 0);
            holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (listener != null) listener.OnCommand(position, isChecked);
                }
            });
            holder.iv_more.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.GONE);
        }else if(position == 5){
            holder.tv_name.setText(mContext.getString(R.string.setting_of_equipment));
        }else if(position == 6){
            // Row 6 hides all three extra views and leaves just its label.
            holder.tv_name.setText(mContext.getString(R.string.wifi_pwd));
            holder.mTogBtn.setVisibility(View.GONE);
            holder.iv_more.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.GONE);
        }else if(position == 7){
            holder.tv_name.setText(mContext.getString(R.string.power_frequency));
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.VISIBLE);
            // Frequency code 6 shows the 60 label; 5 or any other code shows 50.
            holder.tv_value.setText(ShowSetValue(6,mConfig.getDevFrequency()));
            holder.iv_more.setVisibility(View.VISIBLE);
        }else if(position == 8){
            holder.tv_name.setText(mContext.getString(R.string.cvbs));
            holder.mTogBtn.setVisibility(View.VISIBLE);
            holder.mTogBtn.setChecked(mConfig.getCVBSState() != 0);
            holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (listener != null) listener.OnCommand(position, isChecked);
                }
            });
            holder.tv_value.setVisibility(View.GONE);
            holder.iv_more.setVisibility(View.GONE);
        }else if(position == 9){
            holder.tv_name.setText(mContext.getString(R.string.sdcard_info));
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.GONE);
            holder.tv_value.setText(mConfig.getSDCardDistribution().concat("%"));
            holder.iv_more.setVisibility(View.GONE);
        }else if(position == 10){
            holder.tv_name.setText(mContext.getString(R.string.gsensor));
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.VISIBLE);
            // G-sensor code 0 shows close, 1 high, 2 middle and anything else low.
            holder.tv_value.setText(ShowSetValue(9,mConfig.getG_sensorState()));
            holder.iv_more.setVisibility(View.VISIBLE);
        }else if(position == 11){
            holder.tv_name.setText(mContext.getString(R.string.format_the_TF_card));
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.GONE);
            holder.iv_more.setVisibility(View.VISIBLE);
        }else if(position == 12){
            holder.tv_name.setText(mContext.getString(R.string.synchronization_of_phone_time));
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.GONE);
            holder.iv_more.setVisibility(View.VISIBLE);
        }else if(position == 13){
            holder.tv_name.setText(mContext.getString(R.string.restore_the_default_value));
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.GONE);
            holder.iv_more.setVisibility(View.VISIBLE);
        } else if (position == 14){
            holder.tv_name.setText(mContext.getString(R.string.parking_monitor));
            holder.mTogBtn.setVisibility(View.VISIBLE);
            // Any nonzero stored parking value shows as on, and changes report position 14 to the
            // listener.
            holder.mTogBtn.setChecked(mConfig.getParkingMonitor() != 0);
            holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (listener != null) listener.OnCommand(position, isChecked);
                }
            });
            holder.tv_value.setVisibility(View.GONE);
            holder.iv_more.setVisibility(View.GONE);
        }else if (position == 15){
            holder.tv_name.setText(mContext.getString(R.string.current_version));
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.VISIBLE);
            // Puts a capital V in front of the app version, so "1.0.3" becomes "V1.0.3".
            holder.tv_value.setText("V".concat(BaseApplication.getInstance().getVersion()));
            holder.iv_more.setVisibility(View.GONE);
        } else if (position == 16){
            holder.tv_name.setText(mContext.getString(R.string.firmware_version));
            holder.mTogBtn.setVisibility(View.GONE);
            holder.tv_value.setVisibility(View.VISIBLE);
            // Every lowercase v in the firmware string becomes V, so "v2.1" shows as "V2.1".
            holder.tv_value.setText(mConfig.getVersion().replace("v","V"));
            holder.iv_more.setVisibility(View.GONE);
        }
        // A position above 16 matches no branch and is returned with whatever the reused or
        // freshly inflated row already shows.
        return convertView;
    }

    /**
     *type:1代表视频分辨率，2代表循环录像
     */
    private String ShowSetValue(int type, int Value) {
        // Returned unchanged for a type with no branch, so an unknown type shows an empty string.
        String str = "";

        // Each branch maps a few known codes and sends every other value to a fallback. For
        // resolution, 0 is 1080p, 1 is 720p and anything else, negatives included, is VGA. For
        // segment length, 0, 1 and any other value give one, three and five minutes.
        if (type == 1) {

            if (Value == 0)
            {
                str = mContext.getString(R.string.resolution1080p);
            }
            else if (Value == 1)
            {
                str = mContext.getString(R.string.resolution720p);
            }
            else
            {
                str = mContext.getString(R.string.resolutionvga);
            }
        } else if (type == 2) {
            if (Value == 0)
            {
                str = mContext.getString(R.string.one_min);
            }
            else if (Value == 1)
            {
                str = mContext.getString(R.string.three_min);
            }
            else
            {
                str = mContext.getString(R.string.five_min);
            }
        }else if(type == 9){
            //重力感应级别
            if (Value == 0)
            {
                str = mContext.getString(R.string.close);
            }
            else if (Value == 1)
            {
                str = mContext.getString(R.string.high);
            }
            else if (Value == 2)
            {
                str = mContext.getString(R.string.middle);
            }
            else
            {
                str = mContext.getString(R.string.low);
            }
        }else if (type ==6){
            //频率
            if (Value == 5)
            {
                str = mContext.getString(R.string.frequency_50);
            }
            else if (Value == 6)
            {
                str = mContext.getString(R.string.frequency_60);
            }else {
                str = mContext.getString(R.string.frequency_50);
            }
        }else if(type == 10){
            // Type 10 only appends a percent sign, so 35 becomes "35%".
            str = Value+"%";
        }
        return str;
    }

    /**
     * Null is allowed; each toggle handler checks for it before calling, so changes are then
     * dropped.
     */
    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }
}
