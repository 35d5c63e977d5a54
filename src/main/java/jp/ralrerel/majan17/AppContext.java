/*
 * Holds the application context in a static field; Majan17.onCreate sets it, and ConfigStore and
 * Scene read it to reach files, resources and the media player.
 */
package jp.ralrerel.majan17;

import android.content.Context;

/**
 * Application context for code without a view or activity at hand, such as image loading. Set it
 * before the first image is loaded.
 */
class AppContext {
	static Context appContext;
}
