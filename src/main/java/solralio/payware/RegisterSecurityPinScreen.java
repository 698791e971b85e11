/*
 * Lets the user set a security PIN of at least four digits, entered twice. It runs as first-time
 * registration or, when the launching intent carries any action, as a PIN change. Both fields take
 * digits only from the InputView keypad callbacks, which edit whichever field the focus listener
 * last recorded. A valid entry goes into SharedData.msPIN. A change then simply closes the screen,
 * while registration moves on to activation or to the main screen, depending on whether a device
 * key is stored.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import solralio.payware.data.SharedData;
import solralio.payware.view.InputView;

public class RegisterSecurityPinScreen extends BaseActivity implements InputView.KeyboardInputListener {
	private SharedPreferences settings;
    private EditText mEtPIN;
    private EditText mEtRePIN;
    private InputView mInputView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any non-null action switches the screen into change mode; the action's value itself is
        // never read.
        if(getIntent().getAction() != null){
            // launched with an action: change an existing PIN
            mIsChangePIN = true;
            ((TextView)findViewById(R.id.txtTitle)).setText("Change PIN");
        }

        mInputView = new InputView(this, this);
        mEtPIN = (EditText)findViewById(R.id.etPIN);
        // TYPE_NULL suppresses the soft keyboard, so text arrives only through OnInput and OnDel.
        mEtPIN.setInputType(InputType.TYPE_NULL);
        mEtPIN.setOnFocusChangeListener(mOnFocusChangeListener);

        mEtRePIN = (EditText)findViewById(R.id.etRePIN);
        mEtRePIN.setInputType(InputType.TYPE_NULL);
        mEtRePIN.setOnFocusChangeListener(mOnFocusChangeListener);

        Button btnQuit = (Button)findViewById(R.id.btnQuit);
        btnQuit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // In change mode, leaving reports that the change was cancelled; in registration
                // mode the screen closes without a message.
                if(mIsChangePIN){
                    Toast.makeText(mContext, "PIN change has been cancelled", Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });

        if(mIsChangePIN){
            btnQuit.setText("Cancel");
        }

        Button btnOk = (Button)findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String pin = mEtPIN.getText().toString();
                String repin = mEtRePIN.getText().toString();

                // Length is checked before the match, so "12" with "34" gets the four-digit
                // message, while "1234" with "1243" gets the mismatch message.
                if(pin.length() >= 4){
                    if(pin.equals(repin)){
                        SharedData.msPIN = pin;
                        Toast.makeText(mContext, "Success register your new PIN", Toast.LENGTH_LONG).show();

                        if(mIsChangePIN){
                            finish();
                        } else {
                            // An empty device key sends registration on to the activation screen;
                            // otherwise the main screen opens with FLAG_ACTIVITY_CLEAR_TOP, which
                            // removes activities above an existing MainScreen in the task.
                            if(SharedData.msCurrClientData.DEVICE_KEY.length() == 0){
                                Intent intent = new Intent(RegisterSecurityPinScreen.this, ActivationScreen.class);
                                startActivity(intent);
                                finish();
                            } else {
                                Intent mainIntent = new Intent(mContext, MainScreen.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mainIntent);
                                finish();
                            }
                        }
                    } else {
                        Toast.makeText(mContext, "PIN verification is not match", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mContext, "Please input PIN minimal 4 digits", Toast.LENGTH_LONG).show();
                }
                // Runs after every outcome, including failed validation, so the configuration is
                // saved whether or not msPIN changed.
                Database.GetDatabase(mContext).UpdateConfigData();
            }
        });
    }

    @Override
    public int getLayoutXML() {
        return R.layout.register_security_pin;
    }

    private EditText mActiveEditText;
    private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Both PIN fields share one listener; focus leaving either sets mActiveEditText to
            // null until the other gains focus.
            boolean isViewInput = v == mEtPIN || v == mEtRePIN;
            if(isViewInput){
                if(hasFocus){
                    mActiveEditText = (EditText)v;
                } else {
                    mActiveEditText = null;
                }
            }
        }
    };

    @Override
    public void OnDel() {
        if(mActiveEditText != null){
            String tmp = mActiveEditText.getText().toString();
            // Deleting from an empty field does nothing; otherwise the last character is dropped,
            // so "123" becomes "12".
            if(tmp.length() > 0){
                mActiveEditText.setText(tmp.substring(0, tmp.length() - 1));
            }
        }
    }

    @Override
    public void OnInput(int value) {
        if(mActiveEditText != null){
            // Appends the digit as text, so 7 turns "12" into "127"; no upper length limit is
            // applied here.
            mActiveEditText.append(String.valueOf(value));
        }
    }

    @Override
    public void OnTab() {
        // Tab moves from the first field to the confirmation field, and from anywhere else,
        // including no focus, back to the first field.
        if(mActiveEditText == mEtPIN){
            mEtRePIN.requestFocus();
        } else {
            mEtPIN.requestFocus();
        }
    }

    /**
     * Field initializers run before onCreate, so this false default holds for plain registration
     * unless onCreate finds an action.
     */
    private boolean mIsChangePIN = false;
    
    /********* Show dialog ***************/
    private void showdialog(){
	    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
	    .getSystemService(LAYOUT_INFLATER_SERVICE);
	    
	    View layout = inflater.inflate(R.layout.activation,
	    null);
	    Button btn_Reregister = (Button) layout.findViewById(R.id.btnReregister);
	    btn_Reregister.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RegisterSecurityPinScreen.this,MerchantSettings.class);				
				startActivity(intent);
				finish();
			}
		});
	    
	    Button testmode = (Button) layout.findViewById(R.id.btnTestMode);
	    testmode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mainIntent=new Intent(RegisterSecurityPinScreen.this,MainScreen.class);	
				// testmode info button
				Bundle bundle = new Bundle();
				bundle.putBoolean("TEST_MODE", true);
				mainIntent.putExtras(bundle);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				finish();
			}
		});
	    
	    Button learnMore = (Button) layout.findViewById(R.id.btnLearnMore);
	    learnMore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterSecurityPinScreen.this,Menu.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				final int SUBACTIVITY_MENU = 1;
				startActivityForResult(intent, SUBACTIVITY_MENU);
			}
		});
	    
	    AlertDialog.Builder builder=new AlertDialog.Builder(this);
	    builder.setView(layout);
	    
	    AlertDialog alertDialog=builder.create();
	    alertDialog.show();
    }
  
}
