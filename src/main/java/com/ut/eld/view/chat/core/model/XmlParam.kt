/*
 * Serializes the subclass to a Gson tree, then walks that tree into nested elements. toRequestBody
 * and the no-argument checksum both use toXmlString, so overriding it changes the body and the
 * checksum together.
 */
package com.ut.eld.view.chat.core.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.ut.eld.api.MD5
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.joda.time.DateTime

/**
 * A request sent as XML: the root element is the class name, each field an element, list entries
 * `<item>` elements, DateTime values ISO text. The checksum is MD5 over the parts given, in order
 * (with none: over this XML).
 */
abstract class XmlParam {

    open fun toXmlString(): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + element(javaClass.simpleName, gson.toJsonTree(this))

    fun toRequestBody(): RequestBody = toXmlString().toRequestBody("application/xml; charset=utf-8".toMediaType())

    /**
     * With no parts, the checksum covers the whole document, including the XML declaration.
     */
    fun buildCheckSum(vararg parts: String): String =
        if (parts.isEmpty()) MD5.ofParts(toXmlString()) else MD5.ofParts(*parts)

    companion object {
        // NaN and Infinity fields serialize instead of making Gson throw. Any DateTime subtype is
        // written through its toString().
        private val gson: Gson = GsonBuilder().serializeSpecialFloatingPointValues()
            .registerTypeHierarchyAdapter(DateTime::class.java, JsonSerializer<DateTime> { src, _, _ -> JsonPrimitive(src.toString()) })
            .create()

        // Gson leaves null fields out of objects by default, so the self-closing form mostly comes
        // from null list entries.
        private fun element(name: String, value: JsonElement): String = when {
            value.isJsonNull -> "<$name/>"
            // Example: a field tags = ["a","b"] becomes <tags><item>a</item><item>b</item></tags>.
            value.isJsonArray -> "<$name>" + value.asJsonArray.joinToString("") { element("item", it) } + "</$name>"
            value.isJsonObject -> "<$name>" + value.asJsonObject.entrySet().joinToString("") { element(it.key, it.value) } + "</$name>"
            else -> "<$name>" + escape(value.asString) + "</$name>"
        }

        // "&" is replaced first, so the entities added later are not escaped a second time.
        private fun escape(text: String) =
            text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
