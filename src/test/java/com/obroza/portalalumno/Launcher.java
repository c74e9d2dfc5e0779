package com.obroza.portalalumno;

import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts StudentActivity in its host against a running stand-in (README), signs in with
 * -Daccount=user:password and prints the screen. -Dsteps="A;B=C" then presses A, puts C in the
 * field or picker labelled B ("foto=FILE" answers the image picker), printing after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void run() {
        Screen screen = new Screen(null, System.getProperty("server", "http://127.0.0.1:8080"));
        String[] account = System.getProperty("account", "aprobado:aprobado123").split(":", 2);
        screen.signIn(account[0], account[1]);
        show(screen, "Ingresar");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            String[] pair = step.split("=", 2);
            if (pair.length == 1) screen.click(step);
            else if (pair[0].equals("foto")) screen.photo(new File(pair[1]));
            else if (screen.after(pair[0]) instanceof Spinner) screen.pick(pair[0], pair[1]);
            else screen.fill(pair[0], pair[1]);
            show(screen, step);
        }
    }

    /** Waits until the screen has changed and then stays (5 s at most), then prints it and the pages opened. */
    private static void show(Screen screen, String step) {
        String before = screen.text();
        String last = before;
        for (int i = 0, still = 0; i < 250 && (last.equals(before) || still < 15); i++) {
            screen.idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            String now = screen.text();
            still = now.equals(last) ? still + 1 : 0;
            last = now;
        }
        System.out.println("=== " + step + "\n" + screen.text());
        for (String page; (page = screen.opened()) != null; ) System.out.println("Abre: " + page);
    }
}
