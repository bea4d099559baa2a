/*
 * Bottom-anchored menu built in steps. builder() must run first, since it creates the dialog and
 * the item container the other methods use. Items are then added in display order, and show()
 * opens the menu. Each item passes its zero-based position to its listener and closes the dialog;
 * the cancel row only closes it.
 */
package cn.allezo.meet.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allezo.meet.R;

/**
 * 底部弹出的选项菜单，最后一行为取消；点击选项执行其监听（参数为选项序号，从 0 开始）并关闭
 */
public class ActionSheetDialog {

    public enum SheetItemColor {
        /**
         * ARGB value passed straight to setTextColor.
         */
        Gray(0xFF8F8F8F);

        private final int color;

        SheetItemColor(int color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private final Context mContext;
    private Dialog mDialog;
    private LinearLayout mItems;

    public ActionSheetDialog(Context context) {
        mContext = context;
    }

    public ActionSheetDialog builder() {
        View view = View.inflate(mContext, R.layout.utils_action_sheet, null);
        mItems = view.findViewById(R.id.utils_sheet_items);
        view.findViewById(R.id.utils_sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog = new Dialog(mContext, R.style.dialog);
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        // Widens the window to its parent's width.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
        // Example: an empty container gives 0; after one item there is 1 child, giving 1; after a
        // divider and a second item, 3 children give 2.
        final int which = (mItems.getChildCount() + 1) / 2; // 选项之间夹有分隔线
        float density = mContext.getResources().getDisplayMetrics().density;
        if (which > 0) {
            View line = new View(mContext);
            line.setBackgroundColor(mContext.getResources().getColor(R.color.utils_line));
            // The divider is 1 pixel tall, not scaled by density.
            mItems.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        TextView item = new TextView(mContext);
        item.setText(text);
        item.setTextSize(16);
        item.setTextColor(color.color);
        item.setGravity(Gravity.CENTER);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dialog is dismissed.
                listener.onClick(which);
                mDialog.dismiss();
            }
        });
        // Item height is 48 dp converted to pixels, for example 144 px at density 3.
        mItems.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
        return this;
    }

    public void show() {
        mDialog.show();
    }
}
