/*
 * Builds the channels the activity needs on a new messenger in each onCreate. These are a JSON
 * platform channel served by the activity's PlatformPluginHost, a platform-views channel with the
 * standard codec served by a PlatformViewsHost, and a FlutterChannelHandler aimed at the window's
 * decor view. Back presses ask that plugin's navigation first.
 */
package com.telsalor;

import android.app.Activity;
import android.os.Bundle;

import unnamed.ChannelHost;
import unnamed.ChannelMessenger;
import unnamed.ChannelMethodCodec;
import unnamed.FlutterChannelHandler;
import unnamed.PlatformCallHandler;
import unnamed.PlatformPluginHost;
import unnamed.PlatformViewsHost;

/** The app's start: joins the platform, platform-views and scribe channels on the engine's messenger. */
public final class MainActivity extends Activity {
	/** The engine stand-in's messenger, where the host's part reaches the channels. */
	public static ChannelMessenger messenger;

	private PlatformPluginHost platformPlugin;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messenger = new ChannelMessenger();
		platformPlugin = new PlatformPluginHost(this, messenger);
		new ChannelHost(messenger, "flutter/platform", ChannelMethodCodec.INSTANCE, 2).handler =
				new PlatformCallHandler(platformPlugin);
		new ChannelHost(messenger, "flutter/platform_views", ChannelMethodCodec.STANDARD, 3).handler =
				new PlatformCallHandler(new PlatformViewsHost(this));
		new FlutterChannelHandler(messenger).target = getWindow().getDecorView();
	}

	@Override public void onBackPressed() {
		// When the framework is not handling back, handleBack returns false and the activity's
		// default back behaviour runs.
		if (!platformPlugin.navigation.handleBack()) super.onBackPressed();
	}
}
