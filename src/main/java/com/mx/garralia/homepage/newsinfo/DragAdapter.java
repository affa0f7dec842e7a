/*
 * Backs a grid of channel labels that the user reorders by dragging and removes one at a time. A
 * drag calls exchange to move an item and record the drop slot, and getView then hides that slot
 * once. Deletion takes two steps: setRemove blanks the label at a position, and remove later drops
 * it from the list. Flags for the drop slot and the hidden last cell are set from outside and read
 * during getView, and isListChanged reports whether any add, remove or move has happened since
 * construction.
 */
package com.mx.garralia.homepage.newsinfo;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.homepage.newsinfo.bean.ChannelItem;

import java.util.List;

public class DragAdapter extends BaseAdapter {

    private static final String TAG = "DragAdapter";

    /**
     * Held by reference, so moves and removals here change the list the caller passed in.
     */
    public List<ChannelItem> channelList; //频道列表
    private Context context;
    /**
     * When true, the drop slot is drawn normally instead of being hidden after an exchange.
     */
    private boolean isItemShow = false;
    private boolean isChanged = false;
    private boolean isListChanged = false; //列表是否改变
    boolean isVisible = true;
    private TextView item_text;
    /**
     * -1 means no pending removal; any other value blanks that cell's text until remove is called.
     */
    public int remove_position = -1; //删除频道位置
    /**
     * Index the dragged item landed on in the last exchange; getView hides that cell once.
     */
    private int holdPosition;
    private boolean mNeedShowXIcon = false;

    public DragAdapter(Context context, List<ChannelItem> channelList) {
        this.context = context;
        this.channelList = channelList;
    }

    public void setNeedShowXIcon(boolean hasXIcon) {
        if(hasXIcon != mNeedShowXIcon) {
            mNeedShowXIcon = hasXIcon;
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return channelList == null ? 0 : channelList.size();
    }

    public ChannelItem getItem(int position) {
        if (channelList != null && channelList.size() != 0) {
            return channelList.get(position);
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A fresh row is inflated on every call and convertView is not reused, so each cell's styling
     * starts from the layout defaults.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.channel_item, null);
        item_text = (TextView) view.findViewById(R.id.text_item);
        ImageView deleteImageView = (ImageView) view.findViewById(R.id.delete_channel);
        ChannelItem channnel = getItem(position);
        // The delete icon shows only in edit mode, and never on fixed channels.
        deleteImageView.setVisibility(mNeedShowXIcon && !channnel.isFixed ? View.VISIBLE : View.GONE);
        item_text.setText(channnel.name);
        if (channnel.isSelected) {
            item_text.setTextColor(context.getResources().getColor(R.color.white));
            item_text.setBackgroundDrawable(null);
            item_text.setBackgroundColor(context.getResources().getColor(R.color.common_main));
        } else {
            item_text.setTextColor(context.getResources().getColor(R.color.common_text_black_dark));
            item_text.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.subscribe_item_bg));
        }
        // Fixed channels override the colour chosen above and are disabled, so they look and act
        // inert.
        if (channnel.isFixed) {
            item_text.setEnabled(false);
            item_text.setTextColor(context.getResources().getColor(R.color.common_text_black_light));
        }
        // Hides the drop slot on the first redraw after exchange; clearing isChanged here means
        // later redraws of that position show it normally.
        if (isChanged && (position == holdPosition) && !isItemShow) {
            item_text.setText("");
            item_text.setSelected(true);
            item_text.setEnabled(true);
            view.setVisibility(View.INVISIBLE);
            isChanged = false;
        }
        // When the last cell is flagged invisible, it is blanked and styled as selected, which
        // leaves an empty placeholder at the end.
        if (!isVisible && (position == -1 + channelList.size())) {
            item_text.setText("");
            item_text.setSelected(true);
            item_text.setEnabled(true);
        }
        if(remove_position == position){
            item_text.setText("");
        }
        return view;
    }

    /**
     * 添加频道列表
     */
    public void addItem(ChannelItem channel) {
        channelList.add(channel);
        isListChanged = true;
        notifyDataSetChanged();
    }

    /**
     * 设置删除的position
     */
    public void setRemove(int position) {
        remove_position = position;
        notifyDataSetChanged();
    }

    /**
     * 删除频道列表
     */
    public void remove() {
        // Requires a prior setRemove with a valid index; if -1 is still set, List.remove throws
        // IndexOutOfBoundsException.
        channelList.remove(remove_position);
        remove_position = -1;
        isListChanged = true;
        notifyDataSetChanged();
    }

    /**
     * 设置频道列表
     */
    public void setListDate(List<ChannelItem> list) {
        // Swaps the list without notifyDataSetChanged, so the grid keeps its old rows until
        // something else triggers a redraw.
        channelList = list;
    }

    /**
     * 获取频道列表
     */
    public List<ChannelItem> getChannnelLst() {
        return channelList;
    }

    /**
     * 拖动变更频道排序
     */
    public void exchange(int dragPostion, int dropPostion) {
        holdPosition = dropPostion;
        ChannelItem dragItem = getItem(dragPostion);
        Log.d("DragAdapter", "startPostion=" + dragPostion + ";endPosition=" + dropPostion);
        // Inserting before removing shifts indexes, so each branch offsets one side. For
        // [A,B,C,D], dragging 1 to 3 adds B at 4 then removes index 1, giving [A,C,D,B]; dragging
        // 3 to 1 adds D at 1 then removes index 4, giving [A,D,B,C].
        if (dragPostion < dropPostion) {
            channelList.add(dropPostion + 1, dragItem);
            channelList.remove(dragPostion);
        } else {
            channelList.add(dropPostion, dragItem);
            channelList.remove(dragPostion + 1);
        }
        isChanged = true;
        isListChanged = true;
        notifyDataSetChanged();
    }

    /**
     * 获取是否可见
     */
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * 列表数据是否改变
     */
    public boolean isListChanged() {
        return isListChanged;
    }

    /**
     * 设置是否可见
     */
    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * 显示放下的Item
     */
    public void setShowDropItem(boolean show) {
        isItemShow = show;
    }

}
