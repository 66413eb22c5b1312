/*
 * Lists the online order headers of the current user's entry and lets the user pick orders with a
 * select flag. Its extra toolbar holds send-for-review, business approval, finance approval and
 * stop buttons. Loading fills a blank flag with 0. For orders in status 1 with no warehouse,
 * loading also fills in the warehouse when the customer has exactly one match. Double-clicking a
 * header toggles its flag, waits once per row for its detail lines to load, and copies the same
 * flag onto every detail line.
 */
package com.callebex.npbusi.zx.websacon;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.ObjectUtils;
import com.callebex.zx.pubmethod.ZXCheckMethod;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Category;

public class Web_sa_con_master extends CMasterModel {

	public Web_sa_con_master(CFrame parent, CMdeModel mdemodel) {
		super(parent, "网上订货总单", mdemodel);
	}

	@Override
	public String getTablename() {
		return "web_sa_con_doc_v";
	}

	public String getSaveCommandString() {
		return null;
	}

	// 日志
	private Category logger = Category.getInstance(Web_sa_con_master.class);

	@Override
	protected void on_retrieved() {
		for (int i = 0; i < getRowCount(); i++) {
			String customid = getItemValue(i, "customerid");
			String storageid = getItemValue(i, "storageid");
			String entryid = getItemValue(i, "entryid");
			String ddtype = getItemValue(i, "ddtype");
			String usestatus = getItemValue(i, "usestatus");
			String picflag = getItemValue(i, "selectflag");
			if (picflag == null || picflag.trim().isEmpty()) {
				setItemValue(i, "selectflag", "0");
				this.setdbStatus(i, 0);
			}

			// 仓库为空且状态为1时，按客户查询对应仓库
			if (storageid.trim().isEmpty() && usestatus.trim().equals("1")) {
				String selectsql = String.format(
						"select a.storageid,b.storagename,b.opcode storageopcode from web_custom_st_def a,bms_st_def b where a.storageid=b.storageid and compayid=%s and b.entryid=%s",
						ZXCheckMethod.isNullRe_one(customid), ZXCheckMethod.isNullRe_one(entryid));
				// Order type 1 looks for warehouse type 2 and order type 2 for type 1; other order
				// types add no type filter.
				if (ddtype.trim().equals("1")) {
					selectsql += " and typeid=2";
				} else if (ddtype.trim().equals("2")) {
					selectsql += " and typeid=1";
				}
				try {
					DBTableModel dbmodel = ZXCheckMethod.getModelBySql(selectsql);
					if (!ObjectUtils.isNULL(dbmodel)) {
						int rowcount = dbmodel.getRowCount();
						// Exactly one match is required: with zero or several warehouses for the
						// customer, the row stays blank and the user has to pick one.
						if (rowcount == 1) {
							// 如果当前仓库是空的才进行
							if (storageid.trim().isEmpty()) {
								setItemValue(i, "storageid", dbmodel.getItemValue(0, "storageid"));
								setItemValue(i, "storagename", dbmodel.getItemValue(0, "storagename"));
								setItemValue(i, "storageopcode", dbmodel.getItemValue(0, "storageopcode"));
								this.setdbStatus(i, 0);
								tableChanged();
								logger.error("--------" + dbmodel.getItemValue(0, "storageid") + "---------"
										+ dbmodel.getItemValue(0, "storagename") + "-----------");
							}
						}
					}
				} catch (Exception e) {
					// A failed lookup is printed and the loop goes on with the next row.
					e.printStackTrace();
				}
			}
		}
		super.on_retrieved();
	}

	/**
	 * 定义工具条
	 */
	protected JPanel createSecondtoolbar() {
		JPanel panel = new JPanel();

		CToolbar toolbar2 = new CToolbar();
		panel.setLayout(new BorderLayout());
		panel.add(toolbar2);

		// 送审
		JPanel butPanel = NpbusiDBHelper.createTButton(panel, "送审", "送审", "送审", KeyEvent.VK_E, mdemodel);

		// 业务审批
		butPanel = NpbusiDBHelper.createTButton(butPanel, "业务审批", "业务审批", "业务审批", KeyEvent.VK_A, mdemodel);

		// 财务审批
		butPanel = NpbusiDBHelper.createTButton(butPanel, "财务审批", "财务审批", "财务审批", KeyEvent.VK_S, mdemodel);

		// 中止
		butPanel = NpbusiDBHelper.createTButton(butPanel, "中止", "中止", "中止", KeyEvent.VK_W, mdemodel);

		return butPanel;
	}

	@Override
	protected String getOtherWheres() {
		String entryid = ClientUserManager.getCurrentUser().getEntryid();
		// Limits the list to order types 1 and 2, statuses other than 0, headers with at least one
		// detail line, and the signed-in user's entry.
		return "ddtype in(1,2) and usestatus<>0 and dtlcount>0 and entryid=" + ZXCheckMethod.isNullRe_one(entryid);
	}

	@Override
	public String getHovOtherWheres(int row, String columnname) {
		String hoverwhere = "";
		if (columnname.trim().equalsIgnoreCase("storageopcode")) {
			// 对应的仓库条件限制
			String customid = getItemValue(row, "customerid");
			String entryid = getItemValue(row, "entryid");
			String ddtype = getItemValue(row, "ddtype");
			// -1 is kept for order types other than 1 and 2.
			String typeid = "-1";
			if (ddtype.trim().equals("1")) {
				typeid = "2";
			} else if (ddtype.trim().equals("2")) {
				typeid = "1";
			}
			hoverwhere = String.format("customid=%s and entryid=%s and typeid=%s", ZXCheckMethod.isNullRe_one(customid),
					ZXCheckMethod.isNullRe_one(entryid), typeid);
		} else if (columnname.trim().equalsIgnoreCase("customerid")) {
			// For the customer lookup, only customers linked to this row's entry in
			// pub_entry_customer are offered; any other column gets an empty condition.
			String entryid = getItemValue(row, "entryid");
			hoverwhere = String.format(
					" exists(select 1 from pub_entry_customer where customid=pub_customer_v.customid and entryid=%s)",
					ZXCheckMethod.isNullRe_one(entryid));
		}
		return hoverwhere;
	}

	/**
	 * 选择列
	 */
	private int selectFlagColumn = 0;

	@Override
	public void recreateDBModel() {
		super.recreateDBModel();
		// 查找到选择列
		for (int i = 0; i < tablecolumns.length; i++) {
			if ("selectflag".equals(tablecolumns[i])) {
				selectFlagColumn = i;
				break;
			}
		}
		TableColumnModel columnmodel = table.getColumnModel();
		for (int i = 0; i < columnmodel.getColumnCount(); i++) {
			TableColumn tablecolumn = columnmodel.getColumn(i);
			DBColumnDisplayInfo columnDisplayInfo = (DBColumnDisplayInfo) formcolumndisplayinfos.elementAt(tablecolumn.getModelIndex());
			if (columnDisplayInfo.getColtype().equals("行号")) {
				continue;
			}
			// Same renderer rule as the detail list: flagged headers take the selection
			// background, and others get their cell color or black as foreground.
			tablecolumn.setCellRenderer(new MasterCellRenderer(columnDisplayInfo));
		}
	}

	final class MasterCellRenderer extends CSteModel.PlainTablecellRender {
		private static final long serialVersionUID = 8001319514320264076L;
		private Web_sa_con_master master;

		public MasterCellRenderer(DBColumnDisplayInfo columninfo2) {
			super(columninfo2);
			this.master = Web_sa_con_master.this;
		}

		@Override
		public final Component getTableCellRendererComponent(JTable jtable, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component renderc = super.getTableCellRendererComponent(jtable, value, isSelected, hasFocus, row, column);
			if (row >= master.getRowCount()) {
				return renderc;
			}

			Object v = master.getItemValue(row, "selectflag");

			if ("1".equals(v)) {
				renderc.setBackground(jtable.getSelectionBackground());
			} else {
				Color color = master.getCellColor(row, column);
				if (color == null) {
					renderc.setForeground(Color.BLACK);
				} else {
					renderc.setForeground(color);
				}
			}
			return renderc;
		}
	}

	@Override
	protected String getEditablecolumns(int row) {
		String columns = "notColumn";
		String usestatus = getItemValue(row, "usestatus");

		// 处理中订单，仓库其实可以进行修改
		if (usestatus.trim().equals("1")) {
			columns = "storageopcode";
		}
		return columns;
	}

	// 记录加载出细单的行
	private List<String> loadedRows = new ArrayList<String>();

	@Override
	public void on_doubleclick(int row, int column) {
		String usestatus = getItemValue(row, "usestatus");
		String selectflag = getItemValue(row, "selectflag");
		getItemValue(row, "storageid");
		String newselectflag = null;
		// The new flag is worked out first, but nothing is written when the status check below
		// refuses the row with a message.
		if (selectflag.trim().equals("1")) {
			newselectflag = "0";
		} else {
			newselectflag = "1";
		}

		if (DecimalHelper.comparaDecimal("1", usestatus) > 0) {
			infoMessage("提示", "临时单据不能生成销售订单");
			return;
		}

		// 更改数据中标志
		setItemValue(row, "selectflag", newselectflag);
		mdemodel.getMasterModel().getDBtableModel().setdbStatus(row, 0);

		/**
		 * 将当前的信息在细单中进行更改
		 */
		try {
			// Keyed by getRow(), the current header row, not by the clicked row argument.
			if (!loadedRows.contains(String.valueOf(getRow()))) {
				// 等待细单加载回来，最长等待2秒
				for (int j = 0; j < 4; j++) {
					if (mdemodel.getDetailModel().getRowCount() == 0) {
						Thread.sleep(500);
					} else {
						break;
					}
				}
				// 再等待500毫秒
				Thread.sleep(500);
				loadedRows.add(String.valueOf(getRow()));
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		CSteModel mdetail = mdemodel.getDetailModel();
		// Each detail line gets the header's new flag with db status 0, so picking a header picks
		// all of its lines at once.
		for (int i = 0; i < mdetail.getRowCount(); i++) {

			mdetail.setItemValue(i, "selectflag", newselectflag);
			mdetail.getDBtableModel().setdbStatus(i, 0);
		}
		super.on_doubleclick(row, column);
	}
}
