/*
 * Converts link messages to and from one-line JSON text, and compiles into a JVM class named
 * Codec. encode picks the JSON shape from the message subtype and tags it with a "type" string.
 * decodeLinkMessage switches on that string to rebuild the same subtype, so both sides must agree
 * on every key, such as "ex" for a step's exercise. Enums travel by name and come back through
 * valueOf. Floats are widened to doubles and narrowed again. Exercise tallies and pose landmarks
 * become JSON objects keyed by enum name, built and read by the private helpers at the end.
 * org.json's put with a null value leaves the key out, so a null pose, cue, angle or workout is
 * simply absent on the wire.
 */
@file:JvmName("Codec")

package app.galvatro.link

import app.galvatro.analysis.Cue
import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.Phase
import app.galvatro.analysis.RepRecord
import app.galvatro.analysis.TrackingStatus
import app.galvatro.pose.Joint
import app.galvatro.pose.Landmark
import app.galvatro.pose.PoseFrame
import app.galvatro.program.RunPhase
import app.galvatro.program.WorkoutStep
import org.json.JSONArray
import org.json.JSONObject

/** One [LinkMessage] as a single-line JSON object with a "type" field. */
fun encode(msg: LinkMessage): String = when (msg) {
    is LinkMessage.Frame -> JSONObject().put("type", "frame").put("t", msg.t)
        .put("exercise", msg.exercise.name).put("goal", msg.goal).put("mirror", msg.mirror)
        .put("pose", msg.pose?.let(::poseJson)).put("signal", msg.signal.toDouble())
        .put("status", msg.status.name).put("phase", msg.phase.name).put("cue", msg.cue?.name)
        .put("angle", msg.angle?.toDouble()).put("elapsedMs", msg.elapsedMs)
        .put("tallies", counts(msg.tallies))
        .put("workout", msg.workout?.let {
            // "counts" carries stepCounts as an array and "rest" carries restRemainingMs. The
            // decoder reads them back positionally in this same order.
            JSONObject().put("index", it.index).put("phase", it.phase.name)
                .put("counts", JSONArray(it.stepCounts)).put("rest", it.restRemainingMs)
        })
    is LinkMessage.Reps -> JSONObject().put("type", "reps").put("exercise", msg.exercise.name)
        .put("reps", JSONArray(msg.reps.map { r ->
            JSONObject().put("index", r.index).put("start", r.startMs).put("end", r.endMs)
                .put("peakMs", r.peakMs).put("peak", r.peak.toDouble())
                .put("angle", r.extremeAngle?.toDouble()).put("good", r.good).put("cue", r.cue.name)
        }))
    is LinkMessage.Hello -> JSONObject().put("type", "hello").put("device", msg.device)
        .put("token", msg.token).put("version", msg.version).put("lang", msg.lang)
    // Reset is a singleton, so it is matched by equality rather than by type, and its JSON holds
    // nothing but the type.
    LinkMessage.Reset -> JSONObject().put("type", "reset")
    is LinkMessage.WorkoutPlan -> JSONObject().put("type", "plan").put("name", msg.name)
        .put("subtitle", msg.subtitle)
        .put("steps", JSONArray(msg.steps.map {
            // Here "rest" is restSec, in seconds, unlike the milliseconds under the same key in a
            // frame's workout object.
            JSONObject().put("ex", it.exercise.name).put("reps", it.reps).put("rest", it.restSec)
        }))
    is LinkMessage.WorkoutEnd -> JSONObject().put("type", "end").put("completed", msg.completed)
        .put("totals", counts(msg.totals))
}.toString()

/** The message on one line, or null for a keep-alive ping, an unknown type or a broken line. */
fun decodeLinkMessage(line: String): LinkMessage? = try {
    // A line that is not a JSON object throws here, and the catch below turns that into null.
    val o = JSONObject(line)
    // getString throws when "type" is missing, so such a line also decodes to null. Absent
    // optional keys are fine, because isNull and optJSONObject both treat a missing key as null.
    when (o.getString("type")) {
        "frame" -> LinkMessage.Frame(
            t = o.getLong("t"),
            exercise = ExerciseType.valueOf(o.getString("exercise")),
            goal = o.getInt("goal"),
            mirror = o.getBoolean("mirror"),
            pose = o.optJSONObject("pose")?.let(::poseFrom),
            signal = o.getDouble("signal").toFloat(),
            status = TrackingStatus.valueOf(o.getString("status")),
            phase = Phase.valueOf(o.getString("phase")),
            cue = if (o.isNull("cue")) null else Cue.valueOf(o.getString("cue")),
            angle = if (o.isNull("angle")) null else o.getDouble("angle").toFloat(),
            elapsedMs = o.getLong("elapsedMs"),
            tallies = countsFrom(o.getJSONObject("tallies")),
            workout = o.optJSONObject("workout")?.let {
                // The JSON array is copied into a List<Int> by index, keeping the step order.
                val counts = it.getJSONArray("counts")
                // The arguments are positional, so their order must match the constructor: index,
                // phase, step counts, rest.
                WorkoutProgress(
                    it.getInt("index"), RunPhase.valueOf(it.getString("phase")),
                    (0 until counts.length()).map(counts::getInt), it.getLong("rest"),
                )
            },
        )
        "reps" -> {
            val arr = o.getJSONArray("reps")
            // An exercise name that valueOf does not know throws IllegalArgumentException, which
            // discards the whole message rather than yielding a partial one.
            LinkMessage.Reps(ExerciseType.valueOf(o.getString("exercise")), (0 until arr.length()).map {
                val r = arr.getJSONObject(it)
                // Each field is read under the key that encode wrote, in constructor order: index,
                // start, end, peakMs, peak, angle, good, cue.
                RepRecord(
                    r.getInt("index"), r.getLong("start"), r.getLong("end"), r.getLong("peakMs"),
                    r.getDouble("peak").toFloat(),
                    if (r.isNull("angle")) null else r.getDouble("angle").toFloat(),
                    r.getBoolean("good"), Cue.valueOf(r.getString("cue")),
                )
            })
        }
        "hello" -> LinkMessage.Hello(
            o.getString("device"), o.getString("token"), o.getInt("version"), o.optString("lang"),
        )
        "reset" -> LinkMessage.Reset
        "plan" -> {
            val arr = o.getJSONArray("steps")
            LinkMessage.WorkoutPlan(o.getString("name"), o.getString("subtitle"), (0 until arr.length()).map {
                val s = arr.getJSONObject(it)
                // A step is rebuilt as exercise, reps and rest seconds, mirroring the short keys
                // written by encode.
                WorkoutStep(ExerciseType.valueOf(s.getString("ex")), s.getInt("reps"), s.getInt("rest"))
            })
        }
        "end" -> LinkMessage.WorkoutEnd(o.getBoolean("completed"), countsFrom(o.getJSONObject("totals")))
        else -> null
    }
} catch (e: Exception) {
    // Any failure, such as a missing key, a wrong value type or an unknown enum name, drops the
    // whole line.
    null
}

/**
 * Writes one key per exercise name with its count; an empty map gives an empty object.
 */
private fun counts(m: Map<ExerciseType, Int>) = JSONObject().apply { m.forEach { (k, v) -> put(k.name, v) } }

/**
 * Restores the map from whatever keys are present; an unknown key throws and fails the enclosing
 * decode.
 */
private fun countsFrom(o: JSONObject): Map<ExerciseType, Int> =
    o.keys().asSequence().associate { ExerciseType.valueOf(it) to o.getInt(it) }

/**
 * Writes the timestamp, the image size and an "lm" object that maps each joint name to [x, y, z,
 * visibility].
 */
private fun poseJson(f: PoseFrame) = JSONObject().put("t", f.timestampMs).put("w", f.imageWidth)
    .put("h", f.imageHeight).put("lm", JSONObject().apply {
        f.landmarks.forEach { (j, l) ->
            put(j.name, JSONArray().put(l.x.toDouble()).put(l.y.toDouble()).put(l.z.toDouble()).put(l.visibility.toDouble()))
        }
    })

/**
 * Reads each landmark array back by position 0 to 3. Joints absent from "lm" stay absent in the
 * rebuilt frame.
 */
private fun poseFrom(o: JSONObject): PoseFrame {
    val lm = o.getJSONObject("lm")
    return PoseFrame(o.getLong("t"), o.getInt("w"), o.getInt("h"), lm.keys().asSequence().associate {
        val a = lm.getJSONArray(it)
        Joint.valueOf(it) to Landmark(
            a.getDouble(0).toFloat(), a.getDouble(1).toFloat(), a.getDouble(2).toFloat(), a.getDouble(3).toFloat(),
        )
    })
}
