/*
 * Mutable holder for one item's details; the constructor starts every field empty, zero or false.
 */
package com.obririx.iab;

class Item {
	// 詳細情報
	public String	m_item_id;
	public String	m_name;
	public String	m_product_id;
	/**
	 * Text and numeric prices are set separately; nothing here keeps them matching.
	 */
	public String	m_price;
	public double	m_price_num;
	public boolean	m_have;

	public Item() {
		m_item_id		= "";
		m_name			= "";
		m_product_id	= "";
		m_price			= "";
		m_price_num		= 0.0;
		m_have			= false;
	}

}
