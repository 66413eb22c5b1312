package com.callebex.npbusi;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.QueryDialog;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.Npserver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test support: a fresh database per test class, installed from conf/installinfo as RunNpClient
 * does, a logged-in session, SQL for reference data, and a person's hands on the windows.
 */
public abstract class GuiTestSupport {
	/** Loads RunNpClient (its static block sets the run) and points the run at a new database. */
	protected static void freshDatabase(String sid) throws Exception {
		Class.forName(RunNpClient.class.getName());
		File[] old = new File("data").listFiles((d, n) -> n.startsWith(sid + "."));
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		DefaultNPParam.debugdbsid = sid;
		RunNpClient.installInfo();
	}

	protected static void login(String entryid, String entryname) {
		Userruninfo ui = new Userruninfo();
		ui.setUserid("1");
		ui.setUsername("管理员");
		ui.setDeptid("1");
		ui.setEntryid(entryid);
		ui.setEntryname(entryname);
		ClientUserManager.setCurrentUser(ui);
	}

	protected static void sql(String... statements) throws Exception {
		try (Connection c = Npserver.getConnection()) {
			for (String s : statements) {
				try (PreparedStatement ps = c.prepareStatement(s)) {
					ps.execute();
				}
			}
			c.commit();
		}
	}

	protected static String value(String query) throws Exception {
		try (Connection c = Npserver.getConnection()) {
			DBTableModel m = new SelectHelper(query).executeSelect(c, 0, 1);
			return m.getRowCount() > 0 ? m.getItemValue(0, 0) : null;
		}
	}

	protected static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Clicks a button later on the event thread, so that a modal dialog it opens does not block. */
	protected static void clickLater(Container root, String text) {
		AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Packs and shows a screen, as the main window's menu does. */
	protected static <T extends JFrame> T show(T frame) throws Exception {
		onEdt(() -> {
			frame.pack();
			frame.setVisible(true);
		});
		return frame;
	}

	/** Presses 查询 and takes the query dialog's 确定 with no condition. */
	protected static void queryAll(Container frame) throws Exception {
		clickLater(frame, "查询");
		QueryDialog dlg = await(QueryDialog.class, d -> true);
		clickLater(dlg, "确定");
		while (dlg.isShowing()) {
			Thread.sleep(20);
		}
		onEdt(() -> { });
	}

	/** Types a value into a cell of the model's grid, as a person does; a lookup it opens does not block. */
	protected static void type(CSteModel m, int row, String colname, String value) throws Exception {
		int col = 0;
		while (!m.formcolumndisplayinfos.get(col).getColname().equalsIgnoreCase(colname)) {
			col++;
		}
		int c = col;
		if (!m.getTable().getModel().isCellEditable(row, c)) {
			throw new AssertionError(colname + " of row " + row + " is not editable");
		}
		SwingUtilities.invokeLater(() -> m.getTable().getModel().setValueAt(value, row, c));
		onEdt(() -> { });
	}

	/** Selects grid rows of the model as a person does. */
	protected static void select(CSteModel m, int first, int last) throws Exception {
		onEdt(() -> m.getTable().setRowSelectionInterval(first, last));
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test((T) c)) {
				return (T) c;
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		if (root instanceof javax.swing.JMenu) {
			for (Component c : ((javax.swing.JMenu) root).getMenuComponents()) {
				if (type.isInstance(c) && test.test((T) c)) {
					return (T) c;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Component> List<T> findAll(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add((T) c);
			}
			if (c instanceof Container) {
				found.addAll(findAll((Container) c, type));
			}
		}
		return found;
	}

	/** Waits for a showing window of the type that passes the test. */
	@SuppressWarnings("unchecked")
	protected static <T extends Window> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && test.test((T) w)) {
					return (T) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no window of " + type.getSimpleName());
	}

	/** Answers the next message or confirm dialog with the value and returns its message, once the code that showed it went on. */
	protected static String answer(Object value) throws Exception {
		JDialog d = await(JDialog.class, w -> find(w, JOptionPane.class, p -> true) != null);
		JOptionPane pane = find(d, JOptionPane.class, p -> true);
		String message = String.valueOf(pane.getMessage());
		onEdt(() -> pane.setValue(value));
		for (int i = 0; i < 100 && d.isShowing(); i++) {
			Thread.sleep(20);
		}
		onEdt(() -> { });
		return message;
	}

	/** The grid column of a model column. */
	protected static int column(com.callebex.np.gui.control.DBTableModel rows, String name) {
		int c = 0;
		while (!name.equals(rows.getColumnDBName(c))) {
			c++;
		}
		return c;
	}

	protected static void closeAll() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}
}
