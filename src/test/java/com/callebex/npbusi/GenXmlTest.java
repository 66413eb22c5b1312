/*
 * Captures standard output while GEN_XMl.main runs and restores it afterwards, then checks that
 * the output is the sample XML followed by a line reading 12s.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.npbusi.xml.GEN_XMl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class GenXmlTest {
	@Test
	void printsTheSampleOrderAndItsOrderNumber() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// UTF-8 with autoflush, decoded with the same charset below, so the Chinese lot number
		// compares intact.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			GEN_XMl.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = buf.toString("UTF-8");
		assertTrue(text.contains("<datatype>302</datatype>") && text.contains("<batchno>1002012</batchno><lotno>2批号</lotno>"));
		assertEquals(GEN_XMl.InputXmlData() + "\n12s\n", text);
	}
}
