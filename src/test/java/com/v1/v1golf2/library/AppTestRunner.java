package com.v1.v1golf2.library;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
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
     * Each test is a new process of the app, with its own data folders: the statics that cache
     * the previous test's Room database and storage folders are cleared before the app is made.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
        Field db = loader.loadClass("com.v1.v1golf2.library.dao.AppDatabaseFactory").getDeclaredField("db");
        db.setAccessible(true);
        if (db.get(null) != null) {
            db.get(null).getClass().getMethod("close").invoke(db.get(null));
            db.set(null, null);
        }
        for (String folder : new String[] { "movieDirectory", "imageDirectory", "drawingDirectory", "genericDirectory" }) {
            Field field = loader.loadClass("com.v1.v1golf2.library.StorageManager").getDeclaredField(folder);
            field.setAccessible(true);
            field.set(null, "");
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
