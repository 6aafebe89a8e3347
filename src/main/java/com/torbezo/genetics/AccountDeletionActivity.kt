/*
 * Holds the deletion screen's views and the two state changes its listeners drive. setLoading
 * covers a request in flight and showMessage reports how it ended. Each button gets its own
 * AccountDeletionClickListener, told apart by the number it is given.
 * DeletionRequestCompleteListener calls back into both methods when the write ends.
 */
package com.torbezo.genetics

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.callbacks.AccountDeletionClickListener

/**
 * Sends a request to delete the account. Actions 0 and 1 close the screen, 2 asks for confirmation
 * and 3 signs out.
 */
class AccountDeletionActivity : AppCompatActivity() {

    /**
     * Tests read this field directly. It stays hidden until showMessage first runs.
     */
    lateinit var tvMessage: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var deleteButton: Button

    /** A deletion request is in flight while the progress shows. */
    val isLoading: Boolean
        get() = progressBar.visibility == View.VISIBLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_deletion)

        tvMessage = findViewById(R.id.tvMessage)
        progressBar = findViewById(R.id.progressBar)
        deleteButton = findViewById(R.id.btnDelete)

        // Back and Cancel get different numbers but both close the screen, so either can change
        // its behaviour without affecting the other.
        findViewById<Button>(R.id.btnBack).setOnClickListener(AccountDeletionClickListener(this, 0))
        findViewById<Button>(R.id.btnCancel).setOnClickListener(AccountDeletionClickListener(this, 1))
        deleteButton.setOnClickListener(AccountDeletionClickListener(this, 2))
        findViewById<Button>(R.id.btnSignOut).setOnClickListener(AccountDeletionClickListener(this, 3))
    }

    fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        // Disabling delete while loading stops a second request from this screen. isLoading is
        // read from the progress bar, so it always matches this call.
        deleteButton.isEnabled = !loading
    }

    fun showMessage(text: String, success: Boolean) {
        tvMessage.text = text
        // The text color alone marks the outcome: success for a sent request, error for everything
        // else.
        tvMessage.setTextColor(getColor(if (success) R.color.success else R.color.error))
        tvMessage.visibility = View.VISIBLE
    }
}
