/*
 * Shows one news message in a fragment, with a toolbar as the action bar and an up button. Callers
 * build the launch intent with createIntent, and onCreate reads the message id and title back from
 * its extras.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.news.NewsHelper;
import app.util.AppUtils;

public class NewsContentActivity extends AppCompatActivity {
    private static final String MESSAGE_ID_EXTRA = "com.torvibex.tcplugins_ntfs_rp.extra.MESSAGE_ID";
    private static final String MESSAGE_TITLE_EXTRA = "com.torvibex.tcplugins_ntfs_rp.extra.MESSAGE_TITLE";

    public static Intent createIntent(Context context, int id, String title) {
        return new Intent(context, NewsContentActivity.class)
                .putExtra(MESSAGE_ID_EXTRA, id)
                .putExtra(MESSAGE_TITLE_EXTRA, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.newsContentLayout);

        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // -1 marks a missing id, and in that case the activity finishes without showing anything.
        int messageId = getIntent().getExtras().getInt(MESSAGE_ID_EXTRA, -1);
        if (messageId != -1) {
            Resources resources = getResources();
            Fragment newsFragment = NewsHelper.createNewsFragment(resources, messageId);
            // replace swaps whatever fragment sits in the container for the one NewsHelper builds
            // from the id.
            getSupportFragmentManager()
                .beginTransaction()
                .replace(ViewIds.messageContainer, newsFragment)
                .commit();

            // Only screens that AppUtils does not count as large get the message title in the
            // action bar; a missing title extra gives an empty title.
            if (!AppUtils.isLargeScreen(resources)) {
                supportActionBar.setTitle(getIntent().getExtras().getString(MESSAGE_TITLE_EXTRA, ""));
            }
        } else {
            finish();
        }
    }
}
