/*
 * Builds the query for one issued invoice's lines and reads the tax system's answer into a list
 * with one map per line element. downloadInvoiceXml makes the request text that downloadInvoice
 * sends through TaxClient.call.
 */
package com.callebex.npbusi.saset.bms_sa_bill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The lines of an invoice the tax system issued.
 */
public class InvoiceDetailXmlUtil {

	public String downloadInvoiceXml(String invId) {
		return DocumentHelper.createElement("invoiceDetailQuery").addAttribute("invId", invId).asXML();
	}

	/** Each line: linecode, goodsname, model, unit and qty. */
	public List<Map<String, Object>> downloadInvoice(String xml) throws Exception {
		List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
		for (Element line : TaxClient.call(xml).elements("line")) {
			Map<String, Object> m = new HashMap<String, Object>();
			for (String a : new String[] { "linecode", "goodsname", "model", "unit", "qty" }) {
				// dom4j's attributeValue gives null for an absent attribute, so a line missing one
				// of these keys still gets the key, with a null value.
				m.put(a, line.attributeValue(a));
			}
			lines.add(m);
		}
		return lines;
	}
}
