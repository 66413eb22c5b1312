/*
 * Header grid of the sales-return request screen, reading bms_tr_fetch_doc_v limited to the
 * current user's entry and fetchtype 2. It fills defaults on new rows and narrows each lookup
 * (HOV) query by the chosen company. When a company is picked, it fetches that company's salesman,
 * settlement defaults and delivery address, and opens a picker dialog when more than one candidate
 * exists. The delivery method decides which of the logistics point and self-pick point fields can
 * be edited; on_hov hands self-pickup to on_itemvaluechange. Toolbar buttons send their command
 * strings to the shared MDE model, and header editability depends on status and on whether detail
 * rows exist.
 */
package com.callebex.npbusi.sales.bms_tr_fetch;

import com.callebex.entity.client.pub.CompanyOnClient;
import com.callebex.gsp.service.GSPHelper;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.UserManager;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.tbar.TButton;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.hov.bms_sa_selfpkaddress.Bms_sa_selfpkaddress_hov;
import com.callebex.pubsrv.hov.bms_tr_pos_hov.Bms_tr_pos_hov;
import com.callebex.pubsrv.wmsservice.WmsHelper;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JToolBar;

// Referenced classes of package com.callebex.npbusi.sales.bms_tr_fetch:
//            Bms_tr_fetch_mde, Zx_pub_custom_to_saler_hov

public class Bms_tr_fetch_master extends CMasterModel {

	public Bms_tr_fetch_master(CFrame frame, CMdeModel mdemodel) {
		super(frame,"销退申请总单表",mdemodel);
	}

	public String getTablename() {
		return "bms_tr_fetch_doc_v";
	}

	public String getSaveCommandString() {
		return null;
	}
	/**
	 * Fixed filter on the master query: only documents of the current user's entry with fetchtype
	 * 2, the same fetchtype that on_new writes, so a newly created row still matches the filter.
	 */
	protected String getOtherWheres()
	{
		String retstring = null;
		retstring ="entryid="+ClientUserManager.getCurrentUser().getEntryid()+" and fetchtype = 2";
		return retstring;
	}
	/**
	 * Builds the extra where clause for each lookup column from the row's companyid and the user's
	 * entryid. Returning "1>2" gives a condition that is always false, so the lookup lists nothing
	 * after the user has been told to pick a company first. Columns not matched here fall through
	 * to the base class.
	 */
	public String getHovOtherWheres(int row,String colname)
	{
		String keyid = ClientUserManager.getCurrentUser().getEntryid();   //KEYID
		if(colname.equals("storageopcode"))
			return super.getHovOtherWheres(row,colname);
		if (colname.equals("agentopcode")) {
			String companyid = this.getItemValue(row, "companyid");
			if (companyid == null || companyid.equals("")){
				this.infoMessage("提示！","请选择相关单位！");
				return " 1>2";			
			}
			else {
				// Type-2 agents of the chosen company that are either shared (null entryid) or
				// belong to this entry; for example, companyid 15 and entry 3 give " type=2 and
				// companyid=15 and (entryid is null or entryid=3)".
				return " type=2 and companyid="+companyid+" and (entryid is null or entryid="
						+keyid+")";
			}
		}
		if(colname.equals("saleropcode"))
		{
			String customid=this.getItemValue(row,"companyid");
			if(customid==null||customid.equals(""))
			{
				this.infoMessage("提示！","请选择相关单位！");
				return " 1>2";	
			}
			else {
		  		// Salesmen are matched on customid, which here takes the header's companyid value.
		  		return " customid = "+customid+" and entryid="+keyid;
			}
		}		
		if(colname.equals("agentid"))
		{
			return " type=2 and (entryid is null or entryid="+keyid+")";		
		}
		// Logistics points are limited to tranpostype 1 of the chosen company.
		if(colname.equals("trposopcode")){
			String companyid = this.getItemValue(row, "companyid");
			if (companyid!=null&&!companyid.equals("")){
				return "tranpostype = 1 and companyid = " + companyid;
			}else {
				this.infoMessage("提示", "请先录入来货单位！");
				return "1>2";
			}
		}
		// Company lookup conditions come from GSPHelper, keyed on the entry and the customid
		// column of pub_customer_v.
		if ("companyopcode".equals(colname)) {
			return GSPHelper.getCustomOtherWheresOnHov(keyid,
					"pub_customer_v", "customid", true,true);
		}
		return super.getHovOtherWheres(row,colname);
	}
	
/**
 * Defaults for a new header: creation date from the server, usestatus 2, fetchtype 2, comefrom 4,
 * the current user as input man, and the entry id and name held by the MDE model.
 */
protected int on_new(int row){
	setItemValue(row, "credate", NpbusiDBHelper.getSysdate());
	setItemValue(row, "usestatus", "2");
	setItemValue(row, "fetchtype", "2");
	setItemValue(row, "comefrom", "4");
	setItemValue(row, "inputmanid", ClientUserManager.getCurrentUser().getUserid());
	setItemValue(row, "inputmanname", ClientUserManager.getCurrentUser().getUsername());
	setItemValue(row, "entryid", ((Bms_tr_fetch_mde) this.mdemodel).getEntryid());
	setItemValue(row, "entryname", ((Bms_tr_fetch_mde) this.mdemodel).getEntryname());
	return super.on_new(row);
}
    /**
     * Builds the second toolbar. It holds a button that generates details from an original sales
     * order, then confirm, undo-confirm, stop and cancel buttons. A logistics-notice button is
     * added only when WmsHelper accepts the entry. Separators only add spacing between buttons.
     */
    protected JPanel createSecondtoolbar()
    {   CToolbar toolbar = new CToolbar();
        JPanel menubtnpanel = new JPanel();
        menubtnpanel.setLayout(new BorderLayout());
        String NAME0 = "选择原销售单生成明细(G)";
        String CMD    = "选择原销售单生成明细";       
        String TIP    = "选择原销售单生成明细";       
        toolbar.add(createToolButton(NAME0,TIP,CMD,KeyEvent.VK_G));
        
        toolbar.add(new JToolBar.Separator());
        toolbar.add(new JToolBar.Separator());
        toolbar.add(new JToolBar.Separator());
        toolbar.add(new JToolBar.Separator());        
        toolbar.add(new JToolBar.Separator());
        toolbar.add(new JToolBar.Separator());
        String NAME1 = "确定(C)";
		String COMMAND1 = "确定";
		String TOOLTIP1 = "确定";
		// From here on, mnemonics are passed as raw int key codes instead of KeyEvent constants.
		toolbar.add(createToolButton(NAME1, TOOLTIP1, COMMAND1, 67));
        toolbar.add(new JToolBar.Separator());
		toolbar.add(new JToolBar.Separator());
		String NAME3 = "回退确定(B)";
		String COMMAND3 = "回退确定";
		String TOOLTIP3 = "回退确定";
		toolbar.add(createToolButton(NAME3, TOOLTIP3, COMMAND3, 66));
		toolbar.add(new JToolBar.Separator());
		toolbar.add(new JToolBar.Separator());
		String NAME4 = "中止(T)";
		String COMMAND4  = "中止";
		String TOOLTIP4 = "中止";
		toolbar.add(createToolButton(NAME4, TOOLTIP4, COMMAND4, 84));
		toolbar.add(new JToolBar.Separator());		
		toolbar.add(new JToolBar.Separator());
		String NAME5 = "作废(I)";
		String COMMAND5  = "作废";
		String TOOLTIP5 = "作废";
		toolbar.add(createToolButton(NAME5, TOOLTIP5, COMMAND5, 73));	
		toolbar.add(new JToolBar.Separator());
		toolbar.add(new JToolBar.Separator());
		// The logistics-notice button, and so its command, exists only when the current user's
		// entry passes WmsHelper.checkConfig.
		if (WmsHelper.checkConfig(UserManager.getCurrentUser()
				.getEntryid())) {
			String NAME6 = "下传物流通知(R)";
			String COMMAND6  = "下传物流通知";
			String TOOLTIP6 = "下传物流通知";
			toolbar.add(createToolButton(NAME6, TOOLTIP6, COMMAND6, 82));	
			toolbar.add(new JToolBar.Separator());
			toolbar.add(new JToolBar.Separator());
		}
		// The toolbar background is copied from component 0, which always exists because the
		// generate-details button is added first.
		toolbar.setBackground(toolbar.getComponent(0).getBackground());
        menubtnpanel.add(toolbar);
        return menubtnpanel;
    }
    /**
     * Each button registers the MDE model as its ActionListener, so the command string set here is
     * what reaches the model's action handler. setFocusable(false) stops a click from taking
     * keyboard focus away from the grid.
     */
    private TButton createToolButton(String text, String tooltip,
			String command, int mnemonic){
		TButton button = new TButton(text);
		button.setToolTipText(tooltip);
		button.setActionCommand(command);
		button.addActionListener(this.mdemodel);
		button.setMnemonic(mnemonic);
		button.setFocusable(false);
		return button;
	}

	/**
	 * For the company column, work runs in this order: license check, agent reset, salesman,
	 * customer defaults, then delivery address. Other columns go straight to the base class. An
	 * early return of 0 or -1 skips super.on_hov, and values already set on the row before it stay
	 * as written.
	 */
	public int on_hov(int row,String coldid,DBTableModel dbTableModel){
		String entryid = ((Bms_tr_fetch_mde)mdemodel).getEntryid();
		if(coldid.equals("companyopcode")){
			//检查企业执照
			if(!checkCompanyLicense(dbTableModel)){
				return 0;
			}
			// A new company clears the agent chosen for the previous one, because agent lookups
			// are filtered by companyid.
			String agentid = this.getItemValue(row,"agentid");
			if ((agentid!=null)&&(agentid.length()>0)){
				setItemValue(row, "agentid", "");
				setItemValue(row, "agentopcode", "");
				setItemValue(row, "agentname", "");
			} 
			//查询是否有维护业务员
			//1.如果有一个业务员，则该业务员业务信息自动填写到总单上
			//2.如果有多个业务员，则弹出查看页面
			//3.没有则提示，不能保存
			String customid = dbTableModel.getItemValue(0, "customid");
			//先查询是否有业务员
			if(customid==null){
				return -1;
			}else {
				if(customid.equals("")){
					return -1;
				}
			}
			RemotesqlHelper sqlHelper = new RemotesqlHelper();
			DBTableModel dbTableModel_saler = null;
			// Reads up to 10 salesmen linked to the customer within this entry. The customid comes
			// from row 0 of the lookup result, and a null or empty value has already returned -1.
			// A query exception is only printed and leaves the model null, which is then handled
			// as no salesman.
			String sql = "select * from zx_pub_custom_to_saler_v where customid="+customid+" and entryid="+entryid;
			try{
				dbTableModel_saler = sqlHelper.doSelect(sql,0,10);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			// With no salesman, the customer and salesman fields below are blanked and -1 is
			// returned.
			if(dbTableModel_saler==null || dbTableModel_saler.getRowCount()<=0){
			  	this.infoMessage("提示","没有业务员，不可录入总单！");
			  	setItemValue(row,"customopcode","");
			  	setItemValue(row,"customid","");
			  	setItemValue(row,"saleropcode","");
			  	setItemValue(row,"salesdeptname","");
			  	setItemValue(row,"salerid","");		
			  	setItemValue(row,"salesdeptid","");
			  	setItemValue(row,"salername","");				  		
			  	setItemValue(row,"customname","");
			  	return -1;
			}
			else if(dbTableModel_saler.getRowCount()==1) 
			{
			  	String salerdeptid = dbTableModel_saler.getItemValue(0,"salerdeptid");
				String salerid     = dbTableModel_saler.getItemValue(0,"salerid");
				String saleropcode = dbTableModel_saler.getItemValue(0,"saleropcode");
				String salername   = dbTableModel_saler.getItemValue(0,"salername");
				String salerdeptname = dbTableModel_saler.getItemValue(0,"salerdeptname");
				// When the mapping has no department, it is taken from the salesman's
				// pub_employee_v record; if that lookup fails or finds nothing, the department
				// stays empty.
				if(salerdeptid==null||"".equals(salerdeptid))
				{
					String msql = "select * from pub_employee_v where employeeid="+salerid;
					DBTableModel deptModel = null;
					try{
						deptModel = sqlHelper.doSelect(msql,0,1);
					}catch(Exception e){
						e.printStackTrace();
					}
					if(deptModel!=null && deptModel.getRowCount()>0){
						salerdeptid = deptModel.getItemValue(0,"deptid");
						salerdeptname = deptModel.getItemValue(0,"deptname");
					}
				}
				setItemValue(row,"salerid",salerid);
				setItemValue(row,"saleropcode",saleropcode);
				setItemValue(row,"salername",salername);
				setItemValue(row,"salesdeptname",salerdeptname);
				setItemValue(row,"salesdeptid",salerdeptid);
			}
			//多个业务员时
			else {
			  	
			  	// With several salesmen, a picker limited to this customer and entry is shown.
			  	// Cancelling (null result) clears the salesman fields instead of keeping the old
			  	// ones.
			  	Zx_pub_custom_to_saler_hov hov = new Zx_pub_custom_to_saler_hov(true);
			  	String where = "customid = "+customid+" and entryid="+entryid;
			  	hov.setOtherwheres(where);
			  	DBTableModel curmodel = hov.showDialog(frame,"");
			  	if(curmodel==null){
					setItemValue(row,"salerid","");
					setItemValue(row,"saleropcode","");
					setItemValue(row,"salername","");
					setItemValue(row,"salesdeptname","");
					setItemValue(row,"salesdeptid","");
				}else {
					String salerid = curmodel.getItemValue(0,"salerid");
					String saleropcode = curmodel.getItemValue(0,"saleropcode");
					String salername =curmodel.getItemValue(0,"salername");
					String salersdeptname = curmodel.getItemValue(0,"salerdeptname");
					String salerdeptid = curmodel.getItemValue(0,"salerdeptid");
					setItemValue(row,"salerid",salerid);
					setItemValue(row,"saleropcode",saleropcode);
					setItemValue(row,"salername",salername);
					setItemValue(row,"salesdeptname",salersdeptname);
					setItemValue(row,"salesdeptid",salerdeptid);
				}
			}
			 //根据客户获取收款方式，送货方式，低价标志
			String delivermethod="1";
			DBTableModel custominfoTableModel;
			// With no customer definition row, delivermethod keeps its default "1" and only that
			// value is written. Otherwise the definition's settlement type, delivery method and
			// low-price flag are copied, and its delivermethod, which may be null or another code,
			// decides the branch below.
			custominfoTableModel = NpbusiDBHelper.getCustomDefinfo(entryid, customid);
			if(custominfoTableModel!=null&&custominfoTableModel.getRowCount()>0){
				delivermethod = custominfoTableModel.getItemValue(0, "delivermethod");
				String settletypeid = custominfoTableModel.getItemValue(0, "settletypeid"); 
				String lowpriceflag = custominfoTableModel.getItemValue(0, "lowpriceflag");
				setItemValue(row, "settletypeid", settletypeid);
				setItemValue(row, "delivermethod", delivermethod);
				setItemValue(row, "lowpriceflag", lowpriceflag);
			}else {
				setItemValue(row, "delivermethod", delivermethod);
			}
			// Display info for the self-pick and logistics point columns; their read-only flags
			// are switched so that only the field matching the delivery method is editable.
			DBColumnDisplayInfo selfdbcinfo = getDBColumnDisplayInfo("midposopcode");
			DBColumnDisplayInfo transdbcinfo = getDBColumnDisplayInfo("trposopcode");
			//如果是物流送货，则将物流地址带入,并锁定自提地点
			if (delivermethod != null && delivermethod.equals("1")) {

				//根据客户ID查找物流点地址
				DBTableModel posModel = null;
				// Logistics delivery: the customer's logistics points are fetched. An error shows
				// a message and returns -1 before any address field changes.
				try {
					posModel = NpbusiDBHelper.getTranposinfo(customid);
				} catch (Exception e1) {
					e1.printStackTrace();
					infoMessage("提示", "查询客户的地址信息定义时出错:" + e1.getMessage());
					return -1;
				}
				// The address is chosen by count. Exactly one row is used directly, zero rows
				// leave the three values as empty strings, and two or more open a picker limited
				// to this customer, where cancelling also leaves them empty.
				int rc = 0;
				if (posModel != null)
					rc = posModel.getRowCount();
				String transposid = "";
				String transposname = "";
				String transposcode = "";
				// 物流点地址员只有一个
				if (rc == 1) {

					transposid = posModel.getItemValue(0, "tranposid");
					transposname = posModel.getItemValue(0, "tranposname");
					transposcode = posModel.getItemValue(0, "opcode");
				} else if (rc == 0) {

				} else { //如果地址多于一个，参照供选择

					Bms_tr_pos_hov tranHov = new Bms_tr_pos_hov(true);
					tranHov.setOtherwheres("COMPANYID = " + customid);
					posModel = tranHov.showDialog(frame, "");
					if (posModel != null && posModel.getRowCount() > 0) {
						transposid = posModel.getItemValue(0, "tranposid");
						transposname = posModel.getItemValue(0, "tranposname");
						transposcode = posModel.getItemValue(0, "opcode");
					}
				}
				// The logistics point is always overwritten, possibly with empty strings, and the
				// self-pick point is cleared, since only one of the two is editable at a time.
				setItemValue(row, "trposid", transposid);
				setItemValue(row, "tranposname", transposname);
				setItemValue(row, "trposopcode", transposcode);
				setItemValue(row, "midposid", "");
				setItemValue(row, "midposname", "");
				setItemValue(row, "midposopcode", "");
				selfdbcinfo.setReadonly(true);
				transdbcinfo.setReadonly(false);
			} else if (delivermethod != null && delivermethod.equals("0")) {
				//自提时交给 on_itemvaluechange 处理自提点
				on_itemvaluechange(row,"delivermethod",delivermethod);
			}
		}
		// Self-pickup ("0") was handed to on_itemvaluechange, which fills the self-pick point. Any
		// other code leaves both address fields as they were. Every path that reaches this line
		// ends in the base class handler.
		return super.on_hov(row,coldid,dbTableModel);
	}
	/**
	 * 检查企业许可证
	 * @param dbTableModel 
	 */
	private boolean checkCompanyLicense(DBTableModel dbTableModel) {		
		// Runs the normal CompanyOnClient check, with company type 2 and way "4", for the
		// looked-up customid and the current entry. Any exception shows an error dialog and counts
		// as a failed check.
		String customid = dbTableModel.getItemValue(0, "customid");
		CompanyOnClient companys = new CompanyOnClient(customid);//供应商ID
		companys.setCompanyType(2);//供应商为2
		try {
			String way = "4";
			String entryid = ((Bms_tr_fetch_mde)mdemodel).getEntryid();
			return companys.sendNomalCheck(way,entryid);
		} catch (Exception e) {
			errorMessage("检查供应商执照错误",e.getMessage());
			return false;
		}
	}
		protected int on_beforedel(int row)
	{
		// Deletion is allowed only while usestatus is "2"; anything else, null included, shows a
		// warning and returns -1. The status is read from the master model's current row, not from
		// the row argument.
		String usestatus = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(),"usestatus"); //2-》临时
		if (!"2".equals(usestatus))
		{
			warnMessage("警告", "非临时状态单据不能删除，只能作废！");
			return -1;
		}
		return super.on_beforedel(row);
	}
	

/**
 * Handles company and delivery-method changes, then passes every change on to the base class. A
 * new company drops the chosen agent. Method "0" unlocks the self-pick point, clears the logistics
 * point and fills in a self-pick point. Method "1" does the reverse and fills in the customer's
 * logistics point. Any other value blanks both opcode fields.
 */
protected void on_itemvaluechange(int row,String colname,String newvalue)
{
	if(colname.equals("companyid"))
	{
		String agentid = this.getItemValue(row,"agentid");
		if(!agentid.equals(""))
		{
			setItemValue(row, "agentid", "");
			setItemValue(row, "agentopcode", "");
			setItemValue(row, "agentname", "");
		}					
	}else if (colname.equals("delivermethod")) {
		DBColumnDisplayInfo selfdbcinfo = getDBColumnDisplayInfo("midposopcode");
		DBColumnDisplayInfo transdbcinfo = getDBColumnDisplayInfo("trposopcode");
			if ("0".equals(newvalue)) { //如果是自提，填写默认的自提点
				selfdbcinfo.setReadonly(false);
				transdbcinfo.setReadonly(true);
				setItemValue(row, "trposopcode", "");
				setItemValue(row, "trposid", "");
				setItemValue(row, "tranposname", "");

				//查找可用的自提点

				String sql = "select addressid,addressname,addressopcode,defaultflag from selfpick_address" +
						" where usestatus=1" +
						" order by nvl(defaultflag,0) desc";
				RemotesqlHelper remotesqlHelper = new RemotesqlHelper();
				DBTableModel posModel = null;
				String positionid = null;
				String positionopcode = null;
				String positionname = null;
				// 自提点取默认的
				try {
					// Reads up to 100 active self-pick addresses (usestatus 1), highest
					// defaultflag first with null counted as 0, so row 0 is a default address
					// whenever one exists. A query exception is only printed and leaves the fields
					// untouched.
					posModel = remotesqlHelper.doSelect(sql, 0, 100);
					if (posModel == null||posModel.getRowCount()<=0) {

					} else { //如果地址多于一个，参照供选择
						// Row 0 is used when it is flagged default or is the only address.
						// Otherwise the user picks from a dialog, and cancelling writes nulls into
						// the three self-pick fields. With no addresses at all, nothing is
						// written.
						if("1".equals(posModel.getItemValue(0,"defaultflag")) ||posModel.getRowCount()==1){
							positionid = posModel.getItemValue(0,"addressid");
							positionname = posModel.getItemValue(0,"addressname");
							positionopcode = posModel.getItemValue(0,"addressopcode");
						}else{

							Bms_sa_selfpkaddress_hov selfpkaddress_hov = new Bms_sa_selfpkaddress_hov(true);
							posModel = selfpkaddress_hov.showDialog(frame, "");
							if (posModel != null && posModel.getRowCount() > 0) {
								positionid = posModel.getItemValue(0, "addressid");
								positionname = posModel.getItemValue(0, "addressname");
								positionopcode = posModel.getItemValue(0, "addressopcode");
							}
						}
						setItemValue(row,"midposid",positionid);
						setItemValue(row,"midposname",positionname);
						setItemValue(row,"midposopcode",positionopcode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}


			} else if ("1".equals(newvalue)) {//如果为物流若送货
				selfdbcinfo.setReadonly(true);
				transdbcinfo.setReadonly(false);
				setItemValue(row, "midposopcode", "");
				setItemValue(row, "midposid", "");
				setItemValue(row, "midposname", "");
				// Logistics points are looked up by the header's companyid.
				String customid = getItemValue(row, "companyid");
				DBTableModel posModel = null;
				try {
					posModel = NpbusiDBHelper.getTranposinfo(customid);
				} catch (Exception e1) {
					e1.printStackTrace();
					infoMessage("提示", "查询客户的地址信息定义时出错:" + e1.getMessage());
					return;
				}
				// Same count-based choice as in on_hov: one point is used, none leaves empty
				// strings, and several open a picker where cancelling leaves them empty.
				int rc = 0;
				if(posModel != null)
					rc = posModel.getRowCount();

				String transposid = "";
				String transposname = "";
				String transposcode = "";
				// 物流点地址员只有一个
				if (rc == 1) {

					transposid = posModel.getItemValue(0, "tranposid");
					transposname = posModel.getItemValue(0, "tranposname");
					transposcode = posModel.getItemValue(0, "opcode");
				} else if (rc == 0) {
				} else { //如果地址多于一个，参照供选择

					Bms_tr_pos_hov tranHov = new Bms_tr_pos_hov(true);
					tranHov.setOtherwheres("COMPANYID = " + customid);
					posModel = tranHov.showDialog(frame, "");
					if (posModel != null && posModel.getRowCount() > 0) {
						transposid = posModel.getItemValue(0, "tranposid");
						transposname = posModel.getItemValue(0, "tranposname");
						transposcode = posModel.getItemValue(0, "opcode");
					}
				}	if(newvalue!=null&&newvalue.equals("1")){
					setItemValue(row, "trposid", transposid);
					setItemValue(row, "tranposname", transposname);
					setItemValue(row, "trposopcode", transposcode);
				}

			}else {
				// Any other delivery method blanks only the two opcode fields; ids, names and
				// read-only flags stay as they were.
				setItemValue(row, "midposopcode", "");
				setItemValue(row, "trposopcode", "");
			}

	}
	// Every change, whether handled above or not, still reaches the base class.
	super.on_itemvaluechange(row, colname, newvalue);
}

/**
 * Editable header columns. The result is "nothing" once a workflow status is set or usestatus is
 * anything but "2"; a null usestatus does not block editing. Once detail rows exist, only memo is
 * editable; otherwise the full list below is returned.
 */
protected String getEditablecolumns(int row){
	String wfusestatus = getItemValue(row,"wfusestatus");
	if (wfusestatus != null&&!wfusestatus.equals("")){
		return "nothing";
	}
	String usestatus = getItemValue(row,"usestatus");
	if(usestatus != null && !usestatus.equals("2")){
		return "nothing";
	}
	if(this.mdemodel.getDetailModel().getRowCount()>0){
		return "memo";
	}
	return "credate,fetchno,companyopcode,agentopcode,saleropcode,memo,trposopcode,midposopcode,delivermethod,nowmsflag,storageopcode";	
    }
}
