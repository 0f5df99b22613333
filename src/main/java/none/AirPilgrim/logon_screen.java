/*
 * Shows the splash layout, then after 5000 ms starts Login and calls System.exit(0) on the
 * process.
 */
package none.AirPilgrim;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class logon_screen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logon_screen);

        // The Handler is created on the main thread inside onCreate, so the delayed Runnable also
        // runs on the main thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                startActivity(new Intent(getApplicationContext(),Login.class));
                System.runFinalization();
                System.exit(0);
            }
        }, 5000);
    }
}
