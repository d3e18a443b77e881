/*
 * Shows a certificate page in a WebView, fetching its URL from a Firestore document when the
 * screen is created. The custom WebViewClient keeps link taps inside the view and toggles a
 * progress bar: shown when a link is followed, hidden once the new page is first drawn. Zoom and
 * JavaScript are enabled before the URL arrives, so the first load already uses them.
 */
package qjh.rentme

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.firestore.FirebaseFirestore

class CertActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cert)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle(resources.getText(R.string.certificate))

        val webview = findViewById<WebView>(R.id.web_view)
            webview.webViewClient = object : WebViewClient() {
                // Returning true cancels the WebView's default handling, so the explicit loadUrl
                // call is what keeps navigation inside this view instead of handing the link
                // elsewhere.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                    val progress = findViewById<ProgressBar>(R.id.web_progress_bar)
                    progress.visibility = View.VISIBLE
                    view?.loadUrl(url)
                    return true
                }

                // Called when the new page's content first becomes visible, so the bar may hide
                // before every resource has finished loading.
                override fun onPageCommitVisible(view: WebView?, url: String?) {
                    val progress = findViewById<ProgressBar>(R.id.web_progress_bar)
                    progress.visibility = View.GONE
                }
            }

        findViewById<WebView>(R.id.web_view).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true


        // The certificate page URL is stored in the "u" field of the document
        FirebaseFirestore.getInstance()
            .collection("CERT")
            .document("certinfo")
            .get()
            .addOnSuccessListener {
                if (it != null) {
                    // If the document or the "u" field is missing, nothing loads; a failed read
                    // shows an error.
                    val u = it.getString("u")
                    if (u != null) {
                        findViewById<WebView>(R.id.web_view).loadUrl(u)
                    }
                }
            }
            .addOnFailureListener { Toast.makeText(this, "Error", Toast.LENGTH_LONG).show() }

    }

    /**
     * The Up arrow behaves like Back, closing this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
