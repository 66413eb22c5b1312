package com.callebex.np.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the NP framework's generator of a master/detail screen: for a master and a detail
 * table or view linked by a column it writes &lt;name&gt;_frame (an MdeFrame), &lt;name&gt;_mde (a
 * CMdeModelAp saving with &lt;name&gt;_mde.保存&lt;title&gt;), &lt;name&gt;_master and &lt;name&gt;_detail.
 */
public class MdeGeneralTool extends GeneralTool {
	private static final long serialVersionUID = 1L;

	public MdeGeneralTool() {
		super("总单细单界面代码生成", "总单表名", "细单表名", "关联字段", "包名", "类名", "标题", "源代码目录");
	}

	Map<String, String> generate() {
		String pkg = field("包名"), name = field("类名"), title = field("标题"), relate = field("关联字段");
		if (!filled("总单表名", "细单表名", "关联字段", "包名", "类名", "标题") || !readable(field("总单表名"), relate)
				|| !readable(field("细单表名"), relate)) {
			return null;
		}
		String head = "package " + pkg + ";\n\n";
		Map<String, String> sources = new LinkedHashMap<String, String>();
		sources.put(name + "_frame.java", head + "import com.callebex.np.gui.mde.CMdeModel;\nimport com.callebex.np.gui.mde.MdeFrame;\n\n"
				+ "public class " + name + "_frame extends MdeFrame {\n\tpublic " + name + "_frame() {\n\t\tsuper(\"" + title + "\");\n\t}\n\n"
				+ "\tprotected CMdeModel getMdeModel() {\n\t\treturn new " + name + "_mde(this, \"" + title + "\");\n\t}\n}\n");
		sources.put(name + "_mde.java", head + "import com.callebex.np.gui.control.CFrame;\nimport com.callebex.np.gui.mde.CDetailModel;\n"
				+ "import com.callebex.np.gui.mde.CMasterModel;\nimport com.callebex.npx.mde.CMdeModelAp;\n\n"
				+ "public class " + name + "_mde extends CMdeModelAp {\n\tpublic " + name + "_mde(CFrame frame, String title) {\n\t\tsuper(frame, title);\n\t}\n\n"
				+ "\tprotected CMasterModel createMastermodel() {\n\t\treturn new " + name + "_master(frame, this);\n\t}\n\n"
				+ "\tprotected CDetailModel createDetailmodel() {\n\t\treturn new " + name + "_detail(frame, this);\n\t}\n\n"
				+ "\tpublic String getMasterRelatecolname() {\n\t\treturn \"" + relate + "\";\n\t}\n\n"
				+ "\tpublic String getDetailRelatecolname() {\n\t\treturn \"" + relate + "\";\n\t}\n\n"
				+ "\tpublic String getSaveCommandString() {\n\t\treturn \"" + name + "_mde.保存" + title + "\";\n\t}\n}\n");
		String[][] parts = { { "master", "CMasterModel", "总单", "总单表名" }, { "detail", "CDetailModel", "细单", "细单表名" } };
		for (String[] p : parts) {
			sources.put(name + "_" + p[0] + ".java", head + "import com.callebex.np.gui.control.CFrame;\nimport com.callebex.np.gui.mde." + p[1]
					+ ";\nimport com.callebex.np.gui.mde.CMdeModel;\n\n" + "public class " + name + "_" + p[0] + " extends " + p[1] + " {\n\tpublic "
					+ name + "_" + p[0] + "(CFrame frame, CMdeModel mdemodel) {\n\t\tsuper(frame, \"" + title + p[2] + "\", mdemodel);\n\t}\n\n"
					+ "\tpublic String getTablename() {\n\t\treturn \"" + field(p[3]) + "\";\n\t}\n\n"
					+ "\tpublic String getSaveCommandString() {\n\t\treturn null;\n\t}\n}\n");
		}
		return sources;
	}
}
