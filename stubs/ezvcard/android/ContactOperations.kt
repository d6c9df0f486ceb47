// Stand-in for ez-vcard-android's ContactOperations: inserts a vCard's contact into the
// device's contacts (ContactsContract) through the context's ContentResolver.
package ezvcard.android

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import ezvcard.VCard
import ezvcard.parameter.EmailType
import ezvcard.parameter.TelephoneType

class ContactOperations(private val context: Context) {
    /**
     * Writes only the name, phones, emails, the first photo with data and the X-ANDROID-CUSTOM
     * rows. The insertContact of ez-vcard-android also converts addresses, organizations, notes,
     * URLs, nicknames and other properties.
     */
    fun insertContact(vcard: VCard) {
        val ops = arrayListOf(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build())
        fun row(mimeType: String, vararg values: Pair<String, Any?>) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType).apply { values.forEach { withValue(it.first, it.second) } }.build())
        }
        val name = vcard.structuredName
        if (name != null || vcard.formattedName != null) row(StructuredName.CONTENT_ITEM_TYPE,
            StructuredName.DISPLAY_NAME to vcard.formattedName?.value,
            StructuredName.GIVEN_NAME to name?.given, StructuredName.FAMILY_NAME to name?.family,
            StructuredName.MIDDLE_NAME to name?.additionalNames?.joinToString(" ")?.ifEmpty { null },
            StructuredName.PREFIX to name?.prefixes?.joinToString(" ")?.ifEmpty { null },
            StructuredName.SUFFIX to name?.suffixes?.joinToString(" ")?.ifEmpty { null })
        vcard.telephoneNumbers.forEach {
            val type = when {
                TelephoneType.CELL in it.types -> Phone.TYPE_MOBILE
                TelephoneType.HOME in it.types -> Phone.TYPE_HOME
                TelephoneType.WORK in it.types -> Phone.TYPE_WORK
                else -> Phone.TYPE_OTHER
            }
            row(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to (it.text ?: it.uri?.number), Phone.TYPE to type)
        }
        vcard.emails.forEach {
            val type = when {
                EmailType.HOME in it.types -> Email.TYPE_HOME
                EmailType.WORK in it.types -> Email.TYPE_WORK
                else -> Email.TYPE_OTHER
            }
            row(Email.CONTENT_ITEM_TYPE, Email.ADDRESS to it.value, Email.TYPE to type)
        }
        vcard.photos.firstOrNull { it.data != null }?.let { row(Photo.CONTENT_ITEM_TYPE, Photo.PHOTO to it.data) }
        vcard.getProperties(AndroidCustomField::class.java).filter { it.values.size > 1 }.forEach { field ->
            row(field.values[0], *field.values.drop(1).take(15)
                .mapIndexed { i, v -> "data${i + 1}" to v.ifEmpty { null } }.toTypedArray())
        }
        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
    }
}
