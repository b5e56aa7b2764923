package cn.quavitia.kxcamera;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
