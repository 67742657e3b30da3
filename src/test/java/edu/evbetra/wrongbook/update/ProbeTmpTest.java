package edu.evbetra.wrongbook.update;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.util.Arrays;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProbeTmpTest {
    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Class<?> c = Class.forName("com.android.internal.pm.parsing.PackageParser2");
        Class<?> cb = Class.forName("android.content.pm.PackageManager$1");
        java.lang.reflect.Constructor<?> cbc = cb.getDeclaredConstructor(PackageManager.class); cbc.setAccessible(true);
        Object callback = cbc.newInstance(pm);
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructors()[0];
        for (java.lang.reflect.Constructor<?> x : c.getDeclaredConstructors()) if (x.getParameterCount()==4) k = x;
        k.setAccessible(true);
        Object parser = k.newInstance(null, null, null, callback);
        java.lang.reflect.Method m = c.getMethod("parsePackage", File.class, int.class, boolean.class);
        try { System.out.println("parsed " + m.invoke(parser, new File("/tmp/exp/u.apk"), 32, false)); }
        catch (java.lang.reflect.InvocationTargetException e) { e.getCause().printStackTrace(System.out); }
    }
}
