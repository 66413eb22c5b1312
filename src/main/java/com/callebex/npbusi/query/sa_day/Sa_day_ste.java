/*
 * Builds a grouped sum query over bms_sa_day_v and shows the result in a table whose columns
 * follow a row of checkboxes. createSecondtoolbar creates the checkboxes; buildSelectSql reads
 * them to pick which dimension columns go into both the select list and the group by. on_retrieved
 * widens or collapses the matching table columns from the same checkboxes. on_doubleclick toggles
 * a row's flag, and FlaggedCellRender paints rows whose flag is "1" with a highlight colour.
 */
package com.callebex.npbusi.query.sa_day;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DBHelper;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class Sa_day_ste extends CSteModelAp
{

	public Sa_day_ste(CFrame frame) {
		super(frame, "销售发货总单");
		DBColumnDisplayInfo flag = new DBColumnDisplayInfo("flag", "number", "标记", false);
		this.getDBColumnDisplayInfos().add(flag);
	}

	public String getTablename() {
		return "bms_sa_day_v";
	}

	public String getSaveCommandString() {
		return "query.sa_day.Sa_day_ste";
	}

	/**
	 * Keeps only the filter from the base class SQL and builds a new aggregate select around it.
	 * Example with only customerIdCheck ticked: select customid,customname, sum(NVL(total,0))
	 * total from bms_sa_day_v, then the filters, then group by customid,customname.
	 */
	public String buildSelectSql(String whereclause) {
		String sql = super.buildSelectSql(whereclause);
		// The search runs on a lowercased copy so WHERE in any case is found, but the substring is
		// cut from the original text; index + 6 skips the space and the word where.
		int index = sql.toLowerCase().indexOf(" where ");
		if (index != -1) {
			String newWhere = sql.substring(index + 6);
			if (newWhere != null && !"".equals(newWhere)) {
				whereclause = newWhere;
			}
		}
		String groupby = "";
		String select = "";
		if (customerIdCheck.isSelected()) {
			select += "customid,customname,";
			groupby += "customid,customname,";
		}
		if (salerIdCheck.isSelected()) {
			select += "salerid,salername,";
			groupby += "salerid,salername,";
		}
		if (customerTypeCheck.isSelected()) {
			select += "customertype,";
			groupby += "customertype,";
		}
		if (invoiceTypeCheck.isSelected()) {
			select += "invtype,";
			groupby += "invtype,";
		}
		if (deptIdCheck.isSelected()) {
			select += "deptid,deptname,";
			groupby += "deptid,deptname,";
		}
		// The select part's trailing comma is absorbed by the sum expression, and NVL counts null
		// totals as 0; with nothing ticked there is no group by and the query returns one grand
		// total row.
		sql = "select " + select + " sum(NVL(total,0)) total from bms_sa_day_v "; 
		sql = DBHelper.addWheres(sql, whereclause);
		// Added on every call, whatever filter was passed in.
		sql = DBHelper.addWheres(sql, " entryid = "+ClientUserManager.getCurrentUser().getEntryid());
		
		if (!"".equals(groupby)) {
			if (groupby.endsWith(",")) {
				groupby = groupby.substring(0, groupby.length() - 1);
			}
			sql = sql + " group by " + groupby;
		}
		return sql;
	}
	
	/**
	 * Assigned only in createSecondtoolbar and read without null checks in buildSelectSql and
	 * on_retrieved, so the toolbar must exist before either runs.
	 */
	private JCheckBox customerIdCheck = null;
	private JCheckBox salerIdCheck = null;
	private JCheckBox customerTypeCheck = null;
	private JCheckBox invoiceTypeCheck = null;
	private JCheckBox deptIdCheck = null;
	protected JPanel createSecondtoolbar() {
		CToolbar toolbar = new CToolbar();
		
		JPanel returnPanel = new JPanel();
		returnPanel.setLayout(new BorderLayout());
		customerIdCheck = new JCheckBox("  客户ID  ");
		customerIdCheck.setSelected(true);
		toolbar.add(customerIdCheck);
		
		customerTypeCheck = new JCheckBox("  客户性质  ");
		customerTypeCheck.setSelected(true);
		toolbar.add(customerTypeCheck);
		
		salerIdCheck = new JCheckBox("  业务员ID  ");
		salerIdCheck.setSelected(true);
		toolbar.add(salerIdCheck);
		
		invoiceTypeCheck = new JCheckBox("  发票类型  ");
		invoiceTypeCheck.setSelected(true);
		toolbar.add(invoiceTypeCheck);
		
		deptIdCheck = new JCheckBox("  部门ID  ");
		deptIdCheck.setSelected(true);
		toolbar.add(deptIdCheck);
		returnPanel.add(toolbar);
		return returnPanel;
	}
	
	/**
	 * For each checkbox, shows or hides its id and name columns by title lookup, then hands on to
	 * the base hook; hidden columns stay in the model with zero width.
	 */
	protected void on_retrieved(){
		if(!customerIdCheck.isSelected()){
			int index = findColumnIndex("customid");
			hideColumn(table, index);
			index = findColumnIndex("customname");
			hideColumn(table, index);
		}else{
			int index = findColumnIndex("customid");
			showColumn(table, index);
			index = findColumnIndex("customname");
			showColumn(table, index);
		}
		if(!salerIdCheck.isSelected()){
			int index = findColumnIndex("salerid");
			hideColumn(table, index);
			index = findColumnIndex("salername");
			hideColumn(table, index);
		}else{
			int index = findColumnIndex("salerid");
			showColumn(table, index);
			index = findColumnIndex("salername");
			showColumn(table, index);
		}
		if(!customerTypeCheck.isSelected()){
			int index = findColumnIndex("customertype");
			hideColumn(table, index);
		}else{
			int index = findColumnIndex("customertype");
			showColumn(table, index);
		}
		if(!invoiceTypeCheck.isSelected()){
			int index = findColumnIndex("invtype");
			hideColumn(table, index);
		}else{
			int index = findColumnIndex("invtype");
			showColumn(table, index);
		}
		if(!deptIdCheck.isSelected()){
			int index = findColumnIndex("deptid");
			hideColumn(table, index);
			index = findColumnIndex("deptname");
			hideColumn(table, index);
		}else{
			int index = findColumnIndex("deptid");
			showColumn(table, index);
			index = findColumnIndex("deptname");
			showColumn(table, index);
		}
		super.on_retrieved();
	}
	
	/**
	 * Column 0 is never touched, so the 0 that findColumnIndex returns for an unmatched title does
	 * nothing. All width bounds go to 0, on the table column and through the header's model.
	 */
	private static void hideColumn(CTable table, int col) {
		if (col == 0) {
			return;
		}
		TableColumnModel tcm = table.getColumnModel();
		TableColumn tc = tcm.getColumn(col);
		tc.setWidth(0);
		tc.setPreferredWidth(0);
		tc.setMaxWidth(0);
		tc.setMinWidth(0);
		table.getTableHeader().getColumnModel().getColumn(col).setMaxWidth(0);
		table.getTableHeader().getColumnModel().getColumn(col).setMinWidth(0);
	}

	/**
	 * Compares the column's display title with the table headers and returns the first matching
	 * view index, or 0 when none match.
	 */
	private int findColumnIndex(String colname) {
		DBColumnDisplayInfo info = getDBColumnDisplayInfo(colname);
		String title = info.getTitle();
		for (int i = 0; i < table.getColumnCount(); i++) {
			String displayTitle = table.getColumnName(i);
			if (title.equals(displayTitle)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * The maximum is raised before the width is set because setPreferredWidth clamps to the
	 * maximum; after hideColumn that maximum is 0, so the reverse order would keep the column at
	 * width 0.
	 */
	private static void showColumn(CTable table, int col) {
		if (col == 0) {
			return;
		}
		TableColumnModel tcm = table.getColumnModel();
		TableColumn tc = tcm.getColumn(col);
		tc.setMaxWidth(1000);
		tc.setWidth(100);
		tc.setPreferredWidth(100);
		tc.setMinWidth(0);
		table.getTableHeader().getColumnModel().getColumn(col).setMaxWidth(1000);
		table.getTableHeader().getColumnModel().getColumn(col).setMinWidth(0);
	}
	
	/**
	 * A flag of "1" becomes "0"; any other value, null included, becomes "1".
	 */
	public void on_doubleclick(int row, int col) {
		if ("1".equals(getItemValue(row, "flag"))) {
			setItemValue(row, "flag", "0");
		} else {
			setItemValue(row, "flag", "1");
		}
		setdbStatus(row, 0);

		javax.swing.table.TableColumnModel tcm = table.getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn tc = tcm.getColumn(i);
			// Info is looked up by model index, so it still matches after the user reorders
			// columns in the view.
			DBColumnDisplayInfo info = (DBColumnDisplayInfo) formcolumndisplayinfos
					.elementAt(tc.getModelIndex());
			if (!info.getColtype().equals("行号")) {
				// 设置自定义表格绘制器
				tc.setCellRenderer(new FlaggedCellRender(info));
			}
		}
		
		super.on_doubleclick(row, col);
	}
	
	final class FlaggedCellRender extends CSteModel.PlainTablecellRender {
		private Color highlightColor = new Color(0xa0, 0xF0, 0x8c);
		private Sa_day_ste owner = Sa_day_ste.this;

		public FlaggedCellRender(DBColumnDisplayInfo info) {
			super(info);
		}

		public final Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component retValue = super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);
			if (row >= 0 && row < owner.getRowCount()) {
				if("1".equals(owner.getItemValue(row, "flag"))){
					retValue.setBackground(highlightColor);
				}
			}
			return retValue;
		}
	}
}
