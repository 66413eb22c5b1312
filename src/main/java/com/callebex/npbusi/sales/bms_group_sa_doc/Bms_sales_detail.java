/*
 * Detail-row model for a sales delivery document, editing the rows of whichever master row is
 * current and refusing new rows unless that master row has usestatus "2" and approveflag "0". A
 * new row starts in doNew, which opens a multi-select stock dialog; the dialog reports each chosen
 * stock line back through hovcallback_itemvaluechanged, which copies its columns into the row,
 * stores the batch restriction ids in fields and then fires on_itemvaluechange for goodsid. That
 * goodsid step runs the restriction checks and server requests for price, last sale price,
 * discount and tax rate. Later edits to quantity, unit, price, discount, markup rate or price
 * category cascade through on_itemvaluechange, recomputing line totals, pack count, lot margin and
 * exam values. on_checkrow and on_beforesave validate a row before it is stored, while
 * per-customer and per-price-id maps cache lookups for the life of the model.
 */
package com.callebex.npbusi.sales.bms_group_sa_doc;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Hovcallback;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.saHelper.SaExamHelper;
import com.callebex.npx.ste.ApIF;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.sastqtyhov.Sadynstqty_hov;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

/**
 * Implementing Hovcallback lets the stock dialog opened in invokeMultimdehov report selected lines
 * back through hovcallback_itemvaluechanged.
 */
public class Bms_sales_detail extends CDetailModel implements Hovcallback
{
  private Category logger = Category.getInstance(Bms_sales_detail.class);

  /**
   * Batch-level limited-sale customer id of the last stock line chosen in the dialog; an empty
   * string means the batch has no limit. It is overwritten on every selection and read by the
   * goodsid step and isLimitCustom.
   */
  private String limitBatchId = "";

  /**
   * Customer set id for a limited-sale batch, taken from the selected stock line; when non-empty,
   * the customer must belong to this set (isLimitCustomSet with banned false).
   */
  private String limitCustomSetId = "";

  /**
   * Customer id the selected batch may not be sold to; compared against the master row's customid
   * in isLimitCustom.
   */
  private String bannedCustomerId = "";

  /**
   * Customer set id for a banned batch; when non-empty, the customer must not belong to this set
   * (isLimitCustomSet with banned true).
   */
  private String bannedCustomerSetId = "";


  /**
   * Registers display labels for two flag columns so the "0" and "1" codes show as readable combo
   * box entries: print required or not, and printed or not.
   */
  public Bms_sales_detail(CFrame _frame, CMdeModel _mdemodel)
  {
    super(_frame, "销售发货单细单", _mdemodel);
    DBColumnDisplayInfo columnInfo = getDBColumnDisplayInfo("reqprintquflag");
    columnInfo.addComboxBoxItem("0", "不需要");
    columnInfo.addComboxBoxItem("1", "需要");

    columnInfo = getDBColumnDisplayInfo("hasprintquflag");
    columnInfo.addComboxBoxItem("0", "未打印");
    columnInfo.addComboxBoxItem("1", "已打印");
  }

  /**
   * The detail rows are read from this view name.
   */
  public String getTablename()
  {
    // 返回模型所对应的表名
    return "bms_group_sa_dtl_v";
  }

  // 当有修改时,取模型保存时需要的语句;在数据保存之前无法判断是否需要做数据的更新或新增,所以由程序员控制
  public String getSaveCommandString()
  {
    // No detail-specific save statement is supplied here.
    return null;
  }

  /**
   * Gate used by doNew: a new detail row is allowed only under an editable master row; any -1
   * stops doNew before the stock dialog opens.
   */
  protected int on_beforeNew()
  {
    // Rejects when the master has no current row (-1) or the cursor sits one past the last row,
    // where the item reads below would have no row to read.
    if (!(mdemodel.getMasterModel().getRow() >= 0 && mdemodel.getMasterModel().getRow() != mdemodel.getMasterModel().getRowCount()))
    {
      return -1;
    }
    // Only a master whose usestatus is "2" and approveflag is "0" accepts new lines; the same pair
    // of values gates the editable column lists in getEditablecolumns.
    if (!"2".equals(mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "usestatus")))
    {
      return -1;
    }
    if (!"0".equals(mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "approveflag")))
    {
      return -1;
    }
    return super.on_beforeNew();
  }

  /**
   * Validates one row before it is stored, stopping at the first failed rule with a prompt and -1.
   * Order: discount, quantity, unit price, whole-pack position, lot requirement of the storage,
   * then taxed batch price for price category "9".
   */
  protected int on_checkrow(int row, DBTableModel model)
  {
    String temp;
    temp = getItemValue(row, "discount");
    // Only the literal strings "0" and "0.00" count as an empty discount here; other spellings of
    // zero fall through to the sign test below, which accepts them.
    if (temp == null || temp.equals("") || temp.equals("0") || temp.equals("0.00"))
    {
      infoMessage("提示", "折扣不能为空");
      return -1;
    }
    if (DecimalHelper.toDec(temp).compareTo(new BigDecimal("0")) < 0)
    {
      infoMessage("提示", "折扣不能小于零");
      return -1;
    }
    temp = getItemValue(row, "goodsqty");
    // The empty-string test comes first so an empty quantity is rejected before it is converted;
    // quantity must be strictly positive.
    if ("".equals(temp) || DecimalHelper.toDec(temp).compareTo(new BigDecimal("0")) <= 0)
    {
      infoMessage("提示", "使用单位数量必须大于零");
      return -1;
    }
    temp = getItemValue(row, "unitprice");
    if ("".equals(temp) || DecimalHelper.toDec(temp).compareTo(new BigDecimal("0")) <= 0)
    {
      infoMessage("提示", "要求单价必须大于零");
      return -1;
    }

    // 整件货位时判断输入的数量是否是整件数量的倍数
    String posid = getItemValue(row, "posid");
    // A posid of "" or "0" means no storage position, so the whole-pack rule is skipped.
    if (posid != null && !posid.equals("") && !posid.equals("0"))
    {
      DBTableModel m = null;
      RemotesqlHelper rs = new RemotesqlHelper();
      String sql = "select * from bms_storer_pos where posid = " + posid;
      try
      {
        m = rs.doSelect(sql, 0, 1);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      // A failed or empty position lookup rejects the row with -1 but shows no message.
      if (m == null || m.getRowCount() <= 0)
      {
        return -1;
      }
      if ("1".equals(m.getItemValue(0, "goodsunitflag")))
      {
        // 检验数量是否是是整件的倍数
        String goodsqty = getItemValue(row, "goodsqty");
        temp = getItemValue(row, "packsize");
        // Position flagged goodsunitflag "1" holds whole packs only: goodsqty 24 with packsize 12
        // leaves remainder 0 and passes, goodsqty 30 leaves 6 and fails.
        boolean canPass = (DecimalHelper.toDec(goodsqty).remainder(DecimalHelper.toDec(temp)).compareTo(new BigDecimal("0")) == 0);
        if (!canPass)
        {
          infoMessage("提示", "整件货位的数量必须是整件！");
          return -1;
        }
      }
    }

    // 开始检查批号
    String lotid = getItemValue(row, "lotid");
    String storageid = getItemValue(row, "storageid");
    // Looks up the row's storage to read its lotflag; if the lookup fails or finds nothing, the
    // lot requirement is not enforced.
    String sql = "select * from bms_st_def a where a.storageid=" + storageid;

    RemotesqlHelper rpc = new RemotesqlHelper();
    DBTableModel dbmodel = null;

    try
    {
      dbmodel = rpc.doSelect(sql, 0, 1);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    if (dbmodel != null && dbmodel.getRowCount() > 0)
    {
      String lotFlag = dbmodel.getItemValue(0, "lotflag");
      // Storage with lotflag "1" forces a lot choice, because a later sales return against this
      // line needs the lot to identify the goods.
      if (lotFlag != null && lotFlag.equals("1"))
      { // 需要强制选择批号
        if (lotid == null || lotid.equals(""))
        {
          infoMessage("提示", "请选择到批号！否则销退勾原单的话没有批号无法确定");
          return -1;
        }
      }
    }
    // 检验批次价是否为空
    if ("9".equals(getItemValue(row, "wholesaleflag"))&&"".equals(getItemValue(row, "taxbatchprice")))
    {
      // Reached when the price category is "9" (taxed batch price) but taxbatchprice, normally
      // filled from the stock dialog's unitprice column, is empty.
      infoMessage("提示", "价格类别为批次价的，含税批次价不能为空！");
      return -1;
    }
    // Every local rule passed, so the base class has the final say.
    return super.on_checkrow(row, model);
  }

  /**
   * Central change handler, called by the framework and recursively by itself. The goodsid case is
   * a separate if, then one else-if chain handles oldunitprice, unitprice, wholesaleflag, addrate,
   * goodsuseqty, goodsuseunit and discount; super runs last unless a branch returns early. Several
   * branches re-enter this method with another column name so that dependent values recompute in
   * one place.
   */
  protected void on_itemvaluechange(int rownum, String columnName, String newValue)
  {
    // Master entryid read once up front and handed to SaExamHelper in the goodsid, unitprice,
    // addrate, goodsuseqty and goodsuseunit branches.
    String masterentryid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "entryid");
    if (columnName.equals("goodsid"))
    {
      // Commits the pending edit and runs the base handling for goodsid before the row is read
      // back, so the goodsid branch ends up calling super twice.
      commitEdit();
      super.on_itemvaluechange(rownum, columnName, newValue);

      String usegoodsunit = getItemValue(getRow(), "goodsunit");
      // The usage unit starts equal to the base unit; goodsuseqty and goodsuseunit later parse a
      // factor from this text.
      setItemValue(getRow(), "goodsuseunit", usegoodsunit);
      // && binds tighter than ||, so isLimitCustom runs when either the limit batch id or the
      // banned customer id is non-empty; a false result returns at once and skips pricing, exam
      // values and the final super call.
      if ((limitBatchId != null && !"".equals(limitBatchId) || bannedCustomerId != null && !"".equals(bannedCustomerId)) && !isLimitCustom(rownum))
      {
        return;
      }
      // Limited customer set: the customer must be a member (banned false).
      if (limitCustomSetId != null && !"".equals(limitCustomSetId) && !isLimitCustomSet(rownum, limitCustomSetId, false))
      {
        return;
      }
      // Banned customer set: the customer must not be a member (banned true).
      if (bannedCustomerSetId != null && !"".equals(bannedCustomerSetId) && !isLimitCustomSet(rownum, bannedCustomerSetId, true))
      {
        return;
      }
      // Server-side ban check; only when it returns true do the price, last-price, discount,
      // tax-rate and retail reminder steps run, otherwise the code jumps to the oldunitprice
      // refresh below.
      if (checkBannedCustomer(rownum))
      {
        final int row = rownum;
        Bms_sales_detail detail = this;
        String customid = detail.mdemodel.getMasterModel().getItemValue(detail.mdemodel.getMasterModel().getRow(), "customid");
        String goodsid = detail.getItemValue(row, "goodsid");
        String batchid = detail.getItemValue(row, "batchid");
        DBTableModel dbmodel = null;
        // Price request: a command-name string followed by a parameter block with customid,
        // goodsid, entryid and, once known, batchid; the reply's first command carries a status
        // that starts with "+OK" on success.
        ClientRequest request = new ClientRequest();
        StringCommand command01 = new StringCommand("根据取价逻辑自动提取价格信息");
        ParamCommand command02 = new ParamCommand();
        ParamCommand command04 = null;
        command02.addParam("customid", customid);
        command02.addParam("goodsid", goodsid);
        command02.addParam("entryid", ((Bms_sales_mde) detail.mdemodel).getEntryid());// 创建单元条件
        // 选择批次后自动提取价格
        if (batchid != null && batchid.length() != 0)
        {
          command02.addParam("batchid", batchid);
          request.addCommand(command01);
          request.addCommand(command02);

          ServerResponse response = null;
          try
          {
            response = SendHelper.sendRequest(request);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          // A failed send leaves response null, so responseCommand becomes null and no price is
          // applied.
          StringCommand responseCommand = response == null ? null : (StringCommand) response.commandAt(0);
          if (responseCommand != null && responseCommand.getString().startsWith("+OK"))
          {
            if (response.commandAt(1) instanceof DataCommand)
            {
              DataCommand dc = (DataCommand) response.commandAt(1);
              dbmodel = dc.getDbmodel();
            }
            else if (response.commandAt(1) instanceof StringCommand)
            {
              response.commandAt(1);
            }
          }

          // The first row of the returned model supplies the price type id, code and name for the
          // line.
          if (dbmodel != null && dbmodel.getRowCount() > 0)
          {
            String price = dbmodel.getItemValue(0, "price");
            detail.setItemValue(row, "priceid", dbmodel.getItemValue(0, "priceid"));
            detail.setItemValue(row, "priceopcode", dbmodel.getItemValue(0, "priceopcode"));
            detail.setItemValue(row, "pricename", dbmodel.getItemValue(0, "pricename"));
            String wholesaleflag;
            String batchprice;
            String outnotaxprice;
            if (command04 == null)
            {
              wholesaleflag = null;
              batchprice = null;
              outnotaxprice = null;
            }
            else
            {
              wholesaleflag = command04.getValue("wholesaleflag");
              batchprice = command04.getValue("batchprice");
              outnotaxprice = command04.getValue("notaxsuprice");
            }
            if ("30".equals(wholesaleflag))
            {
              detail.getEditCompont("addrate").setEnabled(true);
              price = batchprice;
            }
            else
            {
              detail.getEditCompont("addrate").setEnabled(false);
              detail.setItemValue(row, "addrate", "0");
            }
            detail.setItemValue(row, "wholesaleflag", wholesaleflag);
            detail.setItemValue(row, "batchprice", outnotaxprice);
            detail.setItemValue(row, "unitprice", price);

            // Reference price columns from the same reply are copied into the timeprice columns
            // for display alongside the chosen price.
            detail.setItemValue(row, "timepriceid", dbmodel.getItemValue(0, "refrencepriceid"));
            detail.setItemValue(row, "timepricename", dbmodel.getItemValue(0, "refrencepricename"));
            detail.setItemValue(row, "timeprice", dbmodel.getItemValue(0, "refrenceprice"));
            // Re-enters the handler as a unitprice change so discount, totals, lot margin and exam
            // values follow the new price.
            detail.on_itemvaluechange(row, "unitprice", price);
          }
        }
        else
        {
          detail.infoMessage("提示", "请确定货品批次;");
        }

        // 重取上次销价信息
        final int index = rownum;
        Bms_sales_detail tmpdetail = this;
        String goodsid01 = getItemValue(index, "goodsid");
        String compayid = tmpdetail.mdemodel.getMasterModel().getItemValue(tmpdetail.mdemodel.getMasterModel().getRow(), "customid");

        ClientRequest req = new ClientRequest();
        // Last-sale-price request built from positional string commands: goodsid, customid, then
        // entryid; the server's reply is read back positionally as well.
        StringCommand command = new StringCommand("Bms_sales_detail.取得上次销价类型信息");
        StringCommand data1 = new StringCommand(goodsid01);
        StringCommand data2 = new StringCommand(compayid);
        req.addCommand(command);
        req.addCommand(data1);
        req.addCommand(data2);
        String custorentryid = ((Bms_sales_mde) mdemodel).getEntryid();// 创建商业单元ID
        req.addCommand(new StringCommand(custorentryid));
        ServerResponse resp = null;
        // The sent flag keeps resp from being read when sending threw; the error was already
        // logged and shown.
        boolean sent = false;
        try
        {
          resp = SendHelper.sendRequest(req);
          sent = true;
        }
        catch (Exception e)
        {
          logger.error("error", e);
          errorMessage("错误", e.getMessage());
        }
        if (sent)
        {
          StringCommand rc = (StringCommand) resp.commandAt(0);
          if (rc.getString().startsWith("+OK"))
          {
            // Reply positions 1 to 5 are priceid, price type code, price, date and quantity of the
            // previous sale, copied into the last-price columns.
            String priceid = ((StringCommand) resp.commandAt(1)).getString();
            String priceopcode = ((StringCommand) resp.commandAt(2)).getString();
            String price = ((StringCommand) resp.commandAt(3)).getString();
            String invalidate = ((StringCommand) resp.commandAt(4)).getString();
            String goodqty = ((StringCommand) resp.commandAt(5)).getString();
            tmpdetail.setItemValue(index, "lastpriceid", priceid);
            tmpdetail.setItemValue(index, "lastpricename", priceopcode);
            tmpdetail.setItemValue(index, "lastunitprice", price);
            tmpdetail.setItemValue(index, "lastdate", invalidate);
            tmpdetail.setItemValue(index, "lastgoodsqty", goodqty);
          }
        }

        // 提取销售折扣
        final int rowindex = rownum;
        // Discount request for the goods just chosen (newValue), the customer and the entry unit.
        String head = "销售发货单管理:获取销售折扣";
        Bms_sales_detail dtl = this;
        ClientRequest rq = new ClientRequest();
        ParamCommand pc = new ParamCommand();
        StringCommand hc = new StringCommand(head);
        int row_pos = dtl.mdemodel.getMasterModel().getRow();
        String customid1 = dtl.mdemodel.getMasterModel().getItemValue(row_pos, "customid");
        String entryid1 = ((Bms_sales_mde) dtl.mdemodel).getEntryid();
        pc.addParam("goodsid", newValue);
        pc.addParam("customid", customid1);
        pc.addParam("entryid", entryid1);
        rq.addCommand(hc);
        rq.addCommand(pc);

        try
        {
          ServerResponse server = SendHelper.sendRequest(rq);
          StringCommand res = (StringCommand) server.commandAt(0);
          if (res.getString().startsWith("+OK"))
          {
            ParamCommand p = (ParamCommand) server.commandAt(1);
            dtl.setItemValue(rowindex, "discount", p.getValue("discount"));
            // The fetched discount is also kept in olddiscount, which the oldunitprice branch
            // copies back into discount before deriving unitprice.
            dtl.setItemValue(rowindex, "olddiscount", p.getValue("discount"));
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        DBTableModel ptyModel = null;
        String salestaxrate = "";
        // Sales tax rate of the goods; stays an empty string when the lookup fails or returns no
        // row.
        String ptysql = "select salestaxrate from pub_goods_v where goodsid = " + newValue;
        RemotesqlHelper ph = new RemotesqlHelper();
        try
        {
          ptyModel = ph.doSelect(ptysql, 0, 1);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        if (ptyModel != null && ptyModel.getRowCount() > 0)
        {
          salestaxrate = ptyModel.getItemValue(0, "salestaxrate");
        }
        setItemValue(rownum, "taxrate", salestaxrate);
        // 税率 单价回填
        String taxbatchprice = getItemValue(rownum, "taxbatchprice");
        // Untaxed batch price = taxed batch price / (1 + tax rate) at 10 places: 11.3 with rate
        // 0.13 gives 10.
        String batchPrice = DecimalHelper.divide(taxbatchprice, DecimalHelper.add(salestaxrate, "1", 10), 10);
        setItemValue(rownum, "batchprice", batchPrice);

        // Re-fires goodsuseqty with its current value so goodsqty, quota check, pack count,
        // totals, exam values and lot margin are recomputed with the new goods and tax rate.
        on_itemvaluechange(rownum, "goodsuseqty", getItemValue(rownum, "goodsuseqty"));

        // 零售价提醒
        String nosapriceinfo = ((Bms_sales_mde) mdemodel).nosapriceinfo;
        // When the nosapriceinfo option is "1", the reminder shows only if hasRetailPrice returns
        // false, which happens only for a "+OK" reply whose second command is "0".
        if (nosapriceinfo != null && nosapriceinfo.equals("1") && !hasRetailPrice(newValue))// 说明未设置零售价
        {
          infoMessage("友情提示", "ID为" + newValue + "的货品尚未定义零售价，请及时维护!~");
        }

        if (salestaxrate != null && !"".equals(salestaxrate))
        {
        }
        setItemValue(rownum, "batchprice", batchPrice);
      }
      // Copies the current unitprice into oldunitprice and fires the oldunitprice branch, which
      // restores the discount from olddiscount and derives unitprice from them.
      setItemValue(rownum, "oldunitprice", getItemValue(rownum, "unitprice"));
      on_itemvaluechange(rownum, "oldunitprice", getItemValue(rownum, "unitprice"));
      try
      {
        // First exam pass for the goods (flag true, no prior exam price); element 0 is the exam
        // price and element 1 the exam profit.
        String[] exam = SaExamHelper.genExamInfo(newValue, getItemValue(rownum, "unitprice"), getItemValue(rownum, "goodsqty"), true, rownum, "", masterentryid);
        setItemValue(rownum, "examprice", exam[0]);
        setItemValue(rownum, "examprofit", exam[1]);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    // Chosen list price: discount is reset to olddiscount and unitprice becomes list price ×
    // discount at 10 places, e.g. 20 × 0.9 = 18.
    if (columnName.equals("oldunitprice"))
    {
      setItemValue(rownum, "discount", getItemValue(rownum, "olddiscount"));
      String unitprice = DecimalHelper.multi(newValue, getItemValue(rownum, "discount"), 10);
      setItemValue(rownum, "unitprice", unitprice);

      // 模拟测算
      String goodsqty = getItemValue(rownum, "goodsqty");
      String goodsid = getItemValue(rownum, "goodsid");
      String oldexamprice = getItemValue(rownum, "examprice");
      String[] exam = SaExamHelper.genExamInfo(goodsid, unitprice, goodsqty, false, rownum, oldexamprice, "");
      setItemValue(rownum, "examprice", exam[0]);
      setItemValue(rownum, "examprofit", exam[1]);

      // Totals must be computed before total_line is read below for the lot margin rate.
      calcTotalLine(rownum);
      // 根据单价生成批号信息
      String lotid = getItemValue(rownum, "batchid");
      if (goodsqty == null || goodsqty.length() == 0)
      {
        goodsqty = "0";
      }

      String total_line = getItemValue(rownum, "total_line");
      // Lot margin is refreshed only when total_line is non-empty and 0 minus it, at scale 0, is
      // not "0", which keeps the rate division inside getLotGross away from a zero total.
      if (!"".equals(total_line) && !DecimalHelper.sub("0", total_line, 0).equals("0"))
      {
        String[] lotdata = getLotGross(goodsid, lotid, newValue, goodsqty, total_line);
        setItemValue(rownum, "lotgross", lotdata[0]);// 批号毛利
        setItemValue(rownum, "lotgrossrate", lotdata[1]);// 批号毛利率
      }
      // A list-price change clears any markup rate.
      setItemValue(rownum, "addrate", "0");
    }
    else if (columnName.equals("unitprice"))// 记入单价
    {
      // Price typed or derived: recompute totals, then discount = new price / oldunitprice at 4
      // places (18 / 20 = 0.9000), then lot margin, exam values, pack count and, for category "9",
      // the markup rate.
      String newunitprice = newValue;
      String newgoodsid = getItemValue(rownum, "goodsid");
      // 根据单价生成批号信息
      calcTotalLine(rownum);

      String oldunitprice = getItemValue(rownum, "oldunitprice");
      if (oldunitprice.equals("") || oldunitprice == null)
      {
        // With no list price recorded, the new price becomes the reference, giving a discount of
        // 1.
        oldunitprice = newValue;
      }
      // A zero list price would make the discount a division by zero, so the discount is left
      // unchanged.
      if (DecimalHelper.toDec(oldunitprice).compareTo(DecimalHelper.toDec("0")) != 0)
      {
        setItemValue(rownum, "discount", DecimalHelper.divide(newValue, oldunitprice, 4));
      }
      String goodsid = getItemValue(rownum, "goodsid");
      String lotid = getItemValue(rownum, "batchid");
      String goodsqty = getItemValue(rownum, "goodsqty");
      if (goodsqty == null || goodsqty.length() == 0)
      {
        goodsqty = "0";
      }

      String[] lotdata = getLotGross(goodsid, lotid, newunitprice, goodsqty, getItemValue(rownum, "total_line"));
      setItemValue(rownum, "lotgross", lotdata[0]);// 批号毛利
      setItemValue(rownum, "lotgrossrate", lotdata[1]);// 批号毛利率

      // 生成销售差异统计 - 成本差异
      // -----------------------------------------------------------------------------
      String examprice = "";
      // 测算价使用细单单价
      examprice = newValue;
      // 毛利测算
      String oldexamprice01 = getItemValue(rownum, "examprice");
      String[] exam = SaExamHelper.genExamInfo(newgoodsid, examprice, goodsqty, false, rownum, oldexamprice01, masterentryid);
      setItemValue(rownum, "examprice", exam[0]);
      setItemValue(rownum, "examprofit", exam[1]);
      // 销售差异统计完成
      // -----------------------------------------------------------------------------
      String packsize = getItemValue(rownum, "packsize");
      if (packsize.equals("") || packsize == null)
      {
        setItemValue(rownum, "packqty", "0");
      }
      else
      {
        // Pack count = goodsqty / packsize at 6 places: 30 / 12 = 2.5.
        setItemValue(rownum, "packqty", DecimalHelper.divide(goodsqty, packsize, 6));
      }

      String wholesaleflag = getItemValue(rownum, "wholesaleflag");

      // Markup rate = price / (1 + tax rate) / untaxed batch price − 1: 12.43 / 1.13 = 11, / 10 =
      // 1.10, − 1 = 0.10; computed only for a positive batch price.
      if (wholesaleflag.equals("9"))
      {
        String batchprice = getItemValue(rownum, "batchprice");
        if (batchprice != null && batchprice.length() > 0 && DecimalHelper.toDec(batchprice).compareTo(new BigDecimal("0")) > 0)
        {
          // 加成率 = 单价 / (1+税率) / 批次价 - 1
          String addrate = DecimalHelper.divide(DecimalHelper.divide(newValue, DecimalHelper.add("1", getItemValue(rownum, "taxrate"), 2), 10), batchprice, 2);
          addrate = DecimalHelper.sub(addrate, "1", 2);
          setItemValue(rownum, "addrate", addrate);

        }
      }
    }
    else if ("wholesaleflag".equals(columnName) && newValue.trim().length() > 0)// 修改了批发价类别
    {
      // Switching to category "9" enables the markup field and fires addrate "0", which sets
      // unitprice to the stored batchprice × (1 + tax rate); the value computed here only checks
      // that a batch price can be derived.
      if (newValue.equals("9"))// 含税批次价
      {
        String batchprice = DecimalHelper.divide(getItemValue(rownum, "taxbatchprice"), DecimalHelper.add(getItemValue(rownum, "taxrate"),
            "1", 10), 10);
        if (batchprice == null || batchprice.trim().length() == 0)
        {
          infoMessage("提示", "批次价为空，请检查;");
          return;
        }
        getEditCompont("addrate").setEnabled(true);
        on_itemvaluechange(rownum, "addrate", "0");

      }
      else
      {
        // Any other category locks the markup field.
        getEditCompont("addrate").setEnabled(false);
      }
    }
    else if ("addrate".equals(columnName) && !"".equals(newValue))// 修改加成率 - 实现单价和批发价的联动
    {
      // Markup edited: unitprice = batchprice × (1 + markup) × (1 + tax rate), e.g. 10 × 1.10 ×
      // 1.13 = 12.43, then the unitprice branch's discount, lot margin and exam steps are repeated
      // with that price; nothing happens without a positive batch price.
      String batchprice = getItemValue(rownum, "batchprice");
      if (batchprice != null && batchprice.length() > 0 && DecimalHelper.toDec(batchprice).compareTo(new BigDecimal("0")) > 0)
      {
        // 公式 ： 单价 = （批次价 * （1+增值税率）) * (1+加成率)
        String factor = DecimalHelper.add("1", getItemValue(rownum, "taxrate"), 2);
        batchprice = DecimalHelper.multi(DecimalHelper.multi(batchprice, DecimalHelper.add("1", newValue, 2), 10), factor, 10);
        setItemValue(rownum, "unitprice", batchprice);
        String newunitprice = batchprice;
        // 根据单价生成批号信息
        calcTotalLine(rownum);

        String oldunitprice = getItemValue(rownum, "oldunitprice");
        if (oldunitprice.equals("") || oldunitprice == null)
        {
          oldunitprice = newunitprice;
        }
        if (DecimalHelper.toDec(oldunitprice).compareTo(DecimalHelper.toDec("0")) != 0)
        {
          setItemValue(rownum, "discount", DecimalHelper.divide(newunitprice, oldunitprice, 4));
        }
        String goodsid = getItemValue(rownum, "goodsid");
        String lotid = getItemValue(rownum, "batchid");
        String goodsqty = getItemValue(rownum, "goodsqty");
        if (goodsqty == null || goodsqty.length() == 0)
        {
          goodsqty = "0";
        }
        String[] lotdata = getLotGross(goodsid, lotid, newunitprice, goodsqty, getItemValue(rownum, "total_line"));
        setItemValue(rownum, "lotgross", lotdata[0]);// 批号毛利
        setItemValue(rownum, "lotgrossrate", lotdata[1]);// 批号毛利率

        String examprice = "";
        // 测算价使用细单单价
        examprice = newunitprice;
        // 毛利测算
        String oldexamprice01 = getItemValue(rownum, "examprice");
        String[] exam = SaExamHelper.genExamInfo(goodsid, examprice, goodsqty, false, rownum, oldexamprice01, masterentryid);
        setItemValue(rownum, "examprice", exam[0]);
        setItemValue(rownum, "examprofit", exam[1]);
      }
    } // end of 修改加成率 - 实现单价和批发价的联动
    // 重新查询 -> (1) 毛利，(2) 差异统计
    else if ("goodsuseqty".equals(columnName) && !"".equals(newValue))
    {
      // Usage quantity: base quantity = usage quantity × factor in parentheses of goodsuseunit,
      // e.g. unit "box(12)" and 3 gives 36; a unit without "(" uses factor 1.
      String goodsunit = getItemValue(rownum, "goodsuseunit");
      String unitfactor;

      if (goodsunit.indexOf("(") == -1)
      {
        unitfactor = "1";
      }
      else
      {
        unitfactor = goodsunit.substring(goodsunit.indexOf("(") + 1, goodsunit.indexOf(")"));
      }
      String temp_goodsqty = DecimalHelper.multi(newValue, unitfactor, 6);
      setItemValue(rownum, "goodsqty", temp_goodsqty);
      // 配额销售判断
      String goodsid02 = getItemValue(rownum, "goodsid");
      String goodsname02 = getItemValue(rownum, "goodsname");
      int rowpos = mdemodel.getMasterModel().getRow();
      String customid = mdemodel.getMasterModel().getItemValue(rowpos, "customid");
      String salesdtlid = getItemValue(rownum, "salesdtlid");
      String salesdtlqty = "0";
      // A row tied to an original sales line only needs quota for the excess over that line's
      // quantity; otherwise the whole quantity is checked.
      if(salesdtlid!=null&&salesdtlid.trim().length()>0){//如果为有原单销售 则使用原单数量判断
        salesdtlqty= getSalesdtlGoodsqty(salesdtlid);
      }
      String limitedsaleflag = getItemValue(rownum, "limitedsaleflag");
      try{
        // Quota check for limitedsaleflag "1": quantity 50 against an original 30 needs 20; with
        // an available allotqty of 15 the user is warned and the handler returns, leaving the new
        // goodsqty set but skipping the recalculation and the final super call.
        if ("1".equals(limitedsaleflag)&&DecimalHelper.toDec(temp_goodsqty).compareTo(DecimalHelper.toDec(salesdtlqty))>0) {// 如果为限量销售的货物，需要判断其剩余数量够不够当前的销售
          String need = DecimalHelper.sub(temp_goodsqty, salesdtlqty, 6);// 留余的 数量
          DBTableModel allotModel = NpbusiDBHelper.getAllotqtyinfo(goodsid02, customid);

          // Available quota is read from the first row of the allotment model.
          String allotqty = allotModel.getItemValue(0, "allotqty");// 可用的 数量
          if (DecimalHelper.toDec(allotqty).compareTo(DecimalHelper.toDec(need))<0) {
            infoMessage("提示", "货品" + goodsname02 + "为配额销售货品" + "，当前可用配额为" + allotqty + "，\n销售数量不得大于可用配额，请检查!");
            return;
          }
        }
      }catch (Exception e) {
        // A failing quota lookup is only reported; processing carries on as if the check passed.
        e.printStackTrace();
        infoMessage("提示","查询货品配额销售信息时出错:"+e.getMessage());
      }

      // 最小销售数量判断
      String leastsaleqty = getItemValue(rownum, "leastsaleqty");
      // Quantities that are not a multiple of leastsaleqty only produce a hint with the nearest
      // multiples; the quantity itself is kept.
      if (leastsaleqty != null && leastsaleqty.trim().length() > 0 && !"0".equals(leastsaleqty))
      {
        if (DecimalHelper.toDec(temp_goodsqty).remainder(DecimalHelper.toDec(leastsaleqty)).compareTo(new BigDecimal("0")) != 0)
        {
          String tempnum = DecimalHelper.divide(temp_goodsqty, leastsaleqty, 0);
          // The scale-0 quotient is raised to 1 when it is "0", so for quantity 4 and minimum 10
          // the hint offers 10 and 20 instead of 0 and 10.
          if ("0".equals(tempnum))
          {
            tempnum = "1";
          }
          infoMessage("提示", "根据公司管理规定，您输入的数量【" + temp_goodsqty + "】不是该货品最小销售数量【" + leastsaleqty + "】的整数倍，您可以录入【"
              + DecimalHelper.multi(leastsaleqty, tempnum, 6) + "】或者【" + DecimalHelper.multi(leastsaleqty, DecimalHelper.add(tempnum, "1", 6), 6) + "】进行销售。");
        }
      }
      // 最小销售数量判断结束
      // 重算件数

      String packsize = getItemValue(rownum, "packsize");
      if (packsize.equals("") || packsize == null)
      {
        setItemValue(rownum, "packqty", "0");
      }
      else
      {
        setItemValue(rownum, "packqty", DecimalHelper.divide(temp_goodsqty, packsize, 6));
      }
      String lotid = getItemValue(rownum, "batchid");
      String unitprice = getItemValue(rownum, "unitprice");
      if (unitprice == null || unitprice.length() == 0)
      {
        unitprice = "0";
      }

      // Totals first, because getLotGross below reads total_line for its rate.
      calcTotalLine(rownum);
      String examprice = "";
      // 测算价使用细单单价
      examprice = unitprice;
      String oldexamprice = getItemValue(rownum, "examprice");
      String[] exam = SaExamHelper.genExamInfo(goodsid02, unitprice, temp_goodsqty, false, rownum, oldexamprice, masterentryid);
      setItemValue(rownum, "examprice", exam[0]);
      setItemValue(rownum, "examprofit", exam[1]);

      String[] lotdata = getLotGross(goodsid02, lotid, unitprice, temp_goodsqty, getItemValue(rownum, "total_line"));
      setItemValue(rownum, "lotgross", lotdata[0]);// 批号毛利
      setItemValue(rownum, "lotgrossrate", lotdata[1]);// 批号毛利率
    }
    // 基于使用单位
    else if ("goodsuseunit".equals(columnName) && !"".equals(newValue))
    {
      // Unit changed: the existing usage quantity is rescaled with the factor parsed from the new
      // unit text; unlike goodsuseqty, no quota or minimum-quantity check runs here.
      String temp_goodsuseqty = getItemValue(rownum, "goodsuseqty");
      String unitfactor;

      if (newValue.indexOf("(") == -1)
      {
        unitfactor = "1";
      }
      else
      {
        unitfactor = newValue.substring(newValue.indexOf("(") + 1, newValue.indexOf(")"));
      }
      String temp_goodsqty = DecimalHelper.multi(temp_goodsuseqty, unitfactor, 6);
      setItemValue(rownum, "goodsqty", temp_goodsqty);
      String packsize = getItemValue(rownum, "packsize");
      if (packsize.equals("") || packsize == null)
      {
        setItemValue(rownum, "packqty", "0");
      }
      else
      {
        setItemValue(rownum, "packqty", DecimalHelper.divide(temp_goodsqty, packsize, 6));
      }
      String lotid = getItemValue(rownum, "batchid");
      String goodsid02 = getItemValue(rownum, "goodsid");
      String unitprice = getItemValue(rownum, "unitprice");
      if (unitprice == null || unitprice.length() == 0)
      {
        unitprice = "0";
      }

      setFocus("goodsuseqty");
      calcTotalLine(rownum);

      String[] lotdata = getLotGross(goodsid02, lotid, unitprice, temp_goodsqty, getItemValue(rownum, "total_line"));
      setItemValue(rownum, "lotgross", lotdata[0]);// 批号毛利
      setItemValue(rownum, "lotgrossrate", lotdata[1]);// 批号毛利率

      String examprice = "";
      // 测算价使用细单单价
      examprice = unitprice;
      // 毛利测算
      String oldexamprice01 = getItemValue(rownum, "examprice");
      String[] exam = SaExamHelper.genExamInfo(goodsid02, unitprice, temp_goodsqty, false, rownum, oldexamprice01, masterentryid);
      setItemValue(rownum, "examprice", exam[0]);
      setItemValue(rownum, "examprofit", exam[1]);
    }
    else if ("discount".equals(columnName) && !"".equals(newValue))// 折扣修改的时候联动
    {
      // Discount edited: unitprice = discount × oldunitprice, e.g. 0.85 × 20 = 17, then the
      // unitprice branch recomputes the discount back as 17 / 20 = 0.8500 at 4 places.
      String newuintprice = DecimalHelper.multi(newValue, getItemValue(rownum, "oldunitprice"), 10);
      setItemValue(rownum, "unitprice", newuintprice);
      on_itemvaluechange(rownum, "unitprice", newuintprice);
    }

    else if ("goodsuseqty".equals(columnName) && "".equals(newValue))
    {
      // Clearing the usage quantity clears the derived quantity and both money columns instead of
      // computing them from an empty value.
      setItemValue(rownum, "goodsqty", "");
      setItemValue(rownum, "total_line", "");
      setItemValue(rownum, "notaxmoney", "");

    }
    // Reached by every column unless a branch returned early, so the base class sees each change
    // once more.
    super.on_itemvaluechange(rownum, columnName, newValue);
  }

  // 零售价提醒
  private boolean hasRetailPrice(String bmsgoodsid)
  {
    // Asks the server about the goods' retail price. Returns true when sending fails, when the
    // status is not "+OK", or when the answer is anything other than "0"; only "0" gives false.
    ClientRequest req = new ClientRequest();
    StringCommand sc = new StringCommand("销售订单管理.检查没有是否有零售价");
    ParamCommand pc = new ParamCommand();
    pc.addParam("goodsid", bmsgoodsid);
    pc.addParam("entryid", ((Bms_sales_mde) mdemodel).getEntryid());// 创建商业单元ID
    req.addCommand(sc);
    req.addCommand(pc);
    ServerResponse res = null;
    try
    {
      res = SendHelper.sendRequest(req);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return true;
    }
    StringCommand statusc = (StringCommand) res.commandAt(0);
    boolean needTip = true;
    if (statusc.getString().startsWith("+OK"))
    {
      String haslc = ((StringCommand) res.commandAt(1)).getString();
      if (haslc != null)
      {
        if (haslc.equals("0"))
        {
          needTip = false;
        }
        else if (haslc.equals("1"))
        {
          needTip = true;
        }
      }
    }

    return needTip;
  }

  /**
   * Returns a three-slot array: lot margin, lot margin rate and the batch unit price. Margin =
   * (unitprice − batch price) × qty at 2 places, rate = margin / total_line at 6 places: price 12,
   * batch 10, qty 5 and total 60 give 10.00 and 0.166667.
   */
  public static String[] getLotGross(String goodsid, String lotid, String unitprice, String qty, String total_line)
  {
    RemotesqlHelper rpc = new RemotesqlHelper();
    DBTableModel lotmodel = null;
    String sql;
    String lotgross = null;
    String batchprice = null;

    String[] res = new String[3];
    // Without a lot id no query runs: slot 0 and slot 2 stay null and the rate is 0 / total_line.
    if (lotid != null && lotid.length() > 0)
    {
      // nvl turns a missing batch unit price into 0, so the margin then equals price × qty.
      sql = "select nvl(unitprice,0) unitprice from bms_batch_def where goodsid=" + goodsid + " and batchid=" + lotid;
      try
      {
        lotmodel = rpc.doSelect(sql, 0, 1);
        // 返回批次价
        batchprice = lotmodel.getItemValue(0, "unitprice");
        res[2] = batchprice;
        String lotgap = DecimalHelper.sub(unitprice, batchprice, 6);// 批价差
        lotgross = DecimalHelper.multi(lotgap, qty, 2);// 批号毛利
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    res[0] = lotgross;
    // A null margin is replaced by "0" only for the rate division; slot 0 has already been set and
    // keeps null.
    if (lotgross == null || lotgross.equals(""))
    {
      lotgross = "0";
    }
    if (total_line != null && !"".equals(total_line))
    {
      res[1] = DecimalHelper.divide(lotgross, total_line, 6);
    }
    else
    {
      res[1] = "0";
    }

    return res;
  }

  /**
   * Line total = unitprice × master exchange rate (when set) × goodsqty at 2 places; untaxed
   * amount = total / (1 + tax rate) at 2 places, e.g. 11.3 × 10 = 113.00 and 113 / 1.13 = 100.00.
   */
  private void calcTotalLine(int rownum)
  {
    // 生成销售金额
    String total_line;
    String notaxmoney;
    String exchange = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "exchange");
    String unitprice = getItemValue(rownum, "unitprice");
    String goodsqty = getItemValue(rownum, "goodsqty");
    String taxrate = getItemValue(rownum, "taxrate");

    // An exchange rate of "", "0" or "0.0000" means no conversion, so the price is used as is.
    if (!exchange.equals("") && !exchange.equals("0") && !exchange.equals("0.0000"))
    {
      unitprice = DecimalHelper.multi(unitprice, exchange, 10);
    }
    total_line = DecimalHelper.multi(unitprice, goodsqty, 2);
    notaxmoney = DecimalHelper.divide(total_line, DecimalHelper.add("1", taxrate, 2), 2);

    setItemValue(rownum, "total_line", total_line);
    setItemValue(rownum, "notaxmoney", notaxmoney);
  }

  // 禁销限销判断
  private boolean checkBannedCustomer(int row)
  {
    boolean result = false;
    String customid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "customid");
    String goodsid = getItemValue(row, "goodsid");
    String batchid = getItemValue(row, "batchid");

    // Without a customer there is nothing to check against; the user is told to enter the customer
    // first.
    if (customid == null || customid.equals(""))
    {
      infoMessage("提示", "请先录入客户");
      setItemValue(row, "opcode", "");
      return false;
    }
    ClientRequest req = new ClientRequest();
    StringCommand command = new StringCommand("禁销限销判断");
    ParamCommand param = new ParamCommand();
    param.addParam("customid", customid);
    param.addParam("goodsid", goodsid);
    param.addParam("batchid", batchid);
    req.addCommand(command);
    req.addCommand(param);

    ServerResponse resp = null;
    try
    {
      resp = SendHelper.sendRequest(req);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      errorMessage("错误", e.getMessage());
      setItemValue(row, "opcode", "");
      return false;
    }
    StringCommand responseCommand = (StringCommand) resp.commandAt(0);
    if (responseCommand.getString().startsWith("+OK"))
    {
      String status = ((StringCommand) resp.commandAt(1)).getString();

      if ("true".equals(status))
      {
        result = true;
      }
      else
      {
        result = false;
      }

    }
    if (!result)
    {
      infoMessage("提示", "此货品禁止对本客户销售,请重新选择");
      setItemValue(row, "opcode", "");
    }
    return result;

  }

  /**
   * Batch restriction check against the master customer. With option value "1" (non-strict) a
   * violation asks for confirmation and YES (0) continues; otherwise it rejects with a message.
   * Every rejection clears opcode.
   */
  public boolean isLimitCustom(int rownum)
  {
    String notStrictFlag = ((Bms_sales_mde) mdemodel).getApvalue("非严格控制批次禁销限销");
    String customid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "customid");
    if (!notStrictFlag.equals("1"))
    {// 严格控制逻辑
      // Limited batch: only the customer named in limitBatchId may buy it.
      if (limitBatchId != null && !"".equals(limitBatchId) && !limitBatchId.equals(customid))
      {
        infoMessage("提示", "该批次不能销售(批次限销),请重新选择");
        setItemValue(rownum, "opcode", "");
        return false;
      }
      // Banned batch: the customer equal to bannedCustomerId may not buy it.
      if (bannedCustomerId != null && customid.equals(bannedCustomerId))
      {
        infoMessage("提示", "该批次不能销售(批次禁销),请重新选择");
        setItemValue(rownum, "opcode", "");
        return false;
      }
    }
    else
    {// 非 严格控制逻辑
      // In non-strict mode the first matching rule decides, so answering YES to the limit question
      // skips the banned-customer check.
      if (limitBatchId != null && !"".equals(limitBatchId) && !limitBatchId.equals(customid))
      {
        int i = javax.swing.JOptionPane.showConfirmDialog(frame, "该批次为限销批次(不建议销售给该客户)，是否继续?", "提示", JOptionPane.YES_NO_OPTION);
        if (i == 0)
        {
          return true;
        }
        setItemValue(rownum, "opcode", "");
        return false;
      }
      if (bannedCustomerId != null && !"".equals(bannedCustomerId) && bannedCustomerId.equals(customid))
      {
        int i = javax.swing.JOptionPane.showConfirmDialog(frame, "该批次对此客户为批次禁销(不建议销售给该客户)，是否继续?", "提示", JOptionPane.YES_NO_OPTION);
        if (i == 0)
        {
          return true;
        }
        setItemValue(rownum, "opcode", "");
        return false;
      }
    }
    return true;
  }

  /**
   * Set-based restriction: looks up whether the customer is in setid. With banned false the
   * customer must be found; with banned true the customer must be absent. A failed lookup always
   * counts as a violation.
   */
  public boolean isLimitCustomSet(int rownum, String setid, boolean banned)
  {
    String notStrictFlag = ((Bms_sales_mde) mdemodel).getApvalue("非严格控制批次禁销限销");
    String customid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "customid");
    if (!notStrictFlag.equals("1"))
    {// 严格控制逻辑
      RemotesqlHelper rpc = new RemotesqlHelper();
      String sql = "select * from pub_custom_set_dtl where setid=" + setid + " and customid=" + customid;
      DBTableModel dbmodel = null;
      try
      {
        dbmodel = rpc.doSelect(sql, 0, 1);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      // Example: banned false and zero rows makes (true) != false true, so a customer outside a
      // limited set is rejected; a failed query makes dbmodel null and also rejects.
      if (dbmodel == null || (dbmodel.getRowCount() == 0) != banned)
      {
        infoMessage("提示", "该批次不能销售(批次禁销|限销),请重新选择");
        setItemValue(rownum, "opcode", "");
        return false;
      }
      return true;
    }
    else
    {// 非 严格控制逻辑
      RemotesqlHelper rpc = new RemotesqlHelper();
      String sql = "select * from pub_custom_set_dtl where setid=" + setid + " and customid=" + customid;
      DBTableModel dbmodel = null;
      try
      {
        dbmodel = rpc.doSelect(sql, 0, 1);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      if (dbmodel == null || (dbmodel.getRowCount() == 0) != banned)
      {
        // Non-strict mode asks instead of refusing; YES (0) accepts, anything else clears opcode
        // and rejects.
        int i = javax.swing.JOptionPane.showConfirmDialog(frame, "该批次为禁销|限销批次(不建议销售给该客户)，是否继续?", "提示", JOptionPane.YES_NO_OPTION);
        if (i == 0)
        {
          return true;
        }
        setItemValue(rownum, "opcode", "");
        return false;
      }
      return true;
    }

  }

  /**
   * Cache from priceid to its modifyflag; only successful lookups are stored, so a missing price
   * type is queried again on the next call.
   */
  private HashMap<String, String> priceModifyFlags = new HashMap<String, String>();

  /**
   * True only when the price type's modifyflag is "1"; getEditablecolumns uses this to decide
   * whether unitprice and discount may be edited.
   */
  private boolean isPriceModifiable(int row)
  {
    String result = null;
    String priceid = getItemValue(row, "priceid");
    result = priceModifyFlags.get(priceid);

    if (result == null)
    {
      DBTableModel dbmodel = null;
      String sql = " select modifyflag  from pub_price_type where priceid = " + priceid;
      RemotesqlHelper rs = new RemotesqlHelper();
      try
      {
        dbmodel = rs.doSelect(sql, 0, 1);
      }
      catch (Exception ex)
      {
        logger.error("error", ex);
        errorMessage("错误", ex.getMessage());
      }
      if (dbmodel != null && dbmodel.getRowCount() > 0)
      {
        result = dbmodel.getItemValue(0, "modifyflag");
        priceModifyFlags.put(priceid, result);
      }

    }
    boolean flag = "1".equals(result);
    return flag;
  }

  /**
   * Opening the price type lookup needs both a customer and a goods id, since its filter in
   * getHovOtherWheres is built from them; other lookups are always allowed.
   */
  public boolean canInvokehov(String columnname)
  {
    // 在进行其他模型的 Hover 输入窗口之前,判断是否需要显示
    if (columnname.equals("priceopcode"))
    {
      String customid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "customid");
      String goodsid = getItemValue(getRow(), "goodsid");
      if (customid == null || customid.equals(""))
      {
        infoMessage("提示", "请先录入客户！");
        return false;
      }
      if (goodsid == null || goodsid.equals(""))
      {
        infoMessage("提示", "请先录入货品！");
        return false;
      }
    }
    return true;
  }

  // 设置hover输入窗口中的限制条件,在进行其他模型的 Hover 输入窗口之前执行
  public String getHovOtherWheres(int row, String mdecolumn)
  {
    if ("goodsid".equals(mdecolumn))
    {
      return super.getHovOtherWheres(row, mdecolumn);
    }
    String customid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "customid");
    String entryid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "entryid");
    String goodsid = getItemValue(row, "goodsid");
    if (mdecolumn.equals("priceopcode"))
    {
      return "(customid is null or customid = " + customid + ") and (goodsid is null or goodsid = " + goodsid
          + ") and priceid IN(SELECT priceid FROM pub_price_type WHERE workflag IN(1) or (workflag = 3 and wholeresaleflag = 9))"
          + " and (entryid is null or entryid = " + entryid + ")"; // 显示本单元或者任何单元都可以访问的价格类别
    }
    return super.getHovOtherWheres(row, mdecolumn);
  }

  /**
   * Creates the row only when on_beforeNew returns 0, then opens the stock dialog on opcode so
   * goods, batch and quantity are filled from stock.
   */
  public void doNew()
  {
    if (on_beforeNew() == 0)
    {
      super.doNew();
      invokeMultimdehov(getRow(), "opcode", "");
      setFocus("unitprice");
    }
  }

  /**
   * One dialog instance reused for every selection; instance field initializers run after the
   * superclass constructor, so the cast uses the mdemodel the base constructor leaves.
   */
  private Sadynstqty_hov stqtyHov = new Sadynstqty_hov((ApIF) mdemodel);

  /**
   * Configures and shows the multi-select stock dialog for opcode only. Conditions are cleared
   * first, then goods detail, lot and batch selection are always on, while position and goods
   * status follow system options.
   */
  protected void invokeMultimdehov(int row, String columnName, String value)
  {
    if (columnName.equalsIgnoreCase("opcode"))
    {
      String entryid = ((Bms_sales_mde) mdemodel).getEntryid();
      // 多选hov显示
      stqtyHov.clearCond();
      // With this option set, the dialog is told to warn about older batches.
      if ("1".equals(((Bms_sales_mde) mdemodel).getApvalue("是否提示选择老批次")))
      {
        stqtyHov.warnOldbatch(true);// 查询并提示批号
      }
      boolean posflag = false;
      boolean usestatusflag = false;

      String customid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "customid");
      // 系统选项控制
      String lotflagv = ((Bms_sales_mde) mdemodel).getApvalue("库存选择到批号");
      String batchflagv = ((Bms_sales_mde) mdemodel).getApvalue("库存选择到批次");
      String posflagv = ((Bms_sales_mde) mdemodel).getApvalue("库存选择到货位");
      String usestatusv = ((Bms_sales_mde) mdemodel).getApvalue("库存选择到货品状态");
      if ("1".equals(lotflagv))
      {
      }
      if ("1".equals(batchflagv))
      {
      }
      if ("1".equals(posflagv))
      {
        posflag = true;
      }
      if ("1".equals(usestatusv))
      {
        usestatusflag = true;
      }
      // Whether the user may change the lot, batch and position toggles in the dialog follows this
      // option.
      boolean isFixSelectLot = ((Bms_sales_mde) mdemodel).getApvalue("库存是否选择到批号、批次、货位由销售控制").equals("1") ? true : false;
      stqtyHov.setGoodsdtlflag(true);
      stqtyHov.setLotflag(true);
      stqtyHov.setBatchflag(true);
      stqtyHov.setPosflag(posflag);
      stqtyHov.setFlagEditable(isFixSelectLot);
      stqtyHov.setUsestatusflag(usestatusflag);
      stqtyHov.setCustomid(customid);
      stqtyHov.setEntryid(entryid);
      // Registers this model as the callback, so picking rows leads to
      // hovcallback_itemvaluechanged.
      stqtyHov.setHovcallback(this);
      String stsetid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "stsetid");
      // Default stock filter: storages defined in bms_st_def, accflag not 5, and the entry unit
      // from the authorised-unit option; a master stsetid narrows storages to that storage set.
      String stcondsql = " exists (select storageid from bms_st_def where  bms_st_def.storageid=bms_stqty_union_v.storageid ) and accflag <> 5 and bms_stqty_union_v.entryid =" + ((Bms_sales_mde) mdemodel).getApvalue("授权独立单元");
      if (!"".equals(stsetid))
      {
        stcondsql = " exists (select storageid from bms_st_set_dtl where stsetid = " + stsetid + " and bms_st_set_dtl.storageid=bms_stqty_union_v.storageid ) and accflag <> 5 and bms_stqty_union_v.entryid =" + ((Bms_sales_mde) mdemodel).getApvalue("授权独立单元");
      }
      stqtyHov.showDialog(getParentFrame(), "选择货品输入数量", "settletypeid", "", stcondsql);
      setFocus("goodsuseqty");
    }
  }

  /**
   * Called by the stock dialog when a quantity is entered. Copies the chosen stock line into the
   * current detail row, records its restriction ids and fires the goodsid change, returning 1 when
   * handled and 0 for other columns or an empty quantity.
   */
  public int hovcallback_itemvaluechanged(int row, String columnname, String value, DBTableModel dbmodel)
  {
    if (columnname.equalsIgnoreCase("editgoodsqty") || columnname.equalsIgnoreCase("editpackqty"))
    {
      String editgoodsqty = dbmodel.getItemValue(row, "editgoodsqty");
      if (editgoodsqty.length() == 0)
        return 0;

      int newrow = getRow();

      setItemValue(newrow, "goodsid", dbmodel.getItemValue(row, "goodsid"));
      setItemValue(newrow, "opcode", dbmodel.getItemValue(row, "opcode"));
      setItemValue(newrow, "goodsno", dbmodel.getItemValue(row, "goodsno"));
      setItemValue(newrow, "goodsname", dbmodel.getItemValue(row, "goodsname"));
      setItemValue(newrow, "currencyname", dbmodel.getItemValue(row, "currencyname"));
      setItemValue(newrow, "goodstype", dbmodel.getItemValue(row, "goodstype"));
      setItemValue(newrow, "goodsunit", dbmodel.getItemValue(row, "goodsunit"));
      setItemValue(newrow, "prodara", dbmodel.getItemValue(row, "prodara"));
      setItemValue(newrow, "factoryname", dbmodel.getItemValue(row, "factoryname"));
      setItemValue(newrow, "factoryid", dbmodel.getItemValue(row, "factoryid"));

      setItemValue(newrow, "goodsdtlid", dbmodel.getItemValue(row, "goodsdtlid"));
      setItemValue(newrow, "packname", dbmodel.getItemValue(row, "packname"));
      setItemValue(newrow, "packsize", dbmodel.getItemValue(row, "packsize"));
      setItemValue(newrow, "goodsqty", dbmodel.getItemValue(row, "editgoodsqty"));
      // Both quantities start from the dialog's quantity, matching goodsuseunit being set equal to
      // goodsunit in the goodsid step.
      setItemValue(newrow, "goodsuseqty", dbmodel.getItemValue(row, "editgoodsqty"));

      setItemValue(newrow, "batchno", dbmodel.getItemValue(row, "batchno"));
      setItemValue(newrow, "batchid", dbmodel.getItemValue(row, "batchid"));

      setItemValue(newrow, "lotno", dbmodel.getItemValue(row, "lotno"));
      setItemValue(newrow, "invaliddate", dbmodel.getItemValue(row, "invaliddate"));
      setItemValue(newrow, "lotid", dbmodel.getItemValue(row, "lotid"));
      setItemValue(newrow, "posno", dbmodel.getItemValue(row, "posno"));
      setItemValue(newrow, "posid", dbmodel.getItemValue(row, "posid"));
      setItemValue(newrow, "goodsstatus", dbmodel.getItemValue(row, "goodsstatus"));
      setItemValue(newrow, "goodsstatusid", dbmodel.getItemValue(row, "goodsstatusid"));

      setItemValue(newrow, "storageid", dbmodel.getItemValue(row, "storageid"));
      setItemValue(newrow, "storagename", dbmodel.getItemValue(row, "storagename"));
      setItemValue(newrow, "storageno", dbmodel.getItemValue(row, "storageno"));
      setItemValue(newrow, "storageopcode", dbmodel.getItemValue(row, "storageopcode"));
      setItemValue(newrow, "wholesaleprice", dbmodel.getItemValue(row, "wholesaleprice"));
      setItemValue(newrow, "resaleprice", dbmodel.getItemValue(row, "resaleprice"));
      setItemValue(newrow, "prodarea", dbmodel.getItemValue(row, "prodarea"));
      setItemValue(newrow, "leastsaleqty", dbmodel.getItemValue(row, "leastsaleqty"));
      // 设置含税批次价
      setItemValue(newrow, "taxbatchprice", dbmodel.getItemValue(row, "unitprice"));

      // 获取限销批次信息
      // 获取禁销信息
      limitBatchId = dbmodel.getItemValue(row, "limitid");
      limitCustomSetId = dbmodel.getItemValue(row, "limitcustomsetid");
      bannedCustomerId = dbmodel.getItemValue(row, "bannedCustomerID");
      bannedCustomerSetId = dbmodel.getItemValue(row, "bannedCustomerSetID");

      on_itemvaluechange(newrow, "goodsid", dbmodel.getItemValue(row, "goodsid"));
      tableChanged(newrow);

      return 1;
    }
    return 0;
  }

  /**
   * Selection is handled per row in hovcallback_itemvaluechanged, so confirming the dialog needs
   * no further work.
   */
  public void hovcallback_ok(int row, DBTableModel data, CTable ctable)
  {

  }

  public void hovcallback_cancel()
  {

  }

  /**
   * Every dialog result is accepted; row rules are enforced later by on_checkrow.
   */
  public boolean hovcallback_checkresult(int row, DBTableModel dbmodel, CTable ctable)
  {
    return true;
  }

  /**
   * Customers whose default price type has been loaded, mapped to "1"; customers without a default
   * are never entered and are queried again for each new row.
   */
  private HashMap<String, String> priceLoadedCustomers = new HashMap<String, String>();

  /**
   * Per-customer default price type as [priceid, priceopcode, pricename], filled together with the
   * flag map and read in that order.
   */
  private HashMap<String, ArrayList<String>> customPriceList = new HashMap<String, ArrayList<String>>();

  /**
   * Initialises a new row: allowbackflag "1", correctflag "0", no print request, settleflag "0",
   * and the customer's default price type from cache or from the database.
   */
  protected int on_new(int row)
  {
    String custorentryid = ((Bms_sales_mde) mdemodel).getEntryid();// 创建商业单元ID
    setItemValue(row, "allowbackflag", "1");
    setItemValue(row, "correctflag", "0");
    setItemValue(row, "reqprintquflag", "0");
    setItemValue(row, "settleflag", "0");

    int currow = mdemodel.getMasterModel().getRow();
    String customid = mdemodel.getMasterModel().getItemValue(currow, "customid");
    String flag = priceLoadedCustomers.get(customid);
    // key priceid,priceopcode,pricename
    if (flag == null)// 没有标志,实际上是没有取过值或者没有默认值,将值放入MAP
    {
      DBTableModel dbmodel = null;
      // nvl maps generic rows to -1, so with descending order a row for this entry unit with a
      // higher id comes first and only the first row is used.
      String sql = "select v.priceid,v.priceopcode,v.pricename "
          + "from pub_company_to_definfo_v v where v.companyid=" + customid
          + " and (v.entryid is null or v.entryid=" + custorentryid
          + ") order by nvl(v.entryid,-1) desc"; // 优先匹配本单元的设置，其次为对所有单元生效的设置
      RemotesqlHelper rs = new RemotesqlHelper();
      try
      {
        dbmodel = rs.doSelect(sql, 0, 1);
      }
      catch (Exception ex)
      {
        logger.error("error", ex);
        errorMessage("错误", ex.getMessage());
      }
      if (dbmodel != null && dbmodel.getRowCount() > 0)
      {
        String priceid = dbmodel.getItemValue(0, "priceid");
        String priceopcode = dbmodel.getItemValue(0, "priceopcode");
        String pricename = dbmodel.getItemValue(0, "pricename");
        flag = "1";// 生成标志
        priceLoadedCustomers.put(customid, flag);
        setItemValue(row, "priceid", priceid);
        setItemValue(row, "priceopcode", priceopcode);
        setItemValue(row, "pricename", pricename);
        // 建立一个缓存携带相关值
        ArrayList<String> als = new ArrayList<String>();
        als.add(priceid);
        als.add(priceopcode);
        als.add(pricename);
        customPriceList.put(customid, als);
      }
    }
    else
    // 曾经执行过或者有默认值
    {
      ArrayList<String> als = customPriceList.get(customid);
      setItemValue(row, "priceid", als.get(0));
      setItemValue(row, "priceopcode", als.get(1));
      setItemValue(row, "pricename", als.get(2));
    }

    return super.on_new(row);
  }

  /**
   * Rows with correctflag "0", the value on_new sets, cannot be modified through this hook; any
   * other value allows it and moves focus to opcode.
   */
  protected int on_beforemodify(int row)
  {
    String temp;
    temp = getItemValue(row, "correctflag");
    if (temp.equals("0"))
    { // 判断此行是否可修改:不可以修改
      return -1;
    }
    else
    { // 判断此行是否可修改:可以修改
      setFocus("opcode"); // 设置修改时的焦点字段

      return super.on_beforemodify(row);
    }
  }

  /**
   * The reverse of on_beforemodify: only rows with correctflag "0" may be deleted.
   */
  protected int on_beforedel(int row)
  {
    String temp;
    temp = getItemValue(row, "correctflag");
    if (!temp.equals("0"))
    { // 判断此行是否可删除:不可以删除
      return -1;
    }
    else
    { // 判断此行是否可删除:可以删除
      return super.on_beforedel(row);
    }
  }

  /**
   * Focus goes to opcode before the base double-click handling runs.
   */
  public void on_doubleclick(int row, int col)
  {
    setFocus("opcode");
    super.on_doubleclick(row, col);
  }

  // 控制明细行哪些字段可以修改
  protected String getEditablecolumns(int row)
  {
    int currow = mdemodel.getMasterModel().getRow();
    String usestatus = mdemodel.getMasterModel().getItemValue(currow, "usestatus");
    String approveflag = mdemodel.getMasterModel().getItemValue(currow, "approveflag");
    String priceid = getItemValue(row, "priceid");
    if ("2".equals(usestatus) && "0".equals(approveflag) && !"".equals(priceid) && row >= 0 && row < getRowCount())
    {
      String wholesaleflag = getItemValue(row, "wholesaleflag");
      boolean modifiable = isPriceModifiable(row);
      if (modifiable)
      {
        if ("9".equals(wholesaleflag))
          return "opcode,goodsuseunit,goodsuseqty,priceopcode,unitprice,discount,allowbackflag,dtlmemo,reqprintquflag,addrate";
        else
          return "opcode,goodsuseunit,goodsuseqty,priceopcode,unitprice,discount,allowbackflag,dtlmemo,reqprintquflag";
      }
      else
      { // 不能修改价格
        if ("9".equals(wholesaleflag))
          return "opcode,goodsuseunit,goodsuseqty,priceopcode,allowbackflag,dtlmemo,reqprintquflag,addrate";
        else
          return "opcode,goodsuseunit,goodsuseqty,priceopcode,allowbackflag,dtlmemo,reqprintquflag";
      }
    }
    else
    {
      return super.getEditablecolumns(row);
    }

  }

  /**
   * Checks only the current row before saving: a unitprice below the taxed batch price, or less
   * than 180 days to expiry, asks for confirmation, and a NO answer returns -1 to stop the save.
   */
  public int on_beforesave()
  {
    // 价格小于含税批次价提醒
    int row = getRow();
    if (row != -1)
    {
      String unitprice = getItemValue(row, "unitprice");
      String taxbatchprice = getItemValue(row, "taxbatchprice");
      int res;
      if (DecimalHelper.toDec(unitprice).compareTo(DecimalHelper.toDec(taxbatchprice)) < 0)
      {
        res = javax.swing.JOptionPane.showConfirmDialog(frame, "单价小于含税批次价，是否继续?", "提示", JOptionPane.YES_NO_OPTION);
        if (res != 0)
        {
          return -1;
        }
      }
      // 近效期 6个月提醒
      String invaliddate = getItemValue(row, "invaliddate");
      DBTableModel dbmodel = null;
      String days = "";
      // The database computes days until expiry as invaliddate minus the current time; a value
      // under 180 counts as within six months.
      String sql = "select to_date('" + invaliddate + "','yyyy-mm-dd hh24:mi:ss')-sysdate as days  from dual";
      RemotesqlHelper rs = new RemotesqlHelper();
      try
      {
        dbmodel = rs.doSelect(sql, 0, 1);
      }
      catch (Exception ex)
      {
        logger.error("error", ex);
        errorMessage("错误", ex.getMessage());
      }
      if (dbmodel != null && dbmodel.getRowCount() > 0)
      {
        days = dbmodel.getItemValue(0, "days");
      }
      if (DecimalHelper.toDec(days).compareTo(new BigDecimal("180")) < 0)
      {
        res = javax.swing.JOptionPane.showConfirmDialog(frame, "货品近效期小于6个月，是否继续?", "提示", JOptionPane.YES_NO_OPTION);
        if (res != 0)
        {
          return -1;
        }
      }
    }
    return super.on_beforesave();
  }

  /**
   * Quantity of the original sales detail line; "0" when the line is not found or the query fails,
   * which makes the quota check in goodsuseqty apply to the full quantity.
   */
  private static String getSalesdtlGoodsqty(String salesdtlid){
    String sql = "select goodsqty from bms_sa_dtl where salesdtlid="+salesdtlid;
    RemotesqlHelper rs = new RemotesqlHelper();
    DBTableModel dbmodel;
    try {
      dbmodel = rs.doSelect(sql, 0, 1);
      if (dbmodel != null && dbmodel.getRowCount() > 0){
        return dbmodel.getItemValue(0, "goodsqty");
      }else{
        return "0";
      }
    }catch (Exception e) {
      e.printStackTrace();
      return "0";
    }
  }

}
