package co.alvalia.LibAnySSL;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
