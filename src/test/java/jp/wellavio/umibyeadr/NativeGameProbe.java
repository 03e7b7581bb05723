package jp.wellavio.umibyeadr;

/** Reads what the native game stand-in (stubs/jni/umibyeadr.c) was last told. */
class NativeGameProbe {
    /**
     * Indexes into the array from state(). PAD0 is the first of three pad words.
     */
    static final int WIDTH = 0, HEIGHT = 1, UPDATE_CALLS = 2, PAD0 = 3;

    // {surface width, surface height, update calls, pad words 0 to 2}
    static native int[] state();
}
