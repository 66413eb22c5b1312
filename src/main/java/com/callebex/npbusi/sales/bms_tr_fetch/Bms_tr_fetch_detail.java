/*
 * Client-side detail grid for a notice form, bound to the bms_tr_fetch_dtl_v view. The master row
 * drives it: the master's company or customer id, its wfusestatus and usestatus, and the entry id
 * from Bms_tr_fetch_mde decide which rows may be added, edited or deleted, which lookup rows are
 * offered, and which price is fetched. Rows come from two places. gensabackdtl copies selected
 * source rows and computes canfetqty as the quantity still available. on_itemvaluechange fills lot
 * details when lotno is typed and fetches a price from the server when goodsid changes.
 * Lot-dependent fields and editable columns follow from lotid, saledtlid and batchid.
 */
package com.callebex.npbusi.sales.bms_tr_fetch;

import java.math.BigDecimal;

import com.callebex.entity.base.Goods;
import com.callebex.entity.client.pub.CompanyOnClient;
import com.callebex.entity.client.pub.LotOnClient;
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
import com.callebex.pubsrv.hov.bms_lot_def_hov.Bms_lot_def_hov;

public class Bms_tr_fetch_detail extends CDetailModel {
	public Bms_tr_fetch_detail(CFrame parent, CMdeModel mdemodel) {
		super(parent, "收货通知细单表 ", mdemodel);
		// canfetqty is computed on the client in gensabackdtl from goodsqty minus backQty, so it
		// is excluded from database column handling and is used only to cap goodsqty in
		// on_itemvaluechange.
		DBColumnDisplayInfo dci = getDBColumnDisplayInfo("canfetqty");
		dci.setDbcolumn(false);
	}

	public String getTablename() {
		return "bms_tr_fetch_dtl_v";
	}

	public String getSaveCommandString() {
		return null;
	}

	/**
	 * Marks every new row as in use, which on_beforemodify and getEditablecolumns require before
	 * the row can be edited.
	 */
	protected int on_new(int row) // 新增时设置使用状态
	{
		setItemValue(row, "usestatus", "1"); // 默认使用
		return super.on_new(row);
	}

	/**
	 * Returns an extra WHERE fragment for the lookup opened on sField; fields not handled here
	 * fall through to the parent's filter.
	 */
	public String getHovOtherWheres(int row, String sField) {
		if (sField.equals("lotno")) {
			String sgoodsid = getItemValue(row, "goodsid");
			if (sgoodsid == null || sgoodsid.length() == 0) {
				infoMessage("提示", "请先选择货品！");
				// 1>2 matches no rows, so the lot lookup opens empty until a goods row is chosen.
				return "1>2";
			}
			return " goodsid=" + sgoodsid;

		} else if (sField.equalsIgnoreCase("opcode")) { // 弹出供应商目录时，添加查询供应商分类限制
			// accflag is wrapped in nvl so rows with a null accflag count as 0 and are kept, then
			// narrowed further by the supply-scope conditions.
			String wheres = "nvl(accflag,0)<>5 ";
			return wheres + getSupplyScopeWheres();
		} else if (sField.equals("priceopcode")) {
			// Price lookups are limited to rows for the master's companyid or rows with no
			// customer, for this goods, for price types with workflag 1, and for the current
			// entry.
			String customid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "companyid");
			String goodsid = getItemValue(row, "goodsid");

			if (goodsid == null || "".equals(goodsid)) {
				infoMessage("提示", "没有选择货品,请通过货品操作码hov回填,否则查不到数据");
				return "1=2";
			} else {
				return "(customid is null or customid = " + customid + ") and goodsid = " + goodsid + " and priceid IN(SELECT priceid FROM pub_price_type WHERE workflag IN(1)) " + "and entryid=" + ((Bms_tr_fetch_mde) mdemodel).getEntryid();
			}
		}
		return super.getHovOtherWheres(row, sField);
	}

	/**
	 * Builds the " and ..." suffix for the opcode lookup from the goods restrictions for the entry
	 * plus the company's limit check with category "4", with company type set to 2.
	 */
	private String getSupplyScopeWheres() {
		int mdmrow = mdemodel.getMasterModel().getRow();
		String entryid = ((Bms_tr_fetch_mde) mdemodel).getEntryid();
		String customid = mdemodel.getMasterModel().getItemValue(mdmrow, "companyid");

		CompanyOnClient coc = new CompanyOnClient(customid);
		coc.setCompanyType(2);
		String wheres = " and " + GSPHelper.getGoodsOtherWheresOnHov(entryid, "pub_goods_dtl_hov_v", "goodsid", true, false);
		try {
			wheres = wheres + coc.sendLimitCheck("4", entryid);

		} catch (Exception e) {
			errorMessage("获取供应商经营范围、类别时错误", e.getMessage());

			// If the limit check fails, the error is shown and an empty string is returned, so the
			// lookup keeps only the accflag condition and drops the goods conditions as well.
			return "";
		}
		return wheres;
	}

	/**
	 * Row validation runs in a fixed order, and the first failing rule shows its message and
	 * returns -1 before the parent's checks run.
	 */
	protected int on_checkrow(int row, DBTableModel ds) {
		String sabackTickSource = "";
		try {
			// If the parameter lookup throws, the value stays "", and the original-document rule
			// below is skipped.
			sabackTickSource = NpbusiDBHelper.getSysParaConfig(ClientUserManager.getCurrentUser().getEntryid(), "sabackticksource");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With sabackticksource set to 1, each row must carry a saledtlid, meaning it was created
		// from a source document by gensabackdtl.
		if (sabackTickSource.equals("1")) { // 销售退货供应申请通知单选择类型为销售单
			String saldid = getItemValue(row, "saledtlid");
			if (saldid == null || saldid.equals("")) {
				infoMessage("提示!", "销退申请必须选原单!");
				return -1;
			}
		}

		// 数量必须>0
		BigDecimal qty_temp = DecimalHelper.toDec(getItemValue(row, "goodsqty"));
		// goodsqty is compared as a decimal, so both 0 and negative values are rejected.
		if (qty_temp.compareTo(DecimalHelper.toDec("0")) <= 0) {
			infoMessage("提示!", " 数量必须大于零!");
			return -1;
		}

		// 如果批次价制定标志为1，【含税批次价】必填
		String batchflag = getItemValue(row, "batchflag"); 
		// batchprice is required only when batchflag is exactly "1".
		if("1".equals(batchflag)){
			String batchprice = getItemValue(row, "batchprice");
			if (batchprice == null || "".equals(batchprice)) {
				infoMessage("提示", "要求制定批次价，含税批次价必填！");
				return -1;
			}
		}
		return super.on_checkrow(row, ds);
	}

	protected int on_beforedel(int row) {
		String sWfusestatus = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "wfusestatus");
		if (sWfusestatus == null)
			sWfusestatus = "";
		// The master's wfusestatus values 1 and 2 block deletion, and a null value is treated as
		// "".
		if (sWfusestatus.equals("1") || sWfusestatus.equals("2")) {
			infoMessage("提示", "送审或审批完成，不能删除!");
			return -1;
		}

		return super.on_beforedel(row);
	}

	/**
	 * Editing needs the row's usestatus to be "1" and the master's wfusestatus to be empty, "0" or
	 * "3".
	 */
	protected int on_beforemodify(int row) {
		String susestatus = getItemValue(row, "usestatus"); // 状态
		if (!susestatus.equals("1"))
			return -1;
		String sWfusestatus = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "wfusestatus"); // 审批状态
		if (!("".equals(sWfusestatus) || "0".equals(sWfusestatus) || "3".equals(sWfusestatus))) // 送审后不能编辑
			return -1;
		return super.on_beforemodify(row);
	}

	/**
	 * 生成收货通知单细单
	 *
	 * @param row
	 * @param ds
	 */
	public void gensabackdtl(int[] row, DBTableModel ds)
	{
		// Appends one detail row per index in row, each copied from that index in ds; the source
		// grid ds must carry the columns read below, including backQty and salesdtlid.
		DBTableModel newdbmodel = getDBtableModel(); // 明细dbmodel
		int k = row.length;
		for (int i = 0; i < k; i++) {
			// The row count before appendRow is the index of the newly appended row.
			int m = newdbmodel.getRowCount();

			newdbmodel.appendRow(); // 新增一条货品明细
			// 从商品批号维护档中获取商品有效期、生产批号、生产日期中数据
			RemotesqlHelper dbHelper = new RemotesqlHelper();
			// Looks up the lot's dates and document numbers by the source lotid, reading at most
			// one row.
			String sql_lotno = "select proddate,invaliddate,killlotno,killdate,approvedocno," + "checkno" + "        from bms_lot_def where lotid = " + ds.getItemValue(row[i], "lotid");
			DBTableModel dbLotno = null;
			try {
				dbLotno = dbHelper.doSelect(sql_lotno, 0, 1);
				if (dbLotno.getRowCount() > 0) { // 如果已经有
					newdbmodel.setItemValue(m, "proddate", dbLotno.getItemValue(0, "proddate"));
					newdbmodel.setItemValue(m, "lotinvaliddate", dbLotno.getItemValue(0, "invaliddate"));
					newdbmodel.setItemValue(m, "killlotno", dbLotno.getItemValue(0, "killlotno"));
					newdbmodel.setItemValue(m, "killdate", dbLotno.getItemValue(0, "killdate"));
					newdbmodel.setItemValue(m, "approvedocno", dbLotno.getItemValue(0, "approvedocno"));
					newdbmodel.setItemValue(m, "checkno", dbLotno.getItemValue(0, "checkno"));
				}

			} catch (Exception e) {
				// A failed lot query is only printed, and the new row is still filled from ds but
				// with its lot-date fields left unset.
				e.printStackTrace();
			}

			newdbmodel.setItemValue(m, "opcode", ds.getItemValue(row[i], "opcode"));
			newdbmodel.setItemValue(m, "goodsno", ds.getItemValue(row[i], "goodsno"));
			newdbmodel.setItemValue(m, "goodsname", ds.getItemValue(row[i], "goodsname"));
			newdbmodel.setItemValue(m, "currencyname", ds.getItemValue(row[i], "currencyname"));
			newdbmodel.setItemValue(m, "goodsunit", ds.getItemValue(row[i], "goodsunit"));
			newdbmodel.setItemValue(m, "goodstype", ds.getItemValue(row[i], "goodstype"));
			newdbmodel.setItemValue(m, "prodarea", ds.getItemValue(row[i], "prodarea"));
			newdbmodel.setItemValue(m, "factoryname", ds.getItemValue(row[i], "factoryname"));
			newdbmodel.setItemValue(m, "packname", ds.getItemValue(row[i], "packname"));
			newdbmodel.setItemValue(m, "packsize", ds.getItemValue(row[i], "packsize"));
			newdbmodel.setItemValue(m, "goodsqty1", ds.getItemValue(row[i], "goodsqty"));
			newdbmodel.setItemValue(m, "usestatus", "1"); // 使用状态
			newdbmodel.setItemValue(m, "batchno", ds.getItemValue(row[i], "batchno"));
			newdbmodel.setItemValue(m, "lotno", ds.getItemValue(row[i], "lotno")); // 生产批号
			newdbmodel.setItemValue(m, "goodsstatusid", ds.getItemValue(row[i], "goodsstatusid")); // 状态
			newdbmodel.setItemValue(m, "dtlmemo", ds.getItemValue(row[i], "dtlmemo"));
			newdbmodel.setItemValue(m, "goodsid", ds.getItemValue(row[i], "goodsid")); // 货品
			newdbmodel.setItemValue(m, "factoryid", ds.getItemValue(row[i], "factoryid")); // 生产厂家
			newdbmodel.setItemValue(m, "goodsdtlid", ds.getItemValue(row[i], "goodsdtlid")); // 货品明细
			newdbmodel.setItemValue(m, "batchid", ds.getItemValue(row[i], "batchid")); // 批次
			newdbmodel.setItemValue(m, "lotid", ds.getItemValue(row[i], "lotid")); // LOTID
			// The source column is salesdtlid, while the detail column is saledtlid; on_checkrow
			// and getEditablecolumns read saledtlid.
			newdbmodel.setItemValue(m, "saledtlid", ds.getItemValue(row[i], "salesdtlid")); // 销售明细号
			newdbmodel.setItemValue(m, "iodtlid", ds.getItemValue(row[i], "iodtlid")); // 销售出库明细号
			// 处理带出的价格信息
			newdbmodel.setItemValue(m, "priceid", ds.getItemValue(row[i], "priceid")); // 价格名称ID
			newdbmodel.setItemValue(m, "priceopcode", ds.getItemValue(row[i], "priceopcode")); // 价格类型操作码
			newdbmodel.setItemValue(m, "pricename", ds.getItemValue(row[i], "pricename")); // 价格名称
			newdbmodel.setItemValue(m, "unitprice", ds.getItemValue(row[i], "unitprice")); // 含税单价
			// 带出时间控制价格信息
			newdbmodel.setItemValue(m, "timepriceid", ds.getItemValue(row[i], "timepriceid")); // ID
			newdbmodel.setItemValue(m, "timeprice", ds.getItemValue(row[i], "timeprice")); // 含税单价
			newdbmodel.setItemValue(m, "timepricename", ds.getItemValue(row[i], "timepricename")); // 价格名称
			// 填充原单日期
			newdbmodel.setItemValue(m, "oldcredate", ds.getItemValue(row[i], "credate"));

			// Remaining quantity equals sold quantity minus the quantity already returned, to 6
			// decimal places; for example goodsqty 10 with backQty 3 gives 7 for both canfetqty
			// and goodsqty.
			String qty = DecimalHelper.sub(ds.getItemValue(row[i], "goodsqty"), ds.getItemValue(row[i], "backQty"), 6);
			newdbmodel.setItemValue(m, "canfetqty", qty); // 可通知数量
			newdbmodel.setItemValue(m, "goodsqty", qty); // 通知数量
		}
		// Raised once after the loop, so the view refreshes a single time for the whole batch of
		// rows.
		tableChanged(); // 通知数据模型该表内部数据已发生改变

	}

	/*
	 * 参数变化监听
	 * @see com.callebex.np.gui.mde.CDetailModel#on_itemvaluechange(int, java.lang.String, java.lang.String)
	 */
	protected void on_itemvaluechange(int idx, String key, String newvalue) {
		// Any change to lotno first clears the lot fields, so details from a previous lot never
		// remain on the row.
		if ("lotno".equals(key)) {// 批号录入时，检测有效期、批准文号，杀菌批号、生产日期
			String goodsid = getItemValue(idx, "goodsid");
			// A blank lot number only clears the lot fields and passes the change to the parent.
			if (newvalue == null || "".equals(newvalue) || newvalue.length() == 0) {
				setItemValue(idx, "lotid", "");
				setItemValue(idx, "proddate", "");
				setItemValue(idx, "lotinvaliddate", "");
				setItemValue(idx, "approvedocno", "");
				setItemValue(idx, "killlotno", "");
				setItemValue(idx, "killdate", "");
				setItemValue(idx, "printset", "");
				setItemValue(idx, "checkno", "");
				setItemValue(idx, "synchronizedapprovetogoods", "");
				super.on_itemvaluechange(idx, key, newvalue);
				return;
			} else {
				if (goodsid == null || "".equals(goodsid)) {
					infoMessage("提示", "请先选择货品");
					setItemValue(idx, "lotno", "");
					super.on_itemvaluechange(idx, key, newvalue);
					return;
				} else { // 此时货品已选择，批号已录入
					// The count is read from the detail model's current row, not from idx, and is
					// "" if the query fails.
					String batchcnt = getBatchNoCount(newvalue);
					
					setItemValue(idx, "lotid", "");
					setItemValue(idx, "proddate", "");
					setItemValue(idx, "lotinvaliddate", "");
					setItemValue(idx, "approvedocno", "");
					setItemValue(idx, "killlotno", "");
					setItemValue(idx, "killdate", "");
					setItemValue(idx, "printset", "");
					setItemValue(idx, "checkno", "");
					setItemValue(idx, "synchronizedapprovetogoods", "");
					
					// A count of "0" means the lot is new: dates come from LotOnClient's automatic
					// generation, killdate is set to the server date, and lotid stays empty.
					if ("0".equals(batchcnt)) {// 此时新增批号
						LotOnClient lotonclient = new LotOnClient(null, newvalue, goodsid);
						//看是否需要自动产生有效期和生产日期
						lotonclient.autoGenProdAndInvalidDate();
						
						setItemValue(idx, "proddate", lotonclient.getProdDate());
						setItemValue(idx, "lotinvaliddate", lotonclient.getInvalidDate());
						setItemValue(idx, "killdate", NpbusiDBHelper.getSysdate());
						setItemValue(idx, "lotid", "");
					} else { // 调用批号hov，选择批号建单据
						Bms_lot_def_hov lothov = new Bms_lot_def_hov();
						String where = "";
						// A single quote is doubled so the typed value stays inside the SQL
						// literal; because LIKE is used, % and _ in the input act as wildcards.
						// Input of only spaces falls to the trim(lotno) is null branch.
						if(newvalue!=null && !newvalue.trim().isEmpty()){
							where = " and lotno like '"+ newvalue.replace("'", "''") +"'";
						}else{
							where = " and trim(lotno) is null";
						}
						// Any non-zero or failed count opens the lot dialog filtered to this
						// goods, and the first returned row supplies every lot field, lotno
						// included.
						DBTableModel lothovresult = lothov.showDialog(frame, "选择批号", "", "", "goodsid = " + goodsid + where);
						// A cancelled dialog leaves the lot fields cleared, moves focus back to
						// lotno and returns without calling the parent handler.
						if(lothovresult == null) {
							setFocus("lotno");
							return;
						}
						setItemValue(idx, "lotno", lothovresult.getItemValue(0, "lotno"));
						setItemValue(idx, "lotid", lothovresult.getItemValue(0, "lotid"));
						setItemValue(idx, "lotinvaliddate", lothovresult.getItemValue(0, "invaliddate"));
						setItemValue(idx, "proddate", lothovresult.getItemValue(0, "proddate"));
						setItemValue(idx, "approvedocno", lothovresult.getItemValue(0, "approvedocno"));
						setItemValue(idx, "checkno", lothovresult.getItemValue(0, "checkno"));
						setItemValue(idx, "killdate", lothovresult.getItemValue(0, "killdate"));
						setItemValue(idx, "killlotno", lothovresult.getItemValue(0, "killlotno"));
						setItemValue(idx, "printset", lothovresult.getItemValue(0, "printset"));
					}
				}
			}
		}
		// A goodsqty above canfetqty is cleared, for example 8 when canfetqty is 7, and the method
		// returns before the parent handler. When canfetqty is empty, the quantity is not capped.
		if (key.equals("goodsqty") && !newvalue.equals("")) { // 如发生数量变化，检测通知数量是否超过可通知数量。
			String qty = getItemValue(idx, "canfetqty");
			if (qty == null)
				qty = "";
			if ((!qty.equals("")) && (!"".equals(qty))) {
				if (DecimalHelper.toDec(newvalue).compareTo(DecimalHelper.toDec(qty)) > 0) {
					setItemValue(idx, key, "");
					infoMessage("提示！", "通知数量不能超过可退数量！");
					return;
				}
			}
		}
		// Changing goodsid sends a server request with the master's customid, the goods id and the
		// entry id, and takes the price from the first returned row.
		if(key.equals("goodsid")){   //取价，主单客户ID和货品ID
			int irow=idx;
			int masterrow=mdemodel.getMasterModel().getRow();
			String customid=mdemodel.getMasterModel().getItemValue(masterrow, "customid");
			String goodsid = getItemValue(irow, "goodsid");	
			DBTableModel result = null;//后台返回的价格数据
			ClientRequest request=new ClientRequest();
			StringCommand stringcmd1=new StringCommand("根据取价逻辑自动提取价格信息");
			ParamCommand paramcmd=new ParamCommand();
			paramcmd.addParam("customid", customid);
			paramcmd.addParam("goodsid", goodsid);
			paramcmd.addParam("entryid", ((Bms_tr_fetch_mde) mdemodel).getEntryid());
			request.addCommand(stringcmd1);
			request.addCommand(paramcmd);
			ServerResponse response = null;
			try {
				//返回后台处理好的数据
				response = SendHelper.sendRequest(request); 
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage("取价错误", e.getMessage());
				// When the request fails, the error is shown, the lot fields are cleared, the
				// parent is notified, and the existing price fields are kept.
				setItemValue(idx, "lotno",""); //取价后清空批号
				setItemValue(idx, "lotid",""); //取价后清空批号ID
				super.on_itemvaluechange(idx, key, newvalue);
				return;
			}	
			StringCommand cmd1 = (StringCommand) response.commandAt(0);
			// Only a reply whose first command starts with +OK and whose second command is a
			// DataCommand yields price data; any other reply leaves the price fields untouched.
			boolean bFlag = cmd1.getString().startsWith("+OK");
			if (bFlag ){
				if (response.commandAt(1) instanceof DataCommand) {
					DataCommand dcmd = (DataCommand) response.commandAt(1);  //后台返回的cmd
					result = dcmd.getDbmodel();
				} else if (response.commandAt(1) instanceof StringCommand) {
					StringCommand scmd = (StringCommand) response.commandAt(1);
				}
			}
			if (result!=null&&result.getRowCount()>0) {
				String price = result.getItemValue(0, "price");
				this.setItemValue(irow, "priceid", result.getItemValue(0, "priceid")); // ID
				this.setItemValue(irow, "priceopcode", result.getItemValue(0, "priceopcode")); // 价格类型操作码
				this.setItemValue(irow, "pricename", result.getItemValue(0, "pricename")); // 价格名称		
				this.setItemValue(irow, "unitprice", price); // 含税单价	
			}
			// The lot is cleared after every price fetch, because a lot chosen for the old goods
			// no longer applies.
			setItemValue(idx, "lotno",""); //取价后清空批号
			setItemValue(idx, "lotid",""); //取价后清空批号ID
		}
		super.on_itemvaluechange(idx, key, newvalue);
	}

	/**
	 * A new row is refused when the master has any wfusestatus, when the master's usestatus is not
	 * "2", when the original-document rule applies, or when the master row's dbStatus is 3.
	 */
	protected int on_beforeNew() {
		// 主单提交状态 状态不为空不能新增
		String sWfusestatus = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "wfusestatus");
		if (!sWfusestatus.equals(""))
			return -1;
		String sCheckStatus = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "usestatus");
		if (!sCheckStatus.equals("2")) // 主单
			return -1;
		
		String sabackTickSource = "";
		try {
			sabackTickSource = NpbusiDBHelper.getSysParaConfig(ClientUserManager.getCurrentUser().getEntryid(), "sabackticksource");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Under this setting, rows can be added only through gensabackdtl, so a manual add always
		// shows the message and is refused.
		if (sabackTickSource.equals("1")) { // 销售退货供应申请通知单选择类型为销售单
			infoMessage("提示!", "销退申请必须选原单!");
			return -1;
		}
		// 删除状态
		int dbStatus = mdemodel.getMasterModel().getdbStatus(mdemodel.getMasterModel().getRow());
		if (dbStatus == 3) {
			infoMessage("提示!", "总单为删除状态不能新增细单!");
			return -1;
		}
		return super.on_beforeNew();
	}
	
	/**
	 * 查询批号存在数
	 *
	 * @param newvalue
	 * @return String 记录数
	 */
	protected String getBatchNoCount(String newvalue){
		// Counts bms_lot_def rows for the current detail row's goodsid whose lotno matches
		// newvalue. Returns the first cell as text, or "" when the query throws or returns no row.
		int irow = mdemodel.getDetailModel().getRow();
        String goodsid = mdemodel.getDetailModel().getItemValue(irow, "goodsid");
        String cnt = "";
        DBTableModel dl = null;
        String sqlcnt = "select count(1) from bms_lot_def where goodsid=" + goodsid;
        String where = "";
		if(newvalue!=null && !newvalue.trim().isEmpty()){
			where = " and lotno like '"+ newvalue.replace("'", "''") +"'";
		}else{
			where = " and trim(lotno) is null";
		}
		sqlcnt += where;
	    RemotesqlHelper dbHelper = new RemotesqlHelper();
	    try {
	        dl = dbHelper.doSelect(sqlcnt, 0, 1);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    if (dl != null && dl.getRowCount() > 0) {
	        cnt = dl.getItemValue(0, 0);
	    }
	    return cnt;
	}

	/**
	 * Returns "nothing" for a locked row, or else a comma-separated list of editable columns. The
	 * master must have an empty wfusestatus and a usestatus of "2", and the row's usestatus must
	 * be "1"; a null status passes.
	 */
	protected String getEditablecolumns(int i) {
		// 主单提交状态 状态不为空不能编辑
		String sWfusestatus = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "wfusestatus");
		if (sWfusestatus == null)
			sWfusestatus = "";
		if (!sWfusestatus.equals(""))
			return "nothing";
		// 主单状态
		String sStatus = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "usestatus");
		if (sStatus != null)
			if (!sStatus.equals("2")) // 主单
				return "nothing";
		// 细单状态
		String sDtlStatus = getItemValue(i, "usestatus");
		if (sDtlStatus != null)
			if (!sDtlStatus.equals("1")) // 细单
				return "nothing";

		String saledtlid = getItemValue(i, "saledtlid");
		if (saledtlid == null)
			saledtlid = "";
		// Column choice depends on lotid, then saledtlid, then batchid. For example, a row with a
		// lotid but no batchid also allows supplyname to be edited.
		if (!(mdemodel.getDetailModel().getItemValue(i, "lotid") == null) && !("".equals(mdemodel.getDetailModel().getItemValue(i, "lotid")))) {
			String batchid = getItemValue(i, "batchid");
			if ((batchid != null) && !"".equals(batchid)) {
				return "lotno,opcode,priceopcode,pricename,unitprice,goodsqty,batchflag,batchprice,dtlmemo";// 有批号，有批次ID
			} else {
				return "lotno,opcode,priceopcode,pricename,unitprice,goodsqty,batchflag,batchprice,dtlmemo,supplyname";// 有批号，无批次ID
			}
		} else {
			// Rows taken from a source document without a lot allow only price, quantity and memo,
			// plus the batch price fields when no batchid is set.
			if (!"".equals(saledtlid)) { // 有原单，无批号
				String batchid = getItemValue(i, "batchid");
				if ((batchid != null) && !"".equals(batchid)) {
					return "priceopcode,unitprice,goodsqty,dtlmemo";// 有原单，无批号，有批次ID
				} else {
					return "priceopcode,unitprice,goodsqty,dtlmemo,batchflag,batchprice";// 有原单，无批号，无批次ID
				}
			} else { // 无原单，无批号，可编辑lotno
				String batchid = getItemValue(i, "batchid");
				if ((batchid != null) && !"".equals(batchid)) {
					return "opcode,goodsqty,priceopcode,unitprice,lotno,dtlmemo,lotinvaliddate,approvedocno,checkno,killlotno,killdate,synchronizedapprovetogoods";// 无原单，无批号，有批次ID
				} else {
					return "opcode,goodsqty,priceopcode,unitprice,lotno,dtlmemo,batchflag,batchprice,proddate,lotinvaliddate,approvedocno,checkno,killlotno,killdate,synchronizedapprovetogoods,supplyname";// 无原单，无批号，无批次ID
				}
			}
		}
	}
	
	/**
	 * When the lookup returns at least one row and the field is opcode, the selected goods must
	 * pass the master company's limit check with category "4" before the parent applies the
	 * selection.
	 */
	public int on_hov(int row, String field, DBTableModel ds2)
	  {
	    if ((ds2!=null)&&(ds2.getRowCount()!=0)){
	      if (field.equals("opcode")) {
	    	String ngoodsid =ds2.getItemValue(0, "goodsid");  
	  		Bms_tr_fetch_detail backlimitcls = this;
	  		int m = backlimitcls.mdemodel.getMasterModel().getRow();
	  		CompanyOnClient ct = new CompanyOnClient(
	  				backlimitcls.mdemodel.getMasterModel().getItemValue(m, "companyid"));
	  		if(!ct.sentLimitCheck("4", ((Bms_tr_fetch_mde)backlimitcls.mdemodel).getEntryid(), new Goods(ngoodsid)))
	  			return 0;
	      }	
	      return super.on_hov(row, field, ds2);
	  }
	     
	    // An empty or null lookup result returns 0 without calling the parent, so the row is left
	    // unchanged.
	    return 0;
	  }

}
