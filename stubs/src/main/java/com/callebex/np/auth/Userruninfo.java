/*
 * Each field starts as an empty string, so a getter called before its setter gives "" rather than
 * null.
 */
package com.callebex.np.auth;

/**
 * Stand-in for the NP framework's session info: the logged-in employee, the independent unit
 * (entry) and department the session runs under.
 */
public class Userruninfo {
	private String userid = "";
	private String username = "";
	private String entryid = "";
	private String entryname = "";
	private String deptid = "";
	private String deptname = "";
	private String roleid = "";
	private String mac = "";

	public String getUserid() { return userid; }
	public void setUserid(String userid) { this.userid = userid; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getEntryid() { return entryid; }
	public void setEntryid(String entryid) { this.entryid = entryid; }
	public String getEntryname() { return entryname; }
	public void setEntryname(String entryname) { this.entryname = entryname; }
	public String getDeptid() { return deptid; }
	public void setDeptid(String deptid) { this.deptid = deptid; }
	public String getDeptname() { return deptname; }
	public void setDeptname(String deptname) { this.deptname = deptname; }
	public String getRoleid() { return roleid; }
	public void setRoleid(String roleid) { this.roleid = roleid; }
	public String getMac() { return mac; }
	public void setMac(String mac) { this.mac = mac; }
}
