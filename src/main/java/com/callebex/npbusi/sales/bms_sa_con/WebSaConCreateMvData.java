/*
 * Turns one sales order into a stock-move document, with one move line per eligible goods detail,
 * and writes the progress back to the sales and web order tables. creMvData inserts the bms_mv_doc
 * header using the source storage and the customer's target storage. It then locks the order's
 * unexecuted goods details and passes them to createMvDetails. For each row that passes the
 * filters, createMvDetails inserts a bms_mv_dtl line and a web_dd_to_mv mapping, clears temporary
 * outbound records through deleteTempStockRecords, and generates and allocates a new outbound doc.
 * All statements run on the caller's connection, and no commit or rollback is issued here.
 */
package com.callebex.npbusi.sales.bms_sa_con;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DeleteHelper;
import com.callebex.np.util.InsertHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.NptrDBHelper;
import com.callebex.pubsrv.ObjectUtils;
import com.callebex.zx.pubmethod.ZXCheckMethod;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * 根据销售订单生成移库单
 */
public class WebSaConCreateMvData {
    /**
     * Used only by deleteTempStockRecords, which logs an error before rethrowing it.
     */
    private static Category logger = Category.getInstance(WebSaConCreateMvData.class);

    /**
     * Reads every header value from row 0 of mainModel. url decides which status the web order
     * details receive, and flag "1" makes the final sales-order status update conditional. The
     * generated moveid is returned even when the header was deleted because no line was created.
     */
    public static String creMvData(Connection conn, Userruninfo userruninfo, DBTableModel mainModel, String url, String flag) throws Exception {
        String moveid = null;
        List ctxList = new ArrayList();
        // conid and conId hold the same column; conid is used only by the final bms_sa_con_doc
        // status updates.
        String conid = mainModel.getItemValue(0, "conid");
        // 1、取订单信息，目标仓库信息
        // 2、生成移库单 - bms_mv_doc表
        InsertHelper helper1 = new InsertHelper("bms_mv_doc");
        // The key is taken from the sequence before the insert so that it can be bound here and
        // later passed to every move line.
        moveid = NpbusiDBHelper.getSeqValue(conn, "BMS_MV_DOC_SEQ");
        helper1.bindParam("moveid", moveid);

        // The creation date comes from the database through the connection, not from the JVM
        // clock.
        helper1.bindDateParam("credate", NpbusiDBHelper.getSysdate(conn));
        helper1.bindParam("mvdir", "0");
        helper1.bindParam("usestatus", "2");
        helper1.bindParam("inputmanid", userruninfo.getUserid());
        helper1.bindParam("delivermethod", "0");
        helper1.bindParam("entryid", userruninfo.getEntryid());
        helper1.bindParam("printflag", "0");
        helper1.bindParam("tranmethod", "7");

        String customId = mainModel.getItemValue(0, "customid");
        String fromStorageId = mainModel.getItemValue(0, "storageid");
        String conId = mainModel.getItemValue(0, "conid");
        // This value is bound as transiteid further down.
        String targetId = mainModel.getItemValue(0, "targetposid"); // 快递站点id
        String fromPhystroeId = null; //源物理仓id
        String toStorageId = null; //目标仓id
        String toPhystroeId = null; //目标物理仓id

        // 2.1、查询源物理仓
        DBTableModel fromModel = ZXCheckMethod.getModelBySql(conn, "select phystoreid from bms_st_def where storageid=?",
                new Object[] { fromStorageId });
        // Only the first row's phystoreid is used; an empty lookup aborts the run before the
        // header insert executes.
        if (!ObjectUtils.isNULL(fromModel)) {
            fromPhystroeId = fromModel.getItemValue(0, "phystoreid");
        } else {
            // The message carries the source storage id that was looked up.
            throw new Exception(String.format("\u6e90\u4fdd\u7ba1\u5e10(%s)\u4e0d\u5b58\u5728", fromStorageId));
        }
        //2.2、目标保管帐 、目标物理仓
        DBTableModel tomodel = ZXCheckMethod.getModelBySql(conn, "select storageid,phystoreid from bms_st_def where customid=? and entryid=?",
                new Object[] { customId, userruninfo.getEntryid() });
        // The target is found by customer and entry; if several storages match, the first row
        // wins.
        if (!ObjectUtils.isNULL(tomodel)) {
            toStorageId = tomodel.getItemValue(0, "storageid");
            toPhystroeId = tomodel.getItemValue(0, "phystoreid");
        } else {
            // The message carries the customer id that had no target storage.
            throw new Exception(String.format("\u751f\u6210\u79fb\u5e93\u5355\u5931\u8d25\uff1a\u5ba2\u6237(%s)\u6ca1\u6709\u76ee\u6807\u4fdd\u7ba1\u5e10", customId));
        }
        //获取第三方快递物流站点
        ZXCheckMethod.getModelBySql(conn, "select tranposid transiteid from bms_tr_pos_def_v where usestatus=1  and companyid=? and entryid=?",
                new Object[] { customId, userruninfo.getEntryid() });

        // The source storage is paired with its physical store, and the target storage with its
        // physical store, on the header.
        helper1.bindParam("fromstorageid", fromStorageId);
        helper1.bindParam("fromcompanyid", fromPhystroeId);

        helper1.bindParam("tostorageid", toStorageId);
        helper1.bindParam("tocompanyid", toPhystroeId);

        helper1.bindParam("transiteid", targetId);

        // websourceid on the header links the move back to the sales order id.
        helper1.bindParam("websourceid", conId);
        helper1.bindParam("memo", String.format("\u8ba2\u5355\u6765\u81ea\u201c\u7f51\u4e0a\u8ba2\u5355\u7ba1\u7406-------->\u9500\u552e\u8ba2\u5355\u7ba1\u7406(%s)\u201d", conId));
        // The header must exist before the detail query runs, because every move line refers to
        // moveid.
        helper1.executeInsert(conn);

        // 3、查询销售订单细单及货品明细, 没有可生成的明细时删除移库单
        String sql1 = " select b.*," +
                "  a.lotid," +
                "  a.batchid," +
                "  a.posid," +
                "  a.dtlgoodsqty," +
                "  a.storageid," +
                "  a.congoodsdtlid," +
                "  a.goodsstatusid " +
                " from bms_sa_con_goodsdtl a," +
                "bms_sa_con_dtl b" +
                " where a.condtlid=b.condtlid " +
                " and b.conid=? " +
                " and nvl(a.execflag, 0) <> 1 " +
                " for update";

        // The query locks each matching goods detail row (for update) and skips rows whose
        // execflag is 1, so rows already moved by an earlier run are not moved again.
        SelectHelper h2 = new SelectHelper(sql1);
        h2.bindParam(conId);
        DBTableModel conDtlModel = h2.executeSelect(conn, 0, 1000);
        // If no unexecuted goods detail is found, the exception below is thrown after the header
        // insert has already executed.
        if (conDtlModel != null && conDtlModel.getRowCount() > 0) {
            // 4、生成移库单明细-数据移动
            boolean rta = createMvDetails(conn, userruninfo, conDtlModel, moveid, url);
            // true means that every row was filtered out, so the empty header is removed.
            if (rta) {
                // 5、把移库单删除
                DeleteHelper h3 = new DeleteHelper("delete from bms_mv_doc where moveid=" + moveid);
                h3.executeDelete(conn);
            } else {
                // Stores the number of lines actually inserted; for example, 5 goods rows with 2
                // skipped give dtl_lines = 3.
                SelectHelper countHelper = new SelectHelper("select count(1) ct from bms_mv_dtl a where a.moveid=?");
                countHelper.bindParam(moveid);
                DBTableModel m = countHelper.executeSelect(conn, 0, 1);
                String mvDtlCount = m.getItemValue(0, "ct");
                UpdateHelper updateCountHelper = new UpdateHelper("update bms_mv_doc a set a.dtl_lines=? where a.moveid=?");
                updateCountHelper.bindParam(mvDtlCount);
                updateCountHelper.bindParam(moveid);
                updateCountHelper.executeUpdate(conn);
            }

            // With flag "1", the order header moves to status 3 only when none of its valid
            // details has a status other than 1. Otherwise it moves to 3 unconditionally. This
            // runs whether or not the header was deleted.
            if (flag != null && "1".equals(flag)) {
                UpdateHelper uph = new UpdateHelper("update bms_sa_con_doc a set a.usestatus = 3 where a.conid = ? and not "
                        + "exists(select 1 from bms_sa_con_dtl x where x.conid=a.conid and nvl(x.invalidflag,0)<>1 and nvl(x.usestatus,0)<>1)");
                uph.bindParam(conid);
                uph.executeUpdate(conn);

            } else {
                UpdateHelper uph = new UpdateHelper("update bms_sa_con_doc set usestatus = 3 where conid = ?");
                uph.bindParam(conid);
                uph.executeUpdate(conn);
            }
        } else {
            // The message carries the sales order id whose details were not found.
            throw new Exception("ID\u4e3a" + conId + "\u7684\u9500\u552e\u8ba2\u5355\u7ec6\u5355\u6ca1\u6709\u627e\u5230\uff01");
        }
        return moveid;
    }

    // 根据销售订单细单生成移库细单, 返回是否没有生成任何明细
    private static boolean createMvDetails(Connection conn, Userruninfo userruninfo, DBTableModel conDtlModel, String moveid, String url) throws Exception {
        // Stays true unless at least one row reaches the end of the loop body; a row skipped by
        // continue leaves it unchanged.
        boolean rta = true;

        // Any exception thrown inside the loop stops the remaining rows, and the exception
        // propagates to creMvData.
        for (int i = 0; conDtlModel != null && i < conDtlModel.getRowCount(); i++) {
            // 1、取出正常的细单分给移库单
            // 2、生成bms_mv_dtl数据
            // 2.1 InsertHelper
            // 2.2 手动生成id;
            // 不加入明细的条件：
            // 1）条目作废标志已经打（invalidflag=1）；
            // 2）细单数量（dtlgoodsqty）为空或等于0；
            // 3）单价 unitprice为空或不大于0；

            String condtlId = conDtlModel.getItemValue(i, "condtlid");
            String congoodsdtlId = conDtlModel.getItemValue(i, "congoodsdtlid");
            String websourceid = conDtlModel.getItemValue(i, "websourceid");
            String websourcedocid = conDtlModel.getItemValue(i, "websourcedocid");
            InsertHelper mvInsertH = new InsertHelper("bms_mv_dtl");
            // A sequence value is drawn before the filters below, so a skipped row still consumes
            // one.
            String mvdtlid = NpbusiDBHelper.getSeqValue(conn, "BMS_MV_DTL_SEQ");
            mvInsertH.bindParam("movedtlid", mvdtlid);
            mvInsertH.bindParam("costcalcflag", "1");
            mvInsertH.bindParam("invalidflag", "0");
            mvInsertH.bindParam("stiflag", "0");
            mvInsertH.bindParam("stoflag", "0");

            // 过滤条件
            // 1）条目作废标志已经打（invalidflag=1）；
            if ("1".equals(conDtlModel.getItemValue(i, "invalidflag"))) {
                continue;
            }
            // 2）细单数量（dtlgoodsqty）为空或等于0；
            String goodsqty = conDtlModel.getItemValue(i, "dtlgoodsqty");
            // Only null or an exact zero is skipped here; for example, "0.00" compares equal to
            // "0" and is skipped.
            if (goodsqty == null || DecimalHelper.comparaDecimal("0", goodsqty) == 0) {
                continue;
            }

            // 3）单价 unitprice为空或不大于0；
            String rtprice = conDtlModel.getItemValue(i, "unitprice");
            // An empty price, "0" or a negative price skips the row; for example, "12.5" passes.
            if ("".equals(rtprice) || DecimalHelper.toDec(rtprice).compareTo(new BigDecimal("0")) <= 0) {
                continue;
            }

            String goodsid = conDtlModel.getItemValue(i, "goodsid");
            String batchid = conDtlModel.getItemValue(i, "batchid");
            String lotid = conDtlModel.getItemValue(i, "lotid");
            String posid = conDtlModel.getItemValue(i, "posid");
            String goodsdtlid = conDtlModel.getItemValue(i, "goodsdtlid");
            String goodsstatusid = conDtlModel.getItemValue(i, "goodsstatusid");
            // dtlgoodsqty is the same column as goodsqty and is the quantity written to the line
            // and added to accstqty.
            String dtlgoodsqty = conDtlModel.getItemValue(i, "dtlgoodsqty");
            String goodsuseunit = conDtlModel.getItemValue(i, "goodsuseunit");

            // 取值
            String packsize = conDtlModel.getItemValue(i, "usepacksize");
            // Without a pack size, the auxiliary quantity equals the main quantity.
            if (packsize == null || packsize.trim().length() == 0) {// 辅助数量设为主数量
                packsize = "1";
            }
            // The main quantity is divided by the pack size, with 2 passed as the decimal
            // argument; for example, 12 units at pack size 4 give 3.
            String goodsuseqty = DecimalHelper.divide(goodsqty, packsize, 2);

            String retailpriceid = conDtlModel.getItemValue(i, "priceid");
            String retailprice = conDtlModel.getItemValue(i, "unitprice");
            // The line total is copied as-is into zx_money, not recomputed from price and
            // quantity.
            String retailamt = conDtlModel.getItemValue(i, "total_line");

            mvInsertH.bindParam("moveid", moveid);
            mvInsertH.bindParam("goodsid", goodsid);
            mvInsertH.bindParam("batchid", batchid);
            mvInsertH.bindParam("lotid", lotid);
            mvInsertH.bindParam("posid", posid);
            mvInsertH.bindParam("goodsdtlid", goodsdtlid);
            mvInsertH.bindParam("goodsstatusid", goodsstatusid);
            mvInsertH.bindParam("goodsqty", dtlgoodsqty);
            mvInsertH.bindParam("goodsuseunit", goodsuseunit);
            mvInsertH.bindParam("goodsuseqty", goodsuseqty);
            mvInsertH.bindParam("zx_priceid", retailpriceid);
            mvInsertH.bindParam("zx_unitprice", retailprice);
            mvInsertH.bindParam("zx_money", retailamt);

            mvInsertH.bindParam("websourceid", websourceid);
            mvInsertH.bindParam("websourcedocid", websourcedocid);
            mvInsertH.bindParam("condtlid", condtlId);

            // 2.3 dtlmemo=“网上订单合并管理----------->销售订单发货(Sxxxxxx)”生成
            mvInsertH.bindParam("dtlmemo", String.format("\u201c\u7f51\u4e0a\u8ba2\u5355\u5408\u5e76\u7ba1\u7406----------->\u9500\u552e\u8ba2\u5355\u53d1\u8d27(%S)\u201d"
                    + "\u751f\u6210", congoodsdtlId));
            // %S in the memo format uppercases the goods detail id inserted into the text.
            mvInsertH.executeInsert(conn);

            // 2.x 记录web_sa_con_dtl、bms_sa_con_dtl与bms_mv_dtl的对应关系;
            InsertHelper relationH = new InsertHelper("web_dd_to_mv");
            // Records which web order detail and which sales order detail produced this move line.
            relationH.bindParam("websacondtlid", websourceid);
            relationH.bindParam("mvdtlid", mvdtlid);
            relationH.bindParam("sacondtlid", condtlId);
            relationH.executeInsert(conn);

            // 3、删除账外出库临时总单和明细单
            deleteTempStockRecords(conn, "-1", congoodsdtlId);

            // 5、调用分配
            boolean atf = false;
            // Before this call, deleteTempStockRecords removes the temporary outbound records with
            // comefrom "-1" and this goods detail id, and it throws if none exist. genstout then
            // builds an outbound doc from this move line, and autofix allocates stock to it; a
            // false result aborts the whole run.
            String docId = NptrDBHelper.genstout(conn, "6", mvdtlid);
            atf = NptrDBHelper.autofix(conn, docId, userruninfo, "");
            if (!atf) {
                throw new Exception(String.format("\u5e93\u5b58\u4e0d\u8db3\uff0c\u751f\u6210\u4e34\u65f6\u51fa\u5e93\u5355\u5931\u8d25!\u8ba2\u5355\u7ec6\u5355%s/\u660e\u7ec6%s", condtlId, congoodsdtlId));
            }

            // 6、回写销售订单细单
            // 6.1 更新bms_sa_con_dtl.accstqty
            UpdateHelper h54 = new UpdateHelper("update bms_sa_con_dtl set accstqty = nvl(accstqty,0)+? where condtlid = ?");
            // nvl treats a null accstqty as 0; for example, 4 already moved plus 6 now gives 10.
            h54.bindParam(dtlgoodsqty);
            h54.bindParam(condtlId);
            h54.executeUpdate(conn);

            // 6.2 更新状态
            UpdateHelper upDtl = new UpdateHelper("update bms_sa_con_dtl  set usestatus = 1 where condtlid =? AND nvl(accstqty,0) >=goodsqty");
            // Must run after the accstqty update because it reads the new total. For example, with
            // 10 ordered and 6 accumulated, the status stays unchanged.
            upDtl.bindParam(condtlId);
            upDtl.executeUpdate(conn);

            // 6.3 更新bms_sa_con_goodsdtl.execflag=1
            UpdateHelper h51 = new UpdateHelper("update bms_sa_con_goodsdtl v set v.execflag=1 " + " where v.congoodsdtlid=?");
            // Marks the goods detail executed so that the locking query in creMvData excludes it
            // next time.
            h51.bindParam(congoodsdtlId);
            h51.executeUpdate(conn);

            // 7、回写网上订单细单状态
            if ("1".equals(url)) {
                // url "1" sets the web detail to 41, any other value sets it to 32; a blank web
                // detail id skips the update.
                if (websourceid != null && !websourceid.trim().equals("")) {
                    UpdateHelper H = new UpdateHelper("update web_sa_con_dtl set usestatus = 41 where websacondtlid =?");
                    H.bindParam(websourceid);
                    H.executeUpdate(conn);
                }
            } else {
                if (websourceid != null && !websourceid.trim().equals("")) {
                    UpdateHelper H = new UpdateHelper("update web_sa_con_dtl set usestatus = 32 where websacondtlid =?");
                    H.bindParam(websourceid);
                    H.executeUpdate(conn);
                }
            }

            if (websourcedocid != null && !websourcedocid.trim().equals("")) {
                // Counts the web details of the same web doc, leaving out statuses 3 and -1; a
                // null status is treated as -2 and so is counted. route counts status 41, prepare
                // counts status 32, and dtlcount counts every remaining row.
                SelectHelper fs = new SelectHelper(" select nvl(sum(decode(a.usestatus, 41, 1, 0)), 0) route, " +
                        " nvl(sum(decode(a.usestatus, 32, 1, 0)), 0) prepare, " +
                        " nvl(count(a.websacondtlid), 0) dtlcount " +
                        " from web_sa_con_dtl a " +
                        " where a.websacondocid = ? and nvl(a.usestatus,-2)" +
                        "<>3 and nvl(a.usestatus,-2)<>-1 ");
                fs.bindParam(websourcedocid);
                DBTableModel roro = fs.executeSelect(conn, 0, 1);
                if (roro != null && roro.getRowCount() > 0) {
                    String route = roro.getItemValue(0, "route");
                    String prepare = roro.getItemValue(0, "prepare");
                    String dtlcount = roro.getItemValue(0, "dtlcount");
                    // The web doc changes only when no detail is at 41. For example, with 5
                    // details, 2 at 32 give status 12, 5 at 32 give status 32, and 0 at 32 leave
                    // it unchanged.
                    if (DecimalHelper.comparaDecimal(route, "0") == 0) {
                        if (DecimalHelper.comparaDecimal(prepare, "0") > 0
                                && DecimalHelper.comparaDecimal(prepare, dtlcount) < 0) {
                            UpdateHelper ia = new UpdateHelper(
                                    "update web_sa_con_doc set usestatus = 12 where websacondocid =?");
                            ia.bindParam(websourcedocid);
                            ia.executeUpdate(conn);
                        } else if (DecimalHelper.comparaDecimal(prepare, "0") > 0
                                && DecimalHelper.comparaDecimal(prepare, dtlcount) == 0) {
                            UpdateHelper ia = new UpdateHelper(
                                    "update web_sa_con_doc set usestatus = 32 where websacondocid =?");
                            ia.bindParam(websourcedocid);
                            ia.executeUpdate(conn);
                        }
                    }
                }
            }
            // Reached only by rows that passed every filter and every write above.
            rta = false;
        }
        return rta;
    }

    //////////////////////////////////////////////////////////////////////
    // 删除临时出库总单和明细单的一个工具方法
    private static void deleteTempStockRecords(Connection conn, String comefrom, String sourceid) throws Exception {
        // Locks the temporary outbound headers for comefrom and sourceid and requires at least one
        // header and one detail. It locks the dispatch line and header they point to. Then, for
        // each header, it deletes the header's details and the header itself. It also deletes the
        // dispatch line once no real or temporary outbound doc uses it, and the dispatch header
        // once it has no lines.
        PreparedStatement ptst = null;
        PreparedStatement ptst2 = null;
        PreparedStatement ptst3 = null;
        PreparedStatement ptst4 = null;
        String trDocId = "";
        String trDtlId = "";
        String sql = "";
        ResultSet rs = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null;
        ResultSet rs4 = null;
        ResultSet rs5 = null;
        try {
            // 1. 查询参数对应的临时出库总单并加锁
            sql = "select * from bms_st_io_doc_tmp where comefrom = ? and sourceid = ? for update";
            ptst = conn.prepareStatement(sql);
            ptst.setString(1, comefrom);
            ptst.setString(2, sourceid);
            rs = ptst.executeQuery();
            // This first next() both checks for a header and positions rs on it for the do-while
            // loop below.
            if (!rs.next()) {
                throw new Exception("\u6ca1\u6709\u627e\u5230\u5bf9\u5e94\u7684\u4e34\u65f6\u51fa\u5e93\u603b\u5355\u6216\u4e34\u65f6\u51fa\u5e93\u5355\u6b63\u5728\u8bb0\u8d26\uff01");
            }
            // 1.1 查询出本临时出库单是否有登记了出库细单, 如果没有抛错
            sql = "select * from bms_st_io_dtl_tmp where inoutid in" +
                    " (select inoutid from bms_st_io_doc_tmp where comefrom = ? and sourceid = ?)";
            ptst2 = conn.prepareStatement(sql);
            ptst2.setString(1, comefrom);
            ptst2.setString(2, sourceid);
            rs2 = ptst2.executeQuery();
            // A single detail row under any matching header is enough to pass.
            if (!rs2.next()) {
                throw new Exception("\u6ca1\u6709\u627e\u5230\u5bf9\u5e94\u7684\u4e34\u65f6\u51fa\u5e93\u7ec6\u5355\u6216\u4e34\u65f6\u51fa\u5e93\u5355\u6b63\u5728\u8bb0\u8d26\uff01");
            }
            rs2.close();
            ptst2.close();
            // 1.3 判定调度总单
            sql = "select * from bms_tr_dtl where trdtlid in" +
                    " (select trdtlid from bms_st_io_doc_tmp where comefrom = ? and sourceid = ?) for update";
            ptst2 = conn.prepareStatement(sql);
            ptst2.setString(1, comefrom);
            ptst2.setString(2, sourceid);
            rs2 = ptst2.executeQuery();
            // Only the first locked dispatch line's trid is kept; if no line exists, trDocId stays
            // empty.
            if (rs2.next()) {
                trDocId = rs2.getString("trid");
                sql = "select * from bms_tr_doc where trid = ? for update";
                ptst3 = conn.prepareStatement(sql);
                ptst3.setString(1, trDocId);
                rs3 = ptst3.executeQuery();
                if (!rs3.next()) {
                    throw new Exception("\u6ca1\u6709\u627e\u5230\u8c03\u5ea6\u603b\u5355\uff01");
                }
                rs3.close();
                ptst3.close();
            }
            rs2.close();
            ptst2.close();
            // A do-while is used because rs already sits on its first row from the check above.
            do {
                // 取出临时出库单的各项信息
                trDtlId = rs.getString("trdtlid");
                String inDocId = rs.getString("inoutid");
                // 删除出库明细
                sql = "delete from bms_st_io_dtl_tmp where inoutid = ?";
                ptst4 = conn.prepareStatement(sql);
                ptst4.setString(1, inDocId);
                ptst4.execute();
                ptst4.close();
                // 删除出库总单
                sql = "delete from bms_st_io_doc_tmp where inoutid = ?";
                ptst3 = conn.prepareStatement(sql);
                ptst3.setString(1, inDocId);
                ptst3.execute();
                ptst3.close();

                // Dispatch cleanup runs only for headers that carry a dispatch line id.
                if (trDtlId != null && !trDtlId.equals("")) {
                    // 删除调度明细 - 没有多余的出库单
                    sql = "select count(*) from bms_st_io_doc where trdtlid = ?";
                    ptst3 = conn.prepareStatement(sql);
                    ptst3.setString(1, trDtlId);
                    rs3 = ptst3.executeQuery();
                    // count(*) always returns exactly one row, so next() is not checked.
                    rs3.next();
                    String existsDocCount = rs3.getString(1);
                    rs3.close();
                    ptst3.close();
                    // 临时出库单
                    sql = "select count(*) from bms_st_io_doc_tmp where trdtlid = ?";
                    ptst3 = conn.prepareStatement(sql);
                    ptst3.setString(1, trDtlId);
                    rs4 = ptst3.executeQuery();
                    rs4.next();
                    String existsTempDocCount = rs4.getString(1);
                    rs4.close();
                    ptst3.close();
                    // 没有关联的出库单
                    if (existsDocCount.equals("0") && existsTempDocCount.equals("0")) {
                        // 删除调度明细
                        sql = "delete from bms_tr_dtl where trdtlid = ?";
                        ptst3 = conn.prepareStatement(sql);
                        ptst3.setString(1, trDtlId);
                        ptst3.execute();
                        ptst3.close();
                    }
                    // 6. 删除指定调度总单
                    // 檢查調度明細是否都刪除了
                    sql = "select count(*) from bms_tr_dtl where trid = ?";
                    // Every header reuses the trDocId read from the first dispatch line.
                    ptst3 = conn.prepareStatement(sql);
                    ptst3.setString(1, trDocId);
                    rs5 = ptst3.executeQuery();
                    rs5.next();
                    String trDtlCount = rs5.getString(1);
                    rs5.close();
                    ptst3.close();
                    // 删除调度总单
                    if (trDtlCount.equals("0")) {
                        sql = "delete from bms_tr_doc where trid = ?";
                        ptst3 = conn.prepareStatement(sql);
                        ptst3.setString(1, trDocId);
                        ptst3.execute();
                        ptst3.close();
                    }
                }
            } while (rs.next());
        } catch (Exception ex) {
            // The error is logged and rethrown unchanged, so createMvDetails, and through it
            // creMvData, still fail.
            logger.error("error", ex);
            throw ex;
        } finally {
            // The statements are closed whether the deletes succeed or throw.
            if (ptst != null) ptst.close();
            if (ptst2 != null) ptst2.close();
            if (ptst3 != null) ptst3.close();
            if (ptst4 != null) ptst4.close();
        }
    }
}
