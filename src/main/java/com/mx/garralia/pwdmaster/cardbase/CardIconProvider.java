/*
 * Maps a numeric card type to a drawable resource named "pwd_" plus a three-digit, zero-padded
 * number, and builds the card icon from it. getIconDrawable asks getIconResId for the id. It falls
 * back to pwd_001 when no resource matches; otherwise it stacks the type's image under a selector
 * layer. getInstance hands out one lazily created shared instance.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.mx.garralia.R;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;

public class CardIconProvider {
	private static CardIconProvider instance = null;
	
	/**
	 * Creates the shared instance on the first call; the lock plus the second null check stop two
	 * threads that both saw null from each building one.
	 */
	public static CardIconProvider getInstance() {
		if (instance == null) {
			synchronized (CardIconProvider.class) {
				if (instance == null) {
					instance = new CardIconProvider();
				}
			}
		}
		
		return instance;
	}
	
	public int getIconResId(Context context, int type) {
		int resId = 0;
		
		// Types -1 and 0, any other negative, and anything 999 or above all end up as 1, so only 1
		// to 998 reach the name lookup.
		if (type == -1 || type == 0) {
			type = 1;
		}
		
		if (type < 0 || type >= 999) {
			type = 1;
		}
		
		// The prefix pads to three digits: type 7 gives "pwd_007", 42 gives "pwd_042", 123 gives
		// "pwd_123".
		if (type < 10) {
			resId = context.getResources().getIdentifier("pwd_00" + type, "drawable", context.getPackageName());
		} else if (type < 100){
			resId = context.getResources().getIdentifier("pwd_0" + type, "drawable", context.getPackageName());
		} else if (type < 1000) {
			resId = context.getResources().getIdentifier("pwd_" + type, "drawable", context.getPackageName());
		}
		
		
		return resId;
	}
	
	public Drawable getIconDrawable(Context context, int type) {
		Drawable drawable;
		
		int resId = getIconResId(context, type);
		// getIdentifier returns 0 when no drawable has that name, so the plain default icon is
		// used without the selector layer.
		if (resId == 0) {
			drawable = context.getResources().getDrawable(R.drawable.pwd_001);
		} else {
			Drawable[] layers = new Drawable[2];
			layers[0] = context.getResources().getDrawable(resId);
			layers[1] = context.getResources().getDrawable(R.drawable.pwd_icon_layer_selector);
			
			LayerDrawable ld = new LayerDrawable(layers);
			drawable = ld;
			
			// Only the base image is inset by 2dp, so the selector layer covers the full bounds
			// around it.
			int padding = BitmapUtils.dpToPx(AppContext.getAppContext(), 2.0F);
			ld.setLayerInset(0, padding, padding, padding, padding);
		}
		
		return drawable;
	}
}
