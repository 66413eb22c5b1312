package com.callebex.np.util;

import com.callebex.np.demo.communicate.RemotesqlHelper;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The window of the NP framework's code generators (stand-ins): a form of fields and 生成, which
 * writes the sources that generate() answers (file name to text) into the package's folder
 * under the source folder.
 */
abstract class GeneralTool extends JFrame {
	private static final long serialVersionUID = 1L;
	private final Map<String, JTextField> fields = new LinkedHashMap<String, JTextField>();

	GeneralTool(String title, String... names) {
		super(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 2));
		for (String name : names) {
			JTextField f = new JTextField(30);
			f.setName(name);
			fields.put(name, f);
			form.add(new JLabel(name));
			form.add(f);
		}
		fields.get("源代码目录").setText("src/main/java");
		JButton gen = new JButton("生成");
		gen.addActionListener(e -> generateFiles());
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(gen, BorderLayout.SOUTH);
	}

	String field(String name) {
		return fields.get(name).getText().trim();
	}

	/** Whether the fields are filled; the first empty one is told to the user. */
	boolean filled(String... names) {
		for (String name : names) {
			if (field(name).length() == 0) {
				tell("请填写" + name);
				return false;
			}
		}
		return true;
	}

	/** Whether the table or view can be read and has the column ("": any); told to the user when not. */
	boolean readable(String table, String column) {
		try {
			if (new RemotesqlHelper().doSelect("select * from " + table + " where 1=2", 0, 0).getColumnindex(column) >= 0 || column.length() == 0) {
				return true;
			}
			tell(table + "没有字段" + column);
		} catch (Exception e) {
			tell("表或视图" + table + "不能读取: " + e.getMessage());
		}
		return false;
	}

	private void tell(String message) {
		JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	/** The sources to write, by file name; null when the form is not right (already told). */
	abstract Map<String, String> generate();

	private void generateFiles() {
		Map<String, String> sources = generate();
		if (sources == null) {
			return;
		}
		File dir = new File(field("源代码目录"), field("包名").replace('.', File.separatorChar));
		try {
			dir.mkdirs();
			for (Map.Entry<String, String> s : sources.entrySet()) {
				Files.write(new File(dir, s.getKey()).toPath(), s.getValue().getBytes(StandardCharsets.UTF_8));
			}
			JOptionPane.showMessageDialog(this, "已生成" + sources.keySet() + "于" + dir, getTitle(), JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			tell(e.getMessage());
		}
	}
}
