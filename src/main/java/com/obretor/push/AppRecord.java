package com.obretor.push;

import java.util.List;

import unnamed.RegistryEntry;

public class AppRecord extends RegistryEntry {
    public String packageName;
    public String token;
    public int priority;
    public List<Short> tags;

    public PushRequest toRegistration() {
        PushRequest request = new PushRequest();
        request.command = "register";
        request.packageName = packageName;
        request.message = this;
        return request;
    }
}
