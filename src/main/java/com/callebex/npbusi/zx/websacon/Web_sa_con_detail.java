/*
 * Holds the detail lines of the selected online order header and lets the user set an approved
 * quantity and pick lines with a select flag. Loading fills in default approved quantities and
 * flags, and quantity edits are checked against the ordered amount. Double-clicking a line toggles
 * its flag, then sets the header flag to 1 if any line is picked and to 0 otherwise. A renderer
 * paints picked lines.
 */
package com.callebex.npbusi.zx.websacon;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class Web_sa_con_detail extends CDetailModel {

	public Web_sa_con_detail(CFrame parent, CMdeModel mdemodel) {
		super(parent, "网上订货细单", mdemodel);
	}

	@Override
	public String getTablename() {
		return "web_sa_con_dtl_v";
	}

	public String getSaveCommandString() {
		return null;
	}

	@Override
	protected String getOtherWheres() {
		//fhgoodsqty=发货数量，goodsqty=订货数量，creflag=转销售订单标识，
		//发货数量不等于订货数量并且转销售订单标识不等于1的数据才取出
		return "nvl(fhgoodsqty,0)<>nvl(goodsqty,0) and nvl(creflag,0) <>1";
	}

	@Override
	protected void on_itemvaluechange(int row, String columnname, String value) {
		if (columnname.trim().equals("approvenum")) {
			String goodsqty = getItemValue(row, "goodsqty");
			// A result of zero or above means 0 is not below the entry. A zero or negative entry
			// is therefore cleared, and the row gets a -1 save result with a message.
			int ierno = DecimalHelper.comparaDecimal("0", value);
			if (ierno >= 0) {
				setItemValue(row, "approvenum", "");
				getDBtableModel().getRecordThunk(row).setSaveresult(-1,"审核数量必须大于0");
			} else {
				// Example: with 10 ordered, entering 12 gives a negative result and the entry is
				// cleared; entering 10 is accepted because equal is allowed.
				int ierno2 = DecimalHelper.comparaDecimal(goodsqty, value);
				if (ierno2 < 0) {
					setItemValue(row, "approvenum", "");
					getDBtableModel().getRecordThunk(row).setSaveresult(-1,"审核数量必须小于或等于当前订单数量");
				}
			}
		}
		// Runs after the checks even when the cell was cleared, and still receives the value as
		// typed.
		super.on_itemvaluechange(row, columnname, value);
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
		// Every column except the row-number type gets the renderer, so flagged rows show up
		// across the whole line.
		TableColumnModel columnmodel = table.getColumnModel();
		for (int i = 0; i < columnmodel.getColumnCount(); i++) {
			TableColumn tablecolumn = columnmodel.getColumn(i);
			DBColumnDisplayInfo columnDisplayInfo = (DBColumnDisplayInfo) formcolumndisplayinfos.elementAt(tablecolumn.getModelIndex());
			if (columnDisplayInfo.getColtype().equals("行号")) {
				continue;
			}
			tablecolumn.setCellRenderer(new DetailCellRenderer(columnDisplayInfo));
		}
	}

	final class DetailCellRenderer extends CSteModel.PlainTablecellRender {
		private static final long serialVersionUID = 8001319514320264076L;
		private Web_sa_con_detail detail;

		public DetailCellRenderer(DBColumnDisplayInfo columninfo2) {
			super(columninfo2);
			this.detail = Web_sa_con_detail.this;
		}

		@Override
		public final Component getTableCellRendererComponent(JTable jtable, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component renderc = super.getTableCellRendererComponent(jtable, value, isSelected, hasFocus, row, column);
			if (row >= detail.getRowCount()) {
				return renderc;
			}

			Object v = detail.getItemValue(row, "selectflag");

			// A flagged row takes the selection background. Other rows keep their background and
			// use the color from getCellColor as foreground, or black when none is set.
			if ("1".equals(v)) {
				renderc.setBackground(jtable.getSelectionBackground());
			} else {
				Color color = detail.getCellColor(row, column);
				if (color == null) {
					renderc.setForeground(Color.BLACK);
				} else {
					renderc.setForeground(color);
				}
			}
			return renderc;
		}
	}
	
	//双击事件
	@Override
	public void on_doubleclick(int row, int column) {
		CSteModel mmaster = (CSteModel) mdemodel.getMasterModel();

		String usestatus = mmaster.getItemValue(mmaster.getRow(), "usestatus");
		mmaster.getItemValue(mmaster.getRow(), "storageid");
		String approvenum = getItemValue(row, "approvenum");
		// Same rule as the header: a header status below 1 refuses the action before any flag
		// changes.
		if (DecimalHelper.comparaDecimal("1", usestatus) > 0) {
			infoMessage("提示", "临时单据不能生成销售订单");
			return;
		} else {
			// 判断审批数量是否大于0
			if (approvenum.trim().isEmpty() || DecimalHelper.comparaDecimal("0", approvenum) >= 0) {
				infoMessage("提示", "请检查当前单据审批数量");
				super.on_doubleclick(row, column);
				return;
			}
		}
		String selectflag = getItemValue(row, "selectflag");
		String newselectflag = null;
		if (selectflag.trim().equals("1")) {
			newselectflag = "0";
		} else {
			newselectflag = "1";
		}
		setItemValue(row, "selectflag", newselectflag);
		// 对主列表的列表控制
		CSteModel mmaster2 = mmaster;
		boolean isselect2 = true;
		// isselect2 stays true only while no line has flag 1. Example: with lines flagged 0, 1, 0
		// it ends false and the header gets 1; unflag that line and the header goes back to 0.
		for (int i2 = 0; i2 < getRowCount(); i2++) {
			String selectflag2 = getItemValue(i2, "selectflag");
			if (selectflag2.trim().equals("1")) {
				isselect2 = false;// 有一个细单选中，总单即为选中
			}
		}

		if (isselect2) {
			mmaster2.setItemValue(mmaster2.getRow(), "selectflag", "0");
		} else {
			mmaster2.setItemValue(mmaster2.getRow(), "selectflag", "1");
		}
		super.on_doubleclick(row, column);
	}

	@Override
	protected String getEditablecolumns(int row) {
		String editablecolumns = "notColumn";
		CSteModel mster = (CSteModel) mdemodel.getMasterModel();
		// 获取当前选中行的订单管理主表行
		int curentMasterRow = mster.getRow();
		String usestatus = mster.getItemValue(curentMasterRow, "usestatus");
		// Only statuses 1 and 6 allow editing the approved quantity; any other status returns the
		// notColumn string.
		if (usestatus.trim().equals("1") || usestatus.trim().equals("6")) {
			editablecolumns = "approvenum";
		}
		return editablecolumns;
	}

	@Override
	protected void on_retrieved() {
		CSteModel mster = (CSteModel) mdemodel.getMasterModel();
		// 获取当前选中行的订单管理主表行
		int detailrowcount = getRowCount();
		int currentMasterRow = mster.getRow();
		String usestatus = mster.getItemValue(currentMasterRow, "usestatus");
		// 如果订单状态是处理中的状态在往后面进行
		if (usestatus.trim().equals("1")) {
			// 如果调整后的数量是空的，那么取申请的数量回来
			for (int i = 0; i < getRowCount(); i++) {
				String approvenum = getItemValue(i, "approvenum");
				String appqty = getItemValue(i, "goodsqty");
				// Only a positive ordered quantity is copied into a blank approved quantity, and
				// each copy sets the header row's db status to 2.
				if (DecimalHelper.comparaDecimal("0", appqty) < 0
						&& approvenum.trim().isEmpty()) {
					setItemValue(i, "approvenum", appqty);
					mster.setdbStatus(currentMasterRow, 2);
				}
			}
		}
		// A blank select flag becomes 0, and the row's db status is set to 0 right after, the same
		// way the header does on load.
		if (detailrowcount > 0) {
			for (int i = 0; i < detailrowcount; i++) {
				String v = getItemValue(i, "selectflag");
				if (v == null || v.trim().isEmpty()) {
					this.setItemValue(i, "selectflag", "0");
					this.setdbStatus(i, 0);
				}
			}
		}
		super.on_retrieved();
	}
}
