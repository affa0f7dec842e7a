/*
 * Shows a full-screen editor for one note's title, url, quick switch and folder, and saves it
 * through CollectManager. The note arrives as the "note" argument and is edited as a copy,
 * editingNote. initHandlerAndData loads the parent folder, or a default one, on a background
 * thread and sends message 1, which fills the fields on the main thread. The finish item validates
 * the input, disables itself and calls collect, and message 1000 reports the result, dismissing on
 * success or re-enabling the item on failure. Folder picks and read-mode bodies arrive as bus
 * events while the fragment is registered, from onCreate until onDestroy.
 */
package com.mx.garralia.note.collect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.space.CacheManager;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.core.ToolbarBaseDialogFragment;
import com.mx.garralia.event.ReadModeEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteFolderPicker;
import com.mx.garralia.note.db.NoteDao;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.note.NoteEvent;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

/**
 * 添加查看修改x笔记的对话框
 *
 */
public class CollectEditFragment extends ToolbarBaseDialogFragment {

    /**
     * The note passed in, which is only read; editingNote takes every edit and is what gets saved.
     */
    private Note note;
    private EditText titleEdit;
    private RippleView clearButton;
    private EditText urlEdit;
    private SwitchCompat quickSwitch;
    private Handler handler;
    private static final String LOG_TAG = "CollectEditFragment";
    private TextView folderNameView;
    /**
     * Copy of the folder loaded in the background, replaced by a picker event; message 1 shows its
     * title.
     */
    private Note parentFolder;
    private Note editingNote;
    /**
     * Written only on the background thread in initHandlerAndData.
     */
    private Note loadedNote;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MxFullScreenStyle);
        MxBusProvider.getInstance().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handler and the background load start before the views exist. Message 1 still finds
        // the views, because the handler runs on the main thread and so handles it only after
        // onCreateView has returned and initViews has run.
        createRootView();
        initHandlerAndData();
        View view = View.inflate(getActivity(),R.layout.note_type_url_edit_layout,null);
        setContentView(view);
        initViews(view);
        return rootView;
    }

    private void initViews(View view) {
        setTitle(R.string.note_new);
        titleEdit = ((EditText) rootView.findViewById(R.id.note_title_et));
        clearButton = ((RippleView) rootView.findViewById(R.id.note_title_clear_btn));
        urlEdit = ((EditText) rootView.findViewById(R.id.note_url_et));
        quickSwitch = (SwitchCompat) view.findViewById(R.id.note_set_quick_switch);

        // Fills the fields from the passed-in note; its title and url match editingNote, which was
        // copied from it just before.
        if (note != null) {
            titleEdit.setText(note.title);
            urlEdit.setText(note.url);
            quickSwitch.setChecked(NoteUtils.isFavorite(note));
        } else {
            quickSwitch.setChecked(false);
        }

        // Focus and the soft keyboard are requested 500 ms after the views are built rather than
        // at once.
        titleEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                titleEdit.requestFocus();
                InputMethodUtils.showSoftInput(titleEdit);
            }
        }, 500);

        // The label changes only on later toggles; the setChecked call above runs before this
        // listener is set, so the first label is whatever the layout gives.
        quickSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    quickSwitch.setText(R.string.note_cancel_quick_msg);
                } else {
                    quickSwitch.setText(R.string.note_add_quick_msg);
                }
            }
        });

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear button is shown only while the title holds at least one character.
                if (charSequence != null) {
                    if (charSequence.toString().length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        clearButton.setOnRippleCompleteListener(new RippleView.RippleCompleteListener() {
            @Override
            public void onComplete(RippleView v) {
                titleEdit.setText("");
            }
        });

        RippleView folderContainer = (RippleView) view.findViewById(R.id.note_folder_container);
        folderContainer.setOnRippleCompleteListener(new RippleView.RippleCompleteListener() {
            @Override
            public void onComplete(RippleView v) {
                // The tag CollectEditFragment sends the result to onParentFolderSelected here
                // rather than to CollectChooseFragment.
                NoteFolderPicker.open(getActivity(), editingNote, null, "CollectEditFragment", 0);
            }
        });

        folderNameView = (TextView) folderContainer.findViewById(R.id.note_folder_name_id);

        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    public void onToolbarCreated(MxToolBar bar) {
        super.onToolbarCreated(bar);

        bar.getNavigationView().setText(R.string.common_cancel);
        // Menu id 1 is the finish item that onMenuItemClick handles.
        bar.addMenuItem(1, 0, R.string.common_finish);
        setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodUtils.hideSoftInput(titleEdit);
                InputMethodUtils.hideSoftInput(urlEdit);
                dismiss();
            }
        });
    }

    @Override
    public void onMenuItemClick(int menuId, View view) {
        super.onMenuItemClick(menuId, view);
        switch (menuId) {
            case 1:
                // validateInput writes the trimmed url and title into editingNote before collect
                // reads it; if validation fails nothing is saved and the item stays enabled.
                if (validateInput()) {
                    //此处保存xnote，保存成功后再设置为true
                    getToolbar().getRightMenu().setEnabled(false);
                    CollectManager.getInstance().collect(BrowserDatabase.getInstance().getCurrentDatabase(), AccountManager.getInstance().getUserId(),
                            getActivity(), handler, editingNote, quickSwitch.isChecked());
                    InputMethodUtils.hideSoftInput(titleEdit);
                    InputMethodUtils.hideSoftInput(urlEdit);
                }
                break;
        }
    }

    /**
     * Example: a url of "  " trims to empty, so the empty-url toast shows and false is returned. A
     * url of " a.com " with an empty title stores "a.com" and the note_new_title_empty string, and
     * returns true.
     */
    private boolean validateInput() {
        boolean validate = false;
        editingNote.url = urlEdit.getText().toString();
        //如果URL为空则不能保存
        editingNote.url = editingNote.url.trim();
        if (TextUtils.isEmpty(editingNote.url)) {
            ToastManager.getInstance().show(getString(R.string.note_url_no_empty));
        } else {
            //如果标题为空，则使用默认标题
            editingNote.title = titleEdit.getText().toString();
            editingNote.title = editingNote.title.trim();
            if (TextUtils.isEmpty(editingNote.title)) {
                editingNote.title = getString(R.string.note_new_title_empty);
            }
            validate =  true;
        }
        return validate;
    }

    @Subscribe
    public void onReadModeEvent(ReadModeEvent event) {
        Logger.logDebug(LOG_TAG, "edit onReadModeEvent:" + event.getBodyType());
        // Only body type 1 is collected, together with the current switch state, and the result
        // comes back through the same handler.
        if (event.getBodyType() == 1) {
            CollectManager.getInstance().collectReadModeBody(handler, editingNote, AccountManager.getInstance().getUserId(),
                    event.getBody(), quickSwitch.isChecked());
        }
    }

    /**
     * 根据选择的笔记本更改自己的pid
     */
    @Subscribe
    public void onParentFolderSelected(NoteEvent.ParentFolderSelectedEvent event){
        if (getActivity() == null || isDetached()) { return; }
        Logger.logDebug(LOG_TAG, "onParentFolderSelected:" + isHidden() + " tag:" + event.getTag());
        if (event.getTag().equals("CollectEditFragment")) {
            parentFolder = event.getFolder();
            editingNote.parentId = parentFolder.id;

            if (folderNameView != null) {
                // A folder with this fixed id is shown under the all-folders label rather than its
                // own title.
                if (parentFolder.id.equals("00000001-0000-0000-0000-000000000000")) {
                    folderNameView.setText(AppContext.getString(R.string.note_folder_all));
                } else {
                    folderNameView.setText(parentFolder.title);
                }
            }
            // Stores the id through CollectHelper, which CollectChooseFragment uses to choose its
            // starting folder.
            CollectHelper.saveLastParentId(editingNote.parentId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo(LOG_TAG, "onDestroy");
        // Pairs with the register in onCreate; unlike CollectChooseFragment, this fragment stays
        // registered until it is destroyed, not merely dismissed.
        MxBusProvider.getInstance().unregister(this);
    }

    private void initHandlerAndData() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Message 1 comes from the background load and copies the folder title, the note
                // title and the url into the views; 1000 carries the save result.
                switch (msg.what) {
                case 1:
                    if (parentFolder != null) {
                        folderNameView.setText((parentFolder.title));
                    }

                    if (editingNote != null) {
                        titleEdit.setText(editingNote.title);
                        urlEdit.setText(editingNote.url);
                    }
                    break;
                case 1000:
                    // On 256, besides the toast, it syncs unless the entry type is 2, refreshes
                    // CacheManager (which the choose dialog does not) and dismisses. On 512 it
                    // shows msg.obj's text or the default failure text.
                    if (!isDetached()) {
                        if (msg.arg1 == 256) {
                            ToastManager.getInstance()
                                    .show(getString(R.string.collect_save_success_message));
                            if (editingNote.entryType != 2) {
                                NoteSync.startSync(0L, false);
                            }
                            CacheManager.getInstance().refresh();
                            dismiss();
                        } else if (msg.arg1 == 512){
                            String errorMessage = msg.obj.toString();
                            if (!TextUtils.isEmpty(errorMessage)) {
                                ToastManager.getInstance().show(errorMessage);
                            } else {
                                ToastManager.getInstance().show(getString(R.string.collect_save_failure_message));
                            }
                            // Re-enabling the finish item lets the user correct the input and save
                            // again.
                            getToolbar().getRightMenu().setEnabled(true);
                        }
                    }
                    break;
                }
            }
        };
        // The argument bundle must be set; CollectChooseFragment supplies the note under the key
        // "note".
        note = getArguments().getParcelable("note");
        if (note != null) {
            // Edits go to a copy, so the note held by CollectChooseFragment is not changed.
            editingNote = note.copy();
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // Looks up the parent folder by the note's parentId. An empty id or a missing row
                // falls back to getNoteOrDefault with a null id.
                if (note != null && !TextUtils.isEmpty(note.parentId)
                        ) {
                    loadedNote = NoteDao.getNote(BrowserDatabase.getInstance().getCurrentDatabase(), note.parentId);
                }

                if (loadedNote == null) {
                    loadedNote = NoteUtils.getNoteOrDefault(BrowserDatabase.getInstance().getCurrentDatabase(), null, true);
                }
                if (loadedNote != null) {
                    // The folder copy and editingNote's parentId are set on the background thread,
                    // and the views change only when message 1 reaches the main thread.
                    parentFolder = loadedNote.copy();
                    editingNote.parentId = parentFolder.id;
                }
                handler.sendEmptyMessage(1);
            }
        });
    }
}
