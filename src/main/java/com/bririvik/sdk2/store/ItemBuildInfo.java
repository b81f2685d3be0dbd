/*
 * Holds one store item as immutable values: the charge code, name, category, price with its unit,
 * description, and whether buying the item uses it up. All fields are final and are set only by
 * the constructor.
 */
package com.bririvik.sdk2.store;

import com.bririvik.sdk2.DontProguard;

/** One item of the game's store, as a login's chargeList gives it. */
public class ItemBuildInfo implements DontProguard
{
	public final String m_strChargeCode;
	public final String m_strItemName;
	public final String m_strItemCategory;
	public final double m_dChargePrice;
	public final String m_strChargeUnit;
	public final String m_strDesc;
	public final boolean m_bConsumable;

	public ItemBuildInfo(String strChargeCode, String strItemName,
			String strItemCategory, double dChargePrice, String strChargeUnit,
			String strDesc, boolean bConsumable)
	{
		m_strChargeCode = strChargeCode;
		m_strItemName = strItemName;
		m_strItemCategory = strItemCategory;
		m_dChargePrice = dChargePrice;
		m_strChargeUnit = strChargeUnit;
		m_strDesc = strDesc;
		m_bConsumable = bConsumable;
	}
}
