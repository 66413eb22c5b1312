package com.callebex.np.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the NP framework's generator of a single-table screen: for a table or view it
 * writes &lt;name&gt;_frame (a Steframe) and &lt;name&gt;_ste (a CSteModelAp over the table, saving with
 * &lt;package&gt;.&lt;name&gt;_ste.保存&lt;title&gt;).
 */
public class SteGeneralTool extends GeneralTool {
	private static final long serialVersionUID = 1L;

	public SteGeneralTool() {
		super("单表界面代码生成", "表名", "包名", "类名", "标题", "源代码目录");
	}

	Map<String, String> generate() {
		String table = field("表名"), pkg = field("包名"), name = field("类名"), title = field("标题");
		if (!filled("表名", "包名", "类名", "标题") || !readable(table, "")) {
			return null;
		}
		Map<String, String> sources = new LinkedHashMap<String, String>();
		sources.put(name + "_frame.java", "package " + pkg + ";\n\nimport com.callebex.np.gui.ste.CSteModel;\nimport com.callebex.np.gui.ste.Steframe;\n\n"
				+ "public class " + name + "_frame extends Steframe {\n\tpublic " + name + "_frame() {\n\t\tsuper(\"" + title + "\");\n\t}\n\n"
				+ "\tprotected CSteModel getStemodel() {\n\t\treturn new " + name + "_ste(this);\n\t}\n}\n");
		sources.put(name + "_ste.java", "package " + pkg + ";\n\nimport com.callebex.np.gui.control.CFrame;\nimport com.callebex.npx.ste.CSteModelAp;\n\n"
				+ "public class " + name + "_ste extends CSteModelAp {\n\tpublic " + name + "_ste(CFrame frame) {\n\t\tsuper(frame, \"" + title + "\");\n\t}\n\n"
				+ "\tpublic String getTablename() {\n\t\treturn \"" + table + "\";\n\t}\n\n"
				+ "\tpublic String getSaveCommandString() {\n\t\treturn \"" + pkg + "." + name + "_ste.保存" + title + "\";\n\t}\n}\n");
		return sources;
	}
}
