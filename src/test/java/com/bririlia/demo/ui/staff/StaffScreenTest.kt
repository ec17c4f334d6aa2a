/*
 * Checks staff sign-in from Landing. The seeded administrator opens the panel and adds a
 * psychologist, and that psychologist is then refused under one access kind and let in under the
 * psychologist kind. The psychologist's Firebase account is created, confirmed and signed out
 * before the screens are driven, so the app signs in to an existing, verified account. The staff
 * record added through the panel supplies the role that the app compares with the chosen kind.
 */
package com.bririlia.demo.ui.staff

import com.bririlia.demo.stub.server.StubServer
import com.bririlia.demo.testing.AppSession
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Staff access from Landing: the seeded administrator's panel and edits; the role must match the kind. */
@RunWith(RobolectricTestRunner::class)
class StaffScreenTest {

    /** The host's part: the Firebase account of a staff member, its e-mail confirmed, signed out. */
    private fun firebaseAccount(email: String, password: String) = FirebaseAuth.getInstance().run {
        // The steps run in order: verification is sent while the new user is signed in, the link
        // is confirmed, and sign-out leaves the app to sign in by itself.
        createUserWithEmailAndPassword(email, password)
        currentUser!!.sendEmailVerification()
        FirebaseAuth.clickVerificationLink(email)
        signOut()
    }

    private fun AppSession.signIn(email: String, password: String) {
        type("Correo electrónico", email)
        type("Contraseña", password)
        tap("Iniciar sesión")
    }

    @Test
    fun adminSeesThePanelAndAddsAPsychologistWhoIsRefusedTheAdminKind() = AppSession().use { s ->
        firebaseAccount("ines@staff.example", "Psico-2026")
        s.tap("Acceso de administradores y psicólogos")
        s.signIn(StubServer.SEED_ADMIN_EMAIL, FirebaseAuth.SEED_ADMIN_PASSWORD)
        s.expect("Administrador · admin@staff.example")
        s.expect("Últimos 7 días")
        s.expect("Psicólogos activos")
        s.tap("Añadir psicólogo")
        s.type("Nombre", "Inés Robles")
        s.type("Correo del psicólogo", "ines@staff.example")
        s.type("Especialidad (opcional)", "Ansiedad")
        s.tap("Guardar")
        s.expect("ines@staff.example · Psicólogo · Ansiedad · Activo")

        s.tap("Cerrar")
        s.tap("Acceso de administradores y psicólogos")
        s.signIn("ines@staff.example", "Psico-2026")
        // The kind selected at this point does not match the account's psychologist role, so
        // access is refused and the panel stays hidden.
        s.expect("El rol de esta cuenta no corresponde al acceso elegido.")
        assertFalse(s.sees("Últimos 7 días"))
        s.tap("Psicólogo")
        // After the kind changes, the password is typed again but the e-mail is not.
        s.type("Contraseña", "Psico-2026")
        s.tap("Iniciar sesión")
        s.expect("Tu acceso como psicólogo está activo.")
    }
}
