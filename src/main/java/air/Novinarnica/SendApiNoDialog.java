package air.Novinarnica;

import android.view.View;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.RemoteAsyncTask;

/**
 * Runs a task in the background without showing any dialog or error messages.
 * @param <RESULT> the desired result
 */
public abstract class SendApiNoDialog<RESULT> {
    /**
     * Stored but never read: this task shows no dialog whatever the flag says.
     */
    boolean mShowProgress = true;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //	CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Create the task in specified parent activity and specify if you want to execute it instantly.
     * @param parentActivity the activity to report back to
     * @param autoExecute whether to use <code>execute()</code> method directly
     * @param showProgress stored flag (default is true)
     */
    public SendApiNoDialog(DalmeriaActivity parentActivity,
                           boolean autoExecute,
                           boolean showProgress) {
        // showProgress is only recorded. onPreExecute below does nothing with it.
        this.mShowProgress = showProgress;
        // check if user wants to execute immediately
        if (autoExecute) {
            // This runs inside the constructor, before subclass field initializers. A synchronous
            // onInstant override sees those fields unset.
            this.execute(parentActivity);
        }
    }

    /**
     * Create the task in specified parent activity and specify if you want to execute it instantly.
     * The container is not used.
     * @param parentActivity the activity to report back to
     * @param container unused
     * @param executeNow whether to use <code>execute()</code> method directly
     */
    public SendApiNoDialog(DalmeriaActivity parentActivity,
                           View container,
                           boolean executeNow) {
        // create
        this(parentActivity, executeNow, true);
    }

    /**
     * Create the task in specified parent activity and specify if you want to execute it instantly.
     * @param parentActivity the activity to report back to
     * @param executeNow whether to use <code>execute()</code> method directly
     */
    public SendApiNoDialog(DalmeriaActivity parentActivity,
                           boolean executeNow) {
        // Executes if asked, with the stored progress flag set to true.
        this(parentActivity, executeNow, true);
    }

    /**
     * Create the task using specified <code>DalmeriaActivity</code> without executing it.
     * @param parentActivity
     */
    public SendApiNoDialog(DalmeriaActivity parentActivity) {
        // Null cannot be a boolean, so this goes to the View overload. The task is not executed
        // and mShowProgress becomes true.
        this(parentActivity, null, false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //	PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Given the parameters, create an 'advanced' <code>AsyncTask</code> which is applied to the specified parent <code>DalmeriaActivity</code>.
     * @param parentActivity
     * @return the configured task
     */
    private RemoteAsyncTask<RESULT> getTask(final DalmeriaActivity parentActivity) {
        return new RemoteAsyncTask<RESULT>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected RESULT doInBackground() throws Exception {
                return SendApiNoDialog.this.doInBackground();
            }

            @Override
            protected void onSuccess(RESULT result) {
                try {
                    SendApiNoDialog.this.onSuccess(result);
                } catch (Exception e) {
                    // An exception from the subclass onSuccess goes to the public onError_Other
                    // hook and is printed.
                    onError_Other(e);
                    e.printStackTrace();
                }
            }

            // Every failure path shows nothing; each only calls the matching public hook of this
            // class.
            @Override
            protected void onError_NoNetwork() {
                SendApiNoDialog.this.onError_NoNetwork();
            }

            @Override
            protected void onError_NetworkTimeout() {
                SendApiNoDialog.this.onError_NetworkTimeout();
            }

            @Override
            protected void onError_Other(Exception e) {
                SendApiNoDialog.this.onError_Other();
            }

            @Override
            protected boolean requiresNetworkConnection() {
                return SendApiNoDialog.this.requiresNetwork();
            }

            @Override
            public RESULT offlineAlternative() throws Exception {
                // Unlike PleaseWait, the offline alternative returns null instead of running
                // doInBackground.
                return null;
            }

            @Override
            protected void onCancelled() {
            }
        };
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //	PUBLIC METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Create an <code>AsyncTask</code> and execute it for <code>parentActivity</code>, unless <code>onInstant()</code> handled it.
     * @param parentActivity the activity the task reports back to.
     */
    public void execute(DalmeriaActivity parentActivity) {
        // When onInstant returns true, no task is created and doInBackground is not called here.
        if (!this.onInstant(parentActivity)) {
            // A new task is built for every execute call. The timeout is read from
            // R.integer._network_timeout.
            RemoteAsyncTask<RESULT> task = this.getTask(parentActivity);
            // execute
            task.execute(parentActivity, parentActivity.getResources().getInteger(R.integer._network_timeout));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //	ABSTRACT METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Performs the background work and returns the result.
     * @return the result
     */
    public abstract RESULT doInBackground() throws Exception;

    /**
     * Called with the result of <code>doInBackground()</code> once it completes.
     * @param result the result of <code>doInBackground()</code> method
     */
    public abstract void onSuccess(RESULT result);


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //	OVERWRITABLE METHODS 
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This is where you must return a flag indicating whether your calculation requires network connection or not (default is true).
     * @return whether your implementation requires network connection or not.
     */
    public boolean requiresNetwork() {
        // Passed to the task as requiresNetworkConnection.
        return true;
    }

    /**
     * Occasionally, you must execute your code instantly instead of through the background task.
     * @param parentActivity the activity in which to execute (maybe use when you need to perform some preloading before execution)
     * @return if the desired behavior required instant execution, return <code>true</code>. Otherwise return <code>false</code>.
     */
    protected boolean onInstant(DalmeriaActivity parentActivity) {
        // Returning true bypasses the background task.
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //	OPTIONALLY OVERWRITABLE METHODS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void onError_NoNetwork() { }

    public void onError_NetworkTimeout() { }

    public void onError_Other() { }
}
