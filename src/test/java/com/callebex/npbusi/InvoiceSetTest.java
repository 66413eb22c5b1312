/*
 * Enters one invoice number setting on a new row and saves it. An invalid number is refused first.
 * The current number 42 is then padded to the length 6, the employee set is chosen in a dialog,
 * and the saved values are checked.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.saset.invoice_no_set.InvoiceSet_frame;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InvoiceSetTest extends GuiTestSupport {

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("invoiceset");
		login("1", "本部");
	}

	@Test
	void aSettingIsEnteredPaddedGivenItsEmployeesAndSaved() throws Exception {
		Steframe frame = show(new InvoiceSet_frame());
		CSteModel ste = frame.getCreatedStemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		// The cell is set directly rather than through type, and the message that follows refuses
		// the non-numeric 4a.
		SwingUtilities.invokeLater(() -> ste.getTable().getModel().setValueAt("4a", 0, column(ste, "curinvoiceno")));
		assertEquals("发票号需为有效的数字", answer(JOptionPane.OK_OPTION));
		type(ste, 0, "invoicelen", "6");
		type(ste, 0, "curinvoiceno", "42");
		type(ste, 0, "invoicecode", "C1");
		type(ste, 0, "employeename", "王芳");
		select(ste, 0, 0);
		clickLater(frame, "设置人员");
		JDialog hov = await(JDialog.class, d -> "设置人员集合".equals(d.getTitle()));
		CTable grid = find(hov, CTable.class, t -> true);
		// Row 0 of the dialog's grid becomes empidset 1 and empnameset 管理员 in the saved row.
		onEdt(() -> grid.setRowSelectionInterval(0, 0));
		clickLater(hov, "确定");
		onEdt(() -> { });
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		// 42 with invoicelen 6 is stored as 000042; WF is the opcode filled in for the typed
		// employee name.
		assertEquals("000042 C1 WF 1 管理员", value("select curinvoiceno || ' ' || invoicecode || ' ' || employeeopcode || ' ' || empidset || ' ' || empnameset"
				+ " from bms_invoice_no_set"));
	}

	/**
	 * Finds the grid column by exact column name, where GuiTestSupport.type ignores case.
	 */
	private static int column(CSteModel ste, String name) {
		int c = 0;
		while (!ste.formcolumndisplayinfos.get(c).getColname().equals(name)) {
			c++;
		}
		return c;
	}
}
