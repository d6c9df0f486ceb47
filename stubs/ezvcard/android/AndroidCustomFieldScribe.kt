// Stand-in for ez-vcard-android's AndroidCustomFieldScribe: reads X-ANDROID-CUSTOM properties
// ("<mimetype>;<data1>;<data2>;…", Android's own vCard extension) into AndroidCustomField.
package ezvcard.android

import com.github.mangstadt.vinnie.io.VObjectPropertyValues
import ezvcard.VCardDataType
import ezvcard.VCardVersion
import ezvcard.io.ParseContext
import ezvcard.io.scribe.VCardPropertyScribe
import ezvcard.io.text.WriteContext
import ezvcard.parameter.VCardParameters
import ezvcard.property.VCardProperty

/** values[0] is the ContactsContract data MIME type, then data1, data2, … */
class AndroidCustomField(val values: List<String>) : VCardProperty()

class AndroidCustomFieldScribe :
    VCardPropertyScribe<AndroidCustomField>(AndroidCustomField::class.java, "X-ANDROID-CUSTOM") {
    override fun _defaultDataType(version: VCardVersion?): VCardDataType = VCardDataType.TEXT

    override fun _writeText(property: AndroidCustomField, context: WriteContext?): String =
        VObjectPropertyValues.writeSemiStructured(property.values, false, true)

    override fun _parseText(value: String, dataType: VCardDataType?, parameters: VCardParameters?, context: ParseContext?) =
        AndroidCustomField(VObjectPropertyValues.parseSemiStructured(value))
}
