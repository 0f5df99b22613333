/*
 * Shows the string extra "Login" from the starting intent in its one text view, which the tests
 * read through the textView field.
 */
package none.AirPilgrim;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        textView = (TextView) findViewById(R.id.textView);
        textView.setText(getIntent().getStringExtra("Login"));
    }
}
