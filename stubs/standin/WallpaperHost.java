package standin;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.motorola.cxd.d2.D2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the wallpaper system, and the program's start: it finds D2 as the wallpaper picker
 * does, then creates its engine and calls the engine's lifecycle as the system would, while the
 * engine's own GL thread draws.
 * mvn -q test -Dtest=WallpaperHost [-Dwidth=480 -Dheight=854 -DxOffset=0 -Dpreview=false -Dseconds=3]
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    /** Finds the live wallpaper service as the picker does. */
    public static WallpaperInfo find(Context context) throws Exception {
        ResolveInfo resolveInfo = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        return new WallpaperInfo(context, resolveInfo);
    }

    /** Creates D2's engine on a visible surface of the given size, scrolled to xOffset. */
    public static WallpaperService.Engine start(int width, int height, float xOffset,
                                                boolean preview) {
        GLRecord.reset();
        ShadowEngine.preview = preview;
        WallpaperService.Engine engine = Robolectric.setupService(D2.class).onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, width, height);
        engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Hides the engine, destroys its surface, then the engine. */
    public static void stop(WallpaperService.Engine engine) {
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        WallpaperInfo info = find(context);
        System.out.println(info.loadLabel(pm) + " by " + info.loadAuthor(pm) + ": "
                + info.loadDescription(pm));
        int seconds = Integer.getInteger("seconds", 3);
        WallpaperService.Engine engine = start(Integer.getInteger("width", 480),
                Integer.getInteger("height", 854),
                Float.parseFloat(System.getProperty("xOffset", "0")),
                Boolean.getBoolean("preview"));
        try {
            Thread.sleep(seconds * 1000L);
            System.out.println(GLRecord.frames() / (float) seconds + " frames a second; last frame:");
            GLRecord.lastFrame().forEach(System.out::println);
        } finally {
            stop(engine);
        }
    }
}
