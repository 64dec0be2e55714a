/*
 * Tells whether a transfer syntax UID is one of four fixed UIDs, by exact match: null, padded or
 * any other UID, compressed ones included, gives false.
 */
package com.lanbelor.dcmutils.tsx;

/**
 * Helper for DICOM transfer syntax UIDs.
 */
public class TsxHelper {

	/**
	 * @param tsx	Transfer syntax UID
	 * @return	<code>true</code> if the pixel data of this transfer syntax are not compressed
	 */
	public static boolean isNativeTsx(final String tsx) {
		// The literal comes first, so a null tsx gives false instead of a NullPointerException.
		return "1.2.840.10008.1.2".equals(tsx)			//implicit VR little endian
			|| "1.2.840.10008.1.2.1".equals(tsx)		//explicit VR little endian
			|| "1.2.840.10008.1.2.1.99".equals(tsx)		//deflated explicit VR little endian
			|| "1.2.840.10008.1.2.2".equals(tsx);		//explicit VR big endian
	}
}
