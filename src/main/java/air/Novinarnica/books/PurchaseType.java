/*
 * The two ways a book can be bought: single or subscription.
 */
package air.Novinarnica.books;

public enum PurchaseType {
	SINGLE,
	SUBSCRIPTION;
}
