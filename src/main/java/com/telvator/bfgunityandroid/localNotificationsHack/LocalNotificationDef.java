/*
 * Holds one parsed notification definition, keyed by type in LocalNotificationHelper.
 */
package com.telvator.bfgunityandroid.localNotificationsHack;

public class LocalNotificationDef
{
    public LocalNotificationType Type;
    public int DelayInSeconds;
    public String Title;
    public String Message;
    
    public int Id;
    public int Debug;
}
