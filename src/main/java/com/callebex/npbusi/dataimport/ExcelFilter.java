package com.callebex.npbusi.dataimport;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The Excel files the imports read (.xls) and the folders to find them in.
 */
public class ExcelFilter extends FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".xls");
	}

	public String getDescription() {
		return "Excel文件(*.xls)";
	}
}
