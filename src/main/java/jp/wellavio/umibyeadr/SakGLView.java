/*
 * Hosts the game on a GLSurfaceView: a timer thread counts 60 Hz frame steps and polls the touch
 * manager, while the GL thread renders through SakGLMain, captures the frame if asked, then runs
 * up to four native update steps with the current gamepad bit words. Key and touch events from the
 * UI thread update the pad words and the touch manager, which the native side reads back through
 * SakGLMain. The view registers itself with SakGLMain before native create, and the SakGLMain
 * calls that use m_View need a constructed view. Share, billing and save-path requests are passed
 * on to MainActivity unchanged.
 */
package jp.wellavio.umibyeadr;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLES30;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class SakGLView extends GLSurfaceView {
    /**
     * Created in initDevice and handed to SakGLMain at the end of the constructor; paused and
     * resumed together with the view.
     */
    private SakSoundManager m_SakSndMan;

    /**
     * Built with argument 4 in initDevice; fed by onTouchEvent on the UI thread, updated by the
     * timer thread and read through getTouchInfo.
     */
    private CSakTouchMan m_SakTouchMan;

    /**
     * Surface size in pixels, 640 by 480 until onSurfaceChanged reports the real size; passed with
     * every touch event and used as the read size in CaptureBmp.
     */
    private int m_iViewWidth;

    private int m_iViewHeight;

    /**
     * Target of every share, billing, save-path and close request this view forwards.
     */
    private MainActivity m_act;

    // capture display frame into Bitmap
    private Bitmap m_CaptureBmp;
    /**
     * 0 means idle and 1 means a capture is requested; ReqCapture sets 1, and the GL thread sets
     * it back to 0 after capturing in its next onDrawFrame.
     */
    private int m_iCapturePhase;
    /**
     * Output size of the captured bitmap; the whole surface is resampled to this size by nearest
     * pixel.
     */
    public final int m_iCaptureWidth = 640;
    public final int m_iCaptureHeight = 360;

    /**
     * Behaves like the five-argument constructor called with an opaque surface and no depth or
     * stencil minimum.
     */
    public SakGLView(Context context, MainActivity act) {
        super(context);
        m_act = act;

        // model and view set up
        AssetManager assetManager = context.getAssets();
        // register this view
        SakGLMain.setView(this);
        // setup model side for view
        SakGLMain.create(assetManager);

        // setup physical device from view side
        initDevice(act.getApplication(),context);

        // opaque surface, no minimum depth or stencil size
        init(false, 0, 0);

        // setup sound manager
        SakGLMain.SetSoundManager(m_SakSndMan);

        // setup capture phase
        m_iCapturePhase = 0;
        m_CaptureBmp = null;
    }

    /**
     * The order matters: the view is registered and the native side created before the device
     * objects exist, and the sound manager reaches SakGLMain last, so any FnPlayBGM or FnPlaySE
     * call before that point does nothing because of SakGLMain's null checks.
     */
    public SakGLView(Context context, MainActivity act, boolean f_trans, int f_depth, int f_stencil) {
        super(context);
        m_act = act;

        // model and view set up
        AssetManager assetManager = context.getAssets();
        // register this view
        SakGLMain.setView(this);
        // setup model side for view
        SakGLMain.create(assetManager);

        // setup physical device from view side
        initDevice(act.getApplication(),context);

        // f_trans : translucent graphics
        // f_depth : minimum depth buffer bit size
        // f_stencil : minimum stencil buffer bit size
        init(f_trans, f_depth, f_stencil);

        // setup sound manager
        SakGLMain.SetSoundManager(m_SakSndMan);

        // setup capture phase
        m_iCapturePhase = 0;
        m_CaptureBmp = null;
    }

    // setup physical device
    private void initDevice(Application app,Context app_ctx) {
        // Clear Static Memory
        for (int i = 0; i < PadCodeCount; i++)
            m_iPadCode[i] = 0;

        // Make Touch manager
        m_SakTouchMan = new CSakTouchMan(4);

        // Make Sound Manager
        m_SakSndMan = new SakSoundManager(app,app_ctx);
    }

    // timer runner
    class TimerRunner implements Runnable {
        /**
         * Runs on its own thread until onDestroy interrupts it, adding one frame step about every
         * 1000/60 ms and polling touch input at the same rate.
         */
        public void run() {
            final int freq = 60;
            // ltm is the time of the next scheduled tick; each pass either sleeps until it is due
            // or, once due, moves it forward by one 16 or 17 ms step and adds one frame step.
            long ltm = System.currentTimeMillis();
            int timer_count = 1000;
            int t0, td;
            long ltm2;
            final int us = 1000;
            while (true) {
                ltm2 = System.currentTimeMillis();
                // Tick not due yet: sleep for the remaining time and check again; when td is 0 the
                // loop re-checks without sleeping. An interrupt during the sleep ends the thread.
                if (ltm >= ltm2) {
                    td = (int)(ltm - ltm2);
                    if (td > 0) {
                        try {
                            Thread.sleep(td);
                        }
                        catch (InterruptedException ex) {
                            return;
                        }
                    }
                    continue;
                }

                // spread the 1000/60 ms frame time over 16 and 17 ms steps
                timer_count -= 16 * freq;
                // timer_count is an accumulator that loses 960 and gains 1000 each tick, and a 17
                // ms step costs an extra 60. Starting at 1020 the steps run 16, 17, 17 (1020 to
                // 1060 to 1040 to 1020), so three ticks take 50 ms, an average of 1000/60.
                if (timer_count > 60) {
                    timer_count -= 60;
                    t0 = 17;
                }
                else {
                    t0 = 16;
                }
                timer_count += us;
                // If the thread has fallen behind, ltm stays in the past and the loop adds steps
                // without sleeping until it catches up with the clock.
                ltm += t0;

                // increment frame count
                AddFrameStep(1);

                // iterate input device
                m_SakTouchMan.Update();
            }
        }
    }

    // frame rate relate - frame count
    private int m_iFrameCount;
    /**
     * Started in init and interrupted in onDestroy.
     */
    private Thread m_TimerThread;

    /**
     * These three methods are synchronized because the timer thread adds steps while the GL thread
     * flushes them.
     */
    private synchronized void ClearFrameStep() {
        m_iFrameCount = 0;
    }
    // increment frame
    private synchronized void AddFrameStep(int i) {
        m_iFrameCount += i;
    }
    // flush frame
    private synchronized int FlushFrameStep() {
        // Reading and clearing happen under one lock, so no step added between the two is lost or
        // counted twice.
        int i = m_iFrameCount;

        m_iFrameCount = 0;

        return i;
    }

    // Model Side Clean up
    void onDestroy() {
        // The native side is torn down first; the interrupt stops the timer at its current or next
        // sleep.
        SakGLMain.destroy();
        m_TimerThread.interrupt();
    }

    @Override
    public void onPause() {
        // super.onPause stops the GL render thread before the native side and sound are paused.
        super.onPause();
        SakGLMain.pause();
        m_SakSndMan.Pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SakGLMain.resume();
        m_SakTouchMan.Reset();
        m_SakSndMan.Resume();
    }

    /**
     * Reached from the GL thread in onDrawFrame when a native update returns 0.
     */
    public void closeApp() {
        m_act.closeApp();
    }

    // init view
    private void init(boolean translucent, int depth, int stencil) {
        // Initial size used until onSurfaceChanged reports the surface size.
        m_iViewWidth = 640;
        m_iViewHeight = 480;

        m_iFrameCount = 0;
        TimerRunner tr = new TimerRunner();

        // Clear FrameStep
        ClearFrameStep();

        // start timer
        m_TimerThread = new Thread(tr);
        // The timer starts counting before any surface exists; steps counted in the meantime are
        // dropped by ClearFrameStep in onSurfaceCreated.
        m_TimerThread.start();

        /* By default, GLSurfaceView() creates a RGB_565 opaque surface.
         * If we want a translucent one, we should change the surface's
         * format here, using PixelFormat.TRANSLUCENT for GL Surfaces
         * is interpreted as any 32-bit surface with alpha by SurfaceFlinger.
         */
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        /* Setup the context factory for 2.0 rendering.
         * See ContextFactory class definition below
         */
        setEGLContextFactory(new ContextFactory());

        /* We need to choose an EGLConfig that matches the format of
         * our surface exactly. This is going to be done in our
         * custom config chooser. See ConfigChooser class definition
         * below.
         */
        setEGLConfigChooser(translucent ?
                new ConfigChooser(8, 8, 8, 8, depth, stencil) :
                new ConfigChooser(5, 6, 5, 0, depth, stencil));

        /* Set the renderer responsible for frame rendering */
        setRenderer(new Renderer());
    }

    /**
     * Requests an EGL context with client version 2, matching the EGL_OPENGL_ES2_BIT filter in
     * ConfigChooser.
     */
    private static class ContextFactory implements EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            Log.w(TAG, "creating OpenGL ES 2.0 context");
            checkEglError("Before eglCreateContext", egl);
            // Attribute pairs ended by EGL_NONE.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Logs errors until eglGetError reports EGL_SUCCESS; reading an error also clears it, so a
     * later check does not report the same error again.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    /**
     * Picks an EGL config with at least the requested depth and stencil bits and exactly the
     * requested red, green, blue and alpha sizes; init asks for 8,8,8,8 when translucent and
     * 5,6,5,0 otherwise.
     */
    private static class ConfigChooser implements EGLConfigChooser {

        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
            mRedSize = r;
            mGreenSize = g;
            mBlueSize = b;
            mAlphaSize = a;
            mDepthSize = depth;
            mStencilSize = stencil;
        }

        /* This EGL config specification is used to specify 2.0 rendering.
         * We use a minimum size of 4 bits for red/green/blue, but will
         * perform actual matching in chooseConfig() below.
         */
        private static int EGL_OPENGL_ES2_BIT = 4;
        /**
         * Loose filter given to eglChooseConfig; the exact color match is made by the second
         * chooseConfig.
         */
        private static int[] s_configAttribs2 =
                {
                        EGL10.EGL_RED_SIZE, 4,
                        EGL10.EGL_GREEN_SIZE, 4,
                        EGL10.EGL_BLUE_SIZE, 4,
                        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE
                };

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

	    /* Get the number of minimally matching EGL configurations
	     */
            int[] num_config = new int[1];
            // The first call passes a null array only to learn how many configs match.
            egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

            int numConfigs = num_config[0];

            // No ES2-capable config with at least 4 bits per color channel: setup fails with an
            // exception.
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

	    /* Allocate then read the array of minimally matching EGL configs
	     */
            EGLConfig[] configs = new EGLConfig[numConfigs];
            // The second call fills the array sized from the first.
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

	    /* Now return the "best" one
	     */
            return chooseConfig(egl, display, configs);
        }

        /**
         * Returns the first config in EGL's order that passes both tests, or null when none does.
         * Example: asking for 5,6,5,0 with depth 16 skips an 8,8,8,8 config with 24 depth bits
         * because of its color sizes, although its depth is enough.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
                                      EGLConfig[] configs) {
            for (EGLConfig config : configs) {
                int d = findConfigAttrib(egl, display, config,
                        EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, config,
                        EGL10.EGL_STENCIL_SIZE, 0);

                // We need at least mDepthSize and mStencilSize bits
                if (d < mDepthSize || s < mStencilSize)
                    continue;

                // We want an *exact* match for red/green/blue/alpha
                int r = findConfigAttrib(egl, display, config,
                        EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, display, config,
                        EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, display, config,
                        EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, display, config,
                        EGL10.EGL_ALPHA_SIZE, 0);

                if (r == mRedSize && g == mGreenSize && b == mBlueSize && a == mAlphaSize)
                    return config;
            }
            return null;
        }

        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

            // mValue is one shared out array reused by every call; a failed query yields
            // defaultValue, 0 here, which fails any nonzero depth or stencil minimum.
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return defaultValue;
        }

        /**
         * Logging helper that dumps each config in the array through printConfig.
         */
        private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            int numConfigs = configs.length;
            Log.w(TAG, String.format("%d configurations", numConfigs));
            for (int i = 0; i < numConfigs; i++) {
                Log.w(TAG, String.format("Configuration %d:\n", i));
                printConfig(egl, display, configs[i]);
            }
        }

        private void printConfig(EGL10 egl, EGLDisplay display,
                                 EGLConfig config) {
            // attributes and names are parallel arrays, entry i of names labels entry i of
            // attributes, so both must change together; the raw hex entries are the EGL constants
            // named in their comments.
            int[] attributes =
                    {
                            EGL10.EGL_BUFFER_SIZE,
                            EGL10.EGL_ALPHA_SIZE,
                            EGL10.EGL_BLUE_SIZE,
                            EGL10.EGL_GREEN_SIZE,
                            EGL10.EGL_RED_SIZE,
                            EGL10.EGL_DEPTH_SIZE,
                            EGL10.EGL_STENCIL_SIZE,
                            EGL10.EGL_CONFIG_CAVEAT,
                            EGL10.EGL_CONFIG_ID,
                            EGL10.EGL_LEVEL,
                            EGL10.EGL_MAX_PBUFFER_HEIGHT,
                            EGL10.EGL_MAX_PBUFFER_PIXELS,
                            EGL10.EGL_MAX_PBUFFER_WIDTH,
                            EGL10.EGL_NATIVE_RENDERABLE,
                            EGL10.EGL_NATIVE_VISUAL_ID,
                            EGL10.EGL_NATIVE_VISUAL_TYPE,
                            0x3030, // EGL_PRESERVED_RESOURCES
                            EGL10.EGL_SAMPLES,
                            EGL10.EGL_SAMPLE_BUFFERS,
                            EGL10.EGL_SURFACE_TYPE,
                            EGL10.EGL_TRANSPARENT_TYPE,
                            EGL10.EGL_TRANSPARENT_RED_VALUE,
                            EGL10.EGL_TRANSPARENT_GREEN_VALUE,
                            EGL10.EGL_TRANSPARENT_BLUE_VALUE,
                            0x3039, // EGL_BIND_TO_TEXTURE_RGB
                            0x303A, // EGL_BIND_TO_TEXTURE_RGBA
                            0x303B, // EGL_MIN_SWAP_INTERVAL
                            0x303C, // EGL_MAX_SWAP_INTERVAL
                            EGL10.EGL_LUMINANCE_SIZE,
                            EGL10.EGL_ALPHA_MASK_SIZE,
                            EGL10.EGL_COLOR_BUFFER_TYPE,
                            EGL10.EGL_RENDERABLE_TYPE,
                            0x3042 // EGL_CONFORMANT
                    };
            String[] names =
                    {
                            "EGL_BUFFER_SIZE",
                            "EGL_ALPHA_SIZE",
                            "EGL_BLUE_SIZE",
                            "EGL_GREEN_SIZE",
                            "EGL_RED_SIZE",
                            "EGL_DEPTH_SIZE",
                            "EGL_STENCIL_SIZE",
                            "EGL_CONFIG_CAVEAT",
                            "EGL_CONFIG_ID",
                            "EGL_LEVEL",
                            "EGL_MAX_PBUFFER_HEIGHT",
                            "EGL_MAX_PBUFFER_PIXELS",
                            "EGL_MAX_PBUFFER_WIDTH",
                            "EGL_NATIVE_RENDERABLE",
                            "EGL_NATIVE_VISUAL_ID",
                            "EGL_NATIVE_VISUAL_TYPE",
                            "EGL_PRESERVED_RESOURCES",
                            "EGL_SAMPLES",
                            "EGL_SAMPLE_BUFFERS",
                            "EGL_SURFACE_TYPE",
                            "EGL_TRANSPARENT_TYPE",
                            "EGL_TRANSPARENT_RED_VALUE",
                            "EGL_TRANSPARENT_GREEN_VALUE",
                            "EGL_TRANSPARENT_BLUE_VALUE",
                            "EGL_BIND_TO_TEXTURE_RGB",
                            "EGL_BIND_TO_TEXTURE_RGBA",
                            "EGL_MIN_SWAP_INTERVAL",
                            "EGL_MAX_SWAP_INTERVAL",
                            "EGL_LUMINANCE_SIZE",
                            "EGL_ALPHA_MASK_SIZE",
                            "EGL_COLOR_BUFFER_TYPE",
                            "EGL_RENDERABLE_TYPE",
                            "EGL_CONFORMANT"
                    };
            int[] value = new int[1];
            for (int i = 0; i < attributes.length; i++) {
                int attribute = attributes[i];
                String name = names[i];
                if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
                    Log.w(TAG, String.format("  %s: %d\n", name, value[0]));
                } else {
                    while (egl.eglGetError() != EGL10.EGL_SUCCESS) ;
                }
            }
        }

        // Subclasses can adjust these values:
        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        /**
         * Out parameter reused by findConfigAttrib.
         */
        private int[] mValue = new int[1];
    }

    // log tag
    private static String TAG = "SakGLView";

    // number of pad code
    private final int PadCodeCount = 4;

    // pad bit information
    private int[] m_iPadCode = new int[PadCodeCount];

    // event set
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Passes the current surface size along with each event; returning true consumes every
        // touch event.
        m_SakTouchMan.AnalyzeTouchEvent(event, m_iViewWidth, m_iViewHeight);
        return true;
    }

    /**
     * Sets (flag true) or clears one bit in one of three pad words: word 0 holds directions,
     * start, select, mode and back (0x8000), word 1 the lettered, shoulder and thumb buttons, word
     * 2 buttons 1 to 16 as bits 0 to 15. Returns false for unmapped keys. Example: BUTTON_R1 down
     * does m_iPadCode[1] |= 0x0200, and R1 up clears that bit again.
     */
    private boolean setPadCode(int kcode, boolean flag) {
        int padid = -1;
        int bit = 0;

        switch (kcode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                padid = 0;
                bit = 0x0001;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                padid = 0;
                bit = 0x0002;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                padid = 0;
                bit = 0x0004;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                padid = 0;
                bit = 0x0008;
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                padid = 0;
                bit = 0x0010;
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                padid = 0;
                bit = 0x0020;
                break;
            case KeyEvent.KEYCODE_BUTTON_MODE:
                padid = 0;
                bit = 0x0040;
                break;
            case KeyEvent.KEYCODE_BACK:
                padid = 0;
                bit = 0x8000;
                break;

            case KeyEvent.KEYCODE_BUTTON_A:
                padid = 1;
                bit = 0x0001;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                padid = 1;
                bit = 0x0002;
                break;
            case KeyEvent.KEYCODE_BUTTON_C:
                padid = 1;
                bit = 0x0004;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                padid = 1;
                bit = 0x0010;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                padid = 1;
                bit = 0x0020;
                break;
            case KeyEvent.KEYCODE_BUTTON_Z:
                padid = 1;
                bit = 0x0040;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                padid = 1;
                bit = 0x0100;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                padid = 1;
                bit = 0x0200;
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                padid = 1;
                bit = 0x0400;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                padid = 1;
                bit = 0x0800;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                padid = 1;
                bit = 0x1000;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                padid = 1;
                bit = 0x2000;
                break;

            case KeyEvent.KEYCODE_BUTTON_1:
                padid = 2;
                bit = (1 << 0);
                break;
            case KeyEvent.KEYCODE_BUTTON_2:
                padid = 2;
                bit = (1 << 1);
                break;
            case KeyEvent.KEYCODE_BUTTON_3:
                padid = 2;
                bit = (1 << 2);
                break;
            case KeyEvent.KEYCODE_BUTTON_4:
                padid = 2;
                bit = (1 << 3);
                break;
            case KeyEvent.KEYCODE_BUTTON_5:
                padid = 2;
                bit = (1 << 4);
                break;
            case KeyEvent.KEYCODE_BUTTON_6:
                padid = 2;
                bit = (1 << 5);
                break;
            case KeyEvent.KEYCODE_BUTTON_7:
                padid = 2;
                bit = (1 << 6);
                break;
            case KeyEvent.KEYCODE_BUTTON_8:
                padid = 2;
                bit = (1 << 7);
                break;
            case KeyEvent.KEYCODE_BUTTON_9:
                padid = 2;
                bit = (1 << 8);
                break;
            case KeyEvent.KEYCODE_BUTTON_10:
                padid = 2;
                bit = (1 << 9);
                break;
            case KeyEvent.KEYCODE_BUTTON_11:
                padid = 2;
                bit = (1 << 10);
                break;
            case KeyEvent.KEYCODE_BUTTON_12:
                padid = 2;
                bit = (1 << 11);
                break;
            case KeyEvent.KEYCODE_BUTTON_13:
                padid = 2;
                bit = (1 << 12);
                break;
            case KeyEvent.KEYCODE_BUTTON_14:
                padid = 2;
                bit = (1 << 13);
                break;
            case KeyEvent.KEYCODE_BUTTON_15:
                padid = 2;
                bit = (1 << 14);
                break;
            case KeyEvent.KEYCODE_BUTTON_16:
                padid = 2;
                bit = (1 << 15);
                break;

            default:
                break;
        }

        if (padid < 0) return false;

        if (flag) {
            m_iPadCode[padid] |= bit;
        } else {
            m_iPadCode[padid] &= ~bit;
        }

        return true;
    }

    /**
     * Mapped keys are consumed on both down and up; unmapped keys and other actions fall through
     * to the default key dispatch.
     */
    public boolean onKeyEvent(KeyEvent event) {
        int kcode = event.getKeyCode();

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (setPadCode(kcode, true)) return true;
                break;
            case KeyEvent.ACTION_UP:
                if (setPadCode(kcode, false)) return true;
                break;
            default:
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    // renderer of view
    private class Renderer implements GLSurfaceView.Renderer {
        /**
         * Runs on the GL thread: draws first, then captures the drawn frame if one was requested,
         * then runs the native updates counted by the timer since the last frame.
         */
        public void onDrawFrame(GL10 gl) {
            // native side render
            SakGLMain.render();

            // The capture reads the frame just rendered, before the updates below change the game
            // state.
            if (m_iCapturePhase == 1) {
                m_CaptureBmp = CaptureBmp(m_iCaptureWidth, m_iCaptureHeight);
                m_iCapturePhase = 0;
            }

            // flush frame count
            int count = FlushFrameStep();

            // Steps beyond 4 are dropped, not carried over, because FlushFrameStep has already
            // cleared them: if 7 steps piled up during a stall, only 4 updates run.
            if (count > 4) count = 4; // maximum 4 step(15fps min)

            for (int i = 0; i < count; i++) {
                // native side update
                int ret = SakGLMain.update(i, m_iPadCode[0], m_iPadCode[1], m_iPadCode[2]);

                // A return of 0 means stop: the app is closed and the remaining steps of this
                // frame are skipped.
                if (ret == 0) {
                    // abort of run
                    // error detect while native side update
                    closeApp();
                    break;
                }
            }
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // The native side learns the new size before the Java fields used for touch and
            // capture are updated.
            SakGLMain.surfaceCreate(width, height);

            m_iViewWidth = width;
            m_iViewHeight = height;
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Drops steps counted while no surface existed, at startup or when the surface is
            // created again, so the first frame does not start with a backlog.
            ClearFrameStep();
        }
    }

    // get touch info from manager
    public CSakTouchMan.CTouchInfo getTouchInfo(int index) {
        // SakGLMain treats a null result as touch id -1 at position 0.
        return m_SakTouchMan.Scan(index);
    }

    // ************************ //
    // capture display to Bitmap
    // ************************ //
    // request capture
    public boolean ReqCapture() {
        // A new request is refused while one is still pending.
        if (m_iCapturePhase != 0) return false;

        m_iCapturePhase = 1;

        return true;
    }

    // get captured Bitmap
    public Bitmap GetCapturedBmp() {
        // null while a capture is pending; otherwise the last result of CaptureBmp, which is also
        // null before any capture or when that capture failed.
        if (m_iCapturePhase != 0) return null;

        return m_CaptureBmp;
    }

    /**
     * Reads the whole surface and resamples it to width by height by nearest pixel; it allocates
     * readWidth*readHeight plus width*height ints, hence the declared OutOfMemoryError.
     */
    private Bitmap CaptureBmp(int width, int height) throws OutOfMemoryError {
        // nothing to read if view size is zero
        if (m_iViewWidth * m_iViewHeight == 0) return null;

        int readWidth = m_iViewWidth;
        int readHeight = m_iViewHeight;

        int[] pixelsBuffer = new int[readWidth * readHeight];
        int[] srcArray = new int[width * height];

        // read pixel on GL surface
        IntBuffer ib = IntBuffer.wrap(pixelsBuffer);
        ib.position(0);
        try {
            GLES30.glReadPixels(0, 0, readWidth, readHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, ib);

            // scale, flip vertically and swap red/blue
            int i, j, m, x;
            int v0;
            int v1;

            for (i = 0; i < height; i++) {
                // Output row i samples source row i*readHeight/height and is written to row
                // height-1-i, flipping the image because glReadPixels starts at the bottom row.
                // Example: a 1280x720 surface scaled to 640x360 samples source row 2i and column
                // 2j.
                v0 = (i * readHeight / height) * readWidth;
                v1 = ((height - 1) - i) * width;
                for (j = 0; j < width; j++) {
                    x = j * readWidth / width;
                    m = pixelsBuffer[v0 + x];

                    // Swaps bits 0-7 with bits 16-23 and keeps bits 8-15 and 24-31: 0x11223344
                    // becomes 0x11443322. The mask after >> 16 strips the sign bits that a
                    // negative m would shift in.
                    srcArray[v1 + j] =
                            (m << 16) & 0x00FF0000
                                    | (m >> 16) & 0x000000FF
                                    | (m & ~(0x00FF00FF));
                }
            }
        } catch (GLException e) {
            // A failed read gives null, which GetCapturedBmp then returns.
            return null;
        }
        return Bitmap.createBitmap(srcArray, width, height, Bitmap.Config.ARGB_8888);
    }
    // ************************** //
    // post share message to other
    // ************************** //
    public void postShareMsg(String str) {
        m_act.postShareMsg(str);
    }

    // check finished for share
    public boolean isShareFinish() {
        return m_act.isShareFinish();
    }

    // ************************************************** //
    // purchase IAB(In App Billing)
    // ************************************************** //
    // setup IAB
    public void setupIAB() {
        // The billing calls pass straight through to MainActivity; ids, kinds and return values
        // are defined there.
        m_act.setupIAB();
    }

    // cleanup IAB
    public void cleanupIAB() {
        m_act.cleanupIAB();
    }

    // get status of IAB
    public int getStatIAB() {
        return m_act.getStatIAB();
    }

    // get item information
    public int getIABItemInt(int id, int kind) {
        return m_act.getIABItemInt(id, kind);
    }

    public String getIABItemText(int id, int kind) {
        return m_act.getIABItemText(id, kind);
    }

    // purchase item
    public int purchaseIABItem(int id) {
        return m_act.purchaseIABItem(id);
    }

    // consume item
    public int consumeIABItem(int id) {
        return m_act.consumeIABItem(id);
    }

    // ************************************************** //
    // save data
    // ************************************************** //
    public String getSaveDataPath() {
        return m_act.getSaveDataPath();
    }
}
