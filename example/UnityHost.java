/*
 * Runs the app under Robolectric from a script. It first writes a settings file that points the
 * SDK's token and placements services at a local GameServiceStandIn server, then launches the
 * activity and reads the -Dcalls file one line at a time. The pause, resume, alarm and boot lines
 * act on the activity controller, the alarm manager or a broadcast. Every other line goes through
 * call() and convert(), which pick a public static method by reflection and build its arguments.
 * After each line the main looper runs for one second of real time, so posted work and network
 * replies can land.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.telvator.SdkTestSupport;
import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;

import gameservice.GameServiceStandIn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * The example host: Android (Robolectric) launches BFGUnityPlayerNativeActivity, and this class
 * plays the Unity scripts' part, calling public static methods as AndroidJavaClass.CallStatic
 * would. The calls come from the file named by -Dcalls, one a line: a class, its method and the
 * arguments (String, int, long, boolean or an enum constant; a string with spaces goes in double
 * quotes; a Context parameter gets the activity). The lines pause, resume, alarm (delivers the next
 * set alarm) and boot (sends BOOT_COMPLETED) do the Android system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Each match is one word: either a double-quoted run without its quotes (group 1) or a run of
     * non-space characters (group 2). For example, Foo bar "a b" 3 gives Foo, bar, a b and 3, and
     * "" gives an empty string.
     */
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        GameServiceStandIn server = new GameServiceStandIn(Arrays.asList("Main_Menu", "Level_Complete", "Store"));
        Application app = RuntimeEnvironment.getApplication();
        // The file is written before the activity exists because the SDK reads it only when
        // onCreate first starts the SDK.
        SdkTestSupport.writeSettingsFile(Map.<String, Object>of(
                "bfg_game_token_service", server.baseUrl(),
                "bfg_active_placements_service_url", server.placementsUrlTemplate()));

        // create() starts the SDK in onCreate, and resume() posts the first bfg_app_resume.
        ActivityController<BFGUnityPlayerNativeActivity> controller =
                Robolectric.buildActivity(BFGUnityPlayerNativeActivity.class).create().start().resume();
        SdkTestSupport.settleFor(1000);
        // Without -Dcalls, getProperty returns null and Paths.get throws, so the run ends before
        // any line.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            switch (line) {
                case "pause":
                    controller.pause();
                    break;
                case "resume":
                    controller.resume();
                    break;
                case "alarm":
                    ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
                    if (alarm == null) {
                        System.out.println("= no alarm is set");
                    } else {
                        // send() fires the alarm's PendingIntent as if the alarm's time had come.
                        alarm.operation.send();
                    }
                    break;
                case "boot":
                    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                    break;
                default:
                    // The activity is handed over as the Context for any method that asks for one.
                    System.out.println("= " + call(line, controller.get()));
            }
            // Settling after every line lets handler posts, alarms and network replies from that
            // step finish before the next line.
            SdkTestSupport.settleFor(1000);
        }
        server.stop();
    }

    /**
     * The words are the class name, the method name, then the arguments. Each public static method
     * with that name, inherited ones included, is tried in getMethods() order, which is
     * unspecified. So when two overloads both fit, such as (int) and (String) for 5, either may
     * run. A void method prints as null. An unknown class, or a line with fewer than two words,
     * throws out of run().
     */
    private static Object call(String line, Context activity) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher matcher = ARGUMENT.matcher(line);
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        List<String> args = words.subList(2, words.size());
        for (Method method : Class.forName(words.get(0)).getMethods()) {
            if (!method.getName().equals(words.get(1)) || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Object[] values = convert(method.getParameterTypes(), args, activity);
            if (values != null) {
                try {
                    return method.invoke(null, values);
                } catch (InvocationTargetException e) {
                    // The method's own exception becomes the printed result, so the script goes
                    // on.
                    return "threw " + e.getCause();
                }
            }
        }
        return "no public static method " + words.get(1) + " takes " + args;
    }

    /** The arguments as the parameter types want them, or null when they don't fit. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object[] convert(Class<?>[] types, List<String> args, Context activity) {
        // A Context parameter takes the activity and uses no argument; every other parameter
        // consumes the next argument. For (Context, String, int) with the arguments Store 3, this
        // gives [activity, "Store", 3].
        Object[] values = new Object[types.length];
        int next = 0;
        try {
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Context.class) {
                    values[i] = activity;
                    continue;
                }
                String arg = args.get(next++);
                if (types[i] == String.class) {
                    values[i] = arg;
                } else if (types[i] == int.class) {
                    values[i] = Integer.parseInt(arg);
                } else if (types[i] == long.class) {
                    values[i] = Long.parseLong(arg);
                } else if (types[i] == boolean.class && (arg.equals("true") || arg.equals("false"))) {
                    values[i] = Boolean.parseBoolean(arg);
                } else if (types[i].isEnum()) {
                    values[i] = Enum.valueOf((Class<Enum>) types[i], arg);
                } else {
                    // Any other parameter type, boxed Integer included, can't be built from text
                    // here.
                    return null;
                }
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
        // Leftover arguments also reject the method, so overloads with different argument counts
        // are told apart.
        return (next == args.size()) ? values : null;
    }
}
