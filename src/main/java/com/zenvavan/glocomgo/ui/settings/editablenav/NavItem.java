/*
 * One menu destination, stored in navigation settings as an int type code and a drawable name.
 * getTitle maps the code to a localized string through the app context, and getIconResId looks up
 * the drawable by name in the app package at call time.
 */
package com.zenvavan.glocomgo.ui.settings.editablenav;

import android.content.Context;

import com.zenvavan.glocomgo.App;
import com.telcoswitch.callswitchcommunicator6.R;

/**
 * This class represents an item in the bottom menu
 * and in the side menu
 */
public class NavItem {

    /**
     * The title is determined by the type
     */
    public int type;
    public String iconName;

    public NavItem(int type, String iconName) {
        this.type = type;
        this.iconName = iconName;
    }

    public int getIconResId(Context context) {
        // Resolves the name on every call; the platform returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(this.iconName, "drawable", context.getPackageName());
    }

    public String getTitle() {
        Context appContext = App.getInstance().getApplicationContext();
        // Only codes 0 to 4, 8, 9 and 10 have titles; any other code, for example 5, gives an
        // empty title.
        switch (this.type) {
            case 0:
                return appContext.getString(R.string.phone);
            case 1:
                return appContext.getString(R.string.directory);
            case 2:
                return appContext.getString(R.string.conferences);
            case 3:
                return appContext.getString(R.string.voicemail);
            case 4:
                return appContext.getString(R.string.dashboard);
            case 8:
                return appContext.getString(R.string.chats);
            case 10:
                return appContext.getString(R.string.sms);
            case 9:
                return appContext.getString(R.string.presence);
            default:
                return "";
        }
    }

}
