package com.zenvavan.glocomgo;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.telcoswitch.callswitchcommunicator6.R;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** What a user of the main screens touches: the login, the drawer, lists, menus and results. */
final class Screens {

    private Screens() {
    }

    /** Alice logged in from the launcher, on the main screen. */
    static Activity aliceLoggedIn() {
        return loggedIn("alice@example.test", "alice-pass");
    }

    /** The user logged in from the launcher, on the main screen. */
    static Activity loggedIn(String email, String password) {
        AppDriver.launch();
        AppDriver.logIn(AppDriver.awaitActivity(LoginActivity.class, 1000), email, password, "127.0.0.1");
        Activity main = AppDriver.awaitActivity(MainActivity.class, 30000);
        assertNotNull(main);
        AppDriver.idleUntil(() -> App.getInstance().pwService != null && App.getInstance().pwService.isConnected(), 10000);
        return main;
    }

    /** Opens the drawer, taps the item with the given title and returns the screen it shows. */
    static View openFromDrawer(Activity main, String title) {
        AppDriver.openDrawerItem(main, title);
        DrawerLayout drawer = main.findViewById(R.id.activity_main_drawer_layout);
        AppDriver.idleUntil(() -> !drawer.isDrawerOpen(GravityCompat.START), 3000);
        AppDriver.idleUntil(() -> false, 1000);
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.activity_main_content).getView();
    }

    /** The row of a list (a direct child) that shows the given text, or null. */
    static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the list with the given text in the window on top (a dialog's or a popup menu's). */
    static void choose(String text) {
        AppDriver.idleUntil(() -> false, 300);
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        for (int r = roots.size() - 1; r >= 0; r--) {
            View item = findText(roots.get(r), text);
            if (item != null && roots.get(r).isShown()) {
                while (!(item.getParent() instanceof AbsListView)) {
                    item = (View) item.getParent();
                }
                AbsListView list = (AbsListView) item.getParent();
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("nothing on top offers " + text);
    }
}
