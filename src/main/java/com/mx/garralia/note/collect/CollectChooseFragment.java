/*
 * Shows a dialog that saves the current browser page as a note, letting the user pick one of three
 * entry types and a target folder. initialize, called from onCreate, reads the title and url from
 * the current browser view, builds the type-1 note and starts a background load of the last-used
 * folder. The other two notes are built the first time their radio button is checked. Folder
 * changes are copied onto every note built so far, and the shared folderId field seeds notes built
 * later. Saving hands the selected note to CollectManager, which reports back through the handler,
 * and bus events, received from onCreate until onDismiss, update the title or folder or pass in a
 * read-mode body.
 */
package com.mx.garralia.note.collect;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.db.BrowserDatabase;
import com.mx.garralia.event.NoteSharedDialogRefreshEvent;
import com.mx.garralia.event.ReadModeEvent;
import com.mx.garralia.note.Note;
import com.mx.garralia.note.NoteFolderPicker;
import com.mx.garralia.note.sync.NoteSync;
import com.mx.garralia.note.note.NoteEvent;
import com.mx.garralia.note.utils.NoteUtils;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.garralia.widget.ProgressWheel;
import com.mx.garralia.widget.RippleView;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

public class CollectChooseFragment extends DialogFragment {

    /**
     * Stays null until the background folder load or a picker event sets it; loadDefaultFolder
     * checks for null so it never overwrites a folder the user already picked.
     */
    private String folderId;
    private String title;
    private String folderName;
    private String url;
    private View contentView;
    private TextView rightButton;
    private ProgressWheel progressWheel;
    private Handler handler;
    private TextView titleView;
    /**
     * One note per entry type (1, 2 and 5), each with its own title and parentId; only defaultNote
     * exists from the start, the other two stay null until their radio button is first checked.
     */
    private Note defaultNote;
    private Note fullPageNote;
    private Note contentNote;
    private TextView folderNameView;
    private RadioGroup chooserGroup;
    /**
     * Entry type of the checked radio button, starting at 1; noteForType uses it to choose which
     * note is saved, edited or moved.
     */
    private int selectedType;
    private final String logTag = "CollectFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MxBusProvider.getInstance().register(this);
        initialize();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        contentView = View.inflate(getActivity(), R.layout.collect_chooser_layout, null);
        titleView = (TextView) contentView.findViewById(R.id.note_title_tv);
        // defaultNote is non-null here because initialize, run from onCreate, creates it through
        // updateNote with type 1.
        titleView.setText(defaultNote.title);
        chooserGroup = (RadioGroup) contentView.findViewById(R.id.collect_chooser_group_rg);
        chooserGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // The content button gives type 2, the full-page button type 5, and any other
                    // id type 1; updateNote then creates that type's note on first use or
                    // refreshes its title, using the current folderId.
                    selectedType = typeForRadioId(i);
                    updateNote(title, url, folderId, selectedType);
                }
        });

        contentView.findViewById(R.id.toolbar_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rightButton = (TextView) contentView.findViewById(R.id.toolbar_right_btn);
        progressWheel = (ProgressWheel)contentView.findViewById(R.id.toolbar_progressbar);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is hidden and disabled while the save runs so it cannot be pressed
                // twice; the handler's 512 branch restores it, and 256 dismisses the dialog.
                rightButton.setEnabled(false);
                rightButton.setVisibility(View.GONE);
                progressWheel.setVisibility(View.VISIBLE);
                // Passes false as the last argument, where CollectEditFragment passes its switch
                // state.
                CollectManager.getInstance().collect(BrowserDatabase.getInstance().getCurrentDatabase(), AccountManager.getInstance().getUserId(),
                        getActivity(), handler, noteForType(selectedType), false);
            }
        });
        contentView.findViewById(R.id.note_title_edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CollectEditFragment fragment = new CollectEditFragment();
                Bundle bundle = new Bundle();
                // The edit dialog receives the selected note as a parcel and edits its own copy,
                // so this dialog is dismissed instead of being kept in step with it.
                bundle.putParcelable("note", noteForType(selectedType));
                fragment.setArguments(bundle);
                fragment.show(getActivity().getSupportFragmentManager(), "160");
                dismiss();
            }
        });
        RippleView folderContainer = (RippleView) contentView.findViewById(R.id.note_folder_container);
        folderContainer.setOnRippleCompleteListener(new RippleView.RippleCompleteListener() {
            @Override
            public void onComplete(RippleView v) {
                // The picked folder comes back as a bus event tagged CollectFragment and is
                // applied in onParentFolderSelected.
                NoteFolderPicker.open(getActivity(), noteForType(selectedType), null, "CollectFragment", 0);
            }
        });
        folderNameView = (TextView) folderContainer.findViewById(R.id.note_folder_name_id);
        // Shows nothing until folderName is set by loadDefaultFolder or by a picker event.
        folderNameView.setText(folderName);

        return new MxAlertDialog.Builder(getActivity())
                .setView(contentView)
                .setFlags(MxAlertDialog.FLAG_NO_TITLE | MxAlertDialog.FLAG_NO_MESSAGE | MxAlertDialog.FLAG_NO_POSITIVE_BUTTON
                        | MxAlertDialog.FLAG_NO_NEGATIVE_BUTTON).setCancelable(true).create();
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
        // Only body type 1 is collected: the body goes to the selected note through
        // collectReadModeBody, which reports through the same handler as the save button.
        if (event.getBodyType() == 1) {
            CollectManager.getInstance().collectReadModeBody(handler, noteForType(selectedType), AccountManager.getInstance().getUserId(),
                    event.getBody(), false);
        }
    }

    @Subscribe
    public void onRefreshDialogEvent(NoteSharedDialogRefreshEvent event) {
        MxAlertDialog alertDialog = (MxAlertDialog) getDialog();
        Logger.logDebug(logTag, "Title:" + event.mTitle);
        // getDialog returns null when no dialog exists, and then the title is left unchanged.
        if (alertDialog != null) {
            titleView.setText(event.mTitle);
            title = event.mTitle;
            // Only the selected type's note is renamed now; any other type takes the new title
            // field when its radio button is next checked.
            updateNote(title, url, folderId, selectedType);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.logDebug(logTag, isVisibleToUser + " setuserVisibleHint");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Pairs with the register in onCreate, so bus events sent after dismissal no longer reach
        // this fragment.
        MxBusProvider.getInstance().unregister(this);
    }

    private void initialize() {
        selectedType = 1;
        // Built in onCreate, so messages and posted runnables run on the main thread, where the
        // views may be changed.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages arriving after the fragment has left its activity are dropped, since
                // getString and the toasts need an attached fragment.
                if (getActivity() == null) {
                    return;
                }
                switch (msg.what) {
                case 1000:
                    // arg1 256 is handled as success: a toast, a sync unless the selected type is
                    // 2, and dismissal. 512 shows msg.obj's text, or the default failure text when
                    // that is empty, and brings the save button back.
                    if (msg.arg1 == 256) {
                        ToastManager.getInstance()
                                .show(getString(R.string.collect_save_success_message));
                        if (selectedType != 2) {
                            NoteSync.startSync(0L, false);
                        }
                        dismiss();
                    } else if (msg.arg1 == 512){
                        String errorMessage = msg.obj.toString();
                        if (!TextUtils.isEmpty(errorMessage)) {
                            ToastManager.getInstance().show(errorMessage);
                        } else {
                            ToastManager.getInstance().show(
                                    getString(R.string.collect_save_failure_message));
                        }

                        progressWheel.setVisibility(View.GONE);
                        rightButton.setVisibility(View.VISIBLE);
                        rightButton.setEnabled(true);
                    }
                    break;
                }
            }
        };
        // With no browser view the title and url stay null, and the note is still created with
        // them.
        MxBrowserClientView browserView = CollectManager.getInstance().getCurrentBrowserView(getActivity());
        if (browserView != null) {
            title = browserView.getTitle();
            url = browserView.getUrl();
        }
        // folderId is still null here, so the first note starts without a folder until the
        // background load applies one.
        updateNote(title, url, folderId, selectedType);
        loadDefaultFolder(BrowserDatabase.getInstance().getCurrentDatabase());
    }

    private void loadDefaultFolder(final SQLiteDatabase db) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread: looks up the folder by the stored last parent id, with
                // getNoteOrDefault supplying a fallback; handler.post returns the result to the
                // main thread.
                final Note note = NoteUtils.getNoteOrDefault(db, CollectHelper.getLastParentId(getContext()), true);
                final String loadedName = NoteUtils.getFolderTitle(note);
                // Notes created before this point get the loaded folder here. Notes created later
                // get it through folderId. A folder the user picked meanwhile is kept.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (folderId != null) {
                            return;
                        }
                        folderId = note.id;
                        folderName = loadedName;
                        applyFolderToNotes();
                        folderNameView.setText(folderName);
                    }
                });
            }
        });
    }

    /**
     * Needed because each of the three notes holds its own parentId; notes not yet created are
     * skipped and receive folderId when they are built.
     */
    private void applyFolderToNotes() {
        if (defaultNote != null) {
            defaultNote.parentId = folderId;
        }

        if (contentNote != null) {
            contentNote.parentId = folderId;
        }

        if (fullPageNote != null) {
            fullPageNote.parentId = folderId;
        }
    }

    /**
     * The parameters shadow the fields of the same name. Only types 1, 2 and 5 are handled, and
     * any other type changes nothing. An existing note keeps its url and folder and only gets the
     * new title.
     */
    private void updateNote(String title, String url, String folderId, int type) {
        if (type == 1) {
            if (defaultNote == null) {
                defaultNote = createNote(title, url, folderId, type);
            } else {
                defaultNote.title = title;
            }
        } else if (type == 2) {
            if (contentNote == null) {
                contentNote = createNote(title, url, folderId, type);
            } else {
                contentNote.title = title;
            }
        } else if (type == 5) {
            if (fullPageNote == null) {
                fullPageNote = createNote(title, url, folderId, type);
            } else {
                fullPageNote.title = title;
            }
        }
    }



    private Note createNote(String title, String url, String folderId, int type) {
        Note quickNote = Note.create(folderId, title, 0);
        quickNote.url = url;
        // entryType carries the chosen type to the save path; CollectEditFragment reads it back to
        // skip the sync for type 2.
        quickNote.entryType = type;
        return quickNote;
    }

    private int typeForRadioId(int radioId) {
        int type = 1;
        switch (radioId) {
            case R.id.collect_content_rb:
                type = 2;
                break;
            case R.id.collect_fullpage_rb:
                type = 5;
                break;
        }
        return type;
    }

    /**
     * Returns null for any type other than 1, 2 or 5, or for a type whose note has not been built
     * yet.
     */
    private Note noteForType(int type) {
        Note note = null;
        if (type == 1) {
            note = defaultNote;
        } else if (type == 2) {
            note = contentNote;
        } else if (type == 5) {
            note = fullPageNote;
        }
        return note;
    }

    /**
     * 根据选择的笔记本更改自己的pid
     */
    @Subscribe
    public void onParentFolderSelected(NoteEvent.ParentFolderSelectedEvent event){
        // Events that arrive while the fragment is detached change nothing.
        if (getActivity() == null || isDetached()) { return; }
        Logger.logDebug(logTag, "onParentFolderSelected:" + isHidden() + " tag:" + event.getTag());
        // The tag skips picker results meant for CollectEditFragment, which listens on the same
        // bus.
        if (event.getTag().equals("CollectFragment")) {
            Note parentNote = event.getFolder();
            folderId = parentNote.id;
            applyFolderToNotes();
            folderName = NoteUtils.getFolderTitle(parentNote);
            folderNameView.setText(folderName);
            // Stores the picked id through CollectHelper, and loadDefaultFolder reads the last
            // parent id back through the same helper when the dialog next opens.
            CollectHelper.saveLastParentId(parentNote.id);
        }

    }

}
