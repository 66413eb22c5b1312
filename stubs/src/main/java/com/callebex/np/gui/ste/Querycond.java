package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.DBColumnDisplayInfo;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Stand-in for the NP framework's query conditions of a lookup: the query fields shown above its
 * grid.
 */
public class Querycond extends ArrayList<Querycondline> {
	private static final long serialVersionUID = 1L;

	/**
	 * The condition of what was typed: a number column equals its number, another column starts
	 * with (all-match: holds) the text, in upper case where the column asks; "" when nothing was typed.
	 */
	public String getHovWheres() {
		StringBuilder where = new StringBuilder();
		for (Querycondline line : this) {
			DBColumnDisplayInfo col = line.getColumn();
			String text = line.getField().getText().trim();
			if (text.length() == 0) {
				continue;
			}
			where.append(where.length() == 0 ? "" : " and ").append(col.getColname());
			if ("number".equals(col.getColtype())) {
				where.append(" = ").append(new BigDecimal(text).toPlainString());
			} else {
				text = (col.isUppercase() ? text.toUpperCase() : text).replace("'", "''");
				where.append(" like '").append(col.isAllmatch() ? "%" : "").append(text).append("%'");
			}
		}
		return where.toString();
	}
}
