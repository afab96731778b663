/*
 * Second registration step, where the user may add a name, surname, gender, birth date, country
 * and city. The next button goes straight to HomeActivity when all of these are empty. Otherwise
 * it sends them through API.update in the background with PleaseWait. It goes home only if the
 * server reports success.
 */
package air.Novinarnica.account;

import air.Novinarnica.API;
import air.Novinarnica.AppActivity;
import air.Novinarnica.PleaseWait;
import air.Novinarnica.R;
import air.Novinarnica.home.HomeActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.view.DalmeriaPicker;

public class ProfileRegistrationOptionalActivity extends AppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile__registration_optional);

        setHeaderTitle(R.string.header_text);
    }

    @Override
    public void onStart() {
        super.onStart();

        final EditText   editName 		 	  = (EditText)   findViewById(R.id.edit_name);
        final EditText   editLast 		 	  = (EditText)   findViewById(R.id.edit_last);
        final EditText   editCountry 		  = (EditText)   findViewById(R.id.edit_country);
        final EditText   editCity 		      = (EditText)   findViewById(R.id.edit_city);
        final RadioGroup genderGroup 		  = (RadioGroup) findViewById(R.id.gender_group);
        final TextView   txtBirthDate         = (TextView)   findViewById(R.id.edit_birthdate);

/// HANDLE DATE SELECTION

        txtBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is bound to txtBirthDate with a day-month-year pattern; the birth
                // date sent later is whatever text that view holds.
                DalmeriaPicker picker = new DalmeriaPicker(ProfileRegistrationOptionalActivity.this, txtBirthDate);
                picker.showDatePicker("dd-MM-yyyy");
            }
        });

        onClick(R.id.btn_register_next, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Read at click time; -1 means no gender is chosen.
            	int checkedRadioButtonId = genderGroup.getCheckedRadioButtonId();

                // With every field empty and no gender chosen there is nothing to save, so the
                // server call is skipped.
                if (editName.getText().length()    == 0 &&
                    checkedRadioButtonId 		   == -1 &&
                    editLast.getText().length()    == 0 &&
                    editCountry.getText().length() == 0 &&
                    editCity.getText().length() == 0 &&
                    txtBirthDate.getText().length() == 0) {

                	triggerActivity(HomeActivity.class);
                    finish();
                    return;
                }

                new PleaseWait<Record>(ProfileRegistrationOptionalActivity.this, true) {
                    @Override
                    public Record doInBackground() throws Exception {
                        // Gender stays empty when no radio button is checked; otherwise
                        // radio_female gives "female" and any other button gives "male".
                        String gender = "";
                        if (genderGroup.getCheckedRadioButtonId() != -1) {
                            gender = checkedRadioButtonId == R.id.radio_female ? "female" : "male";
                        }

                        return API.update(ProfileRegistrationOptionalActivity.this,
		                        editName.getText().toString(),
		                        editLast.getText().toString(),
		                        gender,
		                        txtBirthDate.getText().toString(),
		                        editCountry.getText().toString(),
		                        editCity.getText().toString()
                        		);
                    };

                    @Override
                    public void onSuccess(Record result) {
                        // On failure the user stays on this step; the server message is toasted in
                        // both cases.
                        if (result.getBool("success")) { // PROFILE DATA SUCCESSFULLY UPDATED
                            ProfileRegistrationOptionalActivity.this.triggerActivity(HomeActivity.class);
                            ProfileRegistrationOptionalActivity.this.finish();
                        }
                        ProfileRegistrationOptionalActivity.this.showToast(result.get("message"), true);
                    };
                };
            }
        });
    }
}
