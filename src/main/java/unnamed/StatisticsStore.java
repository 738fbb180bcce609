package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * FIFO queue kept as one JSON string in SharedPreferences; synchronized so read-modify-write steps
 * don't interleave in this process.
 */
public class StatisticsStore {
    public static synchronized void save(Context context, StatisticRecord record) {
        JSONArray records = records(context);
        records.put(record.toJson());
        store(context, records);
    }

    /**
     * Peeks at the oldest record without removing it; call remove once that record is handled.
     */
    public static synchronized boolean load(Context context, StatisticRecord record) {
        JSONArray records = records(context);
        if (records.length() == 0) {
            return false;
        }
        record.parse(records.optString(0));
        return true;
    }

    public static synchronized void remove(Context context) {
        JSONArray records = records(context);
        records.remove(0);
        store(context, records);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("obretor_statistics", Context.MODE_PRIVATE);
    }

    private static JSONArray records(Context context) {
        try {
            return new JSONArray(prefs(context).getString("records", "[]"));
        } catch (Exception e) {
            // A corrupt stored string makes every later call fail until the preference is cleared.
            throw new RuntimeException(e);
        }
    }

    private static void store(Context context, JSONArray records) {
        prefs(context).edit().putString("records", records.toString()).commit();
    }
}
