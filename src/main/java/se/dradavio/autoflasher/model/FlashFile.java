package se.dradavio.autoflasher.model;

import java.io.File;

/**
 * A file offered for flashing; its row shows the file's name.
 */
public class FlashFile extends File {

	private static final long serialVersionUID = 1L;

	public FlashFile(File file) {
		super(file.getAbsolutePath());
	}

	@Override
	public String toString() {
		return getName();
	}
}
