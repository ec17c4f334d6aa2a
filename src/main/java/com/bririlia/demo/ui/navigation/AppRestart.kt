package com.bririlia.demo.ui.navigation

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import com.bririlia.demo.MainActivity

/**
 * Utilidad interna para reiniciar la app de forma suave.
 *
 * Lanza MainActivity en una tarea nueva con FLAG_ACTIVITY_CLEAR_TASK
 * y termina la instancia actual.
 */
object AppRestart {
    const val EXTRA_START: String = "com.bririlia.demo.START"
    const val START_LANDING: String = "landing"

    /**
     * Construye el intent de reinicio limpio hacia MainActivity.
     *
     * @param context contexto actual.
     * @param startAtLanding si es true, la ruta de arranque fuerza
     *        al usuario a la pantalla de landing.
     */
    fun intent(context: Context, startAtLanding: Boolean = false): Intent =
        Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            .apply {
                // The extra is added only when true, so the default start path sees no extra at
                // all.
                if (startAtLanding) putExtra(EXTRA_START, START_LANDING)
            }

    /**
     * Lanza la MainActivity con un fundido de entrada y salida
     * y termina la actividad actual.
     *
     * @param activity actividad actual desde donde se dispara el
     *        reinicio.
     * @param startAtLanding si es true, fuerza arranque en landing.
     */
    fun restart(activity: Activity, startAtLanding: Boolean = false) {
        // Custom animation options apply only to the launch they are passed to, so they are built
        // before the start call.
        val options = ActivityOptions.makeCustomAnimation(
            activity,
            android.R.anim.fade_in,
            android.R.anim.fade_out,
        )
        // NEW_TASK with CLEAR_TASK empties the existing task, so no previous screen survives the
        // restart.
        activity.startActivity(intent(activity, startAtLanding), options.toBundle())
        activity.finish()
    }
}
