package net.youmi.android.banner;

/**
 * Stand-in for the Youmi ad SDK's banner size.
 */
public class AdSize {
    public static final AdSize FIT_SCREEN = new AdSize();
}
