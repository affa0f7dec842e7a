/*
 * Shows up to three news thumbnails side by side, each scaled by weight to an equal share of the
 * row, with a margin before every child except the first. Children are created with a placeholder
 * image when the count is set; setImageList then caps the count at three and hands each URL to the
 * shared ImageLoader. Each URL is rewritten by getRealImageUrl and given a cache file path from
 * its MD5 hash. The first measure pass with an exact, non-zero width sets every child's height
 * once, after which a flag stops further resizing.
 */
package com.mx.garralia.homepage.newsinfo;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.ImageLoader;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.CryptoUtils;

import java.io.File;
import java.util.List;

public class MultiImageView extends LinearLayout 
{
	private static final String TAG = "MultiImageView";
    
	private static final int DEFAULT_IMAGE_COUNT = 3;
    private ImageLoader mImageLoader;
    
    private int mImageCount;
    private int mChildMargin;
    private List<String> mImageList;
    
    /**
     * Written only through changeMeasureChildSizeFlag; once true, onMeasure no longer rewrites
     * child heights.
     */
    private boolean isMeasuredChildSize;
    
	public MultiImageView(Context context) 
	{
		this(context, null);
	}
	
	public MultiImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}
	
	public MultiImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
        init();
	}
	
	private void init() 
	{
        this.setOrientation(LinearLayout.HORIZONTAL);
		mImageCount = DEFAULT_IMAGE_COUNT;
        changeMeasureChildSizeFlag(false);
        // Read before inflateChilds, because createChilds uses it as the left margin of every
        // child after the first.
        mChildMargin = (int) getResources().getDimension(R.dimen.common_one_space);
		inflateChilds();
        
		mImageLoader = ImageLoader.getInstance();
	}
	
	public void setImageCount(int count) 
	{
		mImageCount = count;
		inflateChilds();
	}
	
	/**
	 * Clears the row and creates mImageCount placeholder children, so a count of zero or less
	 * leaves the row empty.
	 */
	private void inflateChilds() 
	{
		removeAllViews();
		if (mImageCount <= 0) 
		{
			return;
		}
		
		for (int i = 0; i < mImageCount; i++) 
		{
			ImageView iv = createChilds(i);
			iv.setImageResource(R.drawable.news_default_img_icon);
			addView(iv);
		}
	}
	
	private ImageView createChilds(int index) 
	{
		ImageView imageView;
        FixedSizeRadioImageView fsImageView;
        
		fsImageView = new FixedSizeRadioImageView(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 
				LayoutParams.WRAP_CONTENT);
		// Width 0 with weight 1 makes every child take an equal share of the row after margins.
		params.weight = 1;
		if (index > 0) 
		{
			params.leftMargin = mChildMargin;
		}
		fsImageView.setLayoutParams(params);
        
        fsImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        fsImageView.setSizeRadio(0.7f);
		
		imageView = fsImageView;
		
		return imageView;
	}
	
	/**
	 * The list must not be null, because size() is called on it. The count is capped at three, but
	 * no children are inflated here. A two-item list loads only children 0 and 1, and child 2
	 * keeps what it showed before.
	 */
	public void setImageList(List<String> imageList) 
	{
		this.mImageList = imageList;
		if (imageList.size() > DEFAULT_IMAGE_COUNT) 
		{
			this.mImageCount = DEFAULT_IMAGE_COUNT;
		} 
		else 
		{
			this.mImageCount = imageList.size();
		}
		
		loadImageList();
	}
	
	private void loadImageList() 
	{
		for (int i = 0; i < mImageCount; i++) 
		{
			// Relies on at least mImageCount children being present, which inflateChilds created
			// in init with the default count.
			ImageView image = (ImageView) getChildAt(i);
            image.setImageResource(R.drawable.news_default_img_icon);
            
			Logger.logDebug(TAG, "imageUrL:" + mImageList.get(i));
            String imageUrl = getRealImageUrl(mImageList.get(i), 1);
			String imagePath = getImageCachePath(imageUrl);
            
			mImageLoader.displayImageWithOptions(imageUrl, imagePath, image, false, -1, -1);
		}
	}
    
    /**
     * Drops the last character and, unless iQType is 0, appends iQType. With iQType 1, "abc0"
     * becomes "abc1". An empty source gives null.
     */
    private String getRealImageUrl(String sourceUrl, int iQType) {
        String realUrl = null;
        int iLength = sourceUrl.length();
        if (iLength >= 1) {
            if (iQType == 0) {
                realUrl = sourceUrl.substring(0, iLength - 1);
            } else {
                realUrl = sourceUrl.substring(0, iLength - 1) + iQType;
            }
        }
        return realUrl;
    }
	
	/**
	 * The path is the news image directory plus the MD5 hex of the URL, so the same URL always
	 * maps to the same file. A null or empty URL gives null.
	 */
	private String getImageCachePath(String url) 
	{
        String finalPath = null;
        if (!TextUtils.isEmpty(url)) {
            String hash = CryptoUtils.md5Hex(url);
            String path = AppConfig.newsImageDir;
                
            StringBuilder sb = new StringBuilder();
            sb.append(path).append(File.separator).append(hash);
            finalPath = sb.toString();
        }
            
		return finalPath;
	}
    
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int iMode = MeasureSpec.getMode(widthMeasureSpec);
        int iSize = MeasureSpec.getSize(widthMeasureSpec);
        
        if (iMode == MeasureSpec.EXACTLY) 
		{
            Logger.logDebug(TAG, "width: " + iSize);
            // The width is checked only in EXACTLY mode and only before the first resize, so later
            // width changes leave the heights as they were.
            if (iSize != 0 && !isMeasuredChildSize) 
			{
                reMeasureChilds(iSize);
            }
        }
    }
    
    private void reMeasureChilds(int widthSize) 
	{
        for (int i = 0; i < mImageCount; i++) {
            View v = getChildAt(i);
            
            int height = calculateChildHeight(widthSize);
            // The height is written after super.onMeasure has run, so it is picked up on a later
            // layout pass, not in this one.
            v.getLayoutParams().height = height;
        }
        
        changeMeasureChildSizeFlag(true);
    }
    
    private int calculateChildHeight(int widthSize) {
        int totalWidth = widthSize;
        Logger.logDebug(TAG, "totalWidth = " + totalWidth);
        
        // The width is split as if there were three children with two margins. A width of 1080 and
        // a margin of 10 gives (1080 - 20) / 3 = 353 and a height of 353 * 7 / 10 = 247.
        int itemWidth = (totalWidth - mChildMargin * 2) / 3;
        Logger.logDebug(TAG, "itemWidth 2 = " + itemWidth);
        Logger.logDebug(TAG, "itemHeight = " + itemWidth * 7 / 10);
        
        return itemWidth * 7 / 10;
    }
    
    private void changeMeasureChildSizeFlag(boolean flag) {
        synchronized (this) {
            isMeasuredChildSize = flag;
        }
    }
}
