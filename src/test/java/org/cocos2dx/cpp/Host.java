package org.cocos2dx.cpp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixmedor.adserver.AdServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host side of a run: the ads the stand-in server serves, the video lengths the media player
 * knows, and waiting for the app's background work while the main looper runs.
 */
public class Host {
    public static File ads;
    public static AdServer server;

    /** Serves a new, empty folder of ads. */
    public static AdServer serveAds() throws Exception {
        ads = Files.createTempDirectory("ads").toFile();
        server = AdServer.serve(ads);
        return server;
    }

    /** An ad of a video, an icon and two pictures; another version gives another archive. */
    public static void putAd(int id, double p, String version) throws Exception {
        File dir = new File(ads, id + "");
        dir.mkdirs();
        write(new File(ads, id + ".json"), "{\"p\":" + p + ",\"click_url\":\"https://ads.example/click/" + id + "\"}");
        write(new File(dir, "profile.json"), "{\"video\":\"video.mp4\",\"icon\":\"icon.png\",\"pics\":[\"pic1.png\",\"pic2.png\"]}");
        write(new File(dir, "video.mp4"), "video " + id + " " + version);
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "icon.png"));
        ImageIO.write(new BufferedImage(180, 320, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "pic1.png"));
        ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "pic2.png"));
    }

    public static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The media player plays ad id's 640x360 video for durationMs, or fails half way with a negative one. */
    public static void video(Context context, int id, int durationMs) {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
        Uri uri = Uri.parse("file:///" + context.getExternalCacheDir().getAbsolutePath() + "/InternalAd/" + id + "/video.mp4");
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Math.abs(durationMs), 0);
        if (durationMs < 0) {
            info.scheduleErrorAtOffset(-durationMs / 2, 1, 0);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), info);
    }

    /** The window system creates the surface of a SurfaceView. */
    public static void createSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
