package com.obretor.push;

import unnamed.RegistryEntry;

public class ConfigPayload extends RegistryEntry {
    public String key;
    public String value;
}
