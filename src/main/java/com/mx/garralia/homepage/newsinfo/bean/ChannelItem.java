/*
 * Describes one news channel that can be passed between Android components as a Parcelable and
 * sorted by its order field. The shorter constructors fill their defaults through the full
 * constructor.
 */
package com.mx.garralia.homepage.newsinfo.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelItem implements Parcelable, Comparable<ChannelItem> {
    /** id */
    public int id;
    /** name */
    public String name;
    /**优先级*/
    public int order;
    /** if selected */
    public boolean isSelected = false;
    /** if fixed */
    public boolean isFixed = false;
    /**更新时间*/
    public long updateTime = 0;

    /**频道类型*/
    public boolean isUserSelected = true;

    /** 频道选择类型, "all"为全部频道, "news" 为新闻 */
    public String type_name;

    public int column;

    public ChannelItem() {

    }

    public ChannelItem(int id, String name, int order, boolean isFixed, boolean isSelected, boolean isUserSelected,
                       String type_name, int column) {
        this.id = id;
        this.name = name;
        this.order = order;
        this.isFixed = isFixed;
        this.isSelected = isSelected;
        this.isUserSelected = isUserSelected;
        this.type_name = type_name;
        this.column = column;
    }

    /**
     * Defaults are not fixed, not selected, type_name "news" and column 1. isUserSelected is true
     * here and chosen by the caller in the four-argument form.
     */
    public ChannelItem(int id, String name, int order) {
        this(id, name, order, false, false, true, "news", 1);
    }

    public ChannelItem(int id, String name, int order, boolean isUserSelected) {
        this(id, name, order, false, false, isUserSelected, "news", 1);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * means changing both, or every later value is read from the wrong position. Booleans travel
     * as one byte, with nonzero meaning true.
     */
    protected ChannelItem(Parcel in) {
        id = in.readInt();
        name = in.readString();
        order = in.readInt();
        isSelected = in.readByte() != 0;
        isFixed = in.readByte() != 0;
        updateTime = in.readLong();
        isUserSelected = in.readByte() != 0;
        type_name = in.readString();
        column= in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(order);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (isFixed ? 1 : 0));
        dest.writeLong(updateTime);
        dest.writeByte((byte) (isUserSelected ? 1 : 0));
        dest.writeString(type_name);
        dest.writeInt(column);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Sorts ascending by order: an item with order 2 compared to one with order 5 gives -3, so the
     * order-2 item comes first.
     */
    @Override
    public int compareTo(ChannelItem another) {
        return this.order - another.order;
    }

    /**
     * Matches the same default channel name that ChannelManager creates and falls back to,
     * ignoring case; a null item gives false.
     */
    public static boolean isDefaultSelectedItem(ChannelItem item) {
        return item != null && item.name.equalsIgnoreCase("推荐");
    }

    @Override
    public String toString() {
        return "channel" + " id=" + id + " name=" + name + " order=" + order + " isSelected="
                + (isSelected ? "----true----" : "false") + " type=" + (isUserSelected ? "user_selected" : "sys_recommend")
                + " type_name =" + type_name + " column =" + column + " fixed=" + (isFixed ? "----true----" : "false");
    }

    /**
     * Used by the framework to rebuild items from a parcel through the protected constructor.
     */
    public static final Creator<ChannelItem> CREATOR = new Creator<ChannelItem>() {
        @Override
        public ChannelItem createFromParcel(Parcel source) {
            return new ChannelItem(source);
        }

        @Override
        public ChannelItem[] newArray(int size) {
            return new ChannelItem[size];
        }
    };
}
