/*
 * Drives the voided sales detail query over bms_sa_dtl_invalid_msg_v, scoped to one entry. The
 * entryid and entryname fields start as the logged-in user's values and are refreshed when the
 * user switches entry. getOtherWheres and getHovOtherWheres both build their SQL from that stored
 * entryid.
 */
package com.callebex.npbusi.sales.bms_sa_dtl_invalid_qty;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.Entrychose;

@SuppressWarnings("serial")
public class Bms_sa_dtl_invalid_qty_ste extends CSteModelAp {
    
    // 当前独立单元编号
    private String entryid = "";
    // 当前独立单元名称
    private String entryname = "";
    
    public String getEntryid() {
        return entryid;
    }
    
    public void setEntryid(String entryid) {
        this.entryid = entryid;
    }
    
    public String getEntryname() {
        return entryname;
    }
    
    public void setEntryname(String entryname) {
        this.entryname = entryname;
    }
    
    public Bms_sa_dtl_invalid_qty_ste(CFrame frame) {
        super(frame, "销售发货单作废信息表");
        // 初始化为当前用户的独立单元编号及名称
        setEntryid(ClientUserManager.getCurrentUser().getEntryid());
        setEntryname(ClientUserManager.getCurrentUser().getEntryname());
    }
    
    public String getTablename() {
        return "bms_sa_dtl_invalid_msg_v";
    }
    
    public String getSaveCommandString() {
        return "Bms_sa_dtl_invalid_qty_ste.销售单作废信息查询";
    }
    
    protected int on_beforemodify(int row) {
        setFocus("salesid");
        return super.on_beforemodify(row);
    }
    
    public void on_doubleclick(int row, int col) {
        setFocus("salesid");
        super.on_doubleclick(row, col);
    }
    
    protected String getOtherWheres() {
        String entryid = getEntryid();
        if (entryid == null || entryid.length() == 0) {
            // 未指定独立单元时不能操作
            infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
            // With no entry the method returns null instead of a clause, after the message is
            // shown.
            return null;
        } else {
            // The entry filter comes first and the base where text is appended right after it. For
            // example, entryid 3 gives "entryid = 3" followed by the base text.
            String otherwhere = "entryid = " + entryid;
            otherwhere += super.getOtherWheres();
            return otherwhere;
        }
    }
    
    protected int on_actionPerformed(String cmd) {
        if (cmd.equals("切换独立单元")) {
            if (Entrychose.setUserEntryInfo(frame)) {
                setEntryid(ClientUserManager.getCurrentUser().getEntryid());
                setEntryname(ClientUserManager.getCurrentUser().getEntryname());
                // After a successful switch, the list is reloaded with 1=2, which matches no rows,
                // so no records of the old entry stay on screen. If setUserEntryInfo returns
                // false, nothing changes.
                doRetrieve("1=2");
            }
            return 0;
        }
        return super.on_actionPerformed(cmd);
    }
    
    // agentid 按类型及当前独立单元过滤
    public String getHovOtherWheres(int row, String fieldname) {
        String entryid = getEntryid();
        if (fieldname.equals("agentid")) {
            // Agents of type 2 are offered when they belong to the current entry or to none. With
            // entryid 3 the clause is " type=2 and (entryid is null or entryid=3)".
            return " type=2 and (entryid is null or entryid=" + entryid + ")";
        } else {
            return super.getHovOtherWheres(row, fieldname);
        }
    }
    
}
