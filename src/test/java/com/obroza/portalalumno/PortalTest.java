package com.obroza.portalalumno;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts a fresh stand-in and the app at its sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    protected Screen screen;

    @Before public void start() throws Exception { screen = Screen.standIn(); }

    @After public void stop() { screen.close(); }
}
