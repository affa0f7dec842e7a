package com.mx.garralia.widget.imagegallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of the gallery. A remote image is loaded from url into the cache; localPath is the
 * file shown once known.
 */
public class ImageGalleryInfo implements Parcelable {
    /** Pager position of this image. */
    public int index;
    public String url;
    public String title;
    /** True for a web image that has to be downloaded. */
    public boolean remote;
    /** True for the image the gallery opens on. */
    public boolean selected;
    public String localPath;
    /** Set once the image is on screen; enables saving. */
    public boolean loaded;
    /** Image type ("gif", "png", ...) of localPath, also the extension of a saved copy. */
    public String fileType;

    public ImageGalleryInfo() {
    }

    protected ImageGalleryInfo(Parcel in) {
        index = in.readInt();
        url = in.readString();
        title = in.readString();
        remote = in.readByte() != 0;
        selected = in.readByte() != 0;
        localPath = in.readString();
        loaded = in.readByte() != 0;
        fileType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeByte((byte) (remote ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(localPath);
        dest.writeByte((byte) (loaded ? 1 : 0));
        dest.writeString(fileType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageGalleryInfo> CREATOR = new Creator<ImageGalleryInfo>() {
        @Override
        public ImageGalleryInfo createFromParcel(Parcel in) {
            return new ImageGalleryInfo(in);
        }

        @Override
        public ImageGalleryInfo[] newArray(int size) {
            return new ImageGalleryInfo[size];
        }
    };
}
