/*
 * Runs the detail (line) grid of a sales order whose master row supplies the customer, entry,
 * exchange rate, status and order type. Each cell edit enters on_itemvaluechange, which cascades:
 * choosing goods clears and refetches price data through server commands and remote SQL, quantity
 * or price edits recompute the line total and discount, and use-unit edits convert to base
 * quantity and re-enter the handler. Lookup hooks add where-clauses and, after a pick, check
 * customer business scope and factory authorization and, when product setting prod202005 is "1",
 * load matching agreement lines. New rows get defaults plus a per-customer cached print flag, and
 * before save every live row is validated and summed quantities are checked against minimum sale
 * multiples.
 */
package com.callebex.npbusi.sacon.bms_sa_con;

import com.callebex.entity.base.Goods;
import com.callebex.entity.client.pub.CompanyOnClient;
import com.callebex.gsp.service.GSPHelper;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.mpcsprodHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;

/**
 * Detail model over the view bms_sa_con_dtl_v; master fields are always read from
 * mdemodel.getMasterModel() at its current row, and mdemodel is cast to Bms_sa_con_mde for the
 * entry id, so it must sit under that master-detail model.
 */
public class Bms_sa_con_detail extends CDetailModel {

	/**
	 * Filled by loadAgreement with agreement line ids, then joined into a filter and emptied by
	 * getAgreementDtlWhere; loadAgreement clears it first, so it never carries ids across goods.
	 */
	private ArrayList<String> agrCondDtlIds = new ArrayList<String>(); // 协议框架合同细单ID
	/**
	 * Used only to log a failed print-flag query in on_new.
	 */
	private Category logger = Category.getInstance(Bms_sa_con_detail.class);

	public Bms_sa_con_detail(CFrame cframe, CMdeModel mde) {
		super(cframe, "销售订单细单", mde);
		DBColumnDisplayInfo column = getDBColumnDisplayInfo("salesdtlid");
		// salesdtlid is marked as not a database column, so the model does not treat it as one of
		// the table's columns.
		column.setDbcolumn(false);

		// 是否需要厂家请货标识
		column = getDBColumnDisplayInfo("reqprintquflag");
		// The stored values are "0" and "1"; the labels mean not needed and needed.
		column.addComboxBoxItem("0", "不需要");
		column.addComboxBoxItem("1", "需要");
	}

	@Override
	public String getTablename() {
		return "bms_sa_con_dtl_v";
	}

	/**
	 * Returns null, so this detail model supplies no save command string of its own.
	 */
	public String getSaveCommandString() {
		return null;
	}

	@Override
	protected void on_itemvaluechange(int row, String column, String value) {
		// Goods change: reset every price field, fill unit defaults and reference prices, fetch a
		// price when allowed, then refresh modeltype; the branch returns itself because super has
		// already run.
		if (column.equals("goodsid")) {
			// Commits the pending cell edit before the parent handler and the reads below use the
			// row's values.
			this.commitEdit();
			super.on_itemvaluechange(row, column, value);
			// 同时清空取价信息
			setItemValue(row, "priceid", "");
			setItemValue(row, "priceopcode", "");
			setItemValue(row, "pricename", "");
			setItemValue(row, "unitprice", "");
			setItemValue(row, "timepriceid", "");
			setItemValue(row, "timepricename", "");
			setItemValue(row, "timeprice", "");
			setItemValue(row, "discount", "");

			// This step reads and writes the grid's current row (getRow()), not the row argument.
			String goodsunit = getItemValue(this.getRow(), "goodsunit");
			// 派单单位默认同销售单位
			setItemValue(this.getRow(), "goodsuseunit", goodsunit);
			// 是否启用超双轨改造(prod202005)，启用后不再自动提取价格
			String prod202005 = mpcsprodHelper.getSysProdConfig(ClientUserManager.getCurrentUser().getEntryid(), "prod202005");
			// With prod202005 set to "1" the agreement price (opcode XYJ, priceid 3) is preset and
			// the automatic price fetch below is skipped.
			if ("1".equals(prod202005)) {
				// 默认选择协议价
				setItemValue(row, "priceopcode", "XYJ");
				setItemValue(row, "priceid", "3");
				setItemValue(row, "pricename", "协议价");
			} else {
				// 没有启用超双轨改造，价格类型置空
				setItemValue(row, "priceopcode", "");
			}
			// 查询该客户该货品的最近销售价
			String entryid = ClientUserManager.getCurrentUser().getEntryid();
			// Customer, goods and entry ids are appended unquoted, so they are expected to be
			// numeric ids.
			String customid = mdemodel.getMasterModel().getItemValue(
					mdemodel.getMasterModel().getRow(), "customid");
			StringBuffer sql = new StringBuffer(
					"select lastsaprice from bms_goods_saprice_custom_ref where customid = ");
			sql.append(customid);
			sql.append(" and goodsid = ");
			sql.append(value);
			sql.append(" and entryid=").append(entryid);
			DBTableModel priceModel = null;
			RemotesqlHelper helper = new RemotesqlHelper();
			try {
				// Only row 0 of the result is read; a failed query leaves priceModel null and
				// falls to the empty value below.
				priceModel = helper.doSelect(sql.toString(), 0, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The customer's last sale price is shown, or blanked when no row came back or the
			// query failed.
			if (priceModel != null && priceModel.getRowCount() > 0) {
				setItemValue(row, "customlastprice", priceModel.getItemValue(0,
						"lastsaprice"));
			} else {
				setItemValue(row, "customlastprice", "");
			}
			// The automatic price fetch runs only for non-empty goods while prod202005 is not "1".
			if (!"".equals(value) && !"1".equals(prod202005)) {// 如果开了超双轨改造,价格 不需自动提取。
				// checkSaleForbidden already shows its own message and clears opcode when it
				// returns false, so nothing more is done here.
				if (checkSaleForbidden(row)) {
					// 提取价格信息
					String customId = this.mdemodel.getMasterModel()
							.getItemValue(this.mdemodel.getMasterModel().getRow(),
									"customid");
					String goodsId = this.getItemValue(row, "goodsid");
					// No customer means no price lookup; the else branch at the end tells the user
					// to enter one first.
					if (customId != null && !customId.equals("")) {
						// The StringCommand names the server action and the ParamCommand carries
						// its inputs; both are sent in this order in one request.
						ClientRequest request = new ClientRequest();
						StringCommand command = new StringCommand("根据取价逻辑自动提取价格信息");
						ParamCommand para = new ParamCommand();
						para.addParam("customid", customId);
						para.addParam("goodsid", goodsId);
						para.addParam("isgroupsales", "0");
						String entryid2 = ((Bms_sa_con_mde) mdemodel).getEntryid();
						para.addParam("entryid", entryid2);
						request.addCommand(command);
						request.addCommand(para);
						ServerResponse response = null;
						try {
							response = SendHelper.sendRequest(request);
						} catch (Exception e) {
							e.printStackTrace();
							errorMessage("错误", e.getMessage());
							// A send failure returns here, so the wholesale/retail lookup and the
							// modeltype refresh below are skipped for this edit.
							return;
						}
						// Command 0 carries a status string starting with "+OK" on success;
						// command 1 then holds the price rows as a DataCommand.
						StringCommand resultCommand = (StringCommand) response.commandAt(0);
						DBTableModel priceModel1 = null;
						if (resultCommand.getString().startsWith("+OK")) {
							if (response.commandAt(1) instanceof DataCommand) {
								DataCommand resultDataCommand = (DataCommand) response.commandAt(1);
								priceModel1 = resultDataCommand.getDbmodel();
							} else if (response.commandAt(1) instanceof StringCommand) {
								response.commandAt(1);
							}
						}
						// Only the first returned price row is used; its reference price
						// (refrenceprice*) fills the timeprice columns.
						if (priceModel1 != null && priceModel1.getRowCount() > 0) {
							String price = priceModel1.getItemValue(0, "price");
							String priceId = priceModel1.getItemValue(0, "priceid");
							setItemValue(row, "priceid", priceModel1.getItemValue(0, "priceid"));
							setItemValue(row, "priceopcode", priceModel1.getItemValue(0, "priceopcode"));
							setItemValue(row, "pricename", priceModel1.getItemValue(0, "pricename"));
							setItemValue(row, "unitprice", price);
							// 加入参照价格
							setItemValue(row, "timepriceid", priceModel1.getItemValue(0, "refrencepriceid"));
							setItemValue(row, "timepricename", priceModel1.getItemValue(0, "refrencepricename"));
							setItemValue(row, "timeprice", priceModel1.getItemValue(0, "refrenceprice"));
							setItemValue(row, "discount", priceModel1.getItemValue(0, "discount"));
							// Re-entering for unitprice recomputes total_line and discount; for a
							// new row oldunitprice is still empty, so that discount comes out as
							// 1.
							this.on_itemvaluechange(row, "unitprice", price);
							// Re-entering for priceid sets unitprice editability from the price
							// type's modifyflag and multiplies unitprice by fetchDiscount's
							// result, replacing the discount written above; e.g. 50 × 0.8 gives
							// 40.
							on_itemvaluechange(row, "priceid", priceId);
						} else {
							// With no price row, the wholesale/retail prices, oldunitprice and
							// modeltype are left untouched.
							infoMessage("提示", "没有取到价格，请先定义价格!");
							return;
						}
						// Both prices stay empty strings unless their query returns a row.
						String wholesalePrice = "";
						String resalePrice = "";
						DBTableModel priceModel2 = null;
						String entryid1 = ((Bms_sa_con_mde) mdemodel).getEntryid();
						StringBuffer sqlP = new StringBuffer(
								"select price from pub_price_type a,bms_entry_goods_price b where a.priceid=b.priceid and a.wholeresaleflag=1 and b.goodsid=");
						sqlP.append(value);
						sqlP.append(" and b.entryid=").append(entryid1);
						RemotesqlHelper helperP = new RemotesqlHelper();
						try {
							priceModel2 = helperP.doSelect(sqlP.toString(), 0, 1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (priceModel2 != null && priceModel2.getRowCount() > 0) {
							wholesalePrice = priceModel2.getItemValue(0, "price");
						}
						// --------零售价------
						StringBuffer sqlP1 = new StringBuffer(
								"select price from pub_price_type a,bms_entry_goods_price b where a.priceid=b.priceid and a.wholeresaleflag=13  and b.goodsid=");
						sqlP1.append(value);
						sqlP1.append(" and b.entryid=").append(entryid1);
						// Reset so a failed retail query does not reuse the wholesale result.
						priceModel2 = null;
						try {
							priceModel2 = helperP.doSelect(sqlP1.toString(), 0, 1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (priceModel2 != null && priceModel2.getRowCount() > 0) {
							resalePrice = priceModel2.getItemValue(0, "price");
						}
						setItemValue(row, "wholesaleprice", wholesalePrice);
						setItemValue(row, "resaleprice", resalePrice);

						// 系统参数nosapriceinfo为1时，货品没有零售价则提醒
						if (((entryid1 = NpbusiDBHelper.getSysParaConfig(
										entryid1, "nosapriceinfo")) != null)
								&& (entryid1.equals("1"))) {

							// hasRetailPrice answers true whenever the check itself fails, so the
							// reminder appears only on an explicit "0".
							if (!hasRetailPrice(goodsId)) {
								infoMessage("友情提示", "ID为" + goodsId
										+ "的货品尚未定义零售价，请及时维护!~");

							}
						}
						// oldunitprice snapshots the fetched price (after discount) and is the
						// base for later discount edits: unitprice = oldunitprice × discount.
						setItemValue(row, "oldunitprice", getItemValue(row,
								"unitprice"));
					} else {
						infoMessage("提示", "请先录入客户");
						return;
					}
				}

			}

			// Runs for every goods change that did not return earlier, including a cleared goods
			// id.
			String goodsId = getItemValue(row, "goodsid");
			DBTableModel mdTypeModel = null;
			StringBuffer modeltypesql = new StringBuffer(
					"select a.modeltype from pub_goods a where a.goodsid=");
			modeltypesql.append(goodsId);
			RemotesqlHelper helper1 = new RemotesqlHelper();
			try {
				mdTypeModel = helper1.doSelect(modeltypesql.toString(), 0, 1);
				if (mdTypeModel != null && mdTypeModel.getRowCount() > 0) {
					setItemValue(row, "modeltype", mdTypeModel.getItemValue(0,
							"modeltype"));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning avoids a second super.on_itemvaluechange, which already ran at the start
			// of this branch.
			return;
		} else if (column.equals("goodsqty")) {
			// Quantity change: total_line = unitprice × quantity, then × the master's exchange
			// rate when one is set; e.g. 12.5 × 3 = 37.5, and with exchange 7 it becomes 262.5.
			String exchange = this.mdemodel.getMasterModel()
					.getItemValue(mdemodel.getMasterModel().getRow(),
							"exchange");// 得到外币汇率
			String unitprice = getItemValue(row, "unitprice");
			String total_line = DecimalHelper.multi(unitprice, value, 2);
			if (exchange != null && !exchange.equals("")) {
				total_line = DecimalHelper.multi(total_line, exchange, 2);
			}
			setItemValue(row, "total_line", total_line);
			String webgoodsqty = getItemValue(row, "webgoodsqty");
			// Trailing zeros are trimmed before comparing with the web-order approved quantity.
			String trimmedQty = DecimalHelper.trimZero(value);
			if (webgoodsqty != null && !"".equals(webgoodsqty)) {
				int r = DecimalHelper.comparaDecimal(trimmedQty, webgoodsqty);
				// An over-quantity is only reported: the value stays in the cell, super is not
				// called, and on_checkrownew rejects it at save time.
				if (r > 0) {
					infoMessage("提示", "货品数量" + trimmedQty + "大于原网上订单审批数量" + webgoodsqty
							+ "！");

					commitEdit();
					return;
				}
			}
		} else if (column.equals("oldunitprice")) {
			// Editing the base price sets unitprice = oldunitprice × discount with scale 10.
			setItemValue(row, "unitprice", DecimalHelper.multi(value, getItemValue(row,"discount"),10));
		} else if (column.equals("unitprice")) {//折扣=销售价格/原价格
		 	// Unit price change: total_line = quantity × price (times exchange when set), and
		 	// discount = price / oldunitprice.
		 	String qty = getItemValue(row, "goodsqty");
		 	String total_line = DecimalHelper.multi(qty, value, 2);
			String exchange = this.mdemodel.getMasterModel()
					.getItemValue(mdemodel.getMasterModel().getRow(),
							"exchange");// 得到外币汇率
			if (exchange != null && !exchange.equals("")) {
				total_line = DecimalHelper.multi(total_line, exchange, 2);
			}
		 	setItemValue(row, "total_line", total_line);
		 	String oldunitprice = getItemValue(row, "oldunitprice");
		 	// An empty base price makes the current price its own base, giving a discount of 1.
		 	if(oldunitprice.equals("")||oldunitprice==null){
		 		oldunitprice = value;
		 	} 
			BigDecimal oldunitprice2 = DecimalHelper.toDec(oldunitprice);
			BigDecimal one = DecimalHelper.toDec("0");
			// Skips the division when the base price is zero, leaving discount as it was; e.g.
			// base 20 and new price 15 give 0.7500.
			if (oldunitprice2.compareTo(one) != 0) {
				setItemValue(row, "discount", DecimalHelper.divide(value,
						oldunitprice, 4));
			}
		} else if (column.equals("goodsuseqty")) {
			// Use quantity change: the pack size is the text between "(" and ")" in goodsuseunit,
			// or 1 without parentheses; e.g. unit "box(20)" with use quantity 3 gives goodsqty 60.
			if (!"".equals(value)) {
				String goodsuseunit = getItemValue(row, "goodsuseunit");
				String packsize;
				if (goodsuseunit.indexOf("(") == -1) {
					packsize = "1";
				} else {
					packsize = goodsuseunit
							.substring(goodsuseunit.indexOf("(") + 1,
									goodsuseunit.indexOf(")"));
				}
				packsize = DecimalHelper.multi(value, packsize, 6);
				this.setItemValue(row, "goodsqty", packsize);
				// Re-entering for goodsqty recomputes total_line and repeats the web-order
				// quantity check on the converted amount.
				this.on_itemvaluechange(row, "goodsqty", packsize);
			}

		} else if (column.equals("goodsuseunit")) {
			// Use unit change: the same parenthesis rule gives the pack size, which is also stored
			// in usepacksize before recomputing goodsqty from the current use quantity.
			if (!"".equals(value)) {
				String goodsuseqty = getItemValue(row, "goodsuseqty");
				String packsize;
				if (value.indexOf("(") == -1) {
					packsize = "1";
				} else {
					packsize = value.substring(value.indexOf("(") + 1, value
							.indexOf(")"));
				}
				this.setItemValue(row, "usepacksize", packsize);
				packsize = DecimalHelper.multi(goodsuseqty, packsize, 6);
				this.setItemValue(row, "goodsqty", packsize);
				this.on_itemvaluechange(row, "goodsqty", packsize);

			}
		} else if (column.equals("priceid")) {
			// 获取销售单价修改标识
			String modifyFlag = "";
			DBTableModel modifyFlagModel = null;
			StringBuffer sql1 = new StringBuffer(
					" select modifyflag from pub_price_type where priceid = ");
			sql1.append(value);

			RemotesqlHelper helper = new RemotesqlHelper();
			try {
				modifyFlagModel = helper.doSelect(sql1.toString(), 0, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (modifyFlagModel != null && modifyFlagModel.getRowCount() > 0) {
				modifyFlag = modifyFlagModel.getItemValue(0, "modifyflag");
			}

			if ("1".equals(modifyFlag)) {

				DBColumnDisplayInfo columnDisplay = this
						.getDBColumnDisplayInfo("unitprice");
				columnDisplay.setReadonly(false);

			} else {

				DBColumnDisplayInfo columnDisplay = this
						.getDBColumnDisplayInfo("unitprice");
				columnDisplay.setReadonly(true);

			}

			String goodsId = this.getItemValue(row, "goodsid");
			// fetchDiscount answers "1" when the server call fails or is not "+OK", which leaves
			// the price unchanged.
			String discount = this.fetchDiscount(goodsId);

			String contype = getItemValue(row, "unitprice");
			// The current unit price is multiplied by the customer discount with scale 10, then
			// the unitprice branch recomputes total and discount.
			contype = DecimalHelper.multi(contype, discount, 10);

			setItemValue(row, "discount", discount);
			setItemValue(row, "unitprice", contype);
			on_itemvaluechange(row, "unitprice", contype);
		} else if ("discount".equals(column)&&!"".equals(value)) {// 单价=折扣*原价格
			String discount = DecimalHelper.multi(value, getItemValue(row, "oldunitprice"),10);
			setItemValue(row, "unitprice", discount);
			on_itemvaluechange(row, "unitprice", discount);
		}
		// Every branch that did not return reaches this single parent call, including the
		// recursive calls made above.
		super.on_itemvaluechange(row, column, value);
	}

	/**
	 * Asks the server whether the goods has a retail price; a failed send, a non-"+OK" status or
	 * any answer other than "0" all yield true.
	 */
	private boolean hasRetailPrice(String goodsid) {
		ClientRequest crequest = new ClientRequest();
		StringCommand scommand = new StringCommand("销售订单管理.检查没有是否有零售价");
		ParamCommand pc = new ParamCommand();
		pc.addParam("goodsid", goodsid);
		pc.addParam("entryid", ((Bms_sa_con_mde) mdemodel).getEntryid());
		crequest.addCommand(scommand);
		crequest.addCommand(pc);
		ServerResponse sreponse = null;
		try {
			sreponse = SendHelper.sendRequest(crequest);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		StringCommand scommand1 = (StringCommand) sreponse.commandAt(0);
		boolean hasRetail = true;
		if (scommand1.getString().startsWith("+OK")) {
			StringCommand ss = (StringCommand) sreponse.commandAt(1);
			String resultString = ss.getString();
			if (resultString != null) {
				if (resultString.equals("0")) {
					hasRetail = false;
				} else if (resultString.equals("1")) {
					hasRetail = true;
				}
			}
		}
		return hasRetail;
	}

	/**
	 * Asks the server for the discount of this goods for the master's customer; the result is the
	 * "discount" parameter of the second command on "+OK", and "1" otherwise or on any exception.
	 */
	private String fetchDiscount(String goodsid) {
		ClientRequest request = new ClientRequest();
		StringCommand command = new StringCommand("销售发货单管理:获取销售折扣");
		ParamCommand picmmand = new ParamCommand();
		ServerResponse responce = null;
		StringCommand strcmd = null;
		String customid = "";
		int currow = mdemodel.getMasterModel().getRow();
		customid = mdemodel.getMasterModel().getItemValue(currow, "customid");
		ParamCommand param = null;
		String discount = "1";
		String entryid = ((Bms_sa_con_mde) mdemodel).getEntryid();
		picmmand.addParam("goodsid", goodsid);
		picmmand.addParam("customid", customid);
		picmmand.addParam("entryid", entryid);
		request.addCommand(command);
		request.addCommand(picmmand);
		try {
			responce = SendHelper.sendRequest(request);
			strcmd = (StringCommand) responce.commandAt(0);
			if (strcmd.getString().startsWith("+OK")) {
				param = (ParamCommand) responce.commandAt(1);
				discount = param.getValue("discount");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return discount;
	}

	@Override
	public boolean canInvokehov(String columnName) {
		if (columnName.equals("priceopcode")) {
			int mrow = this.mdemodel.getMasterModel().getRow();
			String customId = this.mdemodel.getMasterModel().getItemValue(mrow, "customid");
			String goodId = this.getItemValue(this.getRow(), "goodsid");
			if (customId == null || customId.equals("")) {
				this.infoMessage("提示", "请先录入客户！");
				return false;
			}
			if (goodId == null || goodId.equals("")) {
				this.infoMessage("提示", "请先录入货品！");
				return false;
			}
		}
		// 合同单选：启用超双轨改造时只有协议货品可选合同
		String prod202005 = mpcsprodHelper.getSysProdConfig(ClientUserManager.getCurrentUser().getEntryid(), "prod202005");
		if (columnName.equals("conno") && "1".equals(prod202005)) {
			if (("1").equals(this.getItemValue(getRow(), "agreementflag"))) {
				return true;
			} else {
				return false;
			}

		}
		return true;
	}

	@Override
	public String getHovOtherWheres(int rowidx, String columnName) {
		String entryid = ((Bms_sa_con_mde) mdemodel).getEntryid();
		if (columnName.equals("priceopcode")) {
			int row = this.mdemodel.getMasterModel().getRow();
			String customId = this.mdemodel.getMasterModel().getItemValue(row, "customid");
			String goodId = this.getItemValue(rowidx, "goodsid");
			StringBuffer where = new StringBuffer(
					"(customid is null or customid = ");
			where.append(customId);
			where.append(") and goodsid = ");
			where.append(goodId);
			where.append(" and entryid=").append(entryid);
			return where.toString();
		} else if (columnName.equals("opcode")) {
			return getSupplierScopeWhere();
		} else if (columnName.equals("agrconno")) {
			// 合同单选
			return this.getAgreementDtlWhere();
		}
		return super.getHovOtherWheres(rowidx, columnName);
	}

	/**
	 * Builds the goods lookup filter from the entry's goods rules plus the customer's
	 * business-scope clause from sendLimitCheck("3", entryid); on error it shows a message and
	 * returns "" so no extra filter applies.
	 */
	private String getSupplierScopeWhere() {

		int row = this.mdemodel.getMasterModel().getRow();
		String customerId = this.mdemodel.getMasterModel().getItemValue(row,
				"customid");
		CompanyOnClient comp = new CompanyOnClient(customerId);
		// Company type 2 is set on the client object before asking for its limit clause.
		comp.setCompanyType(2);
		String entryid = ((Bms_sa_con_mde) mdemodel).getEntryid();
		String select = GSPHelper.getGoodsOtherWheresOnHov(entryid,
				"pub_goods_dtl_hov_v", "goodsid", true, false);
		try {
			// 追加客户经营范围限制条件
			return select + comp.sendLimitCheck("3", entryid);
		} catch (Exception e) {
			errorMessage("获取供应商经营范围、类别时错误", e.getMessage());
		}
		return "";
	}

	/**
	 * Reloads agreement lines for the row's goods each time the lookup opens, which also rewrites
	 * the row's agreement and price fields; ids 11 and 12 become "agrcondtlid in (11,12)", and
	 * null is returned when there are none.
	 */
	private String getAgreementDtlWhere() {
		int grow = this.getRow();
		String goodsid = this.getItemValue(grow, "goodsid");
		this.loadAgreement(goodsid);
		if (agrCondDtlIds.size() == 0) {
			return null;
		} else {
			int size = agrCondDtlIds.size();
			String ids = agrCondDtlIds.get(0);
			for (int i = 1; i < size; i++) {
				ids = ids + "," + agrCondDtlIds.get(i);
			}
			// Emptied after use so the next call starts from a fresh load.
			agrCondDtlIds.clear();
			return "agrcondtlid in (" + ids + ")";
		}
	}

	/**
	 * Customers whose print flag has been looked up, each mapped to "1"; filled together with the
	 * next map, so a hit here means that map has an entry too.
	 */
	private HashMap<String,String> printFlagByCustomer = new HashMap<String,String>();
	/**
	 * The looked-up print flag for each customer, held as a one-element list.
	 */
	private HashMap<String,ArrayList<String>> printFlagListByCustomer = new HashMap<String,ArrayList<String>>();

	/**
	 * New row: unitprice read-only, invalid and special-lot flags "0", discount 1, and
	 * reqprintquflag from the per-customer cache or a lookup.
	 */
	@Override
	protected int on_new(int row) {
		// unitprice的值不可以由人录入
		DBColumnDisplayInfo columnDisplay = this.getDBColumnDisplayInfo("unitprice");
		columnDisplay.setReadonly(true);
		this.setItemValue(row, "invalidflag", "0");
		this.setItemValue(row, "speciallotflag", "0");
		this.setItemValue(row, "discount", "1");
		
		String entryid = ((Bms_sa_con_mde) mdemodel).getEntryid();
		int mrow = mdemodel.getMasterModel().getRow();
		String customid = this.mdemodel.getMasterModel().getItemValue(mrow,
				"customid");
		String printflag = printFlagByCustomer.get(customid);
		DBTableModel printflagModel = null;
		// Cache miss: the company-definition row is read first; ordering by nvl(entryid,-1) desc
		// puts the entry-specific row ahead of the row with no entry.
		if(printflag==null){
			printflagModel = null;
			StringBuffer sql = new StringBuffer("select nvl(v.reqprintquflag,0)reqprintquflag from pub_company_to_definfo v");
			sql.append(" where v.companyid=");
			sql.append(customid);
			sql.append(" and (v.entryid is null or v.entryid=");
			sql.append(entryid).append(") order by nvl(v.entryid,-1) desc");
			RemotesqlHelper helper = new RemotesqlHelper();
			try {
				printflagModel = helper.doSelect(sql.toString(),0, 1);
			} catch (Exception e) {
				// A failed query leaves printflagModel null, so the customer-record fallback below
				// still runs.
				logger.error("error",e);
				errorMessage("错误", e.getMessage());
			}
			
			if(printflagModel!=null&&printflagModel.getRowCount()>0){
				String printFlag = printflagModel.getItemValue(0, "reqprintquflag");
				printFlagByCustomer.put(customid, "1");//已经取过值
				this.setItemValue(row, "reqprintquflag", printFlag);
				ArrayList<String> templeList = new ArrayList<String>();
				templeList.add(printFlag);
				//保存
				printFlagListByCustomer.put(customid, templeList);
			}else{
				//取不到值，从客户档案中取
				sql = new StringBuffer("select nvl(reqprintquflag,0)reqprintquflag from pub_customer where customid=");
				sql.append(customid);
				try {
					printflagModel = helper.doSelect(sql.toString(),0, 1);
					if(printflagModel!=null&&printflagModel.getRowCount()>0){
						String printFlag = printflagModel.getItemValue(0, "reqprintquflag");
						printFlagByCustomer.put(customid, "1");
						this.setItemValue(row, "reqprintquflag", printFlag);
						ArrayList<String> templeList = new ArrayList<String>();
						templeList.add(printFlag);
						printFlagListByCustomer.put(customid, templeList);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}else{
			// Cache hit: the marker above guarantees the list entry exists, so get(0) is the flag
			// stored earlier.
			this.setItemValue(row, "reqprintquflag", printFlagListByCustomer.get(customid).get(0));
		}
		return super.on_new(row);
	}
	
	/*
	 * 检查是否有权限对该客户销售该商品,如果有,返回true,没有则提示,并且opcode为空
	 */
	private boolean checkSaleForbidden(int row) {
		// Server check whether this goods (and batch) may be sold to the customer; each false
		// outcome clears opcode, and apart from the no-customer and send-failure cases it shows
		// the common refusal message.
		boolean canSale = false;
		int mrow = this.mdemodel.getMasterModel().getRow();
		String customid = this.mdemodel.getMasterModel().getItemValue(mrow, "customid");
		String goodsId = this.getItemValue(row, "goodsid");
		String batchid = this.getItemValue(row, "batchid");
		if (customid == null || customid.equals("")) {
			this.infoMessage("提示", "请先录入客户");
			this.setItemValue(row, "opcode", "");
			return false;
		}
		ClientRequest crequest = new ClientRequest();
		StringCommand scommand = new StringCommand("禁销限销判断");
		ParamCommand pc = new ParamCommand();
		pc.addParam("customid", customid);
		pc.addParam("goodsid", goodsId);
		pc.addParam("batchid", batchid);
		pc.addParam("entryid", ClientUserManager.getCurrentUser().getEntryid());
		crequest.addCommand(scommand);
		crequest.addCommand(pc);
		ServerResponse sreponse = null;
		try {
			sreponse = SendHelper.sendRequest(crequest);
		} catch (Exception e) {
			e.printStackTrace();
			this.infoMessage("提示", "禁销限销判断失败:" + e.getMessage());
			this.setItemValue(row, "opcode", "");
			return false;
		}
		StringCommand scommand1 = (StringCommand) sreponse.commandAt(0);
		StringCommand s = null;
		// A non-"+OK" status leaves canSale false, so it is treated as refused.
		if (scommand1.getString().startsWith("+OK")) {
			s = (StringCommand) sreponse.commandAt(1);

			if ("true".equals(s.getString())) {
				canSale = true;
			} else {
				canSale = false;
			}
		}
		if (!canSale) {
			this.infoMessage("提示", "此货品禁止对本客户销售,请重新选择");
			this.setItemValue(row, "opcode", "");
		}
		return canSale;
	}

	/**
	 * Focuses opcode, runs the parent handler, then defers the parent's goodsid handling until
	 * pending Swing events finish, reading goodsid at that later moment.
	 */
	@Override
	public void on_doubleclick(int row, int col) {
		this.setFocus("opcode");
		super.on_doubleclick(row, col);
		final int row2 = row;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				String goodsid = Bms_sa_con_detail.this.getItemValue(row2,
						"goodsid");
				// Calling the parent directly bypasses this class's goods branch, so no price
				// clearing or fetching happens on double-click.
				Bms_sa_con_detail.super.on_itemvaluechange(row2, "goodsid",
						goodsid);
			}
		});
	}

	@Override
	public int on_hov(int rowid, String columnname, DBTableModel hovdata) {
		super.on_hov(rowid, columnname, hovdata);
		if (hovdata == null || hovdata.getRowCount() == 0) {
			return 0;
		}
		// Goods pick: refuse when the customer's business scope excludes the goods (0), or when
		// factory authorization fails (-1, opcode cleared); with prod202005 "1", agreement lines
		// are then loaded.
		if (columnname.equals("opcode")) {
			String nowcolumnname = "goodsid";
			String nowvalue = hovdata.getItemValue(0, nowcolumnname);
			// 判断客户的经营范围是否允许销售此货品
			String customid = this.mdemodel.getMasterModel().getItemValue(
					this.mdemodel.getMasterModel().getRow(), "customid");
			CompanyOnClient comp = new CompanyOnClient(customid);
			String entryid1 = ((Bms_sa_con_mde) mdemodel).getEntryid();
			if (!comp.sentLimitCheck("3", entryid1, new Goods(nowvalue))) {
				return 0;
			}

			int mrow = this.mdemodel.getMasterModel().getRow();
			String customId = this.mdemodel.getMasterModel().getItemValue(mrow,
					"customid");
			
			// 判断产品授权是否允许
			String strs = checkFactoryAuthorization(customId, hovdata, 0);
			if (!"".equals(strs)) {
				this.infoMessage("提示", strs);
				this.setItemValue(rowid, "opcode", "");
				return -1;
			}
			// 是否启用超双轨改造,prod202005
			String prod202005 = mpcsprodHelper.getSysProdConfig(ClientUserManager.getCurrentUser().getEntryid(),"prod202005");
			if ("1".equals(prod202005)) {
				this.loadAgreement(nowvalue);
			}
		}
		
		// Agreement pick: with prod202005 "1" the chosen line's invoice and unit prices are copied
		// into the row; otherwise invprice is cleared.
		if (columnname.equals("agrconno")) {
			// 是否启用超双轨改造,prod202005
			String prod202005 = mpcsprodHelper.getSysProdConfig(ClientUserManager.getCurrentUser().getEntryid(), "prod202005");
			if ("1".equals(prod202005)) {
				this.setItemValue(this.getRow(), "invprice", hovdata.getItemValue(0, "invprice"));
				this.setItemValue(this.getRow(), "unitprice", hovdata.getItemValue(0, "unitprice"));
			} else {
				this.setItemValue(this.getRow(), "invprice", "");
			}
		}
		return super.on_hov(rowid, columnname, hovdata);
	}

	/**
	 * 根据框架合同装载框架合同细单
	 * 
	 * @param goodsId
	 */
	private void loadAgreement(String goodsId) {
		// Finds agreement lines for this goods and customer whose validity period contains the
		// master's credate; the list is reset first so only this goods' ids remain.
		agrCondDtlIds.clear();
		DBColumnDisplayInfo columnDisplay = this.getDBColumnDisplayInfo("agrconno");
		int mrow = this.mdemodel.getMasterModel().getRow();
		String customId = this.mdemodel.getMasterModel().getItemValue(mrow, "customid");
		String credate = this.mdemodel.getMasterModel().getItemValue(mrow, "credate");
		StringBuffer sql = new StringBuffer(
				"select a.agrcondtlid,b.agrconno,a.unitprice ,a.invprice from BMS_sa_agreement_dtl a,BMS_sa_agreement_doc b where a.agrconid=b.agrconid(+) and a.goodsid=");
		sql.append(goodsId);
		sql.append(" and b.customerid=");
		sql.append(customId);
		// credate is passed as text in the 'yyyy-mm-dd hh24:mi:ss' form.
		sql.append("and b.validbegindate <= to_date('").append(credate).append("','yyyy-mm-dd hh24:mi:ss') and b.validenddate >=  to_date('").append(credate).append("','yyyy-mm-dd hh24:mi:ss')");
		DBTableModel tableModeldtl = null;
		RemotesqlHelper helper = new RemotesqlHelper();
		try {
			tableModeldtl = helper.doSelect(sql.toString(), 0, 10000000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String prod202005 = mpcsprodHelper.getSysProdConfig(ClientUserManager.getCurrentUser().getEntryid(), "prod202005");
		// Any match makes agrconno editable, sets agreementflag "1" and locks unitprice to the
		// agreement price.
		if (tableModeldtl != null && tableModeldtl.getRowCount() > 0) {
			columnDisplay.setReadonly(false);
			this.setItemValue(this.getRow(), "agreementflag", "1");
			if (("1").equals(this.getItemValue(getRow(), "agreementflag"))) {
				DBColumnDisplayInfo columnDisplay1 = this
						.getDBColumnDisplayInfo("unitprice");
				columnDisplay1.setReadonly(true);
			}
			// A single match is filled in directly (with its prices and the agreement price type
			// under prod202005); several matches clear the number and prices so the user picks one
			// through the agrconno lookup.
			if (tableModeldtl.getRowCount() == 1) {
				if ("1".equals(prod202005)) {
					this.setItemValue(this.getRow(), "unitprice",tableModeldtl.getItemValue(0, "unitprice"));
					this.setItemValue(this.getRow(), "invprice",tableModeldtl.getItemValue(0, "invprice"));
					this.setItemValue(this.getRow(), "priceopcode", "XYJ");
					this.setItemValue(this.getRow(), "pricename", "协议价");
					this.setItemValue(this.getRow(), "priceid", "3");
				} else {
					this.setItemValue(this.getRow(), "invprice", "");
				}
				this.setItemValue(this.getRow(), "agrconno",tableModeldtl.getItemValue(0, "agrconno"));
				this.setItemValue(this.getRow(), "agrcondtlid",tableModeldtl.getItemValue(0, "agrcondtlid"));
				agrCondDtlIds.add(tableModeldtl.getItemValue(0,"agrcondtlid"));
			} else {
				if ("1".equals(prod202005)) {
					this.setItemValue(this.getRow(), "agrconno","");
					this.setItemValue(this.getRow(), "invprice","");
					this.setItemValue(this.getRow(), "unitprice","");
					this.setItemValue(this.getRow(), "priceopcode", "XYJ");// 自动加入协议价
					this.setItemValue(this.getRow(), "pricename", "协议价");
					this.setItemValue(this.getRow(), "priceid", "3");
				} else {
					this.setItemValue(this.getRow(), "agrconno","");
					this.setItemValue(this.getRow(), "invprice","");
				}
				for (int row = 0; row < tableModeldtl.getRowCount(); row++) {
					agrCondDtlIds.add(tableModeldtl.getItemValue(row,"agrcondtlid"));
				}
			}
		} else {
			columnDisplay.setReadonly(true);
			this.setItemValue(this.getRow(), "agreementflag", "0");
			if (("0").equals(this.getItemValue(getRow(), "agreementflag"))) {
				DBColumnDisplayInfo columnDisplay1 = this.getDBColumnDisplayInfo("unitprice");
				columnDisplay1.setReadonly(false);
			}
			this.setItemValue(this.getRow(), "agrconno", "");
			this.setItemValue(this.getRow(), "agrcondtlid", "");
			this.setItemValue(this.getRow(), "invprice", "");
			this.setItemValue(this.getRow(), "priceopcode", "XYJ");// 自动加入协议价
			this.setItemValue(this.getRow(), "pricename", "协议价");
		}
	}

	/**
	 * 检查新增的详单数据是否都填写了正确的数量，单价
	 * 
	 * @param row
	 * @param dbmodel
	 * @return
	 */
	protected int on_checkrownew(int row, DBTableModel dbmodel) {
		// Checks one row before save: quantity > 0, unit price >= 0, and quantity not above
		// webgoodsqty; the first failure shows the 1-based row (row 0 is reported as row 1) and
		// returns -1.
		System.out.println(dbmodel.getRowCount());
		String qty = this.getItemValue(row, "goodsqty");
		if (qty == null || qty.equals("")
				|| DecimalHelper.toDec(qty).compareTo(DecimalHelper.toDec("0")) <= 0) {
			this.infoMessage("提示", "第" + (row + 1) + "行数量必须大于0!~");
			return -1;
		}
		String unitprice = this.getItemValue(row, "unitprice");
		if (unitprice == null || unitprice.equals("")
				|| DecimalHelper.toDec(unitprice).compareTo(DecimalHelper.toDec("0")) < 0) {
			this.infoMessage("提示", "第" + (row + 1) + "行单价必须大于等于0!~");
			return -1;
		}
		// 数量不能大于网上订单审批数量
		String webgoodsqty = this.getItemValue(row, "webgoodsqty");
		qty = DecimalHelper.trimZero(qty);
		if (webgoodsqty != null && !"".equals(webgoodsqty)) {
			int r = DecimalHelper.comparaDecimal(qty, webgoodsqty);
			if (r > 0) {
				this.infoMessage("提示", "第" + (row + 1) + "行货品数量" + qty
						+ "大于原网上订单审批数量" + webgoodsqty + ",不能保存！");
				return -1;
			}
		}
		return 0;
	}

	// 判断最小销售数量保存提示
	@Override
	public int on_beforesave() {
		DBTableModel tempModel = this.getDBtableModel();
		if (tempModel.getRowCount() <= 0) {
			return super.on_beforesave();
		}
		int rowCount = this.getRowCount();
		boolean tag = false;
		Map tempMap = new HashMap();
		if (rowCount > 0) {
			for (int rows = 0; rows < rowCount; rows++) {
				// Status 3 rows are skipped as deleted.
				if (this.getdbStatus(rows) == 3) { // 删除的行不考虑
					continue;
				}
				// 判断数量和定价
				int ret = this.on_checkrownew(rows, this.dbmodel);
				if (ret == -1) {
					return ret;
				}
				tag = true;
				String key = this.getItemValue(rows, "goodsid");// 获得货品ID
				if (!tempMap.containsKey(key)) {
					// Safe to parse here because on_checkrownew has just rejected empty or
					// non-positive quantities; rows with the same goods are summed, e.g. 4 + 6 =
					// 10.
					tempMap.put(key, Double.parseDouble(this.getItemValue(rows,
							"goodsqty")));
				} else if (tempMap.containsKey(key)) {
					double qty = (Double) tempMap.get(key)
							+ Double.parseDouble(this.getItemValue(rows,
									"goodsqty"));
					tempMap.remove(key);
					tempMap.put(key, qty);
				}
			}
		}
		if (tag) {
			String tips = "";
			String stringHql = "";
			String leastsaleqty = "";
			DBTableModel printflagModel = null;
			// The entry id here comes from the master row's entryid column, not from the
			// Bms_sa_con_mde getter used elsewhere.
			String entryid = mdemodel.getMasterModel().getItemValue(
					mdemodel.getMasterModel().getRow(), "entryid");
			// 查询最小销售数量
			for (Iterator iter = tempMap.keySet().iterator(); iter.hasNext();) {
				String goodsid = (String) iter.next();
				stringHql = "select leastsaleqty from pub_entry_goods t "
						+ " where t.entryid = " + entryid + " and t.goodsid = "
						+ goodsid;
				RemotesqlHelper helper = new RemotesqlHelper();
				try {
					printflagModel = helper.doSelect(stringHql.toString(), 0,
							Integer.MAX_VALUE - 1);
					if (printflagModel.getRowCount() > 0) {
						leastsaleqty = printflagModel.getItemValue(0,
								"leastsaleqty");
						if (leastsaleqty.trim().length() > 0) {
							// The summed Double is turned to text (e.g. "10.0") and divided by the
							// minimum; a total of 10 with minimum 4 leaves 2, so a warning is
							// added.
							String merchant = String.valueOf(DecimalHelper
									.toDec(String.valueOf(tempMap.get(goodsid)))
									.remainder(DecimalHelper.toDec(leastsaleqty)));
							int ii = DecimalHelper.comparaDecimal(merchant,
									"0");
							if (ii > 0) {
								tips += "货品ID为" + goodsid
										+ "的货品没有按照【货品基础数据管理】中设置的最小销售数量（"
										+ leastsaleqty + "）的整数倍进行销售;";
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (tips.trim().length() > 0) {
				tips += "是否继续开单？";
				// Only NO cancels; YES or closing the dialog continues with the parent save check.
				if (JOptionPane.showConfirmDialog(frame, tips, "提示",
						JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
					return -1;
				}
			}
		}
		return super.on_beforesave();
	}

	// 判断产品线授权
	private static String checkFactoryAuthorization(String customId,
			DBTableModel tableModel, int row1) {
		String strs = "";
		DBTableModel printflagModel = null;
		String coltype = ""; // 产品线类型
		String authdocid = ""; // 授权书ID
		String sqletterpro="";
		String factoryid = tableModel.getItemValue(0, "factoryid"); // 生产厂家ID
		String goodsid = tableModel.getItemValue(0, "goodsid"); // 货品ID
		// 是否启用授权信管理
		StringBuffer spconf = new StringBuffer(
				"select t.value\n"
		        +"  from Sys_npbusi_config_v t\n"
		        +" where t.keyword = 'managesqLetter'\n");
		spconf.append("   and t.entryid = ")
		.append(ClientUserManager.getCurrentUser().getEntryid());
		RemotesqlHelper spconfhelper = new RemotesqlHelper();
		try {
			printflagModel = spconfhelper.doSelect(spconf.toString(), 0, 1);
			if ((printflagModel != null) && (printflagModel.getRowCount() > 0)) {
				sqletterpro = printflagModel.getItemValue(0, "value");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Authorization is checked only when the setting reads "1"; a failed setting query leaves
		// it empty and skips the whole check.
		if ("1".equals(sqletterpro)) {
		if (factoryid != null && !"".equals(factoryid)) {
			// Picks the first active sales authorization document for the factory in this entry
			// whose start is not after today and whose end is not before now.
			StringBuffer strBufSQL = new StringBuffer(
					"select *\n"
							+ "  from Factory_author_doc t\n"
							+ " where t.factoryid ="
							+ tableModel.getItemValue(0, "factoryid")
							+ "   and t.entryid = "
							+ ClientUserManager.getCurrentUser().getEntryid()
							+ "   and t.Usestatus =1 and salestype =1 and Sqstartdate <=trunc(sysdate) and  trunc(Sqenddate) >= sysdate ");
			RemotesqlHelper helper = new RemotesqlHelper();
			try {
				printflagModel = helper.doSelect(strBufSQL.toString(), 0, 1);
				if ((printflagModel != null)
						&& (printflagModel.getRowCount() > 0)) {
					coltype = printflagModel.getItemValue(0, "coltype"); // 产品线类别
					authdocid = printflagModel.getItemValue(0, "authdocid"); // 授权书ID
				} else {
					strs = "该生产厂家在该独立单元下没有有效的授权书，不能销售此货品";
					return strs;
				}
				// 取生产商与客户的授权
				StringBuffer strBufSQL1 = new StringBuffer(
						"select * from  Factory_author_customer_dtl where customerid=");
				strBufSQL1.append(customId).append(" and authdocid =").append(
						authdocid);
				RemotesqlHelper helper1 = new RemotesqlHelper();
				printflagModel = helper1.doSelect(strBufSQL1.toString(), 0, 1);
				if ((printflagModel != null)
						&& (printflagModel.getRowCount() > 0)) {
					if ("1".equals(coltype)) {
						StringBuffer strBufSQL2 = new StringBuffer(
								"select * from  Factory_author_goods_dtl where Colvalueid=");
						strBufSQL2.append(goodsid).append(
								" and authdocid =").append(authdocid); // 具体产品线授权目录
						RemotesqlHelper helper2 = new RemotesqlHelper();
						printflagModel = helper2.doSelect(strBufSQL2
								.toString(), 0, 1);
						if ((printflagModel == null)
								|| (printflagModel.getRowCount() <= 0)) {
							strs = "该货品ID：" + goodsid + "没有授权给该客户，不能销售此货品";
						}
					} else if ("2".equals(coltype)) {
						StringBuffer strBufSQL2 = new StringBuffer(
								"select * from  Factory_author_goods_dtl where authmxid= (select varietyid from pub_goods_v where goodsid = ");
						strBufSQL2.append(goodsid).append(
								") and authdocid =").append(authdocid); // 具体产品线授权目录
						RemotesqlHelper helper2 = new RemotesqlHelper();
						printflagModel = helper2.doSelect(strBufSQL2
								.toString(), 0, 1);
						if ((printflagModel == null)
								|| (printflagModel.getRowCount() <= 0)) {
							strs = "该货品ID：" + goodsid + "没有授权给该客户，不能销售此货品";
						}
					} else if ("3".equals(coltype)) {
						StringBuffer strBufSQL2 = new StringBuffer(
								"select * from  Factory_author_goods_dtl where authmxid= (select varietydescid from pub_goods_v where goodsid = ");
						strBufSQL2.append(goodsid).append(
								") and authdocid =").append(authdocid); // 具体产品线授权目录
						RemotesqlHelper helper2 = new RemotesqlHelper();
						printflagModel = helper2.doSelect(strBufSQL2
								.toString(), 0, 1);
						if ((printflagModel == null)
								|| (printflagModel.getRowCount() <= 0)) {
							strs = "该货品ID：" + goodsid + "没有授权给该客户，不能销售此货品";
						}
					}
					// Any other coltype skips the goods-level check, so the customer link alone
					// allows the sale.
					if ("4".equals(coltype)) {
						StringBuffer strBufSQL2 = new StringBuffer(
								"select * from  Factory_author_goods_dtl where authmxid= (select vardesclassid from pub_goods_v where goodsid = ");
						strBufSQL2.append(goodsid).append(
								") and authdocid =").append(authdocid); // 具体产品线授权目录
						RemotesqlHelper helper2 = new RemotesqlHelper();
						printflagModel = helper2.doSelect(strBufSQL2
								.toString(), 0, 1);
						if ((printflagModel == null)
								|| (printflagModel.getRowCount() <= 0)) {
							strs = "该货品ID：" + goodsid + "没有授权给该客户，不能销售此货品";
						}
					}
				} else {
					strs = "该货品生产厂家ID：" + factoryid + "没有授权给该客户，不能销售此货品";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			strs = "没有取到该货品的生产厂家ID";
		}
		}
		return strs;
	}

	@Override
	protected String getEditablecolumns(int rowid) {
		ClientUserManager.getCurrentUser().getEntryid();
		int mrow = mdemodel.getMasterModel().getRow();
		String usestatus = mdemodel.getMasterModel().getItemValue(mrow,"usestatus");
		if ("1".equals(usestatus)) {// 状态为1时才可编辑

			String contype = mdemodel.getMasterModel().getItemValue(mrow,"contype");
			// Order type 3 limits editing to a fixed list; unitprice is added (and made editable)
			// when a price type is set with modifyflag "1", or when modifyflag is empty.
			if ("3".equals(contype)) {// 类型为3时只允许编辑以下列
				String editablecolumns = "goodsuseunit,goodsuseqty,priceopcode,lotmemo,speciallotflag,reqprintquflag,dtlmemo";
				String priceid = getItemValue(rowid, "priceid");
				String modifyFlag = getItemValue(rowid, "modifyflag");
				if (priceid != null && priceid.trim().length() > 0
						&& modifyFlag != null && modifyFlag.trim().length() > 0
						&& "1".equals(modifyFlag)) {
					DBColumnDisplayInfo colinfo = getDBColumnDisplayInfo("unitprice");
					colinfo.setReadonly(false);
					editablecolumns += ",unitprice";
				} else if (modifyFlag == null || "".equals(modifyFlag.trim())) {
					DBColumnDisplayInfo colinfo = getDBColumnDisplayInfo("unitprice");
					colinfo.setReadonly(false);
					editablecolumns += ",unitprice";
				}
				return editablecolumns;
			} else {
				return super.getEditablecolumns(rowid);
			}
		} else {
			return "nothing";
		}
	}
}
