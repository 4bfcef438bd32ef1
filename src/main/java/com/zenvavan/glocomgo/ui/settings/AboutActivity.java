package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.Limits;
import com.zenvavan.glocomgo.utils.GlideUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Calendar;

public class AboutActivity extends AppCompatActivity {

    /**
     * REORDER_TO_FRONT brings an existing instance of this screen to the front of the task instead
     * of stacking a new one.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with ViewPump lets its inflation interceptors act on this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ((TextView) findViewById(R.id.activity_about_version))
                .setText(getString(R.string.version_, "6.4+build.240"));

        // The PBX version line is filled only when a profile is loaded; otherwise it keeps the
        // layout's text.
        if (App.getInstance().profile != null) {
            TextView pbx_version = findViewById(R.id.pbx_version);
            pbx_version.setText(App.getInstance().profile.getPbxVersion());
        }
        TextView aboutCopy = findViewById(R.id.activity_about_copy);
        // The year is read from the device clock each time the screen is created.
        aboutCopy.setText(getString(R.string.about_copy_, Calendar.getInstance().get(Calendar.YEAR)));

        if (Limits.maxRetries == 1) {
            aboutCopy.setVisibility(View.GONE);
            loadSoftbrandInfo();
        } else {
            findViewById(R.id.activity_about_changelog).setVisibility(View.GONE);
        }
    }

    /**
     * Each view is hidden when its preference is empty, and the licence view is always hidden
     * here. The company line needs both the name and the URL, shown on two lines.
     */
    private void loadSoftbrandInfo() {
        final TextView company = findViewById(R.id.activity_about_company);
        final TextView lic = findViewById(R.id.activity_about_lic);
        final TextView help = findViewById(R.id.activity_about_help);
        final TextView changelog = findViewById(R.id.activity_about_changelog);
        lic.setVisibility(View.GONE);

        String pro = App.getInstance().preferences.getString("SOFTBRAND_COMPANY", "");
        final String url = App.getInstance().preferences.getString("SOFTBRAND_COMPANY_URL", "");
        String helpstr = App.getInstance().preferences.getString("SOFTBRAND_HELP", "");
        final String chgl = App.getInstance().preferences.getString("SOFTBRAND_CHANGELOG", "");

        if (!TextUtils.isEmpty(pro) && !TextUtils.isEmpty(url)) {
            company.setText(pro + "\n" + url);
        } else {
            company.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(helpstr)) {
            help.setText(getString(R.string.support_, helpstr));
        } else {
            help.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(chgl)) {
            // The changelog string is rendered as HTML. Tapping it opens the stored changelog
            // address with an ACTION_VIEW intent.
            changelog.setText(Html.fromHtml(getString(R.string.changelog_, chgl)));
            changelog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(chgl));
                    startActivity(i);
                }
            });
        } else {
            changelog.setVisibility(View.GONE);
        }

        final ImageView logoIv = findViewById(R.id.company_logo);
        String logo = App.getInstance().preferences.getString("SOFTBRAND_LOGO", "");
        // A non-empty logo value is passed to Glide, which loads it cropped to a circle.
        if (!TextUtils.isEmpty(logo)) {
            GlideUtils.with(this).load(logo)
                    .circleCrop().into(logoIv);
        } else {
            logoIv.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true without inflating anything, so the toolbar shows no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
