/*
 * Collects an email, the password twice, acceptance of the terms and a notifications choice for a
 * new account. onStart registers validation rules on the fields and wires the register button. The
 * button validates, sends the data through API.register in the background with PleaseWait and, on
 * success, moves to ProfileRegistrationOptionalActivity. Tapping the terms or notifications label
 * toggles its checkbox.
 */
package air.Novinarnica.account;

import air.Novinarnica.API;
import air.Novinarnica.AppActivity;
import air.Novinarnica.PleaseWait;
import air.Novinarnica.R;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalmeria.studio.Rule;
import com.dalmeria.studio.data.Record;

public class ProfileRegistrationActivity extends AppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile__registration);

        setHeaderTitle(R.string.header_text);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Final so that the listeners and the background task can read these views after onStart
        // returns.
        final EditText   editEmail 		 	  = (EditText)   findViewById(R.id.edit_email);
        final EditText   editPassword 		  = (EditText)   findViewById(R.id.edit_password);
        final EditText   editPasswordConfirm  = (EditText)   findViewById(R.id.edit_password_confirm);
        final CheckBox   checkTerms 	 	  = (CheckBox)   findViewById(R.id.check_terms);
        final CheckBox   checkNotifications   = (CheckBox)   findViewById(R.id.check_notifications);

/// REGISTER INPUT FIELDS FOR ERROR HANDLING

        prepareField(editEmail,           true, new Rule(Rule.NOT_EMPTY, getString(R.string.empty_email)),
                                                new Rule(Rule.EMAIL, getString(R.string.empty_email_not_valid))
        		);
        prepareField(editPassword,        false, new Rule(Rule.NOT_EMPTY, getString(R.string.empty_password))
        		);
        // The confirm field must be filled and must match the password. The custom rule returns an
        // error message only on a mismatch, such as "abc" against "abd", and null when the two
        // match.
        prepareField(editPasswordConfirm, false, new Rule(Rule.NOT_EMPTY,                getString(R.string.empty_password)),
        										 new Rule(new Rule.OnValidationListener() {// NOTE THIS: CUSTOM VALIDATION! RETURN STRING ONLY IF HAS ERROR
														    @Override
														    public String onValidate() {
														    	if (!editPasswordConfirm.getText().toString().equals(editPassword.getText().toString()))
														    		return getString(R.string.empty_password_confirm_not_equal);
														        return null;
														    }
        										 		  })
        		);

        // Accepting the terms is required; the notifications box has no rule, so either state
        // passes.
        prepareField(checkTerms, true, new Rule(Rule.NOT_EMPTY, getString(R.string.terms_not_checked))
        		);

        onClick(R.id.btn_register_myself, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Nothing is sent while validation fails.
            	if (!validatePreparedInputFields()) return;

                new PleaseWait<Record>(ProfileRegistrationActivity.this, true) {
                    @Override
                    public Record doInBackground() throws Exception {
                        // The notifications choice is sent as 1 when checked and 0 otherwise.
                        return API.register(ProfileRegistrationActivity.this,
                        		editEmail.getText().toString(),
                        		editPassword.getText().toString(),
                        		checkNotifications.isChecked() ? 1 : 0
        						);
                    };

                    @Override
                    public void onSuccess(Record result) {
                        // Success opens the optional-details step and closes this one; the server
                        // message is toasted either way.
                        if (result.getBool("success")) { // USER SUCCESSFULLY REGISTERED
                            ProfileRegistrationActivity.this.triggerActivity(ProfileRegistrationOptionalActivity.class);
                            ProfileRegistrationActivity.this.finish();
                        }
                        ProfileRegistrationActivity.this.showToast(result.get("message"), true);
                    };
                };
            }
        });

/// TOGGLE CHECK BOXES WHEN THEIR LABELS ARE CLICKED

        findViewById(R.id.txt_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The labels are separate views, so each toggles its own checkbox by hand.
                checkTerms.toggle();
            }
        });

        findViewById(R.id.txt_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkNotifications.toggle();
            }
        });
    }
}
