/*
 * Gson adapter that reads and writes Joda DateTime values as ISO date-time strings. Writing turns
 * null into an empty string, and reading turns an empty string back into null, so a missing date
 * survives a round trip.
 */
package serialization

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

class DateTimeJsonAdapter : JsonDeserializer<DateTime>, JsonSerializer<DateTime> {
    companion object {
        /**
         * One shared formatter serves every call; Joda formatters are immutable, so sharing it
         * across threads is fine.
         */
        private val formatter: DateTimeFormatter = ISODateTimeFormat.dateTime()
    }

    // An empty string stands for a missing date.
    override fun deserialize(
        je: JsonElement,
        type: Type?,
        jdc: JsonDeserializationContext?
    ): DateTime? =
        je.asString.takeIf { it.isNotEmpty() }
            ?.let<String, DateTime>(formatter::parseDateTime)

    /**
     * A null source is written as an empty JSON string, not as JSON null.
     */
    override fun serialize(
        src: DateTime?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement =
        JsonPrimitive(src?.let(formatter::print).orEmpty())
}
