/*
 * Lists rows from bms_sa_quality_v that belong to the current user's entryid, offers selection
 * shortcuts driven by importflag, and prints the selected rows. For each selected row,
 * doPrintAction builds a caption and has RetrievefileDemo download and print that row's file group
 * images. It collects the salesdtlid of each row that printed. It then sends those ids to the
 * server under the updateflag command and requeries. The table and dbmodel it reads are inherited
 * from CSteModelAp.
 */
package com.callebex.npbusi.sales.quchkprint;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.CSteModelAp;

import java.util.Vector;

public class Print_quality_ste extends CSteModelAp{
    public Print_quality_ste(CFrame parent) {
        super(parent,"打印质检单");
    }
    public String getTablename(){
        return "bms_sa_quality_v";
    }
    public String getSaveCommandString(){
        return "com.callebex.npbusi.sales.quchkprint.Print_quality_ste.打印质检单";
    }

    public void on_doubleclick(int row, int column) {
    }
    /**
     * Becomes part of the query's where clause, so only rows whose entryid matches the logged-in
     * user are listed. The id is concatenated without quotes.
     */
    protected String getOtherWheres(){
        String entryid = ClientUserManager.getCurrentUser().getEntryid();
        return " entryid="+entryid;
    }
    /**
     * print_action returns 0 right after printing. The four selection commands adjust the
     * selection and then still fall through to the superclass handler.
     */
    protected int on_actionPerformed(String actionname){
        if(actionname.equals("print_action")){
            doPrintAction();
            return 0;
        }
        // Every row's selection is set explicitly. The two import filters also deselect rows that
        // don't match, so after 选进口药 only rows with importflag "1" stay selected.
        if(actionname.equals("全选")||actionname.equals("全不选")||actionname.equals("选进口药")||actionname.equals("选非进口药")){
            for(int i=0;i<getRowCount();i++){
                if(actionname.equals("全选")){
                    table.addRowSelectionInterval(i,i);
                }else if(actionname.equals("全不选")){
                    table.removeRowSelectionInterval(i,i);
                }else if(actionname.equals("选进口药")){
                    if(getItemValue(i,"importflag").equals("1")){
                    table.addRowSelectionInterval(i,i);
                    }else{
                        table.removeRowSelectionInterval(i,i);
                    }
                }else if(actionname.equals("选非进口药")){
                    if(getItemValue(i,"importflag").equals("0")){
                        table.addRowSelectionInterval(i,i);
                    }else{
                        table.removeRowSelectionInterval(i,i);
                    }
                }

            }
        }

        return super.on_actionPerformed(actionname);
    }
    /**
     * Rows without an attached file group are warned about and skipped. A failure while
     * downloading or printing is only logged, and that row's salesdtlid is then not recorded.
     */
    public void doPrintAction() {
        int[] rows = table.getSelectedRows();
        int selectrow = rows.length;
        if (selectrow <= 0) {
            this.warnMessage("警告","请选择单据进行质检单打印!");
            return;
        }
        //如果最后一行是总合计行。则；selectrow=selectrow-1;
        if(rows[rows.length-1]==table.getRowCount()){
            selectrow=selectrow-1;
        }
        DataCommand command = new DataCommand();
        // One-column model that carries only the salesdtlid of rows that printed, as the payload
        // of the update command.
        Vector colinfos = new Vector();
        colinfos.add(new DBColumnDisplayInfo("salesdtlid","number"));
        DBTableModel quchk_dbmodel = new DBTableModel(colinfos);

        for (int i = 0; i < selectrow; i++) {
            String filegroupid = dbmodel.getItemValue(rows[i], "filegroupid");
            if(filegroupid==null ||filegroupid.equals("")){
                warnMessage("警告","第"+(i+1)+"行发货单还没有上传图片！无法打印！");
                continue;
            }
            String goodsid=dbmodel.getItemValue(rows[i],"goodsid");
            String goodsname=dbmodel.getItemValue(rows[i],"goodsname");
            String salesdtlid=dbmodel.getItemValue(rows[i],"salesdtlid");
            String lotid=dbmodel.getItemValue(rows[i],"lotid");
            String lotno=dbmodel.getItemValue(rows[i],"lotno");
            StringBuffer buffer =new StringBuffer();
            // The caption drawn above the image holds the customer name and id, goods name and id,
            // spec, origin, lot number and lot id, and the sales detail id, with parts separated
            // by CRLF.
            buffer.append("客户名称："+getItemValue(rows[i],"customname")+"（"+ getItemValue(rows[i],"customid")+"),\r\n"+
                    " 货品名称:"+goodsname+"("+goodsid+"),\r\n"+
                    " 规格："+getItemValue(rows[i],"goodstype")+", 产地："+getItemValue(rows[i],"prodarea")+",\r\n"+
                    " 批号:"+lotno+"("+lotid+"), "+"销售细单ID:"+salesdtlid);
            boolean flag = false;
            RetrievefileDemo download = new RetrievefileDemo();
            try{
                // Returns true only when at least one image in the group was downloaded and sent
                // to print. Only then is the row recorded for flag update.
                flag=download.downloadFile(filegroupid,buffer.toString());
                if(flag){
                    int row=quchk_dbmodel.getRowCount();
                    quchk_dbmodel.appendRow();
                    quchk_dbmodel.setItemValue(row,"salesdtlid",salesdtlid);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // If nothing printed, no server call, message or requery happens.
        if(quchk_dbmodel.getRowCount()==0){
            return ;
        }
        ClientRequest request = new ClientRequest();
        // The command name is the save command string plus ".updateflag". The data command
        // carrying the printed ids follows it in the same request.
        request.addCommand(new StringCommand("com.callebex.npbusi.sales.quchkprint.Print_quality_ste.打印质检单"+".updateflag"));
        command.setDbmodel(quchk_dbmodel);
        request.addCommand(command);
        ServerResponse response = null;
        try {
            response = SendHelper.sendRequest(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            this.errorMessage("错误","更改打印标记失败："+ex.getMessage());
            return;
        }
        // The reply's first command is read as a string. "+OK" means success, and any other text
        // is shown as the error.
        StringCommand sc = (StringCommand) response.commandAt(0);
        String returninfo=sc.getString();
        if(returninfo.equals("+OK")){
            this.infoMessage("提示","打印完成！");
        }else{
            this.errorMessage("错误","更改打印标记失败："+returninfo);
        }
        // Requeries after both success and failure, so the list reflects the server's current
        // state.
        this.doRequery();
    }
}
