/*
 * Shows a web page inside the app. The launching intent's "title" extra becomes the screen title,
 * and its "url" extra, if present, is loaded with JavaScript enabled.
 */
package com.ixvaza.firehousescheduler.activities

import android.os.Bundle
import android.webkit.WebViewClient

import com.ixvaza.firehousescheduler.databinding.ActivityWebViewBinding

class WebViewActivity : BaseActivity() {

    private lateinit var binding: ActivityWebViewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // If we have a supportActionBar, set it to show a back button
        supportActionBar?.apply{
            setDisplayHomeAsUpEnabled(true)
        }

        title = intent.getStringExtra("title")

        // With a WebViewClient set, links open inside this WebView instead of in an external
        // browser.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.settings.javaScriptEnabled = true

        // Without a "url" extra nothing is loaded.
        intent.getStringExtra("url")?.let {
            binding.webView.loadUrl(it)
        }
    }
}
