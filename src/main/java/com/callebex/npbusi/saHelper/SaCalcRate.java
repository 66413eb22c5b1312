/*
 * Looks up a customer's assessment settings and returns them as a three-element array: award rate,
 * punish rate and settlement days, in that order. The customer's own row in
 * bms_assess_custom_calcdef takes priority. The first row of the global bms_assess_calcdef is used
 * only when the customer has no row. One variant runs on a JDBC connection the caller supplies,
 * with a bound parameter; the other goes through RemotesqlHelper with the id quoted into the SQL
 * text.
 */
package com.callebex.npbusi.saHelper;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SelectHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

public class SaCalcRate {
	
	//本地
	public static String[] getAssessDataForServer(Connection conn,String customid){
		  
		// Each value stays an empty string when neither table yields a row or a query throws,
		// since errors are only printed.
		String awardrate="";
		String punishrate="";
		String setdays="";
		
		 SelectHelper selecthelper=null;	
		 
		 try {
			 
			 String sql="select awardrate,punishrate,setdays from bms_assess_custom_calcdef where customid = ? ";
			 
			 selecthelper = new SelectHelper(sql);		
		     selecthelper.bindParam(customid);
		     
		     DBTableModel tbm = selecthelper.executeSelect(conn,0, 1);
		     
		     // The fallback applies only when the customer has no row at all; a customer row with
		     // empty columns is returned as it is.
		     if(tbm!=null&&tbm.getRowCount()>0){
		    	 
		    	 awardrate=tbm.getItemValue(0, "awardrate");
		    	 punishrate=tbm.getItemValue(0, "punishrate");
		    	 setdays=tbm.getItemValue(0, "setdays");
		     }else{
		    	 
		    	 String sql1="select awardrate,punishrate,setdays from bms_assess_calcdef";
		    	 SelectHelper selecthelper1 = new SelectHelper(sql1);		    
			     DBTableModel tbmthis = selecthelper1.executeSelect(conn, 0, 1);
			     
			     if(tbmthis!=null&&tbmthis.getRowCount()>0){
			    	 
			    	 awardrate=tbmthis.getItemValue(0, "awardrate");
			    	 punishrate=tbmthis.getItemValue(0, "punishrate");
			    	 setdays=tbmthis.getItemValue(0, "setdays");
			     }
		     }
		 
			 
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] data = new String[3]; 
		
		data[0]=awardrate;
		data[1]=punishrate;
		data[2]=setdays;
		
		return data;
	}
	//远程处理
	public static String[] getAssessDataForClient(String customid){
		  
		RemotesqlHelper remotehelper=new RemotesqlHelper();
		// Entries stay null if a query throws, because the array is filled only at the end of the
		// try block; the server variant returns empty strings in that case.
		String[] data= new String[3];
			 
		DBTableModel tbm = null;
		DBTableModel tbmnew = null;
		String awardrate="";
		String punishrate="";
		String setdays="";
			 
	    try {
			String sql = "select awardrate,punishrate,setdays from bms_assess_custom_calcdef where customid ="+sqlLiteral(customid)+"";
			tbm = remotehelper.doSelect(sql, 0, 1);

				if (tbm != null&&tbm.getRowCount()>0) {

					// Only the customer-specific award rate is read with formatting; the fallback
					// reads it unformatted.
					awardrate = tbm.getItemValueWithformat(0, "awardrate");
					punishrate = tbm.getItemValue(0, "punishrate");
					setdays = tbm.getItemValue(0, "setdays");
				} else {

					String sql1 = "select awardrate,punishrate,setdays from bms_assess_calcdef";
					tbmnew = remotehelper.doSelect(sql1, 0, 1);

					if (tbmnew != null&&tbmnew.getRowCount()>0) {

						awardrate = tbmnew.getItemValue(0, "awardrate");
						punishrate = tbmnew.getItemValue(0, "punishrate");
						setdays = tbmnew.getItemValue(0, "setdays");
					}

				}
				
				 data[0]=awardrate;
				 data[1]=punishrate;
				 data[2] = setdays;
			    
		      } catch (Exception e) {
		    	  e.printStackTrace();
		      }
		
		return data;
	}
	
	/**
	 * Doubles single quotes and wraps the value, so ab'c becomes 'ab''c'. Null becomes an unquoted
	 * null, so customid = null matches no row and the global defaults are used.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			return "null";
		}
		return "'" + value.replace("'", "''") + "'";
	}

	 //测试用
	  public static void main(String[] args) {

	      // Creates the bin and logs directories, sets debug connection parameters, then prints
	      // the three values for customer 13 between dashes.
	      new File("bin").mkdirs();
	      new File("logs").mkdirs();
	      //测试用
	      DefaultNPParam.debug = 1;
	      DefaultNPParam.develop = 1;
	      DefaultNPParam.debugdbip = "203.0.113.89";
	      DefaultNPParam.debugdbpasswd = "<DB_PASSWORD>";
	      DefaultNPParam.debugdbsid = "pb";
	      DefaultNPParam.debugdbusrname = "<DB_USER>";

	      DefaultNPParam.prodcontext = "npbusi";
	      try {
	         
	    	  String[] data;
	    	  data = getAssessDataForClient("13");
	    	
	    	  
	    	  
	    	  for(int i=0;i<data.length;i++){
	    		  System.out.println("-------"+data[i]+"--------");
	    	  }
	      } catch (Exception e) {
	         e.printStackTrace();
	      }
	   }

 
}
