/*
 * Exercises IconCreator's file, byte and stream forms against DICOM test resources, each copied
 * into a fresh temporary series folder under its instance UID as file name. The JPEG results are
 * decoded, and their size and centre colour are checked. Icons for a WxH box are expected in a
 * folder named "W.H" beside the sources, as instUid.(frame-1).jpg, with frames counted from 1. The
 * static icon container and the WadoScaleRenderer system property are restored in finally blocks,
 * so they never leak into later tests.
 */
package com.lanbelor.dcmutils.icon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DICOM files under src/test/resources: mf.dcm holds 3 frames of 100x60, 8 bit, frame k
 * uniformly grey 40+100k; jpeg.dcm one JPEG baseline frame of 100x60; ko, sr, pr and other.dcm no
 * pixel data.
 */
public class IconCreatorTest {

	/**
	 * A new temporary folder is made for each test and deleted afterwards, so an icon cached by
	 * one test can never answer another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final IconCreator creator = new IconCreator();
	private File serDir;
	private File iconDir;

	@Before
	public void setUp() throws Exception {
		serDir = tmp.newFolder("series");
		// Only the expected path is set here. The code under test creates the folder, and the
		// container test checks that it stays absent.
		iconDir = new File(serDir, "32.32");
	}

	/**
	 * The file name is the instance UID, which is what the series-folder calls look up.
	 */
	private File copy(final String resource, final String instUid) throws Exception {
		final File f = new File(serDir, instUid);
		try (InputStream in = getClass().getResourceAsStream("/" + resource)) {
			Files.copy(in, f.toPath());
		}
		return f;
	}

	private static BufferedImage read(final byte[] jpeg) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(jpeg));
	}

	/**
	 * Uses a square box of side box and decodes whatever JPEG was written, so an error placeholder
	 * is checked the same way as a real icon.
	 */
	private BufferedImage stream(final String resource, final int box, final int frameNr) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		creator.createIcon(getClass().getResourceAsStream("/" + resource), out, box, box, frameNr);
		return read(out.toByteArray());
	}

	private static void assertSize(final int w, final int h, final BufferedImage icon) {
		// Both sizes are compared as one "WxH" string, so a failure shows both dimensions at once.
		assertEquals(w + "x" + h, icon.getWidth() + "x" + icon.getHeight());
	}

	/** The icon's centre is the given colour, give or take what JPEG changes. */
	private static void assertColour(final int rgb, final BufferedImage icon) {
		// Only the centre pixel is sampled. The loop checks blue, green and red (shifts 0, 8 and
		// 16) each within 10, and ignores alpha. For grey 240 (0xF0), a found 0xEEEEF2 passes.
		final int found = icon.getRGB(icon.getWidth() / 2, icon.getHeight() / 2);
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(Integer.toHexString(rgb) + " ~ " + Integer.toHexString(found), rgb >> shift & 0xFF, found >> shift & 0xFF, 10);
	}

	private static void assertGrey(final int grey, final BufferedImage icon) {
		assertColour(grey << 16 | grey << 8 | grey, icon);
	}

	private void assertPlaceholder(final String name, final BufferedImage icon) throws Exception {
		// The resource is resolved relative to IconCreator's package. Pixel (32,32) is the centre
		// of a 64x64 placeholder such as the error image.
		final BufferedImage placeholder = ImageIO.read(IconCreator.class.getResource(name));
		assertColour(placeholder.getRGB(32, 32), icon);
	}

	@Test
	public void createIconWritesTheRequestedFrameFittedIntoTheBox() throws Exception {
		copy("mf.dcm", "1.2.3");
		// Frames count from 1, so frame 3 goes to suffix .2 and shows grey 40+100*2 = 240. Fitting
		// 100x60 into 32x32 scales by 0.32, giving 32 by 19.2, which is asserted as 20.
		final File third = creator.createIcon(serDir, 32, 32, "1.2.3", 3, false);
		assertEquals(new File(iconDir, "1.2.3.2.jpg"), third);
		assertSize(32, 20, ImageIO.read(third));
		assertGrey(240, ImageIO.read(third));
		assertGrey(40, ImageIO.read(creator.createIcon(serDir, 32, 32, "1.2.3", 1, false)));
		// Frame 0 is accepted and lands in the same .0 file as frame 1, while -1 throws.
		assertEquals(new File(iconDir, "1.2.3.0.jpg"), creator.createIcon(serDir, 32, 32, "1.2.3", 0, false));

		assertThrows(Exception.class, () -> creator.createIcon(serDir, 32, 32, "1.2.3", -1, false));
	}

	@Test
	public void createIconReturnsTheCachedIconUnlessOverwrite() throws Exception {
		copy("mf.dcm", "1.2.3");
		final File icon = creator.createIcon(serDir, 32, 32, "1.2.3", 1, false);
		// After the cached icon is overwritten with one byte, a call without overwrite returns
		// that file unchanged, because it is not checked. With overwrite the icon is rebuilt, and
		// getIcon rebuilds it too.
		Files.write(icon.toPath(), new byte[] { 1 });
		assertEquals(1, creator.createIcon(serDir, 32, 32, "1.2.3", 1, false).length());
		assertGrey(40, ImageIO.read(creator.createIcon(serDir, 32, 32, "1.2.3", 1, true)));
		Files.write(icon.toPath(), new byte[] { 1 });
		assertGrey(40, read(creator.getIcon(serDir, 32, 32, "1.2.3", 1, true)));
	}

	@Test
	public void createIconWritesEveryFrame() throws Exception {
		copy("mf.dcm", "1.2.3");
		// Without a frame number, one icon is written per frame, .0 to .2 for three frames, and
		// none beyond.
		creator.createIcon(serDir, 32, 32, "1.2.3", false);
		assertGrey(40, ImageIO.read(new File(iconDir, "1.2.3.0.jpg")));
		assertGrey(140, ImageIO.read(new File(iconDir, "1.2.3.1.jpg")));
		assertGrey(240, ImageIO.read(new File(iconDir, "1.2.3.2.jpg")));
		assertFalse(new File(iconDir, "1.2.3.3.jpg").exists());
	}

	@Test
	public void getIconGivesTheIconBytesFromSourceOrExternalFile() throws Exception {
		copy("mf.dcm", "1.2.3");
		final byte[] icon = creator.getIcon(serDir, 32, 32, "1.2.3", 2, false);
		// getIcon also leaves the file in the icon folder and returns exactly its bytes. Frame 2
		// gives .1 and grey 140.
		assertArrayEquals(Files.readAllBytes(new File(iconDir, "1.2.3.1.jpg").toPath()), icon);
		assertGrey(140, read(icon));

		// there is no serDir/4.5.6: the pixels come from the external file
		final byte[] fromExternal = creator.getIcon(serDir, 32, 32, "4.5.6", 3, false, new File(serDir, "1.2.3"));
		// The icon is still named after 4.5.6 and is filed in this series' icon folder.
		assertArrayEquals(Files.readAllBytes(new File(iconDir, "4.5.6.2.jpg").toPath()), fromExternal);
		assertGrey(240, read(fromExternal));
	}

	@Test
	public void missingOrNonDicomSourceGivesTheErrorImageBytesOrThrows() throws Exception {
		// A missing or non-DICOM source gives the error image's bytes, and no icon file is written
		// for either.
		assertPlaceholder("img/error.jpg", read(creator.getIcon(serDir, 32, 32, "missing", 0, false)));
		Files.write(new File(serDir, "text").toPath(), "no DICOM".getBytes("US-ASCII"));
		assertPlaceholder("img/error.jpg", read(creator.getIcon(serDir, 32, 32, "text", 0, false)));
		assertFalse(new File(iconDir, "missing.0.jpg").exists());
		assertFalse(new File(iconDir, "text.0.jpg").exists());
		// createIcon throws for the same missing source, with or without a frame number.
		assertThrows(Exception.class, () -> creator.createIcon(serDir, 32, 32, "missing", 1, false));
		assertThrows(Exception.class, () -> creator.createIcon(serDir, 32, 32, "missing", false));
	}

	@Test
	public void streamIconSubsamplesNativeScalesCompressedAndKeepsSmallImages() throws Exception {
		// Native pixels are subsampled by a whole factor. Four is needed, since 100/3 would still
		// exceed 32, and 100/4 by 60/4 gives 25x15, unlike the 32x20 of the file form. JPEG data
		// is scaled to 32x20 instead, and a 200 box leaves 100x60 unenlarged.
		assertSize(25, 15, stream("mf.dcm", 32, 1));
		assertGrey(140, stream("mf.dcm", 32, 2));
		assertSize(32, 20, stream("jpeg.dcm", 32, 1));
		assertSize(100, 60, stream("mf.dcm", 200, 1));
	}

	@Test
	public void streamIconFailureWritesErrorImageOrThrows() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Two hundred zero bytes lack the DICM prefix, so the error image is written to the stream
		// rather than an exception being thrown.
		creator.createIcon(new ByteArrayInputStream(new byte[200]), out, 32, 32, 1);
		assertPlaceholder("img/error.jpg", read(out.toByteArray()));

		// the header reads but the last frame is cut short; the error image still reaches the file
		final byte[] mf = Files.readAllBytes(copy("mf.dcm", "mf").toPath());
		final File file = tmp.newFile("icon.jpg");
		try (FileOutputStream fileOut = new FileOutputStream(file)) {
			// Frames are 100x60 one-byte pixels, 6000 bytes each, so frame 3 is requested in order
			// to reach the cut.
			creator.createIcon(new ByteArrayInputStream(Arrays.copyOf(mf, mf.length - 100)), fileOut, 32, 32, 3);
		}
		assertPlaceholder("img/error.jpg", ImageIO.read(file));

		// With the trailing false, the same bad input throws instead of giving the error image.
		assertThrows(Exception.class, () -> creator.createIcon(new ByteArrayInputStream(new byte[200]), new ByteArrayOutputStream(), 32, 32, 1, false));
	}

	@Test
	public void objectsWithoutPixelDataGetTheirPlaceholder() throws Exception {
		// Each resource name is also its instance UID, so icons are named like "ko.dcm.0.jpg". The
		// file form and the stream form must give the same placeholder.
		final String[][] cases = { { "ko.dcm", "img/KO.jpg" }, { "sr.dcm", "img/SR.jpg" }, { "pr.dcm", "img/PR.jpg" }, { "other.dcm", "img/unknown.jpg" } };
		for (String[] c : cases) {
			copy(c[0], c[0]);
			creator.createIcon(serDir, 32, 32, c[0], 0, false);
			assertPlaceholder(c[1], ImageIO.read(new File(iconDir, c[0] + ".0.jpg")));
			assertPlaceholder(c[1], stream(c[0], 32, 1));
		}
	}

	@Test
	public void iconContainerHoldsIconsUnderTheSeriesPath() throws Exception {
		copy("mf.dcm", "1.2.3");
		final File container = tmp.newFolder("container");
		// The container is static, so it is reset in finally. While it is set, the series folder's
		// absolute path is rebuilt beneath it, and nothing is written beside the source.
		IconCreator.setIconContainer(container);
		try {
			creator.createIcon(serDir, 32, 32, "1.2.3", 0, false);
		} finally {
			IconCreator.setIconContainer(null);
		}
		assertTrue(new File(container, serDir.getAbsolutePath() + File.separator + "32.32" + File.separator + "1.2.3.0.jpg").exists());
		assertFalse(iconDir.exists());
	}

	@Test
	public void scaleRendererPropertyChoosesTheScaling() throws Exception {
		try {
			for (String render : new String[] { "bilinear", "bicubic" }) {
				// Both renderers must keep the 32x20 fit. The property is JVM-wide, so it is
				// cleared in finally.
				System.setProperty("WadoScaleRenderer", render);
				assertSize(32, 20, stream("jpeg.dcm", 32, 1));
			}
			// the error image is 64x64, so it is shown in a 64x64 box without being scaled itself
			System.setProperty("WadoScaleRenderer", "unknown");
			// An unknown renderer name makes the icon fail, which gives the error image.
			assertPlaceholder("img/error.jpg", stream("jpeg.dcm", 64, 1));
		} finally {
			System.clearProperty("WadoScaleRenderer");
		}
	}

	@Test
	public void mainWritesTheIconOfTheTestImage() throws Exception {
		// The path is relative to the working directory, so the test image must lie under
		// testImages there. The old icon is deleted first, so a stale file can't pass.
		final File icon = new File("testImages/512.512/CT512.dcm.0.jpg");
		icon.delete();
		IconCreator.main(new String[0]);
		assertSize(512, 512, ImageIO.read(icon));
	}
}
