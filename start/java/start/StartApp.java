// Start command: starts the app under Robolectric, the Android host here. Starts the cloud stand-in on
// loopback, lets Robolectric create the app's Application from its own manifest, registers the device-calendar
// stand-in, launches the manifest's launcher activity (following the activities it starts), idles the main looper,
// prints the showing activity, its title and its visible texts top to bottom, stops the stand-ins and exits.
// Run: mvn -B -o -q test-compile exec:java -Dexec.mainClass=start.StartApp -Dexec.classpathScope=test
package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.CloudStandIn;
import standin.DeviceCalendarProvider;

import static org.robolectric.Shadows.shadowOf;

public class StartApp {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        CloudStandIn cloud = CloudStandIn.start();
        Result result;
        try {
            result = new JUnitCore().run(Launch.class);
        } finally {
            cloud.stop();
        }
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            DeviceCalendarProvider.register();
            android.app.Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            // Follow the activities started on the way (the splash screen hands over to the next screen).
            for (int hop = 0; intent != null && hop < 10; hop++) {
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                settle();
                intent = null;
                for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) intent = next;
            }
            System.out.println("Activity: " + activity.getClass().getName());
            System.out.println("Title: " + activity.getTitle());
            List<String> texts = new ArrayList<>();
            collectTexts(activity.getWindow().getDecorView(), texts);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) collectTexts(dialog.getWindow().getDecorView(), texts);
            texts.forEach(t -> System.out.println("  " + t));
        }

        private static void settle() throws InterruptedException {
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Shown texts (an empty field's hint in brackets), top to bottom, then left to right. */
        private static void collectTexts(View root, List<String> into) {
            List<Object[]> found = new ArrayList<>();
            walk(root, found);
            found.sort((a, b) -> ((int[]) a[0])[1] != ((int[]) b[0])[1] ? ((int[]) a[0])[1] - ((int[]) b[0])[1]
                    : ((int[]) a[0])[0] - ((int[]) b[0])[0]);
            for (Object[] f : found) into.add((String) f[1]);
        }

        private static void walk(View view, List<Object[]> found) {
            if (!view.isShown()) return;
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                String text = textView.getText().toString().trim();
                if (text.isEmpty() && view instanceof EditText && textView.getHint() != null) text = "[" + textView.getHint() + "]";
                if (!text.isEmpty()) {
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    found.add(new Object[]{location, text});
                }
            }
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
