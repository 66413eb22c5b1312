/*
 * Detail grid of direct-transfer sales invoices, bound to bms_direct_sa_dtl_v. Edits cascade
 * through on_itemvaluechange, which calls itself for each derived field: goods to use unit, use
 * unit or use quantity to base quantity, and base quantity or a price to the purchase and sales
 * line totals. Entering a lot number looks it up in bms_lot_def and either fills the lot id and
 * dates or, once the user confirms, opens the date columns for a new lot. stCheckPosunit is a
 * separate static check that a quantity matches a storage position's whole-package rule.
 */
package com.callebex.npbusi.sales.bms_direct_sa;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;

import java.math.BigDecimal;

import javax.swing.JOptionPane;

public class Bms_direct_sa_detail extends CDetailModel{
	
	public Bms_direct_sa_detail(CFrame frame,CMdeModel mdemodel) {
		super(frame,"存厂直拨开票细单",mdemodel);
	}
	
	public String getTablename() {
		return "bms_direct_sa_dtl_v";
	}
	
	public String getSaveCommandString() {
		return null;
	}
	
	protected int on_new(int newRow)
	{
		setItemValue(newRow, "finishflag", "0");
		setItemValue(newRow,"goodsstatusid","1");
		return super.on_new(newRow);
	}

	/**
	 * The third argument is used as the edited field's current value, e.g. it is the new price in
	 * the suprice branch.
	 */
	protected void on_itemvaluechange(int row, String fieldName, String oldValue) {
		String value = "";
		if (fieldName.equals("goodsid")) 
		{
			// commitEdit stores the chosen goods in the row first, so goodsunit can be read. The
			// base handler runs here, and the return below skips the call at the end, so goodsid
			// reaches the base handler only once.
			commitEdit();
			super.on_itemvaluechange(row, fieldName, oldValue);
			value = getItemValue(this.getRow(), "goodsunit");
			setItemValue(this.getRow(), "goodsuseunit", value);
			// The cascade through goodsuseunit recomputes goodsqty and both line totals for the
			// new unit. The lot fields are then cleared, because a lot belongs to one goods item.
			on_itemvaluechange(row, "goodsuseunit", value);
			// 批号必须置空
			setItemValue(row, "lotno", "");
			setItemValue(row, "lotid", "");	
			setItemValue(row, "invaliddate", "");
			setItemValue(row, "proddate", "");			
			return;
		}
		else if (fieldName.equals("goodsuseunit")) 
		{
			String goodsuseqty = getItemValue(row, "goodsuseqty");
			String goodsuseunit = oldValue;
			String factor = "1";
			if (goodsuseunit.indexOf("(") == -1)
				factor = "1";
			else
				factor = goodsuseunit.substring(goodsuseunit.indexOf("(") + 1,goodsuseunit.indexOf(")"));
			// The factor comes from the parentheses in the unit name, rounded to 6 decimals here,
			// e.g. unit "box(10)" with use quantity 2.5 gives 25.000000.
			value = DecimalHelper.multi(goodsuseqty, factor, 6);
			setItemValue(row, "goodsqty", value);
			on_itemvaluechange(row, "goodsqty", value);
		}
		else if (fieldName.equals("goodsuseqty")) 
		{
			String goodsuseunit = getItemValue(row, "goodsuseunit");
			String factor = "1";
			if (goodsuseunit.indexOf("(") == -1)
				factor = "1";
			else
				factor = goodsuseunit.substring(goodsuseunit.indexOf("(") + 1,goodsuseunit.indexOf(")"));
			// Here the new use quantity comes from the argument rather than being read back from
			// the row.
			value = DecimalHelper.multi(oldValue, factor, 6);
			setItemValue(row, "goodsqty", value);
			on_itemvaluechange(row, "goodsqty", value);
		}
		else if (fieldName.equals("goodsqty")) 
		{
			value = getItemValue(row, "goodsqty");
			String suprice = getItemValue(row, "suprice");
			String saprice = getItemValue(row, "saprice");
			// Both totals are the base quantity times the price, rounded to 2 decimals, e.g. 25 ×
			// suprice 1.20 = 30.00 into sutotalline.
			String suamount = DecimalHelper.multi(value, suprice, 2);
			String saamount = DecimalHelper.multi(value, saprice, 2);
			setItemValue(row, "sutotalline", suamount);
			setItemValue(row, "satotalline", saamount);
		}
		else if (fieldName.equals("suprice")) 
		{
			String goodsqty = getItemValue(row, "goodsqty");
			String price = oldValue;
			String amount = DecimalHelper.multi(goodsqty, price, 2);
			setItemValue(row, "sutotalline", amount);
		}
		else if (fieldName.equals("saprice")) 
		{
			String goodsqty = getItemValue(row, "goodsqty");
			String price = oldValue;
			String amount = DecimalHelper.multi(goodsqty, price, 2);
			setItemValue(row, "satotalline", amount);
		}
		else if (fieldName.equals("lotno")) {
			String lotno = getItemValue(row, "lotno");
			String goodsid= getItemValue(row, "goodsid");			
			// A lot number needs a goods item, so the entry is blanked when no goods item is set,
			// and the return skips the base handler.
			if (goodsid.length() == 0) {
				infoMessage("提示", "请先确定货品！~");				
				this.setItemValue(getTable().getRow(), "lotno", "");
				return;
			}
			else {
				DBTableModel model = queryLotDef(lotno, goodsid);
				// queryLotDef returns null when the query throws. The typed lot number is kept,
				// but the base handler is skipped.
				if (model == null) {
					infoMessage("提示", "批号查询失败，请稍后重试！~");
					return;
				}
				if (model.getRowCount() > 0) {
					setItemValue(row, "lotid", model.getItemValue(0, "lotid"));
					setItemValue(row, "INVALIDDATE", model.getItemValue(0, "invaliddate"));					
					setItemValue(row, "proddate", model.getItemValue(0, "proddate"));
				}
				else{
					// For an unknown lot, OK clears the lot id and both dates, makes both date
					// columns editable and refreshes the grid with tableChanged. Cancel returns at
					// once and keeps the typed lot number.
					int result = JOptionPane.showConfirmDialog(this.getParentFrame(), "该批号不存在，是否要新生成该批号?", "提示", JOptionPane.OK_CANCEL_OPTION);
					if (result == JOptionPane.OK_OPTION)
					{
						setItemValue(row, "lotid", "");
						setItemValue(row, "INVALIDDATE", "");
						setItemValue(row, "proddate", "");
						DBColumnDisplayInfo invalidate = this.getDBColumnDisplayInfo("proddate");
						DBColumnDisplayInfo proddate = this.getDBColumnDisplayInfo("invaliddate");
						invalidate.setReadonly(false);
						proddate.setReadonly(false);
						tableChanged();
					}
					else
					{
						return;
					}
						
				}
			}
		}
		super.on_itemvaluechange(row, fieldName, oldValue);
	}
	/**
	 * Throws if posid or detailid is empty, or if no matching position or goods detail exists.
	 * When the position's goodsunitflag is "1", the result is true only if qty is an exact
	 * multiple of the detail's packsize, e.g. qty 24 with packsize 12 leaves remainder 0 and gives
	 * true, while 25 gives false; any other flag gives true.
	 */
	public static boolean stCheckPosunit(String qty, String posid, String detailid)
	{
		try
		{
			if ((posid == null) || ("".equals(posid)))
			{
				throw new Exception("货位不能为空!");
			}
			else
			{
				if ((detailid == null) || ("".equals(detailid)))
				{
					throw new Exception("货品明细不能为空!");
				}
				else
				{
					String posInfoStr= null;
					DBTableModel posInfo = null;
					String detailInfoStr= null;
					DBTableModel detailInfo = null;
					String detialpacksize = null;
					RemotesqlHelper helper = new RemotesqlHelper();
					BigDecimal posqty = null;
					BigDecimal packsize = null;
					
					posInfoStr = "select * from bms_storer_pos where posid = " + sqlLiteral(posid);
					posInfo = helper.doSelect(posInfoStr, 0, 1);
					if ((posInfo != null) && (posInfo.getRowCount() > 0))
					{
						if ("1".equals(posInfo.getItemValue(0, "goodsunitflag")))
						{
							detailInfoStr = "SELECT packsize FROM pub_goods_detail a WHERE a.goodsdtlid= " + sqlLiteral(detailid);
							detailInfo = helper.doSelect(detailInfoStr, 0, 1);
							if ((detailInfo != null) && (detailInfo.getRowCount() > 0))
							{
								detialpacksize = detailInfo.getItemValue(0, "packsize");
							}
							else
							{
								throw new Exception("没有找到货品明细，DETALID：" + detailid);
							}
							posqty = DecimalHelper.toDec(qty);
							packsize = DecimalHelper.toDec(detialpacksize);
							// A packsize of zero makes BigDecimal.remainder throw
							// ArithmeticException, which leaves the method through the catch
							// below.
							BigDecimal mod = posqty.remainder(packsize);
							if (mod.compareTo(new BigDecimal("0")) == 0)
								return true;
							else
								return false;
						}
						else
						{
							return true;
						}
					}
					else
					{
						throw new Exception("没有找到货位，POSID：" + posid);
					}
				}
			}
		}
		catch (Throwable thrown)
		{
			// Every Throwable, including the Exceptions raised above, is rethrown as the same
			// object, and the method still needs no throws clause.
			throw rethrowUnchecked(thrown);
		}
	}	
	/**
	 * The lot number is escaped and quoted inline, and goodsid goes through sqlLiteral. Any query
	 * failure is printed and yields null.
	 */
	private static DBTableModel queryLotDef(String lotno, String goodsid) {
		RemotesqlHelper helper = new RemotesqlHelper();
		// 转义单引号，防止批号中的引号破坏语句
		String safeLotno = lotno == null ? null : lotno.replace("'", "''");
		String str = "select lotid, invaliddate,proddate from bms_lot_def where lotno='"
				+ safeLotno + "' and goodsid=" + sqlLiteral(goodsid);
		DBTableModel infoModel = null;
		try {
			infoModel = helper.doSelect(str, 0, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infoModel;
	}

	/**
	 * Same quoting rule as in the header grid: single quotes wrap the value, inner quotes are
	 * doubled, and null becomes the bare keyword null.
	 */
	private static String sqlLiteral(String value) {
		return value == null ? "null" : "'" + value.replace("'", "''") + "'";
	}

	// 不声明受检异常而原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
