package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the framework's EGL context, whose GL is native: getGL() is a GL10 that takes
 * every call (D2 makes only glViewport through it) and draws nothing.
 */
public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long handle) {
    }

    @Override
    public GL getGL() {
        return (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> null);
    }
}
