/*
 * Checks that the table-driven screen generator and the master-detail generator each write Java
 * sources that compile against the test class path, and that a relate column missing from the
 * detail table is refused before anything is written. The class-wide setup makes a fresh database
 * and constructs StartNpbusi, which leaves the current user in place without a login call.
 * generate drives either tool the same way: it fills named fields, presses the button, answers the
 * resulting message, then compiles every .java file found under the target directory.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.util.MdeGeneralTool;
import com.callebex.np.util.SteGeneralTool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The code generators, started as MdeGenCode and SteGenCode start them, write sources that compile. */
class GenCodeTest extends GuiTestSupport {
	@BeforeAll
	static void database() throws Exception {
		freshDatabase("gencode");
		new StartNpbusi();
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	/** Fills the tool's form, presses 生成 and compiles what it wrote; answers the message and the compiler's result. */
	static String generate(JFrame tool, Path dir, String... fields) throws Exception {
		onEdt(() -> {
			// The fields argument alternates a field name and its text, so it must have an even
			// length.
			for (int i = 0; i < fields.length; i += 2) {
				String name = fields[i];
				find(tool, JTextField.class, f -> name.equals(f.getName())).setText(fields[i + 1]);
			}
			find(tool, JTextField.class, f -> "源代码目录".equals(f.getName())).setText(dir.toString());
		});
		// The click is queued for later because the button opens a modal message, which answer
		// then closes and returns.
		clickLater(tool, "生成");
		String message = answer(JOptionPane.OK_OPTION);
		// These six fixed arguments put the classes next to their sources and reuse the test's own
		// class path, so generated code can see the application's classes.
		List<String> args = new ArrayList<String>(List.of("-encoding", "UTF-8", "-d", dir.toString(), "-cp", System.getProperty("java.class.path")));
		try (var files = Files.walk(dir)) {
			files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
		}
		// More than six arguments means at least one source was found; otherwise the result ends
		// in -1 instead of a compiler exit code, where 0 means success.
		return message + " / " + (args.size() > 6 ? ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) : -1);
	}

	@Test
	void theGeneratorsWriteCompilingScreensForTablesOfTheSchema() throws Exception {
		assertEquals("管理员", ClientUserManager.getCurrentUser().getUsername());
		assertEquals("本部", ClientUserManager.getCurrentUser().getEntryname());
		// Both generators write into this one directory, so the second compile also recompiles the
		// sources under gen/goods.
		Path dir = Files.createTempDirectory("gen");
		String result = generate(show(new SteGeneralTool()), dir, "表名", "pub_goods", "包名", "gen.goods", "类名", "Goods", "标题", "货品");
		assertTrue(result.endsWith(" / 0"), result);
		assertTrue(new File(dir.toFile(), "gen/goods/Goods_ste.class").exists());

		result = generate(show(new MdeGeneralTool()), dir, "总单表名", "bms_sa_agreement_doc_v", "细单表名", "bms_sa_agreement_dtl_v", "关联字段",
				"agrconid", "包名", "gen.agreement", "类名", "Agreement", "标题", "协议");
		assertTrue(result.endsWith(" / 0"), result);
		assertTrue(new File(dir.toFile(), "gen/agreement/Agreement_detail.class").exists());
	}

	@Test
	void aRelateColumnTheTablesLackIsRefused() throws Exception {
		Path dir = Files.createTempDirectory("gen");
		String result = generate(show(new MdeGeneralTool()), dir, "总单表名", "bms_sa_agreement_doc_v", "细单表名", "pub_goods", "关联字段", "agrconid",
				"包名", "gen.bad", "类名", "Bad", "标题", "坏");
		// The refusal names the detail table and the missing column, and -1 shows that no source
		// was written.
		assertEquals("pub_goods没有字段agrconid / -1", result);
	}
}
