/*
 * Sets the read page as the default URL and title of the shared web view screen, lets non-null
 * "url" and "title" arguments replace them, then runs the parent's setup.
 */
package com.lorvato.fragments;

import android.os.Bundle;

import com.lorvato.R;
import com.lorvato.ui.JsInterface;

public class ReadWebFragment extends WebViewFragment implements JsInterface.JsActionListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        url = "https://wv.sampleapp.example/read";
        title = getString(R.string.title_fragment_read);

        // Arguments may override the default page and title
        Bundle args = getArguments();
        if (args != null) {
            Object urlObj = args.get("url");
            if (urlObj != null) {
                url = urlObj.toString();
            }
            Object titleObj = args.get("title");
            if (titleObj != null) {
                title = titleObj.toString();
            }
        }
        // Runs last so the parent's onCreate sees the final url and title.
        super.onCreate(savedInstanceState);
    }
}
