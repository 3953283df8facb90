package standin;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the wallpaper system's side of an engine: the system never attaches the engine
 * here, so isPreview() answers what the host says.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowEngine {
    public static volatile boolean preview;

    @Implementation
    public boolean isPreview() {
        return preview;
    }
}
