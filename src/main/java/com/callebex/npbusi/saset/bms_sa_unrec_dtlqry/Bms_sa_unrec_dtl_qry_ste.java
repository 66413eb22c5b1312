/*
 * Read-only query over the bms_sa_unrec_dtl_qry_v view, scoped to one entry unit. The constructor
 * copies the current user's entry id and name into the model's fields, and getOtherWheres turns
 * that id into the query filter. The switch-unit action replaces both fields after a successful
 * choice and then clears the grid. The agent lookup is limited to agents of type 2 that belong to
 * this unit or to none.
 */
package com.callebex.npbusi.saset.bms_sa_unrec_dtlqry;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.Entrychose;

public class Bms_sa_unrec_dtl_qry_ste extends CSteModelAp {
	
	//切换独立单元需要的变量
    private String entryid = "";
    public String getEntryid()
	{
		return entryid;
	}
	public void setEntryid(String entryid)
	{
		this.entryid = entryid;
	}

	private String entryname = "";
	public String getEntryname()
	{
		return entryname;
	}
	public void setEntryname(String entryname)
	{
		this.entryname = entryname;
	}
	

	public Bms_sa_unrec_dtl_qry_ste(CFrame frame) {
        super(frame, "未收款明细视图");
        this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
        this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
    }

	@Override
	public String getTablename() {
        return "bms_sa_unrec_dtl_qry_v";
    }

    public String getSaveCommandString() {
        return "Bms_sa_unrec_dtl_qry_ste.xxx";
    }

    /**
     * 查询的时候只取本独立单元的配送商数据
     */
    @Override
    protected String getOtherWheres() {
    	String entryidtmp = getEntryid();
    	// With no unit the user is told and null is returned instead of a condition; otherwise the
    	// id is appended unquoted, e.g. 5 gives " entryid = 5".
    	if(entryidtmp == null || entryidtmp.length() ==0 ){
    		infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
    		return null;
    	}
    	return " entryid = " + entryidtmp; 
        
    }

    @Override
    protected int on_actionPerformed(String actionCommand)
	{
		if(actionCommand.equals("切换独立单元")){
			//弹出独立单元选择窗体
			if(Entrychose.setUserEntryInfo(frame))
			{
				//切换独立单元
				this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				//清空数据
				this.doRetrieve("1=2");
			}
			// Reached whether or not a unit was chosen; when one was, the fields are refreshed
			// from the current user and the retrieve with 1=2 matches no rows, leaving an empty
			// grid under the new unit.
			return 0;
		}else{
			return super.on_actionPerformed(actionCommand);
		}
	}

    /**
     * Left empty so a double click adds or changes nothing.
     */
    @Override
    public void on_doubleclick(int nrow, int ncolumn)
	{
		//隐藏不让数据鼠标双击添加
	}

    /**
     * 新增时配送商只能选本单元
     */
	@Override
	public String getHovOtherWheres(int row, String colname) {
		String entryid   = getEntryid();
		if(colname.equals("agentid")){
			// entryid is read on each call, so after a switch the agent list follows the new unit.
			return " type=2 and (entryid is null or entryid=" + entryid +")";
		}
		return super.getHovOtherWheres(row, colname);
	}
}
