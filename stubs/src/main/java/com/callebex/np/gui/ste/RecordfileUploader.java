package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Stand-in for the NP framework's attachment store client, whose file server is not rebuilt: a file
 * group is the folder data/filegroup/&lt;id&gt; of the working directory; files are put in, listed and
 * taken out.
 */
public class RecordfileUploader {
	static File folder(String filegroupid) {
		return new File(new File("data", "filegroup"), filegroupid);
	}

	/** Puts a file into a group under its own name. */
	public void uploadFile(String filegroupid, File file) throws java.io.IOException {
		folder(filegroupid).mkdirs();
		java.nio.file.Files.copy(file.toPath(), new File(folder(filegroupid), file.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/** Takes a file out of a group. */
	public void deleteFile(String filegroupid, String filename) {
		new File(folder(filegroupid), filename).delete();
	}

	/** The files of a group, by name (column filename). */
	public DBTableModel browserFilegroup(String filegroupid) {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("filename", "varchar", "文件名"));
		DBTableModel files = new DBTableModel(cols);
		String[] names = folder(filegroupid).list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				files.appendRow();
				files.getRecordThunk(files.getRowCount() - 1).setdbValueAt(0, name);
			}
		}
		return files;
	}
}
