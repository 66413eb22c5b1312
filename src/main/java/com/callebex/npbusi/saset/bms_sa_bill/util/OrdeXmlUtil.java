package com.callebex.npbusi.saset.bms_sa_bill.util;

import com.callebex.np.gui.control.DBTableModel;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The order of an invoice (its bill, customer and lines) for the tax system, which issues the invoice.
 */
public class OrdeXmlUtil {

	/** A blue invoice: the bill's values (billid, customid, customname, taxno, telephone, accno, invtype, credate) and lines. */
	public String resultXml(Map<String, Object> params, DBTableModel goods, String entryid) {
		return order(params, goods, null, entryid).asXML();
	}

	/** A red invoice, with the blue one it reverses (oriinvcode, oriinvno, blueinvdate, blueinvchyy). */
	public String resultHpXml(Map<String, Object> params, DBTableModel goods, Map<String, Object> original, String entryid) {
		return order(params, goods, original, entryid).asXML();
	}

	private static Element order(Map<String, Object> params, DBTableModel goods, Map<String, Object> original, String entryid) {
		Element order = DocumentHelper.createElement("order").addAttribute("entryid", entryid);
		for (Map<String, Object> m : original == null ? new Map[] { params } : new Map[] { params, original }) {
			for (Map.Entry<String, Object> e : m.entrySet()) {
				order.addAttribute(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
			}
		}
		TaxClient.items(order, goods);
		return order;
	}

	/** Sends the order; answers code and msg. */
	public Map<String, Object> uploadOrder(String xml) throws Exception {
		Element result = TaxClient.call(xml);
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("code", result.attributeValue("code"));
		answer.put("msg", result.attributeValue("msg"));
		return answer;
	}
}
