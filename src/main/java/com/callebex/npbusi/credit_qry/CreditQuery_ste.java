/*
 * Query over the view bms_credit_union_qry_v, narrowed by entry-unit permissions and offering an
 * on-demand arrears recalculation. getOtherWheres and getHovOtherWheres build SQL filter text from
 * permission values; a set "只查询指定独立单元" list takes priority over the "只查询本独立单元" flag. The "重算欠款"
 * action needs a permission and two confirmations, then runs its request on RecalcThread, which
 * requeries after a "+OK" reply.
 */
package com.callebex.npbusi.credit_qry;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CDefaultProgress;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.Apinfo;
import com.callebex.pubsrv.entryChoose.CSteModelAp_EntryChoose;

import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * 信誉额度查询
 */
public class CreditQuery_ste extends CSteModelAp_EntryChoose{
	public CreditQuery_ste(CFrame frm){
		super(frm,"当前信誉额度");
	}
	public String getTablename() {
		return "bms_credit_union_qry_v";
	}
	public String getSaveCommandString() {
		return "";
	}
	public Vector<Apinfo> getParamapinfos(){
		Vector<Apinfo> rtn = new Vector<Apinfo>();
		rtn.add(new Apinfo("只查询本独立单元",""));
		rtn.add(new Apinfo("只查询指定独立单元",""));
		rtn.add(new Apinfo("允许进行欠款重算",""));

		return rtn;
	}
	/**获取除独立单元等关系的外最基本的查询条件
	 * 若有限制独立单元的权限，在信誉额度视图上过滤
	 */
	protected String  getOtherWheres(){
		String result = "";
		// The value is put unquoted inside in(...), so it must be a comma-separated id list; "3,7"
		// gives entryid in(3,7).
		String entryidlist = getApvalue("只查询指定独立单元");
		if(entryidlist.length() > 0){
			//对于信用发生单元为指定的独立单元的记录，直接取,
			//如果 客户授信额度单元在指定单元下则可以查看，如果 客户发生单元为指定单元则可以查看，如果客户对应的销售人员在指定单元下则可以查看该笔记录
			result = "(entryid in("+entryidlist+") or " +//主表数据中的独立单元对应
					"get_entryid_by_deptid(salerdeptid) in("+entryidlist+") or " +//客户的独立单元对应
					"exists (select 1 from pub_custom_to_saler a,pub_employee b where a.salerid=b.employeeid and a.customid=bms_credit_union_qry_v.customid and a.entryid in("+entryidlist+"))" +//销售人独立单元对应
					")";
		}else{
			String bindentryid = getApvalue("只查询本独立单元");//是否只能查看本独立单元的
			// Only "1" turns on the own-unit filter; otherwise the result stays "" and nothing is
			// filtered.
			if(bindentryid.equals("1")){
				//增加对当前独立单元的限制
				String entryidlist2 = getEntry().getEntryid();
				result = "(entryid =" + entryidlist2 + " or "+
						"get_entryid_by_deptid(salerdeptid) =" + entryidlist2 + " or " +//客户的独立单元对应
						"exists (select 1 from pub_custom_to_saler a,pub_employee b where a.salerid=b.employeeid and a.customid=bms_credit_union_qry_v.customid and a.entryid =" + entryidlist2 + ")" +//销售人独立单元对应
						")";
			}	
		}
		return result;
	}
	@Override
	public String getHovOtherWheres(int row, String pullcolname) {
		String result = "";
			//判断pullcolname是否需按独立单元限制
		if(pullcolname.equals("salerid")){
			String entryidlist = getApvalue("只查询指定独立单元");
			if(entryidlist.length() > 0){
				result = "entryid in("+entryidlist+")";
			}else{
				String bindentryid = getApvalue("只查询本独立单元");//是否只能查看本独立单元的
				if(bindentryid.equals("1")){
					//增加对当前独立单元的限制
					String entryidlist2 = getEntry().getEntryid();
					result = "entryid =" + entryidlist2;
				}	
			}	
		}
		return result;
	}
	protected int on_actionPerformed(String command) {
		if (command.equals("重算欠款")) {
			//重算欠款
			//先判断有没有权限
			if(!"1".equals(this.getApvalue("允许进行欠款重算"))){
				this.infoMessage("提示", "您没有执行此操作的权限！");
				return super.on_actionPerformed(command);
			}
			//进行询问，使用消息对话框
			int op = JOptionPane.showConfirmDialog(frame,"确定要欠款重算？");	
			if(op !=0){
				return super.on_actionPerformed(command);
			}
			op = JOptionPane.showConfirmDialog(frame,"欠款重算需要消耗较多资源，需在合理的时间段执行\n确定进行？");	
			if(op !=0){
				return super.on_actionPerformed(command);
			}
			ClientRequest request = new ClientRequest("creditQuery.欠款重算");
			CDefaultProgress p = new CDefaultProgress(this.getParentFrame());
			// The request runs on its own thread, which reports through the progress dialog shown
			// next.
			new RecalcThread(p, request).start();
			p.show();
		}
		return super.on_actionPerformed(command);
	}

	final class RecalcThread extends Thread {
		private CDefaultProgress progress = null;
		private ClientRequest request = null;

		public RecalcThread(CDefaultProgress progress, ClientRequest request) {
			super();
			this.progress = progress;
			this.request = request;
		}

		public final void run() {
			ServerResponse server = null;
			try {
				progress.appendMessage("向服务器发送请求，请稍候...");
				server = SendHelper.sendRequest(request);// 把报文发送给服务器
				progress.appendMessage("收到服务器相应，正在解析...");
				StringCommand cmd = (StringCommand) server.commandAt(0);
				// Success here needs the "+OK" prefix; the requery happens only on that path.
				if (cmd.getString().startsWith("+OK")) {
					progress.messageBox(title, "重算成功!");	
					doRequery();//重新查询
					return;
				} else {
					throw new Exception(cmd.getString());
				}
			} catch (Exception e) {
				// Send errors and refused replies appear in the progress dialog under the outer
				// model's title.
				progress.messageBox(title, e.getMessage());
			}
		}
	}

}
