package jp.wellavio.umibyeadr;

import android.content.res.AssetManager;

import java.util.Locale;

// GL interface to native side
public class SakGLMain
{
    // native side render function
    public native static void render();
    // native side update function
    public native static int update(int step, int pad0, int pad1, int pad2);
    // native side surface create function
    public native static void surfaceCreate(int w, int h);
    // native side create function, hands over the asset manager
    public native static void create(AssetManager assetManager);
    // native side destroy function
    public native static void destroy();
    // native side pause function
    public native static void pause();
    // native side resume function
    public native static void resume();

    // load of native side
    static {
        // Loaded once when the class is first used, so the native methods above resolve before any
        // call from the view.
        System.loadLibrary("umibyeadr");
    }

    // our view
    private static SakGLView m_View;

    // set the view
    public static void setView(SakGLView in)
    {
        m_View = in;
    }

    // touch information function
    public static int FnGetTouchId(int i) {
        // Every touch and view accessor below reads m_View without a null check, so setView must
        // run before native code calls back.
        CSakTouchMan.CTouchInfo PtInfo = m_View.getTouchInfo(i);

        // An empty touch slot yields id -1; the position getters return 0.0f for the same case.
        if (PtInfo == null)
            return -1;

        return PtInfo.GetId();
    }

    public static float FnGetTouchFX(int i) {
        CSakTouchMan.CTouchInfo PtInfo = m_View.getTouchInfo(i);

        if (PtInfo == null)
            return 0.0f;

        return PtInfo.GetPosX();
    }

    public static float FnGetTouchFY(int i) {
        CSakTouchMan.CTouchInfo PtInfo = m_View.getTouchInfo(i);

        if (PtInfo == null)
            return 0.0f;

        return PtInfo.GetPosY();
    }

    // sound manager
    private static SakSoundManager m_SakSndMan;

    // sound manager registration
    public static void SetSoundManager(SakSoundManager in) { m_SakSndMan = in; }

    // play BGM
    public static void FnPlayBGM(int idx) {
        // Sound calls are dropped silently until a sound manager is registered.
        if (m_SakSndMan != null) m_SakSndMan.PlayBGM(idx);
    }

    // play SE
    public static void FnPlaySE(int id, float vol, float pan, float pitch) {
        if (m_SakSndMan != null) m_SakSndMan.PlaySE(id, vol, pan, pitch);
    }

    // set sound param
    public static void FnSetSoundPar(int pid, int sid, float spar) {
        if (m_SakSndMan != null) m_SakSndMan.SetSoundPar(pid, sid, spar);
    }

    // get save data
    public static String FnGetSaveDataPath() { return m_View.getSaveDataPath(); }

    // get local language
    public static int FnGetLocalLng() {
        Locale loc = Locale.getDefault();
        String country = loc.getCountry();
        String lng = loc.getLanguage();

        // Language codes map to fixed indices: ja 0, en 1, en-GB 2, fr 3, es 4, de 5, it 6, ru 7,
        // pt 8; any other language falls back to 1.
        if (lng.equals("ja")) return 0;
        if (lng.equals("en")) {
            if (country.equals("GB")) return 2;
            return 1;
        }
        if (lng.equals("fr")) return 3;
        if (lng.equals("es")) return 4;
        if (lng.equals("de")) return 5;
        if (lng.equals("it")) return 6;
        if (lng.equals("ru")) return 7;
        if (lng.equals("pt")) return 8;
        return 1;
    }

    // post share msg
    public static int FnPostShareMsg(int kind,String str) {
        // The kind argument is not passed on, and the result is always 1.
        m_View.postShareMsg(str);

        return 1;
    }

    // wait share msg
    public static int FnWaitShareMsg() {
        // Returns 0 once sharing has finished and 1 while it is still pending.
        if (m_View.isShareFinish())
            return 0;

        return 1;
    }

    /// setup in-app billing
    public static void FnSetupIAB() { m_View.setupIAB(); }

    /// cleanup in-app billing
    public static void FnCleanupIAB() { m_View.cleanupIAB(); }

    /// get status of in-app billing
    public static int FnGetStatIAB() { return m_View.getStatIAB(); }

	/// get item information
	public static int FnGetIABItemInt(int id, int kind) { return m_View.getIABItemInt(id,kind); }
	public static String FnGetIABItemText(int id, int kind) { return m_View.getIABItemText(id,kind); }

    /// purchase item
    public static int FnPurchaseIABItem(int id) { return m_View.purchaseIABItem(id); }

    /// consume item
    public static int FnConsumeIABItem(int id) { return m_View.consumeIABItem(id); }
}
