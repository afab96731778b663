/*
 * Lets a user log in with email and password, and offers a password reset and a way into
 * registration. onCreate closes the screen at once when a user is already logged in. onStart wires
 * the listeners only when nobody is, since the layout is set only in that case. A login runs
 * API.login in the background through PleaseWait and imports synchronized data there on success.
 * onSuccess then stores the session in User and closes the screen.
 */
package air.Novinarnica.account;

import air.Novinarnica.API;
import air.Novinarnica.AppActivity;
import air.Novinarnica.PleaseWait;
import air.Novinarnica.R;
import air.Novinarnica.User;
import air.Novinarnica.dialogs.DialogMain;
import air.Novinarnica.dialogs.DialogPasswordReset;
import air.Novinarnica.synchronization.SynchronizationManager;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.studio.Rule;
import com.dalmeria.studio.data.Record;

public class ProfileLoginActivity extends AppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish does not end onCreate, so the else is what keeps the layout from being set for a
        // logged-in user.
        if (User.isLoggedIn(this)) finish();
        else {
            setContentView(R.layout.profile__login);

            disableLeftMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Skipped when logged in because no layout was set, so the views looked up in setListeners
        // would not exist.
        if (!User.isLoggedIn(this)) setListeners();
    }

    private void setListeners() {
        // Final so that the click listener and the background task can read the typed values.
        final EditText editEmail = (EditText) findViewById(R.id.edit_email);
        final EditText editPassword = (EditText) findViewById(R.id.edit_password);

/// REGISTER INPUT FIELDS FOR ERROR HANDLING

        prepareField(editEmail, true, new Rule(Rule.NOT_EMPTY, getString(R.string.empty_email)),
                                      new Rule(Rule.EMAIL, getString(R.string.empty_email_not_valid))
                );
        // Email must be non-empty and a valid address; the password only needs to be non-empty.
        // The error messages come from string resources.
        prepareField(editPassword, false, new Rule(Rule.NOT_EMPTY, getString(R.string.empty_password)));

        onClick(R.id.btn_login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops here if the email or password fails one of its rules (the reset dialog's
                // email rule is kept in this activity too, so it is left out).
                if (!validatePreparedInputFields(editEmail, editPassword)) return;

                new PleaseWait<Record>(ProfileLoginActivity.this, true) {
                    @Override
                    public Record doInBackground() throws Exception {
                        Record result = API.login(ProfileLoginActivity.this,
                                editEmail.getText().toString(),
                                editPassword.getText().toString()
                                );

                        // The import runs in the background, only on success, before onSuccess
                        // stores the login.
                        if (result.getBool("success")){ // USER SUCCESSFULLY LOGGED IN

                            // IMPORT LOGIN DATA TO STORAGE
                            SynchronizationManager sm = new SynchronizationManager(ProfileLoginActivity.this.context());
                                sm.importData(sm.getData());
                        }

                        return result;
                    };

                    @Override
                    public void onSuccess(Record result) {
                        if (result.getBool("success")) { // USER SUCCESSFULLY LOGGED IN
                            // The profile record may be missing; each profile value then falls
                            // back to an empty string so that User.login still gets all its
                            // arguments.
                            Record profile = result.getRecord("profile");


                            User.login(ProfileLoginActivity.this,
                                    result.get("token"),
                                    editEmail.getText().toString(),
                                    profile == null ? "" : profile.get("credits"),
                                    profile == null ? "" : profile.get("first_name"),
                                    profile == null ? "" : profile.get("last_name"),
                                    profile == null ? "" : profile.get("sex"),
                                    profile == null ? "" : profile.get("birthday"),
                                    profile == null ? "" : profile.get("country"),
                                    profile == null ? "" : profile.get("city")
                                    );

                            ProfileLoginActivity.this.finish();
                        }
                        // The server's message is toasted after either outcome, after finish when
                        // the login succeeded.
                        ProfileLoginActivity.this.showToast(result.get("message"), true);
                    };
                };
            }
        });

        onClick(R.id.btn_forgot_pass, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the password reset dialog over this screen.
                new DialogPasswordReset(ProfileLoginActivity.this, new DialogMain.OnActionListener(){
                    @Override
                    public void onSuccess(Object... result) {
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });

        onClick(R.id.btn_registration, triggerActivityOnClick(ProfileRegistrationActivity.class));
    }
}
