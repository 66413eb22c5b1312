/*
 * Table model for stock rows issued against a sales order; rows are filled by picking stock in a
 * Dynstqty_hov lookup, not typed in. doNew, double-click and the modify command set the static
 * flag to 0 or 1 and open the lookup. hovcallback_checkresult checks the entered quantity, then
 * hovcallback_ok copies the picked row into a new row or the current row and sets its status.
 * Query context comes from the static hov dialog, which Bms_sa_con_inout_dtl_hov.createStemodel
 * must set before any lookup runs. Deleting a row whose db status is not 1 marks it with code 3
 * and leaves it in the table.
 */
package com.callebex.npbusi.sales.bms_sa_con.st_io_info;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Hovcallback;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.pubsrv.stqtyhov.Dynstqty_hov;

import java.math.BigDecimal;

public class Bms_sa_con_inout_dtl_ste extends CSteModel implements Hovcallback {

    // 0: a new row is appended, 1: the current row is modified
    public static int flag = 2;
    public String getTablename() {
        return "bms_sa_con_inout_dtl_v";
    }

    public String getSaveCommandString() {
        return "Bms_sa_con_inout_dtl_ste.保存销售订单对应临时出库";
    }

    /**
     * Shared by all instances; it is null until a dialog's createStemodel assigns it, and it
     * supplies the lookup parameters, the filter and each row's sourceid.
     */
    public static Bms_sa_con_inout_dtl_hov hov;
    public Bms_sa_con_inout_dtl_ste(CFrame frame) {
        super(frame, "销售订单对应临时出库视图");
         // Turns off the database-column setting for status, which this model fills itself with
         // the codes 1, 2 and 3.
         DBColumnDisplayInfo info =getDBColumnDisplayInfo("status");
         info.setDbcolumn(false);
    }

    /**
     * Uses the dialog's filter when a dialog is registered and its filter is non-null; otherwise
     * falls back to the base filter.
     */
    protected String getOtherWheres() {
        if(hov!=null&&hov.getOtherwheres()!=null){

            return hov.getOtherwheres();
        }
        return super.getOtherWheres();
    }

    public void doNew() {

        int row = getRow();
        // Flag 0 makes hovcallback_ok append a new row instead of overwriting the current one.
        flag = 0;
        invokeMultimdehov(row,"opcode","");

    }

    protected void invokeMultimdehov(int row, String thecolumnname, String theitemvalue) {

        // Only the opcode column opens the stock lookup; any other column name does nothing, and
        // the row argument is not used.
        if(thecolumnname.equalsIgnoreCase("opcode")){
            // The context is read here, before the local hov declared below shadows the static
            // dialog field.
            String sabmsstset = hov.getSabmsstset();
            String goodsid = hov.getGoodsid();
            String goodsdtlid = hov.getGoodsdtlid();
            boolean lotflag = hov.isLotflag();
            boolean batchflag = hov.isBatchflag();
            boolean posflag = hov.isPosflag();
            boolean goodsstatusflag = hov.isGoodsstatusflag();
            Dynstqty_hov hov = new Dynstqty_hov();
            hov.setGoodsdtlflag(goodsstatusflag);
            hov.setLotflag(lotflag);
            hov.setBatchflag(batchflag);
            hov.setPosflag(posflag);
            hov.setUsestatusflag(goodsstatusflag);
            hov.setHovcallback(this);
            String entryid = ClientUserManager.getCurrentUser().getEntryid();
            // By default, rows are limited to the goods id and detail id, within storages of the
            // current user's entry; the ids are joined into the SQL text.
            String where = " goodsid = " + goodsid + " and goodsdtlid = " + goodsdtlid +
            " and storageid in (select storageid from bms_st_def where entryid = "+entryid+") ";
            // A non-empty stock set replaces the storage limit; for example, sabmsstset 7 yields
            // storageid in (select storageid from bms_st_set_dtl where stsetid = 7).
            if(sabmsstset!=null&&!"".equals(sabmsstset)){
                where  = " goodsid = " + goodsid + " and goodsdtlid = " + goodsdtlid +
                " and storageid in (select storageid from bms_st_set_dtl where stsetid = "+sabmsstset+") ";
            }
            // The lookup reports back through this model's hovcallback methods.
            hov.showDialog(frame, "货品库存","","",where) ;

        }
    }


    public int hovcallback_itemvaluechanged(int row, String thecolumnname, String theitemvalue, DBTableModel hovmodel) {
        return 0;
    }


    /**
     * Runs after the user accepts the lookup; an empty edited quantity leaves the table unchanged.
     */
    public void hovcallback_ok(int row, DBTableModel hovmodel, CTable hovui) {
        String goodsqty = hovmodel.getItemValue(row, "editgoodsqty");
        if(goodsqty.length()==0){
            return ;
        }

        if(hovmodel==null)
            return ;
        // With flag 1 the selected row is overwritten; with flag 0 a row is appended and filled,
        // so with 4 rows the new row gets index 4.
        int index  = getRow() ;
        if(flag==0){
            index  = getRowCount();
            DBTableModel model = getDBtableModel();
            model.appendRow();
        }
        setItemValue(index,"goodsid",hovmodel.getItemValue(row, "goodsid"));
        setItemValue(index,"opcode",hovmodel.getItemValue(row, "opcode"));
        setItemValue(index,"goodsno",hovmodel.getItemValue(row, "goodsno"));
        setItemValue(index,"goodsname",hovmodel.getItemValue(row, "goodsname"));
        setItemValue(index,"currencyname",hovmodel.getItemValue(row, "currencyname"));
        setItemValue(index,"goodstype",hovmodel.getItemValue(row, "goodstype"));
        setItemValue(index,"goodsunit",hovmodel.getItemValue(row, "goodsunit"));
        setItemValue(index,"prodara",hovmodel.getItemValue(row, "prodara"));
        setItemValue(index,"factoryname",hovmodel.getItemValue(row, "factoryname"));
        setItemValue(index,"factoryid",hovmodel.getItemValue(row, "factoryid"));
        setItemValue(index,"goodsdtlid",hovmodel.getItemValue(row, "goodsdtlid"));
        setItemValue(index,"packname",hovmodel.getItemValue(row, "packname"));
        setItemValue(index,"packsize",hovmodel.getItemValue(row, "packsize"));
        // The edited quantity fills both the detail and the use quantity, and the goods unit is
        // reused as the use unit.
        setItemValue(index,"dtlgoodsqty",hovmodel.getItemValue(row, "editgoodsqty"));
        setItemValue(index,"goodsuseunit",hovmodel.getItemValue(row, "goodsunit"));
        setItemValue(index,"goodsuseqty",hovmodel.getItemValue(row, "editgoodsqty"));
        setItemValue(index,"batchno",hovmodel.getItemValue(row, "batchno"));
        setItemValue(index,"batchid",hovmodel.getItemValue(row, "batchid"));
        setItemValue(index,"lotno",hovmodel.getItemValue(row, "lotno"));
        setItemValue(index,"invaliddate",hovmodel.getItemValue(row, "invaliddate"));
        setItemValue(index,"lotid",hovmodel.getItemValue(row, "lotid"));
        setItemValue(index,"posno",hovmodel.getItemValue(row, "posno"));
        setItemValue(index,"posid",hovmodel.getItemValue(row, "posid"));
        setItemValue(index,"goodsstatus",hovmodel.getItemValue(row, "goodsstatus"));
        setItemValue(index,"goodsstatusid",hovmodel.getItemValue(row, "goodsstatusid"));
        setItemValue(index,"storageid",hovmodel.getItemValue(row, "storageid"));
        setItemValue(index,"storagename",hovmodel.getItemValue(row, "storagename"));
        setItemValue(index,"storageno",hovmodel.getItemValue(row, "storageno"));
        setItemValue(index,"storageopcode",hovmodel.getItemValue(row, "storageopcode"));
        setItemValue(index,"wholesaleprice",hovmodel.getItemValue(row, "wholesaleprice"));
        setItemValue(index,"resaleprice",hovmodel.getItemValue(row, "resaleprice"));
        // The source id comes from the shared dialog, not from the picked stock row.
        setItemValue(index,"sourceid",hov.getSourceid());
        // An edited row with db status 1 stays at 1, any other edited row becomes 2, and an
        // appended row gets 1; at the initial flag value 2, status is not touched.
        if(flag==1){
            int dbstatus = getdbStatus(index);
            if(dbstatus != 1){
                setItemValue(index,"status","2");
            }else {
                setItemValue(index,"status","1");
            }
        }else if(flag==0){
            setItemValue(index,"status","1");
        }
        // Notifies the table so the copied values appear.
        tableChanged();

    }

    public void hovcallback_cancel() {


    }

    /**
     * Rejects an empty quantity or one above the available goodsqty; for example, 5 against 3
     * fails while 3 against 3 passes, and BigDecimal compares the values exactly.
     */
    public boolean hovcallback_checkresult(int row, DBTableModel hovmodel, CTable hovui) {
        String goodsqty = hovmodel.getItemValue(row, "editgoodsqty");
        String goodsqty1 = hovmodel.getItemValue(row, "goodsqty");
        if(goodsqty==null||"".equals(goodsqty)){
            errorMessage("错误","请输入数量!");
            return false;
        }
        BigDecimal editgoodsqty = new BigDecimal(goodsqty);
        BigDecimal desgoodsqty = new BigDecimal(goodsqty1);
        if(editgoodsqty.compareTo(desgoodsqty)>0){
            errorMessage("错误","数量不能大于可销库存!");
            return false;
        }

        return true;
    }
    public void on_doubleclick(int row, int col){
        // Flag 1 makes hovcallback_ok overwrite getRow(), whatever row was clicked.
        flag =1;
        invokeMultimdehov(row,"opcode","");
    }

    /**
     * Handles the delete and modify commands itself and returns 0 for them; other commands, and
     * deletes of rows with db status 1, go to the base class.
     */
    protected int on_actionPerformed(String actionCommand) {

        if(actionCommand.equals("删除")){
            int index = getRow();
            int dbstatus = getdbStatus(index);
            // A row whose db status is not 1 stays in the table, with code 3 in both its status
            // column and its db status.
            if(dbstatus != 1) {
                setItemValue(index,"status","3");
                setdbStatus(index,3);
            }else {
                return super.on_actionPerformed(actionCommand);
            }
            return 0;
        }else if(actionCommand.equals("修改")){
            on_doubleclick(getRow(), 1);
            return 0;
        }
        return super.on_actionPerformed(actionCommand);
    }
}
