/*
 * Stand-in for the Android system that hosts the app: in Robolectric, it launches the app as
 * Android would (the application, then the launcher activity of the manifest through create,
 * start, resume and visible), prints what the screen shows, then lets the start-up run on to the
 * AR engine's licence check, where the app ends (the engine stand-in refuses every licence).
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AndroidHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        System.out.println("[host] launching " + info.activityInfo.name);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // Background work waits until the screen is printed
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        System.out.println("[host] the screen shows:");
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            String what = view.getClass().getSimpleName();
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                int resId = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                what += " " + activity.getResources().getResourceName(resId);
            }
            System.out.println("[host]   " + what + (view.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)"));
        }

        System.out.println("[host] the AR engine starts; the app goes on from its licence check");
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[host] the app is still running after the licence check");
    }
}
