package com.telvator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgInterstitials.WhiteList;
import com.telvator.bfglib.bfgInterstitials.WhiteListManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;
import com.telvator.bfgunityandroid.localNotificationsHack.LocalNotificationHelper;
import com.telvator.bfgunityandroid.localNotificationsHack.LocalNotificationManager;
import com.telvator.bfgunityandroid.localNotificationsHack.LocalNotificationSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: dropping the SDK's in-memory state as a new process would have it (the
 * app's files stay), the settings file written before a start, and waiting for the main looper and
 * the network.
 */
public final class SdkTestSupport {
    /** Records the names of the notifications it observes. */
    public static class Recorder {
        public final List<String> names = Collections.synchronizedList(new ArrayList<String>());

        public void record(NSNotification notification) {
            names.add(notification.getName());
        }
    }

    public static void dropSdkState() throws Exception {
        Object scheduler = field(WhiteListManager.class, "mScheduler").get(WhiteListManager.INSTANCE);
        if (scheduler != null) {
            ((ExecutorService) scheduler).shutdownNow();
        }
        setStatic(bfgManager.class, "sBaseContext", null);
        setStatic(bfgSettings.class, "sharedInstance", null);
        setStatic(bfgGameTokenManager.class, "sInstance", null);
        setStatic(WhiteList.class, "sWhiteList", null);
        setStatic(WhiteList.class, "sWhiteListUpdatedDtm", 0L);
        setStatic(LocalNotificationManager.class, "sSharedInstance", null);
        setStatic(LocalNotificationSettings.class, "sharedInstance", null);
        setStatic(LocalNotificationHelper.class, "sContext", null);
        ((Map<?, ?>) field(LocalNotificationHelper.class, "Defs").get(null)).clear();
        setStatic(BFGUnityPlayerNativeActivity.class, "sCurrentInstance", null);
        ((List<?>) field(NSNotificationCenter.class, "mObservers").get(NSNotificationCenter.defaultCenter())).clear();
    }

    /** Writes the SDK's settings file, as an earlier run of the app would have left it. */
    public static void writeSettingsFile(Map<String, Object> values) {
        LocalNotificationSettings.writeToPrefs(RuntimeEnvironment.getApplication(), "bfg_settings", new Hashtable<>(values));
    }

    /** Runs the main looper, with real time for the network, until done or 10 s have passed. */
    public static boolean settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs the main looper for the given real time. */
    public static void settleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        settle(() -> System.currentTimeMillis() >= end);
    }

    public static Object getField(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
