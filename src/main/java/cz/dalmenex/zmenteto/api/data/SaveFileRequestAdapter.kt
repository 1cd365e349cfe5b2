/*
 * Serializes a SaveFileRequest to JSON by reading the content behind its Uri through the given
 * ContentResolver. It writes that content base64-encoded, next to its MD5 hex digest.
 */
package cz.dalmenex.zmenteto.api.data

import android.content.ContentResolver

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

import okio.buffer
import okio.source

class SaveFileRequestAdapter(val contentResolver: ContentResolver) : JsonAdapter<SaveFileRequest>() {

    @ToJson
    override fun toJson(writer: JsonWriter, value: SaveFileRequest?) {
        writer.apply {
            beginObject()
            // A null request still yields an empty JSON object, because beginObject and endObject
            // run outside this block.
            value?.run {
                name("name")
                value(this.name)
                name("order")
                value(this.order)
                // If the resolver returns no stream, md5 and data are left out and only name and
                // order are written.
                val source = contentResolver.openInputStream(this.data)?.source()?.buffer()

                // File content is sent base64-encoded together with its MD5 checksum; the source
                // is closed once read.
                source?.use {
                    val byteString = it.readByteString()
                    name("md5")
                    value(byteString.md5().hex())
                    name("data")
                    value(byteString.base64())
                }

            }
            endObject()
        }
    }

    @FromJson
    override fun fromJson(reader: JsonReader): SaveFileRequest = TODO()
}
