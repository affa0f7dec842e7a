/*
 * Builds and shows the import dialogs and the in-page "importing" bar on whatever activity
 * ForegroundActivityTracker reports as in front. showImportDialog and showTextDialog turn string
 * resource ids into text and pass everything to showAlert. When showAlert gets an item map, it
 * replaces the given text with one line per ImportItem, built by buildMessage and buildItemText.
 * Building those lines can rewrite item statuses through getStatusText, so the caller's items are
 * shared state. setLoadingBarVisibility posts to the UI thread and creates the bar on first use.
 */
package com.mx.garralia.syncutils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.event.SwitchHomePageEvent;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.main.BrowserTip;
import com.mx.garralia.main.MainFragment;
import com.mx.garralia.note.note.NoteActivity;
import com.mx.garralia.syncutils.ImportWorker.ImportItem;
import com.mx.garralia.syncutils.ImportWorker.ImportStatus;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;

import java.util.List;
import java.util.Map;

public class ImportAlertView {
    /**
     * With no foreground activity nothing is shown, and no listener is ever called. The dialog
     * cannot be closed by back or by an outside touch, so its buttons are the only way out. A
     * non-empty singleButtonText gives one button and the positive and negative arguments are
     * ignored; otherwise the single-button arguments are ignored.
     */
    private static void showAlert(final Map<String, ImportItem> importItems, 
            String title, boolean mx5, String content, String positiveButtonText, String negativeButtonText, String singleButtonText,
            final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, final DialogInterface.OnClickListener singleListener,
            boolean showMigrateTip) {
                // A non-null item map wins over the passed content, so callers that want their own
                // text pass null here.
                if (importItems != null)
                    content = buildMessage(importItems, showMigrateTip, mx5);
                Activity activity = ForegroundActivityTracker.getInstance().getActivity();
                if (activity != null) {
                    MxAlertDialog.Builder builder = new MxAlertDialog.Builder(activity);
                    builder.setOwnerActivity(activity);
                    builder.setTitle(title);
                    TextView textView = new TextView(activity);
                    textView.setTextColor(AppContext.getColor(R.color.common_text_black_caption));
                    textView.setText(content);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    builder.setView(textView);
                    builder.setCancelable(false);
                    builder.setCanceledOnTouchOutside(false);
                    if (TextUtils.isEmpty(singleButtonText)) {
                        builder.setPositiveButton(positiveButtonText, positiveListener);
                        builder.setNegativeButton(negativeButtonText, negativeListener);
                    } else {
                        builder.setSingleButton(singleButtonText, singleListener);
                    }
                    builder.create().show();        
                }
    }
    
	/**
	 * Two-button form; the text is always built from importItems, so a null map gives an empty
	 * message.
	 */
	public static void showImportDialog(final Map<String, ImportItem> importItems, int title, boolean mx5, int positiveButtonTextId, int negativeButtonTextId,
			final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, boolean showMigrateTip) {
		showAlert(importItems, AppContext.getString(title), mx5, null, AppContext.getString(positiveButtonTextId), AppContext.getString(negativeButtonTextId), null, positiveListener, negativeListener, null, showMigrateTip);
	}
	
	/**
	 * One-button form; it always passes true for mx5, which only matters when importItems is
	 * non-null.
	 */
	public static void showTextDialog(final Map<String, ImportItem> importItems, int title, String content, int singleButtonTextId,
			final DialogInterface.OnClickListener singleButtonListener, boolean showMigrateTip) {
		showAlert(importItems, AppContext.getString(title), true, content, null, null, AppContext.getString(singleButtonTextId), null, null, singleButtonListener, showMigrateTip);
	}
	
	/**
	 * Joins one line per item in the map's iteration order; with the LinkedHashMap built by
	 * ImportWorker that is notes, quick dial, then passwords.
	 */
	private static String buildMessage(Map<String, ImportItem> importItems, boolean showMigrateTip, boolean mx5) {
	    StringBuilder builder = new StringBuilder();
	    if (importItems != null) {
	        for (ImportItem item : importItems.values()) {
	            builder.append(buildItemText(item, showMigrateTip, mx5));
	        }
	    }
	    return builder.toString();
	}
	
	/**
	 * Picks the text by item name: "pwd_master" and "quickdial" have their own strings, and every
	 * other name, including "infobox", gets the note string. mx5 chooses between the two variants
	 * where they exist. For count 3 with showMigrateTip the line is the formatted text for 3, then
	 * " (" plus the status text plus ")", then a newline. A null item adds nothing.
	 */
	private static String buildItemText(ImportItem item, boolean showMigrateTip, boolean mx5) {
	    StringBuilder builder = new StringBuilder();
	    if (null != item) {
	        if ("pwd_master".equals(item.name)) {
	            if (mx5) {
	                builder.append(String.format(AppContext.getString(R.string.import_pwd_keeper_details), item.count));    
	            } else {
                    builder.append(String.format(AppContext.getString(R.string.import_pwd_keeper_details_mx4), item.count));	                
	            }

	        } else if ("quickdial".equals(item.name)) {
	            builder.append(String.format(AppContext.getString(R.string.import_quick_dial_details), item.count));
	        } else {
	            if (mx5) {
                    builder.append(String.format(AppContext.getString(R.string.import_note_details), item.count));  
	            } else {
                    builder.append(String.format(AppContext.getString(R.string.import_note_details_mx4), item.count));   
	            }	              
	        }
	        if (showMigrateTip) {
	            builder.append(" (" + getStatusText(item) + ")");
	        }
	        builder.append("\n");
	    }
	    return builder.toString();
	}
	
	/**
	 * An item with count 0 is rewritten to IMPORT_COMPLETE here, on the shared object that
	 * ImportWorker later checks. Only COMPLETE and IMPORTING have their own text; NONE and FAIL
	 * both show the fail text.
	 */
	private static String getStatusText(ImportItem importInfo) {
		if (importInfo.count == 0) {
			importInfo.status = ImportStatus.IMPORT_COMPLETE;
		}
		int textId = ImportStatus.IMPORT_COMPLETE == importInfo.status ? R.string.import_status_import_complete :
					(ImportStatus.IMPORT_IMPORTING == importInfo.status ? R.string.import_status_importing : R.string.import_status_import_fail);
		return AppContext.getString(textId);
	}
	
	/**
	 * Does nothing unless the front activity is an MxBrowserActivity holding a MainFragment that
	 * has a view.
	 */
	public static void setLoadingBarVisibility(final int visibility) {
		BrowserNavigator.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = ForegroundActivityTracker.getInstance().getActivity();
				if (activity instanceof MxBrowserActivity) {
					List<Fragment> fragments = ((MxBrowserActivity)activity).getSupportFragmentManager().getFragments(); 
					if (fragments == null)
						return;
					MainFragment mainFragment = null;
					// Only the first MainFragment found is used.
					for (Fragment fragment : fragments) {
						if (fragment instanceof MainFragment) {
							mainFragment = (MainFragment)fragment;
							break;
						}
					}
					if (mainFragment == null || mainFragment.getView() == null)
						return;
					ViewGroup contentView = (ViewGroup)mainFragment.getView();
					// Looking the bar up by id first lets repeated calls reuse one bar instead of
					// adding another each time.
					BrowserTip tip = (BrowserTip)contentView.findViewById(R.id.import_loading_bar);
					if (tip == null && contentView.getChildAt(0) != null) {
						tip = addLoadingBar((ViewGroup)contentView.getChildAt(0)); 
					}
					// Skips the call when the bar already has the requested visibility.
					if (tip != null && tip.getVisibility() != visibility) {
						tip.setVisibility(visibility);
					}
				}
			}
		});
	}
	
	/**
	 * Places the bar at the bottom, raised by the toolbar height so the toolbar does not cover it.
	 * With 3 children the index is 2, which puts it just before the last child; with 0 or 1 child
	 * the index -1 appends it at the end.
	 */
	private static BrowserTip addLoadingBar(final ViewGroup contentView) {
	    final BrowserTip tip = new BrowserTip(contentView.getContext());
	    tip.setId(R.id.import_loading_bar);
	    tip.textView.setText(R.string.import_title_importing);
	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    params.gravity = Gravity.BOTTOM;
	    params.bottomMargin = contentView.getResources().getDimensionPixelSize(R.dimen.main_toolbar_height);
	    contentView.addView(tip, contentView.getChildCount() > 1 ? contentView.getChildCount() - 1 : -1, params);
	    return tip;
	}
	
	/**
	 * mx5 selects both the hint inserted into the format string and the icon. On confirm, a null
	 * targetActivity posts a SwitchHomePageEvent with "home", a NoteActivity target is finished,
	 * and any other activity is left open.
	 */
	public static void showImportHint(boolean mx5, final Activity targetActivity) {
		Activity activity = ForegroundActivityTracker.getInstance().getActivity(); 
		if (activity != null) {
			MxAlertDialog.Builder builder = new MxAlertDialog.Builder(activity);
			builder.setOwnerActivity(activity);
			builder.setTitle(AppContext.getString(R.string.import_title_tip));
			View view = LayoutInflater.from(activity).inflate(R.layout.import_alert_note_layout, null);
			TextView content = (TextView)view.findViewById(R.id.alert_msg);
			int importToTextId = mx5 ? R.string.import_info_hint_mx5 : R.string.import_info_hint_mx4;
			content.setText(String.format(AppContext.getString(R.string.import_note_hint), AppContext.getString(importToTextId)));
			ImageView icon = (ImageView)view.findViewById(R.id.alert_icon);
			icon.setImageResource(mx5 ? R.drawable.alert_note_icon : R.drawable.alert_collect_icon);
			builder.setView(view);
			builder.setNegativeButton(AppContext.getString(R.string.common_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (targetActivity == null) {
						MxBusProvider.getInstance().post(new SwitchHomePageEvent("home"));
					} else if (targetActivity instanceof NoteActivity) {
					    targetActivity.finish(); 
					}
				}
			});
			builder.create().show();
		}
	}
}
