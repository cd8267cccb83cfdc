package app.galvatro.data

import android.content.Context
import app.galvatro.program.Library
import app.galvatro.program.Program
import app.galvatro.program.Workout
import app.galvatro.program.programFromJson
import app.galvatro.program.toJson
import app.galvatro.program.workoutFromJson
import org.json.JSONArray
import org.json.JSONObject

/**
 * User-authored workouts and programs, persisted in SharedPreferences as JSON arrays.
 *
 * "All" lists are the built-in Library followed by the custom entries; lookups by id
 * return the first match.
 */
class WorkoutStore(context: Context) {

    /**
     * Missing keys fall back to defaults: an empty list for custom items and session 0 for
     * progress.
     */
    private val prefs = context.getSharedPreferences("workouts", Context.MODE_PRIVATE)

    // ---- reads --------------------------------------------------------------

    fun customWorkouts(): List<Workout> =
        readArray("custom_workouts").mapNotNull { workoutFromJson(it) }

    fun customPrograms(): List<Program> =
        readArray("custom_programs").mapNotNull { programFromJson(it) }

    fun allWorkouts(): List<Workout> = Library.workouts + customWorkouts()

    fun allPrograms(): List<Program> = Library.programs + customPrograms()

    /**
     * Library entries come first, so a built-in item wins over a custom one with the same id.
     */
    fun workout(id: String): Workout? = allWorkouts().firstOrNull { it.id == id }
    fun program(id: String): Program? = allPrograms().firstOrNull { it.id == id }

    // ---- writes -------------------------------------------------------------

    fun saveWorkout(w: Workout) {
        // Drops any entry with this id before appending, so saving replaces it and moves it to the
        // end of the list.
        val next = customWorkouts().filterNot { it.id == w.id } + w.copy(builtIn = false)
        prefs.edit().putString("custom_workouts", JSONArray(next.map { it.toJson() }).toString()).apply()
    }

    fun deleteWorkout(id: String) {
        val next = customWorkouts().filterNot { it.id == id }
        prefs.edit().putString("custom_workouts", JSONArray(next.map { it.toJson() }).toString()).apply()
    }

    fun saveProgram(p: Program) {
        val next = customPrograms().filterNot { it.id == p.id } + p.copy(builtIn = false)
        prefs.edit().putString("custom_programs", JSONArray(next.map { it.toJson() }).toString()).apply()
    }

    fun deleteProgram(id: String) {
        val next = customPrograms().filterNot { it.id == id }
        prefs.edit().putString("custom_programs", JSONArray(next.map { it.toJson() }).toString()).apply()
        // Clears saved progress so a program later saved under the same id starts at session 0.
        prefs.edit().remove("progress_$id").apply()
    }

    // ---- program progress ---------------------------------------------------

    /** Index into the program's workoutIds of the next session to run. Defaults to 0. */
    fun nextSession(programId: String): Int = prefs.getInt("progress_$programId", 0)

    /** Call after a session finishes. Advances and wraps to 0 at the end. */
    fun completeSession(programId: String, index: Int) {
        // Unknown ids leave progress unchanged.
        val program = program(programId) ?: return
        // Wraps past the last index: with 3 workoutIds, index 2 gives 0. With no workoutIds the
        // result is always 0.
        val next = (index + 1).let { if (it >= program.workoutIds.size) 0 else it }
        prefs.edit().putInt("progress_$programId", next).apply()
    }

    fun resetProgram(programId: String) {
        prefs.edit().remove("progress_$programId").apply()
    }

    // ---- helpers ------------------------------------------------------------

    /** Fresh id for a new custom item: prefix + "_" + base-36 timestamp. */
    fun newId(prefix: String): String =
        prefix + "_" + System.currentTimeMillis().toString(36)

    /**
     * A missing key reads as an empty array. Stored text that is not a JSON array of objects makes
     * this throw.
     */
    private fun readArray(key: String): List<JSONObject> {
        val a = JSONArray(prefs.getString(key, "[]"))
        return (0 until a.length()).map { a.getJSONObject(it) }
    }
}
