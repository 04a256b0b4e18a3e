/*
 * Plain public fields with no checks. The context is held weakly, so readers go through get() and
 * must allow for null once the context has been collected.
 */
package com.zenberix.scanditsdk.internal;

import android.content.Context;

import com.belritra.base.camera.SbDeviceProfile;
import com.zenberix.scanditsdk.BelritraSDKScanSettings;

import java.lang.ref.WeakReference;

/** What EngineThread.initializeAsync sets the engine up with. */
public class EngineSetupParams {
	public WeakReference<Context> context;
	public SbDeviceProfile deviceProfile;
	public BelritraSDKScanSettings scanSettings;
	public boolean isLegacy;
	public String workingDirectory;
	public String appKey;
	public String packageName;
	public String deviceId;
}
