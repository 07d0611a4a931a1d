/*
 * Drives the wallpaper engine from MainService through its size, visibility, scroll, surface-loss
 * and destroy callbacks, running posted work on Robolectric's main looper. It reads what was drawn
 * from the shadow canvas's text description. The drawing tests pin down the scaling: the image
 * fills the surface height and scrolls when it is wider, and otherwise fills the width, centred
 * and fixed. The other tests check that the popup stays disabled while a non-preview engine lives,
 * even across unlock broadcasts, and that a preview engine leaves it alone.
 */
package com.velnenor.themes.blossom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Robolectric has no live-wallpaper host, so each test does the host's part: it attaches the
 * engine to a host-side wrapper and calls the callbacks in the order the system does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    /**
     * Each expected frame starts with this description of the wallpaper bitmap, followed by its
     * drawn size and, when not at the origin, its position.
     */
    private static final String WALLPAPER =
            "Bitmap for resource:com.velnenor.themes.blossom:drawable/semc_theme_wallpaper";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final PackageManager mPm = mContext.getPackageManager();
    private final ComponentName mPopup = new ComponentName(mContext, CaseablePopupActivity.class);

    private static WallpaperService.Engine createEngine(boolean preview) throws Exception {
        WallpaperService.Engine engine =
                Robolectric.buildService(MainService.class).create().get().onCreateEngine();
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // The wrapper is allocated without running its constructor, so only the fields set here
        // hold values.
        Object wrapper = ((Unsafe) unsafe.get(null)).allocateInstance(Class.forName(
                "android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        // The engine's isPreview() answers from the wrapper's mIsPreview, so the wrapper must be
        // attached before the engine acts on it.
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        // onCreate runs only after the wrapper is attached, because what it does depends on
        // whether the engine is a preview, as the preview test shows.
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    /** Sizes the surface, lets it give a canvas and makes the engine visible. */
    private static WallpaperService.Engine showEngine(int width, int height) throws Exception {
        WallpaperService.Engine engine = createEngine(false);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, width, height);
        // Drawing must be allowed before the engine turns visible, or the draw it posts gets no
        // canvas.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onVisibilityChanged(true);
        // Running the main looper carries out the draw that turning visible queued.
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /** What the engine has drawn on its surface so far, a line a frame. */
    private static String frames(WallpaperService.Engine engine) {
        SurfaceHolder holder = engine.getSurfaceHolder();
        Canvas canvas = holder.lockCanvas();
        holder.unlockCanvasAndPost(canvas);
        return ((ShadowLegacyCanvas) shadowOf(canvas)).getDescription();
    }

    private static String lastFrame(WallpaperService.Engine engine) {
        // The last line is the newest frame, so earlier frames are ignored.
        String[] lines = frames(engine).split("\n");
        return lines[lines.length - 1];
    }

    private static void scroll(WallpaperService.Engine engine, float xOffset, float xOffsetStep) {
        engine.onOffsetsChanged(xOffset, 0f, xOffsetStep, 0f, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enables the popup, sends the unlock broadcast and gives the popup's state after it. */
    private int unlockWithPopupEnabled() {
        // The popup is enabled first, so a disabled state afterwards can only come from the
        // engine's unlock handling.
        mPm.setComponentEnabledSetting(mPopup, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        mContext.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        return mPm.getComponentEnabledSetting(mPopup);
    }

    @Test
    public void wideImageFillsHeightAndIsDrawnWhenVisible() throws Exception {
        // The 2:1 placeholder on a 1080x1920 surface.
        WallpaperService.Engine engine = showEngine(1080, 1920);

        // The 2:1 image fills the 1920 height, giving 1920 * 2 = 3840 wide; at x offset 0 it is
        // drawn at the origin, so the description has no position.
        assertEquals(WALLPAPER + " scaled to 3840 x 1920", frames(engine));
    }

    @Test
    public void imageNotWiderThanSurfaceFillsWidthCentredAndDoesNotScroll() throws Exception {
        WallpaperService.Engine engine = showEngine(1080, 400);
        // Filling the 1080 width gives a height of 540, and centring it vertically gives (400 -
        // 540) / 2 = -70.
        assertEquals(WALLPAPER + " scaled to 1080 x 540 at (0,-70)", lastFrame(engine));

        // The image is no wider than the surface, so the offset changes nothing.
        scroll(engine, 1f, 0.25f);
        assertEquals(WALLPAPER + " scaled to 1080 x 540 at (0,-70)", lastFrame(engine));
    }

    @Test
    public void frameIsSkippedWhenSurfaceGivesNoCanvas() throws Exception {
        WallpaperService.Engine engine = createEngine(false);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();

        // Drawing is allowed only after the draw has run, so that draw found no canvas; allowing
        // it now only lets frames() read the surface, which holds nothing.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        assertEquals("", frames(engine));
    }

    @Test
    public void surfaceDestroyedFreesBitmapAndDropsPendingDraw() throws Exception {
        WallpaperService.Engine engine = showEngine(1080, 1920);
        Bitmap bitmap = ReflectionHelpers.getField(engine, "mBg");

        // This queues another draw, but the surface is destroyed before the looper runs it, so
        // only the first frame is ever drawn.
        engine.onVisibilityChanged(true);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(bitmap.isRecycled());
        assertEquals(WALLPAPER + " scaled to 3840 x 1920", frames(engine));
    }

    @Test
    public void wideImageScrollsWithXOffsetAndIsCentredWithoutStep() throws Exception {
        WallpaperService.Engine engine = showEngine(1080, 1920);

        scroll(engine, 1f, 0.25f);
        // Offset 1 moves the image by the full overflow: -(3840 - 1080) * 1 = -2760.
        assertEquals(WALLPAPER + " scaled to 3840 x 1920 at (-2760,0)", lastFrame(engine));
        scroll(engine, 0f, 0.25f);
        assertEquals(WALLPAPER + " scaled to 3840 x 1920", lastFrame(engine));
        // With no offset step the image is centred, whatever the offset.
        scroll(engine, 0f, 0f);
        // Without a step the image is placed at half the overflow: -2760 / 2 = -1380.
        assertEquals(WALLPAPER + " scaled to 3840 x 1920 at (-1380,0)", lastFrame(engine));
    }

    @Test
    public void engineAndUnlockKeepPopupDisabledAfterCutoff() throws Exception {
        WallpaperService.Engine engine = createEngine(false);

        // Right after the engine is created, the popup is disabled and no activity has been
        // started.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mPm.getComponentEnabledSetting(mPopup));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The popup was enabled just before the broadcast, so this disabled state comes from the
        // living engine's receiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, unlockWithPopupEnabled());

        // Once destroyed, the engine no longer listens for unlocks.
        engine.onDestroy();
        // After onDestroy the popup stays enabled, so no receiver answered the unlock.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, unlockWithPopupEnabled());
    }

    @Test
    public void previewEngineRegistersNoUnlockReceiver() throws Exception {
        WallpaperService.Engine engine = createEngine(true);

        // Nothing disabled the popup, so a preview engine did not react to the unlock.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, unlockWithPopupEnabled());
        engine.onDestroy();
    }
}
