-- Schema of the sales module on the embedded database (H2, Oracle mode), run by the driver
-- stand-in on the first connection to a new database. Base tables have one numeric primary key
-- with new values from <table>_seq; views named xxx_v stand over their base table xxx.

-- Host (NP client/server stand-in) tables: installed menus, buttons, processors, timers, and the
-- screen parameter values (permissions) read by getApvalue.
create table np_install_menu(menuid number(10) primary key, menupath varchar2(200), classname varchar2(200));
create table np_install_button(buttonid number(10) primary key, classname varchar2(200), command varchar2(100));
create table np_install_processor(processorid number(10) primary key, command varchar2(200), classname varchar2(200));
create table np_install_timer(timerid number(10) primary key, classname varchar2(200));
create table np_apvalue(apvalueid number(10) primary key, classname varchar2(200), apname varchar2(100), apvalue varchar2(200));
create sequence np_apvalue_seq;

-- Own function of the module: the entry (independent unit) of a department.
create alias get_entryid_by_deptid for "com.callebex.npbusi.NpbusiSqlFunctions.getEntryidByDeptid";

-- Reference data kept by other modules.
create table pub_entry(entryid number(10) primary key, entryname varchar2(100), entrycompanyid number(10));
create sequence pub_entry_seq start with 2;
create table pub_dept(deptid number(10) primary key, deptname varchar2(100), entryid number(10));
create sequence pub_dept_seq start with 2;
create table pub_employee(employeeid number(10) primary key, employeeopcode varchar2(50), employeename varchar2(100), deptid number(10));
create sequence pub_employee_seq start with 2;
create view pub_employee_v as select a.*, b.deptname from pub_employee a left join pub_dept b on a.deptid = b.deptid;
create table pub_customer(customid number(10) primary key, customopcode varchar2(50), customname varchar2(200), customertype varchar2(50));
create table pub_bank(bankid number(10) primary key, bankopcode varchar2(50), bankname varchar2(100));
create sequence pub_bank_seq;
create sequence pub_customer_seq;
create table pub_custom_to_saler(custsalerid number(10) primary key, customid number(10), salerid number(10), entryid number(10));
create sequence pub_custom_to_saler_seq;

insert into pub_entry(entryid, entryname, entrycompanyid) values(1, '本部', 1);
insert into pub_dept(deptid, deptname, entryid) values(1, '销售部', 1);
insert into pub_employee(employeeid, employeeopcode, employeename, deptid) values(1, 'admin', '管理员', 1);

-- Sales, settlement and receipt documents (the columns the debt rebuild reads).
create table bms_sa_doc(salesid number(10) primary key, customid number(10), salerid number(10), entryid number(10),
  usestatus number(2), confirmdate date, salesdeptid number(10), invtype number(2));
create sequence bms_sa_doc_seq;
create table bms_sa_dtl(salesdtlid number(10) primary key, salesid number(10), total_line number(16,2), settlemoney number(16,2));
create sequence bms_sa_dtl_seq;
create table bms_sa_doctoset(doctosetid number(10) primary key, salesdtlid number(10), sasettledtlid number(10));
create sequence bms_sa_doctoset_seq;
create table bms_sa_settle_doc(sasettleid number(10) primary key, customid number(10), salerid number(10), entryid number(10),
  usestatus number(2), settype number(2), initflag number(2), confirmdate date, credate date, inputmanid number(10),
  salesdeptid number(10), invtype number(2));
create sequence bms_sa_settle_doc_seq;
create table bms_sa_settle_dtl(sasettledtlid number(10) primary key, sasettleid number(10), total_line number(16,2),
  totalrecmoney number(16,2), recfinflag number(2));
create sequence bms_sa_settle_dtl_seq;
create table bms_sa_rec_doc(sarecid number(10) primary key, customid number(10), salerid number(10), entryid number(10),
  total number(16,2), premoney number(16,2), confirmdate date, recmethod number(2), oldprerecid number(10),
  usestatus number(2), finishflag number(2), presadeptid number(10), bankid number(10), inputmanid number(10), rectypeid number(10),
  bankbillno varchar2(50), draftdate date);
create sequence bms_sa_rec_doc_seq;

-- Credit: limits (credit) and days per level; levels 1 and 3 per saler and customer, 2 and 4 per
-- saler, 5 and 6 per customer, each within an entry. credit_tmp/days_tmp hold a temporary value
-- valid from begindate to enddate.
create table bms_credit_level_1(creditid number(10) primary key, entryid number(10), salerid number(10), customid number(10),
  credit number(16,2), credit_tmp number(16,2), begindate date, enddate date, owemoney number(16,2));
create table bms_credit_level_2(creditid number(10) primary key, entryid number(10), salerid number(10), customid number(10),
  credit number(16,2), credit_tmp number(16,2), begindate date, enddate date, owemoney number(16,2));
create table bms_credit_level_3(creditid number(10) primary key, entryid number(10), salerid number(10), customid number(10),
  credit number(16,2), credit_tmp number(16,2), begindate date, enddate date, owemoney number(16,2));
create table bms_credit_level_4(creditid number(10) primary key, entryid number(10), salerid number(10), customid number(10),
  credit number(16,2), credit_tmp number(16,2), begindate date, enddate date, owemoney number(16,2));
create table bms_credit_level_5(creditid number(10) primary key, entryid number(10), salerid number(10), customid number(10),
  credit number(16,2), credit_tmp number(16,2), begindate date, enddate date, owemoney number(16,2));
create table bms_credit_level_6(creditid number(10) primary key, entryid number(10), salerid number(10), customid number(10),
  credit number(16,2), credit_tmp number(16,2), begindate date, enddate date, owemoney number(16,2));
create sequence bms_credit_level_1_seq;
create sequence bms_credit_level_2_seq;
create sequence bms_credit_level_3_seq;
create sequence bms_credit_level_4_seq;
create sequence bms_credit_level_5_seq;
create sequence bms_credit_level_6_seq;
create table bms_creditdays_level_1(creditdaysid number(10) primary key, entryid number(10), salerid number(10), customid number(10),
  days number(10), days_tmp number(10), begindate date, enddate date, owedate date);
create table bms_creditdays_level_2(creditdaysid number(10) primary key, entryid number(10), salerid number(10), customid number(10),
  days number(10), days_tmp number(10), begindate date, enddate date, owedate date);
create table bms_creditdays_level_3(creditdaysid number(10) primary key, entryid number(10), salerid number(10), customid number(10),
  days number(10), days_tmp number(10), begindate date, enddate date, owedate date);
create table bms_creditdays_level_4(creditdaysid number(10) primary key, entryid number(10), salerid number(10), customid number(10),
  days number(10), days_tmp number(10), begindate date, enddate date, owedate date);
create table bms_creditdays_level_5(creditdaysid number(10) primary key, entryid number(10), salerid number(10), customid number(10),
  days number(10), days_tmp number(10), begindate date, enddate date, owedate date);
create table bms_creditdays_level_6(creditdaysid number(10) primary key, entryid number(10), salerid number(10), customid number(10),
  days number(10), days_tmp number(10), begindate date, enddate date, owedate date);
create sequence bms_creditdays_level_1_seq;
create sequence bms_creditdays_level_2_seq;
create sequence bms_creditdays_level_3_seq;
create sequence bms_creditdays_level_4_seq;
create sequence bms_creditdays_level_5_seq;
create sequence bms_creditdays_level_6_seq;
create table bms_credit_bill_tmp(billtmpid number(10) primary key, tablename varchar2(30), docid number(10), customid number(10),
  salerid number(10), entryid number(10), debt number(16,2), billdate date);
create sequence bms_credit_bill_tmp_seq;

create view bms_credit_union_qry_v as
select l.credit_level, l.entryid, e.entryname, l.salerid, s.employeename salername, s.deptid salerdeptid, l.customid,
  c.customname, l.credit, l.credit_tmp, l.begindate, l.enddate, l.owemoney
from (select 1 credit_level, a.* from bms_credit_level_1 a union all select 2, b.* from bms_credit_level_2 b
  union all select 3, c.* from bms_credit_level_3 c union all select 4, d.* from bms_credit_level_4 d
  union all select 5, f.* from bms_credit_level_5 f union all select 6, g.* from bms_credit_level_6 g) l
left join pub_entry e on l.entryid = e.entryid left join pub_employee s on l.salerid = s.employeeid
left join pub_customer c on l.customid = c.customid;

create view bms_creditdays_union_qry_v as
select l.credit_level, l.entryid, e.entryname, l.salerid, s.employeename salername, s.deptid salerdeptid, l.customid,
  c.customname, l.days, l.days_tmp, l.begindate, l.enddate, l.owedate,
  datediff('DAY', l.owedate, current_timestamp) owedays
from (select 1 credit_level, a.* from bms_creditdays_level_1 a union all select 2, b.* from bms_creditdays_level_2 b
  union all select 3, c.* from bms_creditdays_level_3 c union all select 4, d.* from bms_creditdays_level_4 d
  union all select 5, f.* from bms_creditdays_level_5 f union all select 6, g.* from bms_creditdays_level_6 g) l
left join pub_entry e on l.entryid = e.entryid left join pub_employee s on l.salerid = s.employeeid
left join pub_customer c on l.customid = c.customid;

-- Daily reports: formal documents (usestatus 1) with the names of their dimensions.
create view bms_sa_day_v as
select a.customid, c.customname, a.salerid, e.employeename salername, c.customertype, a.invtype, a.salesdeptid deptid,
  d.deptname, b.total_line total, a.entryid
from bms_sa_doc a join bms_sa_dtl b on a.salesid = b.salesid left join pub_customer c on a.customid = c.customid
left join pub_employee e on a.salerid = e.employeeid left join pub_dept d on a.salesdeptid = d.deptid
where a.usestatus = 1;

create view bms_sa_settle_day_v as
select a.customid, c.customname, a.salerid, e.employeename salername, c.customertype, a.invtype, a.salesdeptid deptid,
  d.deptname, a.settype, b.total_line, a.entryid
from bms_sa_settle_doc a join bms_sa_settle_dtl b on a.sasettleid = b.sasettleid left join pub_customer c on a.customid = c.customid
left join pub_employee e on a.salerid = e.employeeid left join pub_dept d on a.salesdeptid = d.deptid
where a.usestatus = 1;

create view bms_sa_rec_day_v as
select a.customid, c.customname, a.salerid, e.employeename salername, c.customertype, a.bankid, k.bankname, a.inputmanid,
  i.employeename inputmanname, a.rectypeid, a.bankbillno, a.draftdate, a.presadeptid deptid, d.deptname, a.total total_line, a.entryid
from bms_sa_rec_doc a left join pub_customer c on a.customid = c.customid left join pub_employee e on a.salerid = e.employeeid
left join pub_bank k on a.bankid = k.bankid left join pub_employee i on a.inputmanid = i.employeeid
left join pub_dept d on a.presadeptid = d.deptid
where a.usestatus = 1;
