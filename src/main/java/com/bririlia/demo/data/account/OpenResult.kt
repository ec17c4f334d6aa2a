/*
 * Lists three outcomes a caller can report: switched, already open, or refused.
 */
package com.bririlia.demo.data.account

enum class OpenResult { SWITCHED, ALREADY_OPEN, REFUSED }
