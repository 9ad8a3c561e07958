/*
 * Builds the whole studio screen in one composable that owns every piece of shared state and
 * passes it on to StudioActions, ReferenceSearch, the button labels and the suspend helpers. Some
 * of it goes as MutableState holders and some as plain values. A step counter picks which of four
 * pages fills the scrolling area, while StudioActions stays pinned below it. A LaunchedEffect
 * advances rehearsal time frame by frame, and that time drives both the Dancer drawing and the
 * movement looked up in the current plan. Lifecycle observers pause the audio engine and the
 * practice clip's VideoView when the activity pauses, and close an expired preview on resume.
 */
package com.zenretec.magicaldance

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Page and action-bar background, shared with StudioActions.
 */
internal val Night = Color(0xFF15101C)
/**
 * Secondary text colour for details, messages and the rights label.
 */
internal val Muted = Color(0xFFC8BDD6)
/**
 * Border colour for outlined buttons and the fill behind a selected Choice row.
 */
internal val Line = Color(0xFF4D4160)

// The studio screen: the steps avatar, costume, music and stage, with StudioActions at the bottom.
@Composable
fun MagicalDanceApp() = MaterialTheme(colorScheme = darkColorScheme()) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Page index: 0 avatar, 1 outfit, 2 music, and any value from 3 up shows the stage; both Next
    // buttons increment it and Back in StudioActions decrements it.
    val step = remember { mutableIntStateOf(0) }
    // Each selection starts at its list's first entry, and first() throws if that list is empty.
    var avatar by remember { mutableStateOf(Studio.avatars.first()) }
    var costume by remember { mutableStateOf(Studio.costumes.first()) }
    var track by remember { mutableStateOf(Studio.tracks.first()) }
    // Turns true only when the user confirms a picked file with the Use button; picking a file
    // alone leaves it false, and choosing a demo track clears it.
    val customAudio = remember { mutableStateOf(false) }
    // String form of the last picked content uri; it stays set after a demo track is chosen, so
    // the Use button remains available.
    val localUri = remember { mutableStateOf<String?>(null) }
    val localName = remember { mutableStateOf("") }
    // Feeds Studio.canContinue on the music step and Studio.canPreview on the stage.
    val acceptedRights = remember { mutableStateOf(false) }
    // Flipped by any search result's toggle; with it set canPreview is false even when rights are
    // accepted, as RulesTest checks.
    val referenceSteps = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf("") }
    val renderLoading = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf(false) }
    // elapsedRealtime stamp of when the preview opened; 0 means unstamped, which Studio.isExpired
    // never treats as expired.
    val previewCreated = remember { mutableLongStateOf(0L) }
    // Null until a plan arrives, and null again after a failed request, so the rehearsal falls
    // back to sway.
    val plan = remember { mutableStateOf<DancePlan?>(null) }
    val planMessage = remember { mutableStateOf("") }
    val planning = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf(emptyList<YouTubeReference>()) }
    val message = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Holds the practice clip's VideoView so the ON_PAUSE observer can reach and pause it.
    val video = remember { mutableStateOf<VideoView?>(null) }
    var playing by remember { mutableStateOf(false) }
    // Seconds into the rehearsal; stopping early keeps the value, so a relaunched loop continues
    // from it.
    var time by remember { mutableFloatStateOf(0f) }
    // Recomputed on every recomposition from the three flags: own audio needs accepted rights, and
    // reference steps block it.
    val allowed = Studio.canPreview(customAudio.value, acceptedRights.value, referenceSteps.value)

    // Remembered across recompositions; its callback only clears playing, and the effect keyed on
    // playing then calls pause.
    val engine = remember { AudioEngine(context) { playing = false } }
    DisposableEffect(lifecycle, engine) {
        // ON_PAUSE only clears playing; the LaunchedEffect restarts on that change and pauses the
        // engine, leaving time where it was.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) playing = false }
        lifecycle.addObserver(observer)
        // The effect's dispose result is built from this lifecycle, this observer and the engine,
        // and it runs when the effect leaves or its keys change.
        AudioEngineDisposable(lifecycle, observer, engine)
    }
    // The rehearsal runs for DURATION_SECONDS, then rewinds; stopping it early pauses the audio.
    LaunchedEffect(playing) {
        // Each change of playing cancels the previous run; when playing is false, pausing is the
        // effect's only work.
        if (!playing) return@LaunchedEffect engine.pause()
        // Back-dates the start by the time already played: with time at 2.5 and a first frame at
        // 10,000 ms, start is 7,500, so a frame at 10,016 gives time 2.516.
        val start = withFrameMillis { it } - (time * 1000).toLong()
        // One update per frame, and the loop exits on the first frame at or past DURATION_SECONDS,
        // so time can overshoot it by less than a frame.
        while (time < Studio.DURATION_SECONDS) time = withFrameMillis { it - start } / 1000f
        // Setting playing to false relaunches the effect, which then also calls pause after the
        // rewind.
        engine.rewind(); time = 0f; playing = false
    }
    // With a plan of a 0 to 2 turn and a 3 to 5 arm-wave, time 2.5 falls in the gap and gives
    // sway.
    val movement = plan.value?.movementAt(time) ?: "sway"
    // One Dancer drawing is reused by the outfit, stage and practice-clip pages, so they all show
    // the same avatar, costume, time and movement; the description reads like "<name> in
    // <costume>: sway".
    val dancer: @Composable (Modifier) -> Unit = { modifier ->
        Dancer(avatar, costume.id, time, track.bpm, movement, modifier.semantics { contentDescription = "${avatar.name} in ${costume.name}: $movement" })
    }

    // GetContent returns null when the user backs out, and that leaves the previous pick
    // untouched; a pick only records the file, and customAudio stays as it was until Use is
    // pressed.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            localUri.value = uri.toString()
            // Reads the DISPLAY_NAME column of the first row; with no cursor, no row or a null
            // name it falls back to the uri's last path segment, so a uri ending in /audio/3 gives
            // "3", or to an empty string.
            localName.value = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
        }
    }

    // Outer column: the title, then the scrolling step area given all leftover height by
    // weight(1f), then StudioActions pinned at the bottom.
    Column(Modifier.fillMaxSize().background(Night).statusBarsPadding()) {
        Text("Magical Dance", Modifier.padding(24.dp, 16.dp), Color.White, 24.sp, fontWeight = FontWeight.Bold)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Every value from 3 up falls to the stage branch.
            when (step.intValue) {
                0 -> {
                    Heading("Choose your dancer")
                    Studio.avatars.forEachIndexed { index, choice ->
                        Choice(choice == avatar, choice.name, "${choice.height} · ${choice.build} · ${choice.age}", { avatar = choice }) {
                            // A null portrait, as for an index past the cast sheet, falls back to
                            // a small Dancer drawn in the current costume.
                            val portrait = PortraitCache.get(context, index)
                            if (portrait != null) Image(portrait, choice.name, Modifier.size(48.dp, 64.dp))
                            else Dancer(choice, costume.id, modifier = Modifier.size(48.dp, 64.dp))
                        }
                    }
                }
                1 -> {
                    Heading("Choose an outfit")
                    // Shows the chosen avatar in the current costume, and it updates as each
                    // outfit row is tapped.
                    dancer(Modifier.fillMaxWidth().height(220.dp))
                    Studio.costumes.forEach { choice ->
                        Choice(choice == costume, choice.name, choice.subtitle, { costume = choice })
                    }
                }
                2 -> {
                    Heading("Choose your music")
                    Studio.tracks.forEach { choice ->
                        Choice(!customAudio.value && choice == track, choice.name, "${choice.mood} · ${choice.bpm} bpm", { track = choice; customAudio.value = false })
                    }
                    // The MIME filter limits the system picker to audio files.
                    OutlinedButton({ picker.launch("audio/*") }, border = BorderStroke(1.dp, Line)) {
                        with(AudioPickerLabel(customAudio)) { invoke() }
                    }
                    // Shown once a file has been picked, and disabled while that file is already
                    // the music.
                    if (localUri.value != null) Button({ customAudio.value = true }, enabled = !customAudio.value) {
                        with(OwnAudioLabel(localName)) { invoke() }
                    }
                    Row(
                        Modifier.toggleable(acceptedRights.value) { acceptedRights.value = it },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(acceptedRights.value, null)
                        Text("I own this audio or have the rights to use it", color = Muted, fontSize = 13.sp)
                    }
                }
                else -> {
                    Heading("Your stage")
                    dancer(Modifier.fillMaxWidth().height(300.dp))
                    OutlinedButton(
                        {
                            scope.launch {
                                // Only own audio passes a uri; runCatching swallows any failure in
                                // preparing, and play still follows.
                                runCatching { prepareRehearsalAudio(if (customAudio.value) localUri.value else null, engine, track) }
                                // time is zeroed before playing turns true, so the effect's
                                // back-dated start begins at zero.
                                engine.play(); time = 0f; playing = true
                            }
                        },
                        Modifier.fillMaxWidth(), enabled = allowed, border = BorderStroke(1.dp, Line)
                    ) { RehearsalButtonContent(allowed) }
                    OutlinedButton(
                        { planning.value = true; scope.launch { planChoreography(avatar, costume, track, plan, planMessage, planning) } },
                        Modifier.fillMaxWidth(), enabled = !planning.value, border = BorderStroke(1.dp, Line)
                    ) { PlanButtonLabel(planning) }
                    if (planMessage.value.isNotEmpty()) Text(planMessage.value, color = Muted, fontSize = 13.sp)
                    // The lambda sets loading before launching, so the Search button disables
                    // until loading is cleared again.
                    ReferenceSearch(query, results, message, loading, referenceSteps) {
                        loading.value = true
                        scope.launch { searchYouTubeReferences(query, results, message, loading) }
                    }
                    if (info.value.isNotEmpty()) Text(info.value, color = Color.White, fontSize = 14.sp)
                    if (preview.value) {
                        // Adding the observer delivers ON_RESUME at once, so expiry is checked as the
                        // preview opens and on every resume after.
                        DisposableEffect(lifecycle) {
                            val observer = LifecycleEventObserver { _, event ->
                                if (event == Lifecycle.Event.ON_RESUME && Studio.isExpired(previewCreated.longValue, SystemClock.elapsedRealtime())) preview.value = false
                            }
                            lifecycle.addObserver(observer)
                            LifecycleObserverDisposable(lifecycle, observer)
                        }
                        Heading("Practice clip")
                        dancer(Modifier.fillMaxWidth().height(220.dp))
                        // The clip plays only when own audio is in use; with a demo track the page
                        // shows only the Dancer.
                        if (customAudio.value && localUri.value != null) {
                            // The factory runs when this AndroidView enters composition, so the
                            // VideoView starts at once with the picked uri and is stored for the
                            // pause observer.
                            AndroidView({ VideoView(it).apply { setVideoURI(Uri.parse(localUri.value)); start(); video.value = this } }, Modifier.fillMaxWidth().height(64.dp))
                            DisposableEffect(lifecycle) {
                                val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) video.value?.pause() }
                                lifecycle.addObserver(observer)
                                VideoViewDisposable(lifecycle, observer, video)
                            }
                        }
                        // Same render action and rule as the create button in StudioActions; both
                        // share renderLoading, so a render pending from either disables the other.
                        Button(
                            { renderLoading.value = true; scope.launch { renderDance(avatar, costume, track, info, renderLoading) } },
                            Modifier.fillMaxWidth(), enabled = allowed && !renderLoading.value
                        ) { RenderButtonContent(renderLoading) }
                    }
                }
            }
            // Same Next rule as StudioActions, so the in-page button and the pinned button enable
            // together.
            if (step.intValue < 3) {
                val canContinue = Studio.canContinue(step.intValue, customAudio.value, localUri.value != null, acceptedRights.value)
                Button({ step.intValue = step.intValue + 1 }, Modifier.fillMaxWidth(), enabled = canContinue) { StepRowContent(avatar, step) }
            }
        }
        // A new StudioActions is built on every recomposition and called at once with (), reading
        // the current selections and the shared holders.
        StudioActions(
            allowed, scope, avatar, costume, track, previewCreated, preview, step,
            customAudio, localUri, acceptedRights, renderLoading, info
        )()
    }
}

@Composable
private fun Heading(text: String) = Text(text, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)

// One selectable row of a step's choices, with an optional picture before its name and details.
@Composable
private fun Choice(selected: Boolean, name: String, details: String, onClick: () -> Unit, picture: @Composable () -> Unit = {}) = Row(
    Modifier.fillMaxWidth()
        .background(if (selected) Line else Color.Transparent, RoundedCornerShape(14.dp))
        .clickable(onClick = onClick)
        .padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // Empty by default, so rows without a picture start with the name.
    picture()
    Column {
        Text(name, color = Color.White, fontWeight = FontWeight.SemiBold)
        Text(details, color = Muted, fontSize = 13.sp)
    }
}

/**
 * Search section of the stage page; it only edits the holders it is given and leaves the request
 * to the search lambda, which the caller launches.
 */
@Composable
private fun ColumnScope.ReferenceSearch(
    query: MutableState<String>,
    results: MutableState<List<YouTubeReference>>,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    referenceSteps: MutableState<Boolean>,
    search: () -> Unit
) {
    val context = LocalContext.current
    Heading("Find a YouTube reference")
    OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Song or dance style") }, singleLine = true)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Button(search, enabled = !loading.value) { Text(if (loading.value) "Searching…" else "Search") }
        TextButton({
            // Opens YouTube's search results for the typed text; Uri.encode escapes the text, so
            // "salsa basics" becomes salsa%20basics.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(query.value))))
        }) { Text("Open YouTube") }
    }
    // A null message shows nothing.
    message.value?.let { Text(it, color = Muted, fontSize = 13.sp) }
    results.value.forEach { result ->
        val thumbnail by produceState<ImageBitmap?>(null, result.thumbnail) {
            // The fetch runs on the IO dispatcher, and its result, null included, becomes the
            // state value.
            value = withContext(Dispatchers.IO) { ThumbnailFetcher(result.thumbnail).fetch() }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            thumbnail?.let { Image(it, result.title, Modifier.size(96.dp, 54.dp)) }
            Column(Modifier.weight(1f)) {
                Text(result.title, color = Color.White, fontSize = 14.sp)
                Text(result.channelTitle, color = Muted, fontSize = 12.sp)
            }
        }
        // Every result's button flips the same single flag, so the flag records no particular
        // video and any result can clear it.
        TextButton({ referenceSteps.value = !referenceSteps.value }) {
            Text(if (referenceSteps.value) "Clear step reference" else "Use its steps as reference")
        }
    }
}
