package com.obretor.push;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import unnamed.PushMessageAckData;
import unnamed.RegistryEntry;
import unnamed.ShortKeyedSet;
import unnamed.StatisticRecord;

public class PushManager {
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void register(PushRequest request) {
        RequestManager.add(request);
    }

    private void send(String command, String data, RegistryEntry message) {
        PushRequest request = new PushRequest();
        request.command = command;
        request.data = data;
        request.message = message;
        RequestManager.add(request);
    }

    public void unregister(String token) {
        send("unregister", token, null);
    }

    public void click(PushMessageAckData ack) {
        send("click", null, ack);
    }

    public void addStatistic(StatisticRecord record) {
        send("log_statistics", record.toJson(), null);
    }

    public boolean addTag(ShortKeyedSet set) {
        return changeTags("add_tag", set);
    }

    public boolean deleteTag(ShortKeyedSet set) {
        return changeTags("delete_tag", set);
    }

    private boolean changeTags(String command, ShortKeyedSet set) {
        AppRecord app = AppStore.findApp(set.key);
        if (app == null) {
            return false;
        }
        Set<Short> tags = new LinkedHashSet<Short>();
        if (app.tags != null) {
            tags.addAll(app.tags);
        }
        boolean changed;
        if (command.equals("add_tag")) {
            tags.addAll(set.values);
            changed = tags.size() <= 16;
        } else {
            changed = tags.removeAll(set.values);
        }
        if (!changed) {
            return false;
        }
        app.tags = new ArrayList<Short>(tags);
        AppStore.updateApp(app);
        send(command, null, set);
        return true;
    }
}
