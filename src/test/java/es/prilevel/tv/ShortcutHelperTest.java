/*
 * Checks the ShortcutHelper bridge on Robolectric's ShortcutManager. A second setAppShortcuts call
 * replaces the first list. A shortcut's intent targets MainActivity, and when it comes back as a
 * new intent the page gets an appshortcut event with the shortcut's id. clearAppShortcuts leaves
 * no dynamic shortcuts.
 */
package es.prilevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void shortcutsReplacedOpenedAndCleared() {
        MainActivity activity = app.start();
        ShortcutHelper helper = app.bridge("ShortcutHelper");
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);

        helper.setAppShortcuts("[{\"Id\":\"old\",\"Label\":\"Old\",\"LongLabel\":\"Old one\"}]");
        // Because this second list replaces the first one, the count is 2, not 3 with "old" kept.
        helper.setAppShortcuts("[{\"Id\":\"music\",\"Label\":\"Music\",\"LongLabel\":\"My music\"},{\"Id\":\"tv\",\"Label\":\"TV\",\"LongLabel\":\"Live TV\"}]");

        List<ShortcutInfo> shortcuts = manager.getDynamicShortcuts();
        assertEquals(2, shortcuts.size());
        // The manager's order isn't relied on, so the music shortcut is picked by its id.
        ShortcutInfo music = shortcuts.get(0).getId().equals("music") ? shortcuts.get(0) : shortcuts.get(1);
        assertEquals("My music", music.getLongLabel().toString());
        Intent intent = music.getIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        // Delivers the shortcut's intent to the running activity, as tapping the shortcut would.
        app.controller.newIntent(intent);
        assertEquals("document.dispatchEvent(new CustomEvent(\"appshortcut\",{detail:{id:\"music\"}}));", app.lastJs());

        helper.clearAppShortcuts();
        assertTrue(manager.getDynamicShortcuts().isEmpty());
    }
}
