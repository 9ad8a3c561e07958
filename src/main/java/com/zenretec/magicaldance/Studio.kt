/*
 * Holds a fixed catalogue of five avatars, four costumes and three demo tracks, plus pure rules
 * that gate the flow. These rules decide whether a preview may be made, whether Next is allowed on
 * a step, and when a stored preview has expired. Nothing here keeps state; callers pass in every
 * flag and timestamp.
 */
package com.zenretec.magicaldance

object Studio {
    const val DURATION_SECONDS = 15
    /**
     * Thirty minutes expressed in milliseconds, which is 1,800,000.
     */
    const val PREVIEW_EXPIRY_MS = 30 * 60_000L

    val avatars = listOf(
        Avatar("aanya", "Aanya", "5′2″", "Petite", 25, 0xFFB97C58, 0xFFBF617A, 0),
        Avatar("meera", "Meera", "5′4″", "Slender", 28, 0xFF72432F, 0xFF488B87, 1),
        Avatar("kavya", "Kavya", "5′6″", "Athletic", 26, 0xFFAA6945, 0xFFBD894D, 2),
        Avatar("tara", "Tara", "5′8″", "Slender", 27, 0xFFDBAB86, 0xFF8973B2, 3),
        Avatar("ishani", "Ishani", "5′9″", "Athletic", 30, 0xFF8B533D, 0xFF597BAD, 4),
    )
    val costumes = listOf(
        Costume("lehenga", "Lehenga choli", "A flowing, festive silhouette"),
        Costume("saree", "Saree", "Soft drapes, timeless grace"),
        Costume("suit", "Salwar suit", "Easy movement, beautiful detail"),
        Costume("western", "Denim & top", "A relaxed, contemporary look"),
    )
    val tracks = listOf(
        DemoTrack("moonlit", "Moonlit Steps", "Gentle instrumental", 88, 220.0),
        DemoTrack("golden", "Golden Hour", "Warm, playful rhythm", 104, 261.63),
        DemoTrack("midnight", "Midnight Bloom", "Slow, flowing melody", 76, 196.0),
    )

    /**
     * Requires accepted rights only when an own track is used, and any referenceSteps flag blocks
     * the preview outright. For example, customAudio=true with acceptedRights=false gives false.
     */
    fun canPreview(customAudio: Boolean, acceptedRights: Boolean, referenceSteps: Boolean): Boolean =
        (!customAudio || acceptedRights) && !referenceSteps

    /**
     * Next on the audio step (2) needs, for an own track, a picked file and accepted rights.
     */
    fun canContinue(step: Int, customAudio: Boolean, hasFile: Boolean, acceptedRights: Boolean): Boolean =
        step != 2 || !customAudio || hasFile && acceptedRights

    /**
     * A createdAtMs of zero or less never expires. Otherwise expiry starts at exactly thirty
     * minutes: created at 1,000 and checked at 1,801,000 counts as expired.
     */
    fun isExpired(createdAtMs: Long, nowMs: Long): Boolean =
        createdAtMs > 0 && nowMs - createdAtMs >= PREVIEW_EXPIRY_MS
}
