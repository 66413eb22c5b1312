package com.callebex.np.gui.control;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the NP framework's progress window of a server call run on a worker thread; the
 * worker's messages are shown on the event thread.
 */
public class CDefaultProgress {
	private final JDialog dialog;
	private final JTextArea text = new JTextArea(8, 40);

	public CDefaultProgress(Frame parent) {
		dialog = new JDialog(parent, "请稍候", false);
		text.setEditable(false);
		dialog.getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	public void appendMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				text.append(message + "\n");
			}
		});
	}

	/** Shows the final message over the progress window, which closes when it is answered. */
	public void messageBox(final String title, final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				text.append(message + "\n");
				JOptionPane.showMessageDialog(dialog, message, title, JOptionPane.INFORMATION_MESSAGE);
				dialog.dispose();
			}
		});
	}

	public void show() {
		dialog.setVisible(true);
	}

	public void close() {
		SwingUtilities.invokeLater(dialog::dispose);
	}

}
