package com.dorbetia.gamehallkzru;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
