package com.bririlia.demo.data.network

import java.io.IOException

/** Thrown when a server session cannot be established. */
class SessionBootstrapException(cause: Throwable) : IOException("Could not bootstrap a BririLia session", cause)
