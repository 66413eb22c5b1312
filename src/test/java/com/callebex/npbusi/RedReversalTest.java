package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.sales.bms_sa_lst_qry.Bms_sa_dtl_qry_frame;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RedReversalTest extends GuiTestSupport {
	/**
	 * The permission rows in np_apvalue are keyed on this screen class name.
	 */
	static final String STE = "com.callebex.npbusi.sales.bms_sa_lst_qry.Bms_sa_dtl_qry_ste";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("redreversal");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, satypeid) values(101, 1, 1, 1, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, storageid, goodsqty, unitprice, total_line, stioflag)"
						+ " values(1011, 101, 1, 1, 1, 10, 12, 120, 1)",
				"insert into bms_sa_settle_doc(sasettleid, customid, entryid, usestatus) values(901, 1, 1, 2)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, total_line) values(901, 901, 120)",
				"insert into bms_sa_doctoset values(901, 1011, 901, 10)",
				"insert into bms_st_io_doc(inoutid, sourcetable, comefrom, sourceid) values(901, 2, 3, 1011)",
				"insert into bms_st_io_dtl(iodtlid, inoutid, dtlgoodsqty) values(901, 901, 10)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, goodsqty, entryid, accflag) values(1, 1, 1, 1, 0, 1, 0)",
				"insert into np_apvalue values(1, '" + STE + "', '红冲调整', '1')", "insert into np_apvalue values(2, '" + STE + "', '回退调整', '1')");
	}

	@Test
	void partOfAStockOutLineIsReversedBackIntoTheStockAndOutOfTheSettlementAndTakenBack() throws Exception {
		Steframe frame = show(new Bms_sa_dtl_qry_frame());
		queryAll(frame);
		CSteModel ste = frame.getCreatedStemodel();
		assertEquals(1, ste.getRowCount());
		// The typed quantity is the part to reverse, so the expected amount is 4 × 12 = 48.
		type(ste, 0, "goodsqty", "4");
		select(ste, 0, 0);
		clickLater(frame, "红冲调整");
		assertEquals("调整完成！~", answer(JOptionPane.OK_OPTION));
		// The reversing line holds -4 and -48 with correctflag 2.
		assertEquals("-4.000000 -48.00 2", value("select goodsqty || ' ' || total_line || ' ' || correctflag from bms_sa_dtl where sadtlidmodel = 1011"));
		// The original line is flagged 1, stock gets the 4 back, and the settlement falls from 120
		// to 120 - 48 = 72.
		assertEquals("1 4.000000 72.00", value("select a.correctflag || ' ' || q.goodsqty || ' ' || (select sum(total_line) from bms_sa_settle_dtl)"
				+ " from bms_sa_dtl a, bms_st_qty q where a.salesdtlid = 1011"));
		assertEquals("-48.00", value("select sum(debt) from bms_credit_bill_tmp"));

		queryAll(frame);
		// After requerying, the row is found by the io detail id instead of by position.
		int row = ste.getDBtableModel().searchColumnvalue("iodtlid", "901");
		select(ste, row, row);
		clickLater(frame, "回退调整");
		assertEquals("回退调整完成！~", answer(JOptionPane.OK_OPTION));
		// The rollback clears the flag, empties the stock again and brings the ledger sum to 0.
		assertEquals("0 0.000000 0.00", value("select a.correctflag || ' ' || q.goodsqty || ' ' || (select sum(debt) from bms_credit_bill_tmp)"
				+ " from bms_sa_dtl a, bms_st_qty q where a.salesdtlid = 1011"));
		assertEquals("120.00", value("select sum(total_line) from bms_sa_settle_dtl"));
		// The reversing line is deleted, not merely cancelled.
		assertEquals("0", value("select count(*) from bms_sa_dtl where sadtlidmodel = 1011"));
	}
}
