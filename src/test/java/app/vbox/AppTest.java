package app.vbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void keepsLiveActivitiesNewestLast() {
        Context app = RuntimeEnvironment.getApplication();
        assertSame(app, App.getAppContext());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create();
        assertSame(second.get(), App.activities.get(App.activities.size() - 1));
        second.destroy();
        first.destroy();
        assertEquals(0, App.activities.size());
    }
}
