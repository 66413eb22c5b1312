/*
 * Builds the grouped query and the grid behaviour for the sales settlement daily report over the
 * bms_sa_settle_day_v view. Five check boxes on the second toolbar choose which dimensions go into
 * the SELECT and the GROUP BY: customer, salesman, customer type, invoice type and department.
 * settype is always grouped, and total_line is summed. After each retrieval on_retrieved hides the
 * grid columns of unchecked dimensions and restores checked ones, finding each column by its
 * display title. Double-clicking a row toggles its flag between "1" and "0", and FlaggedRowRender
 * paints flagged rows green.
 */
package com.callebex.npbusi.query.sa_settle;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DBHelper;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/*
 统计销售结算日报
 */
public class Sa_settle_ste extends  CSteModelAp{
	public Sa_settle_ste(CFrame owner) {
        super(owner,"销售结算细单");
        // Adds a flag column that the grouped select does not return; on_doubleclick writes "1" or
        // "0" into it and FlaggedRowRender reads it.
        DBColumnDisplayInfo col = new DBColumnDisplayInfo("flag", "number", "标记", false);
        getDBColumnDisplayInfos().add(col);
	}
	
	 /**
	  * Names the same view that buildSelectSql writes into its own FROM clause, so the two must
	  * change together.
	  */
	 public String getTablename(){
	     return "bms_sa_settle_day_v";
	 }

    public String getSaveCommandString(){
        return "query.sa_settle.Sa_settle_ste";
    }
    
    /**
     * Keeps the condition text that the base class produced and replaces the given wheres with it,
     * then rebuilds the statement from scratch. With only the customer box checked, the result is
     * select customid,customname,settype, sum(NVL(total_line,0)) total_line from
     * bms_sa_settle_day_v, then the conditions, then group by customid,customname,settype.
     */
    public String buildSelectSql(String wheres) {
        String sql = super.buildSelectSql(wheres);
        int startIdx = sql.toLowerCase().indexOf(" where ") ;
        if (startIdx!=-1) {
            // Offset 6 lands on the trailing space of " where ", so swhere holds everything after
            // the keyword.
            String swhere = sql.substring(startIdx+6) ;
            if ((swhere!=null) && (!"".equals(swhere))) {
                wheres = swhere ;
            }
        }
        
        String groupby = "" ;
        String groupby_colums = "" ;
        
        // Each checked box adds the same columns to both the select list and the GROUP BY, and an
        // id is always grouped together with its name.
        if (customIdBox.isSelected()) {
        	groupby_colums +="customid,customname," ;
        	groupby +="customid,customname," ;
        }
        
        if (salerIdBox.isSelected()) {
        	groupby_colums +="salerid,salername," ;
        	groupby +="salerid,salername," ;
        }
        
        if (customerTypeBox.isSelected()) {
        	groupby_colums +="customertype," ;
        	groupby +="customertype," ;
        }
        
        if (invTypeBox.isSelected()) {
        	groupby_colums +="invtype," ; 
        	groupby +="invtype," ;
        }
        if (deptIdBox.isSelected()) {
        	groupby_colums +="deptid,deptname," ; 
        	groupby +="deptid,deptname," ;
        }

        // settype is appended unconditionally, so groupby is never empty and the statement groups
        // even when every box is cleared.
        groupby_colums +="settype," ; 
        groupby+="settype," ;
        sql = "select "+groupby_colums+" sum(NVL(total_line,0)) total_line from bms_sa_settle_day_v ";
        // Limits rows to the current user's entryid before the other conditions are added.
        sql = DBHelper.addWheres(sql," entryid = "+ClientUserManager.getCurrentUser().getEntryid()) ;
        sql = DBHelper.addWheres(sql,wheres) ;

        if (!"".equals(groupby)) {
            if (groupby.endsWith(",")) {
            	groupby = groupby.substring(0,groupby.length()-1) ;
            }
            sql += " group by " +groupby;
        }
        return sql ;
    }
    
    /**
     * These stay null until createSecondtoolbar builds them, and buildSelectSql and on_retrieved
     * read them, so the toolbar must exist before the first query.
     */
    private JCheckBox customIdBox=null;
    private JCheckBox salerIdBox=null;
    private JCheckBox customerTypeBox=null;
    private JCheckBox invTypeBox=null;
    private JCheckBox deptIdBox=null;

    /**
     * 创建第二行的面板
     */
    protected JPanel createSecondtoolbar() {
          CToolbar pane = new CToolbar();
          JPanel toprightPanel = new JPanel();
          toprightPanel.setLayout(new BorderLayout());
          
          customIdBox = new JCheckBox("  客户ID  ");
          // All five boxes start checked, so the first query groups by every dimension.
          customIdBox.setSelected(true);
          pane.add(customIdBox);
          
          customerTypeBox = new JCheckBox("  客户性质  ");
          customerTypeBox.setSelected(true);
          pane.add(customerTypeBox);
          
          salerIdBox = new JCheckBox("  业务员ID  ");
          salerIdBox.setSelected(true);
          pane.add(salerIdBox);
          
          invTypeBox = new JCheckBox("  发票类型  ");
          invTypeBox.setSelected(true);
          pane.add(invTypeBox);
          
          deptIdBox = new JCheckBox("  部门ID  ");
          deptIdBox.setSelected(true);
          pane.add(deptIdBox);

          toprightPanel.add(pane);
    
          return toprightPanel;
     }
    

    /**
	 * 处理返回事件
	 */
      protected void on_retrieved() {
    	  // For each dimension, its columns are hidden when the box is cleared and shown when it
    	  // is checked, so a column hidden by an earlier retrieval comes back once its box is
    	  // checked again.
    	  if (!customIdBox.isSelected()) {
    		  int idx;
			  idx = this.columnIndexOf("customid");
			  hideColumn(table,idx);
			  
			  idx = this.columnIndexOf("customname");
			  hideColumn(table,idx);
    	  }else{
    		  int idx;
			  idx = this.columnIndexOf("customid");
			  showColumn(table,idx);
			  
			  idx = this.columnIndexOf("customname");
			  showColumn(table,idx);
    	  }
    	  
    	  if (!salerIdBox.isSelected()) {
    		  int idx;
			  idx = this.columnIndexOf("salerid");
			  hideColumn(table,idx);
			  
			  idx = this.columnIndexOf("salername");
			  hideColumn(table,idx);
    	  }else{
    		  int idx;
    		  idx = this.columnIndexOf("salerid");
    		  showColumn(table,idx);
    		  
    		  idx = this.columnIndexOf("salername");
    		  showColumn(table,idx);
    	  }
    	  
    	  if (!customerTypeBox.isSelected()) {
    		  int idx;
			  idx = this.columnIndexOf("customertype");
			  hideColumn(table,idx);
    	  }else{
    		  int idx;
    		  idx = this.columnIndexOf("customertype");
    		  showColumn(table,idx);
    	  }
    	  
    	  if (!invTypeBox.isSelected()) {
    		  int idx;
			  idx = this.columnIndexOf("invtype");
			  hideColumn(table,idx);
    	  }else{
    		  int idx;
    		  idx = this.columnIndexOf("invtype");
    		  showColumn(table,idx);
    	  }
    	  
    	  if (!deptIdBox.isSelected()) {
    		  int idx;
			  idx = this.columnIndexOf("deptid");
			  hideColumn(table,idx);
			  idx = this.columnIndexOf("deptname");
			  hideColumn(table,idx);
    	  }else{
    		  int idx;
    		  idx = this.columnIndexOf("deptid");
    		  showColumn(table,idx);
    		  idx = this.columnIndexOf("deptname");
    		  showColumn(table,idx);
    	  }
    	  
    	  super.on_retrieved();
      }
      
  	/**
  	 * Index 0 doubles as the not-found result of columnIndexOf, so the column at index 0 is never
  	 * touched. All four widths are set to zero, on the table's column model and on the header's,
  	 * so the column collapses fully.
  	 */
  	private static void hideColumn(CTable table, int coloumnIndex) {

  		if (coloumnIndex == 0)
  			return;

  		TableColumnModel tcm = table.getColumnModel();

  		TableColumn colum = tcm.getColumn(coloumnIndex);
  		colum.setWidth(0);
  		colum.setPreferredWidth(0);
  		colum.setMaxWidth(0);
  		colum.setMinWidth(0);
  		table.getTableHeader().getColumnModel().getColumn(coloumnIndex)
  				.setMaxWidth(0);
  		table.getTableHeader().getColumnModel().getColumn(coloumnIndex)
  				.setMinWidth(0);
  	}
  	
  	/**
  	 * Maps a field name to a view column index by matching the field's display title against the
  	 * grid headers, and returns 0 when no header matches.
  	 */
  	private int columnIndexOf(String columnname){
  		DBColumnDisplayInfo col = getDBColumnDisplayInfo(columnname) ;
  		String title = col.getTitle() ;
  		for (int i=0;i<table.getColumnCount();i++) {
  			if (title.equals(table.getColumnName(i))) {
  				return  i ;
  			}
  		}
  		return 0;
  	}
  	
  	private static void showColumn(CTable table, int coloumnIndex) {

  		if (coloumnIndex == 0)
  			return;

  		TableColumnModel tcm = table.getColumnModel();

  		TableColumn colum = tcm.getColumn(coloumnIndex);
  		// The maximum is raised before setWidth because TableColumn clamps the width to its
  		// current bounds, and a hidden column still has a maximum of 0.
  		colum.setMaxWidth(1000);
  		colum.setWidth(100);
  		colum.setPreferredWidth(100);
  		colum.setMinWidth(0);
  		table.getTableHeader().getColumnModel().getColumn(coloumnIndex)
  				.setMaxWidth(1000);
  		table.getTableHeader().getColumnModel().getColumn(coloumnIndex)
  				.setMinWidth(0);
  	}

    /**
     * Any flag other than "1", including empty, becomes "1", and "1" becomes "0". Then every
     * column except the row-number column is given a new FlaggedRowRender, and this happens again
     * on each double-click.
     */
    public  void on_doubleclick(int row, int col) {
    	if (!"1".equals(getItemValue(row,"flag"))) {
    		this.setItemValue(row, "flag", "1");
		}else{
			this.setItemValue(row, "flag", "0");
		}
    	this.setdbStatus(row, 0);
    	
    	TableColumnModel selColumnModel = this.table.getColumnModel();
		for(int i = 0; i < selColumnModel.getColumnCount(); i++) {
		    TableColumn column = selColumnModel.getColumn(i);

		    // The display info is looked up by the column's model index rather than its view
		    // position, so the renderer still matches its field after columns are moved.
		    DBColumnDisplayInfo dbcol = (DBColumnDisplayInfo)this.formcolumndisplayinfos.elementAt(column.getModelIndex());
			if (!dbcol.getColtype().equals("行号")) {
				column.setCellRenderer(new FlaggedRowRender(dbcol));
			}
		}
		super.on_doubleclick(row, col) ;
		
    }
    
    final class FlaggedRowRender extends CSteModel.PlainTablecellRender {
        public FlaggedRowRender(DBColumnDisplayInfo info) {
            // PlainTablecellRender is an inner class of CSteModel, so its constructor needs an
            // explicit enclosing instance, which is this model.
            Sa_settle_ste.this.super(info) ;
            owner = Sa_settle_ste.this;
        }

        private Sa_settle_ste owner;
        private Color highlightColor = new Color(160, 240, 140);

        public final Component getTableCellRendererComponent(JTable table, Object value,  boolean isSelected,  boolean hasFocus, int row, int column) {
            // The base renderer sets up the cell first. The bounds check keeps getItemValue within
            // the model's rows, and only a flag of exactly "1" overrides the background.
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                                                              column);

            // 标记为1的行高亮显示
            if ((row >= 0) && (row < owner.getRowCount()) &&("1".equals(owner.getItemValue(row, "flag")))) {
                	c.setBackground(highlightColor);
            }
            return c;
        }
    }
}
