package com.callebex.npbusi.saset.bms_sa_bill.util;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The invoice the tax system issued for a bill.
 */
public class InvoiceXmlUtil {

	public String downloadInvoiceXml(String billid, String entryid) {
		return DocumentHelper.createElement("invoiceQuery").addAttribute("entryid", entryid).addAttribute("billid", billid).asXML();
	}

	/** Answers code, and when issued invId, invoiceNo, invCode, pdfurl and invDate. */
	public Map<String, Object> downloadInvoice(String xml) throws Exception {
		Element result = TaxClient.call(xml);
		Map<String, Object> answer = new HashMap<String, Object>();
		for (String a : new String[] { "code", "invId", "invoiceNo", "invCode", "pdfurl", "invDate" }) {
			answer.put(a, result.attributeValue(a));
		}
		return answer;
	}
}
