package com.callebex.pubsrv.credit;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Stand-in for the maker's shared services (pubsrv) credit ledger: records the outstanding debt of
 * one document (a sale, a settlement line or a receipt) in bms_credit_bill_tmp, adds it to the
 * owemoney of the credit levels of the document's entry, saler and customer, and for a debt keeps
 * the earliest owedate on the credit-days levels. Levels 1 and 3 are kept per saler and customer, 2
 * and 4 per saler, 5 and 6 per customer.
 */
public class CreditBillTmp_dbprocess {
	private final String tablename;
	private final String docid;

	public CreditBillTmp_dbprocess(String tablename, String docid) {
		this.tablename = tablename.toUpperCase();
		this.docid = docid;
	}

	public void genCreditBillTmp(Connection conn, String debt, String date) throws Exception {
		String sql;
		if (tablename.equals("BMS_SA_DOC")) {
			sql = "select customid, salerid, entryid from bms_sa_doc where salesid = ?";
		} else if (tablename.equals("BMS_SA_SETTLE_DTL")) {
			sql = "select a.customid, a.salerid, a.entryid from bms_sa_settle_doc a, bms_sa_settle_dtl b where a.sasettleid = b.sasettleid and b.sasettledtlid = ?";
		} else if (tablename.equals("BMS_SA_REC_DOC")) {
			sql = "select customid, salerid, entryid from bms_sa_rec_doc where sarecid = ?";
		} else {
			throw new Exception("不能生成票源的表: " + tablename);
		}
		String customid, salerid, entryid;
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, docid);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new Exception(tablename + " " + docid + " 不存在");
				}
				customid = rs.getString(1);
				salerid = rs.getString(2);
				entryid = rs.getString(3);
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("insert into bms_credit_bill_tmp(billtmpid, tablename, docid, customid, salerid, entryid, debt, billdate) "
				+ "values(bms_credit_bill_tmp_seq.nextval, ?, ?, ?, ?, ?, ?, to_date(?, 'yyyy-mm-dd hh24:mi:ss'))")) {
			ps.setString(1, tablename);
			ps.setString(2, docid);
			ps.setString(3, customid);
			ps.setString(4, salerid);
			ps.setString(5, entryid);
			ps.setString(6, debt);
			ps.setString(7, date);
			ps.executeUpdate();
		}
		boolean owing = new BigDecimal(debt).signum() > 0;
		for (int level = 1; level <= 6; level++) {
			boolean both = level == 1 || level == 3, saler = level == 2 || level == 4;
			String key = both ? "salerid = ? and customid = ?" : saler ? "salerid = ? and customid is null" : "customid = ? and salerid is null";
			String[] keys = both ? new String[] { entryid, salerid, customid } : new String[] { entryid, saler ? salerid : customid };
			update(conn, "update bms_credit_level_" + level + " set owemoney = nvl(owemoney, 0) + ? where entryid = ? and " + key, new String[] { debt }, keys);
			if (owing) {
				update(conn, "update bms_creditdays_level_" + level + " set owedate = least(nvl(owedate, cast(? as timestamp)), cast(? as timestamp)) where entryid = ? and " + key,
						new String[] { date, date }, keys);
			}
		}
	}

	/**
	 * Receipt lines (rows of sarecdtlid and total_line) take their money off the debt of the settlement
	 * lines they pay (bms_sa_settorec): the delivery's debt for a settled delivery line, else the
	 * settlement line's. A reversal's negative lines put it back the same way.
	 */
	public void genCreditBillTmp_SaRecConfirm(Connection conn, DBTableModel lines, String date, boolean reversal) {
		try {
			pay(conn, lines, date);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * A line of a prepayment (this receipt): its money is taken off the debt of the settlement line it
	 * pays and put back on the prepayment's own (negative) debt.
	 */
	public void genCreditBillTmp_PreRecDtl(Connection conn, String sarecdtlid, String date) {
		try {
			SelectHelper line = new SelectHelper("select sarecdtlid, total_line from bms_sa_rec_dtl where sarecdtlid = ?");
			line.bindParam(sarecdtlid);
			DBTableModel lines = line.executeSelect(conn, 0, 1);
			pay(conn, lines, date);
			genCreditBillTmp(conn, lines.getItemValue(0, "total_line"), date);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static void pay(Connection conn, DBTableModel lines, String date) throws Exception {
		for (int i = 0; i < lines.getRowCount(); i++) {
			SelectHelper paid = new SelectHelper("select r.sasettledtlid, (select min(a.salesid) from bms_sa_doctoset t join bms_sa_dtl a"
					+ " on a.salesdtlid = t.salesdtlid where t.sasettledtlid = r.sasettledtlid) salesid from bms_sa_settorec r where r.sarecdtlid = ?");
			paid.bindParam(lines.getItemValue(i, "sarecdtlid"));
			DBTableModel link = paid.executeSelect(conn, 0, 1);
			if (link.getRowCount() == 0) {
				continue;
			}
			String salesid = link.getItemValue(0, "salesid");
			(salesid.length() > 0 ? new CreditBillTmp_dbprocess("BMS_SA_DOC", salesid)
					: new CreditBillTmp_dbprocess("BMS_SA_SETTLE_DTL", link.getItemValue(0, "sasettledtlid"))).genCreditBillTmp(conn,
							new BigDecimal(lines.getItemValue(i, "total_line")).negate().toPlainString(), date);
		}
	}

	private static void update(Connection conn, String sql, String[] values, String[] keys) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			int i = 0;
			for (String v : values) {
				ps.setString(++i, v);
			}
			for (String k : keys) {
				ps.setString(++i, k);
			}
			ps.executeUpdate();
		}
	}
}
