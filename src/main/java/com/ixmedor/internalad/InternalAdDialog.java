/*
 * Shows a full-screen ad dialog that plays a video cached for the ad, then switches to a page with
 * a blurred backdrop, a horizontally scrolling row of pictures, an icon, a play button and a close
 * button. The constructor blurs a shrunken copy of the passed bitmap and reads profile.json from
 * the ad's cache folder, and onCreate builds every view up front with the picture-page views
 * hidden. Playback begins only once both onPrepared and surfaceCreated have run, in either order.
 * Completion, a player error or a failed player setup all lead to finishPlayVideo, which releases
 * the player and reveals the picture page. Clicks are routed by view id ranges to opening the ad's
 * click_url, toggling sound, or closing with a callback that reports whether the video ran to its
 * end.
 */
package com.ixmedor.internalad;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dialog is its own click, surface and player listener, so all of those events come back to
 * this one object and share its flags and timers.
 */
public class InternalAdDialog extends Dialog implements View.OnClickListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private RelativeLayout mRelativeLayout;
    /**
     * mIvSound2Off (id 102) shows the sound-on picture and mutes when tapped; mIvSound2On (id 103)
     * shows the sound-off picture and unmutes. They share one spot at the top right, and at most
     * one of them is visible at a time.
     */
    private ImageView mIvVideoBg, mIvSound2Off, mIvSound2On, mIvImageBg, mIvIcon, mIvPlayBtn, mIvClose, mIvProgress;
    private SurfaceView mSvVideo;
    private MediaPlayer mMpVideo;
    private Context mContext;
    /**
     * mTimer fires every 10 ms to update the progress bar, mTimerImage hides the icon and play
     * button 3 s after they appear, and mTimerClose shows the close button 1.5 s after the picture
     * page opens. Each timer runs on its own thread and only posts Runnables to mHandler.
     */
    private Timer mTimer, mTimerImage, mTimerClose;
    private AlphaAnimation mShowAnim, mHideAnim;
    private HorizontalScrollView mHsvImage;
    private LinearLayout mLlImage;
    private Bitmap mBlurBitmap;
    /**
     * mAdInfo must hold "id" and "click_url"; mAdProfile is parsed from profile.json and is read
     * for "video", "icon" and "pics". mAdProfile stays null if the file cannot be read or parsed.
     */
    private JSONObject mAdInfo, mAdProfile;
    private InternalAdCallback mCallback;
    /**
     * isVideoReady is set by onPrepared and isSurfaceCreated follows the surface callbacks;
     * together they decide when playback may start. isVideoStart makes startPlayVideo run once.
     * isVideoFinished keeps a recreated surface from touching the released player.
     * isVideoPlaySuccess becomes true only in onCompletion and is reported to the callback.
     */
    private boolean isVideoPlaySuccess, isVideoFinished, isSurfaceCreated, isVideoReady, isVideoStart;
    /**
     * Bound to the looper of the thread that runs onCreate, so timer tasks that post to it change
     * views on that thread.
     */
    private Handler mHandler;

    public InternalAdDialog(JSONObject adInfo, Context context, Bitmap blurBitmap, InternalAdCallback callback) {
        super(context, R.style.InternalAdTheme);
        mAdInfo = adInfo;
        mContext = context;
        // getBlurBitmap works on a scaled copy, so the passed bitmap is recycled straight after
        // and must not be used by the caller again. Its width and height must both be at least 10
        // pixels, or the copy would have a zero size.
        mBlurBitmap = getBlurBitmap(blurBitmap);
        blurBitmap.recycle();
        mCallback = callback;
        isVideoPlaySuccess = false;
        isVideoFinished = false;
        isSurfaceCreated = false;
        isVideoReady = false;
        isVideoStart = false;

        try {
            String dataPath = "file:///" + mContext.getExternalCacheDir().getAbsolutePath() + "/InternalAd/" + mAdInfo.getString("id") + "/profile.json";
            String jsonString = getFileContent(dataPath);
            mAdProfile = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getFileContent(String filePath) {
        String str = "";

        try {
            Uri uri = Uri.parse(filePath);
            InputStream is = mContext.getContentResolver().openInputStream(uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;

            while ((line = reader.readLine()) != null) {
                str += line;
            }

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Blurs in two passes, rows first and then columns. Each output pixel is a weighted average of
     * the 2*radius+1 pixels around it, where the pixel at offset i has weight radius+1-|i|. The
     * window slides one pixel per step using running sums, so the cost does not grow with the
     * radius. When canReuseInBitmap is true, the input bitmap's pixels are overwritten. A radius
     * below 1 returns null.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap;

        if (canReuseInBitmap) {
            bitmap = sentBitmap;
        } else {
            bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        }

        if (radius < 1) {
            return (null);
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int wm = w - 1;
        int hm = h - 1;
        int wh = w * h;
        // div is the window length. The weights add up to (radius+1)², which is divsum. For radius
        // 5, div = 11, divsum = 36 and dv has 9216 entries. The largest possible sum, 255*36 =
        // 9180, stays inside the table.
        int div = radius + radius + 1;
        int r[] = new int[wh];
        int g[] = new int[wh];
        int b[] = new int[wh];
        int rsum;
        int gsum;
        int bsum;
        int p;
        int x, y, i, yp;
        int yw = 0;
        int yi = 0;
        int vimin[] = new int[Math.max(w, h)];
        int divsum = (div + 1) >> 1;
        divsum *= divsum;
        int dv[] = new int[256 * divsum];

        for (i = 0; i < 256 * divsum; i++) {
            // A lookup table that turns a weighted sum into its average without a division per
            // pixel, for example dv[360] = 10.
            dv[i] = (i / divsum);
        }

        int stackpointer;
        int stackstart;
        int[] sir;
        int rbs;
        int r1 = radius + 1;
        int routsum, goutsum, boutsum;
        int rinsum, ginsum, binsum;
        // stack is a ring buffer of the window's div colours. stackpointer marks the centre. The
        // "out" sums cover the centre and the pixels to its left, whose weights drop as the window
        // moves; the "in" sums cover the pixels to the right, whose weights rise.
        int[][] stack = new int[div][3];

        for (y = 0; y < h; y++) {
            rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;

            for (i = -radius; i <= radius; i++) {
                // Indexes are clamped to 0..w-1, so pixels past the left or right edge repeat the
                // edge pixel.
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                sir = stack[i + radius];
                // Only RGB is blurred; alpha is put back from the original pixel in the column
                // pass.
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                rbs = r1 - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;

                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
            }

            stackpointer = radius;

            for (x = 0; x < w; x++) {
                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];
                // One slide step: every left-side weight drops by one, so the whole out sum is
                // subtracted. The oldest entry leaves the out sum, and its slot is refilled with
                // the pixel entering on the right. Then the sum gains the in sum, and the new
                // centre pixel moves from the in sum to the out sum.
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                stackstart = stackpointer - radius + div;
                sir = stack[stackstart % div];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];

                if (y == 0) {
                    // The index of the entering pixel depends only on x, so it is worked out on
                    // the first row and reused for the others.
                    vimin[x] = Math.min(x + radius + 1, wm);
                }

                p = pix[yw + vimin[x]];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                stackpointer = (stackpointer + 1) % div;
                sir = stack[(stackpointer) % div];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                yi++;
            }

            yw += w;
        }

        for (x = 0; x < w; x++) {
            rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
            // yp starts radius rows above the top. Math.max(0, yp) repeats row 0 for offsets above
            // the image.
            yp = -radius * w;

            for (i = -radius; i <= radius; i++) {
                yi = Math.max(0, yp) + x;
                sir = stack[i + radius];
                sir[0] = r[yi];
                sir[1] = g[yi];
                sir[2] = b[yi];
                rbs = r1 - Math.abs(i);
                rsum += r[yi] * rbs;
                gsum += g[yi] * rbs;
                bsum += b[yi] * rbs;

                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
                // yp stops advancing at the last row, so an image with fewer rows than the radius
                // repeats its bottom row instead of reading past the end.
                if (i < hm) {
                    yp += w;
                }
            }

            yi = x;
            stackpointer = radius;

            for (y = 0; y < h; y++) {
                // pix still holds the original alpha, because the row pass wrote only to r, g and
                // b.
                pix[yi] = (0xff000000 & pix[yi]) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                stackstart = stackpointer - radius + div;
                sir = stack[stackstart % div];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];

                if (x == 0) {
                    // Stored as a row offset (row * w), so the next line only has to add x.
                    vimin[y] = Math.min(y + r1, hm) * w;
                }

                p = x + vimin[y];
                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];
                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                stackpointer = (stackpointer + 1) % div;
                sir = stack[stackpointer];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                yi += w;
            }
        }

        bitmap.setPixels(pix, 0, w, 0, 0, w, h);

        return (bitmap);
    }

    private Bitmap getBlurBitmap(Bitmap bitmap) {
        // Shrinks to a tenth per side before blurring, for example 1080x1920 to 108x192. That is a
        // hundredth of the pixels, and the small result is stretched by the background view.
        Bitmap sentBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 10, bitmap.getHeight() / 10, false);

        return doBlur(sentBitmap, 5, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With back and outside taps both ignored, the close button (id 131) is the only thing in
        // this class that dismisses the dialog.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);

        initBase();
        initVideoView();
        initImageView();
    }

    /**
     * Reads the framework's config_showNavigationBar flag. A qemu.hw.mainkeys value of "1" means
     * hardware keys and forces false; "0" forces true. Without the resource, it assumes a
     * navigation bar when there is no permanent menu key.
     */
    private boolean hasNavBar() {
        Resources resources = mContext.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");

        if (id != 0) {
            boolean hasNav = resources.getBoolean(id);
            String sNavBarOverride = getNavBarOverride();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else {
            return !ViewConfiguration.get(mContext).hasPermanentMenuKey();
        }
    }

    /**
     * SystemProperties is not public API, so it is reached by reflection. Any failure, or a
     * version below KitKat, returns null, and hasNavBar then keeps the resource value.
     */
    private String getNavBarOverride() {
        String sNavBarOverride = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }

    protected void hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // Non-sticky immersive mode: a swipe brings the navigation bar back, and it stays
            // until these flags are applied again.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * getRealMetrics gives the full physical display size, including areas used by system bars. It
     * is read fresh on each call, so the current orientation is used.
     */
    private DisplayMetrics getRealMetrics() {
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);

        return dm;
    }

    private void initBase() {
        // requestWindowFeature must run before setContentView, which comes two statements later,
        // or the platform throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.gravity = Gravity.CENTER;
            getWindow().setAttributes(localLayoutParams);
        }

        // Every view and the MediaPlayer are created here before the init methods run, because
        // those methods and later callbacks refer to these fields without null checks.
        mRelativeLayout = new RelativeLayout(mContext);
        setContentView(mRelativeLayout);

        mIvVideoBg = new ImageView(mContext);
        mIvSound2Off = new ImageView(mContext);
        mIvSound2On = new ImageView(mContext);

        mSvVideo = new SurfaceView(mContext);
        mMpVideo = new MediaPlayer();

        mIvProgress = new ImageView(mContext);

        mIvIcon = new ImageView(mContext);
        mIvPlayBtn = new ImageView(mContext);

        mIvImageBg = new ImageView(mContext);
        mHsvImage = new HorizontalScrollView(mContext);
        mLlImage = new LinearLayout(mContext);

        mIvClose = new ImageView(mContext);

        mHandler = new Handler();
    }

    private void initVideoView() {
        DisplayMetrics dm = getRealMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        mIvVideoBg.setBackgroundColor(Color.BLACK);
        mIvVideoBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A full-screen black layer behind the surface, which fills the bars left when onPrepared
        // shrinks the surface to the video's aspect ratio.
        RelativeLayout.LayoutParams layoutParamsVideoBg = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        layoutParamsVideoBg.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamsVideoBg.setMargins(0, 0, 0, 0);
        mRelativeLayout.addView(mIvVideoBg, layoutParamsVideoBg);

        // Registers this dialog for surface events. The surface starts full screen and is resized
        // in onPrepared. Id 101 routes taps to activePlayBtn.
        mSvVideo.getHolder().addCallback(this);
        RelativeLayout.LayoutParams layoutParamsSv = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        layoutParamsSv.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamsSv.setMargins(0, 0, 0, 0);
        mSvVideo.setId(101);
        mSvVideo.setOnClickListener(this);
        mRelativeLayout.addView(mSvVideo, layoutParamsSv);

        mSvVideo.setZOrderMediaOverlay(true);

        mIvProgress.setBackgroundColor(Color.BLUE);
        // Starts 0 px wide and 15 px tall at the bottom left. progressUpdate widens it in
        // proportion to playback.
        RelativeLayout.LayoutParams layoutParamsProgress = new RelativeLayout.LayoutParams(0, 15);
        layoutParamsProgress.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParamsProgress.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRelativeLayout.addView(mIvProgress, layoutParamsProgress);

        try {
            // The video file is the profile's "video" entry inside the ad's cache folder. A null
            // mAdProfile throws here and takes the catch path below.
            String videoPath = "file:///" + mContext.getExternalCacheDir().getAbsolutePath() + "/InternalAd/" + mAdInfo.getString("id") + "/" + mAdProfile.getString("video");

            Uri uri = Uri.parse(videoPath);
            mMpVideo.reset();

            // Audio attributes must be set before the player is prepared, which prepareAsync does
            // further down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                mMpVideo.setAudioAttributes(audioAttributes);
            } else {
                mMpVideo.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            mMpVideo.setDataSource(mContext, uri);
            // The listeners are attached before prepareAsync, so onPrepared or onError cannot fire
            // before they are in place.
            mMpVideo.setOnPreparedListener(this);
            mMpVideo.setOnErrorListener(this);
            mMpVideo.setOnCompletionListener(this);
            mMpVideo.prepareAsync();

            InputStream soundOnStream = mContext.getAssets().open("common/sound_status_on.png");
            Bitmap soundOnBitmap = BitmapFactory.decodeStream(soundOnStream);
            soundOnStream.close();

            mIvSound2Off.setId(102);
            mIvSound2Off.setOnClickListener(this);
            mIvSound2Off.setImageBitmap(soundOnBitmap);

            RelativeLayout.LayoutParams paramsIvS2Off = new RelativeLayout.LayoutParams(dp2Px(30), dp2Px(30));
            paramsIvS2Off.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            paramsIvS2Off.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsIvS2Off.setMargins(0, 30, 30, 0);
            mRelativeLayout.addView(mIvSound2Off, paramsIvS2Off);

            mIvSound2Off.setVisibility(View.GONE);

            InputStream soundOffStream = mContext.getAssets().open("common/sound_status_off.png");
            Bitmap soundOffBitmap = BitmapFactory.decodeStream(soundOffStream);
            soundOffStream.close();

            mIvSound2On.setId(103);
            mIvSound2On.setOnClickListener(this);
            mIvSound2On.setImageBitmap(soundOffBitmap);

            // Uses the same top-right layout as mIvSound2Off, so the two sound buttons occupy one
            // spot. Both stay hidden until startPlayVideo shows the mute button.
            mRelativeLayout.addView(mIvSound2On, paramsIvS2Off);

            mIvSound2On.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            // With no video prepared nothing else ends the video phase, so it ends as soon as
            // onCreate has set up the picture phase.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishPlayVideo();
                }
            });
        }
    }

    private void initImageView(){
        DisplayMetrics dm = getRealMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        Log.d("InternalAd", "screenWidth=" + screenWidth);
        Log.d("InternalAd", "screenHeight=" + screenHeight);

        // Fills the picture page's backdrop with the blurred screenshot built in the constructor.
        mIvImageBg.setBackground(new BitmapDrawable(null, mBlurBitmap));
        mIvImageBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams layoutParamsImageBg = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        layoutParamsImageBg.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamsImageBg.setMargins(0, 0, 0, 0);
        mRelativeLayout.addView(mIvImageBg, layoutParamsImageBg);

        int playBtnWidth = 0, playBtnHeight = 0, iconWidth = 0, iconHeight = 0;

        try {
            String imagePath = "";
            String externalCacheDir = mContext.getExternalCacheDir().getAbsolutePath();
            String adId = mAdInfo.getString("id");

            InputStream is;

            // The wide play-button picture is used when the screen is at least as wide as it is
            // tall; otherwise the tall one is used.
            if(screenWidth >= screenHeight){
                is = mContext.getAssets().open("common/play_w.png");

            }else{
                is = mContext.getAssets().open("common/play_h.png");
            }

            Bitmap playBtnBitmap = BitmapFactory.decodeStream(is);
            is.close();
            playBtnWidth = playBtnBitmap.getWidth();
            playBtnHeight = playBtnBitmap.getHeight();

            // A button wider than the screen is scaled to the screen width minus 20, keeping its
            // ratio. For example, 1200x300 on a 1080-wide screen becomes 1060x265.
            if(playBtnWidth > screenWidth){
                playBtnWidth = screenWidth - 20;
                playBtnHeight = (int) ((double) playBtnWidth / playBtnBitmap.getWidth() * playBtnBitmap.getHeight());
            }

            mIvPlayBtn.setVisibility(View.VISIBLE);
            mIvPlayBtn.setId(142);
            mIvPlayBtn.setOnClickListener(this);
            mIvPlayBtn.setImageBitmap(playBtnBitmap);

            Log.d("InternalAd", "playBtnWidth=" + playBtnWidth);
            Log.d("InternalAd", "playBtnHeight=" + playBtnHeight);

            imagePath = "file:///" + externalCacheDir + "/InternalAd/" + adId + "/" + mAdProfile.getString("icon");
            is = mContext.getContentResolver().openInputStream(Uri.parse(imagePath));
            Bitmap iconBitmap = BitmapFactory.decodeStream(is);
            is.close();

            mIvIcon.setVisibility(View.VISIBLE);
            mIvIcon.setId(141);
            mIvIcon.setOnClickListener(this);
            mIvIcon.setImageBitmap(iconBitmap);
            iconWidth = iconBitmap.getWidth();
            iconHeight = iconBitmap.getHeight();

            if(iconWidth > screenWidth){
                iconWidth = screenWidth - 20;
                iconHeight = (int) ((double) iconWidth / iconBitmap.getWidth() * iconBitmap.getHeight());
            }

            Log.d("InternalAd", "iconHeight=" + iconHeight);
            Log.d("InternalAd", "iconWidth=" + iconWidth);

            BitmapFactory.Options options = new BitmapFactory.Options();
            JSONArray picsArray = mAdProfile.getJSONArray("pics");
            int imageWidth = 0;
            int imageHeight = 0;
            int finalWidth = screenWidth;
            int finalHeight = screenHeight;
            int imageThumbWidth = 0;
            int imageThumbHeight = 0;
            ImageView iv = null;
            RelativeLayout.LayoutParams layoutParamsIv = null;

            for(int i = 0; i < picsArray.length(); i++){
                imagePath = "file:///" + externalCacheDir + "/InternalAd/" + adId + "/" + picsArray.getString(i);
                is = mContext.getContentResolver().openInputStream(Uri.parse(imagePath));

                // The first decode reads only the picture's size. It consumes the stream, so the
                // stream is opened again for the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                is.close();

                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
                // Each picture is fitted from the full screen height. For a 1080x1920 picture on a
                // 1080x1920 screen, finalWidth = 1080, which fits.
                finalHeight = screenHeight;
                // The product is divided in int arithmetic before Math.ceil, so the result is
                // rounded down. For a 1920x1080 picture on a 1080x1920 screen, finalWidth = 3413
                // is too wide, so the next branch gives finalHeight = 607 and finalWidth = 1080.
                finalWidth =  (int) Math.ceil(imageWidth * finalHeight / imageHeight);

                if(finalWidth > screenWidth){
                    finalHeight = (int) Math.ceil(imageHeight * screenWidth / imageWidth);
                    finalWidth = screenWidth;
                }

                // Thumbnails are two thirds of the fitted size, for example 1080x607 becomes
                // 720x404.
                imageThumbWidth = finalWidth / 3 * 2;
                imageThumbHeight = finalHeight / 3 * 2;

                // Decodes at a reduced scale of at least 2; 1920/720 gives 2. The decoder rounds
                // this down to a power of two. RGB_565 drops alpha and uses half the memory of
                // ARGB_8888.
                options.inSampleSize = Math.max(imageWidth / imageThumbWidth, 2);
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = false;

                is = mContext.getContentResolver().openInputStream(Uri.parse(imagePath));
                Bitmap tempBitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();

                iv = new ImageView(mContext);
                // onClick treats ids 121 to 130 as pictures, so that range covers the first ten
                // pictures.
                iv.setId(121 + i);
                iv.setImageBitmap(tempBitmap);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setOnClickListener(this);

                layoutParamsIv = new RelativeLayout.LayoutParams(imageThumbWidth, imageThumbHeight);
                layoutParamsIv.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParamsIv.setMargins(20, 0, 20, 0);
                mLlImage.addView(iv, layoutParamsIv);
            }

            // Uses the fitted size from the last picture, or the screen size if "pics" is empty.
            // The top margin centres the thumbnail row in the space above the play button and, in
            // portrait, the icon. For example: (1920 - 404 - 265 - 200) / 2 = 525.
            RelativeLayout.LayoutParams layoutParamsHsv = new RelativeLayout.LayoutParams(finalWidth, finalHeight);
            layoutParamsHsv.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParamsHsv.setMargins(0, (screenHeight - finalHeight / 3 * 2 - playBtnHeight - (screenHeight > screenWidth ? iconHeight : 0)) / 2, 0, 0);
            mHsvImage.addView(mLlImage, layoutParamsHsv);
            mHsvImage.setHorizontalScrollBarEnabled(false);

            Log.d("InternalAd", "imageWidth=" + imageWidth);
            Log.d("InternalAd", "imageHeight=" + imageHeight);
            Log.d("InternalAd", "finalWidth=" + finalWidth);
            Log.d("InternalAd", "finalHeight=" + finalHeight);

            RelativeLayout.LayoutParams layoutParamsHsb = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
            layoutParamsHsb.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParamsHsb.setMargins(0, 0, 0, 0);
            mRelativeLayout.addView(mHsvImage, layoutParamsHsb);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The close button is the only way out of the dialog, so it is set up even when the
        // profile or one of its images cannot be read.
        try {
            InputStream is = mContext.getAssets().open("common/close.png");
            Bitmap closeBitmap = BitmapFactory.decodeStream(is);
            is.close();

            mIvClose.setVisibility(View.VISIBLE);
            mIvClose.setId(131);
            mIvClose.setOnClickListener(this);
            mIvClose.setImageBitmap(closeBitmap);

            RelativeLayout.LayoutParams layoutParamsIvC = new RelativeLayout.LayoutParams(dp2Px(30), dp2Px(30));
            layoutParamsIvC.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParamsIvC.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParamsIvC.setMargins(30, 30, 0, 0);
            mRelativeLayout.addView(mIvClose, layoutParamsIvC);

            // In landscape, the icon sits at the bottom left and the play button at the bottom
            // right, 20 px in. In portrait, both are centred, with the icon just above the play
            // button. If the earlier block failed, the sizes are still 0 and both views take no
            // space.
            if(screenWidth > screenHeight){
                RelativeLayout.LayoutParams layoutParamsIconIv = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
                layoutParamsIconIv.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParamsIconIv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParamsIconIv.setMargins(20, 0 , 0, 20);
                mRelativeLayout.addView(mIvIcon, layoutParamsIconIv);

                RelativeLayout.LayoutParams layoutParamsPlayBtn = new RelativeLayout.LayoutParams(playBtnWidth, playBtnHeight);
                layoutParamsPlayBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParamsPlayBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParamsPlayBtn.setMargins(0, 0, 20, 20);
                mRelativeLayout.addView(mIvPlayBtn, layoutParamsPlayBtn);
            }else{
                RelativeLayout.LayoutParams layoutParamsIconIv = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
                layoutParamsIconIv.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParamsIconIv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParamsIconIv.setMargins((screenWidth - iconWidth) / 2, 0 , 0, playBtnHeight + 20);
                mRelativeLayout.addView(mIvIcon, layoutParamsIconIv);

                RelativeLayout.LayoutParams layoutParamsPlayBtn = new RelativeLayout.LayoutParams(playBtnWidth, playBtnHeight);
                layoutParamsPlayBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParamsPlayBtn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParamsPlayBtn.setMargins((screenWidth - playBtnWidth) / 2, 0, 0, 10);
                mRelativeLayout.addView(mIvPlayBtn, layoutParamsPlayBtn);
            }

            // These views are added after the video views, so they draw above them once
            // activeImageView shows them. Until then they stay hidden, including the close button.
            mIvImageBg.setVisibility(View.GONE);
            mHsvImage.setVisibility(View.GONE);
            mIvClose.setVisibility(View.GONE);
            mIvIcon.setVisibility(View.GONE);
            mIvPlayBtn.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the icon and play button in over 300 ms and restarts the 3 s hide timer. Repeated taps
     * on the video keep them visible until 3 s after the last tap.
     */
    private void activePlayBtn(){
        if(null != mShowAnim) mShowAnim.cancel();

        mShowAnim = new AlphaAnimation(0.0f, 1.0f);
        mShowAnim.setDuration(300);
        mShowAnim.setFillAfter(true);

        mIvIcon.setVisibility(View.VISIBLE);
        mIvPlayBtn.setVisibility(View.VISIBLE);
        mIvIcon.setAnimation(mShowAnim);
        mIvPlayBtn.setAnimation(mShowAnim);
        
        if(null != mTimerImage) mTimerImage.cancel();

        mTimerImage = new Timer();
        mTimerImage.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(hidePlayBtn);
            }
        }, 3000);
    }

    /**
     * Cancels any pending fade and hide timer so hidePlayBtn cannot fade the buttons out on the
     * picture page. clearAnimation removes a kept fade-out state, and alpha is reset to 1 before
     * they are shown.
     */
    private void activeImageView(){
        if(null != mShowAnim) mShowAnim.cancel();
        if(null != mHideAnim) mHideAnim.cancel();
        if(null != mTimerImage) mTimerImage.cancel();

        mIvImageBg.setVisibility(View.VISIBLE);
        mHsvImage.setVisibility(View.VISIBLE);

        mIvIcon.clearAnimation();
        mIvIcon.setAlpha(1.0f);
        mIvIcon.setVisibility(View.VISIBLE);
        mIvPlayBtn.clearAnimation();
        mIvPlayBtn.setAlpha(1.0f);
        mIvPlayBtn.setVisibility(View.VISIBLE);

        mTimerClose = new Timer();
        mTimerClose.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(showCloseBtn);
            }
        }, 1500);
    }

    /**
     * Only posted after activePlayBtn has assigned mShowAnim, so mShowAnim is not null here.
     * fillAfter keeps the views at zero alpha while their visibility stays VISIBLE.
     */
    Runnable hidePlayBtn = new Runnable() {
        @Override
        public void run() {
            mShowAnim.cancel();
            if(null != mHideAnim) mHideAnim.cancel();

            mHideAnim = new AlphaAnimation(1.0f, 0.0f);
            mHideAnim.setDuration(300);
            mHideAnim.setFillAfter(true);

            mIvIcon.setAnimation(mHideAnim);
            mIvPlayBtn.setAnimation(mHideAnim);
        }
    };

    Runnable showCloseBtn = new Runnable() {
        @Override
        public void run() {
            mIvClose.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d("InternalAd", "surfaceCreated");

        try {
            // Once the video phase has ended, the player has been released, so a recreated surface
            // is ignored.
            if(isSurfaceCreated || isVideoFinished) return;

            isSurfaceCreated = true;

            if(isVideoReady){
                // startPlayVideo does nothing after its first run. The start() call below resumes
                // playback that surfaceDestroyed paused. The display itself is attached in
                // surfaceChanged, which follows surfaceCreated.
                if (null != mMpVideo) startPlayVideo();

                mMpVideo.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if(isVideoReady && null != mMpVideo) mMpVideo.setDisplay(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d("InternalAd", "surfaceDestroyed");

        isSurfaceCreated = false;

        // A destroyed surface cannot show frames, so playback pauses until surfaceCreated resumes
        // it.
        if (isVideoReady && null != mMpVideo) mMpVideo.pause();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d("InternalAd","MediaPlayer onError");

        // The player is now in its error state, where stop() throws.
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer onError: ", "MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer onError: ", "MEDIA_ERROR_UNKNOWN");
                break;
        }

        finishPlayVideo();

        // Returning true marks the error as handled, so the player does not also call
        // onCompletion. isVideoPlaySuccess therefore stays false.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        isVideoReady = true;

        DisplayMetrics dm = getRealMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        int videoWidth = mMpVideo.getVideoWidth();
        int videoHeight = mMpVideo.getVideoHeight();

        // Fits the video to the screen height, then to the width if it is too wide. For example, a
        // 1920x1080 video on a 1080x1920 screen ends up 1080x607 and centred. Math.ceil has no
        // effect after the int division.
        int realWidth = (int) Math.ceil(videoWidth * screenHeight / videoHeight);
        int realHeight = screenHeight;

        if(realWidth > screenWidth) {
            realHeight = (int) Math.ceil(videoHeight * screenWidth / videoWidth);
            realWidth = screenWidth;
        }

        RelativeLayout.LayoutParams layoutParamsVideoBg = new RelativeLayout.LayoutParams(realWidth, realHeight);
        layoutParamsVideoBg.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParamsVideoBg.setMargins(0, 0, 0, 0);
        mRelativeLayout.updateViewLayout(mSvVideo, layoutParamsVideoBg);

        // If the surface does not exist yet, playback waits for surfaceCreated.
        if(isSurfaceCreated) {
            mMpVideo.setDisplay(mSvVideo.getHolder());

            startPlayVideo();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("InternalAd","MediaPlayer onCompletion");

        // The only place that marks the video as watched to the end; this value is passed to the
        // callback when the dialog closes.
        isVideoPlaySuccess = true;

        finishPlayVideo();
    }

    private void startPlayVideo(){
        // Both onPrepared and surfaceCreated can call this method, and the flag lets only the
        // first call start playback.
        if(isVideoStart) return;

        isVideoStart = true;

        mMpVideo.start();

        activePlayBtn();

        mMpVideo.setVolume(1.0f, 1.0f);
        mIvSound2Off.setVisibility(View.VISIBLE);
        mIvProgress.setVisibility(View.VISIBLE);

        // Ticks every 10 ms on the timer thread and posts to mHandler so the bar is resized on the
        // view thread. finishPlayVideo cancels it.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(progressUpdate);
            }
        }, 0, 10);
    }

    Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            // A tick posted just before finishPlayVideo can still run after the player has been
            // released and set to null.
            if(null == mMpVideo) return;

            DisplayMetrics dm = getRealMetrics();
            int screenWidth = dm.widthPixels;
            int curDur = mMpVideo.getCurrentPosition();
            int endDur = mMpVideo.getDuration();
            // For example, at 4500 of 15000 ms, per = 30, and on a 1080-pixel-wide screen the bar
            // becomes 1080 * 30 / 100 = 324 px wide.
            int per = (int) Math.ceil(curDur * 100f / endDur);

            Log.d("InternalAd", "cur: " + curDur + ", dur: " + endDur + ", per: " + per);

            RelativeLayout.LayoutParams layoutParamsProgress = (RelativeLayout.LayoutParams) mIvProgress.getLayoutParams();
            layoutParamsProgress.width = (int) Math.ceil(screenWidth * per / 100);
            mIvProgress.setLayoutParams(layoutParamsProgress);
            mIvProgress.postInvalidate();
        }
    };

    /**
     * Can run more than once, from onError or the setup failure path. The null checks make later
     * calls skip the timer and the player release, but each call runs activeImageView again.
     */
    private void finishPlayVideo(){
        isVideoFinished = true;

        if(null != mTimer){
            mTimer.cancel();
            mTimer = null;
        }

        if(null != mMpVideo){
            // stop() throws after an error or when the video was never prepared; reset() and
            // release() work in every state.
            try {
                mMpVideo.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMpVideo.reset();
            mMpVideo.setDisplay(null);
            mMpVideo.release();
            mMpVideo = null;
        }

        mSvVideo.setVisibility(View.GONE);
        mIvVideoBg.setVisibility(View.GONE);
        mIvSound2Off.setVisibility(View.GONE);
        mIvSound2On.setVisibility(View.GONE);
        mIvProgress.setVisibility(View.GONE);

        activeImageView();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // The checks must stay in descending order: 141-142 are the icon and play button, 131-140
        // the close button, and 121-130 the pictures, followed by the exact ids of the sound
        // buttons and the video.
        if(id > 140){
            Log.d("InternalAd", "click icon, play btn");
            jumpLink();
        }else if(id > 130){
            Log.d("InternalAd", "click close");

            // mCallback is cleared after reporting, so repeated taps on close report to it only
            // once.
            if(null != mCallback){
                mCallback.onFinish(isVideoPlaySuccess);
                mCallback = null;
            }

            this.dismiss();
        }else if(id > 120){
            Log.d("InternalAd", "click image");
            jumpLink();
        }else if(id == 103){
            Log.d("InternalAd", "click audio 2 on");
            if(null != mMpVideo) mMpVideo.setVolume(1.0f, 1.0f);
            if(null != mIvSound2Off) mIvSound2Off.setVisibility(View.VISIBLE);
            if(null != mIvSound2On) mIvSound2On.setVisibility(View.GONE);
        }else if(id == 102){
            Log.d("InternalAd", "click audio 2 off");
            if(null != mMpVideo) mMpVideo.setVolume(0f, 0f);
            if(null != mIvSound2Off) mIvSound2Off.setVisibility(View.GONE);
            if(null != mIvSound2On) mIvSound2On.setVisibility(View.VISIBLE);
        }else if(id == 101){
            Log.d("InternalAd", "click video");
            activePlayBtn();
        }
    }

    /**
     * Opens click_url with ACTION_VIEW. Any exception is logged and leaves the dialog open,
     * including a missing key or no app that can handle the link.
     */
    private void jumpLink(){
        Log.d("InternalAd", "jumpLink");
        try {
            String strUri = mAdInfo.getString("click_url");
            Uri uri = Uri.parse(strUri);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to the nearest pixel, for example 30 dp at density 2.75 gives 82.5 + 0.5, which
     * becomes 83.
     */
    public int dp2Px(int dp) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
