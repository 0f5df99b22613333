/*
 * Stores the remember-me flag and last login in the private "STORE" SharedPreferences file, which
 * Login reads on start and writes after a successful sign-in.
 */
package none.AirPilgrim;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

public class SaveDATA extends AppCompatActivity {

    SharedPreferences sharedPreferences;

    /**
     * Only the passed context is used to open the preferences, and every instance opens the same
     * named file.
     */
    public SaveDATA(Context context){
        sharedPreferences = context.getSharedPreferences("STORE", MODE_PRIVATE);
    }

    public void save_CH(boolean SLPDataCH){
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putBoolean("CH", SLPDataCH);
        // commit writes synchronously, so the value is saved before Login moves on to
        // MainActivity.
        ed.commit();
    }

    public Boolean load_CH(){
        return sharedPreferences.getBoolean("CH", false);
    }

    public void save_LP(String SLPData){
        SharedPreferences.Editor eds = sharedPreferences.edit();
        eds.putString("LOGIN", SLPData);
        eds.commit();
    }

    public String load_LP(){
        return sharedPreferences.getString("LOGIN", "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
