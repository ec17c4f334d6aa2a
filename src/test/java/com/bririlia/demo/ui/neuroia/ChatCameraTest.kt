package com.bririlia.demo.ui.neuroia

import android.accounts.Account
import android.accounts.AccountManager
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Camera presence and visual context in the NeuroIA chat (J8), for a signed-in profile. */
@RunWith(RobolectricTestRunner::class)
class ChatCameraTest {

    /** A skin-coloured, face-shaped oval on a dark background, as a PNG. */
    private fun faceImage(): File {
        val image = java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = java.awt.Color(50, 60, 80); fillRect(0, 0, 640, 480)
            color = java.awt.Color(224, 172, 140); fillOval(220, 110, 200, 260)
            dispose()
        }
        return File.createTempFile("face", ".png").apply { deleteOnExit(); javax.imageio.ImageIO.write(image, "png", this) }
    }

    @Test
    fun aPersonOnCameraIsGreetedAndTheAnalysedSceneGoesWithTheNextTurn() {
        val app = RuntimeEnvironment.getApplication()
        AccountManager.get(app).addAccountExplicitly(Account("ana@example.com", "com.google"), null, null)
        AppSession().use { s ->
            s.device.showCamera(faceImage())
            s.tap("Iniciar sesión o crear cuenta")
            s.tap("Continuar con Google")
            s.expect("Tu cuenta quedó registrada")
            println("DONE:\n"+s.ui.screenText())
            s.tap("Continuar")
            println("AFTER:\n"+s.ui.screenText())
            s.tap("Hablar con NeuroIA")

            s.tap("Activar cámara")
            s.tap("Activar cámara y análisis")
            assertTrue(s.device.answerPermission(s.activity, allow = true))
            s.settle()
            s.settle(2000); println("CAM:\n"+s.ui.screenText())
            s.expect("Cámara: hay alguien")
            s.expect("qué bueno verte por aquí")

            s.send("¿Qué ves ahora?")
            s.expect("En la imagen se ve que una persona mira hacia la cámara")
        }
    }
}
