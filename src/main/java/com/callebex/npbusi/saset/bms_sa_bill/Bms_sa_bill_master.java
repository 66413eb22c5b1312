/*
 * Acts as the master-row model of an invoice document screen: it loads rows from a view, adds a
 * second toolbar whose buttons report to the shared master-detail model, fills defaults into new
 * rows, and limits queries to the current user's entry. When the numbering parameter is on, on_new
 * calls autoCreateBillNo. That method picks an invoice-number setting, first by employee list and
 * then by role list, asks the server to generate invoice info for it, and returns "number,code",
 * which on_new splits into billno and billcode. Before saving, it checks that detail tax rates
 * agree, and the columns a user can edit depend on usestatus.
 */
package com.callebex.npbusi.saset.bms_sa_bill;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.tbar.TButton;
import com.callebex.np.util.SendHelper;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JToolBar;

public class Bms_sa_bill_master
    extends CMasterModel {

  public Bms_sa_bill_master(CFrame frame, CMdeModel mdemodel) throws HeadlessException {
    super(frame, "发票总单", mdemodel);

  }

  public String getTablename() {
    return "bms_bill_doc_v";
  }

  public String getSaveCommandString() {
    return null;
  }

  /**
   * 在屏幕的下方再建一个工具条
   * @return JPanel
   */
  protected JPanel createSecondtoolbar() {
    // The toolbar is added to a BorderLayout panel without a constraint, so it takes the CENTER
    // area and stretches across the panel's width.
    CToolbar c = new CToolbar();
    JPanel jp = new JPanel();
    jp.setLayout(new BorderLayout());

    // The listener is the shared mdemodel, which can tell the buttons apart only by the action
    // command (the third argument), so that text must match what the listener expects.
    c.add(
        getTButton("由销售结算单生成(G)", "由销售结算单生成",
                   "由销售结算单生成", KeyEvent.VK_G));
    c.add(new JToolBar.Separator());
    c.add(
        getTButton("由发票生成(S)", "由发票生成", "由发票生成",
                   KeyEvent.VK_S));
    c.add(new JToolBar.Separator());
    c.add(
        getTButton("确定(Q)", "确定", "确定", KeyEvent.VK_Q));
    c.add(new JToolBar.Separator());
    c.add(
        getTButton("导出金穗(O)", "导出金穗", "导出金穗",
                   KeyEvent.VK_O));
    c.add(new JToolBar.Separator());
    c.add(
        getTButton("清除导出标志(M)", "清除导出标志",
                   "清除导出标志", KeyEvent.VK_M));
    c.add(new JToolBar.Separator());
    c.add(
        getTButton("清空发票号(N)", "清空发票号", "清空发票号",
                   KeyEvent.VK_N));

    c.add(new JToolBar.Separator());
    c.add(getTButton("作废发票(I)", "作废发票", "作废发票",
    		KeyEvent.VK_I));
    c.add(new JToolBar.Separator());
    c.add(new JToolBar.Separator());

    c.add(
    		getTButton("发票上传金税接口(I)","发票上传金税接口", "发票上传金税接口", KeyEvent.VK_W));
    c.add(new JToolBar.Separator());
    c.add(
    		getTButton("回填发票金税接口(H)","回填发票金税接口", "回填发票金税接口", KeyEvent.VK_Y));
    c.add(new JToolBar.Separator());
    c.add(getTButton("发票回执确认(C)","发票回执确认", "发票回执确认", KeyEvent.VK_C));

    
    c.add(new JToolBar.Separator());
    c.add(
      getTButton("切换独立单元(A)","切换独立单元", "切换独立单元", KeyEvent.VK_A));
    c.add(new JToolBar.Separator());
    // The toolbar takes its background from the first button so the strip looks uniform;
    // getComponent(0) needs at least one component, which the first add provides.
    c.setBackground(c.getComponent(0).getBackground());
    jp.add(c);
    return jp;
  }

  /**
   * getTButton
   *
   *
   * @param txt String
   * @param tips String
   * @param cmd String
   * @param ke int
   * @return TButton
   */
  private TButton getTButton(String txt, String tips, String cmd, int ke) {
    // The button is not focusable, so clicking it leaves keyboard focus where it was (for example,
    // in the grid being edited).
    TButton item = new TButton(txt);
    item.setToolTipText(tips);
    item.setActionCommand(cmd);
    item.addActionListener(mdemodel);
    item.setMnemonic(ke);
    item.setFocusable(false);
    return item;
  }

  /**
   * on_new
   *
   * @param row int
   * @return int
   */
  protected int on_new(int row) {
    // The new row gets the current user as creator and entry, usestatus "2", and the server's
    // system date before the base class handles it.
    Userruninfo user = ClientUserManager.getCurrentUser();
    this.setItemValue(row, "inputmanid", user.getUserid());
    this.setItemValue(row, "inputmanname", user.getUsername());
    this.setItemValue(row, "entryid", user.getEntryid());
    this.setItemValue(row, "entryname", user.getEntryname());
    this.setItemValue(row, "usestatus", "2");
    this.setItemValue(row, "credate", NpbusiDBHelper.getSysdate());
    String autocreate = ( (Bms_sa_bill_mde) this.mdemodel).getApvalue(
        "发票号是否自动递增生成");
    // Only the exact value "1" turns on automatic numbering; any other value, including null,
    // leaves billno and billcode empty.
    if ("1".equals(autocreate)) {
      String billNo = this.autoCreateBillNo();
      // Every failure path returns "", and every other return contains a comma, so the split is
      // safe here: "00001234,3200" gives billno "00001234" and billcode "3200".
      if (billNo != null && !"".equals(billNo)) {
        this.setItemValue(row, "billno", billNo.substring(0, billNo.indexOf(",")));
        this.setItemValue(row, "billcode",
                          billNo.substring(billNo.indexOf(",") + 1));
      }
    }
    return super.on_new(row);
  }

  /**
   * 按当前人员或角色的发票设置取得发票号，返回"发票号,发票代码"
   */
  private String autoCreateBillNo() {
    /**
     * 当前人员ID
     */
    String userid = ClientUserManager.getCurrentUser().getUserid();
    /**
     * 当前角色ID
     */
    String roleid = ClientUserManager.getCurrentUser().getRoleid();
    // These hold the setting currently being examined; once a search loop breaks on a match, they
    // describe the chosen setting and are used to build the result.
    String empidset = null;
    String roleidset = null;
    String invoicelen = null;
    String curinvoiceno = null;
    String invoicecode = null;
    String setid = "";

    // The first pass covers only settings that name employees; role-only settings are searched
    // afterwards.
    String sql =
        "select a.empidset,a.setid ,a.invoicelen,a.curinvoiceno,a.invoicecode from bms_invoice_no_set_v a where a.EMPIDSET is not null";
    /**
     * 根据当前人员的userid 在bms_invoice_no_set_v 中获取发票的配登信息，
     * 先判断是否能根据人员id 获得配登信息，人员下没有配置时使用角色下的配置
     */
    RemotesqlHelper rsh = new RemotesqlHelper();
    DBTableModel dbt = null;
    try {
      // If the query throws, dbt stays null and control falls to the role-based search in the else
      // branch.
      dbt = rsh.doSelect(sql, 0, 10000);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    int rowcount = 0;
    if (dbt != null && dbt.getRowCount() > 0) { //根据人员Id获得配登信息
      rowcount = dbt.getRowCount();
      for (int i = 0; i < rowcount; i++) {
        setid = dbt.getItemValue(i, "setid");
        empidset = dbt.getItemValue(i, "empidset");
        invoicelen = dbt.getItemValue(i, "invoicelen");
        curinvoiceno = dbt.getItemValue(i, "curinvoiceno");
        // The original length is taken before padding because curinvoiceno grows on every pass.
        // With invoicelen 8 and "1234", the loop runs 8-4 = 4 times and gives "00001234".
        int length = curinvoiceno.length();
        if (curinvoiceno.length() < Integer.parseInt(invoicelen)) {
          //按发票号长度在前面补0

          for (int len = 0;
               len < Integer.parseInt(invoicelen) - length; len++) {
            curinvoiceno = "0" + curinvoiceno;
          }
        }
        invoicecode = dbt.getItemValue(i, "invoicecode");

        //判断当前人员在这个人员范围内是否存在
        DBTableModel dbt2 = null;
        RemotesqlHelper rsh2 = new RemotesqlHelper();
        try {
          // The database does the membership test: with userid 15 and empidset "12,15,20", the
          // query returns count 1. Here the user id is inserted without quotes.
          sql = "select count(1) count from dual where " + userid + " in("
              + empidset + ")";
          dbt2 = rsh2.doSelect(sql, 0, 10000);
        }
        catch (Exception e) {
          e.printStackTrace();
        this.errorMessage("错误", e.getMessage());
        // A failed membership query stops numbering altogether rather than trying the next
        // setting.
        return "";
        }
        String count = dbt2.getItemValue(0, "count");
        // The first matching row wins. A row that does not match clears setid, so a loop that ends
        // without a match leaves setid null and triggers the role fallback.
        if (Integer.parseInt(count) == 1) { //符合
          break;
        }
        else {
          setid = null;
          empidset = null;
        }
      }
      // The fallback reads only settings that have no employee list but do have a role list.
      if (setid == null || "".equals(setid)) { //遍历结束之后，没有找到相应的配置信息  去获取角色下的配置信息
        try {
          sql =
              "select a.empidset,a.roleidset,a.setid ,a.invoicelen,a.curinvoiceno,a.invoicecode from bms_invoice_no_set_v a where a.EMPIDSET is null and a.roleidset is not null";
          dbt = rsh.doSelect(sql, 0, 10000);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        if (dbt == null || "".equals(dbt)) { //如果下面也没有设置，只提示，发票的配置设置为空
         this.infoMessage("提示",
        		 "没有找到当前人员的发票设置，不能自动生成请到发票设置功能进行设置");

        }else{ //遍历角色中的配置信息
        	rowcount = dbt.getRowCount();
        	// This runs the same first-match search as the employee pass. Here roleid is quoted,
        	// so the role list is compared as strings.
        	for (int j = 0; j < rowcount; j++) {
        		setid = dbt.getItemValue(j, "setid");
        		roleidset = dbt.getItemValue(j, "roleidset");
        		invoicelen = dbt.getItemValue(j, "invoicelen");
        		curinvoiceno = dbt.getItemValue(j, "curinvoiceno");
        		invoicecode = dbt.getItemValue(j, "invoicecode");
        		//判断当前角色在这个角色范围内是否存在
        		sql = "select count(1) count from dual where '" + roleid + "' in("
                + roleidset + ")";
        		DBTableModel countdbt = null;
        		try {
        			countdbt = rsh.doSelect(sql, 0, 10000);
        		}
        		catch (Exception e) {
        			e.printStackTrace();
        			this.errorMessage("错误", e.getMessage());
        			return "";
        		}
        		String count = countdbt.getItemValue(0, "count");
        		if (Integer.parseInt(count) == 1) { //符合
        			break;
        		}
        		else {
        			setid = null;
        			roleidset = null;
        		}
        	}
        	// If no role setting matches either, the user is told to configure invoice settings
        	// and no number is produced.
        	if (setid == null || "".equals(setid)) { //遍历结束之后，没有找到相应的配置信息

        		this.infoMessage("提示",
        				"没有找到当前人员的发票设置，不能自动生成请到发票设置功能进行设置");
        		return "";
        	}
        }
       

      }
    }else{ //还是没有找到相应的配置信息    去获取角色下的配置信息
        // This branch runs when the employee query failed or returned no rows, and repeats the
        // role search described above.
        try {
          sql =
              "select a.empidset,a.roleidset,a.setid,a.invoicelen,a.curinvoiceno,a.invoicecode from bms_invoice_no_set_v a where a.EMPIDSET is null and a.roleidset is not null";
          dbt = rsh.doSelect(sql, 0, 10000);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        if (dbt == null || "".equals(dbt)) { //如果下面也没有设置，只提示，发票的配置设置为空
         this.infoMessage("提示",
                          "没有找到当前人员的发票设置，不能自动生成请到发票设置功能进行设置");

        }else{ //遍历角色中的配置信息
        	rowcount = dbt.getRowCount();
        	for (int j = 0; j < rowcount; j++) {
        		setid = dbt.getItemValue(j, "setid");
        		roleidset = dbt.getItemValue(j, "roleidset");
        		invoicelen = dbt.getItemValue(j, "invoicelen");
        		curinvoiceno = dbt.getItemValue(j, "curinvoiceno");
        		invoicecode = dbt.getItemValue(j, "invoicecode");

        		//判断当前角色在这个角色范围内是否存在
        		sql = "select count(1) count from dual where '" + roleid + "' in("
                + roleidset + ")";
        		DBTableModel countdbt = null;
        		try {
        			countdbt = rsh.doSelect(sql, 0, 10000);
        		}
        		catch (Exception e) {
        			e.printStackTrace();
        			this.errorMessage("错误", e.getMessage());
        			return "";
        		}

        		String count = countdbt.getItemValue(0, "count");
        		if (Integer.parseInt(count) == 1) { //符合
        			break;
        		}
        		else {
        			setid = null;
        			roleidset = null;
        		}
        	}
        	if (setid == null || "".equals(setid)) { //遍历结束之后，没有找到相应的配置信息
        		this.infoMessage("提示",
        				"没有找到当前人员的发票设置，不能自动生成请到发票设置功能进行设置"); 
        		return "";
        	}
        }

    	
    }
    // The setting found by the search is sent as setid_0 with invflag "1". The number returned
    // later is the locally padded curinvoiceno, not a value read from the response.
    ParamCommand invpc = new ParamCommand();

    ClientRequest req = new ClientRequest();
    req.addCommand(new StringCommand("生成发票信息"));
    ParamCommand pc = new ParamCommand();
    ParamCommand autoflag_pc = new ParamCommand();
    req.addCommand(new StringCommand("bms_sa_settle_dtl"));
    pc.addParam("ID_0", "1=2");
    autoflag_pc.addParam("invflag", "1");
    autoflag_pc.addParam("setid_0", setid);
    req.addCommand(pc);
    req.addCommand(invpc);
    req.addCommand(autoflag_pc);
    ServerResponse resp = null;
    try {
      resp = SendHelper.sendRequest(req);
    }
    catch (Exception e) {
      e.printStackTrace();
      this.errorMessage("错误", e.getMessage());
      return "";
    }
    StringCommand sc = (StringCommand) resp.commandAt(0);
    // Only a first response command starting with "+OK" lets the number through; any other reply
    // gives "", and on_new then leaves the fields empty.
    if(!sc.getString().startsWith("+OK")){ //后台生成发票失败时不返回发票号
      return "";
    }
    return curinvoiceno + "," + invoicecode;
  }

  /**
   * The query is restricted to the current user's entry, with the id unquoted; entry 3 gives "
   * entryid = 3 ".
   */
  protected String getOtherWheres() {
    String where = super.getOtherWheres();
    if (!"".equals(where)) {
      where += " entryid = " + ClientUserManager.getCurrentUser().getEntryid() +
          " ";
    }
    else {
      where = " entryid = " + ClientUserManager.getCurrentUser().getEntryid() +
          " ";
    }
    return where;
  }
  
  @Override
  public int on_beforesave() {
	  // Each detail row's taxrate is compared with the row before it. With rates 0.13, 0.13 and
	  // 0.09, the notice appears at the third row and the scan stops, but the save still goes on
	  // to the base class.
	  int rows = mdemodel.getDetailModel().getRowCount();
	  Vector v = new Vector();
	  String taxrate = "";
	  String thistaxrate = "";
	  if(rows>0){
		  for(int i=0;i<rows;i++){
			  thistaxrate = mdemodel.getDetailModel().getItemValue(i, "taxrate");
			  if(i>0){
				  if(!thistaxrate.equals(taxrate)){
					  infoMessage("提示","发票细单中有不相同的税率。");
					  break;
				  }
			  }
			  taxrate = thistaxrate;
		  }
	  }
	  return super.on_beforesave();
  }
  @Override
  protected String getEditablecolumns(int row) {
    // Rows with usestatus "1" allow only billno to be edited; all other values, including the "2"
    // set by on_new, follow the base class rules.
    String usestatus = mdemodel.getMasterModel()
        .getItemValue(row, "usestatus");
    if(usestatus.equals("1")){
      return "billno";
    }else{
      return super.getEditablecolumns(row);
    }
  }
}
