/*
 * Replacement for the outside ad-block engine (not served by any registry): binds to the local
 * filtering proxy service and reports the connection.
 */
package org.galvovo.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Binds {@link ProxyService} and hands it to an {@link OnConnectHandler}. */
public class ServiceBinder {

    /** Told when the service is bound. */
    public interface OnConnectHandler {
        void onConnect(ProxyService service);
    }

    private final Context mContext;
    private OnConnectHandler mOnConnectHandler;
    private ProxyService mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((ProxyService.LocalBinder) binder).getService();
            if (mOnConnectHandler != null) {
                mOnConnectHandler.onConnect(mService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public ServiceBinder(Context context) {
        mContext = context;
    }

    public void setOnConnectHandler(OnConnectHandler handler) {
        mOnConnectHandler = handler;
    }

    /** Binds the service, creating it when it does not run yet. */
    public boolean bind() {
        return mContext.bindService(new Intent(mContext, ProxyService.class), mConnection, Context.BIND_AUTO_CREATE);
    }
}
