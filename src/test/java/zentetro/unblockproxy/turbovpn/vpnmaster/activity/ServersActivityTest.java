package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.VpnController;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.util.VpnUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;

@RunWith(RobolectricTestRunner.class)
public class ServersActivityTest {

    // the controller as the app starts it with this saved server list (a new one: it is a process-wide singleton)
    private static void startWithServers(String... countryHosts) throws Exception {
        List<ServerNode> servers = new ArrayList<>();
        for (int i = 0; i < countryHosts.length; i += 2) {
            ServerNode server = new ServerNode(countryHosts[i]);
            server.name = countryHosts[i + 1];
            servers.add(server);
        }
        VpnUtils.saveServerList(RuntimeEnvironment.getApplication(), servers);
        Field instance = VpnController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        VpnController.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listsTheNodesAndReturnsTheTappedOne() throws Exception {
        startWithServers("us", "us1.vpn.test", "jp", "jp1.vpn.test");
        Activity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        ListView listView = (ListView) activity.findViewById(R.id.server_listview);
        assertEquals(2, listView.getAdapter().getCount());

        int jp = "jp1.vpn.test".equals(((VpnNode) listView.getAdapter().getItem(0)).getHost()) ? 0 : 1;
        View row = listView.getAdapter().getView(jp, null, listView);
        assertEquals(VpnUtils.getCountryName("JP"), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("jp1.vpn.test", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        listView.performItemClick(row, jp, jp);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        VpnNode node = shadow.getResultIntent().getParcelableExtra("vpn_node");
        assertEquals("jp1.vpn.test", node.getHost());
        assertEquals("JP", node.getCountry());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyListSaysSo() throws Exception {
        startWithServers();
        Activity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        ListView listView = (ListView) activity.findViewById(R.id.server_listview);
        assertEquals(0, listView.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.server_empty_text).getVisibility());
        assertEquals(View.GONE, listView.getVisibility());
    }
}
