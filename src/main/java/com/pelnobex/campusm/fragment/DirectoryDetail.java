/*
 * Shows the detail screen for one directory entry, taken from the map the application object holds
 * in dirPass, and lets the user act on it. onCreateView first rewrites the entry's address, phone
 * and email values in that map into lists, then builds a name header, a position line and up to
 * three cards in cardHolder, one each for addresses, phones and emails. addToContacts reads those
 * lists to fill a contacts insert intent, so it depends on onCreateView having run first; the
 * options menu action and onClick both lead to it. manageCall, manageMap and manageSendEmail log
 * an insight hit and hand one value to a dialer, map or mail activity. createPersonView,
 * createButton and the inner list adapter build alternative row views from the same entry map.
 */
package com.pelnobex.campusm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DirectoryDetail extends Fragment
{

  private View                    rootView;
  private cmApp                   app;
  /**
   * The same map object as app.dirPass, since it is assigned rather than copied, so the list
   * rewriting in onCreateView also changes the shared map.
   */
  private HashMap<String, Object> contactDetails;
  /**
   * Container in the fragment layout that receives the address, phone and email cards, each only
   * when it has at least one row.
   */
  private LinearLayout            cardHolder;
  /**
   * Inflater handed to onCreateView and kept for the card inflation there; createButton and
   * createPersonView get their own from the activity's system service instead.
   */
  private LayoutInflater          inflater;

  /**
   * Fragment subclasses need a public no-argument constructor so the framework can re-create them;
   * the entry data comes from the application object, not from arguments.
   */
  public DirectoryDetail()
  {

  }

  /**
   * Builds an ACTION_INSERT intent for a new contact, filling name, job, organisation, up to three
   * phones, up to three emails and one postal address, then starts the contacts editor. The phone,
   * email and address values must already be ArrayLists, which onCreateView guarantees; otherwise
   * a cast or null fails and the catch below swallows it, so nothing is launched.
   */
  private void addToContacts(HashMap<String, Object> contactDetails)
  {
    try
    {
      Intent contactIntent = new Intent(Intent.ACTION_INSERT);
      contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

      // Add the name
      String name = contactDetails.containsKey("title") ? (String) contactDetails.get("title") : "";
      // Parts are joined with single spaces and a part is skipped only when its key is missing,
      // e.g. title "Dr", firstName "Alex", lastName "Grey" gives "Dr Alex Grey"; with no title the
      // first name starts the string. Empty values are not filtered here, so title "Dr" with
      // firstName "" gives "Dr ".
      if (contactDetails.containsKey("firstName"))
        if (!name.equals(""))
          name = name + " " + contactDetails.get("firstName");
        else
          name = (String) contactDetails.get("firstName");
      if (contactDetails.containsKey("lastName"))
        if (!name.equals(""))
          name = name + " " + contactDetails.get("lastName");
        else
          name = (String) contactDetails.get("lastName");
      contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);

      // Add the job title
      if (contactDetails.containsKey("jobTitle"))
        contactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, (String) contactDetails.get("jobTitle"));

      // Add the company
      if (contactDetails.containsKey("company"))
      {
        // When both company and department exist the department goes into the notes; without a
        // company the department fills the company field instead.
        contactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, (String) contactDetails.get("company"));
        if (contactDetails.containsKey("dept"))
          contactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, (String) contactDetails.get("dept"));
      }
      else
      {
        if (contactDetails.containsKey("dept"))
          contactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, (String) contactDetails.get("dept"));
      }

      // Add the phone numbers
      String counterName, phoneNo;
      // The list is fetched and cast again on every pass; a list holding only the {"empty":"Y"}
      // placeholder adds no phone extras.
      for (int i = 0; i < ((ArrayList<HashMap<String, String>>) contactDetails.get("phoneContacts")).size(); i++)
      {
        HashMap<String, String> thisContact = ((ArrayList<HashMap<String, String>>) contactDetails.get("phoneContacts")).get(i);
        if (!thisContact.containsKey("empty"))
        {
          // The slot follows the list index, not the count of entries used, so if entry 0 is the
          // placeholder entry 1 still takes the secondary slot. Indexes 2 and above all share the
          // tertiary keys, so only the last of them stays in the intent.
          if (i == 0)
          {
            counterName = ContactsContract.Intents.Insert.PHONE;
            phoneNo = ContactsContract.Intents.Insert.PHONE_TYPE;
          }
          else if (i == 1)
          {
            counterName = ContactsContract.Intents.Insert.SECONDARY_PHONE;
            phoneNo = ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE;
          }
          else
          {
            counterName = ContactsContract.Intents.Insert.TERTIARY_PHONE;
            phoneNo = ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE;
          }
          contactIntent.putExtra(counterName, thisContact.get("telNo"));
          if (i == 0)
          {
            // The primary flag is set only for the number at index 0.
            contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_ISPRIMARY, ContactsContract.Intents.Insert.PHONE_ISPRIMARY);
          }
          if (thisContact.containsKey("type"))
          {
            // Only the exact spellings Work, work, WORK and Home, home, HOME match; any other
            // value such as "Mobile" or "wOrk", or a missing type, is stored as TYPE_OTHER.
            if (thisContact.get("type").equals("Work") || thisContact.get("type").equals("work") || thisContact.get("type").equals("WORK"))
              contactIntent.putExtra(phoneNo, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            else if (thisContact.get("type").equals("Home") || thisContact.get("type").equals("home") || thisContact.get("type").equals("HOME"))
              contactIntent.putExtra(phoneNo, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
            else
              contactIntent.putExtra(phoneNo, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
          }
          else
            contactIntent.putExtra(phoneNo, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
        }
      }

      // Add the email addresses
      for (int i = 0; i < ((ArrayList<HashMap<String, String>>) contactDetails.get("emailContacts")).size(); i++)
      {
        HashMap<String, String> thisContact = ((ArrayList<HashMap<String, String>>) contactDetails.get("emailContacts")).get(i);
        if (!thisContact.containsKey("empty"))
        {
          if (i == 0)
          {
            counterName = ContactsContract.Intents.Insert.EMAIL;
            phoneNo = ContactsContract.Intents.Insert.EMAIL_TYPE;
          }
          else if (i == 1)
          {
            counterName = ContactsContract.Intents.Insert.SECONDARY_EMAIL;
            phoneNo = ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE;
          }
          else
          {
            counterName = ContactsContract.Intents.Insert.TERTIARY_EMAIL;
            phoneNo = ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE;
          }
          // Emails follow the same index-to-slot rule as phones: index 0 primary, 1 secondary, 2
          // and above tertiary.
          contactIntent.putExtra(counterName, thisContact.get("emailAddress"));
          if (thisContact.containsKey("type"))
          {
            if (thisContact.get("type").equals("Work") || thisContact.get("type").equals("work") || thisContact.get("type").equals("WORK"))
              contactIntent.putExtra(phoneNo, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            else if (thisContact.get("type").equals("Home") || thisContact.get("type").equals("home") || thisContact.get("type").equals("HOME"))
              contactIntent.putExtra(phoneNo, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
            else
              contactIntent.putExtra(phoneNo, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
          }
          else
            contactIntent.putExtra(phoneNo, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
        }
      }

      // Add the addresses
      if (((ArrayList<HashMap<String, String>>) contactDetails.get("addressContacts")).size() > 0)
      {
        // The insert intent has a single postal slot, so only the first address entry is used and
        // the rest are ignored.
        HashMap<String, String> thisContact = ((ArrayList<HashMap<String, String>>) contactDetails.get("addressContacts")).get(0);
        if (!thisContact.containsKey("empty"))
        {
          contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, (String) thisContact.get("address"));
          if (thisContact.containsKey("type"))
          {
            if (thisContact.get("type").equals("Work") || thisContact.get("type").equals("work") || thisContact.get("type").equals("WORK"))
              contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            else if (thisContact.get("type").equals("Home") || thisContact.get("type").equals("home") || thisContact.get("type").equals("HOME"))
              contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
            else
              contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
          }
          else
            contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
        }
      }
      // The contacts editor reports back with request code 100 to this fragment's activity result
      // callback.
      startActivityForResult(contactIntent, 100);
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
    }
  }

  /**
   * Inflates the add-to-contacts row and tags its button "ADD", which is the tag onClick checks
   * before calling addToContacts.
   */
  public View createButton()
  {
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // inflate the layout
    View returnable = inflater.inflate(R.layout.listitem_directory_add_contact, null);

    Button addContact = (Button) returnable.findViewById(R.id.addcontact);
    // button
    if (addContact != null)
    {
      addContact.setTag("ADD");
      addContact.setText(DataHelper.getDatabaseString(getString(R.string.lp_addToContacts)));
    }
    return returnable;
  }

  /**
   * Builds a person row: the name line uses the same title, first and last order as the header but
   * skips empty values, and any non-empty jobTitle, company and dept are stacked beneath it as
   * added TextViews.
   */
  public View createPersonView()
  {
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // inflate the layout
    View returnable = inflater.inflate(R.layout.listitem_directoryperson, null);
    RelativeLayout mainlayout = (RelativeLayout) returnable.findViewById(R.id.mainlayout);
    // Add the person name
    TextView person = (TextView) returnable.findViewById(R.id.personname);
    if (person != null)
    {
      String name = contactDetails.containsKey("title") && !contactDetails.get("title").equals("") ? (String) contactDetails.get("title") : "";
      if (contactDetails.containsKey("firstName") && !contactDetails.get("firstName").equals(""))
        if (name.equals(""))
          name = (String) contactDetails.get("firstName");
        else
          name = new StringBuilder().append(name).append(" ").append(contactDetails.get("firstName")).toString();
      if (contactDetails.containsKey("lastName") && !contactDetails.get("lastName").equals(""))
        if (name.equals(""))
          name = (String) contactDetails.get("lastName");
        else
          name = new StringBuilder().append(name).append(" ").append(contactDetails.get("lastName")).toString();
      person.setTextColor(Color.BLACK);
      person.setText(name);
    }
    // The id is set again so the first detail line below can anchor to it through its BELOW rule.
    person.setId(R.id.personname);

    // Add the details
    String[] itemsToAdd = { "jobTitle", "company", "dept" };
    ArrayList<String> requiredItems = new ArrayList<String>();
    for (int i = 0; i < itemsToAdd.length; i++)
    {
      if (contactDetails.containsKey(itemsToAdd[i]))
        if (!contactDetails.get(itemsToAdd[i]).equals(""))
          requiredItems.add(itemsToAdd[i]);
    }
    // Each detail line is placed below the previous one
    int prevID = person.getId();
    for (int i = 0; i < requiredItems.size(); i++)
    {
      TextView text = new TextView(getActivity());
      text.setText((String) contactDetails.get(requiredItems.get(i)));
      text.setTextSize(18);
      // Ids start at 10 so each line can be referenced by the next; e.g. with jobTitle and dept
      // present, the jobTitle view gets id 10 below personname and the dept view gets id 11 below
      // id 10.
      text.setId(i + 10);
      text.setTextColor(Color.BLACK);
      RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      layout.addRule(RelativeLayout.BELOW, prevID);
      // Each detail line gets a left margin of 10 and a bottom margin of 10.
      layout.setMargins(10, 0, 0, 10);
      mainlayout.addView(text, layout);
      prevID = text.getId();
    }
    returnable.setPadding(0, 0, 0, 15);
    return returnable;
  }

  /**
   * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
   * The number is put into the tel: URI without encoding.
   */
  public void manageCall(String phoneNo)
  {
    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DirectoryPhone");

    String uri = "tel:" + phoneNo;
    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
  }

  public void manageMap(String map)
  {
    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DirectoryMap");
    
    try
    {
      // URLEncoder turns the address text into a query value, and its checked encoding exception
      // is one reason for the try block; a failure to start the map activity is caught and logged
      // as well.
      String uri = "https://www.google.com/maps/search/?api=1&query=" + URLEncoder.encode(map, "utf-8");
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
    }

  }

  /**
   * Opens a chooser-free send intent with the address prefilled; if no app handles text/plain
   * sends, the ActivityNotFoundException is logged and nothing else happens.
   */
  public void manageSendEmail(String recipent)
  {
    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DirectoryEmail");
    
    Intent emailIntent;
    emailIntent = new Intent(Intent.ACTION_SEND);
    // EXTRA_EMAIL needs a String array even for a single recipient.
    emailIntent.setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[] { recipent });
    try {
      startActivity(emailIntent);
    } catch (android.content.ActivityNotFoundException e) { e.printStackTrace(); }
  }

  /**
   * Reacts only to the view tagged "ADD" by createButton; other clicks are ignored.
   */
  public void onClick(View v)
  {
    if (v.getTag() == "ADD")
      addToContacts(contactDetails);
  }

  /**
   * Only called because onCreateView sets setHasOptionsMenu(true).
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Inflate the menu items for use in the action bar
    inflater.inflate(R.menu.directory_details, menu);
    MenuItem action_settings = menu.findItem(R.id.action_add_contact);
    // The listener returns true, so it consumes the add-contact click itself;
    // onOptionsItemSelected handles the same id and likewise calls addToContacts.
    action_settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item)
      {

        addToContacts(contactDetails);
        return true;
      }
    });
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    // Inflated without a parent, so root layout params from the XML are not applied against a
    // container.
    rootView = inflater.inflate(R.layout.fragment_directory_details, null);
    this.inflater = inflater;
    this.app = (cmApp) getActivity().getApplication();
    cardHolder = (LinearLayout) rootView.findViewById(R.id.llCardHolder);
    ArrayList<HashMap<String, String>> contacts;
    // Rewrites each of addressContacts, phoneContacts and emailContacts into an ArrayList of
    // string maps. A HashMap value is taken to hold one entry under addressContact, phoneContact
    // or emailContact and is wrapped into a one-element list; an ArrayList is left as is; a
    // missing key or any other type becomes a list holding one {"empty":"Y"} placeholder.
    contactDetails = app.dirPass;
    setHasOptionsMenu(true);
    
    if (contactDetails.containsKey("addressContacts"))
    {
      if (contactDetails.get("addressContacts") instanceof HashMap)
      {
        contacts = new ArrayList<HashMap<String, String>>();
        // If the nested key is absent this wraps a null, and later code that reads the list
        // expects map entries.
        contacts.add((HashMap<String, String>) ((HashMap<String, HashMap<String, String>>) contactDetails.get("addressContacts")).get("addressContact"));
        contactDetails.put("addressContacts", contacts);
      }
      else if (contactDetails.get("addressContacts") instanceof ArrayList)
      {
        // We're ok
      }
      else
      {
        contacts = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> addressContact = new HashMap<String, String>();
        addressContact.put("empty", "Y");
        contacts.add(addressContact);
        contactDetails.put("addressContacts", contacts);
      }
    }
    else
    {
      contacts = new ArrayList<HashMap<String, String>>();
      HashMap<String, String> addressContact = new HashMap<String, String>();
      addressContact.put("empty", "Y");
      contacts.add(addressContact);
      contactDetails.put("addressContacts", contacts);
    }

    if (contactDetails.containsKey("phoneContacts"))
    {
      if (contactDetails.get("phoneContacts") instanceof HashMap)
      {
        contacts = new ArrayList<HashMap<String, String>>();
        contacts.add((HashMap<String, String>) ((HashMap<String, HashMap<String, String>>) contactDetails.get("phoneContacts")).get("phoneContact"));
        contactDetails.put("phoneContacts", contacts);
      }
      else if (contactDetails.get("phoneContacts") instanceof ArrayList)
      {
        // We're ok
      }
      else
      {
        contacts = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> addressContact = new HashMap<String, String>();
        addressContact.put("empty", "Y");
        contacts.add(addressContact);
        contactDetails.put("phoneContacts", contacts);
      }
    }
    else
    {
      contacts = new ArrayList<HashMap<String, String>>();
      HashMap<String, String> addressContact = new HashMap<String, String>();
      addressContact.put("empty", "Y");
      contacts.add(addressContact);
      contactDetails.put("phoneContacts", contacts);
    }

    if (contactDetails.containsKey("emailContacts"))
    {
      if (contactDetails.get("emailContacts") instanceof HashMap)
      {
        contacts = new ArrayList<HashMap<String, String>>();
        contacts.add((HashMap<String, String>) ((HashMap<String, HashMap<String, String>>) contactDetails.get("emailContacts")).get("emailContact"));
        contactDetails.put("emailContacts", contacts);
      }
      else if (contactDetails.get("emailContacts") instanceof ArrayList)
      {
        // We're ok
      }
      else
      {
        contacts = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> addressContact = new HashMap<String, String>();
        addressContact.put("empty", "Y");
        contacts.add(addressContact);
        contactDetails.put("emailContacts", contacts);

      }
    }
    else
    {
      contacts = new ArrayList<HashMap<String, String>>();
      HashMap<String, String> addressContact = new HashMap<String, String>();
      addressContact.put("empty", "Y");
      contacts.add(addressContact);
      contactDetails.put("emailContacts", contacts);

    }

    // First set up the header.
    String heading = "";
    // The title carries a trailing space and the last name a leading one, e.g. "Dr" + "Alex" +
    // "Grey" gives "Dr Alex Grey"; with only a last name the heading is " Grey".
    if (contactDetails.containsKey("title") && !contactDetails.get("title").equals(""))
      heading += new StringBuilder().append(contactDetails.get("title")).append(" ").toString();
    if (contactDetails.containsKey("firstName") && !contactDetails.get("firstName").equals(""))
      heading += new StringBuilder().append(contactDetails.get("firstName")).toString();
    if (contactDetails.containsKey("lastName") && !contactDetails.get("lastName").equals(""))
      heading = new StringBuilder().append(heading).append(" ").append(contactDetails.get("lastName")).toString();
    
    Dbg.d("Directory:Details setupHeading", new StringBuilder().append("Sending a hit to insight with this hit type:").append(cmApp.INSIGHT_HIT_PAGE)
        .append("and desc: ").append(heading).toString());
    
    // The person's heading is sent as the page description of the insight hit.
    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, heading);
    
    ((TextView) rootView.findViewById(R.id.tvContactName)).setText(heading);

    heading = "";
    String pre = "";

    // The separator is only set once a job title exists, e.g. "Lecturer" and "Physics" give
    // "LECTURER, PHYSICS", while a department alone gives "PHYSICS".
    if (contactDetails.containsKey("jobTitle") && !contactDetails.get("jobTitle").equals(""))
    {
      heading = new StringBuilder().append(contactDetails.get("jobTitle")).toString();
      pre = ", ";
    }

    if (contactDetails.containsKey("dept") && !contactDetails.get("dept").equals(""))
      heading = new StringBuilder().append(heading).append(pre).append(contactDetails.get("dept")).toString();

    // A fixed locale keeps the upper-casing from following device-specific rules such as the
    // Turkish dotted and dotless i.
    heading = heading.toUpperCase(Locale.UK);
    ((TextView) rootView.findViewById(R.id.tvContactPosition)).setText(heading);

    // Now we do the address details.  Multiple addresses are on the same card.
    View card = this.inflater.inflate(R.layout.include_cardcommon, null);  // This is
    // the card.
    boolean addedThisCard = false;  // We don't add the card until we know there is something on it.
    // All addresses share one card. The placeholder entry has no "address" key, so a list holding
    // only the placeholder leaves the card unused and it is never added.
    ArrayList<HashMap<String, String>> locationList = (ArrayList<HashMap<String, String>>) contactDetails.get("addressContacts");
    for (int i = 0; i < locationList.size(); i++)
    {
      HashMap<String, String> thisLocation = locationList.get(i);
      if (thisLocation.containsKey("address"))
      {
        String address = (String) thisLocation.get("address");
        // A non-empty type is appended in parentheses, e.g. the address followed by " (Work)".
        if (thisLocation.containsKey("type") && !thisLocation.get("type").equals(""))
          address = new StringBuilder().append(address).append(" (").append(thisLocation.get("type")).append(")").toString();
        addedThisCard = true;
        // Each address row gets its own map button whose listener is built with this fragment and
        // the row's entry map.
        LinearLayout mapItem = (LinearLayout) this.inflater.inflate(R.layout.carditem_location, null);
        ((TextView) mapItem.findViewById(R.id.tvTitle)).setText(address);
        ((LinearLayout) card.findViewById(R.id.llCard)).addView(mapItem);
        ((ImageButton) mapItem.findViewById(R.id.ibMap)).setOnClickListener(new DirectoryDetailMapClickListener(this, thisLocation));
      }
    }

    if (addedThisCard)
      cardHolder.addView(card);

    // Now the phone numbers.  All on the same card.
    card = this.inflater.inflate(R.layout.include_cardcommon, null); // This is
    // the card.
    addedThisCard = false;
    // Phones follow the address pattern: one shared card, rows only for entries with a "telNo"
    // key, and the card added only if a row was made.
    ArrayList<HashMap<String, String>> phoneList = (ArrayList<HashMap<String, String>>) contactDetails.get("phoneContacts");
    for (int i = 0; i < phoneList.size(); i++)
    {
      HashMap<String, String> thisPhone = phoneList.get(i);
      if (thisPhone.containsKey("telNo"))
      {
        String numberToDisplay = (String) thisPhone.get("telNo");
        if (thisPhone.containsKey("type") && !thisPhone.get("type").equals(""))
          numberToDisplay = new StringBuilder().append(numberToDisplay).append(" (").append(thisPhone.get("type")).append(")").toString();
        addedThisCard = true;
        LinearLayout phoneItem = (LinearLayout) this.inflater.inflate(R.layout.carditem_generic, null);
        ((ImageView) phoneItem.findViewById(R.id.ivIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_phone));
        ((TextView) phoneItem.findViewById(R.id.tvTitle)).setText(numberToDisplay);
        // The whole row is the click target, and its listener gets this fragment and the phone
        // entry map.
        phoneItem.setClickable(true);
        ((LinearLayout) card.findViewById(R.id.llCard)).addView(phoneItem);
        phoneItem.setOnClickListener(new CallClickListener(this, thisPhone));
      }
    }

    if (addedThisCard)
      cardHolder.addView(card);

    // Now the emails.  Again, all on the same card.
    card = this.inflater.inflate(R.layout.include_cardcommon, null); // This is
    // the card.
    addedThisCard = false;
    // Unlike phones and addresses, the email type is appended whenever the key exists, so an empty
    // type shows as empty parentheses.
    ArrayList<HashMap<String, String>> emailList = (ArrayList<HashMap<String, String>>) contactDetails.get("emailContacts");
    for (int i = 0; i < emailList.size(); i++)
    {
      HashMap<String, String> thisEmail = emailList.get(i);
      if (thisEmail.containsKey("emailAddress"))
      {
        String emailToDisplay = (String) thisEmail.get("emailAddress");
        if (thisEmail.containsKey("type"))
          emailToDisplay = new StringBuilder().append(emailToDisplay).append(" (").append(thisEmail.get("type")).append(")").toString();
        addedThisCard = true;
        LinearLayout emailItem = (LinearLayout) this.inflater.inflate(R.layout.carditem_generic, null);
        ((ImageView) emailItem.findViewById(R.id.ivIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_email));
        ((TextView) emailItem.findViewById(R.id.tvTitle)).setText(emailToDisplay);
        emailItem.setClickable(true);
        // The listener is attached before the row joins the card; the order does not matter for
        // the click.
        emailItem.setOnClickListener(new EmailClickListener(this, thisEmail));
        ((LinearLayout) card.findViewById(R.id.llCard)).addView(emailItem);
      }
    }

    if (addedThisCard)
      cardHolder.addView(card);

    return rootView;

  }

  /**
   * Handles the add-contact action for menu paths that reach the fragment; any other item goes to
   * the default handling.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.action_add_contact:
        addToContacts(contactDetails);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Adapter for a list of entry maps that shows a type label and a value per row; it is an inner
   * class so it can read string resources through the enclosing fragment.
   */
  public class DirectoryDetailListAdapter extends ArrayAdapter<Object>
  {

    private Activity                activity;
    private ArrayList<Object>       items;
    private LayoutInflater          inflater = null;
    public ImageLoader       imageLoader;

    /**
     * Items are typed Object but getView casts each one to a string map, so only such maps may be
     * placed in the list.
     */
    public DirectoryDetailListAdapter(Context context, int textViewResourceId, Activity activity, ArrayList<Object> items)
    {
      super(context, textViewResourceId, items);

      this.items = items;
      this.activity = activity;

      // The inflater comes from the passed activity, which must not be null.
      inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View v = convertView;
      // A recycled row view is reused as is and only its two texts are overwritten.
      if (convertView == null)
      {
        v = inflater.inflate(R.layout.listitem_directorydetail, null);
      }

      HashMap<String, String> thisObject = (HashMap<String, String>) items.get(position);
      if (thisObject != null)
      {
        TextView tvType = (TextView) v.findViewById(R.id.type);
        TextView tvAddress = (TextView) v.findViewById(R.id.item);
        // The {"empty":"Y"} placeholder made by onCreateView shows the "none to display" label
        // from DataHelper.getDatabaseString with a blank value.
        if (thisObject.containsKey("empty"))
        {
          tvType.setText(DataHelper.getDatabaseString(DirectoryDetail.this.getString(R.string.lp_noneToDisplay)));
          tvAddress.setText("");
        }
        else
        {
          tvType.setText((String) thisObject.get("type"));
          // The checks run in order, so if a map holds several of these keys the email address
          // wins, then the phone number, then the address.
          if (thisObject.containsKey("address"))
          {
            tvAddress.setText((String) thisObject.get("address"));
          }
          if (thisObject.containsKey("telNo"))
          {
            tvAddress.setText((String) thisObject.get("telNo"));
          }
          if (thisObject.containsKey("emailAddress"))
          {
            tvAddress.setText((String) thisObject.get("emailAddress"));
          }
        }

      }
      return v;

    }

  }

}
