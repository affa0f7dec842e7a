package com.mx.garralia.update;

/**
 * Builds the update-check notices posted on the bus. The notice is the {@link UpdateManager}
 * itself carrying the result code (1 check running, 2 check over), which the settings pages
 * subscribe to and read with getStatus/getResultCode.
 */
public class UpdateEventFactory {
    private static UpdateEventFactory instance;

    public static synchronized UpdateEventFactory getInstance() {
        if (instance == null) {
            instance = new UpdateEventFactory();
        }
        return instance;
    }

    private UpdateEventFactory() {
    }

    public UpdateManager createEvent(int resultCode) {
        UpdateManager manager = UpdateManager.getInstance();
        manager.setResultCode(resultCode);
        return manager;
    }
}
