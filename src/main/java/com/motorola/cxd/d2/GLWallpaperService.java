/*
 * Runs each wallpaper engine's OpenGL ES drawing on a thread of its own that follows the host's
 * lifecycle callbacks. Each host callback updates flags under the engine's monitor and calls
 * notifyAll. The thread that setRenderer starts waits on that monitor until a visible surface of
 * positive size exists, creates the EGL context and surface when there are none, tells the
 * renderer about creation and size, then draws, swaps and sleeps out the rest of the frame time.
 * When the surface goes, onSurfaceDestroyed blocks until that thread has released it; onDestroy
 * sets done and joins the thread, which terminates the display. setRenderer must run once before
 * onDestroy, whose join needs the thread it starts.
 */
package com.motorola.cxd.d2;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wallpaper service whose engines draw with OpenGL ES on a GL thread of their own.
 */
public abstract class GLWallpaperService extends WallpaperService {

    /**
     * Draws the frames of a GLEngine, always on its GL thread.
     */
    public interface Renderer {
        /**
         * Called once for each new GL context, so textures must be loaded again here.
         */
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        /**
         * Called before the next frame with the size from the latest host onSurfaceChanged, and
         * also after each new surface, so it always follows onSurfaceCreated.
         */
        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    /**
     * Engine that keeps an EGL context on the engine's surface while the surface exists and
     * draws the renderer's frames while it is visible.
     */
    public class GLEngine extends Engine {
        // RGB colour with no depth buffer: the wallpaper only draws textures.
        private final int[] configSpec = {
                EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE};

        private Renderer renderer;
        /**
         * Asks EGL for one config matching configSpec; used only when the first surface is
         * created.
         */
        private EGLConfigChooser configChooser = this::chooseDefaultConfig;
        private GLWrapper glWrapper;
        /**
         * Zero until setFrameRate, and then the GL thread never sleeps between frames.
         */
        private long frameNanos;
        private Thread glThread;

        // Guarded by this: the host's state, which the GL thread follows.
        private boolean visible, hasSurface, sizeChanged, done;
        /**
         * Zero until the host reports a size, and the GL thread draws nothing while either is
         * zero.
         */
        private int width, height;

        private EGL10 egl;
        private EGLDisplay display;
        /**
         * Chosen once and reused for every later context and surface.
         */
        private EGLConfig config;
        private EGLContext context;
        private EGLSurface surface; // Guarded by this; null while there is none.

        public void setRenderer(Renderer renderer) {
            this.renderer = renderer;
            glThread = new Thread(this::runGLThread, "GLThread");
            glThread.start();
        }

        /**
         * At most fps frames are drawn a second.
         */
        public void setFrameRate(int fps) {
            // For example, 30 fps gives 33,333,333 ns; fps must not be zero, since that division
            // throws ArithmeticException.
            frameNanos = 1000000000L / fps;
        }

        public void setEGLConfigChooser(EGLConfigChooser configChooser) {
            this.configChooser = configChooser;
        }

        public void setGLWrapper(GLWrapper glWrapper) {
            this.glWrapper = glWrapper;
        }

        @Override
        public synchronized void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            notifyAll();
        }

        @Override
        public synchronized void onSurfaceCreated(SurfaceHolder holder) {
            hasSurface = true;
            notifyAll();
        }

        @Override
        public synchronized void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                                                  int height) {
            this.width = width;
            this.height = height;
            // Makes the GL thread call the renderer's onSurfaceChanged once before its next frame.
            sizeChanged = true;
            notifyAll();
        }

        /**
         * Returns once the GL thread has let go of the surface.
         */
        @Override
        public synchronized void onSurfaceDestroyed(SurfaceHolder holder) {
            hasSurface = false;
            notifyAll();
            // wait() gives up the monitor, so the GL thread can reach releaseSurface. A frame
            // being drawn outside the lock finishes first, and the GL thread releases the surface
            // when it next enters its wait loop, so EGL stops using the surface before the host's
            // surface goes away.
            while (surface != null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Keeps the interrupt and returns without waiting any longer.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        @Override
        public void onDestroy() {
            synchronized (this) {
                done = true;
                notifyAll();
            }
            try {
                // Waits for the GL thread's finally block, which releases the surface and
                // terminates the display.
                glThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private EGLConfig chooseDefaultConfig(EGL10 egl, EGLDisplay display) {
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // With room for one config, count[0] is 1 or 0; zero means nothing matched. The
            // exception ends the GL thread through its finally block.
            if (!egl.eglChooseConfig(display, configSpec, configs, 1, count) || count[0] == 0) {
                throw new IllegalArgumentException("No EGL config matches");
            }
            return configs[0];
        }

        private void runGLThread() {
            egl = (EGL10) EGLContext.getEGL();
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            GL10 gl = null;
            try {
                while (true) {
                    boolean resized;
                    int frameWidth, frameHeight;
                    synchronized (this) {
                        // Waits while hidden, surfaceless or sized zero. Hiding alone keeps the
                        // context and surface, so becoming visible again draws without reloading;
                        // the surface is released only once the host's surface is gone.
                        while (!done && !(hasSurface && visible && width > 0 && height > 0)) {
                            if (!hasSurface) {
                                releaseSurface();
                            }
                            wait();
                        }
                        if (done) {
                            return;
                        }
                        // True when the size changed or a surface is about to be made.
                        resized = sizeChanged || surface == null;
                        sizeChanged = false;
                        // Copied under the lock so the renderer gets a width and height from the
                        // same host call.
                        frameWidth = width;
                        frameHeight = height;
                    }
                    // Read without the lock, because only this thread writes surface.
                    if (surface == null) {
                        gl = createSurface();
                        renderer.onSurfaceCreated(gl, config);
                    }
                    if (resized) {
                        renderer.onSurfaceChanged(gl, frameWidth, frameHeight);
                    }
                    long start = System.nanoTime();
                    renderer.onDrawFrame(gl);
                    egl.eglSwapBuffers(display, surface);
                    // For example, with frameNanos 33,333,333 and a 10 ms frame, rest is
                    // 23,333,333, so it sleeps 23 ms and 333,333 ns; rest % 1000000 stays within
                    // the 0 to 999,999 that sleep accepts.
                    long rest = frameNanos - (System.nanoTime() - start);
                    if (rest > 0) {
                        Thread.sleep(rest / 1000000, (int) (rest % 1000000));
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Runs on done, on interrupt and on any exception from the renderer, and its
                // notifyAll wakes a waiting onSurfaceDestroyed.
                synchronized (this) {
                    releaseSurface();
                }
                egl.eglTerminate(display);
            }
        }

        private GL10 createSurface() {
            if (config == null) {
                config = configChooser.chooseConfig(egl, display);
            }
            // Each new surface gets a new context, so the renderer's earlier textures are gone.
            context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
            EGLSurface created = egl.eglCreateWindowSurface(display, config, getSurfaceHolder(), null);
            egl.eglMakeCurrent(display, created, created, context);
            // Published under the lock so that onSurfaceDestroyed sees it.
            synchronized (this) {
                surface = created;
            }
            GL gl = context.getGL();
            // The wrapper is applied to the GL of each new context.
            return (GL10) (glWrapper == null ? gl : glWrapper.wrap(gl));
        }

        /**
         * Callers hold the monitor. The context is detached before the surface and the context are
         * destroyed, and notifyAll wakes onSurfaceDestroyed.
         */
        private void releaseSurface() {
            if (surface != null) {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
                egl.eglDestroyContext(display, context);
                surface = null;
                notifyAll();
            }
        }
    }
}
