/*
 * Collects a page's readable content in two steps. save only injects the read-mode script into the
 * current WebView. saveWebContent takes a content string and stores it on a background thread as a
 * new note body with a fresh summary.
 */
package com.mx.garralia.note.collect.impl;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mx.garralia.analytics.AppsFlyerManager;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.note.Note;
import com.mx.garralia.web.js.JsFactory;
import com.mx.brisarex.worker.BackgroundExecutor;

public class CollectReadModeImpl extends CollectAbstract {

	public CollectReadModeImpl(Note note) {
		super(note);
	}

	@Override
	public void save() {
		WebView webView = BrowserNavigator.getWebView((Activity) null);
		if (webView != null) {
			String js = JsFactory.getInstance().getJsObject("mxreadmode").getJsScript();

			JsFactory.getInstance().loadJs(webView, js);
		} else {
			// Without a WebView, the collection fails at once and a failure event is reported.
			notifyResult(false, "");
			reportFailure(note.entryType);
		}
	}

	@Override
	public void saveWebContent(final String content) {
	    reportEvent(note.entryType);
	    if (prepareNote()) {
			// Empty content fails immediately; a failed parent check has already notified the
			// handler inside prepareNote.
			if (!TextUtils.isEmpty(content)) {
				BackgroundExecutor.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						// newSummary and newNote are both true, so a summary is extracted from the
						// content and the note is queued with the image downloader.
						boolean result = saveContent(content, true, true);
						notifyResult(result, "");
						if (!result) {
						    reportFailure(note.entryType);
						} else {
						    AppsFlyerManager.getInstance().trackFirstClick(
						            "appsflyer_tag_first_maxnote_save_web_content_success");
						}
					}
				});
			} else {
				notifyResult(false, "");
				reportFailure(note.entryType);
			}
		} 
	}
}
