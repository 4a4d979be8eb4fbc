/*
 * Stand-in for play-services-oss-licenses' license screen, which is not served. Its Gradle plugin
 * would generate res/raw/third_party_license_metadata ("start:length name" per line); this screen
 * lists the names found there, or says that none were bundled. The title comes from the "title"
 * extra, as the app passes it.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class OssLicensesMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        setTitle(title != null ? title : "Open source licenses");

        List<String> names = new ArrayList<>();
        int metadata = getResources().getIdentifier("third_party_license_metadata", "raw", getPackageName());
        if (metadata != 0) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(metadata), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    int space = line.indexOf(' ');
                    if (space > 0) names.add(line.substring(space + 1));
                }
            } catch (IOException ignored) {
                // an unreadable list shows as empty
            }
        }
        if (names.isEmpty()) names.add("No license information is bundled with this build.");

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setContentView(list);
    }
}
