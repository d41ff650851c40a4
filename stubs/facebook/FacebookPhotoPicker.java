/*
 * Stand-in for the Facebook sign-in and friend-photo picker (a sign-in service is not rebuilt
 * here): one text field for the photo's address and an OK button. OK returns RESULT_OK with the
 * address under the extra "bitmap", as ContactDetail reads it for request 201; back cancels.
 */
package facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class FacebookPhotoPicker extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText address = new EditText(this);
        address.setHint("Photo address");
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("bitmap", address.getText().toString()));
                finish();
            }
        });
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(address);
        page.addView(ok);
        setContentView(page);
    }
}
