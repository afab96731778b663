/*
 * Password-reset dialog: it checks the entered email against not-empty and email-format rules,
 * then closes and sends the recovery request behind a PleaseWait task. The server's Record answer
 * goes to the listener as success or error by its "success" flag, and its "message" is always
 * shown as a toast.
 */
package air.Novinarnica.dialogs;

import air.Novinarnica.API;
import air.Novinarnica.PleaseWait;
import air.Novinarnica.R;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.Rule;
import com.dalmeria.studio.data.Record;

public class DialogPasswordReset extends DialogMain {

    public DialogPasswordReset(DalmeriaActivity activity, OnActionListener listener) {
        super(activity, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = View.inflate(getContext(), R.layout.dialog__password_reset, null);
        setContentView(v);

        TextView cancel = (TextView) v.findViewById(R.id.btn_cancel);
        TextView save = (TextView) v.findViewById(R.id.btn_reset_pass);

        // Looked up on the dialog rather than on v, which works because setContentView above has
        // already installed v.
        final EditText editEmail = (EditText) findViewById(R.id.edit_email);
        // Rules are checked in the order given, so an empty field reports the empty-email message
        // rather than the invalid-format one.
        mActivity.prepareField(editEmail, false,
                new Rule(Rule.NOT_EMPTY, mActivity.getString(R.string.empty_email)),
                new Rule(Rule.EMAIL, mActivity.getString(R.string.empty_email_not_valid))
        );


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stops here with the dialog still open when a rule fails, so the user can correct
                // the address.
                if(!mActivity.validatePreparedInputFields(editEmail))
                    return;

                // The dialog is closed before the request starts; editEmail stays readable because
                // the anonymous task holds the final reference.
                DialogPasswordReset.this.dismiss();
                new PleaseWait<Record>(mActivity, true) {
                    @Override
                    public Record doInBackground() throws Exception {
                        // Runs in the PleaseWait task's doInBackground; its returned Record is
                        // what onSuccess receives.
                        return API.passwordRecovery(mActivity, editEmail.getText().toString());
                    }

                    @Override
                    public void onSuccess(Record result) {
                        // Without a listener the result is not reported, but the toast below still
                        // appears.
                        if (mListener != null) {
                            if(result.getBool("success"))
                                mListener.onSuccess(result);
                            else
                                mListener.onError();
                        }
                        
                        mActivity.showToast(result.get("message"));
                    }
                };
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mDialog is this dialog, set in DialogMain's constructor.
                mDialog.dismiss();
            }
        });

    }

}
