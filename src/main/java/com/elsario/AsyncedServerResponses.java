/*
 * Runs one HTTP POST off the main thread and hands the JSON reply back to MainActivity.
 * onPreExecute shows a progress dialog. doInBackground posts to the first parameter with an empty
 * form body and collects the response text into result. onPostExecute reads the optional status
 * and userpin keys and passes them, with the phase given at construction, to
 * MainActivity.manageAsyncResults, which routes on that phase so one task class can serve several
 * server calls.
 */
package com.elsario;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.elsario.amaliadart.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncedServerResponses extends AsyncTask<String, String, Void> {

    Context localContext;
    InputStream inputStream = null;
    /**
     * result starts empty and is only replaced once the whole response body has been read; phase
     * is passed through unchanged so MainActivity can pick the handler, e.g. "signUp1" or
     * "autoSignIn".
     */
    String result = "", phase = "";
    MainActivity mainActivity;
    ProgressDialog progressDialog;


    // Define a key for debugging
    private static final String TAG = "com.autotaxi";

    public AsyncedServerResponses(Context c, String ph) {
        localContext = c;
        // The context must be a MainActivity or this cast throws ClassCastException at
        // construction; onPostExecute relies on it to deliver the reply.
        mainActivity = (MainActivity)localContext;
        phase = ph;
    }

    @Override
    protected void onPreExecute() {
        // Display a loading spinner to the user
        SpannableString message=  new SpannableString(localContext.getString(R.string.async_system_communication));
        // Enlarges the whole message to 1.2 times the dialog's default text size.
        message.setSpan(new RelativeSizeSpan(1.2f), 0,message.length(), 0);
        progressDialog = new ProgressDialog(localContext);
        progressDialog.setMessage(message);
        progressDialog.show();

        // Do nothing when the dialog gets cancelled
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancelling only closes the dialog; the background request keeps running and
            // onPostExecute still delivers its result.
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    @Override
    protected Void doInBackground(String... url) {
        // Retrieve the url from the params
        String webUrl = url[0];
        // Stays empty, so the POST carries an empty url-encoded body and any query data can only
        // travel in the URL itself.
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        // Prepare url
        try {
            HttpClient httpclient = new DefaultHttpClient();
            Log.d("URL", webUrl);
            HttpPost httppost = new HttpPost(webUrl);
            // Here we set our parameters, if we had any..
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Receive the data in a string
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            // Convert the received data in a buffered input stream
            inputStream = entity.getContent();
        } catch(UnsupportedEncodingException e1) {
            // On any of these failures inputStream stays null, the reading block below then
            // throws, and result keeps its empty value.
            Log.e("UnsupportedEncodingException", e1.toString());
            e1.printStackTrace();
        } catch(ClientProtocolException e2) {
            Log.e("ClientProtocolException", e2.toString());
            e2.printStackTrace();
        } catch(IllegalStateException e3) {
            Log.e("IllegalStateException", e3.toString());
            e3.printStackTrace();
        } catch(IOException e4) {
            Log.e("IOException", e4.toString());
            e4.printStackTrace();
        }

        try {
            /*
              BufferedReader allows us to efficiently read the contents of
              an underlying stream by buffering the chars so that we get
              better performance.
            */
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "utf-8"), 8);
            // Each line gets a newline appended, so a one-line body such as {"status":"1"} is
            // stored with a trailing newline, which JSONObject skips as whitespace.
            StringBuilder sb = new StringBuilder();

            // In the line string we will have a part of our json data
            String line;
            while ((line = reader.readLine()) != null) {
                // Append each line to our StringBuilder
                sb.append(line + "\n");
            }

            // Close input stream with our json data
            inputStream.close();

            // Set result equal to the json data that we have retrieved
            result = sb.toString();
        } catch(Exception e) {
            Log.e("StringBuilding & BufferedReader",
                    "Error converting result " + e.toString());
            // Close the stream that a failed read left open
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }
        }

        // Nothing is returned; the body reaches onPostExecute through the result field, which
        // AsyncTask reads on the UI thread after doInBackground finishes.
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        String status="";
        String userpin="";
        try {

            // Throws JSONException when result is not a JSON object, for example when it is still
            // empty after a failed request; control then jumps to the catch.
            JSONObject json = new JSONObject(result);
            // Both keys are optional and a missing one stays an empty string, so the reply
            // {"status":"1"} yields status "1" and userpin "".
            if (json.has("status")) {
                status=json.getString("status");
            }
            if (json.has("userpin")) {
                userpin = json.getString("userpin");
            }
            Log.d(TAG, "status: " + status + ",userpin: " + userpin + ",phase: " + phase);
        } catch(JSONException e) {
            Log.e("JSONException", "Error: " + e.toString());
            // A failed request or a reply that is no JSON object counts as one without status or
            // userpin, so the screen waiting for it goes on
        }

        // Ask mainActivity to decide what to do with the above responses
        mainActivity.manageAsyncResults(status, userpin, phase);

        // Dismiss progressDialog and release its resources
        progressDialog.dismiss();
    }
}
