/*
 * Converts workouts and programs to and from org.json objects; each toJson uses the same keys that
 * its matching reader reads. Exercises are stored by id and parsed back through
 * ExerciseType.parse. The readers return null rather than build a workout with no steps or a
 * program with no workouts.
 */
package app.galvatro.program

import app.galvatro.analysis.ExerciseType
import org.json.JSONArray
import org.json.JSONObject

fun Workout.toJson(): JSONObject = JSONObject()
    .put("id", id).put("name", name).put("description", description)
    .put("steps", JSONArray().apply {
        steps.forEach { s ->
            put(JSONObject().put("ex", s.exercise.id).put("reps", s.reps).put("rest", s.restSec))
        }
    })

fun workoutFromJson(o: JSONObject): Workout? {
    val arr = o.optJSONArray("steps") ?: return null
    val steps = (0 until arr.length()).mapNotNull { i ->
        val j = arr.getJSONObject(i)
        // A step whose exercise is not recognised is dropped without failing the whole workout.
        // Missing reps default to 10 and missing rest to 30, then reps are raised to at least 1
        // and rest to at least 0.
        val ex = ExerciseType.parse(j.optString("ex")) ?: return@mapNotNull null
        WorkoutStep(ex, j.optInt("reps", 10).coerceAtLeast(1), j.optInt("rest", 30).coerceAtLeast(0))
    }
    if (steps.isEmpty()) return null
    return Workout(o.getString("id"), o.optString("name", "Workout"),
        o.optString("description", ""), steps)
}

fun Program.toJson(): JSONObject = JSONObject()
    .put("id", id).put("name", name).put("description", description)
    .put("level", level).put("workouts", JSONArray(workoutIds))

fun programFromJson(o: JSONObject): Program? {
    val arr = o.optJSONArray("workouts") ?: return null
    val ids = (0 until arr.length()).map { arr.getString(it) }
    if (ids.isEmpty()) return null
    return Program(o.getString("id"), o.optString("name", "Program"),
        o.optString("description", ""), o.optString("level", Library.LEVEL_CUSTOM), ids)
}
