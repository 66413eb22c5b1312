/*
 * Builds the XML message that passes one outbound document, keyed by salesid with operation type
 * 11, to the WMS, using the same result/doc/dtl layout as WmsInUtils_Sabak. Header fields come
 * from row 0 of the master table, and each of the first DetailCount detail rows becomes one dtl
 * entry. Line quantities come from goodsuseqty, and goods status is passed through without
 * translation. The method keeps no state, so each call builds a fresh document.
 */
package com.callebex.npbusi.zx.towms;

import com.callebex.np.gui.control.DBTableModel;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WmsOutUtils_Sacon {

	public WmsOutUtils_Sacon() {
	}
	
/**
 * Only master row 0 is read, and DBTableDetail needs at least DetailCount rows. sysmodifydate
 * fills only the header sysmodifydate, while goodsownerid supplies goodsownerid and every
 * relevanceno.
 */
public static String InputXmlData( DBTableModel DBTableMaster,
            DBTableModel DBTableDetail,
            int DetailCount, 
            String dataType,
            String totalProperty, String sysmodifydate, 
            String goodsownerid) {
		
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
		// The master target fields feed the delivery side: targetdate becomes arrivedate,
		// targetname becomes receiveaddr, and targetposid later becomes transid.
		doc_e.addElement("arrivedate").addText(DBTableMaster.getItemValue(0,"targetdate"));
		doc_e.addElement("transmode").addText(DBTableMaster.getItemValue(0,"wmstranmethod"));
		doc_e.addElement("operationtype").addText("11");
		doc_e.addElement("receiveaddr").addText(DBTableMaster.getItemValue(0,"targetname"));
		// detaillines comes from the master dtl_lines column, not from DetailCount, so it matches
		// the number of lines written only when the caller passes a consistent count.
		doc_e.addElement("detaillines").addText(DBTableMaster.getItemValue(0,"dtl_lines"));
		doc_e.addElement("srcexpno").addText(DBTableMaster.getItemValue(0,"salesid"));
		doc_e.addElement("billfrom").addText("3"); //单据来源
		doc_e.addElement("usestatus").addText("2"); //业务状态
		doc_e.addElement("outmode").addText(DBTableMaster.getItemValue(0,"delivermethod")); //出库方式
		doc_e.addElement("deptname").addText(DBTableMaster.getItemValue(0,"salesdeptname"));
		// gcompanyid takes customid here, where the inbound builder uses companyid.
		doc_e.addElement("gcompanyid").addText(DBTableMaster.getItemValue(0,"customid"));
		doc_e.addElement("salerid").addText(DBTableMaster.getItemValue(0,"salerid"));
		doc_e.addElement("salername").addText(DBTableMaster.getItemValue(0,"salername"));
		doc_e.addElement("nowlflag").addText(DBTableMaster.getItemValue(0,"nowmsflag"));
		doc_e.addElement("sysmodifydate").addText(sysmodifydate);
		doc_e.addElement("goodsownerid").addText(goodsownerid); //(连锁集团id)
		// Example: goodsownerid G1 and salesid 5002 give G1500211, and every line repeats it.
		doc_e.addElement("relevanceno").addText(goodsownerid+DBTableMaster.getItemValue(0, "salesid")+"11"); //关联单据号 [连锁id + 单据号  + operationtype]
		doc_e.addElement("companystype").addText("1"); //客户类型
		doc_e.addElement("transid").addText(DBTableMaster.getItemValue(0,"targetposid"));
		// Fields from eorderno to prtgroupset are written with empty text, except exportmemo,
		// which carries the master memo, and warehid, which is fixed at 3.
		doc_e.addElement("eorderno").addText("");
		doc_e.addElement("preexpdate").addText("");
		doc_e.addElement("expdate").addText("");
		doc_e.addElement("prearrivedate").addText("");
		doc_e.addElement("ptransmodeid").addText("");
		doc_e.addElement("earlydate").addText("");
		doc_e.addElement("composeinfo").addText("");
		doc_e.addElement("medicineclass").addText("");
		doc_e.addElement("receivehead").addText("");
		doc_e.addElement("realrecaddr").addText("");
		doc_e.addElement("receiveman").addText("");
		doc_e.addElement("partexpflag").addText("");
		doc_e.addElement("samelotflag").addText("");
		doc_e.addElement("urgenflag").addText("");
		doc_e.addElement("addinvoiceflag").addText("");
		doc_e.addElement("arrivememo").addText("");
		doc_e.addElement("exportmemo").addText(DBTableMaster.getItemValue(0,"memo"));
		doc_e.addElement("porderid").addText("");
		doc_e.addElement("invoicetype").addText("");
		doc_e.addElement("transclass").addText("");
		doc_e.addElement("receivephone").addText("");
		doc_e.addElement("tpricetick").addText("");
		doc_e.addElement("tpriceflag").addText("");
		doc_e.addElement("deptno").addText("");
		doc_e.addElement("prtclass").addText("");
		doc_e.addElement("prtgroupset").addText("");
		doc_e.addElement("warehid").addText("3"); //仓库号
		//主表结束
		
		//从表
		Element dtl = doc_e.addElement("dtl");
		dtl.addAttribute("class", "array");
		
		// storageid is read once for all lines and must be non-null, because equals is called on
		// it.
		String M=DBTableMaster.getItemValue(0,"storageid"); //仓库
		for(int row=0;row<DetailCount;row++){
			
			Element e = dtl.addElement("e");
			e.addAttribute("class", "object");
			
			Element batchno = e.addElement("batchno");
			// Storage 186 gives batchno 21 on every line; any other storage leaves batchno empty.
			if(M.equals("186")){
			batchno.addText("21");
			}else{
			batchno.addText("");		
			}
			
			e.addElement("lotno").addText(DBTableDetail.getItemValue(row,"lotno"));
			e.addElement("validdate").addText(DBTableDetail.getItemValue(row,"invaliddate"));
			// The status code is sent as stored, with none of the code translation the inbound
			// builder applies.
			e.addElement("goodsstatusid").addText(DBTableDetail.getItemValue(row,"goodsstatusid"));
			e.addElement("price").addText(DBTableDetail.getItemValue(row,"unitprice"));
			// goodsuseqty fills goodsqty, tradegoodsqty and realqty, so the three are equal on
			// each line.
			e.addElement("goodsqty").addText(DBTableDetail.getItemValue(row,"goodsuseqty"));
			e.addElement("tradegoodsqty").addText(DBTableDetail.getItemValue(row,"goodsuseqty"));
			e.addElement("tradegoodspack").addText(DBTableDetail.getItemValue(row,"goodsunit"));
			e.addElement("srcexpdtlno").addText(DBTableDetail.getItemValue(row,"salesdtlid"));
			// Line usestatus is fixed at 1, while the header sends 2.
			e.addElement("usestatus").addText("1");
			e.addElement("gtradepack").addText(DBTableDetail.getItemValue(row,"GOODSUNIT"));
			e.addElement("dtlmemo").addText(DBTableDetail.getItemValue(row,"dtlmemo"));
			e.addElement("retailprice").addText(DBTableDetail.getItemValue(row,"resaleprice"));
			// amt and retailprice come from total_line and resaleprice here, whereas the inbound
			// lines leave both empty.
			e.addElement("amt").addText(DBTableDetail.getItemValue(row,"total_line"));
			e.addElement("packsize").addText(DBTableDetail.getItemValue(row,"packsize"));
			e.addElement("packname").addText(DBTableDetail.getItemValue(row,"packname"));
			e.addElement("erpgoodsid").addText(DBTableDetail.getItemValue(row,"goodsid"));
			e.addElement("srcexpno").addText(DBTableMaster.getItemValue(0,"salesid"));
			e.addElement("relevanceno").addText(goodsownerid+DBTableMaster.getItemValue(0,"salesid")+"11");
			e.addElement("realqty").addText(DBTableDetail.getItemValue(row,"goodsuseqty"));
			e.addElement("proddate").addText(DBTableDetail.getItemValue(row,"proddate"));
			e.addElement("killlotno").addText(DBTableDetail.getItemValue(row,"killlotno"));
			// The remaining line fields are written empty, apart from warehid, which is fixed at 3
			// to match the header.
			e.addElement("addmedcheckflag").addText("");
			e.addElement("expdtlmemo").addText("");
			e.addElement("otcflag").addText("");
			e.addElement("trademark").addText("");
			e.addElement("approvedocno").addText("");
			e.addElement("tpricetick").addText("");
			e.addElement("tpriceflag").addText("");
			e.addElement("invno").addText("");
			e.addElement("sorttype").addText("");
			e.addElement("lotlimit").addText("");
			e.addElement("periodlimit").addText("");
			e.addElement("periodlimitunit").addText("");
			e.addElement("warehid").addText("3");
		}
		
		// Returns the document as one XML string through dom4j asXML.
		return document.asXML();
	}

}
