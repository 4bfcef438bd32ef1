/*
 * Hosts the licences screen: a list fragment added on first creation and a detail fragment swapped
 * in when a licence is chosen. The activity implements both fragments' callbacks. It pushes the
 * detail onto the back stack when a licence is selected and sets the app bar title when asked. The
 * Up button runs the normal back path so it pops back to the list.
 */
package com.zenvavan.glocomgo.ui.settings.licences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentTransaction;

import com.zenvavan.glocomgo.databinding.FragmentBinding;
import com.telcoswitch.callswitchcommunicator6.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LicencesActivity extends AppCompatActivity implements LicencesFragment.LicencesFragmentCallback, LicenceDetailFragment.LicenceDetailCallback {
    /**
     * Single static instance whose createIntent builds an explicit intent for this activity.
     */
    public static final Launcher LAUNCHER = new Launcher(null);
    private FragmentContainerView fragmentContainer;

    @Override
    public void showLicenceText(String appBarTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(appBarTitle);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ViewDataBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_licences);
        FragmentBinding fragmentBinding = (FragmentBinding) binding;
        setSupportActionBar(fragmentBinding.defaultAppBar.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ActionBar actionBar2 = getSupportActionBar();
        if (actionBar2 != null) {
            actionBar2.setDisplayShowHomeEnabled(true);
        }
        // On recreation the fragment manager restores its fragments from saved state, so the list
        // fragment is added only on first creation to avoid a duplicate.
        if (bundle == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setReorderingAllowed(true);
            FrameLayout frameLayout = fragmentBinding.fragmentContainer;
            transaction.add(frameLayout.getId(), LicencesFragment.FACTORY.newInstance());
            transaction.commit();
        }
        FragmentContainerView fragmentContainerView = fragmentBinding.fragmentContainer;
        this.fragmentContainer = fragmentContainerView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Up behaves like Back: from the detail it pops the back stack to the list, and from the
        // list it finishes the activity.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything shows an empty options menu.
        return true;
    }

    @Override
    public void onLicenceSelected() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The animations are enter, exit, pop-enter and pop-exit, so going back reverses the
        // slide.
        transaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out);
        transaction.setReorderingAllowed(true);
        // Adding to the back stack lets Back return to the list instead of leaving the screen.
        transaction.addToBackStack(null);
        FragmentContainerView fragmentContainerView = this.fragmentContainer;
        transaction.replace(fragmentContainerView.getId(), LicenceDetailFragment.FACTORY.newInstance());
        transaction.commit();
    }

    public static final class Launcher {
        private Launcher() {
        }

        public final Intent createIntent(Context context) {
            return new Intent(context, LicencesActivity.class);
        }

        public Launcher(DefaultConstructorMarker marker) {
            this();
        }
    }
}
