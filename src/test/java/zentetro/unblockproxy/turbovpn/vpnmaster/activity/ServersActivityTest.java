package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.VpnEvents;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.util.VpnUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;

@RunWith(RobolectricTestRunner.class)
public class ServersActivityTest {

    // the screen, with the controller started as the app starts it on this saved server list
    private static Activity openWith(String... countryHosts) throws Exception {
        List<ServerNode> servers = new ArrayList<>();
        for (int i = 0; i < countryHosts.length; i += 2) {
            ServerNode server = new ServerNode(countryHosts[i]);
            server.name = countryHosts[i + 1];
            servers.add(server);
        }
        VpnUtils.saveServerList(RuntimeEnvironment.getApplication(), servers);
        VpnEvents.newController(null);
        return Robolectric.buildActivity(ServersActivity.class).setup().get();
    }

    @Test
    public void emptyListSaysSoElseTheTappedNodeIsReturned() throws Exception {
        Activity activity = openWith();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.server_empty_text).getVisibility());

        activity = openWith("us", "us1.vpn.test", "jp", "jp1.vpn.test");
        ListView listView = (ListView) activity.findViewById(R.id.server_listview);
        assertEquals(2, listView.getAdapter().getCount());
        int jp = "jp1.vpn.test".equals(((VpnNode) listView.getAdapter().getItem(0)).getHost()) ? 0 : 1;
        View row = listView.getAdapter().getView(jp, null, listView);
        assertEquals(VpnUtils.getCountryName("JP"), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("jp1.vpn.test", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        listView.performItemClick(row, jp, jp);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        VpnNode node = shadowOf(activity).getResultIntent().getParcelableExtra("vpn_node");
        assertEquals("jp1.vpn.test", node.getHost());
        assertTrue(activity.isFinishing());
    }
}
