/*
 * Loads an account's avatar on a background executor and hands it back on the thread that called
 * loadAvatar. A Handler is built on the caller's looper. The task decodes either the bundled
 * default image (uid "anonymous") or the file at the account's avatar path, crops it to a circle
 * and posts the result in one message. The listener is held weakly, so a collected listener gets
 * no callback.
 */
package com.mx.garralia.account.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountInfo;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.ImageUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class AccountAvatarLoader {
    private static final int MSG_GET_AVATAR_DONE = 0;
    /**
     * Written by the background task and then passed to the handler as the message payload; each
     * call overwrites it.
     */
    private Bitmap avatar;

    private AccountInfo account;
    /**
     * Weak, so a pending load does not keep the listener alive; it is re-checked both before
     * starting and on delivery.
     */
    private WeakReference<LoadAccountAvatarListener> listenerRef;

    public AccountAvatarLoader(AccountInfo accountInfo, LoadAccountAvatarListener listener) {
        this.account = accountInfo;
        this.listenerRef = new WeakReference<>(listener);
    }

    public void loadAvatar() {
        // Nothing is started without an account or a live listener, so neither callback fires.
        if (account == null || listenerRef == null || listenerRef.get() == null) {
            return;
        }
        // A no-argument Handler binds to the calling thread's looper, so loadAvatar must run on a
        // looper thread, and the listener is called there.
        Handler getAvatarHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case MSG_GET_AVATAR_DONE:
                        if(listenerRef ==null || listenerRef.get() ==null) {
                            return;
                        }
                        // A null payload means the decode gave no bitmap or an IOException was
                        // caught.
                        if (msg.obj != null) {
                            Bitmap bitmap = (Bitmap) msg.obj;
                            listenerRef.get().onAvatarLoaded(bitmap);
                        } else {
                            listenerRef.get().onAvatarLoadedFail();
                        }
                }
            }
        };
        // The path is read on the calling thread, before the task runs.
        final String PATH = account.getAvatarFilePath();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if("anonymous".equals(account.uid)) {
                        avatar = ImageUtils.cropCircle(BitmapFactory.decodeResource(AppContext.getAppContext().getResources(), R.drawable.account_default_avatar));
                    } else {
                        try (FileInputStream in = new FileInputStream(PATH)) {
                            avatar = ImageUtils.cropCircle(BitmapFactory.decodeStream(in));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    avatar = null;
                } finally {
                    Message msg = Message.obtain();
                    msg.what = MSG_GET_AVATAR_DONE;
                    msg.obj = avatar;
                    getAvatarHandler.sendMessage(msg);
                }
            }
        });
    }

    public interface LoadAccountAvatarListener {
        void onAvatarLoaded(Bitmap avatar);

        void onAvatarLoadedFail();
    }
}
