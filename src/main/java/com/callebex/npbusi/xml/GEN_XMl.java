/*
 * Builds a small fixed XML document with dom4j, prints it, then parses it back and prints each
 * eorderno found under doc/e. InputXmlData nests a dtl array inside the single e element, but main
 * reads only eorderno.
 */
package com.callebex.npbusi.xml;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GEN_XMl {
	
    public static void main(String args[]) throws DocumentException {
        
    	String xml = InputXmlData();
    	
    	System.out.println(xml);
    	//解析xml       
		Document document = DocumentHelper.parseText(xml);    
		// 获得根节点
		Element root = document.getRootElement();
		
		root.elementTextTrim("datatype");
		String totalPro = null;
		// The doc walk runs only when a totalProperty child exists, and it repeats once per
		// datatype element; with the single datatype built here, each eorderno prints once.
		if ((totalPro = root.elementTextTrim("totalProperty"))!=null) {
	        Iterator iter2 = root.elementIterator("datatype");
	        while (iter2.hasNext()) {
	        	iter2.next();
	            //处理doc Start
	            Iterator iterDoc = root.elementIterator("doc");
	            while (iterDoc.hasNext()){
	            	Element doc = (Element) iterDoc.next();
	            	Iterator iterE = doc.elementIterator("e");
	            	while (iterE.hasNext()){
	            		Element eElement = (Element) iterE.next();

	            		// With the generated data this prints 12s.
	            		System.out.println(eElement.elementTextTrim("eorderno"));
	            	}
	            }
	        }
		}

    }
	public static String InputXmlData(){
        // 创建xml文档
		Document document = DocumentHelper.createDocument();

		// 添加根节点
	    Element root = document.addElement("result");
	    root.addAttribute("class", "object");
	    
	    Element datatype = root.addElement("datatype");		
	    datatype.addText("302");
	    
	    Element totalProperty = root.addElement("totalProperty");		
	    totalProperty.addText("1");
	    
	    Element docList = root.addElement("doc");
	    docList.addAttribute("class", "array");
	    
	    Element childElement1 = docList.addElement("e");
	    childElement1.addAttribute("class", "object");
	    
	    Element eorderno = childElement1.addElement("eorderno");		
	    eorderno.addText("12s");
	    
	    Element dtlList = childElement1.addElement("dtl");
	    dtlList.addAttribute("class", "array");
	    
	    Element childDTLElement = dtlList.addElement("e");
	    childDTLElement.addAttribute("class", "object");
	    
	    // All three iterations add siblings to the same dtl e element, giving batchno 1002010,
	    // 1002011 and 1002012 interleaved with lotno 0批号, 1批号 and 2批号.
	    for(int i=0;i<3;i++){
	    	Element batchno = childDTLElement.addElement("batchno");		
	    	batchno.addText("100201" +i);
	    	Element lotno = childDTLElement.addElement("lotno");		
	    	lotno.addText(i+"批号");
	    }
	    return document.asXML();
	}
}
