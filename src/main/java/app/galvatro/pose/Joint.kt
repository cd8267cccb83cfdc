package app.galvatro.pose

/** The body landmarks the app uses, each with its ML Kit pose landmark type number. */
enum class Joint(val id: Int) {
    NOSE(0),
    LEFT_EAR(7), RIGHT_EAR(8),
    LEFT_SHOULDER(11), RIGHT_SHOULDER(12),
    LEFT_ELBOW(13), RIGHT_ELBOW(14),
    LEFT_WRIST(15), RIGHT_WRIST(16),
    LEFT_HIP(23), RIGHT_HIP(24),
    LEFT_KNEE(25), RIGHT_KNEE(26),
    LEFT_ANKLE(27), RIGHT_ANKLE(28),
    LEFT_HEEL(29), RIGHT_HEEL(30),
    LEFT_FOOT(31), RIGHT_FOOT(32);

    companion object {
        private val byId = entries.associateBy { it.id }

        /** The joint for an ML Kit landmark type; null for the landmarks the app does not use. */
        fun fromId(landmarkType: Int): Joint? = byId[landmarkType]
    }
}
