package solralio.payware;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
