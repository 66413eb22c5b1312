/*
 * Sets up a development client run. Class loading puts debug database parameters into
 * DefaultNPParam and loads the Oracle JDBC driver. installInfo then applies the conf/installinfo
 * file to that database, and run opens the client window. main calls installInfo before run, and
 * an install failure is only printed, so the window still opens.
 */
package com.callebex.npbusi;

import com.callebex.np.util.DefaultNPParam;
import com.callebex.npclient.Startnpclient;
import com.callebex.npserver.install.Installinfo;
import com.callebex.npserver.install.InstallinfoDB;
import com.callebex.npserver.install.InstallinfoReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class RunNpClient {
	static {
	 	 new File("logs").mkdirs();
		 DefaultNPParam.debug=1;
		 DefaultNPParam.develop=1;
		 DefaultNPParam.debugdbip="127.0.0.1";
		 DefaultNPParam.debugdbpasswd="your-db-password";
		 DefaultNPParam.debugdbsid="orcl";
		 DefaultNPParam.debugdbusrname="your-db-user";

		 try {
			 // A missing driver is only printed, so later getConnection calls fail instead of
			 // class loading.
			 Class.forName("oracle.jdbc.driver.OracleDriver");
		 }
		 catch(Exception e) {
			 e.printStackTrace();
		 }
	}
	
	public static void run() {
		Startnpclient sao = new Startnpclient();

		sao.pack();
		sao.setVisible(true);	
	}
	
	public static void installInfo() {
  	  Connection con=null;
  	  BufferedReader br=null;
		try {
			File fff=new File("conf/installinfo");
	  	// The install file is read with GBK decoding and parsed by InstallinfoReader before any
	  	// database connection is opened.
	  	br = new BufferedReader(new InputStreamReader(new FileInputStream(fff),"gbk"));
			InstallinfoReader infr=new InstallinfoReader();
			Installinfo infos=infr.read(br);
			con = DriverManager.getConnection("jdbc:oracle:thin:@"+ DefaultNPParam.debugdbip + ":1521:"+ DefaultNPParam.debugdbsid,DefaultNPParam.debugdbusrname,DefaultNPParam.debugdbpasswd);
			InstallinfoDB.install(con, infos);
			con.commit();
		}
		catch (Exception ee) {
			try {
				if(con!=null)  con.rollback();
			}
			catch(SQLException e) {
				e.printStackTrace();
			}
			ee.printStackTrace();
		}
		finally {
			// Reader and connection are closed in separate try blocks, so a failure closing one
			// still lets the other close.
			try {
				if(br!=null)  br.close();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			try {
				if(con!=null)  con.close();				
			}
			catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) {
		installInfo();
		// 运行客户端
	 	run();
	}
}
