package kr.co.ellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppDriver.Tabs.class, AppDriver.TabContent.class, AppDriver.TabSpec.class, AppDriver.Embedded.class })
public class StudyTabsTest {
    @Test
    public void tabs() {
        Lms.reset();
        AppDriver app = new AppDriver();
        MainActivity main = Lms.login(app, "hong", "hong1234!");
        main.findViewById(R.id.btn_study).performClick();
        RootActivity root = (RootActivity) app.follow();
        System.out.println("tab " + root.getTabHost().getCurrentTab() + " " + root.getLocalActivityManager().getCurrentActivity());
        TabGroupActivity g = (TabGroupActivity) root.getLocalActivityManager().getCurrentActivity();
        Activity child = g.getLocalActivityManager().getCurrentActivity();
        System.out.println("child " + child + " history " + g.history.size() + " parent " + child.getParent());
    }
}
