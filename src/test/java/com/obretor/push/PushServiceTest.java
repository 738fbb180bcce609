package com.obretor.push;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pushserver.PushServer;
import unnamed.CrashReporter;
import unnamed.PushResult;
import unnamed.PushWorker;
import unnamed.RegistryEntry;
import unnamed.ShortKeyedSet;
import unnamed.SingleInstanceLock;
import unnamed.StatisticRecord;
import unnamed.StatisticsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushServiceTest extends PushTest {
    ServiceController<PushService> controller;

    /**
     * Destroying the service frees the single-instance lock, so the next test's service can take
     * it.
     */
    @After
    public void destroyService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    void create() {
        controller = Robolectric.buildService(PushService.class).create();
    }

    /**
     * Calls onStartCommand directly, skipping the system's delivery of started services.
     */
    void send(Intent intent) {
        controller.get().onStartCommand(intent, 0, 0);
    }

    /**
     * Feeds every service start the receiver queued into this service, in queue order, acting as
     * the system would.
     */
    void sendStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            send(intent);
        }
    }

    void invoke(String command, String packageName, String data, RegistryEntry message) {
        send(intent("com.obretor.action.INVOKE", command, packageName, data, message));
    }

    void control(String command) {
        send(intent("com.obretor.action.CONTROL", command, pkg, null, null));
    }

    List<String> alarms() {
        List<String> actions = new ArrayList<String>();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    List<String> broadcastCommands() {
        List<String> commands = new ArrayList<String>();
        for (Intent intent : broadcasts("com.obretor.action.BROADCAST", null)) {
            commands.add(request(intent).command);
        }
        return commands;
    }

    /**
     * com.gone isn't installed, so it is dropped, while the installed com.other gets a PICKUP. The
     * service starts itself and installs CrashReporter. A second instance can't take the lock, so
     * it deletes the daemon script and stops itself on its first command.
     */
    @Test
    public void createDropsRemovedAppsWakesOthersStartsDaemonAndLocksOutASecondService() {
        install("com.other");
        store("com.gone", null);
        store("com.other", null);
        store(pkg, null);
        create();
        assertNull(AppManager.findRecord("com.gone"));
        assertNotNull(AppManager.findRecord("com.other"));
        assertEquals(1, broadcasts("com.obretor.action.PICKUP", "com.other").size());
        assertEquals(pkg, shadowOf(app).getNextStartedService().getComponent().getPackageName());
        File script = new File(app.getFilesDir(), "obretor_daemon.sh");
        assertTrue(script.exists());
        assertSame(CrashReporter.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        PushService second = Robolectric.buildService(PushService.class).create().get();
        assertFalse(script.exists());
        second.onStartCommand(new Intent("com.obretor.action.CONTROL"), 0, 0);
        assertTrue(shadowOf(second).isStoppedBySelf());
    }

    /**
     * CONTROL starts the link only with both a network and at least one stored app.
     */
    @Test
    public void startWithNetworkAndAnAppStartsLinkAlarmsAndScreenReceiver() {
        store(pkg, null);
        create();
        send(new Intent("com.obretor.action.CONTROL"));
        assertTrue(PushWorker.isRunning());
        assertTrue(alarms().containsAll(Arrays.asList("com.obretor.action.WAKEUP_ALARM", "com.obretor.action.STAT_ALARM")));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    /**
     * The first CONTROL runs with no apps and the last with no network; neither may start the
     * worker or schedule alarms.
     */
    @Test
    public void startWithoutAppsOrNetworkStartsNothing() {
        create();
        send(new Intent());
        send(new Intent("com.obretor.action.CONTROL"));
        store(pkg, null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(new Intent("com.obretor.action.CONTROL"));
        assertFalse(PushWorker.isRunning());
        assertTrue(alarms().isEmpty());
    }

    /**
     * The first registering app becomes host. A new app gets its token from the server and stores
     * it, and the host broadcasts sync_service_data. Each register, even a repeat, answers once
     * more.
     */
    @Test
    public void registerMakesTheFirstAppHostAndANewAppGetsItsTokenFromTheServer() throws Exception {
        server = new PushServer();
        store(pkg, null);
        create();
        invoke("register", pkg, "start", record(pkg, null));
        assertEquals(pkg, AppStore.getHost());
        result(pkg, "register");
        invoke("register", "com.other", null, record("com.other", null));
        PushResult result = result("com.other", "register");
        assertEquals(0, result.code);
        assertEquals(server.tokens.get("com.other"), result.data);
        assertEquals(result.data, AppManager.findRecord("com.other").token);
        assertTrue(broadcastCommands().contains("sync_service_data"));

        int results = broadcasts("com.obretor.action.RECEIVE", "com.other").size();
        invoke("register", "com.other", null, record("com.other", null));
        assertEquals(results + 1, broadcasts("com.obretor.action.RECEIVE", "com.other").size());
    }

    /**
     * 10 stored plus 7 new tags makes 17, over the limit of 16, so the service answers code 2 and
     * stores nothing. The data lists the rejected tags; only its length is compared, because their
     * order isn't fixed.
     */
    @Test
    public void addTagOverSixteenGivesCode2AndAnUnregisteredAppCode4() throws Exception {
        store(pkg, "t1", (short) 1, (short) 2, (short) 3, (short) 4, (short) 5, (short) 6, (short) 7, (short) 8, (short) 9, (short) 10);
        create();
        invoke("add_tag", pkg, null, tags((short) 11, (short) 12, (short) 13, (short) 14, (short) 15, (short) 16, (short) 17));
        PushResult result = result(pkg, "add_tag");
        assertEquals(2, result.code);
        assertEquals("[17,16,15,14,13,12,11]".length(), result.data.length());
        assertEquals(10, AppManager.findRecord(pkg).tags.size());
        invoke("add_tag", "com.none", null, tags((short) 1));
        assertEquals(4, result("com.none", "add_tag").code);
    }

    /**
     * The server receives the app token as the set key. A tag that isn't stored gives code 3.
     */
    @Test
    public void deleteTagReachesTheServerAndTagsNotStoredGiveCode3() throws Exception {
        server = new PushServer();
        store(pkg, "t1", (short) 1, (short) 2);
        create();
        invoke("delete_tag", pkg, null, tags((short) 1));
        assertEquals("t1", ((ShortKeyedSet) server.await("delete_tag").message).key);
        assertEquals(Arrays.asList((short) 2), AppManager.findRecord(pkg).tags);
        invoke("delete_tag", pkg, null, tags((short) 9));
        assertEquals(3, result(pkg, "delete_tag").code);
    }

    /**
     * data names the app to drop, and the server receives that app's token, t2, not the sender's.
     */
    @Test
    public void unregisterReachesTheServerAndDropsTheApp() throws Exception {
        server = new PushServer();
        install("com.other");
        store(pkg, "t0");
        store("com.other", "t2");
        create();
        invoke("unregister", pkg, "com.other", null);
        assertEquals("t2", server.await("unregister").data);
        assertNull(AppManager.findRecord("com.other"));
        assertTrue(broadcastCommands().contains("sync_service_data"));
    }

    @Test
    public void clickReachesTheServer() throws Exception {
        server = new PushServer();
        store(pkg, "t0");
        create();
        invoke("click", pkg, null, message(5, "{}"));
        assertEquals("{\"id\":5}", server.await("click").message.toJson());
    }

    /**
     * A crash caught by CrashReporter is saved as a statistic, sent by log_statistics, and then
     * removed from the store.
     */
    @Test
    public void logStatisticsSendsSavedCrashesAndEmptiesTheStore() throws Exception {
        server = new PushServer();
        store(pkg, "t0");
        create();
        CrashReporter.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        invoke("log_statistics", pkg, null, null);
        assertTrue(server.await("log_statistics").data.contains("boom"));
        assertFalse(StatisticsStore.load(app, new StatisticRecord()));
    }

    /**
     * After suspend_worker, the link must come back on resume_worker before the click can reach
     * the server.
     */
    @Test
    public void suspendDropsTheLinkResumeBringsItBackAndWakeUpSendsAHeartbeat() throws Exception {
        server = new PushServer();
        store(pkg, null);
        create();
        send(new Intent("com.obretor.action.CONTROL"));
        server.await("register");
        control("suspend_worker");
        assertFalse(PushWorker.isRunning());
        control("resume_worker");
        invoke("click", pkg, null, message(1, "{}"));
        server.await("click");
        control("wake_up_alarm");
        assertEquals(pkg, server.await("heartbeat").packageName);
    }

    /**
     * No server is listening at first, so the connect fails and RETRY_CONNECT_ALARM gets
     * scheduled; the loop waits up to 10 s for it. restart_watchdog writes the daemon script
     * again.
     */
    @Test
    public void retryConnectReconnectsAfterTheServerWasDownAndRestartWatchdogRewritesTheDaemon() throws Exception {
        store(pkg, null);
        create();
        send(new Intent("com.obretor.action.CONTROL"));
        for (int i = 0; i < 100 && !alarms().contains("com.obretor.action.RETRY_CONNECT_ALARM"); i++) {
            Thread.sleep(100);
        }
        server = new PushServer();
        control("retry_connect");
        assertEquals(pkg, server.await("register").packageName);
        File script = new File(app.getFilesDir(), "obretor_daemon.sh");
        script.delete();
        control("restart_watchdog");
        assertTrue(script.exists());
    }

    /**
     * After destroy, a fresh lock must succeed, proving port 7709 was released.
     */
    @Test
    public void destroyReleasesTheLockAndStopsTheLink() {
        store(pkg, null);
        create();
        send(new Intent("com.obretor.action.CONTROL"));
        controller.destroy();
        controller = null;
        assertFalse(PushWorker.isRunning());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        SingleInstanceLock lock = new SingleInstanceLock();
        assertTrue(lock.tryAcquire());
        lock.release();
    }

    /**
     * Runs end to end through the receiver, the service and the server. Notifications are posted
     * from the worker thread, so the loop waits up to 10 s and idles the main looper.
     */
    @Test
    public void appRegistersTagsAndShowsAPushFromTheServer() throws Exception {
        server = new PushServer();
        create();
        new PushReceiver().onReceive(app, intent("com.obretor.action.BROADCAST", "register", pkg, null, record(pkg, null)));
        sendStarted();
        String token = result(pkg, "register").data;
        new PushReceiver().onReceive(app, intent("com.obretor.action.BROADCAST", "add_tag", pkg, null, tags((short) 7)));
        sendStarted();
        assertEquals(token, ((ShortKeyedSet) server.await("add_tag").message).key);
        server.push(token, message(9, "{\"text\":\"hello\"}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && manager.getActiveNotifications().length == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("hello", shadowOf(manager.getActiveNotifications()[0].getNotification()).getContentText());
    }
}
