/*
 * Checks that the credit-limit and credit-days query frames honour the entry restriction set in
 * np_apvalue. data() adds entry 2 with department 2 and employee 2, three customers, credits for
 * them at levels 1, 3 and 5, and days at levels 1 and 3. Each test adds the restriction rows it
 * needs, queries through a fresh frame, and compares sorted column values, so row order does not
 * matter.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.creditDays_qry.CreditDaysQuery_frame;
import com.callebex.npbusi.credit_qry.CreditQuery_frame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CreditQueryTest extends GuiTestSupport {
	@BeforeAll
	static void data() throws Exception {
		freshDatabase("creditqry");
		login("1", "本部");
		sql("insert into pub_entry values(2, '分部', 2)", "insert into pub_dept values(2, '分部销售', 2)",
				"insert into pub_employee values(2, 'ls', '李四', 2)", "insert into pub_customer(customid, customopcode, customname, customertype) values(1, 'K1', '客户一', null)",
				"insert into pub_customer(customid, customopcode, customname, customertype) values(2, 'K2', '客户二', null)", "insert into pub_customer(customid, customopcode, customname, customertype) values(3, 'K3', '客户三', null)",
				"insert into pub_custom_to_saler values(1, 3, 1, 1)",
				"insert into bms_credit_level_1 values(1, 1, 1, 1, 1000, null, null, null, 0)",
				"insert into bms_credit_level_3 values(1, 2, 2, 2, 500, null, null, null, 0)",
				"insert into bms_credit_level_5 values(1, 2, null, 3, 300, null, null, null, 0)",
				"insert into bms_creditdays_level_1 values(1, 1, 1, 1, 30, null, null, null, null)",
				"insert into bms_creditdays_level_3 values(1, 2, 2, 2, 60, null, null, null, null)");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
		// Every right is deleted after each test, so the next test starts unrestricted.
		sql("delete from np_apvalue");
	}

	static CSteModel query(Steframe frame) throws Exception {
		queryAll(show(frame));
		return frame.getCreatedStemodel();
	}

	/**
	 * Collects one column from every row and sorts it in natural order, so the comparison does not
	 * depend on the order in which the query returns rows.
	 */
	static List<String> column(CSteModel m, String col) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < m.getRowCount(); i++) {
			values.add(m.getItemValue(i, col));
		}
		values.sort(null);
		return values;
	}

	@Test
	void creditLimitsFollowTheEntryRestriction() throws Exception {
		assertEquals(List.of("1", "2", "3"), column(query(new CreditQuery_frame()), "customid"));

		// With '只查询本独立单元' set to 1, customer 2's level-3 row drops out and customers 1 and 3
		// remain, with credits 1000 and 300.
		sql("insert into np_apvalue values(1, 'com.callebex.npbusi.credit_qry.CreditQuery_ste', '只查询本独立单元', '1')");
		CSteModel own = query(new CreditQuery_frame());
		assertEquals(List.of("1", "3"), column(own, "customid"));
		assertEquals(List.of("1000.00", "300.00"), column(own, "credit"));

		// A second right row with value 2 is added alongside the first, and the listing becomes
		// customers 2 and 3.
		sql("insert into np_apvalue values(2, 'com.callebex.npbusi.credit_qry.CreditQuery_ste', '只查询指定独立单元', '2')");
		assertEquals(List.of("2", "3"), column(query(new CreditQuery_frame()), "customid"));
	}

	@Test
	void creditDaysFollowTheEntryRestriction() throws Exception {
		// Days are seeded only at levels 1 and 3, so the own-unit restriction leaves customer 1
		// alone with its 30 days.
		sql("insert into np_apvalue values(1, 'com.callebex.npbusi.creditDays_qry.CreditDaysQuery_ste', '只查询本独立单元', '1')");
		CSteModel m = query(new CreditDaysQuery_frame());
		assertEquals(List.of("1"), column(m, "customid"));
		assertEquals(List.of("30"), column(m, "days"));
	}
}
