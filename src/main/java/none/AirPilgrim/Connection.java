/*
 * An AsyncTask that posts its string arguments as a URL-encoded form to the address in the
 * server_url resource and returns the reply's first line split at semicolons. doInBackground names
 * each argument by its position, writes the body, then reads one line. Any IOException along the
 * way gives null.
 */
package none.AirPilgrim;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Отправляет поля на сервер: execute(type, user_name, password[, email]); ответ сервера разбит по ";", null если сервер не доступен или ответил пустым
public class Connection extends AsyncTask<String, Void, String[]> {

    /**
     * Arguments are named by index, so at most four may be passed.
     */
    String[] names = {"type", "user_name", "password", "email"};
    Context context;

    public Connection(Context context) {
        this.context = context;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String data = "";
        try {
            for (int i = 0; i < params.length; i++) {
                data = data + (i > 0 ? "&" : "") + names[i] + "=" + URLEncoder.encode(params[i], "UTF-8");
            }
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(context.getString(R.string.server_url)).openConnection();
            httpURLConnection.setRequestMethod("POST");
            // This must be set before getOutputStream, which otherwise throws ProtocolException.
            httpURLConnection.setDoOutput(true);
            OutputStream outputStream = httpURLConnection.getOutputStream();
            outputStream.write(data.getBytes("UTF-8"));
            outputStream.close();
            // getInputStream throws IOException on an HTTP error status, which also ends in null.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
            String answer = bufferedReader.readLine();
            bufferedReader.close();
            httpURLConnection.disconnect();
            // A reply "A;1;x" yields {"A","1","x"}. Trailing empty parts are dropped, so "A;;"
            // gives {"A"}. A body that is only a line break gives {""}, not null.
            return answer == null ? null : answer.split(";");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
