/*
 * Collects an email, login and password, and filters the login and password as they are typed. It
 * sends a register request through Connection only after the email passes a regex and both lengths
 * fall between 4 and 16. The two TextWatchers share the activity's curL and curP fields to place
 * the cursor after removing rejected characters. The reply handler reports only failures: a null
 * answer shows an unreachable-server dialog and an "error" status shows an access-denied dialog,
 * while other answers produce no visible change. Back opens the same exit dialog as Login, and the
 * second button returns to Login.
 */
package none.AirPilgrim;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class registration extends AppCompatActivity {

    AlertDialog alertDialog;
    Button button5, button7;
    EditText editText6, editText7, editText8;
    String[] result;
    /**
     * Last rejected-character index from the login (curL) and password (curP) watchers; the email
     * field has no watcher and accepts any text while typing.
     */
    Integer curL, curP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        editText6 = (EditText) findViewById(R.id.editText6);
        editText7 = (EditText) findViewById(R.id.editText7);
        editText8 = (EditText) findViewById(R.id.editText8);
        button5 = (Button) findViewById(R.id.button5);
        button7 = (Button) findViewById(R.id.button7);
        curL = 0;
        curP = 0;

////editText7
        editText7.addTextChangedListener(new TextWatcher() {


            // The login alphabet matches the sign-in screen: Latin letters, digits, underscore,
            // hyphen and dot.
            String pat = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_-.0987654321";

            String btc, strett;
            Integer lenthett, br;
            CharSequence[] ett;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Text before each edit; the rewrite below happens only when the text actually
                // changed.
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

                // Builds the filtered copy from at most the first 16 characters; br marks that
                // something was rejected, and curL keeps the last such index. Example: "x y", with
                // a space at index 1, becomes "xy" with curL set to 1.
                if (!btc.equals(s.toString())) {
                    while (lenthett < sb.length() && lenthett < 16) {
                        ett[lenthett] = String.valueOf(sb.charAt(lenthett));
                        if (pat.contains(ett[lenthett])) {
                            strett = strett + ett[lenthett];
                        } else {
                            br = 1;
                            curL = lenthett;
                        }
                        lenthett++;
                    }

                    // Setting the text re-enters this watcher with only allowed characters, so the
                    // nested pass changes nothing.
                    if (br == 1) {
                       editText7.setText(strett);
                        // The cursor lands where the last rejected character was, or at the end if
                        // the filtered text is shorter than that index.
                        if (strett.length() < curL) {
                            editText7.setSelection(strett.length());
                        } else {
                            editText7.setSelection(curL);
                        }
                    }
                }
            }
        });
////editText7


////editText8
        editText8.addTextChangedListener(new TextWatcher() {

            // The password allows the extra symbols !()[]~`? on top of the login alphabet, the
            // same set the sign-in screen accepts.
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

                // As in the login watcher, a rewrite keeps at most the first 16 characters; valid
                // text over 16 characters is left alone because nothing sets br.
                if (!btc.equals(s.toString())) {
                    while (lenthett < sb.length() && lenthett < 16) {
                        ett[lenthett] = String.valueOf(sb.charAt(lenthett));
                        if (pat.contains(ett[lenthett])) {
                            strett = strett + ett[lenthett];
                        } else {
                            br = 1;
                            curP = lenthett;
                        }
                        lenthett++;
                    }

                    if (br == 1) {
                        editText8.setText(strett);
                        // Example: "ab c#" rejects index 2 and then index 4, so curP ends at 4;
                        // the kept text "abc" has length 3, so the cursor goes to 3, the end.
                        if (strett.length() < curP) {
                            editText8.setSelection(strett.length());
                        } else {
                            editText8.setSelection(curP);
                        }
                    }
                }
            }
        });
////editText8


        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order email, login length, password length, and only the first
                // failing check shows its toast.
                String ruser_name = editText7.getText().toString();
                String rpassword = editText8.getText().toString();
                String rEmail = editText6.getText().toString();
                String type = "register";

                if (emailValidator(rEmail)) {
                    if(ruser_name.length()<17&&ruser_name.length()>3) {
                        if(rpassword.length()<17&&rpassword.length()>3) {
                            // execute passes the request type followed by login, password and
                            // email, in that order.
                            Connection connection = new Connection(registration.this) {
                                @Override
                                protected void onPostExecute(String[] answer) {
                                    result = answer;
                                    if (result != null) {
                                        // Only an "error" status is reported; any other non-null
                                        // answer leaves the screen unchanged.
                                        if (result[0].equals("error")) {
                                            alertDialog = new AlertDialog.Builder(registration.this).create();
                                            alertDialog.setTitle("");
                                            alertDialog.setCanceledOnTouchOutside(true);
                                            alertDialog.setMessage("Нет доступа");
                                            alertDialog.show();
                                        }
                                    } else {
                                        alertDialog = new AlertDialog.Builder(registration.this).create();
                                        alertDialog.setTitle("");
                                        alertDialog.setCanceledOnTouchOutside(true);
                                        alertDialog.setMessage("Сервер не доступен, повторите попытку позже");
                                        alertDialog.show();
                                    }
                                }
                            };
                            connection.execute(type, ruser_name, rpassword, rEmail);
                        }else { Toast.makeText(getApplicationContext(),"Длинна Пароля должна быть от 4 до 16 символов", Toast.LENGTH_SHORT).show(); }
                    }else { Toast.makeText(getApplicationContext(),"Длинна Логина должна быть от 4 до 16 символов", Toast.LENGTH_SHORT).show(); }
                } else { Toast.makeText(getApplicationContext(),"Неверный Email адрес", Toast.LENGTH_SHORT).show(); }
            }
        });


        // button7 returns to the sign-in screen and finishes this one.
        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(registration.this, Login.class));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // При нажатии на кнопку назад открываем диалог выхода из приложения
        openQuitDialog();
    }

    public boolean emailValidator(String email) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }


    /**
     * Same confirmation dialog as the sign-in screen: yes ends the process with System.exit(0),
     * and no just dismisses the dialog.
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
