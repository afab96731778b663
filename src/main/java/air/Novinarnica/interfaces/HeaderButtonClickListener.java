/*
 * Callback contract for reacting to a tap on a header button.
 */
package air.Novinarnica.interfaces;

public interface HeaderButtonClickListener
{
	public abstract void onHeaderButtonClick();
}
