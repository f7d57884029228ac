package com.elsario.zoomrx;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsSplashAndUnzipsBundledPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZoomRxApp);
        assertTrue(activity.fragmentStack[0] instanceof SplashFragment);
        String hybridDir = activity.appContainer.getFileHandler().hybridDirPath;
        assertTrue(new File(hybridDir, "index.html").exists());
        assertTrue(new File(hybridDir, "survey/native_index.html").exists());
        assertTrue(new File(activity.appContainer.getFileHandler().commonFilesDirPath, "deviceData.js").exists());
    }
}
