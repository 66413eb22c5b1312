/*
 * Master grid model for a master-detail screen over the view web_sa_con_doc_v. After retrieval, a
 * row with no storage id, whose usestatus is not "1", gets one assigned when the storage query
 * returns exactly one candidate; the change is sent to the server first and applied locally only
 * on a "+OK" reply. Clicking column 25 or double-clicking a row toggles its selectflag, copies the
 * flag to the row's detail rows and adds or removes those rows in the shared selection model held
 * by Web_sa_con_mde. Editing storageid sends the same server command, and saving copies each
 * master storageid into its detail rows. A nested renderer highlights selected rows, using the
 * selectflag column position that recreateDBModel records.
 */
package com.callebex.npbusi.sacon.bms_sa_con.weborder;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.SendHelper;
import com.callebex.pubsrv.ObjectUtils;
import com.callebex.zx.pubmethod.ZXCheckMethod;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Category;

public class Web_sa_con_master extends CMasterModel {
   /**
    * Created in the constructor; used only to log a storage assigned in on_retrieved.
    */
   private Category logger;
   /**
    * Position of "selectflag" in tablecolumns, found by recreateDBModel; it stays 0 until then,
    * and the renderer reads it on every paint.
    */
   private int selectFlagIndex;

   public String getTablename() {
      return "web_sa_con_doc_v";
   }

   /**
    * Walks every retrieved row before the base class handles the retrieval, so values written here
    * are already in place when super.on_retrieved runs.
    */
   protected void on_retrieved() {
      for(int i = 0; i < this.getRowCount(); ++i) {
    	 String customerid = this.getItemValue(i, "customerid");
         String storageid = this.getItemValue(i, "storageid");
         String entryid = this.getItemValue(i, "entryid");
         String bmsttypeid = this.getItemValue(i, "ddtype");
         String usestatus = this.getItemValue(i, "usestatus");
    	 String websacondocid= this.getItemValue(i, "websacondocid");
    	 
    	 String seflag =this.getItemValue(i, "selectflag");
    	 // A null or blank selectflag becomes "0", so the later "1".equals checks treat the row as
    	 // unselected; setdbStatus(i, 0) follows that write.
    	 if(seflag==null||seflag.trim().isEmpty()){
    		 this.setItemValue(i, "selectflag","0");
    		 this.setdbStatus(i, 0);
    	 }
         // Only a row with an empty storage id and a usestatus other than "1" looks up a candidate
         // storage.
         if (storageid.trim().isEmpty() && !usestatus.trim().equals("1")) {
            String storageSql = "select a.storageid,b.storagename,b.opcode storageopcode from web_custom_st_def a,bms_st_def b where a.storageid=b.storageid and compayid=%s and b.entryid=%s";
            // Customer and entry ids are passed through ZXCheckMethod.isNullRe_one before being
            // formatted into the SQL text.
            String sql = String.format(storageSql, new Object[]{ZXCheckMethod.isNullRe_one(customerid),ZXCheckMethod.isNullRe_one(entryid)});
            // ddtype maps to the opposite typeid: "2" adds typeid=1 and "1" adds typeid=2. Any
            // other ddtype shows a message and returns from the whole method, which leaves later
            // rows unprocessed and skips super.on_retrieved.
            if (bmsttypeid.trim().equals("2")) {
               sql = sql + " and typeid=1";
            } else {
               if (!bmsttypeid.trim().equals("1")) {
                  this.infoMessage("提示", "没有这种类型的保管帐");
                  return;
               }

               sql = sql + " and typeid=2";
            }

            try {
               DBTableModel dtm = ZXCheckMethod.getModelBySql(sql);
               if (!ObjectUtils.isNULL(dtm)) {
                  int countrows = dtm.getRowCount();
                  // A storage is assigned only when exactly one candidate matches; with zero or
                  // several, storageid stays empty and the row can't be selected until a storage
                  // is set through the storageopcode lookup.
                  if (countrows == 1 && storageid.trim().isEmpty()) {
                     // The request is a StringCommand naming the operation followed by a
                     // ParamCommand carrying storageid and websacondocid; on_itemvaluechange
                     // builds the same pair.
                     ClientRequest request = new ClientRequest();
                     StringCommand command = new StringCommand("网上订单更新保管帐");
                     ParamCommand pc = new ParamCommand();
                     pc.addParam("storageid", dtm.getItemValue(0, "storageid"));
                     pc.addParam("websacondocid", websacondocid);
                     request.addCommand(command);
                     request.addCommand(pc);
                     ServerResponse spon = null;

                     try {
                        spon = SendHelper.sendRequest(request);
                     } catch (Exception sendException) {
                        sendException.printStackTrace();
                     }

                     StringCommand resultcommand = (StringCommand)spon.commandAt(0);
                     // The row's storage fields are filled only after the server replies "+OK", so
                     // the grid shows an assignment only once it has been accepted.
                     if (resultcommand.getString().startsWith("+OK")) {
                       this.setItemValue(i, "storageid", dtm.getItemValue(0, "storageid"));
                       this.setItemValue(i, "storagename", dtm.getItemValue(0, "storagename"));
                       this.setItemValue(i, "storageopcode", dtm.getItemValue(0, "storageopcode"));
                       this.setdbStatus(i, 0);
                       this.logger.info("--------" + dtm.getItemValue(0, "storageid") + "---------" + dtm.getItemValue(0, "storagename") + "-----------");
                     }
                  }
               }
            } catch (Exception queryException) {
               // A failing query or request is printed and the loop continues with the next row.
               queryException.printStackTrace();
            }
         }
      }

      super.on_retrieved();
   }

   /**
    * The second toolbar is an empty CToolbar inside a BorderLayout panel.
    */
   protected JPanel createSecondtoolbar() {
      JPanel liststoolbarbasePanel = new JPanel();
      CToolbar toolbar_liststoolbarbase = new CToolbar();
      liststoolbarbasePanel.setLayout(new BorderLayout());
      liststoolbarbasePanel.add(toolbar_liststoolbarbase);
      return liststoolbarbasePanel;
   }

   public String getSaveCommandString() {
      return null;
   }

   /**
    * Restricts the master query to the current user's entry, ddtype 1 or 2, usestatus 4, 7, 12 or
    * 13, and dtlcount>0. It also requires at least one row in web_sa_con_dtl_v where
    * nvl(fhgoodsqty,0) differs from nvl(goodsqty,0), creflag is not 1 and usestatus is null or -1.
    */
   protected String getOtherWheres() {
      String where = "";
      String comapnyid = ClientUserManager.getCurrentUser().getEntryid();
      where = "ddtype in(1,2) and usestatus in(4,7,12,13) and dtlcount>0 and entryid=" + ZXCheckMethod.isNullRe_one(comapnyid);
      where = where + " and exists (select 1 from web_sa_con_dtl_v where nvl(fhgoodsqty,0)<>nvl(goodsqty,0) and nvl(creflag,0) <>1 and nvl(usestatus,-1)=-1 and websacondocid = web_sa_con_doc_v.websacondocid)";
      return where;
   }

   /**
    * Returns an extra filter for the lookup opened from a column. storageopcode and customerid get
    * filters; any other column gets an empty string.
    */
   public String getHovOtherWheres(int row, String columname) {
      String hovwheres = "";
      String customerid;
      String entryid;
      String bmsttypeid;
      String bmsttypeidstr;
      if (columname.trim().equalsIgnoreCase("storageopcode")) {
         customerid = this.getItemValue(row, "customerid");
         entryid = this.getItemValue(row, "entryid");
         bmsttypeid = this.getItemValue(row, "ddtype");
         // Uses the same inversion as on_retrieved, for example ddtype "1" gives typeid 2. Any
         // other ddtype leaves typeid at -1.
         bmsttypeidstr = "-1";
         if (bmsttypeid.trim().equals("1")) {
        	 bmsttypeidstr = "2";
         } else if (bmsttypeid.trim().equals("2")) {
        	 bmsttypeidstr = "1";
         }

         String hovwheresdetai = "customid=%s and entryid=%s and typeid=%s";
         hovwheres = String.format(hovwheresdetai, new Object[]{ZXCheckMethod.isNullRe_one(customerid), ZXCheckMethod.isNullRe_one(entryid), bmsttypeidstr});
      } else if (columname.trim().equalsIgnoreCase("customerid")) {
         entryid = this.getItemValue(row, "entryid");
         // The customer lookup is limited to customers that pub_entry_customer links to the row's
         // entry.
         String hovwheresdetai = " exists(select 1 from pub_entry_customer where customid=pub_customer_v.customid and entryid=%s)";
         hovwheres = String.format(hovwheresdetai, new Object[]{ZXCheckMethod.isNullRe_one(entryid)});
      }

      return hovwheres;
   }

   /**
    * Toggles selection of a master row and its details. If Web_sa_con_mde has no selection model
    * yet, an empty copyStruct of the detail table is used instead; it is not stored back into the
    * mde model.
    */
   public void on_doubleclick(int row, int column) {
      DBTableModel selectdetail_dbm = ((Web_sa_con_mde)this.mdemodel).getSelectModel();
      DBTableModel detail_dbm;
      if (selectdetail_dbm == null) {
         selectdetail_dbm = this.mdemodel.getDetailModel().getDBtableModel().copyStruct();
      }

      detail_dbm = this.mdemodel.getDetaildbmodel(row);
      String storageid = this.getItemValue(row, "storageid");
      int j;
      // Deselect path: it clears the master flag and each detail flag. Every selection-model entry
      // with this row's websacondocid is removed; after the first removeSelectedDetails call none
      // remain, so the repeated calls remove nothing more.
      if ("1".equals(this.getItemValue(row, "selectflag"))) {
         this.setItemValue(row, "selectflag", "0");
         this.getDBtableModel().getRecordThunk(row).setSaveresult(0, "取消选中成功！");

         for(j = 0; j < detail_dbm.getRowCount(); ++j) {
            if (!"1".equals(this.getItemValue(row, "selectflag"))) {
               detail_dbm.setItemValue(j, "selectflag", "0");
               this.removeSelectedDetails(selectdetail_dbm, row);
               detail_dbm.getRecordThunk(j).setSaveresult(0, "取消选中成功！");
            }

            this.mdemodel.getDetailModel().tableChanged(j);
         }
      } else {
         // Select path: the flag is set first. Without a storage id it is reset to "0", an error
         // result is recorded and the method returns before super.on_doubleclick runs.
         this.setItemValue(row, "selectflag", "1");
         if (storageid == null || storageid.trim().length() <= 0) {
            this.getDBtableModel().getRecordThunk(row).setSaveresult(1, "没有匹配到保管帐不能选中！");
            this.setItemValue(row, "selectflag", "0");
            return;
         }

         this.getDBtableModel().getRecordThunk(row).setSaveresult(0, "选中成功！");
         this.getTable().setRowSelectionInterval(row, row);
         if (detail_dbm != null && detail_dbm.getRowCount() > 0) {
            for(j = 0; j < detail_dbm.getRowCount(); ++j) {
               if ("1".equals(this.getItemValue(row, "selectflag"))) {
                  detail_dbm.setItemValue(j, "selectflag", "1");
                  // The appended record is taken from the detail model's table at the same index
                  // j.
                  selectdetail_dbm.appendRecord(this.mdemodel.getDetailModel().getDBtableModel().getRecordThunk(j));
                  detail_dbm.getRecordThunk(j).setSaveresult(0, "选中成功！");
               } else {
                  detail_dbm.setItemValue(j, "selectflag", "0");
                  selectdetail_dbm.removeRow(j);
                  detail_dbm.getRecordThunk(j).setSaveresult(0, "取消选中成功！");
               }

               this.mdemodel.getDetailModel().tableChanged(j);
            }
         } else if (detail_dbm != null && detail_dbm.getRowCount() > 0) {
            for(j = 0; j < detail_dbm.getRowCount(); ++j) {
               if ("1".equals(this.getItemValue(row, "selectflag"))) {
                  detail_dbm.setItemValue(j, "selectflag", "1");
                  selectdetail_dbm.appendRecord(this.mdemodel.getDetailModel().getDBtableModel().getRecordThunk(j));
                  detail_dbm.getRecordThunk(j).setSaveresult(0, "选中成功！");
               } else {
                  detail_dbm.setItemValue(j, "selectflag", "0");
                  selectdetail_dbm.removeRow(j);
                  detail_dbm.getRecordThunk(j).setSaveresult(0, "取消选中成功！");
               }

               this.mdemodel.getDetailModel().tableChanged(j);
            }
         }

         // Repaints the master row only on the select path.
         this.tableChanged(row);
      }

      super.on_doubleclick(row, column);
   }

   /**
    * After the base class rebuilds the model, this records the selectflag index and installs the
    * renderer. Each view column is matched through tc.getModelIndex, so the renderer lands on the
    * selectflag column even if columns have been moved.
    */
   public void recreateDBModel() {
      super.recreateDBModel();

      for(int i = 0; i < this.tablecolumns.length; ++i) {
         if ("selectflag".equals(this.tablecolumns[i])) {
        	 this.selectFlagIndex = i;
            break;
         }
      }

      TableColumnModel tcm = this.table.getColumnModel();

      for(int e = 0; e < tcm.getColumnCount(); ++e) {
         TableColumn tc = tcm.getColumn(e);
         DBColumnDisplayInfo columninfo = (DBColumnDisplayInfo)this.formcolumndisplayinfos.elementAt(tc.getModelIndex());
         String columnname = columninfo.getColname();
         if (columnname.equals("selectflag")) {
            tc.setCellRenderer(new Web_sa_con_master.SelectFlagCellRenderer(columninfo));
         }
      }

   }

   /**
    * A non-blank storageid edit sends the storage update for this row's websacondocid. If no
    * response arrives, a message is shown and the base handler runs before returning.
    */
   protected void on_itemvaluechange(int row, String columnname, String changevalue) {
      if ("storageid".equals(columnname) && changevalue.trim().length() > 0) {
         ClientRequest request = new ClientRequest();
         StringCommand command = new StringCommand("网上订单更新保管帐");
         ParamCommand pc = new ParamCommand();
         pc.addParam("storageid", this.getItemValue(row, "storageid"));
         pc.addParam("websacondocid", this.getItemValue(row, "websacondocid"));
         request.addCommand(command);
         request.addCommand(pc);
         ServerResponse spon = null;

         try {
            spon = SendHelper.sendRequest(request);
         } catch (Exception sendException) {
            sendException.printStackTrace();
         }

         if (spon == null) {
            this.infoMessage("提示", "更新保管帐失败");
            super.on_itemvaluechange(row, columnname, changevalue);
            return;
         }

         StringCommand resultcommand = (StringCommand)spon.commandAt(0);
         // On "+OK", the new storageid is copied into every row of this master's detail model.
         // Then setdbStatus(row, 0) is applied and the row is repainted; any other reply changes
         // nothing here.
         if (resultcommand.getString().startsWith("+OK")) {
            this.setItemValue(row, "storageid", this.getItemValue(row, "storageid"));
            DBTableModel dtm_detail = this.mdemodel.getDetaildbmodel(row);
            int i;
            if (dtm_detail != null && dtm_detail.getRowCount() > 0) {
               for(i = 0; i < dtm_detail.getRowCount(); ++i) {
                  dtm_detail.setItemValue(i, "storageid", this.getItemValue(row, "storageid"));
               }
            }

            this.setdbStatus(row, 0);
            this.tableChanged(row);
         }
      }

      super.on_itemvaluechange(row, columnname, changevalue);
   }

   /**
    * Only column index 25 runs the same select/deselect logic as on_doubleclick. For any column,
    * the row is then repainted, the base handler runs, the detail cache is cleared and the row's
    * details are retrieved again. The early return for a missing storage skips that refresh.
    */
   public void on_click(int row, int column) {
      if (column == 25) {
         DBTableModel selectdetail_dbm = ((Web_sa_con_mde)this.mdemodel).getSelectModel();
         DBTableModel detail_dbm;
         if (selectdetail_dbm == null) {
            selectdetail_dbm = this.mdemodel.getDetailModel().getDBtableModel().copyStruct();
         }

         detail_dbm = this.mdemodel.getDetaildbmodel(row);
         String storageid = this.getItemValue(row, "storageid");
         int j;
         if ("1".equals(this.getItemValue(row, "selectflag"))) {
            this.setItemValue(row, "selectflag", "0");
            this.getDBtableModel().getRecordThunk(row).setSaveresult(0, "取消选中成功！");

            for(j = 0; j < detail_dbm.getRowCount(); ++j) {
               if (!"1".equals(this.getItemValue(row, "selectflag"))) {
                  detail_dbm.setItemValue(j, "selectflag", "0");
                  this.removeSelectedDetails(selectdetail_dbm, row);
                  detail_dbm.getRecordThunk(j).setSaveresult(0, "取消选中成功！");
               }

               this.mdemodel.getDetailModel().tableChanged(j);
            }
         } else {
            this.setItemValue(row, "selectflag", "1");
            if (storageid == null || storageid.trim().length() <= 0) {
               this.getDBtableModel().getRecordThunk(row).setSaveresult(1, "没有匹配到保管帐不能选中！");
               this.setItemValue(row, "selectflag", "0");
               return;
            }

            this.getDBtableModel().getRecordThunk(row).setSaveresult(0, "选中成功！");
            this.getTable().setRowSelectionInterval(row, row);
            if (detail_dbm != null && detail_dbm.getRowCount() > 0) {
               for(j = 0; j < detail_dbm.getRowCount(); ++j) {
                  if ("1".equals(this.getItemValue(row, "selectflag"))) {
                     detail_dbm.setItemValue(j, "selectflag", "1");
                     selectdetail_dbm.appendRecord(this.mdemodel.getDetailModel().getDBtableModel().getRecordThunk(j));
                     detail_dbm.getRecordThunk(j).setSaveresult(0, "选中成功！");
                  } else {
                     detail_dbm.setItemValue(j, "selectflag", "0");
                     selectdetail_dbm.removeRow(j);
                     detail_dbm.getRecordThunk(j).setSaveresult(0, "取消选中成功！");
                  }

                  this.mdemodel.getDetailModel().tableChanged(j);
               }
            } else if (detail_dbm != null && detail_dbm.getRowCount() > 0) {
               for(j = 0; j < detail_dbm.getRowCount(); ++j) {
                  if ("1".equals(this.getItemValue(row, "selectflag"))) {
                     detail_dbm.setItemValue(j, "selectflag", "1");
                     selectdetail_dbm.appendRecord(this.mdemodel.getDetailModel().getDBtableModel().getRecordThunk(j));
                     detail_dbm.getRecordThunk(j).setSaveresult(0, "选中成功！");
                  } else {
                     detail_dbm.setItemValue(j, "selectflag", "0");
                     selectdetail_dbm.removeRow(j);
                     detail_dbm.getRecordThunk(j).setSaveresult(0, "取消选中成功！");
                  }

                  this.mdemodel.getDetailModel().tableChanged(j);
               }
            }
         }
      }

      this.tableChanged(row);
      super.on_click(row, column);
      this.mdemodel.clearDetailCache();
      this.mdemodel.retrieveDetail(row);
   }

   /**
    * Scans from the last row backwards so a removal never shifts rows not yet visited. Example:
    * with four rows where rows 1 and 3 match, k=3 is removed, k=2 is kept, k=1 is removed and row
    * 0 is untouched. A null websacondocid removes nothing.
    */
   private void removeSelectedDetails(DBTableModel selectdetail_dbm, int row) {
      String websacondocid = this.getItemValue(row, "websacondocid");
      for(int k = selectdetail_dbm.getRowCount() - 1; k >= 0; --k) {
         if (websacondocid != null && websacondocid.equals(selectdetail_dbm.getItemValue(k, "websacondocid"))) {
            selectdetail_dbm.removeRow(k);
         }
      }
   }

   /**
    * storageopcode is the only editable column, whatever the row.
    */
   protected String getEditablecolumns(int row) {
      this.getItemValue(row, "usestatus");
      String cloums = "storageopcode";

      return cloums;
   }

   /**
    * Copies each master row's storageid into every row of its detail model, then returns whatever
    * the base class decides.
    */
   public int on_beforesave() {
      for(int i = 0; i < this.getRowCount(); ++i) {
         String storageid = this.getItemValue(i, "storageid");
         DBTableModel detail_dbm = this.mdemodel.getDetaildbmodel(i);
         if (detail_dbm != null && detail_dbm.getRowCount() > 0) {
            for(int j = 0; j < detail_dbm.getRowCount(); ++j) {
               detail_dbm.setItemValue(j, "storageid", storageid);
            }
         }
      }

      return super.on_beforesave();
   }

   /**
    * Passes the window title to CMasterModel and sets up the logger.
    */
   public Web_sa_con_master(CFrame frame, CMdeModel mdemodel) {
      super(frame, "网上订货总单", mdemodel);
      this.logger = Category.getInstance(Web_sa_con_master.class);
      new ArrayList<>();
      this.selectFlagIndex = 0;
   }

   /**
    * Renderer for the selectflag column. For a row whose selectflag is "1", it paints the
    * selection background and writes "1" into table column 1. For any other row, it sets the
    * foreground to getCellColor, or black when that returns null. Rows at or beyond the owner's
    * row count get the base component unchanged.
    */
   final class SelectFlagCellRenderer extends CSteModel.PlainTablecellRender {
      private static final long serialVersionUID = 8001319514320264076L;
      private Web_sa_con_master owner;

      public SelectFlagCellRenderer(DBColumnDisplayInfo colinfo) {
         super(Web_sa_con_master.this, colinfo);
         this.owner = Web_sa_con_master.this;
      }

      public final Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
         Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         if (row >= this.owner.getRowCount()) {
            return c;
         } else {
            // The value is read through the JTable at column selectFlagIndex.
            boolean selectedRow = "1".equals(table.getValueAt(row, this.owner.selectFlagIndex));
            if (selectedRow) {
               c.setBackground(table.getSelectionBackground());
               table.setValueAt("1", row, 1);
            } else {
               Color cellColor = this.owner.getCellColor(row, column);
               if (null == cellColor) {
                  c.setForeground(Color.BLACK);
               } else {
                  c.setForeground(cellColor);
               }
            }

            return c;
         }
      }
   }
}
