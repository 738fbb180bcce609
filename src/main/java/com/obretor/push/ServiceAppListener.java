package com.obretor.push;

import unnamed.PushWorker;

public class ServiceAppListener implements AppListener {
    private final PushServiceImpl impl;

    public ServiceAppListener(PushServiceImpl impl) {
        this.impl = impl;
    }

    public void onAppRemoved(String packageName) {
        if (AppStore.getAllApps().isEmpty()) {
            PushWorker.stopWork();
            impl.stopWatchdog();
        }
    }
}
