/*
 * Backs the detail grid of a sales-return document: it validates rows, fills prices, lots and
 * assessment figures as cells change, and builds return rows from lines of an original sales
 * document. The stored quantity and amount columns hold negative values, while the "1"-suffixed
 * companion columns show the same figures as positive numbers for editing. on_retrieved turns the
 * stored values into the positive companions, and the change handlers turn edited companions back
 * into signed stored values. on_itemvaluechange is the hub: it is called for user edits and is
 * also replayed from gensabackdtl, the batchflag branch and a deferred double-click handler.
 * lastGoodsId is shared across these calls and stops the goods price lookups from repeating for
 * the same goods id.
 */
package com.callebex.npbusi.sales.bms_sales_back;

import com.callebex.entity.client.pub.CompanyOnClient;
import com.callebex.entity.client.pub.LotOnClient;
import com.callebex.gsp.service.GSPHelper;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.pirce.tools.ExamPriceUtil;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.hov.bms_lot_def_hov.Bms_lot_def_hov;

import java.math.BigDecimal;

import javax.swing.SwingUtilities;

/**
 * Detail model tied to a Bms_sales_back_mde master; several methods cast mdemodel to that type, so
 * the model must always be built with one.
 */
public class Bms_sales_back_detail extends CDetailModel {
	/**
	 * Goods id for which the wholesale, resale and assessment prices were last filled; a goodsid
	 * change to this same value skips those lookups, on_new clears it, and gensabackdtl sets it to
	 * each generated row's goods.
	 */
	private String lastGoodsId;

	/**
	 * The positive companion columns and maxbackqty exist only on the client, so they are marked
	 * as non-database columns and are never written back; the stored negative columns carry the
	 * saved values.
	 */
	public Bms_sales_back_detail(CFrame cframe, CMdeModel mdemodel) {
		super(cframe, "销售退货细单", mdemodel);
		DBColumnDisplayInfo tmpcol = getDBColumnDisplayInfo("goodsqty1");
		tmpcol.setDbcolumn(false);
		tmpcol = getDBColumnDisplayInfo("goodsuseqty1");
		tmpcol.setDbcolumn(false);
		tmpcol = getDBColumnDisplayInfo("total_line1");
		tmpcol.setDbcolumn(false);
		tmpcol = getDBColumnDisplayInfo("notaxmoney1");
		tmpcol.setDbcolumn(false);
		tmpcol = getDBColumnDisplayInfo("settleqty1");
		tmpcol.setDbcolumn(false);
		tmpcol = getDBColumnDisplayInfo("settlemoney1");
		tmpcol.setDbcolumn(false);
		tmpcol = getDBColumnDisplayInfo("maxbackqty");
		tmpcol.setDbcolumn(false);
		tmpcol = getDBColumnDisplayInfo("sadtlid1");
		tmpcol.setDbcolumn(false);
	}

	/**
	 * Rows are retrieved from the bms_sabk_dtl_v view.
	 */
	public String getTablename() {
		return "bms_sabk_dtl_v";
	}

	/**
	 * Returns null, so the detail model supplies no save command string of its own.
	 */
	public String getSaveCommandString() {
		return null;
	}
	
	/**
	 * Checks run in order and the first failure shows a message and returns -1: the positive
	 * use-unit and base quantities, a non-negative unit price, the must-pick-original parameter,
	 * the limit on rows from an original sale, the whole-package rule for storage positions and
	 * the batch price; only then does the base check run.
	 */
	protected int on_checkrow(int row, DBTableModel mst) {
		  if (DecimalHelper.toDec(getItemValue(row, "goodsuseqty1")).compareTo(new BigDecimal("0")) <= 0)
	            {
	                infoMessage("提示","使用单位数量不可以为空和零");
	                return -1;
	            }
		  
		  if (DecimalHelper.toDec(getItemValue(row, "goodsqty1")).compareTo(new BigDecimal("0")) <= 0)
            {
              infoMessage("提示","使用单位数量必须大于零");
            	return -1;
            }
		  if(DecimalHelper.toDec(getItemValue(row, "unitprice")).compareTo(new BigDecimal("0")) < 0)
          {
              infoMessage("提示","退货单价不能小于零");
              return -1;
          }
		  
		  // When the master's parameter read through getApvalue is "1", every row must carry the
		  // original sales detail id in sadtlid1, which is set only by gensabackdtl.
		  Bms_sales_back_mde me=(Bms_sales_back_mde)mdemodel;
		  String flag=me.getApvalue("是否必须勾原单");
		  String oldsadtlid=getItemValue(row, "sadtlid1");
		  if(flag.equals("1") && ( "".equals(oldsadtlid) || oldsadtlid==null)){
			    infoMessage("提示","必须勾原单生成销退！");
		        return -1;  
		  }
		  
		
		
		// Applies only to rows generated from an original sale; rows typed by hand have an empty
		// sadtlid1 and no maxbackqty to compare against.
		if(!"".equals(getItemValue(row, "sadtlid1"))){ //不是由原单自动生成的，不走这段
                //判断是否输入了数量，而且数量不能大于最大退货量(退货量和本次退货量是负的，要除-1比较)
		    String input_1=getItemValue(row, "goodsuseqty1");
		    if( "".equals(input_1)){
		        errorMessage("错误","使用单位数量不能为空!");
				return -1;	
		    }
		    String input_2=getItemValue(row, "goodsuseunit");
		    if( "".equals(input_2)){
		        errorMessage("错误","使用单位不能为空!");
				return -1;	
		    }
		    String agree_1=getItemValue(row, "goodsqty1");
		   
		    String agree_3=getItemValue(row, "maxbackqty");
		    
		    // Both values are positive here; for example, maxbackqty 70 with goodsqty1 75 is
		    // rejected, and 70 or less passes.
		    if(DecimalHelper.toDec(agree_1).compareTo(DecimalHelper.toDec(agree_3))>0){
		        infoMessage("提示", "退货数量不能大于可退数量");
		        return -1;
		    }
		}
		
		// A position id of empty or "0" means no position was chosen, so the whole-package rule is
		// skipped.
		String posid =getItemValue(row,"posid");
	    if( posid!=null && !posid.equals("") && !posid.equals("0")){
	        RemotesqlHelper selHelper=new RemotesqlHelper();
	        DBTableModel selDmd=null;
	        String selSql="select * from bms_storer_pos where posid = "+posid;
	        try{
	            selDmd=selHelper.doSelect(selSql,0,1);
				}
				catch (Exception e){
				    e.printStackTrace();
				}
        // A failed query or an unknown position rejects the row without a message; the stack trace
        // is only printed.
        if(selDmd==null || selDmd.getRowCount()<=0){
            return -1;
        }
        String goodsunitflag=selDmd.getItemValue(0, "goodsunitflag");
        if("1".equals(goodsunitflag)){
            //num 退货量
            String num=getItemValue(row, "goodsqty");
            //stand_num 包装量
            String  stand_num=getItemValue(row, "packsize"); 
            // Uses the signed stored quantity, which is fine because only a zero remainder passes:
            // packsize 12 with goodsqty -24 gives remainder 0 and passes, while -25 gives -1 and
            // is rejected.
            if( DecimalHelper.toDec(num).remainder(DecimalHelper.toDec(stand_num)).compareTo(new BigDecimal("0"))!=0){  
                 
                infoMessage("提示", "第"+(row+1)+"行细单，整件货位的数量必须是整件！");
                return -1;
            
            }
        }
    }
	    
	  //是否制定批次价，并且是否填写批次价
	    if("1".equals(getItemValue(row, "batchflag"))){
	    	// When the batch flag is "1", an empty batch price blocks the row, because the batch
	    	// price then serves as the assessment price.
	    	String batchprice = getItemValue(row, "batchprice");
	    	if(batchprice==null || "".equals(batchprice)){
	        	infoMessage("提示", "制定批次价，数据项【含税批次价】必填！");
	    		return -1;
	    	}
	    }
        
		// The result of the base class check becomes the row's final result.
		return super.on_checkrow(row, mst);
	}

	
	
    /**
     * A new row starts with the settle, stock, storage, sales-out and correct flags at "0" and
     * takes its goods status from a master parameter.
     */
    protected int on_new(int l){
        setItemValue(l, "settleflag", "0");
        setItemValue(l, "stioflag", "0");
        setItemValue(l, "skioflag", "0");
        setItemValue(l, "saoutflag", "0");
        setItemValue(l,"correctflag","0");
        Bms_sales_back_mde temp=(Bms_sales_back_mde)mdemodel;
        setItemValue(l, "goodsstatus", temp.getApvalue("缺省货品状态"));
        // Cleared so that the first goods chosen on the new row always runs the price lookups,
        // even when it equals the goods on the previous row.
        lastGoodsId = null;
        return super.on_new(l);
    }

    /**
     * Dispatches on the changed column: the lotno block runs first and may return early, then a
     * single if/else chain handles goods, quantities, units, price, original detail, settlement,
     * storage, batch and batch-price changes, and most paths end in the base class handler.
     */
    protected void on_itemvaluechange(int r, String item, String value) {
        if("lotno".equals(item)){
            String goodsid=getItemValue(r,"goodsid");
            // An empty lot number clears every lot attribute and returns at once, skipping the
            // lookups below.
            if(value==null || "".equals(value) || value.length()==0){
                setItemValue(r,"lotid","");
                setItemValue(r,"proddate","");
                setItemValue(r,"invaliddate","");
                setItemValue(r,"approvedocno","");
                setItemValue(r,"killlotno","");
                setItemValue(r,"killdate","");
                setItemValue(r,"printset","");
                setItemValue(r,"checkno","");
                setItemValue(r,"synchronizedapprovetogoods","");
                super.on_itemvaluechange(r, item, value);
                return;
            }   
            // A lot cannot be resolved without goods, so the typed lot number is cleared and the
            // user is asked to choose goods first.
            if(goodsid==null || "".equals(goodsid)){
                infoMessage("提示", "请先选择货品");
                setItemValue(r,"lotno","");
                super.on_itemvaluechange(r, item, value);
                return;
            }
            // Counts the existing lots for the goods; this reads goodsid from the detail model's
            // current row, which is the same row as r when the user is typing into the grid.
            String batchNoCount=this.getBatchNoCount(value);
            
            setItemValue(r,"lotid","");
            setItemValue(r,"proddate","");
            setItemValue(r,"invaliddate","");
            setItemValue(r,"approvedocno","");
            setItemValue(r,"killlotno","");
            setItemValue(r,"killdate","");
            setItemValue(r,"printset","");
            setItemValue(r,"checkno","");
            setItemValue(r,"synchronizedapprovetogoods","");
            
            //该货品没有记录
            if("0".equals(batchNoCount)){
                // No lot with this number exists for the goods, so production and expiry dates are
                // derived by LotOnClient and lotid stays empty, leaving the lot to be created
                // later.
                LotOnClient lot=new LotOnClient(null,value,goodsid);
                lot.autoGenProdAndInvalidDate();
                setItemValue(r,"proddate",lot.getProdDate());
                setItemValue(r,"invaliddate",lot.getInvalidDate());
                setItemValue(r,"killdate",NpbusiDBHelper.getSysdate());
                setItemValue(r,"lotid","");  
            }else{
                // One or more lots match, so a selection dialog is opened with the goods and the
                // typed value as a LIKE pattern; quotes are doubled so the value stays inside the
                // literal, and a count query failure also lands here because its result is ""
                // rather than "0".
                Bms_lot_def_hov hov=new Bms_lot_def_hov();
                DBTableModel returnedModel=null;
                String addItem="";
                if(value!=null && !value.trim().isEmpty()){
                    addItem=" and lotno like '"+value.replace("'", "''")+"'";
                }else{
                    addItem=" and trim(lotno) is null";
                }
                
                returnedModel=hov.showDialog(frame,"选择批号","","","goodsid = "+goodsid+addItem);
                // Cancelling the dialog returns focus to lotno and returns without calling the
                // base handler, leaving the lot attributes cleared.
                if(returnedModel==null){
                    this.setFocus("lotno");
                    return;
                }else{
                    setItemValue(r,"lotno",returnedModel.getItemValue(0,"lotno"));
                    setItemValue(r,"lotid",returnedModel.getItemValue(0,"lotid"));
                    setItemValue(r,"invaliddate",returnedModel.getItemValue(0,"invaliddate"));
                    setItemValue(r,"proddate",returnedModel.getItemValue(0,"proddate"));
                    setItemValue(r,"approvedocno",returnedModel.getItemValue(0,"approvedocno"));
                    setItemValue(r,"checkno",returnedModel.getItemValue(0,"checkno"));
                    setItemValue(r,"killdate",returnedModel.getItemValue(0,"killdate"));
                    setItemValue(r,"killlotno",returnedModel.getItemValue(0,"killlotno"));
                    setItemValue(r,"printset",returnedModel.getItemValue(0,"printset"));
                    
                }
            }
        }
        
    	// These three context values are read for every column change but are used only by the
    	// goodsid and batch branches; customid is taken from the master's entryid column.
    	String entryid  =    ClientUserManager.getCurrentUser().getEntryid();
	    String customid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "entryid");
	    String salesdeptid =mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "salesdeptid"); 
	    DBTableModel price_table=null;
	    // Runs only when the goods id actually changes; setting the same goods again, as the
	    // deferred double-click replay or gensabackdtl rows do, falls through the chain without
	    // repeating the queries.
	    if("goodsid".equals(item) && !"".equals(value) && (lastGoodsId == null || !value.equals(lastGoodsId) )){
	    	lastGoodsId = value; 
	    	//存入物价批次
   		    setItemValue(r, "batchid", "");  //存储批次
	        setItemValue(r, "batchno", "");  //存储批号
	        
	        String wholesaleprice = ""; //批发价 
		    String resaleprice = ""; //零售价 
		    
		    // Fills wholesaleprice from the price type whose wholeresaleflag is 1; a failed or
		    // empty query leaves the value as an empty string.
		    String wholesale_price ="select price from pub_price_type a,bms_entry_goods_price b "+
            "where a.priceid=b.priceid and a.wholeresaleflag=1 "+
            "and b.goodsid="+value+" and b.entryid="+entryid;
            RemotesqlHelper helpwhole = new RemotesqlHelper();
            
            try{
            	price_table = helpwhole.doSelect(wholesale_price, 0, 1);
            }catch( Exception e){
            	e.printStackTrace();            	
            }
            if(price_table!=null && price_table.getRowCount() > 0)
            	wholesaleprice = price_table.getItemValue(0, "price");
            
            // The same lookup for the price type whose wholeresaleflag is 13 fills resaleprice;
            // price_table is reset so that a failed second query cannot reuse the first result.
            String resale_price ="select price from pub_price_type a,bms_entry_goods_price b "+
            "where a.priceid=b.priceid and a.wholeresaleflag=13 "+
            "and b.goodsid="+value+" and b.entryid="+entryid;
            price_table = null;
            try{
            	price_table = helpwhole.doSelect(resale_price, 0, 1);
            }catch( Exception e){
            	e.printStackTrace();            	
            }
            if(price_table!=null && price_table.getRowCount() > 0)
            	resaleprice = price_table.getItemValue(0, "price");
		    
		    setItemValue(r,"wholesaleprice",wholesaleprice);
		    setItemValue(r,"resaleprice",resaleprice);
		    
	    	String examprice,examprofit;
			try{
				//是否单据生成
				if(!"".equals(getItemValue(r, "salesdtlid"))){
					// Rows that already carry a sales detail id keep their assessment figures, and
					// this return also skips the base handler and the unit copy below.
					return;
				}  
				// The assessment profit uses the positive quantity and the unit price; any failure
				// shows an error and leaves the earlier examprice and examprofit untouched.
				examprice = ExamPriceUtil.getExamPrice(ExamPriceUtil.BMS,customid,salesdeptid,getItemValue(r, "goodsid"));
				examprofit = ExamPriceUtil.getExamProfit(getItemValue(r, "goodsqty1"),getItemValue(r, "unitprice"),examprice);
				
			}catch(Exception err){
				errorMessage("错误","获取考核价失败");
				err.printStackTrace();
				return;
			}
			
			setItemValue(r, "examprice", examprice);
			setItemValue(r, "examprofit", examprofit);
			
			// Edits are committed before the base handler runs; the base unit is then copied into
			// the use unit of the current row, so that a new goods line starts with a ratio of 1.
			this.commitEdit();
        	super.on_itemvaluechange(r, item, value);
        	String goodsunit = getItemValue(this.getRow(),"goodsunit");
    	    setItemValue(this.getRow(),"goodsuseunit",goodsunit);
    	    return;
    	    
	    }else if("goodsuseqty1".equals(item) && !"".equals(value) ){
	    	String useunit=getItemValue(r, "goodsuseunit");
	    	String ratio = "";
	    	// A unit without "(" counts as ratio 1, so the base and use quantities are equal.
	    	if(useunit.indexOf("(")==-1){
	    		ratio = "1";
	    	}else{
	    		ratio = useunit.substring(useunit.indexOf("(")+1,useunit.indexOf(")"));
	    	}
	    	String goodsqty1 = DecimalHelper.multi(value,ratio, 6);
	    	setItemValue(r,"goodsqty1",goodsqty1);
	    	setItemValue(r,"goodsqty",DecimalHelper.multi("-1", goodsqty1, 6));
	    	setItemValue(r,"goodsuseqty",DecimalHelper.multi(value,"-1", 6));
	    	recalcAmounts(r);
	    	String examprofit = ExamPriceUtil.getExamProfit(getItemValue(r, "goodsqty1"),getItemValue(r, "unitprice"),getItemValue(r, "examprice"));
	    	setItemValue(r, "examprofit", examprofit);
	    }else if("goodsuseqty1".equals(item) && "".equals(value) ){
	    	// Clearing the use-unit quantity zeroes both base quantities so that the amounts
	    	// recompute to zero; goodsuseqty itself is left unchanged.
	    	setItemValue(r,"goodsqty1","0");
	    	setItemValue(r,"goodsqty","0");
	    	recalcAmounts(r);
	    }else if("goodsuseunit".equals(item) && !"".equals(value) ){
	    	// Changing the unit keeps the typed use quantity and rescales only the base
	    	// quantities; for example, 3 with "pack(6)" gives goodsqty1 18 and goodsqty -18.
	    	String useqty = getItemValue(r, "goodsuseqty1");
	    	String ratio ="";
	    	if(value.indexOf("(")==-1){
	    		ratio="1";
	    	}else{
	    		ratio = value.substring(value.indexOf("(")+1,value.indexOf(")"));
	    	}
	    	String goodsqty1 = DecimalHelper.multi(useqty,ratio, 6);
	    	setItemValue(r,"goodsqty1",goodsqty1);
	    	setItemValue(r,"goodsqty",DecimalHelper.multi("-1", goodsqty1, 6));
	    	recalcAmounts(r);
	    	String examprofit = ExamPriceUtil.getExamProfit(getItemValue(r, "goodsqty1"),getItemValue(r, "unitprice"),getItemValue(r, "examprice"));
	    	setItemValue(r, "examprofit", examprofit);
	    }else if( item.equals("unitprice")){
	    	// A price change recomputes the line amounts and then the profit against the current
	    	// examprice.
	    	recalcAmounts(r);	
	    	String examprofit = ExamPriceUtil.getExamProfit(getItemValue(r, "goodsqty1"),getItemValue(r, "unitprice"),getItemValue(r, "examprice"));
	    	setItemValue(r, "examprofit", examprofit);
	    
	    }else if("sadtlid1".equals(item) && !"".equals(value)){
	    	//当是根据单据生成的退货单时获取出货信息
	    	DBTableModel price_infotime=null; 
	    	// For a row tied to an original sales detail, reads the first stock in/out detail
	    	// whose document has source table 2 and that source id, and copies its batch,
	    	// position, goods status and lot onto the return row; no match leaves the fields as
	    	// they were.
	    	String limit_price_sql_4=	 " select a.batchid,a.lotid,a.posid,a.goodsstatusid from bms_st_io_dtl a,bms_st_io_doc b where a.inoutid = b.inoutid and b.sourcetable = 2 and b.sourceid ="+value+" ";
	            RemotesqlHelper  helpbatch4 = new RemotesqlHelper();
	            try{
	           	price_infotime = helpbatch4.doSelect(limit_price_sql_4, 0, 1);
	            }catch( Exception e){
	           	e.printStackTrace();       	
	           }
		    	 if(price_infotime != null && price_infotime.getRowCount() > 0){

	 				setItemValue(r, "batchid", price_infotime.getItemValue(0, "batchid"));
	 				setItemValue(r, "posid", price_infotime.getItemValue(0, "posid"));
	 				setItemValue(r, "goodsstatusid", price_infotime.getItemValue(0, "goodsstatusid"));
	 				setItemValue(r, "lotid", price_infotime.getItemValue(0, "lotid"));
	 			}
	    }else if("settleqty1".equals(item)){
	    	// The settled quantity is stored negated at six places, and the settled money is
	    	// stored negated at two places.
	    	setItemValue(r,"settleqty",DecimalHelper.multi("-1", getItemValue(r, "settleqty1"), 6));
	    }else if("settlemoney1".equals(item)){
	    	setItemValue(r,"settlemoney",DecimalHelper.multi("-1", getItemValue(r, "settlemoney1"), 2));
	    }else if("storageid".equals(item)){
	        // Any previously chosen position belongs to the old storage, so it is cleared.
	        setItemValue(r,"posno","");
	    }else if("batchid".equals(item) && !"".equals(value)){
	    	try{
		    	String batchid = getItemValue(r, "batchid");
		    	//首先看价格定义的是否是批发　
			    String price_type_flag ="select p.wholeresaleflag from pub_price_type p,bms_examine_prtype_def e "+
			    " where p.priceid = e.exampriceid  and e.companyid = "+salesdeptid;

		        RemotesqlHelper  help45 = new RemotesqlHelper();
		        DBTableModel price_table45= help45.doSelect(price_type_flag,0,1);
		        // Without an assessment price type for the sales department, the handler returns
		        // early and the base handler is not called.
		        if(price_table45 == null || price_table45.getRowCount()==0)
		        	return;
		        
		        
		     //判断是否制定批次价
		        if("9".equals(price_table45.getItemValue(0, "wholeresaleflag")) && !"1".equals(getItemValue(r, "batchflag"))){
				     //获取批次价信息
			        //成本价为考核价
			        String limit_price_sql_ = "select b.unitprice from bms_batch_def b where b.batchid = "+batchid;
			        System.err.println("batchSql-"+limit_price_sql_);
		            RemotesqlHelper  batch_help = new RemotesqlHelper();
		            // When that price type's wholeresaleflag is 9 and no batch price is set, the
		            // batch definition's unit price becomes examprice and the profit is
		            // recomputed; query errors show the assessment-price error and return.
		            DBTableModel batch_table= batch_help.doSelect(limit_price_sql_,0,1);
		            if(batch_table != null && batch_table.getRowCount() !=0){
		            	String unitprice = batch_table.getItemValue(0, "unitprice");
		            	setItemValue(r, "examprice", unitprice);
		            	String examprofit = ExamPriceUtil.getExamProfit(getItemValue(r, "goodsqty1"),getItemValue(r, "unitprice"),getItemValue(r, "examprice"));
		            	setItemValue(r, "examprofit", examprofit);
		            }
		        }     	
	    	}catch(Exception err){
	    		errorMessage("错误","获取考核价失败");
	    		err.printStackTrace();
	    		return;	    		
	    	}
	    }else if("batchflag".equals(item)){
	    	// Turning the batch flag on with a flag-9 assessment type makes the typed batch price
	    	// the assessment price, even if batchprice is still empty.
	    	if("1".equals(getItemValue(r, "batchflag"))){
		    	try{
			    	String batchid = getItemValue(r, "batchid");
			    	//首先看价格定义的是否是批发　
				    String price_type_flag ="select p.wholeresaleflag from pub_price_type p,bms_examine_prtype_def e "+
				    " where p.priceid = e.exampriceid  and e.companyid = "+salesdeptid;

			        RemotesqlHelper  help45 = new RemotesqlHelper();
			        DBTableModel price_table45= help45.doSelect(price_type_flag,0,1);
			        if(price_table45 == null || price_table45.getRowCount()==0)
			        	return;
			     //判断是否制定批次价
			        if("9".equals(price_table45.getItemValue(0, "wholeresaleflag"))){
			        	String click_batchprice = getItemValue(r, "batchprice");
			        	String examprofit = ExamPriceUtil.getExamProfit(getItemValue(r, "goodsqty1"),getItemValue(r, "unitprice"),click_batchprice);
			        	setItemValue(r, "examprice", click_batchprice);
			     		setItemValue(r, "examprofit", examprofit);
			        }
			        
			     
		    	}catch(Exception err){
		    		errorMessage("错误","获取考核价失败");
		    		err.printStackTrace();
		    		return;	    		
		    	}
	    	}
	    	// Turning it off replays a batchid change so that examprice falls back to the batch
	    	// definition's unit price.
	    	if("0".equals(getItemValue(r, "batchflag"))){
	    		on_itemvaluechange(r, "batchid", getItemValue(r, "batchid"));
	    	}
	    	
	    }else if("batchprice".equals(item) && !"".equals(value)){
	    	// A new batch price takes effect only while the batch flag is "1" and the department's
	    	// assessment type has wholeresaleflag 9.
	    	if("1".equals(getItemValue(r, "batchflag"))){
		    	try{
			    	String batchid = getItemValue(r, "batchid");
			    	//首先看价格定义的是否是批发　
				    String price_type_flag ="select p.wholeresaleflag from pub_price_type p,bms_examine_prtype_def e "+
				    " where p.priceid = e.exampriceid  and e.companyid = "+salesdeptid;

			        RemotesqlHelper  help45 = new RemotesqlHelper();
			        DBTableModel price_table45= help45.doSelect(price_type_flag,0,1);
			        if(price_table45 == null || price_table45.getRowCount()==0)
			        	return;

			     //判断是否制定批次价
			        if("9".equals(price_table45.getItemValue(0, "wholeresaleflag"))){
			        	String click_batchprice = getItemValue(r, "batchprice");
			        	setItemValue(r, "examprice", click_batchprice);
			     		String examprofit = ExamPriceUtil.getExamProfit(getItemValue(r, "goodsqty1"),getItemValue(r, "unitprice"),getItemValue(r, "examprice"));
			    		setItemValue(r, "examprofit", examprofit);
			        }
			        
			     
		    	}catch(Exception err){
		    		errorMessage("错误","获取考核价失败");
		    		err.printStackTrace();
		    		return;	    		
		    	}
	    	}
	    	
	    }
		
		// Reached by every path that did not return early, including lotno changes whose lot was
		// resolved.
		super.on_itemvaluechange(r, item, value);
    }
    
    // 根据条件检查是否要触发hov
    public boolean canInvokehov(String item) {
        // Lookup dialogs for batch number and lot number require goods on the current row, and the
        // position dialog requires a storage; otherwise the decision is left to the base class.
        if ("batchno".equals(item)) {
            String goodsid=this.getItemValue(this.getRow(), "goodsid");
            System.err.print(goodsid);
            if (goodsid == null || "".equals(goodsid)) {
                infoMessage("提示", "请先选择货品再选择批号");
                return false;
            }
        }

        if (item.equals("lotno")) {
            String goodsid = getItemValue(mdemodel.getDetailModel()
                    .getRow(), "goodsid");
            if (goodsid == null || goodsid.equals(""))
                return false;
        }
        if (item.equals("posno")) {
            String storageid = getItemValue(mdemodel.getDetailModel()
                    .getRow(), "storageid");
            if (storageid == null || storageid.equals(""))
                return false;

        }

        return super.canInvokehov(item);

    }

    // 根据条件查询，展示hov
    public int on_hov(int row, String columnName, DBTableModel returnedModel) {
        // Goods picked through opcode get the customer's default price for the current entry,
        // either customer-specific or generic, filled into the current row.
        super.on_hov(row, columnName, returnedModel);
        DBTableModel priceModel = null;
        RemotesqlHelper helper = new RemotesqlHelper();
        if (columnName.equals("opcode")) {
            String goodsid = returnedModel.getItemValue(0, "goodsid");
            String customid = mdemodel.getMasterModel().getItemValue(
                    mdemodel.getMasterModel().getRow(), "customid");
            String entryid = ClientUserManager.getCurrentUser().getEntryid();
            // The price view is outer-joined to the company definition view on priceid, but
            // b.companyid is also filtered to the customer.
            String sql = "select * from bms_sa_goods_price_v a,PUB_COMPANY_TO_definfo_v b "
                   +" where  (a.customid is null or a.customid =" + customid
                   +")  and a.goodsid ="+goodsid + "and a.entryid="+entryid+" and a.priceid=b.priceid(+) and b.companyid="+customid;
            try {
                priceModel = helper.doSelect(sql, 0, 1);
                if (priceModel != null && priceModel.getRowCount() > 0) {
                    this.setItemValue(this.getRow(), "priceopcode",
                            priceModel.getItemValue(0, "priceopcode"));
                    this.setItemValue(this.getRow(), "pricename", priceModel
                            .getItemValue(0, "pricename"));
                    this.setItemValue(this.getRow(), "unitprice", priceModel
                            .getItemValue(0, "price"));
                    this.setItemValue(this.getRow(), "priceid", priceModel
                            .getItemValue(0, "priceid"));
                } else {
                    this.setItemValue(this.getRow(), "priceopcode", "");
                    this.setItemValue(this.getRow(), "pricename", "");
                    this.setItemValue(this.getRow(), "unitprice", "");
                    this.setItemValue(this.getRow(), "priceid", "");
                    this.infoMessage("提示", "货品没有定义默认价格，请先定义价格。");
                }

            } catch (Exception err) {
                err.printStackTrace();
            }

            // A new goods item invalidates any lot chosen for the previous one, so the lot number,
            // lot id and expiry are cleared.
            this.setItemValue(row, "lotno", "");
            this.setItemValue(row, "lotid", "");
            this.setItemValue(row, "invaliddate", "");

        }

        return super.on_hov(row, columnName, returnedModel);
    }

    /**
     * Builds the extra goods filter for the opcode dialog: " and " followed by the GSP goods
     * conditions for the entry, then the condition text returned by sendLimitCheck for the
     * customer as a type-2 company; any failure shows an error and returns "", which drops all of
     * these conditions.
     */
    private String getSupplierScopeWhere() {
        String supplierScopeWhere = "";
        Bms_sales_back_mde master = (Bms_sales_back_mde) this.mdemodel;
        String entryid = master.getEntryid();
        int masterRow = mdemodel.getMasterModel().getRow();
        String customid = mdemodel.getMasterModel().getItemValue(
                masterRow, "customid");
        CompanyOnClient supplierOnClient = new CompanyOnClient(customid);
        supplierOnClient.setCompanyType(2);
        String wheres = GSPHelper.getGoodsOtherWheresOnHov(entryid,"pub_goods_dtl_hov_v", "goodsid", true, false);
        supplierScopeWhere = supplierScopeWhere+" and "+wheres;
        try {
            // The limit-check text is appended directly, so it must begin with its own connector.
            supplierScopeWhere = supplierScopeWhere + supplierOnClient.sendLimitCheck("3",entryid);
        } catch (Exception err) {
            this.errorMessage("获取供应商经营范围、类别时错误", err.getMessage());
            return "";
        }

        return supplierScopeWhere;
    }

    // 取出用于hov的过滤条件
    public String getHovOtherWheres(int row, String colName) {
        // Goods whose accflag is 5 are left out of the goods dialog, with nvl treating a null
        // accflag as 0.
        if ("opcode".equals(colName)) {
            String addwhere=this.getSupplierScopeWhere();
            String goodsWheres = "nvl(accflag,0)<>5 " + addwhere;

            return goodsWheres;
        }
        if ("batchno".equals(colName)) {
            return " goodsid = " + this.getItemValue(row, "goodsid");
        }
        if (colName.equals("lotno")) {
            String goodsID = this.getItemValue(row, "goodsid");
            // Missing goods returns "1=2" so the lot dialog lists nothing; otherwise lots are
            // filtered by goods id.
            if (goodsID == null || goodsID.equals(""))
                infoMessage("提示", "请先录入货品!");
            else
            	return "goodsid=" + goodsID;
            	
            return "1=2";
        }
        if (colName.equals("posno")) {
                    	// Positions are limited to storehouses of the physical store that owns the
                    	// row's storage.
                    	String storageID = getItemValue(row, "storageid");
                    	return "sthouseid in (select sthouseid from bms_st_storehouse where storerid=(select  phystoreid from bms_st_def where storageid="+ storageID + "))";
             
        }

        if (colName.equals("priceopcode")) {
            String customid = mdemodel.getMasterModel().getItemValue(
                    mdemodel.getMasterModel().getRow(), "customid");
            String goodsid = getItemValue(row, "goodsid"); // 货品id
            // Price choices are those for this customer or for no customer, for the row's goods
            // and the master's entry.
            return "(customid is null or customid = " + customid + ") "
                    + "and goodsid = " + goodsid + " and entryid="+((Bms_sales_back_mde) mdemodel).getEntryid();
        }
        if( colName.equals("storageopcode")){
            
            String entryid = ((Bms_sales_back_mde)this.mdemodel).getEntryid();          
            String where= " procflag = 2 and  exists (select storageid from bms_st_def where entryid =  "+entryid+" and "+
                " bms_st_def.storageid=bms_st_def_v.storageid ) "; 
            return where;
        }
        // An empty column name gets a filter on the current row's goods and goods detail, or batch
        // 0.
        if( "".equals(colName) ){
        	String goodsid= getItemValue(this.getRow(), "goodsid");
        	String goodsdtlid = getItemValue(this.getRow(), "goodsdtlid");
            return "(goodsid="+goodsid+" and goodsdtlid="+goodsdtlid+") or batchid = 0"; 
        }
        return super.getHovOtherWheres(row, colName);
    }

    // 根据数量和单价算出其他的价格信息
    private void recalcAmounts(int row) {
        // Computes the positive line total and the amount before tax from unitprice and goodsqty1,
        // then stores the negated copies.
        String entrance=(mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"exchange"));
        String unitprice=getItemValue(row, "unitprice");
        String goodsqty1=getItemValue(row, "goodsqty1");
        String taxrate=getItemValue(row, "taxrate");
        // A master exchange value other than empty, "0" or "0.0000" scales the price: with
        // exchange 7 and price 10, the price used becomes 70.
        if(!entrance.equals("") && !entrance.equals("0") && !entrance.equals("0.0000")) 
        	unitprice=DecimalHelper.multi(unitprice, entrance,10);
        String total_line=DecimalHelper.multi(unitprice,goodsqty1,2);
        // For price 10, quantity 36 and tax rate 0.13, the total is 360.00 and the amount before
        // tax is 360 / 1.13 = 318.58, stored as -360.00 and -318.58.
        String notaxmoney=DecimalHelper.divide(total_line , DecimalHelper.add("1", taxrate,10),2);
        setItemValue(row, "total_line1", total_line);
        setItemValue(row, "total_line",DecimalHelper.multi("-1", total_line,2));
        setItemValue(row, "notaxmoney1", notaxmoney);
        setItemValue(row, "notaxmoney",DecimalHelper.multi("-1", notaxmoney,2));
    }
    
    //订单查询出来的货品明细，生成到退货单明细
    public void gensabackdtl(int[] rows, DBTableModel sadtlHovModel){
    	// Appends one return row for each selected row of the original-sales dialog model, copying
    	// goods, price, lot, storage and assessment data, then refreshes the table once at the
    	// end.
    	DBTableModel dtl = getDBtableModel();
    	String info="";
    	for (int i = 0; i < rows.length; i++) {
    		// The gift information is queried by the sales id on each selected row, so rows from
    		// the same sale repeat the message.
    		info=queryGiftInfo(sadtlHovModel.getItemValue(rows[i], "salesid"));
    		if(info!=null&&info.length()>0)
                this.infoMessage("提示", "原销售总单附带赠品信息如下：\n"+info);
    		// The returnable quantity is the sold quantity minus what was already returned; for
    		// example, sold 100 and returned 30 gives 70, which also becomes the default return
    		// quantity in both use and base units.
    		String maxbackqty=DecimalHelper.sub(sadtlHovModel.getItemValue(rows[i], "goodsqty"),sadtlHovModel.getItemValue(rows[i], "backQty"),6);
			int row = dtl.getRowCount();
			dtl.appendRow();
			dtl.setItemValue(row, "storagename",sadtlHovModel.getItemValue(rows[i],"storagename"));
			dtl.setItemValue(row, "opcode",sadtlHovModel.getItemValue(rows[i],"opcode"));
			dtl.setItemValue(row, "goodsno",sadtlHovModel.getItemValue(rows[i],"goodsno"));
			dtl.setItemValue(row, "goodsname",sadtlHovModel.getItemValue(rows[i],"goodsname"));
			dtl.setItemValue(row, "currencyname",sadtlHovModel.getItemValue(rows[i],"currencyname"));
			dtl.setItemValue(row, "goodsunit",sadtlHovModel.getItemValue(rows[i],"goodsunit"));
			dtl.setItemValue(row, "goodsuseunit",sadtlHovModel.getItemValue(rows[i],"goodsunit"));
	        dtl.setItemValue(row, "goodstype",sadtlHovModel.getItemValue(rows[i],"goodstype"));
	        dtl.setItemValue(row, "prodarea",sadtlHovModel.getItemValue(rows[i],"prodarea"));
	        dtl.setItemValue(row, "factoryname",sadtlHovModel.getItemValue(rows[i],"factoryname"));
	        dtl.setItemValue(row, "packname",sadtlHovModel.getItemValue(rows[i],"packname"));
        	dtl.setItemValue(row, "packsize",sadtlHovModel.getItemValue(rows[i],"packsize"));
        	dtl.setItemValue(row, "taxrate",sadtlHovModel.getItemValue(rows[i],"taxrate"));
        	dtl.setItemValue(row, "maxbackqty",maxbackqty);
        	dtl.setItemValue(row, "goodsqty1",maxbackqty);
			dtl.setItemValue(row, "goodsqty", DecimalHelper.multi(maxbackqty,"-1",6));
			dtl.setItemValue(row, "goodsuseunit",sadtlHovModel.getItemValue(rows[i],"goodsuseunit"));
			dtl.setItemValue(row, "goodsuseqty1",maxbackqty);
			dtl.setItemValue(row, "goodsuseqty",DecimalHelper.multi(maxbackqty,"-1",6));
			dtl.setItemValue(row, "priceopcode",sadtlHovModel.getItemValue(rows[i],"priceopcode"));
			dtl.setItemValue(row, "pricename",sadtlHovModel.getItemValue(rows[i],"pricename"));
			dtl.setItemValue(row, "unitprice",sadtlHovModel.getItemValue(rows[i],"unitprice"));
			dtl.setItemValue(row, "total_line1",sadtlHovModel.getItemValue(rows[i],"total_line"));
			dtl.setItemValue(row, "total_line",DecimalHelper.multi(sadtlHovModel.getItemValue(rows[i],"total_line"),"-1",2));
			dtl.setItemValue(row, "discount",sadtlHovModel.getItemValue(rows[i],"discount"));
			dtl.setItemValue(row, "notaxmoney1",sadtlHovModel.getItemValue(rows[i],"notaxmoney"));
			dtl.setItemValue(row, "notaxmoney",DecimalHelper.multi(sadtlHovModel.getItemValue(rows[i],"notaxmoney"),"-1",2));
			dtl.setItemValue(row, "timepricename",sadtlHovModel.getItemValue(rows[i],"timepricename"));
			dtl.setItemValue(row, "timeprice",sadtlHovModel.getItemValue(rows[i],"timeprice"));
			dtl.setItemValue(row, "wholesaleprice",sadtlHovModel.getItemValue(rows[i],"wholesaleprice"));
			dtl.setItemValue(row, "resaleprice",sadtlHovModel.getItemValue(rows[i],"resaleprice"));
			dtl.setItemValue(row, "lastpricename",sadtlHovModel.getItemValue(rows[i],"lastpricename"));
			dtl.setItemValue(row, "lastunitprice",sadtlHovModel.getItemValue(rows[i],"lastunitprice"));
			dtl.setItemValue(row, "allowbackflag",sadtlHovModel.getItemValue(rows[i],"allowbackflag"));
			dtl.setItemValue(row, "batchno",sadtlHovModel.getItemValue(rows[i],"batchno"));
			dtl.setItemValue(row, "lotno",sadtlHovModel.getItemValue(rows[i],"lotno"));
			dtl.setItemValue(row, "invaliddate",sadtlHovModel.getItemValue(rows[i],"invaliddate"));
			dtl.setItemValue(row, "posno",sadtlHovModel.getItemValue(rows[i],"posno"));//货位号
			dtl.setItemValue(row, "goodsstatusid",sadtlHovModel.getItemValue(rows[i],"goodsstatusid"));
			dtl.setItemValue(row, "dtlmemo",sadtlHovModel.getItemValue(rows[i],"dtlmemo"));//备注

			dtl.setItemValue(row, "correctflag",sadtlHovModel.getItemValue(rows[i],"correctflag"));
			dtl.setItemValue(row, "stioflag","0");
			dtl.setItemValue(row, "lowerflag",sadtlHovModel.getItemValue(rows[i],"lowerflag"));
			dtl.setItemValue(row, "settleflag","0");
			dtl.setItemValue(row, "sadtlid1",sadtlHovModel.getItemValue(rows[i],"salesdtlid"));
			dtl.setItemValue(row, "goodsid",sadtlHovModel.getItemValue(rows[i],"goodsid"));
			// Recording the goods here makes a later goodsid replay for this row skip the price
			// lookups, so the copied prices are kept.
			lastGoodsId = sadtlHovModel.getItemValue(rows[i],"goodsid");
			dtl.setItemValue(row, "factoryid",sadtlHovModel.getItemValue(rows[i],"factoryid"));
			dtl.setItemValue(row, "goodsdtlid",sadtlHovModel.getItemValue(rows[i],"goodsdtlid"));
			dtl.setItemValue(row, "priceid",sadtlHovModel.getItemValue(rows[i],"priceid"));
			dtl.setItemValue(row, "timepriceid",sadtlHovModel.getItemValue(rows[i],"timepriceid"));
			dtl.setItemValue(row, "storageid",sadtlHovModel.getItemValue(rows[i],"storageid"));
			dtl.setItemValue(row, "storageopcode",sadtlHovModel.getItemValue(rows[i],"storageopcode"));
			dtl.setItemValue(row, "lastpriceid",sadtlHovModel.getItemValue(rows[i],"lastpriceid"));
			
			dtl.setItemValue(row, "batchid", sadtlHovModel.getItemValue(rows[i],"batchid"));
			dtl.setItemValue(row, "lotid", sadtlHovModel.getItemValue(rows[i],"lotid"));
			dtl.setItemValue(row, "posid", sadtlHovModel.getItemValue(rows[i],"posid"));
			//此处存入选择的销售时间和数量
			dtl.setItemValue(row, "oldsadate", sadtlHovModel.getItemValue(rows[i],"credate"));
			dtl.setItemValue(row, "oldsaqty", sadtlHovModel.getItemValue(rows[i],"goodsqty"));		
			dtl.setItemValue(row, "examprice", sadtlHovModel.getItemValue(rows[i],"examprice"));
			dtl.setItemValue(row, "examprofit", sadtlHovModel.getItemValue(rows[i],"examprofit"));
			// Replays the sadtlid1 change so the batch, position, status and lot from the original
			// stock-out overwrite the values copied above when a stock record is found.
			on_itemvaluechange(row, "sadtlid1", sadtlHovModel.getItemValue(rows[i],"salesdtlid"));
			
			
		}
		this.tableChanged();
    }

    private String queryGiftInfo(String salesid){
    	// Sends the named server command with the sales id; a reply whose first command starts
    	// with "+OK" yields the second command's text, and any other reply or an exception shows a
    	// message and returns null.
    	ClientRequest clireq=new ClientRequest();
		clireq.addCommand(new StringCommand("销售退货单管理.查询原销售单赠品信息"));
		clireq.addCommand(new StringCommand(salesid));
		ServerResponse sresp=null;
		try {
		    sresp=SendHelper.sendRequest(clireq);
			StringCommand cmd=(StringCommand)sresp.commandAt(0);
			if (cmd.getString().startsWith("+OK")){
		    	cmd=(StringCommand)sresp.commandAt(1);
			    return cmd.getString();
			}
			this.infoMessage("提示", "查询原销售单赠品信息时出错:"+cmd.getString());
			return null;
		} catch (Exception e) {
		    e.printStackTrace();
		    this.infoMessage("提示", "查询原销售单赠品信息时出错:"+e.getMessage());
		}
		return null;

    }
    
    protected String getBatchNoCount(String batchno){
    	// Returns the count of lot definitions for the current detail row's goods that match the
    	// lot number as a LIKE pattern, or that have a blank lot when none is given; it returns ""
    	// when the query fails or gives no rows.
    	int row = mdemodel.getDetailModel().getRow();
    	String goodsid = mdemodel.getDetailModel().getItemValue(row, "goodsid");
    	String countSql="select count(1) from bms_lot_def where goodsid="+goodsid;
    	String addItem="";
        if(batchno!=null && !batchno.trim().isEmpty()){
            addItem=" and lotno like '"+batchno.replace("'", "''")+"'";
        }else{
            addItem=" and trim(lotno) is null";
        }
    	countSql+=addItem;
        RemotesqlHelper selHelper=new RemotesqlHelper();
        DBTableModel selDmd=null;
        String countStr = "";
		try{
		    selDmd=selHelper.doSelect(countSql,0,1);
			}
			catch (Exception e){
			    e.printStackTrace();
			}
		if(selDmd!=null && selDmd.getRowCount()>0){
			countStr = selDmd.getItemValue(0,0);
		}
		return countStr;
		
    }
    
    protected String getEditablecolumns(int r){
        // Chooses editable columns from the master status and the row's origin: nothing when the
        // master usestatus is "1", and otherwise a list that depends on whether the row came from
        // an original sale and whether it already has a lot.
        Bms_sales_back_mde mde=(Bms_sales_back_mde)this.mdemodel;
        int row = mdemodel.getMasterModel().getRow();
        String usestatus = mdemodel.getMasterModel().getItemValue(row, "usestatus");
        if("1".equals(usestatus)){
        	return "";
        }else{
            if(getRowCount()>0 && r<getRowCount()){
                String sadtlid1 = getItemValue(r, "sadtlid1");
                // Rows from an original sale allow only storage, quantity, unit and reason edits,
                // plus the batch flag and price while no batch id is set.
                if(!"".equals(sadtlid1)){
                	//如果是由原单生成的话,只能修改使用单位和数量
                	String batchid = getItemValue(r, "batchid");
                	if(batchid==null || "".equals(batchid)){
                		return "storageopcode,goodsuseqty1,goodsuseunit,backwhyid,batchflag,batchprice";
                	}else{
                		return "storageopcode,goodsuseqty1,goodsuseunit,backwhyid";
                	}
                }
                // A row with an existing lot id edits the standard list; the lot's own attributes
                // stay read-only.
                String lotID = mdemodel.getDetailModel().getItemValue(r, "lotid");
                if(lotID!=null && !"".equals(lotID)){
                	return "storageopcode,opcode,priceopcode,unitprice,goodsuseunit,goodsuseqty1,backwhyid,lotno,batchno,batchflag"
                    	+",batchprice,posno,goodsstatusid,dtlmemo";
                }else{
                	// Without a lot id, lot attributes such as production date and expiry become
                	// editable only when the master parameter read through getApvalue is not "1".
                	if("1".equals(mde.getApvalue("禁止生成新批号"))){
                		//禁止生成新批号
                		return "storageopcode,opcode,priceopcode,unitprice,goodsuseunit,goodsuseqty1,backwhyid,lotno,batchno,batchflag"
                    	+",batchprice,posno,goodsstatusid,dtlmemo";
                	}else{
                		return "storageopcode,opcode,priceopcode,unitprice,goodsuseunit,goodsuseqty1,backwhyid,lotno,batchno,batchflag"
                    		+",batchprice,posno,goodsstatusid,dtlmemo,proddate,invaliddate,checkno,approvedocno,killlotno,killdate,printset,synchronizedapprovetogoods";	
                		
                	}
                }
            }else{
                return super.getEditablecolumns(r);
            }
        }
        
    }
    
    protected void on_retrieved(){
        // After retrieval, each stored negative column is negated into its positive companion:
        // goodsqty -36 shows as goodsqty1 36.
        int rc=this.getRowCount();
        for(int i=0;i<rc;i++){
            this.setItemValue(i,"goodsqty1",DecimalHelper.multi("-1", getItemValue(i,"goodsqty"),6));
            this.setItemValue(i,"goodsuseqty1",DecimalHelper.multi("-1",getItemValue(i,"goodsuseqty"),6));
            this.setItemValue(i,"total_line1",DecimalHelper.multi("-1",getItemValue(i,"total_line"),2));
            this.setItemValue(i,"notaxmoney1",DecimalHelper.multi("-1",getItemValue(i,"notaxmoney"),2));
            this.setItemValue(i,"settleqty1",DecimalHelper.multi("-1",getItemValue(i,"settleqty"),6));
            this.setItemValue(i,"settlemoney1",DecimalHelper.multi("-1",getItemValue(i,"settlemoney"),2));
            // The sum model is refreshed once per row inside the loop.
            this.getSumdbmodel().fireDatachanged();
        }
        super.on_retrieved();       
    }

    protected int on_beforemodify(int option) {
    	// Master status 3 blocks editing of the details, as the method's own messages treat it as
    	// the deleted state.
    	int row = mdemodel.getMasterModel().getRow();
    	if(mdemodel.getMasterModel().getdbStatus(row) == 3){
    		//如果是删除状态，不能修改
    		return -1;
    	}
		// Focus moves to the storage code column before the edit begins.
		setFocus("storageopcode");
		return super.on_beforemodify(option);
	}

	public void on_doubleclick(final int row, final int column) {
		// Refuses to edit when the master has status 3, otherwise starts editing and then
		// schedules a replay of the row's goods change.
		int row2 = mdemodel.getMasterModel().getRow();
		if(mdemodel.getMasterModel().getdbStatus(row2)==3){
			infoMessage("提示", "总单为删除状态，不允许修改！");
		return;
		}

		setFocus("storageopcode");
		super.on_doubleclick(row, column);

		
    // The master and detail statuses are captured before the deferred replay, so that they can be
    // put back after it.
    final int c = mdemodel.getMasterModel().getdbStatus(
            mdemodel.getMasterModel().getRow());
    final int d = mdemodel.getDetailModel().getdbStatus(
            mdemodel.getDetailModel().getRow());
    Runnable runnable = new Runnable() {
        public void run() {
       	 String goodsid = getItemValue(row, "goodsid");
			Bms_sales_back_detail.this.on_itemvaluechange(row, "goodsid",
					goodsid);

            // The replay calls setItemValue, which may change these row statuses, so the captured
            // values are restored afterwards.
            mdemodel.getMasterModel().setdbStatus(
                    mdemodel.getMasterModel().getRow(), c);
            mdemodel.getDetailModel().setdbStatus(
                    mdemodel.getDetailModel().getRow(), d);

        }

    };
    SwingUtilities.invokeLater(runnable); // 放在稍后的时刻执行
}

	
    protected int on_beforeNew(){
    	// Adding a detail row is refused when the master has status 3, or when the parameter
    	// requiring an original sale is "1", since such rows must come from gensabackdtl.
    	int row = mdemodel.getMasterModel().getRow();
    	if(mdemodel.getMasterModel().getdbStatus(row) == 3){
    		infoMessage("提示","总单为删除状态，不允许新增！");
    		return -1;
    	}
    	Bms_sales_back_mde me=(Bms_sales_back_mde)mdemodel;
        String flag=me.getApvalue("是否必须勾原单");
        // Here flag must not be null, because equals is called on it directly.
        if(flag.equals("1")){
            infoMessage("提示", "必须勾原单生成销退！");
            return -1;
        }
        if(mdemodel.getMasterModel().getdbStatus(mdemodel.getMasterModel().getRow())==3){
            this.infoMessage("提示!", "总单为删除状态不能新增细单!");
            return -1;
        }
        return super.on_beforeNew();
    }
}
