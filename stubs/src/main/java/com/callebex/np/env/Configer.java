package com.callebex.np.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the NP framework's settings file: the properties of a file, empty while the file is
 * missing, written back by saveConfigfile.
 */
public class Configer {
	private final File file;
	private final Properties props = new Properties();

	public Configer(File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
	}

	public Object get(String key) {
		return props.getProperty(key);
	}

	public void put(String key, String value) {
		props.setProperty(key, value);
	}

	public void saveConfigfile() throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
	}
}
