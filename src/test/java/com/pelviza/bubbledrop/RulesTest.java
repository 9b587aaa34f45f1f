/*
 * Checks three rules on their own: how SaveScores orders and trims the top ten, how
 * CustomContactListener passes a selection between touching bubbles in a bare Box2D world, and how
 * CheckActiveItems decides a move is left. The contact and move tests build bodies here with no
 * launcher; the top-ten test uses a started game for its preferences.
 */
package com.pelviza.bubbledrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the top ten, how a selection spreads, and when a move is left. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * No gravity, so bodies stay where they are put except for pushing out of overlaps.
     */
    private final World world = new World(new Vector2(0, 0), false);

    private Body bubble(float x, int color, boolean select) {
        GameObject obj = new GameObject();
        obj.name = "bubble";
        obj.x = x;
        obj.width = 20;
        obj.height = 20;
        obj.color = color;
        obj.select = select;
        BodyDef def = new BodyDef();
        def.type = BodyDef.BodyType.DynamicBody;
        // Ten pixels to a world unit, so radius 1 matches width 20: bubbles 19 apart overlap,
        // bubbles 38 apart do not.
        def.position.set(x / 10, 0);
        CircleShape shape = new CircleShape();
        shape.setRadius(1);
        Body body = world.createBody(def);
        body.createFixture(shape, 1);
        body.setUserData(obj);
        return body;
    }

    private static GameObject of(Body body) {
        return (GameObject) body.getUserData();
    }

    @Test
    public void topTenPutsATieAboveTheOlderScoreNeverTakesZeroAndKeepsTen() {
        Device device = new Device().start();
        BubbleDrop game = device.game;
        device.read(() -> {
            game.score = 30;
            game.SaveScores();
            GameObject older = game.masScores.get(0);
            // An equal score goes above the older one, which moves to second place.
            game.SaveScores();
            assertSame(older, game.masScores.get(1));

            // A score of 0 is not entered.
            game.score = 0;
            game.SaveScores();
            assertEquals("", game.masScores.get(2).textUser);

            // Scores 1 to 11 join 30 and 30, thirteen in all; keeping ten leaves 30, 30 and 11
            // down to 4.
            for (game.score = 1; game.score <= 11; game.score++) {
                game.SaveScores();
            }
            assertEquals(10, game.masScores.size);
            assertEquals(30, game.masScores.get(0).score);
            assertEquals(4, game.masScores.get(9).score);
            // The tenth place is stored under scores10.
            assertEquals(4, game.prefs.getInteger("scores10"));
            return null;
        });
    }

    @Test
    public void selectionSpreadsOnlyBetweenTouchingBubblesOfOneColour() {
        Body tapped = bubble(0, 1, true);
        Body touching = bubble(19, 1, false);
        Body chained = bubble(38, 1, false);
        Body otherColour = bubble(-19, 2, false);
        Body apart = bubble(80, 1, false);
        world.setContactListener(new CustomContactListener());
        // Five short steps let Box2D find the overlaps and call the listener.
        for (int i = 0; i < 5; i++) {
            world.step(0.01f, 8, 3);
        }
        // touching overlaps the tapped bubble in its colour, chained reaches it only through
        // touching, otherColour overlaps in another colour, and apart touches nobody.
        assertTrue(of(touching).select);
        assertTrue(of(chained).select);
        assertFalse(of(otherColour).select);
        assertFalse(of(apart).select);
        assertTrue(of(tapped).select);
    }

    @Test
    public void aMoveIsLeftWhileTwoBubblesOfOneColourHaveCentresCloserThanTheirMeanWidth() {
        BubbleDrop game = new BubbleDrop(null);
        // x and y are each bubble's lower left corner, as DrawItems sets them.
        game.masBody.add(bubble(0, 1, false));
        game.masBody.add(sized(bubble(35, 1, false), 60));
        game.masBody.add(bubble(15, 2, false));
        // Across, the centres are at 10, 65 and 25; the two of colour 1 are 55 apart against a
        // mean width of 40, and colour 2 pairs with nobody.
        assertFalse(game.CheckActiveItems());

        game.masBody.add(sized(bubble(-50, 1, false), 60));
        // The new centre at -20 is 30 from the one at 10, under their mean width of 40, so a move
        // is left.
        assertTrue(game.CheckActiveItems());
    }

    private static Body sized(Body body, float width) {
        of(body).width = width;
        of(body).height = width;
        return body;
    }
}
