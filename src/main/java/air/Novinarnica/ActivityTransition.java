/*
 * Bundles four animation resource ids: an enter and an exit animation for a screen coming in, and
 * an enter and an exit for one going out.
 */
package air.Novinarnica;

/**
 * The pair of animations an activity runs when it comes in and the pair it runs when it goes out
 * (AppActivity.setIncomingPendingTransition / setOutgoingPendingTransition).
 */
public class ActivityTransition
{
	
	/** New screens slide in from the right; going back, they slide out to the right. */
	public static final ActivityTransition base = new ActivityTransition(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
	
	public final int incomingEnterAnimation;
	public final int incomingExitAnimation;
	public final int outgoingEnterAnimation;
	public final int outgoingExitAnimation;
	
	/**
	 * Arguments go in field order: incoming enter, incoming exit, outgoing enter, outgoing exit.
	 */
	public ActivityTransition(int incomingEnter, int incomingExit, int outgoingEnter, int outgoingExit)
	{
		incomingEnterAnimation = incomingEnter;
		incomingExitAnimation = incomingExit;
		outgoingEnterAnimation = outgoingEnter;
		outgoingExitAnimation = outgoingExit;
	}
	
}
