/*
 * Draws an animated live wallpaper with OpenGL ES 1.x draw-texture calls: a background texture, an
 * eye animated from 19 tiles of one sprite sheet, and a fixed set of glowing pulses that travel
 * along polylines starting at the eye center. The engine builds one Path per pathData row when it
 * is constructed and loads three textures when the surface is created. Each onDrawFrame then draws
 * the background, the eye, the pulses, and the eye again at lower opacity. The offset and yOffset
 * fields, set by the surface and offset callbacks, shift every draw. A pulse that finishes is
 * given a random path that starts one second later.
 */
package com.motorola.cxd.d2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.service.wallpaper.WallpaperService;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Animated live wallpaper.
 */
public class D2 extends GLWallpaperService {

    /**
     * Equal to the first x,y pair of every pathData row.
     */
    static final int ORIGIN_X = 488;
    static final int ORIGIN_Y =  435;

    // The paths the pulses follow, as x,y pairs starting at the eye center.
    public static final int pathData[][] = {
            {488, 435, 548, 387, 548, 278, 703, 278, 737, 243, 737, 192,
                    862, 192, 898, 226, 898, 239},
            {488, 435, 461, 395, 461, 199, 86, 199, 72, 214, 72, 238},
            {488, 435, 445, 392, 445, 279, 218, 279, 205, 270, 57, 270,
                    50, 281},
            {488, 435, 420, 453, 176, 453, 147, 485, 97, 485},
            {488, 435, 464, 483, 464, 588, 433, 588, 433, 646,
                    355, 726, 355, 873},
            {488, 435, 502, 483, 502, 653, 421, 741, 421, 896, 349, 968,
                    349, 1023},
            {488, 435, 546, 479, 546, 898, 592, 926, 960, 926},
            {488, 435, 558, 474, 558, 626, 614, 626, 702, 543, 846, 543},
            {488, 435, 584, 475, 599, 500, 855, 500, 869, 487, 869, 461},
            {488, 435, 589, 449, 703, 449, 718, 461, 771, 461},
            {488, 435, 565, 392, 565, 345, 719, 345, 737, 324}
    };

    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Each engine gets the service itself as its Context, which it uses for loading bitmap
        // resources.
        return new D2Engine(this);
    }

    /**
     * Acts as its own renderer, so the GL callbacks and the wallpaper callbacks share the same
     * offset fields.
     */
    class D2Engine extends GLWallpaperService.GLEngine implements GLWallpaperService.Renderer {

        private static final int BG_WIDTH = 960;
        private static final int BG_HEIGHT = 854;
        private static final int EYE_X = 352;
        private static final int EYE_Y = 520;
        static final int TILE_GRID_COLS = 2;
        private static final int EYE_TILE_WIDTH = 256;
        private static final int EYE_TILE_HEIGHT = 128;
        private static final int EYE_TILE_COUNT = 19;
        private static final int EYE_FPS = 10;
        /**
         * 1000 / 10 gives 100 ms per eye frame.
         */
        private static final int EYE_FRAME_DELAY = 1000 / EYE_FPS;
        private static final int EYE_WIDTH = 256;
        private static final int EYE_HEIGHT = 128;
        private static final int FRAME_RATE = 30;
        private static final int NUM_TEXTURES = 3;
        private static final int BACKGROUND_TEXTURE_INDEX = 0;
        private static final int DOT_TEXTURE_INDEX = 1;
        private static final int EYE_TEXTURE_INDEX = 2;

        static final float START_BRIGHTNESS = 1.0f;
        static final float END_BRIGHTNESS = 0.5f;

        static final int PULSE_SPEED = 300;  // In pixels per second
        static final int PULSE_COUNT = 5;

        static final boolean ACCEL = false;
        static final int DECAY_TIME = 2000;

        private Context mContext;
        /**
         * offsetF holds the last launcher xOffset fraction, and offset holds the matching
         * horizontal shift in pixels.
         */
        float offsetF;
        int offset;
        int yOffset; // Y offset to scroll from top of image to bottom. Set when the surface changes.
        int cx, cy; // CenterX, CenterY
        int width, height; // width, height of screen

        public D2Engine(Context context) {
            mContext = context;
            setFrameRate(FRAME_RATE);

            offset = 0;
            yOffset = 0;

            // Field initializers run before the constructor body, so paths is already sized to
            // pathData.length here. Width 9 gives pulse sprites 18 px wide.
            for (int i = 0; i < paths.length; i++) {
                paths[i] = new Path(pathData[i], 9);
            }

            // Registered last, once the paths that onDrawFrame picks from exist.
            setRenderer(this);
        }

        int[] textures = new int[NUM_TEXTURES];

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // This just sets up the offset, the actual work is done in
            // the onDrawFrame() method
            offsetF = xOffset;
            // (width - 960) * fraction: for a 480 px screen at 0.5 this gives -240, shifting the
            // background left. Before onSurfaceChanged runs, width is 0.
            offset = (int)((width - BG_WIDTH) * offsetF);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

            cx = width / 2;
            // For a height of 854, this gives 64 + 3*726/5 = 64 + 435 = 499.
            cy = 64 + (3 * (height - EYE_TILE_HEIGHT) / 5); // Magic constants to locate center of eye
            this.width = width;
            this.height = height;
            offset = (int)((width - BG_WIDTH) * offsetF);

            gl.glViewport(0, 0, width, height);
            // For an 800 px screen this is 54. Every vertical draw position subtracts it.
            yOffset = BG_HEIGHT - height;
            // Previews always show the horizontal center, whatever offset was last reported.
            if (isPreview()) {
                offsetF = 0.5f;
                offset = (int)((width - BG_WIDTH) * offsetF);
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            GLES10.glDisable(GLES10.GL_DITHER);
            GLES10.glEnable(GLES10.GL_TEXTURE_2D);
            GLES10.glActiveTexture(GLES10.GL_TEXTURE0);

            // Names must exist before loadTexture binds textures[index].
            GLES10.glGenTextures(NUM_TEXTURES, textures, 0);

            // Create textures
            loadTexture(BACKGROUND_TEXTURE_INDEX, R.drawable.pcb);
            loadTexture(DOT_TEXTURE_INDEX, R.drawable.dot);
            loadTexture(EYE_TEXTURE_INDEX, R.drawable.tiles);

            // Set up eye texture crop mode
            crop[0] = 0;
            // Tile 0, with the crop origin at its bottom edge and a negative height to draw it
            // upright. drawEyeCenter rewrites only [0] and [1], and none of this reaches GL until
            // the eye frame changes, which eyeIndex -1 makes happen on the first frame.
            crop[1] = EYE_TILE_HEIGHT;
            crop[2] = EYE_TILE_WIDTH;
            crop[3] = -EYE_TILE_HEIGHT;
            eyeIndex = -1;

            for (int i = 0; i < PULSE_COUNT; i++) {
                pulses[i] = new Pulse();
            }
        }


        int[] crop = new int[4]; // Params for eye texture cropping

        /**
         * t is the arrival time in ms from the path start, and dx,dy is the vector to the next
         * point. The last waypoint keeps next null and dx,dy zero.
         */
        class Waypoint {
            int x, y, t, dx, dy;
            Waypoint next;

            public Waypoint(int x, int y, int t) {
                this.x = x;
                this.y = y;
                this.t = t;
            }
        }


        Path[] paths = new Path[pathData.length];

        class Path {
            Waypoint start;
            int width;
            int duration; // In milliseconds

            /**
             * pd is read as x,y pairs and needs at least two pairs, because draw reads wp.next.t.
             */
            public Path (int[] pd, int width) {
                this.width = width;
                int dist = 0;
                // Construct linked list of waypoints
                start = new Waypoint(pd[0], pd[1], 0);
                Waypoint wp = start;
                for (int i = 2; i < pd.length; i += 2) {
                    wp.next = new Waypoint(pd[i], pd[i+1], 0);
                    wp = wp.next;
                }


                // Compute times, distances, and total duration of path
                for (wp = start; wp.next != null; wp = wp.next) {
                    wp.dx = wp.next.x - wp.x;
                    wp.dy = wp.next.y - wp.y;
                    // The length is truncated per segment. For the first segment of row 0,
                    // (488,435) to (548,387) gives dx 60, dy -48, and sqrt(5904) truncates to 76,
                    // so the next t is 1000*76/300 = 253 ms.
                    dist += (int) Math.sqrt(wp.dx * wp.dx + wp.dy * wp.dy);
                    wp.next.t = (1000 * dist) / PULSE_SPEED; // Total dist / speed (all in ms)
                }
                // Same value as the last waypoint's t.
                duration = (1000 * dist) / PULSE_SPEED;
            }
        }

        class Pulse {
            long startTime = 0;
            long duration = 0;
            int size, halfSize;
            private Waypoint wp;

            void setPath(Path p, int delay) {
                // The pulse stays invisible until delay ms from now, because draw returns early
                // while t is negative.
                startTime = System.currentTimeMillis() + delay;
                duration = p.duration;
                wp = p.start;
                size = 2 * p.width;
                halfSize = p.width;
            }

            void drawPulse(int t) {
                // Render this pulse at its current time
                int td = wp.next.t - wp.t; // total delta t for current segment
                // For the tail samples d can be negative, which places the point back along the
                // current segment's line.
                int d = t - wp.t; // delta from beginning of segment
                int x = wp.x + (wp.dx * d) / td;
                int y = wp.y + (wp.dy * d) / td;
                // Path y is measured down from the top of the 1024 px image, while draw-texture y
                // goes up from the bottom. For y 435, yOffset 54 and halfSize 9, this gives
                // 1024-54-435-9 = 526.
                GLES11Ext.glDrawTexiOES(offset + x - halfSize, 1024 - yOffset - y - halfSize,
                        0, size, size);
            }


            boolean draw() {
                // A new Pulse has no waypoint, so the first frame returns false and onDrawFrame
                // assigns a path.
                if (wp == null) return false;  // No path assigned, or the path is finished.
                int t = (int) (System.currentTimeMillis() - startTime);
                if (t < 0) return true;   // Return immediately, nothing to do.

                // Skips every segment whose end time has passed. Landing on the last waypoint
                // means the path is complete.
                while (t > wp.next.t) {
                    wp = wp.next;
                    if (wp.next == null) {
                        wp = null;
                        return false; // Done.
                    }
                }
                // Fades linearly from 1.0 to 0.5 over the path. Halfway through, this is 1.0 -
                // 0.5*0.5 = 0.75.
                float brightness = START_BRIGHTNESS - ((START_BRIGHTNESS - END_BRIGHTNESS) * t / duration);
                // The tails are drawn before the head so the head lands on top. At 300 px/s, 15 ms
                // and 8 ms are about 4.5 px and 2.4 px behind.
                GLES10.glColor4f(1, 1, 1, 0.4f * brightness); // Tail 2
                drawPulse(t - 15);
                GLES10.glColor4f(1, 1, 1, 0.7f * brightness); // Tail 1
                drawPulse(t - 8);
                GLES10.glColor4f(1, 1, 1, brightness); // Head
                drawPulse(t);

                return true; // Still running
            }
        }

        Pulse[] pulses = new Pulse[PULSE_COUNT];

        int eyeIndex = 0;

        void drawEyeCenter(boolean update, float opacity) {
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textures[EYE_TEXTURE_INDEX]);

            if (update) {
                // First check to see if frame has changed
                int frame = (int) ((System.currentTimeMillis() / EYE_FRAME_DELAY) % EYE_TILE_COUNT);
                if (eyeIndex != frame) {
                    eyeIndex = frame;
                    // Tiles sit two per row. Tile 9 gives cropX 256 and cropY 128*(1+4) = 640, the
                    // bottom edge of row 4, matching the negative crop height.
                    int cropX = EYE_TILE_WIDTH * (eyeIndex % TILE_GRID_COLS);
                    int cropY = EYE_TILE_HEIGHT * (1 + eyeIndex / TILE_GRID_COLS);

                    crop[0] = cropX;
                    crop[1] = cropY;

                    GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textures[EYE_TEXTURE_INDEX]);
                    GLES11.glTexParameteriv(GLES10.GL_TEXTURE_2D,
                            GLES11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
                }
            }

            GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
            GLES10.glColor4f(1, 1, 1, opacity);
            // The eye moves with the same offsets as the background, so it stays aligned to it.
            GLES11Ext.glDrawTexiOES(EYE_X + offset, EYE_Y - yOffset,
                    0, EYE_TILE_WIDTH, EYE_TILE_HEIGHT);

        }


        @Override
        public void onDrawFrame(GL10 gl) {

            // The background is drawn opaque, and blending is re-enabled only for the overlays.
            GLES10.glDisable(GLES10.GL_BLEND);


            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textures[BACKGROUND_TEXTURE_INDEX]);
            // The 1024 px square texture is shifted down by yOffset, so its top rows land at the
            // top of the screen.
            GLES11Ext.glDrawTexiOES(offset, -yOffset, 0, 1024, 1024);

            GLES10.glEnable(GLES10.GL_BLEND);
            drawEyeCenter(true, START_BRIGHTNESS);

            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textures[DOT_TEXTURE_INDEX]);
            GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);


            for (int i = 0; i < PULSE_COUNT; i++) {
                Pulse pulse = pulses[i];
                if (!pulse.draw()) {
                    // getRandom(0, 11) picks an index from 0 to 10.
                    pulse.setPath(paths[getRandom(0, paths.length)], 1000);
                }
            }
            // With update false the frame is unchanged, and this half-opacity copy is laid over
            // the pulses that pass through the eye.
            drawEyeCenter(false, END_BRIGHTNESS);


        }

        void loadTexture(int index, int resource) {

            int texture = textures[index];
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, texture);

            // Nearest filtering and edge clamping are used for every texture this loads.
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
                    GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_NEAREST);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
                    GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_NEAREST);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
                    GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D,
                    GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);

            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resource);
            GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
            int[] crop = new int[4];
            // Crops to the whole bitmap, starting at its bottom edge with a negative height so it
            // is drawn upright.
            crop[1] = bitmap.getHeight();
            crop[2] = bitmap.getWidth();
            crop[3] = -bitmap.getHeight();
            GLES11.glTexParameteriv(
                    GLES10.GL_TEXTURE_2D,
                    GLES11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
            // texImage2D has already copied the pixels into GL, so the bitmap can be released.
            bitmap.recycle();

        }

        int getRandom(int min, int max) {
            // Returns a value from min up to, but not including, max.
            return (int) (Math.random() * (max - min)) + min;
        }


    }


}
