/*
 * Lets the user back up the templates database to a document they create, or restore it from a
 * document they open, through the system document picker. onClick starts the picker with a request
 * code. onActivityResult then passes the chosen Uri to the BackupHelper export or import call that
 * matches that code. A cancelled pick, or a result without a Uri, changes nothing.
 */
package com.belrorio.emailtemplateslite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.emailtemplateslite.util.BackupHelper;
import com.belrorio.emailtemplateslite.util.Constants;

/**
 * Backup and restore of the templates database: the user picks the document to copy it to or
 * from, and BackupHelper does the copy.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

	public static final String TAG = "SettingsActivity";
	/**
	 * These request codes tie each picker result back to the button that started it, so they must
	 * differ for onActivityResult to tell backup from restore.
	 */
	private static final int REQUEST_BACKUP = 1;
	private static final int REQUEST_RESTORE = 2;

	private Toolbar tTopBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.bBackup).setOnClickListener(this);
		findViewById(R.id.bRestore).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.bBackup) {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// The backup is created as a generic binary document, and
			// Constants.BACKUP_DATABASE_NAME is offered as its default title.
			intent.setType("application/octet-stream");
			intent.putExtra(Intent.EXTRA_TITLE, Constants.BACKUP_DATABASE_NAME);
			startActivityForResult(intent, REQUEST_BACKUP);
		} else if (id == R.id.bRestore) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// When restoring, the picker shows documents of any MIME type, not only the
			// octet-stream type that a backup is created with.
			intent.setType("*/*");
			startActivityForResult(intent, REQUEST_RESTORE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker returns a result other than RESULT_OK, and a result without a Uri has
		// nothing to copy, so both cases return before the database is touched.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		if (requestCode == REQUEST_BACKUP) {
			BackupHelper.exportDb(data.getData(), this);
		} else if (requestCode == REQUEST_RESTORE) {
			// On success BackupHelper marks the data as changed, so the list reloads on return.
			BackupHelper.importDb(data.getData(), this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow arrives as android.R.id.home because onCreate enabled it, and it
		// simply closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return false;
	}
}
