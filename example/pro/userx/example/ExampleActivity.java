package pro.userx.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.userx.UserX;

/**
 * One screen: a labelled button that files an event, a text field and a card number that is
 * kept out of the recording.
 */
public class ExampleActivity extends Activity {

    Button buy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Shop");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        buy = new Button(this);
        buy.setText("Buy");
        buy.setOnClickListener(v -> UserX.addEvent("buy_clicked", "item", "coffee"));
        EditText name = new EditText(this);
        name.setHint("Name");
        TextView card = new TextView(this);
        card.setText("4111 1111 1111 1111");
        layout.addView(buy);
        layout.addView(name);
        layout.addView(card);
        setContentView(layout);
        UserX.addSensitiveView(card);
    }
}
