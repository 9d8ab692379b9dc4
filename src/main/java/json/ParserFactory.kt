/*
 * Creates Moshi JSON adapters. The default Moshi adds Kotlin reflection support, so Kotlin classes
 * map by their constructor properties.
 */
package json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Makes the JSON adapters of the project's models, with Moshi.
 */
class ParserFactory(
    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
) {

    fun <T> create(type: Class<T>): JsonAdapter<T> = moshi.adapter(type)
}
