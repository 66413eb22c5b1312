package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.sales.bms_sa_dtl_qry.Bms_sa_dtl_qry_frame;
import com.callebex.pubsrv.AdjustCurrentAccDlg;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReceivableAdjustTest extends GuiTestSupport {

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("receivableadjust");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_customer(customid, customopcode, customname) values(2, 'K2', '客户二')",
				"insert into pub_employee(employeeid, employeeopcode, employeename, deptid) values(2, 'Y2', '业务员二', 1)",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into bms_sa_doc(salesid, customid, salerid, salesdeptid, entryid, usestatus, satypeid, comefrom) values(901, 1, 1, 1, 1, 1, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, storageid, goodsqty, unitprice, total_line, stioflag)"
						+ " values(1011, 901, 1, 1, 1, 10, 12, 120, 1)");
	}

	@Test
	void theReceivableOfALineMovesToAnotherCustomerAndSalerAndBack() throws Exception {
		Steframe frame = show(new Bms_sa_dtl_qry_frame());
		queryAll(frame);
		CSteModel ste = frame.getCreatedStemodel();
		assertEquals(1, ste.getRowCount());
		select(ste, 0, 0);
		clickLater(frame, "发出应收调整");
		// The predicate accepts any dialog, so the test takes the first adjustment dialog that
		// appears.
		AdjustCurrentAccDlg dlg = await(AdjustCurrentAccDlg.class, d -> true);
		onEdt(() -> {
			// Combo items are "id name" strings, so "2 客户二" picks customer 2 and "2 业务员二" picks
			// salesman 2.
			find(dlg, JComboBox.class, b -> "客户".equals(b.getName())).setSelectedItem("2 客户二");
			find(dlg, JComboBox.class, b -> "业务员".equals(b.getName())).setSelectedItem("2 业务员二");
		});
		clickLater(dlg, "确定");
		assertEquals("发出应收调整完成！~", answer(JOptionPane.OK_OPTION));
		// The adjusted copy is the only sales document other than 901, so this subquery finds it
		// without knowing its generated id.
		String moved = "(select salesid from bms_sa_doc where salesid <> 901)";
		// The new document takes customer 2 and salesman 2 but keeps department 1 and status 1.
		assertEquals("2 2 1 1", value("select customid || ' ' || salerid || ' ' || salesdeptid || ' ' || usestatus from bms_sa_doc where salesid = " + moved));
		assertEquals("1", value("select count(*) from bms_sa_dtl where total_line = 120 and correctflag = 0 and salesid = " + moved));
		// Document 901 gains a reversing line of -120 that points back to 1011 through
		// sadtlidmodel and has correctflag 2. The original line gets correctflag 1 and settleflag
		// 1.
		assertEquals("-120 2 1 1", value("select r.total_line || ' ' || r.correctflag || ' ' || o.correctflag || ' ' || o.settleflag"
				+ " from bms_sa_dtl r, bms_sa_dtl o where r.salesid = 901 and r.sadtlidmodel = 1011 and o.salesdtlid = 1011"));
		// The credit ledger gets -120 on document 901 and +120 on the moved document, which nets
		// to zero.
		assertEquals("-120.00 120.00", value("select sum(case when docid = '901' then debt end) || ' ' || sum(case when docid <> '901' then debt end)"
				+ " from bms_credit_bill_tmp"));
		assertEquals("120 2", value("select t.total_line || ' ' || c.customid from bms_sa_settle_dtl t join bms_sa_settle_doc c"
				+ " on c.sasettleid = t.sasettleid"));

		clickLater(frame, "发出应收调整");
		assertEquals("请选择\"未结算完成\"的单据！~", answer(JOptionPane.OK_OPTION));

		queryAll(frame);
		// Requerying can reorder rows, so the row is located by salesdtlid rather than assumed.
		int row = ste.getDBtableModel().searchColumnvalue("salesdtlid", "1011");
		select(ste, row, row);
		clickLater(frame, "回退调整");
		assertEquals("回退调整完成！~", answer(JOptionPane.OK_OPTION));
		// After the rollback there is again one document and one line, and both flags on 1011 are
		// back to 0.
		assertEquals("1 1 0 0", value("select (select count(*) from bms_sa_doc) || ' ' || (select count(*) from bms_sa_dtl) || ' ' || correctflag"
				+ " || ' ' || settleflag from bms_sa_dtl where salesdtlid = 1011"));
		assertEquals("0.00 0", value("select sum(debt) || ' ' || (select count(*) from bms_sa_settle_dtl) from bms_credit_bill_tmp"));

		// with a line of another origin (comefrom 3) selected besides the manual one in focus, nothing is adjusted
		sql("insert into bms_sa_doc(salesid, customid, salerid, salesdeptid, entryid, usestatus, satypeid, comefrom) values(902, 1, 1, 1, 1, 1, 1, 3)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, storageid, goodsqty, unitprice, total_line, stioflag)"
						+ " values(1021, 902, 1, 1, 1, 5, 12, 60, 1)");
		queryAll(frame);
		select(ste, 0, 1);
		assertEquals("1011", ste.getItemValue(ste.getRow(), "salesdtlid"));
		clickLater(frame, "发出应收调整");
		assertEquals("只有手工录入的和订单生成的可以发出应收调整！", answer(JOptionPane.OK_OPTION));
		// Two lines, two documents and a flag sum of 0 show that the refusal changed nothing.
		assertEquals("2 2 0", value("select count(*) || ' ' || (select count(*) from bms_sa_doc) || ' ' || sum(nvl(correctflag, 0) + nvl(settleflag, 0))"
				+ " from bms_sa_dtl"));
	}
}
