package com.v1.v1golf2.library;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * Robolectric's runner, with the back end's stand-in (package standin) left outside the sandbox:
 * one server and one state for the whole test JVM, whichever sandbox a test runs in.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes of package standin load through the test JVM's own loader, not the sandbox's, so
        // their static state is shared by every sandbox. The app's classes are still loaded per
        // sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin")
                .build();
    }

    /**
     * Robolectric keeps the app's classes loaded from one test to the next, so what the app keeps
     * in static fields would outlive its process: the Room database (on the last test's file), the
     * storage folders and the image loader. They are cleared before each test's Application starts.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The test class's loader is the sandbox's, the one the app runs in, so the fields changed
        // below are the ones the app reads.
        ClassLoader app = bootstrappedMethod.getDeclaringClass().getClassLoader();
        Class<?> factory = app.loadClass("com.v1.v1golf2.library.dao.AppDatabaseFactory");
        Object db = ReflectionHelpers.getStaticField(factory, "db");
        // db is null on the first test in a sandbox, and there is nothing to close then.
        if (db != null) {
            db.getClass().getMethod("close").invoke(db);
            ReflectionHelpers.setStaticField(factory, "db", null);
        }
        Class<?> storage = app.loadClass("com.v1.v1golf2.library.StorageManager");
        for (String folder : new String[] {"movieDirectory", "imageDirectory", "drawingDirectory", "genericDirectory"}) {
            ReflectionHelpers.setStaticField(storage, folder, "");
        }
        Object images = app.loadClass("com.nostra13.universalimageloader.core.ImageLoader").getMethod("getInstance").invoke(null);
        // getInstance creates the loader if needed, but destroy is called only on one that was
        // inited.
        if ((Boolean) images.getClass().getMethod("isInited").invoke(images)) {
            images.getClass().getMethod("destroy").invoke(images);
        }
        // The resets come first, so the Application that the runner creates next starts from them.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
