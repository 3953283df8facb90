package standin;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU: Robolectric shadows of the GLES10, GLES11, GLES11Ext and GLUtils calls
 * that D2 makes. They draw no pixels; they keep what each frame asked GL to draw, the size of
 * each texture's bitmap, and the EGL stand-in's calls.
 */
public final class GLRecord {

    /**
     * One glDrawTexiOES: the bound texture, where, at what size, the colour's alpha and the
     * texture's crop rectangle.
     */
    public record Draw(int texture, int x, int y, int width, int height, float alpha, int[] crop) {
        @Override
        public String toString() {
            return "texture " + texture + " at (" + x + ", " + y + ") " + width + "x" + height
                    + " alpha " + alpha + " crop " + Arrays.toString(crop);
        }
    }

    private static int lastTexture, boundTexture, frames;
    private static float alpha;
    private static final Map<Integer, int[]> crops = new HashMap<>();
    private static final Map<Integer, int[]> sizes = new HashMap<>();
    private static final Map<String, Integer> eglCalls = new HashMap<>();
    private static List<Draw> drawing = new ArrayList<>();
    private static List<Draw> lastFrame = new ArrayList<>();

    public static synchronized void reset() {
        EGLContext.calls = GLRecord::eglCall;
        frames = 0;
        crops.clear();
        sizes.clear();
        eglCalls.clear();
        drawing = new ArrayList<>();
        lastFrame = new ArrayList<>();
    }

    /** The draws of the last frame that was swapped. */
    public static synchronized List<Draw> lastFrame() {
        return lastFrame;
    }

    /** The draws since the last swap. */
    public static synchronized List<Draw> drawing() {
        return new ArrayList<>(drawing);
    }

    public static synchronized int frames() {
        return frames;
    }

    /** The width and height of the bitmap last loaded into the texture. */
    public static synchronized int[] size(int texture) {
        return sizes.get(texture);
    }

    public static synchronized int eglCalls(String name) {
        return eglCalls.getOrDefault(name, 0);
    }

    private static synchronized void eglCall(String name) {
        eglCalls.merge(name, 1, Integer::sum);
        if (name.equals("eglSwapBuffers")) {
            lastFrame = drawing;
            drawing = new ArrayList<>();
            frames++;
        }
    }

    private static synchronized void record(Runnable change) {
        change.run();
    }

    @Implements(GLES10.class)
    public static class ShadowGLES10 {
        @Implementation
        protected static void glGenTextures(int n, int[] textures, int offset) {
            record(() -> {
                for (int i = 0; i < n; i++) {
                    textures[offset + i] = ++lastTexture;
                }
            });
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            record(() -> boundTexture = texture);
        }

        @Implementation
        protected static void glColor4f(float red, float green, float blue, float alpha) {
            record(() -> GLRecord.alpha = alpha);
        }
    }

    @Implements(GLES11.class)
    public static class ShadowGLES11 {
        @Implementation
        protected static void glTexParameteriv(int target, int pname, int[] params, int offset) {
            if (pname == GLES11Ext.GL_TEXTURE_CROP_RECT_OES) {
                record(() -> crops.put(boundTexture, Arrays.copyOfRange(params, offset, offset + 4)));
            }
        }
    }

    @Implements(GLES11Ext.class)
    public static class ShadowGLES11Ext {
        @Implementation
        protected static void glDrawTexiOES(int x, int y, int z, int width, int height) {
            record(() -> drawing.add(
                    new Draw(boundTexture, x, y, width, height, alpha, crops.get(boundTexture))));
        }
    }

    @Implements(GLUtils.class)
    public static class ShadowGLUtils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            record(() -> sizes.put(boundTexture, new int[] {bitmap.getWidth(), bitmap.getHeight()}));
        }
    }
}
