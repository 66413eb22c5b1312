package com.callebex.entity.client.pub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's entity module: a lot of goods on the client. For a new lot number the
 * production date is read from a number that begins with a date (yyyyMMdd or yyMMdd); the stand-in
 * keeps no shelf-life rules, so no expiry date is made.
 */
public class LotOnClient {
	private final String lotno;
	private String proddate = "";

	public LotOnClient(String lotid, String lotno, String goodsid) {
		this.lotno = lotno == null ? "" : lotno.trim();
	}

	public void autoGenProdAndInvalidDate() {
		Matcher m = Pattern.compile("^(\\d{8}|\\d{6})").matcher(lotno);
		if (!m.find()) {
			return;
		}
		SimpleDateFormat in = new SimpleDateFormat(m.group(1).length() == 8 ? "yyyyMMdd" : "yyMMdd");
		in.setLenient(false);
		try {
			proddate = new SimpleDateFormat("yyyy-MM-dd").format(in.parse(m.group(1)));
		} catch (ParseException e) {
			proddate = "";
		}
	}

	public String getProdDate() {
		return proddate;
	}

	public String getInvalidDate() {
		return "";
	}
}
