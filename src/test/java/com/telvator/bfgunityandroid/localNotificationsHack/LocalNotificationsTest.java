/*
 * Tests local notifications. Records are stored in shared preferences under
 * "local_notif_settings", and each has an RTC alarm whose intent data path is "/" plus its id.
 * Firing an alarm posts the notification and removes its record. LocalNotificationHelper parses a
 * definitions string and schedules Life and day notifications under ids 10001 to 10003, moving
 * delivery times that fall outside 10:00–23:00. A boot broadcast sets alarms again from the stored
 * records, and settings values survive a JSON round trip. Setup fixes the default time zone so
 * local time is noon when each test starts.
 */
package com.telvator.bfgunityandroid.localNotificationsHack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.telvator.SdkTestSupport;
import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600 * 1000;
    private final TimeZone timeZone = TimeZone.getDefault();
    private Application app;
    private BFGUnityPlayerNativeActivity activity;
    private AlarmManager alarms;
    private long now;

    /** Starts the app in a time zone where it is now 12:00, inside the delivery window. */
    @Before
    public void start() throws Exception {
        SdkTestSupport.dropSdkState();
        now = System.currentTimeMillis();
        // The offset is 12 h minus the time of day in UTC, which puts local time at 12:00. For
        // example, at 03:00 UTC the offset is +9 h, and at 15:00 UTC it is −3 h. The value always
        // lies within ±12 h, which fits in an int of milliseconds.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now % (24 * HOUR)), "noon"));
        activity = Robolectric.buildActivity(BFGUnityPlayerNativeActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    private static String row(String type, long delaySeconds, String title, String message, String... debug) {
        String base64Title = Base64.encodeToString(title.getBytes(), Base64.NO_WRAP);
        String base64Message = Base64.encodeToString(message.getBytes(), Base64.NO_WRAP);
        return String.join("@@@", type, Long.toString(delaySeconds), base64Title, base64Message) + String.join("", debug);
    }

    /**
     * Rows are separated by "@@@@@". Life comes after 2 h, Day1 after 24 h and Day3 after 72 h.
     */
    private static final String DEFS = String.join("@@@@@",
            row("Life", 7200, "Lives are full", "Come back"),
            row("Day1", 24 * 3600, "Day 1", "A gift is waiting"),
            row("Day3", 3 * 24 * 3600, "Day 3", "Another gift"));

    @SuppressWarnings("unchecked")
    private List<Long> storedIds() {
        Hashtable<String, Object> stored = LocalNotificationSettings.readFromPrefs(app, "local_notif_settings", null);
        List<Long> ids = new ArrayList<>();
        for (Hashtable<String, Object> record : (Vector<Hashtable<String, Object>>) stored.get("local_notification_set")) {
            ids.add(((Number) record.get("NOTIFICATION_ATTRIBUTE_ID")).longValue());
        }
        return ids;
    }

    /**
     * Finds the alarm whose PendingIntent carries data path "/" + id, or returns null if there is
     * none.
     */
    private ScheduledAlarm alarmFor(long id) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getData().getPath().equals("/" + id)) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Sending the PendingIntent delivers the broadcast; idling the main looper lets the receiver
     * run.
     */
    private void fire(long id) throws Exception {
        alarmFor(id).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Allows 2 s of slack for times computed from the clock at call time instead of from the
     * captured now.
     */
    private static void assertAbout(long expected, long actual) {
        assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) < 2000);
    }

    @Test
    public void scheduleStoresTheRecordAndSetsAnAlarmAndCancelRemovesBoth() {
        long at = now + HOUR;
        // An explicit id of 42 is returned as is. Calls without an id get negative ids in turn:
        // −1, then −2.
        assertEquals(42, LocalNotificationManagerHackedUnityWrapper.scheduleNotification(activity, "Title", "Content", 0, 42, at, true));
        assertEquals(-1, LocalNotificationManagerHackedUnityWrapper.scheduleNotification(activity, "T", "C", 0, at + 1, true));
        assertEquals(-2, LocalNotificationManagerHackedUnityWrapper.scheduleNotification(activity, "T", "C", 0, at + 2, true));
        assertEquals(Arrays.asList(42L, -1L, -2L), storedIds());
        // The alarm is plain RTC, not a wakeup alarm, and triggers at exactly the requested time.
        assertEquals(AlarmManager.RTC, alarmFor(42).type);
        assertEquals(at, alarmFor(42).triggerAtTime);

        // Cancelling removes both the stored record and its alarm, so only −2 and one alarm
        // remain.
        LocalNotificationManagerHackedUnityWrapper.cancelNotification(42);
        LocalNotificationManagerHackedUnityWrapper.cancelNotification(-1);
        assertEquals(Collections.singletonList(-2L), storedIds());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void alarmPostsTheNotificationAndDropsItsRecordButNotAnotherPackages() throws Exception {
        LocalNotificationManagerHackedUnityWrapper.scheduleNotification(activity, "Title", "Content", 0, 7, now, true);
        LocalNotificationManagerHackedUnityWrapper.scheduleNotification(activity, "Other", "Content", 0, 8, now, true);
        fire(7);
        assertEquals("Title", posted(7).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Content", posted(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Collections.singletonList(8L), storedIds());

        // The broadcast's data names another package as its host, so the receiver ignores it:
        // nothing is posted and record 8 stays.
        app.sendBroadcast(new Intent(app, LocalNotificationBroadcastReciever.class).setData(Uri.parse("https://com.other.app/8")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(posted(8));
        assertEquals(Collections.singletonList(8L), storedIds());
    }

    @Test
    public void definitionsScheduleTheDayChain() throws Exception {
        // Init stores the definitions. ScheduleLifes(0) schedules Life as 10001 and ScheduleDays
        // schedules Day1 as 10002.
        LocalNotificationHelper.Init(DEFS);
        LocalNotificationHelper.ScheduleLifes(0);
        LocalNotificationHelper.ScheduleDays();
        assertEquals(Arrays.asList(10001L, 10002L), storedIds());
        // 24 h after noon is noon the next day, inside the window, so the time is not moved.
        assertAbout(now + 24 * HOUR, alarmFor(10002).triggerAtTime);

        // Firing Day1 posts it and schedules Day3 as 10003 at 72 h. It also removes Life's record
        // and alarm, leaving only 10003.
        fire(10002);
        assertEquals("Day 1", posted(10002).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Collections.singletonList(10003L), storedIds());
        assertNull(alarmFor(10001));
        assertAbout(now + 72 * HOUR, alarmFor(10003).triggerAtTime);

        LocalNotificationHelper.UnscheduleAll();
        assertTrue(storedIds().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // DeleteDefs removes NOTIFICATIONS_DEFS from the "NOTIFICATIONS" preferences.
        LocalNotificationHelper.DeleteDefs();
        assertNull(app.getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE).getString("NOTIFICATIONS_DEFS", null));
    }

    @Test
    public void rebootSetsEveryStoredAlarmAgain() throws Exception {
        LocalNotificationManagerHackedUnityWrapper.scheduleNotification(activity, "A", "a", 0, now + HOUR, true);
        LocalNotificationManagerHackedUnityWrapper.scheduleNotification(activity, "B", "b", 0, now + 2 * HOUR, true);
        // getNextScheduledAlarm removes each alarm it returns, so the loop empties the alarm list.
        while (shadowOf(alarms).getNextScheduledAlarm() != null) {
            // the reboot drops every alarm
        }
        // In-memory SDK state is dropped, so only the stored records can bring the alarms back.
        SdkTestSupport.dropSdkState();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now + HOUR, alarmFor(-1).triggerAtTime);
        assertEquals(now + 2 * HOUR, alarmFor(-2).triggerAtTime);
    }

    @Test
    public void scheduleMovesTimesOutsideTenToTwentyThreeToTheNextTen() {
        // From noon, 20 h later is 08:00 and 11.5 h later is 23:30: both move to 10:00 the next day.
        for (long delaySeconds : new long[] {20 * 3600, 23 * 1800}) {
            // 20 h after noon is 08:00, and 23 × 1800 s = 11.5 h is 23:30. Both move to 10:00 the
            // next day, which is now + 22 h.
            LocalNotificationHelper.Init(row("Life", delaySeconds, "L", "l"));
            LocalNotificationHelper.ScheduleLifes(0);
            assertAbout(now + 22 * HOUR, alarmFor(10001).triggerAtTime);
        }
        LocalNotificationHelper.Init(row("Life", 2 * 3600, "L", "l"));
        // ScheduleLifes(90) adds 90 s to the 2 h delay. 14:01:30 is inside the window, so it
        // stays.
        LocalNotificationHelper.ScheduleLifes(90);
        assertAbout(now + 2 * HOUR + 90 * 1000, alarmFor(10001).triggerAtTime);
    }

    @Test
    public void definitionsParseDebugRowsAndLogRowsWithAWrongFieldCount() {
        // With the "@@@1" debug field, the Life and Day3 alarms fall about 7 s and 45 s after now,
        // instead of hours or days later.
        LocalNotificationHelper.Init(String.join("@@@@@",
                row("Life", 7200, "L", "l", "@@@1"), row("Day3", 3 * 24 * 3600, "D", "d", "@@@1")));
        LocalNotificationHelper.ScheduleLifes(0);
        // Schedule places Day3 directly under id 10003, without a Day1 before it.
        LocalNotificationHelper.Schedule(LocalNotificationType.Day3, 0);
        assertAbout(now + 7000, alarmFor(10001).triggerAtTime);
        assertAbout(now + 45000, alarmFor(10003).triggerAtTime);

        // This row has only three fields, so Init logs "Wrong fields count: 3" under the Logger
        // tag.
        LocalNotificationHelper.Init("Life@@@60@@@TA==");
        assertTrue(ShadowLog.getLogsForTag("Logger").stream().anyMatch(log -> log.msg.contains("Wrong fields count: 3")));
    }

    @Test
    public void numbersStoredAsStringsAreReadWhole() {
        // 1767225600000 exceeds the int range, so getLong must parse the whole string as a long.
        LocalNotificationSettings.set("fire_date", "1767225600000");
        LocalNotificationSettings.set("ratio", "2.5");
        assertEquals(1767225600000L, LocalNotificationSettings.getLong("fire_date", 0));
        assertEquals(2.5, LocalNotificationSettings.getDouble("ratio", 0), 0);
    }

    @Test
    public void settingsSurviveTheJsonRoundTrip() {
        Hashtable<String, Object> record = new Hashtable<>();
        record.put("id", -3L);
        record.put("autoCancel", true);
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("records", new Vector<>(Collections.singletonList(record)));
        table.put("names", new Vector<>(Arrays.asList("a", "b")));
        table.put("none", new Vector<>());
        table.put("title", "Hi");

        // Writes the table to JSON and reads it back. The long id comes back as a number, the
        // boolean as Boolean, and the vectors, including the empty one, as Vectors.
        Hashtable<String, Object> read = LocalNotificationSettings.readFromJSON(LocalNotificationSettings.writeToJSON(table), null);
        Hashtable<?, ?> readRecord = (Hashtable<?, ?>) ((Vector<?>) read.get("records")).get(0);
        assertEquals(-3L, ((Number) readRecord.get("id")).longValue());
        assertEquals(true, readRecord.get("autoCancel"));
        assertEquals(Arrays.asList("a", "b"), read.get("names"));
        assertEquals(new Vector<>(), read.get("none"));
        assertEquals("Hi", read.get("title"));
        // A top-level JSON array is read into the table under the key "unnamed-array".
        assertEquals(Arrays.asList("x"), LocalNotificationSettings.readFromJSON("[\"x\"]", null).get("unnamed-array"));
    }
}
