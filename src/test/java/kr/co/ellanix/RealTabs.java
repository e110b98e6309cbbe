package kr.co.ellanix;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the tab screens: Robolectric's own TabActivity/TabHost shadows keep a
 * detached TabHost that starts no tab content, and its ActivityThread can't launch embedded
 * activities. With these shadows the framework's TabActivity/TabHost code runs, and the
 * LocalActivityManager of an ActivityGroup starts each embedded activity through Robolectric with
 * the group as its parent, up to resumed, as a device does. Use with
 * {@code @Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Lam.class})}.
 */
public class RealTabs {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class Lam {
        @RealObject
        LocalActivityManager real;
        /**
         * Keyed by the id passed to startActivity; a second start with the same id replaces the
         * entry without finishing the earlier activity.
         */
        final Map<String, Activity> started = new HashMap<>();
        /**
         * The last activity started, whatever its id.
         */
        Activity current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // Only explicit intents work here: an intent without a component throws a
            // NullPointerException.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            // The manager's parent is the group; both the field and the shadow's parent are set
            // before create, so getParent() already answers during onCreate.
            Activity parent = ReflectionHelpers.getField(real, "mParent");
            ReflectionHelpers.setField(c.get(), "mParent", parent);
            Shadows.shadowOf(c.get()).setParent(parent);
            // Driven up to resumed before returning, so the caller gets a window whose decor view
            // is built.
            c.create().start().postCreate(null).resume();
            started.put(id, current = c.get());
            // Study.top matches this window's decor view against the group's history.
            return current.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }

        @Implementation
        protected Activity getActivity(String id) {
            return started.get(id);
        }
    }
}
