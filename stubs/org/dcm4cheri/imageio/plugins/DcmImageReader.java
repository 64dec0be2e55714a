/*
 * Stand-in for dcm4che 1.x, which no registry serves: reads a DICOM Part 10 stream (preamble,
 * "DICM", group 0002 in explicit VR little endian). It decodes native pixel data in implicit and
 * explicit VR little endian (8- and 16-bit MONOCHROME1/MONOCHROME2, 8-bit RGB) and encapsulated
 * JPEG baseline with one fragment per frame; anything else throws.
 */
package org.dcm4cheri.imageio.plugins;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.FileMetaInfo;
import org.dcm4che.imageio.plugins.DcmMetadata;

public class DcmImageReader extends ImageReader {

	private static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";
	private static final String EXPLICIT_VR_LE = "1.2.840.10008.1.2.1";
	private static final String JPEG_BASELINE = "1.2.840.10008.1.2.4.50";

	private static final int ITEM = 0xFFFEE000;
	private static final int PIXEL_DATA = 0x7FE00010;
	private static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;

	/** VRs whose explicit header has two reserved bytes and a 4-byte length. */
	private static final List<String> LONG_VRS = Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");

	private boolean parsed;
	private String tsuid, sopClassUid, photometric = "";
	private int frames = 1, rows, columns, samples = 1, bitsAllocated = 8, pixelRepresentation;
	/** Stream position of the pixel data value, -1 when there is none. */
	private long pixelStart = -1;

	public DcmImageReader(final ImageReaderSpi originatingProvider) {
		super(originatingProvider);
	}

	private ImageInputStream stream() {
		if (input == null)
			throw new IllegalStateException("No input set");
		return (ImageInputStream) input;
	}

	/**
	 * Reads the file meta information and the top level data set up to the pixel data, once.
	 * Sequences of defined length and items of defined length are skipped whole; those of
	 * undefined length are entered and left at their delimiters.
	 */
	private void parse() throws IOException {
		if (parsed)
			return;
		final ImageInputStream iis = stream();
		iis.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		final byte[] preamble = new byte[132];
		iis.readFully(preamble);
		if (!"DICM".equals(new String(preamble, 128, 4, "US-ASCII")))
			throw new IIOException("Not a DICOM Part 10 stream: no DICM prefix");
		int depth = 0;
		while (true) {
			final int group;
			try {
				group = iis.readUnsignedShort();
			} catch (EOFException e) {
				break;
			}
			final int tag = group << 16 | iis.readUnsignedShort();
			if (group != 2 && group != 0xFFFE && !IMPLICIT_VR_LE.equals(tsuid) && !EXPLICIT_VR_LE.equals(tsuid) && !JPEG_BASELINE.equals(tsuid))
				throw new IIOException("Unsupported transfer syntax: " + tsuid);
			final long len;
			if (group == 0xFFFE) {	// items and delimiters have no VR
				len = iis.readUnsignedInt();
				if (tag != ITEM)
					depth--;
				else if (len == UNDEFINED_LENGTH)
					depth++;
				else
					iis.skipBytes(len);
				continue;
			}
			if (group == 2 || !IMPLICIT_VR_LE.equals(tsuid)) {
				final String vr = new String(new char[] { (char) iis.read(), (char) iis.read() });
				if (LONG_VRS.contains(vr)) {
					iis.skipBytes(2);
					len = iis.readUnsignedInt();
				} else
					len = iis.readUnsignedShort();
			} else
				len = iis.readUnsignedInt();
			if (tag == PIXEL_DATA && depth == 0) {
				pixelStart = iis.getStreamPosition();
				break;
			}
			if (len == UNDEFINED_LENGTH) {	// a sequence: its items follow
				depth++;
				continue;
			}
			if (depth > 0 || group != 2 && group != 0x28) {
				iis.skipBytes(len);
				continue;
			}
			final byte[] value = new byte[(int) len];
			iis.readFully(value);
			switch (tag) {
			case 0x00020002: sopClassUid = text(value); break;
			case 0x00020010: tsuid = text(value); break;
			case 0x00280002: samples = us(value); break;
			case 0x00280004: photometric = text(value); break;
			case 0x00280008: frames = Integer.parseInt(text(value)); break;
			case 0x00280010: rows = us(value); break;
			case 0x00280011: columns = us(value); break;
			case 0x00280100: bitsAllocated = us(value); break;
			case 0x00280103: pixelRepresentation = us(value); break;
			}
		}
		parsed = true;
	}

	private static String text(final byte[] value) throws IOException {
		return new String(value, "US-ASCII").replace('\0', ' ').trim();
	}

	private static int us(final byte[] value) {
		return (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
	}

	private void checkIndex(final int imageIndex) throws IOException {
		if (imageIndex < 0 || imageIndex >= getNumImages(true))
			throw new IndexOutOfBoundsException("No frame " + imageIndex);
	}

	/** @return Number of Frames (0028,0008), 1 when absent, 0 when there is no pixel data */
	@Override
	public int getNumImages(final boolean allowSearch) throws IOException {
		parse();
		return pixelStart < 0 ? 0 : frames;
	}

	@Override
	public int getWidth(final int imageIndex) throws IOException {
		checkIndex(imageIndex);
		return columns;
	}

	@Override
	public int getHeight(final int imageIndex) throws IOException {
		checkIndex(imageIndex);
		return rows;
	}

	@Override
	public Iterator<ImageTypeSpecifier> getImageTypes(final int imageIndex) throws IOException {
		checkIndex(imageIndex);
		return Collections.singletonList(ImageTypeSpecifier.createFromBufferedImageType(samples == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY)).iterator();
	}

	@Override
	public IIOMetadata getStreamMetadata() throws IOException {
		parse();
		return new DcmMetadata(new Dataset(new FileMetaInfo(tsuid, sopClassUid)));
	}

	@Override
	public IIOMetadata getImageMetadata(final int imageIndex) {
		return null;
	}

	/**
	 * Decodes frame <i>imageIndex</i>, honouring the source subsampling and offsets of <i>param</i>.
	 */
	@Override
	public BufferedImage read(final int imageIndex, final ImageReadParam param) throws IOException {
		checkIndex(imageIndex);
		final BufferedImage frame = JPEG_BASELINE.equals(tsuid) ? readJpeg(imageIndex) : readNative(imageIndex);
		// Of param, only source subsampling and offsets are applied here. Its source region,
		// destination and band settings are ignored, whereas the JDK's own ImageIO readers apply
		// them.
		return param == null ? frame : subsample(frame, param);
	}

	private BufferedImage readNative(final int imageIndex) throws IOException {
		final ImageInputStream iis = stream();
		final int pixels = rows * columns;
		iis.seek(pixelStart + (long) imageIndex * pixels * samples * (bitsAllocated / 8));
		if (samples == 3 && bitsAllocated == 8 && "RGB".equals(photometric)) {
			final byte[] rgb = new byte[pixels * 3];
			iis.readFully(rgb);
			final BufferedImage bi = new BufferedImage(columns, rows, BufferedImage.TYPE_INT_RGB);
			for (int p = 0; p < pixels; p++)
				bi.setRGB(p % columns, p / columns, (rgb[3 * p] & 0xFF) << 16 | (rgb[3 * p + 1] & 0xFF) << 8 | rgb[3 * p + 2] & 0xFF);
			return bi;
		}
		if (samples != 1 || !photometric.matches("MONOCHROME[12]") || bitsAllocated != 8 && bitsAllocated != 16)
			throw new IIOException("Unsupported pixel data: " + samples + " x " + bitsAllocated + " bit " + photometric);
		final byte[] grey = new byte[pixels];
		if (bitsAllocated == 8)
			iis.readFully(grey);
		else {
			// 16 bit are brought to 8 bit grey by the frame's minimum and maximum
			final short[] raw = new short[pixels];
			iis.readFully(raw, 0, pixels);
			final int[] v = new int[pixels];
			int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
			for (int p = 0; p < pixels; p++) {
				v[p] = pixelRepresentation == 0 ? raw[p] & 0xFFFF : raw[p];
				min = Math.min(min, v[p]);
				max = Math.max(max, v[p]);
			}
			for (int p = 0; p < pixels; p++)
				grey[p] = (byte) (max == min ? 0 : (v[p] - min) * 255 / (max - min));
		}
		if ("MONOCHROME1".equals(photometric))
			for (int p = 0; p < pixels; p++)
				grey[p] = (byte) ~grey[p];
		final BufferedImage bi = new BufferedImage(columns, rows, BufferedImage.TYPE_BYTE_GRAY);
		bi.getRaster().setDataElements(0, 0, columns, rows, grey);
		return bi;
	}

	/** Frame <i>imageIndex</i> is the fragment after the basic offset table and the frames before it. */
	private BufferedImage readJpeg(final int imageIndex) throws IOException {
		final ImageInputStream iis = stream();
		iis.seek(pixelStart);
		for (int item = -1; item < imageIndex; item++)
			iis.skipBytes(readItemLength(iis));
		final byte[] jpeg = new byte[readItemLength(iis)];
		iis.readFully(jpeg);
		final BufferedImage bi = ImageIO.read(new ByteArrayInputStream(jpeg));
		if (bi == null)
			throw new IIOException("No JPEG image in frame " + imageIndex);
		if (bi.getType() == BufferedImage.TYPE_BYTE_GRAY)
			return bi;
		// colour frames come as TYPE_INT_RGB, as native RGB ones do
		final BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
		rgb.getGraphics().drawImage(bi, 0, 0, null);
		return rgb;
	}

	private static int readItemLength(final ImageInputStream iis) throws IOException {
		if ((iis.readUnsignedShort() << 16 | iis.readUnsignedShort()) != ITEM)
			throw new IIOException("Missing pixel data item");
		return iis.readInt();
	}

	private static BufferedImage subsample(final BufferedImage src, final ImageReadParam param) {
		final int sx = param.getSourceXSubsampling(), sy = param.getSourceYSubsampling();
		final int ox = param.getSubsamplingXOffset(), oy = param.getSubsamplingYOffset();
		if (sx == 1 && sy == 1 && ox == 0 && oy == 0)
			return src;
		final int w = (src.getWidth() - ox + sx - 1) / sx, h = (src.getHeight() - oy + sy - 1) / sy;
		final WritableRaster raster = src.getColorModel().createCompatibleWritableRaster(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				raster.setDataElements(x, y, src.getRaster().getDataElements(ox + x * sx, oy + y * sy, null));
		return new BufferedImage(src.getColorModel(), raster, src.isAlphaPremultiplied(), null);
	}
}
