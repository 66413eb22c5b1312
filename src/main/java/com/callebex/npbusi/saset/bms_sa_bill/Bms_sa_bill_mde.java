/*
 * Runs a master–detail invoice screen whose header rows and line rows are joined on billid. User
 * commands reach on_actionPerformed, which checks a permission value or the row's status and then
 * calls a private handler. Most handlers check the selected header rows, pack their ids into a
 * ParamCommand, DataCommand or StringCommand, send it with SendHelper, and treat a reply starting
 * with "+OK" as success. After success they patch local cells and reset dbStatus to 0, so the
 * changed rows are not taken for unsaved edits. The tax-platform upload makes its customer, goods
 * and order calls in that order, and backfilling then writes the invoice number before sending the
 * invoice lines.
 */
package com.callebex.npbusi.saset.bms_sa_bill;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.saset.bms_sa_bill.saset_invoice.Bms_sa_set_invoice_hov;
import com.callebex.npbusi.saset.bms_sa_bill.saset_tick.Bms_sa_set_billtick_hov;
import com.callebex.npbusi.saset.bms_sa_bill.util.CustomerXmlUtil;
import com.callebex.npbusi.saset.bms_sa_bill.util.GoodsXmlUtil;
import com.callebex.npbusi.saset.bms_sa_bill.util.InvoiceDetailXmlUtil;
import com.callebex.npbusi.saset.bms_sa_bill.util.InvoiceXmlUtil;
import com.callebex.npbusi.saset.bms_sa_bill.util.OrdeXmlUtil;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;
import com.callebex.pubsrv.Entrychose;
import com.callebex.pubsrv.hov.bms_sa_inv_info_hov.Bms_sa_inv_info_hov;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.log4j.Category;

public class Bms_sa_bill_mde extends CMdeModelAp {
	/**
	 * Unit id and name of the current user; set in the constructor and replaced when the user
	 * switches unit.
	 */
	String entryid = "";
	String entryname = "";
	/**
	 * Logs the order XML and its result code during upload.
	 */
	Category logger1 = Category.getInstance(Bms_sa_bill_mde.class);

	public Bms_sa_bill_mde(CFrame frame, String refname) {
		super(frame, refname);
		// Starts from whatever unit the logged-in user has selected.
		setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		setEntryname(ClientUserManager.getCurrentUser().getEntryname());
	}

	protected CMasterModel createMastermodel() {
		// Passes this screen in so the master model can call back into it.
		return new Bms_sa_bill_master(frame, this);
	}

	protected CDetailModel createDetailmodel() {
		return new Bms_sa_bill_detail(frame, this);
	}

	/**
	 * Master and detail share the billid column, so a detail row belongs to the header row with
	 * the same billid.
	 */
	public String getMasterRelatecolname() {
		return "billid";
	}

	public String getDetailRelatecolname() {
		return "billid";
	}

	/**
	 * 获取存盘的服务命令  
	 */
	public String getSaveCommandString() {
		// Service command name the base class sends when the user saves this screen.
		return "Bms_sa_bill_mde.保存发票管理";
	}

	public String getEntryid() {
		return entryid;
	}

	public void setEntryid(String entryid) {
		this.entryid = entryid;
	}

	public String getEntryname() {
		return entryname;
	}

	public void setEntryname(String entryname) {
		this.entryname = entryname;
	}

	public Vector<Apinfo> getParamapinfos() {
		// Parameter keys this screen can read through getApvalue; the handlers below treat only
		// the exact value "1" as granted.
		Vector<Apinfo> v = new Vector<Apinfo>();
		v.add(new Apinfo("导出金穗权限", ""));
		v.add(new Apinfo("确定权限", ""));
		v.add(new Apinfo("清除导出标志权限", ""));
		v.add(new Apinfo("清空发票号权限", ""));
		v.add(new Apinfo("回填发票号权限", ""));
		v.add(new Apinfo("作废发票权限", ""));
		v.add(new Apinfo("发票回执确认权限", ""));
		v.add(new Apinfo("发票号是否自动递增生成", ""));
		return v;
	}

	protected int on_actionPerformed(String cmd) {
		// Returns 0 once a command is handled, even if the handler then reports a server failure;
		// returns -1 when a guard rejects it; any other command goes to the superclass.
		if (cmd.equals("导出金穗")) {
			if (getApvalue("导出金穗权限").equals("1")) {
				expGlodHar();
				return 0;
			} else {
				infoMessage("提示", "您没有权限执行该操作！");
				return -1;
			}

		} else if (cmd.equals("确定发票")) {
			// Confirming an invoice and backfilling its number share one permission and the same
			// fillbillno() path.
			if (getApvalue("回填发票号权限").equals("1")) {
				fillbillno();
				return 0;
			} else {
				infoMessage("提示", "您没有权限执行该操作！");
				return -1;
			}
		} else if (cmd.equals("清除导出标志")) {
			if (getApvalue("清除导出标志权限").equals("1")) {
				cleartaxflag();
				return 0;
			} else {
				infoMessage("提示", "您没有权限执行该操作！");
				return -1;
			}

		} else if (cmd.equals("清空发票号")) {
			if (getApvalue("清空发票号权限").equals("1")) {

				clearbillno();
				return 0;
			} else {
				infoMessage("提示", "您没有权限执行该操作！");
				return -1;
			}

		} else if (cmd.equals("作废发票")) {
			if (getApvalue("作废发票权限").equals("1")) {
				invalid();
				return 0;
			} else {
				infoMessage("提示", "您没有权限执行该操作！");
				return -1;
			}

		} else if (cmd.equals("发票回执确认")) {
			if (getApvalue("发票回执确认权限").equals("1")) {
				invBackConfrim();
				return 0;
			} else {
				infoMessage("提示", "您没有权限执行该操作！");
				return -1;
			}

		} else if (cmd.equals("由销售结算单生成")) {
			// Generation from a settlement is refused for usestatus "0" (voided) and "1" (formal),
			// so it only runs on rows in any other state, such as the temporary state "2".
			String usestatus = getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus");
			if ("0".equals(usestatus)) {
				infoMessage("提示", "作废状态，不能进行由销售结算单生成操作！");
				return -1;
			}
			if ("1".equals(usestatus)) {
				infoMessage("提示", "正式状态，不能进行由销售结算单生成操作！");
				return -1;
			}
			String ishp = getMasterModel().getItemValue(getMasterModel().getRow(), "ishp");
			if ("1".equals(ishp)) {
				infoMessage("提示", "红票发票，不能进行由销售结算单生成操作！");
				return -1;
			}
			genfromsaset();
			return 0;
		} else if (cmd.equals("由发票生成")) {
			String ishp = getMasterModel().getItemValue(getMasterModel().getRow(), "ishp");
			// Generating from existing invoices needs the red-invoice choice to be filled in
			// first.
			if ("".equals(ishp) || "".equals(ishp)) {
				infoMessage("提示", "请选择是否红票！");
				return -1;
			}
			genfrominvoicesaset();
			return 0;
		} else if (cmd.equals("切换独立单元")) {
			// Switching unit with pending edits would drop them, so the switch is refused until
			// they are saved.
			if (mastermodel.getModifiedDbmodel().getRowCount() > 0) {
				infoMessage("提示", "有尚未保存的数据，请先作保存！");
				return -1;
			}
			if (Entrychose.setUserEntryInfo(frame)) {
				setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				// Retrieving with "1=2" matches no rows, which empties the list rather than
				// showing the old unit's data.
				getMasterModel().doRetrieve("1=2");
			}
			return 0;
		} else if (cmd.equals("回填发票号")) {
			if (getApvalue("回填发票号权限").equals("1")) {
				fillbillno();
				return 0;
			} else {
				infoMessage("提示", "您没有权限执行该操作！");
				return -1;
			}
		} else if (cmd.equals("确定")) {
			if (getApvalue("确定权限").equals("1")) {
				confrim();
				return 0;
			} else {
				infoMessage("提示", "您没有权限执行该操作！");
				return -1;
			}
		} else if (cmd.equals("发票上传金税接口")) {
			int re = JOptionPane.showConfirmDialog(null, "确定要上传金税平台吗?", "", JOptionPane.YES_NO_OPTION);
			// Any answer other than YES_OPTION (0), including closing the dialog, cancels the
			// upload.
			if (re != 0) {
				return -1;
			}
			String customid = getMasterModel().getItemValue(getMasterModel().getRow(), "customid");
			String billid = getMasterModel().getItemValue(getMasterModel().getRow(), "billid");
			String customname = getMasterModel().getItemValue(getMasterModel().getRow(), "customname");
			String invoiceStatus = getMasterModel().getItemValue(getMasterModel().getRow(), "invoice_status");
			String invtype = getMasterModel().getItemValue(getMasterModel().getRow(), "jsinvtype");
			String credate = getMasterModel().getItemValue(getMasterModel().getRow(), "credate");
			String ishp = getMasterModel().getItemValue(getMasterModel().getRow(), "ishp");
			// Only invoice_status "1" may be uploaded; a successful upload sets it to "2", so a
			// second upload stops here.
			if (!"1".equals(invoiceStatus)) {
				infoMessage("提示", "数据已上传金税接口！");
				return -1;
			}
			// A red invoice needs the original blue invoice's code, number, date and a reason;
			// these travel in tpMap to the red-invoice order XML, while blue invoices pass null.
			if ("1".equals(ishp)) {
				//不能为空
				String oriinvcode = getMasterModel().getItemValue(getMasterModel().getRow(), "oriinvcode");
				String oriinvno = getMasterModel().getItemValue(getMasterModel().getRow(), "oriinvno");
				String blueinvdate = getMasterModel().getItemValue(getMasterModel().getRow(), "blueinvdate");
				String blueinvchyy = getMasterModel().getItemValue(getMasterModel().getRow(), "blueinvchyy");
				if ("".equals(oriinvcode) || "".equals(oriinvcode)) {
					infoMessage("提示", "请输入原蓝票代码！");
					return -1;
				}
				if ("".equals(oriinvno) || "".equals(oriinvno)) {
					infoMessage("提示", "请输入原蓝票号码！");
					return -1;
				}
				if ("".equals(blueinvdate) || "".equals(blueinvdate)) {
					infoMessage("提示", "请输入原蓝票日期！");
					return -1;
				}
				if ("".equals(blueinvchyy) || "".equals(blueinvchyy)) {
					infoMessage("提示", "请输入红票原因！");
					return -1;
				}
				Map<String, Object> tpMap = new HashMap<String, Object>();
				tpMap.put("oriinvcode", oriinvcode);
				tpMap.put("oriinvno", oriinvno);
				tpMap.put("blueinvdate", blueinvdate);
				tpMap.put("blueinvchyy", blueinvchyy);
				
				uploadInvoice(customid, customname, invoiceStatus, billid, invtype, credate, ishp,tpMap);
			} else {
				uploadInvoice(customid, customname, invoiceStatus, billid, invtype, credate, ishp,null);
			}
			return 0;
		} else if (cmd.equals("回填发票金税接口")) {
			String billid = getMasterModel().getItemValue(getMasterModel().getRow(), "billid");
			String invoiceStatus = getMasterModel().getItemValue(getMasterModel().getRow(), "invoice_status");
			// Backfilling needs a status other than "1" or empty, which in practice means the "2"
			// set by a successful upload.
			if (!"1".equals(invoiceStatus) && !"".equals(invoiceStatus)) {
				String billno = getMasterModel().getItemValue(getMasterModel().getRow(), "billno");
				// A header that already has a billno is not fetched again.
				if (!(billno == null || "".equals(billno))) {
					infoMessage("提示", "发票号已存在，无需回填！");
					return -1;
				}
				downloadInvoice(billid);
				return 0;
			} else {
				infoMessage("提示", "请先上传金税接口！");
				return -1;
			}
		}

		return super.on_actionPerformed(cmd);
	}

	private void downloadInvoice(String billid) {
		// Fetches the issued invoice for billid from the tax service. On code "0000" it first
		// writes the number, code, PDF link, date and invId through fillbillno(ParamCommand), then
		// fetches the invoice lines by invId and posts them to the server.
		String enrtyid = ClientUserManager.getCurrentUser().getEntryid();

		InvoiceXmlUtil invoicexmlutil = new InvoiceXmlUtil();
		String downloadInvoiceXml = invoicexmlutil.downloadInvoiceXml(billid, enrtyid);
		try {
			Map<String, Object> downloadInvoice = invoicexmlutil.downloadInvoice(downloadInvoiceXml);
			String code = (String) downloadInvoice.get("code");
			// Any code other than "0000" is shown to the user and nothing is written.
			if (code.equals("0000")) {
				String invId = (String) downloadInvoice.get("invId");
				ParamCommand param = new ParamCommand();
				param.addParam("invoiceNo", (String) downloadInvoice.get("invoiceNo"));
				param.addParam("invCode", (String) downloadInvoice.get("invCode"));
				param.addParam("pdfurl", (String) downloadInvoice.get("pdfurl"));
				param.addParam("invDate", (String) downloadInvoice.get("invDate"));
				param.addParam("invId", invId);
				param.addParam("billid", billid);
				//回填发票
				fillbillno(param);
				
				ParamCommand paramcommand = new ParamCommand();
				InvoiceDetailXmlUtil invoicedetailxmlutil = new InvoiceDetailXmlUtil();
				String detailInvoiceXml = invoicedetailxmlutil.downloadInvoiceXml(invId);
				List<Map<String, Object>> downloadInvoiceList = invoicedetailxmlutil.downloadInvoice(detailInvoiceXml);
				// Lines are flattened into numbered keys; two lines give linecode0, goodsname0 …
				// qty0, linecode1 … qty1, and "index" becomes "2" so the server knows how many
				// groups to read.
				int index = 0;
				for (Map<String, Object> map : downloadInvoiceList) {
					String linecode = (String)map.get("linecode");
					String goodsname = (String)map.get("goodsname");
					String model = (String)map.get("model");
					String unit = (String)map.get("unit");
					String qty = (String)map.get("qty");
					paramcommand.addParam("linecode"+index, linecode);
					paramcommand.addParam("goodsname"+index, goodsname);
					paramcommand.addParam("model"+index, model);
					paramcommand.addParam("unit"+index, unit);
					paramcommand.addParam("qty"+index, qty);
					index++;
				}
				paramcommand.addParam("index", String.valueOf(index));
				paramcommand.addParam("billid", billid);
				ClientRequest req = new ClientRequest();

				req.addCommand(new StringCommand("Bms_sa_bill_mde.金税回传发票"));
				req.addCommand(paramcommand);
				setWaitCursor();
				try {
					ServerResponse detailResp = SendHelper.sendRequest(req);
					String detailResult = ((StringCommand) detailResp.commandAt(0)).getString();
					// A failed line upload is only reported; the header backfill sent just before
					// stays in place.
					if (!detailResult.startsWith("+OK")) {
						infoMessage("提示", "回传发票明细失败!" + detailResult);
					}
				} finally {
					setDefaultCursor();
				}

			} else {
				infoMessage("提示", "上传定败!" + code);
			}

		} catch (Exception e) {
			// Any exception in the request, parsing or backfill ends here with one message.
			e.printStackTrace();
			infoMessage("提示", "上传定败!" + e.getMessage());
		}
	}

	private void uploadInvoice(String customid, String customname, String invoiceStatus, String billid, String invtype, String credate, String ishp, Map<String, Object> tpMap) {
		// Holds only the current row, so the pk loop further down sends a single key, pk0.
		int[] rows = new int[] { getMasterModel().getRow() };
		// Reads the customer's tax invoice details; doSelect(sql, 0, 1) loads at most one row, so
		// only the first match is used.
		String sql = "select taxno,address,telephone,accno from bms_sa_inv_info_v  where companyid =  " + customid;
		RemotesqlHelper sqlh = new RemotesqlHelper();
		try {
			DBTableModel model = sqlh.doSelect(sql, 0, 1);
			if (model != null && model.getRowCount() > 0) {
				String taxno = model.getItemValue(0, "taxno");
				String address = model.getItemValue(0, "address");
				String telephone = model.getItemValue(0, "telephone");
				String accno = model.getItemValue(0, "accno");
				// Tax number, address, phone and bank account are all required; the first empty
				// one stops the upload before any remote call.
				if (taxno == null || taxno.equals("")) {
					infoMessage("提示", "请填写客户税号！");
					return;
				}
				if (address == null || address.equals("")) {
					infoMessage("提示", "请填写客户地址！");
					return;
				}
				if (telephone == null || telephone.equals("")) {
					infoMessage("提示", "请填写客户手机号！");
					return;
				}
				if (accno == null || accno.equals("")) {
					infoMessage("提示", "请填写银行账号！");
					return;
				}
				String soapRequestData = "";
				String uploadCustomer = "";
				CustomerXmlUtil customerxmlutil = new CustomerXmlUtil();
				String enrtyid = ClientUserManager.getCurrentUser().getEntryid();
				soapRequestData = customerxmlutil.resultXml(model, customid, customname, enrtyid);
				uploadCustomer = customerxmlutil.uploadCustomerService(soapRequestData);
				// The customer, goods and order calls run in sequence; each returns "0000" on
				// success, and the first other code aborts without telling the server, so
				// invoice_status stays "1" and the upload can be retried.
				if (!uploadCustomer.equals("0000")) {
					infoMessage("提示", "客户上传接口异常！");
					return;
				}
				// 商品主档接口调用
				String goodsSql = "select goodsid,goodsname,goodstype,goodsunit,invogoodsqty,unitprice,taxrate,notaxmoney,taxmoney,total_line,taxCode,linecode from bms_bill_dtl_v where billid =" + billid;
				RemotesqlHelper goodslh = new RemotesqlHelper();
				// Integer.MAX_VALUE - 1 as the row limit loads every line of the bill.
				DBTableModel goodsModel = goodslh.doSelect(goodsSql, 0, Integer.MAX_VALUE - 1);
				GoodsXmlUtil goodsxmlutil = new GoodsXmlUtil();
				String soapRequestGoodsData = goodsxmlutil.resultXml(goodsModel, enrtyid);
				String uploadGoods = goodsxmlutil.uploadGoodsService(soapRequestGoodsData);
				if (!uploadGoods.equals("0000")) {
					infoMessage("提示", "产品上传接口异常！");
					return;
				}
				// 订单接口调用
				Map<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("billid", billid);
				paramsMap.put("customid", customid);
				paramsMap.put("customname", customname);
				paramsMap.put("taxno", taxno);
				paramsMap.put("telephone", telephone);
				paramsMap.put("accno", accno);
				paramsMap.put("invtype", invtype);
				paramsMap.put("credate", credate);
				OrdeXmlUtil ordexmlutil = new OrdeXmlUtil();
				String orderXml = "";
				// Red invoices use the variant that also embeds the original blue invoice fields
				// from tpMap.
				if("1".equals(ishp)) {
					orderXml = ordexmlutil.resultHpXml(paramsMap, goodsModel,tpMap, enrtyid);
				}else {
					orderXml = ordexmlutil.resultXml(paramsMap, goodsModel, enrtyid);
				}
				logger1.info("orderXml"+orderXml);
				Map<String, Object> resultMap = ordexmlutil.uploadOrder(orderXml);
				String uploadOrderCode = (String) resultMap.get("code");
				logger1.info("uploadOrder：" + uploadOrderCode);
				if (!"0000".equals(uploadOrderCode)) {
					String msg = (String) resultMap.get("msg");
					infoMessage("提示", "订单上传接口异常！原因：" + msg);
					return;
				}
				ParamCommand param = new ParamCommand();
				for (int i = 0; i < rows.length; i++) {
					param.addParam("pk" + i, mastermodel.getItemValue(rows[i], "billid"));
				}
				// Only after all three external calls succeed is the server told to record the
				// upload for the bill.
				ClientRequest req = new ClientRequest("Bms_sa_bill_mde.上传金税");
				req.addCommand(param);
				try {
					ServerResponse resp = SendHelper.sendRequest(req);
					String result = ((StringCommand) resp.commandAt(0)).getString();
					if (result.startsWith("+OK")) {
						for (int i = 0; i < rows.length; i++) {
							// Mirrors the server's new status locally so the grid shows the row as
							// uploaded without a reload.
							mastermodel.setItemValue(rows[i],"invoice_status", "2");
						}
						mastermodel.tableChanged();
						infoMessage("提示", "上传成功!");
					} else {
						infoMessage("提示", "上传定败!" + result);
					}
				} catch (Exception e) {
					e.printStackTrace();
					infoMessage("提示", "上传定败!" + e.getMessage());
				}
			} else {
				infoMessage("提示", "客户没有发票信息！");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			infoMessage("提示", "上传定败!" + e.getMessage());
			return;
		}
	}

	private void confrim() {
		// Works on the table's selected rows, not on the current row.
		int[] rows = mastermodel.getTable().getSelectedRows();
		if (rows.length == 0) {
			infoMessage("提示", "请选择一条数据!");
			return;
		}
		// Confirming over unsaved edits would leave the grid out of step with the server, so any
		// modified row blocks the action.
		int row = getModifiedRowCount();
		if (row > 0) {
			infoMessage("提示", "存在未保存的记录,请先保存!");
			return;
		}
		ParamCommand param = new ParamCommand();
		for (int i = 0; i < rows.length; i++) {
			String usestatus = mastermodel.getItemValue(rows[i], "usestatus");
			// Only temporary rows (usestatus "2") are sent. The key uses the position in the
			// selection, so the numbers can have gaps: if rows 3, 5 and 7 are selected and only 5
			// is temporary, it goes as pk1.
			if (usestatus.equals("2")) {
				String billid = mastermodel.getItemValue(rows[i], "billid");
				param.addParam("pk" + i, billid);
			}
		}
		// No pairs means none of the selected rows was temporary.
		if (param == null || param.getNvpairs().size() == 0) {
			infoMessage("提示", "请选择一条临时状态的发票记录!");
			return;
		}

		ClientRequest req = new ClientRequest("Bms_sa_bill_mde.发票确定");
		req.addCommand(param);
		try {
			ServerResponse resp = SendHelper.sendRequest(req);
			String result = ((StringCommand) resp.commandAt(0)).getString();
			if (result.startsWith("+OK")) {
				for (int i = 0; i < rows.length; i++) {
					String usestatus = mastermodel.getItemValue(rows[i], "usestatus");
					// Re-checks "2" so that only rows actually sent become formal ("1"); dbStatus
					// 0 keeps the local change from counting as an unsaved edit.
					if (usestatus.equals("2")) {
						mastermodel.setItemValue(rows[i], "usestatus", "1");
						mastermodel.setdbStatus(rows[i], 0);
					}
				}
				mastermodel.tableChanged();
				infoMessage("提示", "确定成功!");
			} else {
				infoMessage("提示", "确认定败!" + result);
			}
		} catch (Exception se) {
			se.printStackTrace();
			infoMessage("提示", "确认定败!" + se.getMessage());
		}
	}

	/*
	 * 发票回执确认
	 */
	private void invBackConfrim() {
		// Sends billid0, billid1 … for every selected row. Every row must be saved and formal
		// ("1"), and the first row that fails either check aborts the whole request. On "+OK" each
		// row gets backflag "1" locally.
		String flag = "";
		ClientRequest req = new ClientRequest();
		// Returns silently when no header row is current.
		if ((getMasterModel()).getRow() < 0) {
			return;
		}
		int[] selectdocRows = getMasterModel().getTable().getSelectedRows();
		req.addCommand(new StringCommand("Bms_sa_bill_mde.发票回执确认"));
		ParamCommand pm = new ParamCommand();
		String billid = "";
		flag = "1";
		for (int i = 0; i < selectdocRows.length; i++) {
			if ((getMasterModel()).getdbStatus(selectdocRows[i]) != 0) {
				infoMessage("提示", "有未保存的数据，请先保存!");
				return;
			} else if (!getMasterModel().getItemValue(selectdocRows[i], "usestatus").equals("1")) {
				errorMessage("提示", "只能操作正式的发票总单");
				return;
			}
			billid = getMasterModel().getItemValue(selectdocRows[i], "billid");
			pm.addParam("billid" + i, billid);
			req.addCommand(pm);
		}
		ServerResponse resp = null;
		try {
			resp = SendHelper.sendRequest(req);

			StringCommand sc = (StringCommand) resp.commandAt(0);
			if (sc.getString().startsWith("+OK")) {
				for (int i = 0; i < selectdocRows.length; i++) {
					// Marks receipt confirmed locally; dbStatus 0 keeps these edits from being
					// saved again.
					getMasterModel().setItemValue(selectdocRows[i], "backflag", "1");
					getMasterModel().setdbStatus(selectdocRows[i], 0);
				}
				infoMessage("提示", "确认成功,请查询！");
			} else {
				infoMessage("提示", "确认失败\n" + sc.getString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			infoMessage("提示", "确认失败\n" + e.getMessage());
		}
	}

	/**
	 * 回填发票号
	 * 
	 * @return void
	 */
	private void fillbillno(ParamCommand p) {
		// Writes the invoice number from a tax-service download rather than from the grid. billid
		// comes from the current master row, and usestatus is not checked here.
		int row = getMasterModel().getRow();
		String usestatus = getMasterModel().getItemValue(row, "usestatus");

		String oldbillno = p.getValue("invoiceNo");

		// setStatus(…, 2, 3, 1) copies columns 2 and 3 of the reply back to the header. In
		// createBillnoParamdbmodel these are billno and billcode, so the column order there must
		// stay as it is.
		DBTableModel tmpdbmodel = createBillnoParamdbmodel();
		tmpdbmodel.appendRow();
		tmpdbmodel.setItemValue(0, "billid", getMasterModel().getItemValue(row, "billid"));
		tmpdbmodel.setItemValue(0, "billno", oldbillno);
		tmpdbmodel.setItemValue(0, "billcode", p.getValue("invCode"));
		tmpdbmodel.setItemValue(0, "pdfurl", p.getValue("pdfurl"));
		tmpdbmodel.setItemValue(0, "invId", p.getValue("invId"));
		tmpdbmodel.setItemValue(0, "invDate", p.getValue("invDate"));
		ClientRequest req = new ClientRequest();
		DataCommand dcmd = new DataCommand();
		dcmd.setDbmodel(tmpdbmodel);
		req.addCommand(new StringCommand("Bms_sa_bill_mde.回填发票号"));
		req.addCommand(dcmd);
		setWaitCursor();
		ServerResponse resps = null;
		try {
			resps = SendHelper.sendRequest(req);
			setStatus(resps, "回填发票号", 2, 3, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
			errorMessage("错误", "回填发票号不成功,原因:" + ex.getMessage());
		} finally {
			setDefaultCursor();
		}
	}

	private void fillbillno() {
		// Sends the billno and billcode typed into the current header row; only temporary rows
		// ("2") are accepted.
		int row = getMasterModel().getRow();
		String usestatus = getMasterModel().getItemValue(row, "usestatus");
		if (!"2".equals(usestatus)) {
			// The message shows a 1-based row number, so row index 0 is reported as row 1.
			errorMessage("错误", "第" + (row + 1) + "行单据不是临时状态！");
			return;
		}
		String oldbillno = getMasterModel().getItemValue(row, "billno");

		DBTableModel tmpdbmodel = createBillnoParamdbmodel();
		tmpdbmodel.appendRow();
		tmpdbmodel.setItemValue(0, "billid", getMasterModel().getItemValue(row, "billid"));
		tmpdbmodel.setItemValue(0, "billno", oldbillno);
		tmpdbmodel.setItemValue(0, "billcode", getMasterModel().getItemValue(row, "billcode"));
		ClientRequest req = new ClientRequest();
		DataCommand dcmd = new DataCommand();
		dcmd.setDbmodel(tmpdbmodel);
		req.addCommand(new StringCommand("Bms_sa_bill_mde.回填发票号"));
		req.addCommand(dcmd);
		setWaitCursor();
		ServerResponse resps = null;
		try {
			resps = SendHelper.sendRequest(req);
			// The reply's billno and billcode (columns 2 and 3) replace the local values on the
			// header whose billid matches.
			setStatus(resps, "回填发票号", 2, 3, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
			errorMessage("错误", "回填发票号不成功,原因:" + ex.getMessage());
		} finally {
			setDefaultCursor();
		}
	}

	/**
	 * 清空发票号
	 */
	private void clearbillno() {
		// Clears the invoice number for one detail line. It needs exactly one selected detail row,
		// a saved header in formal status that already has a billno.
		int rows = 0;
		rows = getDetailModel().getTable().getSelectedRowCount();
		if (rows < 1) {
			infoMessage("提示", "您没有选择任何一条发票细单!");
			return;
		} else if (rows >= 2) {
			infoMessage("提示", "只能操作一条发票细单!");
			return;
		}
		int dbstatus = getMasterModel().getdbStatus(getMasterModel().getRow());
		if (dbstatus != 0) {
			infoMessage("提示", "没有保存不能作废发票");
			return;
		}
		int masterrow = getMasterModel().getRow();
		int detailrow = getDetailModel().getRow();
		String billid = getMasterModel().getItemValue(masterrow, "billid");
		String usestatus = getMasterModel().getItemValue(masterrow, "usestatus");
		String billno = getMasterModel().getItemValue(masterrow, "billno");
		String billdtlid = getDetailModel().getItemValue(detailrow, "billdtlid");
		if (usestatus != null && !usestatus.equals("1")) {
			errorMessage("提示", "第" + (masterrow + 1) + "行总单据不是正式状态！");
			return;
		}
		if (billno == null || billno.equals("")) {
			errorMessage("错误", "第" + (masterrow + 1) + "行总单据没有生成发票号！");
			return;
		}
		ClientRequest req = new ClientRequest();
		// The server reads three string commands in order: the command name, then billid, then
		// billdtlid.
		req.addCommand(new StringCommand("Bms_sa_bill_mde.清空发票号"));
		req.addCommand(new StringCommand(billid));
		req.addCommand(new StringCommand(billdtlid));
		setWaitCursor();
		ServerResponse resps = null;
		try {
			resps = SendHelper.sendRequest(req);
			StringCommand sc = (StringCommand) resps.commandAt(0);
			if (sc.getString().startsWith("+OK")) {
				infoMessage("提示", "清空发票号成功!");
				getDetailModel().tableChanged();
				// Reloads only this bill so the header shows the server's state after clearing.
				getMasterModel().doRetrieve("billid = " + billid);
			} else {
				errorMessage("提示", "清空发票号失败,原因是" + sc.getString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errorMessage("错误", "清空发票号不成功,原因:" + ex.getMessage());
		} finally {
			setDefaultCursor();
		}
	}

	/**
	 * 作废发票
	 */
	private void invalid() {
		// Voids every selected header. All must be saved and formal, and the first one that fails
		// stops the loop before anything is sent.
		int[] rows = getMasterModel().getTable().getSelectedRows();
		if (rows.length <= 0) {
			warnMessage("提示", "请选择要作废的发票!");
			return;
		}
		DBTableModel tmpdbmodel = createInvalidParamdbmodel();
		for (int i = 0; i < rows.length; i++) {
			int row = rows[i];
			int dbstatus = getMasterModel().getdbStatus(row);
			if (dbstatus != 0) {
				infoMessage("提示", "没有保存不能作废发票");
				return;
			}
			String usestatus = getMasterModel().getItemValue(row, "usestatus");
			if (!"1".equals(usestatus)) {
				infoMessage("提示", "第" + (row + 1) + "行单据没有确定发票！");
				return;
			}
			int newr = tmpdbmodel.getRowCount();
			tmpdbmodel.appendRow();
			tmpdbmodel.setItemValue(newr, "billid", getMasterModel().getItemValue(row, "billid"));
		}
		// Cannot be true once the loop finishes, because at least one row was selected and each
		// one appends a row.
		if (tmpdbmodel.getRowCount() <= 0)
			return;
		ClientRequest req = new ClientRequest();
		DataCommand dcmd = new DataCommand();
		dcmd.setDbmodel(tmpdbmodel);
		req.addCommand(new StringCommand("Bms_sa_bill_mde.作废发票"));
		req.addCommand(dcmd);
		setWaitCursor();
		ServerResponse resps = null;
		try {
			resps = SendHelper.sendRequest(req);
			// Columns 2 to 6 of the void model are usestatus, invalidmanid, invalidmanname,
			// invaliddate and billno; these are copied from the reply onto matching headers.
			setStatus(resps, "作废", 2, 6, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
			errorMessage("错误", "作废不成功,原因:" + ex.getMessage());
		} finally {
			setDefaultCursor();
		}
	}

	/**
	 * 导出金穗
	 */
	private void expGlodHar() {
		// Exports the selected saved headers that have not been exported before (taxflag not "1")
		// to a text file built by the server.
		int[] rows = getMasterModel().getTable().getSelectedRows();
		if (rows.length <= 0) {
			warnMessage("提示", "请选择发票导出金穗!");
			return;
		}
		DBTableModel tmpdbmodel = createCommitParamdbmodel();
		for (int i = 0; i < rows.length; i++) {
			int row = rows[i];
			int dbstatus = getMasterModel().getdbStatus(row);
			if (dbstatus != 0) {
				infoMessage("提示", "没有保存不能导出金穗");
				return;
			}
			String taxflag = getMasterModel().getItemValue(row, "taxflag");
			if ("1".equals(taxflag)) {
				infoMessage("提示", "第" + (row + 1) + "行总单已经导出过金穗！");
				return;
			}
			String customid = getMasterModel().getItemValue(row, "customid");
			String infoid = getMasterModel().getItemValue(row, "infoid");
			int infocount = 0;
			// A header without an infoid gets one from the customer's invoice-info records. With
			// none it aborts, with one it uses that record, and with several it asks the user;
			// cancelling the dialog aborts the whole export.
			if (infoid == null || infoid.equals("")) {
				String sql = "select count(*) infocount from bms_sa_inv_info where companyid = " + customid;
				RemotesqlHelper sqlh = new RemotesqlHelper();
				try {
					DBTableModel model = sqlh.doSelect(sql, 0, 1);
					// count(*) comes back as text and is parsed into an int.
					infocount = Integer.parseInt(model.getItemValue(0, "infocount"));
				} catch (Exception e) {
					errorMessage("错误", e.getMessage());
					e.printStackTrace();
					return;
				}
				if (infocount == 0) {
					infoMessage("提示", "客户:" + getMasterModel().getItemValue(row, "customname") + ",没有定义销售发票信息,请定义客户销售发票信息后再导出!");
					return;
				} else if (infocount == 1) {
					sql = "select infoid from bms_sa_inv_info where companyid = " + customid;
					try {
						DBTableModel model = sqlh.doSelect(sql, 0, 1);
						infoid = model.getItemValue(0, "infoid");
					} catch (Exception e) {
						errorMessage("错误", e.getMessage());
						e.printStackTrace();
						return;
					}
				} else {
					Bms_sa_inv_info_hov hov = new Bms_sa_inv_info_hov();
					DBTableModel model = hov.showDialog(null, "选择客户发票", "companyid", customid, " companyid = " + customid);
					if (model == null) {
						return;
					}
					// Takes the first row of the model the dialog returns.
					infoid = model.getItemValue(0, "infoid");
				}
			}
			int newr = tmpdbmodel.getRowCount();
			tmpdbmodel.appendRow();
			tmpdbmodel.setItemValue(newr, "billid", getMasterModel().getItemValue(row, "billid"));
			tmpdbmodel.setItemValue(newr, "infoid", infoid);
		}
		if (tmpdbmodel.getRowCount() <= 0) {
			return;
		}

		JFileChooser jfilechooser = new JFileChooser();
		int val = jfilechooser.showSaveDialog(getParentFrame());
		if (val != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = jfilechooser.getSelectedFile();
		// The check is case-insensitive: "march" becomes "march.txt", and "A.TXT" is kept as it
		// is.
		if (!file.getName().toLowerCase().endsWith(".txt")) {
			file = new File(file.getParentFile(), file.getName() + ".txt");
		}

		ClientRequest req = new ClientRequest();
		req.addCommand(new StringCommand("Bms_sa_bill_mde.导出金穗"));
		DataCommand dcmd = new DataCommand();
		dcmd.setDbmodel(tmpdbmodel);
		req.addCommand(dcmd);
		try {

			ServerResponse resp = SendHelper.sendRequest(req);
			StringCommand sc = (StringCommand) resp.commandAt(0);
			if (sc.getString().startsWith("+OK")) {
				// On success the file text is in the second command of the reply.
				sc = (StringCommand) resp.commandAt(1);
				String content = sc.getString();
				// 保存文件
				FileOutputStream fos = new FileOutputStream(file);
				byte b[] = content.getBytes("GBK");
				fos.write(b);
				fos.close();
				infoMessage("提示", "导出金穗成功！");
				// Marks the exported headers and every loaded detail row as exported, with
				// dbStatus 0 so they are not saved as edits.
				for (int j = 0; j < rows.length; j++) {
					getMasterModel().setItemValue(rows[j], "taxflag", "1");
					getMasterModel().setdbStatus(rows[j], 0);
				}
				for (int k = 0; k < getDetailModel().getRowCount(); k++) {
					getDetailModel().setItemValue(k, "taxflag", "1");
					getDetailModel().setdbStatus(k, 0);
				}
				return;
			} else {
				errorMessage("错误", sc.getString());
				return;
			}
		} catch (Exception ex) {
			errorMessage("错误", ex.getMessage());
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Parameter rows for export: one billid with its chosen infoid.
	 */
	static DBTableModel createCommitParamdbmodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col;

		col = new DBColumnDisplayInfo("billid", "number");
		cols.add(col);

		col = new DBColumnDisplayInfo("infoid", "number");
		cols.add(col);
		return new DBTableModel(cols);

	}

	/**
	 * Column order matters: setStatus for voiding copies indices 2 to 6, from usestatus through
	 * billno.
	 */
	static DBTableModel createInvalidParamdbmodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col;
		col = new DBColumnDisplayInfo("billid", "number");
		cols.add(col);

		col = new DBColumnDisplayInfo("message", "varchar");
		cols.add(col);

		col = new DBColumnDisplayInfo("usestatus", "number");
		cols.add(col);

		col = new DBColumnDisplayInfo("invalidmanid", "number");
		cols.add(col);

		col = new DBColumnDisplayInfo("invalidmanname", "varchar");
		cols.add(col);

		col = new DBColumnDisplayInfo("invaliddate", "date");
		cols.add(col);

		col = new DBColumnDisplayInfo("billno", "varchar");
		cols.add(col);

		return new DBTableModel(cols);
	}

	/**
	 * Indices 2 and 3 (billno, billcode) are the range setStatus copies back after a backfill; the
	 * rest carry the downloaded PDF link, invId and date.
	 */
	static DBTableModel createBillnoParamdbmodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		DBColumnDisplayInfo col;

		col = new DBColumnDisplayInfo("billid", "number");
		cols.add(col);
		col = new DBColumnDisplayInfo("message", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("billno", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("billcode", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("usestatus", "number");
		cols.add(col);
		col = new DBColumnDisplayInfo("pdfurl", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("invId", "varchar");
		cols.add(col);
		col = new DBColumnDisplayInfo("invDate", "varchar");
		cols.add(col);
		return new DBTableModel(cols);
	}

	private void cleartaxflag() {

		// Uses the table's single selected row, which may differ from the model's current row.
		int masterselectrow = getMasterModel().getTable().getSelectedRow();
		if (masterselectrow < 0) {
			infoMessage("警告", "请选择单据");
			return;
		}
		String billid = getMasterModel().getItemValue(masterselectrow, "billid");
		ClientRequest req = new ClientRequest();
		ParamCommand paramcmd = new ParamCommand();
		paramcmd.addParam("billid", billid);
		req.addCommand(new StringCommand("Bms_sa_bill_mde.清除导出标志"));
		req.addCommand(paramcmd);
		ServerResponse resps = null;

		try {
			resps = SendHelper.sendRequest(req);
			StringCommand sc = (StringCommand) resps.commandAt(0);
			if (sc.getString().startsWith("+OK")) {
				// Resets taxflag to "0" on the header and every loaded detail row, so the bill can
				// be exported again.
				getMasterModel().setItemValue(masterselectrow, "taxflag", "0");
				getMasterModel().setdbStatus(masterselectrow, 0);
				for (int i = 0; i < getDetailModel().getRowCount(); i++) {
					getDetailModel().setItemValue(i, "taxflag", "0");
					getDetailModel().setdbStatus(i, 0);
				}

				infoMessage("提示", "清除导出标志成功！");

			} else {
				infoMessage("提示", "清除导出标志失败！" + sc.getString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			infoMessage("警告", "发送服务器命令：Bms_sa_bill_mde.清除导出标志  错误");

		}
	}

	void setStatus(ServerResponse resp, String command, int start, int end, int flag) {
		// Applies a DataCommand reply to the local rows. The overall reply must start with "+OK";
		// otherwise its text is shown as an error.
		String respcmd = resp.getCommand();
		if (respcmd.startsWith("+OK")) {
			// flag 1 uses the master model keyed by billid, and flag 0 the detail model keyed by
			// billdtlid. Any other flag uses the master model but skips the refresh below.
			DBTableModel model = this.getMasterModel().getDBtableModel();// 根据flag获取到底是哪个model
			String settleid = "billid";
			if (flag == 0) {
				model = this.getDetailModel().getDBtableModel();
				settleid = "billdtlid";
			}
			// The reply's row data is in the second command.
			DataCommand respdcmd = (DataCommand) resp.commandAt(1);
			DBTableModel tmpdbmodel = respdcmd.getDbmodel();
			for (int r = 0; r < tmpdbmodel.getRowCount(); r++) {
				// 比如 r 行是record1,j 行是record2,则下面的语句就是这两条记录的配对
				String sasettleid = tmpdbmodel.getItemValue(r, settleid);
				String message = tmpdbmodel.getItemValue(r, "message");
				for (int j = 0; j < model.getRowCount(); j++) {
					String tmpsalesid = (model).getItemValue(j, settleid);
					if (tmpsalesid.equals(sasettleid)) {
						if (message.startsWith("+OK")) {
							// start and end are inclusive column indices of the reply model, and
							// the names at those positions are used to find the local columns.
							for (int i = start; i <= end; i++) {
								String colname = tmpdbmodel.getColumnDBName(i);
								model.setItemValue(j, colname, tmpdbmodel.getItemValue(r, colname));
							}
							model.setdbStatus(j, 0);
							model.getRecordThunk(j).setSaveresult(0, command + "成功");
						} else {
							// A row-level failure leaves the local values unchanged and records
							// the server's message as that row's save result.
							model.getRecordThunk(j).setSaveresult(1, message);
						}
						// Stops at the first match, so only the first of several local rows with
						// the same key is updated.
						break;
					}
				}
			}
			if (flag == 1) {
				getMasterModel().tableChanged();
			} else if (flag == 0) {
				getDetailModel().tableChanged();
			}
		} else { // 执行命令出错了
			errorMessage("错误", respcmd);
		}
	}

	public void genfrominvoicesaset() {
		// Fills detail lines from existing invoices for the current header. It needs a current
		// row, a customer and a tax invoice type.
		final int row = getMasterModel().getRow();
		if (row < 0) {
			errorMessage("错误", "请新增总单或选择一条预收款再由结算单生成！");
			return;
		}
		// Pushes any cell still being edited into the model before the customer and type are read.
		getMasterModel().commitEdit();
		String customid = (getMasterModel()).getItemValue(row, "customid");
		if (customid == null || customid.equals("")) {
			errorMessage("错误", "请选择客户后再由结算单生成！");
			return;
		}
		String jsinvtype = getMasterModel().getItemValue(row, "jsinvtype");
		if (jsinvtype == null || jsinvtype.equals("")) {
			errorMessage("错误", "请选择金税发票类型再由结算单生成！");
			return;
		}
		Bms_sa_set_invoice_hov hov = new Bms_sa_set_invoice_hov();
		String entryid = getMasterModel().getItemValue(row, "entryid");
		hov.setCustomid(customid);// 这是过滤客户

		// The chooser lists only this customer's invoices in the header's unit with the same tax
		// invoice type, and only those that already have both a number and a code.
		String wheres = " customid = " + customid + " and entryid = " + entryid + " and  jsinvtype= " + jsinvtype + " and billno is not null and billcode is not null";
		// 弹出对话框
		DBTableModel hovmodel = hov.showDialog(frame, "选择发票单", "", "", wheres);
		if (hovmodel == null) {
			return;
		}
		CTable hovtable = hov.getTable();
		// Lines are built from the chooser's own table model and its selected rows, not from the
		// model the dialog returns, which only signals cancel when it is null.
		DBTableModel dbmodel = (DBTableModel) hovtable.getModel();
		if (dbmodel == null || dbmodel.getRowCount() == 0) {
			return;
		}
		// The master model is passed along so the detail model can read header values while it
		// builds lines.
		int[] rows = hovtable.getSelectedRows();
		((Bms_sa_bill_detail) getDetailModel()).gensarecinvoicedtl(dbmodel, rows, getMasterModel());
	}

	public void genfromsaset() {
		// Fills detail lines from sales settlements in the same way, filtering on the header's
		// ordinary invoice type (invtype) instead of the tax invoice type.
		final int row = getMasterModel().getRow();
		if (row < 0) {
			errorMessage("错误", "请新增总单或选择一条预收款再由结算单生成！");
			return;
		}
		getMasterModel().commitEdit();
		String customid = (getMasterModel()).getItemValue(row, "customid");
		if (customid == null || customid.equals("")) {
			errorMessage("错误", "请选择客户后再由结算单生成！");
			return;
		}
		String invtype = getMasterModel().getItemValue(row, "invtype");
		if (invtype == null || invtype.equals("")) {
			errorMessage("错误", "请选择发票类型再由结算单生成！");
			return;
		}
		Bms_sa_set_billtick_hov hov = new Bms_sa_set_billtick_hov();
		String entryid = getMasterModel().getItemValue(row, "entryid");
		hov.setCustomid(customid);// 这是过滤客户

		// Offers only settlements for this customer, unit and invoice type where invno or allopen
		// is null.
		String wheres = " customid = " + customid + " and entryid = " + entryid + " and  invtype= " + invtype + " and (invno is null or allopen is null)";
		// 弹出对话框
		DBTableModel hovmodel = hov.showDialog(frame, "选择销售结算单", "", "", wheres);
		if (hovmodel == null) {
			return;
		}
		CTable hovtable = hov.getTable();
		DBTableModel dbmodel = (DBTableModel) hovtable.getModel();
		if (dbmodel == null || dbmodel.getRowCount() == 0) {
			return;
		}
		// The rows selected in the chooser decide which settlements become detail lines.
		int[] rows = hovtable.getSelectedRows();
		((Bms_sa_bill_detail) getDetailModel()).gensarecdtl(dbmodel, rows);
	}
}
