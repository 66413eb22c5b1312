/*
 * Lookup dialog that embeds a Web_sa_con_mde master-detail model. It gives that model a back
 * reference to this lookup and drives its master query with the combined filter conditions.
 * Confirmation is refused while any selected detail row lacks a goodsdtlid. The dialog opens at
 * full screen width and a fixed height of 600. The id and type setters only store the values they
 * are given.
 */
package com.callebex.npbusi.sacon.bms_sa_con.weborder;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CMdehovEx;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.Querycond;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

public class Weborder_sa_con_hov extends CMdehovEx {
   private String fmid;
   private String exchange;
   private String detailOtherWhere = "";
   public boolean isext = false;
   public String customid = "";
   public String entryid = "";
   public String invoiceid = "";
   public String agentid = "";
   public String principalmanid = "";
   /**
    * Set by createMdemodel; doQuery relies on it to reach the master model.
    */
   private Web_sa_con_mde webMde;
   public String getCustomid() {
	      return customid;
	}

	public void setCustomid(String customid) {
	    this.customid = customid;
	}

	public String getEntryid() {
	      return entryid;
	}

	public void setEntryid(String entryid) {
	      this.entryid = entryid;
	}

	public String getInvoiceid() {
       return invoiceid;
	}

	public void setInvoiceid(String invoiceid) {
	       this.invoiceid = invoiceid;
	}

	public String getAgentid() {
	    return agentid;
	}

	public void setAgentid(String agentid) {
	    this.agentid = agentid;
	}

	public String getPrincipalmanid() {
	  return principalmanid;
	}

	public void setPrincipalmanid(String principalmanid) {
	   this.principalmanid = principalmanid;
	}
   public String companytype = "";
   public String entrycompanytype = "";
   public String entrycompanyid = "";
   public void setCompanytype(String companytype) {
      this.companytype = companytype;
   }

   public void setEntryCompanytype(String entrycompanytype) {
      this.entrycompanytype = entrycompanytype;
   }

   public void setEntrycompanyid(String entrycompanyid) {
      this.entrycompanyid = entrycompanyid;
   }

   public CNumberTextField thispaymoney = new CNumberTextField(0);
   private String zdid;

   /**
    * Builds the mde model with a new Web_sa_con_frame and stores this lookup in its weborderHov
    * field, so that model can reach this lookup.
    */
   protected CMdeModel createMdemodel() {
	  webMde = new Web_sa_con_mde(new Web_sa_con_frame(), "");
	  webMde.weborderHov = this;
      return webMde;
   }

   public String getDesc() {
      return "生成总单细目模式";
   }

   public Querycond getQuerycond() {
      Querycond qc = new Querycond();
      return qc;
   }

   public String[] getColumns() {
      return null;
   }

   public String getDetailOtherWhere() {
      return this.detailOtherWhere;
   }

   public void setDetailOtherWhere(String detailOtherWhere) {
      this.detailOtherWhere = detailOtherWhere;
   }

   /**
    * Resets, then joins the query-condition filter with getOtherwheres. For example, "a=1" and
    * "b=2" give "a=1 and b=2", while a blank condition leaves just "b=2". The detail cache is
    * cleared before Web_sa_con_master runs the query.
    */
   protected void doQuery() {
      this.reset();
      String hovwheres = this.querycond.getHovWheres();
      if (hovwheres != null && !"".equals(hovwheres.trim())) {
         hovwheres = hovwheres + " and " + this.getOtherwheres();
      } else {
         hovwheres = this.getOtherwheres();
      }
      
      this.webMde.clearDetailCache();
      Web_sa_con_master master = (Web_sa_con_master)this.webMde.getMasterModel();
      master.doQuery(hovwheres);
   }

   protected void onCancel() {
      super.onCancel();
   }

   protected String getOtherwheres() {
	  String otherWhere = super.getOtherwheres();
      return otherWhere;
   }

   /**
    * Scans every detail row. The first row with selectflag "1" and a null or empty goodsdtlid
    * shows an error naming its websacondtlid and returns without calling super.onOk, so the dialog
    * stays open.
    */
   protected void onOk() {
	   for(int i=0;i<this.mdemodel.getDetailModel().getRowCount();i++){
           if("1".equals(this.mdemodel.getDetailModel().getItemValue(i, "selectflag"))){
               if(this.mdemodel.getDetailModel().getItemValue(i, "goodsdtlid")==null||"".equals(this.mdemodel.getDetailModel().getItemValue(i, "goodsdtlid"))){
	       	     this.errorMessage("提示", "网络细单ID为:"+this.mdemodel.getDetailModel().getItemValue(i, "websacondtlid")+" 请选择货品明细");
	       	     return;
               }
           }
       }
   	   super.onOk();
   }
   public String getZdid() {
      return zdid;
   }

   public void setZdid(String zdid) {
      this.zdid = zdid;
   }

   public String getExchange() {
      return exchange;
   }

   public void setExchange(String exchange) {
      this.exchange = exchange;
   }

   public String getFmid() {
      return fmid;
   }

   public void setFmid(String fmid) {
      this.fmid = fmid;
   }

   /**
    * Lookup behaviour flags: auto-select is on and auto-return is off.
    */
   protected boolean autoSelect() {
      return true;
   }

   protected boolean autoReturn() {
      return false;
   }

   /**
    * Both overloads return FullWidthHovDialog, so Frame and Dialog owners get the same sizing.
    */
   protected CHovBase.HovDialog createHovdialog(Frame frame, String arg1) {
      return new Weborder_sa_con_hov.FullWidthHovDialog(frame, arg1);
   }

   protected CHovBase.HovDialog createHovdialog(Dialog frame, String arg1) {
      return new Weborder_sa_con_hov.FullWidthHovDialog(frame, arg1);
   }

   final class FullWidthHovDialog extends CMdehovEx.StehovDlg {
      public FullWidthHovDialog(Frame f, String title) {
         super(Weborder_sa_con_hov.this, f, title);
      }

      public FullWidthHovDialog(Dialog f, String title) {
         super(Weborder_sa_con_hov.this, f, title);
      }

      /**
       * The width follows the screen and the height is fixed; a 1920x1080 screen gives a preferred
       * size of 1920x600.
       */
      public final Dimension getPreferredSize() {
         Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();
         Dimension dialogsize = new Dimension((int)scrsize.getWidth(), 600);
         return dialogsize;
      }
   }
}
