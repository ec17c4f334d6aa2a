package com.bririlia.demo.ui.neuroia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.bririlia.demo.testing.AppSession
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Camera presence and visual context in the NeuroIA chat (J8), for a signed-in profile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatCameraTest {

    /** A skin-coloured, face-shaped oval on a dark background, as a PNG. */
    private fun faceImage(): File {
        val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.rgb(50, 60, 80))
            drawOval(RectF(220f, 110f, 420f, 370f), Paint().apply { color = Color.rgb(224, 172, 140) })
        }
        return File.createTempFile("face", ".png").apply {
            deleteOnExit()
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun aPersonOnCameraIsGreetedAndTheAnalysedSceneGoesWithTheNextTurn() = AppSession().use { s ->
        // A signed-in profile (visual analysis is offered only to one), opened as the account screen does.
        s.signInNewAccount()
        s.device.showCamera(faceImage())
        s.tap("Hablar con NeuroIA")

        s.tap("Activar cámara")
        s.tap("Activar cámara y análisis")
        assertTrue(s.device.answerPermission(s.activity, allow = true))
        s.settle()
        s.expect("Cámara: hay alguien")
        s.expect("qué bueno verte por aquí")

        s.send("¿Qué ves ahora?")
        s.expect("En la imagen se ve que una persona mira hacia la cámara")
    }
}
