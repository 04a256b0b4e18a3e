/*
 * Checks under Robolectric how SbDeviceProfile.create maps a model string to a profile class, and
 * which focus, resolution and flash choices each profile makes. SbFocusUtils is run against two of
 * the profiles to show how a profile prunes a camera's focus modes. Camera parameters come from
 * Robolectric's shadow camera, with supported flash modes or preview sizes set for each check.
 */
package com.belritra.base.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.belritra.base.camera.resolution.SbHighDensityResolutionStrategy;
import com.belritra.base.camera.resolution.SbLegacyResolutionStrategy;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceProfileTest {
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Opens the shadow camera and lists exactly the given flash modes as supported, so each torch
	 * check controls what the profile may pick from.
	 */
	Camera.Parameters parameters(String... flashModes) {
		Camera.Parameters parameters = Camera.open().getParameters();
		shadowOf(parameters).setSupportedFlashModes(flashModes);
		return parameters;
	}

	@Test
	public void profilesAndTheirWorkarounds() {
		SbDeviceProfile s5 = SbDeviceProfile.create(activity, "SM-G900F");
		assertTrue(s5 instanceof SbGalaxySxProfile);
		assertFalse(s5.supportsFocusOnAreaDuringContinuous());

		// Build.MODEL is set to the same model while this profile is created, and reset to
		// Robolectric's default right after, so the later profiles are created under the usual
		// model.
		ShadowBuild.setModel("Glass 1");
		SbDeviceProfile glass = SbDeviceProfile.create(activity, "Glass 1");
		assertTrue(glass instanceof SbGlassProfile);
		assertTrue(glass.createDefaultResolutionStrategy() instanceof SbHighDensityResolutionStrategy);
		ShadowBuild.setModel("robolectric");

		SbDeviceProfile standard = SbDeviceProfile.create(activity, "Pixel");
		assertTrue(standard instanceof SbStandardProfile);
		assertTrue(standard.isContinuousDisabled());
		assertTrue(standard.createDefaultResolutionStrategy() instanceof SbLegacyResolutionStrategy);
		SbDeviceProfile htc = SbDeviceProfile.create(activity, "HTC One X");
		assertFalse(htc.isContinuousDisabled());
		assertTrue(htc.isMacroDisabled());
		// The profile with macro disabled drops macro and keeps continuous-picture; the standard
		// profile, with continuous disabled, keeps macro and drops continuous-picture.
		assertEquals(Arrays.asList("auto", "continuous-picture"),
				SbFocusUtils.curateSupportedFocusModes(Arrays.asList("auto", "macro", "continuous-picture"), htc));
		assertEquals(Arrays.asList("auto", "macro"),
				SbFocusUtils.curateSupportedFocusModes(Arrays.asList("auto", "macro", "continuous-picture"), standard));
		assertEquals(0b101, SbFocusUtils.getFocusingModeBitMask(Arrays.asList("auto", "continuous-picture")));

		// the torch: torch first, then flash on, then off; a disabled torch is always off
		assertEquals("torch", standard.getFlashModeForTorch(parameters("on", "torch", "off")));
		assertEquals("on", standard.getFlashModeForTorch(parameters("auto", "on", "off")));
		assertEquals("off", standard.getFlashModeForTorch(parameters("auto", "off")));
		// This model's profile answers off even when torch is the only mode offered.
		assertEquals("off", SbDeviceProfile.create(activity, "GT-P1000").getFlashModeForTorch(parameters("torch")));
	}

	@Test
	public void resolutionStrategiesChooseTheLargestSizeTheyTake() {
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
		shadowOf(parameters).addSupportedPreviewSize(3840, 2160);
		// With 1920x1080 and 3840x2160 added to the supported sizes, the legacy strategy still
		// answers 640x480 and the high-density one stops at 1920x1080, so neither takes the
		// 3840x2160 size.
		assertArrayEquals(new int[] { 640, 480 }, new SbLegacyResolutionStrategy().getResolution(activity, camera));
		assertArrayEquals(new int[] { 1920, 1080 }, new SbHighDensityResolutionStrategy().getResolution(activity, camera));
	}
}
