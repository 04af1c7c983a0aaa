/*
 * Collects user feedback, problem reports or ideas in a dialog and sends them as an XML request to
 * a web service. onCreateView reads the arguments, turns the ordinal in ARG_TYPE into a
 * FeedbackType, and shows or hides the type spinner, problem spinner and rating bar for that mode;
 * for PRESELECT it also pre-fills them. The send button runs submitIfValid, which checks the form,
 * switches to the progress view and starts a new thread with FeedbackSubmitTask. submitFeedback
 * builds a dom4j document whose root name depends on the type, adds user and device fields, and
 * calls ServiceConnect. It reports SOAP faults through the handler and a missing network through
 * runOnUiThread.
 */
package com.pelnobex.campusm.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.FeedbackType;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

@SuppressLint("NewApi")
public class FeedbackDialog extends DialogFragment
{
	/**
	 * Values of the type spinner items, equal to their positions in the list from
	 * buildFeedbackTypes. They are also sent as appOrPage "A" or "P" and decide which category
	 * list a problem index refers to.
	 */
	public static final int FEEDBACK_APP = 0;
	public static final int FEEDBACK_PAGE = 1;
	public static final String ARG_TYPE = "feedbackType";
	public static final String ARG_TITLE = "feedbackTitle";
	public static final String ARG_PRE_SELECTED_TYPE = "preSelectType";
	public static final String ARG_PRE_SELECTED_OPTION = "preSelectOption";
	public static final String ARG_PRE_SELECTED_COMMENT = "preSetComment";
	
	private LayoutInflater inflater;
	private cmApp app;
	private Button sendButton;
	private Button cancelButton;
	Spinner typeSpinner;
	Spinner problemSpinner;
	View rootView;
	
	private RatingBar ratingBar;
	private EditText commentsInput;
	
	/**
	 * Despite the name, after loadProblemCategories this holds the app-level problem categories,
	 * and problemItems holds the page-level ones. Both are filled only for ERROR and PRESELECT.
	 */
	private ArrayList<ChoiceItem> typeItems = new ArrayList<ChoiceItem>();
	private ArrayList<ChoiceItem> problemItems = new ArrayList<ChoiceItem>();
	ChoiceAdapter typeAdapter;
	private ChoiceAdapter problemAdapter;
	
	/**
	 * Stays null when the dialog has no arguments; the rating check in submitIfValid is then
	 * skipped and only a comment is required.
	 */
	FeedbackType feedbackType = null;
	private String preSelectedType;
	private String preSelectedOption;
	private String preSelectedComment;
	
	private AlertDialog alertDialog;
	/**
	 * Created in onCreateView; submitFeedback posts SOAP fault handling through it.
	 */
	Handler handler;
	
	/**
	 * Checks run in order: FEEDBACK needs a rating above zero, then every type needs a non-empty
	 * comment. The first failure shows an alert and nothing is sent, and with no context nothing
	 * is shown or sent.
	 */
	static void submitIfValid(final FeedbackDialog dialog)
	{
		boolean isValid = false;
		Context context = dialog.getContext();
		if (context != null) 
		{
			String stringFormInvalid = DataHelper.getDatabaseString(dialog.getContext(), R.string.lp_form_incomplete);
			String stringPleaseProvideRating = DataHelper.getDatabaseString(dialog.getContext(), R.string.lp_please_provide_a_rating);
			String stringPleaseAddComment = DataHelper.getDatabaseString(dialog.getContext(), R.string.lp_please_add_a_comment);

			if (dialog.feedbackType == FeedbackType.FEEDBACK && dialog.ratingBar.getRating() == 0f) 
			{
				dialog.showAlert(stringFormInvalid, stringPleaseProvideRating);
			} 
			else if (dialog.commentsInput.getText().toString().isEmpty()) 
			{
				dialog.showAlert(stringFormInvalid, stringPleaseAddComment);
			} 
			else 
			{
				isValid = true;
			}
		}

		if (isValid) 
		{
			// Hides the form and shows the progress bar before the thread starts; showAlert
			// switches back.
			dialog.setLoading(true);

			// Casts the host activity to FragmentHolder and sends its action bar title as
			// pageTitle.
			String pageTitle =	((FragmentHolder)(dialog.getActivity())).getSupportActionBar().getTitle().toString();
			final String comments = dialog.commentsInput.getText().toString();
			// The float rating is truncated, so 3.5 stars becomes 3.
			final int rating = (int) (dialog.ratingBar.getRating());

			// The request is made off the UI thread, in a new Thread.
			new Thread(new FeedbackSubmitTask(dialog, pageTitle, comments, rating)).start();
		}
	}
	
	/**
	 * Order matters: the app item lands at position 0 and the page item at 1, matching
	 * FEEDBACK_APP and FEEDBACK_PAGE, which the PRESELECT setup relies on.
	 */
	private ArrayList<ChoiceItem> buildFeedbackTypes() 
	{
		ArrayList<ChoiceItem> list = new ArrayList<ChoiceItem>();
		list.add(new ChoiceItem(DataHelper.getDatabaseString(getString(R.string.lp_feedback_for_App)), FEEDBACK_APP));
		list.add(new ChoiceItem(DataHelper.getDatabaseString(getString(R.string.lp_feedback_for_page)), FEEDBACK_PAGE));
		return list;
	}
	
	/**
	 * Builds and sends one request and returns true only when the service answers without a string
	 * faultstring. pageType selects app or page, and problemIndex indexes the matching category
	 * list; both matter only for FEEDBACK or ERROR.
	 */
	static boolean submitFeedback(FeedbackDialog currentClass,FeedbackType type, String pageTitle, String comments, int rating, int pageType, int problemIndex)
	{
		if (NetworkHelper.isNetworkConnected(currentClass.getActivity())) 
		{
			// Trace: ERROR and PRESELECT give the root submitUserProblem, FEEDBACK gives
			// submitUserFeedback, and IDEAS is overridden below to submitUserIdea. The root name
			// is both the XML root element and the last URL path segment.
			String  methodName = (type == FeedbackType.ERROR ? "submitUserProblem" : "submitUserFeedback"),
					rootName = (type == FeedbackType.PRESELECT ? "submitUserProblem" : methodName);
			
			if(type == FeedbackType.IDEAS) 
			{
				methodName = "submitUserIdea";
				rootName = "submitUserIdea";
			}
			
			try
			{
				ServiceConnect sc = new ServiceConnect();

				Document doc = DocumentHelper.createDocument();
				Namespace namespace = new Namespace("", "http://soap.example/schema");
				QName name = new QName(rootName, namespace);
				Element root = doc.addElement(name);
				currentClass.addUserInfo(root);

				// Only FEEDBACK and ERROR carry appOrPage and pageTitle; PRESELECT and IDEAS send
				// user info and comments only.
				if (type == FeedbackType.FEEDBACK || type == FeedbackType.ERROR) 
				{
					NetworkHelper.createdom4jElementWithContent(root,"appOrPage",(pageType == FEEDBACK_PAGE) ? "P" : "A");
					NetworkHelper.createdom4jElementWithContent(root,"pageTitle",pageTitle);
				}
				// An empty comment is left out of the request.
				if(comments!=null && !comments.equals(""))
					NetworkHelper.createdom4jElementWithContent(root,"comments",comments);

				if (type == FeedbackType.FEEDBACK) {
					// A zero rating is not sent at all.
					if (rating>0)
					{
						NetworkHelper.createdom4jElementWithContent(root,"rating",rating + "");
					}
				}

				if (type == FeedbackType.ERROR) {
					// For an app problem the index goes into typeItems (app categories), otherwise
					// into problemItems. An index past the end throws, which the catch below turns
					// into false.
					NetworkHelper.createdom4jElementWithContent(root,"valueId",(pageType == FEEDBACK_APP) ? 
							currentClass.typeItems.get(problemIndex).getValueId() : currentClass.problemItems.get(problemIndex).getValueId());
				}

				sc.app = currentClass.app;
				sc.dom4jpayload = doc;
				sc.url = currentClass.app.defaults.getProperty("baseURL") + "/" + rootName;

				HashMap<String, Object> doms = sc.callService();

				// A string faultstring in the result counts as failure, and SoapFaultRunnable is
				// posted on the handler to deal with it.
				if (doms.get("faultstring") != null && doms.get("faultstring") instanceof String) {

					currentClass.handler.post(new SoapFaultRunnable(currentClass,doms));

					return false;
				}
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}

			// The insight hit is recorded only when the call succeeded.
			currentClass.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Feedback Submitted");

			return true;
		}else
		{
			// Without a network, the notice runs on the UI thread and the dialog is dismissed
			// straight away.
			currentClass.getActivity().runOnUiThread(new NoNetworkRunnable(currentClass));
			currentClass.dismiss();
			return false;
		}
	}
	
	/**
	 * Adds the account fields from the app plus the device OS release and model. Null Build values
	 * become empty strings, so every element is always present.
	 */
	private void addUserInfo(Element root)
	{
		NetworkHelper.createdom4jElementWithContent(root,"personId",app.personId);
		NetworkHelper.createdom4jElementWithContent(root,"password",app.password);
		NetworkHelper.createdom4jElementWithContent(root,"profileId",app.profileId);
		NetworkHelper.createdom4jElementWithContent(root,"platform",app.defaults.getProperty("platform"));
		String osVersion = Build.VERSION.RELEASE;
		String model = Build.MODEL;
		if (osVersion == null) 
			osVersion = "";
		if (model == null) 
			model = "";
		NetworkHelper.createdom4jElementWithContent(root, "osVersion", osVersion);
		NetworkHelper.createdom4jElementWithContent(root, "model", model);
	}
	
	/**
	 * Reads both category types from the local data helper: app categories go into typeItems and
	 * page categories into problemItems. Each item keeps content as its label and valueid as the
	 * id sent to the service; the lists are appended to, not cleared.
	 */
	private void loadProblemCategories()
	{
		ArrayList<HashMap<String,String>> pageValidValues =app.dh.getValidValueByType("PROBLEM_CATEGORY_PAGE");
		ArrayList<HashMap<String,String>> appValidValues =app.dh.getValidValueByType("PROBLEM_CATEGORY_APP");
		for (HashMap<String,String> map : appValidValues) 
			typeItems.add(new ChoiceItem(map.get("content"),map.get("valueid")));
		for (HashMap<String,String> map : pageValidValues) 
			problemItems.add(new ChoiceItem(map.get("content"),map.get("valueid")));
	}
	
	/**
	 * Selects the first item whose label equals matchString, ignoring case, and returns its int
	 * value. Items built with a valueId have value -1, so for category lists the result is -1
	 * whether or not one matched; -1 also means no match.
	 */
	private int selectMatchingItem(String matchString, ArrayList<ChoiceItem> items, Spinner spinner) 
	{
		for (int i = 0; i < items.size(); i++) { 
			ChoiceItem item = items.get(i);
			if (item.text.equalsIgnoreCase(matchString)) {
				spinner.setSelection(i);
				return item.value;
			}
		}
		return -1;
	}
	
	/**
	 * Index 0 (FEEDBACK_APP) shows the app categories and any other value shows the page
	 * categories, through a new adapter each time.
	 */
	final void updateProblemSpinner(int spinnerIndex) 
	{
		problemAdapter = new ChoiceAdapter();
		problemAdapter.items = spinnerIndex == FEEDBACK_APP ? typeItems : problemItems;
		problemSpinner.setAdapter(problemAdapter);
	}
	
	/**
	 * Takes the form out of the loading state before showing a cancelable alert with one OK
	 * button.
	 */
	private void showAlert(String title, String errorMsg) 
	{
		setLoading(false);
		alertDialog = new AlertDialog.Builder(getActivity())
														.setTitle(title)
														.setMessage(errorMsg)
														.setCancelable(true)
														.setPositiveButton(getString(R.string.generic_ok), 
																new DialogInterface.OnClickListener() 
																{
																	@Override
																	public void onClick(DialogInterface dialog, int which) 
																	{
																		alertDialog.dismiss();
																	}
																})
														.create();
		alertDialog.show();
	}
	
	/**
	 * The content and the progress bar are always set to opposite visibility.
	 */
	private void setLoading(boolean loading) 
	{
		int pbarVisiblity = (loading) ? View.VISIBLE : View.GONE;
		int contentVisiblity = (loading) ? View.GONE : View.VISIBLE;
		((LinearLayout) rootView.findViewById(R.id.llContent)).setVisibility(contentVisiblity);
		((ProgressBar) rootView.findViewById(R.id.pbLoading)).setVisibility(pbarVisiblity);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.dialog_feedback,null);
	    app = ((cmApp)getActivity().getApplication());
			app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Feedback");
	    this.inflater = inflater;
	    handler = new Handler();

	    typeSpinner = (Spinner) rootView.findViewById(R.id.spnFeedbackType);
		problemSpinner = (Spinner)rootView.findViewById(R.id.spnFeedbackProblem);

	    ratingBar = ((RatingBar)rootView.findViewById(R.id.rbRating));
		ratingBar.setContentDescription(DataHelper.getDatabaseString(getString(R.string.lp_app_rating)));

		// With accessibility on, each tap steps the rating up by one and wraps back to zero
		if (isAdded() && ((AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled()) {
			ratingBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only finger-up steps the rating, and returning true consumes every touch so
					// the bar's own drag handling never runs. Trace: with a max of 5 and rating 5,
					// 5 + 1 > 5 so it goes to 0; at 2 it goes to 3.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (ratingBar.getRating() + 1.0f > ratingBar.getMax()) {
							ratingBar.setRating(0);
						} else {
							ratingBar.setRating(ratingBar.getRating() + 1.0f);
						}

						ratingBar.invalidate();
					}

					return true;
				}
			});
			
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
					// Keeps the spoken description in step, e.g. "3 " followed by the localized
					// star word.
					ratingBar.setContentDescription((int) rating + " " + DataHelper.getDatabaseString(getString(R.string.lp_star)));
				}
			});
		}
		
		commentsInput = (EditText) rootView.findViewById(R.id.etFeedbackComments);
		sendButton = (Button) rootView.findViewById(R.id.btnSend);
		cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
		sendButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_send)));
		cancelButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)));
		
		
		// Without arguments no mode is set up: the spinners get no adapter and feedbackType stays
		// null.
		if (getArguments() != null)
		{
			preSelectedType = getArguments().getString(ARG_PRE_SELECTED_TYPE);
			preSelectedOption = getArguments().getString(ARG_PRE_SELECTED_OPTION);
			preSelectedComment = getArguments().getString(ARG_PRE_SELECTED_COMMENT);

			int type = getArguments().getInt(ARG_TYPE, 0);
			
			// The int is an enum ordinal: the default 0 gives the first FeedbackType constant, and
			// a value outside the range throws.
			feedbackType = FeedbackType.values()[type];
			switch (feedbackType) 
			{
				// FEEDBACK shows the type spinner and the rating, but no problem spinner.
				case FEEDBACK:
				{
					problemSpinner.setVisibility(View.GONE);
					typeAdapter = new ChoiceAdapter();
					typeAdapter.items =  buildFeedbackTypes();
					
					typeSpinner.setAdapter(typeAdapter);
					commentsInput.setHint(DataHelper.getDatabaseString(getString(R.string.lp_be_descriptive_as_possible)));
					break;
				}
				// ERROR hides the rating; choosing a type drives the problem spinner through
				// FeedbackTypeSelectedListener.
				case ERROR:
				{
					loadProblemCategories();
					ratingBar.setVisibility(View.GONE);
					
					typeAdapter = new ChoiceAdapter();
					typeAdapter.items =  buildFeedbackTypes();
					typeSpinner.setAdapter(typeAdapter);
					typeSpinner.setOnItemSelectedListener(new FeedbackTypeSelectedListener(this));
					commentsInput.setHint(DataHelper.getDatabaseString(getContext(), R.string.lp_describe_problem));
					break;
				}
				// IDEAS leaves only the comment box.
				case IDEAS:
				{
					typeSpinner.setVisibility(View.GONE);
					problemSpinner.setVisibility(View.GONE);
					ratingBar.setVisibility(View.GONE);
					commentsInput.setHint(DataHelper.getDatabaseString(getString(R.string.lp_be_descriptive_as_possible)));
					break;
				}
				case PRESELECT:
				{
					// Both preselect strings are needed; if either is null this case sets nothing
					// up.
					if (preSelectedType != null && preSelectedOption != null) 
					{
						loadProblemCategories();
						ratingBar.setVisibility(View.GONE);
						
						typeAdapter = new ChoiceAdapter();
						typeAdapter.items =  buildFeedbackTypes();
						typeSpinner.setAdapter(typeAdapter);
						// Matches against a fresh list with the same labels as the adapter's, so
						// the positions line up.
						int menuIndex = selectMatchingItem(preSelectedType, buildFeedbackTypes(), typeSpinner);
						if (menuIndex < 0)
							menuIndex = typeSpinner.getSelectedItemPosition();
						// The value returned is FEEDBACK_APP (0) or FEEDBACK_PAGE (1), and since
						// these equal the adapter positions, getItem gets the right item. If there
						// is no match, the spinner's current position is used instead.
						int spinnerIndex = ((ChoiceItem) typeAdapter.getItem(menuIndex)).getValue();
						updateProblemSpinner(spinnerIndex);
						
						// Picks the same list updateProblemSpinner just set, so the option is
						// matched against the labels the problem spinner shows.
						ArrayList<ChoiceItem> correctList = (menuIndex == FEEDBACK_APP) ? typeItems : problemItems;
						selectMatchingItem(preSelectedOption, correctList, problemSpinner);
						
						commentsInput.setText(preSelectedComment);
						
						rootView.getViewTreeObserver().addOnGlobalLayoutListener(new FeedbackLayoutListener(this));
					}
					break;
				}
				
			}
			Dbg.d("FEEDBACK", "Theme: " + getTheme() + ", " + R.style.AppTheme);
			DataHelper.getDatabaseString(getContext(), R.string.lp_send_feedback);
		}
		
			sendButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					submitIfValid(FeedbackDialog.this);
				}
			});
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Closes the dialog without sending anything.
				getDialog().dismiss();
			}
			
		});
		
		return rootView;
	}
	
	// Holds what we actually want to display in the spinners / list items
		class ChoiceItem 
		{
			private String text = null;
			/**
			 * -1 for category items, which use valueId instead; type items set value and keep
			 * valueId empty.
			 */
			private int value = -1;
			private String valueId = "";
	
			public ChoiceItem(String text, String valueId) 
			{
				this.text = text;
				this.valueId = valueId;
			}
			
			public String getText()
			{
				return text;
			}
			public String getValueId()
			{
				return valueId;
			}
			public int getValue()
			{
				return value;
			}
			
			public ChoiceItem(String text, int index) 
			{
				this.text = text;
				this.value = index;
			}
		}
	
		/**
		 * Minimal SpinnerAdapter over items, using the same row layout for the closed view and the
		 * drop-down. Observers are not kept, so a changed list shows only after setAdapter is
		 * called again.
		 */
		class ChoiceAdapter implements SpinnerAdapter
		{
			ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
			
			/**
			 * Reuses convertView and its ItemHolder tag when given, otherwise inflates a row and
			 * stores a new holder; either way the label is set from items.get(position).
			 */
			private View createItemView(int position, View convertView)
			{
				View v;
				ItemHolder holder;
				if (convertView == null) 
				{
					holder = new ItemHolder();
					v = inflater.inflate(R.layout.spinneritem_feedback,null);

					holder.titleView = (TextView) v.findViewById(R.id.tvTitle);

					v.setTag(holder);
				} 
				else 
				{
					v = convertView;
					holder = (ItemHolder) v.getTag();
				}

				ChoiceItem item = (ChoiceItem) items.get(position);
				holder.titleView.setText(item.getText());
				
				return v;
			}

			@Override
			public int getCount() 
			{
				return items.size();
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				return createItemView(position,convertView);
			}

			@Override
			public Object getItem(int position) 
			{		
				return items.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				// The position doubles as the id.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return createItemView(position,convertView);
			}

			@Override
			public int getItemViewType(int position)
			{
				return 1;
			}

			@Override 
			public int getViewTypeCount() 
			{
				return 1;
			}

			@Override
			public boolean hasStableIds() 
			{
				return false;
			}

			@Override
			public boolean isEmpty() 
			{
				return (items.size()==0);
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) 
			{
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer)
			{
			}
		}
	
	private class ItemHolder
	{
		public TextView titleView;
	}
}
