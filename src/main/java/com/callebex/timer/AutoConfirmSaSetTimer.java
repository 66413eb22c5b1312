/*
 * Once per scheduled run, finds settlement documents whose usestatus is 2 and whose creation date
 * is today, then confirms each one and generates its voucher. All the work shares one connection,
 * fetched in onTimer and closed in its finally block. If any step throws, uncommitted work is
 * rolled back and the error is logged. A commit is then attempted whether or not a failure
 * occurred.
 */
package com.callebex.timer;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_confirm_dbprocess;
import com.callebex.npserver.timer.TimerAdapter;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Category;

public class AutoConfirmSaSetTimer extends TimerAdapter{

    private Category autoConfirmLogger = Category.getInstance(AutoConfirmSaSetTimer.class);

    @Override
    public String getName() {
        return "自动确定临时状态结算单并生成传票";
    }

    @Override
    public long getSecond() {
        // 3600 * 23 = 82800 seconds after midnight: each day at 23:00.
        return 3600 * 23;
    }

    @Override
    public String getType() {
        return "每天执行一次";
    }

    @Override
    public void onTimer() {
        Connection conn = null;
        try {
            autoConfirmLogger.info("定时执行结算单确定并生成传票开始......");
            conn = getConnection();
            autoConfirmLogger.info("开始查询数据......");
            // The joins run from sales detail, through the link table, to settlement detail and
            // document. Trunc drops the time part, so only documents created on the current day
            // match. The group by collapses the many detail rows of a document into one row for
            // each distinct settlement id, entry id and input-man triple.
            SelectHelper selectHelper = new SelectHelper("select d.sasettleid, d.entryid, d.inputmanid\n" +
                    "  from bms_sa_dtl        a,\n" +
                    "       bms_sa_doctoset   b,\n" +
                    "       bms_sa_settle_dtl c,\n" +
                    "       bms_sa_settle_doc d\n" +
                    " where a.salesdtlid = b.salesdtlid\n" +
                    "   and b.sasettledtlid = c.sasettledtlid\n" +
                    "   and c.sasettleid = d.sasettleid\n" +
                    "   and d.usestatus = 2\n" +
                    "   and trunc(d.credate) = trunc(sysdate)\n" +
                    " group by d.sasettleid, d.entryid, d.inputmanid");
            // Requesting rows 0 to Integer.MAX_VALUE-1 fetches effectively the whole result set.
            DBTableModel model = selectHelper.executeSelect(conn,0, Integer.MAX_VALUE-1);
            if (model == null || model.getRowCount() == 0) {
                autoConfirmLogger.info("未查询到符合条件的数据......");
            } else {
                for (int i = 0; i < model.getRowCount(); i++) {
                    String settleDocId = model.getItemValue(i, "sasettleid");
                    String manId = model.getItemValue(i, "inputmanid");
                    String entryId = model.getItemValue(i, "entryid");
                    // A fresh run info is built for each row, so each document is confirmed under
                    // its own input user and entry.
                    Userruninfo runinfo = new Userruninfo();
                    runinfo.setEntryid(entryId);
                    runinfo.setUserid(manId);
                    //结算单确定
                    Bms_sales_confirm_dbprocess.saSettleConfirm(conn, settleDocId, runinfo, entryId);
                    //生成传票
                    Bms_sales_confirm_dbprocess.genCert(conn, settleDocId, entryId, runinfo);
                }
            }
            autoConfirmLogger.info("定时执行结算单确定并生成传票结束......");
        } catch (Exception e) {
            // A rollback here discards uncommitted work from documents already handled in this
            // run, not just the failing one. A failure of the rollback itself is swallowed, so the
            // original exception is still logged.
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                }
            }
            autoConfirmLogger.error("Error", e);
        } finally {
            if(conn != null){
                try {
                    // The inner finally makes close run even when commit throws. Either
                    // SQLException is then logged.
                    try {
                        conn.commit();
                    } finally {
                        conn.close();
                    }
                } catch (SQLException e) {
                    autoConfirmLogger.error("Error", e);
                }
            }
        }
    }
}
