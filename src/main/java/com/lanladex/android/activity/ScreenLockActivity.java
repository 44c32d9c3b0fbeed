/*
 * Runs a PIN keypad screen. onCreate builds the layout, keeps the soft keyboard away, masks the
 * field and gives each digit button its own listener; digits flow into appendDigit, which edits
 * the field and calls updatePinStatus. The field step picks the mode. It is read from the intent
 * on each resume, and step 0 turns into step 1 when no PIN is stored. The prompt, the length hints
 * and the back behaviour all depend on it. The handler and clearRequested are fields open to the
 * listeners.
 */
package com.lanladex.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;

public class ScreenLockActivity extends BaseActivity {

  /**
   * Steps 0 and 2 show the confirm prompt, 1 the choose prompt and 3 the enter prompt; only step 1
   * shows length hints.
   */
  int step = 0;
  final Handler handler = new Handler();
  /**
   * Set when the intent's lock.action is "clear"; nothing in this class resets it.
   */
  boolean clearRequested = false;

  static void appendDigit(ScreenLockActivity screenLockActivity, TextView message, EditText pin, View nok, int digit) {
    // The PIN is capped at 16 digits. At the cap, only step 1 shows the max-length message, and
    // other steps ignore the key silently.
    if (pin.getText().length() < 16) {
      int selectionStart = pin.getSelectionStart();
      int selectionEnd = pin.getSelectionEnd();
      // afterwards selectionEnd holds the lower and selectionStart the upper bound
      if (selectionStart <= selectionEnd) {
        int swap = selectionEnd;
        selectionEnd = selectionStart;
        selectionStart = swap;
      }
      String text = pin.getText().toString();
      // The digit replaces the selection. For example, "123456" with selection 2..5 plus digit 7
      // gives "12" + "7" + "6" = "1276", with the cursor at 3.
      if (selectionEnd != selectionStart) {
        pin.setText(text.substring(0, Math.max(0, selectionEnd)) + Integer.toString(digit)
            + text.substring(selectionStart, text.length()));
      } else {
        pin.setText(text.substring(0, selectionEnd) + Integer.toString(digit)
            + text.substring(selectionStart, text.length()));
      }
      // Places the cursor just after the inserted digit.
      pin.setSelection(selectionEnd + 1);
      screenLockActivity.updatePinStatus(message, pin, nok);
    } else if (screenLockActivity.step == 1) {
      message.setText(String.format(screenLockActivity.getString(R.string.screen_lock_max_length),
          Integer.valueOf(16)));
    }
  }

  /**
   * Switches the OK button, the PIN field, the ten digits and backspace together.
   */
  static void setKeypadEnabled(ScreenLockActivity screenLockActivity, boolean flag) {
    screenLockActivity.findViewById(R.id.nOk).setEnabled(flag);
    screenLockActivity.findViewById(R.id.pin).setEnabled(flag);
    screenLockActivity.findViewById(R.id.n0).setEnabled(flag);
    screenLockActivity.findViewById(R.id.n1).setEnabled(flag);
    screenLockActivity.findViewById(R.id.n2).setEnabled(flag);
    screenLockActivity.findViewById(R.id.n3).setEnabled(flag);
    screenLockActivity.findViewById(R.id.n4).setEnabled(flag);
    screenLockActivity.findViewById(R.id.n5).setEnabled(flag);
    screenLockActivity.findViewById(R.id.n6).setEnabled(flag);
    screenLockActivity.findViewById(R.id.n7).setEnabled(flag);
    screenLockActivity.findViewById(R.id.n8).setEnabled(flag);
    screenLockActivity.findViewById(R.id.n9).setEnabled(flag);
    screenLockActivity.findViewById(R.id.nBack).setEnabled(flag);
  }

  @Override
  public void onResume() {
    super.onResume();
    
    if (getIntent() != null) {
      // The step is re-read from the intent on every resume and defaults to 0.
      step = getIntent().getIntExtra("extra.currentStep", 0);
      if ("clear".equals(getIntent().getStringExtra("lock.action"))) {
        clearRequested = true;
      }
    }


    // With no stored PIN there is nothing to confirm, so step 0 becomes the choose step.
    if(step == 0 && !AppPreferences.hasPin(this)) {
      step = 1;
    }
    
    final TextView message = findViewById(R.id.message);
    // Any step outside 0 to 3 leaves the message as the layout set it.
    if (step == 0 || step == 2) {
      message.setText(R.string.screen_lock_confirm_pin);
    } else if (step == 1) {
      message.setText(R.string.screen_lock_choose_pin);
    } else if (step == 3) {
      message.setText(R.string.screen_lock_enter_pin);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.screenlock);


    final TextView message = findViewById(R.id.message);
    final Button nok = findViewById(R.id.nOk);
    nok.setText(Html.fromHtml("<b>" + getString(android.R.string.ok).toUpperCase() + "</b>"));
    final EditText pin = findViewById(R.id.pin);

    // Stays disabled until updatePinStatus sees at least 4 digits.
    nok.setEnabled(false);
    
    nok.setOnClickListener(new PinSubmitListener(this, pin,
        message));
    
    // TYPE_NULL keeps the soft keyboard away, so digits arrive only through the keypad buttons,
    // and the password transformation masks them.
    pin.setInputType(InputType.TYPE_NULL);
    pin.setTransformationMethod(new PasswordTransformationMethod());

    final Button n0 = findViewById(R.id.n0);
    n0.setText(Html.fromHtml("<b>0</b>"));
    n0.setOnClickListener(new PinDigitZeroListener(this, message, pin, nok));
    
    final Button n1 = findViewById(R.id.n1);
    n1.setText(Html.fromHtml("<b>1</b>"));
    n1.setOnClickListener(new PinDigitOneListener(this, message, pin, nok));
    
    final Button n2 = findViewById(R.id.n2);
    // The letter captions are only labels; each listener supplies its own digit.
    n2.setText(Html.fromHtml("<b>2</b> <small>ABC</small>"));
    n2.setOnClickListener(new PinDigitTwoListener(this, message, pin, nok));

    final Button n3 = findViewById(R.id.n3);
    n3.setText(Html.fromHtml("<b>3</b> <small>DEF</small>"));
    n3.setOnClickListener(new PinDigitThreeListener(this, message, pin, nok));

    final Button n4 = findViewById(R.id.n4);
    n4.setText(Html.fromHtml("<b>4</b> <small>GHI</small>"));
    n4.setOnClickListener(new PinDigitFourListener(this, message, pin, nok));

    final Button n5 = findViewById(R.id.n5);
    n5.setText(Html.fromHtml("<b>5</b> <small>JKL</small>"));
    n5.setOnClickListener(new PinDigitFiveListener(this, message, pin, nok));

    final Button n6 = findViewById(R.id.n6);
    n6.setText(Html.fromHtml("<b>6</b> <small>MNO</small>"));
    n6.setOnClickListener(new PinDigitSixListener(this, message, pin, nok));

    final Button n7 = findViewById(R.id.n7);
    n7.setText(Html.fromHtml("<b>7</b> <small>PQRS</small>"));
    n7.setOnClickListener(new PinDigitSevenListener(this, message, pin, nok));

    final Button n8 = findViewById(R.id.n8);
    n8.setText(Html.fromHtml("<b>8</b> <small>TUV</small>"));
    n8.setOnClickListener(new PinDigitEightListener(this, message, pin, nok));
    
    final Button n9 = findViewById(R.id.n9);
    n9.setText(Html.fromHtml("<b>9</b> <small>WXYZ</small>"));
    n9.setOnClickListener(new PinDigitNineListener(this, message, pin, nok));
    
    final View bksp = findViewById(R.id.nBack);
    bksp.setOnClickListener(new PinBackspaceListener(this, pin, message,
        nok));
  }

  /**
   * Length 0 and lengths 1 to 3 disable OK, with a min-length hint at step 1 for the latter; 4 or
   * more enables it. For example, "123" stays disabled and "1234" enables OK.
   */
  final void updatePinStatus(TextView message, EditText pin, View nok) {
    if (pin.getText().length() == 0) {
      if (step == 1) {
        message.setText(R.string.screen_lock_choose_pin);
      }
      nok.setEnabled(false);
    } else if (pin.getText().length() < 4) {
      if (step == 1) {
        message.setText(String.format(getString(R.string.screen_lock_min_length),
            Integer.valueOf(4)));
      }
      nok.setEnabled(false);
    } else {
      if (step == 1) {
        message.setText(R.string.screen_lock_ok_when_done);
      }
      nok.setEnabled(true);
    }
  }

  @Override
  public void onBackPressed() {
    // Leaving at step 0 tells the session lock that the lock was cancelled. At step 3 back does
    // nothing.
    if (step == 0) {
      getLanladexApplication().getSessionManager().onLockCancelled();
      super.onBackPressed();
    } else if (step != 3) {
      super.onBackPressed();
    }
  }
  

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // Adds the sign-out item to the lock screen's menu; selection handling is inherited, since
    // onOptionsItemSelected isn't overridden here.
    inflater.inflate(R.menu.sign_out_menu_item, menu);
    return true;
  }

}
