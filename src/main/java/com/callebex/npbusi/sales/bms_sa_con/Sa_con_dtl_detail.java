/*
 * Goods-detail rows for one sales-order line. A stock lookup dialog fills a row's goods, lot,
 * batch, position and storage, and a check before save enforces each goods item's and each
 * customer's mixed-lot rules. The dialog's filter SQL is built from header fields of the linked
 * Sa_con_doc_ste, such as storageid and customid, and from the order line selected in the master
 * model. After the user enters a quantity in the dialog, it is checked against sellable stock and
 * against whole-package positions, then copied into the current detail row.
 */
package com.callebex.npbusi.sales.bms_sa_con;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Hovcallback;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.pubsrv.stqtyhov.Dynstqty_hov;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;

	public class Sa_con_dtl_detail extends CDetailModel implements Hovcallback{

		public Sa_con_dtl_detail(CFrame parentframe,CMdeModel owner) {
			super(parentframe, "订单货品明细",owner);
		}
		@Override
		public String getTablename() {
			return "bms_sa_con_goodsdtl_v";
		}
		public String getSaveCommandString() {
			return null;
		}
		@Override
		protected String getOtherWheres() {
			// nvl turns a null execflag into 0, so only rows whose execflag is exactly 1 are left
			// out.
			return "nvl(execflag,0) <>1" ;
		}
		/**
		 * Only the lotno column opens a dialog; clicks on any other column are ignored here.
		 */
		protected void invokeMultimdehov(int col, String colname, String defsql) {
			if(colname.equalsIgnoreCase("lotno")){
				Dynstqty_hov dynstqty_hov = new Dynstqty_hov();
				boolean lotflag = false;
				boolean uuuuuflag = false;
				Sa_con_doc_ste sacondocste = ((Sa_con_dtl_mde)mdemodel).condocste;
				String lotchose = ((Sa_con_doc_ste)sacondocste).getApvalue("库存选择到批号");
				String batchchose = ((Sa_con_doc_ste)sacondocste).getApvalue("库存选择到批次");
				String poschose = ((Sa_con_doc_ste)sacondocste).getApvalue("库存选择到货位");
				String usestatus = ((Sa_con_doc_ste)sacondocste).getApvalue("库存选择到货品状态");
				String iscustomsetflag = ((Sa_con_doc_ste)sacondocste).getApvalue("库存是否选择到批号、批次、货位由销售控制");
				// Only the value "1" makes the flags editable inside the dialog. Lot and
				// goods-status filtering follow their own parameters, and batch and position are
				// always switched on.
				boolean bg = iscustomsetflag.equals("1") ? true : false;
				if("1".equals(lotchose))
					lotflag = true ;
				if("1".equals(usestatus))
					uuuuuflag = true;
				dynstqty_hov.setGoodsdtlflag(true);
				dynstqty_hov.setLotflag(lotflag);
				dynstqty_hov.setBatchflag(true);
				dynstqty_hov.setPosflag(true);
				dynstqty_hov.setFlagEditable(bg);
				dynstqty_hov.setUsestatusflag(uuuuuflag);
				dynstqty_hov.setHovcallback(this);
				dynstqty_hov.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				// The goods come from the order line selected in the master table, not from this
				// detail row.
				int goodsrow = mdemodel.getMasterModel().getTable().getSelectedRow();
				String goodsdtlid = mdemodel.getMasterModel().getItemValue(goodsrow, "goodsdtlid");
				String goodsid = mdemodel.getMasterModel().getItemValue(goodsrow, "goodsid");
				String oentryid = ((Sa_con_dtl_mde)mdemodel).getEntryid();
				String storageid = ((Sa_con_dtl_mde)mdemodel).condocste.getItemValue(((Sa_con_dtl_mde)mdemodel).condocste.getRow(), "storageid");
				defsql = " exists (select storageid from bms_st_def where  bms_st_def.storageid=bms_stqty_union_v.storageid ) and accflag <> 5 and bms_stqty_union_v.entryid ="+ ((Sa_con_dtl_mde)mdemodel).getEntryid();
				// An empty storageid on the header means no dispatch storage set is defined, so a
				// message is shown and no dialog opens.
				if("".equals(storageid)){
					infoMessage("提示", "没有定义发货保管帐，请检查！");
					return;
				}
				// Keeps stock rows whose storage is in the header's storage set, whose accflag is
				// not 5, and whose entry matches the detail model's entry.
				defsql = " exists (select storageid from bms_st_set_dtl where stsetid = "+storageid+" and bms_st_set_dtl.storageid=bms_stqty_union_v.storageid ) and accflag <> 5 and bms_stqty_union_v.entryid ="+ ((Sa_con_dtl_mde)mdemodel).getEntryid();
				String customerid = ((Sa_con_dtl_mde)mdemodel).condocste.getItemValue(((Sa_con_dtl_mde)mdemodel).condocste.getRow(), "customid");
				// Customer rules: a stock row counts if it has no limit, if it is limited to this
				// customer, or if it is limited to a customer set that contains this customer. It
				// is then dropped if it bans this customer directly or through a banned set. Last,
				// it must be for the selected goods.
				defsql+=" and (  (nvl(limitid,0) = 0 and nvl(limitcustomsetid,0) = 0 ) or   limitid = "+customerid+"  or    limitcustomsetid in (select setid from pub_custom_set_dtl where customid = "+customerid+"))  and bms_stqty_union_v.goodsid="+goodsid+" and (bms_stqty_union_v.bannedCustomerID is null or bms_stqty_union_v.bannedCustomerID <> "+customerid+")  and (bms_stqty_union_v.bannedCustomerSetID is null or "+customerid+" not in (select customid from pub_custom_set_dtl where setid = bms_stqty_union_v.bannedCustomerSetID))";
				DBTableModel record =  ((Sa_con_dtl_mde)mdemodel).condocste.getDBtableModel();
				// The user's choice comes back through hovcallback_itemvaluechanged.
				dynstqty_hov.showDialog(this.getParentFrame(), "选择货品", "settletypeid", "", defsql);
			}
		}
		/**
		 * Returns 1 only when a valid quantity was copied into this model's current row. It
		 * returns 0 when the changed item is not a quantity field, when the quantity is empty, or
		 * when the input was rejected and cleared.
		 */
		public int hovcallback_itemvaluechanged(int row, String itemname, String frmdata,DBTableModel tablemodel) {
			if(itemname.equalsIgnoreCase("editgoodsqty") || itemname.equalsIgnoreCase("editpackqty")){
				String tBatchGoodsQty = tablemodel.getItemValue(row, "editgoodsqty");
				if(tBatchGoodsQty.length() == 0){
					return 0;
				}
				
				String tGoodsQty = tablemodel.getItemValue(row, "goodsqty");
				BigDecimal tInputGoodsQty = DecimalHelper.toDec(tBatchGoodsQty);
				BigDecimal tEnableGoodsQty = DecimalHelper.toDec(tGoodsQty);
				// Example: entering 12 with goodsqty 10 gives compareTo > 0, so a warning is shown
				// and both quantity fields are cleared.
				if(tInputGoodsQty.compareTo(tEnableGoodsQty) > 0){
					warnMessage("提示", "数量不可大于可销库存");
					tablemodel.setItemValue(row, "editgoodsqty", "");
					tablemodel.setItemValue(row, "editpackqty", "");
					return 0;
				}

				// The whole-package check runs only when the stock row has a position and the
				// query finds that position flagged goodsunitflag = 1.
				if(tablemodel.getItemValue(row, "posid").length() > 0){
					String tPosId = tablemodel.getItemValue(row, "posid");
					String tPackSize = tablemodel.getItemValue(row, "packsize");
					String tTableName = null;

					try{
						String tSqlString = "select 1 from bms_storer_pos t where nvl(t.goodsunitflag,0) = 1 and posid = " + tPosId;
						RemotesqlHelper tRemoteSqlHelper = new RemotesqlHelper();
						DBTableModel tBaseRelateiveDbTable = tRemoteSqlHelper.doSelect(tSqlString, 0, 1);
						if(tBaseRelateiveDbTable != null && tBaseRelateiveDbTable.getRowCount() > 0){
							Double tBatchGoodsQtyDouble = Double.valueOf(tBatchGoodsQty);
							Double tPackSizeDouble = Double.valueOf(tPackSize);

							// Example: with packsize 12, 24 % 12 is 0 and is accepted, while 25 is
							// rejected. A packsize of 0 gives NaN, which is not 0, so it is
							// rejected too.
							if(tBatchGoodsQtyDouble % tPackSizeDouble != 0){
								infoMessage("提示", "整件货位输入的数量必须是包装的整数倍！");
								tablemodel.setItemValue(row, "editgoodsqty", "");
								tablemodel.setItemValue(row, "editpackqty", "");
								return 0;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
						infoMessage("提示", "整件货位校验失败，请检查包装数量！");
						tablemodel.setItemValue(row, "editgoodsqty", "");
						tablemodel.setItemValue(row, "editpackqty", "");
						return 0;
					}
				}
				
				// Values go into this model's current row; the dialog's row index is used only to
				// read from the dialog table.
				int tCurrentRow = getRow();

				setItemValue(tCurrentRow, "goodsid", tablemodel.getItemValue(row, "goodsid"));
				setItemValue(tCurrentRow, "goodsdtlid", tablemodel.getItemValue(row, "goodsdtlid"));
				setItemValue(tCurrentRow, "dtlgoodsqty", tablemodel.getItemValue(row, "editgoodsqty"));
				setItemValue(tCurrentRow, "batchno", tablemodel.getItemValue(row, "batchno"));
				setItemValue(tCurrentRow, "batchid", tablemodel.getItemValue(row, "batchid"));
				setItemValue(tCurrentRow, "lotno", tablemodel.getItemValue(row, "lotno"));
				setItemValue(tCurrentRow, "lotid", tablemodel.getItemValue(row, "lotid"));
				setItemValue(tCurrentRow, "posno", tablemodel.getItemValue(row, "posno"));
				setItemValue(tCurrentRow, "posid", tablemodel.getItemValue(row, "posid"));
				setItemValue(tCurrentRow, "storageid", tablemodel.getItemValue(row, "storageid"));
				setItemValue(tCurrentRow, "storagename", tablemodel.getItemValue(row, "storagename"));
				setItemValue(tCurrentRow, "goodsstatusid", tablemodel.getItemValue(row, "goodsstatusid"));
				
				// The goodsid change is passed through this model's item-change hook only after
				// every related field is set, so that handler sees the full lot, batch and
				// position data.
				on_itemvaluechange(tCurrentRow, "goodsid", tablemodel.getItemValue(row, "goodsid"));
				
				tableChanged(tCurrentRow);
				
				return 1;
			}
			
			return 0;
		}
		public void hovcallback_cancel() {
			
		}
		/**
		 * Every result is accepted; validation happens in hovcallback_itemvaluechanged.
		 */
		public boolean hovcallback_checkresult(int row, DBTableModel tablemodel, CTable table) {
			return true;
		}
		public void hovcallback_ok(int row, DBTableModel tablemodel, CTable table) {
			
		}
		@Override
		protected int on_new(int pos) {
			// Marks the master's current order line with dbStatus 2 before the new detail row is
			// added. A double-click does the same below.
			mdemodel.getMasterModel().setdbStatus(mdemodel.getMasterModel().getRow(), 2);
			return super.on_new(pos);
		}
		
		@Override
		public void on_doubleclick(int row, int col) {
			mdemodel.getMasterModel().setdbStatus(mdemodel.getMasterModel().getRow(), 2);
			super.on_doubleclick(row, col);
		}
		
		@Override
		public int on_beforesave() {
			
			String tEntryId = ClientUserManager.getCurrentUser().getEntryid();
			if(getRowCount() > 1){
				String tCompanyId = ((Sa_con_dtl_mde)mdemodel).condocste.getItemValue(((Sa_con_dtl_mde)mdemodel).condocste.getRow(), "customid");
				// The customer setting is fetched once for all rows. An empty result matches none
				// of "0", "1" or "2", so the customer rules below are skipped.
				String tNoMixSale = getCompanyNoMixSale(tCompanyId);
				for(int i = 0; i < getRowCount(); i ++){
					// status 3: row marked as deleted
					if(getdbStatus(i) != 3){
						// The goods id is read from the master's current order line, so every
						// detail row is compared against that one goods id.
						String tGoodsId = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "goodsid");
						String tLotId = getItemValue(i, "lotid");
						
						String tGoodsNoMixSale = getGoodsNoMixSale(tEntryId, tGoodsId);
						// Goods setting: empty, missing or "0" means no restriction. "1" blocks
						// any later row of the same goods that has a different lot. "2" hands the
						// decision to the customer setting.
						if(tGoodsNoMixSale == null || tGoodsNoMixSale.trim().length() <= 0 || "0".equals(tGoodsNoMixSale)){
							continue;
						}
						if("1".equals(tGoodsNoMixSale)){
							for(int j = i + 1; j < getRowCount(); j ++){
								if(getdbStatus(j) != 3){
									String tCompairGoodsId = getItemValue(j, "goodsid");
									String tCompairLotId = getItemValue(j, "lotid");
									
									if(tGoodsId.equals(tCompairGoodsId)){
										if(!tLotId.equals(tCompairLotId)){
											infoMessage("提示", "货品ID[" + tGoodsId + "]不允许混批，只能为一个批号");
											return -1;
										}
									}
								}
							}
							continue; //不允许混批，对比完毕，进行下一行
						}
						if(!"2".equals(tGoodsNoMixSale)){
							continue;
						}
						
						if(tNoMixSale == null || "0".equals(tNoMixSale.trim())){
							continue;
						}
						
						// Customer "1": each later row of the same goods with a different lot asks
						// for confirmation, and answering No stops the save.
						if(tNoMixSale != null && "1".equals(tNoMixSale.trim())){
							for(int j = i + 1; j < getRowCount(); j ++){
								if(getdbStatus(j) != 3){
									String tCompairGoodsId = getItemValue(j, "goodsid");
									String tCompairLotId = getItemValue(j, "lotid");
									
									if(tGoodsId.equals(tCompairGoodsId)){
										if(!tLotId.equals(tCompairLotId)){
											if(JOptionPane.showConfirmDialog(frame, "客户ID[" + tCompanyId + "]允许混批一个，货品ID[" + tGoodsId + "]只能为一个批号,是否继续开单？", "提示", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION){
												return -1;
											}
										}
									}
								}
							}
							continue; //只允许混批一个，对比完毕，进行下一行
						}
						
						// Customer "2": counts the distinct lots across all rows, starting at 1
						// for this row's lot. For example, lots A, B, C give 3 and prompt the
						// user, while A, B, B give 2 and pass.
						if(tNoMixSale != null && "2".equals(tNoMixSale.trim())){
							int tMixNumber = 1;
							Set<String> tMixLots = new HashSet<String>();
							for(int j = 0; j < getRowCount(); j ++){
								if(getdbStatus(j) != 3){
									String tCompairGoodsId = getItemValue(j, "goodsid");
									String tCompairLotId = getItemValue(j, "lotid");
									
									if(tGoodsId.equals(tCompairGoodsId)){
										if(!tLotId.equals(tCompairLotId)){
											if(tMixLots.add(tCompairLotId)){
												tMixNumber ++;
											}
										}
									}
								}
							}
							
							if(tMixNumber > 2){
								if(JOptionPane.showConfirmDialog(frame, "客户ID[" + tCompanyId + "]允许混批两个，货品ID[" + tGoodsId + "]不能为多于两个批号,是否继续开单？", "提示", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION){
									return -1;
								}
							}
						}
					}
				}
			}
			
			return super.on_beforesave();
		}
		
		/**
		 * 客户混批
		 */
		private static String getCompanyNoMixSale(String pCompanyId){
			// Returns an empty string when no row is found or the query fails; the exception is
			// only printed.
			String tNoMixSale = "";
			
			String tSqlString = "select nomixsale from pub_company_to_definfo_v where companyid = " + pCompanyId + " and entryid = " + ClientUserManager.getCurrentUser().getEntryid();
			RemotesqlHelper tRemoteSqlHelper = new RemotesqlHelper();
			try{
				DBTableModel tBaseRelateiveDbTable = tRemoteSqlHelper.doSelect(tSqlString, 0, 1);
				if(tBaseRelateiveDbTable != null && tBaseRelateiveDbTable.getRowCount() > 0){
					tNoMixSale = tBaseRelateiveDbTable.getItemValue(0, "nomixsale");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return tNoMixSale;
		}
		
		/**
		 * 货品混批
		 */
		private static String getGoodsNoMixSale(String pEntryId, String pGoodsId){
			// Returns null when no row is found or the query fails. The format inserts the goods
			// id first and the entry id second.
			String tNoMixSale = null;
			
			String tSqlString = "select a.nomixsale from pub_entry_goods a where a.goodsid=%s and a.entryid=%s";
			RemotesqlHelper tRemoteSqlHelper = new RemotesqlHelper();
			try{
				DBTableModel tBaseRelateiveDbTable = tRemoteSqlHelper.doSelect(String.format(tSqlString, pGoodsId, pEntryId), 0, 1);
				if(tBaseRelateiveDbTable != null && tBaseRelateiveDbTable.getRowCount() > 0){
					tNoMixSale = tBaseRelateiveDbTable.getItemValue(0, "nomixsale");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return tNoMixSale;
		}
	}
