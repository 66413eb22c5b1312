package com.callebex.np.extension.ui;

import com.callebex.np.gui.ste.RecordFileDownloader;
import com.callebex.np.gui.ste.RecordfileUploader;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.PrintServiceLookup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Stand-in for the NP framework's attachment browser over a file group of the attachment store
 * (RecordfileUploader): previews (an image shown, another file named), prints (an image, to the
 * default printer), downloads (to a chosen file) or deletes the group's file; with several files it
 * lists them, each action (as the permissions given allow) on the one chosen.
 */
public class FileExplorer extends JDialog {
	private static final long serialVersionUID = 1L;

	public enum FileMode {
		PREVIEW_MODE, PRINT_MODE, DELETE_MODE, DOWLOAD_MODE
	}

	/** Where files are put before they go to the store. */
	public static final String TMP_DIR = System.getProperty("java.io.tmpdir");

	private final String filegroupid;
	private final JList<String> files;
	private Map<String, String> apinfo = new HashMap<String, String>();

	public FileExplorer(String filegroupid, FileMode mode) {
		this.filegroupid = filegroupid;
		setTitle("附件");
		files = new JList<String>(names());
		if (files.getModel().getSize() > 0) {
			files.setSelectedIndex(0);
		}
		getContentPane().add(new JScrollPane(files), BorderLayout.CENTER);
		pack();
	}

	private String[] names() {
		com.callebex.np.gui.control.DBTableModel m = new RecordfileUploader().browserFilegroup(filegroupid);
		String[] n = new String[m.getRowCount()];
		for (int i = 0; i < n.length; i++) {
			n[i] = m.getItemValue(i, "filename");
		}
		return n;
	}

	/** The permissions of the actions (预览, 打印, 下载, 删除: "1" allowed); the browser offers those. */
	public void setApinfo(Map<String, String> apinfo) {
		this.apinfo = apinfo;
		JPanel buttons = new JPanel();
		addButton(buttons, "预览", this::previewFile);
		addButton(buttons, "打印", this::printFile);
		addButton(buttons, "下载", this::downloadFile);
		addButton(buttons, "删除", this::deleteFile);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	private void addButton(JPanel panel, String name, Runnable action) {
		if ("1".equals(apinfo.get(name))) {
			JButton b = new JButton(name);
			b.addActionListener(e -> action.run());
			panel.add(b);
		}
	}

	public int getFileCount() {
		return files.getModel().getSize();
	}

	/** The chosen file, fetched from the store into the temporary folder. */
	private File fetch() {
		String name = files.getSelectedValue();
		File local = new File(TMP_DIR, filegroupid + "_" + name);
		return name != null && new RecordFileDownloader().downloadFile(filegroupid, name, local) ? local : null;
	}

	public void previewFile() {
		File f = fetch();
		if (f == null) {
			return;
		}
		try {
			BufferedImage image = ImageIO.read(f);
			JDialog view = new JDialog(this, files.getSelectedValue(), true);
			view.getContentPane().add(image == null ? new JLabel(files.getSelectedValue()) : new JLabel(new ImageIcon(image)));
			view.pack();
			view.setLocationRelativeTo(this);
			view.setVisible(true);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}

	public void printFile() {
		File f = fetch();
		try {
			BufferedImage image = f == null ? null : ImageIO.read(f);
			if (image == null) {
				JOptionPane.showMessageDialog(this, "只能打印图片附件");
				return;
			}
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(PrintServiceLookup.lookupDefaultPrintService());
			job.setPrintable((Graphics g, PageFormat pf, int page) -> {
				if (page > 0) {
					return Printable.NO_SUCH_PAGE;
				}
				((Graphics2D) g).drawImage(image, (int) pf.getImageableX(), (int) pf.getImageableY(), null);
				return Printable.PAGE_EXISTS;
			});
			job.print();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}

	public void downloadFile() {
		JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File(files.getSelectedValue()));
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			new RecordFileDownloader().downloadFile(filegroupid, files.getSelectedValue(), fc.getSelectedFile());
		}
	}

	public void deleteFile() {
		String name = files.getSelectedValue();
		if (name != null && JOptionPane.showConfirmDialog(this, "删除附件" + name + "?", "删除", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			new RecordfileUploader().deleteFile(filegroupid, name);
			files.setListData(names());
			files.setSelectedIndex(0);
		}
	}
}
