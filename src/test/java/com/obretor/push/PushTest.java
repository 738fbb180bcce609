package com.obretor.push;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;

import pushserver.PushServer;
import unnamed.PushMessage;
import unnamed.PushResult;
import unnamed.PushUtils;
import unnamed.RegistryEntry;
import unnamed.ShortKeyedSet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class PushTest {
    Application app = RuntimeEnvironment.getApplication();
    String pkg = app.getPackageName();
    PushServer server;

    /**
     * Binds AppManager to this test's application before each test.
     */
    @Before
    public void initStore() {
        AppManager.init(app);
    }

    /**
     * Closing the server frees its port for the next test.
     */
    @After
    public void closeServer() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Every command travels as one encrypted JSON PushRequest in the "com.obretor.PAYLOAD" extra;
     * request() reads it back.
     */
    static Intent intent(String action, String command, String packageName, String data, RegistryEntry message) {
        PushRequest request = new PushRequest();
        request.command = command;
        request.packageName = packageName;
        request.data = data;
        request.message = message;
        return new Intent(action).putExtra("com.obretor.PAYLOAD", PushUtils.encryptString(request.toJson()));
    }

    /**
     * The default priority is 1, and tests raise it where a handover must pick one app.
     */
    static AppRecord record(String packageName, String token, Short... tags) {
        AppRecord record = new AppRecord();
        record.packageName = packageName;
        record.token = token;
        record.priority = 1;
        record.tags = new ArrayList<Short>(Arrays.asList(tags));
        return record;
    }

    static ShortKeyedSet tags(Short... values) {
        ShortKeyedSet set = new ShortKeyedSet();
        set.values = Arrays.asList(values);
        return set;
    }

    static PushMessage message(long id, String payload) {
        PushMessage message = new PushMessage();
        message.id = id;
        message.payload = payload;
        return message;
    }

    AppRecord store(String packageName, String token, Short... tags) {
        AppRecord record = record(packageName, token, tags);
        AppStore.addApp(record);
        return record;
    }

    void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static PushRequest request(Intent intent) {
        PushRequest request = new PushRequest();
        request.parse(intent.getStringExtra("com.obretor.PAYLOAD"));
        return request;
    }

    /**
     * Consumes the next service start and fails if its action differs, so assertions must follow
     * the order in which the starts were made.
     */
    PushRequest startedService(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null || !action.equals(intent.getAction())) {
            fail("no " + action + " service start: " + intent);
        }
        return request(intent);
    }

    /**
     * Worker threads can add broadcasts while the list is being read; on
     * ConcurrentModificationException the scan starts over.
     */
    List<Intent> broadcasts(String action, String packageName) {
        while (true) {
            try {
                List<Intent> found = new ArrayList<Intent>();
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    if (action.equals(intent.getAction()) && (packageName == null || packageName.equals(intent.getPackage()))) {
                        found.add(intent);
                    }
                }
                return found;
            } catch (ConcurrentModificationException e) {
            }
        }
    }

    /**
     * Polls up to 100 × 100 ms, about 10 s, and idles the main looper so posted work runs. When
     * several results match, the last one broadcast wins.
     */
    PushResult result(String packageName, String command) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            PushResult found = null;
            for (Intent intent : broadcasts("com.obretor.action.RECEIVE", packageName)) {
                PushResult result = new PushResult();
                result.parse(intent.getStringExtra("com.obretor.PAYLOAD"));
                if (result.command.equals(command)) {
                    found = result;
                }
            }
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no " + command + " result for " + packageName);
    }
}
