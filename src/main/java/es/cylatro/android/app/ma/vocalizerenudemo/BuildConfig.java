package es.cylatro.android.app.ma.vocalizerenudemo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
