/*
 * Joins the sales agreement header and detail grids. It creates saagreement_master and
 * saagreement_detail and links them through the AGRCONID column on both sides. It also supplies
 * the single save command for the whole agreement, because neither grid returns one.
 */
package com.callebex.npbusi.sacon.saagreement;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.npx.mde.CMdeModelAp;

/**
 * 销售协议管理主单元。
 */
public class saagreement_mde extends CMdeModelAp
{
	public saagreement_mde(CFrame frame,String name)
	{
        super(frame,name);
	}
	
	protected CMasterModel createMastermodel()
	{
		return new saagreement_master(frame,this);
	}
	protected CDetailModel createDetailmodel()
	{
        return new saagreement_detail(frame,this);
	}
	/*设置总单从单关联字段*/
	public String getMasterRelatecolname()
	{
		return "AGRCONID";
	}
	public String getDetailRelatecolname()
	{
		return "AGRCONID";
	}
	public String getSaveCommandString()
	{
		return "saagreement_mde.保存销售协议";
	}
}
