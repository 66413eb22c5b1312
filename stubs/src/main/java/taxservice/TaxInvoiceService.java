package taxservice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stand-in for the tax authority's invoice system, which can't be had here: it takes the customers,
 * goods and orders of invoices as XML and issues the invoices, numbered in the order they come, one
 * code an entry. It answers &lt;result code="0000"&gt; or another code with msg. It keeps what it took
 * while the program runs.
 * <ul>
 * <li>&lt;customer entryid id name taxno address telephone accno/&gt;: registers a customer; all fields are
 * needed.</li>
 * <li>&lt;goods entryid&gt;&lt;item id name .../&gt;…&lt;/goods&gt;: registers goods.</li>
 * <li>&lt;order entryid billid customid invtype [red: oriinvcode oriinvno]&gt;&lt;item id name model unit qty
 * price amount linecode/&gt;…&lt;/order&gt;: issues the invoice of a bill, its customer and goods registered
 * first (a red one needs the blue invoice it reverses).</li>
 * <li>&lt;invoiceQuery entryid billid/&gt;: the invoice of a bill (invId invoiceNo invCode invDate pdfurl).</li>
 * <li>&lt;invoiceDetailQuery invId/&gt;: its lines (line linecode goodsname model unit qty).</li>
 * </ul>
 */
public class TaxInvoiceService {
	private static final Map<String, Element> customers = new HashMap<String, Element>();
	private static final Map<String, Element> goods = new HashMap<String, Element>();
	private static final Map<String, Element> invoices = new HashMap<String, Element>();
	private static final List<Element> issued = new ArrayList<Element>();

	public static synchronized String call(String requestxml) {
		Element result = DocumentHelper.createElement("result");
		try {
			Element req = DocumentHelper.parseText(requestxml).getRootElement();
			String entry = req.attributeValue("entryid", "");
			switch (req.getName()) {
			case "customer":
				for (String a : new String[] { "id", "name", "taxno", "address", "telephone", "accno" }) {
					if (req.attributeValue(a, "").length() == 0) {
						return fail(result, "9001", "客户缺少" + a);
					}
				}
				customers.put(entry + "/" + req.attributeValue("id"), req.createCopy());
				break;
			case "goods":
				for (Element item : req.elements("item")) {
					goods.put(entry + "/" + item.attributeValue("id"), item.createCopy());
				}
				break;
			case "order":
				if (!customers.containsKey(entry + "/" + req.attributeValue("customid"))) {
					return fail(result, "9002", "客户未登记");
				}
				for (Element item : req.elements("item")) {
					if (!goods.containsKey(entry + "/" + item.attributeValue("id"))) {
						return fail(result, "9003", "商品未登记:" + item.attributeValue("name"));
					}
				}
				if (req.attributeValue("oriinvno") != null && issued.stream().noneMatch(i -> i.attributeValue("invoiceNo").equals(req.attributeValue("oriinvno"))
						&& i.attributeValue("invCode").equals(req.attributeValue("oriinvcode")))) {
					return fail(result, "9004", "原蓝票不存在");
				}
				Element invoice = req.createCopy();
				int next = issued.size() + 1;
				invoice.addAttribute("invId", String.valueOf(next));
				invoice.addAttribute("invoiceNo", String.format("%08d", next));
				invoice.addAttribute("invCode", "1" + String.format("%09d", Integer.parseInt(entry.length() == 0 ? "0" : entry)));
				invoice.addAttribute("invDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
				invoice.addAttribute("pdfurl", "invoice/" + next + ".pdf");
				issued.add(invoice);
				invoices.put(entry + "/" + req.attributeValue("billid"), invoice);
				break;
			case "invoiceQuery":
				Element found = invoices.get(entry + "/" + req.attributeValue("billid"));
				if (found == null) {
					return fail(result, "9005", "发票未开具");
				}
				for (String a : new String[] { "invId", "invoiceNo", "invCode", "invDate", "pdfurl" }) {
					result.addAttribute(a, found.attributeValue(a));
				}
				break;
			case "invoiceDetailQuery":
				int id = Integer.parseInt(req.attributeValue("invId"));
				if (id < 1 || id > issued.size()) {
					return fail(result, "9005", "发票未开具");
				}
				for (Element item : issued.get(id - 1).elements("item")) {
					result.addElement("line").addAttribute("linecode", item.attributeValue("linecode")).addAttribute("goodsname", item.attributeValue("name"))
							.addAttribute("model", item.attributeValue("model")).addAttribute("unit", item.attributeValue("unit"))
							.addAttribute("qty", item.attributeValue("qty"));
				}
				break;
			default:
				return fail(result, "9009", "不能处理的请求:" + req.getName());
			}
			result.addAttribute("code", "0000");
		} catch (Exception e) {
			return fail(result, "9999", e.getMessage());
		}
		Document doc = DocumentHelper.createDocument(result);
		return doc.asXML();
	}

	private static String fail(Element result, String code, String msg) {
		result.addAttribute("code", code).addAttribute("msg", msg);
		return DocumentHelper.createDocument(result).asXML();
	}
}
