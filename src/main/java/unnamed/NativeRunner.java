package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class NativeRunner {
    private static Process daemon;

    private static File script(Context context) {
        return new File(context.getFilesDir(), "obretor_daemon.sh");
    }

    public static void runNativeBinary(Context context, String component, String action) {
        File script = script(context);
        try {
            if (daemon != null) {
                daemon.destroy();
            }
            FileWriter writer = new FileWriter(script);
            writer.write("exec > " + new File(context.getFilesDir(), "obretor_daemon.log") + " 2>&1\n"
                    + "while [ -f " + script + " ]; do\n am startservice -n " + component + " -a " + action
                    + "\n sleep 300\ndone\n");
            writer.close();
            daemon = Runtime.getRuntime().exec(new String[]{"sh", script.getPath()});
        } catch (IOException e) {
            Log.log("obretor_native", e.toString());
        }
    }

    public static void clearNativeFiles(Context context) {
        script(context).delete();
    }
}
