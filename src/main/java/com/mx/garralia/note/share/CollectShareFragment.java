/*
 * Dialog that saves shared content as a note: as a bookmark, as the page's readable content, or as
 * selected text or an image. onCreate registers on the event bus and builds the Note from the
 * SharedContent argument, while a background task fills in the default folder. The save button
 * builds a collector from CollectHelper that reports back through the handler with message 1000,
 * and the dialog body is then swapped for a success or failure view. Bus events update the title
 * and the chosen folder and, in read-mode saving, deliver the page body; onDismiss drops the bus
 * registration.
 */
package com.mx.garralia.note.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.event.NoteSharedDialogRefreshEvent;
import com.mx.garralia.event.ReadModeEvent;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.intent.WebViewUtils;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteFolderPicker;
import com.mx.garralia.note.NoteManager;
import com.mx.garralia.note.collect.CollectHelper;
import com.mx.garralia.note.collect.impl.CollectAbstract;
import com.mx.garralia.note.note.NoteEvent;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.tablet.TabletWindowHelper;
import com.mx.garralia.web.MxWebView;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.garralia.web.js.JsFactory;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.ProgressWheel;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

public class CollectShareFragment extends BaseDialogFragment {

    private String url;
    private String title;
    private String folderId;
    private String folderName;
    private TextView folderNameView;
    private TextView saveButton;
    private BrowserSharedActivity.SharedContent shareContent;
    private RadioGroup chooserGroup;
    private FrameLayout container;
    /**
     * Holds the value from saveModeForCheckedId: 1 bookmark, 2 page content, 3 selected text, 6
     * image. initFromArguments starts it at 1, and the radio listener copies it into
     * note.entryType.
     */
    private int saveMode;
    private final String logTag = "CollectShareFragment";
    private Note note = null;
    private ProgressWheel progressWheel;
    /**
     * Set only when page content is saved through the read-mode WebView. It makes a failed save
     * close the dialog with a toast, makes a successful save do the same while the fragment is
     * hidden, and makes the back key move the task to the background.
     */
    private boolean saveOnDone = false;
    private CollectAbstract saver = null;
    private WebView readModeWebView = null;
    /**
     * Built with no Looper argument, so it handles messages on the thread that created the
     * fragment. saver receives this handler; what=1000 with arg1 256 means success and 512 means
     * failure, with an error text in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A result can arrive after the dialog has closed and the activity has finished;
            // without this check the toasts and view changes below would run with no Activity.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1000: {
                    if (msg.arg1 == 256) {
                        // A page-content save (mode 2) does not start a sync here; every other
                        // mode starts NoteSync after a successful save.
                        if (saveMode != 2) {
                            NoteSync.startSync(0L, false);
                        }
                        if (saveOnDone && isHidden()) {
                            Toast.makeText(getActivity(), R.string.collect_save_success_message, Toast.LENGTH_SHORT).show();
                            dismiss();
                        } else {
                            showSavedResult();
                        }
                    } else if (msg.arg1 == 512) {
                        // obj is turned into text with toString, so a failure message needs a
                        // non-null obj; an empty string selects the generic failure text.
                        String errorMsg = msg.obj.toString();
                        if (!TextUtils.isEmpty(errorMsg)) {
                            ToastManager.getInstance().show(errorMsg);
                        } else {
                            ToastManager.getInstance().show(getString(R.string.collect_save_failure_message));
                        }
                        // The save button comes back enabled so the user can try again.
                        progressWheel.setVisibility(View.GONE);
                        saveButton.setVisibility(View.VISIBLE);
                        saveButton.setEnabled(true);

                        if (saveOnDone) {
                            dismiss();
                            Toast.makeText(getActivity(), R.string.collect_save_failure_message, Toast.LENGTH_SHORT).show();
                        } else {
                            showFailedResult();
                        }
                    }
                    break;
                }
            }
        }
    };

    public CollectShareFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDismiss; it must come before the folder picker or read
        // mode can post events to this fragment.
        MxBusProvider.getInstance().register(this);
        initFromArguments();
    }

    /**
     * Replaces the dialog body inside container with a result view. The button opens the note's
     * URL in the browser for mode 1 and opens the saved note for every other mode, then dismisses,
     * and onDestroy in turn finishes the host activity.
     */
    private void showSavedResult() {
        View showView = View.inflate(getActivity(), R.layout.share_confirm_dialog, null);
        container.removeAllViews();
        container.addView(showView);
        TextView titleView = (TextView) showView.findViewById(R.id.share_confirm_title);
        TextView messageView = (TextView) showView.findViewById(R.id.share_confirm_message);
        messageView.setText(R.string.share_collected_tip);
        titleView.setText(R.string.share_collected);

        Button button = (Button) showView.findViewById(R.id.share_confirm_button);
        button.setText(R.string.share_btn_show);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveMode == 1) {
                    BrowserNavigator.startShareBrowser(note.url, getActivity());
                } else {
                    NoteManager.openNote(getActivity(), note);
                }
                dismiss();
            }
        });
    }

    /**
     * Same body replacement as showSavedResult, but the button only dismisses the dialog.
     */
    private void showFailedResult() {
        View showView = View.inflate(getActivity(), R.layout.share_confirm_dialog, null);
        container.removeAllViews();
        container.addView(showView);
        TextView messageView = (TextView) showView.findViewById(R.id.share_confirm_message);
        messageView.setText(R.string.share_collected_fail);
        Button button = (Button) showView.findViewById(R.id.share_confirm_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CollectShareFragment.this.dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is wrapped in a FrameLayout so the result views can later replace it without
        // rebuilding the dialog.
        container = new FrameLayout(getContext());
        View v = View.inflate(getActivity(), R.layout.collect_share_layout, null);
        container.addView(v);
        chooserGroup = (RadioGroup) container.findViewById(R.id.collect_chooser_group_rg);
        chooserGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The save mode and the note's entryType both follow the radio choice, so the
                // collector built on save sees the selected mode.
                saveMode = saveModeForCheckedId(i);
                note.entryType = saveModeForCheckedId(i);
            }
        });

        container.findViewById(R.id.toolbar_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        saveButton = (TextView) container.findViewById(R.id.toolbar_right_btn);
        progressWheel = (ProgressWheel) container.findViewById(R.id.toolbar_progressbar);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // The button is hidden and disabled while a save runs so a second tap cannot start
                // a second collector; the handler restores it on failure.
                saveButton.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                progressWheel.setVisibility(View.VISIBLE);
                saver = null;
                // A fresh collector is built from the note's current state on each attempt, so
                // entryType, title and folder must be settled before the tap.
                saver = CollectHelper.createCollector(note);

                saver.setHandler(handler).setDatabase(BrowserDatabase.getInstance().getCurrentDatabase()).setUserId(AccountManager.getInstance().getUserId()).setMarkSync(false);
                if(shareContent.isUrl()) {
                    // Bookmark mode saves at once. Content mode loads the page in an off-screen
                    // WebView and keeps saver set, so that a later ReadModeEvent can save the page
                    // body.
                    if (saveMode == 1) {
                        note.url=shareContent.getUrl();
                        saver.save();
                    } else {
                        saveOnDone = true;
                        openReadModeWebView();
                    }

                } else {
                    if(shareContent.isImage()) {
                        final String shareUrl = shareContent.getUrl();
                        // A content URI is first copied to a PNG file in the image cache on a
                        // background thread, and the second runnable then saves that path, which
                        // is null if the copy failed. Any other URL, such as a file path from
                        // SharedContent, is saved directly.
                        if(shareUrl.startsWith("content")) {
                            BackgroundExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    imagePath = shareContent.saveImageFile(getActivity(), Uri.parse(shareUrl));
                                }
                            }, getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    saver.saveImage(imagePath);
                                }
                            });
                        } else {
                            saver.saveImage(shareUrl);
                        }
                    } else {

                        // Plain text takes its first 20 characters as the note title: a
                        // 50-character text gives characters 0 to 19, while an 8-character text is
                        // used whole. The full text is then saved as content.
                        final int c = 20;
                        int e = shareContent.getUrl().length() <= c ? shareContent.getUrl().length() : c;
                        note.title = shareContent.getUrl().substring(0, e);
                        saver.saveWebContent(shareContent.getUrl());
                    }
                }
            }
        });


        RippleView folder = (RippleView) container.findViewById(R.id.note_folder_container);
        folder.setOnRippleCompleteListener(new RippleView.RippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // onParentFolderSelected matches this tag, so the two strings must change
                // together.
                NoteFolderPicker.open(getActivity(), note, null, "CollectShareFragment", 0);
            }
        });

        folderNameView = (TextView) folder.findViewById(R.id.note_folder_name_id);
        // folderName may still be null if loadDefaultFolder has not finished yet; that task sets
        // the text again once it has.
        folderNameView.setText(folderName);


        MxAlertDialog alertDialog = new MxAlertDialog.Builder(getActivity())
                .setView(container)
                .setFlags(MxAlertDialog.FLAG_NO_TITLE |
                        MxAlertDialog.FLAG_NO_MESSAGE | MxAlertDialog.FLAG_NO_BUTTONS |
                        MxAlertDialog.FLAG_NO_PADDING)
                .create();
        alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                switch (i) {
                    case KeyEvent.KEYCODE_BACK: {
                        // During a read-mode save the back key sends the task to the background
                        // instead of dismissing, which keeps the dialog and its WebView alive
                        // until the result arrives. The key is consumed either way.
                        if (saveMode == 2 && saveOnDone) {
                            ToastManager.getInstance().show(R.string.share_handle_background);
                            getActivity().moveTaskToBack(true);
                        } else {
                            dialogInterface.dismiss();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // Must run after the radio listener is attached so that the default check already updates
        // saveMode and note.entryType.
        bindChooser();


        if (AppConfig.getInstance().isTablet()) {
            TabletWindowHelper.applyDialogSize(alertDialog.getWindow());
        }

        return alertDialog;
    }

    /**
     * A URL share allows bookmark or page content and defaults to bookmark. Text and image shares
     * allow only the selection option, which saveModeForCheckedId maps to 6 for images and 3 for
     * text.
     */
    private void bindChooser() {
        Logger.logError(logTag, "share=" + shareContent.isUrl());
        RadioButton bookmark = (RadioButton) container.findViewById(R.id.collect_bookmark_rb);
        RadioButton content = (RadioButton) container.findViewById(R.id.collect_content_rb);
        RadioButton select = (RadioButton) container.findViewById(R.id.collect_select_rb);
        {
            if (shareContent.isUrl()) {
                select.setEnabled(false);
                bookmark.setEnabled(true);
                content.setEnabled(true);
                bookmark.setChecked(true);
            } else {
                select.setEnabled(true);
                bookmark.setEnabled(false);
                content.setEnabled(false);
                select.setChecked(true);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The read-mode WebView is destroyed here, and the host activity is finished along with
        // the fragment, so closing the dialog also ends the share flow.
        if (readModeWebView != null) {
            readModeWebView.destroy();
            readModeWebView = null;
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logDebug(logTag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(logTag, "onResume");
    }

    @Subscribe
    public void onReadModeEvent(ReadModeEvent event) {
        Logger.logDebug(logTag, "choose onReadModeEvent:" + event.getBodyType());
        // Only body type 1 is saved, and only after a save tap has created saver; events that
        // arrive earlier are ignored.
        if (event.getBodyType() == 1 && saver != null) {
            saver.saveWebContent(event.getBody());
        }
    }

    /**
     * Builds a WebView with all JS objects injected and the GhostModeState settings applied;
     * openReadModeWebView restores those settings once its page finishes.
     */
    private WebView createWebView(Context context) {
        WebView result = null;
        MxWebView webView = new MxWebView(context);
        JsFactory.getInstance().injectAllJsObject(webView);
        WebViewUtils.setHardwareLayerWorkaround(webView);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        GhostModeState state = GhostModeState.getInstance();
        state.getSettingsHandler().apply(webView.getSettings(), state).update(state, null);
        result = webView;
        return result;
    }

    /**
     * Written by the background runnable in the image branch and read by the follow-up runnable;
     * it stays null until a content-URI image has been copied.
     */
    String imagePath = null;

    private void openReadModeWebView() {
        WebView webView = createWebView(getContext());
        readModeWebView = webView;
        WebChromeClient client = new WebChromeClient() {
        };
        webView.setWebChromeClient(client);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // When the page finishes, the read-mode script is injected and the settings
                // applied in createWebView are restored.
                JsFactory.getInstance().loadJs(view, JsFactory.getInstance().getJsObject("mxreadmode").getJsScript());
                GhostModeState.getInstance().getSettingsHandler().restore(view.getSettings(), GhostModeState.getInstance());
            }
        });

        webView.loadUrl(shareContent.getUrl());
        // The WebView is never added to a view hierarchy, so it is given a 100x100 layout by hand.
        webView.layout(0, 0, 100, 100);
    }


    @Subscribe
    public void onRefreshDialogEvent(NoteSharedDialogRefreshEvent event) {
        MxAlertDialog alertDialog = (MxAlertDialog) getDialog();
        Logger.logDebug(logTag, "Title:" + event.mTitle);
        // The new title is applied only while the dialog exists, and it is copied to the note so
        // the next save uses it.
        if (alertDialog != null) {
            title = event.mTitle;
            if (note != null) {
                note.title = title;
            }
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        {
            Logger.logDebug(logTag, isVisibleToUser + " setuserVisibleHint");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        MxBusProvider.getInstance().unregister(this);
    }

    private void initFromArguments() {
        // Mode 1 matches the bookmark default and becomes the entryType the new note starts with.
        saveMode = 1;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments shareContent stays null, so callers must pass the SharedContent
            // under "share".
            shareContent = (BrowserSharedActivity.SharedContent) bundle.getSerializable("share");
            title = shareContent.getTitle();
            url = shareContent.getUrl();
        }
        {
            // The note is built now with a null folderId; loadDefaultFolder sets its parentId once
            // the folder has been read.
            updateNote(title, url, folderId, saveMode);
            loadDefaultFolder(BrowserDatabase.getInstance().getCurrentDatabase());
        }
    }

    private void loadDefaultFolder(final SQLiteDatabase database) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread. It reads the folder remembered by CollectHelper and
                // writes note.parentId from that thread, then updates the label back on the UI
                // thread only while the fragment is still attached.
                Note defaultNote = NoteUtils.getNoteOrDefault(database, CollectHelper.getLastParentId(getContext()), true);
                folderId = defaultNote.id;
                folderName = NoteUtils.getFolderTitle(defaultNote);
                note.parentId = folderId;
                final Activity activity = getActivity();
                if (!isDetached() && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            folderNameView.setText(folderName);
                        }
                    });
                }
            }
        });
    }

    private void updateNote(String title, String url, String folderId, int collectMode) {
        // Only the first call builds the note; later calls change just its title.
        if (note == null) {
            note = createNote(title, url, folderId, collectMode);
        } else {
            note.title = title;
        }
    }

    private Note createNote(String title, String url, String folderId, int collectMode) {
        Note note = Note.create(folderId, title, 0);
        note.url = url;
        note.entryType = collectMode;

        return note;
    }


    /**
     * An unknown id falls back to 1, the bookmark mode. The selection option resolves to 6 for an
     * image share and to 3 otherwise.
     */
    private int saveModeForCheckedId(int id) {
        int result = 1;
        switch (id) {
            case R.id.collect_bookmark_rb: {
                result = 1;
                break;
            }
            case R.id.collect_content_rb: {
                result = 2;
                break;
            }
            case R.id.collect_select_rb:
            {
                result=shareContent.isImage()?6:3;
            }
        }
        return result;
    }

    @Subscribe
    public void onParentFolderSelected(final NoteEvent.ParentFolderSelectedEvent event) {
        if (getActivity() == null || isDetached()) {
            return;
        }
        Logger.logDebug(logTag, "onParentFolderSelected:" + isHidden() + " tag:" + event.getTag());
        // Selections carrying other tags are ignored. The chosen folder is stored as the last
        // parent, which loadDefaultFolder reads as the default next time.
        if (event.getTag().equals("CollectShareFragment")) {
            Note folder = event.getFolder();
            folderId = folder.id;
            note.parentId = folderId;
            folderName = NoteUtils.getFolderTitle(folder);
            folderNameView.setText(folderName);
            CollectHelper.saveLastParentId(folder.id);
        }
    }
}
