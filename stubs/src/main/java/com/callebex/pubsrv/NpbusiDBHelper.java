package com.callebex.pubsrv;

import com.callebex.np.demo.communicate.RemotesqlHelper;

import com.callebex.np.gui.control.DBTableModel;

import java.awt.Container;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Stand-in for the maker's shared services (pubsrv): the module's database and toolbar helpers.
 */
public class NpbusiDBHelper {
	/** The database's date and time, yyyy-MM-dd HH:mm:ss. */
	public static String getSysdate() {
		try {
			return new RemotesqlHelper().doSelect("select sysdate d from dual", 0, 1).getItemValue(0, "d");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The database's date and time, yyyy-MM-dd HH:mm:ss, on the server's connection. */
	public static String getSysdate(Connection conn) {
		return first(conn, "select to_char(sysdate, 'yyyy-mm-dd hh24:mi:ss') from dual");
	}

	/** The next value of a sequence, on the server's connection. */
	public static String getSeqValue(Connection conn, String sequence) {
		return first(conn, "select " + sequence + ".nextval from dual");
	}

	/**
	 * Queues a document for the accounts' vouchers (bms_cert_dtl_tmp): its table and id, the two codes
	 * of the voucher kind, and the transaction the entries of one run share.
	 */
	public static void gencerttmp(Connection conn, String id, String tablename, String systype, String certtype, String transid) {
		try (PreparedStatement ps = conn.prepareStatement("insert into bms_cert_dtl_tmp(certtmpid, tablename, sourceid, systype, certtype, transid,"
				+ " credate) values(bms_cert_dtl_tmp_seq.nextval, ?, ?, ?, ?, ?, sysdate)")) {
			ps.setString(1, tablename);
			ps.setString(2, id);
			ps.setString(3, systype);
			ps.setString(4, certtype);
			ps.setString(5, transid);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static String first(Connection conn, String sql) {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getString(1);
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/** The money of a prepayment already written off: the sum of its live receipt lines. */
	public static String getPreRecmoney(String sarecid) {
		try {
			return new RemotesqlHelper().doSelect("select nvl(sum(total_line), 0) m from bms_sa_rec_dtl where sarecid = ? and nvl(invalidflag, 0) = 0",
					Arrays.asList(sarecid), 0, 1).getItemValue(0, "m");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The server's date and time, as getSysdate. */
	public static String getCurrentDate() {
		return getSysdate();
	}

	/** A system parameter of the entry (sys_npbusi_config), else the one set for all entries; "" when not set. */
	public static String getSysParaConfig(String entryid, String keyword) {
		try {
			DBTableModel m = new RemotesqlHelper().doSelect(
					"select value from sys_npbusi_config where keyword = ? and (entryid = ? or entryid is null) order by nvl(entryid, -1) desc",
					Arrays.asList(keyword, entryid), 0, 1);
			return m.getRowCount() == 0 ? "" : m.getItemValue(0, "value");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The licence check of a customer on a document date: one row (column message) for each of the
	 * customer's licences that has expired by then; none when all are valid.
	 */
	public static DBTableModel checkLicense(String type, String customid, String entryid, String credate) {
		try {
			return new RemotesqlHelper().doSelect("select licensename || '已过期' message from pub_company_license where companyid = ? and validenddate < ?",
					Arrays.asList(customid, credate), 0, Integer.MAX_VALUE - 1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The customer's transport positions (bms_tr_pos_def): tranposid, tranposname, opcode. */
	public static DBTableModel getTranposinfo(String customid) throws Exception {
		return new RemotesqlHelper().doSelect("select tranposid, tranposname, opcode from bms_tr_pos_def where companyid = ? and usestatus = 1",
				Arrays.asList(customid), 0, Integer.MAX_VALUE - 1);
	}

	/** The customer's sales settings, those of the entry before the general ones (pub_company_to_definfo). */
	public static DBTableModel getCustomDefinfo(String entryid, String customid) {
		try {
			return new RemotesqlHelper().doSelect("select delivermethod, settletypeid, lowpriceflag from pub_company_to_definfo where companyid = ?"
					+ " and (entryid is null or entryid = ?) order by nvl(entryid, -1) desc", Arrays.asList(customid, entryid), 0, 1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The sales quota of the goods for the customer (bms_sa_allotqty_def: a confirmed definition in
	 * force today): one row, allotqty the quantity still free (the quota less what formal and temporary
	 * deliveries of the period took) and limitedsaleflag 1; without a quota allotqty is empty and
	 * limitedsaleflag 0.
	 */
	public static DBTableModel getAllotqtyinfo(String goodsid, String customid) throws Exception {
		DBTableModel m = new RemotesqlHelper().doSelect("select d.allotqty - nvl((select sum(l.goodsqty) from bms_sa_dtl l join bms_sa_doc s"
				+ " on l.salesid = s.salesid where l.goodsid = m.goodsid and s.customid = d.customid and s.credate between m.startdate and m.enddate), 0)"
				+ " allotqty, 1 limitedsaleflag from bms_sa_allotqty_def_doc m join bms_sa_allotqty_def_dtl d on d.defdocid = m.defdocid"
				+ " where m.usestatus = 1 and m.goodsid = ? and d.customid = ? and sysdate between m.startdate and m.enddate",
				Arrays.asList(goodsid, customid), 0, 1);
		if (m.getRowCount() == 0) {
			m.appendRow();
			m.setItemValue(0, "limitedsaleflag", "0");
		}
		return m;
	}

	/** True when no row of the table meets the condition. */
	public static boolean getSameDataFlag(String table, String where) {
		try {
			return new RemotesqlHelper().doSelect("select count(*) n from " + table + " where " + where, 0, 1).getItemValue(0, "n").equals("0");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Adds a button to the toolbar that is the panel's first component; answers the panel. */
	public static JPanel createTButton(JPanel panel, String text, String tooltip, String command, int mnemonic, ActionListener listener) {
		JButton b = new JButton(text);
		b.setToolTipText(tooltip);
		b.setActionCommand(command);
		b.setMnemonic(mnemonic);
		b.setFocusable(false);
		b.addActionListener(listener);
		((Container) panel.getComponent(0)).add(b);
		return panel;
	}
}
