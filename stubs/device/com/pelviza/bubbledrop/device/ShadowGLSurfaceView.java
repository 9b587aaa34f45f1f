// Stand-in for the phone's GL render thread, which Robolectric does not run: once the view is on
// a window, a thread hands the renderer a 480 x 800 surface and then a frame about sixty times a
// second, running queued events before each frame.
package com.pelviza.bubbledrop.device;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {

    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    private static final List<RenderThread> threads = new CopyOnWriteArrayList<>();

    @RealObject
    private GLSurfaceView glView;
    private RenderThread thread;

    /** What went wrong on the render thread, or null; the thread stops at the first error. */
    public static volatile Throwable error;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        thread = new RenderThread(glView, renderer);
        threads.add(thread);
        thread.start();
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        thread.events.add(event);
    }

    @Implementation
    protected void requestRender() {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    /** Stops the render threads of the games before, which Robolectric's reset does not reach. */
    public static void stopRenderThreads() {
        for (RenderThread thread : threads) {
            thread.running = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        threads.clear();
        error = null;
    }

    private static class RenderThread extends Thread {

        final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
        final GLSurfaceView view;
        final GLSurfaceView.Renderer renderer;
        volatile boolean running = true;

        RenderThread(GLSurfaceView view, GLSurfaceView.Renderer renderer) {
            super("GLThread");
            setDaemon(true);
            this.view = view;
            this.renderer = renderer;
        }

        @Override
        public void run() {
            GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                    (proxy, method, args) -> method.getName().equals("glGetString") ? "OpenGL ES 2.0" : null);
            try {
                while (running && !view.isAttachedToWindow()) {
                    Thread.sleep(5);
                }
                if (!running) {
                    return;
                }
                renderer.onSurfaceCreated(gl, null);
                renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
                while (running) {
                    for (Runnable event; (event = events.poll()) != null; ) {
                        event.run();
                    }
                    renderer.onDrawFrame(gl);
                    Thread.sleep(16);
                }
            } catch (Throwable t) {
                error = t;
                t.printStackTrace();
            }
        }
    }
}
