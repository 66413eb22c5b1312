/*
 * Maintains the detail lines of a sales receipt (销售收款单) bound to the current row of a
 * Bms_sa_rec_master reached through the CMdeModel. Rows are checked before saving, and a quantity
 * edit recomputes the line total. After a quantity edit, a deletion or a generation run, the
 * master's "premoney" is set from the sum of "total_line" and then passed to the master's
 * on_itemvaluechange so its own handling runs. The two gensarecdtl overloads copy source rows with
 * a nonzero "thistickmoney" into this grid and stamp them with the current user. When the master's
 * "recmethod" is "1", they also add a stored prior amount from NpbusiDBHelper.getPreRecmoney and
 * save silently.
 */
package com.callebex.npbusi.saset.bms_sa_rec;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.util.ArrayList;

public class Bms_sa_rec_detail extends CDetailModel
{
	/**
	 * Flags sasettledtlid and settype with setDbcolumn(false), yet both are still written by the
	 * generators and settype is read by on_checkrow.
	 */
	public Bms_sa_rec_detail(CFrame frame, CMdeModel model)
	{
		super(frame , "销售收款单管理" , model);
		DBColumnDisplayInfo ddi;
		ddi = this.getDBColumnDisplayInfo("sasettledtlid");
		ddi.setDbcolumn(false);
		
		ddi = this.getDBColumnDisplayInfo("settype");
		ddi.setDbcolumn(false);
	}
	public String getTablename()
	{
		return "bms_sa_rec_dtl_v";
	}
	public String getSaveCommandString()
	{
		return null;
	}
	/**
	 * Stops at the first failing check, shows its message and returns -1. The order is goodsid,
	 * then goodsqty and unitprice unless settype is "2", then total_line; super runs only when
	 * every check passes.
	 */
	protected int on_checkrow(int row, DBTableModel tableModel)
	{
		// 货品ID不能为空
		String goodsId = this.getItemValue(row, "goodsid");
		if (goodsId == null || goodsId.equals(""))
		{
			this.errorMessage("错误", "货品ID不能为空!");
			return -1;
		}
		String settype = this.getItemValue(row, "settype"); 
		// A null settype does not equal "2", so such a row must still have a quantity and a price.
		if(!"2".equals(settype))
		{
			// 基本单位数量不能为空
			String quantity = this.getItemValue(row, "goodsqty");
			if (quantity == null || "".equals(quantity))
			{
				this.warnMessage("数据项必须输入", "数据项'基本单位数量'必须输入");
				return -1;
			}
			// 单价不能为空
			String price = this.getItemValue(row, "unitprice");
			if (price == null || "".equals(price))
			{
				this.warnMessage("数据项必须输入", "数据项'单价'必须输入");
				return -1;
			}
		}
		// 金额不能为空
		String money = this.getItemValue(row, "total_line");
		if (money == null || money.equals(""))
		{
			this.warnMessage("数据项必须输入", "数据项'金额'不能为空");
			return -1;
		}
		// 调用父类的方法
		return super.on_checkrow(row, tableModel);
	}
	
	/**
	 * Only a goodsqty change triggers recalculation; every other column goes straight to super.
	 */
	protected void on_itemvaluechange(int row, String colName, String colValue)
	{
		// 数量改变的时候
		if (colName.equals("goodsqty"))
		{
			// The line total is quantity times unitprice with 2 as DecimalHelper's scale argument;
			// quantity 3 at price 12.50 gives 37.50.
			this.setItemValue(row, "total_line", DecimalHelper.multi(colValue, this.getItemValue(
					row, "unitprice"), 2));
			
			// Here premoney is only the sum of this grid's total_line, with no stored prior amount
			// added, even when recmethod is "1".
			int masterrow = this.mdemodel.getMasterModel().getRow();
			// 计算预收金额
			((Bms_sa_rec_master) mdemodel.getMasterModel()).setItemValue(masterrow, "premoney",
					this.getDBtableModel().sum("total_line").toString());
			((Bms_sa_rec_master) mdemodel.getMasterModel()).on_itemvaluechange(masterrow,
					"premoney", this.getDBtableModel().sum("total_line").toString());
		}
		// Super also runs for goodsqty, after total_line and premoney have been updated.
		super.on_itemvaluechange(row, colName, colValue);
	}
	
	/**
	 * Builds detail rows from the rows of disList whose selectflag is "1".
	 */
	public void gensarecdtl(CTable disList)
	{
		// 将发货单信息生成到本单
		DBTableModel list = (DBTableModel) disList.getModel();// 发货单中的DBTableModel
		// recmethod is read once from the master's current row. "1" selects the branch that stamps
		// cdate and exchange, adds the stored prior amount and saves silently.
		String recmethod = this.mdemodel.getMasterModel().getItemValue(this.mdemodel.getMasterModel().getRow(), "recmethod");
		
		Userruninfo ui = ClientUserManager.getCurrentUser();
		DBTableModel detaildbmodel = this.getDBtableModel();
		// 循环选种的行
		int rcount = disList.getRowCount() - 1;
		// Selected indexes are gathered as strings and parsed into selrows below; a null or
		// non-"1" flag is skipped.
		ArrayList rowlist = new ArrayList();
		for (int i = 0; i < rcount; i++)
		{
			String str = list.getItemValue(i, "selectflag");
			if (str != null)
			{
				if ("1".equals(str))
				{
					rowlist.add(i + "");
				}
			}
		}
		int[] selrows = new int[rowlist.size()];
		for (int i = 0; i < rowlist.size(); i++)
		{
			selrows[i] = Integer.parseInt((String) rowlist.get(i));
		}

		for (int i = 0; i < selrows.length; i++)
		{
			// 判断此收款记录金额是否为空，若为空或0，则不收款
			String money = list.getItemValue(selrows[i], "thistickmoney");
			// Skips the row when the amount is null, "", "0" or "0.00". Checked case by case, a
			// spelling such as "0.0" still passes and produces a line.
			if(money!=null && !money.equals("") && !money.equals("0")&& !money.equals("0.00"))
			{
				// rowindex is the row count taken before appendRow, and every setItemValue below
				// addresses that index.
				int rowindex = detaildbmodel.getRowCount();
				detaildbmodel.appendRow();
				detaildbmodel.setItemValue(rowindex, "goodsid", list
						.getItemValue(selrows[i], "goodsid"));
				detaildbmodel.setItemValue(rowindex, "goodsname", list.getItemValue(selrows[i],
						"goodsname"));
				detaildbmodel.setItemValue(rowindex, "currencyname", list.getItemValue(selrows[i],
						"currencyname"));
				detaildbmodel.setItemValue(rowindex, "goodstype", list
						.getItemValue(selrows[i], "goodstype"));
				detaildbmodel.setItemValue(rowindex, "goodsunit", list
						.getItemValue(selrows[i], "goodsunit"));
				detaildbmodel.setItemValue(rowindex, "prodarea", list
						.getItemValue(selrows[i], "prodarea"));
				detaildbmodel.setItemValue(rowindex, "factoryname", list.getItemValue(selrows[i],
						"factoryname"));
				// goodsqty takes thistickqty and total_line takes thistickmoney as they are, so
				// the line total is copied, not computed from quantity times price.
				detaildbmodel.setItemValue(rowindex, "goodsqty", list.getItemValue(selrows[i],
						"thistickqty"));
				detaildbmodel.setItemValue(rowindex, "unitprice", list.getItemValue(selrows[i],
						"unitprice"));
				detaildbmodel.setItemValue(rowindex, "total_line", list.getItemValue(selrows[i],
						"thistickmoney"));
				detaildbmodel.setItemValue(rowindex, "sasettledtlid", list.getItemValue(selrows[i],
						"sasettledtlid"));
				// New rows start valid; on_beforemodify refuses edits only when invalidflag is
				// "1".
				detaildbmodel.setItemValue(rowindex, "invalidflag","0");
				detaildbmodel.setItemValue(rowindex, "salerid", list.getItemValue(selrows[i],
						"salerid"));
				detaildbmodel.setItemValue(rowindex, "salername", list.getItemValue(selrows[i],
						"salername"));
				detaildbmodel.setItemValue(rowindex, "salesdeptid", list.getItemValue(selrows[i],
						"salesdeptid"));
				detaildbmodel.setItemValue(rowindex, "salesdeptname", list.getItemValue(
						selrows[i], "salesdeptname"));
				// 收款人信息将抓取到的收款人赋予到收款人信息中
			
					detaildbmodel.setItemValue(rowindex, "recsalerid", ui.getUserid());
					detaildbmodel.setItemValue(rowindex, "recsalername", ui.getUsername());
					detaildbmodel.setItemValue(rowindex, "recsalesdeptid", ui.getDeptid());
					detaildbmodel.setItemValue(rowindex, "recsalesdeptname", ui.getDeptname());
			
				// settype here comes from each source row; the other overload uses one value per
				// selected master row.
				detaildbmodel.setItemValue(rowindex, "settype", list.getItemValue(selrows[i], "settype"));
				detaildbmodel.setItemValue(rowindex, "ephedrine", list.getItemValue(selrows[i],"ephedrine"));
				detaildbmodel.setItemValue(rowindex, "invno",list.getItemValue(selrows[i], "invno"));
				
				
				if("1".equals(recmethod))//若是现结，则设置单据日期为当前日期.
				{
					detaildbmodel.setItemValue(rowindex, "cdate", NpbusiDBHelper.getSysdate());
					//设置该货品的汇率
					String exchange = this.mdemodel.getMasterModel().getItemValue(this.mdemodel.getMasterModel().getRow(), "exchange");
						
					if(exchange==null || exchange.equals("")) exchange = "1";//默认为1
						detaildbmodel.setItemValue(rowindex, "exchange", exchange);
				}else
				{
					// The column name is "total_line", not "goodsqty", so only super's handling
					// runs for the new row.
					this.on_itemvaluechange(rowindex, "total_line", list.getItemValue(selrows[i], "thistickmoney"));
				}
				// Links the new row to the master's current sarecid.
				detaildbmodel.setItemValue(rowindex, "sarecid", this.mdemodel.getMasterModel().getItemValue(this.mdemodel.getMasterModel().getRow(), "sarecid"));
			}
		}
		// Refreshes the grid once after all appends, before premoney is recomputed from the grid's
		// sums.
		this.tableChanged();
		// The stored prior amount plus the current sum, e.g. 100.00 stored and lines summing 37.50
		// give premoney 137.50.
		if("1".equals(recmethod))
		{
		//	设置预收金额
			String sarecid = this.mdemodel.getMasterModel().getItemValue(this.mdemodel.getMasterModel().getRow(),"sarecid");
			String premoney = NpbusiDBHelper.getPreRecmoney(sarecid);
			premoney = DecimalHelper.add(premoney,detaildbmodel.sum("total_line").toString(), 2);
			((Bms_sa_rec_master)this.mdemodel.getMasterModel()).setItemValue(this.mdemodel.getMasterModel().getRow(),"premoney",premoney);
			((Bms_sa_rec_master)this.mdemodel.getMasterModel()).on_itemvaluechange(this.mdemodel.getMasterModel().getRow(),"premoney",premoney);
			
			
		}else
		{
			// 计算预收金额
			((Bms_sa_rec_master) mdemodel.getMasterModel()).setItemValue(this.mdemodel
					.getMasterModel().getRow(), "premoney", this.getDBtableModel().sum(
					"total_line").toString());
			((Bms_sa_rec_master) mdemodel.getMasterModel()).on_itemvaluechange(this.mdemodel
					.getMasterModel().getRow(), "premoney", detaildbmodel.sum(
					"total_line").toString());
		}
		// A silent save happens only when recmethod is "1"; otherwise the new rows stay unsaved.
		if("1".equals(recmethod))
		{
			this.mdemodel.doSaveSlient();
		}
		
	}
	
	/**
	 * Returns -1 to refuse editing in three cases: the master has no usable current row (negative,
	 * or equal to its row count), the master's usestatus is not "2", or the current detail row's
	 * invalidflag is "1".
	 */
	protected int on_beforemodify(int row)
	{
		// Focus moves to goodsqty before the checks, so it moves even when editing is refused.
		this.setFocus("goodsqty");
		if (this.mdemodel.getMasterModel().getRow() < 0 || this.mdemodel.getMasterModel().getRow() == this.mdemodel.getMasterModel().getRowCount())
			return -1;
		String usestatus = this.mdemodel.getMasterModel().getItemValue(this.mdemodel.getMasterModel().getRow(),"usestatus");
		if(!usestatus.equals("2"))return -1;
		// The flag is read from this grid's current row (getRow()), not from the row parameter.
		String invalidflag = this.getItemValue(this.getRow(), "invalidflag");
		if("1".equals(invalidflag))return -1;
		return super.on_beforemodify(row);
	}
	
	public void on_doubleclick(int row, int column)
	{
		// Puts focus on the quantity cell before the default double-click handling.
		this.setFocus("goodsqty");
		super.on_doubleclick(row, column);
	}
	/**
	 * After super removes the row, premoney becomes the remaining total_line sum; deleting a 37.50
	 * line from lines summing 137.50 leaves 100.00. No stored prior amount is added here.
	 */
	protected void on_del(int row)
	{
		super.on_del(row);
		
		((Bms_sa_rec_master) mdemodel.getMasterModel()).setItemValue(this.mdemodel
				.getMasterModel().getRow(), "premoney", this.getDBtableModel().sum(
				"total_line").toString());
		((Bms_sa_rec_master) mdemodel.getMasterModel()).on_itemvaluechange(this.mdemodel
				.getMasterModel().getRow(), "premoney", this.getDBtableModel().sum(
				"total_line").toString());
		
		
	}
	
	
	/**
	 * The mdemodel parameter hides the field. Selection flags, settype and source rows come from
	 * the parameter's master and details, while recmethod, exchange, sarecid, premoney and the
	 * save use this.mdemodel.
	 */
	public void gensarecdtl(CMdeModel mdemodel)
	{
		String recmethod = this.mdemodel.getMasterModel().getItemValue(this.mdemodel.getMasterModel().getRow(), "recmethod");
		Userruninfo ui = ClientUserManager.getCurrentUser();
		DBTableModel detaildbmodel = this.getDBtableModel();
		// 循环选种的行
		int rcount = mdemodel.getMasterModel().getRowCount();
		for (int i = 0; i < rcount; i++)
		{
			String str = mdemodel.getMasterModel().getItemValue(i, "selectflag");
			if (str != null)
			{
				if ("1".equals(str))
				{
					// One settype from the selected master row is applied to every line generated
					// from that row's details.
					String settype = mdemodel.getMasterModel().getItemValue(i,"settype");
					//生产销售单，只生成本次抵消金额大于0的记录
					DBTableModel list = (DBTableModel)mdemodel.getDetaildbmodel(i);
					for(int j=0;j<list.getRowCount();j++)
					{
						// 判断此收款记录金额是否为空，若为空或0，则不收款
						String money = list.getItemValue(j, "thistickmoney");
						if(money!=null && !money.equals("") && !money.equals("0")&& !money.equals("0.00"))
						{
							int rowindex = detaildbmodel.getRowCount();
							detaildbmodel.appendRow();
							detaildbmodel.setItemValue(rowindex, "goodsid", list
									.getItemValue(j, "goodsid"));
							detaildbmodel.setItemValue(rowindex, "goodsname", list.getItemValue(j,
									"goodsname"));
							detaildbmodel.setItemValue(rowindex, "currencyname", list.getItemValue(j,
									"currencyname"));
							detaildbmodel.setItemValue(rowindex, "goodstype", list
									.getItemValue(j, "goodstype"));
							detaildbmodel.setItemValue(rowindex, "goodsunit", list
									.getItemValue(j, "goodsunit"));
							detaildbmodel.setItemValue(rowindex, "prodarea", list
									.getItemValue(j, "prodarea"));
							detaildbmodel.setItemValue(rowindex, "factoryname", list.getItemValue(j,
									"factoryname"));
							detaildbmodel.setItemValue(rowindex, "goodsqty", list.getItemValue(j,
									"thistickqty"));
							detaildbmodel.setItemValue(rowindex, "unitprice", list.getItemValue(j,
									"unitprice"));
							detaildbmodel.setItemValue(rowindex, "total_line", list.getItemValue(j,
									"thistickmoney"));
							detaildbmodel.setItemValue(rowindex, "sasettledtlid", list.getItemValue(j,
									"sasettledtlid"));
							detaildbmodel.setItemValue(rowindex, "invalidflag","0");
							detaildbmodel.setItemValue(rowindex, "salerid", list.getItemValue(j,
									"salerid"));
							detaildbmodel.setItemValue(rowindex, "salername", list.getItemValue(j,
									"salername"));
							detaildbmodel.setItemValue(rowindex, "salesdeptid", list.getItemValue(
									j, "salesdeptid"));
							detaildbmodel.setItemValue(rowindex, "salesdeptname", list.getItemValue(
									j, "salesdeptname"));
							// 收款人信息将抓取到的收款人赋予到收款人信息中
						
								detaildbmodel.setItemValue(rowindex, "recsalerid", ui.getUserid());
								detaildbmodel.setItemValue(rowindex, "recsalername", ui.getUsername());
								detaildbmodel.setItemValue(rowindex, "recsalesdeptid", ui.getDeptid());
								detaildbmodel.setItemValue(rowindex, "recsalesdeptname", ui.getDeptname());
							
							detaildbmodel.setItemValue(rowindex, "settype", settype);
							detaildbmodel.setItemValue(rowindex, "ephedrine", list.getItemValue(j,"ephedrine"));
							detaildbmodel.setItemValue(rowindex, "invno",list.getItemValue(j, "invno"));
							if("1".equals(recmethod))//若是现结，则设置单据日期为当前日期.
							{
								detaildbmodel.setItemValue(rowindex, "cdate", NpbusiDBHelper.getSysdate());
								//设置该货品的汇率
								String exchange = this.mdemodel.getMasterModel().getItemValue(this.mdemodel.getMasterModel().getRow(), "exchange");
									
								if(exchange==null || exchange.equals("")) exchange = "1";//默认为1
									detaildbmodel.setItemValue(rowindex, "exchange", exchange);
							}else
							{
								// Calling with "total_line" skips the goodsqty recalculation, so
								// only super's handling runs.
								this.on_itemvaluechange(rowindex, "total_line", list.getItemValue(j, "thistickmoney"));
							}
							detaildbmodel.setItemValue(rowindex, "sarecid", this.mdemodel.getMasterModel().getItemValue(this.mdemodel.getMasterModel().getRow(), "sarecid"));
						}
					}
				}
			}
			
		}
		this.tableChanged();
		// Same premoney rule as the other overload: the stored prior amount plus the sum when
		// recmethod is "1", otherwise the sum alone.
		if("1".equals(recmethod))
		{
		//	设置预收金额
			String sarecid = this.mdemodel.getMasterModel().getItemValue(this.mdemodel.getMasterModel().getRow(),"sarecid");
			String premoney = NpbusiDBHelper.getPreRecmoney(sarecid);
			premoney = DecimalHelper.add(premoney,detaildbmodel.sum("total_line").toString(), 2);
			((Bms_sa_rec_master)this.mdemodel.getMasterModel()).setItemValue(this.mdemodel.getMasterModel().getRow(),"premoney",premoney);
			((Bms_sa_rec_master)this.mdemodel.getMasterModel()).on_itemvaluechange(this.mdemodel.getMasterModel().getRow(),"premoney",premoney);
			
			
		}else
		{
			// 计算预收金额
			((Bms_sa_rec_master) this.mdemodel.getMasterModel()).setItemValue(this.mdemodel
					.getMasterModel().getRow(), "premoney", this.getDBtableModel().sum(
					"total_line").toString());
			((Bms_sa_rec_master) this.mdemodel.getMasterModel()).on_itemvaluechange(this.mdemodel
					.getMasterModel().getRow(), "premoney", detaildbmodel.sum(
					"total_line").toString());
		}
		// Unlike the CTable overload, it refreshes the master's current row and then the whole
		// master table after premoney changes.
		this.mdemodel.getMasterModel().tableChanged(this.mdemodel.getMasterModel().getRow());
		this.mdemodel.getMasterModel().tableChanged();
		
		if("1".equals(recmethod))
		{
			this.mdemodel.doSaveSlient();
		}
	}
}
