/*
 * Keeps one shared observer list and delivers notifications to it. AddObserver always appends to
 * the default center's list, so only posts through defaultCenter() reach those observers.
 * postNotification schedules deliver() on a main-looper Handler. deliver() then calls each
 * matching observer's method by reflection. An observer matches by exact notification name and, if
 * it registered an object, by that object's identity. The class has no removal, and an observer
 * registered twice is called twice.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers notifications by name to registered observers. Each observer names one of its public
 * methods, which is called by reflection with the NSNotification. Notifications are delivered on
 * the main thread, after the given delay.
 */
public class NSNotificationCenter {
    private static final String TAG = NSNotificationCenter.class.getSimpleName();
    private static final NSNotificationCenter sDefaultCenter = new NSNotificationCenter();

    private final List<Observer> mObservers = new ArrayList<>();
    /**
     * Because the Handler is bound to the main looper, observers run on the main thread whichever
     * thread posts.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A null object matches a notification carrying any object.
     */
    private static class Observer {
        final Object target;
        final String methodName;
        final String notificationName;
        final Object object;

        Observer(Object target, String methodName, String notificationName, Object object) {
            this.target = target;
            this.methodName = methodName;
            this.notificationName = notificationName;
            this.object = object;
        }
    }

    public static NSNotificationCenter defaultCenter() {
        return sDefaultCenter;
    }

    /**
     * Registers observer's public method methodName(NSNotification) for notificationName. A
     * non-null object limits it to notifications that carry that object.
     */
    public static void AddObserver(Object observer, String methodName, String notificationName, Object object) {
        // Registration may come from any thread while deliver() copies the list on the main
        // thread, so both take the list's lock.
        synchronized (sDefaultCenter.mObservers) {
            sDefaultCenter.mObservers.add(new Observer(observer, methodName, notificationName, object));
        }
    }

    /**
     * Even with a delay of 0 ms, observers run on a later turn of the main looper, never inside
     * this call.
     */
    public void postNotification(final NSNotification notification, long delayMs) {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                deliver(notification);
            }
        }, delayMs);
    }

    private void deliver(NSNotification notification) {
        List<Observer> observers;
        synchronized (mObservers) {
            // Observers run on a snapshot, outside the lock, so an observer can register others
            // without a ConcurrentModificationException. Those new observers are reached from the
            // next notification on.
            observers = new ArrayList<>(mObservers);
        }
        for (Observer observer : observers) {
            // Objects are compared by identity, so an equal but distinct Map does not match.
            if (!observer.notificationName.equals(notification.getName())
                    || (observer.object != null && observer.object != notification.getObject())) {
                continue;
            }
            try {
                // Only a public method taking exactly one NSNotification is found, and it is
                // looked up again for each delivery.
                Method method = observer.target.getClass().getMethod(observer.methodName, NSNotification.class);
                method.invoke(observer.target, notification);
            } catch (InvocationTargetException e) {
                bfgLog.e(TAG, observer.methodName + " failed on " + notification.getName() + ": " + e.getCause());
            } catch (ReflectiveOperationException e) {
                bfgLog.e(TAG, "No observer method " + observer.methodName + "(NSNotification): " + e);
            }
        }
    }
}
