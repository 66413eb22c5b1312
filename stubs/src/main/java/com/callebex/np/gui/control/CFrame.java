package com.callebex.np.gui.control;

import com.callebex.np.demo.communicate.RemotesqlHelper;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

/**
 * Stand-in for the NP framework's application window, the parent of every screen's models and
 * dialogs.
 */
public class CFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public CFrame() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public CFrame(String title) {
		this();
		setTitle(title);
	}

	/** Sizes the window at least as given, yet within the screen's usable bounds. */
	protected void fitScreen(int width, int height) {
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		setSize(Math.min(Math.max(getWidth(), width), screen.width), Math.min(Math.max(getHeight(), height), screen.height));
	}

	public void infoMessage(String title, String message) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Adds the buttons installed for this screen class (conf/installinfo "button" lines): to the
	 * listener, or, for those installed for the master, to the master listener.
	 */
	protected void addInstalledButtons(JToolBar toolbar, ActionListener listener, ActionListener master) {
		try {
			DBTableModel buttons = new RemotesqlHelper().doSelect("select command, target from np_install_button where classname = ? order by buttonid",
					Arrays.asList(getClass().getName()), 0, Integer.MAX_VALUE - 1);
			for (int i = 0; i < buttons.getRowCount(); i++) {
				JButton b = new JButton(buttons.getItemValue(i, "command"));
				b.setActionCommand(buttons.getItemValue(i, "command"));
				b.addActionListener("master".equals(buttons.getItemValue(i, "target")) ? master : listener);
				toolbar.add(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
