/*
 * Reads and writes ExportData as a JSON object with the keys passwords, exportDate and version,
 * using a PasswordEntry list adapter and a String adapter from the same Moshi instance. Reading
 * stores each field in a nullable local and records in a bit mask whether version appeared. It
 * then calls the primary constructor, or a reflected defaults-aware constructor when version was
 * absent so the declared default applies. Writing always emits all three keys in a fixed order.
 */
package com.example.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ExportDataJsonAdapter(moshi: Moshi) : JsonAdapter<ExportData>() {
    /**
     * The position of each name is the index selectName returns: 0 passwords, 1 exportDate, 2
     * version.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("passwords", "exportDate",
            "version")

    private val listOfPasswordEntryAdapter: JsonAdapter<List<PasswordEntry>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, PasswordEntry::class.java), emptySet(),
            "passwords")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "exportDate")

    /**
     * Filled on the first read that lacks version and reused by later reads; volatile so other
     * threads see the cached reference.
     */
    @Volatile
    private var constructorRef: Constructor<ExportData>? = null

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("ExportData").append(')') } 
    override fun fromJson(reader: JsonReader): ExportData? {
        var passwords: List<PasswordEntry>? = null
        var exportDate: String? = null
        var version: String? = null
        // Starts with every bit set; only bit 2, which belongs to version's parameter position, is
        // ever cleared here.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // passwords
                    passwords = listOfPasswordEntryAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("passwords", "passwords", reader)
                }
                1 -> {
                    // exportDate
                    exportDate = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("exportDate", "exportDate", reader)
                }
                2 -> {
                    // version
                    version = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("version", "version", reader)
                    mask0 = mask0 and (4.inv())
                }
            }
        }
        reader.endObject()
        // Example: reading version turns -1 into 0xfffffffb, so the direct call runs; without
        // version, mask0 stays -1 and control falls through.
        if (mask0 == 0xfffffffb.toInt()) {
            // All parameters with default values are present, invoke constructor directly
            return ExportData(
                passwords = passwords ?: throw Util.missingProperty("passwords", "passwords",
                        reader),
                exportDate = exportDate ?: throw Util.missingProperty("exportDate",
                        "exportDate", reader),
                version = version!!
            )
        }
        val localConstructor: Constructor<ExportData> = this.constructorRef ?:
            ExportData::class.java.getDeclaredConstructor(List::class.java, String::class.java,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The mask argument tells the constructor which parameters to default; with mask0 = -1,
        // version is passed as null and becomes "1.0".
        return localConstructor.newInstance(
            passwords ?: throw Util.missingProperty("passwords", "passwords", reader),
            exportDate ?: throw Util.missingProperty("exportDate", "exportDate", reader),
            version,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: ExportData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("passwords")
        listOfPasswordEntryAdapter.toJson(writer, value_.passwords)
        writer.name("exportDate")
        stringAdapter.toJson(writer, value_.exportDate)
        writer.name("version")
        stringAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}
