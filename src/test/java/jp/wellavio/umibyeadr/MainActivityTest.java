/*
 * Builds MainActivity under Robolectric and checks that its content view is a SakGLView, that it
 * asks for sensor landscape and that it hides the navigation bar. It then drives the activity
 * through pause, resume, pause, stop and destroy, and checks that the view's frame counter stops
 * rising.
 */
package jp.wellavio.umibyeadr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheGameViewAndRunsItsLifecycle() throws InterruptedException {
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible, so the view exists before the checks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SakGLView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The mask keeps only the navigation bit, so any other visibility flags the activity sets
        // do not fail this check.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertEquals(-1, activity.getStatIAB());

        controller.pause().resume().pause().stop().destroy();
        assertTrue(activity.isDestroyed());
        // The view's timer thread stops at destroy and counts no more frame steps.
        SakGLView view = (SakGLView) content.getChildAt(0);
        // The first sleep lets a step that was already running finish before the baseline count is
        // taken.
        Thread.sleep(50);
        // This reads the private field by name, so renaming it in SakGLView breaks the test rather
        // than the compile.
        int steps = ReflectionHelpers.getField(view, "m_iFrameCount");
        Thread.sleep(50);
        assertEquals(steps, (int) ReflectionHelpers.getField(view, "m_iFrameCount"));
    }
}
