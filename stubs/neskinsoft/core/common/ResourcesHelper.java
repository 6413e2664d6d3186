// Replacement for the outside neskinsoft core library's ResourcesHelper: finds the app's
// notification icon, the drawable named "notification_icon", by name.
package neskinsoft.core.common;

import android.content.Context;

public class ResourcesHelper {
    public static int GetNotificationIcon(Context context) {
        return context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
    }
}
