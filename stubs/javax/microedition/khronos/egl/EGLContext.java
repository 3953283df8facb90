package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Proxy;
import java.util.function.Consumer;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL driver, in place of the framework's EGLContext whose EGL is
 * native. getEGL() is an EGL10 with one display and one RGBA8888 config without depth; it tells
 * each call's name to calls (standin.GLRecord, which counts them, and ends a frame on each
 * eglSwapBuffers; Robolectric loads this class outside its sandbox, so it cannot name that class).
 */
public abstract class EGLContext {
    private static final int[] CONFIG_ATTRIBUTES = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 0};
    public static volatile Consumer<String> calls = name -> { };
    private static final EGLDisplay DISPLAY = new EGLDisplay() {};
    private static final EGLConfig CONFIG = new EGLConfig() {};
    private static final EGL EGL = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                calls.accept(method.getName());
                switch (method.getName()) {
                    case "eglGetDisplay":
                        return DISPLAY;
                    case "eglChooseConfig":
                        return chooseConfig((int[]) args[1], (EGLConfig[]) args[2], (int) args[3],
                                (int[]) args[4]);
                    case "eglCreateContext":
                        return new EGLContextImpl(1);
                    case "eglCreateWindowSurface":
                        return new EGLSurface() {};
                    default:
                        return true;
                }
            });

    public static EGL getEGL() {
        return EGL;
    }

    public abstract GL getGL();

    /**
     * The one config matches when it has at least each size that the spec asks for.
     */
    private static boolean chooseConfig(int[] spec, EGLConfig[] configs, int size, int[] count) {
        count[0] = 1;
        for (int i = 0; spec[i] != EGL10.EGL_NONE; i += 2) {
            for (int j = 0; j < CONFIG_ATTRIBUTES.length; j += 2) {
                if (CONFIG_ATTRIBUTES[j] == spec[i] && CONFIG_ATTRIBUTES[j + 1] < spec[i + 1]) {
                    count[0] = 0;
                }
            }
        }
        if (configs != null && size > 0 && count[0] > 0) {
            configs[0] = CONFIG;
        }
        return true;
    }
}
