/*
 * Runs MainActivity under Robolectric and checks how the host layer feeds the game: the renderer's
 * size and step loop, the back key, touch slots, pad bits, music and sound effects, the save path,
 * the language index and the share flow. The test calls the renderer's surface and frame methods
 * itself and reads game-side state through NativeGameProbe. Private fields of the view and the
 * sound manager are read with ReflectionHelpers, so renaming those fields breaks these tests.
 */
package jp.wellavio.umibyeadr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameHostTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    SakGLView view;
    GLSurfaceView.Renderer renderer;
    SakSoundManager sound;

    @Before
    public void setUp() {
        // Gives each media source a 60000 ms duration and no preparation delay, so players can
        // start and seek.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = ReflectionHelpers.getField(activity, "mView");
        sound = ReflectionHelpers.getStaticField(SakGLMain.class, "m_SakSndMan");
        // The GL thread's part: Robolectric never calls the renderer.
        renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        // 800 by 400 is the size the first test expects the game to receive, and the touch tests
        // divide by it.
        renderer.onSurfaceChanged(null, 800, 400);
    }

    // Draws frames until the timer thread has counted a step and a frame ran it.
    void drawAStep() throws InterruptedException {
        // UPDATE_CALLS counts game update steps; the loop stops as soon as it changes, or after
        // 100 frames 20 ms apart.
        int calls = NativeGameProbe.state()[NativeGameProbe.UPDATE_CALLS];
        for (int i = 0; i < 100 && NativeGameProbe.state()[NativeGameProbe.UPDATE_CALLS] == calls; i++) {
            Thread.sleep(20);
            renderer.onDrawFrame(null);
        }
    }

    int[] padWords() {
        // Three pad words starting at PAD0, as the game's last update saw them.
        return Arrays.copyOfRange(NativeGameProbe.state(), NativeGameProbe.PAD0, NativeGameProbe.PAD0 + 3);
    }

    @Test
    public void frameLoopPassesTheSizeAndRunsAtMostFourCountedSteps() throws InterruptedException {
        int[] state = NativeGameProbe.state();
        assertEquals(800, state[NativeGameProbe.WIDTH]);
        assertEquals(400, state[NativeGameProbe.HEIGHT]);

        // 200 ms lets the timer count more steps than one frame runs: the frame runs four, and the
        // next frame at most one more.
        Thread.sleep(200);
        renderer.onDrawFrame(null);
        int calls = NativeGameProbe.state()[NativeGameProbe.UPDATE_CALLS];
        assertEquals(4, calls - state[NativeGameProbe.UPDATE_CALLS]);
        renderer.onDrawFrame(null);
        assertTrue(NativeGameProbe.state()[NativeGameProbe.UPDATE_CALLS] - calls <= 1);
    }

    @Test
    public void holdingBackMakesTheGameQuit() throws InterruptedException {
        drawAStep();
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The quit shows up only after an update step has run.
        drawAStep();
        assertTrue(activity.isFinishing());
    }

    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Only the action, pointer ids and coordinates matter; the times, meta state and flags are
        // zero, and the precision is 1.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesFillTheSlotsTheGameReads() throws InterruptedException {
        // Coordinates are divided by the 800 by 400 size: 400, 100 gives 0.5, 0.25.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 100));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 100, 200, 300));
        // Slot 1 may fill later, so the test polls for up to a second.
        for (int i = 0; i < 100 && SakGLMain.FnGetTouchId(1) < 0; i++) Thread.sleep(10);
        assertEquals(0, SakGLMain.FnGetTouchId(0));
        assertEquals(0.5f, SakGLMain.FnGetTouchFX(0), 1e-6);
        assertEquals(0.25f, SakGLMain.FnGetTouchFY(0), 1e-6);
        assertEquals(1, SakGLMain.FnGetTouchId(1));
        // 300 / 400 = 0.75.
        assertEquals(0.75f, SakGLMain.FnGetTouchFY(1), 1e-6);

        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 40, 200, 300));
        // 80 / 800 = 0.1, and a move updates the slot without polling.
        assertEquals(0.1f, SakGLMain.FnGetTouchFX(0), 1e-6);

        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 40, 200, 300));
        assertEquals(0, SakGLMain.FnGetTouchId(0));
        // Lifting pointer index 1 frees only its slot.
        assertEquals(-1, SakGLMain.FnGetTouchId(1));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80, 40));
        assertEquals(-1, SakGLMain.FnGetTouchId(0));
        // A freed slot reads back zero coordinates.
        assertEquals(0.0f, SakGLMain.FnGetTouchFX(0), 0);
        assertEquals(0.0f, SakGLMain.FnGetTouchFY(0), 0);

        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 80, 40));
        for (int i = 0; i < 100 && SakGLMain.FnGetTouchId(0) < 0; i++) Thread.sleep(10);
        assertEquals(0, SakGLMain.FnGetTouchId(0));
        // Cancel frees the slot just as up does.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 80, 40));
        assertEquals(-1, SakGLMain.FnGetTouchId(0));
    }

    @Test
    public void padKeysReachUpdate() throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        drawAStep();
        // BUTTON_X sets 0x0010 in the second word.
        assertArrayEquals(new int[]{0, 0x0010, 0}, padWords());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        drawAStep();
        // KEYCODE_A leaves the words unchanged.
        assertArrayEquals(new int[]{0, 0x0010, 0}, padWords());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));
        drawAStep();
        assertArrayEquals(new int[]{0, 0, 0}, padWords());
    }

    @Test
    public void padKeysSetTheirBitInTheirWord() {
        int[] keys = {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_MODE, KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_16};
        for (int key : keys) activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        // The view's own array holds four words, while padWords reads only three from the game
        // side.
        int[] words = ReflectionHelpers.getField(view, "m_iPadCode");
        assertArrayEquals(new int[]{0x0048, 0x0800, 0x8000, 0}, words);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Releasing DPAD_RIGHT clears only its 0x0008 bit, leaving the 0x0040 set by another of
        // the pressed keys.
        assertArrayEquals(new int[]{0x0040, 0x0800, 0x8000, 0}, words);
    }

    MediaPlayer bgm() {
        // Slot 0 of the manager's music players; null when nothing plays.
        return ((MediaPlayer[]) ReflectionHelpers.getField(sound, "m_bgm"))[0];
    }

    @Test
    public void musicPlaysFromItsLoopPointAtTheSetVolume() {
        // With these two settings, the player's volume comes out as 0.8 times 0.5, the 0.4 checked
        // below.
        SakGLMain.FnSetSoundPar(0x10, 0, 0.8f);
        SakGLMain.FnSetSoundPar(0x11, 0, 0.5f);
        SakGLMain.FnPlayBGM(0);
        MediaPlayer player = bgm();
        assertEquals(R.raw.umi3_m1, shadowOf(player).getSourceResId());
        assertTrue(player.isPlaying());
        assertEquals(0.4f, shadowOf(player).getLeftVolume(), 1e-6);
        // On completion the player starts again from its loop point, 19011 ms for this track.
        shadowOf(player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(19011, player.getCurrentPosition());

        // Track 10 releases the old player, and the new one stops on completion rather than
        // looping.
        SakGLMain.FnPlayBGM(10);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        shadowOf(bgm()).invokeCompletionListener();
        assertFalse(bgm().isPlaying());

        // -1 stops the music and leaves the slot empty.
        SakGLMain.FnPlayBGM(-1);
        assertNull(bgm());
    }

    @Test
    public void musicStopsOnPauseAndStartsAgainOnResume() {
        SakGLMain.FnPlayBGM(2);
        MediaPlayer player = bgm();
        // Pause releases the player, and resume starts the same track again on a new one.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(bgm());
        controller.resume();
        assertEquals(R.raw.umi3_m3, shadowOf(bgm()).getSourceResId());
        assertTrue(bgm().isPlaying());
    }

    ShadowSoundPool pool() {
        return shadowOf((SoundPool) ReflectionHelpers.getField(sound, "m_SESndPool"));
    }

    ShadowSoundPool.Playback lastPlay(int resId) {
        List<ShadowSoundPool.Playback> plays = pool().getResourcePlaybacks(resId);
        return plays.get(plays.size() - 1);
    }

    @Test
    public void soundEffectsPlayWithVolumePanPitchAndLoop() {
        SakGLMain.FnSetSoundPar(0x20, 0, 0.8f);
        // Effect volume 0.8, gain 1.0, pan -0.5 and pitch 2.0 give the volumes 0.48 and 0.24 and
        // the rate 3.0 checked below.
        SakGLMain.FnPlaySE(11, 1.0f, -0.5f, 2.0f);
        ShadowSoundPool.Playback play = lastPlay(R.raw.se_splash_sm);
        assertEquals(0.48f, play.leftVolume, 1e-6);
        assertEquals(0.24f, play.rightVolume, 1e-6);
        assertEquals(3.0f, play.rate, 1e-6);
        assertEquals(0, play.loop);

        SakGLMain.FnPlaySE(20, 1.0f, 0.0f, 1.0f);
        // Effect 20 loops (loop -1), while effect 21 plays once.
        assertEquals(-1, lastPlay(R.raw.se_piyo).loop);
        int[] streams = ReflectionHelpers.getField(sound, "m_iSEStreamID");
        // The 0x2000 and 0x3000 flags leave stream 20 running without a second playback; 0x1000
        // stops it and zeroes its stream id.
        SakGLMain.FnPlaySE(0x2000 | 20, 0, 0, 0);
        SakGLMain.FnPlaySE(0x3000 | 20, 0, 0, 0);
        assertTrue(streams[20] != 0);
        SakGLMain.FnPlaySE(0x1000 | 20, 0, 0, 0);
        assertEquals(0, streams[20]);
        assertEquals(1, pool().getResourcePlaybacks(R.raw.se_piyo).size());
        SakGLMain.FnPlaySE(21, 1.0f, 0.0f, 1.0f);
        assertEquals(0, lastPlay(R.raw.se_piyo).loop);
    }

    @Test
    public void aLoopingSoundEffectCanBeStoppedAfterPauseAndResume() {
        SakGLMain.FnPlaySE(20, 1.0f, 0.0f, 1.0f);
        // The stream id survives pause and resume, so the looping effect can still be stopped.
        controller.pause().resume();
        int[] streams = ReflectionHelpers.getField(sound, "m_iSEStreamID");
        assertTrue(streams[20] != 0);
        SakGLMain.FnPlaySE(0x1000 | 20, 0, 0, 0);
        assertEquals(0, streams[20]);
    }

    @Test
    public void soundEffectsAreSilentWhilePaused() {
        controller.pause();
        // Effects asked for while paused are not played.
        SakGLMain.FnPlaySE(0, 1.0f, 0.0f, 1.0f);
        assertFalse(pool().wasResourcePlayed(R.raw.se_sys_enter));
        controller.resume();
        SakGLMain.FnPlaySE(0, 1.0f, 0.0f, 1.0f);
        assertTrue(pool().wasResourcePlayed(R.raw.se_sys_enter));
    }

    @Test
    public void volumesSplitByPanAndStayWithinRange() {
        SakGLMain.FnSetSoundPar(0x20, 0, 1.0f);
        // Pan 0.25 lowers the left side to 0.75 and keeps the right at full volume.
        SakGLMain.FnPlaySE(0, 1.0f, 0.25f, 1.0f);
        assertEquals(0.75f, lastPlay(R.raw.se_sys_enter).leftVolume, 1e-6);
        assertEquals(1.0f, lastPlay(R.raw.se_sys_enter).rightVolume, 1e-6);
        // Gain 3 and pan -2 are clamped: the left stays at 1.0 and the right drops to 0.
        SakGLMain.FnPlaySE(0, 3.0f, -2.0f, 1.0f);
        assertEquals(1.0f, lastPlay(R.raw.se_sys_enter).leftVolume, 1e-6);
        assertEquals(0.0f, lastPlay(R.raw.se_sys_enter).rightVolume, 1e-6);

        SakGLMain.FnPlayBGM(0);
        // Music volume is clamped to 0 through 1 when set, and a playing player takes the new
        // value.
        SakGLMain.FnSetSoundPar(0x10, 0, 4.0f);
        assertEquals(1.0f, shadowOf(bgm()).getLeftVolume(), 1e-6);
        SakGLMain.FnSetSoundPar(0x11, 0, -1.0f);
        assertEquals(0.0f, shadowOf(bgm()).getLeftVolume(), 1e-6);
    }

    @Test
    public void savePathAndLanguage() {
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "save01.dat").getAbsolutePath(),
                SakGLMain.FnGetSaveDataPath());
        String[] locales = {"ja-JP", "en-US", "en-GB", "fr-FR", "es-ES", "de-DE", "it-IT", "ru-RU", "pt-BR", "zh-CN"};
        // Chinese, which is not listed, falls back to 1, the same index as US English; British
        // English gets its own index, 2.
        int[] expected = {0, 1, 2, 3, 4, 5, 6, 7, 8, 1};
        for (int i = 0; i < locales.length; i++) {
            Locale.setDefault(Locale.forLanguageTag(locales[i]));
            assertEquals(locales[i], expected[i], SakGLMain.FnGetLocalLng());
        }
    }

    // Starts a share and answers the permission request as the user would.
    ShadowActivity shareAndAnswer(int grantResult) {
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        SakGLMain.FnPostShareMsg(0, "hello");
        // 1 means the share is still pending.
        assertEquals(1, SakGLMain.FnWaitShareMsg());
        ShadowActivity shadow = shadowOf(activity);
        // The share asks for its permission with request code 567.
        assertEquals(567, shadow.getLastRequestedPermission().requestCode);
        Intent request = shadow.getNextStartedActivity();
        // The grant result 0 means granted and -1 means denied, as in PackageManager.
        if (grantResult == 0) shadowOf(activity.getApplication()).grantPermissions(perm);
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{perm})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grantResult}));
        return shadow;
    }

    @Test
    public void shareCapturesAFrameAndOpensTheChooser() {
        ShadowActivity shadow = shareAndAnswer(0);
        assertEquals(1, SakGLMain.FnWaitShareMsg());
        assertEquals(1, SakGLMain.FnWaitShareMsg());
        // One frame captures a 640 by 360 image, after which the share reports done with 0.
        renderer.onDrawFrame(null);
        Bitmap shot = ReflectionHelpers.getField(view, "m_CaptureBmp");
        assertEquals(640, shot.getWidth());
        assertEquals(360, shot.getHeight());
        assertEquals(0, SakGLMain.FnWaitShareMsg());

        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        // The captured image is attached as the stream.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareEndsWithoutSharingWhenPermissionIsDenied() {
        ShadowActivity shadow = shareAndAnswer(-1);
        // Denial ends the share at once, and no chooser opens.
        assertEquals(0, SakGLMain.FnWaitShareMsg());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void viewCaptureCopiesALaidOutView() {
        View v = new View(activity);
        // A view laid out at 120 by 50 is copied at its own size.
        v.layout(0, 0, 120, 50);
        Bitmap bmp = new SakPostShareMsg().getViewCapture(v);
        assertEquals(120, bmp.getWidth());
        assertEquals(50, bmp.getHeight());
    }
}
