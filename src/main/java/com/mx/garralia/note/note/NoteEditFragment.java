/*
 * Creates or edits one note in a rich editor, then saves it as a local draft or as a full note
 * that is synced. onCreate reads the arguments, and loadData and loadNote fill two copies of the
 * note: mNote, the stored note (null for a new note), and mEditNote, the working copy the editor
 * changes. Saving happens in two steps: requestSave asks the editor for its note info, and
 * saveNote does the work when a NoteInfoEvent brings that info as JSON. FragmentHandler runs the
 * ten-second auto-save timer and the end of a save. Bus events and the soft keyboard control the
 * floating formatting bar, and images come from the picker or the camera through onActivityResult.
 */
package com.mx.garralia.note.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.AppsFlyerManager;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.Interface.BackStackListener;
import com.mx.garralia.core.Interface.IMultistatgePage;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.db.DatabaseMigrator;
import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteFolderPicker;
import com.mx.garralia.note.NoteManager;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.image.ImagePickerActivity;
import com.mx.garralia.note.importer.NoteImageDownloader;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.ui.NoteEditorBar;
import com.mx.garralia.note.ui.NoteRichEditor;
import com.mx.garralia.note.ui.NoteWalkViewEditor;
import com.mx.garralia.note.utils.NoteContentManager;
import com.mx.garralia.note.utils.NoteImageManager;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.SoftInputAbovePopupWindow;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.HomeWatcher;
import com.mx.brisarex.utils.ImageUtils;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteEditFragment extends NoteContentFragment implements IMultistatgePage {
    public final static String LOG_TAG = "NoteEditFragment";
    /**
     * Working copy that saves write from. For a new note it is built in onCreate; for an existing
     * note it is read from the database in loadData and again in loadNote.
     */
    protected Note mEditNote;

    private Handler mHandler;

    private HomeWatcher mHomeWatcher;

    /**
     * Request codes for onActivityResult. The image button passes the literal 1, which equals
     * requestCodePickImage, and the camera button passes requestCodeTakePhoto.
     */
    public final int requestCodePickImage = 1;
    public final int requestCodeTakePhoto = 2;
    public final int requestCodeCapture = 3;

    /**
     * Set by requestSave. When true, saveNote does not report the end of a save to the handler,
     * does not go back on unchanged content, and moves a note with a missing parent folder to the
     * default folder instead of refusing.
     */
    private boolean mExit = false;
    /**
     * Module that last got focus ("title", "url" or "editor"). onSoftInputChanged reads it to
     * decide whether the formatting bar appears with the keyboard.
     */
    private String mFocusModule = "";
    /**
     * Kept by onSoftInputChanged from keyboard show and hide events. Back handling and the
     * keyboard toggle buttons depend on it.
     */
    private boolean mKeyboardShown = false;

    /**
     * Camera output file for the current capture. It is set before the camera intent starts and
     * read again when the result comes back.
     */
    private Uri mPhotoUri = null;
    /**
     * Popup that holds the formatting bar above the soft keyboard. It is only created when the
     * fragment has arguments, so the bar helpers check it for null.
     */
    private SoftInputAbovePopupWindow mPopupWindow = null;
    /**
     * Created lazily on the first showEditorBar call and reused after that.
     */
    private NoteEditorBar mEditorBar = null;

    /**
     * Reads the "note" and "parent_id" arguments. A missing "note" makes this a new note, and a
     * blank mEditNote is created under the given parent. That parent may not exist; loadNote
     * checks it later and uses the default folder if needed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHomeWatcher = new HomeWatcher(getActivity());
        mHandler = new FragmentHandler(this);
        Bundle data = getArguments();
        if (data != null) {
            if (data.containsKey("note")) {
                mNote = data.getParcelable("note");
            }
            String parentId = data.getString("parent_id", null);
            if (isNewNote()) {
                mEditNote = Note.create(parentId, "", 0);
            }

            mPopupWindow =  new SoftInputAbovePopupWindow(getContext());
            if(AppConfig.getInstance().isTablet()) {
                setFullScreen(false);
            }

        }
    }

    /**
     * Builds the body through the parent class, gives the editor the note's URL for entry type 1,
     * and starts watching for the Home key. Home saves with the exit flag set, so the note is kept
     * as a draft or saved without leaving the screen. A long press only hides the keyboard.
     */
    @Override
    public View createBodyView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = super.createBodyView(inflater, container, savedInstanceState);
        if(mNote != null && mRichEditor != null) {
            if(mNote.entryType == 1) {
                mRichEditor.getNoteEditor().setUrl(mNote.url);
            }
        }

        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {

            @Override
            public void onHomePressed() {
                requestSave(false,true);
                InputMethodUtils.hideSoftInput(mRichEditor);
            }

            @Override
            public void onHomeLongPressed() {
                InputMethodUtils.hideSoftInput(mRichEditor);
            }
        });
        mHomeWatcher.startWatch();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Decodes, stores and inserts each image on a background thread. Each image is saved under a
     * random name, renamed to its upper-case MD5, and linked to this note and user in
     * DatabaseMigrator. The image tag uses a known download URL when one is stored. Only
     * OutOfMemoryError is caught around the whole step, so other runtime errors end the loop.
     */
    public void insertImages(final ArrayList<Uri> uri, final boolean isPath) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // once an image has been inserted, later failures are not reported
                boolean result = false;
                for (Uri u : uri) {
                    try {
                        String imagePath = null;
                        // isPath false means a camera file URI, so the path is read from it
                        // directly. Picker URIs are resolved through the content provider first,
                        // and the raw path is used if that fails.
                        if (!isPath) {
                            imagePath = u.getPath();
                        }else {
                            imagePath = ImageUtils.getPathFromUri(AppContext.getAppContext(), u);
                            if (TextUtils.isEmpty(imagePath)) {
                                imagePath = u.getPath();
                            }
                        }
                        Logger.logInfo(LOG_TAG, "insert:image uripath :" + imagePath);
                        // The EXIF rotation is applied during decoding, so portrait photos are
                        // inserted upright.
                        int degree = ImageUtils.getRotationDegree(imagePath);
                        Logger.logInfo(LOG_TAG, "insert:degree " + degree);
                        Bitmap bitmap = null;
                        try {
                            Context context = AppContext.getAppContext();
                            if (isPath) {
                                bitmap = ImageUtils.decodeBitmap(context, imagePath, degree);
                            } else {
                                // Camera photos are scaled to the screen width minus 32 dp of
                                // margin. For example, a 1080 px wide screen at density 3 gives
                                // 1080 - 96 = 984 px. If decoding or scaling returns null, the
                                // bitmap is loaded through MediaStore instead.
                                int noteImageWidth = (BitmapUtils.getScreenWidth(context) - BitmapUtils.dpToPx(context, 32.0F));
                                BitmapUtils.getScreenHeight(context);
                                bitmap = ImageUtils.decodeBitmap(context,imagePath,degree);
                                bitmap = BitmapUtils.scaleToWidth(bitmap,noteImageWidth);
                                if(bitmap == null) {
                                    bitmap = MediaStore.Images.Media.getBitmap(AppContext.getAppContext().getContentResolver(), u);
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            // The file is first written under a random name, because its MD5 is
                            // only known after it is written. It is then moved to the MD5 path, so
                            // the same image inserted twice ends up at one path.
                            String imageName = BitmapUtils.randomUuid().replace("-","");
                            String filePath = NoteImageManager.getInstance().getImagePath(imageName);
                            filePath = filePath + ".jpeg";
                            ImageUtils.saveBitmap(bitmap, filePath);
                            String md5 = CryptoUtils.getFileMd5(new File(filePath));
                            if(md5 != null) {
                                md5 = md5.toUpperCase();
                            }
                            FileUtils.moveFile(filePath, NoteImageManager.getInstance().getImagePath(md5));
                            String imageUrlSrc = NoteImageManager.getInstance().buildResourceTag(md5);
                            DatabaseMigrator.ImageDownloadResult idr = null;
                            idr = DatabaseMigrator.queryImage(md5);
                            if(idr == null) {
                                idr = new DatabaseMigrator.ImageDownloadResult().setFields(imageUrlSrc, "", "", md5);
                                idr.priority = 10;
                                idr.hash = md5;
                            }else {
                                if(!TextUtils.isEmpty(idr.url)) {
                                    imageUrlSrc = idr.url;
                                }
                            }
                            DatabaseMigrator.saveImageReference(md5, mEditNote.id,AccountManager.getInstance().getUserId());
                            // The editor is a view, so the HTML is inserted on the main thread
                            // through the fragment's handler.
                            final String html = String.format(Locale.ENGLISH, "<p><img src=\"%s\"></br></p>", imageUrlSrc);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mEditor.insertImage(html);
                                }
                            });
                            result = true;
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }finally {
                        if (!result) {
                            showInsertFailed(isPath);
                        }
                    }
                }
            }
        });

    }

    /**
     * The caller passes isPath here, so picker inserts show note_insert_image_failed and camera
     * inserts show note_insert_photo_failed.
     */
    public void showInsertFailed(boolean isPhoto) {
        if(isPhoto) {
            showToast(R.string.note_insert_image_failed);
        }else {
            showToast(R.string.note_insert_photo_failed);
        }
    }

    /**
     * Results other than RESULT_OK are ignored. The picker returns URI strings under
     * "picker_result"; both camera codes use mPhotoUri, the file that was handed to the camera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> uri = new ArrayList<Uri>();
            if(requestCode == requestCodePickImage ) {
                ArrayList<String> result = data.getStringArrayListExtra("picker_result");
                for(String s : result) {
                    uri.add(Uri.parse(s));
                }
                insertImages(uri,true);
            }
            if(requestCode == requestCodeTakePhoto) {
                uri.add(mPhotoUri);
                insertImages(uri,false);
            }
            if(requestCode == requestCodeCapture) {
                uri.add(mPhotoUri);
                insertImages(uri, false);
            }
        }
    }

    /**
     * The second and third arguments to NoteRichEditor are an editable flag and whether the note
     * is new. mEditor is the inner editor that most calls in this class use.
     */
    @Override
    protected View createEditorView() {
        mRichEditor = new NoteRichEditor(getActivity(),true, isNewNote());
        mEditor = mRichEditor.getNoteEditor();
        return mRichEditor;
    }

    /**
     * Uses the navigation button as Cancel, which throws away drafts and leaves, and adds item 1
     * as Finish, which onToolbarItemClick handles.
     */
    @Override
    public void onToolbarReady(MxToolBar mxBar) {
        super.onToolbarReady(mxBar);
        if(isNewNote()) {
            setTitleRes(R.string.note_new);
        }else {
            setTitleRes(R.string.note_edit_title);
        }
        mxBar.getNavigationView().setText(R.string.common_cancel);
        mxBar.addMenuItem(1, 0, R.string.common_finish);

        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteEditFragment.this.cancelEdit();
            }
        });

    }

    /**
     * Finish while the overlay is visible only hides the keyboard and goes back, without saving.
     * Otherwise it starts a normal save with exit false, so a finished save leaves through
     * SAVE_FINISHED.
     */
    @Override
    public void onToolbarItemClick(int itemId, View v) {
        super.onToolbarItemClick(itemId, v);
        switch (itemId) {
            case 1:
                if (mOverlayView.getVisibility() == View.VISIBLE) {
                    toggleInputKeyboard(false);
                    BackStackListener listener = (BackStackListener)getActivity();
                    listener.goBack();
                    return;
                }

                requestSave(false, false);
                toggleInputKeyboard(false);
                break;
        }
    }

    /**
     * Folder picker results are broadcast, so only events tagged with LOG_TAG, the tag this
     * fragment passes to NoteFolderPicker.open, change the parent.
     */
    @Subscribe
    public void onParentFolderSelected(NoteEvent.ParentFolderSelectedEvent v) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        Logger.logInfo(LOG_TAG, "onParentFolderSelected:" + isHidden() + " tag:" + v.getTag());

        if (v.getTag().equals(LOG_TAG)) {
            mParentFolder = v.getFolder();
            mEditNote.parentId = mParentFolder.id;
            updateFolderInfo();
        }
    }

    /**
     * For an existing note, mEditNote is read on the calling thread so showEditor has an id to
     * load content with. If the row is missing or NoteUtils marks the note unavailable for this
     * user, the unavailable view is shown instead. loadNote then refreshes the folder and the
     * title in the background.
     */
    @Override
    protected void loadData() {
        if(!isNewNote()) {
            mEditNote = NoteDao.getNote(BrowserDatabase.getInstance().getCurrentDatabase(), mNote.id);
            boolean isValidNote = true;
            if(mEditNote == null || NoteUtils.isNoteUnavailable(mNote, AccountManager.getInstance().getUserId())) {
                isValidNote = false;
            }
            if(isValidNote) {
                showEditor();
            }else {
                showNoteUnavailable();
            }
            AppsFlyerManager.getInstance().trackFirstClick("appsflyer_tag_first_maxnote_look_up_note_detail");
        }else {
            showEditor();
        }
        loadNote(BrowserDatabase.getInstance().getCurrentDatabase(),true);
    }

    /**
     * On a background thread: for a new note it resolves the parent folder and uses the default
     * folder if the stored parent id is not found. For an existing note it reloads mNote, its
     * folder and mEditNote, and loads conflict data when conflictType is not 0. With refresh true,
     * the folder info and title are pushed to the UI afterwards. Conflict reloads pass false so
     * the title being typed is kept.
     */
    private void loadNote(final SQLiteDatabase db ,final boolean refresh) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (isNewNote()) {
                    mParentFolder = NoteDao.getNote(db, mEditNote.parentId);
                    if(mParentFolder == null) {
                        mParentFolder = NoteUtils.getNoteOrDefault(db, null, true);
                    }
                    mEditNote.parentId = mParentFolder.id;
                    mEditNote.entryType = 0;
                }else {
                    mNote = NoteDao.getNote(db, mNote.id);
                    if (mNote != null) {
                        mParentFolder = NoteDao.getNote(db, mNote.parentId);
                        mEditNote = NoteDao.getNote(db, mNote.id);
                        if(mNote.conflictType != 0) {
                            loadConflictNote(db);
                        }
                    }
                }
                if (refresh) {
                    runOnUiThreadIfAdded(new Runnable() {
                        @Override
                        public void run() {
                            updateFolderInfo();
                            String title;
                            if(isNewNote()) {
                                title = "";
                            }else {
                                title = mEditNote.title;
                            }
                            mEditor.setTitle(title);
                        }
                    });
                }

            }
        });
    }

    /**
     * Loads the saved body for this user and note. An empty body becomes a single empty paragraph.
     * The auto-save timer is then restarted, removing any pending message first so that only one
     * is queued. The editor gets focus unless the keyboard is already up.
     */
    @Override
    protected void showEditor() {
        super.showEditor();
        String usetId = AccountManager.getInstance().getUserId();
        String content = NoteContentManager.getInstance().getContentBodyString(usetId, mEditNote.id);
        if(TextUtils.isEmpty(content)) {
            content = content + "<p><br></p>";
        }
        mEditor.setContent(content);
        this.mRichEditor.getNoteEditor().setNoteId(mEditNote.id);

        mHandler.removeMessages(FragmentHandler.AUTO_SAVE_NOTE);
        mHandler.sendEmptyMessageDelayed(FragmentHandler.AUTO_SAVE_NOTE, FragmentHandler.AUTO_SAVE_TIME);
        if(!mKeyboardShown) {
            mEditor.focusEditor();
        }

    }

    /**
     * Stores the note record and its body, with local image references resolved, as temporary
     * files for the current user, then schedules the next auto-save. It returns true before the
     * background work has run.
     */
    private boolean saveDraft(final String content, final String userId) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                NoteContentManager.getInstance().saveCurrentNote(userId,mEditNote);
                Logger.logDebug(LOG_TAG,"mEditNote:" + mEditNote.toString());
                NoteContentManager.getInstance().saveTempContentBody(userId, NoteContentManager.getInstance().resolveLocalImages(content), mEditNote.id);
                mHandler.sendEmptyMessageDelayed(FragmentHandler.AUTO_SAVE_NOTE, FragmentHandler.AUTO_SAVE_TIME);
            }
        });
        return true;
    }

    /**
     * Deletes both draft files for this user and note before leaving, so an abandoned edit leaves
     * no temporary copy.
     */
    private boolean cancelEdit() {
        String userId = AccountManager.getInstance().getUserId();
        NoteContentManager.getInstance().deleteCurrentNoteFile(userId);
        NoteContentManager.getInstance().deleteTempNoteFile(userId, mEditNote.id);

        BackStackListener listener = (BackStackListener)getActivity();
        listener.goBack();
        toggleInputKeyboard(false);
        return true;
    }

    /**
     * Handles conflicts only for the note being edited, and only for existing notes. Type 3
     * switches mNote to the conflict note's id, and type 2 rereads the same note. In both cases
     * loadNote runs without refresh, so the editor text is not replaced.
     */
    @Subscribe
    public void onNoteConflictEvent(NoteEvent.NoteConflictEvent event) {
        if (event != null) {
            if (event.getNoteId().equals(mEditNote.id)) {
                if (!isNewNote()) {
                    if (event.getType() == 3) {
                        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                        mNote = NoteDao.getNote(db, event.getConflictNoteId());
                        loadNote(db, false);
                    } else if (event.getType() == 2) {
                        SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                        mNote = NoteDao.getNote(db, mNote.id);
                        loadNote(db, false);
                    }
                }
            }
        }
    }

    /**
     * A NoteWalkViewEditor needs the keyboard forced open; other content views ask for it
     * normally. Hiding the keyboard also takes down the formatting bar if it is showing.
     */
    protected void toggleInputKeyboard(boolean show) {
        if (show) {
            if (mRichEditor.getContentView() instanceof NoteWalkViewEditor) {
                InputMethodUtils.forceShowSoftInput();
            } else {
                InputMethodUtils.showSoftInput(mRichEditor.getContentView());
            }
            Logger.logInfo(LOG_TAG, "toggleInputKeyboard show mEditorBar:0");
        } else {
            if (mPopupWindow != null && mPopupWindow.isPopupShowing()) {
                hideEditorBar();
            }
            InputMethodUtils.hideSoftInput(mRichEditor.getContentView());
        }
    }

    /**
     * Stops auto-save while paused; onResume starts it again with a fresh ten-second delay.
     */
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeMessages(FragmentHandler.AUTO_SAVE_NOTE);
        Logger.logInfo(LOG_TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler.removeMessages(FragmentHandler.AUTO_SAVE_NOTE);
        mHandler.sendEmptyMessageDelayed(FragmentHandler.AUTO_SAVE_NOTE, FragmentHandler.AUTO_SAVE_TIME);
    }

    /**
     * Stops the Home key watcher and releases the editor before the base class tears down.
     */
    @Override
    public void onDestroy() {
        mHomeWatcher.stopWatch();
        mRichEditor.onDestroy();
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    @Override
    public void onBackStackVisible() {

    }

    /**
     * Back is consumed only to close the keyboard. With the keyboard hidden it returns false and
     * the host handles back.
     */
    @Override
    public boolean handleBackPressed() {
        Logger.logInfo(LOG_TAG,"handlerBackPress");
        boolean result = false;
        if(mKeyboardShown) {
            toggleInputKeyboard(false);
            result = true;
        }
        return result;
    }

    /**
     * Dispatches a formatting bar button. Most buttons call one formatting command on the editor.
     * The image and photo buttons start an activity for a result, set mStartedForResult, and open
     * the keyboard if it was closed. The keyboard button flips the keyboard state.
     */
    public void onEditorBarAction(final int viewId) {
        switch(viewId){
            case R.id.editor_bold_id:
                mEditor.setBold();
                break;
            case R.id.editor_italic_id:
                mEditor.setItalic();
                break;
            case R.id.editor_underline_id:
                mEditor.setUnderline();
                break;
            case R.id.editor_delete_id:
                mEditor.setStrikeThrough();
                break;
            case R.id.editor_left_id:
                mEditor.setAlignLeft();
                break;
            case R.id.editor_center_id:
                mEditor.setAlignCenter();
                break;
            case R.id.editor_right_id:
                mEditor.setAlignRight();
                break;
            case R.id.editor_ol_id:
                mEditor.insertOrderedList();
                break;
            case R.id.editor_ul_id:
                mEditor.insertUnorderedList();
                break;
            case R.id.editor_image_id:
                Intent intent = new Intent(getContext(), ImagePickerActivity.class);
                toggleInputKeyboard(!mKeyboardShown ? true :false);
                startActivityForResult(intent, 1);
                mStartedForResult = true;
                break;
            case R.id.editor_photo_id:
                // The photo goes to the public DCIM folder under a random dash-free name, and its
                // URI is kept in mPhotoUri for onActivityResult.
                final String imageName = BitmapUtils.randomUuid().replace("-","");
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
                filePath = filePath + File.separator + imageName + ".jpeg";
                mPhotoUri = Uri.fromFile(new File(filePath));
                Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                startActivityForResult(photoIntent, requestCodeTakePhoto);
                toggleInputKeyboard(!mKeyboardShown ? true :false);
                mStartedForResult = true;
                break;
            case R.id.editor_keyboard_id:
                toggleInputKeyboard(mKeyboardShown ? false : true);
                break;
            case R.id.editor_clear_id:
                mEditor.removeFormat();
                break;
        }

    }

    /**
     * The bar's position depends on the window size, so it is hidden on a real orientation change.
     * mOrientation is updated so the same orientation does not trigger this again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation != mOrientation) {
            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { //switch to portrait

            } else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { //switch to landscape

            }
            mOrientation = newConfig.orientation;
            hideEditorBar();
        }
    }

    /**
     * Swaps an image source in the editor, from oldPath to newPath, only while this fragment is
     * visible and attached.
     */
    @Subscribe
    public void onNoteReloadImage(NoteEvent.ReloadImageEvent v) {
        if (v != null && isVisible()) {
            if (isDetached()) {
                return;
            }
            String oldPath = v.getOldPath();
            String newPath = v.getNewPath();
            Logger.logInfo(LOG_TAG, "onNoteReloadImage:" + v.toString());
            mEditor.replaceImage(oldPath, newPath);
        }
    }

    /**
     * Asks the editor for its title, URL and content; choiceMode is passed straight to
     * requestNoteInfo. Nothing is saved here: saveNote runs once onNoteSaveEvent gets the answer.
     * The exit flag is stored for that later step, and the return value is always false.
     */
    public boolean requestSave(boolean choiceMode,boolean exit) {
        mRichEditor.getNoteEditor().requestNoteInfo(choiceMode);
        this.mExit = exit;
        return false;
    }

    /**
     * Checks that the parent folder still exists. When exiting, a missing folder is replaced with
     * the default folder so the note can still be saved. Otherwise a toast is shown, if attached,
     * and the save is refused.
     */
    private boolean checkParentFolder(boolean exit) {
        boolean ret = true;
        if(!NoteDao.noteExists(BrowserDatabase.getInstance().getCurrentDatabase(), mEditNote.parentId)) {
            if(exit) {
                Note parentNote = NoteUtils.getNoteOrDefault(BrowserDatabase.getInstance().getCurrentDatabase(), null, true);
                mEditNote.parentId = parentNote.id;
            }else {
                if(!isDetached()) {
                    ToastManager.getInstance().show(R.string.note_no_have_parent);
                }
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Refuses content whose length is equal to or greater than the limit for the online user's
     * level. The toast shows that limit in readable file-size units.
     */
    private boolean checkContentSize(String content) {
        boolean ret = false;
        long contentSize =  NoteContentManager.getInstance().getContentLength(content);
        if (contentSize >= NoteUtils.getMaxNoteSize(AccountManager.getInstance().getOnlineUser().level)) {
            if (!isDetached()) {
                String noteSize = android.text.format.Formatter.formatFileSize(AppContext.getAppContext(), NoteUtils.getMaxNoteSize(AccountManager.getInstance().getOnlineUser().level)).toString();
                ToastManager.getInstance().show(String.format(getString(R.string.note_size_save_extra), noteSize));
            }
            ret = false;
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * A new note, a note whose status is not 0, or a change to the title, folder or (for entry
     * type 1) URL always counts as changed. Only when none of these apply is the upper-case MD5 of
     * the content compared with the stored fileHash.
     */
    private boolean isContentChanged(String content) {
        boolean ret = true;
        if(!isNewNote() && mEditNote.status == 0
                && mNote.title.equals(mEditNote.title) && mNote.parentId.equals(mEditNote.parentId)
                && (mNote.entryType != 1 || mNote.url.equals(mEditNote.url))) {
            String key = CryptoUtils.md5(content.getBytes()).toUpperCase();
            if(!NoteContentManager.getInstance().isContentChanged(mNote.fileHash, key)) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Bridge from the editor's note info event to saveNote. It is ignored when the fragment is not
     * added or no working note exists.
     */
    @Subscribe
    public void onNoteSaveEvent(NoteEvent.NoteInfoEvent v) {
        if (v != null) {
            if (!isAdded()) {
                return;
            }

            if (mEditNote != null) {
                saveNote(v.getData());
            }
        }
    }

    /**
     * Expects JSON with "title", "url", "temp" and "content"; a missing key throws JSONException,
     * which is only logged. An empty title becomes the default title. For entry type 1, an empty
     * URL stops the save with a toast unless this is an exit or temp save. "temp" true only writes
     * a draft. Other saves must pass the folder and size checks, and the rest runs in the
     * background.
     */
    public void saveNote(String message) {
       if(mEditNote != null) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String urlTitle = jsonObject.getString("title").trim();
            String url = jsonObject.getString("url").trim();
            boolean exit = jsonObject.getBoolean("temp");
            final String content = jsonObject.getString("content");
            String titleValue = urlTitle;
            if (TextUtils.isEmpty(titleValue)) {
                titleValue = getString(R.string.note_new_title_empty);
            }

            mEditNote.title = titleValue;

            if(mEditNote.entryType == 1) {
                if (TextUtils.isEmpty(url)) {
                    if (exit || mExit) {

                    } else {
                        if (!isDetached()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastManager.getInstance().show(R.string.note_url_no_empty);
                                }
                            });
                        }
                        return;
                    }

                } else {
                    mEditNote.url = url;
                }
                if (exit) {
                    saveDraft(content,AccountManager.getInstance().getUserId());
                    return;
                }

            }else {
                if(exit) {
                    saveDraft(content,AccountManager.getInstance().getUserId());
                    return;
                }
            }

            StatsReporter.report("note_edit_save");
            if (checkParentFolder(mExit) && checkContentSize(content)) {
                final String userId = AccountManager.getInstance().getUserId();
                final SQLiteDatabase db = BrowserDatabase.getInstance().getCurrentDatabase();
                // Pending auto-saves are cancelled before a full save so a draft write cannot run
                // in the middle of it. The SAVE_FINISHED failure path starts the timer again.
                mHandler.removeMessages(FragmentHandler.AUTO_SAVE_NOTE);
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        String finalContent = NoteContentManager.getInstance().resolveLocalImages(content);

                        NoteContentManager.getInstance().saveCurrentNote(userId,mEditNote);
                        NoteContentManager.getInstance().saveTempContentBody(userId, finalContent, mEditNote.id);

                        final boolean shareContentChanged = isContentChanged(finalContent);
                        if (shareContentChanged) {
                            boolean hasBackup = false;
                            // syncTempNotes reports whether the temporary files were stored as a
                            // note. Only then is the note's id looked up: a conflict type 3 note
                            // follows linkedId. After that, images are queued for download if the
                            // note has any; otherwise a sync starts.
                            hasBackup = NoteContentManager.getInstance().syncTempNotes(db,userId);
                            if(hasBackup) {
                                String noteId = "";
                                if(mNote != null) {
                                    mNote = NoteDao.getNote(db, mNote.id);
                                    if(mNote.conflictType == 3) {
                                        if(!TextUtils.isEmpty(mNote.linkedId)) {
                                            mNote =  NoteDao.getNote(db, mNote.linkedId);
                                        }
                                    }
                                    noteId  = mNote.id;
                                }else {
                                    mEditNote = NoteDao.getNote(db, mEditNote.id);
                                    if(mEditNote != null) {
                                        noteId = mEditNote.id;
                                    }
                                }

                                ArrayList<String> imageList = new ArrayList<String>(NoteImageManager.getInstance().getImageUrls(userId, noteId));
                                if(imageList.size() > 0) {
                                    mEditNote.setUserId(userId);
                                    NoteImageDownloader.getInstance().queueNoteDownload(mEditNote);
                                }else {
                                    NoteSync.startSync(0L, false);
                                }
                            }

                            // arg1 carries the outcome to FragmentHandler: 1 posts NoteSavedEvent
                            // and leaves, 0 shows a failure toast. A new note reports mEditNote;
                            // an existing one reports the refreshed mNote.
                            if(!mExit) {
                                Message message = mHandler.obtainMessage();
                                message.what = FragmentHandler.SAVE_FINISHED;
                                message.arg1 = hasBackup ? 1:0;
                                if(isNewNote()) {
                                    message.obj = mEditNote;
                                }else {
                                    message.obj = mNote;
                                }
                                mHandler.sendMessage(message);
                            }
                            if (isNewNote()) {
                                AppsFlyerManager.getInstance().trackFirstClick("appsflyer_tag_first_maxnote_create_note_success");
                            }

                        } else if (isAdded() && !mExit) {
                            // Nothing changed, so the draft files are removed and the screen
                            // closes without writing the note.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NoteContentManager.getInstance().deleteCurrentNoteFile(userId);
                                    NoteContentManager.getInstance().deleteTempNoteFile(userId, mEditNote.id);
                                    BackStackListener listener = (BackStackListener) getActivity();
                                    listener.goBack();
                                }
                            });

                        }
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
       }
    }

    /**
     * Opens the folder picker with LOG_TAG as the tag, which lets onParentFolderSelected pick out
     * its own result. The last argument is 0 for a new note and 1 for an existing one.
     */
    @Subscribe
    public void onNoteSelectEvent(NoteEvent.SelectNoteEvent v) {
        if(v != null) {
            if (!isAdded()) {
                return;
            }
            toggleInputKeyboard(false);
            if (isNewNote()) {
                NoteFolderPicker.open(getActivity(), mEditNote, null, LOG_TAG,0);
            } else {
                NoteFolderPicker.open(getActivity(), mEditNote, null, LOG_TAG, 1);
            }
        }
    }

    /**
     * Image taps are handled only while the note editor is active.
     */
    @Subscribe
    public void onNoteEditorImgClickEvent(NoteEvent.ImageClickEvent v) {
        if (v != null) {
            if (!isAdded()) {
                return;
            }
            if (!NoteUtils.isEditorActive()) {
                return;
            }
            mEditor.handleImageClick();
            Logger.logInfo(LOG_TAG, "NoteEditorImgClickEvent:keyboard:" + mKeyboardShown);

        }
    }
    /**
     * Remembers the focused module. Title and URL fields hide the formatting bar. The body shows
     * the bar if the keyboard is up, or opens the keyboard otherwise; the bar then appears through
     * onSoftInputChanged.
     */
    @Subscribe
    public void onNoteEditorFocusEvent(NoteEvent.FocusEvent v) {
        if (v != null) {
            if (!isAdded()) {
                return;
            }
            if (!NoteUtils.isEditorActive()) {
                return;
            }
            String module = v.module;
            mFocusModule = module;
            Logger.logDebug(LOG_TAG,"onNoteEditorFocusEvent:" + module + "  keyboard:" + mKeyboardShown);
            if(module.equals("title")) {
                hideEditorBar();
            }else if(module.equals("url")) {
                hideEditorBar();
            }else if(module.equals("editor")) {
                if(mKeyboardShown) {
                    showEditorBar();
                }else {
                    toggleInputKeyboard(true);
                }
            }
        }
    }

    /**
     * Passes the editor's command state to the formatting bar, if one has been created.
     */
    @Subscribe
    public void onNoteEditorCommandSateEvent(NoteEvent.CommandStateEvent v) {
        if(v != null) {
            if (!isAdded()) {
                return;
            }
            if (mEditorBar != null) {
                mEditorBar.setCommandState(v.state);
            }
        }
    }
    /**
     * Keeps the keyboard flag and the formatting bar in step with the keyboard. On show, the
     * keyboard height goes to the popup so the bar sits on top of it. The body editor gets a
     * bottom offset equal to the bar height so the bar does not cover the text.
     */
    @Subscribe
    public void onSoftInputChanged(SoftInputModeEvent event) {
        if (!isVisible()) {
            return;
        }
        if(!isAdded()) {
            return;
        }

        if (!NoteUtils.isEditorActive()) {
            return;
        }
        int action = event.getAction();
        if (action == SoftInputModeEvent.ACTION_SHOW) {
            mKeyboardShown = true;
            Logger.logInfo(LOG_TAG, "onSoftInputChanged:" + mFocusModule + " height:" + event.getSoftInputHeight() + " editorBar:" + isEditorBarShowing());

            mPopupWindow.setKeyboardHeight(event.getSoftInputHeight());
            if (mFocusModule.equals("title") ||
                    mFocusModule.equals("url")) {
                hideEditorBar();
            } else {
                showEditorBar();
                int offset = getResources().getDimensionPixelSize(R.dimen.note_editor_bar_height);
                mEditor.setBottomOffset(offset);
            }
        } else if (action == SoftInputModeEvent.ACTION_HIDE) {
            if (isEditorBarShowing()) {
                hideEditorBar();
            }
            mKeyboardShown = false;
        }

        Logger.logInfo(LOG_TAG, "onSoftInputChanged mEditorBar is visible " + isEditorBarShowing());
    }

    /**
     * A static class with a weak reference, so delayed messages do not keep a destroyed fragment
     * in memory. Messages that arrive after the fragment is gone or detached are dropped.
     */
    public static class FragmentHandler extends Handler {

        public final static int SAVE_FINISHED = 0x30;
        public final static int AUTO_SAVE_NOTE = 0x70;
        /**
         * Auto-save delay: 1000 * 10 ms, which is ten seconds.
         */
        private final static int AUTO_SAVE_TIME = 1000 * 10;

        private final WeakReference<NoteEditFragment> fragmentRef;

        public FragmentHandler(NoteEditFragment fragment) {
            fragmentRef = new WeakReference<NoteEditFragment>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            NoteEditFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {

                switch (msg.what) {
                    // With arg1 equal to 1, the saved note is broadcast and the screen goes back
                    // only if it is resumed. With 0, a failure toast is shown and auto-save is
                    // rescheduled so the edit is tried again.
                    case SAVE_FINISHED:
                        if(msg.arg1 == 1) {
                            Note note = (Note)msg.obj;
                            MxBusProvider.getInstance().post(new NoteEvent.NoteSavedEvent(note));
                            if(fragment.isResumed()) {
                                BackStackListener listener = (BackStackListener)fragment.getActivity();
                                listener.goBack();
                            }
                        }else {
                            ToastManager.getInstance().show(R.string.collect_save_failure_message);
                            removeMessages(FragmentHandler.AUTO_SAVE_NOTE);
                            sendEmptyMessageDelayed(FragmentHandler.AUTO_SAVE_NOTE, FragmentHandler.AUTO_SAVE_TIME);
                        }
                        break;
                    // Auto-save asks for note info with choiceMode true and without the exit flag.
                    case AUTO_SAVE_NOTE:
                        fragment.requestSave(true, false);
                        break;

                }
            }
        }

    }

    /**
     * A note is new exactly when no stored note came in the arguments. This stays true until a
     * conflict event or a reload sets mNote.
     */
    private boolean isNewNote() {
        return mNote == null;
    }

    /**
     * Builds the bar once and wires its buttons to onEditorBarAction. On each call the popup is
     * hidden first and then shown again at full screen width and the bar's height, at the position
     * getShowY gives for the decor view.
     */
    private void showEditorBar() {
        if (mPopupWindow.isPopupShowing()) {
            mPopupWindow.hide();
        }
        if(mEditorBar == null) {
            mEditorBar = new NoteEditorBar(getContext());
            mEditorBar.setNoteEditorBarListener(new NoteEditorBar.OnEditorBarActionListener() {
                @Override
                public void onAction(int action) {
                    onEditorBarAction(action);
                }
            });
        }

        mPopupWindow.setPopupBackground(getContext().getResources().getDrawable(R.drawable.translucent));
        mPopupWindow.setPopupContent(mEditorBar);
        mPopupWindow.setPopupWidth(BitmapUtils.getScreenWidth(getContext()));
        mPopupWindow.setPopupHeight(AppContext.getDimensionPixelSize(R.dimen.note_editor_bar_height));
        mPopupWindow.show(getActivity().getWindow().getDecorView(), 0, 0, mPopupWindow.getShowY(getActivity().getWindow().getDecorView()));
    }

    private void hideEditorBar() {
        if(mPopupWindow != null) {
            mPopupWindow.hide();
        }
    }

    private boolean isEditorBarShowing() {
        return mPopupWindow != null && mPopupWindow.isPopupShowing();
    }
}
