package com.callebex.np.anyprint;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextArea;

/**
 * Stand-in for the NP framework's print engine, a renderer that is not rebuilt: a print plan is a
 * text file whose lines are printed on one page, with the document's key (the input parameter).
 */
public class Printplan {
	private List<String> lines;
	private String inputparam = "";

	public Printplan(String name, String type) {
	}

	/** Print plans are kept beside the program; nothing is fetched. */
	public static void downloadPrintplan(File file) {
	}

	public void setForbidreprint(boolean forbid) {
	}

	public void read(File file) throws Exception {
		lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	public void setInputparam(String inputparam) {
		this.inputparam = inputparam;
	}

	public Printplan getParts() {
		return this;
	}

	public void prepareData() {
	}

	public void sendPrinter() throws Exception {
		new JTextArea(String.join("\n", lines).replace("${inputparam}", inputparam)).print();
	}
}
