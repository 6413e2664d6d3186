/*
 * Stores notification definitions, supplied as one delimited string, in private SharedPreferences
 * and parses them into a static map keyed by LocalNotificationType. That map drives scheduling and
 * cancelling. Init stores a new string and reparses it, and GetDefByType reparses lazily when the
 * map is empty. Schedule computes a fire time from the definition's delay, or from a short debug
 * delay, and moves any time outside 10:00 to 23:00 local time to the next 10:00 before passing it
 * on. Notification ids are the type's value plus 10000, and all methods share the static context,
 * which falls back to the current BFGUnityPlayerNativeActivity when unset.
 */
package com.telvator.bfgunityandroid.localNotificationsHack;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import neskinsoft.core.common.Logger;
import neskinsoft.core.common.ResourcesHelper;

import org.apache.commons.lang3.StringUtils;

public class LocalNotificationHelper
{
    /**
     * Set by SetContext or lazily by SetDefaultContext; if neither yields a context it stays null,
     * and the getSharedPreferences calls then throw NullPointerException.
     */
    private static Context sContext = null;
    
    private static final String PREF_NAME = "NOTIFICATIONS";
    private static final String PREF_KEY = "NOTIFICATIONS_DEFS";
    
    /**
     * Cache of parsed definitions; ParseDefs clears and refills it, and a later row with the same
     * type replaces an earlier one.
     */
    private static Map<LocalNotificationType, LocalNotificationDef> Defs = new HashMap<LocalNotificationType, LocalNotificationDef>();
    
    /**
     * The allowed window, in seconds after local midnight, runs from 36000 to 82800, that is 10:00
     * to 23:00 inclusive.
     */
    private static final int ALLOWED_TIME_SECONDS_MIN = 10*3600;
    private static final int ALLOWED_TIME_SECONDS_MAX = 23*3600;
    
    private static final String DELIMITER_ROWS = "@@@@@";
    private static final String DELIMITER_FIELDS = "@@@";
    
    public static LocalNotificationDef GetDefByType(LocalNotificationType type)
    {
        LocalNotificationDef def = null;
        
        try
        {
            // The map is empty before the first parse and after a parse that found nothing, so a
            // lookup then reparses from preferences; any exception is logged and null is returned.
            if (Defs == null || Defs.isEmpty())
            {
                ParseDefs();
            }
            
            def = Defs.get(type);
            
        }
        catch(Exception ex)
        {
            Logger.e(ex);
        }
        
        return def;
    }
    
    public static LocalNotificationType GetTypeByNotificationId(int notificationId)
    {
        // Removes the offset GetIdByType added and treats the rest as an index into values():
        // 10001 becomes index 1, while 9999 gives -1, the array access throws, and null is
        // returned.
        notificationId -= 10000;
        
        LocalNotificationType type = null;
        
        try
        {
            type = LocalNotificationType.values()[notificationId];
        }
        catch(Exception ex)
        {
            Logger.e(ex);
        }
        
        return type;
    }
    
    public static int GetIdByType(LocalNotificationType type)
    {
        int id = type.getValue();
        id += 10000;
        
        return id;
    }
    
    public static void SetContext(Context context)
    {
        sContext = context;
        
        ParseDefs();
    }
    
    private static void SetDefaultContext()
    {
        if (sContext == null)
        {
            sContext = BFGUnityPlayerNativeActivity.currentInstance();
        }
        
        if (sContext == null)
        {
            Logger.e("LocalNotificationHelper: SetDefaultContext: can't set context!");
        }
    }
    
    public static void  Init(String value)
    {
        SetDefaultContext();
        
        
        // commit writes synchronously, so ParseDefs below reads back the value just stored.
        SharedPreferences sharedPref = sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_KEY, value);
        editor.commit();
        
        ParseDefs();
    }
    
    public static void DeleteDefs()
    {
        SetDefaultContext();
        
        
        SharedPreferences sharedPref = sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(PREF_KEY);
        editor.commit();
    }
    
    /**
     * Rebuilds Defs from the stored string. Each row needs four or five fields: type name, delay
     * in seconds, Base64 UTF-8 title, Base64 UTF-8 message and an optional debug flag. Any other
     * field count, an unknown type name or a bad number throws. The catch logs it, and rows parsed
     * before the failing one stay in Defs. DeleteDefs runs only when the stored value is missing
     * or empty.
     */
    private static void ParseDefs()
    {
        SetDefaultContext();
        
        
        Defs.clear();
        SharedPreferences sharedPref = sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String defs = sharedPref.getString(PREF_KEY, null);
        
        boolean correct = false;
        
        if (StringUtils.isEmpty(defs))
        {
            Logger.e("LocalNotificationHelper: ParseDefs: stored value is null or empty!");
        }
        else
        {
            try
            {
                
                final String[] lines = StringUtils.splitByWholeSeparator(defs, DELIMITER_ROWS);
                
                for (int l = 0; (l < lines.length); l++)
                {
                    final String line = lines[l];
                    
                    final LocalNotificationDef def = new LocalNotificationDef();
                    
                    final String[] chunks = StringUtils.splitByWholeSeparator(line, DELIMITER_FIELDS);
                    
                    if (chunks.length == 4 || chunks.length == 5)
                    {
                        for (int i = 0; (i < chunks.length); i++)
                        {
                            final String chunk = chunks[i];
                            
                            switch (i)
                            {
                                case 0:
                                {
                                    // valueOf is case-sensitive and throws
                                    // IllegalArgumentException for a name that is not in the enum.
                                    def.Type = LocalNotificationType.valueOf(chunk);
                                    break;
                                }
                                case 1:
                                {
                                    def.DelayInSeconds = Integer.parseInt(chunk);
                                    break;
                                }
                                case 2:
                                {
                                    byte[] b = Base64.decode(chunk, Base64.DEFAULT);
                                    def.Title = new String(b, "UTF-8");
                                    break;
                                }
                                case 3:
                                {
                                    byte[] b = Base64.decode(chunk, Base64.DEFAULT);
                                    def.Message = new String(b, "UTF-8");
                                    break;
                                }
                                case 4:
                                {
                                    // Without a fifth field, Debug keeps its default of 0, which
                                    // means normal scheduling.
                                    def.Debug = Integer.parseInt(chunk);
                                    break;
                                }
                                default:
                                {
                                    throw new Exception("LocalNotificationHelper: ParseDefs: Unknown type " + " for index: " + i);
                                }
                            }
                        }                    
                    
                        def.Id = GetIdByType(def.Type);
                        
                        Defs.put(def.Type, def);
                    }
                    else
                    {
                        throw new Exception("LocalNotificationHelper: ParseDefs: Wrong fields count: " + chunks.length);
                    }
                }
            }
            catch(Exception ex)
            {
                Logger.e(ex);
            }
            
            // a non-empty stored value is kept even if parsing failed
            correct = true;
        }
        
        
        if (correct == false)
        {
            DeleteDefs();
        }
    }
    
    
    /**
     * Starts the day chain at Day1; the broadcast receiver schedules each later stage when the
     * previous one fires.
     */
    public static void ScheduleDays()
    {
        Schedule(LocalNotificationType.Day1, 0);
    }
    
    public static void ScheduleLifes(int additionalDelayInSeconds)
    {
        Schedule(LocalNotificationType.Life, additionalDelayInSeconds);
    }
    
    /**
     * Computes the fire time in milliseconds from the current time. With no definition for the
     * type, def is null, the dereference throws, and the catch only logs, so nothing is scheduled.
     * additionalDelayInSeconds applies only when Debug is 0.
     */
    public static void Schedule(LocalNotificationType type, int additionalDelayInSeconds)
    {    
        try
        {
            final LocalNotificationDef def = GetDefByType(type);
            
            final int iconId = ResourcesHelper.GetNotificationIcon(sContext);
            
            long t = System.currentTimeMillis();
            
            // In debug timing, integer division drops partial days, so a delay of 259200 seconds
            // (3 days) becomes 45 seconds and any delay under a day becomes 0.
            if (def.Debug > 0)
            {
                if (def.Type == LocalNotificationType.Life)
                {
                    // In debug mode, Life fires after a fixed 7 seconds whatever its configured
                    // delay.
                    t += 7000;
                }
                else
                {
                    // in debug mode each day of delay becomes 15 seconds
                    t += (def.DelayInSeconds / (3600 * 24)) * 15 * 1000;
                }
            }
            else
            {
                // Normal mode adds the configured delay plus the caller's extra delay, both given
                // in seconds.
                t += (def.DelayInSeconds + additionalDelayInSeconds) * 1000;
            }
            
            
            int allowedTimeSeconds = 0;
            
            Calendar calendar = Calendar.getInstance(); // creates calendar
            calendar.setTimeZone(TimeZone.getDefault());
            calendar.setTimeInMillis(t);

            final int h = calendar.get(Calendar.HOUR_OF_DAY);
            final int m = calendar.get(Calendar.MINUTE);
            final int s = calendar.get(Calendar.SECOND);
            // Seconds since local midnight of the candidate fire time, in the device's default
            // time zone.
            final int seconds = h*3600 + m*60 + s;
            
            
            
            if (seconds >= ALLOWED_TIME_SECONDS_MIN && seconds <= ALLOWED_TIME_SECONDS_MAX)
            {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss");
                         
                String dateString = sdf.format(t);
                
                Logger.d("LocalNotificationHelper: Schedule: '" + type + "' at " + dateString);
            }
            else
            {
                if (seconds < ALLOWED_TIME_SECONDS_MIN)
                {
                    // Too early: move forward to 10:00 the same day; for example 08:30 is 30600
                    // seconds, so 36000 - 30600 = 5400 seconds are added.
                    allowedTimeSeconds += ALLOWED_TIME_SECONDS_MIN - seconds;
                }
                else if (seconds > ALLOWED_TIME_SECONDS_MAX)
                {
                    // Too late: move on to midnight and then to 10:00 the next day; for example
                    // 23:30 is 84600 seconds, giving 1800 + 36000 = 37800 seconds.
                    allowedTimeSeconds += (3600*24) - seconds; //add to 24:00
                    allowedTimeSeconds += ALLOWED_TIME_SECONDS_MIN; //add min seconds
                }
                
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss");
                String dateString = sdf.format(t);
                
                t += allowedTimeSeconds * 1000;
                                
                String dateStringCorrected = sdf.format(t);
                
                Logger.d("LocalNotificationHelper: Schedule: '" + type + "' at " + dateString + " (corrected by +" + allowedTimeSeconds + "s to " + dateStringCorrected + ")");
            }
            
            
            
            // The definition's Id, the type value plus 10000, is the id that Dismiss later cancels
            // and that the broadcast receiver maps back to a type.
            LocalNotificationManagerHackedUnityWrapper.scheduleNotification(sContext, def.Title, def.Message, iconId, def.Id, t, true);
                
            
        }
        catch(Exception ex)
        {
            Logger.e(ex);
        }
    }
    
    public static void Dismiss(LocalNotificationType type)
    {
        Logger.d("LocalNotificationHelper: Unschedule: " + type);
        // Cancels by the id GetIdByType derives, which is the same Id that ParseDefs stored and
        // Schedule passed on.
        LocalNotificationManager.sharedInstance().cancelNotification(GetIdByType(type));
    }
    
    public static void UnscheduleAll()
    {
        Logger.d("LocalNotificationHelper: UnscheduleAll");
        // Walks every enum constant, including Unknown, whether or not it has a definition.
        for (LocalNotificationType type : LocalNotificationType.values()) 
        {
            LocalNotificationManager.sharedInstance().cancelNotification(GetIdByType(type));
        }
    }
}
