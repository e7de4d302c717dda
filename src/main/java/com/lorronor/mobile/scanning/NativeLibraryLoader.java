package com.lorronor.mobile.scanning;

class NativeLibraryLoader {
	// Load native library at static context
	static void loadNativeLibrary() {
		System.loadLibrary("MobileScanningRDK");
	}
}
