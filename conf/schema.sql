-- Schema of the sales module on the embedded database (H2, Oracle mode), run by the driver
-- stand-in on the first connection to a new database. Base tables have one numeric primary key
-- with new values from <table>_seq; views named xxx_v stand over their base table xxx.

-- Host (NP client/server stand-in) tables: installed menus, buttons, processors, timers, and the
-- screen parameter values (permissions) read by getApvalue.
create table np_install_menu(menuid number(10) primary key, menupath varchar2(200), classname varchar2(200), opid varchar2(20));
create table np_install_button(buttonid number(10) primary key, classname varchar2(200), command varchar2(100), target varchar2(20));
create table np_install_processor(processorid number(10) primary key, command varchar2(200), classname varchar2(200));
create table np_install_timer(timerid number(10) primary key, classname varchar2(200));
create table np_install_hov(hovid number(10) primary key, tablename varchar2(100), colname varchar2(100), fillcols varchar2(500), hovsql varchar2(2000));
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
create table pub_customer(customid number(10) primary key, customopcode varchar2(50), customname varchar2(200), customertype varchar2(50),
  defaultinvoicetype number(2), reqprintquflag number(2));
create view pub_customer_v as select * from pub_customer;
create table pub_bank(bankid number(10) primary key, bankopcode varchar2(50), bankname varchar2(100));
create sequence pub_bank_seq;
create sequence pub_customer_seq;
create table pub_custom_to_saler(custsalerid number(10) primary key, customid number(10), salerid number(10), entryid number(10));
create sequence pub_custom_to_saler_seq;
create view pub_custom_to_saler_v as
select a.*, e.employeeopcode saleropcode, e.employeename salername, e.deptid salerdeptid, e.deptname salerdeptname
from pub_custom_to_saler a left join pub_employee_v e on a.salerid = e.employeeid;
create table pub_company(companyid number(10) primary key, companyopcode varchar2(50), companyname varchar2(200));
create sequence pub_company_seq;
create table pub_goods(goodsid number(10) primary key, opcode varchar2(50), goodsname varchar2(200), goodstype varchar2(100),
  goodsunit varchar2(20), prodarea varchar2(100), factoryname varchar2(200), goodsno varchar2(50), currencyname varchar2(100),
  modeltype number(2), factoryid number(10), salestaxrate number(16,6), varietyid number(10), varietydescid number(10),
  vardesclassid number(10));
create view pub_goods_v as select * from pub_goods;
create sequence pub_goods_seq;
create table pub_goods_detail(goodsdtlid number(10) primary key, packname varchar2(20), goodsid number(10), packsize number(16,6));
create sequence pub_goods_detail_seq;
create table pub_price_type(priceid number(10) primary key, priceopcode varchar2(50), pricename varchar2(100),
  wholeresaleflag number(2), modifyflag number(2));
create sequence pub_price_type_seq;
create table bms_sa_goods_price(goodspriceid number(10) primary key, priceid number(10), goodsid number(10), customid number(10),
  entryid number(10), price number(16,6));
create sequence bms_sa_goods_price_seq;
create view bms_sa_goods_price_v as
select a.*, p.priceopcode, p.pricename from bms_sa_goods_price a left join pub_price_type p on a.priceid = p.priceid;
create table zx_su_price_type(supriceid number(10) primary key, priceid number(10), pricename varchar2(100), opcode varchar2(50),
  workflag number(2), entryid number(10), goodsid number(10), price varchar2(20));
create sequence zx_su_price_type_seq;
create view zx_su_price_type_v as select * from zx_su_price_type;
create table pub_transline_def(translineid number(10) primary key, translineopcode varchar2(50), translinename varchar2(100));
create table bms_tr_pos_def(tranposid number(10) primary key, opcode varchar2(50), tranposname varchar2(200), companyid number(10),
  usestatus number(2), entryid number(10), posorder number(10), tranpostype number(2), distance number(16,2), address varchar2(200),
  telephone varchar2(50), fax varchar2(50), postcode varchar2(20), contractman varchar2(50), memo varchar2(200),
  translineid number(10), transortno number(10), defaultflag number(2));
create sequence bms_tr_pos_def_seq;
create view bms_tr_pos_def_v as select * from bms_tr_pos_def;
create table bms_st_def(storageid number(10) primary key, opcode varchar2(50), storagename varchar2(100), entryid number(10),
  customid number(10), wmsflag number(2), typeid number(10), phystoreid number(10), presflag number(2));
create sequence bms_st_def_seq;
create view bms_st_def_v as select * from bms_st_def;
create table bms_entry_goods_price(entrygoodspriceid number(10) primary key, priceid number(10), goodsid number(10),
  entryid number(10), price number(16,6));
create sequence bms_entry_goods_price_seq;
create table bms_goods_saprice_custom_ref(refid number(10) primary key, customid number(10), goodsid number(10), entryid number(10),
  lastsaprice number(16,6));
create sequence bms_goods_saprice_custom_ref_seq;
create table bms_sa_discount(discountid number(10) primary key, customid number(10), goodsid number(10), entryid number(10),
  discount number(16,6));
create sequence bms_sa_discount_seq;
create table pub_entry_goods(entrygoodsid number(10) primary key, entryid number(10), goodsid number(10), leastsaleqty number(16,6),
  sequenceflag number(2), nomixsale number(2), sataxrate number(16,6));
create view pub_entry_goods_v as select * from pub_entry_goods;
create sequence pub_entry_goods_seq;
create table pub_company_to_definfo(definfoid number(10) primary key, companyid number(10), entryid number(10), settletypeid number(10),
  delivermethod number(2), lowpriceflag number(2), reqprintquflag number(2), priceid number(10), israte number(2), nomixsale number(2));
create view pub_company_to_definfo_v as
select a.*, p.priceopcode, p.pricename from pub_company_to_definfo a left join pub_price_type p on a.priceid = p.priceid;
create sequence pub_company_to_definfo_seq;
create table pub_company_license(licenseid number(10) primary key, companyid number(10), licensename varchar2(100), validenddate date);
create sequence pub_company_license_seq;
create table sys_npbusi_config(configid number(10) primary key, entryid number(10), keyword varchar2(50), value varchar2(200));
create sequence sys_npbusi_config_seq;
create view sys_npbusi_config_v as select * from sys_npbusi_config;
create view pub_goods_dtl_hov_v as select g.*, cast(null as number(2)) accflag from pub_goods g;
-- Stock-in units of goods: every goods detail unit counts as received.
create view bms_st_io_dtl_unit_qry_v as select goodsid, goodsdtlid, packname, 1 inoutflag from pub_goods_detail;

insert into pub_entry(entryid, entryname, entrycompanyid) values(1, '本部', 1);
insert into pub_dept(deptid, deptname, entryid) values(1, '销售部', 1);
insert into pub_employee(employeeid, employeeopcode, employeename, deptid) values(1, 'admin', '管理员', 1);

-- Sales deliveries (usestatus 2 temporary, 1 formal), settlements and receipts.
create table bms_sa_doc(salesid number(10) primary key, customid number(10), salerid number(10), entryid number(10),
  usestatus number(2), confirmdate date, salesdeptid number(10), invtype number(2), satypeid number(10), comefrom number(2),
  type number(2), approveflag number(2), exchange number(16,6), stsetid number(10), agentid number(10), credate date,
  inputmanid number(10), initflag number(2) default 0, customno varchar2(50), storageid number(10), sa_mode number(2), fix_mode number(2),
  settletypeid number(10), delivermethod number(2), lowpriceflag number(2), midposid number(10), targetposid number(10),
  targetdate date, tranmethod number(2), wmstranmethod number(2), tranpriority number(2), urgentflag number(2), fmid number(10),
  memo varchar2(200), assessdate date, setdays number(10), awardrate number(16,6), punishrate number(16,6), credit number(16,2),
  creditdays number(10), approvemanid number(10), approvedate date, approvememo varchar2(500), rejectmemo varchar2(500),
  confirmanid number(10), receiveflag number(2) default 0, receivemanid number(10), receivedate date, printflag number(2), hisorderid varchar2(50), vendorid varchar2(50),
  autoflag number(2), confirmflag number(2), companyid number(10), dtl_lines number(10), nowmsflag number(2), towmsflag number(2),
  rgid number(10));
create sequence bms_sa_doc_seq;
create table bms_sa_dtl(salesdtlid number(10) primary key, salesid number(10), total_line number(16,2), settlemoney number(16,2),
  sadtlidmodel number(10), goodsid number(10), goodsdtlid number(10), goodsqty number(16,6), goodsuseqty number(16,6),
  goodsuseunit varchar2(20), batchid number(10), batchno varchar2(50), lotid number(10), lotno varchar2(50), invaliddate date,
  posid number(10), goodsstatusid number(10), goodsstatus varchar2(50), storageid number(10), priceid number(10),
  unitprice number(16,6), discount number(16,6), timepriceid number(10), timeprice number(16,6), lastpriceid number(10),
  lastunitprice number(16,6), taxrate number(16,6), notaxmoney number(16,2), wholesaleprice number(16,6),
  resaleprice number(16,6), allowbackflag number(2), correctflag number(2), dtlmemo varchar2(200), usepacksize number(16,6),
  olderpqty number(16,6), packqty number(16,6), batchprice number(16,6), modifyflag number(2), oldunitprice number(16,6),
  olddiscount number(16,6), setname varchar2(100), bidsetid number(10), lastdate date, lastgoodsqty number(16,6),
  examprice number(16,6), examprofit number(16,2), lotgross number(16,2), lotgrossrate number(16,6), limitedsaleflag number(2),
  leastsaleqty number(16,6), ephedrine number(2), sequenceflag number(2), reqprintquflag number(2), settleflag number(2),
  stioflag number(2), gather number(2), proddate date, killlotno varchar2(50), invno varchar2(50), invcode varchar2(50), invdate date,
  settleqty number(16,6), batchflag number(2), skioflag number(2), saoutflag number(2), lowerflag number(2), backwhyid number(10),
  oldsadate date, oldsaqty number(16,6), filegroupid number(10), qualityprintflag number(2));
create sequence bms_sa_dtl_seq;
create table bms_sa_doctoset(doctosetid number(10) primary key, salesdtlid number(10), sasettledtlid number(10), goodsqty number(16,6));
create sequence bms_sa_doctoset_seq;
-- Settlements (settype 1 of deliveries, 2 price differences; usestatus 2 temporary, 1 confirmed, 0 void)
-- and their lines (correctflag 1 reversed, 2 the reversing line; taxflag 1 once exported).
create table bms_sa_settle_doc(sasettleid number(10) primary key, customid number(10), salerid number(10), entryid number(10),
  usestatus number(2), settype number(2), initflag number(2), confirmdate date, credate date, inputmanid number(10),
  salesdeptid number(10), invtype number(2), confirmmanid number(10), agentid number(10), sa_mode number(2), settletypeid number(10),
  infoid number(10), fmid number(10), exchange number(16,6), printflag number(2), assessdate date, memo varchar2(200),
  total number(16,2), dtl_lines number(10), receiptstatus number(2), receiptmanid number(10), receiptdate date);
create sequence bms_sa_settle_doc_seq;
create table bms_sa_settle_dtl(sasettledtlid number(10) primary key, sasettleid number(10), total_line number(16,2),
  totalrecmoney number(16,2), recfinflag number(2), goodsid number(10), goodsqty number(16,6), unitprice number(16,6),
  taxrate number(16,6), taxmoney number(16,2), notaxmoney number(16,2), shoulesettlemoney number(16,2), salerid number(10),
  salesdeptid number(10), invalidflag number(2) default 0, invalidmanid number(10), invalidtime date, correctflag number(2) default 0,
  taxflag number(2) default 0, invno varchar2(50), invdate date, invcode varchar2(50), oldsasettledtlid number(10),
  oldmoney number(16,2), adjstflag number(2) default 0, allopen number(2), totalrecqty number(16,6));
create sequence bms_sa_settle_dtl_seq;
-- Roles of the host's users.
create table np_role(roleid number(10) primary key, rolename varchar2(100));
-- Invoice number settings: the next number (curinvoiceno, zero-padded to invoicelen) and code of the
-- employees (empidset) or roles (roleidset) named.
create table bms_invoice_no_set(setid number(10) primary key, empidset varchar2(500), empnameset varchar2(1000),
  roleidset varchar2(500), rolenameset varchar2(1000), invoicelen number(10), curinvoiceno varchar2(50), invoicecode varchar2(50),
  employeename varchar2(100), employeeopcode varchar2(50), inputmanid number(10), credate date);
create sequence bms_invoice_no_set_seq;
create view bms_invoice_no_set_v as select * from bms_invoice_no_set;
-- Documents queued for the accounts' vouchers (传票), one transaction a run.
create table bms_cert_dtl_tmp(certtmpid number(10) primary key, tablename varchar2(50), sourceid number(10), systype varchar2(10),
  certtype varchar2(10), transid number(10), credate date);
create sequence bms_cert_dtl_tmp_seq;
create sequence bms_cert_dtl_tmp_trans_seq;
create table bms_sa_rec_doc(sarecid number(10) primary key, customid number(10), salerid number(10), entryid number(10),
  total number(16,2), premoney number(16,2), confirmdate date, recmethod number(2), oldprerecid number(10),
  usestatus number(2), finishflag number(2), presadeptid number(10), bankid number(10), inputmanid number(10), rectypeid number(10),
  bankbillno varchar2(50), draftdate date, fmid number(10), presalerid number(10), recexpmoney number(16,2), credate date,
  confirmmanid number(10), settletypeid number(10), customname varchar2(200), recexptype number(10), certid number(10), memo varchar2(200),
  dtl_lines number(10), initflag number(2) default 0, agentid number(10), exchange number(16,6), printflag number(2), printmanid number(10),
  printdate date, notesid number(10), notesno varchar2(50), recmanid number(10),
  -- the settlement confirm's 立即收款 grid (Bms_sa_set_confirm_ste) shows its rows in these columns
  settletype varchar2(100), settleflag number(2), cashflag number(2), money number(16,2), bankopcode varchar2(50), moneytmp number(16,2));
-- Ways of settling (settleflag 1 offered at a settlement's confirm, 2 the default of an adjustment;
-- cashflag 1 cash, 2 bank).
create table pub_settletype_ddl(settletypeid number(10) primary key, settletype varchar2(100), settleflag number(2), cashflag number(2));
-- Invoice information of companies (companyfunction 2: a customer).
create table bms_sa_inv_info(infoid number(10) primary key, companyid number(10), companyfunction number(2), invname varchar2(200),
  taxno varchar2(50), address varchar2(200), telephone varchar2(50), accno varchar2(100));
create sequence bms_sa_inv_info_seq;
create view bms_sa_inv_info_v as select * from bms_sa_inv_info;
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

-- Credit adjustments and cancellations (usestatus of a line: 0 void, 1 temporary, 2 in workflow,
-- 3 formal, 4 executed).
create table bms_credit_adjust_doc(credit_adjust_doc_id number(10) primary key, inputmanid number(10), entryid number(10),
  inputdate date, adjusttype number(2), begindate date, enddate date);
create sequence bms_credit_adjust_doc_seq;
create view bms_credit_adjust_doc_v as
select a.*, i.employeename inputmanname, e.entryname from bms_credit_adjust_doc a
left join pub_employee i on a.inputmanid = i.employeeid left join pub_entry e on a.entryid = e.entryid;
create table bms_credit_adjust_dtl(credit_adjust_dtl_id number(10) primary key, credit_adjust_doc_id number(10),
  credit_level number(2), salerid number(10), customid number(10), adjustitem number(2), credit number(16,2), days number(10),
  original_credit number(16,2), original_days number(10), begindate date, enddate date, dtlmemo varchar2(200),
  usestatus number(2), wfusestatus number(2));
create sequence bms_credit_adjust_dtl_seq;
create view bms_credit_adjust_dtl_v as
select a.*, s.employeeopcode saleropcode, s.employeename salername, c.customopcode, c.customname from bms_credit_adjust_dtl a
left join pub_employee s on a.salerid = s.employeeid left join pub_customer c on a.customid = c.customid;
create table bms_credit_cancel_doc(creditcanceldocid number(10) primary key, inputmanid number(10), entryid number(10),
  inputdate date, adjusttype number(2));
create sequence bms_credit_cancel_doc_seq;
create view bms_credit_cancel_doc_v as
select a.*, i.employeename inputmanname, e.entryname from bms_credit_cancel_doc a
left join pub_employee i on a.inputmanid = i.employeeid left join pub_entry e on a.entryid = e.entryid;
create table bms_credit_cancel_dtl(creditcanceldtlid number(10) primary key, creditcanceldocid number(10),
  credit_level number(2), salerid number(10), customid number(10), adjustitem number(2), credit number(16,2), days number(10),
  dtlmemo varchar2(200), usestatus number(2), wfusestatus number(2));
create sequence bms_credit_cancel_dtl_seq;
create view bms_credit_cancel_dtl_v as
select a.*, s.employeeopcode saleropcode, s.employeename salername, c.customopcode, c.customname from bms_credit_cancel_dtl a
left join pub_employee s on a.salerid = s.employeeid left join pub_customer c on a.customid = c.customid;

-- Approval workflow submissions (the workflow module's stand-in writes them).
create table bms_wf_instance(instanceid number(10) primary key, tablename varchar2(100), pkcolname varchar2(100),
  pkvalue varchar2(50), inputmanid number(10), credate date);
create sequence bms_wf_instance_seq;

-- Sales quotas (usestatus 0 temporary, 1 confirmed, 2 terminated).
create table bms_sa_allotqty_def_doc(defdocid number(10) primary key, goodsid number(10), startdate date, enddate date,
  usestatus number(2), inputmanid number(10), credate date default sysdate, confirmmanid number(10), confirmdate date);
create sequence bms_sa_allotqty_def_doc_seq;
create view bms_sa_allotqty_def_doc_v as
select a.*, g.opcode, g.goodsname, g.goodstype, g.goodsunit, g.prodarea, g.factoryname, i.employeename inputman,
  f.employeename confirmman
from bms_sa_allotqty_def_doc a left join pub_goods g on a.goodsid = g.goodsid
left join pub_employee i on a.inputmanid = i.employeeid left join pub_employee f on a.confirmmanid = f.employeeid;
create table bms_sa_allotqty_def_dtl(defdtlid number(10) primary key, defdocid number(10), customid number(10),
  allotqty number(16,6));
create sequence bms_sa_allotqty_def_dtl_seq;
create view bms_sa_allotqty_def_dtl_v as
select a.*, c.customopcode, c.customname from bms_sa_allotqty_def_dtl a left join pub_customer c on a.customid = c.customid;

-- Sales agreements.
create table bms_sa_agreement_doc(agrconid number(10) primary key, agrconno varchar2(50), inputmanid number(10),
  entryid number(10), customerid number(10), salerid number(10), salerdeptid number(10), validbegindate date, validenddate date);
create sequence bms_sa_agreement_doc_seq;
create view bms_sa_agreement_doc_v as
select a.*, i.employeename inputmanname, c.customopcode, c.customname, s.employeeopcode saleropcode, s.employeename salername,
  d.deptname salerdeptname
from bms_sa_agreement_doc a left join pub_employee i on a.inputmanid = i.employeeid
left join pub_customer c on a.customerid = c.customid left join pub_employee s on a.salerid = s.employeeid
left join pub_dept d on a.salerdeptid = d.deptid;
create table bms_sa_agreement_dtl(agrcondtlid number(10) primary key, agrconid number(10), goodsid number(10),
  goodsuseunit varchar2(20), goodsuseqty number(16,6), goodsqty number(16,6), unitprice number(16,6), total_line number(16,2),
  invprice number(16,6), execqty number(16,6));
create sequence bms_sa_agreement_dtl_seq;
create view bms_sa_agreement_dtl_v as
select a.*, g.opcode, g.goodsname, g.goodsunit from bms_sa_agreement_dtl a left join pub_goods g on a.goodsid = g.goodsid;

-- Sales orders (usestatus 1 temporary, 2 formal, 3 executed; approveflag 0 not submitted, 2 to be
-- approved, 1 or 3 may be confirmed; wfusestatus 1 in workflow, 2 approved there).
create table bms_sa_con_doc(conid number(10) primary key, conno varchar2(50), usestatus number(2), approveflag number(2),
  wfusestatus number(2), printflag number(2), comefrom number(2), contype number(2), entryid number(10), inputmanid number(10),
  credate date, assessdate date, validbegindate date, validenddate date, signdate date, signmanopcode varchar2(50),
  signaddress varchar2(200), summary varchar2(200), memo varchar2(200), customid number(10), customno varchar2(50),
  agentid number(10), salerid number(10), salesdeptid number(10), sa_mode number(2), fix_mode number(2), settletypeid number(10),
  invtype number(2), delivermethod number(2), tranmethod number(2), wmstranmethod number(2), lowpriceflag number(2),
  nowmsflag number(2), targetposid number(10), targetname varchar2(200), midposid number(10), urgentflag number(2),
  tranpriority number(2), targetdate date, storageid number(10), fmid number(10), exchange number(16,6), credit number(16,2),
  creditdays number(10), receiptstatus number(2), receiptmanid number(10), receiptdate date, confirmanid number(10),
  confirmdate date, approvemanid number(10), approvedate date, approvememo varchar2(500), dtl_lines number(10), total number(16,2));
create sequence bms_sa_con_doc_seq;
create view bms_sa_con_doc_v as
select a.*, n.entryname, i.employeename inputmanname, c.customopcode, c.customname, g.companyopcode agentopcode,
  g.companyname agentname, s.employeeopcode saleropcode, s.employeename salername, d.deptname salesdeptname,
  t.opcode targetposopcode, t.tranposname targetposname, m.opcode midposopcode, st.opcode storageopcode,
  cast(null as varchar2(20)) fmopcode, f.employeename confirmanname, p.employeename approvemanname
from bms_sa_con_doc a left join pub_entry n on a.entryid = n.entryid left join pub_employee i on a.inputmanid = i.employeeid
left join pub_customer c on a.customid = c.customid left join pub_company g on a.agentid = g.companyid
left join pub_employee s on a.salerid = s.employeeid left join pub_dept d on a.salesdeptid = d.deptid
left join bms_tr_pos_def t on a.targetposid = t.tranposid left join bms_tr_pos_def m on a.midposid = m.tranposid
left join bms_st_def st on a.storageid = st.storageid left join pub_employee f on a.confirmanid = f.employeeid
left join pub_employee p on a.approvemanid = p.employeeid;
create table bms_sa_con_dtl(condtlid number(10) primary key, conid number(10), salesdtlid number(10), goodsid number(10),
  goodsdtlid number(10), batchid number(10), goodsqty number(16,6), goodsuseqty number(16,6), goodsuseunit varchar2(20),
  usepacksize number(16,6), webgoodsqty number(16,6), priceid number(10), modifyflag number(2), unitprice number(16,6),
  oldunitprice number(16,6), discount number(16,6), timepriceid number(10), timeprice number(16,6), total_line number(16,2),
  customlastprice number(16,6), wholesaleprice number(16,6), resaleprice number(16,6), invprice number(16,6),
  agreementflag number(2), agrcondtlid number(10), reqprintquflag number(2), speciallotflag number(2), lotmemo varchar2(200),
  dtlmemo varchar2(200), invalidflag number(2), invalidmanid number(10), invalidtime date, websourceid number(10),
  websourcedocid number(10), accstqty number(16,6), usestatus number(2), saplaceqty number(16,6));
create sequence bms_sa_con_dtl_seq;
create view bms_sa_con_dtl_v as
select a.*, a.goodsqty - nvl(a.saplaceqty, 0) plansaplaceqty, g.opcode, g.goodsname, g.goodsno, g.goodsunit, g.currencyname, g.factoryname, g.prodarea, g.goodstype,
  g.modeltype, d.packname, d.packsize, p.priceopcode, p.pricename, cast(null as varchar2(50)) timepricename, r.agrconno,
  v.employeename invalidmanname
from bms_sa_con_dtl a left join pub_goods g on a.goodsid = g.goodsid left join pub_goods_detail d on a.goodsdtlid = d.goodsdtlid
left join pub_price_type p on a.priceid = p.priceid left join bms_sa_agreement_dtl t on a.agrcondtlid = t.agrcondtlid
left join bms_sa_agreement_doc r on t.agrconid = r.agrconid left join pub_employee v on a.invalidmanid = v.employeeid;
create table bms_sa_approve_memo(memoid number(10) primary key, sourceid number(10), comefrom number(2), savememo varchar2(2000));
create sequence bms_sa_approve_memo_seq;
create view bms_sa_con_dtlqry_v as
select a.*, d.conno, d.usestatus docusestatus, d.entryid, d.customid, d.customopcode, d.customname, d.agentid, d.agentname,
  d.salerid, d.salername, d.credate, d.confirmdate
from bms_sa_con_dtl_v a join bms_sa_con_doc_v d on a.conid = d.conid;

-- Interface (hospital) orders and the hospital goods matched to this module's goods
-- (usestatus of an order: 0 temporary, 1 sales order made).
create table hrp_goods(hrpgoodsid number(10) primary key, yljgbm number(10), hisgoodsname varchar2(200),
  hisgoodstype varchar2(100), goodsid number(10), entryid number(10), operatingid number(10), operatingperson varchar2(100),
  operatingmac varchar2(50), operdate date, baseratio number(16,6), priceid number(10), supriceid number(10));
create sequence hrp_goods_seq;
create view hrp_goods_v as
select a.*, g.goodsname from hrp_goods a left join pub_goods g on a.goodsid = g.goodsid;
create table mid2erp_out_doc(docid number(10) primary key, hisorderid varchar2(50), yljgbm number(10),
  customname varchar2(200), entryid number(10), usestatus number(2), credate date, vendorid varchar2(50), storageid number(10),
  sutype number(2));
create sequence mid2erp_out_doc_seq;
create view mid2erp_out_doc_v as select * from mid2erp_out_doc;
create table mid2erp_out_dtl(dtlid number(10) primary key, docid number(10), hisgoodsname varchar2(200),
  hisgoodstype varchar2(100), qty number(16,6), remark varchar2(200));
create sequence mid2erp_out_dtl_seq;
create view mid2erp_out_dtl_v as
select a.*, d.usestatus, d.hisorderid, h.goodsid, g.opcode, g.goodsname, g.goodsunit from mid2erp_out_dtl a join mid2erp_out_doc d on a.docid = d.docid
left join hrp_goods h on h.yljgbm = d.yljgbm and h.hisgoodsname = a.hisgoodsname and h.hisgoodstype = a.hisgoodstype
left join pub_goods g on h.goodsid = g.goodsid;
create view mid2erp_detail_v as
select d.docid, d.hisorderid, d.yljgbm, d.customname, d.entryid, d.usestatus, d.credate, a.dtlid, a.hisgoodsname,
  a.hisgoodstype, a.qty, a.goodsid, a.opcode, a.goodsname, a.goodsunit, a.remark
from mid2erp_out_doc d join mid2erp_out_dtl_v a on a.docid = d.docid;
-- Shortages: lines of interface orders not yet made into sales orders.
create view outage_details_v as select * from mid2erp_detail_v where nvl(usestatus, 0) = 0;

-- Forbidden and limited sales (usestatus 2 temporary, 1 confirmed, 0 void): documents naming
-- customers and goods, and rules over a customer set and a goods set.
create table pub_custom_set(setid number(10) primary key, setopcode varchar2(50), setname varchar2(100), usestatus number(2));
create sequence pub_custom_set_seq;
create table pub_custom_set_dtl(setdtlid number(10) primary key, setid number(10), customid number(10));
create sequence pub_custom_set_dtl_seq;
create table pub_goods_set(setid number(10) primary key, setopcode varchar2(50), setname varchar2(100), usestatus number(2));
create sequence pub_goods_set_seq;
create table pub_goods_set_dtl(setdtlid number(10) primary key, setid number(10), goodsid number(10));
create sequence pub_goods_set_dtl_seq;
create table bms_forbid_sales_doc(forbidid number(10) primary key, usestatus number(2), forbidflag number(2), credate date,
  memo varchar2(200), inputmanid number(10), entryid number(10));
create sequence bms_forbid_sales_doc_seq;
create view bms_forbid_sales_doc_v as
select a.*, i.employeename inputmanname, e.entryname from bms_forbid_sales_doc a
left join pub_employee i on a.inputmanid = i.employeeid left join pub_entry e on a.entryid = e.entryid;
create table bms_forbid_sales_custom(forbidcustomid number(10) primary key, forbidid number(10), customid number(10));
create sequence bms_forbid_sales_custom_seq;
create view bms_forbid_sales_custom_v as
select a.*, c.customopcode, c.customname from bms_forbid_sales_custom a left join pub_customer c on a.customid = c.customid;
create table bms_forbid_sales_good(forbidgoodid number(10) primary key, forbidid number(10), goodsid number(10),
  supplyid number(10), agentid number(10), agentopcode varchar2(50), expmanopcode varchar2(50), expmanname varchar2(100));
create sequence bms_forbid_sales_good_seq;
create view bms_forbid_sales_good_v as
select a.*, g.opcode, g.goodsname, p.companyopcode supplyopcode, p.companyname supplyname from bms_forbid_sales_good a
left join pub_goods g on a.goodsid = g.goodsid left join pub_company p on a.supplyid = p.companyid;
create table bms_forbid_sales(forbidid number(10) primary key, usestatus number(2), forbidflag number(2), memo varchar2(200),
  entryid number(10), customsetid number(10), goodssetid number(10));
create sequence bms_forbid_sales_seq;
create view bms_forbid_sales_v as
select a.*, e.entryname, c.setopcode customsetopcode, c.usestatus customsetusestatus, g.setopcode goodssetopcode,
  g.usestatus goodssetusestatus
from bms_forbid_sales a left join pub_entry e on a.entryid = e.entryid left join pub_custom_set c on a.customsetid = c.setid
left join pub_goods_set g on a.goodssetid = g.setid;

-- Web orders of customers (ddtype 1, 2; usestatus 1 entered, 3 business approval pending, 5 finance
-- approval pending, 4 or 7 approved, 12, 13 partly made into sales orders; a line is used once a
-- sales order is made of it: creflag 1, and stopped with usestatus 3).
create table web_sa_con_doc(websacondocid number(10) primary key, customerid number(10), entryid number(10), ddtype number(2),
  usestatus number(2), dtlcount number(10), tranposid number(10), storageid number(10));
create sequence web_sa_con_doc_seq;
create view web_sa_con_doc_v as
select a.*, a.websacondocid zdid, c.customopcode, c.customname, s.storagename, s.opcode storageopcode,
  cast(null as number(2)) selectflag
from web_sa_con_doc a left join pub_customer c on a.customerid = c.customid left join bms_st_def s on a.storageid = s.storageid;
create table web_sa_con_dtl(websacondtlid number(10) primary key, websacondocid number(10), goodsid number(10), goodsdtlid number(10),
  goodsqty number(16,6), fhgoodsqty number(16,6), creflag number(2), usestatus number(2), approvenum number(16,6),
  storageid number(10), spbh varchar2(50), coldflag number(2), manageclass varchar2(50), varietyid number(10),
  varietydescid number(10), comefrom number(2));
create sequence web_sa_con_dtl_seq;
create view web_sa_con_dtl_v as
select a.*, d.customerid, d.entryid, d.ddtype, d.tranposid, g.opcode, g.goodsname, g.goodsunit, g.currencyname, p.packname,
  cast(null as number(2)) selectflag
from web_sa_con_dtl a join web_sa_con_doc d on a.websacondocid = d.websacondocid left join pub_goods g on a.goodsid = g.goodsid
left join pub_goods_detail p on a.goodsdtlid = p.goodsdtlid;
create table web_sa_con_app(appid number(10) primary key, websacondocid number(10), appkind varchar2(20), appflag number(2),
  approvememo varchar2(500), approvemanid number(10), approvedate date);
create sequence web_sa_con_app_seq;
create view web_sa_con_app_v as
select a.*, e.employeename approvemanname from web_sa_con_app a left join pub_employee e on a.approvemanid = e.employeeid;
create table web_custom_st_def(custstid number(10) primary key, compayid number(10), storageid number(10));
create sequence web_custom_st_def_seq;
create table pub_entry_customer(entrycustomid number(10) primary key, customid number(10), entryid number(10));
create sequence pub_entry_customer_seq;

-- Stock (kept by the stock module): quantities by storage, goods detail, batch, lot, position and
-- goods status; moves and stock-in/out documents of deliveries.
create table bms_storer_pos(posid number(10) primary key, posno varchar2(50), storageid number(10), goodsunitflag number(2),
  storerid number(10));
create sequence bms_storer_pos_seq;
create table bms_st_set_dtl(stsetdtlid number(10) primary key, stsetid number(10), storageid number(10));
create sequence bms_st_set_dtl_seq;
create table bms_st_qty(stqtyid number(10) primary key, storageid number(10), goodsid number(10), goodsdtlid number(10),
  batchid number(10), batchno varchar2(50), lotid number(10), lotno varchar2(50), invaliddate date, posid number(10),
  goodsstatusid number(10), goodsstatus varchar2(50), goodsqty number(16,6), entryid number(10), accflag number(2),
  limitid number(10), limitcustomsetid number(10), bannedcustomerid number(10), bannedcustomersetid number(10));
create table bms_batch_def(batchid number(10) primary key, goodsid number(10), batchno varchar2(50), unitprice number(16,6));
create sequence bms_batch_def_seq;
create sequence bms_st_qty_seq;
-- The stock a sales order line is delivered from (execflag 1 once turned into a delivery).
create table bms_sa_con_goodsdtl(congoodsdtlid number(10) primary key, condtlid number(10), goodsid number(10), goodsdtlid number(10),
  storageid number(10), batchid number(10), batchno varchar2(50), lotid number(10), lotno varchar2(50), posid number(10),
  goodsstatusid number(10), dtlgoodsqty number(16,6), execflag number(2));
create sequence bms_sa_con_goodsdtl_seq;
create view bms_sa_con_goodsdtl_v as
select a.*, g.opcode, g.goodsname, g.goodstype, g.goodsunit, s.storagename, p.posno
from bms_sa_con_goodsdtl a left join pub_goods g on a.goodsid = g.goodsid left join bms_st_def s on a.storageid = s.storageid
left join bms_storer_pos p on a.posid = p.posid;
create view bms_stqty_union_v as
select q.*, g.opcode, g.goodsno, g.goodsname, g.currencyname, g.goodstype, g.goodsunit, g.prodarea, g.prodarea prodara,
  g.factoryname, g.factoryid, g.modeltype, d.packname, d.packsize, s.storagename, s.opcode storageno, s.opcode storageopcode,
  p.posno, (select max(b.price) from bms_entry_goods_price b join pub_price_type t on t.priceid = b.priceid
    where t.wholeresaleflag = 1 and b.goodsid = q.goodsid and b.entryid = q.entryid) wholesaleprice,
  (select max(b.price) from bms_entry_goods_price b join pub_price_type t on t.priceid = b.priceid
    where t.wholeresaleflag = 13 and b.goodsid = q.goodsid and b.entryid = q.entryid) resaleprice,
  (select b.unitprice from bms_batch_def b where b.batchid = q.batchid) unitprice,
  (select e.leastsaleqty from pub_entry_goods e where e.goodsid = q.goodsid and e.entryid = q.entryid) leastsaleqty,
  datediff('DAY', current_date, q.invaliddate) invaliddays, cast(null as number(10)) toinvdayswarn, cast(null as number(2)) limitedsaleflag,
  cast(null as number(2)) ephedrine, cast(null as number(16,6)) editgoodsqty, cast(null as number(16,6)) editpackqty
from bms_st_qty q left join pub_goods g on q.goodsid = g.goodsid left join pub_goods_detail d on q.goodsdtlid = d.goodsdtlid
left join bms_st_def s on q.storageid = s.storageid left join bms_storer_pos p on q.posid = p.posid;
-- Stock moves, e.g. of consignment orders to the customer's storage, and the order lines they came from.
create table bms_mv_doc(moveid number(10) primary key, usestatus number(2), credate date, mvdir number(2), inputmanid number(10),
  delivermethod number(2), entryid number(10), printflag number(2), tranmethod number(2), fromstorageid number(10),
  fromcompanyid number(10), tostorageid number(10), tocompanyid number(10), transiteid number(10), websourceid number(10),
  memo varchar2(200), dtl_lines number(10));
create sequence bms_mv_doc_seq;
create table bms_mv_dtl(movedtlid number(10) primary key, moveid number(10), websourceid number(10), websourcedocid number(10),
  condtlid number(10), costcalcflag number(2), invalidflag number(2), stiflag number(2), stoflag number(2), goodsid number(10),
  goodsdtlid number(10), batchid number(10), lotid number(10), posid number(10), goodsstatusid number(10), goodsqty number(16,6),
  goodsuseunit varchar2(20), goodsuseqty number(16,6), zx_priceid number(10), zx_unitprice number(16,6), zx_money number(16,2),
  dtlmemo varchar2(200));
create sequence bms_mv_dtl_seq;
create table web_dd_to_mv(websacondtlid number(10), mvdtlid number(10), sacondtlid number(10));
-- Temporary stock-outs (lines in bms_st_io_dtl_tmp): of confirmed delivery lines (sourcetable 2, comefrom 3)
-- and the stock reserved for the goods lines of sales orders (comefrom -1, sourceid bms_sa_con_goodsdtl).
create table bms_st_io_doc_tmp(inoutid number(10) primary key, sourcetable number(2), comefrom number(2), sourceid number(10),
  trdtlid number(10));
create table bms_st_io_dtl_tmp(iodtlid number(10) primary key, inoutid number(10), stqtyid number(10), dtlgoodsqty number(16,6));
create sequence bms_st_io_dtl_tmp_seq;
create table bms_tr_doc(trid number(10) primary key);
create table bms_tr_dtl(trdtlid number(10) primary key, trid number(10));
create sequence bms_st_io_doc_tmp_seq;
-- 销售订单对应临时出库: the reserved stock lines of order goods lines with their stock row; status is the
-- screen's own (1 new, 2 changed, 3 deleted), no database column.
create view bms_sa_con_inout_dtl_v as
select t.iodtlid, d.sourceid, t.dtlgoodsqty, t.dtlgoodsqty goodsuseqty, q.goodsunit goodsuseunit, q.goodsid, q.goodsdtlid, q.opcode,
  q.goodsno, q.goodsname, q.currencyname, q.goodstype, q.goodsunit, q.prodara, q.factoryid, q.factoryname, q.packname, q.packsize,
  q.batchid, q.batchno, q.lotid, q.lotno, q.invaliddate, q.posid, q.posno, q.goodsstatusid, q.goodsstatus, q.storageid, q.storagename,
  q.storageno, q.storageopcode, q.wholesaleprice, q.resaleprice, cast(null as number(2)) status
from bms_st_io_dtl_tmp t join bms_st_io_doc_tmp d on d.inoutid = t.inoutid join bms_stqty_union_v q on q.stqtyid = t.stqtyid
where d.comefrom = -1;
create table bms_st_io_doc(inoutid number(10) primary key, sourcetable number(2), comefrom number(2), sourceid number(10),
  trdtlid number(10));
create table bms_st_io_dtl(iodtlid number(10) primary key, inoutid number(10), dtlgoodsqty number(16,6), batchid number(10),
  lotid number(10), posid number(10), goodsstatusid number(10));
create sequence bms_st_io_dtl_seq;
create sequence bms_st_io_doc_seq;

-- Deliveries made of sales orders (comefrom 2; a line's sadtlidmodel is its order line), as the
-- order roll-back screen shows them.
create view zx_bms_sa_doc_v as
select a.salesid xinsalesid, a.*, c.customopcode, c.customname, s.employeename salername
from bms_sa_doc a left join pub_customer c on a.customid = c.customid left join pub_employee s on a.salerid = s.employeeid;
create view zx_bms_sa_dtl_v as
select a.salesid xinsalesid, a.salesid, a.salesdtlid, a.sadtlidmodel, a.discount, a.goodsqty, a.goodsuseqty, a.goodsuseunit, a.posid, p.posno,
  d.packsize, d.packname, a.goodsid, g.opcode, g.goodsno, g.goodsname, g.currencyname, g.goodstype, g.goodsunit, g.prodarea prodara,
  g.prodarea, g.factoryid, g.factoryname, a.goodsdtlid, a.batchid, a.batchno, a.lotid, a.lotno, a.invaliddate, a.goodsstatus,
  a.goodsstatusid, a.storageid, s.storagename, s.opcode storageno, s.opcode storageopcode, a.priceid, t.priceopcode, t.pricename,
  a.unitprice, a.timepriceid, cast(null as varchar2(50)) timepricename, a.timeprice, a.lastpriceid, l.pricename lastpricename,
  a.lastunitprice, a.taxrate, a.total_line, a.notaxmoney, a.wholesaleprice, a.resaleprice, a.allowbackflag, a.correctflag, a.dtlmemo
from bms_sa_dtl a left join pub_goods g on a.goodsid = g.goodsid left join pub_goods_detail d on a.goodsdtlid = d.goodsdtlid
left join bms_storer_pos p on a.posid = p.posid left join bms_st_def s on a.storageid = s.storageid
left join pub_price_type t on a.priceid = t.priceid left join pub_price_type l on a.lastpriceid = l.priceid;
comment on table zx_bms_sa_doc_v is 'bms_sa_doc';
comment on table zx_bms_sa_dtl_v is 'bms_sa_dtl';

-- The sales delivery screen: deliveries with the names of their references.
create view bms_sa_doc_v as
select a.*, n.entryname, c.customopcode, c.customname, s.employeeopcode saleropcode, s.employeename salername,
  d.deptname salesdeptname, g.companyopcode agentopcode, g.companyname agentname, st.opcode storageopcode, st.storagename,
  m.opcode midposopcode, m.tranposname midposname, t.opcode targetposopcode, t.tranposname targetname,
  cast(null as varchar2(20)) fmopcode, i.employeename inputmanname, p.employeename approvemanname, f.employeename confirmaname,
  r.employeename receivemanname
from bms_sa_doc a left join pub_entry n on a.entryid = n.entryid left join pub_customer c on a.customid = c.customid
left join pub_employee s on a.salerid = s.employeeid left join pub_dept d on a.salesdeptid = d.deptid
left join pub_company g on a.agentid = g.companyid left join bms_st_def st on a.storageid = st.storageid
left join bms_tr_pos_def m on a.midposid = m.tranposid left join bms_tr_pos_def t on a.targetposid = t.tranposid
left join pub_employee i on a.inputmanid = i.employeeid left join pub_employee p on a.approvemanid = p.employeeid
left join pub_employee f on a.confirmanid = f.employeeid left join pub_employee r on a.receivemanid = r.employeeid;
create view bms_sa_dtl_v as
select a.*, g.opcode, g.goodsno, g.goodsname, g.goodstype, g.goodsunit, d.packname, d.packsize, g.currencyname, g.factoryid,
  g.factoryname, g.prodarea, g.prodarea prodara, g.modeltype, p.posno, st.opcode storageno, st.storagename, st.opcode storageopcode,
  t.priceopcode, t.pricename, tp.pricename timepricename, l.pricename lastpricename
from bms_sa_dtl a left join pub_goods g on a.goodsid = g.goodsid left join pub_goods_detail d on a.goodsdtlid = d.goodsdtlid
left join bms_storer_pos p on a.posid = p.posid left join bms_st_def st on a.storageid = st.storageid
left join pub_price_type t on a.priceid = t.priceid left join pub_price_type tp on a.timepriceid = tp.priceid
left join pub_price_type l on a.lastpriceid = l.priceid;
create table selfpick_address(addressid number(10) primary key, addressopcode varchar2(50), addressname varchar2(200),
  defaultflag number(2), usestatus number(2));
create sequence selfpick_address_seq;
create table sys_ddl(sysid number(10) primary key, keyword varchar2(50), ddlid varchar2(20), ddlname varchar2(100));
create sequence sys_ddl_seq;
create view sys_ddl_all_v as select * from sys_ddl;
-- The dictionary by its two-table form: a keyword (sysid) and its items.
create view sys_ddl_dtl as select sysid, ddlid, ddlname from sys_ddl;
create table bms_pres_blurpolicy(policyid number(10) primary key, entryid number(10), customid number(10), policymemo varchar2(500));
create sequence bms_pres_blurpolicy_seq;
create table bms_assess_calcdef(calcdefid number(10) primary key, awardrate number(16,6), punishrate number(16,6), setdays number(10));
create table bms_assess_custom_calcdef(calcdefid number(10) primary key, customid number(10), awardrate number(16,6),
  punishrate number(16,6), setdays number(10));
create table zx_storage_seq_mag(seqmagid number(10) primary key, sequencecode varchar2(100), gatheflag number(2), storageid number(10),
  goodsid number(10), lotid number(10));
create sequence zx_storage_seq_mag_seq;
create table zx_goods_seq_tmpmag(seqtmpid number(10) primary key, sequencecode varchar2(100), cremanid number(10), credate date,
  entryid number(10), goodsid number(10), sourcetype number(2), sourceid number(10));
create sequence zx_goods_seq_tmpmag_seq;
create view bms_credit_union_days_v as
select c.credit_level, c.entryid, c.salerid, c.customid, c.credit, c.credit_tmp, c.owemoney, d.days, d.days_tmp, d.owedays,
  c.begindate, c.enddate
from bms_credit_union_qry_v c left join bms_creditdays_union_qry_v d on d.credit_level = c.credit_level and d.entryid = c.entryid
  and nvl(d.salerid, -1) = nvl(c.salerid, -1) and nvl(d.customid, -1) = nvl(c.customid, -1);
-- Documents handed to the warehouse management system (WMS stand-in).
create table wms_inbox(msgid number(10) primary key, sourcetable varchar2(50), sourceid number(10), xml clob, credate date);
create sequence wms_inbox_seq;
create table bms_sa_add_some_rate(rateid number(10) primary key, entryid number(10), pricetypeid number(10), rate number(16,6));
create table bms_rate_goods_relations(relationid number(10) primary key, rateid number(10), goodsid number(10));
-- Purchase orders of the partner units made of deliveries (purchasing module stand-in).
create table bms_su_con_doc(suconid number(10) primary key, sourcesalesid number(10), unitname varchar2(50), inputmanid number(10),
  credate date);
create sequence bms_su_con_doc_seq;
create table bms_su_con_dtl(sucondtlid number(10) primary key, suconid number(10), goodsid number(10), goodsqty number(16,6),
  unitprice number(16,6));
create sequence bms_su_con_dtl_seq;

-- Cross-entry deliveries: deliveries of the entry that a purchasing department (pub_dept_supply)
-- invoices from the stock of another entry.
create table pub_dept_supply(deptsupplyid number(10) primary key, sudeptid number(10));
create view bms_group_sa_doc_v as select * from bms_sa_doc_v;
create view bms_group_sa_dtl as select * from bms_sa_dtl;
create view bms_group_sa_dtl_v as
select a.*, b.unitprice taxbatchprice, cast(null as number(2)) wholesaleflag, cast(null as number(2)) wholeresaleflag,
  cast(null as number(16,6)) addrate, cast(null as number(2)) hasprintquflag
from bms_sa_dtl_v a left join bms_batch_def b on a.batchid = b.batchid;
comment on table bms_group_sa_doc_v is 'bms_sa_doc';
comment on table bms_group_sa_dtl is 'bms_sa_dtl';
comment on table bms_group_sa_dtl_v is 'bms_sa_dtl';

-- Factory direct transfers (存厂直拨开票): goods bought and sold at once. Its flow documents per line
-- are a formal delivery (salesdtlid) and the purchase order (sucondtlid); finishflag 1 once made.
create table bms_lot_def(lotid number(10) primary key, goodsid number(10), lotno varchar2(50), proddate date, invaliddate date,
  approvedocno varchar2(100), checkno varchar2(50), killdate date, killlotno varchar2(50), printset varchar2(50));
create sequence bms_lot_def_seq;
create table bms_direct_sa_doc(docid number(10) primary key, entryid number(10), customid number(10), salerid number(10),
  storageid number(10), posid number(10), inputmanid number(10), inputdate date, sucondate date, sudate date, keepindate date,
  sadate date, keepoutdate date, usestatus number(2), confirmmanid number(10), confirmdate date);
create sequence bms_direct_sa_doc_seq;
create table bms_direct_sa_dtl(dtlid number(10) primary key, docid number(10), goodsid number(10), goodsuseunit varchar2(50),
  goodsuseqty number(16,6), goodsqty number(16,6), lotno varchar2(50), lotid number(10), invaliddate date, proddate date,
  suprice number(16,6), sutotalline number(16,2), saprice number(16,6), satotalline number(16,2), finishflag number(2),
  goodsstatusid number(10), salesdtlid number(10), sucondtlid number(10));
create sequence bms_direct_sa_dtl_seq;
create view bms_direct_sa_doc_v as
select a.*, n.entryname, c.customopcode, c.customname, e.employeeopcode saleropcode, e.employeename salername,
  s.opcode storageopcode, s.storagename, p.posno, i.employeename inputmanname, m.employeename confirmmanname
from bms_direct_sa_doc a left join pub_entry n on a.entryid = n.entryid left join pub_customer c on a.customid = c.customid
left join pub_employee e on a.salerid = e.employeeid left join bms_st_def s on a.storageid = s.storageid
left join bms_storer_pos p on a.posid = p.posid left join pub_employee i on a.inputmanid = i.employeeid
left join pub_employee m on a.confirmmanid = m.employeeid;
create view bms_direct_sa_dtl_v as
select a.*, g.opcode, g.goodsname, g.goodstype, g.goodsunit, g.factoryname, g.prodarea
from bms_direct_sa_dtl a left join pub_goods g on a.goodsid = g.goodsid;

-- Voided delivery lines (correctflag 1) with their delivery.
create view bms_sa_dtl_invalid_msg_v as
select a.*, d.entryid, d.entryname, d.customid, d.customopcode, d.customname, d.agentid, d.agentname, d.salerid, d.salername,
  d.confirmdate
from bms_sa_dtl_v a join bms_sa_doc_v d on d.salesid = a.salesid where a.correctflag = 1;

-- Sales returns are deliveries of satypeid 2 with negative quantities; a line taken from a sold line
-- keeps it in sadtlidmodel, and the sold line's backqty sums what its returns (not voided) take back.
create view bms_sabk_doc_v as
select a.*, (select sum(l.total_line) from bms_sa_dtl l where l.salesid = a.salesid) total, cast(null as number(16,2)) total1
from bms_sa_doc_v a where a.satypeid = 2;
create view bms_sabk_dtl_v as
select a.*, a.sadtlidmodel sadtlid1, o.invaliddate lotinvaliddate, o.approvedocno, o.checkno,
  o.killdate, o.printset, cast(null as number(2)) synchronizedapprovetogoods, cast(null as number(16,6)) goodsqty1,
  cast(null as number(16,6)) goodsuseqty1, cast(null as number(16,2)) total_line1, cast(null as number(16,2)) notaxmoney1,
  cast(null as number(16,6)) settleqty1, cast(null as number(16,2)) settlemoney1, cast(null as number(16,6)) maxbackqty
from bms_sa_dtl_v a left join bms_lot_def o on a.lotid = o.lotid;
create view bms_fetch_tick_v as
select a.*, d.customid, d.agentid, d.satypeid, d.entryid, d.salerid, d.settletypeid, d.credate, cast(null as number(10)) iodtlid,
  o.approvedocno, o.checkno, o.killdate, nvl((select -sum(r.goodsqty) from bms_sa_dtl r where r.sadtlidmodel = a.salesdtlid
    and nvl(r.correctflag, 0) = 0), 0) backqty
from bms_sa_dtl_v a join bms_sa_doc d on d.salesid = a.salesid left join bms_lot_def o on a.lotid = o.lotid
where d.usestatus = 1 and nvl(a.correctflag, 0) = 0;
comment on table bms_sabk_doc_v is 'bms_sa_doc';
comment on table bms_sabk_dtl_v is 'bms_sa_dtl';

-- Return applications (fetchtype 2; usestatus 2 temporary, 1 confirmed, 0 void; lines 1 live, 3 stopped,
-- 0 void; saledtlid the sold line, sendflag 1 once in a receiving notice, bms_tr_fetch_dtl_st its storage).
create table bms_tr_fetch_doc(fetchid number(10) primary key, fetchno varchar2(50), fetchtype number(2), comefrom number(2),
  entryid number(10), usestatus number(2), wfusestatus number(2), credate date, memo varchar2(200), inputmanid number(10),
  confirmdate date, confirmmanid number(10), companyid number(10), agentid number(10), salerid number(10), salesdeptid number(10),
  storageid number(10), settletypeid number(10), delivermethod number(2), lowpriceflag number(2), midposid number(10),
  trposid number(10), nowmsflag number(2), towmsflag number(2));
create sequence bms_tr_fetch_doc_seq;
create table bms_tr_fetch_dtl(fetchdtlid number(10) primary key, fetchid number(10), saledtlid number(10), iodtlid number(10),
  usestatus number(2), sendflag number(2), invaliddate date, invalidmanid number(10), goodsid number(10), goodsdtlid number(10),
  goodsqty number(16,6), goodsqty1 number(16,6), batchid number(10), batchno varchar2(50), batchflag number(2),
  batchprice number(16,6), lotid number(10), lotno varchar2(50), lotinvaliddate date, proddate date, approvedocno varchar2(100),
  killlotno varchar2(50), killdate date, printset varchar2(50), checkno varchar2(50), goodsstatusid number(10), priceid number(10),
  unitprice number(16,6), timepriceid number(10), timeprice number(16,6), oldcredate date, dtlmemo varchar2(200));
create sequence bms_tr_fetch_dtl_seq;
create table bms_tr_fetch_dtl_st(fetchdtlid number(10), storageid number(10), inputmanid number(10), credate date, storerid number(10));
create view bms_tr_fetch_doc_v as
select a.*, n.entryname, a.companyid customid, c.customopcode, c.customname, c.customopcode companyopcode, g.companyopcode agentopcode,
  g.companyname agentname, s.employeeopcode saleropcode, s.employeename salername, d.deptname salesdeptname, st.opcode storageopcode,
  st.storagename, m.opcode midposopcode, m.tranposname midposname, t.opcode trposopcode, t.tranposname, i.employeename inputmanname,
  f.employeename confirmmanname
from bms_tr_fetch_doc a left join pub_entry n on a.entryid = n.entryid left join pub_customer c on a.companyid = c.customid
left join pub_company g on a.agentid = g.companyid left join pub_employee s on a.salerid = s.employeeid
left join pub_dept d on a.salesdeptid = d.deptid left join bms_st_def st on a.storageid = st.storageid
left join bms_tr_pos_def m on a.midposid = m.tranposid left join bms_tr_pos_def t on a.trposid = t.tranposid
left join pub_employee i on a.inputmanid = i.employeeid left join pub_employee f on a.confirmmanid = f.employeeid;
create view bms_tr_fetch_dtl_v as
select a.*, g.opcode, g.goodsno, g.goodsname, g.currencyname, g.goodsunit, g.goodstype, g.prodarea, g.factoryid, g.factoryname,
  d.packname, d.packsize, cast(null as varchar2(100)) supplyname, p.priceopcode, p.pricename, tp.pricename timepricename,
  v.employeename invalidmanname, cast(null as number(2)) synchronizedapprovetogoods, cast(null as number(16,6)) canfetqty
from bms_tr_fetch_dtl a left join pub_goods g on a.goodsid = g.goodsid left join pub_goods_detail d on a.goodsdtlid = d.goodsdtlid
left join pub_price_type p on a.priceid = p.priceid left join pub_price_type tp on a.timepriceid = tp.priceid
left join pub_employee v on a.invalidmanid = v.employeeid;

-- Return goods receipts (rgtype 2, usestatus 2 until their returns are made) of return application lines;
-- bms_sabk_strg_tmp: the returns made of a receipt.
create table bms_st_rg_doc(rgid number(10) primary key, entryid number(10), rgtype number(2), usestatus number(2), credate date,
  companyid number(10), storageid number(10));
create sequence bms_st_rg_doc_seq;
create table bms_st_rg_dtl(rgdtlid number(10) primary key, rgid number(10), fetchdtlid number(10), goodsid number(10),
  goodsdtlid number(10), goodsqty number(16,6), batchid number(10), lotid number(10), posid number(10), goodsstatusid number(10),
  unitprice number(16,6), salerid number(10));
create sequence bms_st_rg_dtl_seq;
create table bms_sabk_strg_tmp(rgid number(10), salesid number(10));
create view bms_st_rg_doc_v as
select a.*, c.customopcode companyopcode, c.customname companyname, s.storagename
from bms_st_rg_doc a left join pub_customer c on a.companyid = c.customid left join bms_st_def s on a.storageid = s.storageid;
create view bms_st_rg_dtl_v as
select a.*, g.opcode, g.goodsname, g.goodstype, g.goodsunit, g.factoryname, o.lotno, e.employeename salername,
  cast(null as number(10)) backwhyid
from bms_st_rg_dtl a left join pub_goods g on a.goodsid = g.goodsid left join bms_lot_def o on a.lotid = o.lotid
left join pub_employee e on a.salerid = e.employeeid;
create view zx_pub_custom_to_saler_v as
select a.*, n.entryname, cast(null as varchar2(50)) salerdeptopcode
from pub_custom_to_saler_v a left join pub_entry n on a.entryid = n.entryid;

-- Lines of deliveries with their party (total the line's amount).
create view bms_sa_dtlqry_v as
select a.salesdtlid, a.salesid, d.entryid, d.usestatus, d.comefrom, d.confirmdate, d.customid, d.customname, d.salesdeptid, d.salesdeptname,
  d.salerid, d.salername, d.agentid, d.agentname, a.goodsid, a.opcode, a.goodsname, a.goodstype, a.goodsunit, a.factoryname, a.lotno,
  a.goodsqty, a.unitprice, a.total_line total, a.settlemoney, a.settleflag, a.correctflag
from bms_sa_dtl_v a join bms_sa_doc_v d on d.salesid = a.salesid;

-- Settlements with their names; lines with their goods and the delivery line they settle.
create view bms_sa_settle_doc_v as
select a.*, n.entryname, c.customopcode, c.customname, g.companyopcode agentopcode, g.companyname agentname,
  i.employeename inputmanname, f.employeename confirmmanname, cast(null as varchar2(20)) fmopcode, cast(null as varchar2(50)) fmname
from bms_sa_settle_doc a left join pub_entry n on a.entryid = n.entryid left join pub_customer c on a.customid = c.customid
left join pub_company g on a.agentid = g.companyid left join pub_employee i on a.inputmanid = i.employeeid
left join pub_employee f on a.confirmmanid = f.employeeid;
create view bms_sa_settle_dtl_v as
select a.*, g.opcode, g.goodsno, g.goodsname, g.goodstype, g.goodsunit, g.prodarea, g.factoryid, g.factoryname, g.currencyname,
  s.employeeopcode saleropcode, s.employeename salername, d.deptname salesdeptname, v.employeename invalidmanname,
  cast(null as number(2)) ephedrine, (select min(t.salesdtlid) from bms_sa_doctoset t where t.sasettledtlid = a.sasettledtlid) salesdtlid
from bms_sa_settle_dtl a left join pub_goods g on a.goodsid = g.goodsid left join pub_employee s on a.salerid = s.employeeid
left join pub_dept d on a.salesdeptid = d.deptid left join pub_employee v on a.invalidmanid = v.employeeid;
-- Settlement lines with their party.
create view bms_sa_settle_dtlqry_v as
select t.*, d.entryid, d.usestatus, d.credate, d.confirmdate, d.customid, d.customname, d.agentid, d.agentname, d.settype
from bms_sa_settle_dtl_v t join bms_sa_settle_doc_v d on d.sasettleid = t.sasettleid where nvl(t.invalidflag, 0) = 0;
-- Sales invoices (usestatus 2 temporary, 1 confirmed, 0 void; ishp 1 a red invoice of the blue one
-- oriinvno/oriinvcode; invoice_status 1 not yet, 2 uploaded to the tax system; taxflag 1 exported;
-- backflag 1 receipt confirmed) and their lines, each billing part of a settlement line.
create table bms_bill_doc(billid number(10) primary key, entryid number(10), customid number(10), inputmanid number(10),
  usestatus number(2), credate date, billno varchar2(50), billcode varchar2(50), invtype number(2), jsinvtype varchar2(10),
  jsinvdate date, ishp number(2), invoice_status number(2) default 1, oriinvcode varchar2(50), oriinvno varchar2(50),
  blueinvdate varchar2(20), blueinvchyy varchar2(200), taxflag number(2) default 0, infoid number(10), backflag number(2) default 0,
  invalidmanid number(10), invaliddate date, pdfurl varchar2(500), invid varchar2(50), memo varchar2(200));
create sequence bms_bill_doc_seq;
create view bms_bill_doc_v as
select a.*, n.entryname, c.customopcode, c.customname, i.employeename inputmanname, v.employeename invalidmanname
from bms_bill_doc a left join pub_entry n on a.entryid = n.entryid left join pub_customer c on a.customid = c.customid
left join pub_employee i on a.inputmanid = i.employeeid left join pub_employee v on a.invalidmanid = v.employeeid;
create table bms_bill_dtl(billdtlid number(10) primary key, billid number(10), goodsid number(10), goodsname varchar2(200),
  goodstype varchar2(100), goodsunit varchar2(20), goodsqty number(16,6), invogoodsqty number(16,6), unitprice number(16,6),
  total_line number(16,2), taxrate number(16,6), taxmoney number(16,2), notaxmoney number(16,2), sasettledtlid number(10),
  sasettleid number(10), taxflag number(2) default 0, salerid number(10), salername varchar2(100), salesdeptid number(10),
  salesdeptname varchar2(100), linecode varchar2(50), taxcode varchar2(50));
create sequence bms_bill_dtl_seq;
create view bms_bill_dtl_v as select * from bms_bill_dtl;
-- The lines of an invoice as the tax system issued them.
create table bms_bill_taxdtl(billid number(10), linecode varchar2(50), goodsname varchar2(200), model varchar2(100),
  unit varchar2(20), qty number(16,6));
-- Confirmed settlement lines with what is still to invoice (the invoices not void).
create view bms_sa_settle_billtick_v as
select t.sasettledtlid, t.sasettleid, d.customid, d.entryid, d.invtype, t.invno, t.allopen, t.taxflag, t.goodsid, t.goodsname, t.goodstype,
  t.goodsunit, t.goodsqty, t.unitprice, t.total_line, t.totalrecmoney, t.taxrate, t.taxmoney, t.notaxmoney, t.salerid, t.salername,
  t.salesdeptid, t.salesdeptname, cast(t.sasettledtlid as varchar2(50)) linecode, nvl(d.fmid, 0) fmid, nvl(d.exchange, 1) exchange,
  t.total_line totalorder, d.credate, cast(null as number(16,6)) thistickqty, cast(null as number(16,2)) thistickmoney,
  t.goodsqty - nvl(b.qty, 0) cantickqty, t.total_line - nvl(b.money, 0) cantickmoney
from bms_sa_settle_dtl_v t join bms_sa_settle_doc d on d.sasettleid = t.sasettleid
left join (select l.sasettledtlid, sum(l.invogoodsqty) qty, sum(l.total_line) money from bms_bill_dtl l join bms_bill_doc b
  on b.billid = l.billid where b.usestatus <> 0 group by l.sasettledtlid) b on b.sasettledtlid = t.sasettledtlid
where d.usestatus = 1 and nvl(t.invalidflag, 0) = 0;
-- Lines of numbered invoices (for the red invoices made of them).
create view bms_bill_xz_dtl_v as
select l.*, b.customid, b.entryid, b.jsinvtype, b.billno, b.billcode, b.jsinvdate, cast(null as number(16,2)) thistickmoney,
  l.total_line cantickmoney
from bms_bill_dtl l join bms_bill_doc b on b.billid = l.billid where b.usestatus = 1;
-- Receipts (recmethod 1 prepayment, 2 cash receipt of a settlement, 3 payment of debt; usestatus 2
-- temporary, 1 confirmed, 0 void): their lines pay settlement lines (bms_sa_settorec); total_lines the
-- money written off by live lines.
create table bms_sa_rec_dtl(sarecdtlid number(10) primary key, sarecid number(10), goodsid number(10), goodsqty number(16,6),
  unitprice number(16,6), total_line number(16,2), salerid number(10), salesdeptid number(10), dtlmemo varchar2(200), certid number(10),
  cdate date, recsalerid number(10), recsalesdeptid number(10), exchange number(16,6), invalidflag number(2) default 0,
  invalidmanid number(10), invalidtime date, printno varchar2(50), printline number(10), correctflag number(2) default 0);
create sequence bms_sa_rec_dtl_seq;
create table bms_sa_settorec(sasettledtlid number(10), sarecdtlid number(10), goodsqty number(16,6),
  total_line number(16,2));
create table bms_rec_relation(oldrecdtlid number(10), torecdtlid number(10));
create table bms_sa_settle_dtl_tmp(sasettledtlid number(10));
create table bms_usemm(usemm varchar2(7) primary key, closeflag number(2));
create view pub_settletype_sa_v as select * from pub_settletype_ddl;
create view bms_sa_rec_doc_v as
select a.*, n.entryname, i.employeename inputmanname, r.employeename recman, r.employeeopcode recmanopcode, c.customopcode,
  g.companyopcode agentopcode, g.companyname agentname, p.employeeopcode presaleropcode, p.employeename presalername,
  pd.deptname presadeptname, cast(null as varchar2(20)) fmopcode, f.employeename confirmmanname,
  (select nvl(sum(l.total_line), 0) from bms_sa_rec_dtl l where l.sarecid = a.sarecid and nvl(l.invalidflag, 0) = 0) total_lines
from bms_sa_rec_doc a left join pub_entry n on a.entryid = n.entryid left join pub_employee i on a.inputmanid = i.employeeid
left join pub_employee r on a.recmanid = r.employeeid left join pub_customer c on a.customid = c.customid
left join pub_company g on a.agentid = g.companyid left join pub_employee p on a.presalerid = p.employeeid
left join pub_dept pd on a.presadeptid = pd.deptid left join pub_employee f on a.confirmmanid = f.employeeid;
create view bms_sa_rec_doc_hov_v as select * from bms_sa_rec_doc where recmethod = 1;
create view bms_sa_rec_dtl_v as
select a.*, g.opcode, g.goodsno, g.goodsname, g.currencyname, g.goodstype, g.goodsunit, g.prodarea, g.factoryname, g.factoryid,
  s.employeename salername, d.deptname salesdeptname, rs.employeename recsalername, rd.deptname recsalesdeptname,
  v.employeename invalidmanname, cast(null as number(2)) ephedrine, t.invno, r.sasettledtlid, sd.settype
from bms_sa_rec_dtl a left join pub_goods g on a.goodsid = g.goodsid left join pub_employee s on a.salerid = s.employeeid
left join pub_dept d on a.salesdeptid = d.deptid left join pub_employee rs on a.recsalerid = rs.employeeid
left join pub_dept rd on a.recsalesdeptid = rd.deptid left join pub_employee v on a.invalidmanid = v.employeeid
left join bms_sa_settorec r on r.sarecdtlid = a.sarecdtlid left join bms_sa_settle_dtl t on t.sasettledtlid = r.sasettledtlid
left join bms_sa_settle_doc sd on sd.sasettleid = t.sasettleid;
-- Lines of confirmed settlements still to receive.
create view bms_sa_settle_tick_v as
select t.*, d.customid, d.customname, d.entryid, d.agentid, d.settype, d.credate, nvl(d.fmid, 0) fmid, nvl(d.exchange, 1) exchange,
  t.total_line totalorder, t.goodsqty - nvl(t.totalrecqty, 0) cantickqty, t.total_line - nvl(t.totalrecmoney, 0) cantickmoney,
  cast(null as number(16,6)) thistickqty, cast(null as number(16,2)) thistickmoney, cast(null as number(2)) selectflag
from bms_sa_settle_dtl_v t join bms_sa_settle_doc_v d on d.sasettleid = t.sasettleid
where d.usestatus = 1 and nvl(t.invalidflag, 0) = 0 and abs(nvl(t.totalrecmoney, 0)) < abs(t.total_line);
-- The same by settlement, for the receipts' settlement picker.
create view bms_sa_settle_tick_doc_v as
select d.sasettleid, d.customid, d.entryid, d.agentid, d.settype, nvl(d.fmid, 0) fmid, nvl(d.exchange, 1) exchange, d.credate,
  (select sum(t.total_line - nvl(t.totalrecmoney, 0)) from bms_sa_settle_dtl t where t.sasettleid = d.sasettleid and nvl(t.invalidflag, 0) = 0) total,
  cast(null as number(2)) selectflag
from bms_sa_settle_doc d where d.usestatus = 1 and exists(select 1 from bms_sa_settle_tick_v v where v.sasettleid = d.sasettleid);
create view bms_sa_settle_tick_dtl_v as select * from bms_sa_settle_tick_v;
create view bms_sa_rec_dtlqry_v as
select l.*, d.entryid, d.customid, d.customname, d.agentid, d.agentname, d.recmethod, d.usestatus, d.credate, d.confirmdate
from bms_sa_rec_dtl_v l join bms_sa_rec_doc_v d on d.sarecid = l.sarecid;
create view bms_sa_unrec_dtl_qry_v as select * from bms_sa_settle_tick_v;
-- Live lines of receipts with the settlement line each pays, for 销售收款冲调.
create view bms_sa_rec_offset_v as
select l.sarecid, l.sarecdtlid, r.sasettledtlid, d.customid, d.customname, d.recmethod, d.confirmdate, l.goodsid, g.goodsname,
  l.goodsqty, l.unitprice, l.total_line, l.certid, l.correctflag, d.entryid, d.usestatus
from bms_sa_rec_dtl l join bms_sa_rec_doc d on d.sarecid = l.sarecid join bms_sa_settorec r on r.sarecdtlid = l.sarecdtlid
left join pub_goods g on g.goodsid = l.goodsid where nvl(l.invalidflag, 0) = 0;
-- Bank notes a receipt may refer to (notestype 1 accepted bills).
create table pub_notes(seqid number(10) primary key, notesno varchar2(50), notestype number(2), usestatus number(2), notesmoney number(16,2),
  enddate date, memo varchar2(200));
create sequence pub_notes_seq;
create view pub_notes_v as select * from pub_notes;

-- Reconciliation sheets of hospitals (HID the hospital's customer id; APPROVETIME once confirmed, SALESID
-- the deliveries made) and the usage lines the hospital reports (H… as reported; the ERP goods, lot and
-- price once matched, usestatus 2).
create table bms_sa_reconciliation(rid number(10) primary key, hid number(10), storageid number(10), approvetime date,
  salesid varchar2(200), entryid number(10), userid number(10), rdate date, htotal number(16,2), rtotal number(16,2),
  qtytotal number(16,6), remark varchar2(200));
create sequence bms_sa_reconciliation_seq;
create view bms_sa_reconciliation_v as
select a.*, c.customname, s.storagename from bms_sa_reconciliation a left join pub_customer c on a.hid = c.customid
left join bms_st_def s on a.storageid = s.storageid;
create table husemv_order_dtl(id number(10) primary key, rid number(10), hid number(10), storageid number(10), entryid number(10),
  hmoveid varchar2(50), hgoodscode varchar2(50), hgoodsname varchar2(200), hgoodstype varchar2(100), hgoodsuseunit varchar2(20),
  hgoodsqty number(16,6), hunitprice number(16,6), hamount number(16,2), hlotno varchar2(50), hproddate varchar2(20),
  hinvaliddate varchar2(20), usedate varchar2(20), hfactoryname varchar2(200), hregistdocno varchar2(100), goodsid number(10),
  goodsdtlid number(10), lotid number(10), batchid number(10), posid number(10), goodsstatusid number(10), goodsqty number(16,6),
  erpgoodsqty number(16,6), goodsname varchar2(200), goodstype varchar2(100), goodsuseunit varchar2(20), priceid number(10),
  unitprice number(16,6), amount number(16,2), lotno varchar2(50), proddate varchar2(20), invaliddate varchar2(20),
  factoryname varchar2(200), registdocno varchar2(100), usestatus number(2), moveid number(10), yljgbm varchar2(50),
  operatingid number(10), operatingperson varchar2(100), operatingmac varchar2(50), operdate date, baseratio number(16,6),
  supriceid number(10));
create sequence husemv_order_dtl_seq;
create view husemv_order_dtl_v as select a.*, a.hamount htotal, a.amount etotal from husemv_order_dtl a;
-- Stock a usage line can be matched to (availableqty_truereal what it can spare), and the prices agreed
-- with a hospital (web_custom_pr_def: the price list of a company, bms_entry_pralter_dtl: its prices).
create view bms_mv_choose_order_v as
select q.stqtyid, q.storageid, q.entryid, q.goodsid, q.goodsdtlid, q.batchid, q.lotid, q.lotno, q.posid, q.goodsstatusid, q.goodsqty,
  q.goodsqty availableqty_truereal, g.goodsname, g.goodstype, g.goodsunit goodsuseunit, g.factoryname, o.proddate, q.invaliddate,
  o.approvedocno registdocno
from bms_st_qty q left join pub_goods g on q.goodsid = g.goodsid left join bms_lot_def o on q.lotid = o.lotid;
create table web_custom_pr_def(prdefid number(10) primary key, compayid number(10), storageid number(10));
create view web_custom_pr_def_v as select * from web_custom_pr_def;
create table bms_entry_pralter_dtl(pralterdtlid number(10) primary key, priceid number(10), goodsid number(10), toprice number(16,6));
create view bms_entry_pralter_dtl_v as select * from bms_entry_pralter_dtl;

-- Delivery lines still to settle (cantickqty, cantickmoney the part in no settlement), in the local
-- currency (fmid 0, exchange 1) unless the delivery names another.
create view bms_sa_tick_v as
select a.salesdtlid, a.salesid, d.customid, d.sa_mode, d.entryid, d.agentid, d.settletypeid, nvl(a.settleqty, 0) settleqty, a.goodsqty,
  a.goodsqty - nvl(a.settleqty, 0) cantickqty, a.total_line - nvl(a.settlemoney, 0) cantickmoney, cast(null as number(16,6)) thistickqty,
  cast(null as number(16,2)) thistickmoney, a.unitprice, nvl(d.fmid, 0) fmid, 'RMB' fmopcode, '人民币' fmname,
  nvl(d.exchange, 1) exchange, a.goodsid, a.goodsname, a.currencyname, a.opcode, a.goodsno,
  a.goodsunit, a.goodstype, a.prodarea, a.factoryid, a.factoryname, d.salerid, d.salername, d.saleropcode, d.salesdeptid, d.salesdeptname,
  a.total_line, a.taxrate, d.confirmdate
from bms_sa_dtl_v a join bms_sa_doc_v d on d.salesid = a.salesid where d.usestatus = 1 and nvl(a.correctflag, 0) <> 1;

-- The same by delivery: the deliveries with lines to settle, and their lines.
create view bms_sa_doc_tick_v as
select d.salesid, cast(null as number(2)) selectflag, d.customid, d.sa_mode, d.entryid, d.agentid, d.settletypeid, d.salerid,
  nvl(d.fmid, 0) fmid, 'RMB' fmopcode, '人民币' fmname, nvl(d.exchange, 1) exchange, d.confirmdate,
  (select sum(a.total_line) from bms_sa_dtl a where a.salesid = d.salesid) total
from bms_sa_doc d where d.usestatus = 1;
create view bms_sa_dtl_tick_v as
select a.salesid, a.salesdtlid, a.goodsqty, nvl(a.settleqty, 0) settleqty, a.total_line, nvl(a.settlemoney, 0) settlemoney, a.unitprice,
  a.total_line totalorder, a.taxrate, cast(null as number(16,6)) thistickqty, cast(null as number(16,2)) thistickmoney,
  cast(null as number(16,6)) cantickqty, cast(null as number(16,2)) cantickmoney, cast(null as number(2)) selectflag, a.goodsid,
  a.goodsname, a.currencyname, a.opcode, a.goodsno, a.goodsunit, a.goodstype, a.prodarea, a.factoryid, a.factoryname, d.salerid,
  d.salername, d.saleropcode, d.salesdeptid, d.salesdeptname
from bms_sa_dtl_v a join bms_sa_doc_v d on d.salesid = a.salesid where nvl(a.correctflag, 0) <> 1;

-- Delivered lines by their stock-out lines (goodsqty and total_line those of the stock-out line).
create view bms_sa_dtlqry_iodtl_v as
select a.salesdtlid, a.salesid, d.entryid, d.usestatus, d.customid, d.customname, d.salername, d.confirmdate, i.iodtlid,
  i.dtlgoodsqty goodsqty, a.unitprice, cast(i.dtlgoodsqty * a.unitprice as number(16,2)) total_line, a.correctflag, a.settleflag,
  a.goodsid, a.opcode, a.goodsname, a.goodstype, a.goodsunit, a.factoryname, a.lotno, a.storagename
from bms_sa_dtl_v a join bms_sa_doc_v d on d.salesid = a.salesid join bms_st_io_doc o on o.sourcetable = 2 and o.sourceid = a.salesdtlid
join bms_st_io_dtl i on i.inoutid = o.inoutid;

-- Lines of formal deliveries with the quality-check images kept for them (file group filegroupid) and
-- whether their quality sheet was printed (qualityprintflag 1).
create view bms_sa_quality_v as
select a.salesdtlid, a.salesid, d.entryid, d.customid, c.customname, a.goodsid, g.goodsname, g.goodstype, g.prodarea, a.lotid, a.lotno,
  a.goodsqty, a.filegroupid, a.qualityprintflag, case when g.prodarea like '%进口%' then 1 else 0 end importflag
from bms_sa_dtl a join bms_sa_doc d on d.salesid = a.salesid left join pub_customer c on d.customid = c.customid
left join pub_goods g on a.goodsid = g.goodsid
where d.usestatus = 1 and d.satypeid = 1 and nvl(a.correctflag, 0) = 0;

-- Tracking of implanted goods by serial number (manualseq), made from the serials taken for delivered
-- lines (zx_goods_seq_tmpmag, sourceid the line), with their attachments (file group filegroupid).
create sequence np_filegroup_seq;
create table bms_track_single(tracksingleid number(10) primary key, salesdtlid number(10), manualseq varchar2(100),
  customname varchar2(200), goodsqty number(16,6), salername varchar2(100), salerid number(10), inputmanname varchar2(100),
  inputmanid number(10), lotno varchar2(50), lotid number(10), goodsid number(10), goodsname varchar2(200), goodsno varchar2(50),
  registdocno varchar2(100), factoryid number(10), factoryname varchar2(200), businessdate date, credate date, filegroupid number(10));
create sequence bms_track_single_seq;
create view bms_track_single_v as select * from bms_track_single;
create view bms_track_single_hov_v as
select a.salesid, a.salesdtlid, d.customid, c.customname, d.salerid, s.employeename salername, d.inputmanid, i.employeename inputmanname,
  a.lotid, a.lotno, q.sequencecode, 1 goodsqty, a.goodsid, g.goodsno, g.goodsname, cast(null as varchar2(100)) registdocno, g.factoryid,
  g.factoryname, d.credate, d.entryid, q.sourcetype, cast(null as number(10)) tracksingleid, cast(null as date) businessdate,
  c.customopcode customno, g.currencyname
from zx_goods_seq_tmpmag q join bms_sa_dtl a on a.salesdtlid = q.sourceid join bms_sa_doc d on d.salesid = a.salesid
left join pub_customer c on d.customid = c.customid left join pub_employee s on d.salerid = s.employeeid
left join pub_employee i on d.inputmanid = i.employeeid left join pub_goods g on a.goodsid = g.goodsid
where d.usestatus = 1 and d.satypeid = 1;
