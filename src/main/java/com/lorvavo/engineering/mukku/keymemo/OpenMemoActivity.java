/*
 * Shows one saved memo read-only and offers delete, share and edit from the toolbar menu. onCreate
 * takes the file name from the NAME extra. onResume then rereads the settings, reloads the memo
 * from the storage path and encoding those settings give, and applies the font size, in that
 * order, so returning from settings or another screen shows current values. Deleting goes through
 * a confirmation dialog whose positive answer either records the memo as being in the trash folder
 * or deletes its file, then closes the screen. Of the dialog callbacks the activity implements,
 * only onPositiveClick acts.
 */
package com.lorvavo.engineering.mukku.keymemo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.Pair;

public final class OpenMemoActivity extends AppCompatActivity implements ActionDialogFragment.DialogActionListener {

    private TextView titleView;
    private TextView contentView;

    private String title;
    private String content;
    private String savePath;
    private String filename;
    private String directory;
    private String trashName = "";
    private String charaCode;
    private String fontSize;

    private boolean useExternalStorage;  //保存先を外部にするか
    private boolean lockEnabled = true;  //ロック機能
    /**
     * Must be true, together with the lock setting and pref_key12, for onRestart to ask for
     * authentication again.
     */
    private boolean authPending = true;
    private boolean moveToTrash = true;
    private boolean volumeKeyScroll;
    private boolean authOnRestart;

    private ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open);
        scrollView = findViewById(R.id.scroll);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Set once here. The trash move in onPositiveClick builds its directory from it, so
        // it must be set before any dialog answer arrives.
        trashName = getResources().getString(R.string.trash);

        //Firebase log
        Bundle bundle = new Bundle();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("OpenMemoActivity", bundle);

        titleView = findViewById(R.id.eTxtTitle);
        contentView = findViewById(R.id.eTxtContent);

        filename = getIntent().getStringExtra("NAME");
        // Read here once; onPositiveClick replaces it with the trash path when the memo is moved.
        directory = new MemoPrefsReader().getDirectory(this, filename);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu2, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Applies only when the setting is on, and returning true consumes the key so the volume
        // does not change. Other keys, and all keys when the setting is off, go to the default
        // handling.
        if (volumeKeyScroll) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    scrollView.fullScroll(View.FOCUS_UP);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    return true;
            }
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_delete:
                showDeleteDialog();
                break;
            case R.id.action_share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Shares the text from the last loadMemo, without the title.
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(intent);
                break;
            case R.id.action_edit:
                Intent i = new Intent(this,EditMemoActivity.class);
                i.putExtra("NAME",filename);
                startActivity(i);
                // Finishing here means that going back from the editor skips this read-only view.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Authentication runs again on return only when pref_key12, authPending and the lock
        // setting are all true.
        if (authOnRestart) {
            if (authPending) {
                if (lockEnabled) {
                    Intent intent = new Intent(this, AuthActivity.class);
                    intent.putExtra("act",1);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings load first because loadMemo needs savePath and charaCode, and applyFontSize
        // needs fontSize.
        loadPreferences();
        loadMemo();
        applyFontSize();
    }

    private  void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        useExternalStorage = prefs.getBoolean("pref_key5",false);
        charaCode = prefs.getString("pref_key8","UTF-8");
        fontSize = prefs.getString("pref_key13","m");
        lockEnabled = prefs.getBoolean("pref_key1",true);
        authOnRestart = prefs.getBoolean("pref_key12",false);
        moveToTrash = prefs.getBoolean("pref_key15",true);
        volumeKeyScroll = prefs.getBoolean("pref_key17",false);

        //内外ストレージの振り分け
        if (useExternalStorage) {
            // This is the app-specific Documents folder on external storage; files there are
            // removed with the app.
            savePath = String.valueOf(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS));
        } else {
            savePath = getFilesDir().getPath();
            // Falls back to the external Documents folder if the internal path comes back empty.
            if (savePath.length() == 0) {
                savePath = String.valueOf(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS));
            }
        }
    }

    private void loadMemo() {
        NoteFileStore noteFileStore = new NoteFileStore();
        Context context = getApplicationContext();
        // The file is decoded with charaCode, which defaults to UTF-8; the pair holds the title
        // first and the content second.
        Pair<String, String> data = noteFileStore.loadNote(context, savePath, filename, charaCode);
        title = data.getFirst();
        content = data.getSecond();
        titleView.setText(title);
        contentView.setText(content);
    }

    private void applyFontSize() {
        // "m" and any unknown value keep the sizes set by the layout.
        switch (fontSize) {
            case "m":
                break; //デフォルトはset済み
            case "s":
                // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
                // scaling it a second time.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.font_size_small));
                // In each case the content is one step smaller than the title: a small title with
                // very small content here, and a large title with medium content for "l".
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.font_size_very_small));
                break;
            case "l":
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.font_size_large));
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.font_size_medium));
                break;
        }
    }

    private void showDeleteDialog() {
        ActionDialogFragment dialogFragment = new ActionDialogFragment();
        Bundle bundle = new Bundle();
        // The dialog is created with act 1. Its positive answer comes back through
        // onPositiveClick(DialogFragment) below.
        bundle.putInt("act",1);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(),"popup");
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        // With moveToTrash, the note is saved again under the same name and its folder is recorded
        // as "/" plus the trash name, so the file stays and only its recorded folder changes.
        // Otherwise the file itself is deleted.
        if (moveToTrash) {
            //go to trash
            directory = "/" + trashName;
            NoteFileStore noteFileStore = new NoteFileStore();
            Context context = getApplicationContext();
            noteFileStore.saveNote(context, savePath, filename, title, content, charaCode);
            new DirectoryPrefs().saveDirectory(this,filename,directory);
        } else {
            //delete files
            NoteFileStore noteFileStore = new NoteFileStore();
            Context context = getApplicationContext();
            noteFileStore.deleteNote(context, savePath, filename);
        }
        // Both branches show the same message, and finish returns to the previous screen.
        Toast.makeText(getApplicationContext(),R.string.msg_del,Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onNeutralClick(DialogFragment dialog) {

    }

    @Override
    public void onDirectoryAdded(DialogFragment dialog, String text) {}

    @Override
    public void onDirectoryMenuSelected(DialogFragment dialog, int i) {

    }

    @Override
    public void onDirectorySelected(DialogFragment dialog, int i) {

    }

    @Override
    public void onTrashMenuSelected(DialogFragment dialog, int i) {

    }

    @Override
    public void onColorSelected(DialogFragment dialog, String color) {

    }

    @Override
    public void onUserIdEntered(DialogFragment dialog, String text) {

    }

    @Override
    public void onDirectoryRenamed(DialogFragment dialog, String text) {

    }

}
