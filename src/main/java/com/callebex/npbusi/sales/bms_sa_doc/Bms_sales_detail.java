/*
 * Drives the line grid of a sales shipment document, which is bound to a master model cast to
 * Bms_sales_mde. New lines are not typed in. doNew opens a stock-selection dialog
 * (invokeMultimdehov), and hovcallback_itemvaluechanged vets each quantity typed there.
 * hovcallback_ok appends one row per chosen stock line and fires on_itemvaluechange for "goodsid".
 * That handler fetches price, last-sale data, discount and tax rate from the server, then cascades
 * through the quantity, price and discount branches to recompute amounts, assessment price and
 * batch gross profit. on_beforesave re-validates changed rows and checks minimum-sale multiples
 * and mixed-batch rules before delegating to the base save check. lastOpcode, limitBatchCustomerId
 * and the per-customer price caches carry state between these calls.
 */
package com.callebex.npbusi.sales.bms_sa_doc;

import com.callebex.entity.base.Goods;
import com.callebex.entity.client.pub.CompanyOnClient;
import com.callebex.gsp.service.GSPHelper;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Hovcallback;
import com.callebex.np.gui.control.UserManager;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.saHelper.SaExamHelper;
import com.callebex.npx.ste.ApIF;
import com.callebex.pirce.tools.ExamPriceUtil;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.sastqtyhov.Sadynstqty_hov;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

/**
 *
 * <p>Title: 销售发货单细单</p>
 */

public class Bms_sales_detail extends CDetailModel implements Hovcallback {
    /**
     * Log4j category; it records failures of the last-sale-price request and of the
     * default-price-type query in on_new.
     */
    private Category logger = Category.getInstance(Bms_sales_detail.class);

    /**
     * Customer id in the "limitid" column of the stock row whose quantity was last edited in the
     * dialog. hovcallback_itemvaluechanged sets it and isLimitCustom reads it; empty or null means
     * the batch has no customer restriction.
     */
    private String limitBatchCustomerId = "";
    /**
     * Stock-quantity selection dialog, configured afresh on every invokeMultimdehov call with this
     * object registered as its callback.
     */
    private Sadynstqty_hov stqtyHov;
    /**
     * Opcode of the last row appended by hovcallback_ok. invokeMultimdehov skips reopening the
     * dialog when asked for the same opcode again; on_new clears it, and hovcallback_ok then sets
     * it once per appended row.
     */
    private String lastOpcode = "";
    /**
     * Per-customer flag cache: the value "1" means customPriceInfo already holds that customer's
     * default price type. A missing key makes on_new query the database.
     */
    private HashMap<String, String> customPriceFlags = new HashMap<String, String>();
    /**
     * Default price type per customer, stored as a list in the fixed order priceid, priceopcode,
     * pricename, reqprintquflag. on_new reads it back by index, so the order must stay in step
     * with where it is filled.
     */
    private HashMap<String, ArrayList<String>> customPriceInfo = new HashMap<String, ArrayList<String>>();

    public Bms_sales_detail (CFrame _frame, CMdeModel _mdemodel) {
        super(_frame, "销售发货单细单", _mdemodel);
        new HashMap<String, Set<String>>();
        // The dialog is built only when not running on the server, or when debug is non-zero;
        // invokeMultimdehov uses the field without creating it.
        if(!DefaultNPParam.runonserver || DefaultNPParam.debug != 0)
            stqtyHov = new Sadynstqty_hov((ApIF) _mdemodel);
    }
    public String getTablename() {
        return "bms_sa_dtl_v";
    }

    /**
     * 该细单不需要单独保存
     * @return String
     */
    public String getSaveCommandString() {
        return null;
    }

    protected int on_beforeNew() {
        // A master row index below zero, or equal to the row count (one past the last row), means
        // no real master row is current, so no line may be added. doNew treats any non-zero result
        // as "do not open the dialog".
        if (mdemodel.getMasterModel().getRow() < 0 || mdemodel.getMasterModel().getRow() == mdemodel.
            getMasterModel().getRowCount())
            return -1;
        //单据使用状态为2且未审核时，才允许录入细单
        if (!"2".equals(mdemodel.getMasterModel().getItemValue(mdemodel.
            getMasterModel().
            getRow(),
            "usestatus")) ||
            !"0".equals(mdemodel.getMasterModel().getItemValue(mdemodel.
            getMasterModel().getRow(), "approveflag")))
            return -1;
        return super.on_beforeNew();
    }

    /**
     * Row validation used by on_beforesave for every row whose status is not 0. It stops at the
     * first failure, shows a message and returns -1; it returns 0 when all checks pass.
     */
    protected int on_checkrow11(int row, DBTableModel dbmodel) {
        //判断折扣，不能为空，不能小于0
        String discount = getItemValue(row, "discount");
        // The empty and zero tests compare exact strings, so only "", "0" and "0.00" are caught
        // here. The numeric test below rejects only negative values.
        if (discount == null || discount.equals("") || discount.equals("0") ||
            discount.equals("0.00")) {
            infoMessage("提示", "折扣不能为空，必须输入0到1之间的数");
            return -1;
        }
        if (DecimalHelper.toDec(discount).compareTo(new BigDecimal("0")) < 0) {
            infoMessage("提示", "折扣不能小于零");
            return -1;
        }
        //判断数量，不能小于等于0
        String goodsuseqty = getItemValue(row, "goodsqty");
        // Quantity is checked in base units ("goodsqty"), not the usage-unit quantity. For example
        // "0" or "-2" is rejected, and "0.5" passes.
        if ("".equals(goodsuseqty) ||
            DecimalHelper.toDec(goodsuseqty).compareTo(new BigDecimal("0")) <= 0) {
            infoMessage("提示", "使用单位数量必须大于零");
            return -1;
        }
        //判断单价，不能小于零
        String unitprice = getItemValue(row, "unitprice");
        if ("".equals(unitprice) ||
            DecimalHelper.toDec(unitprice).compareTo(new BigDecimal("0")) < 0) {
            infoMessage("提示", "要求单价必须大于等于零");
            return -1;
        }
        //判断整件货位的数量是否为整件
        String posid = getItemValue(row, "posid");
        // A position id of "" or "0" means no storage position, so the whole-pack test is skipped.
        if (posid != null && !posid.equals("") && !posid.equals("0")) {
            DBTableModel dbstoreposmodel = null;
            RemotesqlHelper helper = new RemotesqlHelper();
            String selsql = "select * from bms_storer_pos where posid = " + posid;
            try {
                dbstoreposmodel = helper.doSelect(selsql, 0, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // If the position lookup throws or returns no row, the row is rejected without showing
            // a message.
            if (dbstoreposmodel == null || dbstoreposmodel.getRowCount() <= 0)
                return -1;
            String wholepackflag = dbstoreposmodel.getItemValue(0,
                "goodsunitflag");
            // For a whole-pack position (goodsunitflag "1") the quantity must divide evenly by the
            // pack size. For example, 24 with pack size 12 gives remainder 0 and passes; 25 gives
            // remainder 1 and is rejected.
            if ("1".equals(wholepackflag)) {
                String packsize = getItemValue(row, "packsize");
                BigDecimal packqty = DecimalHelper.toDec(goodsuseqty).
                    remainder(DecimalHelper.toDec(packsize));
                if (packqty.compareTo(new BigDecimal("0")) != 0) {
                    infoMessage("提示", "整件货位的数量必须是整件！");
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * Central change handler, and most branches call back into it. Picking goods leads to the
     * unitprice, priceid, goodsuseqty and oldunitprice branches; a discount edit leads to the
     * unitprice branch. Every branch ends at the base handler at the bottom, except the goodsid
     * branch, which calls it up front and returns early, and a rejected quota check in the
     * goodsuseqty branch.
     */
    protected void on_itemvaluechange(int row, String columnname,
                                      String newvalue) {
        String entryid = ((Bms_sales_mde) mdemodel).getEntryid();
        //根据商品ID，取它的缺省售价，并显示
        if (columnname.equals("goodsid")) {
            // Pending cell edits are committed before the row is read, so the server requests
            // below see the values just entered.
            commitEdit();

            super.on_itemvaluechange(row, columnname, newvalue);
            System.out.println(row);
            // The usage unit starts as the goods' base unit. Later parsing of "goodsuseunit" then
            // finds no parenthesised pack size and uses 1.
            setItemValue(row, "goodsuseunit",
                         getItemValue(row, "goodsunit"));

            // 在自动提取商品价格时，先做禁销限销的判断
            if (checkCustomerSaleBan(row)) {
                DBTableModel dbmodel = null;
                ClientRequest request = new ClientRequest();
                StringCommand cmd = new StringCommand("销售发货单根据取价逻辑自动提取价格信息");
                ParamCommand param = new ParamCommand();
                param.addParam("customid", mdemodel.getMasterModel().getItemValue(
                    mdemodel.
                    getMasterModel().getRow(), "customid"));
                param.addParam("goodsid", getItemValue(row, "goodsid"));
                param.addParam("batchid", getItemValue(row, "batchid"));
                param.addParam("isgroupsales", "0");
                param.addParam("entryid",((Bms_sales_mde) mdemodel).getEntryid());
                request.addCommand(cmd);
                request.addCommand(param);
                ServerResponse response = null;
                try {
                    response = SendHelper.sendRequest(request);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (response != null) {
                    cmd = (StringCommand) response.commandAt(0);
                }
                // If sending failed, cmd is still the request command, whose text does not start
                // with "+OK". The price fields are then cleared with the "no price defined"
                // message.
                if (cmd.getString().startsWith("+OK")) {
                    if (response.commandAt(1) instanceof DataCommand) {
                        DataCommand dcmd = (DataCommand) response.commandAt(1);
                        dbmodel = dcmd.getDbmodel();
                    } else if (response.commandAt(1) instanceof StringCommand) {
                        cmd = (StringCommand) response.commandAt(1);
                    }
                }
                // Only the first returned price row is used. After the fields are filled, the
                // unitprice branch recomputes amounts and discount, and the priceid branch applies
                // the price type's read-only rule to the unit price.
                if (dbmodel != null && dbmodel.getRowCount() > 0) {
                    String price = dbmodel.getItemValue(0, "price");
                    String priceid = dbmodel.getItemValue(0, "priceid");
                    this.setItemValue(row,"priceid",priceid);
                    this.setItemValue(row,"priceopcode",dbmodel.getItemValue(0,"priceopcode"));
                    this.setItemValue(row,"pricename",dbmodel.getItemValue(0,"pricename"));
                    this.setItemValue(row,"unitprice",price);
                    this.setItemValue(row,"timepriceid",dbmodel.getItemValue(0,"refrencepriceid"));
                    this.setItemValue(row,"timepricename",dbmodel.getItemValue(0,"refrencepricename"));
                    this.setItemValue(row,"timeprice",dbmodel.getItemValue(0,"refrenceprice"));
                    this.setItemValue(row,"oldunitprice",price);
                    this.setItemValue(row,"setname",dbmodel.getItemValue(0,"setname"));
                    this.setItemValue(row,"bidsetid",dbmodel.getItemValue(0,"setid"));
                    this.on_itemvaluechange(row, "unitprice", price);
                    this.on_itemvaluechange(row, "priceid", priceid);
                } else {
                    // A "-Error" reply from the server is shown to the user as is; any other empty
                    // result gets the generic "define a price first" prompt. Both paths blank the
                    // same five price fields.
                    if (response != null && response.commandAt(0).toString().startsWith("-Error")) {
                        this.setItemValue(row,"priceid","");
                        this.setItemValue(row,"priceopcode","");
                        this.setItemValue(row,"pricename","");
                        this.setItemValue(row,"unitprice","");
                        this.setItemValue(row,"oldunitprice","");
                        this.infoMessage("提示", response.commandAt(0).toString());
                    } else {
                        this.setItemValue(row,"priceid","");
                        this.setItemValue(row,"priceopcode","");
                        this.setItemValue(row,"pricename","");
                        this.setItemValue(row,"unitprice","");
                        this.setItemValue(row,"oldunitprice","");
                        this.infoMessage("提示", "没有取到价格，请先定义价格!");
                    }
                }

                // 根据客户id，商品id，自动提取上次销价信息
                String goodsid = getItemValue(row, "goodsid");
                ClientRequest request1 = new ClientRequest();
                StringCommand cmd1 = new StringCommand("Bms_sales_detail.取得上次销价类型信息");
                StringCommand goodsidCmd = new StringCommand(goodsid);
                StringCommand customidCmd = new StringCommand(mdemodel.
                    getMasterModel().
                    getItemValue(mdemodel.
                                 getMasterModel().getRow(), "customid"));
                request1.addCommand(cmd1);
                request1.addCommand(goodsidCmd);
                request1.addCommand(customidCmd);

                entryid = ((Bms_sales_mde) mdemodel).getEntryid();
                request1.addCommand(new StringCommand(entryid));
                StringCommand cmd2 = null;
                StringCommand cmd3 = null;
                StringCommand cmd4 = null;
                StringCommand cmd5 = null;
                StringCommand cmd6 = null;
                StringCommand cmd7 = null;
                ServerResponse response2 = null;
                try {
                    response2 = SendHelper.sendRequest(request1);
                } catch (Exception ex2) {
                    logger.error("error", ex2);
                    errorMessage("错误", ex2.getMessage());
                }
                // The last-sale reply is positional: after "+OK" come price type id, price type
                // name, price, sale date and quantity, in that order. A failed request leaves
                // these columns unchanged.
                if (response2 != null) {
                    cmd2 = (StringCommand) response2.commandAt(0);
                    // 远程类处理成功
                    if (cmd2.getString().startsWith("+OK")) {
                        // 取得上次销价类别
                        cmd3 = (StringCommand) response2.commandAt(1);
                        // 取得上次销价类别名称
                        cmd4 = (StringCommand) response2.commandAt(2);
                        // 取得上次销价价格
                        cmd5 = (StringCommand) response2.commandAt(3);
                        // 取得上次销售日期
                        cmd6 = (StringCommand) response2.commandAt(4);
                        // 取得上次销售数量
                        cmd7 = (StringCommand) response2.commandAt(5);
                        setItemValue(row, "lastpriceid", cmd3.getString());
                        setItemValue(row, "lastpricename", cmd4.getString());
                        setItemValue(row, "lastunitprice", cmd5.getString());
                        setItemValue(row, "lastdate", cmd6.getString());
                        setItemValue(row, "lastgoodsqty", cmd7.getString());
                    }
                }

                // 根据账期折扣定义取折扣，没有定义时向服务端取销售折扣
                String rateEntryid = mdemodel.getMasterModel().getItemValue(
                    mdemodel.getMasterModel().getRow(), "entryid");
                String pricetypeid = getItemValue(row, "priceid");

                // The account-period discount is looked up first, matching document entry, the
                // row's price type and the goods id. A hit sets both discount and olddiscount.
                RemotesqlHelper helper2 = new RemotesqlHelper();
                String selsql2 =
                    "select rate from bms_sa_add_some_rate r,bms_rate_goods_relations e " +
                    "where r.rateid = e.rateid  and r.entryid = " + rateEntryid +
                    " and r.pricetypeid = " + pricetypeid + " and e.goodsid = " +
                    newvalue;
                boolean rateFound = false;
                try {
                    DBTableModel dbmodel2 = helper2.doSelect(selsql2, 0, 1);
                    if (dbmodel2.getRowCount() != 0) {
                        setItemValue(row, "discount",
                                     dbmodel2.getItemValue(0, "rate"));
                        setItemValue(row, "olddiscount",
                                     dbmodel2.getItemValue(0, "rate"));
                        rateFound = true;
                    } else {
                        // With no account-period rate, the discount falls back to 1, meaning full
                        // price. The server request below may then replace it.
                        setItemValue(row, "discount",
                                     "1");
                    }
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
                // The server discount is also requested when the local query threw an exception,
                // because rateFound stays false in that case.
                if (!rateFound) {
                    ClientRequest request2 = new ClientRequest();
                    StringCommand cmd11 = new StringCommand("销售发货单管理:获取销售折扣");
                    ParamCommand sparam = new ParamCommand();
                    int rowx = mdemodel.getMasterModel().getRow();
                    String customid = mdemodel.getMasterModel().getItemValue(rowx, "customid");
                    sparam.addParam("goodsid", newvalue);
                    sparam.addParam("customid", customid);
                    sparam.addParam("entryid", ((Bms_sales_mde) mdemodel).getEntryid());
                    request2.addCommand(cmd11);
                    request2.addCommand(sparam);
                    try {
                        ServerResponse response3 = SendHelper.sendRequest(request2);
                        cmd11 = (StringCommand) response3.commandAt(0);
                        if (cmd11.getString().startsWith("+OK")) {
                            sparam = (ParamCommand) response3.commandAt(1);
                            setItemValue(row, "discount", sparam.getValue("discount"));
                            setItemValue(row, "olddiscount", sparam.getValue("discount"));
                        }
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }

                // 取税率信息
                String taxrate = "";
                DBTableModel dbmodel1 = null;
                String selsql1 = "select sataxrate salestaxrate from pub_entry_goods_v where goodsid =" +
                    newvalue + " and entryid=" + entryid;
                RemotesqlHelper helper1 = new RemotesqlHelper();
                try {
                    dbmodel1 = helper1.doSelect(selsql1, 0, 1);
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
                if (dbmodel1 != null && dbmodel1.getRowCount() > 0) {
                    taxrate = dbmodel1.getItemValue(0, "salestaxrate");
                }
                // The tax rate is written as an empty string when the goods has no entry record.
                // recalcAmounts divides by 1 plus this value, so it is expected as a fraction such
                // as 0.13.
                this.setItemValue(row, "taxrate", taxrate);
                // 计算金额
                on_itemvaluechange(row, "goodsuseqty",
                                   getItemValue(row, "goodsuseqty"));

                // 参数开启时，提示尚未定义零售价的货品
                String nosapriceinfo = ((Bms_sales_mde) mdemodel).nosapriceinfo;
                if ((null != nosapriceinfo) && (nosapriceinfo.equals("1"))) {
                    if (!checkNoZeroPrice(newvalue)){
                        infoMessage("友情提示", "ID为" + newvalue +"的货品尚未定义零售价，请及时维护!~");
                    }
                }
            }

            // The current unit price becomes the new reference price. The oldunitprice branch then
            // resets discount to olddiscount and reprices. For example, a fetched price of 12.50
            // with olddiscount 0.9 gives a unit price of 11.25.
            setItemValue(row, "oldunitprice", getItemValue(row, "unitprice"));
            on_itemvaluechange(row, "oldunitprice", getItemValue(row, "unitprice"));
            //考核价 考核毛利
            try {
                String unitprice2 = getItemValue(row, "unitprice");
                String goodsqty2 = getItemValue(row, "goodsqty");
                String entryid2 = mdemodel.getMasterModel().getItemValue(
                    mdemodel.getMasterModel().getRow(), "entryid");
                String salesdeptid2 = mdemodel.getMasterModel().getItemValue(
                    mdemodel.getMasterModel().getRow(), "salesdeptid");
                String goodsid2 = getItemValue(row, "goodsid");
                // The assessment price is looked up by document entry, sales department and goods.
                // The assessment profit is derived from quantity, unit price and that price. Both
                // branches return here, so the base handler at the end of the method is not run a
                // second time.
                String qeexamsalesprice = ExamPriceUtil.getExamPrice(
                    ExamPriceUtil.BMS, entryid2, salesdeptid2, goodsid2);
                String qeexamsalesprice2 = ExamPriceUtil.
                    getExamProfit(goodsqty2, unitprice2, qeexamsalesprice);
                setItemValue(row, "examprice", qeexamsalesprice);
                setItemValue(row, "examprofit", qeexamsalesprice2);
                return;
            } catch (Exception ex3) {
                errorMessage("错误", "获取考核价失败！");
                ex3.printStackTrace();
                return;
            }
        } else if (columnname.equals("oldunitprice")) {
            // Changing the reference price reapplies the stored discount rather than the currently
            // shown one. The unit price is rounded to 10 decimals, so 12.50 × 0.9 gives 11.25.
            setItemValue(row, "discount", getItemValue(row, "olddiscount"));
            String unitprice = DecimalHelper.multi(newvalue,
                 getItemValue(row, "discount"), 10);
            setItemValue(row, "unitprice", unitprice);
            String goodsqty = getItemValue(row, "goodsqty");
            String goodsid = getItemValue(row, "goodsid");
            String examsalesprice = getItemValue(row, "examprice");
            String[] temp = SaExamHelper.genExamInfo(goodsid, unitprice,
                 goodsqty, false, row, examsalesprice, entryid);
            setItemValue(row, "examprice",temp[0]);
            setItemValue(row, "examprofit",temp[1]);
            recalcAmounts(row);
            //计算毛利
            String batchid = getItemValue(row, "batchid");
            if (goodsqty == null || goodsqty.length() == 0)
                goodsqty = "0";
            String total_line = getItemValue(row, "total_line");
            if ((batchid != null && !batchid.equals(""))){
                // Batch gross here is computed against newvalue, the reference price, while
                // unitprice and the amounts use the discounted price.
                String[] lotgross = getLotGross(goodsid, batchid, newvalue, goodsqty, total_line);
                setItemValue(row, "lotgross", lotgross[0]);
                setItemValue(row, "lotgrossrate", lotgross[1]);
            }
        } else if (columnname.equals("unitprice")) {
            String goodsid = getItemValue(row, "goodsid");
            String unitprice = newvalue;
            recalcAmounts(row);

            // 根据原价计算折扣
            String oldprice = getItemValue(row, "oldunitprice");
            // With no reference price, the new unit price serves as its own reference, which gives
            // a discount of 1.
            if( oldprice.equals("") || oldprice == null ) {
            	oldprice = unitprice;
            }
            // The discount is the ratio of new to reference price at 4 decimals: 11.25 over 12.50
            // gives 0.9000. A zero reference price leaves the discount unchanged to avoid dividing
            // by zero.
            if ( DecimalHelper.toDec(oldprice).
                compareTo(DecimalHelper.toDec("0")) != 0)
                setItemValue(row, "discount",
                             DecimalHelper.divide(unitprice, oldprice, 4));
            //计算毛利
            String batchid = getItemValue(row, "batchid");
            String goodsqty = getItemValue(row, "goodsqty");
            if (goodsqty == null || goodsqty.length() == 0)
                goodsqty = "0";
            String total_line = getItemValue(row, "total_line");
            if (batchid != null && !batchid.equals("")){
                String[] lotgross = getLotGross(goodsid, batchid, unitprice, goodsqty, total_line);
                setItemValue(row, "lotgross", lotgross[0]);
                setItemValue(row, "lotgrossrate", lotgross[1]);
            }
            try {
                String unitprice2 = getItemValue(row, "unitprice");
                String goodsqty2 = getItemValue(row, "goodsqty");
                // Unlike the goodsid branch, this assessment lookup takes the entry id from the
                // logged-in user rather than from the master row.
                String entryid2 = UserManager.getCurrentUser().getEntryid();
                String salesdeptid2 = mdemodel.getMasterModel().getItemValue(
                    mdemodel.
                    getMasterModel().getRow(), "salesdeptid");
                String goodsid2 = getItemValue(row, "goodsid");
                String qeexamsalesprice = ExamPriceUtil.getExamPrice(
                    ExamPriceUtil.BMS,
                    entryid2, salesdeptid2, goodsid2);
                String qeexamsalesprice2 = ExamPriceUtil.
                    getExamProfit(goodsqty2,
                                  unitprice2, qeexamsalesprice);
                setItemValue(row, "examprice",
                             qeexamsalesprice);
                setItemValue(row, "examprofit",
                             qeexamsalesprice2);
            } catch (Exception ex3) {
                errorMessage("错误", "获取考核价失败！");
                ex3.printStackTrace();
            }
        } else if ("goodsuseqty".equals(columnname) && !"".equals(newvalue)) {
            String goodsuseunit = getItemValue(row, "goodsuseunit");
            String usepacksize = "1";
            // The pack size is read from the usage-unit text between "(" and ")". For example,
            // "盒(10)" yields 10, and text without "(" yields 1. goodsqty is the usage quantity
            // times that, at 6 decimals: 3 × 10 gives 30.
            if (goodsuseunit.indexOf("(") == -1) {
                usepacksize = "1";
            } else {
                usepacksize = goodsuseunit.substring(goodsuseunit.indexOf("(") +
                    1, goodsuseunit.indexOf(")"));
            }
            String goodsqty = DecimalHelper.multi(newvalue, usepacksize, 6);
            //限销商品销售数量修改
            String goodsid = getItemValue(row,"goodsid");
            String goodsname = getItemValue(row,"goodsname");
            int rowCustomer = mdemodel.getMasterModel().getRow();
            String customid = mdemodel.getMasterModel().getItemValue(rowCustomer, "customid");
            String dtlid = getItemValue(row,"salesdtlid");
            String goodsqtyOld = "0";
            // For a line that already has an id, the previously saved quantity is read, so only
            // the increase counts against the quota. New lines start from "0".
            if(dtlid != null && dtlid.trim().length() > 0){
                //查询原有数量
                goodsqtyOld = queryGoodsQty(dtlid);
            }
            String limitedSaleFlag = getItemValue(row,"limitedsaleflag");
            DBTableModel dbmodel = null;
            try{
                //根据商品id查询是否在限销表中，若在限销表中，查询剩余配额大小是否满足当前销售的商品数量输入
                if("1".equals(limitedSaleFlag) && DecimalHelper.toDec(goodsqty).compareTo(DecimalHelper.toDec(goodsqtyOld)) > 0){
                    String addqty = DecimalHelper.sub(goodsqty, goodsqtyOld, 6);
                    dbmodel = NpbusiDBHelper.getAllotqtyinfo(goodsid,customid);
                    String allotqty = dbmodel.getItemValue(0,"allotqty");
                    if(DecimalHelper.toDec(allotqty).compareTo(DecimalHelper.toDec(addqty)) < 0){
                        infoMessage("提示","货品" + goodsname +"为配额销售货品，当前可用配额为" + allotqty +"，\n销售数量不得大于可用配额，请检查!");
                        return;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                infoMessage("提示","查询货品配额销售信息时出错:"+e.getMessage());
            }

            //对最小销售数量的判断
            String leastsaleqty = getItemValue(row, "leastsaleqty");
            // A minimum sale quantity of empty or "0" turns this check off. A non-multiple only
            // triggers a suggestion; the quantity is still stored. For example, quantity 5 with
            // minimum 12 divides to 0, which becomes 1, and the message offers 12 and 24.
            if(leastsaleqty != null && leastsaleqty.trim().length() > 0 && !"0".equals(leastsaleqty)){
            	if(DecimalHelper.toDec(goodsqty).remainder(DecimalHelper.toDec(leastsaleqty)).compareTo(new BigDecimal("0")) != 0){
            		String jiegy = DecimalHelper.divide(goodsqty,leastsaleqty,0);
            		if("0".equals(jiegy)){
            			jiegy = "1";
            		}
            	   infoMessage("提示","根据公司管理规定，您输入的数量【"+goodsqty+"】不是该货品最小销售数量【"+
            			leastsaleqty+"】的整数倍，您可以录入【"+DecimalHelper.multi(leastsaleqty,jiegy,6)+"】"+
            		 		"或者【"+DecimalHelper.multi(leastsaleqty,DecimalHelper.add(jiegy,"1",6),6)+"】进行销售。");
            	}
            }
            // Pack count is base quantity over pack size at 6 decimals, so 30 with pack size 12
            // gives 2.500000. An empty pack size stores "0".
            setItemValue(row, "goodsqty", goodsqty);
            String _packsize = getItemValue(row, "packsize");
            if (_packsize.equals("") || _packsize == null)
                setItemValue(row, "packqty", "0");
            else
                setItemValue(row, "packqty",
                             DecimalHelper.divide(goodsqty, _packsize, 6));

            //计算毛利
            String batchid = getItemValue(row, "batchid");
            String unitprice = getItemValue(row, "unitprice");
            // A missing unit price is treated as 0 for the assessment and gross calculations only;
            // the row value itself stays empty.
            if (unitprice == null || unitprice.length() == 0)
                unitprice = "0";
            recalcAmounts(row);
            String examsalesprice = getItemValue(row, "examprice");
            String[] temp = SaExamHelper.genExamInfo(goodsid, unitprice, goodsqty, false, row, examsalesprice, entryid);
            setItemValue(row, "examprice",temp[0]);
            setItemValue(row, "examprofit",temp[1]);
            String total_line = getItemValue(row, "total_line");
            if (batchid != null && !batchid.equals("")){
                String[] lotgross = getLotGross(goodsid, batchid, unitprice, goodsqty, total_line);
                setItemValue(row, "lotgross", lotgross[0]);
                setItemValue(row, "lotgrossrate", lotgross[1]);
            }
        } else if ("goodsuseunit".equals(columnname) && !"".equals(newvalue)) {
            String goodsqty2 = getItemValue(row, "goodsuseqty");
            String usepacksize = "1";
            // Same parenthesis parsing as the quantity branch, but the parsed size is also stored
            // in "usepacksize". The existing usage quantity is re-multiplied, so changing the unit
            // from "(1)" to "(10)" turns 3 into 30 base units.
            if (newvalue.indexOf("(") == -1) {
                usepacksize = "1";
            } else {
                usepacksize = newvalue.substring(newvalue.indexOf("(") + 1,
                    newvalue.indexOf(")"));
            }
            setItemValue(row, "usepacksize", usepacksize);
            String goodsqty =DecimalHelper.multi(goodsqty2, usepacksize, 6);
            setItemValue(row, "goodsqty", goodsqty);
            String _packsize = getItemValue(row, "packsize");
            if (_packsize.equals("") || _packsize == null)
                setItemValue(row, "packqty", "0");
            else
                setItemValue(row, "packqty",
                             DecimalHelper.divide(goodsqty, _packsize, 6));

            //考核价 毛利
            String goodsid = getItemValue(row, "goodsid");
            String batchid = getItemValue(row, "batchid");
            String unitprice = getItemValue(row, "unitprice");
            if (unitprice == null || unitprice.length() == 0)
                unitprice = "0";
            // Focus goes back to the usage quantity, so the user can adjust the amount after
            // switching units.
            setFocus("goodsuseqty");

            recalcAmounts(row);
            String total_line = getItemValue(row, "total_line");
            if (batchid != null && !batchid.equals("")){
                String[] lotgross = getLotGross(goodsid, batchid, unitprice, goodsqty, total_line);
                setItemValue(row, "lotgross", lotgross[0]);
                setItemValue(row, "lotgrossrate", lotgross[1]);
            }

            String examsalesprice = getItemValue(row, "examprice");
            String[] temp = SaExamHelper.genExamInfo(goodsid, unitprice, goodsqty, false, row, examsalesprice, entryid);
            setItemValue(row, "examprice",temp[0]);
            setItemValue(row, "examprofit",temp[1]);
        } else if ("discount".equals(columnname) && !"".equals(newvalue)) {
            // The unit price is rebuilt from discount and reference price. The unitprice branch
            // then recomputes the discount from their ratio at 4 decimals, so the stored discount
            // is normalised to that precision.
            String unitprice = DecimalHelper.multi(newvalue,
                 getItemValue(row, "oldunitprice"), 10);
            setItemValue(row, "unitprice", unitprice);
            on_itemvaluechange(row, "unitprice", unitprice);
        } else if ("priceid".equals(columnname) && !"".equals(newvalue)) {
            String sql = "select modifyflag from pub_price_type where priceid = "+ newvalue;
            DBTableModel model = null;
            RemotesqlHelper helper = new RemotesqlHelper();
            try {
                model = helper.doSelect(sql, 0, 1);
                if (model != null && model.getRowCount() > 0) {
                    String modifyflag = model.getItemValue(0, "modifyflag");
                    // A price type with modifyflag "0" locks the unit price column; any other
                    // flag, or a found type without one, unlocks it. If the price type is not
                    // found, the lock state is left as it was.
                    if ("0".equals(modifyflag)) {//按照修改标志做的只读处理
                        this.getDBColumnDisplayInfo("unitprice").
                            setReadonly(true);
                    } else {
                        this.getDBColumnDisplayInfo("unitprice").
                            setReadonly(false);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.on_itemvaluechange(row, columnname, newvalue);
    }
    /**
     * 根据细单id，查询原有数量
     * @param salesdtlid String
     * @return String
     */
    private static String queryGoodsQty(String salesdtlid){
        String sql = "select goodsqty from bms_sa_dtl where salesdtlid="+ salesdtlid;
        DBTableModel model = null;
        RemotesqlHelper helper = new RemotesqlHelper();
        try {
           model = helper.doSelect(sql,0,1);
            if (model != null && model.getRowCount() > 0) {
               return model.getItemValue(0, "goodsqty");
           }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * 检查货品是否定义了零售价
     * @param goodsid String
     * @return boolean
     */
    private boolean checkNoZeroPrice(String goodsid) {
        ClientRequest request = new ClientRequest();
        StringCommand cmd = new StringCommand("销售订单管理.检查没有是否有零售价");
        ParamCommand param = new ParamCommand();
        param.addParam("goodsid", goodsid);
        param.addParam("entryid", ((Bms_sales_mde) mdemodel).getEntryid());
        request.addCommand(cmd);
        request.addCommand(param);
        ServerResponse response = null;
        boolean hasPrice = true;
        try {
            response = SendHelper.sendRequest(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (response == null) {
            return hasPrice;
        }
        cmd = (StringCommand) response.commandAt(0);
        if (cmd.getString().startsWith("+OK")) {
            String flag = ((StringCommand) response.commandAt(1)).getString();
            if (flag != null) {
                if (flag.equals("0")) {
                    hasPrice = false;
                } else if (flag.equals("1")) {
                    hasPrice = true;
                }
            }
        }
        return hasPrice;
    }

    /**
     * 计算毛利
     * @param goodsid String 货品ID
     * @param lotid String 批次ID
     * @param newvalue String 单价
     * @param count String 数量
     * @param total_line String 金额
     * @return String[]
     */
    public static String[] getLotGross(String goodsid, String lotid, String newvalue, String count, String total_line){
        if(lotid == null || lotid.equals("") || goodsid == null || goodsid.equals(""))
            return null;

        RemotesqlHelper helper = new RemotesqlHelper();
        DBTableModel unitDbmodel = null;
        String lotno = null, gross_line = null;
        String lotgross[] = new String[2];
        if (lotid != null && lotid.length() > 0) {
            // Batch id "0" uses the price itself as cost, which makes the gross 0.00. Otherwise
            // the cost is the batch's unit price, with null read as 0.
            if ("0".equals(lotid)) {
                lotno = newvalue;
            } else {
                String selsql = "select nvl(unitprice,0) unitprice from bms_batch_def where goodsid=" +
                                goodsid + " and batchid="
                                + lotid;
                try {
                    unitDbmodel = helper.doSelect(selsql, 0, 1);
                    lotno = unitDbmodel.getItemValue(0, "unitprice");
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }
            gross_line = DecimalHelper.multi(
                 DecimalHelper.sub(newvalue, lotno, 10),
                 count, 2);
        }
        lotgross[0] = gross_line;
        if (gross_line.equals("") || gross_line == null)
            gross_line = "0";
        // The rate is gross over line total at 6 decimals, so 30.00 over 150.00 gives 0.200000. An
        // empty or zero total gives "0" instead of dividing.
        if(total_line == null || "".equals(total_line) || DecimalHelper.toDec(total_line).compareTo(DecimalHelper.toDec("0")) == 0){
            lotgross[1] = "0";
        } else {
            lotgross[1] = DecimalHelper.divide(gross_line, total_line, 6);
        }
        return lotgross;
    }

    /**
     * 根据商品的数量和单价，计算金额
     */
    private void recalcAmounts(int rowindex) {
    	
        int mainRow = mdemodel.getMasterModel().getRow();
        String exchange = mdemodel.getMasterModel().getItemValue(mainRow,
            "exchange");
        String unitprice = getItemValue(rowindex, "unitprice");
        String goodsqty = getItemValue(rowindex, "goodsqty");
        String taxa = getItemValue(rowindex, "taxrate");
        // A non-zero master exchange rate converts the unit price before totals are computed; an
        // empty or zero rate leaves it as is.
        if (exchange != null && !exchange.equals("") &&
            DecimalHelper.comparaDecimal(exchange, "0") != 0) {
            unitprice = DecimalHelper.multi(unitprice, exchange, 10);
        }
        // The total is price × quantity at 2 decimals, and the net amount is total over (1 + tax
        // rate). For example, 11.25 × 30 gives 337.50, and with tax 0.13 the net amount is 337.50
        // / 1.13 = 298.67.
        String total_line = DecimalHelper.multi(unitprice, goodsqty,2);
        String notaxmoney = DecimalHelper.divide(total_line,
                                                 DecimalHelper.add("1", taxa,
            10), 2);

        setItemValue(rowindex, "total_line", total_line);

        setItemValue(rowindex, "notaxmoney", notaxmoney);

    }

    /*
     * 禁销限销判断：判断该客户是否允许销售该货品
     */
    private boolean checkCustomerSaleBan(int row) {
        boolean hasTrue = false;
        int tablerow = mdemodel.getMasterModel().getRow();
        String customid = mdemodel.getMasterModel().getItemValue(tablerow, "customid");
        String goodsid = getItemValue(row,"goodsid");
        String batchid = getItemValue(row,"batchid");
        if(customid==null || customid.equals("")){
            infoMessage("提示", "请先录入客户");
            setItemValue(row, "opcode", "");
            return false;
        }

        ClientRequest request = new ClientRequest();
        StringCommand cmd = new StringCommand("禁销限销判断");
        ParamCommand param = new ParamCommand();
        param.addParam("customid", customid);
        param.addParam("goodsid", goodsid);
        param.addParam("batchid", batchid);

        param.addParam("entryid", ClientUserManager.getCurrentUser().getEntryid());
        request.addCommand(cmd);
        request.addCommand(param);
        ServerResponse response = null;
        try {
            response = SendHelper.sendRequest(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (response == null) {
            errorMessage("错误", "禁销限销判断失败！");
            setItemValue(row, "opcode", "");
            return false;
        }
        cmd = (StringCommand) response.commandAt(0);
        if (cmd.getString().startsWith("+OK")) {
           String isableFlag = ((StringCommand) response.commandAt(1)).getString();
           if("true".equals(isableFlag)){
                hasTrue = true;
           }else
                hasTrue = false;
        }
        if(hasTrue==false){
           infoMessage("提示", "此货品禁止对本客户销售,请重新选择");
           setItemValue(row, "opcode", "");
        }
        return hasTrue;
    }

    //判断该批次是否被限销客户定义

    public boolean isLimitCustom(){
        String apvalue = ((Bms_sales_mde)mdemodel).getApvalue("非严格控制批次限销");
        int tablerow = mdemodel.getMasterModel().getRow();
        String customid = mdemodel.getMasterModel().getItemValue(tablerow, "customid");
        if(!apvalue.equals("1")){
            //严格控制批次限销
            if (!(limitBatchCustomerId == null || "".equals(limitBatchCustomerId) ||
                  limitBatchCustomerId.equals(customid))) {
                //存在不可以销售的客户
                infoMessage("提示","该批次不能销售(批次限销),请重新选择");
                return false;
               }

        }else{
            //非严格控制批次限销
            if (!(limitBatchCustomerId == null || "".equals(limitBatchCustomerId) ||
                  limitBatchCustomerId.equals(customid))) {
                //存在不建议销售的客户

                int x = JOptionPane.showConfirmDialog(frame, "该批次为限销批次(不建议销售给该客户)，是否继续?", "提示", JOptionPane.YES_NO_OPTION);
                if(x==0)
                    return true;
                else
                    return false;

            }else{
                return true;
            }
        }
        return true;
    }


    /**
     * Gate before a lookup dialog opens. The price-type lookup needs both customer and goods.
     * Opening the goods lookup marks the current row as modified (status 2).
     */
    public boolean canInvokehov(String colName) {
        if(colName.equals("priceopcode")){
            int tablerow = mdemodel.getMasterModel().getRow();
            String customid = mdemodel.getMasterModel().getItemValue(tablerow, "customid");
            String goodsid = getItemValue(getRow(),"goodsid");
            if (customid == null || customid.equals("")) {
                infoMessage("提示", "请先录入客户！");
                return false;
            }
            if (goodsid == null || goodsid.equals("")) {
                infoMessage("提示", "请先录入货品！");
                return false;
            }
        }
        //选择货品时，将当前行置为修改状态
        if(colName.equals("opcode")){
            if(getRow() != -1) {
                setdbStatus(getRow(), 2);
            }
        }
        return true;
    }

    /**
     * Builds the extra SQL filter for the price-type lookup. It allows prices for this customer or
     * with no customer, for the row's goods, for price types with workflag 1, and for this entry.
     * The status parameter is used as the row index. "1 = 2" matches nothing, giving an empty list
     * when no goods is chosen.
     */
    public String getHovOtherWheres(int status, String name) {
        if (name.equals("priceopcode")) {
            int row1 = mdemodel.getMasterModel().getRow();
            String customid = mdemodel.getMasterModel().getItemValue(row1, "customid");
            String goodsid = getItemValue(status,"goodsid");
            if("".equals(goodsid)){
                infoMessage("提示","请先选择货品");
                return "1 = 2";
            }

            return "(customid is null or customid = " + customid + ") and "+ "goodsid = " +
                goodsid + " and priceid IN(SELECT priceid FROM pub_price_type WHERE workflag IN(1)) " +
                "and entryid="+((Bms_sales_mde) mdemodel).getEntryid();
        }

        return super.getHovOtherWheres(status, name);
    }
    /**
     * Combines the entry-level goods filter for the stock view with the customer's business-scope
     * limit check, run as company type 2 with code "3". If the limit check throws, an error is
     * shown and an empty string is returned.
     */
    private String buildStockFilter(){
		int mainRow = mdemodel.getMasterModel().getRow();
		String entryid = ((Bms_sales_mde)mdemodel).getEntryid();
		String custom_id = mdemodel.getMasterModel().getItemValue(mainRow,"customid");
		CompanyOnClient compOnClient = new CompanyOnClient(custom_id);
		compOnClient.setCompanyType(2);
		String filter = GSPHelper.getGoodsOtherWheresOnHov(entryid, "bms_stqty_union_v", "goodsid", true, false);
		try{
			 filter += compOnClient.sendLimitCheck("3",entryid);
		}catch(Exception ex){
			errorMessage("获取供应商经营范围、类别时错误",ex.getMessage());
			return "";
		}
		return filter;
    }

    /**
     * Adding a line opens the stock dialog instead of a blank row; rows are created in
     * hovcallback_ok only after the user confirms.
     */
    public void doNew(){
        if (on_beforeNew() != 0)
            return;
        invokeMultimdehov(getRow(),"opcode","");
        setFocus("unitprice");

    }
    protected void invokeMultimdehov(int status, String name,String value){
        if(name.equalsIgnoreCase("opcode")){
            // Reopening is skipped only when both the requested and the remembered opcode are
            // non-empty and equal, ignoring case.
            if(value.length()>0&&lastOpcode.length()>0&&value.equalsIgnoreCase(lastOpcode))
                return ;   //如果连续多行都是同一品种，就没有必要再查看一次了。
            String entryid = ((Bms_sales_mde) mdemodel).getEntryid();
            stqtyHov.clearCond();

            // Entry parameters decide whether the dialog warns about older batches and whether
            // stock is listed down to lot number, batch, and position. A further parameter decides
            // whether the user may change those breakdown flags.
            String apvalue2 =  ((Bms_sales_mde)mdemodel).getApvalue("是否提示选择老批次");
             if("1".equals(apvalue2)){
                stqtyHov.warnOldbatch(true);
              }

            boolean lotflag = false;
            boolean batchflag = false;
            boolean posflag = false;
            boolean flagEditable = false;

            String custom_id = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),
                    "customid");

            String apvalue = ((Bms_sales_mde)mdemodel).getApvalue("库存选择到批号");
            String apvalue1 = ((Bms_sales_mde)mdemodel).getApvalue("库存选择到批次");
            String apvalue3 = ((Bms_sales_mde)mdemodel).getApvalue("库存选择到货位");
            String apvalue4 = ((Bms_sales_mde)mdemodel).getApvalue("库存选择到货品状态");
            if("1".equals(apvalue)){
                lotflag = true;
            }
            if("1".equals(apvalue1)){
                batchflag = true;
            }
            if("1".equals(apvalue3)){
                posflag = true;
            }
            "1".equals(apvalue4);
            String strVisible=((Bms_sales_mde) mdemodel).getApvalue("库存是否选择到批号、批次、货位由销售控制");

            flagEditable = strVisible.equals("1") ? true : false;

            stqtyHov.setGoodsdtlflag(true);
            stqtyHov.setLotflag(lotflag);
            stqtyHov.setBatchflag(batchflag);
            stqtyHov.setPosflag(posflag);
            stqtyHov.setUsestatusflag(true);
            stqtyHov.setFlagEditable(flagEditable);
            stqtyHov.setCustomid(custom_id);
            stqtyHov.setEntryid(entryid);
            stqtyHov.setHovcallback(this);
            // The base filter keeps storages defined in bms_st_def, excludes accflag 5 and
            // restricts to this entry. When the master has a storage set, it instead keeps only
            // storages in that set.
            String cond =
                    " exists (select storageid from bms_st_def where  bms_st_def.storageid=bms_stqty_union_v.storageid )"
                   +" and accflag <> 5 and "
                   + "bms_stqty_union_v.entryid ="+((Bms_sales_mde) mdemodel).getEntryid();
            String stsetid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "stsetid");
            if( !"".equals( stsetid ) ){
            	  cond = " exists (select storageid from bms_st_set_dtl where stsetid = "+stsetid+" " +
            	  		"and bms_st_set_dtl.storageid=bms_stqty_union_v.storageid )" +
            	  		" and accflag <> 5 " +
            	  	"and bms_stqty_union_v.entryid ="+((Bms_sales_mde)mdemodel).getEntryid();
            }
            //严格控制批次限销时，过滤限销、禁销的批次
            if(!((Bms_sales_mde) mdemodel).getApvalue("非严格控制批次限销").equals("1"))
                 cond = cond + " and (  (nvl(limitid,0) = 0 and nvl(limitcustomsetid,0) = 0 ) or " +
                             "  limitid = "+custom_id +
                        "  or    limitcustomsetid in (select setid from pub_custom_set_dtl where customid = "+custom_id+" ) "+
                        ")   and (nvl(bannedCustomerID,-1) <> "+custom_id+" and  nvl(bannedcustomersetid,-1) not in" +
                        " (select setid from pub_custom_set_dtl where customid = "+custom_id+"))";

            cond += " and " + buildStockFilter();
            CSteModel masterModel=mdemodel.getMasterModel();
            String storageId=masterModel.getItemValue(masterModel.getRow(), "storageid");
            // With no storage chosen on the master, the filter uses storage id -1, so the dialog
            // shows no stock rows.
            if(storageId!=null&&!storageId.trim().isEmpty()){
            	 cond += " and bms_stqty_union_v.storageid="+storageId;
            }else{
            	 cond += " and bms_stqty_union_v.storageid="+"-1";  //未选仓库时，hov显示的记录集为空
            }

            stqtyHov.showDialog(this.getParentFrame(), "选择货品输入数量", "opcode", value,cond);
            setFocus("goodsuseqty");
        }
    }
    /**
     * Runs as a quantity is typed in the dialog. Only non-empty edits of the goods or pack
     * quantity columns are checked, in order: entry licence scope, factory authorisation, then the
     * batch customer limit. Every path returns 0.
     */
    public int hovcallback_itemvaluechanged(int row,String columnname, String columnvalue,DBTableModel _dbmodel) {

            if ((columnname.equalsIgnoreCase("editgoodsqty") || columnname.equalsIgnoreCase("editpackqty")) && columnvalue.trim().length() > 0) {
                String goodsid = _dbmodel.getItemValue(row, "goodsid");
                boolean tag = checkGoodsLimitRange(_dbmodel.getItemValue(row, "goodsid"));//判断是否允许销售该商品
                if (tag == false) {
                    //不允许销售
                    return 0;
                }
                int rowm = mdemodel.getMasterModel().getRow();
                String customid = mdemodel.getMasterModel().getItemValue(rowm, "customid");
                String _factoryauthError = checkFactoryAuth(customid, _dbmodel, row);
                if (!"".equals(_factoryauthError)) {
                    //不允许销售
                    infoMessage("提示", _factoryauthError);
                    return 0;
                }

                //客户限销判断
                String editgoodsqty = _dbmodel.getItemValue(row, "editgoodsqty");
                // The batch limit customer is remembered before the empty-quantity check, so
                // isLimitCustom always sees the stock row just edited.
                limitBatchCustomerId = _dbmodel.getItemValue(row,"limitid");
                if(editgoodsqty.length()==0)
                    return 0;
                if(!isLimitCustom())
                    return 0;

            }

        return 0;
    }

    /**
     * Appends one detail row per dialog row that has a quantity and fills it from the stock row.
     * Rows with an empty "editgoodsqty" are skipped. Each new row's index is the row count before
     * appending, so rowCount addresses the row just added.
     */
    public void hovcallback_ok(int row,DBTableModel _dbmodel,CTable _jtable) {
        DBTableModel model = getDBtableModel();

        for (int i=0;i<_dbmodel.getRowCount();i++) {
            //遍历【多行选择】表格，逐个判断是否带出数量，如果带出，就生成一行
            String goodsqty = _dbmodel.getItemValue(i, "editgoodsqty");
            if ("".equals(goodsqty))
                continue;

            int rowCount = model.getRowCount();
            model.appendRow();
            // on_new sets default flags and the customer's default price type before the stock
            // fields are copied, and it clears lastOpcode, which is reset at the end of this
            // iteration.
            on_new(rowCount);
            String goodsid=_dbmodel.getItemValue(i,"goodsid");
            String entryid = ClientUserManager.getCurrentUser().getEntryid();
            if(goodsid!=null&&goodsid.trim().length()>0){
                DBTableModel dbmodel=null;
                try{
                    String _sql=String.format("select m.sequenceflag from pub_entry_goods m where m.goodsid=%s and m.entryid=%s", goodsid,entryid);
                    RemotesqlHelper helper = new RemotesqlHelper();
                    dbmodel = helper.doSelect(_sql, 0, 1);
                    if(dbmodel!=null&&dbmodel.getRowCount()>0){
                        String value=dbmodel.getItemValue(0, "sequenceflag");
                        // The sequence flag is stored as "1" only when the entry goods record says
                        // "1"; otherwise it is "0". A missing record leaves the column untouched.
                        if(value!=null&&value.trim().length()>0&&"1".equals(value)){
                            this.setItemValue(rowCount, "sequenceflag", value);
                        }else{
                            this.setItemValue(rowCount, "sequenceflag", "0");
                        }
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            //距失效期过近时提示是否继续销售
            String invaliddays=_dbmodel.getItemValue(i,"invaliddays");
            String toinvdayswarn=_dbmodel.getItemValue(i, "toinvdayswarn");
            // If the days until expiry are at or below the warning threshold, the user must
            // confirm. For example, 30 days left with a threshold of 60 triggers the prompt.
            // Cancelling removes the row just appended and moves on to the next dialog row.
            if(toinvdayswarn!=null&&toinvdayswarn.trim().length()>0  && invaliddays!=null && invaliddays.trim().length()>0
                    && DecimalHelper.toDec(invaliddays).compareTo(DecimalHelper.toDec(toinvdayswarn))<=0){
                int option=JOptionPane.showConfirmDialog(mdemodel.getParentFrame(),"所选货品距失效期过近，不建议销售！\n是否继续销售？", "提示", JOptionPane.OK_CANCEL_OPTION);
                if(option!=JOptionPane.OK_OPTION){
                    getDBtableModel().removeRow(rowCount);
                    continue;
                }
            }

            setItemValue(rowCount,"goodsid",goodsid);
            setItemValue(rowCount,"opcode",_dbmodel.getItemValue(i,"opcode"));
            //限销配量(最小售货量)
            String leastsaleqty = _dbmodel.getItemValue(i,"leastsaleqty");
            //是否限销
            String limitedsaleflag = _dbmodel.getItemValue(i,"limitedsaleflag");
            lastOpcode = _dbmodel.getItemValue(i,"opcode");
            setItemValue(rowCount,"goodsno",_dbmodel.getItemValue(i,"goodsno"));
            setItemValue(rowCount,"goodsname",_dbmodel.getItemValue(i,"goodsname"));
            setItemValue(rowCount,"currencyname",_dbmodel.getItemValue(i,"currencyname"));
            setItemValue(rowCount,"goodstype",_dbmodel.getItemValue(i,"goodstype"));
            setItemValue(rowCount,"goodsunit",_dbmodel.getItemValue(i,"goodsunit"));
            setItemValue(rowCount,"goodsuseunit",_dbmodel.getItemValue(i,"goodsunit"));
            setItemValue(rowCount,"prodara",_dbmodel.getItemValue(i,"prodara"));

            setItemValue(rowCount,"factoryname",_dbmodel.getItemValue(i, "factoryname"));
            setItemValue(rowCount,"factoryid",_dbmodel.getItemValue(i, "factoryid"));
            setItemValue(rowCount,"goodsdtlid",_dbmodel.getItemValue(i, "goodsdtlid"));
            setItemValue(rowCount,"packname",_dbmodel.getItemValue(i, "packname"));
            setItemValue(rowCount,"packsize",_dbmodel.getItemValue(i, "packsize"));
            // The dialog quantity is in base units, so usage quantity equals goods quantity and
            // the usage pack size is 1.
            setItemValue(rowCount,"goodsqty",_dbmodel.getItemValue(i, "editgoodsqty"));
             setItemValue(rowCount,"usepacksize",  "1");
            setItemValue(rowCount,"goodsuseqty", _dbmodel.getItemValue(i, "editgoodsqty"));
            setItemValue(rowCount,"batchno",_dbmodel.getItemValue(i, "batchno"));
            setItemValue(rowCount,"batchid",_dbmodel.getItemValue(i, "batchid"));
            setItemValue(rowCount,"lotno",_dbmodel.getItemValue(i, "lotno"));
                setItemValue(rowCount,"invaliddate",_dbmodel.getItemValue(i, "invaliddate"));

            setItemValue(rowCount,"lotid",_dbmodel.getItemValue(i, "lotid"));
            setItemValue(rowCount,"posno",_dbmodel.getItemValue(i,"posno"));
            setItemValue(rowCount,"posid",_dbmodel.getItemValue(i,"posid"));
            setItemValue(rowCount,"goodsstatus",_dbmodel.getItemValue(i,"goodsstatus"));
            setItemValue(rowCount, "goodsstatusid", _dbmodel.getItemValue(i, "goodsstatusid"));
            setItemValue(rowCount, "storageid", _dbmodel.getItemValue(i, "storageid"));
            setItemValue(rowCount, "storagename", _dbmodel.getItemValue(i, "storagename"));
            setItemValue(rowCount, "storageno", _dbmodel.getItemValue(i, "storageno"));
            setItemValue(rowCount, "storageopcode", _dbmodel.getItemValue(i, "storageopcode"));
            setItemValue(rowCount, "wholesaleprice", _dbmodel.getItemValue(i, "wholesaleprice"));
            setItemValue(rowCount, "resaleprice", _dbmodel.getItemValue(i, "resaleprice"));
            setItemValue(rowCount, "prodarea", _dbmodel.getItemValue(i, "prodarea"));
            setItemValue(rowCount, "batchprice", _dbmodel.getItemValue(i, "unitprice"));
            setItemValue(rowCount,"limitedsaleflag",limitedsaleflag);
            setItemValue(rowCount,"leastsaleqty",leastsaleqty);
            setItemValue(rowCount, "ephedrine", _dbmodel.getItemValue(i, "ephedrine"));
            setItemValue(rowCount, "modeltype", _dbmodel.getItemValue(i, "modeltype"));

            //调用货品的值变化事件
            on_itemvaluechange(rowCount,"goodsid",_dbmodel.getItemValue(i,"goodsid"));
            tableChanged(rowCount);
        }
        tableChanged();

    }

    public void hovcallback_cancel() {
    }

    /**
     * Seeds a new row with flags allowbackflag "1", correctflag "0" and settleflag "0", plus the
     * customer's default price type. The price type is read from the cache or queried once per
     * customer.
     */
    protected int on_new(int row) {
        String entryid = ((Bms_sales_mde) mdemodel).getEntryid();
        lastOpcode = "";
        setItemValue(row, "allowbackflag", "1");
        setItemValue(row, "correctflag", "0");
        setItemValue(row, "settleflag", "0");
        int mainRow = mdemodel.getMasterModel().getRow();
        String customid = mdemodel.getMasterModel().getItemValue(mainRow, "customid");
        String priceFlag = customPriceFlags.get(customid);
        if (priceFlag == null) {
            //按客户取缺省价格类型，并缓存
            DBTableModel priceModel = null;
            // Only the first row counts. Ordering puts non-rate price types (israte null or 0)
            // first and, among them, entry-specific rows ahead of rows with no entry.
            String sql = "select v.priceid,v.priceopcode,v.pricename,v.reqprintquflag from pub_company_to_definfo_v v where v.companyid=" +
                customid + " and (v.entryid is null or v.entryid=" + entryid +
                ") order by nvl(v.israte,0),nvl(v.entryid,-1) desc";
            RemotesqlHelper helper = new RemotesqlHelper();
            try {
                priceModel = helper.doSelect(sql, 0, 1);
            } catch (Exception e) {
                logger.error("error", e);
                errorMessage("错误", e.getMessage());
            }
            if (priceModel != null && priceModel.getRowCount() > 0) {
                String priceid = priceModel.getItemValue(0, "priceid");
                String priceopcode = priceModel.getItemValue(0, "priceopcode");
                String pricename = priceModel.getItemValue(0, "pricename");
                String reqprintquflag = priceModel.getItemValue(0, "reqprintquflag");
                customPriceFlags.put(customid, "1");
                setItemValue(row, "priceid", priceid);
                setItemValue(row, "priceopcode", priceopcode);
                setItemValue(row, "pricename", pricename);
                setItemValue(row, "reqprintquflag", reqprintquflag);
                ArrayList<String> list = new ArrayList<String>();
                list.add(priceid);
                list.add(priceopcode);
                list.add(pricename);
                list.add(reqprintquflag);
                customPriceInfo.put(customid, list);
            } else {
                String sql2 = "select nvl(reqprintquflag,0)reqprintquflag from pub_customer where customid=" + customid;
                try {
                    DBTableModel customModel = helper.doSelect(sql2, 0, 1);
                    if (customModel != null && customModel.getRowCount() > 0) {
                        setItemValue(row, "reqprintquflag", customModel.getItemValue(0, "reqprintquflag"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ArrayList<String> list = customPriceInfo.get(customid);
            setItemValue(row, "priceid", list.get(0));
            setItemValue(row, "priceopcode", list.get(1));
            setItemValue(row, "pricename", list.get(2));
            setItemValue(row, "reqprintquflag", list.get(3));
        }
        return super.on_new(row);
    }

    /**
     * Only lines with correctflag "0" may be edited; any other value refuses the edit with -1.
     */
    protected int on_beforemodify(int row) {
        String correctflag = getItemValue(row, "correctflag");
        if (!correctflag.equals("0")) {
            return -1;
        }
        setFocus("opcode");
        return super.on_beforemodify(row);
    }

    /**
     * The same correctflag "0" rule applies to deleting a line.
     */
    protected int on_beforedel(int row) {
        String correctflag = getItemValue(row, "correctflag");
        if (!correctflag.equals("0")) {
            return -1;
        }
        return super.on_beforedel(row);
    }

    public void on_doubleclick(final int row, int col) {
        setFocus("opcode");
        super.on_doubleclick(row, col);
        // The master row's status is captured before the double-click handling runs.
        final int masterStatus = mdemodel.getMasterModel().getdbStatus(mdemodel.getMasterModel().getRow());
        //稍后刷新货品相关信息，并恢复主单状态
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String goodsid = Bms_sales_detail.this.getItemValue(row, "goodsid");
                Bms_sales_detail.super.on_itemvaluechange(row, "goodsid", goodsid);
                Bms_sales_detail.this.mdemodel.getMasterModel()
                        .setdbStatus(Bms_sales_detail.this.mdemodel.getMasterModel().getRow(), masterStatus);
            }
        });
    }

    protected String getEditablecolumns(int row) {
        int mainRow = mdemodel.getMasterModel().getRow();
        String usestatus = mdemodel.getMasterModel().getItemValue(mainRow, "usestatus");
        String approveflag = mdemodel.getMasterModel().getItemValue(mainRow, "approveflag");
        String priceid = getItemValue(row, "priceid");
        String modifyflag = getItemValue(row, "modifyflag");
        // Lines are editable only while the master has usestatus "2" and approveflag "0", a price
        // type is set, and the row index is valid. Otherwise the base rules apply.
        if ("2".equals(usestatus) && "0".equals(approveflag) && !"".equals(priceid) && row >= 0 && row < getRowCount()) {
            //价格类型允许修改时，单价和折扣可编辑
            if (modifyflag != null && modifyflag.trim().length() > 0 && "1".equals(modifyflag)) {
                getDBColumnDisplayInfo("unitprice").setReadonly(false);
                return "opcode,goodsuseunit,goodsuseqty,priceopcode,unitprice,discount,allowbackflag,dtlmemo,reqprintquflag";
            }
            if (modifyflag != null && !"".equals(modifyflag.trim())) {
                return "opcode,goodsuseunit,goodsuseqty,priceopcode,allowbackflag,dtlmemo,reqprintquflag";
            }
            return "opcode,goodsuseunit,goodsuseqty,priceopcode,unitprice,discount,allowbackflag,dtlmemo,reqprintquflag";
        }
        return super.getEditablecolumns(row);
    }

    public int doSave() {
        return super.doSave();
    }

    /**
     * Pre-save check. It validates changed rows, totals quantities per goods against the minimum
     * sale quantity, and enforces mixed-batch rules. It returns -1 on a validation failure or when
     * the user answers No to a warning; otherwise the base check decides.
     */
    public int on_beforesave() {
        String entryid = ClientUserManager.getCurrentUser().getEntryid();
        boolean checkLeastQty = false;
        Map<String, String> goodsQtyMap = new HashMap<String, String>();
        // 存储商品id对应的批号
        Map<String, Set<String>> goodsLotno = new HashMap<String, Set<String>>();
        for (int row = 0; row < getRowCount(); row++) {
            // Clears each row's previous save result before the checks, so stale errors are not
            // shown after this pass.
            getDBtableModel().getRecordThunk(row).setSaveresult(0, "");
            if (getdbStatus(row) != 0 && on_checkrow11(row, dbmodel) != 0) {
                return -1;
            }
            CSteModel masterModel = mdemodel.getMasterModel();
            if (row < 0 && masterModel.getdbStatus(masterModel.getRow()) == 3) {
                return 0;
            }
            // Rows with status 3 take no part in the quantity copy, the per-goods totals, or the
            // mixed-batch checks below.
            if (getdbStatus(row) != 3) {
                setItemValue(row, "olderpqty", getItemValue(row, "goodsqty"));
            }
            String goodsid = getItemValue(row, "goodsid");
            if (goodsLotno.containsKey(goodsid)) {
                goodsLotno.get(goodsid).add(getItemValue(row, "lotno"));
            } else {
                Set<String> lotnos = new HashSet<String>();
                lotnos.add(getItemValue(row, "lotno"));
                goodsLotno.put(goodsid, lotnos);
            }
            //按货品汇总数量
            if (getdbStatus(row) != 3) {
                checkLeastQty = true;
                if (!goodsQtyMap.containsKey(goodsid)) {
                    goodsQtyMap.put(goodsid, getItemValue(row, "goodsqty"));
                } else {
                    String sum = DecimalHelper.add(goodsQtyMap.get(goodsid), getItemValue(row, "goodsqty"), 6);
                    goodsQtyMap.remove(goodsid);
                    goodsQtyMap.put(goodsid, sum);
                }
            }
        }
        //检查汇总数量是否为最小销售数量的整数倍
        if (checkLeastQty) {
            String warnMsg = "";
            for (String goodsid : goodsQtyMap.keySet()) {
                String sql = "select leastsaleqty from pub_entry_goods t  where t.entryid = " + entryid +
                    " and t.goodsid = " + goodsid;
                RemotesqlHelper helper = new RemotesqlHelper();
                try {
                    // For each goods, 24 against a minimum of 12 leaves remainder 0 and passes,
                    // while 25 leaves 1 and adds a warning. All warnings are collected into a
                    // single Yes/No prompt.
                    DBTableModel model = helper.doSelect(sql, 0, 2147483646);
                    String leastsaleqty;
                    if (model.getRowCount() > 0
                            && (leastsaleqty = model.getItemValue(0, "leastsaleqty")).trim().length() > 0
                            && DecimalHelper.comparaDecimal(String.valueOf(DecimalHelper.toDec(String.valueOf(goodsQtyMap.get(goodsid)))
                            .remainder(DecimalHelper.toDec(leastsaleqty))), "0") > 0) {
                        warnMsg = warnMsg + "货品ID为" + goodsid +
                            "的货品没有按照【货品基础数据管理】中设置的最小销售数量（" + leastsaleqty +
                            "）的整数倍进行销售;";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (warnMsg.trim().length() > 0) {
                String confirmMsg = warnMsg + "是否继续开单？";
                if (JOptionPane.showConfirmDialog(frame, confirmMsg, "提示", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                    return -1;
                }
            }
        }
        //混批检查
        if (getRowCount() > 1) {
            int mainRow = mdemodel.getMasterModel().getRow();
            String customid = mdemodel.getMasterModel().getItemValue(mainRow, "customid");
            String customNomixsale = queryCustomNomixsale(customid);
            Set<String> checkedGoods = new HashSet<String>();
            for (int row = 0; row < getRowCount(); row++) {
                if (getdbStatus(row) == 3) {
                    continue;
                }
                String goodsid = getItemValue(row, "goodsid");
                String lotid = getItemValue(row, "lotid");
                String goodsNomixsale = queryGoodsNomixsale(entryid, goodsid);
                // A goods flag that is missing, empty or "0" allows any number of lots.
                if (goodsNomixsale == null || goodsNomixsale.trim().length() == 0 || "0".equals(goodsNomixsale)) {
                    continue;
                }
                // Flag "1" forbids a second lot outright. Any later line of the same goods with a
                // different lot id stops the save.
                if ("1".equals(goodsNomixsale)) {
                    for (int other = row + 1; other < getRowCount(); other++) {
                        if (getdbStatus(other) != 3) {
                            String otherGoodsid = getItemValue(other, "goodsid");
                            String otherLotid = getItemValue(other, "lotid");
                            if (goodsid.equals(otherGoodsid) && !lotid.equals(otherLotid)) {
                                infoMessage("提示", "货品ID[" + goodsid + "]不允许混批，只能为一个批号");
                                return -1;
                            }
                        }
                    }
                    continue;
                }
                // Flag "2" defers to the customer flag. Customer "0" allows mixing, "1" asks about
                // each later line with a different lot, and "2" allows up to two lots. Other
                // customer values add no check.
                if ("2".equals(goodsNomixsale) && (customNomixsale == null || !"0".equals(customNomixsale.trim()))) {
                    if (customNomixsale != null && "1".equals(customNomixsale.trim())) {
                        for (int other = row + 1; other < getRowCount(); other++) {
                            if (getdbStatus(other) != 3) {
                                String otherGoodsid = getItemValue(other, "goodsid");
                                String otherLotid = getItemValue(other, "lotid");
                                if (goodsid.equals(otherGoodsid) && !lotid.equals(otherLotid)
                                        && JOptionPane.showConfirmDialog(frame,
                                        "客户ID[" + customid + "]允许混批一个，货品ID[" + goodsid +
                                        "]只能为一个批号,是否继续开单？", "提示", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                                    return -1;
                                }
                            }
                        }
                        continue;
                    }
                    // The lot set counts distinct lot ids across all lines of the goods; lots A, B
                    // and C give 3 and trigger the prompt. checkedGoods ensures the question is
                    // asked only once per goods.
                    if (customNomixsale != null && "2".equals(customNomixsale.trim())) {
                        Set<String> lotSet = new HashSet<String>();
                        lotSet.add(lotid);
                        for (int other = 0; other < getRowCount(); other++) {
                            if (getdbStatus(other) != 3) {
                                String otherGoodsid = getItemValue(other, "goodsid");
                                String otherLotid = getItemValue(other, "lotid");
                                if (goodsid.equals(otherGoodsid)) {
                                    lotSet.add(otherLotid);
                                }
                            }
                        }
                        if (lotSet.size() > 2 && checkedGoods.add(goodsid) && JOptionPane.showConfirmDialog(frame,
                                "客户ID[" + customid + "]允许混批两个，货品ID[" + goodsid +
                                "]不能为多于两个批号,是否继续开单？", "提示", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                            return -1;
                        }
                    }
                }
            }
        }
        return super.on_beforesave();
    }

    /**
     * 查询货品的混批控制标志
     */
    private static String queryGoodsNomixsale(String entryid, String goodsid) {
        String nomixsale = null;
        String sql = "select a.nomixsale from pub_entry_goods a where a.goodsid=%s and a.entryid=%s";
        RemotesqlHelper helper = new RemotesqlHelper();
        try {
            DBTableModel model = helper.doSelect(String.format(sql, goodsid, entryid), 0, 1);
            if (model != null && model.getRowCount() > 0) {
                nomixsale = model.getItemValue(0, "nomixsale");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nomixsale;
    }

    /**
     * 查询客户的混批控制标志
     */
    private static String queryCustomNomixsale(String customid) {
        String nomixsale = "";
        String sql = "select nomixsale from pub_company_to_definfo_v where companyid = " + customid +
            " and entryid = " + ClientUserManager.getCurrentUser().getEntryid();
        RemotesqlHelper helper = new RemotesqlHelper();
        try {
            DBTableModel model = helper.doSelect(sql, 0, 1);
            if (model != null && model.getRowCount() > 0) {
                nomixsale = model.getItemValue(0, "nomixsale");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nomixsale;
    }

    /**
     * 检查独立单元自身证照经营范围是否允许销售该货品
     */
    private boolean checkGoodsLimitRange(String goodsid) {
        CompanyOnClient client = null;
        String entryid = ((Bms_sales_mde) mdemodel).getEntryid();
        String entryCompanyid = null;
        try {
            DBTableModel model = new RemotesqlHelper().doSelect(
                "select a.entrycompanyid\n  from pub_entry a\n where a.entryid = " + entryid, 0, 1);
            if (model != null && model.getRowCount() > 0) {
                entryCompanyid = model.getItemValue(0, "entrycompanyid");
            }
            client = new CompanyOnClient(entryCompanyid);
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage("错误", "检查独立单元自身证照经营范围发生异常，原因为：" + e.getMessage());
        }
        return client.sentLimitCheck("3", entryid, new Goods(goodsid));
    }

    /**
     * 根据厂家授权判断是否允许销售该商品
     * @param customerId String
     * @param _dbmodel DBTableModel
     * @param row int
     * @return String
     */
    private static String checkFactoryAuth(String customerId, DBTableModel _dbmodel, int row){
        String s = "";

        DBTableModel dbmodel=null;
        String factoryid = _dbmodel.getItemValue(row, "factoryid");//厂家ID
        String goodsid = _dbmodel.getItemValue(row, "goodsid");//商品ID

        //判断厂家授权判断开关
        String strate = "select t.value\n" +
                        "  from Sys_npbusi_config_v t\n" +
                        " where t.keyword = 'managesqLetter'\n" +
                        "   and t.entryid = "+ClientUserManager.getCurrentUser().getEntryid();
        RemotesqlHelper helper4 = new RemotesqlHelper();
        try{
            dbmodel = helper4.doSelect(strate,0,1);
            if(dbmodel!=null&&dbmodel.getRowCount()>0){
                strate = dbmodel.getItemValue(0,"value");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
       if("1".equals(strate)){

               if(factoryid == null || "".equals(factoryid))
               return "没有取到该货品的生产厂家ID";
               //查询生产厂家在该独立单元下是否有有效的授权书
               String sql = "select *\n" + "  from Factory_author_doc t\n" +
                            " where t.factoryid =" +
                            _dbmodel.getItemValue(row, "factoryid") +
                            "   and t.entryid = " +
                            ClientUserManager.getCurrentUser().getEntryid() +
                            "   and t.Usestatus =1 and salestype =1 and Sqstartdate <=trunc(sysdate) and  trunc(Sqenddate) >= sysdate ";

               RemotesqlHelper helper = new RemotesqlHelper();
               try {
                    dbmodel = helper.doSelect(sql, 0, 1);
                    if (dbmodel != null && dbmodel.getRowCount() > 0) {
                            String coltype = dbmodel.getItemValue(0, "coltype");
                            String authdocid = dbmodel.getItemValue(0, "authdocid");

                        sql =
                            "select * from  Factory_author_customer_dtl where customerid=" +
                                customerId + " and authdocid =" + authdocid;
                        RemotesqlHelper helper2 = new RemotesqlHelper();
                        DBTableModel dbmodel2 = null;
                        dbmodel2 = helper2.doSelect(sql, 0, 1);
                        // The customer must be listed on that authorisation before goods matching
                        // is tried. Coltype 1 matches the goods id, 2 its variety, 3 its variety
                        // description, and 4 its description class. Any other coltype accepts the
                        // goods.
                        if (dbmodel2 != null && dbmodel2.getRowCount() > 0) {
                            if ("1".equals(coltype)) {
                                sql =
                                        "select * from  Factory_author_goods_dtl where Colvalueid=" +
                                        goodsid + " and authdocid =" + authdocid;
                                RemotesqlHelper helper3 = new RemotesqlHelper();
                                DBTableModel dbmodel3 = null;
                                dbmodel3 = helper3.doSelect(sql, 0, 1);
                                if (dbmodel3 == null || dbmodel3.getRowCount() <= 0) {
                                    s =
                                            "该货品ID：" + goodsid + "没有授权给该客户，不能销售此货品";
                                }
                            } else if ("2".equals(coltype)) {
                                sql =
                                        "select * from  Factory_author_goods_dtl where authmxid= (select varietyid from pub_goods_v where goodsid = " +
                                        goodsid + ") and authdocid =" +
                                        authdocid;
                                RemotesqlHelper helper3 = new RemotesqlHelper();
                                DBTableModel dbmodel3 = null;
                                dbmodel3 = helper3.doSelect(sql, 0, 1);
                                if (dbmodel3 == null || dbmodel3.getRowCount() <= 0) {
                                    s = "该货品ID：" + goodsid + "没有授权给该客户，不能销售此货品";
                                }
                            } else if ("3".equals(coltype)) {
                                sql =
                                        "select * from  Factory_author_goods_dtl where authmxid= (select varietydescid from pub_goods_v where goodsid = " +
                                        goodsid + ") and authdocid =" +
                                        authdocid;
                                RemotesqlHelper helper3 = new RemotesqlHelper();
                                DBTableModel dbmodel3 = null;
                                dbmodel3 = helper3.doSelect(sql, 0, 1);
                                if (dbmodel3 == null || dbmodel3.getRowCount() <= 0) {
                                    s = "该货品ID：" + goodsid + "没有授权给该客户，不能销售此货品";
                                }
                            }
                            if ("4".equals(coltype)) {
                                sql =
                                        "select * from  Factory_author_goods_dtl where authmxid= (select vardesclassid from pub_goods_v where goodsid = " +
                                        goodsid + ") and authdocid =" +
                                        authdocid;
                                RemotesqlHelper helper3 = new RemotesqlHelper();
                                DBTableModel dbmodel3 = null;
                                dbmodel3 = helper3.doSelect(sql, 0, 1);
                                if (dbmodel3 == null || dbmodel3.getRowCount() <= 0) {
                                    s = "该货品ID：" + goodsid + "没有授权给该客户，不能销售此货品";
                                }
                            }
                        } else {
                            s = "该货品生产厂家ID：" + factoryid + "没有授权给该客户，不能销售此货品";
                        }
                } else {
                    s = "该生产厂家在该独立单元下没有有效的授权书，不能销售此货品";
                }
              } catch (Exception e) {
                    e.printStackTrace();
              }
        }
          return s;
    }
}
