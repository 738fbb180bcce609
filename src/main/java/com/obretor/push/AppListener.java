package com.obretor.push;

public interface AppListener {
    void onAppRemoved(String packageName);
}
