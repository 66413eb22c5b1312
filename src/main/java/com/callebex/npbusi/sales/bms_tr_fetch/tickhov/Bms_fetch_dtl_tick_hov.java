/*
 * Lookup dialog over sales detail rows, built on CStehovEx, that takes its grid from a
 * Bms_sadtl_detail_ste model. createStemodel links that model back to this hov so the model's
 * extra where clause comes from getOtherwheres here. getTable reads the model's table, so it must
 * only be called after createStemodel has run. The filter fields are sales ID, goods ID and lot
 * number.
 */
package com.callebex.npbusi.sales.bms_tr_fetch.tickhov;

import com.callebex.np.gui.control.CStehovEx;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

public class Bms_fetch_dtl_tick_hov  extends CStehovEx{
	private  Bms_sadtl_detail_ste detailSteModel;
	
	@Override
	protected CSteModel createStemodel() {
		// The model gets no frame, only the link back to this hov.
		detailSteModel=new  Bms_sadtl_detail_ste(null);
		// the model takes its extra where clause from this hov
		detailSteModel.tickHov=this;
		
		return detailSteModel;
	}
	
	public CTable getTable(){
		return detailSteModel.getTable();
	}
	

	@Override
	public Querycond getQuerycond() {
		Querycond querycond=new Querycond();
			
		DBColumnDisplayInfo info;
		
		info = new DBColumnDisplayInfo("salesid", "number","销售单ID");

		querycond.add(new Querycondline(querycond,info));

		info = new DBColumnDisplayInfo("goodsid", "number","货品ID");
		info.setUppercase(true);
		querycond.add(new Querycondline(querycond,info));
		
		info = new DBColumnDisplayInfo("lotno","varchar","批号");
		info.setUppercase(true);
		querycond.add(new Querycondline(querycond,info));
		
		return querycond;
	}

	
	@Override
	public String[] getColumns() {
		String[] columns={""};
		return columns;
	}

	@Override
	public String getDesc() {
		return "选择销售明细";
	}
	/**
	 * Bms_sadtl_detail_ste calls this through its tickHov field; it returns the base class's
	 * wheres unchanged.
	 */
	@Override
	protected String getOtherwheres(){
		return super.getOtherwheres();
	}
	/**
	 * Returns false in every case.
	 */
	protected boolean autoReturn(){
		
		return false;
	}
	
}
