package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obretor.push.AppManager;
import com.obretor.push.AppRecord;
import com.obretor.push.AppStore;
import com.obretor.push.CommandDispatcher;
import com.obretor.push.PushManager;
import com.obretor.push.PushRequest;
import com.obretor.push.PushServiceImpl;
import com.obretor.push.RequestManager;

import java.io.IOException;

public class PushWorker extends Thread {
    private static PushWorker instance;
    private final NioSocket socket;
    private volatile boolean stopped;

    private PushWorker(NioSocket socket) {
        this.socket = socket;
    }

    public static synchronized void startWork(NioSocket socket, PushManager manager) {
        stopWork();
        instance = new PushWorker(socket);
        instance.start();
    }

    public void run() {
        while (!stopped) {
            try {
                socket.connect();
                if (stopped) {
                    socket.close();
                }
                for (AppRecord app : AppStore.getAllApps()) {
                    if (app.token == null) {
                        write(app.toRegistration().toJson());
                    }
                }
                sendQueue();
                String line;
                while ((line = socket.read()) != null) {
                    final String answer = line;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            handle(answer);
                        }
                    });
                }
            } catch (IOException e) {
                Log.log("obretor_push_worker", e.toString());
            }
            socket.close();
            waitForRetry();
        }
    }

    private synchronized void waitForRetry() {
        if (!stopped) {
            PushUtils.scheduleAlarm(30 * 1000L, 0, "com.obretor.action.RETRY_CONNECT_ALARM");
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    private void write(String request) throws IOException {
        socket.write(PushUtils.encryptString(request));
    }

    private void sendQueue() throws IOException {
        String request;
        while ((request = RequestManager.take()) != null) {
            write(request);
        }
    }

    private static void handle(String line) {
        PushRequest request = new PushRequest();
        request.parse(line);
        Context context = AppManager.getContext();
        if (request.command.equals("register")) {
            AppRecord app = AppManager.findRecord(request.packageName);
            if (app != null) {
                app.token = request.data;
                AppStore.updateApp(app);
                MessageSender.sendRegister(app.packageName, AppStore.getTimestamp());
                PushServiceImpl.syncServiceData(context);
            }
        } else if (request.command.equals("push")) {
            AppRecord app = AppStore.findApp(request.data);
            if (app != null) {
                request.packageName = app.packageName;
                CommandDispatcher.dispatchRequestTo(context, request, app.packageName);
            }
        }
    }

    public static synchronized void stopWork() {
        if (instance != null) {
            instance.stopped = true;
            instance.socket.close();
            notifyWorker();
        }
    }

    public static synchronized boolean isRunning() {
        return instance != null && !instance.stopped;
    }

    public static synchronized void notifyWorker() {
        if (instance != null) {
            synchronized (instance) {
                instance.notifyAll();
            }
        }
    }

    public static void notifySocket() {
        PushWorker worker = instance;
        if (worker != null && worker.socket.isConnected()) {
            try {
                worker.sendQueue();
            } catch (IOException e) {
                worker.socket.close();
            }
        }
    }

    public static void wakeUp(Context context) {
        PushWorker worker = instance;
        if (worker != null && worker.socket.isConnected()) {
            PushRequest request = new PushRequest();
            request.command = "heartbeat";
            request.packageName = context.getPackageName();
            try {
                worker.write(request.toJson());
            } catch (IOException e) {
                worker.socket.close();
            }
        } else {
            notifyWorker();
        }
    }

    public static synchronized void clearInstance() {
        stopWork();
        instance = null;
    }
}
