package xone.interfaces;

/**
 * Why a named item is looked up: to be assigned or to be evaluated.
 */
public final class ItemPurpose {
	public static final int ITEM_PURPOSE_EVAL = 0;
	public static final int ITEM_PURPOSE_ASSIGN = 1;

	private ItemPurpose() {
	}
}
