/*
 * Exercises the internal ad mediation end to end under Robolectric. A served folder of ads is
 * downloaded and unpacked into the activity's external cache, with an md5 per ad id kept in shared
 * preferences. The weight p of each listed ad decides both hits and which ad plays. Playing opens
 * a dialog that shows the video, then the pictures with clickable views and a close view. Each
 * play's result reaches the game as "true" or "false" in
 * ShadowJYHYInternalAdMediation.playFinished.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import com.ixmedor.adserver.AdServer;
import com.ixmedor.internalad.InternalAdDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InternalAdTest {
    private AdServer server;
    private AppActivity activity;

    @Before
    public void serve() throws Exception {
        // Each test gets a new empty ads folder, and play results of earlier tests are cleared
        // because they are kept in a static list.
        server = Host.serveAds();
        ShadowJYHYInternalAdMediation.playFinished.clear();
    }

    private void start() {
        // Calling this again builds a new activity, which syncs once more with the server's
        // current folder.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private File cached(String name) {
        return new File(activity.getExternalCacheDir(), "InternalAd/" + name);
    }

    private String storedMd5(int id) {
        // The md5 stored for an ad id, empty when the id has no entry; the tests wait on it to
        // know that an ad finished downloading.
        return activity.getSharedPreferences("InternalAd", Context.MODE_PRIVATE).getString(id + "", "");
    }

    private boolean logged(String message) {
        // Matches a whole message exactly, not a prefix.
        return ShadowLog.getLogsForTag("InternalAd").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void startDownloadsNewAndChangedAdsAndDeletesUnlistedOnes() throws Exception {
        Host.putAd(1, 0.5, "1");
        Host.putAd(2, 0.5, "1");
        Host.putAd(3, 0.5, "1");
        start();
        // Waits on all three hashes because downloads finish in the background.
        Host.waitFor(() -> !storedMd5(1).isEmpty() && !storedMd5(2).isEmpty() && !storedMd5(3).isEmpty());
        assertTrue(cached("1/profile.json").exists() && cached("1/pic2.png").exists());
        String md5Of1 = storedMd5(1);
        String md5Of2 = storedMd5(2);

        // Version "2" changes ad 1's video text and so its archive; ad 3 is taken off the listing
        // and ad 4 is new.
        Host.putAd(1, 0.5, "2");
        new File(Host.ads, "3.json").delete();
        Host.putAd(4, 0.5, "1");
        start();
        // On restart only changed and new ads are fetched: ad 1 twice in all, ad 2 once, ad 4
        // once; the unlisted ad 3 loses its cached folder and its hash.
        Host.waitFor(() -> !storedMd5(4).isEmpty() && !storedMd5(1).isEmpty() && !cached("3").exists());
        assertNotEquals(md5Of1, storedMd5(1));
        assertEquals(md5Of2, storedMd5(2));
        assertEquals("", storedMd5(3));
        assertEquals(2, server.downloads(1));
        assertEquals(1, server.downloads(2));
        assertEquals(1, server.downloads(4));
    }

    @Test
    public void anAdCountsOnlyOnceUnpackedAndHitsStartMissingDownloads() throws Exception {
        Host.putAd(1, 1.0, "1");
        // A file that is not a zip replaces ad 1's archive, so unpacking fails, the error is
        // logged and the ad never counts.
        Host.write(new File(Host.ads, "1.zip"), "not a zip");
        start();
        Host.waitFor(() -> logged("unzip error: " + cached("1.zip").getAbsolutePath()));
        assertFalse(JYHYInternalAdMediation.hasInternalAd());
        assertFalse(JYHYInternalAdMediation.isHitInternalAd());

        // With the bad archive gone, the test only calls isHitInternalAd until the ad arrives;
        // with weight 1.0, every later draw hits.
        new File(Host.ads, "1.zip").delete();
        Host.waitFor(() -> JYHYInternalAdMediation.isHitInternalAd());
        assertTrue(JYHYInternalAdMediation.hasInternalAd());
        for (int i = 0; i < 20; i++) {
            assertTrue(JYHYInternalAdMediation.isHitInternalAd());
        }
    }

    @Test
    public void weightsDecideHitsAndWhichAdPlays() throws Exception {
        Host.putAd(1, 0, "1");
        Host.putAd(2, 0, "1");
        start();
        Host.waitFor(() -> JYHYInternalAdMediation.hasInternalAd() && !storedMd5(2).isEmpty());
        // Weight 0 for both ads: all twenty draws miss.
        for (int i = 0; i < 20; i++) {
            assertFalse(JYHYInternalAdMediation.isHitInternalAd());
        }
        // No ad has weight to be drawn: the game hears at once that none played.
        JYHYInternalAdMediation.playInternalAd();
        Host.waitFor(() -> !ShadowJYHYInternalAdMediation.playFinished.isEmpty());
        assertEquals(Arrays.asList("false"), ShadowJYHYInternalAdMediation.playFinished);
        assertNull(ShadowDialog.getLatestDialog());

        Host.putAd(2, 1.0, "2");
        start();
        // Raising ad 2's weight with a new version forces a second download, and the new weight
        // holds only after that.
        Host.waitFor(() -> server.downloads(2) == 2 && !storedMd5(2).isEmpty());
        // Gives ad 2's video a length of 1000 ms so that it can play.
        Host.video(activity, 2, 1000);
        for (int i = 1; i <= 5; i++) {
            assertTrue(JYHYInternalAdMediation.isHitInternalAd());
            JYHYInternalAdMediation.playInternalAd();
            final int played = i;
            // Each play adds one impression for ad 2; ad 1, still at weight 0, is never drawn.
            Host.waitFor(() -> server.impressions(2) == played);
        }
        assertEquals(0, server.impressions(1));
    }

    @Test
    public void playShowsTheVideoThenThePicturesAndReportsItWasWatched() throws Exception {
        Host.putAd(7, 1.0, "1");
        start();
        Host.waitFor(JYHYInternalAdMediation::hasInternalAd);
        // A 3000 ms video, so idling for 3000 ms below reaches its end.
        Host.video(activity, 7, 3000);

        JYHYInternalAdMediation.playInternalAd();
        // Playing is flagged at once, before the dialog appears.
        assertTrue(JYHYInternalAdMediation.isPlaying());
        // The impression is counted once the dialog is up, before the surface exists and the video
        // plays.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && server.impressions(7) == 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The icon is hidden while the video is up; clicking the SurfaceView shows it together
        // with the play button.
        View icon = dialog.findViewById(141);
        View playButton = dialog.findViewById(142);
        assertEquals(View.GONE, icon.getVisibility());
        dialog.findViewById(101).performClick();
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.VISIBLE, playButton.getVisibility());

        // Playback needs the surface; creating it lets the video start and brings up the mute
        // view.
        Host.createSurface((SurfaceView) dialog.findViewById(101));
        shadowOf(Looper.getMainLooper()).idle();
        View mute = dialog.findViewById(102);
        View unmute = dialog.findViewById(103);
        assertEquals(View.VISIBLE, mute.getVisibility());
        // Mute and unmute swap visibility with each click.
        mute.performClick();
        assertEquals(View.GONE, mute.getVisibility());
        assertEquals(View.VISIBLE, unmute.getVisibility());
        unmute.performClick();
        assertEquals(View.VISIBLE, mute.getVisibility());
        // View 121 stays hidden until the video ends.
        assertFalse(dialog.findViewById(121).isShown());

        // At the end the video view is gone and view 121 and the icon show, while view 131 stays
        // hidden for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, dialog.findViewById(101).getVisibility());
        assertTrue(dialog.findViewById(121).isShown());
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(131).getVisibility());
        // Views 122, 141 and 142 each open the click_url from the ad's listing, and a click does
        // not end the play.
        for (int id : new int[]{122, 141, 142}) {
            dialog.findViewById(id).performClick();
            assertEquals("https://ads.example/click/7", shadowOf(activity).getNextStartedActivity().getDataString());
        }
        assertTrue(JYHYInternalAdMediation.isPlaying());

        // View 131 appears after a delay; clicking it closes the dialog, clears the playing flag
        // and reports "true", because the video ran to its end.
        Host.waitFor(() -> dialog.findViewById(131).getVisibility() == View.VISIBLE);
        dialog.findViewById(131).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(JYHYInternalAdMediation.isPlaying());
        assertEquals(Arrays.asList("true"), ShadowJYHYInternalAdMediation.playFinished);
    }

    @Test
    public void aVideoThatFailsEndsInThePicturesAndReportsItWasNotWatched() throws Exception {
        Host.putAd(7, 1.0, "1");
        start();
        Host.waitFor(JYHYInternalAdMediation::hasInternalAd);
        // A negative length schedules an error at half of it, 1500 ms into the 3000 ms video.
        Host.video(activity, 7, -3000);

        JYHYInternalAdMediation.playInternalAd();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Host.createSurface((SurfaceView) dialog.findViewById(101));
        // After the error the dialog still moves on to the pictures.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(dialog.findViewById(121).isShown());

        Host.waitFor(() -> dialog.findViewById(131).getVisibility() == View.VISIBLE);
        dialog.findViewById(131).performClick();
        // The video failed, so the play is reported as not watched.
        assertEquals(Arrays.asList("false"), ShadowJYHYInternalAdMediation.playFinished);
    }

    @Test
    public void anAdWithoutItsProfileCanStillBeClosed() throws Exception {
        Host.putAd(7, 1.0, "1");
        start();
        Host.waitFor(JYHYInternalAdMediation::hasInternalAd);
        // Deleting the profile after download leaves the ad listed but without the file that names
        // its video and pictures.
        cached("7/profile.json").delete();

        JYHYInternalAdMediation.playInternalAd();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // View 131 may not exist yet, hence the null check.
        Host.waitFor(() -> dialog.findViewById(131) != null && dialog.findViewById(131).getVisibility() == View.VISIBLE);
        dialog.findViewById(131).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("false"), ShadowJYHYInternalAdMediation.playFinished);
    }

    @Test
    public void unpackingSkipsEntriesOutsideTheAdsFolder() throws Exception {
        Host.putAd(5, 1.0, "1");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Host.ads, "5.zip")))) {
            // One entry inside the ad's folder, one whose ../ parts climb out of the InternalAd
            // folder, and one at the top level of the archive.
            for (String name : new String[]{"5/profile.json", "5/../../escaped.txt", "top.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("{}".getBytes());
            }
        }
        start();
        Host.waitFor(() -> !storedMd5(5).isEmpty());
        assertTrue(cached("5/profile.json").exists());
        // Neither the InternalAd folder nor the cache folder above it gets the climbing entry, and
        // the top-level entry is not placed in folder 5.
        assertFalse(cached("escaped.txt").exists());
        assertFalse(new File(activity.getExternalCacheDir(), "escaped.txt").exists());
        assertFalse(cached("5/top.txt").exists());
    }

    @Test
    public void blurAveragesColoursByDistanceAndKeepsAlpha() {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                bitmap.setPixel(x, y, x < 10 ? Color.argb(0x80, 0, 0, 0) : Color.argb(0x80, 255, 255, 255));
            }
        }
        Bitmap blurred = InternalAdDialog.doBlur(bitmap, 3, false);
        // Weights 1, 2, 3, 4, 3, 2, 1 over 16: the last black column gets 6/16 of white, the first
        // white one 10/16; the columns beyond the radius keep their colour.
        assertEquals(Color.argb(0x80, 95, 95, 95), blurred.getPixel(9, 5));
        assertEquals(Color.argb(0x80, 159, 159, 159), blurred.getPixel(10, 5));
        assertEquals(Color.argb(0x80, 0, 0, 0), blurred.getPixel(0, 19));
        assertEquals(Color.argb(0x80, 255, 255, 255), blurred.getPixel(19, 0));
        // With the last argument false, the source bitmap is left unchanged.
        assertEquals(Color.argb(0x80, 0, 0, 0), bitmap.getPixel(9, 5));

        // With true, the same bitmap object comes back.
        assertSame(bitmap, InternalAdDialog.doBlur(bitmap, 3, true));
        // A radius of 0 gives null.
        assertNull(InternalAdDialog.doBlur(bitmap, 0, false));
    }
}
