package com.lorronor.mobile.scanning;

import android.app.Application;
import android.content.Context;

/**
 * <p>The Library class provides license registration and initialization for the library.</p>
 *
 */
public class Library {
	static {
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

	private Library() { }

	/**
	 * Converts a native license state (int) to a LicenseState.
	 *
	 * @param licenseState Integer representing a native license state.
	 * @return The corresponding LicenseState instance.
	 */
	private static LicenseState stateFromCode(int licenseState) {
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
		switch (licenseState) {
			case LicenseValid:
			case LicenseTrial:
				return null;
			case LicenseExpired:
				return new RuntimeException("Mobile Scanning RDK License expired");
			default:
				return new RuntimeException("Mobile Scanning RDK License invalid");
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
		// The license must be accepted before the SDK is initialised; on failure the method throws
		// and initializeSdk is never called.
		String id = application.getApplicationContext().getPackageName();
		int licenseState = registerMobileScanningRdkLicense_native(id, licensePart1, licensePart2);
		RuntimeException ex = exceptionFor(stateFromCode(licenseState));
		if (ex != null) {
			throw ex;
		}
		Context context = application.getApplicationContext();
		String libraryRoot = context.getFilesDir().getAbsolutePath();
		String dataPath = context.getCacheDir().getAbsolutePath();
		// Temporary files share the cache directory with the data path.
		String tempPath = dataPath;
		String downloadPath = context.getCacheDir().getAbsolutePath();
		AndroidDevice device = new AndroidDevice(context);
		int logLevel = 1;
		initializeSdk(libraryRoot, dataPath, tempPath, downloadPath, device, logLevel);
	}

	private static native void initializeSdk(String libraryRoot, String dataPath, String tempPath, String downloadPath, AndroidDevice androidDevice, int loglevel);
	private static native int registerMobileScanningRdkLicense_native(String applicationIdentifier, long desktopId, long mobileId);
	/**
	 * Checked by each DefaultDocumentSession constructor.
	 */
	static native boolean licenseValidOrDemo();
}
