/*
 * Builds the FAQ list from two parallel string arrays, pairing each question with the answer at
 * the same index, and shows each pair as one two-line row.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// FAQ: the questions and their answers.
public class QaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa);

        String[] questions = getResources().getStringArray(R.array.qa_questions);
        String[] answers = getResources().getStringArray(R.array.qa_answers);
        List<Map<String, String>> items = new ArrayList<>();
        // The loop counts the questions, so the answers array must be at least as long: a shorter
        // one throws ArrayIndexOutOfBoundsException, and extra answers are never shown.
        for (int i = 0; i < questions.length; i++) {
            Map<String, String> item = new HashMap<>();
            item.put("question", questions[i]);
            item.put("answer", answers[i]);
            items.add(item);
        }
        ListView listView = (ListView) findViewById(R.id.qa_listview);
        // SimpleAdapter matches the keys to the views by position, "question" to text1 and
        // "answer" to text2, so these keys must be the ones put into each map above.
        listView.setAdapter(new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
                new String[]{"question", "answer"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
