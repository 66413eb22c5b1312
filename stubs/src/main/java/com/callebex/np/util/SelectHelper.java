package com.callebex.np.util;

import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Stand-in for the NP framework's server-side select: runs a query with positional parameters
 * and answers its rows as a DBTableModel (dates as yyyy-MM-dd HH:mm:ss, numbers as plain text).
 */
public class SelectHelper {
	private final String sql;
	private final List<String> params = new ArrayList<String>();

	public SelectHelper(String sql) {
		this.sql = sql;
	}

	public void bindParam(String value) {
		params.add(value);
	}

	/** Rows start..start+max-1 of the result; the columns are those of the query. */
	public DBTableModel executeSelect(Connection conn, int start, int max) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
				for (int c = 1; c <= md.getColumnCount(); c++) {
					cols.add(new DBColumnDisplayInfo(md.getColumnLabel(c).toLowerCase(), coltype(md.getColumnType(c))));
				}
				DBTableModel m = new DBTableModel(cols);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				int n = 0;
				while (n < (long) start + max && rs.next()) {
					if (n++ < start) {
						continue;
					}
					RecordTrunk r = new RecordTrunk(cols.size(), 0);
					for (int c = 0; c < cols.size(); c++) {
						String v;
						if (cols.get(c).getColtype().equals("date")) {
							Timestamp t = rs.getTimestamp(c + 1);
							v = t == null ? null : df.format(t);
						} else if (md.getColumnTypeName(c + 1).startsWith("INTERVAL")) {
							// Oracle answers a difference of dates in days
							java.time.Duration d = rs.getObject(c + 1, java.time.Duration.class);
							v = d == null ? null : java.math.BigDecimal.valueOf(d.getSeconds()).divide(java.math.BigDecimal.valueOf(86400), 6, java.math.RoundingMode.HALF_UP).toPlainString();
						} else if (cols.get(c).getColtype().equals("number")) {
							java.math.BigDecimal d = rs.getBigDecimal(c + 1);
							int scale = md.getScale(c + 1);
							v = d == null ? null : (scale > 0 && d.scale() < scale ? d.setScale(scale) : d).toPlainString();
						} else {
							v = rs.getString(c + 1);
						}
						r.setdbValueAt(c, v);
					}
					m.appendRecord(r);
				}
				return m;
			}
		}
	}

	static String coltype(int sqltype) {
		switch (sqltype) {
		case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT:
		case Types.TINYINT: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return "number";
		case Types.DATE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
			return "date";
		default:
			return "varchar";
		}
	}
}
