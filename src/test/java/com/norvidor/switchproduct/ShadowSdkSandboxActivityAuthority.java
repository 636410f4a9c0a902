/*
 * Answering false for every intent keeps activity starts off the sandbox path. Binding by
 * className with isInAndroidSdk false lets Robolectric shadow a class that is not in the public
 * SDK.
 */
package com.norvidor.switchproduct;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Patches the host: under Robolectric the framework's check for SDK sandbox activities fails
 * without a system context, which stops LocalActivityManager from embedding the tabs.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
