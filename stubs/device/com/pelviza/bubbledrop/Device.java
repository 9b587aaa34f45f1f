// The start: runs the game under Robolectric as the phone would, takes the steps given in
// -Dsteps ("tap X Y", "key NAME", "wait N", split by ';') and prints what the screen shows before
// the first step and after each one. The tests drive the game through the same calls.
//   mvn -q test -Dtest=Device -Dsteps="tap 240 280; wait 120; key BACK"
package com.pelviza.bubbledrop;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelviza.bubbledrop.device.ShadowGLSurfaceView;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Device {

    static final long TIMEOUT_MS = 30000;

    ActivityController<AndroidLauncher> controller;
    AndroidLauncher launcher;
    BubbleDrop game;

    @Test
    public void run() throws Exception {
        start();
        System.out.print(screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            switch (words[0]) {
                case "tap": tap(Integer.parseInt(words[1]), Integer.parseInt(words[2])); break;
                case "key": key(words[1]); break;
                case "wait": frames(Integer.parseInt(words[1])); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            System.out.println("> " + step.trim());
            System.out.print(screen());
        }
    }

    /** Starts the launcher as Android does and lets the game draw its first frames. */
    public Device start() {
        ShadowGLSurfaceView.stopRenderThreads();
        controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        launcher = controller.get();
        game = (BubbleDrop) launcher.getApplicationListener();
        frames(2);
        return this;
    }

    /** Waits until the game has drawn this many more frames (about 1/60 s each). */
    public void frames(int count) {
        long target = launcher.getGraphics().getFrameId() + count;
        until(() -> launcher.getGraphics().getFrameId() >= target);
    }

    /** Runs on the game's thread before its next frame, and gives back the answer. */
    public <T> T read(Callable<T> question) {
        FutureTask<T> task = new FutureTask<>(question);
        launcher.postRunnable(task);
        until(task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e.getCause());
        }
    }

    /** A finger down and up at this screen point, y from the top. */
    public void tap(int x, int y) {
        View view = ((AndroidGraphics) launcher.getGraphics()).getView();
        read(() -> {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            return null;
        });
    }

    /** A key pressed for one frame, by its Android name (BACK, O). */
    public void key(String name) throws ReflectiveOperationException {
        int code = KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
        View view = ((AndroidGraphics) launcher.getGraphics()).getView();
        read(() -> {
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            launcher.postRunnable(() -> view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)));
            return null;
        });
        frames(1);
    }

    /**
     * A line per label and per image on the stage (the image's file and the corner of the part it
     * shows), then whether the banner is shown.
     */
    public String screen() {
        StringBuilder out = new StringBuilder();
        read(() -> {
            for (Actor actor : game.stage.getActors()) {
                describe(actor, out);
            }
            return null;
        });
        boolean shown = launcher.adMob.getParent() != null && launcher.adMob.getVisibility() == View.VISIBLE;
        return out.append("banner ").append(shown ? "shown" : "hidden").append('\n').toString();
    }

    private static void describe(Actor actor, StringBuilder out) {
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                describe(child, out);
            }
        } else if (actor instanceof Label) {
            out.append(String.format("label \"%s\" at %d,%d%n", ((Label) actor).getText(), (int) actor.getX(), (int) actor.getY()));
        } else if (actor instanceof Image) {
            TextureRegion region = ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion();
            String file = ((FileTextureData) region.getTexture().getTextureData()).getFileHandle().name();
            out.append(String.format("image at %d,%d size %dx%d from %s %d,%d%n", (int) actor.getX(), (int) actor.getY(),
                    (int) actor.getWidth(), (int) actor.getHeight(), file, region.getRegionX(), region.getRegionY()));
        }
    }

    /** Waits, while the main looper runs, until done answers true. */
    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (ShadowGLSurfaceView.error != null) {
                throw new AssertionError("the game's thread failed", ShadowGLSurfaceView.error);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game stopped drawing");
            }
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(2);
        }
        ShadowLooper.idleMainLooper();
    }
}
