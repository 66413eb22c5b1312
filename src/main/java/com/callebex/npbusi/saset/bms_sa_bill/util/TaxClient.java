package com.callebex.npbusi.saset.bms_sa_bill.util;

import com.callebex.np.gui.control.DBTableModel;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import taxservice.TaxInvoiceService;

/**
 * The exchange with the tax system: a request document sent, its result element back (code "0000" when
 * done).
 */
final class TaxClient {
	private TaxClient() {
	}

	static Element call(String requestxml) throws Exception {
		return DocumentHelper.parseText(TaxInvoiceService.call(requestxml)).getRootElement();
	}

	/** The goods lines of an invoice as items: id, name, model, unit, qty, price, amount, taxrate, taxcode, linecode. */
	static void items(Element parent, DBTableModel goods) {
		for (int i = 0; i < goods.getRowCount(); i++) {
			parent.addElement("item").addAttribute("id", goods.getItemValue(i, "goodsid")).addAttribute("name", goods.getItemValue(i, "goodsname"))
					.addAttribute("model", goods.getItemValue(i, "goodstype")).addAttribute("unit", goods.getItemValue(i, "goodsunit"))
					.addAttribute("qty", goods.getItemValue(i, "invogoodsqty")).addAttribute("price", goods.getItemValue(i, "unitprice"))
					.addAttribute("amount", goods.getItemValue(i, "total_line")).addAttribute("taxrate", goods.getItemValue(i, "taxrate"))
					.addAttribute("taxcode", goods.getItemValue(i, "taxCode")).addAttribute("linecode", goods.getItemValue(i, "linecode"));
		}
	}
}
