/*
 * Dialog that holds the context for picking stock against a sales order. Callers set the goods,
 * detail, source, stock-set and company values and four boolean flags. Bms_sa_con_inout_dtl_ste
 * reads them back when it opens its stock lookup and when it fills a picked row. createStemodel
 * builds the table model and stores this dialog in the model's static hov field, so the most
 * recently created dialog is the one every model reads, and the setters must run before the user
 * starts a lookup.
 */
package com.callebex.npbusi.sales.bms_sa_con.st_io_info;

import com.callebex.np.gui.control.CStehovEx;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.npbusi.StartNpbusi;

public class Bms_sa_con_inout_dtl_hov extends CStehovEx {

    /**
     * Stock-set id; when it is non-empty, the model's lookup limits storages to this set instead
     * of to the current user's entry.
     */
    private String sabmsstset;
    private String goodsid;
    private String goodsdtlid;
    private String sourceid;
    private String companyid;
    private String companyname;

    /**
     * Each of these four flags defaults to false; the model copies them onto its Dynstqty_hov
     * lookup, and goodsstatusflag feeds both the goods-detail and use-status settings there.
     */
    private boolean lotflag;
    private boolean batchflag;
    private boolean posflag;
    private boolean goodsstatusflag;

    /**
     * The model gets a null frame here, and assigning the static hov is what lets the model's
     * getOtherWheres, lookup and sourceid fill reach this dialog's state.
     */
    protected CSteModel createStemodel(){
        Bms_sa_con_inout_dtl_ste stemodel = new Bms_sa_con_inout_dtl_ste(null);
        Bms_sa_con_inout_dtl_ste.hov = this;
        return stemodel;
    }

    public Querycond getQuerycond(){
        Querycond qc = new Querycond();

        return qc;
    }
    public String[] getColumns() {
        return new String[]{"goodsid"};
    }

    public String getDesc() {
        return "销售订单发货对应的出库信息";
    }

    /**
     * Returns the base where clause unchanged, and the model uses this value as its own extra
     * filter.
     */
    @Override
    protected String getOtherwheres() {
        String wheres = super.getOtherwheres();

        return wheres;
    }

    public static void main(String args[]){
        new StartNpbusi();
        Bms_sa_con_inout_dtl_hov hov = new Bms_sa_con_inout_dtl_hov();
        hov.showDialog(null, "");
    }

    protected boolean autoReturn() {
        return false;
    }

    public String getSabmsstset() {
        return sabmsstset;
    }

    public void setSabmsstset(String sabmsstset) {
        this.sabmsstset = sabmsstset;
    }

    public String getGoodsdtlid() {
        return goodsdtlid;
    }

    public void setGoodsdtlid(String goodsdtlid) {
        this.goodsdtlid = goodsdtlid;
    }

    public String getGoodsid() {
        return goodsid;
    }

    public void setGoodsid(String goodsid) {
        this.goodsid = goodsid;
    }

    public String getSourceid() {
        return sourceid;
    }

    public void setSourceid(String sourceid) {
        this.sourceid = sourceid;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public String getCompanyname() {
        return companyname;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public boolean isLotflag() {
        return lotflag;
    }

    public void setLotflag(boolean lotflag) {
        this.lotflag = lotflag;
    }

    public boolean isBatchflag() {
        return batchflag;
    }

    public void setBatchflag(boolean batchflag) {
        this.batchflag = batchflag;
    }

    public boolean isGoodsstatusflag() {
        return goodsstatusflag;
    }

    public void setGoodsstatusflag(boolean goodsstatusflag) {
        this.goodsstatusflag = goodsstatusflag;
    }

    public boolean isPosflag() {
        return posflag;
    }

    public void setPosflag(boolean posflag) {
        this.posflag = posflag;
    }
}
