package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class RegistryEntry {
    public String toJson() {
        try {
            return json().toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void parse(String json) {
        try {
            parse(new JSONObject(json));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected JSONObject json() throws Exception {
        JSONObject json = new JSONObject();
        for (Field field : getClass().getFields()) {
            Object value = field.get(this);
            if (value instanceof RegistryEntry) {
                value = ((RegistryEntry) value).json();
            } else if (value instanceof List) {
                value = new JSONArray((List) value);
            }
            json.put(field.getName(), value);
        }
        return json;
    }

    protected void parse(JSONObject json) throws Exception {
        for (Field field : getClass().getFields()) {
            Object value = json.opt(field.getName());
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<Short> values = new ArrayList<Short>();
                for (int i = 0; i < array.length(); i++) {
                    values.add((short) array.getInt(i));
                }
                value = values;
            }
            if (value != null && !(value instanceof JSONObject)) {
                field.set(this, value);
            }
        }
    }
}
