// Stand-in for the Zmenteto API server, which this build cannot reach: a MockWebServer that serves
// every endpoint of api/ZmentetoApi.kt from its own memory. Seed data that only the server holds
// (subcategories, statuses, offices, questions) comes from seed.json beside this file. Uploaded
// files are served back at /files/<id>. Every endpoint but the file links needs a valid Bearer
// token: the app's API token (the anonymous client "app") or a user token that `userForToken` knows.
package stubs

import com.squareup.moshi.Moshi
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

@Suppress("UNCHECKED_CAST")
class ZmentetoApiServer(private val apiToken: String, private val userForToken: (String) -> String?) : Dispatcher() {

    class StoredFile(val id: Int, val name: String, val bytes: ByteArray, val mimeType: String, val created: Date)

    class StoredSurvey(
        val id: Int, val client: String, val email: String?, val subcategoryId: Int, val description: String,
        val latitude: Double, val longitude: Double, val fileIds: List<Int>, val created: Date
    ) {
        val regNum = "ZT-%05d".format(id)
        /** Each entry: (current status id, previous status id, when). */
        val history = mutableListOf(Triple(1, null as Int?, created))
        val statusId get() = history.last().first
    }

    val server = MockWebServer().apply { dispatcher = this@ZmentetoApiServer }
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val seed = json.fromJson(File("stubs/server/seed.json").readText()) as Map<String, List<Map<String, Any?>>>
    private val statuses = seed.getValue("statuses")
    val files = LinkedHashMap<Int, StoredFile>()
    val surveys = mutableListOf<StoredSurvey>()
    val ratings = mutableListOf<Map<String, Any?>>()
    /** While set, every request is cut off at connect, as by a server that is down. */
    @Volatile var offline = false
    /** While set, every request is answered with this HTTP status. */
    @Volatile var failWith: Int? = null

    /** Starts the server and returns its base address, e.g. http://localhost:40123/ */
    fun start(): String {
        server.start()
        return server.url("/").toString()
    }

    /** Moves a survey to another status, as the office handling it would. */
    @Synchronized
    fun setStatus(surveyId: Int, statusId: Int) {
        surveys.first { it.id == surveyId }.run { history.add(Triple(statusId, this.statusId, Date())) }
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        failWith?.let { return status(it) }
        val url = request.requestUrl!!
        val path = url.encodedPath.trim('/').split('/')
        if (path.first() == "files") {
            val file = files[path.getOrNull(1)?.toIntOrNull()] ?: return status(404)
            return MockResponse().setHeader("Content-Type", file.mimeType).setBody(Buffer().write(file.bytes))
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim() ?: return status(401)
        val client = if (token == apiToken) "app" else userForToken(token) ?: return status(401)
        val mySurveys = surveys.filter { it.client == client }
        return when {
            request.method == "POST" && path == listOf("survey-management", "files") -> ok(saveFiles(request))
            request.method == "POST" && path == listOf("survey-management", "clients", "me", "surveys") ->
                createSurvey(client, json.fromJson(request.body.readUtf8()) as Map<String, Any?>)
                    .let { ok(mapOf("id" to it.id, "reg_num" to it.regNum)) }
            request.method == "POST" && path == listOf("office-management", "ratings") -> {
                ratings.add(json.fromJson(request.body.readUtf8()) as Map<String, Any?>)
                ok(mapOf("id" to ratings.size))
            }
            path == listOf("survey-management", "clients", "me", "surveys") -> {
                val offset = url.queryParameter("offset")?.toInt() ?: 0
                val limit = url.queryParameter("limit")?.toInt() ?: 100
                ok(mapOf("type" to "FeatureCollection", "features" to mySurveys.drop(offset).take(limit).map { feature(it, false) }))
            }
            path.take(4) == listOf("survey-management", "clients", "me", "surveys") -> {
                val survey = mySurveys.firstOrNull { it.id.toString() == path[4] } ?: return status(404)
                when (path.getOrNull(5)) {
                    null -> ok(feature(survey, url.queryParameter("includeStatusHistory") != "false"))
                    "files" -> ok(survey.fileIds.mapIndexed { order, id -> fileJson(files.getValue(id), order, url.resolve("/files/$id").toString()) })
                    "history" -> ok(historyJson(survey))
                    else -> status(404)
                }
            }
            path == listOf("survey-management", "surveys", "status") ->
                ok(if (url.queryParameter("groupByName") == "false") statuses else statuses.groupBy { it["name"] }.values.map { group ->
                    group.first().minus("id").plus("ids" to group.map { it["id"] })
                })
            path == listOf("office-management", "offices") ->
                ok(if (url.queryParameter("with_divisions") == "false") seed.getValue("offices").map { it.minus("divisions") } else seed.getValue("offices"))
            path == listOf("office-management", "questions") -> ok(seed.getValue("questions"))
            path == listOf("tools", "count-surveys") -> ok(mapOf("chat_answered_surveys" to 0, "chat_surveys" to 0, "surveys" to surveys.size))
            else -> status(404)
        }
    }

    /** Keeps each part of the multipart body as a file and answers with the new ids. */
    private fun saveFiles(request: RecordedRequest): List<Map<String, Any>> {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val saved = mutableListOf<Map<String, Any>>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val id = files.size + 1
                files[id] = StoredFile(
                    id, disposition.substringAfter("filename=\"", "file$id").substringBefore('"'),
                    part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream", Date()
                )
                saved.add(mapOf("file_id" to id))
            }
        }
        return saved
    }

    private fun createSurvey(client: String, body: Map<String, Any?>): StoredSurvey {
        val values = body["values"] as Map<String, Any?>
        val (latitude, longitude) = (values["gps"] as String).split(',').map { it.trim().toDouble() }
        return addSurvey(
            client, (body["subcategory_id"] as Double).toInt(), values["description"] as String, latitude, longitude,
            values["email"] as String?, (body["file_ids"] as List<Double>? ?: emptyList()).map { it.toInt() }.filter { it in files }
        )
    }

    /** Creates a survey of a client (a user's email, or "app"), as a POST of the client would. */
    @Synchronized
    fun addSurvey(
        client: String, subcategoryId: Int, description: String, latitude: Double, longitude: Double,
        email: String? = client, fileIds: List<Int> = emptyList()
    ) = StoredSurvey(surveys.size + 1, client, email, subcategoryId, description, latitude, longitude, fileIds, Date())
        .also { surveys.add(it) }

    private fun feature(survey: StoredSurvey, withHistory: Boolean): Map<String, Any?> {
        val subcategory = seed.getValue("subcategories").first { (it["id"] as Double).toInt() == survey.subcategoryId }
        val status = statuses.first { (it["id"] as Double).toInt() == survey.statusId }
        val properties = mapOf(
            "id" to survey.id.toString(),
            "reg_num" to survey.regNum,
            "created_at" to date(survey.created),
            "updated_at" to date(survey.history.last().third),
            "category" to subcategory["category"],
            "subcategory" to subcategory.minus("category"),
            "status" to if (withHistory) status.plus("status_history" to historyJson(survey)) else status,
            "data" to mapOf(
                "date" to date(survey.created),
                "description" to survey.description,
                "gps" to mapOf("latitude" to survey.latitude.toString(), "longitude" to survey.longitude.toString())
            ),
            "preview_link" to survey.fileIds.firstOrNull()?.let { server.url("/files/$it").toString() }
        )
        return mapOf("type" to "Feature", "geometry" to mapOf("type" to "Point", "coordinates" to listOf(survey.longitude, survey.latitude)), "properties" to properties)
    }

    private fun historyJson(survey: StoredSurvey) = survey.history.map { (current, previous, time) ->
        mapOf("current_status_id" to current, "previous_status_id" to previous, "updated_at" to date(time))
    }

    private fun fileJson(file: StoredFile, order: Int, link: String) = mapOf(
        "created_at" to date(file.created), "updated_at" to date(file.created), "file_size" to file.bytes.size,
        "filename" to file.name, "link" to link, "mime_type" to file.mimeType, "sort_order" to order
    )

    private fun date(date: Date) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    private fun ok(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toJson(body))

    private fun status(code: Int) = MockResponse().setResponseCode(code)
}
