/*
 * Lets the user choose miles or kilometers and sends the choice to the server. The starting
 * selection comes from app.defaults, and each radio click calls sendService. sendService starts a
 * worker thread that builds an updateDistanceSetting XML request with dom4j and sends it through
 * ServiceConnect. The worker hands every UI step back through a Handler made on the UI thread:
 * fault, error or success runnables, a reset of the buttons on exception, and finally dismissal of
 * the progress dialog. The worker and those runnables share the setting, handler and
 * progressDialog fields.
 */
package com.pelnobex.campusm.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

public class SettingsDistance extends Fragment
{
  /**
   * Shared between the UI thread and the worker: sendService sets setting, handler and
   * progressDialog before starting the thread, and the worker reads setting and posts to handler.
   */
  cmApp           app;
  ProgressDialog  progressDialog;
  Handler         handler;
  String          setting;
  private Runnable updateTask;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    View rootView = inflater.inflate(R.layout.fragment_settings_distance, null);

    app = (cmApp)getActivity().getApplication();

    TextView Title = (TextView)rootView.findViewById(R.id.tvSettingDistanceTitle);
    Title.setText(DataHelper.getDatabaseString(getString(R.string.lp_selectDistanceUnit)));

    RadioGroup selectionView = (RadioGroup)rootView.findViewById(R.id.rg_distance_unit);

    // A missing distanceSetting returns its default, which contains distanceUnit and so triggers
    // the fallback below; if distanceUnit is missing too, the result is Miles and the miles button
    // is checked.
    String distanceSetting = app.defaults.getProperty("distanceSetting", "distanceUnit");
    if(distanceSetting.contains("distanceUnit"))
    {
      distanceSetting = app.defaults.getProperty("distanceUnit", "Miles");
    }

    // Only a case-insensitive match of kilometers selects the kilometers button; any other value
    // selects miles.
    if(distanceSetting.equalsIgnoreCase("kilometers")) selectionView.check(R.id.rb_disntance_metres);
    else selectionView.check(R.id.rb_distance_miles);

    selectionView.getCheckedRadioButtonId();

    RadioButton miles = (RadioButton)rootView.findViewById(R.id.rb_distance_miles);
    miles.setText(DataHelper.getDatabaseString(getString(R.string.lp_Miles)));
    // The radio button is already checked when onClick fires; the click only starts the server
    // update.
    miles.setOnClickListener(new RadioButton.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        sendService(R.id.rb_distance_miles);
      }
    });

    RadioButton metres = (RadioButton)rootView.findViewById(R.id.rb_disntance_metres);
    metres.setText(DataHelper.getDatabaseString(getString(R.string.lp_kilometers)));
    metres.setOnClickListener(new RadioButton.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        sendService(R.id.rb_disntance_metres);
      }
    });

    return rootView;
  }

  public void sendService(int selectedId)
  {
    // Cleared first, so an id that matches neither button leaves it null and nothing is sent.
    setting = null;

    if(selectedId == R.id.rb_disntance_metres) setting = "Kilometers";

    else if(selectedId == R.id.rb_distance_miles) setting = "Miles";

    if(setting != null)
    {
      // Created on the calling UI thread, so runnables the worker posts run on that thread's
      // looper.
      handler = new Handler();
      // The indeterminate dialog is open before the worker starts; the final post of the worker
      // dismisses it.
      progressDialog = ProgressDialog.show(getActivity(), DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_updating)), true);

      updateTask = new Runnable()
      {
        public void run()
        {

          // The worker reads the field when it runs, not when the click happened.
          String word    = setting;

          try
          {
            String _uid = app.personId;
            String _profileId = app.profileId;

            ServiceConnect conn = new ServiceConnect();

            //create dom4j object for indicating services to call
            org.dom4j.Document servicePayload = org.dom4j.DocumentHelper.createDocument();

            //dom4j version of namespace object for parent node
            org.dom4j.Namespace ns = new org.dom4j.Namespace("", "http://campusm.gw.com/campusm");
            //lets add the service name bound to namespace
            org.dom4j.Element serviceo = servicePayload.addElement(new org.dom4j.QName("updateDistanceSetting", ns));
            //add request parameters
            NetworkHelper.createdom4jElementWithContent(serviceo, "personId", app.personId);
            NetworkHelper.createdom4jElementWithContent(serviceo, "password", app.password);
            NetworkHelper.createdom4jElementWithContent(serviceo, "profileId", _profileId);
            // The unit is sent as the exact string chosen above, Miles or Kilometers.
            NetworkHelper.createdom4jElementWithContent(serviceo, "setting", word);

            conn.app = app;
            conn.dom4jpayload = servicePayload;
            // The endpoint is the configured baseURL with the service name appended.
            conn.url = app.defaults.getProperty("baseURL") + "/updateDistanceSetting";
            HashMap<String, Object> settingsData = conn.callService();

            // The fault check and the returnStatus check are independent, so one response can post
            // both a fault dialog and a status runnable.
            if(settingsData.get("faultstring") != null)
            {
              handler.post(new SettingsDistanceFaultDialog(SettingsDistance.this,settingsData));
            }

            if(settingsData.get("returnStatus") != null)
            {

              // Type E posts the error dialog and type S posts the save runnable; any other type
              // posts nothing except the final dismissal.
              if(((HashMap)settingsData.get("returnStatus")).get("type").equals("E"))
              {
                handler.post(new SettingsDistanceErrorDialog(SettingsDistance.this,settingsData));
              }
              else if(((HashMap)settingsData.get("returnStatus")).get("type").equals("S"))
              {
                handler.post(new SettingsDistanceSaveRunnable(SettingsDistance.this));
              }
            }
          }
          catch(Exception e)
          {
            // Any exception from building, sending or reading the response lands here, including a
            // missing type inside returnStatus.
            e.printStackTrace();
            // Nothing was sent or saved, so the buttons go back to the stored unit.
            handler.post(new Runnable()
            {
              public void run()
              {
                View rootView = getView();
                // The view is null if the fragment's view was destroyed while the request ran,
                // leaving nothing to reset.
                if(rootView == null) return;
                // Same fallback chain as in onCreateView, so the buttons match what that method
                // would show.
                String saved = app.defaults.getProperty("distanceSetting", "distanceUnit");
                if(saved.contains("distanceUnit")) saved = app.defaults.getProperty("distanceUnit", "Miles");
                RadioGroup selectionView = (RadioGroup)rootView.findViewById(R.id.rg_distance_unit);
                if(saved.equalsIgnoreCase("kilometers")) selectionView.check(R.id.rb_disntance_metres);
                else selectionView.check(R.id.rb_distance_miles);
              }
            });
          }

          // Posted last on every path; Handler runs posts in order, so the dialogs and save
          // runnables queued above run before the dismissal.
          handler.post(new SettingsDistanceDismissProgress(SettingsDistance.this));

        }
      };
      // The network call runs off the main thread; results come back only through handler.
      Thread thread = new Thread(updateTask);
      thread.start();

    }
  }
}
