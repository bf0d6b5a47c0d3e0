/*
 * Reads and writes PasswordEntry as a JSON object of eight string fields, all handled by one
 * shared String adapter. Reading walks the object once, storing each known key in a nullable local
 * and skipping unknown keys. Afterwards any missing required field throws, and color, the only
 * defaultable field, is tracked in a bit mask. When color was read the primary constructor is
 * called directly; otherwise a reflected defaults-aware constructor receives the mask so the
 * declared default fills it in. Writing always emits all eight keys in declaration order.
 */
package com.example.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PasswordEntryJsonAdapter(moshi: Moshi) : JsonAdapter<PasswordEntry>() {
    /**
     * The array position of each name is the index selectName returns, so reordering these names
     * means changing the when branches below to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "username",
            "password", "notes", "color", "createdAt", "updatedAt")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * Holds the reflected defaults-aware constructor after the first read that lacks color;
     * volatile so other threads see the cached reference.
     */
    @Volatile
    private var constructorRef: Constructor<PasswordEntry>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("PasswordEntry").append(')') } 
    override fun fromJson(reader: JsonReader): PasswordEntry? {
        var id: String? = null
        var title: String? = null
        var username: String? = null
        var password: String? = null
        var notes: String? = null
        var color: String? = null
        var createdAt: String? = null
        var updatedAt: String? = null
        // Starts with every bit set; bit 5 (0x20) stands for color, the sixth constructor
        // parameter, and is cleared only once color is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // Each branch throws on a JSON null instead of storing it; a key seen twice keeps
                // the last value read.
                0 -> {
                    // id
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                }
                1 -> {
                    // title
                    title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                            "title", reader)
                }
                2 -> {
                    // username
                    username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
                            "username", reader)
                }
                3 -> {
                    // password
                    password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
                            "password", reader)
                }
                4 -> {
                    // notes
                    notes = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notes",
                            "notes", reader)
                }
                5 -> {
                    // color
                    color = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("color",
                            "color", reader)
                    // Clearing 0x20 marks color as supplied so its default is not applied.
                    mask0 = mask0 and (0x20.inv())
                }
                6 -> {
                    // createdAt
                    createdAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt",
                            "createdAt", reader)
                }
                7 -> {
                    // updatedAt
                    updatedAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updatedAt",
                            "updatedAt", reader)
                }
            }
        }
        reader.endObject()
        // Example: if color was read, -1 with 0x20 cleared equals 0xffffffdf and the direct call
        // runs; if color never appeared, mask0 stays -1 and the reflective path below is taken.
        if (mask0 == 0xffffffdf.toInt()) {
            // All parameters with default values are present, invoke constructor directly
            return PasswordEntry(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                title = title ?: throw Util.missingProperty("title", "title", reader),
                username = username ?: throw Util.missingProperty("username", "username", reader),
                password = password ?: throw Util.missingProperty("password", "password", reader),
                notes = notes ?: throw Util.missingProperty("notes", "notes", reader),
                color = color!!,
                createdAt = createdAt ?: throw Util.missingProperty("createdAt", "createdAt",
                        reader),
                updatedAt = updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt",
                        reader)
            )
        }
        // The lookup needs the eight String parameters plus the int mask and
        // DefaultConstructorMarker that Kotlin adds to constructors with defaulted parameters.
        val localConstructor: Constructor<PasswordEntry> = this.constructorRef ?:
            PasswordEntry::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Arguments are evaluated left to right, so the first missing required field in
        // declaration order is the one reported; color is passed as null and becomes "default"
        // because its mask bit is still set.
        return localConstructor.newInstance(
            id ?: throw Util.missingProperty("id", "id", reader),
            title ?: throw Util.missingProperty("title", "title", reader),
            username ?: throw Util.missingProperty("username", "username", reader),
            password ?: throw Util.missingProperty("password", "password", reader),
            notes ?: throw Util.missingProperty("notes", "notes", reader),
            color,
            createdAt ?: throw Util.missingProperty("createdAt", "createdAt", reader),
            updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader),
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: PasswordEntry?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is written, including color when it holds the default, so the output always
        // has all eight keys.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.name("username")
        stringAdapter.toJson(writer, value_.username)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.name("notes")
        stringAdapter.toJson(writer, value_.notes)
        writer.name("color")
        stringAdapter.toJson(writer, value_.color)
        writer.name("createdAt")
        stringAdapter.toJson(writer, value_.createdAt)
        writer.name("updatedAt")
        stringAdapter.toJson(writer, value_.updatedAt)
        writer.endObject()
    }
}
