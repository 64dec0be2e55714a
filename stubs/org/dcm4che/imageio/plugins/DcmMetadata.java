/*
 * Stand-in for dcm4che 1.x, which no registry serves: the stream metadata of DcmImageReader, which
 * hands on the data set read from a DICOM stream. It offers no metadata tree.
 */
package org.dcm4che.imageio.plugins;

import javax.imageio.metadata.IIOMetadata;

import org.dcm4che.data.Dataset;
import org.w3c.dom.Node;

public class DcmMetadata extends IIOMetadata {

	private final Dataset dataset;

	public DcmMetadata(final Dataset dataset) {
		this.dataset = dataset;
	}

	public Dataset getDataset() {
		return dataset;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public Node getAsTree(final String formatName) {
		throw new IllegalArgumentException("Unsupported metadata format: " + formatName);
	}

	@Override
	public void mergeTree(final String formatName, final Node root) {
		throw new IllegalStateException("Metadata is read only");
	}

	@Override
	public void reset() {
		throw new IllegalStateException("Metadata is read only");
	}
}
