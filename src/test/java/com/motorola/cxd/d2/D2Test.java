/*
 * Robolectric tests of the D2 wallpaper. Each starts the engine through WallpaperHost at a screen
 * size, offset and preview flag, waits for swapped frames, and checks the position, size, alpha,
 * texture and crop of every textured draw in GLRecord. One test drives D2Engine's paths, pulses
 * and eye frames directly on the test thread. Each test stops its engine in a finally block, so
 * the GL thread ends.
 */
package com.motorola.cxd.d2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.service.wallpaper.WallpaperService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GLRecord;
import standin.GLRecord.Draw;
import standin.WallpaperHost;

@RunWith(RobolectricTestRunner.class)
public class D2Test {

    @Test
    public void pickerFindsTheWallpaperAndReadsItsInfo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        WallpaperInfo info = WallpaperHost.find(context);
        assertEquals(D2.class.getName(), info.getServiceName());
        assertEquals("android.permission.BIND_WALLPAPER", info.getServiceInfo().permission);
        assertEquals(context.getString(R.string.wallpaper_droid_name), info.loadLabel(pm));
        assertEquals(context.getString(R.string.motorola_author), info.loadAuthor(pm));
        assertEquals(context.getString(R.string.wallpaper_droid_desc), info.loadDescription(pm));
        assertEquals(96, info.loadThumbnail(pm).getIntrinsicWidth()); // thumb.png is 96x96.
    }

    @Test
    public void drawsBackgroundEyeAndPulses() throws Exception {
        WallpaperService.Engine engine = WallpaperHost.start(480, 854, 0, false);
        try {
            List<Draw> frame = awaitFrame();
            Draw background = frame.get(0);
            assertDraw(background, 0, 0, 1024);
            assertArrayEquals(new int[] {1024, 1024}, GLRecord.size(background.texture()));
            // A frame holds the background, the eye at full alpha, any pulses, and the eye again
            // at half alpha.
            assertEyes(frame, 352, 520);
            assertArrayEquals(new int[] {512, 1280}, GLRecord.size(frame.get(1).texture()));

            // The pulses start a second after the first frame.
            for (int i = 0; i < 100 && frame.size() == 3; i++) {
                frame = awaitFrame();
            }
            List<Draw> pulses = frame.subList(2, frame.size() - 1);
            assertEquals(0, pulses.size() % 3);
            for (int i = 0; i < pulses.size(); i += 3) {
                // Each pulse is three draws, two trail draws and then the head, whose alpha they
                // follow at 0.4 and 0.7.
                Draw head = pulses.get(i + 2);
                assertArrayEquals(new int[] {18, 18}, GLRecord.size(head.texture()));
                assertEquals(18, head.width());
                assertEquals(18, head.height());
                assertEquals(0.4f * head.alpha(), pulses.get(i).alpha(), 1e-6);
                assertEquals(0.7f * head.alpha(), pulses.get(i + 1).alpha(), 1e-6);
                // Moves from the 18-pixel head's corner to its centre and measures y from the
                // other edge of the 1024-pixel image.
                assertTrue(head + " is on no path", onAPath(head.x() + 9, 1024 - head.y() - 9));
            }

            int[] crop = frame.get(1).crop();
            Thread.sleep(150);
            int[] later = awaitFrame().get(1).crop();
            // Over 150 ms the eye's crop changes, so the eye animates.
            assertFalse(java.util.Arrays.equals(crop, later));
        } finally {
            WallpaperHost.stop(engine);
        }
    }

    @Test
    public void homeScreenOffsetScrollsBackgroundAndEye() throws Exception {
        // The host gives the offset before the GL thread hands the surface's size to D2.
        WallpaperService.Engine engine = WallpaperHost.start(480, 854, 0.5f, false);
        try {
            List<Draw> frame = awaitFrame();
            assertDraw(frame.get(0), -240, 0, 1024);
            // With offset 0.5 the background and the eye both move 240 px left of their offset-0
            // places, 0 to -240 and 352 to 112.
            assertEyes(frame, 112, 520);
            engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
            // The first frame may have been started before the new offset, so the second is
            // checked.
            awaitFrame();
            assertDraw(awaitFrame().get(0), -480, 0, 1024);
        } finally {
            WallpaperHost.stop(engine);
        }
    }

    @Test
    public void shorterScreenAndPreviewFitTheImage() throws Exception {
        WallpaperService.Engine engine = WallpaperHost.start(480, 800, 0, true);
        try {
            List<Draw> frame = awaitFrame();
            // With a screen 800 high, y moves by 800 - 854 = -54, and the eye's 520 becomes 466.
            // The preview puts the background at -240 even at offset 0.
            assertDraw(frame.get(0), -240, -54, 1024);
            assertEyes(frame, 112, 466);
        } finally {
            WallpaperHost.stop(engine);
        }
    }

    @Test
    public void frameRateVisibilitySurfaceAndTeardown() throws Exception {
        WallpaperService.Engine engine = WallpaperHost.start(480, 854, 0, false);
        try {
            awaitFrame();
            int first = GLRecord.frames();
            long start = System.nanoTime();
            Thread.sleep(1000);
            int frames = GLRecord.frames() - first;
            double seconds = (System.nanoTime() - start) / 1e9;
            // At most 30 frames a second, with one frame of slack at the window's edges.
            assertTrue(frames + " frames in " + seconds + " s", frames > 0 && frames <= 30 * seconds + 1);

            engine.onVisibilityChanged(false);
            // Lets any frame in progress end before the count is taken.
            Thread.sleep(100);
            int hidden = GLRecord.frames();
            Thread.sleep(300);
            assertEquals(hidden, GLRecord.frames());
            engine.onVisibilityChanged(true);
            int texture = awaitFrame().get(0).texture();

            // A new surface gets a new context, and the textures are loaded into it again.
            engine.onSurfaceDestroyed(engine.getSurfaceHolder());
            // onSurfaceDestroyed returns only once the GL thread has released, so the counts can
            // be checked at once.
            assertEquals(1, GLRecord.eglCalls("eglDestroySurface"));
            assertEquals(1, GLRecord.eglCalls("eglDestroyContext"));
            engine.onSurfaceCreated(engine.getSurfaceHolder());
            // Texture ids keep counting up, so a reload gives a different id.
            assertNotEquals(texture, awaitFrame().get(0).texture());
            assertEquals(2, GLRecord.eglCalls("eglCreateContext"));
        } finally {
            WallpaperHost.stop(engine);
        }
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("GLThread")));
        // The second release comes from the stop in the finally block.
        assertEquals(2, GLRecord.eglCalls("eglDestroySurface"));
        assertEquals(2, GLRecord.eglCalls("eglDestroyContext"));
        assertEquals(1, GLRecord.eglCalls("eglTerminate"));
    }

    @Test
    public void pathTimesPulseLifeAndEyeFrames() throws Exception {
        // Needed here because WallpaperHost.start, which resets GLRecord, is not used.
        GLRecord.reset();
        D2.D2Engine engine = (D2.D2Engine) Robolectric.setupService(D2.class).onCreateEngine();
        try {
            assertEquals(253, engine.paths[0].start.next.t);
            D2.D2Engine.Path path = engine.new Path(new int[] {0, 0, 30, 40, 30, 100}, 9);
            // The first segment is 50 px, and 50 / 300 s gives 166.67 ms, truncated to 166; the
            // whole path is 50 + 60 = 110 px, giving 366 ms.
            assertEquals(166, path.start.next.t); // 50 px at 300 px/s
            assertEquals(366, path.duration); // 110 px

            // The two-argument onSurfaceCreated is the Renderer callback, called on the test
            // thread with no GL thread.
            engine.onSurfaceCreated(null, null);
            D2.D2Engine.Pulse pulse = engine.pulses[0];
            // A start time half a duration back puts the pulse halfway along.
            pulse.setPath(engine.paths[3], -engine.paths[3].duration / 2);
            assertTrue(pulse.draw());
            assertEquals(0.75f, GLRecord.drawing().get(2).alpha(), 0.01); // The head, halfway.

            // A pulse past its duration has ended, and the next frame gives it a path that
            // starts a second later.
            pulse.setPath(engine.paths[3], -engine.paths[3].duration - 10);
            long now = System.currentTimeMillis();
            engine.onDrawFrame(null);
            assertTrue(pulse.startTime >= now + 1000);

            // Eye frame 5 shows from 500 ms into each 1.9 s cycle.
            while (System.currentTimeMillis() % 1900 / 50 != 10) {
                Thread.sleep(1);
            }
            engine.eyeIndex = 0;
            engine.drawEyeCenter(true, 1);
            List<Draw> drawn = GLRecord.drawing();
            assertArrayEquals(new int[] {256, 384, 256, -128}, drawn.get(drawn.size() - 1).crop());
        } finally {
            engine.onDestroy();
        }
    }

    private static List<Draw> awaitFrame() throws InterruptedException {
        int frames = GLRecord.frames();
        // Polls every 10 ms, up to 500 times, about five seconds.
        for (int i = 0; i < 500 && GLRecord.frames() == frames; i++) {
            Thread.sleep(10);
        }
        assertNotEquals("no frame was drawn", frames, GLRecord.frames());
        return GLRecord.lastFrame();
    }

    private static void assertDraw(Draw draw, int x, int y, int width) {
        assertEquals(x, draw.x());
        assertEquals(y, draw.y());
        assertEquals(width, draw.width());
    }

    /** The eye is drawn after the background at full alpha, and last at half alpha. */
    private static void assertEyes(List<Draw> frame, int x, int y) {
        for (Draw eye : new Draw[] {frame.get(1), frame.get(frame.size() - 1)}) {
            assertDraw(eye, x, y, 256);
            assertEquals(128, eye.height());
            assertEquals(frame.get(1).texture(), eye.texture());
        }
        assertEquals(1f, frame.get(1).alpha(), 0);
        assertEquals(0.5f, frame.get(frame.size() - 1).alpha(), 0);
    }

    /** Whether the point lies on a segment of D2.pathData, within integer rounding. */
    private static boolean onAPath(int x, int y) {
        for (int[] path : D2.pathData) {
            for (int i = 2; i < path.length; i += 2) {
                int x0 = path[i - 2], y0 = path[i - 1], dx = path[i] - x0, dy = path[i + 1] - y0;
                // Keeps the point within the segment's box, widened by 1 px on each side.
                if (Math.min(x0, path[i]) - 1 <= x && x <= Math.max(x0, path[i]) + 1
                        && Math.min(y0, path[i + 1]) - 1 <= y && y <= Math.max(y0, path[i + 1]) + 1
                        && Math.abs(dx * (y - y0) - dy * (x - x0)) <= Math.abs(dx) + Math.abs(dy)) {
                    return true;
                }
            }
        }
        return false;
    }
}
