/*
 * Checks the timer that confirms temporary sales settlements. data() builds a fresh database with
 * one sales document of two lines, each settled by its own settlement in usestatus 2: settlement
 * 901 is created today and 902 yesterday, both by input man 7. One run of onTimer must confirm
 * only today's settlement and queue its voucher line. A second test checks that the second-of-day
 * the timer reports makes the server wait until 23:00.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.npserver.Npserver;
import com.callebex.timer.AutoConfirmSaSetTimer;

import java.time.Duration;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutoConfirmSaSetTimerTest extends GuiTestSupport {

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("autoconfirm");
		sql("insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, satypeid) values(901, 1, 1, 1, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty, total_line, settleflag) values(9011, 901, 1, 10, 120, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty, total_line, settleflag) values(9012, 901, 1, 5, 60, 1)",
				"insert into bms_sa_settle_doc(sasettleid, customid, entryid, usestatus, settype, credate, inputmanid) values(901, 1, 1, 2, 1, sysdate, 7)",
				"insert into bms_sa_settle_doc(sasettleid, customid, entryid, usestatus, settype, credate, inputmanid) values(902, 1, 1, 2, 1, sysdate - 1, 7)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, total_line) values(901, 901, 120)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, total_line) values(902, 902, 60)",
				"insert into bms_sa_doctoset values(901, 9011, 901, 10)", "insert into bms_sa_doctoset values(902, 9012, 902, 5)");
	}

	@Test
	void aRunConfirmsTheTemporarySettlementsOfTodayAndQueuesTheirVouchers() throws Exception {
		new AutoConfirmSaSetTimer().onTimer();
		// Each row reads "id status confirmer settleflag". 901 becomes status 1, confirmed by its
		// input man 7, and its sales line's settleflag moves to 2. 902 is dated sysdate - 1, so it
		// stays at status 2 with no confirmer, which gives the double space, and its sales line
		// keeps settleflag 1.
		assertEquals("901 1 7 2,902 2  1", value("select listagg(s.sasettleid || ' ' || s.usestatus || ' ' || s.confirmmanid || ' ' || a.settleflag, ',')"
				+ " within group (order by s.sasettleid) from bms_sa_settle_doc s join bms_sa_settle_dtl t on t.sasettleid = s.sasettleid"
				+ " join bms_sa_doctoset d on d.sasettledtlid = t.sasettledtlid join bms_sa_dtl a on a.salesdtlid = d.salesdtlid"));
		// Only the confirmed settlement 901 is queued in bms_cert_dtl_tmp; yesterday's 902 is not.
		assertEquals("BMS_SA_SETTLE_DOC 901", value("select listagg(tablename || ' ' || sourceid, ',') from bms_cert_dtl_tmp"));
	}

	@Test
	void theServerRunsItEachDayAt23() {
		long second = new AutoConfirmSaSetTimer().getSecond();
		// untilTimeOfDay returns milliseconds. From 22:00 the wait is 1 hour. From 23:30 the time
		// has passed, so the wait runs to 23:00 the next day, which is 23 h 30 min.
		assertEquals(Duration.ofHours(1).toMillis(), Npserver.untilTimeOfDay(second, LocalDateTime.of(2026, 12, 17, 22, 0)));
		assertEquals(Duration.ofMinutes(23 * 60 + 30).toMillis(), Npserver.untilTimeOfDay(second, LocalDateTime.of(2026, 12, 17, 23, 30)));
	}
}
