/*
 * Runs a live wallpaper that draws one bundled image, scaled to cover the screen and panned
 * sideways as the home screen scrolls, and manages a promotional popup activity. Each Engine uses
 * getAppVisibility to enable or disable that activity as a launcher component. A non-preview
 * engine also shows the popup once per install and rechecks on every unlock, disabling the
 * component once it should be hidden. Drawing runs on a Handler: a frame is posted when the
 * surface becomes visible or the offsets change, and pending frames are cancelled when it is
 * hidden or the surface is destroyed. onSurfaceChanged builds the scaled bitmap and the offsets
 * that draw uses.
 */
package com.velnenor.themes.blossom;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.Calendar;

public class MainService extends WallpaperService {

    private static final String PREFS_HAS_SHOWN_DIALOG = "hasShownDialog";
    private static final String PREFS_IS_ICON_VISIBLE = "isIconVisible";

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the application context, which outlives this service, then sends the one-time
        // install event.
        GoogleAnalytics.getInstance().init(getApplicationContext()).pushFirstLaunchEvent();
    }

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends WallpaperService.Engine {
        /**
         * Wallpaper image scaled to cover the surface. It is rebuilt on every surface change and
         * recycled when the surface is destroyed.
         */
        private Bitmap mBg;
        /**
         * Horizontal draw position. It is zero or negative, because the image is at least as wide
         * as the surface whenever panning is allowed.
         */
        private float mOffsetX;
        private float mOffsetY;
        /**
         * True only when the image was scaled to fill the height, which leaves it wider than the
         * surface and gives room to pan.
         */
        private boolean mCanOffset;
        private float mSurfaceWidth;
        private final Handler mHandler = new Handler();
        private final Runnable mDrawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        /**
         * On each unlock, disables the launcher component once getAppVisibility returns false. It
         * never re-enables the component.
         */
        private final BroadcastReceiver mUserPresentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!getAppVisibility()) setAppLauncherVisibility(false);
            }
        };

        private Engine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Hide and display the launch icon depending on the current visibility state
            boolean appIsVisible = getAppVisibility();
            // This runs for previews too, so the component state follows getAppVisibility as soon
            // as any engine starts.
            setAppLauncherVisibility(appIsVisible);
            // The CaseablePopupActivity should not open for a preview
            if (!isPreview()) {
                boolean hasShownDialog = PreferenceManager.getDefaultSharedPreferences(MainService.this).getBoolean(PREFS_HAS_SHOWN_DIALOG, false);
                // The popup opens at most once per install, because the flag is written right
                // after it is started. FLAG_ACTIVITY_NEW_TASK is required because a service has no
                // task to start an activity into.
                if (appIsVisible && !hasShownDialog) {
                    Intent dialogIntent = new Intent(MainService.this, CaseablePopupActivity.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialogIntent);
                    PreferenceManager.getDefaultSharedPreferences(MainService.this).edit().putBoolean(PREFS_HAS_SHOWN_DIALOG, true).commit();
                }
                // Registered only for non-preview engines. onDestroy repeats the same isPreview
                // check, so it only unregisters a receiver that was registered.
                registerReceiver(mUserPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The preview does not register this receiver
            if (!isPreview()) unregisterReceiver(mUserPresentReceiver);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                // Posts a single frame. There is no repeating loop, so frames are redrawn only on
                // visibility or offset changes.
                mHandler.post(mDrawRunner);
            } else {
                mHandler.removeCallbacks(mDrawRunner);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Cancels any pending draw before the bitmap is recycled, so a queued frame does not
            // paint a recycled bitmap.
            mHandler.removeCallbacks(mDrawRunner);
            if (mBg != null) {
                mBg.recycle();
                mBg = null;
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mSurfaceWidth = width;

            Bitmap wp = BitmapFactory.decodeResource(
                    MainService.this.getResources(), R.drawable.semc_theme_wallpaper);

            int w;
            int h;

            // Scales the image to cover the surface while keeping its aspect ratio. Example: a
            // 2160x1920 image on a 1080x1920 surface has bgRatio 1.125 > 0.5625, so it fills the
            // height at 2160x1920 and can pan. A 1000x2000 image (ratio 0.5) fills the width at
            // 1080x2160 instead, and mOffsetY = (1920-2160)/2 = -120 centres it vertically,
            // cropping top and bottom.
            float surfaceRatio = (float) width / height;
            float bgRatio = (float) wp.getWidth() / wp.getHeight();

            if (bgRatio > surfaceRatio) { // Fill height
                h = height;
                w = (int) (wp.getWidth() * ((float) height / wp.getHeight()));
                mOffsetY = 0;
                mCanOffset = true;
            } else { // Fill width
                w = width;
                h = (int) (wp.getHeight() * ((float) width / wp.getWidth()));
                mOffsetY = (height - h) / 2f;
                mCanOffset = false;
            }
            mBg = Bitmap.createScaledBitmap(wp, w, h, false);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);
            // xOffset runs from 0 to 1 across the home pages. A step of 0 is treated as a single
            // page and centres the image. Example: a 1080 surface with a 2160 image at xOffset
            // 0.25 gives mOffsetX = (1080-2160)*0.25 = -270.
            if (mCanOffset) {
                float offset = xOffset;
                if (xOffsetStep == 0) offset = 0.5f;
                mOffsetX = (mSurfaceWidth - mBg.getWidth()) * offset;
            } else {
                mOffsetX = 0;
            }
            mHandler.post(mDrawRunner);
        }

        /**
         * Returns false from a fixed cutoff date onward, whatever is stored. Before that date the
         * stored flag decides first. If the flag is unset, the show_dialog resource decides, and a
         * true value is saved, so a later false resource value no longer hides the app.
         */
        private boolean getAppVisibility() {
            // The icon and CaseablePopupActivity are no longer visible from July 1st, 2017
            boolean appIsVisible = false;
            Calendar lastDate = Calendar.getInstance();
            lastDate.set(2017, 6, 1, 0, 0, 0);
            Calendar nowDate = Calendar.getInstance();
            if (nowDate.before(lastDate)) {
                appIsVisible = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(PREFS_IS_ICON_VISIBLE, false);
                // PREFS_IS_ICON_VISIBLE stays true even if the country is changed
                if (!appIsVisible) {
                    appIsVisible = getResources().getBoolean(R.bool.show_dialog);
                    if (appIsVisible) PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(PREFS_IS_ICON_VISIBLE, true).commit();
                }
            }
            return appIsVisible;
        }

        private void setAppLauncherVisibility(boolean visible) {
            // Targets the popup activity by its class name under this package. The state is
            // written only when it differs from the current setting, and DONT_KILL_APP keeps this
            // process, including the running wallpaper, alive during the change.
            ComponentName activity = new ComponentName(getPackageName(),
                    getPackageName() + ".CaseablePopupActivity");
            PackageManager pm = MainService.this.getPackageManager();
            int state = visible
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            if (state != pm.getComponentEnabledSetting(activity)) {
                pm.setComponentEnabledSetting(activity, state, PackageManager.DONT_KILL_APP);
            }
        }

        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                // lockCanvas returns null when the surface is not ready, and the frame is then
                // skipped. Nothing clears the canvas first, so the drawing relies on the scaled
                // bitmap covering the whole surface.
                canvas.drawBitmap(mBg, mOffsetX, mOffsetY, null);
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
