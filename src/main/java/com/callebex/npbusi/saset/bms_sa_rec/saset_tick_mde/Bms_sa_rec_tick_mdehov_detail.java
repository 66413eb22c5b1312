/*
 * The detail grid of pending settlement lines, with the same amount and quantity rules applied to
 * every row. on_retrieved sorts the rows and computes the open quantity and money for each line. A
 * typed thistickmoney is checked against cantickmoney, turned into a quantity through unitprice,
 * and the row's select flag is kept in step with the master row's flag. calcMoney then writes the
 * current and unmatched totals to the master-detail model. A double-click either toggles a full
 * match or allocates what is left of the dialog's receipt amount, and on_checkrow repeats the
 * quantity checks before rows are accepted.
 */
package com.callebex.npbusi.saset.bms_sa_rec.saset_tick_mde;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class Bms_sa_rec_tick_mdehov_detail extends CDetailModel {
    public Bms_sa_rec_tick_mdehov_detail(CFrame cframe, CMdeModel cmdemodel) {
        super(cframe, "待勾兑销售结算细单", cmdemodel);

		// 修改本次金额，等字段，不在DBTablemodel中更新
		DBColumnDisplayInfo tmpdp = null;
		// These five values are computed on the client, so they are marked as not backed by the
		// database view.
		tmpdp = getDBColumnDisplayInfo("thistickqty");
		tmpdp.setDbcolumn(false);
		tmpdp = getDBColumnDisplayInfo("thistickmoney");
		tmpdp.setDbcolumn(false);
		tmpdp = getDBColumnDisplayInfo("cantickqty");
		tmpdp.setDbcolumn(false);
		tmpdp = getDBColumnDisplayInfo("cantickmoney");
		tmpdp.setDbcolumn(false);
		tmpdp = getDBColumnDisplayInfo("selectflag");
		tmpdp.setDbcolumn(false);

    }
    
    public String getTablename() {
        return "bms_sa_settle_tick_dtl_v";
    }
    public String getSaveCommandString() {
        return null;
    }
    
    /**
     * Taken from the dialog through tickHelper, so createMdemodel must already have linked it.
     */
    protected String getOtherWheres() {
        return ((Bms_sa_rec_tick_mdehov_mde)mdemodel).tickHelper.getDetailOtherWhere();
    }
    
    //修改本次收款金额触发本次结算数量的运算
    protected void on_itemvaluechange(int row,String columnid,String value)
    {
    	String tmpstr = null;
    	if("thistickmoney".equals(columnid)  && value != null) { 
    		// A cleared cell is treated as zero, which skips the checks below and unselects the
    		// row.
    		if("".equals(value.trim())) {
    			value = "0";
    		}	
    		tmpstr = value;
    		
    		//本次收款金额必须小于等于可收款金额，特殊情况是都小于0
    		//本次金额和可收金额的正负号必须相同
    		if(tmpstr != null 
    			&& !"".equals(tmpstr.trim()) 
    			&& DecimalHelper.comparaDecimal("0",tmpstr) != 0) {    			
        		String cantickmoney = getItemValue(row,"cantickmoney");
        		
				// Rejects a value whose sign differs from the open amount, for example -50 against
				// 200. The money, quantity and select flag are cleared and focus returns to the
				// cell.
				if(!amountSignsMatch(tmpstr,cantickmoney)) {
					//如果有一个为负的，那么两个必须同时为负
					infoMessage("错误","第"+(row+1)+"行，'本次收款金额'和'可收款金额'的正负号必须相同！");
	    			setItemValue(row,"thistickmoney","");
	    			setItemValue(row,"thistickqty","");
	    			clearSelectFlag(row);
	    			setFocus("thistickmoney");

	    			return;								
				}

				//更改过收款金额
                if(compareAmounts(tmpstr,cantickmoney) > 0) {
                	infoMessage("提示","第"+(row+1)+"行，本次收款金额大于可收款的金额，请重新输入");
        			setItemValue(row,"thistickmoney","");
        			setItemValue(row,"thistickqty","");
        			clearSelectFlag(row);
        			setFocus("thistickmoney");
        			return;
                }
    		}  		
    		// The quantity is money divided by unit price at scale 6. For example, 150 / 12.5
    		// gives 12.
    		setItemValue(row,"thistickqty",DecimalHelper.divide(value,getItemValue(row,"unitprice"),6));
			if(DecimalHelper.toDec(value).compareTo(DecimalHelper.toDec("0")) == 0) {
				clearSelectFlag(row);
			}
			else {
				// A non-zero amount selects this line and also the current master row.
				mdemodel.getDetailModel().setItemValue(row,"selectflag","1");
    		    mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(),"selectflag","1");
    		    mdemodel.getMasterModel().setdbStatus(mdemodel.getMasterModel().getRow(),0);
			}
    		// The sums and table are refreshed before calcMoney so the new amount shows in the
    		// grid and in the totals.
    		sumdbmodel.fireDatachanged();  
    		tableChanged(row);
			calcMoney();
    	}	

    	// The checks above return early on failure, so this runs only for other columns or for
    	// accepted amounts.
    	super.on_itemvaluechange(row,columnid,value);
    }

    /**
     * Unselects the line, and unselects the current master row as well once no detail line is left
     * selected.
     */
    private void clearSelectFlag(int row) {
		mdemodel.getDetailModel().setItemValue(row,"selectflag","0");
		boolean hasSelect = false;
		for (int j = 0; j < mdemodel.getDetailModel().getRowCount(); j++) {
			if("1".equals(mdemodel.getDetailModel().getItemValue(j,"selectflag"))) {
				hasSelect = true;
				break;
			}
	    }
	    if(!hasSelect) {
	    	mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(),"selectflag","0");
			mdemodel.getMasterModel().setdbStatus(mdemodel.getMasterModel().getRow(),0);
	    }
	}
    
    

    /**
     * With a non-zero receipt amount the click allocates the remainder; otherwise it toggles
     * between a full match and no match.
     */
    public void on_doubleclick(int row, int column) {
    	String leftmoney = "0",flag;
    	//已指定本次收款金额时，双击按剩余金额勾兑该明细
    	if(DecimalHelper.toDec(leftmoney=((Bms_sa_rec_tick_mdehov_mde)mdemodel).tickHelper.thisrecmoney.getText())
    		  .compareTo(DecimalHelper.toDec("0")) != 0) { 		
			doCalcMoneyDoubleClick(row,"",false,leftmoney);
    	}
    	else {
    	    if("1".equals(getItemValue(row,"selectflag"))) {
    	    	flag = "0";
    	    }    	    	
    	    else {
    	    	flag = "1";
    	    }

            doDoubleClick(row,flag,false);    	    
        }	
    }
    
    protected void on_retrieved() {
    	super.on_retrieved();
    	//按totalorder升序排序
    	String sortStr = "totalorder:asc";
    	try {
    	  // A failed sort is only printed, and the rows keep their retrieved order.
    	  dbmodel.sort(sortStr);
    	} catch (Exception ex) {
    	  ex.printStackTrace();
    	}
    	
    	for(int i = 0; i < getRowCount(); i++) {
    		// Open amounts are what has not yet been received. For example, goodsqty 10 minus
    		// totalrecqty 4 gives 6, and total_line 500 minus totalrecmoney 320 gives 180.
    		setItemValue(i,"cantickqty",DecimalHelper.sub(getItemValue(i,"goodsqty"),getItemValue(i,"totalrecqty"),6));
    		setItemValue(i,"cantickmoney",DecimalHelper.trimZero(DecimalHelper.sub(getItemValue(i,"total_line"),getItemValue(i,"totalrecmoney"),2)));
    		setdbStatus(i,0);
		}
    		
		tableChanged();
		table.autoSize();
		
		getSumdbmodel().fireDatachanged();
    }
    
    public String getHovOtherWheres(int row, String columnid) {
		// Limits the salerid lookup to the dialog's customer and the logged-in user's entryid;
		// other columns use the default filter.
		if(columnid.equals("salerid")){
			return "customid = " + ((Bms_sa_rec_tick_mdehov_mde)mdemodel).tickHelper.getCustomid()
			     + " and entryid=" + ClientUserManager.getCurrentUser().getEntryid();
		}else
			return super.getHovOtherWheres(row, columnid);
	}
    //明细双击勾兑核心
	public void doDoubleClick(int row,String flag,boolean isfromMaster)
	{
		// Flag "1" copies the open quantity and money into the this-tick columns, and any other
		// flag sets them to zero. A call from the master sets both select flags directly and
		// leaves calcMoney to the caller.
		if( isfromMaster)
		{
			if("1".equals(flag))
			{
				setItemValue(row,"thistickqty",getItemValue(row,"cantickqty"));
				setItemValue(row,"thistickmoney",getItemValue(row,"cantickmoney"));
			}
			else
			{
				setItemValue(row,"thistickqty","0");
				setItemValue(row,"thistickmoney","0");
			}
			mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(),"selectflag",flag);
			mdemodel.getDetailModel().setItemValue(row,"selectflag",flag);
		}
		else
		{
			if("1".equals(flag))  //改选中
			{
				setItemValue(row,"thistickqty",getItemValue(row,"cantickqty"));
				setItemValue(row,"thistickmoney",getItemValue(row,"cantickmoney"));
			}
			else //改不选
			{
				setItemValue(row,"thistickqty","0");
				setItemValue(row,"thistickmoney","0");
			}
			mdemodel.getDetailModel().setItemValue(row,"selectflag",flag);	
			// After an unselect the master flag takes "1" if any line is still selected; otherwise
			// it takes the last line's flag, or "0" when there are no lines.
			if(!flag.equals("1"))
			{//在明细如果全部不选中了，那么主单的selectflag字段也就不选	
				String selectflag = "0";
				for(int j = 0; j < getRowCount(); j++) { 
					selectflag = getItemValue(j,"selectflag");
					if("1".equals(selectflag))
					{
						break;
					}
				}
				mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(),"selectflag",selectflag);	
			}
			else
			{
				mdemodel.getMasterModel().setItemValue(mdemodel.getMasterModel().getRow(),"selectflag","1");	
			}	
		}
		sumdbmodel.fireDatachanged();  
		tableChanged();
		if(!isfromMaster)
			calcMoney();
	}
    
    /**
     * Zero counts as non-negative, so 0 and 100 match while 0 and -5 do not.
     */
    private boolean amountSignsMatch(String amt1, String amt2) {
    	boolean result = false;
    	if(isNonNegative(amt1) && isNonNegative(amt2)) 
    		result = true;
    	else if(!isNonNegative(amt1) && !isNonNegative(amt2)) {
    		result = true;
    	}
    	
    	return result;
    }

	private static boolean isNonNegative(String amt) {
		boolean result = true;
		if(DecimalHelper.toDec(amt).compareTo(DecimalHelper.toDec("0")) >= 0) {
		} else {
			result = false;
		}
		return result;
	}

	// 1: amt1 > amt2
	// 0: amt1 = amt2
	// -1: am1 < amt2
	private int compareAmounts(String amt1, String amt2) {
		// Mixed signs: negative against zero gives 1, zero against negative gives -1, and any
		// other mixed pair keeps 1, which callers treat as too large.
		int result = 1;
		boolean isnonneg1 = isNonNegative(amt1);
		boolean isnonneg2 = isNonNegative(amt2);
		
		if(isnonneg1 && isnonneg2) {
			result = DecimalHelper.toDec(amt1).compareTo(DecimalHelper.toDec(amt2));
		}
		else if(!isnonneg1 && !isnonneg2) {
			result = -(DecimalHelper.toDec(amt1).compareTo(DecimalHelper.toDec(amt2)));
		}
		else if(!isnonneg1 && DecimalHelper.toDec(amt2).compareTo(DecimalHelper.toDec("0")) == 0) {
			result = 1;
		}		
		else if(!isnonneg2 && DecimalHelper.toDec(amt1).compareTo(DecimalHelper.toDec("0")) == 0) {
			result = -1;
		}		
		
		return result;
	}

	protected int on_checkrow(int row, DBTableModel model) {
		//在保存前进行最后验证
    	//本次结算数量必须小于等于可结算数量，特殊情况是都小于0
    	//本次结算数量和可结算数量的正负号必须相同
    	
		String tickqty = getItemValue(row,"thistickqty");
		String cantickqty = getItemValue(row,"cantickqty");
		// Runs the same sign and size rules on quantities before the row is accepted; a zero
		// quantity skips the sign check.
		if(DecimalHelper.toDec(tickqty).compareTo(DecimalHelper.toDec("0")) != 0 && !amountSignsMatch(tickqty,cantickqty)) {
			//如果有一个为负的，那么两个必须同时为负
			errorMessage("错误","第"+(row+1)+"行，'本次结算数量'和'可结算数量'的正负号必须相同！");
			setItemValue(row,"thistickmoney","");

			return -1;								
		}

		if(compareAmounts(tickqty,cantickqty) > 0) {
			infoMessage("提示","第"+(row+1)+"行，本次结算数量大于可结算的数量，请重新输入");
			return -1;
		}		
		
		return  super.on_checkrow(row, model);
	}

	/**
	 * Set by recreateDBModel to the selectflag position in tablecolumns; it stays 0 when that
	 * column is absent.
	 */
	private int selectFlagColumn = 0;
	
	public void recreateDBModel() {
        super.recreateDBModel();
        // Rebuilding the model replaces the columns, so the renderers are installed again on every
        // column except line-number columns.
        for(int i = 0; i < tablecolumns.length; i++) {
        	if("selectflag".equals(tablecolumns[i])) {
        		selectFlagColumn = i;
        		break;
        	}
        }
        TableColumnModel colModel = table.getColumnModel();
        for(int i=0;i<colModel.getColumnCount();i++){
            TableColumn tmpcolumn = colModel.getColumn(i);
            DBColumnDisplayInfo tmpdbcolumndispinfo = (DBColumnDisplayInfo)(formcolumndisplayinfos.elementAt(tmpcolumn.getModelIndex()));              
            if(!tmpdbcolumndispinfo.getColtype().equals("行号")) {                        
                tmpcolumn.setCellRenderer(new SelectCellRenderer(tmpdbcolumndispinfo));
            }
        }        
    	
	}
	
	 final class SelectCellRenderer extends CSteModel.PlainTablecellRender { // 非行号列
		 private static final long serialVersionUID = 8001319514320264076L;
 
		 public SelectCellRenderer(DBColumnDisplayInfo d) {
			 super(d);
		 }
		 
		 public final Component getTableCellRendererComponent(JTable table, Object javaobj, boolean flag, boolean flag1, int i, int j) {
			 Component tmpcomponent = super.getTableCellRendererComponent(table, javaobj, flag, flag1, i, j);
			 // Rows past the model's end get the default rendering, which avoids reading a missing
			 // row.
			 if(i >= Bms_sa_rec_tick_mdehov_detail.this.getRowCount()) {
				 return tmpcomponent;
			 }
			 // Selected lines are painted with the table's selection background; other lines use
			 // getCellColor for the text, or black when it returns null.
			 if("1".equals(Bms_sa_rec_tick_mdehov_detail.this.getItemValue(i,"selectflag"))) {
			 	tmpcomponent.setBackground(table.getSelectionBackground());
			 }else {
			 	Color c = Bms_sa_rec_tick_mdehov_detail.this.getCellColor(i,j);			 	
				 if(c == null) {
				 	tmpcomponent.setForeground(Color.BLACK);
				 }
				 else {
				 	tmpcomponent.setForeground(c);
				 }
			}
			 
			 return tmpcomponent;
		 }
	}

    protected void calcMoney()
    {
    	// Matched money counts only master rows whose selectflag is "1", but the payable total
    	// adds "total" over all master rows. For example, masters of 1000 and 500 with only the
    	// first selected and 300 matched give current 300 and unmatched 1200.
    	BigDecimal tmp = new BigDecimal("0");
    	String tmpselectflag;
    	String totalmoney = "0";//主单中应付款合计 
    	DBTableModel masterDBTableModel = mdemodel.getMasterModel().getDBtableModel();
    	int rowCount = masterDBTableModel.getRowCount();
    	for(int row = 0;row < rowCount;row++) {
    		tmpselectflag = masterDBTableModel.getItemValue(row,"selectflag");
    		totalmoney = DecimalHelper.add(totalmoney,masterDBTableModel.getItemValue(row,"total"),2);
    		if("1".equals(tmpselectflag)) {
    			tmp = tmp.add(mdemodel.getDetaildbmodel(row).sum("thistickmoney"));
    		}   			
    	}

    	((Bms_sa_rec_tick_mdehov_mde)mdemodel).currentAmount.setText(tmp.toPlainString());
    	((Bms_sa_rec_tick_mdehov_mde)mdemodel).unmatchedAmount.setText(new BigDecimal(totalmoney).subtract(tmp).toPlainString());    
    }
    
  //通过收款的明细双击勾兑核心
	protected boolean doCalcMoneyDoubleClick(int row,String platforminfo,boolean ispaying,String rec_total)
	{
		// remaining is rec_total minus the money already matched on selected masters, or
		// platforminfo when paying. A remaining amount above the line's open money matches the
		// whole line and returns false; an equal amount does the same but returns true. A smaller
		// amount matches part of the line. For example, 500 received with 300 matched leaves 200,
		// which goes into a line open for 500.
		boolean returnflag = false;
		String lastmoney = "";
		int masterrow = mdemodel.getMasterModel().getRow();
		String oldmoney =  getItemValue(row,"cantickmoney");
		//如果是选中，那么双击就是去掉勾兑
		if("1".equals(getItemValue(row,"selectflag")))
		{
			doDoubleClick(row,"0",false);
			return true;
		}
		else
		{
			if(!ispaying)
			{
				BigDecimal tmp = new BigDecimal("0");
				for(int i=0;i<mdemodel.getMasterModel().getRowCount();i++)
				{
					if("1".equals(mdemodel.getMasterModel().getItemValue(i,"selectflag")))
					{
						// Moves the master cursor to reach each selected master's detail sums; it
						// is put back at masterrow afterwards so later writes hit the clicked
						// master.
						mdemodel.getMasterModel().setRow(i);
						tmp = tmp.add(mdemodel.getDetailModel().getSumdbmodel().sum("thistickmoney"));
					}						
				}
				mdemodel.getMasterModel().setRow(masterrow);
				lastmoney = DecimalHelper.sub(rec_total,tmp.toPlainString(),2);
			}
			else
			{
				lastmoney = platforminfo;//本次结算金额
			}
			if(DecimalHelper.toDec(lastmoney).compareTo(DecimalHelper.toDec("0")) > 0)
			{			
				if(DecimalHelper.toDec(lastmoney).compareTo(DecimalHelper.toDec(oldmoney)) > 0)
				{//本次金额大于剩余部分如500>200
					doDoubleClick(row,"1",false);
					returnflag = false;					
				}
				else if(DecimalHelper.toDec(lastmoney).compareTo(DecimalHelper.toDec(oldmoney)) == 0)
				{//本次金额等于剩余部分
					returnflag = true;
					doDoubleClick(row,"1",false);					
				}
				else 
				{//本次金额（200）小于剩余部分（500）				
					mdemodel.getDetailModel().setItemValue(row,"thistickmoney",lastmoney);
					// Calls the change handler directly so the partial amount goes through the
					// same checks, quantity calculation and flag updates as a typed value.
					on_itemvaluechange(row,"thistickmoney",lastmoney);
					returnflag = true;
				}			
			}
			else
			{
				// Reports that nothing is left to allocate, with zero or a negative remainder.
				infoMessage("提示","本次指定付款金额：" + (ispaying ? platforminfo : rec_total) + "已经全部勾兑！不能继续付款！");
				returnflag = true;				
			}			
		}
		return returnflag;
	}

}
