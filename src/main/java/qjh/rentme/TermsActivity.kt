/*
 * Shows the terms of service in a WebView, with the up arrow enabled. The page address is read
 * once from Firestore, and the WebView loads it only when the field is present. The progress bar
 * is hidden when the loaded page's content first becomes ready to draw. Up navigation acts as
 * Back.
 */
package qjh.rentme

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.firestore.FirebaseFirestore

import qjh.rentme.Keys.FirestoreKeys

class TermsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle(resources.getText(R.string.terms))

        val webview = findViewById<WebView>(R.id.terms_web_view)
        val progress = findViewById<ProgressBar>(R.id.terms_progress_bar)
        webview.webViewClient = object : WebViewClient() {
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                progress.visibility = View.GONE
            }
        }
        // JavaScript is switched on before the URL is fetched, so it applies when the page loads.
        webview.settings.javaScriptEnabled = true

        // The terms page URL is stored in the "u" field of TERMS/terms_of_service.
        FirebaseFirestore.getInstance()
            .collection(FirestoreKeys.TERMS)
            .document(FirestoreKeys.terms_of_service)
            .get()
            .addOnSuccessListener {
                val u = it?.getString(FirestoreKeys.url)
                // A missing document or field leaves the WebView empty and the progress bar
                // showing.
                if (u != null) {
                    webview.loadUrl(u)
                }
            }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
