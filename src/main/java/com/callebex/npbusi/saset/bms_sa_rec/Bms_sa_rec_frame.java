/*
 * Provides the window for sales receipts (销售收款单管理) and creates a Bms_sa_rec_mde as its model. It
 * calls Entrychose.setDefaultUserEntryInfo when the model is built, when packed and when disposed.
 * main opens it standalone.
 */
package com.callebex.npbusi.saset.bms_sa_rec;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

public class Bms_sa_rec_frame extends MdeFrame
{
	private static final long serialVersionUID = 5380943624460199089L;

	public Bms_sa_rec_frame()
	{
		super("销售收款单管理");
	}

	protected CMdeModel getMdeModel()
	{
		Entrychose.setDefaultUserEntryInfo();
		return new Bms_sa_rec_mde((this), "销售收款单管理");
	}
	
	public static void main(String[] args)
	{
		Bms_sa_rec_frame frame = new Bms_sa_rec_frame();
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * 显示时,把缺省的录入者信息设置为当前用户.
	 */
	public void pack()
	{
		Entrychose.setDefaultUserEntryInfo();
		super.pack();
	}
	/**
	 * 关闭时,把缺省的录入者信息重新设置为当前用户.
	 */
	public void dispose(){
		Entrychose.setDefaultUserEntryInfo();
		super.dispose();
	}

	
}
