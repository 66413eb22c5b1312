package com.callebex.np.gui.ste;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the NP framework's attachment store client (see RecordfileUploader): copies a file of
 * a group out of its folder.
 */
public class RecordFileDownloader {
	/** Writes the group's file to the given file; false when the group has no such file. */
	public boolean downloadFile(String filegroupid, String filename, File savefile) {
		File source = new File(RecordfileUploader.folder(filegroupid), filename);
		if (!source.isFile()) {
			return false;
		}
		try {
			Files.copy(source.toPath(), savefile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
