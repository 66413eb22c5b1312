/*
 * Header model of a credit-limit adjustment document, limited to the user's entry unit. A new
 * header is stamped with the current user, unit and system date. Its adjusttype code, 1 for a
 * formal limit and 2 for a temporary one, decides whether begindate and enddate are editable in
 * both header and detail. A document can be deleted only by its author, and only while all detail
 * rows are in status 0 or 1. A second toolbar routes query, execute, void and approval actions to
 * the detail model or to workflow actions.
 */
package com.callebex.npbusi.credit_adjust;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.entryChoose.CMasterModel_EntryChoose;
import com.callebex.pubsrv.work_flow.CDetailModel_WorkFlow;
import com.callebex.pubsrv.work_flow.WorkFlowCommitAction;
import com.callebex.pubsrv.work_flow.WorkFlowViewAction;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

/**
 * 信誉额度调整----数据表头部分
 */
public class CreditAdjust_master extends CMasterModel_EntryChoose {

	//构造函数
	public CreditAdjust_master(CFrame frame,CMdeModel tmpmdemodel) {
		super(frame, "信誉额度调整总单", tmpmdemodel);
	}

	//设置初始SQL查询语句
	public String getTablename() {
		return "bms_Credit_adjust_doc_v";
	}

	//设置保存单据时的调用的服务器请求命令
	public String getSaveCommandString() {
		return null;
	}

	//重写实现add单据时的初始化
	protected int on_new(int row) {
		int ret=super.on_new(row);
		//制单人信息
		setItemValue(row, "inputmanid", ClientUserManager.getCurrentUser().getUserid());
		setItemValue(row, "inputmanname", ClientUserManager.getCurrentUser().getUsername());
		setItemValue(row, "entryid", getEntry().getEntryid());
		setItemValue(row, "entryname", getEntry().getEntryname());
		setItemValue(row, "inputdate", NpbusiDBHelper.getSysdate());
		//获取选定的调整类型
		String adjusttype=((CMdeModelAp)mdemodel).getApvalue("默认调整类型");
		// An empty default falls into the formal branch; a value other than the two named ones
		// leaves adjusttype unset.
		if("调正式额度".equals(adjusttype)||"".equals(adjusttype)){
			setItemValue(row, "adjusttype", "1");		//默认的调正式额度
		}else if(adjusttype.equals("调临时额度")){
			setItemValue(row, "adjusttype", "2");
			//设置细单字段时间字段可编辑
			mdemodel.getDetailModel().getDBColumnDisplayInfo("begindate").setReadonly(false);
			mdemodel.getDetailModel().getDBColumnDisplayInfo("enddate").setReadonly(false);
		}
		return ret;
	}

	//重写实现modify前的函数
	protected int on_beforemodify(int row){
		String adjusttype=getItemValue(row, "adjusttype");
		// Any value other than "1", including empty, is treated as temporary and unlocks the
		// header dates.
		if("1".equals(adjusttype)){
			//编辑调正式额度，禁用总单时间
			getDBColumnDisplayInfo("begindate").setReadonly(true);
			getDBColumnDisplayInfo("enddate").setReadonly(true);
		}else{
			//编辑临时额度，开启时间编辑
			getDBColumnDisplayInfo("begindate").setReadonly(false);
			getDBColumnDisplayInfo("enddate").setReadonly(false);
		}
		return super.on_beforemodify(row);
	}

	//重写实现entryid的控制
	protected String getOtherWheres() {
		if (getEntry().isNull())
		{
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			// 1=2 matches no row, so the query returns nothing when no unit is set.
			return "1=2";
		}
		String where_inputman="entryid="+getEntry().getEntryid();
		return where_inputman;
	}
	
	//重写实现，先判定登录独立单元是否为空
    protected int on_beforeNew(){
		 if (getEntry().isNull())
		 {
				infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
				return -1;
		 }
		 return super.on_beforeNew();
    }
    
    
  //创建第二工具条	--重载定义新按钮
	protected JPanel createSecondtoolbar() {
		JPanel toolbar= new JPanel(); // 构造基本工具条对象
		CToolbar bartools = new CToolbar(); // 构造额外操作的工具条
		toolbar .setLayout(new BorderLayout()); // 设置布局管理器
		toolbar .add(bartools);
		// Each createTButton call returns the panel that the next button is added to. The first
		// four buttons send their action titles to the detail model. The last two wrap the detail
		// model in workflow actions, which requires it to be a CDetailModel_WorkFlow.
		toolbar=NpbusiDBHelper.createTButton(toolbar,"查询当前数据(Q)","查询当前级别现在有效的信誉额度和信誉天数","查询当前数据",KeyEvent.VK_Q,mdemodel.getDetailModel());
		toolbar=NpbusiDBHelper.createTButton(toolbar,"执行全部(A)","执行当前独立单元的正式单据，使其生效","执行全部",KeyEvent.VK_A,mdemodel.getDetailModel());
		toolbar=NpbusiDBHelper.createTButton(toolbar,"执行(E)","执行当前选中细单中的正式单据，使其生效","执行",KeyEvent.VK_E,mdemodel.getDetailModel());
		toolbar=NpbusiDBHelper.createTButton(toolbar,"作废(F)","把选中的临时单据作废","作废",KeyEvent.VK_F,mdemodel.getDetailModel());
		toolbar=NpbusiDBHelper.createTButton(toolbar,"送审(S)","对选中的临时单据启动审批流","送审",KeyEvent.VK_S,new WorkFlowCommitAction((CDetailModel_WorkFlow)mdemodel.getDetailModel()));
		toolbar=NpbusiDBHelper.createTButton(toolbar,"查看审批流(V)","查看审批流","查看审批流",KeyEvent.VK_V,new WorkFlowViewAction((CDetailModel_WorkFlow)mdemodel.getDetailModel()));
		return toolbar;
	}
	
	//在on_beforedel中过滤
		protected int on_beforedel(int row) {
			// Rows that are missing or in status 1 skip the ownership and detail checks and go
			// straight to the parent.
			if(row<0||getdbStatus(row)==1 )	//行不存在或状态为1时，不判断
				return super.on_beforedel(row);
			String inputman=getItemValue(row, "inputmanid");
			if(!inputman.equals(ClientUserManager.getCurrentUser().getUserid()))		
			{
				this.infoMessage("提示", "不是您录入的单据，不能删除！");
				return -1;
			}
			for(int i=0;i<mdemodel.getDetailModel().getRowCount();i++){
				String usestatus=mdemodel.getDetailModel().getItemValue(i, "usestatus");
				// Row numbers in the message are one-based, e.g. detail index 2 is reported as row
				// 3.
				if(!usestatus.equals("0")&&!usestatus.equals("1")){
					this.infoMessage("提示", "第"+(i+1)+"行细单状态不能删除！");
					return -1;
				}
			}
			return super.on_beforedel(row);
		}
		
		//改变调整类型时，设置时间字段及其可编辑状态
		protected void on_itemvaluechange(int row,String itemname,String value){
			if(itemname.equals("adjusttype")){
				// Switching to formal clears both header dates and locks the dates in header and
				// detail. Any other value unlocks them and fills both header dates with the system
				// date.
				if("1".equals(value)){
					//编辑调正式额度，清空并禁用总单时间
					setItemValue(row, "begindate", "");
					setItemValue(row, "enddate", "");
					this.getDBColumnDisplayInfo("enddate").setReadonly(true);
					this.getDBColumnDisplayInfo("begindate").setReadonly(true);
					this.getDBColumnDisplayInfo("enddate").setReadonly(true);
					//禁用细单时间字段
					mdemodel.getDetailModel().getDBColumnDisplayInfo("begindate").setReadonly(true);
					mdemodel.getDetailModel().getDBColumnDisplayInfo("enddate").setReadonly(true);
				}else{
					//开启总单时间编辑，并设为当前日期
					getDBColumnDisplayInfo("begindate").setReadonly(false);
					getDBColumnDisplayInfo("enddate").setReadonly(false);
					setItemValue(row, "begindate", NpbusiDBHelper.getSysdate());
					setItemValue(row, "enddate", NpbusiDBHelper.getSysdate());
					//设置细单相应字段
					mdemodel.getDetailModel().getDBColumnDisplayInfo("begindate").setReadonly(false);
					mdemodel.getDetailModel().getDBColumnDisplayInfo("enddate").setReadonly(false);
				}
			}
			// The parent handler still receives every change, including adjusttype, after the date
			// fields are updated.
			super.on_itemvaluechange(row, itemname, value);
		}
}
