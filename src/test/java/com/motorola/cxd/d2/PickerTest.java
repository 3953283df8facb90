package com.motorola.cxd.d2;

import static org.junit.Assert.assertEquals;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    @Test
    public void pickerFindsTheWallpaperAndReadsItsInfo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ResolveInfo resolveInfo = found.get(0);
        assertEquals(D2.class.getName(), resolveInfo.serviceInfo.name);
        assertEquals("android.permission.BIND_WALLPAPER", resolveInfo.serviceInfo.permission);

        WallpaperInfo info = new WallpaperInfo(context, resolveInfo);
        PackageManager pm = context.getPackageManager();
        assertEquals(context.getString(R.string.wallpaper_droid_name), info.loadLabel(pm).toString());
        assertEquals(context.getString(R.string.motorola_author), info.loadAuthor(pm).toString());
        assertEquals(context.getString(R.string.wallpaper_droid_desc),
                info.loadDescription(pm).toString());
        // thumb.png is 96x96.
        assertEquals(96, info.loadThumbnail(pm).getIntrinsicWidth());
    }
}
