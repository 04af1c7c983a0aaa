/*
 * Screen where a user enters an email address to request a password reset. A click on the recover
 * button checks that the email is not empty and that the network is up, hides the keyboard, starts
 * a background thread for requestPasswordReset and shows a progress dialog. requestPasswordReset
 * builds an XML request from the app's person, organisation and role settings plus the email,
 * posts it to the forgottenPassword endpoint, and hands the matching result dialog to the UI
 * thread. It always ends by posting dismissRunnable, which closes the progress dialog opened by
 * onClick.
 */
package com.pelnobex.campusm.startup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class LoginForgottenPassword extends AppCompatActivity implements View.OnClickListener {
    private Runnable forgottenRunnable;
    private ProgressDialog progressDialog = null;
    /**
     * Runs on the UI thread; onClick assigns progressDialog in the same UI-thread call that starts
     * the request, so the dialog is set before this posted runnable can run, and any exception
     * here is ignored.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch(Exception ex){};
        }
    };

    /**
     * Runs on the background thread started in onClick; any exception is caught below, so the
     * progress dialog is still dismissed.
     */
    static void requestPasswordReset(LoginForgottenPassword forgottenPassword){
        cmApp app = (cmApp) forgottenPassword.getApplication();
        try {
            EditText email = (EditText) forgottenPassword.findViewById(R.id.email);
            String emailAddress = email.getText().toString();
            ServiceConnect connect = new ServiceConnect();
            Document doc = DocumentHelper.createDocument();
            Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
            QName qName = new QName("forgottenPassword", ns);
            Element root = doc.addElement(qName);

            //region Create DOM for connecting
            if(app.personId != null && !app.personId.equals("")){
                NetworkHelper.createdom4jElementWithContent(root,"personId",app.personId);
            } else{
                NetworkHelper.createdom4jElementWithContent(root,"personId","");
            }

            NetworkHelper.createdom4jElementWithContent(root,"orgCode",cmApp.getOrgCode(app));
            NetworkHelper.createdom4jElementWithContent(root,"orgMobilePassword",cmApp.getOrgPassword(app));
            NetworkHelper.createdom4jElementWithContent(root,"roleCode",app.defaults.getProperty("roleCode"));
            NetworkHelper.createdom4jElementWithContent(root,"emailAddress", emailAddress);
            //endregion

            connect.app = app;
            connect.dom4jpayload = doc;
            connect.url = app.defaults.getProperty("baseURL") + "/forgottenPassword";

            HashMap<String, Object> result = connect.callService();

            // Fault and return status are checked separately, so one response can show both
            // dialogs.
            if(result.get("faultstring") != null)
            {
                forgottenPassword.runOnUiThread(new ShowFaultDialog(forgottenPassword,result));
            }

            if(result.get("returnStatus") != null)
            {
                // Type "E" shows the server's error, "S" confirms the email was sent, and any
                // other type shows nothing; a missing type throws here and falls to the catch.
                if (((HashMap) result.get("returnStatus")).get("type").equals("E")) {
                    forgottenPassword.runOnUiThread(new ShowReturnStatusDialog(forgottenPassword,result));

                } else if (((HashMap) result.get("returnStatus")).get("type").equals("S")){
                    forgottenPassword.runOnUiThread(new ShowPasswordSentDialog(forgottenPassword));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        forgottenPassword.runOnUiThread(forgottenPassword.dismissRunnable);
    }

    @Override
    public void onClick(View v)
    {
        // The tag is compared by reference; it matches because onCreate sets the same string
        // literal, which Java interns.
        if (v.getTag()=="FORGOTTEN")
        {

            EditText email = (EditText) findViewById(R.id.email);
            String emailStr= email.getText().toString();
            // An empty email shows the error dialog and sends no request.
            if (emailStr != null && !emailStr.equals("")) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(email.getApplicationWindowToken(), 0);

                if(NetworkHelper.isNetworkConnected(this)) {
                    forgottenRunnable = new Runnable() {
                        public void run() {
                            requestPasswordReset(LoginForgottenPassword.this);
                        }
                    };
                    // The thread is started before the dialog is shown; its result dialogs and
                    // dismissal are posted back to the UI thread.
                    new Thread(null, forgottenRunnable, "MagentoBackground").start();
                    // The dialog's context is cmApp.currentActivity, which onResume sets to this
                    // screen.
                    progressDialog = ProgressDialog.show(cmApp.currentActivity, DataHelper.getDatabaseString(this,R.string.lp_pleaseWait), DataHelper.getDatabaseString(this,R.string.lp_loading), true);
                }else{
                    //Do stuff if the network isn't connected
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    String message = DataHelper.getDatabaseString(getString(R.string.lp_mustBe_connected_toInternet));
                    builder.setMessage(message)
                            .setPositiveButton(getString(R.string.generic_ok), null)
                            .show();
                }

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String message = getString(R.string.login_forgotten_password_error);
                builder.setMessage(message)
                        .setPositiveButton(getString(R.string.generic_ok), null)
                        .show();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_forgotpass);

        getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_forgotten_password)));
        ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
        EditText email = (EditText) findViewById(R.id.email);
        email.setHint(DataHelper.getDatabaseString(getString(R.string.lp_email)));
        Button forgotten = (Button)findViewById(R.id.forgotten);
        forgotten.setText(DataHelper.getDatabaseString(getString(R.string.lp_recover_my_account)));
        // The tag is what onClick checks to recognise this button.
        forgotten.setTag("FORGOTTEN");
        forgotten.setOnClickListener(this);
        TextView instructionsTV = (TextView) findViewById(R.id.tvForgotPassword);
        instructionsTV.setText(DataHelper.getDatabaseString(getString(R.string.lp_provideSignedUpEmail_forSendingFurtherIntructions)));
    }

    @Override
    public void onResume() {

        super.onResume();
        // Makes this activity the one the progress dialog in onClick is attached to.
        cmApp.currentActivity=this;
    }
}
