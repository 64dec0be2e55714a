/*
 * Stand-in for dcm4che 1.x, which no registry serves: the service provider of DcmImageReader,
 * which reads DICOM Part 10 streams from an ImageInputStream.
 */
package org.dcm4cheri.imageio.plugins;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class DcmImageReaderSpi extends ImageReaderSpi {

	public DcmImageReaderSpi() {
		super("DcmUtils stubs", "1.0", new String[] { "DICOM" }, new String[] { "dcm" },
				new String[] { "application/dicom" }, DcmImageReader.class.getName(),
				new Class<?>[] { ImageInputStream.class }, null, false, null, null, null, null,
				false, null, null, null, null);
	}

	/**
	 * True for a stream with the 128-byte preamble and the "DICM" prefix; the stream is left where
	 * it was.
	 */
	@Override
	public boolean canDecodeInput(final Object source) throws IOException {
		if (!(source instanceof ImageInputStream))
			return false;
		final ImageInputStream iis = (ImageInputStream) source;
		final byte[] head = new byte[132];
		iis.mark();
		try {
			return iis.read(head) == head.length && Arrays.equals(Arrays.copyOfRange(head, 128, 132), "DICM".getBytes("US-ASCII"));
		} finally {
			iis.reset();
		}
	}

	@Override
	public ImageReader createReaderInstance(final Object extension) {
		return new DcmImageReader(this);
	}

	@Override
	public String getDescription(final Locale locale) {
		return "DICOM Part 10 image reader";
	}
}
