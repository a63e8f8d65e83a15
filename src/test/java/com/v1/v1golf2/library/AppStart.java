package com.v1.v1golf2.library;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

/**
 * The program's start (the README's start command): runs the app from its launcher intent, then
 * prints the screen it shows with its visible texts and writes a screenshot of it.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // This is the screen after the splash. If the splash started none, it is null and the next
        // line ends the run.
        Activity screen = AppHost.start();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppHost.texts(screen)) {
            System.out.println("  " + text);
        }
        // Named after the screen's class under target/start. screenshot() creates the folders.
        File png = AppHost.screenshot(screen, new File("target/start/" + screen.getClass().getSimpleName() + ".png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
