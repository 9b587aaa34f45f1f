// Stand-in for the phone's EGL context (the real one needs the device's native EGL library): it
// names a context and has no GL of its own. Found on the test class path before android-all's.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    final long context;

    public EGLContextImpl(long context) {
        this.context = context;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
