/*
 * Lets script in a WebView replace or clear the app's dynamic launcher shortcuts. setAppShortcuts
 * turns a JSON array into shortcuts that reopen MainActivity with the chosen id, and
 * clearAppShortcuts removes them all. Both return without doing anything below API 25, where
 * ShortcutManager is unavailable.
 */
package es.prilevel.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import es.prilevel.tv.model.serialization.IJsonSerializer;

import java.util.ArrayList;
import java.util.List;

public class ShortcutHelper {
    private Context mContext;
    private IJsonSerializer jsonSerializer;

    public ShortcutHelper(Context context, IJsonSerializer jsonSerializer) {
        this.mContext = context;
        this.jsonSerializer = jsonSerializer;
    }

    @android.webkit.JavascriptInterface
    @SuppressLint("NewApi")
    public void clearAppShortcuts() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N_MR1) return;

        android.content.pm.ShortcutManager shortcutManager = mContext.getSystemService(android.content.pm.ShortcutManager.class);
        shortcutManager.removeAllDynamicShortcuts();
    }

    @SuppressLint("NewApi")
    @android.webkit.JavascriptInterface
    public void setAppShortcuts(String shortcutsJson) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N_MR1) return;

        android.content.pm.ShortcutManager shortcutManager = mContext.getSystemService(android.content.pm.ShortcutManager.class);

        // The JSON must be an array; each element becomes one AppShortcutInfo read through its
        // getters below.
        AppShortcutInfo[] info = (AppShortcutInfo[]) jsonSerializer.DeserializeFromString(shortcutsJson, new AppShortcutInfo[0].getClass());

        List<android.content.pm.ShortcutInfo> shortcuts = new ArrayList<>();

        for (AppShortcutInfo s : info) {

            // MainActivity can tell a shortcut launch by the ACTION_APPSHORTCUT action and read
            // which one from the shortcutid extra.
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setAction("ACTION_APPSHORTCUT");
            intent.putExtra("shortcutid", s.getId());

            // The shortcut id doubles as the ShortcutInfo id, and every shortcut gets the app's
            // own icon resource.
            android.content.pm.ShortcutInfo shortcut = new android.content.pm.ShortcutInfo.Builder(mContext, s.getId())
                    .setShortLabel(s.getLabel())
                    .setLongLabel(s.getLongLabel())
                    .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                    .setIntent(intent)
                    .build();

            shortcuts.add(shortcut);
        }

        // setDynamicShortcuts replaces the whole dynamic set, so shortcuts missing from this JSON
        // are removed.
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    /**
     * Holds one deserialized shortcut entry: id, short label, long label and icon name.
     */
    private class AppShortcutInfo {
        public String Icon;
        public String getIcon() {
            return Icon;
        }
        public void setIcon(String value) {
            Icon = value;
        }

        public String LongLabel;
        public String getLongLabel() {
            return LongLabel;
        }
        public void setLongLabel(String value) {
            LongLabel = value;
        }

        public String Label;
        public String getLabel() {
            return Label;
        }
        public void setLabel(String value) {
            Label = value;
        }

        public String Id;
        public String getId() {
            return Id;
        }
        public void setId(String value) {
            Id = value;
        }
    }
}
