/*
 * Tests the zone list activity under Robolectric against zones that AppHost starts. It covers the
 * list and its empty panel, the options menu, and renaming a zone by long press. AppHost is
 * started before and stopped after every test. openZones builds the activity only after any needed
 * zone has been started, and the tests read DeviceListenerService.renderers.get(0) as the zone
 * they started. Rows are read by building each adapter view with no recycled view and taking its
 * zoneName text.
 */
package it.welrodex.hiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.welrodex.hiwifi.activities.Zones;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZonesTest {

    private Zones zones;
    private ListView list;

    @Before
    public void startApp() {
        AppHost.start();
    }

    @After
    public void stopZones() throws Exception {
        AppHost.stop();
    }

    private void openZones() {
        zones = Robolectric.buildActivity(Zones.class).setup().get();
        list = zones.findViewById(R.id.list);
    }

    static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.zoneName)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsTheZoneByNameAndTheMenuRefreshesInformsAndLinks() throws Exception {
        AppHost.startZone("Cucina");
        openZones();
        // The zone started as "Cucina" shows with a prefix before its name. The wait also requires
        // the renderer to be fully hydrated before the menu actions run.
        AppHost.waitFor("the zone", () -> rowNames(list).contains("Hi-Wi-Fi Cucina") && DeviceListenerService.renderers.get(0).isFullyHydrated());
        assertEquals(View.VISIBLE, zones.findViewById(R.id.show_list).getVisibility());
        assertEquals(View.GONE, zones.findViewById(R.id.nodevicemessage).getVisibility());

        // This instance is kept so that the refresh can be seen replacing it with a newly found
        // renderer in the first slot.
        Device<?, ?, ?> found = DeviceListenerService.renderers.get(0);
        shadowOf(zones).clickMenuItem(R.id.action_refresh_network);
        AppHost.waitFor("the zone found again", () -> !DeviceListenerService.renderers.isEmpty()
                && DeviceListenerService.renderers.get(0) != found && rowNames(list).contains("Hi-Wi-Fi Cucina"));

        shadowOf(zones).clickMenuItem(R.id.action_informations);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // assertNotSame against null serves as a non-null check on the dialog's content view.
        assertNotSame(null, info.findViewById(android.R.id.content));

        shadowOf(zones).clickMenuItem(R.id.action_support);
        Intent support = shadowOf(zones).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("http://www.audio-vendor.example/supporto/", support.getDataString());
    }

    @Test
    public void withoutZonesThePanelShowsAndItsButtonOpensTheLink() throws Exception {
        openZones();
        // With no zone started, the panel takes the list's place, so the wait needs both
        // visibilities swapped.
        AppHost.waitFor("the no devices panel", () -> zones.findViewById(R.id.nodevicemessage).getVisibility() == View.VISIBLE
                && zones.findViewById(R.id.show_list).getVisibility() == View.GONE);
        zones.findViewById(R.id.btn_link).performClick();
        Intent link = shadowOf(zones).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.audio-vendor.example", link.getDataString());
    }

    @Test
    public void longPressRenamesTheZone() throws Exception {
        AppHost.startZone("Studio");
        openZones();
        AppHost.waitFor("the zone", () -> rowNames(list).contains("Hi-Wi-Fi Studio"));
        int row = rowNames(list).indexOf("Hi-Wi-Fi Studio");
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is an EditText pre-filled with the current row text.
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("Hi-Wi-Fi Studio", input.getText().toString());
        input.setText("Sala");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK, the row shows the new text exactly as typed, with no prefix.
        AppHost.waitFor("the new name", () -> rowNames(list).contains("Sala"));
    }
}
