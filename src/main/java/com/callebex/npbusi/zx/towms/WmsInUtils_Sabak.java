/*
 * Builds the XML message that passes one inbound document (operation type 7) to the WMS. Row 0 of
 * the master table fills a single header element, and each of the first DetailCount detail rows
 * becomes one dtl entry. The header and every line carry operation type 7, warehouse 3 and a
 * relevance number made from goodsownerid, fetchid and 7. Fields the source does not supply are
 * written as empty elements, and several codes are fixed constants. The method is static and keeps
 * no state, so each call builds a fresh document.
 */
package com.callebex.npbusi.zx.towms;

import com.callebex.np.gui.control.DBTableModel;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WmsInUtils_Sabak {

	public WmsInUtils_Sabak() {
	}
	
	/**
	 * Reads only row 0 of DBTableMaster, and DBTableDetail must hold at least DetailCount rows
	 * because rows 0 to DetailCount-1 are read. dataType and totalProperty go to the root
	 * unchanged, sysmodifydate fills both sabackdate and sysmodifydate, and goodsownerid feeds
	 * goodsownerid and every relevanceno.
	 */
	public static String InputXmlData( DBTableModel DBTableMaster,
            DBTableModel DBTableDetail,
            int DetailCount, 
            String dataType,
            String totalProperty, String sysmodifydate, 
            String goodsownerid) {
		
		// The class attributes mark each element as an object or an array, giving the shape:
		// result object, doc array holding one header e, and inside that e a dtl array of line e
		// elements.
		Document document = DocumentHelper.createDocument(); 
		Element root = DocumentHelper.createElement("result");
		root.addAttribute("class", "object");
		document.setRootElement(root);

		root.addElement("datatype").addText(dataType);
		root.addElement("totalProperty").addText(totalProperty);
		
		Element doc = root.addElement("doc");
		doc.addAttribute("class", "array");
		
		//主表数据
		Element doc_e = doc.addElement("e");
		doc_e.addAttribute("class", "object");
		
		doc_e.addElement("credate").addText(DBTableMaster.getItemValue(0,"credate"));
		doc_e.addElement("operationtype").addText("7");
		// dtllines reports DetailCount, the same number that bounds the line loop, so the header
		// count matches the number of lines written; a count of 0 gives an empty dtl array.
		doc_e.addElement("dtllines").addText(String.valueOf(DetailCount));
		doc_e.addElement("memo").addText(DBTableMaster.getItemValue(0,"memo"));
		// fetchid is reused as srcno, srcporderid and, on every line, srcno, so the header and its
		// lines point to the same source document.
		doc_e.addElement("srcno").addText(DBTableMaster.getItemValue(0,"fetchid"));
		String srcpordid=DBTableMaster.getItemValue(0,"fetchid");
		doc_e.addElement("billfrom").addText("3"); //单据来源
		doc_e.addElement("usestatus").addText("2"); //业务状态
		doc_e.addElement("inmode").addText(DBTableMaster.getItemValue(0,"delivermethod"));
		doc_e.addElement("sabackdate").addText(sysmodifydate);
		doc_e.addElement("deptname").addText(DBTableMaster.getItemValue(0,"salesdeptname"));
		doc_e.addElement("gcompanyid").addText(DBTableMaster.getItemValue(0,"companyid"));
		doc_e.addElement("nowlflag").addText(DBTableMaster.getItemValue(0,"NOWMSFLAG"));
		doc_e.addElement("sysmodifydate").addText(sysmodifydate);
		doc_e.addElement("srcporderid").addText(DBTableMaster.getItemValue(0,"fetchid"));
		doc_e.addElement("companystyle").addText("1"); //客户类型
		doc_e.addElement("erptransid").addText(DBTableMaster.getItemValue(0,"trposid"));
		doc_e.addElement("goodsownerid").addText(goodsownerid); //(连锁集团id)
		// Example: goodsownerid G1 and fetchid 1001 give G110017, and each line repeats this same
		// value.
		doc_e.addElement("relevanceno").addText(goodsownerid+DBTableMaster.getItemValue(0, "fetchid")+"7"); //关联单据号 [连锁id + 单据号  + operationtype]
		// The elements from porderno to ecodeimpflag are written with empty text rather than left
		// out.
		doc_e.addElement("porderno").addText("");
		doc_e.addElement("arrivedate").addText("");
		doc_e.addElement("medicineclass").addText("");
		doc_e.addElement("importflag").addText("");
		doc_e.addElement("exporderid").addText("");
		doc_e.addElement("mulrecflag").addText("");
		doc_e.addElement("reccount").addText("");
		doc_e.addElement("invalidate").addText("");
		doc_e.addElement("sbreasonid").addText("");
		doc_e.addElement("deptno").addText("");
		doc_e.addElement("decisionflag").addText("");
		doc_e.addElement("bmsdocid").addText("");
		doc_e.addElement("transclass").addText("");
		doc_e.addElement("ecodeimpflag").addText("");
		// transmode is fixed as road transport and warehid as 3 for every message; each line also
		// carries warehid 3.
		doc_e.addElement("transmode").addText("汽运");
		doc_e.addElement("warehid").addText("3"); //仓库号
		//主表结束
		
		//从表
		Element dtl = doc_e.addElement("dtl");
		dtl.addAttribute("class", "array");
		int row;
		
		
		// storageid is read once for all lines, and it must not be null because equals is called
		// on it.
		String M=DBTableMaster.getItemValue(0,"storageid");
		for(row=0;row<DetailCount;row++){
			
			Element e = dtl.addElement("e");
			e.addAttribute("class", "object");
			
			//从表数据
			e.addElement("porderstatus").addText("1");
			Element batchno = e.addElement("batchno");
			// Only storageid 186 gets batch number 21; any other storage sends an empty batchno.
			if(M.equals("186")){
			batchno.addText("21");
			}else{
			batchno.addText("");		
			}
			e.addElement("lotno").addText(DBTableDetail.getItemValue(row,"lotno"));
			// goodsqty is copied into goodsqty, tradegoodsqty, originqty, qty and srcgoodsqty, so
			// all five quantities are equal on each line.
			e.addElement("goodsqty").addText(DBTableDetail.getItemValue(row,"goodsqty"));
			e.addElement("tradegoodsqty").addText(DBTableDetail.getItemValue(row,"goodsqty"));
			e.addElement("tradegoodspack").addText(DBTableDetail.getItemValue(row,"goodsunit"));
			e.addElement("memo").addText(DBTableDetail.getItemValue(row,"dtlmemo"));
			e.addElement("srcdtlno").addText(DBTableDetail.getItemValue(row,"fetchdtlid"));
			e.addElement("lotflag").addText("1");
			e.addElement("batchflag").addText("0");
			e.addElement("gtradepack").addText(DBTableDetail.getItemValue(row,"GOODSUNIT"));
			e.addElement("originqty").addText(DBTableDetail.getItemValue(row,"goodsqty"));
			e.addElement("price").addText(DBTableDetail.getItemValue(row,"UNITPRICE"));
			e.addElement("qty").addText(DBTableDetail.getItemValue(row,"goodsqty"));
			
			e.addElement("sadtlid").addText(DBTableDetail.getItemValue(row,"saledtlid"));
			
			// goodsstatusid must not be null, since the checks below call equals on it.
			String stateA=(DBTableDetail.getItemValue(row,"goodsstatusid"));
			String stateB;
			
			//货品状态转换为WMS状态码，其余原样传递
			if(stateA.equals("2")){
				stateB="7";
			}else if(stateA.equals("4")){
				stateB="-5";
			}else if(stateA.equals("9")){
				stateB="-2";
			}else if(stateA.equals("5")){
				stateB="3";
			}else if(stateA.equals("3")){
				stateB="5";
			}else{
				stateB=stateA;
			}
			e.addElement("goodsstatusid").addText(stateB);
			
			e.addElement("validdate").addText(DBTableDetail.getItemValue(row,"lotinvaliddate"));
			e.addElement("proddate").addText(DBTableDetail.getItemValue(row,"proddate"));
			e.addElement("approvedocno").addText(DBTableDetail.getItemValue(row,"approvedocno"));
			e.addElement("packsize").addText(DBTableDetail.getItemValue(row,"packsize"));
			e.addElement("packname").addText(DBTableDetail.getItemValue(row,"packname"));
			
			e.addElement("srcgoodsqty").addText(DBTableDetail.getItemValue(row,"goodsqty"));
			
			e.addElement("erpgoodsid").addText(DBTableDetail.getItemValue(row,"goodsid"));
			e.addElement("lotid").addText(DBTableDetail.getItemValue(row,"lotid"));
			// srcno, relevanceno and operationtype repeat the header's values on every line.
			e.addElement("srcno").addText(DBTableMaster.getItemValue(0,"fetchid"));
			e.addElement("relevanceno").addText(goodsownerid+DBTableMaster.getItemValue(0,"fetchid")+"7");
			e.addElement("operationtype").addText("7");
			e.addElement("arrivedate").addText("");
			e.addElement("checkdate").addText("");
			e.addElement("retailprice").addText("");
			e.addElement("amt").addText("");
			e.addElement("quadqty").addText("");
			e.addElement("unquadqty").addText("");
			e.addElement("testqty").addText("");
			e.addElement("expdtlmemo").addText("");
			e.addElement("quantitystatus").addText("");
			e.addElement("firstflag").addText("");
			e.addElement("tpricetick").addText("");
			e.addElement("tpriceflag").addText("");
			e.addElement("prtclass").addText("");
			e.addElement("warehid").addText("3");
			e.addElement("killlotno").addText("");
		}
		
		// Returns the whole document serialized by dom4j as one XML string; nothing is written or
		// sent from this method.
		return document.asXML();
	}
}
