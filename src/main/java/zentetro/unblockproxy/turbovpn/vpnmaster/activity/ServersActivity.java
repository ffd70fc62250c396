/*
 * Shows the controller's server nodes as a two-line list, with the country name above the host,
 * and hands the tapped node back to the caller as the activity result. The caller has to start
 * this screen for a result to receive the node.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.mellevel.lib.VpnController;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.util.VpnUtils;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;

import java.util.ArrayList;
import java.util.List;

// The server list: a tap returns the node as the "vpn_node" extra.
public class ServersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        List<VpnNode> nodes = VpnController.getInstance(getApplicationContext()).getNodes();
        // A null node list is replaced by an empty one, so the adapter is still built and the
        // empty view shows instead of a blank list.
        if (nodes == null) {
            nodes = new ArrayList<>();
        }
        ListView listView = (ListView) findViewById(R.id.server_listview);
        listView.setEmptyView(findViewById(R.id.server_empty_text));
        listView.setAdapter(new ArrayAdapter<VpnNode>(this, android.R.layout.simple_list_item_2, android.R.id.text1, nodes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or recycles the row and fills text1 with the node's
                // toString; both lines are then overwritten below.
                View view = super.getView(position, convertView, parent);
                VpnNode node = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(VpnUtils.getCountryName(node.getCountry()));
                ((TextView) view.findViewById(android.R.id.text2)).setText(node.getHost());
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // getItemAtPosition returns the adapter's VpnNode for the tapped row, and the cast
                // picks the putExtra overload that stores it in the Intent.
                data.putExtra("vpn_node", (VpnNode) parent.getItemAtPosition(position));
                // The caller's onActivityResult gets RESULT_OK with this Intent; leaving with back
                // sets no result, so the caller gets a canceled result and no node.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
