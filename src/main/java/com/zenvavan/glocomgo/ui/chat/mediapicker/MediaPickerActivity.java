/*
 * Hosts the media picker: a folder list and a per-folder file grid take turns in one container,
 * tagged "folder" and "file". The activity reads the chat name and a maximum file size from its
 * launching intent, falling back to the profile's value. It exposes toolbar setters and
 * getMaxFileSize for the fragments. Back and the toolbar's up button return from the file grid to
 * the folder list by replacing fragments, since neither transaction uses the back stack. From the
 * folder list, up finishes the activity.
 */
package com.zenvavan.glocomgo.ui.chat.mediapicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

public class MediaPickerActivity extends AppCompatActivity {

    private String chatName;
    /**
     * Initialised from the profile so a value exists before readIntentExtras runs; the intent
     * extra, when present, replaces it.
     */
    private int maxFileSize = App.getInstance().profile.getFssMaxFileSize();
    private Toolbar toolbar;

    public String getChatName() {
        return chatName;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public void setupToolbar() {
        this.toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    public void readIntentExtras() {
        Intent data = getIntent();
        if (data != null) {
            chatName = data.getStringExtra("EXTRA_CHAT_NAME");
            maxFileSize = data.getIntExtra("EXTRA_MAX_FILE_SIZE", App.getInstance().profile.getFssMaxFileSize());
        }
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void setToolbarSubtitle(String subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);
        // After recreation the fragment manager restores the shown fragment, so a folder fragment
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            showFolderFragment();
        }
        setupToolbar();
        readIntentExtras();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logDebug("MediaPickerActivity", "onKeyDown: ");
        // While the "file" check passes, the back key reopens the folder list and is consumed;
        // other keys fall through.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().findFragmentByTag("file") != null) {
            showFolderFragment();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logDebug("MediaPickerActivity", "onOptionsItemSelected: ");
        // Up from the file grid returns to the folders, and up from the folders closes the picker;
        // either way the event is consumed.
        if (item.getItemId() == android.R.id.home) {
            if (getSupportFragmentManager().findFragmentByTag("file") != null) {
                showFolderFragment();
            } else {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * No back-stack entry is added, so returning to the folder list depends on the "file" tag
     * checks in onKeyDown and onOptionsItemSelected.
     */
    public void showFileFragment(String folderBucketId, String folderTitle) {
        MediaFileFragment mediaFileFragment = MediaFileFragment.newInstance(folderBucketId, folderTitle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.framelayout_activity_media_picker, mediaFileFragment, "file");
        transaction.commit();
    }

    public void showFolderFragment() {
        MediaPickerFolderFragment mediaPickerFolderFragment = MediaPickerFolderFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.framelayout_activity_media_picker, mediaPickerFolderFragment, "folder");
        transaction.commit();
    }
}
