package com.obretor.push;

import android.util.Base64;

import org.json.JSONObject;

import unnamed.PushMessage;
import unnamed.PushMessageAckData;
import unnamed.RegistryEntry;
import unnamed.ShortKeyedSet;
import unnamed.SignUtil;

public class PushRequest extends RegistryEntry {
    public String command;
    public String packageName;
    public String data;
    public RegistryEntry message;

    public void parse(String payload) {
        super.parse(SignUtil.decryptBytes(Base64.decode(payload, Base64.DEFAULT)));
    }

    protected void parse(JSONObject json) throws Exception {
        super.parse(json);
        JSONObject value = json.optJSONObject("message");
        message = value == null ? null : newMessage();
        if (message != null) {
            message.parse(value.toString());
        }
    }

    private RegistryEntry newMessage() {
        if (command.equals("register")) {
            return new AppRecord();
        } else if (command.equals("add_tag") || command.equals("delete_tag")) {
            return new ShortKeyedSet();
        } else if (command.equals("push") || command.equals("intercept_push")) {
            return new PushMessage();
        } else if (command.equals("click")) {
            return new PushMessageAckData();
        }
        return null;
    }
}
