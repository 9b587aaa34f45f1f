package com.pelviza.bubbledrop;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of the game, played through the launcher as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class BubbleDropTest {

    private final Device device = new Device();

    @Test
    public void startShowsTheMenuAndTheBanner() {
        String screen = device.start().screen();
        for (String item : new String[] {"PLAY", "INFINITE", "BUBBLES", "MODE", "SIZE", "SCORES", "INFO"}) {
            assertTrue(screen, screen.contains("label \"" + item + "\""));
        }
        assertTrue(screen, screen.endsWith("banner shown\n"));
    }
}
