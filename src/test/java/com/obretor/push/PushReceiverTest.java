package com.obretor.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import unnamed.PushUtils;
import unnamed.RegistryEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class PushReceiverTest extends PushTest {
    /**
     * Calls onReceive directly, so everything the receiver does happens before this returns,
     * except work posted to the main looper.
     */
    void receive(Intent intent) {
        new PushReceiver().onReceive(app, intent);
    }

    void broadcast(String command, String packageName, String data, RegistryEntry message) {
        receive(intent("com.obretor.action.BROADCAST", command, packageName, data, message));
    }

    /**
     * With no active network, the receiver treats the device as offline.
     */
    void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Runs main-looper tasks due within 2 s; alarm and connectivity commands reach the service
     * only after this.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Before any host exists, register starts the service with data "start". Once a host is set,
     * tag commands are forwarded to it as INVOKE.
     */
    @Test
    public void registerStartsTheFirstHostsServiceAndTagsGoToTheHost() {
        broadcast("register", pkg, null, record(pkg, null));
        assertEquals("start", startedService("com.obretor.action.INVOKE").data);
        assertNotNull(AppManager.findRecord(pkg));
        AppStore.setHost(pkg);
        broadcast("add_tag", pkg, null, tags((short) 1));
        assertEquals("add_tag", startedService("com.obretor.action.INVOKE").command);
    }

    /**
     * Tag commands sent while no host is set throw "Service package error". A register while
     * offline answers code 1 instead of starting anything.
     */
    @Test
    public void offlineGivesCode1AndTagsBeforeAnyHostThrow() throws Exception {
        try {
            broadcast("delete_tag", pkg, null, tags((short) 1));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Service package error"));
        }
        offline();
        broadcast("register", pkg, null, record(pkg, null));
        assertEquals(1, result(pkg, "register").code);
    }

    /**
     * An app not yet stored gets code 4. list_tag answers with the stored tags as a JSON array, so
     * one tag 3 gives "[3]".
     */
    @Test
    public void listTagAndSuspendCommandsAnswerTheAppAndUnregisteredGetsCode4() throws Exception {
        broadcast("list_tag", pkg, null, null);
        assertEquals(4, result(pkg, "list_tag").code);
        store(pkg, null, (short) 3);
        broadcast("list_tag", pkg, null, null);
        assertEquals("[3]", result(pkg, "list_tag").data);
        broadcast("suspend_push", pkg, null, null);
        broadcast("is_suspended", pkg, null, null);
        assertEquals("true", result(pkg, "is_suspended").data);
        broadcast("resume_push", pkg, null, null);
        assertFalse(AppManager.isSuspended(pkg));
    }

    /**
     * The host's app list replaces the local one, but a suspension set on this device survives
     * even though the sync says is_suspend 0. sync_requests stores the queue string unchanged.
     */
    @Test
    public void syncFromTheHostReplacesServiceDataButKeepsOwnSuspensionAndTheQueue() {
        store(pkg, null);
        AppManager.suspendPush(pkg);
        broadcast("sync_service_data", "com.host", "{\"host\":\"com.host\",\"timestamp\":5,\"apps\":[{\"packageName\":\"com.host\",\"is_suspend\":0},{\"packageName\":\"" + pkg + "\",\"is_suspend\":0}]}", null);
        assertEquals("com.host", AppStore.getHost());
        assertNotNull(AppManager.findRecord("com.host"));
        assertTrue(AppManager.isSuspended(pkg));
        broadcast("sync_requests", "com.host", "[\"{}\"]", null);
        assertEquals("[\"{}\"]", RequestManager.getRequestData());
    }

    /**
     * The notification tag comes from the payload's "tag" and its id from the message id, so this
     * is ("x", 3). A push to a suspended app is dropped, which keeps the count at 1.
     */
    @Test
    public void pushShowsANotificationUnlessSuspended() {
        store(pkg, "t");
        broadcast("push", pkg, "t", message(3, "{\"text\":\"hi\",\"title\":\"T\",\"tag\":\"x\"}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("T", shadowOf(shadowOf(manager).getNotification("x", 3)).getContentTitle());
        AppManager.suspendPush(pkg);
        broadcast("push", pkg, "t", message(4, "{\"text\":\"hi\"}"));
        assertEquals(1, shadowOf(manager).size());
    }

    /**
     * Order matters, because each getNextStartedActivity consumes one start. openApp opens the
     * launcher activity and url opens a view of that address. An intentUri naming a component that
     * isn't exported starts nothing, while an action resolving to an exported activity is started.
     * Each click is also reported to the app and sent to the service.
     */
    @Test
    public void interceptPushOpensTheAppUrlOrIntentUriAndReportsTheClick() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = "Main";
        Intent launcher = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER").setPackage(pkg);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        broadcast("intercept_push", pkg, null, message(1, "{\"openApp\":true}"));
        assertEquals("Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        broadcast("intercept_push", pkg, null, message(2, "{\"url\":\"http://push.example/a\"}"));
        assertEquals("http://push.example/a", shadowOf(app).getNextStartedActivity().getDataString());
        ActivityInfo internal = new ActivityInfo();
        internal.packageName = pkg;
        internal.name = "Internal";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(internal);
        broadcast("intercept_push", pkg, null, message(3, "{\"intentUri\":\"intent:#Intent;component=" + pkg + "/Internal;end\"}"));
        assertNull(shadowOf(app).getNextStartedActivity());
        info.activityInfo.exported = true;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.x"), info);
        broadcast("intercept_push", pkg, null, message(3, "{\"intentUri\":\"intent:#Intent;action=com.x;end\"}"));
        assertEquals("com.x", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("{\"intentUri\":\"intent:#Intent;action=com.x;end\"}", result(pkg, "click").data);
        assertEquals("click", startedService("com.obretor.action.INVOKE").command);
    }

    /**
     * With no data, relocate just starts the service. When data names the sender itself, that
     * package is unregistered.
     */
    @Test
    public void relocateStartsTheServiceOrUnregistersTheRemovedHost() {
        broadcast("relocate_service", "com.old", null, null);
        assertEquals("start", startedService("com.obretor.action.INVOKE").command);
        broadcast("relocate_service", "com.old", "com.old", null);
        PushRequest request = startedService("com.obretor.action.INVOKE");
        assertEquals("unregister", request.command);
        assertEquals("com.old", request.data);
    }

    /**
     * STAT_ALARM goes straight to INVOKE. The WAKEUP and RETRY_CONNECT alarms reach CONTROL only
     * after idle, in the order they were received.
     */
    @Test
    public void alarmsSendTheirCommandsAndKillEndsTheProcess() {
        receive(new Intent("com.obretor.action.STAT_ALARM"));
        assertEquals("log_statistics", startedService("com.obretor.action.INVOKE").command);
        receive(new Intent("com.obretor.action.WAKEUP_ALARM"));
        receive(new Intent("com.obretor.action.RETRY_CONNECT_ALARM"));
        idle();
        assertEquals("wake_up_alarm", startedService("com.obretor.action.CONTROL").command);
        assertEquals("retry_connect", startedService("com.obretor.action.CONTROL").command);
        receive(new Intent("com.obretor.action.KILL_ALARM"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Key and value arrive encrypted. send_stat "1" on the host starts log_statistics.
     */
    @Test
    public void configureSendStatMakesTheHostLogStatistics() {
        AppStore.setHost(pkg);
        ConfigPayload config = new ConfigPayload();
        config.key = PushUtils.encryptString("send_stat");
        config.value = PushUtils.encryptString("1");
        receive(new Intent("com.obretor.action.CONFIGURE").putExtra("configure", config.toJson()));
        assertEquals("log_statistics", startedService("com.obretor.action.INVOKE").command);
    }

    /**
     * An intent with no action, and PICKUP while this app isn't the host, start nothing. Boot
     * always starts the service.
     */
    @Test
    public void pickupOnTheHostAndBootStartTheService() {
        receive(new Intent());
        receive(new Intent("com.obretor.action.PICKUP"));
        assertNull(shadowOf(app).getNextStartedService());
        AppStore.setHost(pkg);
        receive(new Intent("com.obretor.action.PICKUP"));
        assertEquals("start", startedService("com.obretor.action.INVOKE").command);
        receive(new Intent("android.intent.action.BOOT_COMPLETED"));
        assertEquals("start", startedService("com.obretor.action.INVOKE").command);
    }

    /**
     * Both changes are queued and arrive in order after idle: first online gives resume_worker,
     * then offline gives suspend_worker.
     */
    @Test
    public void connectivityChangeResumesOrSuspendsTheHostsWorker() {
        AppStore.setHost(pkg);
        receive(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        offline();
        receive(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertEquals("resume_worker", startedService("com.obretor.action.CONTROL").command);
        assertEquals("suspend_worker", startedService("com.obretor.action.CONTROL").command);
    }

    /**
     * priority 5 beats the default 1 that record() gives com.low, so this app becomes host. It
     * gets a relocate broadcast naming the removed package and unregisters that package itself.
     */
    @Test
    public void removedHostHandsOverToTheHighestPriorityAppWhichUnregistersIt() {
        install("com.low");
        store("com.old", "t1");
        store("com.low", null);
        AppRecord own = record(pkg, null);
        own.priority = 5;
        AppStore.addApp(own);
        AppStore.setHost("com.old");
        receive(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.old")));
        assertEquals(pkg, AppStore.getHost());
        PushRequest relocate = request(broadcasts("com.obretor.action.BROADCAST", pkg).get(0));
        assertEquals("com.old", relocate.data);
        PushRequest unregister = startedService("com.obretor.action.INVOKE");
        assertEquals("unregister", unregister.command);
        assertEquals("com.old", unregister.data);
    }
}
