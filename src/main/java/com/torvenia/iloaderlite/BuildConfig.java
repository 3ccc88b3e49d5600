package com.torvenia.iloaderlite;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
