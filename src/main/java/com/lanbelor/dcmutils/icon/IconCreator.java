package com.lanbelor.dcmutils.icon;

import com.lanbelor.dcmutils.tsx.TsxHelper;
import com.lanbelor.generalpurpose.utils.flreadwrite.FLReader;

import java.awt.Color;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dcm4che.imageio.plugins.DcmMetadata;
import org.dcm4cheri.imageio.plugins.DcmImageReader;
import org.dcm4cheri.imageio.plugins.DcmImageReaderSpi;

/**
 * Helper class to create/hold icons for images, if there are multiple images.
 */
public class IconCreator {
	
	//dcm4che
    private static final ImageReaderSpi readerSpi = new DcmImageReaderSpi();
	
	public static final int ICON_FULL_SIZE = 10000;
	
	private static Logger sysLog = LogManager.getLogger(IconCreator.class);
	
	/**
	 * Shared by all instances; changing it moves where every later icon is looked up and written.
	 */
	private static File iconContainer = null;
	
	
	/**
	 * Icons are stored in <i>serDir</i>/<i>iconMaxWidth</i>.<i>iconMaxHeight</i>/<i>instUid</i>.<i>frame</i>.jpg
	 * @param serDir		Folder containing UID-DICOM files
	 * @param iconMaxWidth	Maximal width of the icon
	 * @param iconMaxHeight	Maximal height of the icon
	 * @param instUid		DICOM UID
	 * @param frameNr									frameNr==0 - first frame, frameNr&gt;0 - frame number starting with 1
	 * @param overwrite		Overwrite existing icons
	 * @return	<code>File</code> with scaled icon
	 * @throws Exception	If frameNr is negative or an error occurs during creating icon
	 */
	public File createIcon(final File serDir, final int iconMaxWidth, final int iconMaxHeight, final String instUid, final int frameNr, final boolean overwrite) throws Exception {
		// Negative values are refused here because -1 is used internally to mean every frame.
		if (frameNr < 0)
			throw new Exception("IconCreator frameNr  frameNr<=0");
		// Callers count frames from 1, files from 0. Both 0 and 1 map to index 0, so frameNr 3 is
		// stored as instUid.2.jpg.
		int newFrameNr = frameNr > 0 ? frameNr-1 : frameNr;

		File saveDir=null;
		// With a container set, the absolute series path is nested below it, so series with the
		// same last folder name do not collide.
		if (iconContainer!=null) 
			saveDir = new File(iconContainer, serDir.getAbsolutePath() + File.separatorChar+ iconMaxWidth +"."+iconMaxHeight);
		else
			saveDir = new File(serDir.getAbsolutePath() + File.separatorChar+  iconMaxWidth +"."+iconMaxHeight);
		
		File f = resolveInside(saveDir, instUid + "." + newFrameNr + ".jpg");
		// Cached icon is returned without opening the source file.
		if (f.exists() && !overwrite) {
			if (sysLog.isTraceEnabled())
				sysLog.trace("return from cache :"+f.getAbsolutePath());
			return f;
		}
		
		// The private createIcon returns bytes only for the error placeholder, which is not written.
		if (this.createIcon(serDir, saveDir, iconMaxWidth, iconMaxHeight, instUid, newFrameNr, overwrite, null) != null || !f.exists())
			throw new Exception("IconCreator could not create icon " + f.getAbsolutePath());
		return f;
	}
	
	/**
	 * Creates icons for all frames in <i>serDir</i>/<i>iconMaxWidth</i>.<i>iconMaxHeight</i>
	 * @param serDir		Folder containing UID
	 * @param iconMaxWidth	Maximal width of the icon
	 * @param iconMaxHeight	Maximal height of the icon
	 * @param instUid		SOP UID
	 * @param overwrite		Overwrite existing icons
	 * @throws Exception	If an error occurs during creating icon
	 */
	public void createIcon(final File serDir, final int iconMaxWidth, final int iconMaxHeight, final String instUid, final boolean overwrite) throws Exception {

		File saveDir=null;
		if (iconContainer!=null) 
			saveDir = new File(iconContainer, serDir.getAbsolutePath() + File.separatorChar+iconMaxWidth +"."+iconMaxHeight);
		else
			saveDir = new File(serDir.getAbsolutePath() + File.separatorChar+iconMaxWidth +"."+iconMaxHeight);
		
		// -1 makes the private createIcon write one icon per frame; returned bytes mean it failed.
		if (this.createIcon(serDir, saveDir, iconMaxWidth, iconMaxHeight, instUid, -1, overwrite, null) != null)
			throw new Exception("IconCreator could not create icons for " + instUid);
	}
	
	/**
	 * Icons are stored in <i>serDir</i>/<i>iconMaxWidth</i>.<i>iconMaxHeight</i>/<i>instUid</i>.<i>frame</i>.jpg
	 * @param serDir		Folder containing UID-DICOM files
	 * @param iconMaxWidth	Maximal width of the icon
	 * @param iconMaxHeight	Maximal height of the icon
	 * @param instUid		DICOM UID
	 * @param frameNr									frameNr==0 - first frame or single frame, frameNr&gt;0 - image_FrameNr
	 * @param overwrite		Overwrite existing icons
	 * @return				Specified frame as a <code>byte-Array</code>
	 * @throws Exception	If an error occurs during creating
	 * 
	 */
	public byte[] getIcon(final File serDir, final int iconMaxWidth, final int iconMaxHeight, final String instUid, final int frameNr, final boolean overwrite) throws Exception {
		return getIcon(serDir, iconMaxWidth, iconMaxHeight, instUid, frameNr, overwrite, null);
	}
	
	/**
	 * Icons are stored in <i>serDir</i>/<i>iconMaxWidth</i>.<i>iconMaxHeight</i>/<i>instUid</i>.<i>frame</i>.jpg
	 * @param serDir		Folder containing UID-DICOM files
	 * @param iconMaxWidth	Maximal width of the icon
	 * @param iconMaxHeight	Maximal height of the icon
	 * @param instUid		DICOM UID
	 * @param frameNr									frameNr==0 - first frame or single frame, frameNr&gt;0 - image_FrameNr
	 * @param overwrite		Overwrite existing icons
	 * @param extReadFile									If extReadFile is set, read image from here and not from serDir.					
	 * @return				Specified frame as a <code>byte-Array</code>
	 * @throws Exception	If an error occurs during creating
	 */
	public byte[] getIcon(final File serDir, final int iconMaxWidth, final int iconMaxHeight, final String instUid, final int frameNr, final boolean overwrite, File extReadFile) throws Exception {
		long start = System.currentTimeMillis();
		final int newFrameNr = frameNr > 0 ? frameNr-1 : frameNr;

		File saveDir=null;
		if (iconContainer!=null) 
			saveDir = new File(iconContainer, serDir.getAbsolutePath() + File.separatorChar+iconMaxWidth +"."+iconMaxHeight);
		else
			saveDir = new File(serDir.getAbsolutePath() + File.separatorChar+iconMaxWidth +"."+iconMaxHeight);
		
		File f = resolveInside(saveDir, instUid + "." + newFrameNr + ".jpg");
		if (sysLog.isDebugEnabled())
			sysLog.debug("getIcon :"+f.getAbsolutePath());
		// The private createIcon returns bytes only for the uncached error placeholder; otherwise
		// it returns null and the icon is read back from disk.
		if (overwrite || !f.exists()) {
			final byte[] bb = createIcon(serDir, saveDir, iconMaxWidth, iconMaxHeight, instUid, newFrameNr, overwrite, extReadFile);
			if (bb != null)
				return bb;
		}
		
		// Returns an empty array rather than throwing when no icon file could be produced.
		if (!f.exists()) {
			sysLog.error("getIcon :"+f.getAbsolutePath()+", file DO NOT exists after createIcon .... return new byte[0]");
			return new byte[0];
		}
			
		final FileInputStream in = new FileInputStream(f);
		try {
			// Buffer sized to the icon file length; the int cast limits this to files under 2 GB.
			final byte []b = new byte[(int)f.length()];
			in.read(b);
			return b;
		} finally {
			sysLog.info("getIcon '"+f.getAbsolutePath()+"' in :"+(System.currentTimeMillis()-start));
			in.close();
		}
	}

	private byte[] createIcon(final File serDir, final File saveDir, final int iconMaxWidth, final int iconMaxHeight, String instUid, final int frameNr, final boolean overwrite, File extReadFile) {
		long start = System.currentTimeMillis();
		// Created before any icon is written, including placeholders.
		if (!saveDir.exists())
			saveDir.mkdirs();
		
		ImageInputStream iis = null;
        try {
		final FLReader flReader = new FLReader();
		File srcFile=null;
        // An external source changes only where pixels are read from; the icon is still named
        // after instUid.
        if (extReadFile != null)
        	srcFile = extReadFile;
        else
        	srcFile = resolveInside(serDir, instUid);
		sysLog.info("createIcon from src :"+srcFile.getAbsolutePath());
        iis = flReader.openFileImageInput(srcFile);


		// A new reader per call, so instances are not shared between threads.
		final DcmImageReader reader = (DcmImageReader) readerSpi.createReaderInstance();
		reader.setInput(iis, false);
		
		int numImages=0;

		// true lets the reader scan the whole stream to count frames.
		numImages = reader.getNumImages(true);	//true -> allow search

		// A file without pixel frames gets a placeholder icon instead of failing.
		if ( numImages == 0 )
			return handleNoImg(iconMaxWidth, iconMaxHeight, saveDir, instUid, reader);//no images found
		int imageIndex = 0;
		
		// A frame index limits the loop to exactly that one index. Example: frameNr 2 gives
		// imageIndex 2 and numImages 3. A negative frameNr (-1) keeps numImages and writes every
		// frame from 0.
		if (frameNr >= 0) {	//user want one frame or a specific frame
			numImages = frameNr+1;
			imageIndex = frameNr;
		}

		
		final int imageWidth = reader.getWidth(imageIndex);
		final int imageHeight = reader.getHeight(imageIndex);

		final ImageReadParam param = reader.getDefaultReadParam();
		try {
			// Transfer syntax is only logged here; failures to read it are printed and ignored.
			final DcmMetadata metadata = (DcmMetadata)reader.getStreamMetadata();
			final String tsx = metadata.getDataset().getFileMetaInfo().getTransferSyntaxUID();
			if (TsxHelper.isNativeTsx(tsx)) {
				sysLog.info("is native src img :"+tsx);
				if (sysLog.isDebugEnabled())
					sysLog.debug("is native src img :"+tsx);
			} else {
				sysLog.info("is compressed src img :"+tsx);
				if (sysLog.isDebugEnabled())
					sysLog.debug("is compressed src img :"+tsx);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		sysLog.info("imageWidth > "+imageWidth+", iconMaxWidth >"+iconMaxWidth+", imageHeight >"+imageHeight+",  iconMaxHeight >"+iconMaxHeight);

		while (imageIndex < numImages) {
			File f = resolveInside(saveDir, instUid + "." + imageIndex + ".jpg");
			if (sysLog.isDebugEnabled())
				sysLog.debug("saveNewJPEG to > "+f.getAbsolutePath());
			OutputStream out=null;
			BufferedImage bi;
			try {
				if (!overwrite && f.exists())
					continue;
				
				bi = reader.read(imageIndex, param);
				bi = scaleImg(iconMaxWidth, iconMaxHeight, bi);
				
				out = new BufferedOutputStream(new FileOutputStream(f));
				// Redrawing into plain RGB drops alpha and unusual pixel layouts. The JPEG writer
				// may reject those and return false.
				final BufferedImage iNew = new BufferedImage(bi.getWidth(),bi.getHeight(),BufferedImage.TYPE_INT_RGB);
				iNew.getGraphics().drawImage(bi, 0, 0, bi.getWidth(),bi.getHeight(),null);
				boolean done = ImageIO.write(iNew, "jpg", out);
				if (!done)
					throw new Exception("ImageIO.write returned false");
				out.close();
			} catch (Throwable e) {
				// A failed write leaves no partial icon behind for later calls to take from the cache.
				if (out!=null) {
					try {out.close();} catch (IOException ee) {}
					f.delete();
				}
				throw e;
			} finally {
				// Increment here, not at the end of the try, because the "continue" for an
				// existing icon still runs this finally block. Moving it into the try body would
				// make that skip loop forever on the same index.
				imageIndex++;
				bi=null;
			}
		}
		} catch (Throwable e) {
			e.printStackTrace();
			sysLog.error("try to create error jpg err (" +e.getMessage() +")" ,e);
			try {
				// The returned bytes reach getIcon; the error image is not written to disk.
				return handleNoImg(iconMaxWidth, iconMaxHeight, saveDir, instUid, null);
			} catch (Throwable ee) {
				ee.printStackTrace();
			}
		} finally {
			// The input stream is closed on every path; close errors are ignored.
			try {if (iis!=null) iis.close();}
			catch (IOException e) {}
		}
        sysLog.info("create token in :"+(System.currentTimeMillis()-start));
        return null;
	}

	/**
	 * Create Icon and write it to out.
	 * @param in	InputStream of original image
	 * @param out	OutputSteam of icon image
	 * @param iconMaxWidth	Maximal width for icon image
	 * @param iconMaxHeight	Maximal height for icon image
	 * @param frameNr	The frameNr for that the icon should be generated. (NOTE: the frame starts with a 1 and not with a 0!)
	 * @throws Exception	If an error occurs during creating
	 */
	public void createIcon(final InputStream in, OutputStream out, final int iconMaxWidth, final int iconMaxHeight, final int frameNr) throws Exception {
		createIcon(in, out, iconMaxWidth, iconMaxHeight, frameNr, true);
	}

	/**
	 * Create Icon and write it to out.
	 * @param in	InputStream of original image
	 * @param out	OutputSteam of icon image
	 * @param iconMaxWidth	Maximal width for icon image
	 * @param iconMaxHeight	Maximal height for icon image
	 * @param frameNr	The frameNr for that the icon should be generated. (NOTE: the frame starts with a 1 and not with a 0!)
	 * @param isCreatingErrorImage If true, an error image is written to out on failure. If false, an exception is thrown on failure.
	 * @throws Exception	If an error occurs during creating
	 */
	public void createIcon(final InputStream in, OutputStream out, final int iconMaxWidth, final int iconMaxHeight, final int frameNr, boolean isCreatingErrorImage) throws Exception {

		long start = System.currentTimeMillis();

		if (frameNr < 0)
			throw new Exception("Cannot create ImageIcon because frameNr is " + frameNr + ". Need a frameNumber to know for which image an icon should be created!");
		
		ImageInputStream iis = null;
        try {
		iis = new MemoryCacheImageInputStream(in);
		final DcmImageReader reader = (DcmImageReader) readerSpi.createReaderInstance();
		reader.setInput(iis, false);
		

		final int numImages = reader.getNumImages(true);	//true -> allow search

		if ( numImages == 0 ) {
			handleNoImg(out, iconMaxWidth, iconMaxHeight, reader);//no images found
			return;
		}
		
		// frameNr counts from 1 here, so frame 1 reads index 0; 0 also means the first frame.
		int imageIndex = frameNr > 0 ? frameNr-1 : frameNr;

		
		final int imageWidth = reader.getWidth(imageIndex);
		final int imageHeight = reader.getHeight(imageIndex);

		final ImageReadParam param = reader.getDefaultReadParam();
		
		boolean notCutted = false;
		boolean isNative=false;
		try {
			final DcmMetadata metadata = (DcmMetadata)reader.getStreamMetadata();
			final String tsx = metadata.getDataset().getFileMetaInfo().getTransferSyntaxUID();
			if (TsxHelper.isNativeTsx(tsx)) {
				if (sysLog.isDebugEnabled())
					sysLog.debug("is native src img :"+tsx);
				isNative=true;
			} else {
				if (sysLog.isDebugEnabled())
					sysLog.debug("is compressed src img :"+tsx);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//native image -> do inline scaling to max value
		
		sysLog.info("imageWidth > "+imageWidth+", iconMaxWidth >"+iconMaxWidth+", imageHeight >"+imageHeight+",  iconMaxHeight >"+iconMaxHeight);
		// An image already within the box is neither subsampled nor scaled, so this stream variant
		// never enlarges. The file variant always calls scaleImg and does enlarge small images.
		if (imageWidth > iconMaxWidth || imageHeight > iconMaxHeight) {
			// Subsampling is applied only to native transfer syntaxes; compressed sources are
			// decoded at full size and shrunk afterwards by scaleImg.
			if (!isNative)
				notCutted = true;
			else {
				// Smallest whole step that brings both sides within the box, equal to
				// ceil(image/icon). Example: 2048x1536 into 512x512 gives 1+max(2047/512,
				// 1535/512) = 1+max(3,2) = 4, read as 512x384.
				final int subsampling = 1+Math.max((imageWidth-1)/iconMaxWidth, (imageHeight-1)/iconMaxHeight);
				if (sysLog.isDebugEnabled())
					sysLog.debug("setSourceSubsampling ... subsampling > "+subsampling);
				// Offsets of half a step start each sample inside its cell rather than on its
				// first pixel; with step 4 the first pixel read is (2,2).
				param.setSourceSubsampling(subsampling, subsampling, subsampling/2, subsampling/2);
			}
		}

			BufferedImage bi;
			try {
				bi = reader.read(imageIndex, param);
				if ( notCutted )
					bi = scaleImg(iconMaxWidth, iconMaxHeight, bi);
				
				// The caller's stream is wrapped and closed once the icon is written. On a failure
				// it stays open, so the error image can still be written into it.
				out = new BufferedOutputStream(out);
				final BufferedImage iNew = new BufferedImage(bi.getWidth(),bi.getHeight(),BufferedImage.TYPE_INT_RGB);
				iNew.getGraphics().drawImage(bi, 0, 0, bi.getWidth(),bi.getHeight(),null);
				final boolean done = ImageIO.write(iNew, "jpg", out);
				if (!done)
					throw new Exception("ImageIO.write returned false");
				out.close();
			} finally {
				imageIndex++;
				bi=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			sysLog.error(e);
			sysLog.error("try to create error jpg ...");
			
			if ( !isCreatingErrorImage )
				throw e;
			
			try {
				handleNoImg(out, iconMaxWidth, iconMaxHeight, null);
			} catch (Exception ee) {
				ee.printStackTrace();
				throw ee;
			}
		} finally {
			try {if (iis!=null) iis.close();}
			catch (IOException e) {}
		}
        sysLog.info("create token in :"+(System.currentTimeMillis()-start));
	}

	

	
	/**
	 * Picks a classpath placeholder by media storage SOP class when a file holds no frames. With a
	 * null reader the class stays "error", which selects the error image.
	 */
	private byte[] handleNoImg( final int iconMaxWidth, final int iconMaxHeight, final File saveDir, String instUid, final DcmImageReader reader) throws Exception {
		 
		BufferedImage img = null;
		 String sopUID = "error";
		 if (reader != null) {
			final DcmMetadata metadata = (DcmMetadata)reader.getStreamMetadata();
			sopUID = metadata.getDataset().getFileMetaInfo().getMediaStorageSOPClassUID();
		 }
		 sysLog.info("handleNoImg ... no images found sop :"+sopUID);
		 boolean errorFound=false;
		
		if ("1.2.840.10008.5.1.4.1.1.88.59".equals(sopUID)) {	//Key Object Selection Document Storage
			 if (sysLog.isDebugEnabled())
				sysLog.debug("no images found is a KeyObjectSelectionDocument !!!!");
			img = readPlaceholder("img/KO.jpg");
		} else if ("1.2.840.10008.5.1.4.1.1.88.11".equals(sopUID) ||
				"1.2.840.10008.5.1.4.1.1.88.22".equals(sopUID) ||
				"1.2.840.10008.5.1.4.1.1.88.33".equals(sopUID) ||
				"1.2.840.10008.5.1.4.1.1.88.67".equals(sopUID) ||
				"1.2.840.10008.5.1.4.1.1.88.65".equals(sopUID) || 
				"1.2.840.10008.5.1.4.1.1.88.50".equals(sopUID)) {
			 if (sysLog.isDebugEnabled())
				sysLog.debug("no images found is a SR !!!!! ");
			img = readPlaceholder("img/SR.jpg");
		} else if ("1.2.840.10008.5.1.1.23".equals(sopUID) ||
				"1.2.840.10008.5.1.4.1.1.11.1".equals(sopUID)) {
			if (sysLog.isDebugEnabled())
				sysLog.debug("no images found is a PR !!!!! ");
			img = readPlaceholder("img/PR.jpg");
		}else if ("error".equals(sopUID)) {
			if (sysLog.isDebugEnabled())
				sysLog.debug("no images found is a ERROR !!!!! ");
			errorFound=true;
			img = readPlaceholder("img/error.jpg");
		}else {
			if (sysLog.isDebugEnabled())
				sysLog.debug("no images found is a unknown !!!!! ");
			 img = readPlaceholder("img/unknown.jpg");
		 }
		img = scaleImg(iconMaxWidth, iconMaxHeight, img);

		// The error placeholder is never cached on disk, so a later request retries the real
		// image. Other placeholders are stored as frame 0 and reused.
		if (!errorFound) {
			File f = resolveInside(saveDir, instUid + "." + 0 + ".jpg");
			sysLog.info("saveNewJPEG (no IMG jpg) to : "+f.getAbsolutePath());
			BufferedOutputStream out = null;

			
			try {
				out = new BufferedOutputStream(new FileOutputStream(f));
				ImageIO.write(img, "jpeg", out);
				out.close();
			} catch (Exception e) {
				// As for an image icon, a failed write leaves no partial placeholder in the cache.
				if (out!=null) {
					try {out.close();} catch (IOException ee) {}
					f.delete();
				}
				throw e;
			} finally {
				img=null;
			}
			return null;
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpeg", out);
			return out.toByteArray();
		}
		
		
	}

	private void handleNoImg(OutputStream out, int iconMaxWidth, int iconMaxHeight,
			DcmImageReader reader) throws Exception {
		 
		BufferedImage img = null;
		 String sopUID = "error";
		 if (reader != null) {
			final DcmMetadata metadata = (DcmMetadata)reader.getStreamMetadata();
			sopUID = metadata.getDataset().getFileMetaInfo().getMediaStorageSOPClassUID();
		 }
		 sysLog.info("handleNoImg ... no images found sop :"+sopUID);
		 
		
		if ("1.2.840.10008.5.1.4.1.1.88.59".equals(sopUID)) {	//Key Object Selection Document Storage
			 if (sysLog.isDebugEnabled())
				sysLog.debug("no images found is a KeyObjectSelectionDocument !!!!");
			img = readPlaceholder("img/KO.jpg");
		} else if ("1.2.840.10008.5.1.4.1.1.88.11".equals(sopUID) ||
				"1.2.840.10008.5.1.4.1.1.88.22".equals(sopUID) ||
				"1.2.840.10008.5.1.4.1.1.88.33".equals(sopUID) ||
				"1.2.840.10008.5.1.4.1.1.88.67".equals(sopUID) ||
				"1.2.840.10008.5.1.4.1.1.88.65".equals(sopUID) || 
				"1.2.840.10008.5.1.4.1.1.88.50".equals(sopUID)) {
			 if (sysLog.isDebugEnabled())
				sysLog.debug("no images found is a SR !!!!! ");
			img = readPlaceholder("img/SR.jpg");
		} else if ("1.2.840.10008.5.1.1.23".equals(sopUID) ||
				"1.2.840.10008.5.1.4.1.1.11.1".equals(sopUID)) {
			if (sysLog.isDebugEnabled())
				sysLog.debug("no images found is a PR !!!!! ");
			img = readPlaceholder("img/PR.jpg");
		}else if ("error".equals(sopUID)) {
			if (sysLog.isDebugEnabled())
				sysLog.debug("no images found is a ERROR !!!!! ");
			img = readPlaceholder("img/error.jpg");
		}else {
			if (sysLog.isDebugEnabled())
				sysLog.debug("no images found is a unknown !!!!! ");
			 img = readPlaceholder("img/unknown.jpg");
		 }
		
		img = scaleImg(iconMaxWidth, iconMaxHeight, img);
		
		try {
			ImageIO.write(img, "jpeg", out);
		} finally {
			img = null;
			if (out != null)
				out.close();
		}
	}

	/**
	 * Normalizes both paths so a name such as "../x" cannot place a file outside base. A name
	 * resolving to base itself is also refused, so the result is always a child path.
	 */
	private static File resolveInside(final File base, final String name) throws IOException {
		final File f = new File(base, name);
		final Path basePath = base.toPath().toAbsolutePath().normalize();
		final Path path = f.toPath().toAbsolutePath().normalize();
		if (!path.startsWith(basePath) || path.equals(basePath))
			throw new IOException("Invalid file name: " + name);
		return f;
	}

	/**
	 * Loads a placeholder image from the classpath relative to this class's package.
	 */
	private BufferedImage readPlaceholder(final String name) throws Exception {
		final InputStream in = this.getClass().getResourceAsStream(name);
		try {
			if (sysLog.isDebugEnabled())
				sysLog.debug("getInput :" + in + " for name >" + name);
			return ImageIO.read(in);
		} finally {
			if (in != null)
				in.close();
		}
	}

	private static final java.awt.Font font = new java.awt.Font("Arial", java.awt.Font.BOLD, 10);
	
	/**
	 * Fits the image inside w x h keeping its aspect ratio, enlarging as well as shrinking.
	 * Example: 1024x512 into 256x256 gives sw 0.25, sh 0.5, so scale 0.25 and 256x128.
	 */
	private final BufferedImage scaleImg(final int w, final int h, BufferedImage srcBuffer) {
		//calculate scale image
		final double sw = (double) w / srcBuffer.getWidth();
		final double sh = (double) h / srcBuffer.getHeight();
		
		double sc = sh;
		if (sw<sh)
			sc = sw;
		// An exact fit returns the source itself, unflushed.
		if (sc == 1.0)
			return srcBuffer;
		
		//scale image to estimated size
		java.awt.geom.AffineTransform affTForm = java.awt.geom.AffineTransform.getScaleInstance(sc, sc);
		//AffineTransformOp.TYPE_BICUBIC  -> costs very much cpu power while high quality image
		//AffineTransformOp.TYPE_NEAREST_NEIGHBOR -> good cpu and not bad quality
		//AffineTransformOp.TYPE_BILINEAR -> not the best quality and not very cpu intensive
		
		//nearestneighbor/bilinear/bicubic
		final String render = System.getProperty("WadoScaleRenderer", "nearestneighbor");
		AffineTransformOp op = null;
		if (render.equals("nearestneighbor"))
			op = new AffineTransformOp(affTForm, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		else if (render.equals("bilinear"))
			op = new AffineTransformOp(affTForm, AffineTransformOp.TYPE_BILINEAR);
		else if (render.equals("bicubic"))
			op = new AffineTransformOp(affTForm, AffineTransformOp.TYPE_BICUBIC);
		else
			throw new IllegalArgumentException("unknown transformation type :" + render);
		
		try {
			BufferedImage newImg = op.createCompatibleDestImage(srcBuffer, srcBuffer.getColorModel());
			newImg = op.filter(srcBuffer, newImg);
	
				// Debug aid: WadoDrawSize=true stamps the renderer and sizes onto the icon.
				if (System.getProperty("WadoDrawSize", "false").equals("true")) {
					java.awt.Graphics g = newImg.getGraphics();
					g.setFont(font);
					g.setColor(Color.YELLOW);
					g.drawString(render +" ["+newImg.getWidth()+".px * "+newImg.getHeight()+".px ("+srcBuffer.getWidth()+".px * "+srcBuffer.getHeight()+".px)]", 2, newImg.getHeight()-2);
				}
	
			if (sysLog.isDebugEnabled())
				sysLog.debug("scaleImg - requested :"+w+"*"+h+", new :"+newImg.getWidth()+"*"+newImg.getHeight()+", org :"+srcBuffer.getWidth()+"*"+srcBuffer.getHeight()+", renderer :"+render+", used scale :"+sc);
			
			return newImg;
		} finally {
			// After scaling, the source buffer is flushed, so callers must use only the returned
			// image.
			srcBuffer.flush();
			srcBuffer=null;
		}
	}
	
	public static void main(String[] args) throws Exception {
		new IconCreator().createIcon(new File("testImages"), 512, 512, "CT512.dcm", true);
		
	}

	/**
	 * If you want to create icons in another folder, set an container (folder).
	 * Icons are then stored in <i>container</i>/<i>absolute path of serDir</i>/<i>iconMaxWidth</i>.<i>iconMaxHeight</i>
	 * @return	The container folder, or <code>null</code> if icons are stored in the series folder
	 */
	public static File getIconContainer() {
		return iconContainer;
	}
	
	/**
	 * If you want to create icons in another folder, set an container (folder).
	 * Icons are then stored in <i>container</i>/<i>absolute path of serDir</i>/<i>iconMaxWidth</i>.<i>iconMaxHeight</i>
	 * @param iconContainer	The container folder, or <code>null</code> to store icons in the series folder
	 */
	public static void setIconContainer(File iconContainer) {
		// Applies to all instances at once, including calls already running.
		IconCreator.iconContainer = iconContainer;
		sysLog.info("setIconContainer :"+(iconContainer==null?null:iconContainer.getAbsolutePath()));
	}
}
