/*
 * Plays the game end to end through Device, which starts the Android launcher under Robolectric,
 * posts reads and touches to the game's thread and waits on frame counts. Touches use screen
 * pixels with y counted from the top, while the stage's images and labels count y from the bottom,
 * so tap flips y against H. The helpers pick a bubble worth tapping by checking the physics
 * world's live contacts. Assertions read the text dump that Device.screen makes of the stage and
 * the banner. Every read or change of game fields goes through device.read, so it happens on the
 * game's thread between frames.
 */
package com.pelviza.bubbledrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Each job of the game, played through the launcher as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class BubbleDropTest {

    /**
     * Height that tap flips a stage y against to get a touch y counted from the top.
     */
    static final int H = 800;
    /**
     * Menu row indexes, in the order the start screen lists the labels.
     */
    static final int PLAY = 0, INFINITE = 1, BUBBLES = 2, MODE = 3, SIZE = 4, SCORES = 5, INFO = 6;

    final Device device = new Device();
    BubbleDrop game;

    void start() {
        device.start();
        game = device.game;
    }

    /**
     * Row n is tapped at y 280 + 56n from the top, so PLAY is at 280 and INFO at 616.
     */
    void menu(int item) {
        device.tap(240, 280 + 56 * item);
    }

    /** Opens a round from the menu and lets its bubbles fall in. */
    void play(int item) {
        menu(item);
        // 150 frames, about two and a half seconds at 60 a second, let the dealt bubbles drop and
        // settle into contacts before anything is picked.
        device.frames(150);
    }

    int bubbles() {
        // Counted between frames on the game's thread, so a frame in progress never changes the
        // count halfway.
        return device.read(() -> game.masBody.size);
    }

    List<GameObject> field() {
        // The list is a new copy, so later bursts don't shrink it, but its GameObjects are the
        // live ones the game keeps using.
        return device.read(() -> {
            List<GameObject> all = new ArrayList<>();
            for (Body body : game.masBody) {
                all.add((GameObject) body.getUserData());
            }
            return all;
        });
    }

    /** A bubble on screen, touching one of its colour, whose middle no other bubble's box covers. */
    GameObject pick() {
        return device.read(() -> {
            for (Body body : game.masBody) {
                GameObject bubble = (GameObject) body.getUserData();
                float x = bubble.img.getX() + bubble.img.getWidth() / 2;
                float y = bubble.img.getY() + bubble.img.getHeight() / 2;
                // The centre must lie inside 480 by 700 on the stage, which keeps the tap below y
                // 100 from the top, clear of the buttons tapped at 28 and 80.
                if (x > 0 && x < 480 && y > 0 && y < 700 && !covered(bubble, x, y) && hasPartner(body)) {
                    return bubble;
                }
            }
            // Thrown inside the read, this comes back out of Device.read wrapped in a new
            // AssertionError, failing the test.
            throw new AssertionError("no bubble to tap");
        });
    }

    /**
     * A point strictly inside another bubble's image box could send the tap to that bubble; images
     * are compared by identity, so the bubble's own box is skipped.
     */
    private boolean covered(GameObject bubble, float x, float y) {
        for (int i = 0; i < game.masBody.size; i++) {
            Image img = ((GameObject) game.masBody.get(i).getUserData()).img;
            if (img != bubble.img && x > img.getX() && x < img.getX() + img.getWidth()
                    && y > img.getY() && y < img.getY() + img.getHeight()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasPartner(Body body) {
        // Walks the world's current contact list, so only pairs Box2D found at its last step
        // count; isTouching drops contacts whose boxes meet but whose shapes don't.
        for (Contact contact : game.world.getContactList()) {
            Body a = contact.getFixtureA().getBody(), b = contact.getFixtureB().getBody();
            // The contact's other body when this body is one of its two, else null.
            Body other = a == body ? b : b == body ? a : null;
            if (contact.isTouching() && other != null
                    && ((GameObject) other.getUserData()).color == ((GameObject) body.getUserData()).color) {
                return true;
            }
        }
        return false;
    }

    /** Taps a bubble's middle and waits for the burst to be done. */
    void tap(GameObject bubble) {
        // An image at y 100 and 40 high has its centre at y 120 on the stage, which is 800 - 120 =
        // 680 from the top.
        int[] at = device.read(() -> new int[] {(int) (bubble.img.getX() + bubble.img.getWidth() / 2),
                H - (int) (bubble.img.getY() + bubble.img.getHeight() / 2)});
        device.tap(at[0], at[1]);
        device.frames(20);
    }

    static int labelY(String screen, String text) {
        // Pattern.quote keeps texts such as "1." literal, so the dot matches only a dot; group 1
        // is the label's stage y, larger higher up.
        Matcher m = Pattern.compile("label \"" + Pattern.quote(text) + "\" at \\d+,(\\d+)").matcher(screen);
        assertTrue(screen, m.find());
        return Integer.parseInt(m.group(1));
    }

    static void assertShows(String screen, String... texts) {
        for (String text : texts) {
            // Matching the closing quote makes the whole label equal the text, so "Bubbles: 1" is
            // not satisfied by a label "Bubbles: 10".
            assertTrue(text + " in\n" + screen, screen.contains("label \"" + text + "\""));
        }
    }

    @Test
    public void startShowsTheMenuAndTheBanner() {
        start();
        String screen = device.screen();
        assertShows(screen, "PLAY", "INFINITE", "BUBBLES", "MODE", "SIZE", "SCORES", "INFO");
        // Device.screen always ends with the banner line, so endsWith checks the banner and
        // nothing else.
        assertTrue(screen, screen.endsWith("banner shown\n"));
    }

    @Test
    public void playBurstsATouchingGroupOfOneColourAndScoresItsSquare() {
        start();
        play(PLAY);
        List<GameObject> before = field();
        // With no size stored, a round deals 80 bubbles.
        assertEquals(80, before.size());
        assertTrue(device.screen().endsWith("banner hidden\n"));

        GameObject tapped = pick();
        tap(tapped);
        List<GameObject> after = field();
        // A plain round does not refill, so the drop in count is the burst size.
        int burst = before.size() - after.size();
        assertTrue("burst " + burst, burst >= 2);
        assertFalse(after.contains(tapped));
        for (GameObject bubble : before) {
            // Each bubble that left must share the tapped colour, so no other colour went with the
            // group.
            assertTrue(after.contains(bubble) || bubble.color == tapped.color);
        }
        // The score is the group size squared: a burst of 5 shows Bubbles: 5 and Score: 25.
        assertShows(device.screen(), "Bubbles: " + burst, "Score: " + burst * burst);

        // Bubbles still fall into the gap, so the tap may meet another bubble than the one picked:
        // each gets a colour of its own, and whichever it meets is alone.
        GameObject lone = pick();
        // Done on the game's thread, so no frame sees the colours half changed.
        device.read(() -> {
            int colour = 10;
            for (GameObject bubble : after) {
                bubble.color = colour++;
            }
            return null;
        });
        tap(lone);
        // A lone bubble is not a group: nothing leaves and the counters keep their values from the
        // first burst.
        assertEquals(after.size(), bubbles());
        assertShows(device.screen(), "Bubbles: " + burst, "Score: " + burst * burst);
    }

    @Test
    public void roundEndsWithASplashThatTheMenuButtonWaitsForAndCloseStartsAFreshRound() {
        start();
        play(PLAY);
        tap(pick());
        // The round began with 80, so this is how many the tap took.
        int burst = 80 - bubbles();
        // No two bubbles left share a colour, so no move is left.
        device.read(() -> {
            for (int i = 0; i < game.masBody.size; i++) {
                ((GameObject) game.masBody.get(i).getUserData()).color = 10 + i;
            }
            return null;
        });
        // The splash opens by itself once no move is left; until fails after 30 seconds if it
        // never does.
        device.until(() -> device.read(() -> game.splash));
        String screen = device.screen();
        assertShows(screen, "Bubbles: " + burst, "Score: " + burst * burst, "CLOSE");
        assertTrue(screen.endsWith("banner shown\n"));
        // The round's score went into the top ten as its first entry.
        assertEquals(burst * burst, (int) device.read(() -> game.prefs.getInteger("scores1")));

        // The menu button at the top right does nothing while the splash is up: the round and its
        // splash stay.
        device.tap(452, 28);
        assertTrue(device.read(() -> game.splash && game.status.equals("game")));

        // Counted before CLOSE, to compare once the next round runs.
        int shaders = device.read(() -> ShaderProgram.getNumManagedShaderPrograms());
        // CLOSE on the splash starts a fresh round rather than opening the menu.
        device.tap(240, 463);
        device.frames(150);
        assertEquals(80, bubbles());
        // The last round's world and debug renderer are let go.
        assertEquals(shaders, (int) device.read(() -> ShaderProgram.getNumManagedShaderPrograms()));
        screen = device.screen();
        assertShows(screen, "Bubbles: 0", "Score: 0");
        assertTrue(screen.endsWith("banner hidden\n"));
    }

    @Test
    public void infiniteReplacesEachBurstBubble() {
        start();
        play(INFINITE);
        tap(pick());
        // Back at 80 within the 20 frames tap waits after the burst.
        assertEquals(80, bubbles());
        // The bubble counter left 0 even though the field is full again.
        assertFalse(device.screen().contains("label \"Bubbles: 0\""));
    }

    @Test
    public void bubblesStoresTheTypeThatTheNextRoundUses() {
        start();
        menu(BUBBLES);
        String screen = device.screen();
        // Splitting on a text gives one more piece than it has matches, so this counts the eight
        // 128 by 128 type images.
        assertEquals(8, screen.split("size 128x128").length - 1);
        // The first type is at 168,184 and the types step 144 either way, two to a row, so row 1,
        // column 1 is index 1 * 2 + 1 = 3.
        device.tap(312, 328); // second row, second column: the fourth type
        // Choosing a type goes straight back to the menu.
        assertShows(device.screen(), "PLAY");
        assertEquals(3, (int) device.read(() -> game.prefs.getInteger("type")));
        play(PLAY);
        for (GameObject bubble : field()) {
            assertEquals(3, bubble.type);
        }
    }

    @Test
    public void modeStoresTheColoursShowsThemChosenAndRoundsUseThem() {
        start();
        menu(MODE);
        device.tap(240, 440); // 5 COLORS
        // mode keeps the button's index: 5 COLORS is 2, while 4 COLORS in the restart test is 1.
        assertEquals(2, (int) device.read(() -> game.prefs.getInteger("mode")));
        menu(MODE);
        String screen = device.screen();
        // The chosen button is drawn from the part of buttonBG.png at x 256; its box, stage y 328
        // to 392, is 408 to 472 from the top and holds the tap at 440.
        assertTrue(screen, screen.contains("image at 160,328 size 160x64 from buttonBG.png 256,0"));
        // Only one button shows that part, so no other mode looks chosen.
        assertEquals(screen, 1, screen.split("buttonBG.png 256").length - 1);
        device.tap(452, 28);
        play(PLAY);
        Set<Integer> colours = new TreeSet<>();
        for (GameObject bubble : field()) {
            colours.add(bubble.color);
        }
        // A TreeSet sorts, so the set prints in order: exactly the colours 1 to 5.
        assertEquals("[1, 2, 3, 4, 5]", colours.toString());
    }

    @Test
    public void sizeStoresHowManyBubblesARoundHas() {
        start();
        menu(SIZE);
        device.tap(240, 560); // HUGE
        // HUGE is stored as 4 and deals 40 bubbles, half the 80 dealt with no size stored.
        assertEquals(4, (int) device.read(() -> game.prefs.getInteger("size")));
        play(PLAY);
        assertEquals(40, bubbles());
    }

    @Test
    public void scoresShowsTheStoredTopTenBestFirst() {
        // Written to the game's preferences before the launcher starts, so the scores are there
        // when the game loads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("bubbledrop", Context.MODE_PRIVATE).edit()
                .putInt("scores1", 90).putInt("scores2", 40).commit();
        start();
        menu(SCORES);
        String screen = device.screen();
        // All ten rank labels show even though only two scores are stored.
        assertShows(screen, "1.", "10.");
        // Label y grows upward, so the larger y puts 90 above 40.
        assertTrue(labelY(screen, "90") > labelY(screen, "40"));
        assertEquals(labelY(screen, "1."), labelY(screen, "90"));
    }

    @Test
    public void infoShowsTheHelpAndTheCredits() {
        start();
        menu(INFO);
        assertShows(device.screen(), "Try to remove all bubbles.", "Touch them and they will burst.",
                "Get higher score for the number.", "Pat Sample (c) 2016", "www.studio.example");
    }

    @Test
    public void pauseFreezesTheRoundSoundSwitchesAndTheMenuButtonReturns() {
        start();
        play(PLAY);
        // Pause button at the top left.
        device.tap(28, 28);
        assertTrue(device.read(() -> game.paused));
        float[] frozen = heights();
        tap(pick());
        // A delta of 0 asks for an exact match: no body moved while paused, and the tap burst
        // nothing.
        assertArrayEquals(frozen, heights(), 0);
        assertEquals(80, bubbles());
        // The menu button does nothing during a pause; the round goes on.
        device.tap(452, 28);
        assertEquals("game", device.read(() -> game.status));

        device.tap(28, 28);
        assertFalse(device.read(() -> game.paused));
        // Sound button just below pause; each tap flips soundPlay.
        device.tap(28, 80);
        assertFalse(device.read(() -> game.soundPlay));
        device.tap(28, 80);
        assertTrue(device.read(() -> game.soundPlay));

        // Once unpaused, the menu button leaves the round and the banner comes back.
        device.tap(452, 28);
        String screen = device.screen();
        assertShows(screen, "PLAY");
        assertTrue(screen.endsWith("banner shown\n"));
    }

    private float[] heights() {
        // Body heights in world units, in masBody order, so two calls line up index by index.
        return device.read(() -> {
            float[] y = new float[game.masBody.size];
            for (int i = 0; i < y.length; i++) {
                y[i] = game.masBody.get(i).getPosition().y;
            }
            return y;
        });
    }

    @Test
    public void backReturnsToTheMenuAndTheNextRoundPlaysEvenFromTheSplash() throws Exception {
        start();
        menu(SIZE);
        // BACK on the size screen returns to the menu without storing a choice.
        device.key("BACK");
        assertShows(device.screen(), "PLAY", "INFO");

        play(PLAY);
        device.read(() -> {
            // Forces the win splash on the game's thread, to check that BACK leaves it as well.
            game.ShowSplash("win");
            return null;
        });
        device.key("BACK");
        play(PLAY);
        // Some bubbles burst, so the round after the splash takes taps.
        tap(pick());
        assertTrue(bubbles() < 80);
    }

    @Test
    public void choicesAndTopTenAreKeptAcrossARestart() throws Exception {
        start();
        menu(MODE);
        device.tap(240, 360); // 4 COLORS
        menu(SIZE);
        device.tap(240, 320); // SMALL
        menu(BUBBLES);
        device.tap(168, 184); // the first type
        device.read(() -> {
            // A score of 42 saved directly, so it lands in the top ten.
            game.score = 42;
            game.SaveScores();
            return null;
        });
        // The first launcher is torn down fully before start builds a second, which must read
        // every choice back from storage.
        device.controller.pause().stop().destroy();

        start();
        // 4 COLORS, SMALL and the first type come back as 1, 1 and 0.
        assertArrayEquals(new int[] {1, 1, 0}, device.read(() -> new int[] {game.mode, game.itemSize, game.itemType}));
        menu(SCORES);
        String screen = device.screen();
        assertEquals(labelY(screen, "1."), labelY(screen, "42"));
    }

    @Test
    public void keyOSwitchesTheDebugViewDuringARound() throws Exception {
        start();
        play(PLAY);
        device.key("O");
        assertTrue(device.read(() -> game.drawDebug));
        // Ten frames drawn with the debug view on; until fails at once if the game's thread threw
        // meanwhile.
        device.frames(10);
        device.key("O");
        assertFalse(device.read(() -> game.drawDebug));
        assertEquals(80, bubbles());
    }

    @Test
    public void pauseAndResumeKeepTheRoundAndDestroyDisposesTheGame() {
        start();
        play(PLAY);
        device.controller.pause();
        long frame = device.launcher.getGraphics().getFrameId();
        SystemClock.sleep(200);
        // No frames are drawn while paused, so the frame id stays put across 200 ms.
        assertEquals(frame, device.launcher.getGraphics().getFrameId());
        device.controller.resume();
        device.frames(10);
        assertEquals("game", device.read(() -> game.status));
        assertEquals(80, bubbles());

        device.launcher.finish();
        device.controller.pause().stop().destroy();
        // until returns once AndroidGraphics has logged destroyed, and fails after 30 seconds
        // otherwise.
        device.until(() -> ShadowLog.getLogsForTag("AndroidGraphics").stream().anyMatch(log -> log.msg.equals("destroyed")));
    }

    @Test
    public void launcherShowsTheInterstitialOpensLinksAndFinishesOnBack() {
        start();
        device.launcher.showInter();
        // Runs whatever was posted to the main looper before going on.
        ShadowLooper.idleMainLooper();

        device.launcher.openURL("https://example.org/bubbles");
        // Robolectric records started activities instead of starting them; each call takes the
        // next one recorded.
        Intent intent = shadowOf(device.launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/bubbles", intent.getDataString());
        device.launcher.OpenLink();
        intent = shadowOf(device.launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.mergecars", intent.getDataString());

        device.launcher.onBackPressed();
        // Back at the launcher finishes the activity.
        assertTrue(device.launcher.isFinishing());
    }
}
