/*
 * Wraps a File in a seekable ImageInputStream that ImageIO readers take as input; nothing is read
 * here, and the caller must close the stream.
 */
package com.lanbelor.generalpurpose.utils.flreadwrite;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

/**
 * Opens files for reading.
 */
public class FLReader {

	/**
	 * @param f	File to read
	 * @return	<code>ImageInputStream</code> on <i>f</i>, to be closed by the caller
	 * @throws IOException	If <i>f</i> is missing or can't be read
	 */
	public ImageInputStream openFileImageInput(final File f) throws IOException {
		return new FileImageInputStream(f);
	}
}
