/*
 * Opens the sales settlement management window backed by Bms_sa_set_mde. It resets the default
 * user entry info just before the model is made, and again each time the frame is packed or
 * disposed.
 */
package com.callebex.npbusi.saset.bms_sa_set;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.pubsrv.Entrychose;

/*
 * 销售结算单
 */

/*类名:   Bms_sa_set_frame
 * 类的功能: 主界面 管理销售结算单 
 * 
 */
public class Bms_sa_set_frame extends MdeFrame {
	public Bms_sa_set_frame(){
		super("销售结算单管理");
	}
	protected CMdeModel getMdeModel() {
		Entrychose.setDefaultUserEntryInfo();
		return new Bms_sa_set_mde(this,"销售结算单管理");
	}
	public static void main(String[] args){
		Bms_sa_set_frame bms_sa_set_frame = new Bms_sa_set_frame();
		bms_sa_set_frame.pack();
		bms_sa_set_frame.setVisible(true);
	}
	/**
	 * 界面包装前，重新设置默认用户入口信息
	 */
	public void pack() {
		Entrychose.setDefaultUserEntryInfo();
		super.pack();
	}
	/**
	 * 界面消除前，重新设置默认用户入口信息
	 */
	public void dispose() {
		Entrychose.setDefaultUserEntryInfo();
		super.dispose();
	}


	
}
