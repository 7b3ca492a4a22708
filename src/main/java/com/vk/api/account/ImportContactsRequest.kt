/*
 * Sends account.importContacts with the contacts encoded by ContactImporter.ContactEncoder from
 * the owner id, the contact list and the salt. The encoded result is sent as a string.
 */
package com.vk.api.account

import com.vk.dto.Contact
import sova.api.ApiRequest2

class ImportContactsRequest(ownerId: String, contacts: List<Contact>, salt: String)
    : ApiRequest2<ContactImporter.ContactImportResult>("account.importContacts") {

    init {
        param("contacts", ContactImporter.ContactEncoder.encode(ownerId, contacts, salt).toString())
    }
}
