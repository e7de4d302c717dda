package com.lorronor.mobile.compression;

class NativeLibraryLoader {
	// Load native library at static context
	static void loadNativeLibrary() {
		// Loads the same native library name as the scanning package's loader.
		System.loadLibrary("MobileScanningRDK");
	}
}
