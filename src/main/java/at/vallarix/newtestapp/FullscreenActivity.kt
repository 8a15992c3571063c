/*
 * Shows a full-screen WebView with an up arrow in the action bar, set up for a JavaScript page
 * that may open windows and read local files and content providers. It then loads a web-based
 * SQLite viewer page whose url parameter is built from MainActivity.out.
 */
package at.vallarix.newtestapp

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import at.vallarix.handyCubes.R
import kotlinx.android.synthetic.main.activity_fullscreen.*

class FullscreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        webView.setWebChromeClient(WebChromeClient())
        webView.getSettings().setJavaScriptEnabled(true)
        webView.getSettings().setDomStorageEnabled(true)
        webView.getSettings().setLoadWithOverviewMode(true)
        webView.getSettings().setUseWideViewPort(true)
        webView.getSettings().setSupportMultipleWindows(true)
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true)
        webView.getSettings().setAllowFileAccess(true)
        webView.getSettings().setAllowContentAccess(true)
        // File and content access stay on, but pages loaded from file URLs may not read other file
        // or cross-origin resources.
        webView.getSettings().setAllowFileAccessFromFileURLs(false)
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false)
        // Keep every navigation inside this WebView
        webView.setWebViewClient(object: WebViewClient()
        {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Later loads go through loadUrl(url) without the headers map, so those headers
                // are sent only with the first request.
                view?.loadUrl(url)
                return true
            }
        })
        val headers = HashMap<String, String>()
        headers.put("Access-Control-Allow-Origin", "*");
        webView.loadUrl("http://inloop.github.io/sqlite-viewer/?url=http:///" + MainActivity.out, headers);
    }
}
