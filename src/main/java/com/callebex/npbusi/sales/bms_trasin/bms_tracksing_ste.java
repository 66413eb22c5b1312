/*
 * Manages implant and intervention tracking slips over the view bms_track_single_v, on top of
 * CSteModelAp. Rows enter the grid in two ways. The "勾兑销售发货单" command copies the lines picked in a
 * sales-shipment dialog, and a sequence number typed in the second toolbar loads matching shipment
 * lines. Both ways skip details that already have a slip with the same salesdtlid and manual
 * sequence, and keep only lines whose entryid is the current user's. Attachment commands each
 * check their own permission value, then work through the row's filegroupid, which upload takes
 * from a database sequence and saves first when the row has none.
 */
package com.callebex.npbusi.sales.bms_trasin;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.extension.ui.FileExplorer;
import com.callebex.np.extension.util.DirHelper;
import com.callebex.np.gui.control.CFormlayout;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npx.ste.Apinfo;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * 跟踪单查询
 */
public class bms_tracksing_ste extends CSteModelAp {

	public bms_tracksing_ste(CFrame frame) {
		super(frame,"植入介入跟踪单");
	
	}
	public String getTablename(){
		return "bms_track_single_v";
	}
	public String getSaveCommandString() {
        return "com.callebex.npbusi.sales.bms_trasin.bms_tracksing_ste.植入介入跟踪单";
    }
	/**
	 * These names are the keys that on_actionPerformed and handleAttachment pass to getApvalue,
	 * and each attachment command goes ahead only when its value is "1".
	 */
	public Vector<Apinfo> getParamapinfos() {
        Vector<Apinfo> apinfos = new Vector<Apinfo>();
        apinfos.add(new Apinfo("上传","0"));
        apinfos.add(new Apinfo("预览附件","1"));
        apinfos.add(new Apinfo("打印附件","0"));
        apinfos.add(new Apinfo("下载附件","0"));
        apinfos.add(new Apinfo("删除附件","0"));
        return apinfos;
    }
	/**
	 * Permission refusals return -1. The shipment-linking branch returns 0 without calling super,
	 * while the attachment branches fall through to the base class after they finish.
	 */
	@Override
	protected int on_actionPerformed(String cmd) {
		if ("勾兑销售发货单".equals(cmd)) {
			// userid is joined unquoted into where0. The not-exists clause drops shipment details
			// that already have a slip with the same salesdtlid and manualseq.
			String userid = ClientUserManager.getCurrentUser().getEntryid();
			 //排除已生成跟踪单的发货单明细
			String where0 = "not exists (select 1 from bms_track_single where salesdtlid = bms_track_single_hov_v.salesdtlid and "
					+ "  manualseq=bms_track_single_hov_v.sequencecode  ) and bms_track_single_hov_v.entryid="+userid;
			bms_tracksing_hov dialog = new bms_tracksing_hov();
			// When the dialog returns null, nothing is appended and the method returns 0.
			DBTableModel selectedDTM=dialog.showDialog(frame,"由销售发货单生成","settletypeid","%",where0);		
			if (selectedDTM != null) {		
				JTable dlg_table =dialog.getDlgtable();							
				DBTableModel dlg_dtm=(DBTableModel)dlg_table.getModel();
				// Rows are read from the dialog table's own model by its selected indexes, not
				// from selectedDTM.
				int[] dlg_rows=dlg_table.getSelectedRows();
				
				for (int i = 0; i < dlg_rows.length; i++) {
					// The row count is read before appendRow, so ii is the index of the row about
					// to be added; with 3 rows present, the new row is 3. Skipped lines append
					// nothing, so ii stays aligned.
					int ii=getDBtableModel().getRowCount();
					String goodsqty = dlg_dtm.getItemValue(dlg_rows[i], "goodsqty");//数量不大于0时不生成跟踪单
					String salesdtlid = dlg_dtm.getItemValue(dlg_rows[i], "salesdtlid");//销售单明细id
					try{
						// A quantity of "0" or "-1" is skipped. A value comparaDecimal cannot
						// handle warns and returns at once, and rows already appended in this loop
						// stay in the grid.
						if(DecimalHelper.comparaDecimal(goodsqty, "0") <= 0){					
							continue;
						}			
					}catch(Exception ex){
						ex.printStackTrace();
						warnMessage("Error", ex.getMessage());
						return 0;
					}
					getDBtableModel().appendRow();
					setItemValue(ii, "customname", dlg_dtm.getItemValue(dlg_rows[i], "customname"));//医院名称
					setItemValue(ii, "goodsqty", dlg_dtm.getItemValue(dlg_rows[i], "goodsqty"));//销售数量
					setItemValue(ii, "salesdtlid", salesdtlid);
					setItemValue(ii, "salername", dlg_dtm.getItemValue(dlg_rows[i], "salername"));//业务员
					setItemValue(ii, "inputmanname", dlg_dtm.getItemValue(dlg_rows[i], "inputmanname"));//录入人
					setItemValue(ii, "lotno", dlg_dtm.getItemValue(dlg_rows[i], "lotno"));//批号
					setItemValue(ii, "goodsid", dlg_dtm.getItemValue(dlg_rows[i], "goodsid"));//商品id
					setItemValue(ii, "goodsname", dlg_dtm.getItemValue(dlg_rows[i], "goodsname"));//商品名称
					setItemValue(ii, "goodsno", dlg_dtm.getItemValue(dlg_rows[i], "goodsno"));//商品代码
					setItemValue(ii, "registdocno", dlg_dtm.getItemValue(dlg_rows[i], "registdocno"));//注册证号
					setItemValue(ii, "factoryname", dlg_dtm.getItemValue(dlg_rows[i], "factoryname"));//生产厂家
					// businessdate takes the shipment's credate, while credate is set on the next
					// line to the server date at linking time.
					setItemValue(ii, "businessdate", dlg_dtm.getItemValue(dlg_rows[i], "credate"));//业务日期
					setItemValue(ii, "credate", NpbusiDBHelper.getSysdate());//系统生成日期(即勾兑时间)
					setItemValue(ii, "manualseq", dlg_dtm.getItemValue(dlg_rows[i], "sequencecode"));//人工序列号
					setItemValue(ii, "salerid", dlg_dtm.getItemValue(dlg_rows[i], "salerid"));//业务员id
					setItemValue(ii, "inputmanid", dlg_dtm.getItemValue(dlg_rows[i], "inputmanid"));//录入人id
					setItemValue(ii, "lotid", dlg_dtm.getItemValue(dlg_rows[i], "lotid"));//批号id
					// Linked rows get status 1, as rows loaded by sequence number do in the
					// toolbar listener.
					setdbStatus(ii, 1);
				}
				// The grid is refreshed and the cursor moves to the last row, the most recently
				// appended one.
				this.tableChanged();
				this.setRow(this.getRowCount() - 1);
				return 0;
			}
			return 0;
		} else if (cmd.equals("上传")) {
	        if (!"1".equals(this.getApvalue("上传"))) {
	            infoMessage("提示信息", "您没有【上传】的权限，请联系管理员！");
	            return -1;
	        }
	        this.uploadAttachment();
	    } else if (cmd.equals("预览附件")) {
	        if (!"1".equals(this.getApvalue("预览附件"))) {
	            infoMessage("提示信息", "您没有【预览附件】的权限，请联系管理员！");
	            return -1;
	        }
	        this.handleAttachment(FileExplorer.FileMode.PREVIEW_MODE);
	    } else if (cmd.equals("打印附件")) {
	        if (!"1".equals(this.getApvalue("打印附件"))) {
	            infoMessage("提示信息", "您没有【打印附件】的权限，请联系管理员！");
	            return -1;
	        }
	        this.handleAttachment(FileExplorer.FileMode.PRINT_MODE);
	    } else if (cmd.equals("删除附件")) {
	        if (!"1".equals(this.getApvalue("删除附件"))) {
	            infoMessage("提示信息", "您没有【删除附件】的权限，请联系管理员！");
	            return -1;
	        }
	        this.handleAttachment(FileExplorer.FileMode.DELETE_MODE);
	    }else if ("下载附件".equals(cmd)) {
	           if (!"1".equals(this.getApvalue("下载附件"))) {
	            infoMessage("提示信息", "您没有【下载附件】的权限，请联系管理员！");
	            return -1;
	        }
	        this.handleAttachment(FileExplorer.FileMode.DOWLOAD_MODE);
	    }
		// Attachment commands and any unmatched command reach the base handler here.
		return  super.on_actionPerformed(cmd);
	}

	/**
	 * 上传附件
	 */
	private void uploadAttachment() {
	    // Upload needs a current row, because its manualseq names the files and its filegroupid
	    // groups them.
	    DBTableModel dbtm = this.getDBtableModel();
	    if (dbtm == null || this.getRow() < 0) {
	        this.infoMessage("提示信息", "请选择要上传的跟踪单！");
	        return;
	    }
	    String postfix = "";
	    int row = -1;
	    if (this.getRow() != -1)
	    {
	        row = this.getRow();
	    }
	    if (row != -1) {//当前Focus行存在
	        //以人工序列号作为文件名后缀
	        postfix = dbtm.getItemValue(row, "manualseq");
	    }
	    // The chooser opens in the last used path. If that path is not a directory, it is
	    // preselected as a file instead.
	    JFileChooser fc = new JFileChooser();
	    File dir = new File(DirHelper.getLastUsedDir());
	    fc.setMultiSelectionEnabled(true);
	    if (dir.isDirectory()) {
	        fc.setCurrentDirectory(dir);
	    } else {
	        fc.setSelectedFile(dir);
	    }
	    int r = fc.showOpenDialog(this.frame);
	    if (r == JFileChooser.APPROVE_OPTION) {
	        //1.上传附件
	        File[] _files = fc.getSelectedFiles();
	        int successCount = 0;//成功的次数
	        for (File _file : _files) {
	            // The suffix goes after the full file name: "report.pdf" with manualseq "A01"
	            // becomes "report.pdfA01", and the extension is added again below, giving
	            // "report.pdfA01.pdf".
	            String attachname = _file.getName() + postfix;
	            DirHelper.saveDir(_file.getAbsolutePath());
	            //2.取附件目录ID
	            String workingid = dbtm.getItemValue(this.getRow(), "filegroupid");
	            if ("".equals(workingid) || workingid == null) {
	                //2a.附件目录ID不存在，则从序列获取并保存
	                String sql = " select np_filegroup_seq.nextVal filegroupid from dual";
	                RemotesqlHelper helper = new RemotesqlHelper();
	                try {
	                    DBTableModel idtm = helper.doSelect(sql, 0, 1);
	                    workingid = idtm.getItemValue(0, "filegroupid");
	                    dbtm.setItemValue(getRow(), "filegroupid", workingid);
	                    this.doSaveSlient();
	                } catch (Exception ex) {
	                    ex.printStackTrace();
	                }
	            }
	            // When the sequence lookup failed, its exception was only printed. This check then
	            // ends the whole upload with an error and no summary message.
	            if ("".equals(workingid) || workingid == null) {
	                this.errorMessage("提示信息", "取不到附件目录ID");
	                return;
	            }
	            //3.关联附件
	            try {
	                // Names matching these cases skip the upload but still count as successes.
	                if ("".equals(attachname) || attachname == null || "该证照的命名规则没有定义".equals(attachname)) {
	                } else {
	                    //重命名文件
	                    String ext = _file.getName();
	                    // The extension runs from the last dot in the original name, so "a.b.pdf"
	                    // yields ".pdf".
	                    if (ext.indexOf(".") != -1) {
	                        ext = ext.substring(ext.lastIndexOf("."));
	                    }
	                    File reNamefile = new File(FileExplorer.TMP_DIR + File.separator + attachname + ext);
	                    // The file is copied into the temp directory under its new name,
	                    // overwriting any earlier copy, and that copy is uploaded into the group.
	                    java.nio.file.Files.copy(_file.toPath(), reNamefile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	                    new com.callebex.np.gui.ste.RecordfileUploader().uploadFile(workingid, reNamefile);
	                }
	                successCount++;
	            } catch (Exception ex) {
	                ex.printStackTrace();
	            }
	        }
	        // Failures are the selected files minus the successes.
	        this.infoMessage("提示信息", "上传了" + successCount + "个文件，失败"
	                + (_files.length - successCount) + "个文件！");
	    }
	}

	  /**
	     * 附件处理方法。
	     * @param fileMode 文件处理模式
	     */
	    private void handleAttachment(FileExplorer.FileMode fileMode) {
	        DBTableModel dbtm = this.getDBtableModel();
	        if (dbtm == null || this.getRow() < 0) {
	            this.infoMessage("提示信息", "请选择证照类型！");
	            return;
	        }
	        // Every attachment action goes through the row's filegroupid, and an empty id means
	        // the row has no attachments.
	        String attachid = dbtm.getItemValue(this.getRow(), "filegroupid");
	        if ("".equals(attachid) || attachid == null) {
	            //附件不存在
	            JOptionPane.showMessageDialog(this.frame, "没有附件！");
	            return;
	        }
	        FileExplorer fe = new FileExplorer(attachid, fileMode);
	        // The explorer gets all four permission values under short keys, so its own buttons
	        // can respect them.
	        Map<String, String> apvalues = new HashMap<String, String>();//附件操作权限
	        apvalues.put("预览", this.getApvalue("预览附件"));
	        apvalues.put("打印", this.getApvalue("打印附件"));
	        apvalues.put("下载", this.getApvalue("下载附件"));
	        apvalues.put("删除", this.getApvalue("删除附件"));  
	        fe.setApinfo(apvalues);
	        // With exactly one file the action runs at once. With several, a modal browser opens.
	        // With none, a message is shown.
	        if (fe.getFileCount() == 1) { //当处理模式为删除(DELETE_MODE)同时附件数目大于1时也会弹出附件浏览器，这里应该直接删除
	            if (fileMode == FileExplorer.FileMode.DELETE_MODE) {
	                //删除，执行删除
	                fe.deleteFile();
	                return;
	            } else if (fileMode == FileExplorer.FileMode.PREVIEW_MODE) {
	                //预览，执行预览
	                fe.previewFile();
	                return;
	            } else if (fileMode == FileExplorer.FileMode.PRINT_MODE) {
	                //打印，执行打印
	                fe.printFile();
	                return;
	            }else if (fileMode == FileExplorer.FileMode.DOWLOAD_MODE) {
	                //下载，执行下载
	                fe.downloadFile();
	                return;
	            }
	        } else if (fe.getFileCount() > 1) {
	            // Because the browser is modal, this call blocks until it is closed.
	            fe.setModal(true);
	            fe.setLocationRelativeTo(null);
	            fe.setVisible(true);
	        } else {
	            JOptionPane.showMessageDialog(this.frame, "没有附件！");
	        }

	    }
	    
	    /**
	     * Created in createSecondtoolbar and read by its Enter-key listener.
	     */
	    JTextField sequenceField;
	    @Override
	    protected JPanel createSecondtoolbar() {
	    	JPanel panel = new JPanel();
	    	panel.setLayout(new CFormlayout(1, 1));
	    	JLabel jl = new JLabel("<html><span style='font:'宋体' bold 12px;line-height:25px'>请输入序列号：</span></html>");
	    	jl.setPreferredSize(new Dimension(100, 30));
	    	sequenceField = new JTextField();
	    	sequenceField.setPreferredSize(new Dimension(200, 30));
	    	sequenceField.setFont(new Font("宋体", Font.PLAIN, 20));
	    	sequenceField.setFocusable(true);
	    	sequenceField.addKeyListener(new KeyAdapter() {
	    		@Override
	    		public void keyPressed(KeyEvent e) {
	    			// Only Enter triggers a lookup, and blank input is ignored.
	    			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
	    				String sequence = sequenceField.getText();
	    				if (sequence == null || "".equals(sequence.trim())) {
	    					return;
	    				}
	    				try {
	    					// ii is the row count before binding, so the selection below covers
	    					// only the newly loaded rows.
	    					int ii = getRowCount();
	    					// The query fixes goodsqty at '1', maps credate to businessdate and
	    					// sequencecode to manualseq, and repeats the exclusion and user filter
	    					// of the dialog path. Single quotes in the input are doubled.
	    					String userid = ClientUserManager.getCurrentUser().getEntryid();
	    					// 单引号转义后再拼入SQL
	    					String sql = String.format("select salesdtlid,  customname,  salername,  salerid,  inputmanname,  inputmanid,  goodsid,  goodsname,  lotid,  lotno,  registdocno,  factoryid,  factoryname,  '1' goodsqty,  credate businessdate,  sequencecode manualseq  from bms_track_single_hov_v  where bms_track_single_hov_v.sequencecode='%s'  and not exists (select 1 from bms_track_single where salesdtlid = bms_track_single_hov_v.salesdtlid and  manualseq=bms_track_single_hov_v.sequencecode )  and bms_track_single_hov_v.entryid=%s ", sequence.trim().replace("'", "''"), userid);
	    					RemotesqlHelper helper = new RemotesqlHelper();
	    					DBTableModel dtm = helper.doSelect(sql, 0, Integer.MAX_VALUE - 1);
	    					// Each fetched row is given status 1 before it is bound, matching rows
	    					// linked through the dialog.
	    					for (int i = 0; i < dtm.getRowCount(); i++) {
								dtm.setdbStatus(i, 1);
							}
	    					// With no match, the text is selected so the next entry replaces it.
	    					if (dtm == null || dtm.getRowCount() <= 0) {
	    						sequenceField.selectAll();
	    						return;
	    					}
	    					// Selecting from ii to the last row assumes bindMemds places the new
	    					// rows at the end.
	    					getDBtableModel().bindMemds(dtm);
	    					tableChanged();
	    					// The text stays selected after a successful load, so the next number
	    					// typed overwrites it.
	    					sequenceField.selectAll();
	    					getTable().setRowSelectionInterval(ii, getRowCount() - 1);
	    					setRow(getRowCount() - 1);
	    				} catch (Exception e2) {
	    					e2.printStackTrace();
	    					warnMessage("Error", e2.getMessage());
	    				}
	    			}
	    		}
	    	});
	    	panel.add(jl);
	    	panel.add(sequenceField);
	    	// When the toolbar panel gains focus, it hands focus to the input field.
	    	panel.addFocusListener(new FocusListener() {

				@Override
				public void focusLost(FocusEvent e) {
						
				}

				@Override
				public void focusGained(FocusEvent e) {
					sequenceField.requestFocusInWindow();
				}
			});
	    	return panel;
	    }
	    
	    /**
	     * New rows get the server date for both credate and businessdate before the base class
	     * handles them.
	     */
	    @Override
	    protected int on_new(int row){
			this.setItemValue(row, "credate", NpbusiDBHelper.getSysdate());
			this.setItemValue(row, "businessdate", NpbusiDBHelper.getSysdate());
			return super.on_new(row);
	    }
}
