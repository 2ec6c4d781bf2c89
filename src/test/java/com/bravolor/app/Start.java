/*
 * Starts the app: MainActivity under Robolectric, its host here, against the server stand-in on
 * this machine, and prints the home page it draws. Run it with the README's start command.
 */
package com.bravolor.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception { StandInServer server=new StandInServer(); try{ System.out.println(new Screen(server).page()); } finally { server.stop(); } }
}
