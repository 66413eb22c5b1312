package com.callebex.pubsrv.sastqtyhov;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npx.ste.ApIF;
import com.callebex.pubsrv.stqtyhov.Dynstqty_hov;

import java.awt.Component;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Stand-in for the maker's shared services (pubsrv): the stock picker of sales screens. It lists
 * the stock the screen's condition names that is not banned for the customer, and, when asked, warns when a batch is
 * taken while an earlier-expiring one of the goods is in stock.
 */
public class Sadynstqty_hov extends Dynstqty_hov {
	private String customid = "";
	private boolean warnoldbatch;

	public Sadynstqty_hov(ApIF model) {
	}

	/** Forgets the customer, the entry and the old-batch warning of the last use. */
	public void clearCond() {
		customid = "";
		warnoldbatch = false;
	}

	public void warnOldbatch(boolean warn) {
		warnoldbatch = warn;
	}

	/** Whether the user may change which stock dimensions are shown: the flags the screen sets hold. */
	public void setFlagEditable(boolean editable) {
	}

	public void setCustomid(String customid) {
		this.customid = customid == null ? "" : customid;
	}

	/** The selling entry; the screen's condition names the entry whose stock is offered. */
	public void setEntryid(String entryid) {
	}

	protected String conditions(List<String> params) {
		if (customid.length() == 0) {
			return "";
		}
		params.add(customid);
		return "nvl(bannedcustomerid, -1) <> ?";
	}

	protected void taken(Component parent, DBTableModel rows, int row) {
		if (!warnoldbatch || rows.getItemValue(row, "editgoodsqty").length() == 0) {
			return;
		}
		for (int i = 0; i < rows.getRowCount(); i++) {
			if (rows.getItemValue(i, "goodsid").equals(rows.getItemValue(row, "goodsid"))
					&& rows.getItemValue(i, "invaliddate").length() > 0
					&& rows.getItemValue(i, "invaliddate").compareTo(rows.getItemValue(row, "invaliddate")) < 0) {
				JOptionPane.showMessageDialog(parent, "该货品有更早到期的批次" + rows.getItemValue(i, "lotno") + "，请先选择老批次", "提示",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
	}
}
