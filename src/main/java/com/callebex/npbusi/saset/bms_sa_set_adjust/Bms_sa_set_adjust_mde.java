/*
 * Client model for the sales settlement adjustment master/detail screen, built on CMdeModelAp,
 * with master and detail rows joined by sasettleid. on_actionPerformed routes toolbar and popup
 * commands to confirm, roll back confirmation, void detail lines, switch entry unit, generate
 * invoices, export tax text files, clear export flags, or pull settled detail lines into the open
 * document. Each operation checks the selected rows' saved state and usestatus, packs ids into a
 * ClientRequest sent through SendHelper, and on a "+OK" reply writes the returned values into the
 * master or detail table model and marks those rows as saved. entryid and entryname come from the
 * current user at construction and again after a unit switch.
 */
package com.callebex.npbusi.saset.bms_sa_set_adjust;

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
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;
import com.callebex.pubsrv.CreateInvnoDialog;
import com.callebex.pubsrv.Entrychose;
import com.callebex.pubsrv.NpSaDbHelper;
import com.callebex.pubsrv.hov.bms_sa_inv_info_hov.Bms_sa_inv_info_hov;
import com.callebex.pubsrv.hov.bms_sa_set.Mulit_bms_sa_set_tick_hov;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * 销售结算补差单表
 */
public class Bms_sa_set_adjust_mde  extends CMdeModelAp{
	
	/**
	 * Entry unit id and name of the current user; empty until the constructor runs, and replaced
	 * after a successful "切换独立单元".
	 */
	private String entryid = "";
	private String entryname = "";
	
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

  /**
   * ClientUserManager.getCurrentUser() must already return the logged-in user, since both entry
   * values are read from it right after the base model is built.
   */
  public Bms_sa_set_adjust_mde(CFrame f, String title) {
  	super(f, title);
		//get the entryid
		setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		setEntryname(ClientUserManager.getCurrentUser().getEntryname());
  }

  protected CMasterModel createMastermodel() {
    // Passes this model so the master can reach the owning screen; genFromSaDtl later casts
    // mastermodel back to Bms_sa_set_adjust_master.
    return new Bms_sa_set_adjust_master(frame, this);
  }

  protected CDetailModel createDetailmodel() {
    return new Bms_sa_set_adjust_detail(frame, this);
  }

  /**
   * getMasterRelatecolname
   */
  public String getMasterRelatecolname(){
    // Master and detail both return sasettleid, so a detail row goes with the master row that has
    // the same sasettleid value.
    return "sasettleid";
  }

  /**
   * getDetailRelatecolname
   */
  public String getDetailRelatecolname(){
    return "sasettleid";
  }

  /**
   * get save command
   */
  public  String getSaveCommandString(){
    // Name of the save request, in the same "Class.action" form as the other server commands built
    // in this class.
    return "Bms_sa_set_adjust_mde.保存销售结算补差单" ;
  }

  protected int on_beforemodifymaster(int row){
    // Returning 0 adds no extra check before a master row is edited.
    return 0;
  }
  
  /**
   * Returns -1 when an action is refused and 0 when it is fully handled. The confirm, rollback and
   * void branches are blocked when their "禁止…" parameter equals "1". The four doc_/dtl_ popup
   * commands have no return of their own, so after exporting or clearing they also reach
   * super.on_actionPerformed, just like any command not matched here.
   */
  protected int on_actionPerformed(String command){
  	if(command.equals("确定")){
				if("1".equals(this.getApvalue("禁止确定"))){
					infoMessage("提示","对不起，您没有权限执行该操作！");
					return -1;
				}
    		confirm();
    		return 0;
    	}else if(command.equals("回退确定")){
				if("1".equals(this.getApvalue("禁止回退确定"))){
					infoMessage("提示","对不起，您没有权限执行该操作！");
					return -1;
				}
    		cancelConfirm();
    		return 0;
    	}else if(command.equals("作废")){
				if("1".equals(this.getApvalue("禁止作废"))){
					infoMessage("提示","对不起，您没有权限执行该操作！");
					return -1;
				}
    		voidAdjust();
    		return 0;
    	}else if(command.equals("切换独立单元")){
    	// Unsaved master changes block the switch, because the retrieve below reloads the master
    	// list.
    	if(mastermodel.getModifiedDbmodel().getRowCount()>0){
    		infoMessage("提示","有尚未保存的数据，请先作保存！");
    		return -1;
    	}  
    	if(Entrychose.setUserEntryInfo(frame)!=false){
    		this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
    		this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
    		// The condition "1=2" matches no rows, so the master list is emptied under the new
    		// entry unit rather than filled.
    		this.getMasterModel().doRetrieve("1=2");
		  }
		  return 0;
    }	else if(command.equals("生成发票")){
    	generateInvoice();
    	return 0;
    } else if (command.equals("导出金税")) {
      // The popup's two items carry the commands "doc_doImp" and "dtl_doImp", which come back into
      // this method because this model is the listener.
      JPopupMenu doc = this.createMenu(this, false);
      doc.show(frame.getRootPane().getContentPane(), 450, 43);
      return 0;
    } else if (command.equals("清除导出标志")) {
      // The sense here is the reverse of the "禁止" parameters: clearing is allowed only when the
      // value is "1". With the empty default from getParamapinfos, it is refused.
      if (this.getApvalue("清除导出标志").equals("1")) {
        JPopupMenu doc = this.createMenu(this, true);
        doc.show(frame.getRootPane().getContentPane(), 550, 43);
        return 0;
      } else {
        infoMessage("提示", "您没有权限执行该操作！");
        return -1;
      }
    } else if (command.equals("doc_doImp")) {
      this.exportStatement("1");
    } else if (command.equals("dtl_doImp")) {
      this.exportStatement("0");
    } else if (command.equals("doc_doClear")) {
      this.clearExportFlag("1");
    } else if (command.equals("dtl_doClear")) {
      this.clearExportFlag("0");
		}else if(command.equals("勾兑结算细单")){
	      this.genFromSaDtl();
	      return 0;
    }
  return super.on_actionPerformed(command);
  }

  /**
   * Exports the tax text for the selected settlements; flag "1" works by master document, "0" by
   * selected detail lines. The steps run in a fixed order: selection and status checks, a single
   * customer and invoice-info check, infoid resolution, file choice, then the server call. Any
   * failed check returns before the file dialog opens.
   */
  private void exportStatement(String flag) {
    CTable mtb = this.getMasterModel().getTable();
    int[] masterrows = mtb.getSelectedRows();
    if (masterrows.length <= 0) {
      this.infoMessage("提示", "请选择结算总单导出金税！");
      return;
    }
    // By-detail export with more than one master row selected is switched to by-master mode, but
    // only after the user presses OK.
    if (masterrows.length > 1 && flag.equals("0")) {
      int res = JOptionPane.showConfirmDialog(this.getParentFrame(), "界面多选操作，系统将转换成按总单处理，是否继续?", "提示", JOptionPane.OK_CANCEL_OPTION);
      if (res != JOptionPane.OK_OPTION) {
        return;
      } else {
        flag = "1";
      }
    }

    //检查正式
    if ("1".equals(flag)) {
      int status;
      for (int i = 0; i < masterrows.length; i++) {
        status = this.getMasterModel().getdbStatus(masterrows[i]);
        // dbStatus 0 means the row has no unsaved edits; any other value stops the export at the
        // first such row, which is reported by its 1-based row number.
        if (status != 0) {
          this.infoMessage("提示", "第" + (masterrows[i] + 1) + "行总单没有保存不能导出金税");
          return;
        }
        if (!"1".equals(this.getMasterModel().getItemValue(masterrows[i], "usestatus"))) {
          this.infoMessage("提示", "第" + (masterrows[i] + 1) + "行总单不是正式状态，不能按总单导出金税，请重新确定");
          return;
        }
      }
    } else {
      // In by-detail mode only the first selected master row is checked, since the detail table
      // shows the lines of a single master.
      if (!"1".equals(this.getMasterModel().getItemValue(masterrows[0], "usestatus"))) {
        this.infoMessage("提示", "不是正式状态，不能导出金税，请重新确定");
        return;
      }
    }
    //检查细单是否有选择
    CTable dtb = this.getDetailModel().getTable();
    int[] dtlrows = dtb.getSelectedRows();
    if ("0".equals(flag) && dtlrows.length <= 0) {
      this.infoMessage("提示", "请选择结算细单导出金税！");
      return;
    }
    //检查总单的客户是否相同
    String customid = "";
    String infoid = "";
    if ("1".equals(flag)) {
      //检查总单是否同一个客户
    	HashSet cset = new HashSet();
    	HashSet iset = new HashSet();
      for (int i = 0; i < masterrows.length; i++) {
        customid = this.getMasterModel().getItemValue(masterrows[i], "customid");
        cset.add(customid);
        if(cset.size()>1){
        	this.errorMessage("错误","多选操作，必须选择相同的客户！");
        	return;
        }
        
        infoid = this.getMasterModel().getItemValue(masterrows[i], "infoid");
        // Blank infoid values are skipped when comparing. infoid ends up holding the last selected
        // row's value, so the lookup below runs whenever that row's infoid is blank.
        if(infoid!=null&&!"".equals(infoid)){
        	iset.add(infoid);
        	if(iset.size()>1){
      			this.errorMessage("错误","多选操作，必须选择相同的客户发票信息！");
      			return;	
        	}
        	
        }
      }
    } else {
      customid = this.getMasterModel().getItemValue(masterrows[0], "customid");
      infoid = this.getMasterModel().getItemValue(masterrows[0], "infoid");
    }
    //检查客户发票信息
    if (infoid == null || infoid.equals("")) {
      String squ = "select count(*) infocount from bms_sa_inv_info where companyid = " + customid;
      RemotesqlHelper shelper = new RemotesqlHelper();
      int cnt = 0;
      try {
        DBTableModel cmodel = shelper.doSelect(squ, 0, 1);
        cnt = Integer.parseInt(cmodel.getItemValue(0, "infocount"));
      } catch (Exception e) {
        this.errorMessage("错误", e.getMessage());
        e.printStackTrace();
        return;
      }
      if (cnt == 0) {
        this.infoMessage("提示", "客户:" + this.getMasterModel().getItemValue(masterrows[0], "customname") + ",没有定义销售发票信息,请定义客户销售发票信息后再导出!");
        return;
      } else if (cnt == 1) {
        squ = "select infoid from bms_sa_inv_info where companyid = " + customid;
        try {
          DBTableModel cmodel = shelper.doSelect(squ, 0, 1);
          infoid = cmodel.getItemValue(0, "infoid");
        } catch (Exception e) {
          this.errorMessage("错误", e.getMessage());
          e.printStackTrace();
          return;
        }

      } else {
        Bms_sa_inv_info_hov cmh = new  Bms_sa_inv_info_hov();
        DBTableModel cmHmodel = cmh.showDialog(null, "选择客户发票", "companyid", customid, " companyid = " + customid);
        if (cmHmodel == null) {
          return;
        }
        infoid = cmHmodel.getItemValue(0, "infoid");
      }
    }

    //选择存放路径和文件名
    JFileChooser fc = new JFileChooser();
    // showSaveDialog returns 0 only when the user approves, so cancel or error ends the export
    // without sending anything.
    if (fc.showSaveDialog(this.getParentFrame()) != 0) {
      return;
    }
    File file = fc.getSelectedFile();
    // The check is case-insensitive, so "tax.TXT" keeps its name and "tax" becomes "tax.txt" in
    // the same folder.
    if (file.getName().toLowerCase().endsWith(".txt") == false)
      file = new File(file.getParentFile(), file.getName() + ".txt");

    ClientRequest request = new ClientRequest();
    // The request order is command name, flag, infoid, the id parameters, then the first selected
    // master's sasettleid; the reply is read back by position in the same way.
    request.addCommand(new StringCommand("Bms_sa_set_mde.导出金税"));
    request.addCommand(new StringCommand(flag));
    request.addCommand(new StringCommand(infoid));
    ParamCommand pcmd = new ParamCommand();
    if ("1".equals(flag)) {
      for (int i = 0; i < masterrows.length; i++) {
        // Parameter keys are numbered by position in the selection, e.g. sasettleid_0,
        // sasettleid_1.
        pcmd.addParam("sasettleid_" + i, this.getMasterModel().getItemValue(masterrows[i], "sasettleid"));
      }
    } else if ("0".equals(flag)) {
      for (int i = 0; i < dtlrows.length; i++) {
        pcmd.addParam("sasettledtlid_" + i, this.getDetailModel().getItemValue(dtlrows[i], "sasettledtlid"));
      }
    } else {
      this.errorMessage("提示", "错误的命令标识！");
      return;
    }
    request.addCommand(pcmd);
    request.addCommand(new StringCommand(this.getMasterModel().getItemValue(masterrows[0], "sasettleid")));
    try {
      ServerResponse response =  SendHelper.sendRequest(request);
      StringCommand scom = (StringCommand) response.commandAt(0);
      // Reply command 0 is the status; only a string starting with "+OK" means success, and
      // command 1 then holds the file text.
      if (scom.getString().startsWith("+OK") == false) {
        this.errorMessage("错误", scom.getString());
        return;
      } else {
        scom = (StringCommand) response.commandAt(1);
        String content = scom.getString();
        FileOutputStream fos = new FileOutputStream(file);
        // The text is written as GBK bytes, so Chinese characters keep their GBK encoding in the
        // saved file.
        fos.write(content.getBytes("GBK"));
        fos.close();
        this.infoMessage("提示", "导出金税成功！");
        // In by-master mode every loaded detail line is flagged as exported, otherwise only the
        // selected lines. setdbStatus 0 keeps these local flag changes from counting as unsaved
        // edits.
        if ("1".equals(flag)) {
          int cnt = this.getDetailModel().getRowCount();
          for (int i = 0; i < cnt; i++) {
            this.getDetailModel().setItemValue(i, "taxflag", "1");
            this.getDetailModel().setdbStatus(i, 0);
          }
        } else {
          for (int i = 0; i < dtlrows.length; i++) {
            this.getDetailModel().setItemValue(dtlrows[i], "taxflag", "1");
            this.getDetailModel().setdbStatus(dtlrows[i], 0);
          }
        }
      }
    } catch (Exception e) {
      this.errorMessage("错误", e.getMessage());
      e.printStackTrace();
      return;
    }
  }

  /**
   * Sends a request to reset the export flag, by master ("1") or by selected detail lines ("0"),
   * with the same selection rules as exportStatement but no status or customer checks.
   */
  private void clearExportFlag(String flag) {
    CTable mtb = this.getMasterModel().getTable();
    int[] masterrows = mtb.getSelectedRows();
    if (masterrows.length <= 0) {
      this.infoMessage("提示", "请选择结算总单清空标志！");
      return;
    }
    if (masterrows.length > 1 && flag.equals("0")) {
      int res = JOptionPane.showConfirmDialog(this.getParentFrame(), "界面多选操作，系统将转换成按总单处理，是否继续?", "提示", JOptionPane.OK_CANCEL_OPTION);
      if (res != JOptionPane.OK_OPTION) {
        return;
      } else {
        flag = "1";
      }
    }
    //检查细单是否有选择
    CTable dtb = this.getDetailModel().getTable();
    int[] dtlrows = dtb.getSelectedRows();
    if ("0".equals(flag) && dtlrows.length <= 0) {
      this.infoMessage("提示", "请选择结算细单");
      return;
    }
    //送服务器
    ParamCommand pcmd = new ParamCommand();
    if ("1".equals(flag)) {
      String sasettleid = null;
      for (int i = 0; i < masterrows.length; i++) {
        sasettleid = this.getMasterModel().getItemValue(masterrows[i], "sasettleid");
        pcmd.addParam("sasettleid_" + i, sasettleid);
      }
    } else if ("0".equals(flag)) {
      String sasettledtlid = null;
      for (int i = 0; i < dtlrows.length; i++) {
        sasettledtlid = this.getDetailModel().getItemValue(dtlrows[i], "sasettledtlid");
        // Detail ids go under the key prefix sasetdtlid_, unlike the sasettledtlid_ keys that
        // exportStatement sends.
        pcmd.addParam("sasetdtlid_" + i, sasettledtlid);
      }
    } else {
      this.errorMessage("错误", "错误的命令标识");
      return;
    }
    ClientRequest request = new ClientRequest();
    request.addCommand(new StringCommand("Bms_sa_set_mde.清除导出标志"));
    request.addCommand(new StringCommand(flag));
    request.addCommand(pcmd);
    ServerResponse response = null;
    try {
      response = SendHelper.sendRequest(request);
      StringCommand scom = (StringCommand) response.commandAt(0);
      if (scom.getString().startsWith("+OK") == false) {
        this.infoMessage("提示", "清除导出标志失败！" + scom.getString());
        return;
      } else {
        // On success taxflag goes back to "0" locally, on all loaded detail lines or only the
        // selected ones, and is marked as saved.
        if ("1".equals(flag)) {
          for (int i = 0; i < this.getDetailModel().getRowCount(); i++) {
            this.getDetailModel().setItemValue(i, "taxflag", "0");
            this.getDetailModel().setdbStatus(i, 0);
          }
        } else {
          for (int i = 0; i < dtlrows.length; i++) {
            this.getDetailModel().setItemValue(dtlrows[i], "taxflag", "0");
            this.getDetailModel().setdbStatus(dtlrows[i], 0);
          }
        }
        this.infoMessage("提示", "清除导出标志成功！");
      }
    } catch (Exception err) {
      err.printStackTrace();
      // A send failure is shown as a warning with the command name only; the exception text goes
      // to the stack trace.
      this.infoMessage("警告", "发送服务器命令：Bms_sa_set_mde.清除导出标志" + "  错误");
    }
  }

  /**
   * ischeck picks the label and command pair: true gives "清空" with doClear, false gives "导出" with
   * doImp. Each item's command is "doc_" or "dtl_" plus that word, e.g. "dtl_doClear".
   */
  public static JPopupMenu createMenu(ActionListener listener, boolean ischeck) {
    JPopupMenu menu = new JPopupMenu("操作方式");
    String name, command;
    if (ischeck) {
      name = "清空";
      command = "doClear";
    } else {
      name = "导出";
      command = "doImp";
    }
    JMenuItem menuItem = null;
    menuItem = new JMenuItem("按总单" + name);
    menuItem.setActionCommand("doc_" + command);
    menuItem.addActionListener(listener);
    menu.add(menuItem);
    menuItem = new JMenuItem("按细单" + name);
    menuItem.setActionCommand("dtl_" + command);
    menuItem.addActionListener(listener);
    menu.add(menuItem);
    return menu;
  }
  
  /**
   * 从结算细单生成结算补差单
   */
	public void genFromSaDtl(){
		// Pulls settled sales documents into the current adjustment. The master row must be a
		// real, temporary document (usestatus "2") that passes the master's on_checkrow. The user
		// then picks matching settlements in a multi-select dialog, whose chosen rows go to the
		// detail model's gensabackdtl.
		Bms_sa_set_adjust_master assmaster = (Bms_sa_set_adjust_master)mastermodel;
		int row = getMasterModel().getRow();
		if(row<0){
			errorMessage("错误","请手工新增总单后再由销售发货单生成！");
			return ;
		}
		// A row index equal to the row count means the table's trailing empty row is current, not
		// a stored document.
		if(row==getMasterModel().getDBtableModel().getRowCount()){
			warnMessage("警告","请选择一条主单！");
			return;
		}
		//判断单据状态是否为临时
		if(!"2".equals(mastermodel.getItemValue(row,"usestatus"))){
			errorMessage("错误","请选择临时状态的单据！");
			return;
		}
		int result = assmaster.on_checkrow(row,mastermodel.getDBtableModel());
		if(result<0){
			return ;
		}
		//客户代理商
		String agentid,entryid,custom,salemode;
		agentid = getMasterModel().getItemValue(row,"agentid");
		if(agentid==null || agentid.equals("")){
			// A blank agent becomes -1 so that nvl(agentid,-1)=-1 in the filter matches
			// settlements without an agent.
			agentid = "-1";
		}
		
		Mulit_bms_sa_set_tick_hov  mlthb = new Mulit_bms_sa_set_tick_hov();
		
		entryid = getMasterModel().getItemValue(row,"entryid");
		custom = getMasterModel().getItemValue(row,"customid");
		salemode = getMasterModel().getItemValue(row,"sa_mode");
		// Candidates must share the customer, entry unit and sale mode, have a nonzero total_line,
		// settype 1, usestatus 1, and be neither voided nor already adjusted.
		String  wherestr = " customid = "+custom+" and entryid = "+entryid+" and sa_mode = "+salemode
													+" and nvl(total_line,0) <> 0 and settype = 1 " 
													+" and nvl(invalidflag,0) = 0 and nvl(adjstflag,0) = 0 and usestatus = 1 "
													+" and nvl(agentid,-1)="+agentid ;
	  // "%" is passed as the match value for customname, so the dialog opens without narrowing by
	  // name.
	  DBTableModel shmodel = mlthb.showDialog(frame,"多选销售结算单","customname","%",wherestr);
		//判断是否取消
		if(shmodel == null){
			return ;
		}														
		CTable dlgtable = mlthb.getDlgtable();
		//多选选定的结算单
		int[] shrow = dlgtable.getSelectedRows();
		//返回的结算单表
		DBTableModel  wmodel = (DBTableModel)dlgtable.getModel();
		// The dialog can return a model while nothing is selected; in that case nothing is
		// generated.
		if(shrow.length<=0){
			return ;
		}
		//处理返回的销售结算细单
		((Bms_sa_set_adjust_detail)getDetailModel()).gensabackdtl(shrow, wmodel);
		return ;
	}


  /**
   * 回退确定
   */
  private void cancelConfirm(){
    // Rolls confirmed documents back. Every selected master row must be saved and formal
    // (usestatus "1"), otherwise nothing is sent. The sasettleid values go to the server in a
    // buildConfirmModel table, and the reply's columns 2 to 5 are written onto the master rows.
    DBTableModel cmodel = buildConfirmModel();//送服务器

    CTable mtb = this.getMasterModel().getTable();
    int[] masterrows = mtb.getSelectedRows();
    if (masterrows.length <= 0) {
    	warnMessage("提示", "请多选销售结算补差单进行回退确定！");
      return;
    }
    int status;
    for (int i = 0; i < masterrows.length; i++) {
      status = this.getMasterModel().getdbStatus(masterrows[i]);
      if (status != 0) {
        errorMessage("错误", "没有保存不能确定,请先保存!");
        return;
      }

      if (!"1".equals(this.getMasterModel().getItemValue(masterrows[i], "usestatus"))) {
      	errorMessage("错误", "第" + (masterrows[i] + 1) + "行销售结算补差单不是正式状态，不能进行回退确定！");
        return;
      }
      String sasettleid =this.getMasterModel().getDBtableModel().getItemValue(masterrows[i], "sasettleid");
      int row = cmodel.getRowCount();
      cmodel.appendRow();
      cmodel.setItemValue(row,"sasettleid",sasettleid);
    }
    if(cmodel.getRowCount()<=0){
    	return ;
    }
    ClientRequest request = new ClientRequest();
    request.addCommand(new StringCommand("Bms_sa_set_adjust_mde.回退确定销售结算补差单"));
    DataCommand dcmd = new DataCommand();
    dcmd.setDbmodel(cmodel);
    request.addCommand(dcmd);
    setWaitCursor();
    try {
        ServerResponse response =  SendHelper.sendRequest(request);
        // gettype 1 targets the master model keyed by sasettleid. Columns 2 to 5 of the confirm
        // layout are usestatus, confirmmanid, confirmmanname and confirmdate.
        applyResponseRows(response,"回退确定", 2, 5, 1);

    }catch(Exception err){
    	errorMessage("错误","回退确定不成功原因:"+err.getMessage());
      err.printStackTrace();
    }finally{
      // The wait cursor is reset in finally, so it is restored on success and on exceptions.
      setDefaultCursor();
    }
  }

  /**
   * 确定
   */
  private void confirm() {
	  
    // Mirror of cancelConfirm for confirmation: the selected rows must be saved and temporary
    // (usestatus "2"), and the same columns 2 to 5 are copied back from the reply.
    DBTableModel cmodel = buildConfirmModel();//送服务器

    CTable mtb = this.getMasterModel().getTable();
    int[] masterrows = mtb.getSelectedRows();
    if(masterrows.length<=0){
    	warnMessage("提示", "请多选销售结算补差单进行确定！");
      return;	
    }
    int status;
    for (int i = 0; i < masterrows.length; i++) {
      status = this.getMasterModel().getdbStatus(masterrows[i]);
      if (status != 0) {
        errorMessage("错误", "没有保存不能确定,请先保存!");
        return;
      }

      if (!"2".equals(this.getMasterModel().getItemValue(masterrows[i], "usestatus"))) {
      	errorMessage("错误", "第" + (masterrows[i] + 1) + "行销售结算补差单不是临时状态，不能进行确定！");
        return;
      }
      String sasettleid =this.getMasterModel().getDBtableModel().getItemValue(masterrows[i], "sasettleid");
      int row = cmodel.getRowCount();
      cmodel.appendRow();
      cmodel.setItemValue(row,"sasettleid",sasettleid);
    }
    if(cmodel.getRowCount()<=0){
    	return ;
    }
    //送服务器
    ClientRequest request = new ClientRequest();
    request.addCommand(new StringCommand("Bms_sa_set_adjust_mde.确定销售结算补差单"));
    DataCommand dcmd = new DataCommand();
    dcmd.setDbmodel(cmodel);
    request.addCommand(dcmd);
    setWaitCursor();
    try {
      ServerResponse response =  SendHelper.sendRequest(request);
      applyResponseRows(response,"确定",2,5,1);
    }catch(Exception err){
    	errorMessage("错误","确定不成功原因:"+err.getMessage());
    	err.printStackTrace();
    }finally{
      setDefaultCursor();
    }
  }
  /**
   * 作废
   */
  private void voidAdjust() {
    // Voids the selected detail lines of the current master document. Every master row, not only
    // the current one, must have no unsaved edits. Each selected line must be saved and not yet
    // received, per NpSaDbHelper.setHaveBeenRec. The first failure stops the whole void before
    // anything is sent.
    int row = this.getMasterModel().getRow();
    if(row<0  || row ==getMasterModel().getDBtableModel().getRowCount()){
      return;
    }
    for(int i=0;i<this.getMasterModel().getRowCount();i++){
	    if(getMasterModel().getdbStatus(i)!=0){
	    	errorMessage("错误","没有保存不能作废,请先保存!");
	    	return ;
	    }
    }
    if(this.getDetailModel().getRow()<0){
      return;
    }
    if(this.getDetailModel().getRow()== this.getDetailModel().getDBtableModel().getRowCount()){ //未选中
      return;
    }
    //判断细单选中行
    int detailrows[] = this.getDetailModel().getTable().getSelectedRows();
    int num = detailrows.length ;
    // A selection whose first selected row is the table's last row is rejected as invalid.
    if(this.getDetailModel().getTable().getSelectedRow()==this.getDetailModel().getTable().getRowCount()-1){
    	this.errorMessage("错误","选中行错误,请重新选择!");
    	return;
    }
    //去除最后为空的行
    if(detailrows[detailrows.length-1]==this.getDetailModel().getRowCount()){
      num = num-1 ;
    }
    //送服务器
    String sasettleid = this.getMasterModel().getItemValue(row,"sasettleid");
    // Request table for the void: one row per line with sasettleid and sasettledtlid filled in.
    // The other columns are left for the server's reply, whose columns 4 to 7 (invalidflag through
    // invalidtime) are copied back.
    Vector tab = new Vector() ;
    tab.add(new DBColumnDisplayInfo("sasettledtlid", "number"));
    tab.add(new DBColumnDisplayInfo("message", "varchar"));
    tab.add(new DBColumnDisplayInfo("sasettleid", "number"));
    tab.add(new DBColumnDisplayInfo("usestatus", "number"));
    tab.add(new DBColumnDisplayInfo("invalidflag", "number"));
    tab.add(new DBColumnDisplayInfo("invalidmanid", "number"));
    tab.add(new DBColumnDisplayInfo("invalidmanname", "varchar"));
    tab.add(new DBColumnDisplayInfo("invalidtime", "date"));
    tab.add(new DBColumnDisplayInfo("dtl_lines", "number"));
    tab.add(new DBColumnDisplayInfo("total", "number"));
    DBTableModel model = new DBTableModel(tab);
    for(int i = 0; i<num; i++) {
      if(this.getDetailModel().getdbStatus(detailrows[i])!=0){
				errorMessage("错误","第"+(detailrows[i]+1)+"行细单没有保存不能作废,请先保存!");
				return ;
			}
      String sasettledtlid = this.getDetailModel().getItemValue(detailrows[i],"sasettledtlid");

      try{
 	      // An exception from the received check aborts the void and shows its message as a
 	      // notice.
 	      if(NpSaDbHelper.setHaveBeenRec(sasettledtlid)==true){
 	      	errorMessage("错误","第"+(detailrows[i]+1)+"行细单已收款,不能作废！");
 	      	return ;
 	      }

      }catch (Exception err){
      	this.infoMessage("提示",err.getMessage());
      	err.printStackTrace();
      	return;
      }
      int cnt_model = model.getRowCount();
      model.appendRow();
      model.setItemValue(cnt_model, "sasettleid", sasettleid);
      model.setItemValue(cnt_model, "sasettledtlid", sasettledtlid);

    }
    if(model.getRowCount()<=0){
    	return;
    }
    ClientRequest request = new ClientRequest();
    DataCommand dcmd = new DataCommand();
    dcmd.setDbmodel(model);
    StringCommand scmd = new StringCommand("Bms_sa_set_adjust_mde.作废销售结算补差单") ;
    request.addCommand(scmd);
    request.addCommand(dcmd);
    setWaitCursor();
    ServerResponse response = null ;
    try {
      response =  SendHelper.sendRequest(request);
      // Updates the voided detail rows first, then refreshes the master row's status and totals.
      applyConfirmResponse(response, "作废");

    }catch (Exception err){
      err.printStackTrace();
      errorMessage("错误","作废不成功,原因:"+err.getMessage());
      return;
    }finally{
      setDefaultCursor();
    }
  }
  /**
   * Writes a server reply into the master (gettype 1, keyed by sasettleid) or detail (gettype 0,
   * keyed by sasettledtlid) model. For each returned row, only the first local row with the same
   * key is updated, and returned rows with no match are skipped. Columns startcol to endcol are
   * taken by index from the returned model and copied by column name.
   */
  private void applyResponseRows(ServerResponse response,String diagTitle,int startcol,int endcol,int gettype){
    String responseStatus = response.getCommand();
    // A reply whose overall status is not "+OK" is only shown; no row is changed.
    if(responseStatus.startsWith("+OK") == false){
      errorMessage("错误",responseStatus);return;
    }else{
      String scolname = "sasettleid";
      DBTableModel model = getMasterModel().getDBtableModel();
      if(gettype==0){
        model = getDetailModel().getDBtableModel();
        scolname = "sasettledtlid";
      }

      DataCommand dcmd = (DataCommand) response.commandAt(1);
      DBTableModel rbMaster = dcmd.getDbmodel();
      // 按主键列把返回结果逐行回写到界面数据模型，成功则复制startcol到endcol的列，失败则记录返回信息
      for(int i=0;i<rbMaster.getRowCount();i++){
        String sasettleid_back = rbMaster.getItemValue(i,scolname);
        String message = rbMaster.getItemValue(i,"message");
        for(int j=0;j<model.getRowCount();j++){
          String sasettleid_current = model.getItemValue(j,scolname);
          if(sasettleid_current.equals(sasettleid_back)==false){
            continue;
          }
          // Per-row results: "+OK" copies the columns, clears the modified status and records
          // "<title>成功" as save result 0; any other message is stored as save result 1 so the row
          // shows why it failed.
          if(message.startsWith("+OK")){
            for(int k=startcol;k<=endcol;k++){
              String colname = rbMaster.getColumnDBName(k);
              model.setItemValue(j,colname,rbMaster.getItemValue(i,colname));
            }
            model.setdbStatus(j,0);
            model.getRecordThunk(j).setSaveresult(0,(diagTitle+"成功"));
          }else{
            model.getRecordThunk(j).setSaveresult(1,message);
          }
          break;
        }
      }
      // Only the model that was updated is told its data changed, so the matching table repaints.
      if(gettype==1){
        getMasterModel().tableChanged();
      }else if(gettype==0){
        getDetailModel().tableChanged();
      }
    }
  }
  /**
   * Used for voids: after the detail rows are updated with columns 4 to 7, the last returned row
   * is read as the source of the master's new usestatus, dtl_lines and total.
   */
  private void applyConfirmResponse(ServerResponse response,String diagTitle){
    String responseStatus = response.getCommand();
    if(responseStatus.startsWith("+OK") == false){
      errorMessage("错误",responseStatus);
      return;
    }else{
      applyResponseRows(response,diagTitle,4,7,0);
      DataCommand dcmd = (DataCommand) response.commandAt(1);
      DBTableModel rbMaster = dcmd.getDbmodel();
      // All rows sent by voidAdjust share one sasettleid, so the last returned row identifies the
      // master row to refresh.
      int row = rbMaster.getRowCount() - 1;
      String sasettleid_back = rbMaster.getItemValue(row,"sasettleid");
      DBTableModel master = getMasterModel().getDBtableModel();
      for (int i = 0; i < master.getRowCount(); i++) {
        String sasettleid_current = master.getItemValue(i,"sasettleid");
        if (sasettleid_current.equals(sasettleid_back) == true) {
          master.setItemValue(i,"usestatus",rbMaster.getItemValue(row,"usestatus"));
          master.setItemValue(i,"dtl_lines",rbMaster.getItemValue(row,"dtl_lines"));
          master.setItemValue(i,"total",rbMaster.getItemValue(row,"total"));
          master.setdbStatus(i,0);
          this.getMasterModel().tableChanged();
          break;
        }
      }
    }
  }
  /**
   * Built fresh on each call. Column order matters because applyResponseRows copies by index, and
   * confirm and cancelConfirm rely on positions 2 to 5.
   */
  private static DBTableModel buildConfirmModel(){
    //用作回退确定和确定的数据模型
    Vector tab = new Vector() ;
    tab.add(new DBColumnDisplayInfo("sasettleid", "number"));
    tab.add(new DBColumnDisplayInfo("message", "varchar"));
    tab.add(new DBColumnDisplayInfo("usestatus", "number"));
    tab.add(new DBColumnDisplayInfo("confirmmanid", "number"));
    tab.add(new DBColumnDisplayInfo("confirmmanname", "varchar"));
    tab.add(new DBColumnDisplayInfo("confirmdate", "date"));
    return new DBTableModel(tab);
  }
  /**
   * Creates a sales invoice for the selected detail lines of a formal master document (usestatus
   * "1"). When automatic invoice numbering is on, it looks up the invoice number set for the
   * current user, falling back to the user's role, and opens the dialog prefilled with the next
   * number and invoice code. Once the dialog is confirmed, the ids and invoice fields are sent,
   * and the returned invoice data is written into the selected lines.
   */
  private void generateInvoice() {

    //判断是否有主单选择
    int mrow = this.getMasterModel().getRow();
    if (mrow < 0) {
      return;
    }
    int[] rows = this.getDetailModel().getTable().getSelectedRows();
  	if(rows.length<=0){
			return ;
  	}
    String usestatus = this.getMasterModel().getItemValue(mrow, "usestatus");
    if (!usestatus.equals("1")) {
      this.infoMessage("提示", "销售结算单不是正式状态，不能生成发票！");
    	return;
    }
    String setid = null;
    CreateInvnoDialog dlg = null;
    if("1".equals(this.getApvalue("发票号是否自动递增生成"))){//需要设置参数
    	//根据用户id,判断可取到的发票号信息
    	String empid = ClientUserManager.getCurrentUser().getUserid();
    	String roleid = ClientUserManager.getCurrentUser().getRoleid();
    	String empidset = null;
    	String strlen = null;
    	String invno = null;
    	String invcode = null;
    	DBTableModel model = null;
    	RemotesqlHelper remotesqlhelper = new RemotesqlHelper();
    	//按用户维护发票范围
    	String squ = "select a.empidset,a.setid ,a.invoicelen,a.curinvoiceno,a.invoicecode from bms_invoice_no_set_v a where a.EMPIDSET is not null";
    	try{
    		model = remotesqlhelper.doSelect(squ,0,10000);
    	}catch(Exception err){
    		err.printStackTrace();
    	}
    	if(model!=null&&model.getRowCount()>0){
    		for(int i = 0;i<model.getRowCount();i++){
    			setid = model.getItemValue(i,"setid");
    			empidset = model.getItemValue(i,"empidset");
    			strlen = model.getItemValue(i,"invoicelen");
    			invno = model.getItemValue(i,"curinvoiceno");
    			int curlen = invno.length();
    			// The current number is left-padded with zeros to invoicelen. For example, "123"
    			// with length "6" becomes "000123".
    			if(invno.length()<Integer.parseInt(strlen)){
    				for(int x = 0;x<(Integer.parseInt(strlen)-curlen);x++){
    					invno = "0"+invno;
    				}
    			}
    			invcode = model.getItemValue(i,"invoicecode");
    			DBTableModel userModel=null;
    			RemotesqlHelper rshl = new RemotesqlHelper();
    			// 判断发票号所设的用户是否包括当前的用户
    			squ = "select count(1) count from dual where "+empid+" in("+empidset+")";
    			try {
    				userModel = rshl.doSelect(squ,0,10000);
    			} catch (Exception e) {
    				e.printStackTrace();
    				this.errorMessage("错误", e.getMessage());
    				return;
    			}
    			int hvhead = Integer.parseInt(userModel.getItemValue(0,"count"));
    			// The first set whose count is 1 is kept. After a non-match setid is cleared, so
    			// it is non-null after the loop only when a set matched.
    			if(hvhead==1){
    				break;
    			}else{
    				setid = null;
    			}
    		}
    		// With no user-bound match, sets bound to roles are tried the same way, with the role
    		// id quoted in the membership test.
    		if(setid == null||"".equals(setid)){
    			//按角色维护发票段
    			squ = "select a.empidset,a.roleidset,a.setid ,a.invoicelen,a.curinvoiceno,a.invoicecode from bms_invoice_no_set_v a where a.EMPIDSET is null and a.roleidset is not null";
    			try{
    				model = remotesqlhelper.doSelect(squ,0,10000);
    			}catch(Exception err){
    				err.printStackTrace();
    			}
    			if(model!=null&&!"".equals(model)){
    				for(int i = 0;i<model.getRowCount();i++){
    					setid = model.getItemValue(i,"setid");
    					empidset = model.getItemValue(i,"roleidset");
    					strlen = model.getItemValue(i,"invoicelen");
    					invno = model.getItemValue(i,"curinvoiceno");
    					invcode = model.getItemValue(i,"invoicecode");
    					DBTableModel roleModel=null;
    					// 判断发票号所设的角色是否包括当前的角色
    					squ = "select count(1) count from dual where '"+roleid+"' in("+empidset+")";
    					try {
    						roleModel = remotesqlhelper.doSelect(squ,0,10000);
    					} catch (Exception e) {
    						e.printStackTrace();
    						this.errorMessage("错误", e.getMessage());
    						return;
    					}
    					int hvhead = Integer.parseInt(roleModel.getItemValue(0,"count"));
    					if(hvhead==1){
    						break;
    					}else{
    						setid = null;
    					}
    				}
    				if(setid == null||"".equals(setid)){
    					this.infoMessage("提示","没有找到当前人员的发票设置，不能自动生成请到发票设置功能进行设置");
    					return ;
    				}
    			}else{
    				this.infoMessage("提示","没有找到当前人员的发票设置，不能自动生成请到发票设置功能进行设置");
    			}
    		}
    	}else{//没找到人员设置
    		//按角色维护发票段
    		squ = "select a.empidset,a.roleidset,a.setid,a.invoicelen,a.curinvoiceno,a.invoicecode from bms_invoice_no_set_v a where a.EMPIDSET is null and a.roleidset is not null";
    		try{
    			model = remotesqlhelper.doSelect(squ,0,10000);
    		}catch(Exception err){
    			err.printStackTrace();
    		}
    		if(model!=null&&!"".equals(model)){
    			for(int i = 0;i<model.getRowCount();i++){
    				setid = model.getItemValue(i,"setid");
    				empidset = model.getItemValue(i,"roleidset");
    				strlen = model.getItemValue(i,"invoicelen");
    				invno = model.getItemValue(i,"curinvoiceno");
    				invcode = model.getItemValue(i,"invoicecode");
    				DBTableModel roleModel=null;
    				// 判断发票号所设的角色是否包括当前的角色
    				squ = "select count(1) count from dual where '"+roleid+"' in("+empidset+")";
    				try {
    					roleModel = remotesqlhelper.doSelect(squ,0,10000);
    				} catch (Exception e) {
    					e.printStackTrace();
    					this.errorMessage("错误", e.getMessage());
    					return;
    				}
    				int hvhead = Integer.parseInt(roleModel.getItemValue(0,"count"));
    				if(hvhead==1){
    					break;
    				}else{
    					setid = null;
    				}
    			}
    			if(setid == null||"".equals(setid)){
    				this.infoMessage("提示","没有找到当前人员的发票设置，不能自动生成请到发票设置功能进行设置");
    				return ;
    			}
    		}else{
    			this.infoMessage("提示","没有找到当前人员的发票设置，不能自动生成请到发票设置功能进行设置");
    		}
    	}
			//非空默造发票弹出框
    	dlg = new CreateInvnoDialog(frame, "生成销售发票",null,invno,invcode);
			dlg.pack();
			dlg.setVisible(true);
    }else{//不要设置参数
    	//非空默造发票弹出框
    	dlg = new CreateInvnoDialog(frame, "生成销售发票",null);
			dlg.pack();
			dlg.setVisible(true);
    }
    if (dlg.isConfirm() == false) {
      return;
    }
		//发票信息
    ParamCommand com1 = new ParamCommand();
    // The dialog fills com1 with the entered invoice fields; the same values are later read back
    // for invdate, invno and invcode.
    dlg.setParamValue(com1);
    ClientRequest cr = new ClientRequest();
    StringCommand invCom = new StringCommand("生成发票信息");
    ParamCommand idCom = new ParamCommand();
    ParamCommand pCom = new ParamCommand();
  	StringCommand tabCom = new StringCommand("bms_sa_settle_dtl");
    cr.addCommand(invCom);
    for(int i=0;i<rows.length;i++){
    	// Each id is sent as a ready condition "sasettledtlid = <id>" against the
    	// bms_sa_settle_dtl table named in tabCom.
    	idCom.addParam("ID_"+i,"sasettledtlid = "+this.getDetailModel().getItemValue(rows[i],"sasettledtlid"));
    }
		for(int i = 0;i<rows.length;i++){
			// invflag "1" tells the server to number from set setid, and setid is added once per
			// selected line as setid_0, setid_1, and so on.
			if("1".equals(this.getApvalue("发票号是否自动递增生成"))){
				pCom.addParam("invflag","1");
				pCom.addParam("setid_"+i,setid);
			}else{
				pCom.addParam("invflag","0");
			}
		}
    cr.addCommand(tabCom);
    cr.addCommand(idCom);
    cr.addCommand(com1);
		cr.addCommand(pCom);
    ServerResponse response = null;
    try{
    	response = SendHelper.sendRequest(cr);
    }catch(Exception err){
    	err.printStackTrace();
    	this.errorMessage("错误","生成销售发票失败!原因为："+err.getMessage());
    	return;
    }
    StringCommand info = (StringCommand)response.commandAt(0);
    // On "+OK" every selected line gets the same date, number and code from com1 and is marked as
    // saved before the table refresh.
    if(info.getString().startsWith("+OK")){
      for(int i=0;i<rows.length;i++){
      	//刷新状态等
      	this.getDetailModel().setItemValue(rows[i], "invdate", com1.getValue("invdate"));
      	this.getDetailModel().setItemValue(rows[i], "invno", com1.getValue("invno"));
      	this.getDetailModel().setItemValue(rows[i], "invcode", com1.getValue("invcode"));
      	this.getDetailModel().setdbStatus(rows[i], 0);
      }
      this.getDetailModel().tableChanged();
      this.infoMessage("提示","生成销售发票成功!");
    }else{
      this.infoMessage("提示","生成销售发票失败!原因为："+info.getString());
    }
  }
	/**
	 * 获取菜单的参数定义
	 */
	public Vector<Apinfo> getParamapinfos(){
		// Declares the five menu parameters that this class reads through getApvalue, all with
		// empty defaults. With those defaults the "禁止…" checks pass, automatic numbering is off,
		// and clearing export flags is refused.
		Vector<Apinfo> paramvec = new Vector<Apinfo>();
		paramvec.add(new Apinfo("禁止确定", ""));
		paramvec.add(new Apinfo("禁止回退确定", ""));	
		paramvec.add(new Apinfo("禁止作废", ""));	
		paramvec.add(new Apinfo("清除导出标志", ""));
		paramvec.add(new Apinfo("发票号是否自动递增生成", ""));
		return paramvec;
	}
}
