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
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin")
                .build();
    }

    /**
     * Each test gets a new application and data folders, while static fields live on from the test
     * before in the same sandbox: the app's static caches of its database and folders are emptied
     * before the application is made, as a new process starts with them.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        ReflectionHelpers.setStaticField(loader.loadClass("com.v1.v1golf2.library.dao.AppDatabaseFactory"), "db", null);
        for (String dir : new String[] {"movieDirectory", "imageDirectory", "drawingDirectory", "genericDirectory"}) {
            ReflectionHelpers.setStaticField(loader.loadClass("com.v1.v1golf2.library.StorageManager"), dir, "");
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
