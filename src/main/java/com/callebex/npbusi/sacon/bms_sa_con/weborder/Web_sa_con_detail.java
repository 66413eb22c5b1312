/*
 * Detail grid of a web order, shown under the current master row of Web_sa_con_mde and filled from
 * web_sa_con_dtl_v. It checks approved quantities and sends a chosen goods detail id to the server
 * at once, both when the id is edited and when a single detail can be filled in after retrieval.
 * It also colours flagged rows. Selection is kept in three places that the click, double-click and
 * retrieval handlers keep in step: the selectflag of these rows, the selectflag of the master row,
 * and the select model returned by Web_sa_con_mde. Selected records are appended to that model and
 * unselected ones are removed from it by websacondtlid.
 */
package com.callebex.npbusi.sacon.bms_sa_con.weborder;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.pubsrv.ObjectUtils;
import com.callebex.zx.pubmethod.ZXCheckMethod;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * 网上订货细单
 */ 
public class Web_sa_con_detail  extends CDetailModel{

	public Web_sa_con_detail(CFrame frame, CMdeModel mdemodel) {
		super(frame, "网上订货细单", mdemodel);
	}
	public String getTablename() {
		return "web_sa_con_dtl_v";
	}
	public String getSaveCommandString() {
		return null;
	}
	@Override
	protected String getOtherWheres() {
		// Extra retrieval filter. Null quantities count as 0, a null creflag as 0 and a null
		// usestatus as -1, so only lines whose fhgoodsqty differs from goodsqty, whose creflag is
		// not 1 and whose usestatus is empty or -1 are listed.
		return "nvl(fhgoodsqty,0)<>nvl(goodsqty,0) and nvl(creflag,0) <>1 and nvl(usestatus,-1)=-1";
	}
	@Override
	protected void on_itemvaluechange(int row, String colName, String value) {
		if(colName.trim().equals("approvenum")){
			String goodsqty = getItemValue(row, "goodsqty");
			// A result of 0 or more means the value is not above zero, going by the error text.
			// For example, 0 or -2 clears the cell and puts an error result on the row.
			int cmp = DecimalHelper.comparaDecimal("0", value);
			if(cmp >= 0){
				setItemValue(row, "approvenum", "");
				getDBtableModel().getRecordThunk(row).setSaveresult(-1, "审核数量必须大于0");
			}else {
				// A negative result means the value exceeds the ordered goodsqty. With goodsqty
				// 10, a value of 12 is cleared with an error, while 10 is kept.
				cmp = DecimalHelper.comparaDecimal(goodsqty,value);
				if(cmp < 0){
					setItemValue(row, "approvenum", "");
					getDBtableModel().getRecordThunk(row).setSaveresult(-1, "审核数量必须小于或等于当前订单数量");
				}
			}
		}
		// A new goods detail id is sent to the server together with the line's websacondtlid.
		if(colName.trim().equals("goodsdtlid")){
			String goodsdtlid = getItemValue(row, "goodsdtlid");
			String websacondtlid = getItemValue(row, "websacondtlid");
			ClientRequest request = new ClientRequest();
			StringCommand ca0 = new StringCommand("网上订单更新货品明细");
			ParamCommand ca = new ParamCommand();
			ca.addParam("goodsdtlid", goodsdtlid);
			ca.addParam("websacondtlid", websacondtlid);
			request.addCommand(ca0);
			request.addCommand(ca);
			ServerResponse response = null;
			try {
				response = SendHelper.sendRequest(request);
			} catch (Exception e) {
				e.printStackTrace();
			}
			StringCommand sc = response == null ? null : (StringCommand)response.commandAt(0);
			// Only a reply whose first command starts with +OK writes the id back, sets the row
			// status to 0 and refreshes the table. A send exception or any other reply leaves the
			// row as the edit left it.
			if(sc != null && (sc.getString()).startsWith("+OK")){
				setItemValue(row, "goodsdtlid", goodsdtlid);
				setdbStatus(row, 0);
				tableChanged();
			}
		}
		super.on_itemvaluechange(row, colName, value);
	}

	private int selectFlagColumn = 0;
	public void recreateDBModel() {
		super.recreateDBModel();
		// Records the model index of the selectflag column; it stays 0 if the column is not found.
		for(int i = 0 ; i <this.tablecolumns.length;i++){
			if("selectflag".equals(this.tablecolumns[i])){
				selectFlagColumn = i;
				break;
			}
		}
		TableColumnModel cmodel = table.getColumnModel();
		DBColumnDisplayInfo colinfo ;
		for(int i = 0 ;i <cmodel.getColumnCount();i ++){
			TableColumn tablecolumn = cmodel.getColumn(i);
			// The display info is looked up by the view column's model index, so columns that the
			// user has moved still get their own info; every column except the row-number column
			// gets the row-colour renderer.
			colinfo = (DBColumnDisplayInfo)this.formcolumndisplayinfos.elementAt(tablecolumn.getModelIndex());
			if(!colinfo.getColtype().equals("行号")){
				tablecolumn.setCellRenderer(new RowColorCellRender(colinfo));
			}
		}
	}

	/**
	 * Rows whose selectflag is 1 are painted with the table's selection background. All other rows
	 * keep their background and take their foreground from getCellColor, or black when that
	 * returns null.
	 */
	final class RowColorCellRender extends PlainTablecellRender{
		private static final long serialVersionUID = 8001319514320264076L;
		public RowColorCellRender(DBColumnDisplayInfo col) {
			super(col);
		}
		public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Rows at or past this model's row count are returned as the superclass drew them,
			// with no flag or colour lookup.
			if (row >= Web_sa_con_detail.this.getRowCount())
				return c;
			if("1".equals(Web_sa_con_detail.this.getItemValue(row, "selectflag"))){
				c.setBackground(table.getSelectionBackground());
			}else{
				Color color = Web_sa_con_detail.this.getCellColor(row, column);
				if (color == null) {
					c.setForeground(Color.BLACK);
				} else {
					c.setForeground(color);
				}
			}
			return c;
		}
	}
	
	//双击选择单
	public void on_doubleclick(int row,int col){
		// A double-click toggles the selection of one line. If the master row is not flagged, both
		// the master row and this line are flagged and the line's record is appended to the select
		// model. If the master is flagged and the line is flagged, the line is unflagged and its
		// record removed. Otherwise the line is flagged and appended. When the select model is
		// null, a fresh model with the same structure is created before appending.
		DBTableModel temp = ((Web_sa_con_mde)mdemodel).getSelectModel();
		if(!"1".equals(mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "selectflag"))){
			mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(), "selectflag", "1");
			mdemodel.getMasterModel().getDBtableModel().getRecordThunk(mdemodel.getMasterModel().getRow()).setSaveresult(0, "选中成功！");
			setItemValue(row, "selectflag", "1");
			getDBtableModel().getRecordThunk(row).setSaveresult(0, "选中成功！");
			if(null==temp){
				temp = getDBtableModel().copyStruct();
			}
			temp.appendRecord(getDBtableModel().getRecordThunk(row));
		}else{
			if("1".equals(getItemValue(row, "selectflag"))){
				setItemValue(row, "selectflag", "0");
				if(temp!=null&& temp.getRowCount()>0){
					String id = getItemValue(row, "websacondtlid");
					int rrr = -1 ;
					// Finds the first select-model record with the same websacondtlid; if none
					// matches, nothing is removed.
					for(int i = 0 ;i < temp.getRowCount();i ++){
						String temp_id = temp.getItemValue(i, "websacondtlid");
						if(temp_id.equals(id)){
							rrr = i ;
							break;
						}
					}
					if(rrr >= 0) temp.removeRow(rrr);
				}
				getDBtableModel().getRecordThunk(row).setSaveresult(0, "取消选中成功！");
				
				boolean b = false;
				// Scans every row; the master row is unflagged only when no line is still flagged.
				for(int i = 0 ; i < this.getRowCount();i++){
					if("1".equals(getItemValue(i, "selectflag"))){
						b = true;
					}
				}
				if(!b){
					mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(), "selectflag", "0");
					mdemodel.getMasterModel().getDBtableModel().getRecordThunk(mdemodel.getMasterModel().getRow()).setSaveresult(0, "取消选中成功！");
				}
			}else{
				setItemValue(row, "selectflag", "1");
				if(null==temp){
					temp = getDBtableModel().copyStruct();
				}
				temp.appendRecord(getDBtableModel().getRecordThunk(row));
				getDBtableModel().getRecordThunk(row).setSaveresult(0, "选中成功！");
			}
		}
		super.on_doubleclick(row, col);
	}
	
	//可编辑列
	@Override
	protected String getEditablecolumns(int row) {
		// goodsdtlid is always editable. approvenum also becomes editable when the current master
		// row's usestatus is 1.
		String editable = "goodsdtlid";
		CSteModel master = mdemodel.getMasterModel();
		int rowmaster = master.getRow();
		String colValue = master.getItemValue(rowmaster, "usestatus");
		if(colValue.trim().equals("1")){
			editable = "approvenum,goodsdtlid";
		}
		return editable;
	}

	@Override
	public String getHovOtherWheres(int row, String columnName) {
		if("goodsdtlid".equals(columnName)){
			String goodsid = getItemValue(row, "goodsid");
			// Limits the goods detail lookup to the line's goods id. sqlLiteral doubles single
			// quotes and turns null into an empty quoted literal, so ab'c becomes 'ab''c'.
			String where = "goodsid = "+sqlLiteral(goodsid);
			return where;
		}
		return super.getHovOtherWheres(row, columnName);
	}

	private static String sqlLiteral(String value) {
		return "'" + (value == null ? "" : value).replace("'", "''") + "'";
	}

	/**
	 * True if the select model already holds a record with the given websacondtlid.
	 */
	private static boolean containsSelected(DBTableModel temp, String id) {
		for(int j = 0 ; j < temp.getRowCount(); j++){
			// Matching is by websacondtlid, and a null id never matches, so the method returns
			// false for it.
			if(id != null && id.equals(temp.getItemValue(j, "websacondtlid"))){
				return true;
			}
		}
		return false;
	}

	protected void on_retrieved() {
		CSteModel master = mdemodel.getMasterModel();
		int count = this.getRowCount();
		int rowmaster = master.getRow();
		String colValue = master.getItemValue(rowmaster, "usestatus");
		// When the master usestatus is 1, every line with a positive goodsqty and a blank
		// approvenum gets approvenum set to goodsqty, for example 5 gives 5, and the master row
		// status is set to 2.
		if(colValue.trim().equals("1")){
			for (int j = 0; j < this.getRowCount(); j++) {
				String approvenum = getItemValue(j, "approvenum");
				String goodsqty = getItemValue(j, "goodsqty");
				if(DecimalHelper.comparaDecimal("0", goodsqty)<0){
					if(approvenum.trim().isEmpty()){
						setItemValue(j, "approvenum", goodsqty);
						master.setdbStatus(rowmaster, 2);
					}
				}
			}
		}
		DBTableModel temp = ((Web_sa_con_mde)mdemodel).getSelectModel();
		if(count > 0){
			for(int i = 0 ;i < count ; i++){
				String selectflag = getItemValue(i, "selectflag");
				String goodsdtlid = getItemValue(i, "goodsdtlid");
				String goodsid = getItemValue(i, "goodsid");
				String websacondtlid = getItemValue(i, "websacondtlid");
				String id = websacondtlid;
				String goodsdtlid0 = goodsdtlid;
				String goodsid0 = goodsid;
				int r = i ;
				
				//货品只有一个明细且细单未填时，自动补上货品明细
				Web_sa_con_detail gg = this;
				// For each line, the goods' detail rows are read. When there is exactly one and
				// the line's goodsdtlid is blank, that id is sent with the same request that an
				// edit uses. The cell is written, with status 0, only on a +OK reply. Any failure
				// in the lookup or the send is printed and the loop goes on to the next line.
				String sql = String.format("select goodsdtlid from pub_goods_detail where goodsid = %s", sqlLiteral(goodsid0));
				try {
					DBTableModel model = ZXCheckMethod.getModelBySql(sql);
					if(!ObjectUtils.isNULL(model)){
						int rowcount = model.getRowCount();
						if(rowcount == 1 && goodsdtlid0.trim().isEmpty()){
							ClientRequest request = new ClientRequest();
							StringCommand ca0 = new StringCommand("网上订单更新货品明细");
							ParamCommand ca = new ParamCommand();
							ca.addParam("goodsdtlid", model.getItemValue(0, "goodsdtlid"));
							ca.addParam("websacondtlid", id);
							request.addCommand(ca0);
							request.addCommand(ca);
							ServerResponse response = null;
							try {
								response = SendHelper.sendRequest(request);
							} catch (Exception e) {
								e.printStackTrace();
							}
							StringCommand sc = (StringCommand)response.commandAt(0);
							if((sc.getString()).startsWith("+OK")){
								gg.setItemValue(r, "goodsdtlid", model.getItemValue(0, "goodsdtlid"));
								gg.setdbStatus(r, 0);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Rows whose selectflag came back null or blank get status 0 before the flag is
				// set below.
				if(selectflag == null || selectflag.trim().isEmpty()){
					setdbStatus(i, 0);
				}
				
				//按总单的选中状态同步细单
				if("1".equals(master.getItemValue(rowmaster, "selectflag"))){
					setItemValue(i, "selectflag", "1");
					if(null==temp){
						temp = getDBtableModel().copyStruct();
					}
					if(!containsSelected(temp, websacondtlid)){
						temp.appendRecord(getDBtableModel().getRecordThunk(i));
					}
					getDBtableModel().getRecordThunk(i).setSaveresult(0, "选中成功！");
				}else{
					setItemValue(i, "selectflag", "0");
					// When the master is not flagged, the line is unflagged and its record, if
					// present, is removed from the select model. When that model is null or empty,
					// the line gets the unselect message only if the master row's last message was
					// the unselect message.
					if(temp != null && temp.getRowCount() > 0){
						int rr = -1;
						for(int j = 0 ;j < temp.getRowCount();j ++){
							String id2 = temp.getItemValue(j, "websacondtlid");
							if(id2.equals(websacondtlid)){
								rr = j;
								getDBtableModel().getRecordThunk(i).setSaveresult(0, "取消选中成功！");
								break;
							}
						}
						if(rr >= 0){
							temp.removeRow(rr);
						}
						setItemValue(i, "selectflag", "0");
					}else if("取消选中成功！".equals(
							mdemodel.getMasterModel().getDBtableModel().getRecordThunk(mdemodel.getMasterModel().getRow()).getSavemessage())){
						getDBtableModel().getRecordThunk(i).setSaveresult(0, "取消选中成功！");
					}
				}
			}
		}
		super.on_retrieved();
	}
	
	public int on_hov(int row, String colname, DBTableModel newhovdata) {
		int oldrowcount = 0;
		// Only the goodsdtlid lookup is handled. After the superclass applies the picked data, the
		// goodsdtlid of its first row is passed through on_itemvaluechange so that it reaches the
		// server. Other columns return 0 and the superclass is not called.
		if("goodsdtlid".equals(colname)){
			oldrowcount = super.on_hov(row, colname, newhovdata);
			on_itemvaluechange(row, colname, newhovdata.getItemValue(0, "goodsdtlid"));
		}
		return oldrowcount;
	}

	@Override
	public void on_click(int row, int col) {
		// Only a click in column index 14 runs the same selection toggle as on_doubleclick; every
		// click, whatever its column, is then passed to the superclass.
		if(col == 14){
			DBTableModel temp = ((Web_sa_con_mde)mdemodel).getSelectModel();
			if(!"1".equals(mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "selectflag"))){
				mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(), "selectflag", "1");
				mdemodel.getMasterModel().getDBtableModel().getRecordThunk(mdemodel.getMasterModel().getRow()).setSaveresult(0, "选中成功！");
				setItemValue(row, "selectflag", "1");
				getDBtableModel().getRecordThunk(row).setSaveresult(0, "选中成功！");
				if(null==temp){
					temp = getDBtableModel().copyStruct();
				}
				temp.appendRecord(getDBtableModel().getRecordThunk(row));
			}else{
				if("1".equals(getItemValue(row, "selectflag"))){
					setItemValue(row, "selectflag", "0");
					if(temp!=null&& temp.getRowCount()>0){
						String id = getItemValue(row, "websacondtlid");
						int rrr = -1 ;
						for(int i = 0 ;i < temp.getRowCount();i ++){
							String temp_id = temp.getItemValue(i, "websacondtlid");
							if(temp_id.equals(id)){
								rrr = i ;
								break;
							}
						}
						if(rrr >= 0) temp.removeRow(rrr);
					}
					getDBtableModel().getRecordThunk(row).setSaveresult(0, "取消选中成功！");
					
					boolean b = false;
					for(int i = 0 ; i < this.getRowCount();i++){
						if("1".equals(getItemValue(i, "selectflag"))){
							b = true;
						}
					}
					if(!b){
						mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(), "selectflag", "0");
						mdemodel.getMasterModel().getDBtableModel().getRecordThunk(mdemodel.getMasterModel().getRow()).setSaveresult(0, "取消选中成功！");
					}
				}else{
					setItemValue(row, "selectflag", "1");
					if(null==temp){
						temp = getDBtableModel().copyStruct();
					}
					temp.appendRecord(getDBtableModel().getRecordThunk(row));
					getDBtableModel().getRecordThunk(row).setSaveresult(0, "选中成功！");
				}
			}
		}
		super.on_click(row, col);
	}
	
}
