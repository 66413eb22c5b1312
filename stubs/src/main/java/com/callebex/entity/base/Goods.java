package com.callebex.entity.base;

/**
 * Stand-in for the maker's entity module: a goods, by its id.
 */
public class Goods {
	private final String goodsid;

	public Goods(String goodsid) {
		this.goodsid = goodsid;
	}

	public String getGoodsid() {
		return goodsid;
	}
}
