package ar.com.solbedor.partner.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import ar.com.solbedor.partner.R;

/**
 * Shows a page from a URL in a WebView with JavaScript enabled.
 */
public class TermsFragment extends Fragment {
    static String url = "";

    /**
     * Writes the URL both to the arguments bundle, which the view loads, and to the static field.
     */
    public static TermsFragment newInstance(String myUrl) {
        TermsFragment fragment = new TermsFragment();
        Bundle args = new Bundle();
        args.putString("url", myUrl);
        url = myUrl;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_terms, container, false);
        WebView myWebView = view.findViewById(R.id.webView);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Reads the arguments bundle, which is kept when the fragment is restored.
        myWebView.loadUrl(getArguments().getString("url"));
        return view;
    }
}
