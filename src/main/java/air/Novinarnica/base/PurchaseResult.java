package air.Novinarnica.base;

/**
 * Class which wraps the possible results of the purchase process.
 */
public class PurchaseResult {
    /**
     * Both fields are fixed at construction. message accompanies either outcome.
     */
    public final boolean isSuccessfull;
    public final String  message;



    public PurchaseResult(boolean isSuccessfull, String message) {
        this.isSuccessfull = isSuccessfull;
        this.message = message;
    }
}
