package com.callebex.entity.client.pub;

import com.callebex.entity.base.Goods;
import com.callebex.pubsrv.NpbusiDBHelper;

/**
 * Stand-in for the maker's entity module: a company's GSP checks on the client. The licence check
 * refuses a company with an expired licence (pub_company_license); the stand-in keeps no business
 * scope rules, so the scope checks limit nothing.
 */
public class CompanyOnClient {
	private final String companyid;

	public CompanyOnClient(String companyid) {
		this.companyid = companyid;
	}

	public void setCompanyType(int type) {
	}

	public void setGSPFlag(String flag) {
	}

	/** True when none of the company's licences has expired. */
	public boolean sendNomalCheck(String type, String entryid) {
		return NpbusiDBHelper.checkLicense(type, companyid, entryid, NpbusiDBHelper.getSysdate()).getRowCount() == 0;
	}

	/** The business scope condition on goods lookups, to be appended: none. */
	public String sendLimitCheck(String type, String entryid) {
		return "";
	}

	/** Whether the goods lies in the company's business scope: always. */
	public boolean sentLimitCheck(String type, String entryid, Goods goods) {
		return true;
	}
}
