package com.telvator.bfgunityandroid.localNotificationsHack;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvator.bfglib.bfgNotification;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Schedules and cancels local notifications. Each scheduled notification is stored in
 * LocalNotificationSettings and fired through an AlarmManager alarm. For reference:
 * - Notification attributes include the following elements:
 * -- Id       (a numerical value; ids assigned by this class are less than 0)
 * -- Title
 * -- Content
 * -- Icon resource id
 * -- Intent   (stored as a URI string; used to re-launch the application)
 * -- Fire date (epoch time in milliseconds)
 * -- Auto cancel flag
 * - Scheduling a notification with an Id that is already scheduled cancels and replaces
 *   the previous notification with that Id.
 */
public class LocalNotificationManager
{
    // Constants
    protected static final String TAG = "LocalNotificationsHack";
    // Notification attribute hashtable tags
    private final static String ALARM_INTENT_ATTRIBUTE_NOTIFICATION     = "ALARM_INTENT_ATTRIBUTE_NOTIFICATION";
    /**
     * Keys of each stored notification record. They are written into the persisted settings file,
     * so renaming one makes records saved under the old name unreadable.
     */
    private final static String NOTIFICATION_ATTRIBUTE_ID               = "NOTIFICATION_ATTRIBUTE_ID";
    private final static String NOTIFICATION_ATTRIBUTE_TITLE            = "NOTIFICATION_ATTRIBUTE_TITLE";
    private final static String NOTIFICATION_ATTRIBUTE_CONTENT          = "NOTIFICATION_ATTRIBUTE_CONTENT";
    private final static String NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID = "NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID";
    private final static String NOTIFICATION_ATTRIBUTE_INTENT_STRING    = "NOTIFICATION_ATTRIBUTE_INTENT_STRING";
    private final static String NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS = "NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS";
    private final static String NOTIFICATION_ATTRIBUTE_AUTOCANCEL       = "NOTIFICATION_ATTRIBUTE_AUTOCANCEL";

    // Singleton stuff
    protected static LocalNotificationManager sSharedInstance = null;
    
    /**
     * Initializes the LocalNotificationManager if it is not already initialized. This method is
     * idempotent and thread-safe. Note that this method MUST be called with a non-null
     * Context object the first time it is called.
     *
     * @param context a non-null Context object
     * @return a boolean indicating whether the manager was successfully initialized
     */
    public static synchronized boolean initializeWithContext(Context context) {
        // Returns true both for a fresh setup and when an instance already exists. It returns
        // false only for a null context on first use.
        boolean result = true;
        if (sSharedInstance != null) {
            bfgLog.d(TAG, "Skipping bfgLocalNotificationManager initialization: "
            +"Already initialized.");
        }
        else {
            if (context == null) {
                bfgLog.d(TAG, "Skipping bfgLocalNotificationManager initialization: "
                +"Non-null context argument required.");
                result = false;
            }
            else {
                sSharedInstance = new LocalNotificationManager(context);
                bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
            }
        }
        return result;
    }

    /**
     * Shared instance accessor method. If the LocalNotificationManager has not been initialized via
     * initializeWithContext(context), then nil reference is returned.
     *
     * @return the shared instance of LocalNotificationManager, or nil if the LocalNotificationManager has not been initialized.
     */
    public static LocalNotificationManager sharedInstance() {
        return sSharedInstance;
    }

    /**
     * De-initializes the LocalNotificationManager. Calling methods on the LocalNotificationManager
     * library after the destroy() method has been called has undefined consequences. This
     * method is idempotent and safe to call more than once.
     */
    public static synchronized void destroy() {
        if (sSharedInstance != null) {
            // onDestroy writes the store before the reference is dropped. Without that, in-memory
            // changes to the notification set could be lost.
            sSharedInstance.onDestroy();
            sSharedInstance = null;
        }
    }

    // Private instance data and methods
    private Context mContext;
    protected String mApplicationPackageName;
    /**
     * The next id that the sequence overload will hand out. It starts at -1 and only decreases, so
     * generated ids stay negative.
     */
    protected long mLocalNotificationSequenceId = -1;

    /**
     * This is the same Vector object held in LocalNotificationSettings under
     * "local_notification_set". Adding or removing records here and then calling
     * LocalNotificationSettings.write() persists them without calling set() again.
     */
    protected Vector<Hashtable<String, Object>> mLocalNotificationSet = null;

    protected void onDestroy() {
        // Ensure the notification store data file has been written
        LocalNotificationSettings.write();
    }

    /**
     * Constructor. The Context provided will be used to access shared resources of the
     * application for the entire service lifecycle.
     *
     * @param context The context in which this service must operate.
     */
    protected  LocalNotificationManager( Context context ) {
        mContext = context;
        // With a null context the instance is left with a null set and package name.
        // initializeWithContext never builds one that way.
        if (mContext == null) {
            bfgLog.e(TAG, "Internal error: bfgLocalNotificationManager constructor needs a non-null working context.");
            return;
        }
        mApplicationPackageName = mContext.getPackageName();
        LocalNotificationSettings.initialize(mContext);
        mLocalNotificationSequenceId = LocalNotificationSettings.getLong("local_notification_sequence_id",-1);
        // getDictionaryArray returns the default for an empty stored list or one whose first
        // element is not a Hashtable. In both cases a new empty Vector replaces it below.
        mLocalNotificationSet =
                LocalNotificationSettings.getDictionaryArray("local_notification_set",null);
        if (mLocalNotificationSet == null) {
            mLocalNotificationSet = new Vector<Hashtable<String, Object>>();
            LocalNotificationSettings.set("local_notification_set", mLocalNotificationSet);
        }
    }

    protected void submitNotificationInternal(String title, String msg, int iconResId, int notificationId, Intent intent, boolean isAutoCancel) {
        PendingIntent resultPendingIntent = null;
        if (intent != null) {
            // This adds the extra to the caller's Intent object itself, not to a copy.
            intent.putExtra("openedFromLocal", true);
            // Request code 0 is shared by every notification. Intents that compare equal therefore
            // map to one PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras with the
            // latest ones.
            resultPendingIntent =
                PendingIntent.getActivity(mContext,
                        0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        bfgNotification.submitNotification(mContext, notificationId, title, msg, bfgViewUtil.getNotificationSmallIconId(mContext), iconResId, null, null, null, resultPendingIntent, isAutoCancel);
    }

    // Builds the broadcast PendingIntent used for the alarm of a local notification. The intent
    // data is a URI of the form https://<application package name>/<notification id>, so the
    // receiver can tell which application set the alarm and which notification it belongs to.
    protected PendingIntent getPendingIntentFromId(long notificationId) {
        String nIdAsString = Long.toString(notificationId);

        Uri.Builder uri_builder = new Uri.Builder();
        uri_builder.scheme("https").authority(mApplicationPackageName).appendPath(nIdAsString);
        Intent alarmIntent = new Intent(mContext, LocalNotificationBroadcastReciever.class);
        alarmIntent.setData(uri_builder.build());
        // Request code 0 and the same receiver class for every alarm. Only the data URI tells
        // alarms apart, so each id gets its own PendingIntent, and re-arming an id replaces its
        // earlier alarm.
        return PendingIntent.getBroadcast(mContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void setNotificationAlarm(Hashtable<String, Object> notification_hashtable) {
        if (notification_hashtable == null) {
            bfgLog.d(TAG, "setNotificationAlarm was called with a null argument");
            return;
        }
        // Both values are read through Number, so a record works whether the value was boxed as
        // Long or as Integer. A record missing either key throws here.
        long notificationId = ((Number)notification_hashtable.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
        long epochTimeInMilliseconds = ((Number)notification_hashtable.get(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS)).longValue();

        PendingIntent pintent = getPendingIntentFromId(notificationId);
        AlarmManager alarm_manager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device. A fire time already in the past makes the alarm go
        // off right away.
        alarm_manager.set(AlarmManager.RTC,epochTimeInMilliseconds,pintent);
    }

    /**
     * Re-arms every stored record. Because alarms are keyed by id, an id that is already armed is
     * replaced rather than doubled.
     */
    protected void setAllNotificationAlarms() {

        if (mLocalNotificationSet != null) {
            Iterator<Hashtable<String, Object>> iter = mLocalNotificationSet.iterator();
            while(iter.hasNext()) {
                Hashtable<String, Object> hashtable_notification = iter.next();
                if ( hashtable_notification != null) {
                    setNotificationAlarm(hashtable_notification);
                }
            }
        }
    }

    /**
     * Linear search that returns the first record with a matching id, or null. Every non-null
     * record must hold an id, or the unboxing below throws.
     */
    protected Hashtable<String, Object> findNotification(long searchNotificationId) {
        if (mLocalNotificationSet != null) {
            Iterator<Hashtable<String, Object>> iter = mLocalNotificationSet.iterator();
            while(iter.hasNext()) {
                Hashtable<String, Object> hashtable_notification = iter.next();
                if ( hashtable_notification != null) {
                    long matchNotificationIdLong = ((Number)hashtable_notification.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
                    if ( searchNotificationId == matchNotificationIdLong) {
                        return hashtable_notification;
                    }
                }
            }
        }
        else {
            bfgLog.d(TAG, "findNotification skipping notification search: mLocalNotificationSet is null");
        }
        return null;
    }

    protected void processAlarmIntent(Intent alarmIntent) {
        //-------------------------------------------------------
        // First, ensure the alarm was set by this application
        //-------------------------------------------------------
        Uri uriData = alarmIntent.getData();
        // Alarms from other applications are ignored. The check depends on getPendingIntentFromId
        // putting the package name in the authority.
        String pendingIntentAuthority = uriData.getAuthority();
        if (!mApplicationPackageName.equalsIgnoreCase(pendingIntentAuthority)) { 
            bfgLog.d(TAG, "Skipping processing of alarm intent: "
                    + "The alarm was not set by this application.");
        }
        else {
            // getPath() gives "/<id>", e.g. "/-3". Dropping the first character leaves "-3" for
            // parsing.
            String notificationId = uriData.getPath();       // Get the path from the URI intent data field
            notificationId = notificationId.substring(1);    // Trim off the leading / that comes from the path component

            long nIdAsNumber = Long.parseLong(notificationId);
            //---------------------------------------------------------------------------
            // Next, retrieve this notification from the persistent hashtable of alarms
            //---------------------------------------------------------------------------
            Hashtable<String, Object> hashtable_notification = findNotification(nIdAsNumber);
            // The record may already be gone because it was cancelled or fired. Nothing is posted
            // in that case.
            if (hashtable_notification == null) {
                bfgLog.d(TAG, "processAlarmIntent failed to find matching notification.");
            }
            else {
                //------------------------
                // Read the parameters
                //------------------------
                String title = (String)hashtable_notification.get(NOTIFICATION_ATTRIBUTE_TITLE);
                String content = (String) hashtable_notification.get(NOTIFICATION_ATTRIBUTE_CONTENT);
                // These unboxing casts need the icon id and auto-cancel flag to be present. A
                // missing value throws a NullPointerException.
                int iconResourceId = (Integer) hashtable_notification.get(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID);
                String intent_as_string = (String) hashtable_notification.get(NOTIFICATION_ATTRIBUTE_INTENT_STRING);
                boolean auto_cancel = (Boolean) hashtable_notification.get(NOTIFICATION_ATTRIBUTE_AUTOCANCEL);
                //----------------------------------
                // Decide what the payload will be
                //----------------------------------
                Intent developerIntent = null;
                // An empty string marks a notification scheduled without a launch intent. A parse
                // failure leaves developerIntent null, and the notification is then posted without
                // a content intent.
                if (!intent_as_string.equalsIgnoreCase("")) {
                    try {
                        developerIntent = Intent.parseUri(intent_as_string,0); 
                    }
                    catch (URISyntaxException e) {
                    bfgLog.d(TAG, "Error parsing string representation of developer-provided notification intent");
                    }
                }
                else {
                    // With no stored launch intent, a tap launches the application.
                    developerIntent = mContext.getPackageManager().getLaunchIntentForPackage(mApplicationPackageName);
                }
                //----------------------------------------
                // Submit notification to notification bar
                //----------------------------------------
                int notificationIdAsInt = Integer.parseInt(notificationId);
                // The id must fit in an int, or the Integer.parseInt just above throws before
                // posting. Generated negative ids fit.
                submitNotificationInternal(title, content, iconResourceId, notificationIdAsInt, developerIntent, auto_cancel);
                //----------------------------------------
                // Remove this Notification from storage
                //----------------------------------------
                mLocalNotificationSet.remove(hashtable_notification);
                // Save updated list of local notifications in preferences
                LocalNotificationSettings.write();
            }
        }
    }
    /**
     * Cancels one previously scheduled and pending local notification. If the parameter
     * notificationId does not reference a currently pending notification, then no action
     * is taken on the stored notifications and no errors are reported to the caller.
     *
     * @param notificationId - id of the notification to cancel
     */
    public void cancelNotification(long notificationId) {
        // Remove the alarm from Android subsystem
        PendingIntent pintent = getPendingIntentFromId(notificationId);
        // The alarm is cancelled even if no record exists. Matching is by intent equality, so only
        // the id in the URI has to agree.
        AlarmManager alarm_manager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        alarm_manager.cancel(pintent);
        // Remove the notification from the local notifications persistent store, if the Id matches
        Hashtable<String, Object> cancelled_notification_record = findNotification(notificationId);
        if (cancelled_notification_record != null) {
            mLocalNotificationSet.remove(cancelled_notification_record);
            // Save updated list of local notifications in preferences
            LocalNotificationSettings.write();
        }
        // Remove the notification from the notification bar, if present
        NotificationManager notification_manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification bar ids are ints, so ids outside the int range are truncated here.
        notification_manager.cancel((int)notificationId);
    }

    /**
     * Submits a new notification to be scheduled. Cancels any previous notification that
     * was scheduled under the same Id value.
     *
     * @param title the scheduled notification's title to show when on screen
     * @param content the scheduled notification's content to show when on screen
     * @param icon_resource_id the resource id of the notification's icon
     * @param notificationId the id of the notification
     * @param launchIntent the intent that will be used to re-launch the application when
     * the notification is touched; may be null
     * @param epochTimeInMilliseconds the time, in epoch milliseconds, at which the notification is displayed
     * @param autoCancel whether the notification is dismissed when touched
     * @return long - the notification id
     */
    public long scheduleNotification(String title, String content, int icon_resource_id, long notificationId, Intent launchIntent, long epochTimeInMilliseconds, boolean autoCancel) {
        // Cancel existing alarm, replace with notification parameters passed in
        cancelNotification(notificationId);

        // An empty string stands for "no launch intent". processAlarmIntent depends on this
        // marker.
        String intent_as_string = "";
        if (launchIntent != null) {
            intent_as_string = launchIntent.toUri(0);
        }
        Hashtable<String, Object> new_notification_hashtable = new Hashtable<String, Object>();

        // Values are stored boxed: the id and time as Long, the icon as Integer, auto-cancel as
        // Boolean. processAlarmIntent casts them back in those forms.
        new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_ID,notificationId);
        new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_TITLE,title);
        new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_CONTENT,content);
        new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID,icon_resource_id);
        new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_INTENT_STRING,intent_as_string);
        new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS,epochTimeInMilliseconds);
        new_notification_hashtable.put(NOTIFICATION_ATTRIBUTE_AUTOCANCEL,autoCancel);
        // Add this notification to the persistent list of local notifications
        mLocalNotificationSet.add(new_notification_hashtable);
        // Save updated list of local notifications in preferences
        LocalNotificationSettings.write();
        // Set the alarm
        setNotificationAlarm(new_notification_hashtable);
        // Returns the id it was given, so the caller can cancel the notification later.
        return notificationId;
    }

    /**
     * Submits a new notification to be scheduled under the next id of the local notification
     * sequence, which counts down from -1.
     *
     * @param title the scheduled notification's title to show when on screen
     * @param content the scheduled notification's content to show when on screen
     * @param icon_resource_id the resource id of the notification's icon
     * @param launchIntent the intent that will be used to re-launch the application when
     * the notification is touched; may be null
     * @param epochTimeInMilliseconds the time, in epoch milliseconds, at which the notification is displayed
     * @param autoCancel whether the notification is dismissed when touched
     * @return long - the notification id
     */
	public long scheduleNotification(String title, String content, int icon_resource_id, Intent launchIntent, long epochTimeInMilliseconds, boolean autoCancel) {
        // The value before the decrement is used as the local notification id
        final long incoming_notification_id = mLocalNotificationSequenceId--;

        // set() only changes the in-memory table. The write() inside the overload called next
        // saves the new sequence value to the file.
        LocalNotificationSettings.set("local_notification_sequence_id", mLocalNotificationSequenceId);
        return scheduleNotification(title,content,icon_resource_id,incoming_notification_id,launchIntent,epochTimeInMilliseconds, autoCancel);
    }

}
