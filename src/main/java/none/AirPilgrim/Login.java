/*
 * Shows the sign-in form and filters the login and password fields to allowed characters as the
 * user types. When the login button is pressed, it sends the pair to the server through
 * Connection. Each field's TextWatcher rebuilds the text without rejected characters and places
 * the cursor using the activity fields curL and curP. A non-null answer whose first element
 * matches the success status saves the remember-me flag and login through SaveDATA, then opens
 * MainActivity with the returned ID and hash; a null answer shows an unreachable-server dialog.
 * The back button asks for confirmation before ending the process.
 */
package none.AirPilgrim;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Login extends AppCompatActivity {

    AlertDialog alertDialog;
    Button button;
    TextView textView7, textView5, textView6;
    EditText editText4, editText5;
    /**
     * Last answer array from Connection; index 0 is compared to the success status, and indexes 1
     * and 2 are forwarded to MainActivity.
     */
    String[] result;
    /**
     * Remember-me checkbox; its state is stored by SaveDATA and decides whether the saved login is
     * restored on start.
     */
    CheckBox checkbox14;
    /**
     * Index of the last rejected character found by the login (curL) and password (curP) watchers,
     * used to place the cursor after the field is rewritten; both start at 0.
     */
    Integer curL, curP;
    SaveDATA saveDATA;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Typeface.createFromAsset(getAssets(), "Lumberjack.ttf");

        button = (Button) findViewById(R.id.button);
        textView7 = (TextView) findViewById(R.id.textView7);
        checkbox14=(CheckBox)findViewById(R.id.checkBox14);
        editText4 = (EditText) findViewById(R.id.editText4);
        editText5 = (EditText) findViewById(R.id.editText5);
        textView5 = (TextView) findViewById(R.id.textView5);
        textView6 = (TextView) findViewById(R.id.textView6);
        curL = 0;
        curP = 0;
        // SaveDATA reads the "STORE" preferences, where the saved flag defaults to false and the
        // saved login to an empty string.
        saveDATA = new SaveDATA(this);
        checkbox14.setChecked(saveDATA.load_CH());
        // This setText runs before the watcher below is attached, so the restored login does not
        // pass through the character filter.
        if (checkbox14.isChecked()) { editText4.setText(saveDATA.load_LP()); }

////editText4
        editText4.addTextChangedListener(new TextWatcher() {

            // Characters accepted in the login are Latin letters, digits, underscore, hyphen and
            // dot; anything else is removed.
            String pat = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_-.0987654321";

            String btc, strett;
            Integer lenthett, br;
            CharSequence[] ett;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Snapshot of the text before the edit; afterTextChanged compares against it to
                // skip callbacks where the text did not change.
                btc = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Working state is reset on every call because these fields live in the watcher
                // object and survive between callbacks.
                lenthett = 0;
                strett = "";
                br = 0;
                ett = new CharSequence[16];
                StringBuffer sb = new StringBuffer(s.toString());

                // Only the first 16 characters are scanned, so a longer valid text is left as is,
                // but once any of those 16 is rejected the field is rewritten from them alone,
                // cutting it to 16. Example: "ab#c" keeps "abc", sets curL to 2 and br to 1.
                if (!btc.equals(s.toString())) {
                    while (lenthett < sb.length() && lenthett < 16) {
                        ett[lenthett] = String.valueOf(sb.charAt(lenthett));
                        if (pat.contains(ett[lenthett])) {
                            strett = strett + ett[lenthett];
                        } else {
                            br = 1;
                            curL=lenthett;
                        }
                        lenthett++;
                    }

                    // Rewriting the field fires this watcher again; the new text holds only
                    // accepted characters, so br stays 0 on that pass and the recursion stops.
                    if (br == 1) {
                        editText4.setText(strett);
                        // The cursor goes to the last rejected index, clamped to the new length.
                        // For "ab#c", curL is 2 and "abc" has length 3, so the cursor sits at 2;
                        // for "a#b#", curL is 3 but "ab" has length 2, so it goes to 2.
                        if(strett.length()<curL){
                            editText4.setSelection(strett.length());
                        }else{
                            editText4.setSelection(curL);
                        }
                    }
                }
            }
        });
////editText4


////editText5
        editText5.addTextChangedListener(new TextWatcher() {

            // The password accepts the login's characters plus !()[]~`?; the filtering below
            // mirrors the login watcher but records the position in curP.
            String pat = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_-.0987654321!()[]~`?";

            String btc, strett;
            Integer lenthett, br;
            CharSequence[] ett;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                btc = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                lenthett = 0;
                strett = "";
                br = 0;
                ett = new CharSequence[16];
                StringBuffer sb = new StringBuffer(s.toString());

                if (!btc.equals(s.toString())) {
                    while (lenthett < sb.length() && lenthett < 16) {
                        ett[lenthett] = String.valueOf(sb.charAt(lenthett));
                        if (pat.contains(ett[lenthett])) {
                            strett = strett + ett[lenthett];
                        } else {
                            br = 1;
                            curP=lenthett;
                        }
                        lenthett++;
                    }

                    // Same cursor rule as the login field, using curP instead of curL.
                    if (br == 1) {
                        editText5.setText(strett);
                        if(strett.length()<curP){
                            editText5.setSelection(strett.length());
                        }else{
                            editText5.setSelection(curP);
                        }
                    }
                }
            }
        });
////editText5

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lengths are checked login first, then password, each needing 4 to 16 characters
                // inclusive; a failure shows a toast and sends nothing.
                String user_name = editText4.getText().toString();
                String password = editText5.getText().toString();
                String type = "login";
                if(user_name.length()<17&&user_name.length()>3) {
                    if(password.length()<17&&password.length()>3) {
                        // The anonymous Connection subclass handles the server reply in
                        // onPostExecute; execute below passes the request type followed by the
                        // credentials.
                        Connection connection = new Connection(Login.this) {
                            @Override
                            protected void onPostExecute(String[] answer) {
                                result = answer;
                                // A null answer triggers the unreachable-server dialog, while a
                                // non-null answer that does not match the success status is
                                // ignored with no message.
                                if (result != null) {
                                    if (result[0].equals("Вход выполнен")) {
                                        // The checkbox state and login are stored only after a
                                        // successful sign-in, so a failed attempt keeps the
                                        // previously saved values.
                                        saveDATA.save_CH(checkbox14.isChecked());
                                        saveDATA.save_LP(editText4.getText().toString());
                                        Intent intent = new Intent(Login.this, MainActivity.class);
                                        intent.putExtra("Login", editText4.getText().toString());
                                        intent.putExtra("ID", result[1]);
                                        intent.putExtra("hashapp", result[2]);
                                        intent.putExtra("Status", "Succed");
                                        startActivity(intent);
                                        // finish removes the sign-in screen, so Back from
                                        // MainActivity does not return to it.
                                        finish();
                                    }
                                } else {
                                    alertDialog = new AlertDialog.Builder(Login.this).create();
                                    alertDialog.setTitle("");
                                    alertDialog.setCanceledOnTouchOutside(true);
                                    alertDialog.setMessage("Сервер не доступен, повторите попытку позже");
                                    alertDialog.show();
                                }
                            }
                        };
                        connection.execute(type, user_name, password);
                    }else { Toast.makeText(getApplicationContext(),"Длинна Пароля должна быть от 4 до 16 символов", Toast.LENGTH_SHORT).show(); }
                }else { Toast.makeText(getApplicationContext(),"Длинна Логина должна быть от 4 до 16 символов", Toast.LENGTH_SHORT).show(); }
            }
        });

        // The text link opens the registration screen and closes this one.
        textView7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Login.this, registration.class));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // При нажатии на кнопку назад выходить с программы не нужно, добавим ей функцию выхода из приложения через специальный диалог
        openQuitDialog();
    }

    /**
     * Builds a confirmation dialog: the positive button ends the whole process with
     * System.exit(0), and the negative one only closes the dialog, leaving the screen as it was.
     */
    private void openQuitDialog() {
        AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);
        quitDialog.setTitle("Хотите выйти из приложения?");

        quitDialog.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.runFinalization();
                System.exit(0);
            }
        });

        quitDialog.setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        quitDialog.show();
    }
}
