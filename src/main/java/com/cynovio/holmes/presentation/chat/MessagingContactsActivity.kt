/*
 * Shows the contacts held by contactService straight away, then starts a contact download. When
 * the download returns, it stores the downloaded list in contactService and redraws. The contacts
 * field mirrors exactly what the adapter shows, so a tapped position maps to the right contact.
 */
package com.cynovio.holmes.presentation.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.cynovio.holmes.R
import com.cynovio.holmes.commons.logs.Logger
import com.cynovio.holmes.model.repo.UserContact
import com.cynovio.holmes.presentation.BaseActivity
import com.cynovio.holmes.util.InjectionCore

/**
 * Lists the messaging contacts (stored ones first, then the downloaded list); choosing one opens
 * [MessagingChatActivity] with that contact.
 */
class MessagingContactsActivity : BaseActivity() {

    private var contacts: List<UserContact> = emptyList()

    companion object {
        private val TAG = MessagingContactsActivity::class.java.simpleName

        fun getDefaultIntent(context: Context): Intent = Intent(context, MessagingContactsActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messaging_contacts)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The position indexes the contacts field, which renderContacts replaces together with the
        // adapter, so the two stay in step.
        findViewById<ListView>(R.id.contact_list).setOnItemClickListener { _, _, position, _ ->
            startActivity(MessagingChatActivity.getIntent(contacts[position], this, contactService!!))
        }
        renderContacts()

        // A failed download only logs a warning, and the stored contacts stay on screen.
        InjectionCore.provideUseCaseHandler().execute(InjectionCore.provideDownloadContactUseCase(), { response ->
            response?.responseValue?.let { contactService?.updateContacts(it) }
            // Redraws even when the response carries no contacts.
            renderContacts()
        }, { e -> Logger.w(TAG, "Contacts download failed: ${e.message}") })
    }

    private fun renderContacts() {
        // Without a contactService, the list is empty.
        contacts = contactService?.getContacts() ?: emptyList()
        findViewById<ListView>(R.id.contact_list).adapter =
                ArrayAdapter(this, android.R.layout.simple_list_item_1, contacts)
    }
}
