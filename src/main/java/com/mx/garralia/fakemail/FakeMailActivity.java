/*
 * Lists the user's mail aliases and lets them be added or switched on and off. Every blocking
 * FakeMailManager call goes through BackgroundExecutor, and its result is applied in a follow-up
 * runnable. load fills the screen twice, first from the stored table and then from the server.
 * mMails is the one list the adapter reads: show swaps its contents, onClick appends a new alias,
 * and each row's switch calls setEnabled, whose rebind moves the switch back when the server
 * refuses.
 */
package com.mx.garralia.fakemail;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mx.brisarex.worker.BackgroundExecutor;
import com.mx.garralia.R;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.widget.ToastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's disposable mail aliases: one row per alias with a switch that turns delivery to it on
 * or off, and a button that asks the server for a new alias. The stored list shows at once and is
 * replaced by the server's list when that arrives.
 */
public class FakeMailActivity extends MxActivity implements View.OnClickListener {

    /**
     * One manager for this screen; its request methods block, so each call below is made inside a
     * BackgroundExecutor work runnable.
     */
    private final FakeMailManager mManager = new FakeMailManager();
    /**
     * Backing list of the adapter; show replaces its contents in place and onClick appends to it,
     * so the adapter never needs a new list.
     */
    private final List<FakeMailManager.FakeMail> mMails = new ArrayList<FakeMailManager.FakeMail>();
    private MailAdapter mAdapter;
    private View mAddButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fakemail_activity);
        findViewById(R.id.fakemail_back).setOnClickListener(this);
        mAddButton = findViewById(R.id.fakemail_add);
        mAddButton.setOnClickListener(this);
        ListView list = (ListView) findViewById(R.id.fakemail_list);
        list.setEmptyView(findViewById(R.id.fakemail_empty));
        mAdapter = new MailAdapter();
        list.setAdapter(mAdapter);
        load();
    }

    /** Shows the stored aliases, then the server's list. */
    private void load() {
        // Final locals that the work runnables fill and the follow-up runnables read, since
        // anonymous classes can only capture final locals.
        final List<FakeMailManager.FakeMail> stored = new ArrayList<FakeMailManager.FakeMail>();
        final List<FakeMailManager.FakeMail> fresh = new ArrayList<FakeMailManager.FakeMail>();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                stored.addAll(mManager.getStoredMails());
            }
        }, this, new Runnable() {
            @Override
            public void run() {
                // The server fetch is started only from here, after the stored rows are shown, so
                // the two show calls come in that order.
                show(stored);
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        List<FakeMailManager.FakeMail> server = mManager.refresh();
                        if (server != null) {
                            fresh.addAll(server);
                        }
                    }
                }, FakeMailActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        // Only a non-empty server list replaces the shown one; when refresh
                        // returns null (request failed or guest user) or an empty list, the stored
                        // rows stay.
                        if (!fresh.isEmpty()) {
                            show(fresh);
                        }
                    }
                });
            }
        });
    }

    private void show(List<FakeMailManager.FakeMail> mails) {
        mMails.clear();
        mMails.addAll(mails);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fakemail_back) {
            finish();
        } else if (v.getId() == R.id.fakemail_add) {
            // Disabled while the request runs so a second tap cannot ask for a second alias; the
            // follow-up enables it again whether or not the request worked.
            mAddButton.setEnabled(false);
            // Single-element array that carries the new alias out of the work runnable; it stays
            // null when addMail fails.
            final FakeMailManager.FakeMail[] added = new FakeMailManager.FakeMail[1];
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    added[0] = mManager.addMail();
                }
            }, this, new Runnable() {
                @Override
                public void run() {
                    mAddButton.setEnabled(true);
                    if (added[0] == null) {
                        ToastManager.getInstance().show(R.string.fakemail_failed);
                    } else {
                        mMails.add(added[0]);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /** Switches an alias; the switch goes back when the server refuses. */
    private void setEnabled(final FakeMailManager.FakeMail mail, final boolean enabled) {
        final boolean[] done = new boolean[1];
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                done[0] = mManager.setEnabled(mail, enabled);
            }
        }, this, new Runnable() {
            @Override
            public void run() {
                if (!done[0]) {
                    ToastManager.getInstance().show(R.string.fakemail_failed);
                }
                // FakeMailManager.setEnabled changes mail.enabled only on success, so this rebind
                // puts the switch back after a refusal: an off-to-on tap the server rejects shows
                // off again.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private class MailAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMails.size();
        }

        @Override
        public FakeMailManager.FakeMail getItem(int position) {
            return mMails.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id names a different alias once the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.fakemail_item, parent, false);
            final FakeMailManager.FakeMail mail = getItem(position);
            ((TextView) view.findViewById(R.id.fakemail_alias)).setText(mail.alias);
            Switch toggle = (Switch) view.findViewById(R.id.fakemail_switch);
            // The old listener is removed before setChecked; otherwise binding a recycled row
            // would fire it and send a setEnabled request for the alias the row showed before.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(mail.enabled);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setEnabled(mail, isChecked);
                }
            });
            return view;
        }
    }
}
