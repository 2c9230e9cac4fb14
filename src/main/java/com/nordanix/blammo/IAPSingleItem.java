package com.nordanix.blammo;

/**
 * One pending transaction, kept as the string "<purchase token> <sku>" that the backends build and
 * that trans.glu stores.
 */
public class IAPSingleItem
{
	private String itemString;
	private String productId;

	public IAPSingleItem(String itemString)
	{
		this.itemString = itemString;
		int idx = (itemString == null) ? -1 : itemString.lastIndexOf(' ');
		// Without a space after the token there is no sku.
		if (idx != -1 && idx + 1 < itemString.length())
			productId = itemString.substring(idx + 1);
	}

	public String getProductId()
	{
		return productId;
	}

	public String getProductIdUppercase()
	{
		return Blammo.productToUpperCase(productId);
	}

	@Override
	public String toString()
	{
		return itemString;
	}
}
