package net.wacapps.napi.resource.jaxb;

/**
 * Stand-in for the WAC payment API (not on this machine): a product on sale.
 */
public class Item {
	private final String itemId;
	private final String description;

	public Item(String itemId, String description) {
		this.itemId = itemId;
		this.description = description;
	}

	public String getItemId() {
		return itemId;
	}

	public String getDescription() {
		return description;
	}
}
