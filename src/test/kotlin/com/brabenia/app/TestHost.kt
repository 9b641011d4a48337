package com.brabenia.app

import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

/** Starts MainActivity as the system would, with the card reader's "uid" extra when given. */
fun launchMain(uid: String? = null): ActivityController<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    uid?.let { intent.putExtra("uid", it) }
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    // Robolectric's TextToSpeech never reports its engine ready; the host does it here.
    tts().onInitListener.onInit(TextToSpeech.SUCCESS)
    return controller
}

fun tts(): ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

/** The card reader's scan while the app is open. */
fun ActivityController<MainActivity>.scan(uid: String) {
    newIntent(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("uid", uid))
}
