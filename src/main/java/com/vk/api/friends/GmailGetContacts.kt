/*
 * Fetches the connections page by page on the IO scheduler and keeps only people with at least one
 * non-empty e-mail address, as Contact(name, addresses).
 */
package com.vk.api.friends

import com.vk.dto.Contact
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The contacts of a Google account (names and e-mail addresses), read from Google's people API with the account's
 * OAuth [token] for the friends import.
 */
class GmailGetContacts(private val token: String?, accountName: String?) {

    /**
     * Each subscription runs load() again, blocking an IO thread until the last page has been
     * read.
     */
    fun toObservable(): Observable<List<Contact>> = Observable.fromCallable { load() }.subscribeOn(Schedulers.io())

    private fun load(): List<Contact> {
        val contacts = ArrayList<Contact>()
        var pageToken: String? = null
        do {
            val request = Request.Builder()
                    .url("https://people.googleapis.com/v1/people/me/connections?personFields=names,emailAddresses&pageSize=1000" +
                            (pageToken?.let { "&pageToken=" + URLEncoder.encode(it, "UTF-8") } ?: ""))
                    .header("Authorization", "Bearer $token")
                    .build()
            // A response without a body ends the loading with the contacts from the pages read so
            // far.
            val body = OkHttpClient().newCall(request).execute().use { it.body()?.string() } ?: return contacts
            val json = JSONObject(body)
            // A page without connections ends it too, without reading its nextPageToken.
            val connections = json.optJSONArray("connections") ?: return contacts
            for (i in 0 until connections.length()) {
                val person = connections.optJSONObject(i) ?: continue
                val emails = person.optJSONArray("emailAddresses") ?: continue
                val values = ArrayList<String>()
                for (j in 0 until emails.length()) {
                    emails.optJSONObject(j)?.optString("value")?.takeIf { it.isNotEmpty() }?.let { values.add(it) }
                }
                if (values.isEmpty()) continue
                // The name is the first entry's displayName and may be null or empty.
                val name = person.optJSONArray("names")?.optJSONObject(0)?.optString("displayName")
                contacts.add(Contact(name, values))
            }
            // optString gives an empty string when the token is missing; that becomes null and
            // ends the loop.
            pageToken = json.optString("nextPageToken").takeIf { it.isNotEmpty() }
        } while (pageToken != null)
        return contacts
    }
}
