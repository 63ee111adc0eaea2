/*
 * Lets the user create or edit an email template. onCreate reads the launching Intent's extras
 * and, when a Template is passed, fills the form and switches from adding to editing. Text
 * watchers and color taps set dataChanged, which decides whether leaving by back or the up arrow
 * asks for confirmation first. Saving runs validate, which copies the form into the current*
 * fields, then createNewTemplate or updateExistingTemplate, which write through the TemplateDAO,
 * reopen ListTemplatesActivity with the saved id and finish. The contact buttons open the contacts
 * picker after a READ_CONTACTS check, and onActivityResult appends the chosen address to the field
 * matching the request code.
 */
package com.belrorio.emailtemplateslite;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belrorio.emailtemplateslite.dao.TemplateDAO;
import com.belrorio.emailtemplateslite.model.Template;
import com.belrorio.emailtemplateslite.util.Constants;
import com.belrorio.emailtemplateslite.util.Globals;

import java.util.ArrayList;

/**
 * Implements ActivityDynamics so releaseResources can close the DAO, and View.OnClickListener so
 * the three contact buttons share one onClick.
 */
public class AddTemplateActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {

	public static final String TAG = "AddTemplateActivity";
	private static final Uri CONTACTS_CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult and
	 * setEmailText to choose the field that receives the picked address.
	 */
	private static final int PICK_CONTACT_REQUEST_EMAIL = 0;
	private static final int PICK_CONTACT_REQUEST_CC = 1;
	private static final int PICK_CONTACT_REQUEST_BCC = 2;

	private Activity activity;
	private ProgressDialog pDialog;
	private TemplateDAO mTemplateDao;
	Resources res;

	private EditText eName;
	private EditText eDescription;
	private EditText eEmail;
	private EditText eCcEmail;
	private EditText eBccEmail;
	private EditText eSubject;
	private EditText eText;
	private Button bContacts;
	private Button bCcContacts;
	private Button bBccContacts;
	private LinearLayout lColors;
	private Toolbar tTopBar;
	/**
	 * Set to true by every text watcher and color tap and never reset, so once set, any exit asks
	 * for confirmation.
	 */
	boolean dataChanged = false;

	/**
	 * Snapshot of the form, filled only by a successful validate; the DAO calls read these fields,
	 * not the EditTexts.
	 */
	private String currentName = "";
	private String currentDescription = "";
	private String currentText = "";
	private String currentEmail = "";
	private String currentCc = "";
	private String currentBcc = "";
	private String currentSubject = "";
	/**
	 * Color name taken from R.array.colors_array; red for a new template, replaced by the loaded
	 * template's color when editing.
	 */
	private String currentColor = "red";
	/**
	 * Loaded template's index, written back unchanged by updateExistingTemplate.
	 */
	private long currentIndex = 0;

	private Template mTemplate;
	/**
	 * -1 while adding; when editing, holds the template's id, which validate lets the entered name
	 * match.
	 */
	private long mTemplateId = -1;
	/**
	 * Template count passed by the list screen; addTemplate sends non-premium users to
	 * PremiumActivity once it reaches 10.
	 */
	private int mListSize;
	/**
	 * Index handed to createTemplate for a new template.
	 */
	private long mListIndex;
	/**
	 * Read from the incoming extras and passed back to the list screen on save.
	 */
	private boolean updateWidgets = false;

	/**
	 * True until onCreate receives a Template; chooses the exit message and whether validate
	 * rejects every existing name.
	 */
	boolean newService = true;
	/**
	 * When editing, decides whether the keyboard stays hidden or focus goes to the recipient
	 * field.
	 */
	private boolean mRecipientFocused;

	private static final String PERMISSION_READ_CONTACTS = Manifest.permission.READ_CONTACTS;
	/**
	 * Shares the value 0 with PICK_CONTACT_REQUEST_EMAIL, but goes to requestPermissions, whose
	 * result is delivered separately from onActivityResult.
	 */
	private static final int REQUEST_READ_CONTACTS = 0;
	private HorizontalScrollView hColors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_template);

		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		// getSupportActionBar is non-null here because setSupportActionBar has just installed the
		// toolbar; the up arrow arrives in onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		activity = this;

		res = this.getResources();
		// Opened once here and closed in onDestroy through releaseResources.
		mTemplateDao = new TemplateDAO(this);
		// Views must be bound before the template values are written into them below.
		initViews();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Without extras the screen adds a new template, with mListSize and mListIndex left at 0.
		if (bundle != null) {
			updateWidgets = bundle.getBoolean(Constants.EXTRA_UPDATE_WIDGETS, false);
			// Null when the list screen opened this screen for adding, which leaves mTemplate null
			// and the title set to adding.
			mTemplate = (Template) intent.getSerializableExtra(ListTemplatesActivity.EXTRA_TEMPLATE);
			mListSize = bundle.getInt(ListTemplatesActivity.EXTRA_LIST_SIZE, 0);
			mListIndex = bundle.getLong(ListTemplatesActivity.EXTRA_LIST_INDEX, 0);
			mRecipientFocused = bundle.getBoolean(ListTemplatesActivity.EXTRA_RECIPIENT_FOCUSED, false);
			currentColor = "red";
		}

		// The fields are filled before setListeners runs, so loading an existing template does not
		// set dataChanged.
		if (mTemplate != null) {
			activity.setTitle(res.getString(R.string.edit_template));
			mTemplateId = mTemplate.getId();
			eName.setText(mTemplate.getName());
			eDescription.setText(mTemplate.getDescription());
			eText.setText(mTemplate.getText());
			eEmail.setText(mTemplate.getEmail());
			eCcEmail.setText(mTemplate.getCc());
			eBccEmail.setText(mTemplate.getBcc());
			eSubject.setText(mTemplate.getSubject());
			currentColor = mTemplate.getColor();
			currentIndex = mTemplate.getIndex();
			if (!mRecipientFocused) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			} else {
				eEmail.requestFocus();
			}
			newService = false;
		} else {
			activity.setTitle(res.getString(R.string.add_new_template));
		}
		setListeners();
	}

	/**
	 * True only when ContextCompat reports PERMISSION_GRANTED.
	 */
	private boolean checkPermission(Context context, String permission) {
		int result = ContextCompat.checkSelfPermission(context, permission);
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Wraps the single permission in the array form requestPermissions expects, with the given
	 * request code.
	 */
	private void requestPermission(Activity activity, String permission, final int PERMISSION_REQUEST_CODE) {
		ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_REQUEST_CODE);
	}

	/**
	 * Each watcher only flags dataChanged; the text itself is read later by validate.
	 */
	public void setListeners() {

		eName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int before, int count) {
				dataChanged = true;
			}
			@Override
			public void beforeTextChanged(CharSequence c, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable editable) { }
		});

		eDescription.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int before, int count) {
				dataChanged = true;
			}
			@Override
			public void beforeTextChanged(CharSequence c, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable editable) { }
		});

		eText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int before, int count) {
				dataChanged = true;
			}
			@Override
			public void beforeTextChanged(CharSequence c, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable editable) { }
		});

		eEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int before, int count) {
				dataChanged = true;
			}
			@Override
			public void beforeTextChanged(CharSequence c, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable editable) { }
		});

		eCcEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int before, int count) {
				dataChanged = true;
			}
			@Override
			public void beforeTextChanged(CharSequence c, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable editable) { }
		});

		eBccEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int before, int count) {
				dataChanged = true;
			}
			@Override
			public void beforeTextChanged(CharSequence c, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable editable) { }
		});

		eSubject.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int before, int count) {
				dataChanged = true;
			}
			@Override
			public void beforeTextChanged(CharSequence c, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable editable) { }
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	/**
	 * Back is consumed by returning true, so the screen closes only through onKeyDownAction, which
	 * may confirm first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyDownAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shared by the back key and the toolbar up arrow. With no changes it finishes at once;
	 * otherwise the message depends on whether a template is being added or edited.
	 */
	public void onKeyDownAction() {
		// Back button pressed
		if (dataChanged) {
			if (newService) {
				showExitDialogConfirmation(res.getString(R.string.wizard_exit));
			} else {
				showExitDialogConfirmation(res.getString(R.string.service_changed_exit));
			}
		} else {
			finish();
		}
	}

	/**
	 * Yes dismisses and finishes without saving; No only dismisses and leaves the form as it is.
	 */
	private void showExitDialogConfirmation(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(res.getString(R.string.exit));
		builder.setMessage(message);

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	private void initViews() {
		eName = findViewById(R.id.eName);
		eDescription = findViewById(R.id.eDescription);
		eText = findViewById(R.id.eText);
		eEmail = findViewById(R.id.eEmail);
		eCcEmail = findViewById(R.id.eCcEmail);
		eBccEmail = findViewById(R.id.eBccEmail);
		eSubject = findViewById(R.id.eSubject);
		bContacts = findViewById(R.id.bContacts);
		bContacts.setOnClickListener(this);
		bCcContacts = findViewById(R.id.bCcContacts);
		bCcContacts.setOnClickListener(this);
		bBccContacts = findViewById(R.id.bBccContacts);
		bBccContacts.setOnClickListener(this);

		initColorsView();
	}

	/**
	 * Builds one circle per entry of R.array.colors_array, each tagged with its array index so the
	 * click handler can map a tap back to the color name.
	 */
	private void initColorsView() {

		hColors = findViewById(R.id.hColors);
		lColors = new LinearLayout(this);
		lColors.setOrientation(LinearLayout.HORIZONTAL);

		// Each circle is a w by w pixel square with padding p on every side.
		int w = res.getDimensionPixelSize(R.dimen.header_circle_radius);
		int p = res.getDimensionPixelSize(R.dimen.notification_module_padding_small);
		final String[] colorsArray = res.getStringArray(R.array.colors_array);

		for (int i=0; i<colorsArray.length; i++) {
			ImageView colorCircle = new ImageView(this);
			colorCircle.setTag(i);
			// The drawable is found by name, the color entry followed by _500_circle_drawable, so
			// an entry red resolves red_500_circle_drawable; getIdentifier returns 0 when no such
			// drawable exists.
			int id = res.getIdentifier(colorsArray[i]+"_500_circle_drawable", "drawable", getPackageName());
			colorCircle.setImageResource(id);
			colorCircle.setLayoutParams(new ViewGroup.LayoutParams(w, w));
			colorCircle.setPadding(p, p, p, p);
			colorCircle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tag set when the circle was built is the index into colorsArray.
					final int tag = (int) view.getTag();
					currentColor = colorsArray[tag];
					Globals.showToastMessage(currentColor, activity);
					dataChanged = true;
				}
			});
			lColors.addView(colorCircle);
		}

		// The row sits inside the HorizontalScrollView so circles wider than the screen stay
		// reachable by scrolling.
		hColors.addView(lColors);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_add_template, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onKeyDownAction();
		} else if (id == R.id.sendTemplate) {
			// Sends the field text as it stands, without validate or saving, so unsaved edits go
			// out and dataChanged stays set.
			Globals.startEmailActivity(activity,
					eEmail.getText().toString(),
					eCcEmail.getText().toString(),
					eBccEmail.getText().toString(),
					eSubject.getText().toString(),
					eText.getText().toString());

		} else if (id == R.id.saveTemplate) {
			// Editing offers update or save-as-new; adding goes straight to addTemplate with
			// newService, which is true here, so any existing name is rejected.
			if (mTemplate != null) {
				showConfirmation(Globals.getStringFromResources(R.string.save, activity));
			} else {
				addTemplate(newService);
			}
        }

		return false;
	}

	/**
	 * Clears the current* snapshot first, so a failed call leaves every field empty rather than
	 * stale. Passes only when a name is given, at least one of recipient or body is non-empty, and
	 * the name is free.
	 */
	private boolean validate(boolean validateName, boolean validateText) {

		currentName = "";
		currentDescription = "";
		currentText = "";
		currentEmail = "";
		currentCc = "";
		currentBcc = "";
		currentSubject = "";

		Editable name = eName.getText();
		Editable description = eDescription.getText();
		Editable text = eText.getText();
		Editable email = eEmail.getText();
		Editable cc = eCcEmail.getText();
		Editable bcc = eBccEmail.getText();
		Editable subject = eSubject.getText();

		// E.g. name Greeting with an empty recipient and a non-empty body passes this check; name
		// Greeting with both empty fails with the empty-fields toast.
		if (!TextUtils.isEmpty(name) && (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(text))) {

			// Name validation
			long templateExists = mTemplateDao.templateExists(name.toString());

			// With validateName any match fails; without it a match fails only when it belongs to
			// another template. E.g. editing id 5 named Greeting: the lookup returns 5, equal to
			// mTemplateId, so saving under its own name passes.
			if (validateName && (templateExists != -1) || !validateName && (templateExists != -1 && templateExists != mTemplateId)) {
				Toast.makeText(this, "\"" + name.toString() + "\" " + res.getString(R.string.template_already_exists) , Toast.LENGTH_LONG).show();
				return false;
			}

			currentName = name.toString();
			currentDescription = description.toString();
			currentText = text.toString();
			currentEmail = email.toString();
			currentCc = cc.toString();
			currentBcc = bcc.toString();
			currentSubject = subject.toString();

			return true;
		} else {
			Toast.makeText(this, R.string.empty_fields_message, Toast.LENGTH_LONG).show();
		}

		return false;
	}

	/**
	 * Yes saves despite the empty recipient, creating or updating according to newTemplate; No
	 * returns to the form with nothing saved.
	 */
	private void showTemplateWithoutRecipientConfirmation(final boolean newTemplate) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(res.getString(R.string.missing_recipient));
		builder.setMessage(res.getString(R.string.template_without_recipient_confirmation));

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (newTemplate) {
					createNewTemplate();
				} else {
					updateExistingTemplate();
				}
			}
		});

		builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * The premium check runs before validation, so a non-premium user with 10 or more templates is
	 * sent to PremiumActivity without the form being checked or saved. Used for a first save and
	 * for save-as-new from showConfirmation.
	 */
	private void addTemplate(boolean validateName) {
		try {
			if (!Globals.isPremiumUser(activity) && mListSize >= 10) {
	    		startPremiumActivity();
	    		return;
			}

			// Validate template
	    	if (!validate(validateName, false)) {
	    		return;
	    	}

	    	// When Globals.isValidValue rejects currentEmail, saving waits for the
	    	// missing-recipient dialog and happens in its callback.
	    	if (!Globals.isValidValue(currentEmail)) {
	    		showTemplateWithoutRecipientConfirmation(true);
	    	} else {
				createNewTemplate();
	    	}

		} catch (Exception e) {
			// Exceptions are only printed; the user stays on the form.
			e.printStackTrace();
		}
	}

	/**
	 * Relies on the current* fields set by the latest successful validate.
	 */
	public void createNewTemplate() {

		Template template = mTemplateDao.createTemplate(currentName, currentDescription, currentColor, currentText, currentEmail, currentCc, currentBcc, currentSubject, mListIndex);

		// Return to the template list with the saved template's id
    	Bundle extras = new Bundle();
    	extras.putLong(ListTemplatesActivity.EXTRA_NEW_TEMPLATE, template.getId());
		extras.putBoolean(Constants.EXTRA_UPDATE_WIDGETS, updateWidgets);
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing ListTemplatesActivity in the task instead
		// of stacking another; finish then removes this screen.
		Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListTemplatesActivity.class);
		finish();
	}

	/**
	 * Passes newService, which is false while editing, so validate accepts the template's own
	 * name.
	 */
	private void updateTemplate() {
		try {
			// Validate template
	    	if (!validate(newService, false)) {
	    		return;
	    	}

	    	if (!Globals.isValidValue(currentEmail)) {
	    		showTemplateWithoutRecipientConfirmation(false);
	    	} else {
				updateExistingTemplate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateExistingTemplate() {
		// Writes back the loaded currentIndex and targets the row with mTemplateId.
		mTemplateDao.updateTemplate(currentName, currentDescription, currentColor, currentText, currentEmail, currentCc, currentBcc, currentSubject, currentIndex, mTemplateId);
		// Return to the template list with the saved template's id
		Bundle extras = new Bundle();
		extras.putLong(ListTemplatesActivity.EXTRA_NEW_TEMPLATE, mTemplateId);
		extras.putBoolean(Constants.EXTRA_UPDATE_WIDGETS, updateWidgets);
		Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListTemplatesActivity.class);
		finish();
	}

	/**
	 * Opens PremiumActivity with FLAG_ACTIVITY_NEW_TASK and does not finish this screen.
	 */
	public void startPremiumActivity() {
		Bundle extras = new Bundle();
		extras.putString("PREMIUM_TITLE", res.getString(R.string.unlimited_services));
		extras.putString("PREMIUM_MESSAGE", res.getString(R.string.unlimited_templates_detail));
		Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
	}

	/**
	 * Item 0 updates the loaded template; item 1 saves the form as a new template through
	 * addTemplate(true), which rejects every existing name, this template's own included.
	 */
	public void showConfirmation(final String title) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);

		final CharSequence[] items= {
				Globals.getStringFromResources(R.string.update, activity),
				Globals.getStringFromResources(R.string.add_new_template, activity) 
		};

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					updateTemplate();
					break;
				case 1:
					addTemplate(true);
					break;
				}
			}
		});

		builder.show();
	}

	/**
	 * Each button checks READ_CONTACTS on every tap; without it only the prompt is shown. The
	 * request code given to LoadAccounts decides which field is filled later.
	 */
	@Override
	public void onClick(View view) {

		int id = view.getId();
		if (id == R.id.bContacts) {
			if (!checkPermission(activity, PERMISSION_READ_CONTACTS)) {
				requestPermission(activity, PERMISSION_READ_CONTACTS, REQUEST_READ_CONTACTS);
			} else {
				new LoadAccounts().execute(Long.valueOf(PICK_CONTACT_REQUEST_EMAIL));
			}
		} else if (id == R.id.bCcContacts) {
			if (!checkPermission(activity, PERMISSION_READ_CONTACTS)) {
				requestPermission(activity, PERMISSION_READ_CONTACTS, REQUEST_READ_CONTACTS);
			} else {
				new LoadAccounts().execute(Long.valueOf(PICK_CONTACT_REQUEST_CC));
			}
		} else if (id == R.id.bBccContacts) {
			if (!checkPermission(activity, PERMISSION_READ_CONTACTS)) {
				requestPermission(activity, PERMISSION_READ_CONTACTS, REQUEST_READ_CONTACTS);
			} else {
				new LoadAccounts().execute(Long.valueOf(PICK_CONTACT_REQUEST_BCC));
			}
		}
	}

	/**
	 * Async task class that opens the contact picker for the given request code
	 * */
	class LoadAccounts extends AsyncTask<Long, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Created once and reused by later picks.
			if (pDialog == null) {
				pDialog = new ProgressDialog(activity);
			}

			pDialog.setMessage("Loading...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Starting the contact picker
		 * */
		protected String doInBackground(Long... args) {
			// The Long parameter carries the request code, narrowed back to int for
			// startActivityForResult.
			int requestCode = (int) (long) args[0];

			try {
				Intent intent = new Intent(
						Intent.ACTION_PICK, CONTACTS_CONTENT_URI);
				AddTemplateActivity.this.startActivityForResult(intent, requestCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// Runs as soon as the picker has been launched, not when a contact is chosen.
			pDialog.dismiss();
		}
	}

	@Override
	public void releaseResources() {
		// Closes the DAO opened in onCreate; called from onDestroy.
		mTemplateDao.close();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the three picker request codes with RESULT_OK are handled; a cancelled pick changes
		// nothing.
		if (resultCode == Activity.RESULT_OK &&
				(requestCode == PICK_CONTACT_REQUEST_EMAIL ||
						requestCode == PICK_CONTACT_REQUEST_CC ||
						requestCode == PICK_CONTACT_REQUEST_BCC)) {

			ContentResolver cr = getContentResolver();

			try {
				// The picked contact Uri ends in the contact id, used to query every email row for
				// that contact.
				String id = data.getData().getLastPathSegment();

				// The id is bound as a selection argument rather than concatenated into the query.
				Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);
				ArrayList<String> emailsList = new ArrayList<String>();
				while (emails.moveToNext()) {
					String tempMail = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
					emailsList.add(tempMail);
				}
				emails.close();

				// No address shows a toast, one is used directly, and several open a chooser list.
				if (emailsList.size() == 0) {

					Globals.showToastMessage(Globals.getStringFromResources(R.string.no_email_address, activity), activity);

				} else if (emailsList.size() == 1) {

					String tempMail = emailsList.get(0);
					if (Globals.isValidValue(tempMail)) {
						setEmailText(requestCode, tempMail);
					}

				} else {

					// Copied into an array because setItems takes a CharSequence array; the final
					// array is read inside the click callback.
					final String[] emailsArr = new String[emailsList.size()];

					for (int i=0; i<emailsList.size(); i++) {
						emailsArr[i] = emailsList.get(i);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.select_email_address)
					.setItems(emailsArr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String tempMail = emailsArr[which];
							setEmailText(requestCode, tempMail);
						}
					});
					builder.create();
					builder.show();
				}

			} catch (Exception e) {
				// Any exception here, such as null data or a failed query, shows a generic error
				// toast.
				Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Request codes other than the three picker codes change nothing.
	 */
	public void setEmailText(int requestCode, String email) {

		switch (requestCode) {
			case PICK_CONTACT_REQUEST_EMAIL:
				eEmail.setText(getFormattedEmailArray(eEmail.getText().toString(), email));
				break;
			case PICK_CONTACT_REQUEST_CC:
				eCcEmail.setText(getFormattedEmailArray(eCcEmail.getText().toString(), email));
				break;
			case PICK_CONTACT_REQUEST_BCC:
				eBccEmail.setText(getFormattedEmailArray(eBccEmail.getText().toString(), email));
				break;
		}
	}

	public static String getFormattedEmailArray(String currentArray, String newEmail) {

		String emailText = newEmail;

		try {
			if (!Globals.isValidValue(currentArray)) {
				return emailText;
			}
			return currentArray + ", " + newEmail;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return emailText;
	}
}
