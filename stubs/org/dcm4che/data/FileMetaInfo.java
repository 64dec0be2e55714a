/*
 * Stand-in for dcm4che 1.x, which no registry serves: the two values of the DICOM file meta
 * information (group 0002) that DcmUtils reads.
 */
package org.dcm4che.data;

public class FileMetaInfo {

	private final String transferSyntaxUID;
	private final String mediaStorageSOPClassUID;

	public FileMetaInfo(final String transferSyntaxUID, final String mediaStorageSOPClassUID) {
		this.transferSyntaxUID = transferSyntaxUID;
		this.mediaStorageSOPClassUID = mediaStorageSOPClassUID;
	}

	/** @return Transfer Syntax UID (0002,0010) */
	public String getTransferSyntaxUID() {
		return transferSyntaxUID;
	}

	/** @return Media Storage SOP Class UID (0002,0002) */
	public String getMediaStorageSOPClassUID() {
		return mediaStorageSOPClassUID;
	}
}
