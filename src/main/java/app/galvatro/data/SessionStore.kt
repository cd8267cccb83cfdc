/*
 * Keeps workout session summaries in private SharedPreferences as one JSON array string under a
 * single key. add reads the whole array, appends one object and writes the string back; all parses
 * every entry into a SessionSummary; clear removes the key.
 */
package app.galvatro.data

import android.content.Context
import app.galvatro.analysis.ExerciseType
import org.json.JSONArray
import org.json.JSONObject

/** Session history as a single JSON array in SharedPreferences, newest last. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("sessions", Context.MODE_PRIVATE)
    private companion object {
        const val KEY = "list"
    }

    fun all(): List<SessionSummary> {
        // A missing key parses as an empty array, so all returns an empty list.
        val arr = JSONArray(prefs.getString(KEY, "[]"))
        return (0 until arr.length()).mapNotNull {
            val o = arr.getJSONObject(it)
            // An entry whose stored exercise name matches no ExerciseType constant is dropped, not
            // fatal to the whole list.
            val ex = runCatching { ExerciseType.valueOf(o.getString("exercise")) }.getOrNull()
                ?: return@mapNotNull null
            SessionSummary(
                dateMs = o.getLong("date"),
                exercise = ex,
                reps = o.getInt("reps"),
                goodReps = o.getInt("good"),
                avgPeak = o.getDouble("avgPeak").toFloat(),
                avgRepMs = o.getLong("avgRepMs"),
                durationMs = o.getLong("duration"),
            )
        }
    }

    fun add(s: SessionSummary) {
        val arr = JSONArray(prefs.getString(KEY, "[]"))
        arr.put(
            JSONObject().apply {
                put("date", s.dateMs)
                put("exercise", s.exercise.name)
                put("reps", s.reps)
                put("good", s.goodReps)
                // Stored from a Float; all reads it back with getDouble and toFloat.
                put("avgPeak", s.avgPeak)
                put("avgRepMs", s.avgRepMs)
                put("duration", s.durationMs)
            },
        )
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun clear() = prefs.edit().remove(KEY).apply()
}
