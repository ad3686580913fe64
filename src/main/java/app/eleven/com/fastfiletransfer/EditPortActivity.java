/*
 * Lets the user change the server port stored under the "port" key in shared preferences, starting
 * from the saved value or MainActivity.PORT when none is saved. The done action checks and saves
 * the number, then leaves the screen, and MainActivity applies the new port when it resumes.
 */
package app.eleven.com.fastfiletransfer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

public class EditPortActivity extends BaseActivity {

    private EditText portView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_port);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        portView = (EditText) getView(R.id.edt_port);

        // This is the same key and default that MainActivity and SettingsAdapter read.
        int port = mSharedPreferences.getInt("port", MainActivity.PORT);
        portView.setText("" + port);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_port, menu);
        return true;
    }

    /**
     * Returns true for every item, including items that match neither case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                save();
                break;
        }

        return true;
    }

    /**
     * Empty or non-numeric text makes parseInt throw, so the toast appears and the screen stays
     * open with nothing written. Only parsing is checked here, so any value that fits in an int is
     * stored.
     */
    private void save() {
        try {
            int port = Integer.parseInt(portView.getText().toString());
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("port", port);
            // apply commits the edit in the background, so the activity can leave at once.
            editor.apply();
            onBackPressed();
        } catch (NumberFormatException e) {
            Toast.makeText(this, getString(R.string.must_number), Toast.LENGTH_LONG).show();
        }

    }
}
