/*
 * Static helpers used by CameraThread when it builds preview parameters: one picks the supported
 * preview fps range with the highest maximum, the other computes the bytes one preview frame needs
 * for the configured size and format.
 */
package com.pellenia.android.appframework;

import android.graphics.ImageFormat;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import java.util.List;

class CameraUtil {
	/**
	 * Ties on the maximum keep the earliest range because the comparison is strict; a copy of the
	 * chosen pair is returned, and an empty list throws.
	 */
	public static int[] findBestFpsRange(Parameters parameters) {
	    List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();
	    int maxMax = -1;
	    int idx = 0;
	    for (int i = 0; i < supportedPreviewFpsRanges.size(); ++i) {
	        int[] range = supportedPreviewFpsRanges.get(i);
	        if (range[1] > maxMax) {
	            idx = i;
	            maxMax = range[1];
	        }
	    }
	    int[] bestPreviewFpsRange = supportedPreviewFpsRanges.get(idx);
		return new int[] { bestPreviewFpsRange[0], bestPreviewFpsRange[1] };
	}

	public static int getPreviewBufferSize(Parameters parameters) {
		Size size = parameters.getPreviewSize();
		// Bits per pixel over 8: NV21 has 12 bits, so 640x480 needs 640*480*1.5 = 460800 bytes.
		float bpp = (float)ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8.0f;
		return (int)(size.width * size.height * bpp);
	}
}
