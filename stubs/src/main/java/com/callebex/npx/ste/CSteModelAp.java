package com.callebex.npx.ste;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.Cursor;
import java.util.Arrays;
import java.util.Vector;

/**
 * Stand-in for the NP framework's single-table model with screen parameters: getApvalue answers the
 * value set for this model class in the host table np_apvalue, else the default its Apinfo
 * declares, and "" for a name none declares.
 */
public abstract class CSteModelAp extends CSteModel implements ApIF {
	public CSteModelAp(CFrame frame, String title) {
		super(frame, title);
	}

	protected CSteModelAp() {
		super();
	}

	public Vector<Apinfo> getParamapinfos() {
		return new Vector<Apinfo>();
	}

	public String getApvalue(String name) {
		return Aphelper.getApvalue(getClass().getName(), getParamapinfos(), name);
	}

	/** The condition that permissions put on a lookup (by its class) of this screen; none are set here. */
	public String getHovOtherWheresAp(String hovclassname) {
		return "";
	}

	public Vector<DBColumnDisplayInfo> getDBColumnDisplayInfos() {
		return getColumninfos();
	}

	public void setWaitCursor() {
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void setDefaultCursor() {
		frame.setCursor(Cursor.getDefaultCursor());
	}

	/** Lookup of screen parameter values, shared with the master/detail models. */
	public static class Aphelper {
		public static String getApvalue(String classname, Vector<Apinfo> declared, String name) {
			for (Apinfo ap : declared) {
				if (ap.getName().equals(name)) {
					try {
						DBTableModel m = new RemotesqlHelper().doSelect("select apvalue from np_apvalue where classname = ? and apname = ?",
								Arrays.asList(classname, name), 0, 1);
						if (m.getRowCount() > 0) {
							return m.getItemValue(0, "apvalue");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return ap.getDefaultvalue();
				}
			}
			return "";
		}
	}
}
