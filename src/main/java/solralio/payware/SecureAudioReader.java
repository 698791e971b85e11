/*
 * Settings screen for the audio card reader and the PIN grace period, guarded by the same idle PIN
 * lock as the other screens. Each reader toggle writes its flag into SharedData and saves the
 * configuration at once, while the grace period is read back from its text field and saved only in
 * onPause. onPause also records the time and the tag "4", and onResume uses them to decide whether
 * to show managed PIN dialog 7, whose OK button runs checkPIN. onCreateDialog also builds a
 * change-PIN dialog for id 6, and a private showDialog(String) overload shows one-off messages
 * beside the inherited showDialog(int).
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import solralio.payware.data.SharedData;
import solralio.payware.view.InputView;

public class SecureAudioReader extends BaseActivity implements InputView.KeyboardInputListener {

    private final String TAG = "ApplicationSettings";
    private Database mDatabase;
    private EditText etPINGracePeriod;
    private TextView tvFirmwareLabel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One Database reference is kept for the toggle listeners and onPause, which all call
        // UpdateConfigData on it.
        mDatabase = Database.GetDatabase(this);

        // Back button
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvFirmwareLabel = (TextView) findViewById(R.id.textView1);

        etPINGracePeriod = (EditText) findViewById(R.id.etPINGracePeriod);
        // The field starts from the current grace value in minutes; whatever is left in it on
        // pause replaces that value.
        etPINGracePeriod.setText(String.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE));
        etPINGracePeriod.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The view id names differ from what the toggles control: this one drives the
        // confirm-connection flag.
        ToggleButton tgConfirmConnection = (ToggleButton) findViewById(R.id.tgReverseKeybard);
        // setChecked runs before the listener is attached, so restoring the stored state does not
        // trigger a save.
        tgConfirmConnection.setChecked(SharedData.msAudioReader_CONFIRM_CONNECTION);
        tgConfirmConnection.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedData.msAudioReader_CONFIRM_CONNECTION = isChecked;
                mDatabase.UpdateConfigData();
            }
        });

        // Despite its view id, this toggle sets the flag that disables the reader.
        ToggleButton tgDisableReader = (ToggleButton) findViewById(R.id.tgShowInfoScreen);
        tgDisableReader.setChecked(SharedData.msAudioReader_DISABLE_READER);
        tgDisableReader.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedData.msAudioReader_DISABLE_READER = isChecked;
                mDatabase.UpdateConfigData();
            }
        });
         /*Add a toggleButton for using IDTech reader.*/
        ToggleButton tgIDTech=(ToggleButton)findViewById(R.id.tgUseIDTech);
        tgIDTech.setChecked(SharedData.msAppSettings_USEIDTECH);
        // As with the toggles above, a change is written to SharedData and saved immediately
        // rather than waiting for onPause.
        tgIDTech.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedData.msAppSettings_USEIDTECH = isChecked;
                mDatabase.UpdateConfigData();
            }
        });
    }

    // Dialogs
    private void showDialog(String message) {
        // Any exception while building or showing the message is printed and caught here, so it
        // does not propagate to the caller.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("PAYware");
            builder.setMessage(message);
            // Not cancelable: the message stays until OK is pressed, which only dismisses it.
            builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override

    protected void onResume() {
        super.onResume();


        // Finishing here still lets the lock check below run, but that check reads quitpin again
        // and skips the dialog while the flag is set.
        if (SharedData.quitpin == true) finish();

        // Security Counter - START
        if (SharedData.currentClass != null) {
            // Only a pause of this screen, tagged "4" in onPause, starts the timer that this check
            // evaluates.
            if (SharedData.currentClass.equals("4")) {
                long ct = System.currentTimeMillis();
                // Grace is in minutes: with 5, the PIN is required again once 5 × 60 × 1000 =
                // 300000 ms have passed since the pause.
                long nt = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60L * 1000L);
                if (ct >= nt && SharedData.quitpin == false) {
                    // show dialog
                    SharedData.hasPIN = false;
                    // Clear Card Data
                    if (SharedData.msCurrClientData.mId != 2) SharedData.ClearCard();
                    showDialog(7);
                } else {
                    SharedData.hasPIN = true;
                }
            }
        }
        // Security Counter - END
    }

    @Override
    protected void onPause() {
        // super.onPause runs first here; then the pause time and tag are stamped for the lock
        // check in onResume.
        super.onPause();
//      Security Counter - START
        SharedData.currentSleepTime = System.currentTimeMillis();
        SharedData.currentClass = "4";

        // An empty field falls back to "10", and that text is written back into the field, so
        // parseInt always receives at least one character.
        if (etPINGracePeriod.getText().toString().length() == 0) {
            etPINGracePeriod.setText("10");
        }
        // The parsed minutes feed the deadline that onResume computes on the next return to this
        // screen.
        SharedData.msAppSettings_PIN_ENTRY_GRACE = Integer.parseInt(etPINGracePeriod.getText().toString());

        mDatabase.UpdateConfigData();
//      Security Counter - END
    }

    @Override
    public int getLayoutXML() {
        return R.layout.application_settings;
    }

    // Security Counter Code - START
    protected void checkPIN(String ans) {

        // A match resets the retries to Settings.PIN_RETRY and unlocks; a miss spends one retry.
        Database mDB = Database.GetDatabase(this);
        // Check PINs
        if (SharedData.msPIN.equals(ans)) {
            // PIN is correct
            SharedData.msPINRetry = Settings.PIN_RETRY;
            SharedData.hasPIN = true;
        } else {
            // PIN is incorrect
            SharedData.msPINRetry--;    // decrement the retry
            // Running out resets the stored PIN, raises quitpin and closes the screen; onResume
            // then closes it again on any later resume.
            if (SharedData.msPINRetry == 0) {
                mDB.ResetPIN();
                Toast.makeText(this.mContext, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
                SharedData.quitpin = true;
                finish();
            } else {
                mDB.UpdateConfigData();
                // The remaining retries pick the dialog id: 1 left shows id 9 and 4 left shows id
                // 12, all titled as a retry.
                showDialog(8 + SharedData.msPINRetry);
                Toast.makeText(this.mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
            }
        }
        // Saves the retry count on every path, including a correct PIN.
        mDB.UpdateConfigData();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final EditText pin;
        final EditText pin2;
        final TextView pin2txt;
        String title = "SECURITY";

        // Change PIN
        if (id == 6) {
            // This is the layout XML file that describes your Dialog layout
            View textEntryView = LayoutInflater.from(this).inflate(R.layout.change_pin, null);
            // It allows the input of current PIN and new PIN (twice)
            pin = (EditText) textEntryView.findViewById(R.id.pin);
            pin2 = (EditText) textEntryView.findViewById(R.id.pin2);
            EditText pin0 = (EditText) textEntryView.findViewById(R.id.pin0);

            // Id 6 builds a change-PIN dialog from three fields: pin0 for the current PIN, and pin
            // plus pin2 for the new one typed twice.
            AlertDialog alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                    .setTitle("Change PIN")
                    .setView(textEntryView).setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String pinText = String.valueOf(pin.getText());
                            String pin2Text = String.valueOf(pin2.getText());
                            String pin0Text = String.valueOf(pin0.getText());
                            // The fields are cleared before checking, so a reused dialog opens
                            // empty whatever the outcome.
                            pin.setText("");
                            pin2.setText("");
                            pin0.setText("");

                            // Checks run in order: current PIN, then match, then length; for
                            // example, a correct current PIN with "123" typed twice fails only on
                            // length, with the four-character message.
                            if (!pin0Text.equals(SharedData.msPIN)) {
                                showDialog("Original PIN invalid. Try again.");
                            } else {
                                if (!pinText.equals(pin2Text)) {
                                    showDialog("New PIN mismatch. Try again.");
                                } else {
                                    if (pinText.length() < 4) {
                                        showDialog("PIN must be at least 4 characters. Try again.");
                                    } else {
                                        // On success the new text replaces SharedData.msPIN, which
                                        // checkPIN compares against from then on.
                                        SharedData.msPIN = pinText;
                                        showDialog("Success.  New PIN created.");
                                    }
                                }
                            }
                        }
                    })
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancelling only reports the cancellation; SharedData.msPIN is left
                            // untouched.
                            showDialog("New PIN cancelled.");
                        }
                    })
                    .create();
            return alertDialog;
        }

        // It gets the PIN input
        if ((id == 8) || (id == 9) || (id == 10) || (id == 11) || (id == 12))
            title = "INVALID PIN - TRY AGAIN";

        AlertDialog alertDialog = null;
        // Dialog 7 and retry dialogs 8 to 12 share one single-field layout and differ only in
        // title.
        if ((id == 7) || (id == 8) || (id == 9) || (id == 10) || (id == 11) || (id == 12)) {

            // This is the layout XML file that describes your Dialog layout
            View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
            // It allows the input of numbers (PIN)
            pin = (EditText) textEntryView.findViewById(R.id.pin);
            pin2 = (EditText) textEntryView.findViewById(R.id.pin2);
            // The second PIN field and its label are hidden because only one PIN is typed here.
            pin2.setVisibility(View.GONE);
            pin2txt = (TextView) textEntryView.findViewById(R.id.pin2txt);
            pin2txt.setVisibility(View.GONE);

            alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(title)
                    .setView(textEntryView).setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String ans = String.valueOf(pin.getText()); // check the entered PIN
                            // The field is cleared before checking because the managed dialog is
                            // reused on the next showDialog with the same id.
                            pin.setText("");
                            checkPIN(ans);
                        }
                    })
                    .setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // QUIT sets quitpin, which makes onResume here and in the other
                            // screens that test it finish.
                            SharedData.quitpin = true;
                            Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();

                            SharedData.quitpin = true;
                            finish();
                        }
                    })
                    .create();
        } else {
            // Other ids get no dialog; the configuration is saved and null is returned.
            Database mDB = Database.GetDatabase(this);
            mDB.UpdateConfigData();
        }

        return alertDialog;
    }

    // Security Counter Code - END


    @Override
    public void OnTab() {
    }

    @Override
    public void OnDel() {
    }

    @Override
    public void OnInput(int value) {
    }
}
