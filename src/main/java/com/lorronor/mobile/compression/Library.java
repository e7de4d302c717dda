package com.lorronor.mobile.compression;

import android.app.Application;

/**
 * <p>The Library class provides license registration and initialization for the library.</p>
 *
 */
public class Library {
	static {
		// Runs when the class is first used, so the native method below is bound before initialize
		// calls it.
		NativeLibraryLoader.loadNativeLibrary();
	}

	/**
	 * Represents the state of the library license.
	 */
	private enum LicenseState {
		/** Valid license. */
		LicenseValid,
		/** Trial license. */
		LicenseTrial,
		/** Invalid license. */
		LicenseInvalid,
		/** Valid but expired license. */
		LicenseExpired,
		/** no license given; */
		LicenseNone,
	}

	/**
	 * Only static members; no instances.
	 */
	private Library() { }

	/**
	 * Converts a native license state (int) to a LicenseState.
	 *
	 * @param licenseState Integer representing a native license state.
	 * @return The corresponding LicenseState instance.
	 */
	private static LicenseState stateFromCode(int licenseState) {
		// Unknown codes map to LicenseInvalid, so any unrecognised native result makes initialize
		// throw. LicenseNone is never produced here.
		switch(licenseState) {
			case 0:
				return LicenseState.LicenseValid;
			case 1:
				return LicenseState.LicenseTrial;
			case 2:
				return LicenseState.LicenseInvalid;
			case 3:
				return LicenseState.LicenseExpired;
			default:
				return LicenseState.LicenseInvalid;
		}
	}

	/**
	 * Generates an exception (to be thrown) based on the given license state.
	 *
	 * @param licenseState LicenseState object
	 * @return A RuntimeException in case of invalid or expired license states, null otherwise.
	 */
	private static RuntimeException exceptionFor(LicenseState licenseState) {
		// Trial counts as usable; every other state, including LicenseNone, yields an exception.
		switch (licenseState) {
			case LicenseValid:
			case LicenseTrial:
				return null;
			case LicenseExpired:
				return new RuntimeException("Mobile Compression SDK License expired");
			default:
				return new RuntimeException("Mobile Compression SDK License invalid");
		}
	}

	/**
	 * Initializes the library with the specified license. The license should be given in form of two longs.
	 *
	 * @param application The current Application.
	 * @param licensePart1 The (numerical) first part of the license key.
	 * @param licensePart2 The second part of the license key.
	 */
	public static void initialize(Application application, long licensePart1, long licensePart2) {
		String id = application.getApplicationContext().getPackageName();
		// The package name is passed as the application identifier, so the license check is tied
		// to the installed package.
		int licenseState = registerMobileCompressionSdkLicense_native(id, licensePart1, licensePart2);
		RuntimeException ex = exceptionFor(stateFromCode(licenseState));
		if (ex != null) {
			throw ex;
		}
	}

	private static native int registerMobileCompressionSdkLicense_native(String applicationIdentifier, long desktopId, long mobileId);
}
