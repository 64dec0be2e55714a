/*
 * Stand-in for dcm4che 1.x, which no registry serves: a DICOM data set, holding only its file meta
 * information.
 */
package org.dcm4che.data;

public class Dataset {

	private final FileMetaInfo fileMetaInfo;

	public Dataset(final FileMetaInfo fileMetaInfo) {
		this.fileMetaInfo = fileMetaInfo;
	}

	public FileMetaInfo getFileMetaInfo() {
		return fileMetaInfo;
	}
}
